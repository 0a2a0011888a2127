package org.galdanor.signer.timestamp.configuration;

/**
 * Configuração do serviço de carimbo do tempo usado pelos assinadores: se o modo API (OAuth
 * client-credentials + RFC 3161 por HTTP) está ativo e as credenciais do cliente.
 */
public class TimeStampConfig {

    /**
     * One instance per process. The volatile fields make a change on one thread visible to later
     * stamp requests on another, but the two fields are not set together.
     */
    private static final TimeStampConfig INSTANCE = new TimeStampConfig();

    private volatile boolean apiSERPRO;
    /**
     * Stored already Base64-encoded and sent as is after "Basic ". Null or empty makes
     * requestToken throw.
     */
    private volatile String clientCredentials;

    private TimeStampConfig() {
    }

    public static TimeStampConfig getInstance() {
        return INSTANCE;
    }

    /**
     * @return true quando o carimbo é pedido pelo modo API (token OAuth e depois a requisição RFC 3161)
     */
    public boolean isApiSERPRO() {
        return apiSERPRO;
    }

    public void setApiSERPRO(boolean apiSERPRO) {
        this.apiSERPRO = apiSERPRO;
    }

    /**
     * @return credenciais "clientId:clientSecret" codificadas em Base64, usadas no cabeçalho Basic
     *         do pedido de token
     */
    public String getClientCredentials() {
        return clientCredentials;
    }

    public void setClientCredentials(String clientCredentials) {
        this.clientCredentials = clientCredentials;
    }
}
