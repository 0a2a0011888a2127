/*
 * Handles signatures whose extracted content is itself another signature. Each outer layer is
 * checked as detached against the inner one, recursing until a layer has no extracted content;
 * that last layer is then checked against the original content.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;

public class OlderSignatureInfo extends SignatureInfo {

	private static final long serialVersionUID = 1L;

	public OlderSignatureInfo(String contentFileName, String signedFileName) {
		super(contentFileName, signedFileName);
	}

	@Override
	public void validateSignature(byte[] content, byte[] signature, CAdESChecker checker) {
		byte[] novaAssinatura = checker.getAttached(signature, false).getExtractedContent();
		if (novaAssinatura != null) {
			checker.checkDetachedSignature(novaAssinatura, signature);
			validateSignature(content, novaAssinatura, checker);
		} else {
			checker.checkDetachedSignature(content, signature);
		}
	}

	/**
	 * Base-class certificate data is gathered with every Throwable swallowed, then the same is
	 * done recursively for each inner signature layer, always with the same original content.
	 */
	public List<SignatureInformations> getCertData(byte[] content, byte[] signed, CAdESChecker checker) {
		byte[] novaAssinatura = checker.getAttached(signed, false).getExtractedContent();
		List<SignatureInformations> all = new ArrayList<SignatureInformations>();
		try {
			all.addAll(super.getCertData(checker));
		} catch (Throwable e) {
		}
		if (novaAssinatura != null)
			all.addAll(getCertData(content, novaAssinatura, checker));
		return all;
	}
}
