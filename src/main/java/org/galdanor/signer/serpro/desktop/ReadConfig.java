/*
 * Loads the user's properties file into one shared static Properties object and copies each
 * recognised key into the signer's singleton settings (SerproSignerConfigurations, Configuration,
 * ConfigurationRepo, TimeStampConfig), then saves the possibly adjusted properties back through
 * ConfigProperties. doConfig is the entry point and must run, or setProps must be called, before
 * configureProxy or getApiSerproCredentials, because both read the static props field. An optional
 * JSON test file named by the settings object is applied after the properties, so its certificate,
 * token and timestamp values replace the ones just read. Proxy support turns the stored proxy keys
 * into JVM system properties and a default Authenticator, and clearProxyEnvVars removes the
 * HTTP/HTTPS part of that again.
 */
package org.galdanor.signer.serpro.desktop;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.UIManager;

import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.ConfigProperties;
import org.galdanor.signer.serpro.desktop.utils.ConfiguracoesVolateis;
import org.galdanor.signer.serpro.desktop.utils.StringUtil;
import org.galdanor.signer.timestamp.configuration.TimeStampConfig;
import org.galdanor.signer.timestamp.utils.TimeStampConfigUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder: every working member is static and shares props plus the captured
 * singletons, so the instance from getInstance carries no state of its own.
 */
public class ReadConfig {

	private static final Logger logger = LoggerFactory.getLogger(ReadConfig.class);
	/**
	 * Property keys for the fixed batch stamp; they are read in loadBatchStampConfiguration and
	 * removed together when that configuration is invalid.
	 */
	private static final String USER_PDF_FIXSTAMP = "user.pdf.fixstamp";
	private static final String USER_PDF_X = "user.pdf.x";
	private static final String USER_PDF_Y = "user.pdf.y";
	private static final String USER_PDF_POSITIONS = "user.pdf.positions";


	/**
	 * Singletons captured once at class initialisation; doConfig later shadows configSigner with
	 * local variables of the same value inside the MSCAPI branch.
	 */
	private static SerproSignerConfigurations configAssinador = SerproSignerConfigurations.getInstance();
	private static Configuration configSigner = Configuration.getInstance();
	private static ReadConfig instance = new ReadConfig();
	/**
	 * Shared by every static method here; it stays null until doConfig, createProps or setProps
	 * assigns it, so configureProxy and getApiSerproCredentials throw a NullPointerException if
	 * called first.
	 */
	private static Properties props;

	/**
	 * Returns the live object, not a copy, so changes made by callers are seen by later reads and
	 * by the next save.
	 */
	public static Properties getProps() {
		return props;
	}

	public static ReadConfig getInstance() {
		return instance;
	}

	/**
	 * Private so the only instance is the one held in the static field.
	 */
	private ReadConfig() {
	}

	/**
	 * Accepts null or blank as "no options"; otherwise every comma-separated entry must be
	 * name|x|y with a non-blank name and two integers, e.g. "top|10|20, bottom|30|40" passes while
	 * "top|10" throws.
	 */
	private static void validateStampPositionOptions(String stampPositionOptions) {
		if (stampPositionOptions == null || stampPositionOptions.trim().isEmpty()) {
			return;
		}

		// String.split drops trailing empty strings, so "a|1|2," yields one entry and passes,
		// while a leading or middle gap such as ",a|1|2" yields an empty entry and triggers the
		// error below.
		String[] configuredPositions = stampPositionOptions.split(",");
		for (String configuredPosition : configuredPositions) {
			String normalizedPosition = configuredPosition.trim();
			if (normalizedPosition.isEmpty()) {
				throw new IllegalArgumentException("A propriedade " + USER_PDF_POSITIONS + " possui uma entrada vazia.");
			}

			// The pipe is escaped because split takes a regex; "a|1|" splits into two values (the
			// trailing empty is dropped) and fails the length check.
			String[] values = normalizedPosition.split("\\|");
			if (values.length != 3) {
				throw new IllegalArgumentException("A propriedade " + USER_PDF_POSITIONS + " deve seguir o formato nome|x|y. Valor inválido: " + normalizedPosition);
			}

			if (values[0].trim().isEmpty()) {
				throw new IllegalArgumentException("A propriedade " + USER_PDF_POSITIONS + " possui uma entrada sem nome. Valor inválido: " + normalizedPosition);
			}

			// Results are discarded; these calls only validate, and a non-numeric value throws
			// NumberFormatException to the caller.
			Integer.parseInt(values[1].trim());
			Integer.parseInt(values[2].trim());
		}
	}

	/**
	 * Logs the four raw stamp values with the cause, removes them from props and from the settings
	 * object, then rewrites the file so the bad values are not read again on the next start.
	 */
	private static void clearInvalidStampConfiguration(File arqConf, Exception cause) {
		String mensagem = "Configuração inválida de selo fixo detectada em " + arqConf.getAbsolutePath() + ". "
				+ "Valores lidos: "
				+ USER_PDF_FIXSTAMP + "=" + props.getProperty(USER_PDF_FIXSTAMP) + ", "
				+ USER_PDF_X + "=" + props.getProperty(USER_PDF_X) + ", "
				+ USER_PDF_Y + "=" + props.getProperty(USER_PDF_Y) + ", "
				+ USER_PDF_POSITIONS + "=" + props.getProperty(USER_PDF_POSITIONS) + ". "
				+ "Tratamento: a configuração do selo será removida automaticamente para evitar falha na assinatura em lote.";
		logger.error(mensagem, cause);

		props.remove(USER_PDF_FIXSTAMP);
		props.remove(USER_PDF_X);
		props.remove(USER_PDF_Y);
		props.remove(USER_PDF_POSITIONS);
		// Keeps the in-memory settings consistent with the removed keys even when writing the file
		// fails below.
		configAssinador.clearStampConfiguration();

		// A write failure is only logged; the in-memory cleanup above has already happened either
		// way.
		try (FileOutputStream fos = new FileOutputStream(arqConf)) {
			props.store(fos, "Configurações do usuário");
			logger.warn("Tratamento aplicado: configuração de selo fixo limpa automaticamente em " + arqConf.getAbsolutePath() + ".");
		} catch (IOException ioException) {
			logger.error("Falha ao persistir a limpeza automática da configuração de selo fixo em " + arqConf.getAbsolutePath() + ".", ioException);
		}
	}

