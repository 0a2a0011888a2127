/*
 * Carries the result of a batch co-sign back to the caller under the command name "BatchCoSign":
 * the signer's public key, certificate and expiry, optional error and warning texts with an error
 * flag, and two lists that hold original contents and signatures as strings.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.util.Date;
import java.util.LinkedList;

import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

public class BatchCoSignResponse extends Response {

    private String publicKey;
    private Certificate by;
    private Date notAfterDateCertificate;
    private String msgError;
    private String msgWarn;

    /**
     * Starts false, so a response counts as successful until a caller sets the flag.
     */
    private boolean hasError = false;

    /**
     * Both lists start empty rather than null, so callers can append without creating them first.
     */
    private LinkedList<String> listOfOriginalContents = new LinkedList<String>();
    private LinkedList<String> listOfSignatures = new LinkedList<String>();

    /**
     * Fixing the command name here lets the receiving side tell this response apart from other
     * Response subclasses.
     */
    public BatchCoSignResponse() {
        super.setCommand("BatchCoSign");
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

    /**
     * Returns the live list, not a copy, so adding to it changes this response directly.
     */
    public LinkedList<String> getListOfOriginalContents() {
        return listOfOriginalContents;
    }

    /**
     * Replaces the list reference; a null passed here makes the getter return null.
     */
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
