package org.galdanor.signer.serpro.desktop.command.xml.verify;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * Requisição do comando "verifyxml" (verificação de assinaturas XAdES). Cada campo tem um padrão,
 * então o cliente informa só o que difere.
 * <ul>
 * <li>type: file, xml, hash, xmlBase64 ou contentBase64 (sem padrão: vazio é recusado);</li>
 * <li>inputData: o XML assinado (texto ou Base64), ou o resumo (hash) ou o conteúdo em Base64;
 * vazio com hash ou contentBase64 abre a seleção do arquivo assinado;</li>
 * <li>inputSignature: a assinatura destacada em Base64, com hash e contentBase64;</li>
 * <li>fileName: o arquivo a verificar com type file; vazio abre a seleção de arquivo.</li>
 * </ul>
 */
public class RequestVerifyXML extends Request {

    /**
     * An empty type means none was given, and the command rejects it. The XML-DSig subclass shares
     * these defaults and changes only the command name.
     */
    private String type = "";
    private String inputData = "";
    /**
     * There is no setter. An empty value is what the command sees when no detached signature was
     * sent.
     */
    private String inputSignature = "";
    private String fileName = "";

    public RequestVerifyXML() {
        super.setCommand("verifyxml");
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInputData() {
        return inputData;
    }

    public void setInputData(String inputData) {
        this.inputData = inputData;
    }

    public String getInputSignature() {
        return inputSignature;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
