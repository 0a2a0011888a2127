package org.galdanor.signer.timestamp.utils;

/**
 * Endereços do serviço de carimbo do tempo em modo API: a URL do token OAuth e a URL que recebe a
 * requisição RFC 3161. Quando não definidas aqui, valem as propriedades de sistema
 * {@code galdanor.signer.timestamp.token.url} / {@code api_auth_url} e
 * {@code galdanor.signer.timestamp.stamp.url} / {@code api_endpoint_url}.
 */
public class TimeStampConfigUtil {

    private static final String DEFAULT_AUTH_URL = "https://gateway.apiserpro.serpro.gov.br/token";

    private static final TimeStampConfigUtil INSTANCE = new TimeStampConfigUtil();

    private volatile String apiAuthUrl;
    private volatile String apiEndpointUrl;

    private TimeStampConfigUtil() {
    }

    public static TimeStampConfigUtil getInstance() {
        return INSTANCE;
    }

    /**
     * @return URL do token OAuth (client-credentials)
     */
    public String getApiAuthUrl() {
        // Order: the value set here, then galdanor.signer.timestamp.token.url, then api_auth_url,
        // then the built-in default. An empty string set here counts as unset.
        if (apiAuthUrl != null && !apiAuthUrl.isEmpty()) {
            return apiAuthUrl;
        }
        return System.getProperty("galdanor.signer.timestamp.token.url",
                System.getProperty("api_auth_url", DEFAULT_AUTH_URL));
    }

    public void setApiAuthUrl(String apiAuthUrl) {
        this.apiAuthUrl = apiAuthUrl;
    }

    /**
     * @return URL que recebe a requisição RFC 3161, ou null se nenhuma foi configurada
     */
    public String getApiEndpointUrl() {
        // Same order as the token URL but with no default. Null means not configured, and send()
        // then refuses to stamp. An empty property value is refused too.
        if (apiEndpointUrl != null && !apiEndpointUrl.isEmpty()) {
            return apiEndpointUrl;
        }
        return System.getProperty("galdanor.signer.timestamp.stamp.url", System.getProperty("api_endpoint_url"));
    }

    public void setApiEndpointUrl(String apiEndpointUrl) {
        this.apiEndpointUrl = apiEndpointUrl;
    }
}
