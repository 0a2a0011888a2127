package org.galdanor.signer.core.extension;

/**
 * The fields of an ICP-Brasil certificate of equipment or application (server, e-seal of an
 * application): the company name (2.16.76.1.3.8) with the PJ fields.
 */
public class ICPBRCertificateEquipment extends ICPBRCertificatePJ {

    public ICPBRCertificateEquipment(ICPBrasilOtherNames names) {
        super(names);
    }

    public String getCorporateName() {
        return names.part(ICPBrasilOtherNames.OID_CORPORATE_NAME, 0, -1);
    }
}
