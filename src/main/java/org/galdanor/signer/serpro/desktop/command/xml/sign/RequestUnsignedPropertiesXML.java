package org.galdanor.signer.serpro.desktop.command.xml.sign;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * Requisição do comando "unsignedpropertiesxml": acrescenta as propriedades não assinadas XAdES
 * (carimbo do tempo, referências de validação) a XML já assinados. Cada campo tem um padrão, então
 * o cliente informa só o que difere.
 * <ul>
 * <li>type: xml ou xmlBase64 (sem padrão: vazio é recusado);</li>
 * <li>outputDataType: xml ou base64 (padrão base64);</li>
 * <li>listOfInputData: os XML assinados (em texto, ou Base64);</li>
 * <li>signaturePolicy: RB, RT, RV, RC ou RA (padrão RB);</li>
 * <li>alias: o certificado a usar; vazio pergunta ao usuário quando há mais de um.</li>
 * </ul>
 */
public class RequestUnsignedPropertiesXML extends Request {

    private String type = "";
    private String outputDataType = "base64";
    private List<String> listOfInputData = new ArrayList<>();
    private String signaturePolicy = "RB";
    private String alias = "";

    public RequestUnsignedPropertiesXML() {
        super.setCommand("unsignedpropertiesxml");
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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
