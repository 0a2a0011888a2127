package org.galdanor.signer.core.validator;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.galdanor.signer.core.exception.CertificateValidatorException;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;

/**
 * Checks that a certificate is inside its validity period.
 */
public class PeriodValidator {

    private static final MessagesBundle messages = new MessagesBundle();

    /** Checks the period now. */
    public void validate(X509Certificate certificate) {
        validate(certificate, new Date());
    }

    /**
     * Checks the period at the given date.
     *
     * @throws CertificateValidatorException when the certificate is expired or not yet valid
     */
    public void validate(X509Certificate certificate, Date at) {
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
            certificate.checkValidity(at == null ? new Date() : at);
        } catch (CertificateExpiredException e) {
            throw new CertificateValidatorException(
                    messages.getString("error.certificate.expired", f.format(certificate.getNotAfter())), e);
        } catch (CertificateNotYetValidException e) {
            throw new CertificateValidatorException(
                    messages.getString("error.certificate.not.yet.valid", f.format(certificate.getNotBefore())), e);
        }
    }
}
