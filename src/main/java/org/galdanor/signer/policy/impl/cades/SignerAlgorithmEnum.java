package org.galdanor.signer.policy.impl.cades;

/**
 * Algoritmos de assinatura aceitos pelos assinadores CMS: o nome JCA, o algoritmo de resumo e o
 * OID desse resumo.
 */
public enum SignerAlgorithmEnum {

    /**
     * Each entry's digest name and OID must name the same digest that the JCA name uses. RSA and
     * EC entries share digest OIDs, so only the key algorithm tells them apart.
     */
    SHA256withRSA("SHA256withRSA", "SHA-256", "2.16.840.1.101.3.4.2.1", "RSA"),
    SHA512withRSA("SHA512withRSA", "SHA-512", "2.16.840.1.101.3.4.2.3", "RSA"),
    SHA256withECDSA("SHA256withECDSA", "SHA-256", "2.16.840.1.101.3.4.2.1", "EC"),
    SHA512withECDSA("SHA512withECDSA", "SHA-512", "2.16.840.1.101.3.4.2.3", "EC");

    /**
     * Algoritmo padrão.
     */
    public static SignerAlgorithmEnum DEFAULT = SHA512withRSA;

    private final String algorithm;
    private final String algorithmHash;
    private final String oidAlgorithmHash;
    private final String keyAlgorithm;

    private SignerAlgorithmEnum(String algorithm, String algorithmHash, String oidAlgorithmHash, String keyAlgorithm) {
        this.algorithm = algorithm;
        this.algorithmHash = algorithmHash;
        this.oidAlgorithmHash = oidAlgorithmHash;
        this.keyAlgorithm = keyAlgorithm;
    }

    /** @return nome JCA do algoritmo de assinatura, por exemplo "SHA256withRSA" */
    public String getAlgorithm() {
        return algorithm;
    }

    /** @return nome JCA do algoritmo de resumo, por exemplo "SHA-256" */
    public String getAlgorithmHash() {
        return algorithmHash;
    }

    /** @return OID do algoritmo de resumo */
    public String getOIDAlgorithmHash() {
        return oidAlgorithmHash;
    }

    /**
     * @param oidHash OID de um algoritmo de resumo
     * @return o algoritmo RSA com este resumo, ou null
     */
    public static SignerAlgorithmEnum getSignerOIDAlgorithmHashEnum(String oidHash) {
        // This looks up the RSA entry only. An ECDSA signature's digest OID also matches here, and
        // it resolves to the RSA entry.
        return getSignerOIDAlgorithmHashEnum(oidHash, "RSA");
    }

    /**
     * @param oidHash      OID de um algoritmo de resumo
     * @param keyAlgorithm "RSA" ou "EC"
     * @return o algoritmo com este resumo e este tipo de chave, ou null
     */
    public static SignerAlgorithmEnum getSignerOIDAlgorithmHashEnum(String oidHash, String keyAlgorithm) {
        // The first declared entry wins, so two entries must never share both a digest OID and a
        // key algorithm. A null OID or key algorithm finds nothing and returns null.
        for (SignerAlgorithmEnum value : values()) {
            // The key algorithm comparison ignores case, so "ec" matches "EC".
            if (value.oidAlgorithmHash.equals(oidHash) && value.keyAlgorithm.equalsIgnoreCase(keyAlgorithm)) {
                return value;
            }
        }
        return null;
    }
}
