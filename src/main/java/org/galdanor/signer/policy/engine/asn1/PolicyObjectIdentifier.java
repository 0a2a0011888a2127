package org.galdanor.signer.policy.engine.asn1;

/**
 * Identificador de objeto (OID) de uma política, na forma textual "2.16.76...".
 */
public class PolicyObjectIdentifier {

    private final String value;

    /**
     * Stored unchanged. A "urn:oid:" prefix is kept here and is dropped only by Policies.fromOid.
     */
    public PolicyObjectIdentifier(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
