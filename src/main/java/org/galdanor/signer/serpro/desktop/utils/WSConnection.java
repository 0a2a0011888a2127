/*
 * WebSocket client that connects over mutual TLS, using one PKCS12 keystore for both its key
 * material and its trust anchors. The constructor builds that SSLContext and stores it in the
 * endpoint config, which connect then uses. The endpoint from getOpenToolsEndpoint saves the
 * session on open and sends a tools/show command. Its handler exits the JVM when a reply contains
 * "showed". wtiteMessage relies on the session saved by onOpen.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.galdanor.signer.serpro.desktop.cert.CertitficateHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WSConnection {

	/**
	 * Set only in onOpen, so wtiteMessage throws NullPointerException until a session from
	 * getOpenToolsEndpoint's endpoint has opened.
	 */
	private Session globalSession;
	
	private WebSocketContainer container = ContainerProvider.getWebSocketContainer();

	private ClientEndpointConfig config;

	private static final Logger logger = LoggerFactory.getLogger(WSConnection.class);
	
	public WSConnection( ) throws Exception {

		KeyStore localKeyStore = KeyStore.getInstance("PKCS12");
		InputStream is = new FileInputStream(new File(CertitficateHelper.HOST_KEYSTORE_PATH.toString()));
		// The same password opens the keystore here and its keys at kmf.init.
		localKeyStore.load(is, CertitficateHelper.PASS);

		config = ClientEndpointConfig.Builder.create().build();

		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(localKeyStore, CertitficateHelper.PASS);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		// Trust comes from the same keystore, so the server's certificate must chain to an entry
		// in it.
		tmf.init(localKeyStore);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		// This property key is read by Undertow's client; other container implementations would
		// not apply the context.
		config.getUserProperties().put("io.undertow.websocket.SSL_CONTEXT", sslContext);
		
	}

	public void connect(Endpoint endpoint, String strUri) throws DeploymentException, IOException {

		URI uri = URI.create(strUri);
		// The returned Session is discarded; it is reachable only through the endpoint's onOpen.
		container.connectToServer(endpoint, config, uri);
		

	}
	
	public void wtiteMessage(String message) throws IOException {
		globalSession.getBasicRemote().sendText(message);
	}
	
	
	public Endpoint getOpenToolsEndpoint() {
		Endpoint endpoint = new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig config) {
				globalSession = session;
				try {
				    session.addMessageHandler(new MessageHandler.Whole<String>() {
				        @Override
				        public void onMessage(String message) {
				           if (message.contains("showed")) {
				        	   // Any incoming text containing "showed" ends the whole process with
				        	   // status 0.
				        	   System.exit(0);
				           }
				        }
				    });
				    
				    String command = "{\"command\": \"tools\",\"action\": \"show\"}";

				    // Envie a mensagem
				    session.getBasicRemote().sendText(command);	
				    logger.info("WSConnection chamando o servi\u00e7o " + command);
				} catch (IOException e) {
				    logger.error("Erro na abertura da sess\u00e3o WS:  " + e.getMessage());
				}				

			}
		};
		return endpoint;
	}

}
