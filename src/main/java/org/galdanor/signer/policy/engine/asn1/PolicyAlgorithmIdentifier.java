package org.galdanor.signer.policy.engine.asn1;

/**
 * Algoritmo (por exemplo, o de hash da política) identificado pelo seu OID.
 */
public class PolicyAlgorithmIdentifier {

    private final PolicyObjectIdentifier algorithm;

    /**
     * The OID text is stored as given; nothing here checks its dotted form.
     */
    public PolicyAlgorithmIdentifier(String oid) {
        this.algorithm = new PolicyObjectIdentifier(oid);
    }

    public PolicyObjectIdentifier getAlgorithm() {
        return algorithm;
    }
}
