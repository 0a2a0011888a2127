/*
 * Request for the signer command, carrying a single content or a list of contents to sign, text
 * options for type, encoding, output format, attachment, policy, algorithm, alias, token and file
 * name, plus PDF stamp placement and an MSCAPI switch. Every field starts with a default, so an
 * unset request carries type "file", attached "false", policy "RB" and SHA512withRSA.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

public class SignRequest extends Request {
	
	private String type = "file";
	private String inputData = ""; // conteúdo a ser assinado
	private String textEncoding = "UTF-8";
	private String outputDataType = "base64";
	/**
	 * Kept as a string rather than a boolean, so callers send the text form of the flag.
	 */
	private String attached = "false";
	private Boolean compacted = false;
	private String signaturePolicy = "RB";
	private String algorithm = "SHA512withRSA";
	private String alias = "";
	private String token = "";
	private String fileName = "";
	private String signatureToCoSign="";
	/**
	 * Holds several inputs alongside the single inputData field and starts as an empty list.
	 */
	private List<String> listOfInputData = new ArrayList<>();
	//PDF
	private int pdfStampPosX;
	/**
	 * Like the X position, the Y position and the page are plain ints and stay 0 when the request
	 * does not set them.
	 */
	private int pdfStampPosY;
	private int pdfStampPage;
	private Boolean pdfInvisibleSignature = false;
	
	//mscapioff
	private Boolean mscapiOff = false;
	
	/**
	 * Sets the command name on the base request, so every instance carries "signer" without the
	 * caller setting it.
	 */
	public SignRequest() {
		super.setCommand("signer");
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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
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

	/**
	 * Replaces the list reference itself; passing null leaves the field null.
	 */
	public void setListOfInputData(List<String> listOfInputData) {
		this.listOfInputData = listOfInputData;
	}

	public int getPdfStampPosX() {
		return pdfStampPosX;
	}

	public void setPdfStampPosX(int pdfStampPosX) {
		this.pdfStampPosX = pdfStampPosX;
	}

	public int getPdfStampPosY() {
		return pdfStampPosY;
	}

	public void setPdfStampPosY(int pdfStampPosY) {
		this.pdfStampPosY = pdfStampPosY;
	}

	public int getPdfStampPage() {
		return pdfStampPage;
	}

	public void setPdfStampPage(int pdfStampPage) {
		this.pdfStampPage = pdfStampPage;
	}

	public Boolean getPdfInvisibleSignature() {
		return pdfInvisibleSignature;
	}

	public void setPdfInvisibleSignature(Boolean pdfInvisibleSignature) {
		this.pdfInvisibleSignature = pdfInvisibleSignature;
	}

	public Boolean getMscapiOff() {
		return mscapiOff;
	}

	public void setMscapiOff(Boolean mscapiOff) {
		this.mscapiOff = mscapiOff;
	}
	

}
