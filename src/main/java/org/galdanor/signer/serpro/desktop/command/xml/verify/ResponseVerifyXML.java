/*
 * Holds the result of the "verifyxml" command; the constructor stamps that command name on the
 * inherited Response. The verification command fills in the validity, error and warning flags, the
 * signature count, one VerifySignerResponse per signature found, and an error message. Until a
 * caller sets them, the defaults describe a result that is not valid, has no errors and no
 * signatures.
 */
package org.galdanor.signer.serpro.desktop.command.xml.verify;

import java.util.LinkedList;

import org.galdanor.signer.serpro.desktop.command.verifier.VerifySignerResponse;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

public class ResponseVerifyXML extends Response {
    private boolean isValid = false;
    private boolean hasError = false;
    private boolean hasWarning = false;
    /**
     * Nothing here keeps this count in step with the list size; the verify command sets both from
     * the same loop.
     */
    private int numberOfSignatures = 0;
    /**
     * Starts as an empty list, not null, so the command can append through the getter, which
     * returns this same list; the setter replaces it outright.
     */
    private LinkedList<VerifySignerResponse> signerSignatureValidations = new LinkedList<VerifySignerResponse>();
    private String msgErro = null;

    public ResponseVerifyXML() {
        super.setCommand("verifyxml");
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    public boolean isHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public int getNumberOfSignatures() {
        return this.numberOfSignatures;
    }

    public void setNumberOfSignatures(int numberOfSignatures) {
        this.numberOfSignatures = numberOfSignatures;
    }

    public LinkedList<VerifySignerResponse> getSignerSignatureValidations() {
        return signerSignatureValidations;
    }

    public void setSignerSignatureValidations(LinkedList<VerifySignerResponse> signerSignatureValidations) {
        this.signerSignatureValidations = signerSignatureValidations;
    }

    public String getMsgErro() {
        return msgErro;
    }

    public void setMsgErro(String msgErro) {
        this.msgErro = msgErro;
    }

    public boolean isHasWarning() {
        return hasWarning;
    }

    public void setHasWarning(boolean hasWarning) {
        this.hasWarning = hasWarning;
    }

}
