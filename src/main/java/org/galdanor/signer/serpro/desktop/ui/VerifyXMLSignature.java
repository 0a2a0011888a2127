/*
 * Verifies the signatures in an XML file and returns one XMLSignatureInformations per signature,
 * whatever the signature style. isXades() first inspects the parsed document for
 * QualifyingProperties; XAdES files go through XMLChecker and all others through the VerifyXML
 * command, whose results are copied into the same XAdES information type. The public Statistics
 * instance is filled during XAdES checks and started on its own thread. Verification failures are
 * returned to the caller as a single entry flagged invalid that carries the error message.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.policy.impl.xades.XMLSignatureInformations;
import org.galdanor.signer.policy.impl.xades.util.DocumentUtils;
import org.galdanor.signer.policy.impl.xades.xml.impl.XMLChecker;
import org.galdanor.signer.serpro.desktop.command.xmlds.verify.RequestVerifyXML;
import org.galdanor.signer.serpro.desktop.command.xmlds.verify.ResponseVerifyXML;
import org.galdanor.signer.serpro.desktop.command.xmlds.verify.VerifyXML;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class VerifyXMLSignature {

	private String fileName;

	/**
	 * Shared by every call to verifySignature on the same object; each XAdES check overwrites its
	 * action, times and success flag.
	 */
	public Statistics instaSta = new Statistics();

	private static final Logger logger = LoggerFactory.getLogger(VerifyXMLSignature.class);

	public VerifyXMLSignature(final String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The file is parsed once by isXades() and then again by whichever checker is chosen.
	 */
	public List<XMLSignatureInformations> verifySignature() throws Throwable {

		List<XMLSignatureInformations> result = new ArrayList<XMLSignatureInformations>();
		List<XMLSignatureInformations> results = new ArrayList<XMLSignatureInformations>();
		// Insertion point for the next block of entries in results; it starts at 0, so the first
		// block goes at the front of the still-empty list.
		int indexOfSignatures = 0;

		try {


			if (isXades(fileName)) {
				XMLChecker xadesChecker = new XMLChecker();
				this.instaSta.setAction("verify-xml");
				this.instaSta.setStart(System.currentTimeMillis());
				result.clear();


				xadesChecker.check(true, fileName);
				result = xadesChecker.getSignaturesInfo();


				this.instaSta.setEnd(System.currentTimeMillis());

				/*
				 * seta para o módulo de estatisticas
				 */
				try {

					// Statistics take the policy and CA address from the first signature only; if
					// the list is empty, next() throws and the catch below only logs it, so
					// verification continues.
					XMLSignatureInformations info = result.iterator().next();

					if (info.getSignaturePolicy() != null) {

						final String policy = info.getSignaturePolicy().getIdentifier();
						this.instaSta.setSignaturePolicy(policy);
					}

					// Uses the first Authority Information Access entry of the signer certificate;
					// a missing certificate or entry also lands in the catch below.
					this.instaSta.setCaURL(info.getIcpBrasilcertificate().getAuthorityInfoAccess().iterator().next());

					
				} catch (Throwable error){
					logger.error(error.getMessage());	
				}	


				if (result != null && !result.isEmpty()) {
					this.instaSta.setSuccess(true);
					logger.info("Assinatura XAdES v\u00e1lida: " + fileName);
					// For example, with results empty and indexOfSignatures at 0, addAll(0,
					// result) copies every checker entry to the front and keeps their order.
					results.addAll(indexOfSignatures, result);
					indexOfSignatures++;
					/** Dispara Statistics em Thread **/
					Thread trXMLVeri2 = new Thread(this.instaSta);
					trXMLVeri2.start();

				} else {
					this.instaSta.setSuccess(false);
					logger.info("Assinatura XAdES inv\u00e1lida ou vazia: " + fileName);
					/** Dispara Statistics em Thread **/
					Thread trXMLVeri1 = new Thread(this.instaSta);
					trXMLVeri1.start();
				}

			} else {
				// XMLDSig files go through the command layer with a file-type request; its overall
				// status is only logged here, and the entries below carry the outcome of each
				// signature.
				VerifyXML verifyXML = new VerifyXML();
				RequestVerifyXML request = new RequestVerifyXML();
				request.setFileName(fileName);
				request.setType("file");
				ResponseVerifyXML response = verifyXML.doCommand(request);
				// The checks run in order, so an error takes precedence over a warning and a
				// warning over the valid flag.
				if (response.isHasError()) {
					logger.info("Assinatura XMLDsig inv\u00e1lida: " + fileName + " - Erro: " + response.getMsgErro());
				} else if (response.isHasWarning()) {
					logger.info("Assinatura XMLDsig com avisos: " + fileName);
				} else if (response.isValid()) {
					logger.info("Assinatura XMLDsig v\u00e1lida: " + fileName);
				} else {
					logger.info("Assinatura XMLDsig com status desconhecido: " + fileName);
				}
				
				List<org.galdanor.signer.xmldsig.XMLSignatureInformations> xmldsigResults = response
						.getXmlSignatureInformations();
				for (org.galdanor.signer.xmldsig.XMLSignatureInformations xmldsigInfo : xmldsigResults) {
					// Each XMLDSig entry is copied field by field into the XAdES information type,
					// so callers receive a single list type.
					XMLSignatureInformations info = new XMLSignatureInformations();
					info.setChain(xmldsigInfo.getChain());
					info.setValidatorErrors(xmldsigInfo.getValidatorErrors());
					info.setInvalidSignature(xmldsigInfo.isInvalidSignature());
					info.setValidatorWarnins(xmldsigInfo.getValidatorWarnins());
					// The first certificate in the chain becomes the signer certificate; an empty
					// or absent chain leaves it unset.
					if (xmldsigInfo.getChain() != null && !xmldsigInfo.getChain().isEmpty()) {
						info.setIcpBrasilcertificate(new BasicCertificate(xmldsigInfo.getChain().getFirst()));
					}
					results.add(info);
				}
			}

		} catch (Throwable error) {

			logger.error(error.getMessage());	

			// Any failure becomes an entry flagged invalid whose only validator error is the
			// exception message, appended after any entries the checker had already returned.
			XMLSignatureInformations signatureInfo = new XMLSignatureInformations();
			LinkedList<String> validatorErrors = new LinkedList<String>();
			validatorErrors.add(error.getMessage());
			signatureInfo.setValidatorErrors(validatorErrors);
			signatureInfo.setInvalidSignature(true);
			result.add(signatureInfo);
			results.addAll(indexOfSignatures, result);
			indexOfSignatures++;
			return results;
		} finally{
			// A return inside finally overrides the catch's return and any exception still in
			// flight, so whenever results is non-empty it is returned from here.
			if (results != null && !results.isEmpty()) {
				return results;
			}
		}

		// Reached with an empty list, for example when the XMLDSig command returns no signature
		// entries.
		return results;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Testa se o arquivo possui ao menos uma tag de assinatura
	 */
	public boolean testSignature() {

		// parsing XMLDocument
		Document doc = DocumentUtils.loadXMLDocument(this.fileName);

		// separates the tag signature file, if more than a simple move to this
		// node list
		NodeList signatureListTags = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");

		// getElementsByTagNameNS searches the whole document at any depth, so nested signatures
		// count too.
		int sizeSigList = signatureListTags.getLength();

		if (sizeSigList < 1) {
			return false;
		}
		return true;
	}

	/**
	 * Verifica se assinatura é do tipo XAdES ou XMLDSig
	 * 
	 * @param fileName arquivo XML assinado
	 * @return true se alguma assinatura possuir QualifyingProperties
	 */
	private boolean isXades(String fileName) {

		// parsing XMLDocument
		Document doc = DocumentUtils.loadXMLDocument(fileName);

		// separates the tag signature file, if more than a simple move to this
		// node list
		NodeList signatureListTags = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");

		// Only the direct children of each Signature, and of its Object, are inspected, so a
		// QualifyingProperties element nested deeper is not found.
		for (int i = 0; i < signatureListTags.getLength(); i++) {

			NodeList childs = signatureListTags.item(i).getChildNodes();

			for (int j = 0; j < childs.getLength(); j++) {

				String nodeName = childs.item(j).getNodeName();
				String localName = childs.item(j).getLocalName();

				// Matching on either the local name or the qualified name accepts namespace-aware
				// nodes as well as the literal prefixes ds and xades; for example, both
				// <ds:Object><xades:QualifyingProperties> and the unprefixed pair match.
				if ("Object".equals(localName) || "ds:Object".equals(nodeName) || "Object".equals(nodeName)) {

					NodeList childsOfObject = childs.item(j).getChildNodes();

					for (int k = 0; k < childsOfObject.getLength(); k++) {
						String childNodeName = childsOfObject.item(k).getNodeName();
						String childLocalName = childsOfObject.item(k).getLocalName();

						if ("QualifyingProperties".equals(childLocalName) || "xades:QualifyingProperties".equals(childNodeName)
								|| "QualifyingProperties".equals(childNodeName)) {
							logger.info("Assinatura \u00e9 XAdES: " + fileName);
							// The first match decides the result: one XAdES signature marks the
							// whole file as XAdES.
							return true;
						}
					}
				}

			}

		}
		logger.info("Assinatura \u00e9 XMLDsig: " + fileName);
		return false;
	}

}
