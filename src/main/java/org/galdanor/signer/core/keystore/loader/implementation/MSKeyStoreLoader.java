package org.galdanor.signer.core.keystore.loader.implementation;

import java.security.KeyStore;

import javax.security.auth.callback.CallbackHandler;

import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoaderException;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;

/**
 * Windows only: the user's certificate store through SunMSCAPI ("Windows-MY"). Windows itself
 * asks for the PIN of a token when a key is used, so no PIN is taken here.
 */
public class MSKeyStoreLoader implements KeyStoreLoader {

    private static final MessagesBundle messages = new MessagesBundle();

    @Override
    public KeyStore getKeyStore() {
        try {
            // Fails off Windows, where SunMSCAPI is absent. Any error becomes
            // KeyStoreLoaderException.
            KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            // No stream and no password, because the store is the user's Windows store.
            ks.load(null, null);
            return ks;
        } catch (Exception e) {
            throw new KeyStoreLoaderException(messages.getString("error.keystore.load", e.getMessage()), e);
        }
    }

    @Override
    public KeyStore getKeyStore(String pinNumber) {
        // The PIN is ignored.
        return getKeyStore();
    }

    @Override
    public void setCallbackHandler(CallbackHandler callback) {
        // Windows asks for the PIN itself.
    }
}
