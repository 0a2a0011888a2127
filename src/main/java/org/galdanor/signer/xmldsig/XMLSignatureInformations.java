package org.galdanor.signer.xmldsig;

import java.security.cert.X509Certificate;
import java.util.LinkedList;

import org.galdanor.signer.core.extension.BasicCertificate;

/**
 * Resultado da verificação de uma assinatura XML-DSig: a cadeia do signatário, os erros e avisos
 * encontrados e se a assinatura é inválida.
 */
public class XMLSignatureInformations {

    /**
     * Lists start empty rather than null. The setters replace the list object, so references taken
     * earlier stop seeing later changes.
     */
    private LinkedList<X509Certificate> chain = new LinkedList<>();
    private LinkedList<String> validatorErrors = new LinkedList<>();
    private LinkedList<String> validatorWarnins = new LinkedList<>();
    /**
     * Independent of validatorErrors; nothing here keeps the two in step.
     */
    private boolean invalidSignature;
    private BasicCertificate icpBrasilcertificate;

    /** @return a cadeia do signatário, o certificado dele primeiro */
    public LinkedList<X509Certificate> getChain() {
        return chain;
    }

    public void setChain(LinkedList<X509Certificate> chain) {
        this.chain = chain;
    }

    public LinkedList<String> getValidatorErrors() {
        return validatorErrors;
    }

    public void setValidatorErrors(LinkedList<String> validatorErrors) {
        this.validatorErrors = validatorErrors;
    }

    public LinkedList<String> getValidatorWarnins() {
        return validatorWarnins;
    }

    public void setValidatorWarnins(LinkedList<String> validatorWarnins) {
        this.validatorWarnins = validatorWarnins;
    }

    /** @return true se o valor da assinatura ou o resumo de uma referência não confere */
    public boolean isInvalidSignature() {
        return invalidSignature;
    }

    public void setInvalidSignature(boolean invalidSignature) {
        this.invalidSignature = invalidSignature;
    }

    /** @return o certificado do signatário com os campos ICP-Brasil */
    public BasicCertificate getIcpBrasilcertificate() {
        return icpBrasilcertificate;
    }

    public void setIcpBrasilcertificate(BasicCertificate icpBrasilcertificate) {
        this.icpBrasilcertificate = icpBrasilcertificate;
    }
}
