package org.galdanor.signer.serpro.desktop.exception;

/**
 * Classe de exceção lançada quando o sistema não consegue criar a interface
 * gráfica ou outros recursos similares 
 */
public class InterpreterException extends RuntimeException {

	private static final long serialVersionUID = -8529127534567467809L;

	/**
	 * Only wraps a cause, so the message comes from the cause's toString.
	 */
	public InterpreterException(Throwable cause) {
		super(cause);
	}

}
