package org.galdanor.signer.policy.impl.xades.xml.impl;

import java.security.cert.Certificate;

import org.galdanor.signer.policy.engine.factory.PolicyFactory.Level;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.w3c.dom.Element;

/**
 * Assinatura XAdES completa conforme a política escolhida (AD-RB, RT, RV, RC ou RA): as
 * propriedades assinadas ({@link XMLSignedAttributes}) e, logo em seguida, as não assinadas que
 * o nível da política exige ({@link XMLUnsignedAttributes}).
 */
public class XMLSigner extends XMLSignedAttributes {

    @Override
    protected void complete(Element signature) {
        Policies policy = Policies.fromOid(getPolicyId());
        // RB needs nothing beyond the signed properties.
        if (policy.getLevel() == Level.RB) {
            return;
        }
        XMLUnsignedAttributes unsigned = new XMLUnsignedAttributes();
        // The same chain and policy are passed on, so the level comes from this signer's policy,
        // not from the signature's declaration.
        unsigned.setCertificateChain(getCertificateChain().toArray(new Certificate[0]));
        unsigned.setPolicyId(getPolicyId());
        unsigned.doUnsignedAttributes(signature);
    }
}
