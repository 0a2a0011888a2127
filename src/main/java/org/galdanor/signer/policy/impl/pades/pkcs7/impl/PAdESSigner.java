package org.galdanor.signer.policy.impl.pades.pkcs7.impl;

import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESSigner;
import org.galdanor.signer.policy.impl.pades.pkcs7.PCKS7Signer;

/**
 * Assinador PAdES: gera a assinatura CMS destacada sobre os intervalos de bytes (ByteRange) que o
 * PDFBox entrega na assinatura externa, com a política PAdES da ICP-Brasil. O atributo signing-time
 * entra só quando a política escolhida o exige (as políticas CAdES; nas PAdES a data vai no
 * dicionário de assinatura do PDF).
 */
public class PAdESSigner extends CAdESSigner implements PCKS7Signer {

    /**
     * Only the default policy differs; building the CMS is inherited from CAdESSigner.
     */
    @Override
    protected Policies defaultPolicy() {
        return Policies.AD_RB_PADES_1_3;
    }
}
