package org.galdanor.signer.serpro.desktop.web.requestResponse;

import com.google.gson.GsonBuilder;

/**
 * Resposta de erro da API web socket local: o comando e o identificador da requisição que
 * falhou (quando conhecida) e a mensagem do erro.
 */
public class ErrorResponse extends Response {

	private String error;

	public ErrorResponse(Request request, String error) {
		// A null request still yields an error response, with command and requestId left null in
		// the JSON.
		if (request != null) {
			setCommand(request.getCommand());
			setRequestId(request.getRequestId());
		}
		this.error = error;
	}

	public ErrorResponse(Request request, Throwable error) {
		// Some exceptions have no message. toString() then gives at least the class name, so error
		// is not null.
		this(request, error.getMessage() != null ? error.getMessage() : error.toString());
	}

	public String toJson() {
		return new GsonBuilder().disableHtmlEscaping().create().toJson(this);
	}
}
