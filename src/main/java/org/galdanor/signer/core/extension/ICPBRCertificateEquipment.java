package org.galdanor.signer.core.extension;

/**
 * The fields of an ICP-Brasil certificate of equipment or application (one with the company name,
 * 2.16.76.1.3.8): the PJ fields.
 */
public class ICPBRCertificateEquipment extends ICPBRCertificatePJ {

    /**
     * BasicCertificate builds this only when hasCertificateEquipment holds.
     */
    public ICPBRCertificateEquipment(ICPBrasilOtherNames names) {
        super(names);
    }
}
