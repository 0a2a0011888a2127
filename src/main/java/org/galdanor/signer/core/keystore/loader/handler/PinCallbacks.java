package org.galdanor.signer.core.keystore.loader.handler;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.galdanor.signer.core.keystore.loader.KeyStoreLoaderException;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;

/**
 * Asks a PIN or password through a {@link CallbackHandler} with a {@link PasswordCallback}.
 */
public final class PinCallbacks {

    private static final MessagesBundle messages = new MessagesBundle();

    private PinCallbacks() {
    }

    /**
     * @return the PIN given, or {@code null} when there is no handler or the handler gave none
     *         (a cancelled dialog)
     */
    public static char[] askPin(CallbackHandler handler, String prompt) {
        if (handler == null) {
            return null;
        }
        // Echo is off. A null prompt falls back to "PIN".
        PasswordCallback pc = new PasswordCallback(prompt == null ? "PIN" : prompt, false);
        try {
            handler.handle(new Callback[] { pc });
        } catch (IOException | UnsupportedCallbackException e) {
            // Wrapped as unchecked, so callers need not handle the handler's checked errors.
            throw new KeyStoreLoaderException(messages.getString("error.keystore.load", e.getMessage()), e);
        }
        char[] pin = pc.getPassword();
        // This wipes only the callback's own copy. getPassword returned a separate copy, which now
        // belongs to the caller to zero.
        pc.clearPassword();
        return pin;
    }
}
