/*
 * Desktop entry point that reads command-line flags, prepares JVM properties, configuration and
 * themes, then starts the local signing servers and either the tools window or a tray-only
 * background mode. Two flags instead run a one-shot AppImage update task and end the process.
 * Startup runs in a fixed order: environment properties, configuration, log level, loading screen,
 * theme folder and default theme, second server pair, first server pair with the UI, certificates,
 * version check, then hiding the loading screen. A port clash leads to an HTTP shutdown request to
 * the process holding that port, followed by one retry. Themes are fetched from a remote theme
 * server into a per-user folder and cached as paths in the configuration's theme map, keyed by
 * theme name prefix; the loading screen reads that map.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.config.PortConfiguration;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.utils.InfoUtil;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.galdanor.signer.serpro.desktop.utils.WSConnection;
import org.galdanor.signer.serpro.desktop.web.SignerServer;
import org.galdanor.signer.serpro.desktop.web.SignerServerNew;
import org.galdanor.signer.serpro.desktop.web.SignerServerSSL;
import org.galdanor.signer.serpro.desktop.web.SignerServerSSLNew;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private static final Logger logger = LoggerFactory.getLogger(Main.class);
    
    /**
     * Source of every localized log and dialog text in this class, looked up by key with the
     * values to insert.
     */
    private static final MessagesBundle assinadorMessagesBundle = new MessagesBundle();

    /**
     * Created eagerly. showLoadingScreen recreates it only if it has become null, and runs this
     * same instance on a new thread on each call.
     */
    private static LoadingScreen loadingScreen = new LoadingScreen();

    /**
     * Shared configuration singleton holding the theme map, the default theme, and the debug,
     * background and multi-user flags read throughout startup.
     */
    private static SerproSignerConfigurations configAssinador = SerproSignerConfigurations.getInstance();

    /**
     * Used as the dialog title when a server restart fails and as the name given to the version
     * check.
     */
    public static final String APP_NAME = "Assinador Serpro";

    /**
     * Shared by both server checks. Whichever check first succeeds in shutting down an old
     * instance clears it, so that check retries once and any later port clash in either check ends
     * the process without a retry.
     */
    private static boolean tryAgainStart = true; //necessário para tentar rodar o assinador apenas uma vez

    /**
     * Set only by the -m flag. It is read later on the Swing event thread, after the tools window
     * has been shown, to iconify it.
     */
    private static boolean startMinimized = false;
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        // Processa argumentos
        for (int i = 0; i < args.length; i++) {
            // Flags are matched case-insensitively and unknown arguments are ignored. A trailing
            // -test-config with no path after it matches no branch and is skipped.
            String arg = args[i];

            // Argumento de inicialização minimizada
            if (arg.equalsIgnoreCase("-m")) {
                startMinimized = true;
            }
            // Argumento -bg forçado via linha de comando
            else if (arg.equalsIgnoreCase("-bg")) {
                SerproSignerConfigurations.getInstance().setBackgroundMode(true);
            }
            // Argumento para uso de configuração de teste
            else if (arg.equalsIgnoreCase("-test-config") && i + 1 < args.length) {
                SerproSignerConfigurations.getInstance().setTestConfigPath(args[i + 1]);
                // Consumes the path so it is not examined as a flag on the next iteration.
                i++; // Pula o próximo argumento (caminho da configuração)
            }
            // Verificar atualizações do AppImage
            else if (arg.equalsIgnoreCase("--check-updates")) {
                // Flags that come before this one have already been applied. The handler always
                // ends the process, so later arguments and the GUI startup are never reached.
                handleCheckUpdates();
                return; // Não inicia a GUI
            }
            // Executar atualização do AppImage
            else if (arg.equalsIgnoreCase("--perform-update")) {
                handlePerformUpdate();
                return; // Não inicia a GUI
            }
        }

        // Desabilita algoritmos MD5 na validação de assinaturas XML
        System.setProperty("jdk.xml.dsig.secureValidationPolicy",
                "disallowAlg http://www.w3.org/2001/04/xmldsig-more#rsa-md5," +
                 "disallowAlg http://www.w3.org/2001/04/xmldsig-more#hmac-md5," +
                 "disallowAlg http://www.w3.org/2001/04/xmldsig-more#md5");

        // Registered before any signature work, so that the detached signature checks on theme
        // stamp images can find this provider.
        Security.addProvider(new BouncyCastleProvider());
        
        // Log de informações do sistema e ambiente de execução
        InfoUtil.logSystemInfo();
        
        // Log do ambiente de execução (hom/pro)
        String ambiente = SerproSignerConfigurations.envName;
        // Only the homologation value sets an extra system property for other components to read.
        // An unrecognized value is logged as a warning and startup carries on with neither branch
        // applied.
        if ("hom".equalsIgnoreCase(ambiente)) {
            System.setProperty("org.galdanor.signer.env", "hom");
            logger.warn("========================================");
            logger.warn("AMBIENTE DE HOMOLOGAÇÃO ATIVO");
            logger.warn("Certificados de TESTE ICP-Brasil serão aceitos");
            logger.warn("========================================");
        } else if ("pro".equalsIgnoreCase(ambiente)) {
            logger.info("========================================");
            logger.info("AMBIENTE DE PRODUÇÃO ATIVO");
            logger.info("Apenas certificados ICP-Brasil VÁLIDOS serão aceitos");
            logger.info("========================================");
        } else {
            logger.warn("Ambiente não identificado: {}", ambiente);
        }

        // Any exception escaping the steps below is logged and ends the process with status 0.
        try {
            // Runs before the configuration is read, and fills in only the properties that the
            // launch command did not set.
            ConfigEnvironment();
            ReadConfig.doConfig();
            
            // Configura o nível de log com base no modo debug
            if (configAssinador.isDebugOn()) {
                // Applied after doConfig because the debug flag comes from the configuration just
                // read; it changes the level of the log4j root logger.
                LogManager.getRootLogger().setLevel(Level.DEBUG);
            } else {
                LogManager.getRootLogger().setLevel(Level.INFO);
            }
            
            // With an empty prefix no theme is fetched for the loading screen, and in background
            // mode no tray notification is shown.
            showLoadingScreen("");
            
            // Must come before the default-theme load, which downloads files into this folder.
            createThemeFolderIfDontExists();

            loadAndSetDefaultThemeIfExists();
            
            // The second server pair is started here, before startApp starts the first pair. The
            // result becomes startApp's only argument.
            boolean wasRunning = verifyIsRunningNew();
            startApp(wasRunning);
            
            //configuracao de certificados para o servidor SSL
            SignerServerSSL.configureCertificates();
            
            // Verifica atualizações apenas quando não é Linux
            boolean isLinux = System.getProperty("os.name", "").toLowerCase().contains("linux");
            // A missing os.name property reads as an empty string, which counts as not Linux, so
            // the check still runs.
            if (!isLinux) {
                AppVersion.verifyNewVersion(APP_NAME);
            }
            
            hideLoadingScreen();
            
        } catch (Exception e) {
            logger.error(assinadorMessagesBundle.getString("error.main.start", e.getMessage()));
            // Exit status is 0 even though startup failed.
            System.exit(0);
        }
    }

    /**
     * Values supplied with -D on the command line take precedence over these defaults because each
     * one is only set when absent.
     */
    private static void ConfigEnvironment() {
        // Configura propriedades de ambiente apenas se não estiverem definidas
        ConfigEnvironmentIfNotSet("java.net.preferIPv4Stack", "true");
        ConfigEnvironmentIfNotSet("java.net.preferIPv6Addresses", "false");
        ConfigEnvironmentIfNotSet("java.net.useSystemProxies", "true");
        
        // Configurações de encoding para evitar problemas com caracteres especiais
        ConfigEnvironmentIfNotSet("file.encoding", "UTF-8");
        
        // Configura timezone
        ConfigEnvironmentIfNotSet("user.timezone", "GMT-3");
        
        logger.info("Configurações de ambiente Java concluídas.");
    }

    /**
     * Configura uma propriedade de ambiente apenas se ela ainda não estiver
     * definida pelo usuário. Isso respeita configurações personalizadas do
     * usuário.
     *
     * @param property Nome da propriedade
     * @param value Valor padrão a ser usado se não estiver definida
     */
    private static void ConfigEnvironmentIfNotSet(String property, String value) {
        // Only a null value counts as unset. A property the user set to an empty string keeps that
        // empty value.
        if (System.getProperty(property) == null) {
            logger.info("Configurando ambiente Java: " + property + " = " + value);
            System.setProperty(property, value);
        } else {
            logger.info("Ambiente Java já configurado: " + property + " = " + System.getProperty(property));
        }
    }

    private static void createThemeFolderIfDontExists() {
        try {
            // With NOFOLLOW_LINKS, a symbolic link at this path counts as existing, so no
            // directory is created in its place.
            if (!Files.exists(SerproSignerConfigurations.FULL_PATH_FOLDER_THEME, LinkOption.NOFOLLOW_LINKS)) {
                // createDirectory makes only the last path element. A missing parent folder raises
                // an exception, which is logged, and startup continues.
                Files.createDirectory(SerproSignerConfigurations.FULL_PATH_FOLDER_THEME);
                logger.info("Diretório de temas criado.");
            }
        } catch (Exception e) {
            logger.error(assinadorMessagesBundle.getString("error.theme.dir.creation", e.getMessage()));
        }
    }

    /**
     * Re-downloads every theme that has a subfolder in the theme directory. If the folder does not
     * exist, listFiles returns null and the resulting exception is caught and logged.
     */
    private static void refreshExistingThemes() {
        try {
            File themeFolder = new File(SerproSignerConfigurations.FULL_PATH_FOLDER_THEME.toUri());
            for (int j = 0; j < themeFolder.listFiles().length; j++) {
                File file = themeFolder.listFiles()[j];
                if (Files.isDirectory(file.toPath())) {
                    logger.info("Atualizando o tema {}",file.getName());
                    getTheme(file.getName());
                }
            }
        } catch (Exception e) {
            logger.error(assinadorMessagesBundle.getString("warn.theme.get", e.getMessage()));
        }
    }

    /**
     * The default theme's name is the first line of the default-theme file after trimming, and a
     * blank first line means no default. That theme is re-downloaded as a default, so a missing
     * remote copy still lets its local files load. It only becomes the configured default when its
     * stamp image path is in the theme map and the stamp's detached signature passes
     * validateThemeSignature.
     */
    private static void loadAndSetDefaultThemeIfExists() {
        try {

            String defaultTheme = null;

            if (Files.exists(SerproSignerConfigurations.FULL_PATH_DEFAULT_THEME_FILE, LinkOption.NOFOLLOW_LINKS)) {
                List<String> allLines = Files.readAllLines(SerproSignerConfigurations.FULL_PATH_DEFAULT_THEME_FILE, StandardCharsets.UTF_8);
                if (!allLines.isEmpty() && !allLines.get(0).trim().isEmpty()) {
                    defaultTheme = allLines.get(0).trim();
                    logger.debug("Configuração de tema padrão encontrada: {}", defaultTheme);
                    // Tentar baixar o tema novamente quando o aplicativo é iniciado
                    getTheme(defaultTheme, true);
                    
                    // Validar a assinatura antes de definir o tema padrão
                    String stampContent = configAssinador.getTheme().get(defaultTheme + ".image.stamp");
                    if (stampContent != null && validateThemeSignature(stampContent)) {
                        configAssinador.setDefaultTheme(defaultTheme);
                    }
                }
            }

            // Reports according to whether the theme map has any entries at all, not according to
            // whether setDefaultTheme was called.
            if (!configAssinador.getTheme().isEmpty()) {
                logger.info("Configuração de tema padrão definida: {}", defaultTheme);
            } else {
                logger.info("Configuração de tema padrão não foi definida");
            }

        } catch (FileNotFoundException e1) {
            // Comes before the IOException handler because FileNotFoundException is a subclass of
            // it.
            logger.error(assinadorMessagesBundle.getString("error.theme.filenotfound", e1.getMessage()));
        } catch (IOException e1) {
            logger.error(assinadorMessagesBundle.getString("error.theme.io", e1.getMessage()));
        } catch (Exception e) {
            logger.error(assinadorMessagesBundle.getString("error.theme.default.load.and.set", e.getMessage()));
        }
    }

    /**
     * Opens a secure WebSocket to the first server on the loopback address, then one to the second
     * server host. Each attempt has its own try, so a failure on the first still lets the second
     * run.
     */
    public void sendMessage() {
        try {
        	logger.info(assinadorMessagesBundle.getString("info.wss.open"));
            WSConnection ws = new WSConnection();
            String server = "127.0.0.1";
            String wsUrl = "wss://" + server + ":" + SignerServerSSL.DEFAULT_PORT_WSS_SERVER + "/signer/";
            ws.connect(ws.getOpenToolsEndpoint(), wsUrl);
        } catch (Exception e) {
        	logger.error(assinadorMessagesBundle.getString("error.wss.conect", e.getMessage()));
        }

        try {
            logger.info(assinadorMessagesBundle.getString("info.wss.open.new"));
                WSConnection ws = new WSConnection();
                String serverNew = "local-signer.example";
                String wsUrlNew = "wss://" + serverNew + ":" + SignerServerSSLNew.DEFAULT_PORT_WSS_SERVER + "/signer/";
                ws.connect(ws.getOpenToolsEndpoint(), wsUrlNew);

        } catch (Exception e) {
            logger.error(assinadorMessagesBundle.getString("error.wss.conect.new", e.getMessage()));
        }
    }

    /**
     * In background mode no window is shown, and a tray message appears only for a non-empty
     * prefix. Otherwise prefix must be non-null, because isEmpty is called on it. A theme is
     * fetched only when the map has neither a load image nor a no_custom marker for that prefix,
     * so a prefix that has loaded or has been marked is not fetched again.
     */
    public static void showLoadingScreen(String prefix) {
        // Se estiver em modo background, não exibe tela de loading
        if (SerproSignerConfigurations.getInstance().isBackgroundMode()) {
            // Exibe notificação do sistema apenas quando há um prefixo informado
            if (prefix != null && !prefix.isEmpty()) {
                try {
                    // Throws if the tray has no icon or is unsupported; that exception is caught
                    // and logged at debug level only.
                    SystemTray.getSystemTray().getTrayIcons()[0].displayMessage(
                            "Assinador Serpro",
                            "Processando nova requisição...",
                            TrayIcon.MessageType.INFO
                    );
                } catch (Exception e) {
                    // Ignora se não conseguir exibir a notificação
                    logger.debug("Não foi possível exibir notificação do SO: " + e.getMessage());
                }
            }
            return;
        }

        if (configAssinador.getTheme() != null
                && !prefix.isEmpty()
                && !configAssinador.getTheme().containsKey(prefix + ".load.image")
                && !configAssinador.getTheme().containsKey(prefix + ".no_custom")) {
            getTheme(prefix);
        }

        if (loadingScreen == null) {
            loadingScreen = new LoadingScreen();
        }        
        Thread trLoading = new Thread(loadingScreen);
        // Set after the thread is created but before start, so the loading screen's run sees this
        // prefix.
        loadingScreen.setPrefix(prefix);
        trLoading.start();
    }

    /**
     * Safe to call at any time: it does nothing when no loading screen exists.
     */
    public static void hideLoadingScreen() {
        if (loadingScreen != null) {
            loadingScreen.hideLoadingScreen();
        }
        
    }

    
    /**
     * Downloads theme/imageName from the theme server into the theme's folder, replacing any
     * existing file. A name that escapes the folder makes resolveInside throw an IOException,
     * which is logged here as a warning like any download failure.
     */
    private static void verifyImages(String imageName, String home,String theme){
    	try {
    		Path target = resolveInside(home, imageName);
    		try (InputStream input = new URL("https://theme-cdn.example/" +
                    theme + "/" + imageName).openStream()){
    		
    			Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
    		
    		}
    	} catch (IOException e) {
    		logger.warn(assinadorMessagesBundle.getString("warn.theme.get", e.getMessage()));
        }
    	
    }

    /**
     * Normalizes both paths and rejects a name that resolves to the base itself or to anything
     * outside it. Example with base /h/theme: the name ../x resolves to /h/x and is rejected, an
     * empty name or . is rejected, and a/../b.png resolves to /h/theme/b.png and is accepted. An
     * absolute name resolves to itself and is rejected unless it lies under the base. The returned
     * path is base joined with name without normalization.
     */
    private static Path resolveInside(String base, String name) throws IOException {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path resolved = basePath.resolve(name).normalize();
        if (resolved.equals(basePath) || !resolved.startsWith(basePath)) {
            throw new IOException("Caminho fora do diretório de temas: " + name);
        }
        return Paths.get(base, name);
    }
    
    /**
     * Fetches a theme as a non-default one, so a missing remote properties file ends the fetch
     * before any local copy is read.
     */
    public static void getTheme(String theme) {
        getTheme(theme, false);
    }

    /**
     * Downloads theme.properties into home/theme/<paramTheme>, then reads the local copy and, for
     * each image key present, stores that image's path in the theme map under a key prefixed with
     * the theme name and downloads the image. When the remote file is missing, a default theme
     * still falls back to its earlier local copy, while a non-default theme stops.
     */
    public static void getTheme(String paramTheme, Boolean paramIsDefault) {

        String home = Paths.get(SerproSignerConfigurations.getPathHomeUser(),
                SerproSignerConfigurations.getFolderAssinador(), "theme").toString();

        File themes = new File(home);
        if (!themes.exists()) {
            themes.mkdirs();
        }

        String actual = Paths.get(home).toString();

        // If the theme folder could not be created, nothing is fetched and the theme map is left
        // unchanged.
        if (new File(actual).isDirectory()) {
            try {
                // A theme name such as ../x is rejected here. The outer catch then records a
                // no_custom marker for it.
                home = resolveInside(home, paramTheme).toString();
                actual = home;
                String themePropertiesPath = paramTheme + "/theme.properties";

                // HTTP 404 from this stream surfaces as FileNotFoundException, which is the case
                // handled by the default flag below.
                try (InputStream input = new URL("https://theme-cdn.example/" +
                        themePropertiesPath).openStream()) {

                    themes = new File(home);
                    if (!themes.exists()) {
                        themes.mkdirs();
                    }

                    Files.copy(input,
                            Paths.get(actual, "theme.properties"),
                            StandardCopyOption.REPLACE_EXISTING);

                    input.close();
                }
                catch (SSLHandshakeException ssle){
                	// A TLS failure is only logged. The code continues with whatever
                	// theme.properties is already stored locally.
                	logger.warn(assinadorMessagesBundle.getString("warn.theme.get", ssle.getMessage()));
				}
                catch (FileNotFoundException e) {
                    // Paths differ here: a non-default theme returns without touching the map,
                    // while a default theme falls through to its locally stored properties.
                    if (!paramIsDefault) {
                        return;
                    }
                } catch (Exception e) {
                    logger.warn(assinadorMessagesBundle.getString("warn.theme.get", e.getMessage()));
                }

                // This is either the file just downloaded or one saved by an earlier run,
                // depending on how the download went.
                File themeF = new File(Paths.get(actual, "theme.properties").toString());
                Properties themeProps = new Properties();

                if (themeF.exists()) {
                    try {
                        FileInputStream fis = new FileInputStream(themeF);
                        themeProps.load(fis);
                        Map<String, String> hashTheme = configAssinador.getTheme();

                        // The map path is stored before its image is downloaded, so a failed image
                        // download still leaves the path entry in place. The properties keys map
                        // onto different map keys. For example, theme abc with stamp.image=s.png
                        // yields abc.image.stamp mapped to the full path of <home>/abc/s.png.
                        if (themeProps.getProperty("load.image") != null) {
                            hashTheme.put(paramTheme + ".load.image", resolveInside(home, themeProps.getProperty("load.image")).toString());
                            verifyImages(themeProps.getProperty("load.image"),home,paramTheme);
                        }
                        
                        if (themeProps.getProperty("pin.image") != null) {
                            hashTheme.put(paramTheme + ".pin.image", resolveInside(home, themeProps.getProperty("pin.image")).toString());
                            verifyImages(themeProps.getProperty("pin.image"), home,paramTheme);
                        }
                        
                        // Stamp images are also downloaded together with a .p7s detached
                        // signature, which validateThemeSignature reads later from the same path
                        // plus .p7s.
                        if (themeProps.getProperty("stamp.image") != null) {
                            hashTheme.put(paramTheme + ".image.stamp", resolveInside(home, themeProps.getProperty("stamp.image")).toString());
                            verifyImages(themeProps.getProperty("stamp.image"), home,paramTheme);
                            verifyImages(themeProps.getProperty("stamp.image")+".p7s", home,paramTheme);
                        }
                        
                        if (themeProps.getProperty("stamp.image.extra") != null) {
                        	hashTheme.put(paramTheme + ".image.stamp.extra", resolveInside(home, themeProps.getProperty("stamp.image.extra")).toString());
                        	verifyImages(themeProps.getProperty("stamp.image.extra"), home,paramTheme);
                            verifyImages(themeProps.getProperty("stamp.image.extra")+".p7s", home,paramTheme);
                        }
                        
                        if (themeProps.getProperty("tools.image") != null) {
                            hashTheme.put(paramTheme + ".tools.image", resolveInside(home, themeProps.getProperty("tools.image")).toString());
                            verifyImages(themeProps.getProperty("tools.image"), home,paramTheme);
                        }
                        
                        fis.close();

                    } catch (IOException e) {
                        logger.warn(assinadorMessagesBundle.getString("warn.theme.file", e.getMessage()));
                    }
                }

            } catch (Exception e) {
                logger.warn(assinadorMessagesBundle.getString("warn.theme.get", e.getMessage()));
                // The key is stored with a null value; only its presence matters, since
                // showLoadingScreen checks it with containsKey to avoid fetching again.
                configAssinador.getTheme().put(paramTheme + ".no_custom", null);
            }

        }
    }

    /**
     * Reads the image at stampContent and its detached signature at stampContent plus .p7s, for
     * example s.png and s.png.p7s. It returns true only if the checker finds at least one signer,
     * no signature is invalid, and the last certificate of every signer's chain is a trusted root
     * according to CAManager. A missing signature file or a runtime exception during the check
     * yields false.
     */
    public static boolean validateThemeSignature(String stampContent) {
        byte[] signature = FileUtil.readContent(stampContent+".p7s");
        if (signature == null) {
            logger.error(assinadorMessagesBundle.getString("error.theme.signature"));
            return false;
        } 
        // a assinatura deve conferir com a imagem e ser de um certificado que chega a uma raiz confiável
        try {
            List<SignatureInformations> infos = new CAdESChecker().checkDetachedSignature(FileUtil.readContent(stampContent), signature);
            if (infos.isEmpty() || infos.stream().anyMatch(info -> info.isInvalidSignature()
                    || !CAManager.getInstance().isTrustedRoot(info.getChain().getLast()))) {
                logger.error(assinadorMessagesBundle.getString("error.theme.signature.invalid", stampContent));
                return false;
            }
        } catch (RuntimeException e) {
            logger.error(assinadorMessagesBundle.getString("error.theme.signature.invalid", e.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * The look and feel is set before any window is built, and a failure there is only logged.
     * Servers are started before the UI. Any exception after that shows an error dialog and ends
     * the process with status 1, using the standard option pane in background mode.
     */
    private static void startApp(boolean showTools) {
        try {
            logger.info(assinadorMessagesBundle.getString("info.main.start"));
            
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
                logger.error(assinadorMessagesBundle.getString("error.main.layout", e.getMessage()));
            }

            // Verifique se o servidor está em execução
            verifyIsRunning();

            // Se estiver no modo plugin (background), não inicia a GUI
            if (SerproSignerConfigurations.getInstance().isBackgroundMode()) {
                logger.info("Iniciando em modo background. Ocultando interface principal.");

                // Exibir uma notificação do sistema para indicar que o sistema foi carregado
                try {
                    SystemTray.getSystemTray().getTrayIcons()[0].displayMessage(
                            "Assinador Serpro",
                            "Sistema carregado. Versão: " + AppVersion.VERSION,
                            TrayIcon.MessageType.INFO
                    );
                } catch (Exception e) {
                    // Ignora se não conseguir exibir a notificação
                    logger.debug("Não foi possível exibir notificação do SO: " + e.getMessage());
                }
            } else {
                // Exibe a interface na thread de eventos do Swing
                SwingUtilities.invokeLater(new Runnable() {
                    // Runs on the Swing event thread. The window is iconified only after
                    // setVisible, so it is created visible and then minimized when -m was given.
                    @Override
                    public void run() {
                        // Exibe a interface
                        NewToolsInterface.getInstance().setVisible(true);
                        // Se estiver no modo minimizado, minimiza o diálogo após ser exibido
                        if (startMinimized) {
                            NewToolsInterface.getInstance().setState(javax.swing.JFrame.ICONIFIED);
                        }
                    }
                });
            }

        } catch (Exception e) {
            logger.error(assinadorMessagesBundle.getString("error.main.startApp", e.getMessage()));

            // Se estiver em modo background, usa JOptionPane padrão do Java
            if (SerproSignerConfigurations.getInstance().isBackgroundMode()) {
                JOptionPane.showMessageDialog(
                        null,
                        assinadorMessagesBundle.getString("error.main.startApp.message", e.getMessage()),
                        "Assinador Serpro",
                        JOptionPane.ERROR_MESSAGE
                );
            } else {
                SignerDialog.showMessageDialog(
                        null,
                        assinadorMessagesBundle.getString("error.main.startApp.message", e.getMessage()),
                        "Assinador Serpro",
                        JOptionPane.WARNING_MESSAGE);
            }
            System.exit(1);
        }
    }

    /**
     * Getting the two server singletons is what starts the first server pair here, and a
     * RuntimeException signals that startup failed. In multi-user mode the failure is tolerated
     * and true is returned. Otherwise a BindException cause triggers a shutdown request to the old
     * instance and then a single recursive retry. Any other cause, a refused shutdown or a second
     * bind failure shows a dialog and ends the process with status 0.
     */
    private static boolean verifyIsRunning() {
        try {
            logger.info(assinadorMessagesBundle.getString("info.main.running", "127.0.0.1"));
            SignerServer.getInstance();
            SignerServerSSL.getInstance();
            return false;
        } catch (RuntimeException error) {
            if (!configAssinador.isServerMultiUser()) {
                // Verifica a causa raiz da exceção
                Throwable cause = error.getCause();
                if (cause instanceof BindException) {
                    // Obtém a porta do objeto de configuração de portas
                    PortConfiguration portConfig = PortConfiguration.getInstance();
                    // Uses the configured HTTP port no matter which of the two servers raised the
                    // bind error.
                    int failedPort = portConfig.getHttpPort();

                    logger.warn(assinadorMessagesBundle.getString("error.main.server.up", "127.0.0.1", error.getMessage()));
                    logger.info("Detectado conflito na porta HTTP: {}. Tentando encerrar aplicação nessa porta.", failedPort);

                    // Envia a requisição para fechar o servidor na porta específica
                    boolean closed = requestShutdownOldApplication(failedPort);

                    // When closed is true this waits a single 500 ms step before breaking. When
                    // false it waits four steps, 2 seconds in all, and closed does not change
                    // during that wait.
                    for (int i = 0; i < 4; i++) {
                        try {
                            Thread.sleep(500);
                            if (closed) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            logger.info(assinadorMessagesBundle.getString("info.main.interrupted"));
                        }
                    }

                    // Example: first call, old instance answers, flag still true, so the flag is
                    // cleared and a recursive call retries the servers. If the ports are still
                    // busy, that inner call finds the flag false and reaches the restart-failure
                    // exit.
                    if (closed && tryAgainStart) {
                        logger.info(assinadorMessagesBundle.getString("info.main.server.closed", "127.0.0.1"));
                        tryAgainStart = false;
                        verifyIsRunning();
                        return true;
                    }
                } else {
                    // Outro tipo de exceção que não é BindException
                    logger.error(assinadorMessagesBundle.getString("error.main.server.init.fail", "127.0.0.1"));

                    // Exibe o diálogo de erro de inicialização
                    SignerDialog.showMessageDialog(
                            null,
                            assinadorMessagesBundle.getString("error.main.server.init.fail", "127.0.0.1"),
                            "ERRO",
                            JOptionPane.ERROR_MESSAGE
                    );
                    System.exit(0);
                }

                logger.error(assinadorMessagesBundle.getString("error.main.server.reinit.fail", "127.0.0.1"));

                SignerDialog.showMessageDialog(
                        null,
                        assinadorMessagesBundle.getString("error.main.server.reinit.fail", "127.0.0.1"),
                        APP_NAME,
                        JOptionPane.WARNING_MESSAGE
                );
                System.exit(0);

            }
            return true;
        }
    }

    /**
     * Sends a GET to /shutdown on the loopback address at the given port, with 4-second connect
     * and read timeouts. Failing to connect means false. A completed read means true. A
     * ConnectException during the read also counts as true, since the other side is taken to be
     * gone. Any other read error means false.
     */
    private static boolean requestShutdownOldApplication(int targetPort) {
        // Monta a URL com a porta específica
        String httpServerSigner = "http://127.0.0.1:" + targetPort;

        logger.info("Enviando requisição de shutdown para: {}", httpServerSigner);

        URL url = null;
        URLConnection connection;

        try {
            url = new java.net.URL(httpServerSigner + "/shutdown");
            connection = null;
        } catch (MalformedURLException e) {
            logger.info(assinadorMessagesBundle.getString("error.main.server.malformedURLexception", "127.0.0.1", e.getMessage()));
            return false;
        }

        try {
            // Abrindo a conexão com a URL
            connection = url.openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.connect();
        } catch (IOException e) {
            logger.info(assinadorMessagesBundle.getString("error.main.server.IO", "127.0.0.1", e.getMessage()));
            return false;
        }

        // An http URL yields an HttpURLConnection, so this cast matches the scheme built above.
        HttpURLConnection https = (HttpURLConnection) connection;

        try {
            // Log antes de solicitar o shutdown
            logger.info(assinadorMessagesBundle.getString("info.main.server.closing", "127.0.0.1"));
            https.getContent();
            return true;
        } catch (IOException e) {
            if (e instanceof ConnectException) {
                // Log final confirmando a desconexão após o shutdown
                logger.error(assinadorMessagesBundle.getString("info.main.server.shutdown", "127.0.0.1"), e.getMessage());
                return true;
            } else {
                // Log final confirmando a desconexão após o shutdown
                logger.error(assinadorMessagesBundle.getString("info.main.server.shutdown", "127.0.0.1"), e.getMessage());
                return false;
            }
        }
    }

    /**
     * Same flow as verifyIsRunning for the second server pair on its own host name and HTTP port.
     * It first checks the error message for an unknown-host or host-connect failure; in that case
     * it shows a no-internet warning and returns true without ending the process.
     */
    private static boolean verifyIsRunningNew() {
        try {
            logger.info(assinadorMessagesBundle.getString("info.main.running", "local-signer.example"));

            SignerServerNew.getInstance();
            SignerServerSSLNew.getInstance();
            return false;
        } catch (RuntimeException error) {

            if (error.getMessage().contains("java.net.UnknownHostException")
                    || error.getMessage().contains("org.apache.http.conn.HttpHostConnectException")) {

                // Obter a mensagem localizada para "Conexão com a internet não foi detectada"
                String noInternetMsg = assinadorMessagesBundle.getString("warn.main.server.networkoff");

                // Escrever log com a mensagem localizada
                logger.warn(noInternetMsg);

                // Mostrar diálogo com a mesma mensagem
                SignerDialog.showMessageDialog(
                        null,
                        noInternetMsg,
                        "AVISO",
                        JOptionPane.WARNING_MESSAGE
                );
            } else {
                if (!configAssinador.isServerMultiUser()) {
                    // Verifica a causa raiz da exceção
                    Throwable cause = error.getCause();
                    if (cause instanceof BindException) {
                        // Obtém a porta do objeto de configuração de portas
                        PortConfiguration portConfig = PortConfiguration.getInstance();
                        // Takes the second pair's HTTP port from the port configuration, which is
                        // separate from the port used by verifyIsRunning.
                        int failedPort = portConfig.getHttpNewPort();

                        logger.warn(assinadorMessagesBundle.getString("error.main.server.up", "local-signer.example", error.getMessage()));
                        logger.info("Detectado conflito na porta HTTP New: {}. Tentando encerrar aplicação nessa porta.", failedPort);

                        // Envia a requisição para fechar o servidor na porta específica
                        boolean closed = requestShutdownApplicationNew(failedPort);

                        for (int i = 0; i < 4; i++) {
                            try {
                                Thread.sleep(500);
                                if (closed) {
                                    break;
                                }
                            } catch (InterruptedException e) {
                                logger.info(assinadorMessagesBundle.getString("info.main.interrupted"));
                            }
                        }

                        if (closed && tryAgainStart) {
                            logger.info(assinadorMessagesBundle.getString("info.main.server.closed", "local-signer.example"));
                            tryAgainStart = false;
                            // Relies on the shared flag, already cleared on the line above, to
                            // stop a second clash from recursing again.
                            verifyIsRunningNew();
                            return true;
                        }
                    } else {
                        // Outro tipo de exceção que não é BindException
                        logger.error(assinadorMessagesBundle.getString("error.main.server.init.fail", "local-signer.example"));

                        // Exibe o diálogo de erro de inicialização
                        SignerDialog.showMessageDialog(
                                null,
                                assinadorMessagesBundle.getString("error.main.server.init.fail", "local-signer.example"),
                                "ERRO",
                                JOptionPane.ERROR_MESSAGE
                        );

                        System.exit(0);
                    }

                    // Before exiting it logs the full error and the cause's stack trace frame by
                    // frame, to diagnose failed restarts.
                    logger.error(assinadorMessagesBundle.getString("error.main.server.reinit.fail", "local-signer.example"));
                    // Adiciona informações detalhadas do stack trace para debug
                    logger.error("[DEBUG] Falha ao reiniciar servidor: ", error);
                    if (error.getCause() != null) {
                        logger.error("[DEBUG] Causa raiz: {}", error.getCause().toString());
                        for (StackTraceElement ste : error.getCause().getStackTrace()) {
                            logger.error("[DEBUG]    at {}", ste.toString());
                        }
                    }

                    SignerDialog.showMessageDialog(
                            null,
                            assinadorMessagesBundle.getString("error.main.server.reinit.fail", "local-signer.example"),
                            APP_NAME,
                            JOptionPane.WARNING_MESSAGE
                    );

                    System.exit(0);

                }
            }
            return true;
        }
    }

    /**
     * Same request as requestShutdownOldApplication, sent to the second host name. Here
     * ConnectException is caught in its own handler ahead of IOException rather than checked with
     * instanceof, and it likewise counts as a successful shutdown.
     */
    private static boolean requestShutdownApplicationNew(int targetPort) {
        // Monta a URL com a porta específica
        String httpServerSignerNew = "http://local-signer.example:" + targetPort;

        logger.info("Enviando requisição de shutdown para New: {}", httpServerSignerNew);

        URL url = null;
        URLConnection connection;

        try {
            url = new java.net.URL(httpServerSignerNew + "/shutdown");
            connection = null;
        } catch (MalformedURLException e) {
            logger.info(assinadorMessagesBundle.getString("error.main.server.malformedURLexception", "local-signer.example", e.getMessage()));
            logger.error(e.getMessage());
            return false;
        }

        try {
            connection = url.openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.connect();
        } catch (IOException e) {
            logger.info(assinadorMessagesBundle.getString("error.main.server.IO", "local-signer.example", e.getMessage()));
            return false;
        }

        HttpURLConnection https = (HttpURLConnection) connection;

        try {
            logger.info(assinadorMessagesBundle.getString("info.main.server.closing", "local-signer.example"));

            https.getContent();
            return true;
        } catch (ConnectException e) {
            logger.error(assinadorMessagesBundle.getString("info.main.server.shutdown", "local-signer.example"), e.getMessage());
            return true;
        } catch (IOException e) {
            logger.error(assinadorMessagesBundle.getString("info.main.server.shutdown", "local-signer.example"), e.getMessage());
            return false;
        }
    }

    /**
     * Manipula a verificação de atualizações para AppImage
     */
    private static void handleCheckUpdates() {
        System.out.println("Verificando atualizações do AppImage...");
        
        if (!AppImageUpdater.isRunningInAppImage()) {
            System.err.println("Erro: Esta funcionalidade está disponível apenas para AppImage");
            System.exit(1);
        }
        
        try {
            boolean hasUpdate = AppImageUpdater.checkForUpdates();
            
            if (hasUpdate) {
                System.out.println("Nova versão disponível!");
                System.out.println("Execute com --perform-update para atualizar");
                System.exit(0);
            } else {
                System.out.println("Você já está usando a versão mais recente");
                System.exit(0);
            }
        } catch (Exception e) {
            System.err.println("Erro ao verificar atualizações: " + e.getMessage());
            System.exit(1);
        }
    }
    
    /**
     * Manipula a atualização do AppImage
     */
    private static void handlePerformUpdate() {
        System.out.println("Iniciando atualização do AppImage...");
        
        if (!AppImageUpdater.isRunningInAppImage()) {
            System.err.println("Erro: Esta funcionalidade está disponível apenas para AppImage");
            System.exit(1);
        }
        
        try {
            AppImageUpdater updater = AppImageUpdater.getInstance();
            
            boolean success = updater.performUpdate(new AppImageUpdater.UpdateListener() {
                @Override
                public void onProgress(int percentage, String message) {
                    System.out.println("[" + percentage + "%] " + message);
                }
                
                @Override
                public void onComplete(boolean success, String message) {
                    System.out.println(message);
                }
            });
            
            if (success) {
                System.out.println("\nAtualização concluída com sucesso!");
                System.out.println("Reinicie a aplicação para usar a nova versão.");
                System.exit(0);
            } else {
                System.err.println("\nFalha na atualização");
                System.exit(1);
            }
            
        } catch (Exception e) {
            System.err.println("Erro durante atualização: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

}
