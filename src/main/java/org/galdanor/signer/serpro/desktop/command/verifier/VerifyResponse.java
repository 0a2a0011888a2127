package org.galdanor.signer.serpro.desktop.command.verifier;

import java.util.LinkedList;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

/**
 * Resultado do comando "verify": se as assinaturas são válidas, se houve erro ou aviso, quantas
 * assinaturas foram encontradas e uma entrada por assinatura ({@link VerifySignerResponse}).
 * <p>
 * Começa válida e sem erro; o comando só muda esses indicadores para inválida e com erro.
 */
public class VerifyResponse extends Response {

    /**
     * Both flags start on the optimistic side. A response that no step touches stays valid and
     * error-free, so every failure path must set both flags itself.
     */
    private boolean isValid = true;
    private boolean hasError = false;
    private boolean hasWaring = false;
    private int numberOfSignatures = 0;
    /**
     * Entries stay in the order they are added. numberOfSignatures is set on its own and is not
     * derived from the size of this list.
     */
    private LinkedList<VerifySignerResponse> signerSignatureValidations = new LinkedList<>();
    private String msgErro;

    public VerifyResponse() {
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

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public void setHasWaring(boolean hasWaring) {
        this.hasWaring = hasWaring;
    }

    public int getNumberOfSignatures() {
        return numberOfSignatures;
    }

    public void setNumberOfSignatures(int numberOfSignatures) {
        this.numberOfSignatures = numberOfSignatures;
    }

    /**
     * Devolve a própria lista guardada: o que o chamador acrescenta fica nesta resposta.
     */
    public LinkedList<VerifySignerResponse> getSignerSignatureValidations() {
        return signerSignatureValidations;
    }

    public String getMsgErro() {
        return msgErro;
    }
}
