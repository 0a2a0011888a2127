package org.galdanor.signer.core.extension;

import java.util.Date;

/**
 * The fields of an ICP-Brasil certificate of a company (e-CNPJ): OIDs 2.16.76.1.3.2, .3, .4, .7.
 */
public class ICPBRCertificatePJ {

    protected final ICPBrasilOtherNames names;

    public ICPBRCertificatePJ(ICPBrasilOtherNames names) {
        this.names = names;
    }

    public String getCNPJ() {
        return names.part(ICPBrasilOtherNames.OID_CNPJ, 0, 14);
    }

    public String getResponsibleName() {
        return names.part(ICPBrasilOtherNames.OID_RESPONSIBLE_NAME, 0, -1);
    }

    public Date getResponsibleBirthDate() {
        return names.date(ICPBrasilOtherNames.OID_RESPONSIBLE_DATA, 0, 8);
    }

    public String getResponsibleCPF() {
        return names.part(ICPBrasilOtherNames.OID_RESPONSIBLE_DATA, 8, 19);
    }

    public String getResponsibleNis() {
        return names.part(ICPBrasilOtherNames.OID_RESPONSIBLE_DATA, 19, 30);
    }

    public String getResponsibleRg() {
        return names.part(ICPBrasilOtherNames.OID_RESPONSIBLE_DATA, 30, 45);
    }

    public String getResponsibleIssuingAgencyRg() {
        return names.part(ICPBrasilOtherNames.OID_RESPONSIBLE_DATA, 45, -1);
    }

    public String getCEI() {
        return names.part(ICPBrasilOtherNames.OID_PJ_CEI, 0, -1);
    }
}
