package org.galdanor.signer.serpro.desktop.command.crypto;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

/**
 * Resposta do comando "cryptocommand": o conteúdo cifrado ou decifrado, em Base64.
 */
public class CryptoResponse extends Response {

    /**
     * Base64 of the cipher output. It stays null when the action was cancelled.
     */
    private String outputData;

    public CryptoResponse() {
        super.setCommand("cryptocommand");
    }

    public void setOutputData(String outputData) {
        this.outputData = outputData;
    }
}
