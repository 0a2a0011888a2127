package org.galdanor.signer.serpro.desktop.command.xml.sign;

/**
 * Requisição do comando "signedpropertiesxml": gera as propriedades assinadas XAdES dos conteúdos.
 * Tem os campos da requisição "signxml", dos quais este comando lê:
 * <ul>
 * <li>type: xml, hash, xmlBase64 ou contentBase64 (sem padrão: vazio é recusado);</li>
 * <li>outputDataType: xml ou base64 (padrão base64);</li>
 * <li>listOfInputData: os conteúdos (XML em texto, ou Base64);</li>
 * <li>signaturePolicy: RB, RT, RV, RC ou RA (padrão RB);</li>
 * <li>algorithm: algoritmo de assinatura (padrão SHA256withRSA);</li>
 * <li>alias: o certificado a usar; vazio pergunta ao usuário quando há mais de um.</li>
 * </ul>
 */
public class RequestSignedPropertiesXML extends RequestSignXML {

    public RequestSignedPropertiesXML() {
        // This runs after the parent constructor and replaces the signxml name. Every field
        // default is inherited unchanged.
        super.setCommand("signedpropertiesxml");
    }
}
