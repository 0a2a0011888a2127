package org.galdanor.signer.core.extension;

/**
 * The fields of an ICP-Brasil certificate of a company (e-CNPJ): the CNPJ (2.16.76.1.3.3) and the
 * name of the person responsible (2.16.76.1.3.2).
 */
public class ICPBRCertificatePJ {

    private final ICPBrasilOtherNames names;

    public ICPBRCertificatePJ(ICPBrasilOtherNames names) {
        this.names = names;
    }

    /**
     * Reads bounds 0 to 14 of the 2.16.76.1.3.3 value through part.
     */
    public String getCNPJ() {
        return names.part(ICPBrasilOtherNames.OID_CNPJ, 0, 14);
    }

    public String getResponsibleName() {
        // Passes -1 as end bound, unlike the fixed bounds of the CNPJ.
        return names.part(ICPBrasilOtherNames.OID_RESPONSIBLE_NAME, 0, -1);
    }
}
