package org.galdanor.signer.serpro.desktop.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.galdanor.signer.timestamp.TimeStampGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pedido do token de acesso (OAuth 2, client credentials) da API de Carimbo do Tempo. Serve para
 * conferir as credenciais (Consumer Key e Consumer Secret) que o usuário informa na configuração do
 * carimbo: se o serviço devolve um token, as credenciais valem.
 */
public class TimeStampRequestUtil {

	private static final Logger logger = LoggerFactory.getLogger(TimeStampRequestUtil.class);

	/**
	 * Pede um token de acesso ao serviço de token da API, por
	 * {@link TimeStampGenerator#requestToken(String, String, boolean)}.
	 *
	 * @param endpoint       URL do serviço de token
	 * @param consumerKey    Consumer Key da aplicação
	 * @param consumerSecret Consumer Secret da aplicação
	 * @param usarProxy      true para passar pelo proxy configurado no Assinador (quando houver
	 *                       um); false para conectar direto
	 * @return vetor com o token de acesso [0]; a posição fica nula quando o serviço não devolve um
	 *         token (credenciais recusadas, serviço fora do ar, resposta inválida)
	 */
	public String[] requestToken(String endpoint, String consumerKey, String consumerSecret, boolean usarProxy) {
		// Callers always get a one-slot array. A blank endpoint or credential, or any failure
		// below, leaves slot 0 null instead of throwing.
		String[] dados = new String[1];
		if (StringUtil.isBlank(endpoint) || StringUtil.isBlank(consumerKey) || StringUtil.isBlank(consumerSecret)) {
			logger.warn("Pedido de token da API de Carimbo do Tempo sem endereço ou sem credenciais");
			return dados;
		}

		// The token service wants "key:secret" in Base64; requestToken adds the "Basic " prefix.
		// UTF-8 fixes the bytes when the key or secret has non-ASCII characters.
		String credentials = Base64.getEncoder()
				.encodeToString((consumerKey + ":" + consumerSecret).getBytes(StandardCharsets.UTF_8));
		try {
			dados[0] = TimeStampGenerator.requestToken(endpoint, credentials, usarProxy);
			logger.debug("Token de acesso da API de Carimbo do Tempo obtido");
		} catch (RuntimeException e) {
			logger.error("Erro ao pedir o token da API de Carimbo do Tempo em {}: {}", endpoint, e.getMessage());
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the thread's interrupt flag; this sets it again
			// so the caller still sees the interrupt.
			Thread.currentThread().interrupt();
			logger.error("Pedido do token da API de Carimbo do Tempo interrompido ({})", endpoint);
		}
		return dados;
	}
}
