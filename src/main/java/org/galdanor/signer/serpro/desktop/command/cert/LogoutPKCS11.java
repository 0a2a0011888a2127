package org.galdanor.signer.serpro.desktop.command.cert;

import org.galdanor.signer.core.keystore.loader.implementation.DriverKeyStoreLoader;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comando "logoutpkcs11": encerra as sessões abertas nos tokens e cartões (PKCS#11), para que o
 * próximo uso peça o PIN de novo.
 * <p>
 * Faz o logout dos provedores abertos pelo carregador de tokens da biblioteca. Os provedores
 * continuam registrados: só a sessão de cada token é fechada. Não tem efeito sobre certificados em
 * arquivo (A1) nem sobre o repositório do Windows.
 */
public class LogoutPKCS11 extends AbstractCommand<Request, Response> {

    private static final Logger logger = LoggerFactory.getLogger(LogoutPKCS11.class);

    @Override
    public Response doCommand(Request request) {
        // ListCerts calls this command with a null request before loading tokens. This method must
        // therefore never read the request.
        DriverKeyStoreLoader.logout();
        logger.debug("Sessões PKCS#11 encerradas");

        Response response = new Response();
        // The response only confirms the command. Logout reports no per-token result here.
        response.setCommand(getCommandName());
        return response;
    }
}
