package org.galdanor.signer.serpro.desktop.command.shutdown;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.web.SignerServer;
import org.galdanor.signer.serpro.desktop.web.SignerServerNew;
import org.galdanor.signer.serpro.desktop.web.SignerServerSSL;
import org.galdanor.signer.serpro.desktop.web.SignerServerSSLNew;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comando "shutdown": encerra o Assinador. Atende também ao GET /shutdown dos servidores HTTP,
 * usado por uma nova instância do programa para fechar a que ocupa as portas.
 * <p>
 * O programa termina sem responder. Antes, os servidores param, cada um na sua linha de execução:
 * as portas de escuta fecham antes da conexão que fez o pedido, e assim a nova instância (Main),
 * ao repetir o pedido, tem a conexão recusada, que entende como o servidor desligado. O servidor que
 * atende este pedido não termina de parar (a linha dele é esta); por isso a espera é limitada.
 */
public class Shutdown extends AbstractCommand<Request, Response> {

    private static final Logger logger = LoggerFactory.getLogger(Shutdown.class);

    /** Espera máxima, em milissegundos, por cada servidor parar. */
    private static final long STOP_WAIT = 200;

    @Override
    public Response doCommand(Request request) {
        logger.info("Encerrando o Assinador a pedido de {}",
                request != null && request.getHostConnected() != null ? request.getHostConnected() : "servidor local");

        // Each stop runs on its own thread, because the server answering this request cannot
        // finish stopping from the thread running here.
        List<Thread> stops = new ArrayList<>();
        for (Runnable stop : new Runnable[] { SignerServer::stopIfStarted, SignerServerNew::stopIfStarted,
                SignerServerSSL::stopIfStarted, SignerServerSSLNew::stopIfStarted }) {
            Thread thread = new Thread(stop, "shutdown-servidor");
            thread.setDaemon(true);
            thread.start();
            stops.add(thread);
        }
        for (Thread thread : stops) {
            try {
                thread.join(STOP_WAIT);
            } catch (InterruptedException e) {
                // With the flag restored, each remaining join throws at once, so the exit is not
                // delayed further.
                Thread.currentThread().interrupt();
            }
        }
        // Ends the process without a response. The return below is never reached.
        System.exit(0);
        return null;
    }
}
