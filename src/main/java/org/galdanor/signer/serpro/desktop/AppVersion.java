/*
 * Fetches the published version string, compares it with the bundled one and, when it is newer,
 * shows an update dialog or starts a background AppImage update. verifyNewVersion drives the flow:
 * it calls hasNewVersion, which stores the remote string in the shared static newVersion, and only
 * afterwards builds the dialogs that receive that value. Both the checker URL and VERSION are read
 * from the "agent-desktop" bundle at class initialisation, so a missing key stops the class from
 * loading.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.io.IOUtils;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppVersion {

	private static final Logger logger = LoggerFactory.getLogger(AppVersion.class);

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("agent-desktop");
	private static final String URL_VERSION_CHECKER = resourceBundle.getString("urlVersionChecker");

	public static final String VERSION = resourceBundle.getString("version");
	private static final MessagesBundle assinadorMessagesBundle = new MessagesBundle();
	/**
	 * Written only when hasNewVersion reports an update; otherwise it keeps whatever value it held
	 * before, so readers must call hasNewVersion first and only trust it after a true result.
	 */
	private static String newVersion = "";

	private AppVersion() {
	}

	public static boolean hasNewVersion(String stringURL, String currentVersion) {

		Statistics instStatic = new Statistics();
		instStatic.setVersion(VERSION);

		URL url;
		URLConnection connection;
		try {
			url = new URL(stringURL);
		} catch (Exception e) {
			logger.error(assinadorMessagesBundle.getString("error.appversion.url", e.getMessage()));
			return false;
		}
		try {
			connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.connect();
		} catch (IOException e) {
			logger.error(assinadorMessagesBundle.getString("error.appversion.connection.io", e.getMessage()));
			return false;
		}

		String content = null;

		logger.info(assinadorMessagesBundle.getString("info.appversion.verifing"));

		// Trimming drops surrounding whitespace and line breaks so the stored version string and
		// the comparison see only the version text.
		try (InputStream isContent = connection.getInputStream()) {
			content = IOUtils.toString(isContent, StandardCharsets.UTF_8);
			content = content.trim();
			logger.info(assinadorMessagesBundle.getString("info.appversion.link", content));
		} catch (IOException e) {
			logger.error(assinadorMessagesBundle.getString("error.appversion.link.io", e.getMessage()));
			return false;
		}

		boolean hasNewVersion = false;
		if (content != null) {
			// Removing every non-digit only tests whether each string holds at least one digit; if
			// either has none, comparison is forced to -1 and no update is reported.
			Pattern p = Pattern.compile("\\D");
			String numericOnLineVersion = p.matcher(content).replaceAll("");
			String numericAppVersion = p.matcher(currentVersion).replaceAll("");
			int comparison = numericOnLineVersion.isEmpty() || numericAppVersion.isEmpty() ? -1
					: compareVersions(content, currentVersion);

			if (comparison > 0) {
				hasNewVersion = true;
				newVersion = content;
			}
			// A snapshot build is treated as older than the release with the same numbers: for
			// "1.2.0" against "1.2.0-SNAPSHOT", compareVersions yields 0 and the SNAPSHOT marker
			// turns it into an update.
			if ((comparison == 0) && currentVersion.contains("SNAPSHOT")) {
				hasNewVersion = true;
				newVersion = content;
			}
		}
		if (hasNewVersion) {
			logger.info(assinadorMessagesBundle.getString("info.appversion.need.update"));
		} else {
			logger.info(assinadorMessagesBundle.getString("info.appversion.is.updated"));
		}
		return hasNewVersion;
	}

	/**
	 * Skips any leading non-digits, splits on runs of non-digits and compares segment by segment;
	 * leading zeros are removed, a longer segment wins and equal lengths compare as strings, which
	 * for digits matches numeric order. Only the sign of the result is meaningful. For "2.10"
	 * against "2.9", "10" is longer than "9" and the result is positive; for "1.0" against "1" the
	 * missing segment and "0" both become empty, giving 0.
	 */
	private static int compareVersions(String first, String second) {
		String[] a = first.replaceFirst("^\\D+", "").split("\\D+");
		String[] b = second.replaceFirst("^\\D+", "").split("\\D+");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String x = (i < a.length ? a[i] : "").replaceFirst("^0+", "");
			String y = (i < b.length ? b[i] : "").replaceFirst("^0+", "");
			if (x.length() != y.length()) {
				return x.length() - y.length();
			}
			if (x.compareTo(y) != 0) {
				return x.compareTo(y);
			}
		}
		return 0;
	}

	public static void verifyNewVersion(String appName) {

		logger.info(assinadorMessagesBundle.getString("info.appversion.name", appName));
		logger.info(assinadorMessagesBundle.getString("info.appversion.current", VERSION));
		logger.info(assinadorMessagesBundle.getString("info.appversion.from.url", URL_VERSION_CHECKER));

		try {
			if (hasNewVersion(URL_VERSION_CHECKER, VERSION)) {
				// Verify if user has chosen not to show the notice
				SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
				Date versionOldNoShow = configSigner.getVersionOldNoShow();
				boolean showMessage = true;
				// Any stored date suppresses both the dialogs and the silent update, whatever the
				// date is.
				if (versionOldNoShow != null) {
					showMessage = false;
				}

				if (showMessage) {
					// Detecta AppImage e usa dialog apropriado
					if (AppImageUpdater.isRunningInAppImage()) {
						logger.info("Rodando em AppImage - verificando preferência de atualização");
						
						// Verifica se atualização automática está habilitada
						if (configSigner.isAutoUpdateAppImage()) {
							logger.info("Atualização automática habilitada - executando em background");
							// The update runs on its own thread, so this method returns without
							// waiting for it.
							performSilentUpdate();
						} else {
							logger.info("Atualização manual - mostrando dialog");
							new AppImageUpdateDialog(newVersion, VERSION).setVisible(true);
						}
					} else {
						logger.info("Não está em AppImage - mostrando dialog padrão");
						new NewVersion(newVersion,VERSION).setVisible(true);
					}
				}
			}
		} catch (Exception error) {
			JLabel label = new JLabel(assinadorMessagesBundle.getString("label.appversion.unable.verify"));
			label.setFont(new Font("Arial", Font.PLAIN, 14));

			// These are global UIManager defaults, so later option panes in the same process also
			// get a white background.
			UIManager.put("OptionPane.background", Color.WHITE);
			UIManager.put("Panel.background", Color.WHITE);

			SignerDialog.showMessageDialog(null, label, appName, JOptionPane.WARNING_MESSAGE);
			System.exit(1);
		}
	}
	
	/**
	 * Executa atualização automática silenciosa do AppImage em background.
	 */
	private static void performSilentUpdate() {
		Thread updateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					logger.info("Iniciando atualização silenciosa do AppImage...");
					
					AppImageUpdater updater = AppImageUpdater.getInstance();
					// performUpdate blocks this worker thread until it finishes; the listener only
					// logs progress and the final outcome.
					boolean success = updater.performUpdate(new AppImageUpdater.UpdateListener() {
						@Override
						public void onProgress(int percentage, String message) {
							logger.info("Update progress: {}% - {}", percentage, message);
						}
						
						@Override
						public void onComplete(boolean success, String message) {
							if (success) {
								logger.info("Atualização automática concluída: {}", message);
								logger.info("A nova versão será aplicada no próximo reinício");
							} else {
								logger.warn("Falha na atualização automática: {}", message);
							}
						}
					});
					
					if (!success) {
						logger.warn("Atualização automática falhou - usuário será notificado na próxima execução");
					}
				} catch (Exception e) {
					logger.error("Erro durante atualização automática: " + e.getMessage(), e);
				}
			}
		}, "AppImageAutoUpdater");
		
		// As a daemon thread it does not keep the JVM alive, so the process can exit before the
		// download or file replacement completes.
		updateThread.setDaemon(true);
		updateThread.start();
	}
	
	// Configures HTTPS connections to use the platform's default certificate and hostname verification
	public static void disableSSLVerification() throws Exception {
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
}
