package org.galdanor.signer.core.extension;

import java.security.cert.X509Certificate;

/**
 * The ICP-Brasil subject alternative names of a certificate: whether they make a person's or a
 * company's certificate, and its fields.
 */
public class ICPBRSubjectAlternativeNames {

    private final BasicCertificate basic;

    public ICPBRSubjectAlternativeNames(X509Certificate certificate) {
        // One BasicCertificate per instance, so the otherNames are read once.
        this.basic = new BasicCertificate(certificate);
    }

    public boolean isCertificatePF() {
        return basic.hasCertificatePF();
    }

    public boolean isCertificatePJ() {
        // False for seals and equipment certificates, which are not counted as PJ.
        return basic.hasCertificatePJ();
    }

    public ICPBRCertificatePF getICPBRCertificatePF() {
        // Null when the certificate is not a person's.
        return basic.getICPBRCertificatePF();
    }

    public ICPBRCertificatePJ getICPBRCertificatePJ() {
        return basic.getICPBRCertificatePJ();
    }
}
