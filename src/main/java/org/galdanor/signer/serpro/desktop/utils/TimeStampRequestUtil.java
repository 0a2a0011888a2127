package org.galdanor.signer.serpro.desktop.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Pedido do token de acesso (OAuth 2, client credentials) da API de Carimbo do Tempo. Serve para
 * conferir as credenciais (Consumer Key e Consumer Secret) que o usuário informa na configuração do
 * carimbo: se o serviço devolve um token, as credenciais valem.
 */
public class TimeStampRequestUtil {

	private static final Logger logger = LoggerFactory.getLogger(TimeStampRequestUtil.class);

	private static final int TIMEOUT_MS = 30000;

	/**
	 * Pede um token de acesso ao serviço de token da API.
	 *
	 * @param endpoint       URL do serviço de token
	 * @param consumerKey    Consumer Key da aplicação
	 * @param consumerSecret Consumer Secret da aplicação
	 * @param usarProxy      true para passar pelo proxy configurado no Assinador (quando houver
	 *                       um); false para conectar direto
	 * @return vetor com o token de acesso [0], o tipo do token [1] e a validade em segundos [2]; as
	 *         posições ficam nulas quando o serviço não devolve um token (credenciais recusadas,
	 *         serviço fora do ar, resposta inválida)
	 */
	public String[] requestToken(String endpoint, String consumerKey, String consumerSecret, boolean usarProxy) {
		String[] dados = new String[3];
		if (StringUtil.isBlank(endpoint) || StringUtil.isBlank(consumerKey) || StringUtil.isBlank(consumerSecret)) {
			logger.warn("Pedido de token da API de Carimbo do Tempo sem endereço ou sem credenciais");
			return dados;
		}

		HttpURLConnection connection = null;
		try {
			connection = open(endpoint, usarProxy);
			String credentials = Base64.getEncoder()
					.encodeToString((consumerKey + ":" + consumerSecret).getBytes(StandardCharsets.UTF_8));
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestProperty("Authorization", "Basic " + credentials);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept", "application/json");

			byte[] body = "grant_type=client_credentials".getBytes(StandardCharsets.UTF_8);
			try (OutputStream os = connection.getOutputStream()) {
				os.write(body);
			}

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				logger.warn("Serviço de token da API de Carimbo do Tempo respondeu HTTP {} ({})", status, endpoint);
				return dados;
			}

			String resposta;
			try (InputStream is = connection.getInputStream()) {
				resposta = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			}
			JsonObject json = JsonParser.parseString(resposta).getAsJsonObject();
			dados[0] = asString(json.get("access_token"));
			dados[1] = asString(json.get("token_type"));
			dados[2] = asString(json.get("expires_in"));
			if (dados[0] == null || dados[0].isEmpty()) {
				logger.warn("Resposta do serviço de token sem access_token ({})", endpoint);
			} else {
				logger.debug("Token de acesso da API de Carimbo do Tempo obtido, validade {} s", dados[2]);
			}
		} catch (IOException | RuntimeException e) {
			logger.error("Erro ao pedir o token da API de Carimbo do Tempo em {}: {}", endpoint, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return dados;
	}

	/**
	 * Abre a conexão pelo proxy que o Assinador configurou para o Java (ReadConfig) ou direto.
	 */
	private HttpURLConnection open(String endpoint, boolean usarProxy) throws IOException {
		URL url = new URL(endpoint);
		return (HttpURLConnection) (usarProxy ? url.openConnection() : url.openConnection(Proxy.NO_PROXY));
	}

	private static String asString(JsonElement element) {
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}
}
