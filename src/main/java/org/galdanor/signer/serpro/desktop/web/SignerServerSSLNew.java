/*
 * Runs the same HTTP page and /signer WebSocket bridge to Execute, but binds to a named host on
 * the WSS-new port and obtains its TLS key material over the network at startup.
 * getKeyStoreFromURL decodes two Base64 passwords from classpath resources and opens a client
 * PKCS12 keystore and a JKS truststore with the first. It makes a mutually authenticated HTTPS GET
 * and loads the response body through KeyStoreLoaderFactory, opening it with the second password.
 * getSSLContext builds a TLSv1.2 context from that keystore. The ps and pc fields carry the
 * passwords between those two methods. A bind failure falls back to DEFAULT_PORT_WSS_SERVER, and a
 * build failure only logs and rethrows.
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

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.serpro.desktop.config.PortConfiguration;
import org.galdanor.signer.serpro.desktop.exception.InterpreterException;
import org.galdanor.signer.serpro.desktop.ui.ProgressBar;
import org.galdanor.signer.serpro.desktop.web.requestResponse.ErrorResponse;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Servidor local responsavel pela comunicacao com o browser,
 * usando o certificado obtido do servidor remoto.
 *
 */
public class SignerServerSSLNew extends AbstractReceiveListener {

	/**
	 * Bind host for both the configured port and the fallback. Because the fallback reuses this
	 * host, it can only recover from a port conflict.
	 */
	public static final String DEFAULT_HOST_SERVER = "local-signer.example";
	/**
	 * Port tried once when the configured WSS-new port cannot be bound.
	 */
	public static final int DEFAULT_PORT_WSS_SERVER = 65166;

	/**
	 * Assigned only after a successful constructor, so a failed setup is retried by the next
	 * getInstance call.
	 */
	private static SignerServerSSLNew instance = null;

	private static final Logger logger = LoggerFactory.getLogger(SignerServerSSLNew.class);

	/**
	 * Overwritten by each connection's Origin, which may be null.
	 */
	private static String host = "UNKNOW";

	/**
	 * Built by initializeWSSServer and rebuilt by the bind fallback. It is non-null whenever
	 * instance is set.
	 */
	private io.undertow.Undertow undertowWSS = null;

	/**
	 * Shared across all connections, so it reflects only the latest connect.
	 */
	private org.galdanor.signer.serpro.desktop.statistics.Statistics instaSta = new org.galdanor.signer.serpro.desktop.statistics.Statistics();

	/**
	 * The first call builds, binds and starts the server.
	 */
	public static SignerServerSSLNew getInstance() {
		logger.debug("SignerServerSSLNew get Instance");
		if (instance == null) {
			instance = new SignerServerSSLNew();
		}

		return instance;
	}

	/**
	 * Construtor privado do Server
	 */
	private SignerServerSSLNew() {
		try {

			// No local certificate step precedes this, because the key material is downloaded
			// inside getSSLContext.
			int port = PortConfiguration.getInstance().getWssNewPort();
			initializeWSSServer(DEFAULT_HOST_SERVER, port);
		} catch (Throwable error) {
			logger.error(error.getMessage());
			throw new RuntimeException(error.getMessage());
		}

		this.start();
	}

