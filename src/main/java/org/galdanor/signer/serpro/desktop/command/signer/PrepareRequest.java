/*
 * Request payload for the "prepare" command. It carries the data items to process and options for
 * encoding, output type, attachment, signature policy, algorithm, alias, token and a signature to
 * co-sign. The constructor gives each option a default and sets the command name.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

public class PrepareRequest extends Request {

	private String type;
	private String textEncoding;
	private String outputDataType;
	/**
	 * Held as text, with the string "false" as the default, not a boolean.
	 */
	private String attached;
	private String signaturePolicy;
	private String algorithm;
	private String alias;
	private String token;

	private String signatureToCoSign;

	/**
	 * Starts as an empty mutable ArrayList and becomes null only if a caller passes null to the
	 * setter.
	 */
	private List<String> listOfInputData;

	/**
	 * Boxed Boolean, so unlike a primitive flag it can be set to null through the setter.
	 */
	private Boolean mscapiOff;

	/**
	 * Defaults are base64 input and output, UTF-8 text, attached "false", policy "RB" and
	 * SHA512withRSA. The alias, token and co-sign signature start as empty strings, not null.
	 */
	public PrepareRequest() {
		super();
		this.type="base64";
		this.textEncoding="UTF-8";
		this.outputDataType="base64";
		this.attached="false";
		this.signaturePolicy = "RB";
		this.algorithm = "SHA512withRSA";
		this.alias = "";
		this.token="";
		this.signatureToCoSign = "";
		this.listOfInputData = new ArrayList<>();
		this.mscapiOff = false;
		super.setCommand("prepare");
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

	public String getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(String textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getAttached() {
		return attached;
	}

	public void setAttached(String attached) {
		this.attached = attached;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSignatureToCoSign() {
		return signatureToCoSign;
	}

	public void setSignatureToCoSign(String signatureToCoSign) {
		this.signatureToCoSign = signatureToCoSign;
	}

	public List<String> getListOfInputData() {
		return listOfInputData;
	}

	public void setListOfInputData(List<String> listOfInputData) {
		this.listOfInputData = listOfInputData;
	}

	public Boolean getMscapiOff() {
		return mscapiOff;
	}

	public void setMscapiOff(Boolean mscapiOff) {
		this.mscapiOff = mscapiOff;
	}



}
