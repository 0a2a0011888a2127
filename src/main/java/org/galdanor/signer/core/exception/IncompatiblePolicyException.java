package org.galdanor.signer.core.exception;

/**
 * The certificate cannot be used with the chosen signature policy (see RootCompatValidator).
 */
public class IncompatiblePolicyException extends CertificateCoreException {

    private static final long serialVersionUID = 1L;

    /**
     * Message only, unchecked like the other core exceptions.
     */
    public IncompatiblePolicyException(String message) {
        super(message);
    }
}
