package org.galdanor.signer.serpro.desktop.web.requestResponse;

import java.net.URI;

/**
 * Mensagem JSON recebida pela API web socket local. Toda requisição informa o comando e o
 * identificador que a página usa para casar a resposta; o servidor acrescenta a origem (site)
 * que enviou a mensagem.
 */
public class Request {

	private String command;
	private String requestId;
	/**
	 * Gson skips transient fields, so the JSON from the page can never fill this. Only
	 * setHostConnected sets it.
	 */
	private transient String hostConnected;

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getHostConnected() {
		return hostConnected;
	}

	public void setHostConnected(String hostConnected) {
		this.hostConnected = hostConnected;
	}

	/**
	 * Nome do host da origem conectada, sem protocolo nem porta (ex.: "https://www.site.gov.br:8443"
	 * dá "www.site.gov.br"). É o nome do tema aplicado às telas abertas por esta requisição; vazio
	 * quando a requisição não veio de um site.
	 */
	public String getHostConnectedPrefix() {
		if (hostConnected == null || hostConnected.trim().isEmpty()) {
			return "";
		}
		String value = hostConnected.trim();
		try {
			String host = new URI(value.contains("://") ? value : "//" + value).getHost();
			if (host != null) {
				return host;
			}
		} catch (Exception e) {
			// origem fora do formato de URI: usa o texto recebido
		}
		// Reached when parsing fails or finds no host. The trimmed text is then used as is.
		return value;
	}
}
