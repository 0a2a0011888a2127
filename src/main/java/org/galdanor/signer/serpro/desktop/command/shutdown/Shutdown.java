package org.galdanor.signer.serpro.desktop.command.shutdown;

import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comando "shutdown": encerra o Assinador. Atende também ao GET /shutdown dos servidores HTTP,
 * usado por uma nova instância do programa para fechar a que ocupa as portas.
 * <p>
 * O programa termina de imediato, sem resposta: a nova instância (Main) entende a conexão recusada
 * como o servidor desligado e então sobe os seus.
 */
public class Shutdown extends AbstractCommand<Request, Response> {

    private static final Logger logger = LoggerFactory.getLogger(Shutdown.class);

    @Override
    public Response doCommand(Request request) {
        logger.info("Encerrando o Assinador a pedido de {}",
                request != null && request.getHostConnected() != null ? request.getHostConnected() : "servidor local");

        System.exit(0);
        return null;
    }
}
