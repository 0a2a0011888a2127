/*
 * Holds the result of the "package" command: the base64 signatures produced, the signer's public
 * key and certificate details, the certificate expiry, and error and warning text. The constructor
 * tags the response with that command name through the inherited setter.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.util.Date;
import java.util.LinkedList;

import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

public class PackageResponse extends Response{
	
	private String publicKey;
	private Certificate by;
	private Date notAfterDateCertificate;
	private String msgError;
	private String msgWarn;
	
	/**
	 * Starts false and changes only through the setter, so it stays false unless a caller sets it
	 * alongside msgError.
	 */
	private boolean hasError = false;

	public PackageResponse() {
		super.setCommand("package");
	}
	
	/**
	 * Created empty for each instance, and PackageSign appends one base64 string per input item in
	 * input order. The setter replaces the list object itself, so a list taken earlier from the
	 * getter does not see later additions.
	 */
	private LinkedList<String> ListOfSignatures = new LinkedList<>();

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public Certificate getBy() {
		return by;
	}

	public void setBy(Certificate by) {
		this.by = by;
	}

	public Date getNotAfterDateCertificate() {
		return notAfterDateCertificate;
	}

	public void setNotAfterDateCertificate(Date notAfterDateCertificate) {
		this.notAfterDateCertificate = notAfterDateCertificate;
	}

	public LinkedList<String> getListOfSignatures() {
		return ListOfSignatures;
	}

	public void setListOfSignatures(LinkedList<String> listOfSignatures) {
		ListOfSignatures = listOfSignatures;
	}

	public String getMsgError() {
		return msgError;
	}

	public void setMsgError(String msgError) {
		this.msgError = msgError;
	}

	public String getMsgWarn() {
		return msgWarn;
	}

	public void setMsgWarn(String msgWarn) {
		this.msgWarn = msgWarn;
	}

	public boolean isHasError() {
		return hasError;
	}

	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}
	
	
	
	
}
