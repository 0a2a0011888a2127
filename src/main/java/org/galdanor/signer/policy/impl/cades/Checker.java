package org.galdanor.signer.policy.impl.cades;

import java.util.List;

/**
 * Verificador de assinaturas: devolve, para cada assinante, o que a verificação encontrou.
 */
public interface Checker {

    /**
     * @param content    conteúdo assinado
     * @param signedData assinatura destacada
     */
    List<SignatureInformations> checkDetachedSignature(byte[] content, byte[] signedData);

    /**
     * @param signedData assinatura com o conteúdo anexado
     */
    List<SignatureInformations> checkAttachedSignature(byte[] signedData);

    /**
     * Verifica uma assinatura contra um resumo do conteúdo; o algoritmo do resumo é o de cada
     * assinante.
     */
    List<SignatureInformations> checkSignatureByHash(byte[] hash, byte[] signedData);

    /**
     * Verifica uma assinatura contra um resumo calculado com o algoritmo dado.
     *
     * @param digestAlgorithmOID OID do algoritmo do resumo
     */
    List<SignatureInformations> checkSignatureByHash(String digestAlgorithmOID, byte[] hash, byte[] signedData);
}
