package org.galdanor.signer.policy.impl.xades;

import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;

/**
 * Políticas de assinatura XAdES da ICP-Brasil (DOC-ICP-15.03), com o OID de cada uma tirado de
 * {@link Policies}.
 */
public enum XMLPoliciesOID {

    /**
     * Only the 2.5 XAdES policies are listed. Each OID is taken from Policies, so the two cannot
     * drift apart.
     */
    AD_RB_XADES_2_5(Policies.AD_RB_XADES_2_5),
    AD_RT_XADES_2_5(Policies.AD_RT_XADES_2_5),
    AD_RV_XADES_2_5(Policies.AD_RV_XADES_2_5),
    AD_RC_XADES_2_5(Policies.AD_RC_XADES_2_5),
    AD_RA_XADES_2_5(Policies.AD_RA_XADES_2_5);

    private final Policies policy;

    XMLPoliciesOID(Policies policy) {
        this.policy = policy;
    }

    /** @return o OID da política, sem o prefixo "urn:oid:" */
    public String getOID() {
        return policy.getOid();
    }
}
