package org.galdanor.signer.core.exception;

/**
 * A certificate failed a validation (period, chain, CRL).
 */
public class CertificateValidatorException extends CertificateCoreException {

    private static final long serialVersionUID = 1L;

    public CertificateValidatorException(String message) {
        super(message);
    }

    public CertificateValidatorException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateValidatorException(Throwable cause) {
        super(cause);
    }
}
