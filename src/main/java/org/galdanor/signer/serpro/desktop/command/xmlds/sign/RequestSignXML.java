package org.galdanor.signer.serpro.desktop.command.xmlds.sign;

/**
 * Requisição do comando "signxmldsig" (assinatura XML-DSig envelopada): os campos da requisição
 * "signxml", dos quais este comando lê, cada um com seu padrão:
 * <ul>
 * <li>type: file, xml ou xmlBase64 (sem padrão: vazio é recusado);</li>
 * <li>outputDataType: file, xml ou base64 (padrão base64);</li>
 * <li>listOfInputData: os conteúdos a assinar (XML em texto, ou Base64);</li>
 * <li>fileName: o arquivo a assinar com type file; vazio abre a seleção de arquivo;</li>
 * <li>algorithm: algoritmo de assinatura, também "sha1" ou "sha256" (padrão SHA256withRSA);</li>
 * <li>alias: o certificado a usar; vazio pergunta ao usuário quando há mais de um;</li>
 * </ul>
 * e mais referenceId: o atributo Id do elemento a assinar; vazio assina o documento inteiro.
 */
public class RequestSignXML extends org.galdanor.signer.serpro.desktop.command.xml.sign.RequestSignXML {

    /**
     * Empty by default, which signs the whole document. This field exists only here, not in the
     * XAdES request that this class extends.
     */
    private String referenceId = "";

    public RequestSignXML() {
        // Replaces the signxml name set by the parent constructor, which runs first.
        super.setCommand("signxmldsig");
    }

    public String getReferenceId() {
        return referenceId;
    }
}
