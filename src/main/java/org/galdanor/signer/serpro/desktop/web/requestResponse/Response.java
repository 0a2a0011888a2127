package org.galdanor.signer.serpro.desktop.web.requestResponse;

/**
 * Mensagem JSON devolvida pela API web socket local. Leva o comando respondido, o identificador
 * da requisição e se o usuário cancelou a ação.
 */
public class Response {

	/**
	 * Gson writes these fields together with the subclass fields (see ErrorResponse.toJson).
	 * Renaming them changes the JSON the page receives.
	 */
	private String command;
	private String requestId;
	private boolean actionCanceled = false;

	public void setCommand(String command) {
		this.command = command;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public boolean getActionCanceled() {
		return actionCanceled;
	}

	public void setActionCanceled(boolean actionCanceled) {
		this.actionCanceled = actionCanceled;
	}
}
