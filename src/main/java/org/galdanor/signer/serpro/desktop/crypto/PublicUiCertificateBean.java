/*
 * Holds one imported public key for display: its owner, the date it was imported and the key as a
 * string.
 */
package org.galdanor.signer.serpro.desktop.crypto;

import java.util.Date;

public class PublicUiCertificateBean {
	private String owner;
	private Date importation;
	private String key;
	
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public Date getImportation() {
		return importation;
	}
	public void setImportation(Date importation) {
		this.importation = importation;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
}
