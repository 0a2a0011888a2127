package org.galdanor.signer.core.extension;

/**
 * The fields of an ICP-Brasil electronic seal (selo eletrônico) of a company: its CNPJ
 * (2.16.76.1.3.3) without the data of a responsible person (2.16.76.1.3.2 and 3.4).
 */
public class ICPBRCertificateSE extends ICPBRCertificatePJ {

    /**
     * BasicCertificate builds this only when hasCertificateSE holds.
     */
    public ICPBRCertificateSE(ICPBrasilOtherNames names) {
        super(names);
    }
}
