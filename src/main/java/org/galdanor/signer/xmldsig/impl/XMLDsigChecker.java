/*
 * Verifies every ds:Signature in a document given as text, bytes or a file path. All three entry
 * points load the DOM and share one private check. Each signature is validated by
 * XMLDsigUtils.validate, and then its signer chain is checked by ChainValidation against the
 * current time. Results live in one list that each call empties and refills.
 */
package org.galdanor.signer.xmldsig.impl;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.policy.impl.xades.util.DocumentUtils;
import org.galdanor.signer.xmldsig.Checker;
import org.galdanor.signer.xmldsig.XMLSignatureInformations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Verificação de assinaturas XML-DSig: para cada ds:Signature do documento, o valor da assinatura,
 * o resumo de cada referência e a cadeia do signatário.
 */
public class XMLDsigChecker implements Checker {

    private static final Logger logger = LoggerFactory.getLogger(XMLDsigChecker.class);

    private final List<XMLSignatureInformations> signaturesInfo = new ArrayList<>();

    @Override
    public boolean check(String xml) {
        return check(DocumentUtils.loadXMLDocumentFromString(xml));
    }

    @Override
    public boolean check(byte[] content) {
        return check(DocumentUtils.loadXMLDocument(content));
    }

    @Override
    public boolean check(boolean isFile, String fileName) {
        return check(isFile ? DocumentUtils.loadXMLDocument(fileName) : DocumentUtils.loadXMLDocumentFromString(fileName));
    }

    private boolean check(Document doc) {
        signaturesInfo.clear();
        boolean allValid = true;
        for (Element sigElement : XMLDsigUtils.signatureElements(doc)) {
            // No detached checker is passed, so a reference pointing outside the document only
            // yields a warning and never makes the signature invalid.
            XMLDsigUtils.SignatureCheck result = XMLDsigUtils.validate(sigElement, null);
            XMLSignatureInformations info = new XMLSignatureInformations();
            info.setChain(result.chain);
            info.getValidatorErrors().addAll(result.errors);
            info.getValidatorWarnins().addAll(result.warnings);
            if (!result.chain.isEmpty()) {
                info.setIcpBrasilcertificate(new BasicCertificate(result.chain.getFirst()));
                // Chain errors go into the same error list. On success the chain is replaced by
                // the path built up to a trusted root.
                info.setChain(ChainValidation.validate(result.chain, null, info.getValidatorErrors()));
            }
            info.setInvalidSignature(!result.valid);
            // A signature counts only if both the signature value and the digests check and no
            // error was recorded. invalidSignature reflects only the cryptographic result.
            allValid &= result.valid && info.getValidatorErrors().isEmpty();
            signaturesInfo.add(info);
        }
        logger.info("{} assinatura(s) XML-DSig verificada(s)", signaturesInfo.size());
        // A document with no signature returns false.
        return allValid && !signaturesInfo.isEmpty();
    }

    @Override
    public List<XMLSignatureInformations> getSignaturesInfo() {
        return signaturesInfo;
    }
}
