/*
 * Network and browser helpers. openLink opens a URL through the platform desktop integration when
 * supported, and otherwise through a shell that tries a list of browsers in turn; each failure is
 * logged and shown in an error dialog. NTPDate asks the configured web NTP server for the time,
 * falls back to the configured local server, and returns null when both fail. getLocalHostName
 * wraps the local host lookup.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Date;

import javax.swing.JOptionPane;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetUtil {

	private static final Logger logger = LoggerFactory.getLogger(NetUtil.class);
	
	/**
	 * Abre um link (URL) no navegador
	 * 
	 * @param parmURL
	 */
	public static void openLink(String parmURL) {
		try {
			
			if (Desktop.isDesktopSupported()) {
				try {
					// A malformed URL fails in the URI constructor and reaches the
					// URISyntaxException branch. Browse failures reach the IOException branch.
					Desktop.getDesktop().browse(new URI(parmURL));
				} catch (IOException e1) {
					logger.error(e1.getMessage());
					SignerDialog.showMessageDialog(null,
							"Não foi possível abrir o link: " + parmURL, "Erro", JOptionPane.ERROR_MESSAGE);
				} catch (URISyntaxException e1) {
					logger.error(e1.getMessage());
					SignerDialog.showMessageDialog(null,
							"Não foi possível abrir o link: " + parmURL, "Erro", JOptionPane.ERROR_MESSAGE);
				}
			} else {

				String[] browsers = { "firefox", "x-www-browser", "google-chrome", "opera", "epiphany", "konqueror",
						"conkeror", "midori", "kazehakase", "mozilla" };
				
				Runtime rt = Runtime.getRuntime();
				StringBuffer cmd = new StringBuffer();
				for (int i = 0; i < browsers.length; i++) {
					// A URL é passada como argumento posicional ($1), fora do texto do comando
					cmd.append((i == 0 ? "" : " || ") + browsers[i] + " \"$1\" ");
				}
				
				try {
					// With "sh -c", the word after the script becomes $0 and the URL becomes $1.
					// The chained script tries each browser until one exits successfully, and the
					// URL's text is never parsed as shell syntax. String.valueOf turns a null URL
					// into the text "null".
					rt.exec(new String[] { "sh", "-c", cmd.toString(), "sh", String.valueOf(parmURL) });
				} catch (IOException e1) {
					logger.error(e1.getMessage());
					SignerDialog.showMessageDialog(null,
							"Não foi possível abrir o link: " + parmURL, "Erro", JOptionPane.ERROR_MESSAGE);
				}
			}
		} catch (Exception e1) {
			logger.error(e1.getMessage());
			SignerDialog.showMessageDialog(null,
					"Não foi possível abrir o link: " + parmURL, "Erro", JOptionPane.ERROR_MESSAGE);
		}

	}
	
	public static Date NTPDate() {

		String SERVER_NAME = SerproSignerConfigurations.getInstance().getNtpServerWeb();
		
		TimeInfo timeInfo = null;
		
		NTPUDPClient client = new NTPUDPClient();
		// The timeout is in milliseconds, so each server query can block for up to 10 seconds.
		client.setDefaultTimeout(10000);

		// Primeiro tenta conectar com o servidor NTP na WEB
		try {
			
			logger.debug("Conectando com" + SERVER_NAME);
			client.open();
			InetAddress hostAddr = InetAddress.getByName(SERVER_NAME);

			timeInfo = client.getTime(hostAddr);
			
			// Uses the server's transmit timestamp, without a delay-corrected
			// offset.
			TimeStamp refNtpTime = timeInfo.getMessage().getTransmitTimeStamp();
			
			client.close();
			
			return refNtpTime.getDate();
		} catch (SocketException e) {
			logger.warn("Sem conexão com:" + SERVER_NAME + e.getMessage());
			client.close();
		} catch (IOException ioe) {
			logger.warn("Erro ao consultar: " + SERVER_NAME + ioe.getMessage());
			client.close();
		}
		
		// Se falhar na WEB, tenta conectar com o servidor NTP local configurado
		SERVER_NAME = SerproSignerConfigurations.getInstance().getNtpServerLocal();
		
		timeInfo = null;
		// The same client is reopened for the second attempt after being closed above.
		client.setDefaultTimeout(10000);
				
		try {
			logger.info("Conectando com" + SERVER_NAME);
			client.open();
			InetAddress hostAddr = InetAddress.getByName(SERVER_NAME);
			
			timeInfo = client.getTime(hostAddr);
			
			TimeStamp refNtpTime = timeInfo.getMessage().getTransmitTimeStamp();
			
			client.close();
			
			return refNtpTime.getDate();
		} catch (SocketException e) {
			logger.warn("Sem conexão com:" + SERVER_NAME + e.getMessage());
			client.close();
			// Null means neither server answered, so callers must handle a null date.
			return null;

		} catch (IOException ioe) {
			logger.warn("Erro ao consultar: " + SERVER_NAME + ioe.getMessage());
			client.close();
			return null;
		}

	}

	/**
	 * Retorna o nome do host da máquina local, obtido pela API {@link InetAddress}.
	 * 
	 * @return o nome do host, ou null se não for possível obtê-lo
	 */
	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (java.net.UnknownHostException | SecurityException ex) {
			logger.warn("Não foi possível obter o hostname da máquina: {}", ex.getMessage());
			return null;
		}
	}

}
