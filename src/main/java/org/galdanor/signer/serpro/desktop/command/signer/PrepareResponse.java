/*
 * Result of the "prepare" command. It holds a list of strings for CMS signed data plus the
 * signer's public key, certificate details, certificate expiry, and error and warning state. The
 * constructor sets the command name through the inherited setter.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.util.Date;
import java.util.LinkedList;

import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

public class PrepareResponse extends Response {

    private String publicKey;
    private Certificate by;
    private Date notAfterDateCertificate;
    private String msgError;
    private String msgWarn;
    /**
     * Starts false and changes only through the setter.
     */
    private boolean hasError = false;
    /**
     * Created empty for each instance. The setter swaps the whole list, so a reference taken
     * earlier from the getter stops seeing later additions.
     */
    private LinkedList<String> ListOfCMSSignedData = new LinkedList<>();

    public PrepareResponse() {
        super.setCommand("prepare");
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

    public LinkedList<String> getListOfCMSSignedData() {
        return ListOfCMSSignedData;
    }

    public void setListOfCMSSignedData(LinkedList<String> listOfCMSSignedData) {
        this.ListOfCMSSignedData = listOfCMSSignedData;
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
