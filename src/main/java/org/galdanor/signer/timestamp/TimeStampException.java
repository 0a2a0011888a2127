package org.galdanor.signer.timestamp;

/**
 * Falha ao obter ou ao verificar um carimbo do tempo.
 */
public class TimeStampException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers such as TimeStampRequestUtil catch it as RuntimeException.
     */
    public TimeStampException(String message) {
        super(message);
    }

    public TimeStampException(String message, Throwable cause) {
        super(message, cause);
    }
}