	private void initializeWSSServer(String host, int port) throws Throwable {
		// Captured because this inside the anonymous callbacks refers to the callback, not this
		// receive listener.
		final SignerServerSSLNew listener = this;

		logger.info("Iniciando WSSServerNew...: " + host + ":" + port);

		ProgressBar pbSslInit = new ProgressBar("Iniciando WSSServerNew...");
		Thread trSslInit = new Thread(pbSslInit);
		trSslInit.start();

		try {
			SSLContext sslContext = getSSLContext();

			// Only configures the listener. Binding happens in start, where BindException is
			// handled.
			undertowWSS = Undertow.builder().addHttpsListener(port, host, sslContext)
					.setHandler(Handlers.path().addPrefixPath("/", new io.undertow.server.HttpHandler() {

						@Override
						public void handleRequest(HttpServerExchange exchange) throws Exception {
							// Get the Origin header from the request
							String origin = exchange.getRequestHeaders().getFirst("Origin");

							// Set Access-Control-Allow-Origin based on Origin header or wildcard
							if (origin != null && !origin.isEmpty()) {
								// The Origin is echoed with credentials allowed, and the wildcard
								// is used only when no Origin arrives.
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
								// Preflight requests get the CORS headers and an empty 200 with no
								// page body.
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

							exchange.getResponseSender().send(html.toString());

						}
					}).addPrefixPath("/signer", io.undertow.Handlers
					.websocket(new io.undertow.websockets.WebSocketConnectionCallback() {

						@Override
						public void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
							String origin = exchange.getRequestHeader("Origin"); // populado pelo CORS do browser
							String agent = exchange.getRequestHeader("User-Agent");
							// Stored so every later message on this channel is executed with the
							// origin seen at connect time.
							channel.setAttribute("origin", origin);
							if (origin != null)
								instaSta.setOrigin(origin);

							SignerServerSSLNew.setHost(origin);

							logger.info("conectado em:" + SignerServerSSLNew.getHost());

							if (agent != null)
								instaSta.setAgent(agent);
							// This instance receives the channel's text messages, which start
							// flowing only after resumeReceives.
							channel.getReceiveSetter().set(listener);
							channel.resumeReceives();
						}
					}))).build();

			pbSslInit.dispose();
			trSslInit.interrupt();
		} catch (Throwable sslErrror) {
			pbSslInit.dispose();
			trSslInit.interrupt();
			logger.error(sslErrror.getMessage());
			// Unlike the loopback server, nothing is deleted here, and the cause is reduced to its
			// message.
			throw new RuntimeException("Erro ano iniciar SSL server New: " + sslErrror.getMessage());

		}

	}

	private SSLContext getSSLContext() throws KeyManagementException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyStoreException, CertificateException, IOException {
		logger.debug("getSSLContextNew");
		// TLS 1.2

		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

		String defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(defaultAlgorithm);
		// Arguments are evaluated left to right, so getKeyStoreFromURL has already filled pc
		// before pc.toCharArray() runs. The same pc opens the downloaded keystore and recovers its
		// keys.
		keyManagerFactory.init(this.getKeyStoreFromURL(), pc.toCharArray());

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

		try {
			// The log shows the configured port even though the fallback may later bind a
			// different one.
			int port = PortConfiguration.getInstance().getWssNewPort();
			logger.info("Iniciando servidor WebSocket New (WSS New) na porta: {}", port);
			undertowWSS.start();
			logger.info("Servidor WebSocket New (WSS New) iniciado com sucesso na porta: {}", port);

		} catch (RuntimeException e) {
			Throwable cause = e.getCause();
			// Only a RuntimeException whose direct cause is a BindException triggers the rebuild
			// on the fallback port. A failure of that rebuild is logged and leaves the server
			// unstarted.
			if (cause instanceof java.net.BindException) {
				try {
					initializeWSSServer(DEFAULT_HOST_SERVER, DEFAULT_PORT_WSS_SERVER);
					undertowWSS.start();
				} catch (Throwable bindException) {
					logger.error(bindException.getMessage());
				}
			} else {
				logger.error("Erro ao iniciar servidor WebSocket New (WSS New): " + e.getMessage(), e);
				throw e;
			}
		}

	}

	/**
	 * Both fields are empty until getKeyStoreFromURL decodes them. ps opens the client keystore,
	 * the truststore and the client key, and pc opens the downloaded keystore.
	 */
	private String ps = "";
	private String pc = "";