	/**
	 * Stamp settings are reset first so a previous load cannot leave a stale fixed stamp; they are
	 * set again only when user.pdf.fixstamp is "true" in any case and all values parse.
	 */
	private static void loadBatchStampConfiguration(File arqConf) {
		configAssinador.clearStampConfiguration();
		if (!"true".equalsIgnoreCase(props.getProperty(USER_PDF_FIXSTAMP))) {
			return;
		}

		try {
			// Integer.parseInt(null) throws NumberFormatException, so fixstamp=true without x or y
			// also ends in the cleanup path.
			int stampX = Integer.parseInt(props.getProperty(USER_PDF_X));
			int stampY = Integer.parseInt(props.getProperty(USER_PDF_Y));
			String stampPositionOptions = props.getProperty(USER_PDF_POSITIONS);
			validateStampPositionOptions(stampPositionOptions);

			// These setters run only after all parsing and validation succeeded, so a failure
			// never leaves a partly applied stamp.
			configAssinador.setFixedStamp(true);
			configAssinador.setStampPosition(new int[]{stampX, stampY});
			configAssinador.setStampPositionOptions(stampPositionOptions);
			logger.info("Posição do selo definido em X = " + stampX + " Y = " + stampY);
		} catch (NumberFormatException e) {
			clearInvalidStampConfiguration(arqConf, e);
		} catch (IllegalArgumentException e) {
			clearInvalidStampConfiguration(arqConf, e);
		}
	}

