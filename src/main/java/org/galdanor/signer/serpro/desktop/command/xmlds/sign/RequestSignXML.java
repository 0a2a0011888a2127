package org.galdanor.signer.serpro.desktop.command.xmlds.sign;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * Requisição do comando "signxmldsig" (assinatura XML-DSig envelopada). Cada campo tem um padrão,
 * então o cliente informa só o que difere.
 * <ul>
 * <li>type: file, xml ou xmlBase64 (sem padrão: vazio é recusado);</li>
 * <li>outputDataType: file, xml ou base64 (padrão base64);</li>
 * <li>listOfInputData: os conteúdos a assinar (XML em texto, ou Base64);</li>
 * <li>fileName: o arquivo a assinar com type file; vazio abre a seleção de arquivo;</li>
 * <li>referenceId: o atributo Id do elemento a assinar; vazio assina o documento inteiro;</li>
 * <li>algorithm: algoritmo de assinatura, também "sha1" ou "sha256" (padrão SHA256withRSA);</li>
 * <li>alias: o certificado a usar; vazio pergunta ao usuário quando há mais de um.</li>
 * </ul>
 */
public class RequestSignXML extends Request {

    private String type = "";
    private String outputDataType = "base64";
    private List<String> listOfInputData = new ArrayList<>();
    private String fileName = "";
    private String referenceId = "";
    private String algorithm = "SHA256withRSA";
    private String alias = "";

    public RequestSignXML() {
        super.setCommand("signxmldsig");
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOutputDataType() {
        return outputDataType;
    }

    public void setOutputDataType(String outputDataType) {
        this.outputDataType = outputDataType;
    }

    public List<String> getListOfInputData() {
        return listOfInputData;
    }

    public void setListOfInputData(List<String> listOfInputData) {
        this.listOfInputData = listOfInputData;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
