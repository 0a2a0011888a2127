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
 * O encerramento acontece em outra linha de execução, pouco depois do retorno, para que a
 * resposta (HTTP ou web socket) ainda chegue a quem pediu.
 */
public class Shutdown extends AbstractCommand<Request, Response> {

    private static final Logger logger = LoggerFactory.getLogger(Shutdown.class);

    /** Espera, em milissegundos, entre a resposta e o fim do programa. */
    private static final long EXIT_DELAY = 200;

    @Override
    public Response doCommand(Request request) {
        logger.info("Encerrando o Assinador a pedido de {}",
                request != null && request.getHostConnected() != null ? request.getHostConnected() : "servidor local");

        Thread exit = new Thread(() -> {
            try {
                Thread.sleep(EXIT_DELAY);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            logger.info("Assinador encerrado");
            System.exit(0);
        }, "shutdown-assinador");
        exit.setDaemon(false);
        exit.start();

        Response response = new Response();
        response.setCommand(getCommandName());
        return response;
    }
}
