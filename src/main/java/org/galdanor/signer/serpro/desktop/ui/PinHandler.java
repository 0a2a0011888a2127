package org.galdanor.signer.serpro.desktop.ui;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diálogo modal que pede o PIN do token (certificado A3) quando o carregador do repositório de
 * chaves o solicita por um {@link PasswordCallback}. É o diálogo de {@link PinHandlerFile}, que pede
 * a senha do certificado em arquivo, com o título do token.
 * <p>
 * Quando o arquivo de configuração de testes ({@code -test-config}) informa o PIN do token, esse
 * PIN é a resposta e o diálogo não aparece.
 * <p>
 * Ao cancelar, nenhuma senha é entregue ao callback (ela fica nula): o carregador entende isso como
 * cancelamento e não tenta o login, que com uma senha vazia contaria como tentativa errada no token.
 * Quem chamou consulta {@link #getActionCanceled()} depois.
 */
public class PinHandler extends PinHandlerFile implements CallbackHandler {

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(PinHandler.class);

	/**
	 * @param action        ação que pede o PIN (por exemplo "Assinar Arquivo")
	 * @param connectedHost site que pediu a ação, ou vazio quando ela parte do próprio Assinador
	 */
	public PinHandler(String action, String connectedHost) {
		super(action, connectedHost);
		// Only the title differs from the file-password dialog this class extends.
		titlePrefix = "Token -";
	}

	public void setActionCanceled(boolean actionCanceled) {
		this.actionCanceled = actionCanceled;
	}

	/**
	 * Trata o PasswordCallback do carregador do token: entrega o PIN da configuração de testes,
	 * quando houver, ou mostra o diálogo e entrega o PIN digitado. Cancelado o diálogo, o callback
	 * fica sem senha.
	 *
	 * @param callbacks callbacks a tratar
	 * @throws UnsupportedCallbackException para qualquer callback que não seja PasswordCallback
	 */
	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (!(callback instanceof PasswordCallback)) {
				// A single unsupported callback aborts the whole array, including callbacks
				// earlier in it that already received a password.
				throw new UnsupportedCallbackException(callback, "Callback not supported " + callback.getClass().getName());
			}
			// Cleared for every callback, so a cancel left over from an earlier PIN request cannot
			// make this one skip the typed PIN.
			actionCanceled = false;
			char[] testPin = SerproSignerConfigurations.getInstance().getTestTokenPin();
			if (testPin != null && testPin.length > 0) {
				// An empty test PIN counts as absent, so the dialog still appears.
				logger.info("[TestConfig] Usando o PIN do token da configuração de testes");
				((PasswordCallback) callback).setPassword(testPin);
				continue;
			}

			// Cada pedido de PIN recomeça do zero: um diálogo reaberto não guarda o estado anterior.
			getContentPane().removeAll();
			// The dialog fills a separate callback, so the caller's callback gets a password only
			// when the user confirms.
			PasswordCallback typed = new PasswordCallback("PIN", false);
			super.handle(new Callback[] { typed });
			if (actionCanceled) {
				logger.info("Pedido de PIN do token cancelado pelo usuário");
				// On cancel the caller's callback keeps no password, and any later callbacks in
				// the array are still handled.
				continue;
			}
			// PasswordCallback guarda uma cópia: a senha deste diálogo é apagada.
			((PasswordCallback) callback).setPassword(typed.getPassword());
			typed.clearPassword();
		}
	}
}
