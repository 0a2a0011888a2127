/*
 * Runs a local HTTPS server on the loopback host that answers ordinary requests with CORS headers
 * and a fixed success page, and upgrades requests under /signer to WebSockets whose text messages
 * go to Execute and are answered with its JSON. A lazily created singleton does all setup in its
 * constructor. It asks CertitficateHelper to prepare the SSL certificate, loads the resulting
 * PKCS12 file into a TLSv1.2 context, builds the Undertow listener on the configured WSS port, and
 * starts it. A bind failure at start makes it rebuild on DEFAULT_PORT_WSS_SERVER. Each new
 * connection overwrites the static host and the shared Statistics object.
 */
package org.galdanor.signer.serpro.desktop.web;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.galdanor.signer.serpro.desktop.config.PortConfiguration;
import org.galdanor.signer.serpro.desktop.exception.InterpreterException;
import org.galdanor.signer.serpro.desktop.ui.ProgressBar;
import org.galdanor.signer.serpro.desktop.web.requestResponse.ErrorResponse;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Servidor local responsavel pela comunicacao com o browser.
 * 
 * Servidor WebSocket legado (WSS), usando o certificado gerenciado pelo CertitficateHelper.
 */
public class SignerServerSSL extends AbstractReceiveListener {

	/**
	 * Bind address for both the configured port and the bind-failure fallback port.
	 */
	public static final String DEFAULT_HOST_SERVER = "127.0.0.1";
	
	// Porta usada quando a porta configurada esta ocupada
	public static final int DEFAULT_PORT_WSS_SERVER = 65156;

	/**
	 * Set only after the constructor finishes, so it stays null if setup throws, and the next
	 * getInstance call retries.
	 */
	private static SignerServerSSL instance = null;

	private static final Logger logger = LoggerFactory.getLogger(SignerServerSSL.class);

	/**
	 * Holds the Origin of the most recent WebSocket connection. It stays "UNKNOW" until the first
	 * connect and can become null, because onConnect sets it even when no Origin header was sent.
	 */
	private static String host = "UNKNOW";

	/**
	 * Built by initializeWSSServer and replaced when the bind fallback rebuilds it. It is non-null
	 * whenever instance is set, because a failed build throws out of the constructor.
	 */
	private io.undertow.Undertow undertowWSS = null;

	/**
	 * A single Statistics object shared by every connection, so origin and agent reflect only the
	 * latest connect.
	 */
	private org.galdanor.signer.serpro.desktop.statistics.Statistics instaSta = new org.galdanor.signer.serpro.desktop.statistics.Statistics();

	/**
	 * The first call also binds and starts the server, because the constructor calls start.
	 */
	public static SignerServerSSL getInstance() {
		logger.debug("SignerServerSSL get Instance");
		if (instance == null) {
			instance = new SignerServerSSL();
		}

		return instance;
	}
	
	/**
	 * Configura certificados no OS.
	 */
	public static void configureCertificates() {
		try {
			org.galdanor.signer.serpro.desktop.cert.CertitficateHelper.installCertificates();
		} catch (Throwable e) {
			// Only the message is logged and nothing is rethrown, so a failed install does not
			// stop the caller.
			logger.error(e.getMessage());
		}
		
	}
	
	/**
	 * Construtor privado do Server
	 */
	private SignerServerSSL() {
		// The certificate must be initialized before getSSLContext reads the keystore file.
		// Failures are rethrown carrying only the message, while start sits outside this try and
		// its exceptions propagate as they are.
		try {
			// CertificateHelper reponsavel pelos certificados
			org.galdanor.signer.serpro.desktop.cert.CertitficateHelper.initializeSSLCertificate();

			int port = PortConfiguration.getInstance().getWssPort();
			initializeWSSServer(DEFAULT_HOST_SERVER, port);
		} catch (Throwable error) {
			logger.error(error.getMessage());
			throw new RuntimeException(error.getMessage());
		}

		this.start();
	}

