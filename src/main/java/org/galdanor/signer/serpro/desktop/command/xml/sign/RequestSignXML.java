package org.galdanor.signer.serpro.desktop.command.xml.sign;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * Requisição do comando "signxml" (assinatura XAdES). Cada campo tem um padrão, então o cliente
 * informa só o que difere.
 * <ul>
 * <li>type: file, xml, hash, xmlBase64 ou contentBase64 (sem padrão: vazio é recusado);</li>
 * <li>outputDataType: file, xml ou base64 (padrão base64);</li>
 * <li>listOfInputData: os conteúdos a assinar (XML em texto, ou Base64);</li>
 * <li>fileName: o arquivo a assinar com type file; vazio abre a seleção de arquivo;</li>
 * <li>signaturePolicy: RB, RT, RV, RC ou RA (padrão RB);</li>
 * <li>algorithm: algoritmo de assinatura (padrão SHA256withRSA);</li>
 * <li>alias: o certificado a usar; vazio pergunta ao usuário quando há mais de um.</li>
 * </ul>
 */
public class RequestSignXML extends Request {

    /**
     * The signxmldsig, signedpropertiesxml and unsignedpropertiesxml requests inherit these same
     * defaults. They change only the command name.
     */
    private String type = "";
    private String outputDataType = "base64";
    /**
     * There is no setter. The getter returns this list itself, so inputs are read and added in
     * place. Responses list their results in the order of these inputs.
     */
    private List<String> listOfInputData = new ArrayList<>();
    private String fileName = "";
    private String signaturePolicy = "RB";
    private String algorithm = "SHA256withRSA";
    private String alias = "";

    public RequestSignXML() {
        // Subclass constructors call setCommand again after this one runs, so the name set last is
        // the one that stays.
        super.setCommand("signxml");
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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSignaturePolicy() {
        return signaturePolicy;
    }

    public void setSignaturePolicy(String signaturePolicy) {
        this.signaturePolicy = signaturePolicy;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getAlias() {
        return alias;
    }
}
