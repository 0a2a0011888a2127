package org.galdanor.signer.core.extension;

import java.security.cert.X509Certificate;

/**
 * The ICP-Brasil subject alternative names of a certificate, read at once: the otherName fields
 * and the e-mail, with the kind of certificate they make (person, company, equipment, seal).
 */
public class ICPBRSubjectAlternativeNames {

    private final BasicCertificate basic;

    public ICPBRSubjectAlternativeNames(X509Certificate certificate) {
        this.basic = new BasicCertificate(certificate);
    }

    public boolean isCertificatePF() {
        return basic.hasCertificatePF();
    }

    public boolean isCertificatePJ() {
        return basic.hasCertificatePJ();
    }

    public boolean isCertificateEquipment() {
        return basic.hasCertificateEquipment();
    }

    public boolean isCertificateSE() {
        return basic.hasCertificateSE();
    }

    public ICPBRCertificatePF getICPBRCertificatePF() {
        return basic.getICPBRCertificatePF();
    }

    public ICPBRCertificatePJ getICPBRCertificatePJ() {
        return basic.getICPBRCertificatePJ();
    }

    public ICPBRCertificateEquipment getICPBRCertificateEquipment() {
        return basic.getICPBRCertificateEquipment();
    }

    public ICPBRCertificateSE getICPBRCertificateSE() {
        return basic.getICPBRCertificateSE();
    }

    public String getEmail() {
        return basic.getEmail();
    }

    /** The raw otherName fields. */
    public ICPBrasilOtherNames getOtherNames() {
        return basic.getICPBrasilOtherNames();
    }
}
