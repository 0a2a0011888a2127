package org.galdanor.signer.serpro.desktop.authorization;

/**
 * Checked exception representing a user denial during authorization.
 */
public class AccessDeniedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception indicating that the user denied access.
     *
     * @param site the origin that received the denial
     */
    public AccessDeniedException(String site) {
        // The site goes into the message unchanged, so a null site appears as "null".
        super("Acesso negado pelo usuário para o site: " + site);
    }
}
