/*
 * Unchecked, so callers need not declare it; InvalidPinException extends it, so catching this type
 * also catches a wrong PIN.
 */
package org.galdanor.signer.core.keystore.loader;

/**
 * A key store could not be loaded.
 */
public class KeyStoreLoaderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KeyStoreLoaderException(String message) {
        super(message);
    }

    public KeyStoreLoaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
