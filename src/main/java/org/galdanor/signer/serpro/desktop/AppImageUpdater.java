package org.galdanor.signer.serpro.desktop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;

import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serviço de atualização automática para o AppImage.
 * 
 * Este componente verifica e aplica atualizações do AppImage quando
 * executando no contexto de um AppImage.
 */
public class AppImageUpdater {
	
	private static final Logger logger = LoggerFactory.getLogger(AppImageUpdater.class);
	private static final MessagesBundle messagesBundle = new MessagesBundle();
	
	// URLs para atualização - podem vir de configuração
	private static ResourceBundle resourceBundle;
	
	// Tentar carregar configuração de teste em desenvolvimento (apenas se existir)
	static {
		// The test bundle wins whenever it is on the classpath. If neither bundle exists, the
		// second getBundle throws outside the try and class initialization fails.
		try {
			// Tentar carregar agent-desktop-test.properties (apenas em desenvolvimento)
			resourceBundle = ResourceBundle.getBundle("agent-desktop-test");
			logger.info("Usando configurações de teste para AppImage updater");
		} catch (Exception e) {
			// Em produção ou se não encontrar o properties de teste, usar configuração padrão
			resourceBundle = ResourceBundle.getBundle("agent-desktop");
			logger.debug("Usando configurações padrão para AppImage updater");
		}
	}
	
	/**
	 * Static initializers run in source order, so this must stay below the static block. If it
	 * moved above it, resourceBundle would still be null and getBaseUrl would quietly fall back to
	 * the built-in URL.
	 */
	private static final String BASE_URL = getBaseUrl();
	private static final String LATEST_APPIMAGE = "Assinador_SERPRO-latest-x86_64.AppImage";
	private static final String LATEST_ZSYNC = "Assinador_SERPRO-latest-x86_64.AppImage.zsync";
	
	/**
	 * Obtém a URL base para downloads do AppImage.
	 * Procura primeiro na configuração carregada, usa padrão se não encontrar.
	 * 
	 * @return URL base para downloads
	 */
	private static String getBaseUrl() {
		try {
			// A missing key throws MissingResourceException, which selects the default.
			return resourceBundle.getString("appimage.update.baseUrl");
		} catch (Exception e) {
			return "https://updates.signer.example/downloads/";
		}
	}
	
	/**
	 * Listener para acompanhar o progresso da atualização.
	 */
	public interface UpdateListener {
		/**
		 * Chamado durante o progresso da atualização.
		 * @param progress Percentual de progresso (0-100)
		 * @param message Mensagem descritiva
		 */
		void onProgress(int progress, String message);
		
		/**
		 * Chamado quando a atualização é concluída.
		 * @param success Se a atualização foi bem-sucedida
		 * @param message Mensagem final
		 */
		void onComplete(boolean success, String message);
	}
	
	private UpdateListener listener;
	
	/**
	 * Construtor privado.
	 */
	private AppImageUpdater() {
	}
	
	/**
	 * Verifica se está executando em um AppImage.
	 * 
	 * @return true se executando em AppImage
	 */
	public static boolean isRunningInAppImage() {
		// AppImages definem a variável APPIMAGE ou APPIMAGE_RUNNING
		String appImageEnv = System.getenv("APPIMAGE");
		String appImageRunning = System.getenv("APPIMAGE_RUNNING");
		// APPIMAGE counts when set to any value, even empty. APPIMAGE_RUNNING counts only when it
		// is exactly "1".
		return appImageEnv != null || "1".equals(appImageRunning);
	}
	
	/**
	 * Obtém o caminho do AppImage em execução.
	 * 
	 * @return Caminho do AppImage ou null se não estiver em AppImage
	 */
	public static String getCurrentAppImagePath() {
		// APPIMAGE_PATH takes precedence. When only APPIMAGE_RUNNING is set, this returns null
		// even though isRunningInAppImage is true, and performUpdate checks for that.
		String appImagePath = System.getenv("APPIMAGE_PATH");
		if (appImagePath == null) {
			appImagePath = System.getenv("APPIMAGE");
		}
		return appImagePath;
	}
	
