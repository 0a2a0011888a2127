package org.galdanor.signer.policy.engine.asn1;

import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;

/**
 * Política de assinatura encontrada numa assinatura (atributo signature-policy-identifier): OID,
 * URI onde a política é publicada, algoritmo e valor do hash da política.
 */
public class SignaturePolicy {

    private final SignPolicyInfo signPolicyInfo;
    private final PolicyAlgorithmIdentifier signPolicyHashAlg;
    private final byte[] signPolicyHash;
    private final String signPolicyURI;

    public SignaturePolicy(String oid, String hashAlgorithmOid, byte[] hash, String uri) {
        this.signPolicyInfo = new SignPolicyInfo(oid);
        this.signPolicyHashAlg = new PolicyAlgorithmIdentifier(hashAlgorithmOid);
        // The array is kept, and returned by getSignPolicyHash, without a copy. PolicyFactory
        // caches and shares these instances, so changing it changes the hash that every later
        // loadPolicy returns.
        this.signPolicyHash = hash;
        this.signPolicyURI = uri;
    }

    public SignPolicyInfo getSignPolicyInfo() {
        return signPolicyInfo;
    }

    public PolicyAlgorithmIdentifier getSignPolicyHashAlg() {
        return signPolicyHashAlg;
    }

    public byte[] getSignPolicyHash() {
        return signPolicyHash;
    }

    public String getSignPolicyURI() {
        return signPolicyURI;
    }

    /**
     * @return a política conhecida com este OID, ou null
     */
    public Policies getPolicy() {
        return Policies.fromOid(signPolicyInfo.getSignPolicyIdentifier().getValue());
    }

    @Override
    public String toString() {
        Policies p = getPolicy();
        // An unknown OID prints as its raw text, so the result is null only when the OID itself is
        // null.
        return p != null ? p.name() : signPolicyInfo.getSignPolicyIdentifier().getValue();
    }
}
