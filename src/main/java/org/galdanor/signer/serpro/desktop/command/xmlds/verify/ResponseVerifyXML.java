package org.galdanor.signer.serpro.desktop.command.xmlds.verify;

import java.util.LinkedList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.command.verifier.VerifySignerResponse;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;
import org.galdanor.signer.xmldsig.XMLSignatureInformations;

/**
 * Response for the "verifyxmldsig" command. isValid, hasError and hasWarning start false, and the
 * signer list starts empty, so a response that is never filled in reads as not valid and without
 * signers.
 */
public class ResponseVerifyXML extends Response {

    private boolean isValid = false;
    private boolean hasError = false;
    private boolean hasWarning = false;
    private int numberOfSignatures = 0;
    /**
     * Starts as an empty list so that callers can add entries without a null check. The setter
     * below stores whatever list it is given, including null.
     */
    private LinkedList<VerifySignerResponse> signerSignatureValidations = new LinkedList<>();

    /**
     * Marked transient, so Java serialization skips the raw checker results. The per-signer
     * summaries in signerSignatureValidations are kept.
     */
    private transient List<XMLSignatureInformations> xmlSignatureInformations;
    private String msgErro;

    public ResponseVerifyXML() {
        // Must match the command name that VerifyXML.getCommandName returns.
        super.setCommand("verifyxmldsig");
    }

    /**
     * @return the isValid
     */
    public boolean isValid() {
        return isValid;
    }

    /**
     * @param isValid
     * the isValid to set
     */
    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    /**
     * @return the hasError
     */
    public boolean isHasError() {
        return hasError;
    }

    /**
     * @param hasError
     * the hasError to set
     */
    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    /**
     * @return the numberOfSignatures
     */
    public int getNumberOfSignatures() {
        return numberOfSignatures;
    }

    /**
     * @param numberOfSignatures
     * the numberOfSignatures to set
     */
    public void setNumberOfSignatures(int numberOfSignatures) {
        this.numberOfSignatures = numberOfSignatures;
    }

    /**
     * @return the signerSignatureValidations
     */
    public LinkedList<VerifySignerResponse> getSignerSignatureValidations() {
        return signerSignatureValidations;
    }

    /**
     * @param signerSignatureValidations
     * the signerSignatureValidations to set
     */
    public void setSignerSignatureValidations(LinkedList<VerifySignerResponse> signerSignatureValidations) {
        this.signerSignatureValidations = signerSignatureValidations;
    }

    /**
     * @return the msgErro
     */
    public String getMsgErro() {
        return msgErro;
    }

    /**
     * @param msgErro
     * the msgErro to set
     */
    public void setMsgErro(String msgErro) {
        this.msgErro = msgErro;
    }

    /**
     * @return the hasWarning
     */
    public boolean isHasWarning() {
        return hasWarning;
    }

    /**
     * @param hasWarning
     * the hasWarning to set
     */
    public void setHasWarning(boolean hasWarning) {
        this.hasWarning = hasWarning;
    }

    /**
     * @return the xmlSignatureInformations
     */
    public List<XMLSignatureInformations> getXmlSignatureInformations() {
        return xmlSignatureInformations;
    }

    /**
     * @param xmlSignatureInformations
     * the xmlSignatureInformations to set
     */
    public void setXmlSignatureInformations(List<XMLSignatureInformations> xmlSignatureInformations) {
        this.xmlSignatureInformations = xmlSignatureInformations;
    }

}
