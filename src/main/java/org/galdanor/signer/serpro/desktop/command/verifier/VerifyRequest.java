/*
 * Holds a verify command's inputs as strings with defaults, so an unset request is a base64 check
 * with empty data and signature, UTF-8 text encoding and no hash OID; the command name is set to
 * "Verifier".
 */
package org.galdanor.signer.serpro.desktop.command.verifier;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

public class VerifyRequest extends Request{
    
    private String type = "base64";
    private String inputData = "";
    private String inputSignature = "";
    private String textEncoding = "UTF-8";
    /**
     * An empty string, not null, marks no OID; Verify then uses the hash check without an explicit
     * algorithm.
     */
    private String algorithmOIDHash = "";
    
    public VerifyRequest() {
        super.setCommand("Verifier");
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

    public String getTextEncoding() {
        return textEncoding;
    }

    public void setTextEncoding(String textEncoding) {
        this.textEncoding = textEncoding;
    }

    public String getAlgorithmOIDHash() {
        return algorithmOIDHash;
    }

    public void setAlgorithmOIDHash(String algorithmOIDHash) {
        this.algorithmOIDHash = algorithmOIDHash;
    }

    public String getInputSignature() {
        return inputSignature;
    }

    public void setInputSignature(String inputSignature) {
        this.inputSignature = inputSignature;
    }
}
