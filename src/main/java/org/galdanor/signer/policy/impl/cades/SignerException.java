package org.galdanor.signer.policy.impl.cades;

/**
 * Falha ao gerar ou ao ler uma assinatura.
 */
public class SignerException extends RuntimeException {

    /**
     * This is unchecked, so a signing or parsing failure propagates without any throws
     * declarations.
     */
    private static final long serialVersionUID = 1L;

    public SignerException(String message) {
        super(message);
    }

    public SignerException(String message, Throwable cause) {
        super(message, cause);
    }
}
