package org.galdanor.signer.serpro.desktop.exception;

/**
 * Exceção lançada quando os dados de uma requisição ou de um documento não passam na validação.
 */
public class ValidationException extends Exception {

	/**
	 * This is a checked exception, so callers must catch or declare it.
	 */
	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
