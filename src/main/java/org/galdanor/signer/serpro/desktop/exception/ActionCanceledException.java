package org.galdanor.signer.serpro.desktop.exception;

/**
 * Exception lançada quando uma assinatura ou outro trecho de código é 
 * cancelado pelo usuário
 */
public class ActionCanceledException extends Exception{
	/**
	 * Carries no message or cause; callers recognise a user cancel by the exception type alone.
	 */
	private static final long serialVersionUID = 1L;
	
}
