/*
 * Writes a diagnostic snapshot of the running environment to the log: application version, Java
 * version, the signer version from a bundled properties file, CPU architecture and operating
 * system. The public entry point runs each probe in its own try block, so a failing probe only
 * logs a warning and the later ones still run. On Linux, Windows and macOS it adds OS-specific
 * detail, either by dumping a release file or by running an external tool through the shared
 * command helper, which logs the tool's output line by line.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.galdanor.signer.serpro.desktop.AppVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoUtil {

	private static final Logger logger = LoggerFactory.getLogger(InfoUtil.class);

	public static void logSystemInfo() {
		try {
			logger.info("Versão do Assinador Serpro: {}", AppVersion.VERSION);
		} catch (Exception e) {
			logger.warn("Erro ao obter a versão do Assinador Serpro: {}", e.getMessage());
		}

		// Informações da JVM Java
		try {
			logger.info("Versão do Java: {}", System.getProperty("java.version"));
		} catch (Exception e) {
			logger.warn("Erro ao obter a versão do Java: {}", e.getMessage());
		}

		// Informações do Galdanor Signer
		try {
			Properties prop = new Properties();
			// If the resource is absent, the stream is null and Properties.load throws; the inner
			// catch turns that into a warning.
			try (InputStream input = InfoUtil.class.getClassLoader()
					.getResourceAsStream("agent-desktop.properties")) {
				prop.load(input);
				logger.info("Versão do Galdanor Signer: {}", prop.getProperty("signer.version"));
			} catch (Exception e) {
				logger.warn("Erro ao ler a versão do Galdanor Signer do agent-desktop.properties: {}", e.getMessage());
			}
		} catch (Exception e) {
			logger.warn("Erro ao obter a versão do Galdanor Signer: {}", e.getMessage());
		}

		// Informações do processador
		try {
			logger.info("Processador: {}", System.getProperty("os.arch"));
		} catch (Exception e) {
			logger.warn("Erro ao obter a arquitetura do processador: {}", e.getMessage());
		}

		// Informações do Sistema Operacional
		try {
			String osName = System.getProperty("os.name");
			String osVersion = System.getProperty("os.version");
			logger.info("Sistema Operacional: {} {}", osName, osVersion);

			// Detection is a case-insensitive substring match on os.name. A null os.name makes
			// toLowerCase throw, so the whole OS section ends in the warning below.
			if (osName.toLowerCase().contains("linux")) {
				// 1. Tenta ler /etc/os-release primeiro
				if (!logFileContent("/etc/os-release")) {
					// 2. Se não existir ou falhar, tenta o lsb_release
					executeCommand("lsb_release", "-a");
				}

				// 3. Adiciona informação do ambiente gráfico
				logDesktopEnvironment();
			} else if (osName.toLowerCase().contains("windows")) {
				executeCommand("systeminfo");
			} else if (osName.toLowerCase().contains("mac")) {
				executeCommand("sw_vers");
			}
		} catch (Exception e) {
			logger.warn("Erro ao obter as informações do sistema operacional: {}", e.getMessage());
		}

	}

	private static void logDesktopEnvironment() {
		try {
			// Variável de ambiente comum para ambiente de desktop
			String desktop = System.getenv("XDG_CURRENT_DESKTOP");
			if (desktop != null && !desktop.isEmpty()) {
				logger.info("Ambiente Gráfico: {}", desktop);

				// Tenta obter a versão do ambiente gráfico
				String command = "";
				if (desktop.toLowerCase().contains("gnome")) {
					command = "gnome-shell --version";
				} else if (desktop.toLowerCase().contains("kde")) {
					command = "plasmashell --version";
				}

				// The empty string marks desktops other than GNOME and KDE, so no version command
				// runs for them. split(" ") turns "gnome-shell --version" into the two arguments
				// ProcessBuilder expects.
				if (!command.isEmpty()) {
					executeCommand(command.split(" "));
				}
			}
		} catch (Exception e) {
			logger.warn("Erro ao obter o ambiente gráfico: {}", e.getMessage());
		}
	}

	/**
	 * Returns true only when the file exists and every line was read. A missing file or a read
	 * error returns false, which makes the caller fall back to lsb_release; lines logged before an
	 * error stay in the log.
	 */
	private static boolean logFileContent(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			return false;
		}

		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			logger.info("Informações de {}:", filePath);
			String line;
			while ((line = reader.readLine()) != null) {
				logger.info("   {}", line);
			}
			return true;
		} catch (Exception e) {
			logger.warn("Erro ao ler o arquivo de informações do SO {}: {}", filePath, e.getMessage());
			return false;
		}
	}

	/**
	 * Logs only the process's standard output, until end of stream, and checks no exit code. A
	 * missing executable makes start() throw, which is logged as a warning with the joined command
	 * text.
	 */
	private static void executeCommand(String... command) {
		try {
			Process process = new ProcessBuilder(command).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			logger.info("Informações do comando '{}':", String.join(" ", command));
			String line;
			while ((line = reader.readLine()) != null) {
				logger.info("   {}", line);
			}
		} catch (Exception e) {
			logger.warn("Não foi possível obter informações do comando '{}': {}", String.join(" ", command),
					e.getMessage());
		}
	}
}
