/*
 * Extending RuntimeException lets the chain, CRL and policy exceptions propagate without throws
 * clauses, and one catch of this type handles them all.
 */
package org.galdanor.signer.core.exception;

/**
 * Base of the core's unchecked exceptions.
 */
public class CertificateCoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CertificateCoreException(String message) {
        super(message);
    }

    public CertificateCoreException(String message, Throwable cause) {
        // CAManager passes the underlying security exception through here, so getCause keeps it.
        super(message, cause);
    }
}
