package org.galdanor.signer.policy.engine.asn1;

/**
 * Parte "signPolicyInfo" de uma política de assinatura: o identificador da política.
 */
public class SignPolicyInfo {

    private final PolicyObjectIdentifier signPolicyIdentifier;

    /**
     * Wraps the OID in a new PolicyObjectIdentifier; the text is not checked or normalized.
     */
    public SignPolicyInfo(String oid) {
        this.signPolicyIdentifier = new PolicyObjectIdentifier(oid);
    }

    public PolicyObjectIdentifier getSignPolicyIdentifier() {
        return signPolicyIdentifier;
    }
}
