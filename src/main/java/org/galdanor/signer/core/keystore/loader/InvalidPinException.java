package org.galdanor.signer.core.keystore.loader;

/**
 * The PIN of a token or the password of a PKCS#12 file was wrong.
 */
public class InvalidPinException extends KeyStoreLoaderException {

    private static final long serialVersionUID = 1L;

    /**
     * Catch this before KeyStoreLoaderException, which also matches it, to single out a wrong PIN.
     */
    public InvalidPinException(String message) {
        super(message);
    }

    public InvalidPinException(String message, Throwable cause) {
        super(message, cause);
    }
}
