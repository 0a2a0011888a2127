package org.galdanor.signer.policy.impl.cades;

import java.security.PrivateKey;

/**
 * Assinador de conteúdos: gera assinaturas anexadas, destacadas ou sobre um resumo.
 */
public interface Signer {

    /**
     * @param content conteúdo a assinar
     * @return assinatura destacada (sem o conteúdo), codificada em DER
     */
    byte[] doDetachedSign(byte[] content);

    /**
     * @param content conteúdo a assinar
     * @return assinatura com o conteúdo anexado, codificada em DER
     */
    byte[] doAttachedSign(byte[] content);

    /**
     * @param hash resumo do conteúdo, calculado fora
     * @return assinatura destacada sobre o resumo, codificada em DER
     */
    byte[] doHashSign(byte[] hash);

    /**
     * The signing methods use this key. Nothing shown here checks that it was set before signing.
     */
    void setPrivateKey(PrivateKey privateKey);

    /**
     * Choosing an algorithm also fixes the digest algorithm and its OID, which the enum keeps
     * alongside the JCA name.
     */
    void setAlgorithm(SignerAlgorithmEnum algorithm);

    /**
     * @return nome JCA do algoritmo de assinatura, por exemplo "SHA512withRSA"
     */
    String getAlgorithm();
}