	private void initializeWSSServer(String host, int port) throws Throwable {
		// Captured because this inside the anonymous callbacks below refers to the callback, not
		// the server, which must be the receive listener.
		final SignerServerSSL listener = this;
		
		logger.info("Iniciando WSSServer..." + host + ":" + port);

		// The progress bar runs on its own thread while the server is built, and both the success
		// and failure paths dispose it and interrupt the thread.
		ProgressBar pbSslInit = new ProgressBar("Iniciando WSSServer...");
		Thread trSslInit = new Thread(pbSslInit);
		trSslInit.start();

		try {
			SSLContext sslContext = getSSLContext();
			// build only configures the listener. The port is bound later in start, which is why
			// bind errors are handled there.
			undertowWSS = Undertow.builder().addHttpsListener(port, host, sslContext)
					.setHandler(Handlers.path().addPrefixPath("/", new io.undertow.server.HttpHandler() {

						@Override
						public void handleRequest(HttpServerExchange exchange) throws Exception {
							// Get the Origin header from the request
							String origin = exchange.getRequestHeaders().getFirst("Origin");

							// Set Access-Control-Allow-Origin based on Origin header or wildcard
							if (origin != null && !origin.isEmpty()) {
								// The concrete Origin is echoed when present, because browsers
								// reject a wildcard origin together with
								// Access-Control-Allow-Credentials. The wildcard is used only when
								// no Origin is sent.
								exchange.getResponseHeaders().put(new HttpString("Access-Control-Allow-Origin"),
										origin);
								exchange.getResponseHeaders()
										.put(new HttpString("Access-Control-Allow-Credentials"), "true");
							} else {
								exchange.getResponseHeaders().put(new HttpString("Access-Control-Allow-Origin"),
										"*");
							}

							// Set the allowed HTTP methods
							exchange.getResponseHeaders().put(new HttpString("Access-Control-Allow-Methods"),
									"GET, POST, PUT, DELETE, OPTIONS");

							// Get the Access-Control-Request-Headers header from the request
							String accessControlRequestHeaders = exchange.getRequestHeaders()
									.getFirst("Access-Control-Request-Headers");

							// Set Access-Control-Allow-Headers based on Access-Control-Request-Headers
							// header or a default list
							if (accessControlRequestHeaders != null && !accessControlRequestHeaders.isEmpty()) {
								exchange.getResponseHeaders().put(new HttpString("Access-Control-Allow-Headers"),
										accessControlRequestHeaders);
							} else {
								exchange.getResponseHeaders().put(new HttpString("Access-Control-Allow-Headers"),
										"Content-Type, Authorization");
							}

							// Set the max age of the CORS preflight request
							exchange.getResponseHeaders().put(new HttpString("Access-Control-Max-Age"), "3600");

							// Allow access to the private network
							exchange.getResponseHeaders().put(new HttpString("Access-Control-Allow-Private-Network"),
									"true");

							// If the request method is OPTIONS, send an empty response with status code 200
							if (exchange.getRequestMethod().toString().equalsIgnoreCase("OPTIONS")) {
								// A preflight request gets the CORS headers above and an empty
								// 200, without the HTML page.
								exchange.setStatusCode(200);
								exchange.endExchange();
								return;
							}
							// for other methods, send the HTML response
							exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");
							exchange.getResponseHeaders().put(Headers.CONTENT_ENCODING, "utf-8");
							StringBuilder html = new StringBuilder();
							html.append("<!DOCTYPE html ><head><meta charset=\"utf-8\">");
							html.append("<title>Assinador Digital</title>");
							html.append(
									"<style>body { text-align: justify; text-justify: inter-word; margin: 0 auto; width: 700px;"
											+ "margin-top: 100px; font-size: 20px; font-family: Arial; color: green; }</style>");
							html.append("</head><body>");
							html.append("O procedimento foi realizado com <b>sucesso</b>.");
							html.append("<br/>Feche esta aba do navegador e continue a utilização do sistema.");
							html.append("</body></html>");

							// Any other request not under /signer, for example GET /, receives
							// this page.
							exchange.getResponseSender().send(html.toString());

						}
					}).addPrefixPath("/signer", io.undertow.Handlers.websocket(new io.undertow.websockets.WebSocketConnectionCallback() {

						@Override
						public void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
							String origin = exchange.getRequestHeader("Origin"); //populado pelo CORS do browser
							String agent = exchange.getRequestHeader("User-Agent");
							// Kept on the channel so onFullTextMessage can pass this connection's
							// origin to Execute on every message.
							channel.setAttribute("origin", origin);
							if (origin != null)
								instaSta.setOrigin(origin);
							
							SignerServerSSL.setHost(origin);
							
							logger.info("conectado em:" + SignerServerSSL.getHost());

							if (agent != null)
								instaSta.setAgent(agent);
							// Messages from this channel are delivered to onFullTextMessage of
							// this instance, and only after resumeReceives is called.
							channel.getReceiveSetter().set(listener);
							channel.resumeReceives();
						}
					}))).build();

			pbSslInit.dispose();
			trSslInit.interrupt();
		} catch (Throwable sslErrror) {
			// After cleanup, the configuration directory under the user's home is removed. If
			// deletion throws an IOException, that exception escapes instead of the
			// RuntimeException below.
			pbSslInit.dispose();
			trSslInit.interrupt();
			logger.error(sslErrror.getMessage());
			// em caso de falha apaga o diretorio de configuracao

			logger.info("Reinciando as configurações..");

			String APP_CONF_DIR = System.getProperty("user.home") + File.separator + ".serpro";
			File signerDir = new File(APP_CONF_DIR);
			FileUtils.deleteDirectory(signerDir);
			
			// Only the message is kept and the original cause is not chained.
			throw new RuntimeException("Erro ano iniciar SSL server" + sslErrror.getMessage());

		}

	}

	/**
	 * Key managers come from the local keystore, and passing null trust managers leaves the
	 * default trust behaviour in place.
	 */
	private SSLContext getSSLContext() throws KeyManagementException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyStoreException, CertificateException, IOException {
		logger.debug("getSSLContext");
		// TLS 1.2
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

		String defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(defaultAlgorithm);

		// The same PASS value opens the store and recovers its private keys.
		keyManagerFactory.init(this.getKeyStoreFromLocal(), org.galdanor.signer.serpro.desktop.cert.CertitficateHelper.PASS);

		KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

		SecureRandom secureRandom = new SecureRandom();

		// default trust managers
		sslContext.init(keyManagers, null, secureRandom);

		return sslContext;
	}

	/**
	 * Inicializa o servidor WSS
	 */
	public void start() {

		// A RuntimeException without a BindException cause is logged and rethrown to the
		// constructor.
		try {
			int port = PortConfiguration.getInstance().getWssPort();
			logger.info("Iniciando servidor WebSocket (WSS legado) na porta: {}", port);
			undertowWSS.start();
			logger.info("Servidor WebSocket (WSS legado) iniciado com sucesso na porta: {}", port);

		} catch (RuntimeException e) {
			Throwable cause = e.getCause();
			// With the configured port busy, the server is rebuilt on DEFAULT_PORT_WSS_SERVER,
			// which repeats getSSLContext. A failure here is only logged, so the server stays
			// unstarted without any exception.
			if (cause instanceof java.net.BindException) {
				try {
					initializeWSSServer(DEFAULT_HOST_SERVER, DEFAULT_PORT_WSS_SERVER);
					undertowWSS.start();
				} catch (Throwable bindException) {
					logger.error(bindException.getMessage());
				}
			} else {
				logger.error("Erro ao iniciar servidor WebSocket (WSS legado): " + e.getMessage(), e);
				throw e;
			}
		}

	}

	

	private KeyStore getKeyStoreFromLocal() throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException {

		KeyStore localKeyStore = KeyStore.getInstance("PKCS12");

		// Reads HOST_KEYSTORE_PATH as a filesystem path, the file prepared by
		// initializeSSLCertificate in the constructor.
		InputStream stream = new FileInputStream(new File(org.galdanor.signer.serpro.desktop.cert.CertitficateHelper.HOST_KEYSTORE_PATH.toString()));
		localKeyStore.load(stream, org.galdanor.signer.serpro.desktop.cert.CertitficateHelper.PASS);

		return localKeyStore;

	}

	/** Para o servidor, se ele foi iniciado (comando shutdown). */
	public static void stopIfStarted() {
		// Does nothing if getInstance never completed.
		if (instance != null) {
			instance.stop();
		}
	}

	public void stop() {
		undertowWSS.stop();

	}

	@Override
	protected void onFullTextMessage(final WebSocketChannel channel, BufferedTextMessage message) {

		// request is never assigned, so both error responses below are built with a null request.
		String data = message.getData();
		String jsonRespose = null;
		Request request = null;

		try {
			instaSta.setSource("web");
			// A new Execute handles each message, receiving the origin stored on the channel at
			// connect time.
			jsonRespose = new org.galdanor.signer.serpro.desktop.web.Execute().executeCommand(data,
					(String) channel.getAttribute("origin"));
			WebSockets.sendText(jsonRespose, channel, null);
		} catch (InterpreterException e) {
			logger.error(e.getMessage());
			ErrorResponse er = new ErrorResponse(request, "Error on try to interpreter a JSON message");
			WebSockets.sendText(er.toJson(), channel, null);
		} catch (Throwable e) {
			logger.error(e.getMessage() + e.getCause());
			ErrorResponse er = new ErrorResponse(request, e);
			WebSockets.sendText(er.toJson(), channel, null);
		}

	}

	/**
	 * @return the host
	 */
	public static String getHost() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
	public static void setHost(String host) {
		SignerServerSSL.host = host;
	}

}
