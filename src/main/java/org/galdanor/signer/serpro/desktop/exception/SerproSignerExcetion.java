/*
 * General-purpose unchecked exception whose constructors take no detail, a message, or a message
 * plus a cause.
 */
package org.galdanor.signer.serpro.desktop.exception;

/**
 * Exception genérica
 */
public class SerproSignerExcetion extends RuntimeException {

	private static final long serialVersionUID = -6614725461229156472L;

	public SerproSignerExcetion() {
		 
	}
  
	public SerproSignerExcetion(String message) {
		super(message);
	}

	public SerproSignerExcetion(String message, Throwable cause) {
		super(message, cause);
	}

}
