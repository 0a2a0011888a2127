/*
 * Carries the parameters of a batch co-sign command: input type, text encoding, policy, algorithm,
 * alias, and two parallel lists of inputs and their previous base64 signatures. The defaults make
 * a fresh request expect base64 inputs, policy RB and SHA512withRSA.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

public class BatchCoSignRequest extends Request {

    private String type;
    /**
     * Charset name that BatchCoSign uses only for the text type, to turn each input into bytes.
     */
    private String textEncoding;
    private String outputDataType;
    private Boolean compacted;
    private String signaturePolicy;
    private String algorithm;
    private String alias;
    /**
     * Must be the same size as listOfInputData; the entry at each position is the earlier
     * signature co-signed with the data at that position.
     */
    private List<String> listOfInputSignatures;
    private List<String> listOfInputData;

    // Constructor
    public BatchCoSignRequest() {
        this.type = "base64";
        this.textEncoding = "UTF-8";
        this.outputDataType = "base64";
        this.compacted = false;
        this.signaturePolicy = "RB";
        this.algorithm = "SHA512withRSA";
        // An empty alias is passed as is to CertUtils.getAlias in doCommand.
        this.alias = "";
        this.listOfInputSignatures = new ArrayList<>();
        this.listOfInputData = new ArrayList<>();
        // Every new instance carries the command name BatchCoSign on the base request.
        super.setCommand("BatchCoSign");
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

    public Boolean getCompacted() {
        return compacted;
    }

    public void setCompacted(Boolean compacted) {
        this.compacted = compacted;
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

    public String getTextEncoding() {
        return textEncoding;
    }

    public void setTextEncoding(String textEncoding) {
        this.textEncoding = textEncoding;
    }

    public List<String> getListOfInputData() {
        return listOfInputData;
    }

    public void setListOfInputData(List<String> listOfInputData) {
        this.listOfInputData = listOfInputData;
    }

    public List<String> getListOfInputSignatures() {
        return listOfInputSignatures;
    }

    public void setListOfInputSignatures(List<String> listOfInputSignatures) {
        this.listOfInputSignatures = listOfInputSignatures;
    }    
    
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }    

}
