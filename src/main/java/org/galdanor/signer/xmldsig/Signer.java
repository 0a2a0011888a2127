package org.galdanor.signer.xmldsig;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.w3c.dom.Document;

/**
 * Assinador XML-DSig: assina um documento XML com uma assinatura envelopada (o elemento
 * ds:Signature fica dentro do documento assinado).
 */
public interface Signer {

    /** @param chain cadeia do signatário, o certificado dele primeiro */
    void setCertificateChain(Certificate[] chain);

    /** @param privateKey chave privada do signatário (arquivo A1 ou token PKCS#11) */
    void setPrivateKey(PrivateKey privateKey);

    /**
     * @param referenceId valor do atributo Id do elemento a assinar; vazio ou null assina o
     *                    documento inteiro
     */
    void setReferenceId(String referenceId);

    /**
     * @param algorithm "SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA" (ou
     *                  ECDSA)
     * @throws IllegalArgumentException se o algoritmo não é suportado
     */
    void setSignatureAlgorithm(String algorithm);

    /** @return o algoritmo de assinatura em uso */
    String getSignatureAlgorithm();

    /**
     * @param xml texto do documento
     * @return o documento com a assinatura
     */
    Document signEnveloped(String xml);

    /**
     * @param content bytes do documento
     * @return o documento com a assinatura
     */
    Document signEnveloped(byte[] content);

    /**
     * @param isFile   true: {@code fileName} é o caminho de um arquivo
     * @param fileName caminho do arquivo (ou, com isFile false, o texto do XML)
     * @return o documento com a assinatura
     */
    Document signEnveloped(boolean isFile, String fileName);
}
