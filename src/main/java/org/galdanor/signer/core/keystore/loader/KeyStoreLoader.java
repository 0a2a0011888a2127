package org.galdanor.signer.core.keystore.loader;

import java.security.KeyStore;

import javax.security.auth.callback.CallbackHandler;

/**
 * Loads a key store: a PKCS#12 file (A1), a PKCS#11 token (A3) or the Windows store (MSCAPI).
 * <p>
 * Errors surface as the unchecked {@link KeyStoreLoaderException}; a wrong PIN or password as its
 * subclass {@link InvalidPinException}.
 */
public interface KeyStoreLoader {

    /**
     * Loads the key store, asking the PIN or password through the callback handler set with
     * {@link #setCallbackHandler(CallbackHandler)} (a {@link javax.security.auth.callback.PasswordCallback}).
     */
    KeyStore getKeyStore();

    /**
     * Loads the key store with the given PIN or password.
     */
    KeyStore getKeyStore(String pinNumber);

    /**
     * Sets the handler that is asked for the PIN or password by {@link #getKeyStore()}.
     */
    void setCallbackHandler(CallbackHandler callback);
}
