/*
 * Runs a plain-HTTP Undertow server on 127.0.0.1. It answers CORS preflights, a /shutdown route,
 * and a /verify.gif liveness pixel; for any other path it sends an HTML page that points the user
 * to an HTTPS endpoint. One lazily created instance holds the server. Creating that instance
 * builds the listener on the port from PortConfiguration and starts it immediately. stopIfStarted
 * stops the server only if the instance already exists.
 */
package org.galdanor.signer.serpro.desktop.web;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.websockets.core.AbstractReceiveListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;
import org.galdanor.signer.serpro.desktop.command.shutdown.Shutdown;
import org.galdanor.signer.serpro.desktop.config.PortConfiguration;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerServer extends AbstractReceiveListener {

    public static final String DEFAULT_HOST_SERVER = "127.0.0.1";
    public static final int DEFAULT_PORT_HTTP_SERVER = 65056;

    private static SignerServer instance = null;
    private Undertow undertow = null;
    private static final Logger logger = LoggerFactory.getLogger(SignerServer.class);

    /**
     * The first call constructs the instance, which also binds and starts the server, so calling
     * this is enough to begin serving. Later calls return the same object.
     */
    public static SignerServer getInstance() {
        logger.debug("get Instance");
        if (SignerServer.instance == null) {
            SignerServer.instance = new SignerServer();
        }
        return SignerServer.instance;
    }

    /**
     * The listen port comes from PortConfiguration, not from DEFAULT_PORT_HTTP_SERVER. An
     * exception from start propagates out of this constructor, so instance stays null.
     */
    private SignerServer() {
        int port = PortConfiguration.getInstance().getHttpPort();
        initializeHTTPServer(SignerServer.DEFAULT_HOST_SERVER, port);
        start();
    }

    private void initializeHTTPServer(String host, int port) {
        logger.debug("initializeHTTPServer");
        // A single handler is registered, so every request passes through it whatever its method
        // or path.
        this.undertow = Undertow.builder()
                .addHttpListener(port, host)
                .setHandler(new HttpHandler() {
                    @Override
                    public void handleRequest(final HttpServerExchange exchange) throws Exception {

                        //CORS Configuration
                        String origin = exchange.getRequestHeaders().getFirst("Origin");
                        // A non-empty Origin is echoed back with credentials allowed, because the
                        // CORS standard forbids the * wildcard on credentialed responses. Without
                        // an Origin, the wildcard is sent.
                        if (origin != null && !origin.isEmpty()) {
                            exchange.getResponseHeaders().put(new HttpString("Access-Control-Allow-Origin"), origin);
                            exchange.getResponseHeaders().put(new HttpString("Access-Control-Allow-Credentials"), "true");
                        } else {
                            exchange.getResponseHeaders().put(new HttpString("Access-Control-Allow-Origin"), "*");
                        }
                        exchange.getResponseHeaders().put(new HttpString("Access-Control-Allow-Methods"), "GET, POST, PUT, DELETE, OPTIONS");
                        // The preflight's requested headers are echoed back, so any header a page
                        // asks for is allowed. When that header is absent, a fixed Content-Type,
                        // Authorization list is used.
                        String acrh = exchange.getRequestHeaders().getFirst("Access-Control-Request-Headers");
                        if (acrh != null && !acrh.isEmpty()) {
                            exchange.getResponseHeaders().put(new HttpString("Access-Control-Allow-Headers"), acrh);
                        } else {
                            exchange.getResponseHeaders().put(new HttpString("Access-Control-Allow-Headers"), "Content-Type, Authorization");
                        }

                        // Lets browsers cache the preflight result for 3600 seconds.
                        exchange.getResponseHeaders().put(new HttpString("Access-Control-Max-Age"), "3600");
                        // Permite requisições de rede privada vindas de origens públicas
                        exchange.getResponseHeaders().put(new HttpString("Access-Control-Allow-Private-Network"), "true");

                        // Preflight OPTIONS requests end here with status 200 and only the CORS
                        // headers, before any route runs.
                        if (exchange.getRequestMethod().toString().equalsIgnoreCase("OPTIONS")) {
                            exchange.setStatusCode(200);
                            exchange.endExchange();
                            return;
                        }

                        // Routes compare the exact relative path, and every non-OPTIONS method is
                        // treated alike.
                        if (exchange.getRelativePath().equals("/shutdown")) {
                            logger.info("Fechando aplicação via Servlet (Command)");
                            // The shutdown command receives a null Request, and no response body
                            // is written for this route.
                            new Shutdown().doCommand((Request) null);
                        } else if (exchange.getRelativePath().equals("/verify.gif")) {
                            logger.info("Verificando se a aplicação esta ligada");
                            try {
                                // The pixel is read from the classpath on every request. If
                                // reading fails, the catch block sends the exception's stack trace
                                // as the reply body.
                                byte[] file = IOUtils.toByteArray(getClass().getClassLoader().getResourceAsStream("images/pixel.gif"));
                                ByteBuffer buf = ByteBuffer.wrap(file);
                                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "image/gif");
                                // Content-Length is set from the byte count, so the client
                                // receives the exact image size.
                                exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, file.length);
                                exchange.getResponseSender().send(buf);

                            } catch (Exception ex) {
                                logger.error(ex.getMessage());
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                ex.printStackTrace(pw);
                                exchange.getResponseSender().send("Erro: " + sw.toString());

                            }

                        } else {
                            // Any other path gets an HTML page that asks the user to accept the
                            // local certificate in the browser and links to the HTTPS address on
                            // port 65156.
                            logger.info("Acessando página HTTP de verificação SSL");
                            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");
                            exchange.getResponseHeaders().put(Headers.CONTENT_ENCODING, "utf-8");
                            StringBuilder html = new StringBuilder();
                            html.append("<!DOCTYPE html ><head><meta charset=\"utf-8\">");
                            html.append("<title>Assinador Serrpro</title>");
                            html.append("<style>body { text-align: justify; text-justify: inter-word; margin: 0 auto; width: 700px;margin-top: 100px; font-size: 20px; font-family: Arial; }</style>");
                            html.append("</head><body>");
                            html.append("Você está utilizando o <b>Assinador Serpro</b> por meio de um sistema, para permitir essa conexão é necessário adicionar a exceção do certificado do Assinador Serpro em seu navegador.");
                            html.append("<br/><br/> Para realizar este procedimento clique no endereço abaixo e siga os passos para adicionar a exceção.");
                            html.append("<br/><br/><b>Acesse o <a href=\"https://127.0.0.1:65156\">endereço com certificado do Assinador Serpro</a></b>.");
                            html.append("</body></html>");
                            exchange.getResponseSender().send(html.toString());
                        }

                    }
                }).build();
    }

    /**
     * Reads the port again only for logging; the listener was already configured with the port
     * read during construction.
     */
    public void start() {
        int port = PortConfiguration.getInstance().getHttpPort();

        logger.info("Iniciando servidor HTTP (legado) na porta: {}", port);
        this.undertow.start();
        logger.info("Servidor HTTP (legado) iniciado com sucesso na porta: {}", port);
    }

    /** Para o servidor, se ele foi iniciado (comando shutdown). */
    public static void stopIfStarted() {
        // Does not create the singleton, so a shutdown that arrives before any getInstance call
        // leaves nothing to stop.
        if (instance != null) {
            instance.stop();
        }
    }

    /**
     * Stops the Undertow server held by this object; the static instance reference is not cleared.
     */
    public void stop() {
        logger.debug("Parando server antigo");
        this.undertow.stop();
    }
}
