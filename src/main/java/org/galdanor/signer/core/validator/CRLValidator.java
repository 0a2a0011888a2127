package org.galdanor.signer.core.validator;

import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.exception.CertificateRevokedException;
import org.galdanor.signer.core.exception.CertificateValidatorCRLException;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.repository.CRLRepository;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;

/**
 * Checks that a certificate is not on a CRL of its issuer. The CRLs come from the certificate's
 * distribution points through the CRL cache folder ({@link CRLRepository}); a CRL is used only
 * when its issuer's key verifies it.
 */
public class CRLValidator {

    /**
     * Shared by all instances and used only to build exception messages.
     */
    private static final MessagesBundle messages = new MessagesBundle();

    private final CRLRepository repository;

    public CRLValidator() {
        this(new CRLRepository());
    }

    public CRLValidator(CRLRepository repository) {
        this.repository = repository;
    }

    /**
     * Checks the certificate against the CRLs of its issuer, found among the trusted roots and
     * the certificates at hand ({@link CAManager}). A self-signed certificate (a root) is not
     * checked.
     *
     * @throws CertificateRevokedException        when the certificate is on a CRL
     * @throws CertificateValidatorCRLException when no usable CRL is had
     */
    public void validate(X509Certificate certificate) {
        // A root has no issuer that could publish a CRL for it, so it is accepted without any
        // lookup.
        if (CAManager.getInstance().isRootCA(certificate)) {
            return;
        }
        X509Certificate issuer = CAManager.getInstance().getIssuer(certificate);
        // No issuer means no key to verify a CRL with. This is reported with the same message as
        // having no usable CRL.
        if (issuer == null) {
            throw new CertificateValidatorCRLException(messages.getString("error.crl.invalid.signature",
                    new BasicCertificate(certificate).getName()));
        }
        validate(certificate, issuer);
    }

    /**
     * Checks the certificate against the CRLs of the given issuer ({@code null}: the CRL's
     * signature is not checked).
     */
    public void validate(X509Certificate certificate, X509Certificate issuer) {
        if (issuer == null && CAManager.getInstance().isRootCA(certificate)) {
            return;
        }
        // A certificate given as its own issuer is treated as a root and is not checked.
        if (issuer != null && issuer.equals(certificate)) {
            return;
        }
        String name = new BasicCertificate(certificate).getName();
        List<X509CRL> crls = repository.getX509CRL(certificate);
        boolean usable = false;
        for (X509CRL crl : crls) {
            // Only CRLs issued under the certificate's issuer name count; any other CRL fetched
            // from the distribution points is skipped.
            if (!crl.getIssuerX500Principal().equals(certificate.getIssuerX500Principal())) {
                continue;
            }
            if (issuer != null) {
                try {
                    crl.verify(issuer.getPublicKey());
                } catch (Exception e) {
                    continue;
                }
            }
            // Set before the entry lookup, so one verified CRL makes the check conclusive even
            // when it lists nothing.
            usable = true;
            X509CRLEntry entry = crl.getRevokedCertificate(certificate);
            if (entry != null) {
                Date when = entry.getRevocationDate();
                // Uses the local time zone. A new formatter is built per throw because
                // SimpleDateFormat is not thread-safe.
                SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                throw new CertificateRevokedException(messages.getString("error.certificate.revoked", name,
                        when == null ? "?" : f.format(when), f.format(crl.getThisUpdate())));
            }
        }
        // Also reached when the repository returns no CRL at all.
        if (!usable) {
            throw new CertificateValidatorCRLException(messages.getString("error.crl.invalid.signature", name));
        }
    }
}
