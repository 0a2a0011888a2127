package org.galdanor.signer.core.extension;

/**
 * The fields of an ICP-Brasil certificate of a person (e-CPF): the CPF in OID 2.16.76.1.3.1.
 */
public class ICPBRCertificatePF {

    private final ICPBrasilOtherNames names;

    public ICPBRCertificatePF(ICPBrasilOtherNames names) {
        this.names = names;
    }

    /**
     * Reads bounds 8 to 19 of the 2.16.76.1.3.1 value through part.
     */
    public String getCPF() {
        return names.part(ICPBrasilOtherNames.OID_PF_DATA, 8, 19);
    }
}
