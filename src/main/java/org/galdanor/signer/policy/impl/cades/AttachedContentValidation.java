package org.galdanor.signer.policy.impl.cades;

/**
 * Conteúdo encapsulado numa assinatura anexada e, quando pedido, o resultado da verificação da
 * assinatura sobre ele.
 */
public class AttachedContentValidation {

    private final byte[] extractedContent;
    private final Boolean valid;

    public AttachedContentValidation(byte[] extractedContent, Boolean valid) {
        this.extractedContent = extractedContent;
        this.valid = valid;
    }

    /**
     * @return o conteúdo encapsulado, ou null se a assinatura não tem conteúdo anexado
     */
    public byte[] getExtractedContent() {
        return extractedContent;
    }

    /**
     * @return true/false se a verificação foi pedida; null se não foi
     */
    public Boolean isValid() {
        return valid;
    }
}
