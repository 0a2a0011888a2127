package org.galdanor.signer.core.extension;

import java.util.Date;

/**
 * The fields of an ICP-Brasil certificate of a person (e-CPF): OIDs 2.16.76.1.3.1, .5, .6, .9.
 */
public class ICPBRCertificatePF {

    private final ICPBrasilOtherNames names;

    public ICPBRCertificatePF(ICPBrasilOtherNames names) {
        this.names = names;
    }

    public Date getBirthDate() {
        return names.date(ICPBrasilOtherNames.OID_PF_DATA, 0, 8);
    }

    public String getCPF() {
        return names.part(ICPBrasilOtherNames.OID_PF_DATA, 8, 19);
    }

    public String getNis() {
        return names.part(ICPBrasilOtherNames.OID_PF_DATA, 19, 30);
    }

    public String getRg() {
        return names.part(ICPBrasilOtherNames.OID_PF_DATA, 30, 45);
    }

    /** The RG's issuer and UF as written (e.g. "SSPSP"). */
    public String getIssuingAgencyRg() {
        return names.part(ICPBrasilOtherNames.OID_PF_DATA, 45, -1);
    }

    /** The UF of the RG's issuer: the last two letters of the issuer field. */
    public String getUfIssuingAgencyRg() {
        String s = getIssuingAgencyRg();
        return (s == null || s.length() < 2) ? null : s.substring(s.length() - 2);
    }

    public String getElectoralDocument() {
        return names.part(ICPBrasilOtherNames.OID_PF_ELECTORAL, 0, 12);
    }

    public String getZoneElectoralDocument() {
        return names.part(ICPBrasilOtherNames.OID_PF_ELECTORAL, 12, 15);
    }

    public String getSectionElectoralDocument() {
        return names.part(ICPBrasilOtherNames.OID_PF_ELECTORAL, 15, 19);
    }

    public String getCityUFElectoralDocument() {
        return names.part(ICPBrasilOtherNames.OID_PF_ELECTORAL, 19, -1);
    }

    public String getCEI() {
        return names.part(ICPBrasilOtherNames.OID_PF_CEI, 0, -1);
    }

    public String getRIC() {
        return names.part(ICPBrasilOtherNames.OID_PF_RIC, 0, -1);
    }

    public String getOAB() {
        return names.part(ICPBrasilOtherNames.OID_OAB, 0, -1);
    }
}