	/**
	 * Reads the properties in a fixed order, each key guarded by null, empty and usually a length
	 * above one, so a single-character value such as "1" is ignored while "true" and "false" pass.
	 * FileNotFound and IO errors recreate an empty file; a date ParseException only logs, and in
	 * both cases the remaining steps, including the final save, are skipped. Other runtime
	 * exceptions, for example from Short.valueOf or Integer.valueOf on bad numbers, are not caught
	 * here and leave doConfig.
	 */
	public static void doConfig() {
		try {
			// Outside the OS whose name contains "indows", the PDFBox font cache is pointed at the
			// signer folder under the user home.
			if (!configSigner.getSO().contains("indows")) {

				System.setProperty("pdfbox.fontcache", Paths
						.get(SerproSignerConfigurations.getPathHomeUser(), SerproSignerConfigurations.getFolderAssinador()).toString());
			}
			// A fresh Properties replaces any earlier one, so repeated calls start from the file
			// contents only.
			props = new Properties();
			// Carregando Arquivo de Propriedades
			File arqConf = new File(SerproSignerConfigurations.getFullPathFolderAssinador().toString());
			// Verificar se o arquivo existe
			final FileInputStream is;
			// If the file is missing, createProps writes an empty file and assigns an empty props,
			// so every later lookup returns null and the defaults in the settings objects stay in
			// place.
			if (arqConf.exists()) {
				is = new FileInputStream(arqConf);
				props.load(is);
			} else {
				// Criar arquivo de propriedades
				createProps();
			}
			ConfigurationRepo repoConfig = ConfigurationRepo.getInstance();
			UIManager.put("OptionPane.background", Color.WHITE);
			UIManager.put("Panel.background", Color.WHITE);
			// MsCAPI OFF
			String varMsCAPIOff = props.getProperty("user.mscapi.off");

			if (varMsCAPIOff != null && !varMsCAPIOff.isEmpty() && varMsCAPIOff.length() > 1) {
				// Only on that OS is the value honoured; turning MSCAPI off there also disables it
				// in Configuration and calls doConfiguration so the change takes effect.
				if (configSigner.getSO().contains("indows")) {
					configAssinador.setMsCAPIOff(Boolean.parseBoolean(varMsCAPIOff));
					if (configAssinador.isMsCAPIOff()) {
						Configuration configSigner = Configuration.getInstance();
						configSigner.setMSCAPI_ON(false);
						configSigner.doConfiguration();
					}
				} else {
					// Elsewhere any valid value forces MSCAPI off, whatever the property says.
					Configuration configSigner = Configuration.getInstance();
					configAssinador.setMsCAPIOff(true);
					configSigner.setMSCAPI_ON(false);
				}
            }
            // Fora do Windows
            if (!System.getProperty("os.name").toLowerCase().contains("indows")){
                configAssinador.setMsCAPIOff(true);
            }
			// Driver
			String varDriverPath = props.getProperty("user.driver.file.path");
			// A configured path replaces the whole driver list with that one entry.
			if (varDriverPath != null && !varDriverPath.isEmpty() && varDriverPath.length() > 1) {
				loadDriver(varDriverPath);
			}
			logger.info("Assinador com  MSCAPI OFF: " + configAssinador.isMsCAPIOff() + "  Signer com MSCAPI: "
					+ Configuration.getInstance().isMSCAPI_ON());
			// Cache das LCR
			String varLcrCache = props.getProperty("user.lcr.cache");
			if (varLcrCache != null && !varLcrCache.isEmpty() && varLcrCache.length() > 1) {
				configAssinador.setLcrCache(Boolean.parseBoolean(varLcrCache));
			}
			// Reads the current flag, so a cache enabled earlier in the settings object is also
			// honoured when the property is absent.
			if (configAssinador.isLcrCache()) {
				String varCacheLocal = props.getProperty("user.lcr.cache.local");
				// Falls back to the signer folder under the user home; the repository is switched
				// to offline so revocation lists come from that folder.
				if (varCacheLocal == null || varCacheLocal.isEmpty()) {
					varCacheLocal = Paths.get(SerproSignerConfigurations.getPathHomeUser(), SerproSignerConfigurations.getFolderAssinador()).toString();
				}
				repoConfig.setCrlPath(varCacheLocal);
				repoConfig.setOnline(false);
				// Writes the effective values back into props so the final save records the
				// default path when none was given.
				props.setProperty("user.lcr.cache", String.valueOf(configAssinador.isLcrCache()));
				props.setProperty("user.lcr.cache.local", repoConfig.getCrlPath());
				logger.info("Cache Local: " + repoConfig.getCrlPath());
				logger.info("Cache Index: " + repoConfig.getCrlIndex());
				logger.info("LCR Online?: " + repoConfig.isOnline());
			}
			logger.info("LCR cache: " + configAssinador.isLcrCache());
			// Verificar se a estatística está desabilitada
			String desabilitarEstatisticas = props.getProperty("user.statistics.off");
			// A new Statistics object is created here; disabling only happens when the property
			// parses to true.
			Statistics instaSta = new Statistics();
			if (desabilitarEstatisticas != null && !desabilitarEstatisticas.isEmpty() && desabilitarEstatisticas.length() > 1) {
				boolean desabilitar = Boolean.parseBoolean(desabilitarEstatisticas);
				if (desabilitar) {
					instaSta.setCollecting(false);
				}
			}
			logger.info("Estatísticas: " + instaSta.isCollecting());
			//LPAS
			repoConfig.setLpaPath(Paths.get(SerproSignerConfigurations.getPathHomeUser(), SerproSignerConfigurations.getFolderAssinador(), "LPAs").toString());
			//Usar Certificado do Arquivo
			String usarCertificadoArquivo = props.getProperty("user.certificate.file.status");
			// Only a true status loads the path and password; the status line is still logged when
			// the status is false.
			if (usarCertificadoArquivo != null && !usarCertificadoArquivo.isEmpty() && usarCertificadoArquivo.length() > 1) {
				boolean statusCertificadoArquivo = Boolean.parseBoolean(usarCertificadoArquivo);
				if (statusCertificadoArquivo) {
					String certPath = props.getProperty("user.certificate.file.path");
					configAssinador.setCertificateFilePath(certPath);
					configAssinador.setUseCertificateFile(statusCertificadoArquivo);
					String varWord = props.getProperty("user.certificate.file.word");

					// Diagnóstico: path carregado do properties
					logger.info("[A1][ReadConfig] Caminho configurado: {}", certPath);
					// Null path leaves certFile null, and the log then reports false, false and -1
					// instead of throwing.
					File certFile = certPath != null ? new File(certPath) : null;
					logger.info("[A1][ReadConfig] Arquivo existe: {} | Legível: {} | Tamanho: {} bytes",
							certFile != null && certFile.exists(),
							certFile != null && certFile.canRead(),
							certFile != null && certFile.exists() ? certFile.length() : -1L);

					// The stored password is Base64-decoded and read as UTF-8; the log prints only
					// its length.
					if (varWord != null && !varWord.isEmpty()) {
						byte[] varBytes = Base64Utils.base64Decode(varWord);
						String strCertPass = new String(varBytes, StandardCharsets.UTF_8);
						configAssinador.setCertificateFilePass(strCertPass.toCharArray());
						configAssinador.setSaveCertificateFilePass(true);
						// Diagnóstico: senha salva decodificada (mascarada)
						logger.info("[A1][ReadConfig] Senha salva encontrada: [PREENCHIDA, {} chars]", strCertPass.length());
					} else {
						// Diagnóstico: senha não configurada
						logger.info("[A1][ReadConfig] Senha salva: [NÃO CONFIGURADA — será solicitada ao usuário]");
					}
				}
				logger.info("[A1][ReadConfig] Certificado em arquivo: {}", configAssinador.isUseCertificateFile());
			}
			//Selecionar Certificado do Arquivo para assinatura
			String selecionarCertificadoArquivo = props.getProperty("user.certificate.file.choose");
			// Unlike the file status above, this flag is copied as parsed, so "false" actively
			// clears it.
			if (selecionarCertificadoArquivo != null && !selecionarCertificadoArquivo.isEmpty() && selecionarCertificadoArquivo.length() > 1) {
				boolean statusSelecionarCertificadoArquivo = Boolean.parseBoolean(selecionarCertificadoArquivo);
				configAssinador.setChooseFileCertificate(statusSelecionarCertificadoArquivo);
				logger.info("Opção de selecionar certificado em arquivo ao assinar:" + configAssinador.isChooseFileCertificate());
			}
			//LogOff Token
			String varLogOffToken = props.getProperty("user.logoff.token");
			if (varLogOffToken != null && !varLogOffToken.isEmpty() && varLogOffToken.length() > 1) {
				configAssinador.setLogOffToken(Boolean.parseBoolean(varLogOffToken));
				logger.info("LogOff Token: " + configAssinador.isLogOffToken());
			}
			//Habilita uso SerproID
			String varNeoIDon = props.getProperty("user.neoid.on");
			if (varNeoIDon != null && !varNeoIDon.isEmpty() && varNeoIDon.length() > 1) {
				configAssinador.setUseNeoId(Boolean.parseBoolean(varNeoIDon));
				logger.info("Somente SerproID: " + configAssinador.isUseNeoId());
			}
			//Habilita uso PBAD
			String varPBADon = props.getProperty("user.pbad.on");
			if (varPBADon != null && !varPBADon.isEmpty() && varPBADon.length() > 1) {
				configAssinador.setUsePBAD(Boolean.parseBoolean(varPBADon));
				logger.info("Priorizar PBAD: " + configAssinador.isUsePBAD());
			}
			//Token Selecionado
			String tokenSelecionado = props.getProperty("user.selected.token.status");
			if (tokenSelecionado != null && !tokenSelecionado.isEmpty() && tokenSelecionado.length() > 1) {
				boolean statusTokenSelecionado = Boolean.parseBoolean(tokenSelecionado);
				if (statusTokenSelecionado) {
					String varTokenName = props.getProperty("user.selected.token.name");
					// The selected token is set only when both the status is true and a name of
					// more than one character exists; otherwise the previous selection stays.
					if (varTokenName != null && !varTokenName.isEmpty() && varTokenName.length() > 1) {
						configAssinador.setTokenNameSelected(varTokenName);
						configAssinador.setSelectedToken(statusTokenSelecionado);
					}
				}
				logger.info("Token Selecionado:" + configAssinador.getTokenNameSelected());
			}
			//Servidor Multiusuário
			String varServerMultiUser = props.getProperty("server.multi.user.on");
			if (varServerMultiUser != null && !varServerMultiUser.isEmpty() && varServerMultiUser.length() > 1) {
				configAssinador.setServerMultiUser(Boolean.parseBoolean(varServerMultiUser));
				logger.info("Multi Usuário: " + configAssinador.isServerMultiUser());
			}
			// Aviso de expiração de certificado
			String varDateExpCertificate = props.getProperty("user.certificate.exp.show");
			// Expected format is dd-MM-yyyy; anything else throws ParseException and ends doConfig
			// through the ParseException handler.
			if (varDateExpCertificate != null && !varDateExpCertificate.isEmpty() && varDateExpCertificate.length() > 1) {
				Date dateFormated = new SimpleDateFormat("dd-MM-yyyy").parse(varDateExpCertificate);
				long millisDateDisableToNow;
				long daysDisabelToNow;
				millisDateDisableToNow = new Date().getTime() - dateFormated.getTime();
				// Whole days elapsed, truncated: 86,400,000 ms per day, so a date 35 days and 5
				// hours ago gives 35 and a future date gives a negative number.
				daysDisabelToNow = millisDateDisableToNow / (24 * 60 * 60 * 1000);
				// After 30 or more days the suppression expires: the key is removed, the file
				// rewritten at once, and the setting cleared so the warning shows again.
				if (daysDisabelToNow >= 30) {
					props.remove("user.certificate.exp.show");
					FileOutputStream fos = new FileOutputStream(arqConf);
					props.store(fos, "Configurações do usuário");
					fos.close();
					configAssinador.setCertificateDateExpNoShow(null);
				} else {
					configAssinador.setCertificateDateExpNoShow(dateFormated);
				}
				logger.info("Aviso Data expiração:" + dateFormated);
			}
			// Selo fixo
			loadBatchStampConfiguration(arqConf);
			//Layout do carimbo
			if (props.getProperty("user.pdf.stamp.config") != null) {
				// Short.valueOf throws NumberFormatException on a non-numeric value, which is not
				// caught in doConfig.
				configAssinador.setStampInfo(Short.valueOf(props.getProperty("user.pdf.stamp.config")));
			}
			// Aviso de nova versão
			String varDateNewVersionNoShow = props.getProperty("user.new.version.noshow");
			if (varDateNewVersionNoShow != null && !varDateNewVersionNoShow.isEmpty()
					&& varDateNewVersionNoShow.length() > 1) {
				// Same 30-day expiry as the certificate warning above, applied to the new-version
				// notice.
				Date dateFormated = new SimpleDateFormat("dd-MM-yyyy").parse(varDateNewVersionNoShow);
				long millisDateDisableToNow;
				long daysDisabelToNow;
				millisDateDisableToNow = new Date().getTime() - dateFormated.getTime();
				daysDisabelToNow = millisDateDisableToNow / (24 * 60 * 60 * 1000);
				if (daysDisabelToNow >= 30) {
					props.remove("user.new.version.noshow");
					FileOutputStream fos = new FileOutputStream(arqConf);
					props.store(fos, "Configurações do usuário");
					fos.close();
					configAssinador.setVersionOldNoShow(null);
				} else {
					configAssinador.setVersionOldNoShow(dateFormated);
				}
				logger.info("Aviso Nova Versão:" + dateFormated);
			}
			// Habilitar atualização automática do AppImage
			String autoUpdateAppImage = props.getProperty("user.appimage.auto.update");
			// Only a case-insensitive "true" enables it; absence or any other value leaves the
			// current setting.
			if ("true".equalsIgnoreCase(autoUpdateAppImage)) {
				configAssinador.setAutoUpdateAppImage(true);
				logger.info("Atualização automática do AppImage habilitada");
			}
			//LPA online
			String varLpaOnline = props.getProperty("user.lpa.online");
			if (varLpaOnline != null && !varLpaOnline.isEmpty() && varLpaOnline.length() > 1) {
				configAssinador.setLpaOnline(Boolean.parseBoolean(varLpaOnline));
			}
			// Only switches the repository on; it never sets the repository offline when the flag
			// is false.
			if (configAssinador.isLpaOnline()) {
				repoConfig.setOnlineLPA(true);
			}
			logger.info("LPA_Online: " + configAssinador.isLpaOnline());
			//Modo Debug
			String varDebugON = props.getProperty("user.debug.on");
			if (varDebugON != null && !varDebugON.isEmpty() && varDebugON.length() > 1) {
				configAssinador.setDebugOn(Boolean.parseBoolean(varDebugON));
				logger.info("Modo Debug: " + configAssinador.isDebugOn());
			}
			// Tamanho máximo do PDF
			String varTamanhoPDF = props.getProperty("user.pdf.size");
			// No minimum length here; a non-numeric value makes Integer.valueOf throw out of
			// doConfig.
			if (varTamanhoPDF != null && !varTamanhoPDF.isEmpty()) {
				configAssinador.setSizePDF(Integer.valueOf(varTamanhoPDF));
				logger.info("Tamanho máximo de PDF definido em: " + configAssinador.getSizePDF());
			}
			// Desabilitar Validação LCR
			String varLCROff = props.getProperty("user.lcr.off");
			if (varLCROff != null && !varLCROff.isEmpty() && varLCROff.length() > 1) {
				configAssinador.setLcrOff(Boolean.parseBoolean(varLCROff));
				logger.info("A validação de LCR está desligada?: " + configAssinador.isLcrOff());
			}
			// NTP Server - Caso seja informado via properties
			String varNTPLocal = props.getProperty("user.ntp.local");
			if (varNTPLocal != null && !varNTPLocal.isEmpty() && varNTPLocal.length() > 1) {
				configAssinador.setNtpServerLocal(varNTPLocal);
				logger.info("NTP Server Local configurado: " + configAssinador.getNtpServerLocal());
			}
			// Habilitar API SERPRO - Carimbo do Tempo
			String varIsApiSERPRO = props.getProperty("user.api.serpro");
            // A non-empty test config path enables the timestamp API even when user.api.serpro is
            // absent or false.
            boolean isTestConfigPresent = configAssinador.getTestConfigPath() != null && !configAssinador.getTestConfigPath().isEmpty();
			if((!(StringUtil.isBlank(varIsApiSERPRO)) && varIsApiSERPRO.equalsIgnoreCase("true")) || isTestConfigPresent) {
                // With the test path present this is true regardless of the property value.
                boolean isApiSERPRO = Boolean.parseBoolean(varIsApiSERPRO) || isTestConfigPresent;
                // May itself read the test JSON and set the API flag when stored credentials are
                // missing.
                String SerproCredentials = getApiSerproCredentials();
                TimeStampConfig.getInstance().setApiSERPRO(isApiSERPRO);
				// Without usable credentials the API is turned off and the property is set to
				// "false", which the final save persists.
				if (isApiSERPRO && !StringUtil.isBlank(SerproCredentials) && SerproCredentials.length() > 1) {
					TimeStampConfig.getInstance().setApiSERPRO(true);
					configureApiSERPRO(SerproCredentials);
				} else {
					props.setProperty("user.api.serpro", "false");
					TimeStampConfig.getInstance().setApiSERPRO(false);
				}			}
			logger.info("Usando a API de Carimbo do Tempo do SERPRO?: " + TimeStampConfig.getInstance().isApiSERPRO());
			// Mascarar CPF no selo do PDF
			configAssinador.setMaskCPF(Boolean.parseBoolean(props.getProperty("user.mask.cpf.key", "false")));
			logger.info("Mascarar CPF no selo do PDF?: " + configAssinador.isMaskCPF());
			// Verificar assinatura após assinar
			String varVerificarAposAssinar = props.getProperty("user.verify.after.sign");
			// No length check: an empty value is skipped, any other value is parsed, so "1"
			// becomes false.
			if (varVerificarAposAssinar != null && !varVerificarAposAssinar.isEmpty()) {
				configAssinador.setVerificarAssinaturaAposAssinar(Boolean.parseBoolean(varVerificarAposAssinar));
			}
			logger.info("Verificar assinatura após assinar?: " + configAssinador.isVerificarAssinaturaAposAssinar());

		// Carregar configurações de teste (automação de testes)
		String testConfigPath = configAssinador.getTestConfigPath();
		// Runs after every property step, so values from the JSON override them; they are only set
		// on the settings objects and are not copied into props, so the save below does not
		// persist them.
		if (testConfigPath != null && !testConfigPath.isEmpty() && new File(testConfigPath).exists()) {
			logger.info("Carregando configurações de teste a partir de: {}", new File(testConfigPath).getAbsolutePath());
			try (FileReader reader = new FileReader(testConfigPath)) {
				// Any error in this block, including a missing field that yields null, is logged
				// and skips the rest of the JSON, leaving earlier steps applied.
				JsonObject cfg = JsonParser.parseReader(reader).getAsJsonObject();
				if (cfg.has("certificadoA1")) {
					JsonObject a1 = cfg.getAsJsonObject("certificadoA1");
					// Both fields are required; with either missing the certificate is left as the
					// properties set it.
					if (a1.has("caminho") && a1.has("senha")) {
						String path = a1.get("caminho").getAsString();
						String pass = a1.get("senha").getAsString();
						configAssinador.setCertificateFilePath(path);
						configAssinador.setCertificateFilePass(pass.toCharArray());
						configAssinador.setUseCertificateFile(true);
						configAssinador.setSaveCertificateFilePass(true);
						logger.info("[TestConfig] Certificado A1 configurado: {}", path);
					}
				}
				if (cfg.has("carimboDeTempo")) {
					JsonObject ts = cfg.getAsJsonObject("carimboDeTempo");
					if (ts.has("wso2")) {
						JsonObject wso2 = ts.getAsJsonObject("wso2");
						// clientId and clientSecret are read without a presence check; a missing
						// one throws inside the get call and is caught by the handler below.
						String clientId = wso2.get("clientId").getAsString();
						String clientSecret = wso2.get("clientSecret").getAsString();
						
						if (wso2.has("tokenUrl")) {
							String tokenUrl = wso2.get("tokenUrl").getAsString();
							// Each URL is published both as two system properties and in
							// TimeStampConfigUtil so readers of either source see the same value.
							System.setProperty("api_auth_url", tokenUrl);
							System.setProperty("galdanor.signer.timestamp.token.url", tokenUrl);
							TimeStampConfigUtil.getInstance().setApiAuthUrl(tokenUrl);
						}
						if (wso2.has("stampUrl")) {
							String stampUrl = wso2.get("stampUrl").getAsString();
							System.setProperty("api_endpoint_url", stampUrl);
							System.setProperty("galdanor.signer.timestamp.stamp.url", stampUrl);
							TimeStampConfigUtil.getInstance().setApiEndpointUrl(stampUrl);
						}

						// Credentials are Base64 of "clientId:clientSecret"; UTF-8 is always
						// supported, so the catch keeps the raw text only in theory.
						String credentials = clientId + ":" + clientSecret;
						try {
							credentials = Base64Utils.base64Encode(credentials.getBytes("UTF-8"));
						} catch (UnsupportedEncodingException e) {
							logger.error("Erro ao codificar credenciais do teste: {}", e.getMessage());
						}
						configureApiSERPRO(credentials);
						TimeStampConfig.getInstance().setApiSERPRO(true);
						logger.info("[TestConfig] TSA WSO2 Configurado: clientId={}, authUrl={}, stampUrl={}", 
							clientId, System.getProperty("api_auth_url"), System.getProperty("api_endpoint_url"));
					}
				}
				// getAsBoolean on a non-boolean value throws and is handled like any other JSON
				// error.
				if (cfg.has("guiHeadless") && cfg.get("guiHeadless").getAsBoolean()) {
					Configuration.getInstance().setMSCAPI_ON(false);
					configAssinador.setMsCAPIOff(true);
					logger.info("[TestConfig] Modo GUI Headless ativado.");
				}
				// Tipo de certificado preferencial para automação de testes
				if (cfg.has("tipoCertificado")) {
					// Upper-cased so "a1" and "token" match; TOKEN disables both file-certificate
					// options, A1 enables file use, and other values are only stored.
					String tipo = cfg.get("tipoCertificado").getAsString().toUpperCase();
					configAssinador.setTestPreferredCertificateType(tipo);
					logger.info("[TestConfig] Tipo de certificado preferencial: {}", tipo);
					if ("TOKEN".equals(tipo)) {
						configAssinador.setUseCertificateFile(false);
						configAssinador.setChooseFileCertificate(false);
					} else if ("A1".equals(tipo)) {
						configAssinador.setUseCertificateFile(true);
					}
				}
				// Configuração do token para automação
				if (cfg.has("token")) {
					JsonObject token = cfg.getAsJsonObject("token");
					if (token.has("nome")) {
						String nomeToken = token.get("nome").getAsString();
						configAssinador.setTokenNameSelected(nomeToken);
						configAssinador.setSelectedToken(true);
						logger.info("[TestConfig] Token selecionado automaticamente: {}", nomeToken);
					}
					if (token.has("pin")) {
						// The PIN and certificate index are kept only in the settings object for
						// automated runs.
						configAssinador.setTestTokenPin(token.get("pin").getAsString().toCharArray());
						logger.info("[TestConfig] PIN do token configurado.");
					}
					if (token.has("indice")) {
						configAssinador.setTestTokenCertIndex(token.get("indice").getAsInt());
						logger.info("[TestConfig] Índice do certificado do token configurado: {}", configAssinador.getTestTokenCertIndex());
					}
				}
			} catch (Exception e) {
				logger.error("Erro ao carregar test-config.json: {}", e.getMessage());
			}
		}

		// Persists props including values normalised above, such as the LCR cache path and a
		// forced user.api.serpro=false.
		ConfigProperties.saveProps(props);
        } catch (FileNotFoundException e) {
            // Both IO handlers replace props with an empty set and rewrite the file as empty,
            // discarding the keys loaded so far.
            logger.info("Arquivo não encontrado: \n" + e.getMessage());
            createProps();
        } catch (IOException e) {
            logger.info("Erro de leitura do arquivo de propriedades: \n" + e.getMessage());
            createProps();
        } catch (ParseException e) {
			// The properties are kept as loaded, but nothing after the failed date step runs and
			// nothing is saved.
			logger.info("Erro de parser da data de expiração do certificado \n" + e.getMessage());
        }
    }
    /**
     * Configura o proxy a partir do arquivo de propriedades.
     */
    public static void configureProxy() {
        // Absent, blank or "none" in any case clears all four proxy fields and installs nothing.
        String tipoProxy = props.getProperty("user.proxy.type");
        if (tipoProxy == null || tipoProxy.trim().isEmpty() || "none".equalsIgnoreCase(tipoProxy)) {
            configAssinador.setProxyEndereco(null);
            configAssinador.setProxyPorta(null);
            configAssinador.setProxyUsuario(null);
            configAssinador.setProxySenha(null);
            return;
        }
        // Host, port and user default to empty strings, so setProxy can receive an empty user
        // rather than null.
        String host = props.getProperty("user.proxy.host", "");
        String port = props.getProperty("user.proxy.port", "");
        String usuario = props.getProperty("user.proxy.user", "");
        String senhaCodificada = props.getProperty("user.proxy.password");
        char[] senha = null;
        // The stored password is Base64-decoded as UTF-8; without it the password stays null.
        if (senhaCodificada != null && !senhaCodificada.isEmpty()) {
            byte[] varBytes = Base64Utils.base64Decode(senhaCodificada);
            senha = new String(varBytes, StandardCharsets.UTF_8).toCharArray();
        }
        // Only the exact lowercase values http and socks are acted on; any other type leaves the
        // proxy fields unchanged. In both branches the fields are stored first and applied only
        // when host and port are non-empty.
        if ("http".equals(tipoProxy)) {
            configAssinador.setProxyEndereco(host);
            configAssinador.setProxyPorta(port);
            configAssinador.setProxyUsuario(usuario);
            configAssinador.setProxySenha(senha);
            if (host != null && !host.isEmpty() && port != null && !port.isEmpty()) {
                logger.info("Configurando proxy HTTP: " + host + ":" + port);
                setProxy();
            }
        } else if ("socks".equals(tipoProxy)) {
            configAssinador.setProxyEndereco(host);
            configAssinador.setProxyPorta(port);
            configAssinador.setProxyUsuario(usuario);
            configAssinador.setProxySenha(senha);
            if (host != null && !host.isEmpty() && port != null && !port.isEmpty()) {
                logger.info("Configuração SOCKS ativada: host=" + host + ", porta=" + port);
                setSocksProxy();
            }
        }
    }

