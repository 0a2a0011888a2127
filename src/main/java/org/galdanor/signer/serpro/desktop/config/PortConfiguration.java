package org.galdanor.signer.serpro.desktop.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsável por gerenciar as configurações de porta da aplicação.
 * Suporta portas padrão e portas customizadas via parâmetro -Dws.
 */
public class PortConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(PortConfiguration.class);

    /**
     * Created lazily on the first getInstance call, so all four ports are fixed for the life of
     * the process and later changes to the ws property have no effect.
     */
    private static PortConfiguration instance = null;

    // Portas padrão do sistema
    private static final int DEFAULT_HTTP_PORT = 65056;
    /**
     * The defaults keep the same spacing as derived ports: 65166 - 100 = 65066, 65166 - 10 =
     * 65156, 65166 - 110 = 65056.
     */
    private static final int DEFAULT_WSS_PORT = 65156;
    private static final int DEFAULT_HTTP_NEW_PORT = 65066;
    private static final int DEFAULT_WSS_NEW_PORT = 65166;

    // Constantes para cálculo de portas
    private static final int HTTP_WS_OFFSET = 100;  // Diferença entre WSs e HTTPs
    /**
     * Applied on top of HTTP_WS_OFFSET for the legacy HTTP port, so it sits 110 below the -Dws
     * value.
     */
    private static final int NEW_LEGACY_OFFSET = 10; // Diferença entre portas novas e legadas

    private final int httpPort;      // Porta HTTP - aplicação legada (antiga)
    private final int wssPort;       // Porta WebSocket - aplicação legada (antiga)
    private final int httpNewPort;   // Porta HTTP - aplicação NOVA
    private final int wssNewPort;    // Porta WebSocket - aplicação NOVA

    /**
     * False whenever the defaults are used, including when -Dws is absent, invalid, out of range
     * or equal to DEFAULT_WSS_NEW_PORT.
     */
    private final boolean isCustomPort;

    public static PortConfiguration getInstance() {
        if (instance == null) {
            instance = new PortConfiguration();
        }
        return instance;
    }

    /**
     * Construtor privado que inicializa as portas baseado no parâmetro -Dws.
     * 
     * A variável -Dws define a porta WebSocket da NOVA aplicação.
     * As outras portas são derivadas dela:
     * - wssNewPort: porta passada via -Dws
     * - httpNewPort: wssNewPort - 100
     * - wssPort (legada): wssNewPort - 10
     * - httpPort (legada): wssNewPort - 10 - 100
     */
    private PortConfiguration() {
        // Tenta ler o parâmetro -Dws
        String wsPortProperty = System.getProperty("ws");

        // Temporaries let every branch pick values while each final field is still assigned
        // exactly once at the end.
        int tempWssPort;
        int tempHttpPort;
        int tempHttpNewPort;
        int tempWssNewPort;
        boolean tempIsCustomPort;

        // A blank value counts as absent, and surrounding spaces are accepted, so " 60100 " parses
        // as 60100.
        if (wsPortProperty != null && !wsPortProperty.trim().isEmpty()) {
            try {
                int customWsPort = Integer.parseInt(wsPortProperty.trim());

                // Valida se a porta está em um range válido
                if (customWsPort >= 1024 && customWsPort <= 65535) {

                    // Se a porta via -Dws for igual à porta padrão nova, usa configuração padrão
                    if (customWsPort == DEFAULT_WSS_NEW_PORT) {
                        // Passing the default new WebSocket port gives the same four ports as no
                        // parameter, but it is not marked custom and the banner is not logged.
                        tempWssPort = DEFAULT_WSS_PORT;
                        tempHttpPort = DEFAULT_HTTP_PORT;
                        tempHttpNewPort = DEFAULT_HTTP_NEW_PORT;
                        tempWssNewPort = DEFAULT_WSS_NEW_PORT;
                        tempIsCustomPort = false;
                    } else {
                        // CALCULA AS 4 PORTAS A PARTIR DA PORTA WS PASSADA VIA -Dws
                        tempWssNewPort = customWsPort;           // NOVA aplicação WebSocket (fornecida via -Dws)
                        // Example: -Dws=60100 gives 60000 here.
                        tempHttpNewPort = customWsPort - HTTP_WS_OFFSET;  // NOVA aplicação HTTP

                        // With -Dws=60100 the legacy ports are 60090 and 59990. The range check
                        // covers only the -Dws value itself.
                        tempWssPort = customWsPort - NEW_LEGACY_OFFSET;   // Aplicação LEGADA WebSocket
                        tempHttpPort = customWsPort - NEW_LEGACY_OFFSET - HTTP_WS_OFFSET;  // Aplicação LEGADA HTTP

                        tempIsCustomPort = true;

                        logger.info("===========================================");
                        logger.info("PORTAS CUSTOMIZADAS DETECTADAS");
                        logger.info("Aplicação será iniciada com as seguintes portas:");
                        logger.info("  - Porta HTTP (legada):     {}", tempHttpPort);
                        logger.info("  - Porta WebSocket (legada): {}", tempWssPort);
                        logger.info("  - Porta HTTP New:          {}", tempHttpNewPort);
                        logger.info("  - Porta WebSocket New:     {} (porta base do parâmetro -Dws)", tempWssNewPort);
                        logger.info("===========================================");
                    }

                } else {
                    // An out-of-range value falls back to the defaults and startup continues.
                    logger.warn("Porta WebSocket inválida ({}). Deve estar entre 1024-65535. Usando portas padrão.", customWsPort);
                    tempWssPort = DEFAULT_WSS_PORT;
                    tempHttpPort = DEFAULT_HTTP_PORT;
                    tempHttpNewPort = DEFAULT_HTTP_NEW_PORT;
                    tempWssNewPort = DEFAULT_WSS_NEW_PORT;
                    tempIsCustomPort = false;
                }
            } catch (NumberFormatException e) {
                // Non-numeric input such as "abc" or "60.1" also falls back to the defaults.
                logger.warn("Parâmetro -Dws inválido: '{}'. Usando portas padrão.", wsPortProperty);
                tempWssPort = DEFAULT_WSS_PORT;
                tempHttpPort = DEFAULT_HTTP_PORT;
                tempHttpNewPort = DEFAULT_HTTP_NEW_PORT;
                tempWssNewPort = DEFAULT_WSS_NEW_PORT;
                tempIsCustomPort = false;
            }
        } else {
            // Nenhum parâmetro -Dws fornecido, usa portas padrão
            tempWssPort = DEFAULT_WSS_PORT;
            tempHttpPort = DEFAULT_HTTP_PORT;
            tempHttpNewPort = DEFAULT_HTTP_NEW_PORT;
            tempWssNewPort = DEFAULT_WSS_NEW_PORT;
            tempIsCustomPort = false;
        }

        // Inicializa as variáveis final
        this.wssPort = tempWssPort;
        this.httpPort = tempHttpPort;
        this.httpNewPort = tempHttpNewPort;
        this.wssNewPort = tempWssNewPort;
        this.isCustomPort = tempIsCustomPort;
    }

    /**
     * @return a porta HTTP antiga (legada)
     */
    public int getHttpPort() {
        return httpPort;
    }

    /**
     * @return a porta WSS antiga (legada)
     */
    public int getWssPort() {
        return wssPort;
    }

    /**
     * @return a porta HTTP nova
     */
    public int getHttpNewPort() {
        return httpNewPort;
    }

    /**
     * @return a porta WSS nova
     */
    public int getWssNewPort() {
        return wssNewPort;
    }

    /**
     * @return true se portas customizadas foram definidas, false se usando padrão
     */
    public boolean isCustomPort() {
        return isCustomPort;
    }

    /**
     * @return a porta WSS como String
     */
    public String getWssPortAsString() {
        // Returns the legacy WebSocket port, not the new one.
        return String.valueOf(wssPort);
    }
}