	/*
	 * Obtem o keystore do servidor remoto, autenticando com o certificado cliente
	 */
	private KeyStore getKeyStoreFromURL() {
		KeyStore keystore = null;
		try {
			KeyStore clientKeyStore = null;
			KeyStore trustKeyStore = null;

			clientKeyStore = KeyStore.getInstance("PKCS12");
			trustKeyStore = KeyStore.getInstance("JKS");

			ClassLoader classLoader = SignerServerSSLNew.class.getClassLoader();
			// A missing resource yields a null stream. The resulting NullPointerException is not
			// among the caught types, so it reaches the Throwable catch in initializeWSSServer
			// directly.
			InputStream is = classLoader.getResourceAsStream("server.p");
			InputStream istruststore = classLoader.getResourceAsStream("servertruststore.jks");
			InputStream psIS = classLoader.getResourceAsStream("ps.enc");
			InputStream pcIS = classLoader.getResourceAsStream("pc.enc");

			// senhas lidas dos recursos ps.enc e pc.enc, em Base64
			byte[] ps1 = org.bouncycastle.util.encoders.Base64.decode(IOUtils.toByteArray(psIS));
			ps = new String(ps1, StandardCharsets.UTF_8);
			psIS.close();
			ps1 = new byte[0];

			byte[] pc1 = org.bouncycastle.util.encoders.Base64.decode(IOUtils.toByteArray(pcIS));
			pc = new String(pc1, StandardCharsets.UTF_8);
			pcIS.close();
			pc1 = new byte[0];

			// One password, ps, serves for the client keystore, the truststore, and the client key
			// below.
			clientKeyStore.load(is, ps.toCharArray());

			trustKeyStore.load(istruststore, ps.toCharArray());

			is.close();
			istruststore.close();

			SSLContext sslcontext = null;
			// The truststore decides which server certificates the GET accepts, and the client
			// keystore supplies the certificate presented for mutual TLS.
			sslcontext = org.apache.http.ssl.SSLContexts.custom()
					.loadTrustMaterial(trustKeyStore, null)
					.loadKeyMaterial(clientKeyStore, ps.toCharArray()).build();

			// useSystemProperties lets JVM system properties such as proxy settings shape the
			// client, while the explicit SSL context still governs TLS.
			HttpClient httpClient = org.apache.http.impl.client.HttpClients.custom().setSslcontext(sslcontext)
					.useSystemProperties().build();

			HttpGet get = new HttpGet("https://certificate-files.example/arquivo.p");

			HttpResponse resp = httpClient.execute(get);

			InputStream isCertificado = resp.getEntity().getContent();

			// The factory picks a loader based on the downloaded stream, and that loader opens it
			// with pc.
			KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(isCertificado);

			keystore = loader.getKeyStore(pc);
		} catch (KeyStoreException | IOException
				| KeyManagementException | java.security.UnrecoverableKeyException | NoSuchAlgorithmException
				| CertificateException e) {
			// Checked failures become a RuntimeException carrying both the message and the
			// exception's string form, which initializeWSSServer then wraps again.
			logger.error(e.getMessage() + e.toString());
			throw new RuntimeException(e.getMessage() + e.toString());
		}

		return keystore;
	}

	/** Para o servidor, se ele foi iniciado (comando shutdown). */
	public static void stopIfStarted() {
		// Does nothing when the singleton was never created.
		if (instance != null) {
			instance.stop();
		}
	}

	public void stop() {
		undertowWSS.stop();

	}

	@Override
	protected void onFullTextMessage(final WebSocketChannel channel, BufferedTextMessage message) {

		String data = message.getData();
		String jsonRespose = null;
		// Never assigned, so each ErrorResponse below receives a null request.
		Request request = null;

		try {
			instaSta.setSource("web");
			// Each message is run by a fresh Execute with the origin stored on the channel.
			jsonRespose = new org.galdanor.signer.serpro.desktop.web.Execute().executeCommand(data,
					(String) channel.getAttribute("origin"));
			WebSockets.sendText(jsonRespose, channel, null);
		} catch (InterpreterException e) {
			// Interpretation failures reply with a fixed text, while any other Throwable is
			// reported through ErrorResponse built from it.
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
		SignerServerSSLNew.host = host;
	}

}
