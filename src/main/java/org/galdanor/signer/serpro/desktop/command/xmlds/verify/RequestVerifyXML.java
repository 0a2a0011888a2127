package org.galdanor.signer.serpro.desktop.command.xmlds.verify;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * Requisição do comando "verifyxmldsig" (verificação de assinaturas XML-DSig). Cada campo tem um
 * padrão, então o cliente informa só o que difere.
 * <ul>
 * <li>type: file, xml ou xmlBase64 (sem padrão: vazio é recusado);</li>
 * <li>inputData: o XML assinado, em texto (xml) ou em Base64 (xmlBase64);</li>
 * <li>fileName: o arquivo a verificar com type file; vazio abre a seleção de arquivo.</li>
 * </ul>
 */
public class RequestVerifyXML extends Request {

    private String type = "";
    private String inputData = "";
    private String fileName = "";

    public RequestVerifyXML() {
        super.setCommand("verifyxmldsig");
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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
