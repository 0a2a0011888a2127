/*
 * Carries the result of a timestamp check: validity and error flags, a count, one text line per
 * timestamp and an error message, under the command name "verify".
 */
package org.galdanor.signer.serpro.desktop.command.timestamp.verify;

import java.util.LinkedList;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

public class VerifyTimeStampResponse extends Response {

    /**
     * Starts valid and free of errors, so callers only need to clear isValid or raise hasError on
     * failure.
     */
    private boolean isValid = true;
    private boolean hasError = false;
    private int numberOfSignatures = 0;
    private LinkedList<String> timeStampValidations = new LinkedList<>();
    private String msgErro;

    public VerifyTimeStampResponse() {
        super.setCommand("verify");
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

    /**
     * Returns the live list, which VerifyTimeStamp appends to directly.
     */
    public LinkedList<String> getTimeStampValidations() {
        return timeStampValidations;
    }

    public void setTimeStampValidations(LinkedList<String> timeStampValidations) {
        this.timeStampValidations = timeStampValidations;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public int getNumberOfSignatures() {
        return numberOfSignatures;
    }

    public void setNumberOfSignatures(int numberOfSignatures) {
        this.numberOfSignatures = numberOfSignatures;
    }

    public String getMsgErro() {
        return msgErro;
    }

    public void setMsgErro(String msgErro) {
        this.msgErro = msgErro;
    }

}
