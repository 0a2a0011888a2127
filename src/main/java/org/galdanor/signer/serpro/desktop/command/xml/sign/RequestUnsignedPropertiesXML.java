package org.galdanor.signer.serpro.desktop.command.xml.sign;

/**
 * Requisição do comando "unsignedpropertiesxml": acrescenta as propriedades não assinadas XAdES
 * (carimbo do tempo, referências de validação) a XML já assinados. Tem os campos da requisição
 * "signxml", dos quais este comando lê:
 * <ul>
 * <li>type: xml ou xmlBase64 (sem padrão: vazio é recusado);</li>
 * <li>outputDataType: xml ou base64 (padrão base64);</li>
 * <li>listOfInputData: os XML assinados (em texto, ou Base64);</li>
 * <li>signaturePolicy: RB, RT, RV, RC ou RA (padrão RB);</li>
 * <li>alias: o certificado a usar; vazio pergunta ao usuário quando há mais de um.</li>
 * </ul>
 */
public class RequestUnsignedPropertiesXML extends RequestSignXML {

    public RequestUnsignedPropertiesXML() {
        // This runs after the parent constructor and replaces signxml with this command's name.
        // The inherited defaults, such as SHA256withRSA, stay in place.
        super.setCommand("unsignedpropertiesxml");
    }
}