	/**
	 * Verifica se há atualizações disponíveis.
	 * 
	 * @return true se houver nova versão disponível
	 */
	public static boolean checkForUpdates() {
		// Every failure below also returns false, so false does not distinguish up to date from
		// could not check.
		if (!isRunningInAppImage()) {
			logger.info("Não está rodando em AppImage - verificação de atualização desabilitada");
			return false;
		}
		
		try {
			logger.info("Verificando atualizações do AppImage...");
			String currentVersion = AppVersion.VERSION;
			// URL para verificar versão (pode ser ajustada conforme necessário)
			String urlVersionChecker = resourceBundle.getString("urlVersionChecker");
			
			return AppVersion.hasNewVersion(urlVersionChecker, currentVersion);
		} catch (Exception e) {
			logger.error("Erro ao verificar atualizações: " + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Executa a atualização do AppImage.
	 * 
	 * @return true se a atualização foi bem-sucedida
	 */
	public boolean performUpdate() {
		return performUpdate(null);
	}
	
	/**
	 * Executa a atualização do AppImage com listener de progresso.
	 * 
	 * @param listener Listener para acompanhar o progresso
	 * @return true se a atualização foi bem-sucedida
	 */
	public boolean performUpdate(UpdateListener listener) {
		// The listener is kept in a field for the notify helpers, so one instance must not run two
		// updates at once. The no-argument overload clears any earlier listener.
		this.listener = listener;
		
		if (!isRunningInAppImage()) {
			notifyProgress(0, "Não está rodando em AppImage");
			notifyComplete(false, "Atualização automática disponível apenas para AppImage");
			return false;
		}
		
		String currentAppImagePath = getCurrentAppImagePath();
		if (currentAppImagePath == null) {
			notifyComplete(false, "Não foi possível determinar o caminho do AppImage");
			return false;
		}
		
		try {
			notifyProgress(10, "Preparando atualização...");
			
			// Verificar se zsync está disponível
			if (isZsyncAvailable()) {
				logger.info("Tentando atualização incremental via zsync...");
				// A false result reports nothing to the listener, so progress drops from 50 back
				// to 20 when the full download takes over.
				if (performZsyncUpdate(currentAppImagePath)) {
					return true;
				}
				logger.warn("Atualização zsync falhou, tentando download completo...");
			}
			
			// Fallback: download completo
			notifyProgress(20, "Baixando nova versão...");
			return performFullDownload(currentAppImagePath);
			
		} catch (Exception e) {
			logger.error("Erro durante atualização: " + e.getMessage(), e);
			notifyComplete(false, "Erro durante atualização: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Verifica se zsync está disponível no sistema.
	 * 
	 * @return true se zsync está instalado
	 */
	private boolean isZsyncAvailable() {
		try {
			Process process = Runtime.getRuntime().exec("which zsync");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String result = reader.readLine();
			process.waitFor();
			return result != null && !result.isEmpty();
		} catch (Exception e) {
			logger.debug("zsync não disponível: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Executa atualização usando zsync.
	 * 
	 * @param currentAppImagePath Caminho do AppImage atual
	 * @return true se bem-sucedida
	 */
	private boolean performZsyncUpdate(String currentAppImagePath) {
		try {
			File currentAppImage = new File(currentAppImagePath);
			File tempDir = Files.createTempDirectory("assinador-update").toFile();
			File zsyncFile = new File(tempDir, LATEST_ZSYNC);
			
			notifyProgress(30, "Baixando metadados de atualização...");
			
			// Baixar arquivo zsync
			downloadFile(BASE_URL + LATEST_ZSYNC, zsyncFile);
			
			notifyProgress(50, "Aplicando atualização incremental...");
			
			// Executar zsync
			ProcessBuilder pb = new ProcessBuilder(
				"zsync",
				"-i", currentAppImagePath,
				"-o", new File(tempDir, LATEST_APPIMAGE).getAbsolutePath(),
				zsyncFile.getAbsolutePath()
			);
			
			pb.directory(tempDir);
			// Merging stderr into stdout and reading it to the end before waitFor keeps zsync from
			// blocking on a full pipe buffer.
			pb.redirectErrorStream(true);
			Process process = pb.start();
			
			// Ler saída do processo
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				logger.debug("zsync: " + line);
			}
			
			int exitCode = process.waitFor();
			// Exit code 0 without the output file still ends in the warning below and returns
			// false.
			if (exitCode == 0) {
				File newAppImage = new File(tempDir, LATEST_APPIMAGE);
				if (newAppImage.exists()) {
					notifyProgress(90, "Instalando atualização...");
					return replaceAppImage(currentAppImage, newAppImage);
				}
			}
			
			logger.warn("zsync falhou com código: " + exitCode);
			return false;
			
		} catch (Exception e) {
			logger.error("Erro no zsync update: " + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Executa download completo do AppImage.
	 * 
	 * @param currentAppImagePath Caminho do AppImage atual
	 * @return true se bem-sucedida
	 */
	private boolean performFullDownload(String currentAppImagePath) {
		try {
			File currentAppImage = new File(currentAppImagePath);
			File tempAppImage = File.createTempFile("assinador-update-", ".AppImage");
			
			notifyProgress(40, "Baixando nova versão (completa)...");
			
			// Download com progresso
			URL url = new URL(BASE_URL + LATEST_APPIMAGE);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// The read timeout applies to each read, not to the whole download.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			
			long fileSize = connection.getContentLengthLong();
			
			// HttpURLConnection throws from getInputStream on error status codes, and the catch
			// below turns that into a failed completion.
			try (InputStream input = connection.getInputStream();
				 ReadableByteChannel rbc = Channels.newChannel(input);
				 FileOutputStream fos = new FileOutputStream(tempAppImage)) {
				
				long position = 0;
				long bytesRead;
				// Copies at most 1 MiB per call and stops at the first call that transfers
				// nothing, which for this blocking stream means end of input.
				while ((bytesRead = fos.getChannel().transferFrom(rbc, position, 1 << 20)) > 0) {
					position += bytesRead;
					
					if (fileSize > 0) {
						// Maps the download onto 40–90. For example, 30 MiB of 60 MiB gives 40 +
						// 25 = 65. Without a Content-Length (-1), no progress is reported.
						int progress = 40 + (int) ((position * 50) / fileSize);
						notifyProgress(progress, "Baixando: " + formatBytes(position) + " / " + formatBytes(fileSize));
					}
				}
			}
			
			notifyProgress(90, "Instalando atualização...");
			return replaceAppImage(currentAppImage, tempAppImage);
			
		} catch (Exception e) {
			logger.error("Erro no download completo: " + e.getMessage(), e);
			notifyComplete(false, "Erro ao baixar atualização: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Substitui o AppImage atual pelo novo.
	 * 
	 * @param currentAppImage AppImage atual
	 * @param newAppImage Novo AppImage
	 * @return true se bem-sucedida
	 */
	private boolean replaceAppImage(File currentAppImage, File newAppImage) {
		try {
			// Garantir que o novo AppImage seja executável
			newAppImage.setExecutable(true, false);
			
			// Criar backup do atual
			File backup = new File(currentAppImage.getAbsolutePath() + ".backup");
			// The backup is taken before overwriting and deleted only after success. If the second
			// copy throws, it stays beside the AppImage with a ".backup" suffix. REPLACE_EXISTING
			// overwrites a backup left by an earlier run.
			Files.copy(currentAppImage.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
			
			// Substituir
			Files.copy(newAppImage.toPath(), currentAppImage.toPath(), StandardCopyOption.REPLACE_EXISTING);
			currentAppImage.setExecutable(true, false);
			
			notifyProgress(100, "Atualização concluída!");
			notifyComplete(true, "Atualização aplicada com sucesso! Reinicie a aplicação.");
			
			// Limpar arquivos temporários
			backup.delete();
			newAppImage.delete();
			
			return true;
			
		} catch (Exception e) {
			logger.error("Erro ao substituir AppImage: " + e.getMessage(), e);
			notifyComplete(false, "Erro ao instalar atualização: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Baixa um arquivo da URL especificada.
	 */
	private void downloadFile(String urlString, File destination) throws IOException {
		URL url = new URL(urlString);
		try (InputStream in = url.openStream();
			 ReadableByteChannel rbc = Channels.newChannel(in);
			 FileOutputStream fos = new FileOutputStream(destination)) {
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
		}
	}
	
	/**
	 * Formata bytes em formato legível.
	 */
	private String formatBytes(long bytes) {
		if (bytes < 1024) return bytes + " B";
		// Thresholds are powers of 1024, and 1024 * 1024 * 1024 still fits in an int. For example,
		// 1536 gives "1.5 KB", using the decimal separator of the default locale.
		if (bytes < 1024 * 1024) return String.format("%.1f KB", (double) bytes / 1024);
		if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", (double) bytes / (1024 * 1024));
		return String.format("%.1f GB", (double) bytes / (1024 * 1024 * 1024));
	}
	
	/**
	 * Notifica progresso da atualização.
	 */
	private void notifyProgress(int progress, String message) {
		logger.info("Update progress: " + progress + "% - " + message);
		if (listener != null) {
			listener.onProgress(progress, message);
		}
	}
	
	/**
	 * Notifica conclusão da atualização.
	 */
	private void notifyComplete(boolean success, String message) {
		logger.info("Update complete: " + success + " - " + message);
		if (listener != null) {
			listener.onComplete(success, message);
		}
	}
	
	/**
	 * Cria uma nova instância do AppImageUpdater.
	 */
	public static AppImageUpdater getInstance() {
		// Returns a new instance on every call, each with its own listener.
		return new AppImageUpdater();
	}
}
