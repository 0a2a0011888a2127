package org.galdanor.signer.serpro.desktop.command.cert;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

/**
 * Resposta do comando "listcerts": os certificados com chave privada encontrados no repositório
 * de chaves carregado (token, arquivo A1 ou MSCAPI). A lista começa vazia, nunca nula, e é um
 * {@link ArrayList}.
 */
public class ListCertsResponse extends Response {

    /**
     * Final and filled in place through the getter by ListCerts, so a reference taken before
     * filling sees every certificate added.
     */
    private final List<Certificate> certificates = new ArrayList<>();

    public ListCertsResponse() {
        super.setCommand("listcerts");
    }

    public List<Certificate> getCertificates() {
        return certificates;
    }
}
