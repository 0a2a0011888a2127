package org.galdanor.signer.core.exception;

/**
 * The certificate is on a CRL of its issuer.
 */
public class CertificateRevokedException extends CertificateValidatorCRLException {

    private static final long serialVersionUID = 1L;

    /**
     * A CRL exception subtype, so catching the CRL exception also catches revocation.
     */
    public CertificateRevokedException(String message) {
        super(message);
    }
}