	/**
	 * Rechecks the type and host because it reads the settings object rather than its caller's
	 * locals; failures are only logged.
	 */
	private static void setSocksProxy() {
		try {
			String tipoProxy = props.getProperty("user.proxy.type");
			if ("socks".equals(tipoProxy) && configAssinador.getProxyEndereco() != null && !configAssinador.getProxyEndereco().isEmpty()) {
				System.setProperty("socksProxyHost", configAssinador.getProxyEndereco());
				if (configAssinador.getProxyPorta() != null && !configAssinador.getProxyPorta().isEmpty()) {
					System.setProperty("socksProxyPort", configAssinador.getProxyPorta());
				}
				// The default Authenticator is replaced JVM-wide, and only when a non-empty user
				// and a non-null password exist.
				if (configAssinador.getProxyUsuario() != null && !configAssinador.getProxyUsuario().isEmpty() && configAssinador.getProxySenha() != null) {
					Authenticator.setDefault(new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(configAssinador.getProxyUsuario(), configAssinador.getProxySenha());
						}
					});
				}
				logger.info("SOCKS Proxy configurado: " + configAssinador.getProxyEndereco() + ":" + configAssinador.getProxyPorta());
			}
        } catch (Exception e) {
            logger.error("Erro ao setar configurações de SOCKS Proxy: " + e.getMessage());
        }
    }

    /**
     * Limpa as propriedades de proxy definidas no sistema.
     */
    public static void clearProxyEnvVars() {
        // Propriedades de autenticação
        System.clearProperty("http.proxyUser");
        // Clears the HTTP, HTTPS and signer-specific proxy properties; the SOCKS properties and
        // any installed default Authenticator are left as they are.
        System.clearProperty("http.proxyPassword");
        System.clearProperty("https.proxyUser");
        System.clearProperty("https.proxyPassword");
        System.clearProperty("signer.proxy.user");
        System.clearProperty("signer.proxy.password");

        // Propriedades de host/port (HTTP/HTTPS)
        System.clearProperty("http.proxyHost");
        System.clearProperty("https.proxyHost");
        System.clearProperty("signer.proxy.host");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyPort");
        System.clearProperty("signer.proxy.port");
    }

    /**
     * Installs a JVM-wide Authenticator and copies user, password, host and port into the standard
     * http and https proxy properties and matching signer.proxy ones.
     */
    private static void setProxy() {
        try {
            final String usuario = configAssinador.getProxyUsuario();
            final char[] senha = configAssinador.getProxySenha();
            logger.info("Proxy HTTP - Usuário: " + usuario + ", Senha: " + (senha != null ? "[PREENCHIDA]" : "[VAZIA]"));
            // Requires a non-null user and password; since configureProxy passes an empty string
            // for a missing user, a password alone is enough to set these properties.
            if (usuario != null && senha != null) {
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, senha);
                    }
                });
                System.setProperty("http.proxyUser", usuario);
                System.setProperty("http.proxyPassword", String.copyValueOf(senha));
                System.setProperty("https.proxyUser", usuario);
                System.setProperty("https.proxyPassword", String.copyValueOf(senha));
                // Propriedades customizadas do Signer
                System.setProperty("signer.proxy.user", usuario);
                System.setProperty("signer.proxy.password", String.copyValueOf(senha));
            }
            // Host and port are checked independently, so one can be set without the other.
            if (configAssinador.getProxyEndereco() != null) {
                System.setProperty("http.proxyHost", configAssinador.getProxyEndereco());
                System.setProperty("https.proxyHost", configAssinador.getProxyEndereco());
                System.setProperty("signer.proxy.host", configAssinador.getProxyEndereco());
                logger.info("Configurado Proxy na URL:" + configAssinador.getProxyEndereco());
            }
            if (configAssinador.getProxyPorta() != null) {
                System.setProperty("http.proxyPort", configAssinador.getProxyPorta());
                System.setProperty("https.proxyPort", configAssinador.getProxyPorta());
                System.setProperty("signer.proxy.port", configAssinador.getProxyPorta());
                logger.info("Configurado Proxy na Porta:" + configAssinador.getProxyPorta());
            }
        } catch (Exception e) {
            logger.error("Erro ao setar configurações de proxy: " + e.getMessage());
            logger.error("URL:" + configAssinador.getProxyEndereco() + "Porta:" + configAssinador.getProxyPorta() + "User:" + configAssinador.getProxyUsuario());
            // Diagnostic only: requests a fixed external URL with 3-second timeouts, and on HTTP
            // 407 logs the Proxy-Authenticate header to show which scheme the proxy expects.
            try {
                URL url = new URL("http://www.google.com");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                int code = conn.getResponseCode();
                if (code == 407) {
                    String proxyAuth = conn.getHeaderField("Proxy-Authenticate");
                    logger.error("Proxy-Authenticate header: " + proxyAuth);
                }
            } catch (Exception ex2) {
                logger.error("Erro extra ao tentar identificar tipo de autenticação do proxy: " + ex2.getMessage());
            }
            String msg = "Erro ao setar configurações de proxy! \n Verifique isso na opção: Configurações \n Ou entre em contato com a área técnica ! \n Se essa configuração é necessária,  o aplicativo não poderá gerar assinaturas!";
            // Shown after the diagnostics, whatever their outcome.
            SignerDialog.showMessageDialog(null, msg);
        }
    }

    /**
     * Empties the driver map through its iterator and then adds one entry, "DriverLocal", pointing
     * at the given path.
     */
    private static void loadDriver(String parmDriverPath) {
        Configuration driversConfig = Configuration.getInstance();
        Iterator<Map.Entry<String, String>> it = driversConfig.getDrivers().entrySet().iterator();
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
        driversConfig.addDriver("DriverLocal", parmDriverPath);
        logger.info("Drivers Carregados" + driversConfig.getDrivers());
    }

	/**
	 * Codifica usando a API Rest SERPRO Carimbo do Tempo - Base64 encode no formato
	 * ConsumerKey:ConsumerSecret
	 */
    public static String getApiSerproCredentials() {
        // Returns Base64 of "key:secret", or null when either part is blank or one character long;
        // e.g. key "ab" and secret "cd" encode "ab:cd".
        String varConsumerKey;
        String secret;
        String varCredentials = null;
        varConsumerKey = props.getProperty("user.timestamp.api.consumerKey");
        // The key comes from props and the secret from ConfiguracoesVolateis, not from the file.
        secret = ConfiguracoesVolateis.getConsumerSecret();

        // The JSON fallback runs when either part is missing; it replaces both parts, publishes
        // the token and stamp URLs, and turns the timestamp API on as a side effect.
        if (StringUtil.isBlank(varConsumerKey) || StringUtil.isBlank(secret)) {
            try {
                String testConfigPath = SerproSignerConfigurations.getInstance().getTestConfigPath();
                if (testConfigPath != null && !testConfigPath.isEmpty()) {
                    File f = new File(testConfigPath);
                    if (f.exists()) {
                        FileReader reader = new FileReader(f);
                        JsonObject cfg = JsonParser.parseReader(reader).getAsJsonObject();
                        JsonObject wso2 = cfg.getAsJsonObject("carimboDeTempo").getAsJsonObject("wso2");
                        varConsumerKey = wso2.get("clientId").getAsString();
                        secret = wso2.get("clientSecret").getAsString();
                        
                        if (wso2.has("tokenUrl")) {
                            String tokenUrl = wso2.get("tokenUrl").getAsString();
                            System.setProperty("api_auth_url", tokenUrl);
                            System.setProperty("galdanor.signer.timestamp.token.url", tokenUrl);
                            TimeStampConfigUtil.getInstance().setApiAuthUrl(tokenUrl);
                        }
                        if (wso2.has("stampUrl")) {
                            String stampUrl = wso2.get("stampUrl").getAsString();
                            System.setProperty("api_endpoint_url", stampUrl);
                            System.setProperty("galdanor.signer.timestamp.stamp.url", stampUrl);
                            TimeStampConfigUtil.getInstance().setApiEndpointUrl(stampUrl);
                        }
                        
                        TimeStampConfig.getInstance().setApiSERPRO(true);
                    }
                }
            } catch (Exception e) {}
        }

        // Checked after the fallback, so credentials from the test JSON pass through the same
        // length rule.
        if (!(StringUtil.isBlank(varConsumerKey) || varConsumerKey.length() <= 1) && !(StringUtil.isBlank(secret) || secret.length() <= 1)) {
            // basic Base64 encode
            varCredentials = varConsumerKey + ":" + secret;
            try {
                byte[] inputBytes = varCredentials.getBytes("UTF-8");
                String encodedString = Base64Utils.base64Encode(inputBytes);
                varCredentials = encodedString;
            } catch (UnsupportedEncodingException e) {
                logger.error("Erro ao codificar credenciais: " + e.getMessage());
            }
        }
        // Null tells doConfig to switch the API off and store user.api.serpro=false.
        return varCredentials;
    }

    /**
     * Stores the already encoded credentials; it does not encode or check them.
     */
    private static void configureApiSERPRO(String varCredentials) {
        TimeStampConfig.getInstance().setClientCredentials(varCredentials);
        logger.info("Configurada credencial da API Carimbo do Tempo SERPRO ");
    }

	/**
	 * Cria os arquivos de propriedades do usuário
	 */
	private static void createProps() {
		// The FileOutputStream truncates any existing file at the configured path; if opening it
		// fails, props keeps its previous value and the error is only logged.
		try {
			OutputStream output = new FileOutputStream(
					SerproSignerConfigurations.getFullPathFolderAssinador().toString());
			// The new empty set becomes the shared props, so later lookups in the same run return
			// null for every key.
			props = new Properties();
			props.store(output, "Configurações do usuário");
			output.close();
			logger.info("Criado Arquivo de configurações");
		} catch (Exception e) {
			logger.warn("Erro ao criar arquivo de configurações: " + e.getMessage());
		}
	}

	/**
	 * Replaces the shared object used by configureProxy, getApiSerproCredentials and the next
	 * doConfig steps; doConfig itself overwrites it on its next call.
	 */
	public static void setProps(Properties p) {
		props = p;
	}
}
