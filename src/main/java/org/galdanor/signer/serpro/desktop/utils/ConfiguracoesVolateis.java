/*
 * Holds two process-wide settings in static fields that live only in memory for the JVM's
 * lifetime. The private constructor prevents instances, and every reader sees the last value set.
 */
package org.galdanor.signer.serpro.desktop.utils;

import org.galdanor.signer.serpro.desktop.ui.MetodoCarimboAPI;

public class ConfiguracoesVolateis {

    private ConfiguracoesVolateis() {
    }

  
    private static String consumerSecret;
    /**
     * Stays NENHUM_SELECIONADO until the setter is called.
     */
    private static MetodoCarimboAPI metodoCarimboSelecionado = MetodoCarimboAPI.NENHUM_SELECIONADO;
    
    public static void setConsumerSecret(String secret) {
        consumerSecret = secret;
    }
    
    public static String getConsumerSecret() {
        return consumerSecret;
    }

    public static void setMetodoCarimboSelecionado(MetodoCarimboAPI metodoCarimboSelecionado) {
        ConfiguracoesVolateis.metodoCarimboSelecionado = metodoCarimboSelecionado;
    }

    public static MetodoCarimboAPI getMetodoCarimboSelecionado() {
        return metodoCarimboSelecionado;
    }

}
