/*
 * Carries the outcome of a signing command back to the caller as a mutable bean built on Response,
 * with fields for one signature and two lists for batch results. The constructor tags every
 * instance with the command "sign" before any setter runs. Callers fill the fields one by one
 * through the setters; nothing here checks that the fields agree with each other.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.util.Date;
import java.util.LinkedList;

import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

/**
 * <pre>
 *      Classe que encapsula o resultado da operação de assinatura digital.
 * 
 *      Ela contém os dados da assinatura, incluindo a assinatura digital em Base64,
 *      certificado público, informações do signatário, mensagens de erro ou aviso,
 *      e listas de conteúdos originais e assinaturas em caso de operações em lote.
 * </pre>
 */
public class SignResponse extends Response {

    private String original; // Base64
    private String signature;
    private String publicKey;
    private Certificate by;
    private Date notAfterDateCertificate;
    /**
     * Starts as an empty string rather than null, so the getter returns "" until a file name is
     * set.
     */
    private String originalFileName = "";
    private String msgError;
    private String msgWarn;
    /**
     * Kept apart from msgError: setting an error message leaves this flag false, so callers must
     * set both.
     */
    private boolean hasError = false;
    // para assinatura em LOTE
    private LinkedList<String> listOfOriginalContents = new LinkedList<>(); // Base64
    /**
     * Also starts empty. The setter replaces the list wholesale, so passing null makes the getter
     * return null from then on.
     */
    private LinkedList<String> listOfSignatures = new LinkedList<>();

    public SignResponse() {
        // Sets the command name on the parent Response so the reply is tagged as a signing result
        // even if no other field is filled.
        super.setCommand("sign");
    }

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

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

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public Date getNotAfterDateCertificate() {
        return notAfterDateCertificate;
    }

    public void setNotAfterDateCertificate(Date notAfterDateCertificate) {
        this.notAfterDateCertificate = notAfterDateCertificate;
    }

    public String getMsgError() {
        return msgError;
    }

    public void setMsgError(String msgError) {
        this.msgError = msgError;
    }

    public LinkedList<String> getListOfOriginalContents() {
        return listOfOriginalContents;
    }

    public void setListOfOriginalContents(LinkedList<String> listOfOriginalContents) {
        this.listOfOriginalContents = listOfOriginalContents;
    }

    public LinkedList<String> getListOfSignatures() {
        return listOfSignatures;
    }

    public void setListOfSignatures(LinkedList<String> listOfSignatures) {
        this.listOfSignatures = listOfSignatures;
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
