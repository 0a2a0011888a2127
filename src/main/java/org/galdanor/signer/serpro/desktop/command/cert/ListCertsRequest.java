package org.galdanor.signer.serpro.desktop.command.cert;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * Requisição do comando "listcerts". Informa para que o certificado será usado; o texto aparece
 * no pedido de PIN ou senha (ex.: "Assinar um Documento").
 */
public class ListCertsRequest extends Request {

    /**
     * Default prompt text used when the caller sets none. CryptoCommand replaces it with its own.
     */
    private String useCertFor = "Listar Certificados";

    public ListCertsRequest() {
        super.setCommand("listcerts");
    }

    public String getUseCertFor() {
        return useCertFor;
    }

    public void setUseCertFor(String useCertFor) {
        this.useCertFor = useCertFor;
    }
}
