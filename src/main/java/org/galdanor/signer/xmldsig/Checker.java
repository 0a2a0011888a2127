package org.galdanor.signer.xmldsig;

import java.util.List;

/**
 * Verificador de assinaturas XML-DSig: valida cada elemento ds:Signature de um documento.
 */
public interface Checker {

    /**
     * @param xml texto do documento assinado
     * @return true se há assinaturas e todas são válidas
     */
    boolean check(String xml);

    /**
     * @param content bytes do documento assinado
     * @return true se há assinaturas e todas são válidas
     */
    boolean check(byte[] content);

    /**
     * @param isFile   true: {@code fileName} é o caminho de um arquivo
     * @param fileName caminho do arquivo (ou, com isFile false, o texto do XML)
     * @return true se há assinaturas e todas são válidas
     */
    boolean check(boolean isFile, String fileName);

    /** @return o resultado de cada assinatura da última verificação */
    List<XMLSignatureInformations> getSignaturesInfo();
}
