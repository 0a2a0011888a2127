package org.galdanor.signer.policy.impl.xades.util;

import org.galdanor.signer.policy.engine.factory.PolicyFactory;

/**
 * Consulta das políticas de assinatura pelo OID.
 */
public final class PolicyUtils {

    private PolicyUtils() {
    }

    /**
     * @param oid OID da política, com ou sem o prefixo "urn:oid:"
     * @return a política com esse OID, ou null se não é conhecida
     */
    public static PolicyFactory.Policies getPolicyByOid(String oid) {
        // Only surrounding whitespace is removed here. A null is passed to fromOid unchanged.
        return PolicyFactory.Policies.fromOid(oid == null ? null : oid.trim());
    }
}
