package org.galdanor.signer.policy.impl.cades.pkcs7;

import org.bouncycastle.cms.CMSSignedData;
import org.galdanor.signer.policy.impl.pades.pkcs7.PCKS7Signer;

/**
 * Assinador CMS (PKCS#7) com política CAdES: além das assinaturas anexadas, destacadas e sobre
 * resumo, faz a co-assinatura (mais um SignerInfo numa assinatura existente) e a assinatura em
 * duas etapas (preparar os atributos assinados, depois assinar e empacotar).
 */
public interface PKCS7Signer extends PCKS7Signer {

    /**
     * Co-assina: acrescenta um assinante a uma assinatura existente.
     *
     * @param content           conteúdo assinado; se null, o conteúdo anexado à assinatura existente
     * @param previousSignature assinatura existente
     * @return a assinatura com mais um assinante
     */
    byte[] doDetachedSign(byte[] content, byte[] previousSignature);

    /**
     * Co-assina sobre um resumo do conteúdo.
     *
     * @param hash              resumo do conteúdo
     * @param previousSignature assinatura existente
     */
    byte[] doHashCoSign(byte[] hash, byte[] previousSignature);

    /**
     * Primeira etapa: monta a assinatura destacada com os atributos assinados e o valor da
     * assinatura vazio.
     */
    CMSSignedData prepareDetachedSign(byte[] content);

    /** Primeira etapa, com o conteúdo anexado. */
    CMSSignedData prepareAttachedSign(byte[] content);

    /** Primeira etapa, sobre um resumo do conteúdo. */
    CMSSignedData prepareHashSign(byte[] hash);

    /**
     * Segunda etapa: assina os atributos assinados preparados e acrescenta os atributos não
     * assinados que a política indicada neles exige.
     *
     * @param prepared resultado de uma das {@code prepare*Sign}
     * @return a assinatura final, codificada em DER
     */
    byte[] envelopDetachedSign(CMSSignedData prepared);
}
