package org.galdanor.signer.core.exception;

/**
 * A chain could not be built or validated up to a trusted root.
 */
public class CAManagerException extends CertificateCoreException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through CertificateCoreException, so callers need not declare it.
     */
    public CAManagerException(String message) {
        super(message);
    }

    public CAManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
