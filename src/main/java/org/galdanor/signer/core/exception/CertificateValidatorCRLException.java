package org.galdanor.signer.core.exception;

/**
 * A CRL check failed: the CRL could not be had or read, or the certificate is on it.
 */
public class CertificateValidatorCRLException extends CertificateCoreException {

    private static final long serialVersionUID = 1L;

    /**
     * Catching this also catches CertificateRevokedException; test for the subclass first when the
     * difference matters.
     */
    public CertificateValidatorCRLException(String message) {
        super(message);
    }

    public CertificateValidatorCRLException(String message, Throwable cause) {
        super(message, cause);
    }
}
