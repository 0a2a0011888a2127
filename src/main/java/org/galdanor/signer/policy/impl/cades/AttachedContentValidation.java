package org.galdanor.signer.policy.impl.cades;

/**
 * Conteúdo encapsulado numa assinatura anexada.
 */
public class AttachedContentValidation {

    private final byte[] extractedContent;

    public AttachedContentValidation(byte[] extractedContent) {
        // The array is kept as given, not copied; null stands for a signature without attached
        // content.
        this.extractedContent = extractedContent;
    }

    /**
     * @return o conteúdo encapsulado, ou null se a assinatura não tem conteúdo anexado
     */
    public byte[] getExtractedContent() {
        return extractedContent;
    }
}
