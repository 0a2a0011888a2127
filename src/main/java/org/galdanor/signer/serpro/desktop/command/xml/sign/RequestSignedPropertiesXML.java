package org.galdanor.signer.serpro.desktop.command.xml.sign;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * Requisição do comando "signedpropertiesxml": gera as propriedades assinadas XAdES dos conteúdos.
 * Cada campo tem um padrão, então o cliente informa só o que difere.
 * <ul>
 * <li>type: xml, hash, xmlBase64 ou contentBase64 (sem padrão: vazio é recusado);</li>
 * <li>outputDataType: xml ou base64 (padrão base64);</li>
 * <li>listOfInputData: os conteúdos (XML em texto, ou Base64);</li>
 * <li>signaturePolicy: RB, RT, RV, RC ou RA (padrão RB);</li>
 * <li>algorithm: algoritmo de assinatura (padrão SHA256withRSA);</li>
 * <li>alias: o certificado a usar; vazio pergunta ao usuário quando há mais de um.</li>
 * </ul>
 */
public class RequestSignedPropertiesXML extends Request {

    private String type = "";
    private String outputDataType = "base64";
    private List<String> listOfInputData = new ArrayList<>();
    private String signaturePolicy = "RB";
    private String algorithm = "SHA256withRSA";
    private String alias = "";

    public RequestSignedPropertiesXML() {
        super.setCommand("signedpropertiesxml");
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

    public String getSignaturePolicy() {
        return signaturePolicy;
    }

    public void setSignaturePolicy(String signaturePolicy) {
        this.signaturePolicy = signaturePolicy;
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
