/*
 * Holds the desktop signer's settings in one eagerly created instance that every caller shares
 * through INSTANCE or getInstance(), with mutable proxy, certificate-file, token, stamp, NTP,
 * display and test options read and written through plain accessors. Loading the class fixes the
 * storage locations under the user's home, picks a temp directory with more than 50 MB usable, and
 * reads version and environment name from a classpath properties file. Static fields and the
 * static block run in text order, so several declarations depend on earlier ones being set
 * already. Apart from stamp-option parsing, the setters store values as given, without validation
 * or persistence.
 */
package org.galdanor.signer.serpro.desktop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerproSignerConfigurations implements Serializable{

    /**
     * Fixed at 1 so the serialization runtime uses this value instead of computing one from the
     * class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Created first in static initialization order; this works because the constructor is empty
     * and reads none of the statics declared below. The setters do no synchronization, so every
     * thread sees and changes this same object.
     */
    public static final SerproSignerConfigurations INSTANCE = new SerproSignerConfigurations();

    public static final String CONFIGURATIONS_URL = "https://signer-config.example/";
    
    //Stamp
    public static final String STAMP_IMAGE_FILE = "images/stampInfo.png";
    public static final String STAMP_CLOCK_IMAGE_FILE = "images/stampClockN.png";
    public static final String STAMP_IMAGE_EXTRA_FILE = "images/stampExtraInfo.png";
    public static final String STAMP_IMAGE_EXTRA_FILE_TS = "images/stampExtraInfoTS.png";
    
    //Diretorio onde ficam armazenadas todas as configs
    private static final String PATH_HOME_USER = System.getProperty("user.home");
    private static final String FOLDER_ASSINADOR = ".serpro";
    /**
     * Despite the folder name, this resolves to the properties file itself: home, then .serpro,
     * then signer_config.properties.
     */
    private static final java.nio.file.Path FULL_PATH_FOLDER_ASSINADOR = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR, "signer_config.properties");
    //Diretorio dos temas de usuario
    public static final java.nio.file.Path FULL_PATH_FOLDER_THEME = Paths.get(getPathHomeUser(), getFolderAssinador(), "theme");
    public static final java.nio.file.Path FULL_PATH_DEFAULT_THEME_FILE = Paths.get(getPathHomeUser(), getFolderAssinador(), "theme", ".default");
    /**
     * Same location as the Path above, expressed as a String joined with the platform's
     * File.separator.
     */
    public static final String DEFAULT_THEME_FILE = PATH_HOME_USER + File.separator + FOLDER_ASSINADOR + File.separator + "theme" + File.separator + ".default";
    
    //Configura Proxy
    private String proxyEndereco = null;
    private String proxyPorta = null;
    private String proxyUsuario = null;
    /**
     * The getter returns this same array, so a caller that blanks its copy also blanks the stored
     * value; the other char[] fields behave the same way.
     */
    private char[] proxySenha = null;

    // Desabilita MS Capi
    private boolean msCAPIOff = false;
    // Cache de LCR
    private boolean lcrCache = true;

    // Armazena o caminho para o Arquivo de Certificado
    private boolean useCertificateFile = false;
    private String certificateFilePath = null;
    private boolean saveCertificateFilePass = false;
    private char[] certificateFilePass = null;
    private boolean useNeoId = false;
    private boolean selectedToken = false;
    private String tokenNameSelected = null;
    private boolean logOffToken = false;
    private boolean usePBAD = false; 
    private boolean serverMultiUser = false; 
    /**
     * getTheme returns this map itself, not a copy, so entries that callers add or remove change
     * the shared instance's state.
     */
    private Map<String, String> theme = new HashMap<>();
    private String defaultTheme = "";
    
    //Disable do dialog Vencimento de Certificada para uma data
    private Date certificateDateExpNoShow = null;
    private boolean fixedStamp = false;
    /**
     * Starts as two zeros; clearStampConfiguration restores exactly these defaults.
     */
    private int[] stampPosition = new int[] { 0, 0 };
    private String[] stampPositionOptions = new String[]{};
    private Short stampInfo = 0;
    private boolean chooseFileCertificate = false;
    private Date versionOldNoShow = null;
    private boolean lpaOnline = false;
    private boolean debugOn = false;
    private int sizePDF = 50;
    private boolean lcrOff = false;
    
    private String ntpServerWeb = "pool.ntp.br";
    private String ntpServerLocal = "10.30.68.2";
    
    /**
     * Public and mutable; these "" initializers run before the static block below, which then
     * replaces them, so the block has to stay after these declarations or its values would be
     * overwritten.
     */
    public static String version = "";
    public static String envName = "";
    
    private boolean maskCPF = false;
    private boolean autoUpdateAppImage = false;
    private boolean verificarAssinaturaAposAssinar = true;
    private boolean backgroundMode = false;
    private String testConfigPath = null;
    private String testPreferredCertificateType = null;
    private char[] testTokenPin = null;
    private int testTokenCertIndex = -1;
    
    /**
     * Assigned only by detectTempDir, during class load.
     */
    private static String tempDir;

    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes; the system temp directory must have strictly more
     * usable space than this.
     */
    private static final long MIN_TEMP_SPACE = 50L * 1024 * 1024; // 50MB    


    /**
     * Initialized before the static block that logs through it, because field initializers and
     * static blocks run in the order they appear.
     */
    private static final Logger logger = LoggerFactory.getLogger(SerproSignerConfigurations.class);

    /**
     * Private so INSTANCE stays the only instance created by this code.
     */
    private SerproSignerConfigurations() {

    }

    public static SerproSignerConfigurations getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getTheme() {
        return theme;
    }

    public String getProxyEndereco() {
        return proxyEndereco;
    }

    /**
     * Informa se deve ou não armazenar e utilizar o caminho para o arquivo do
     * certificado
     *
     * @return - sim(true) ou não (false)
     */
    public boolean isUseCertificateFile() {
        return useCertificateFile;
    }

    /**
     * Informa se deve ou não armazenar e utilizar o caminho para o arquivo do
     * certificado
     *
     * @param useCertificate - sim(true) ou não (false)
     */
    public void setUseCertificateFile(boolean useCertificate) {
        this.useCertificateFile = useCertificate;
    }

    /**
     * Retorna o caminho completo (path) para o arquivo do certificado
     *
     * @return - String com o path do certificado
     */
    public String getCertificateFilePath() {
        return certificateFilePath;
    }

    /**
     * Informa o caminho completo (path) do certificado
     *
     * @param certificatePath - path do certificado
     */
    public void setCertificateFilePath(String certificatePath) {
        this.certificateFilePath = certificatePath;
    }
    
    public boolean isUseNeoId(){
        return this.useNeoId;
    }
    
    public void setUseNeoId(boolean useNeoId){
        this.useNeoId = useNeoId;
    }
    
    public boolean isSelectedToken(){
        return this.selectedToken;
    }
    
    public void setSelectedToken(boolean selectedToken){
        this.selectedToken = selectedToken;
    }

    public String getTokenNameSelected() {
        return tokenNameSelected;
    }
    
    public void setTokenNameSelected(String tokenNameSelected){
        this.tokenNameSelected = tokenNameSelected;
    }

    /**
     * Informa o endereço do servidor de proxy.
     *
     * @param proxyEndereco IP ou host do servidor.
     */
    public void setProxyEndereco(String proxyEndereco) {
        this.proxyEndereco = proxyEndereco;
    }

    public String getProxyPorta() {
        return proxyPorta;
    }

    /**
     * Informa a porta do servidor de proxy.
     *
     * @param proxyPorta
     */
    public void setProxyPorta(String proxyPorta) {
        this.proxyPorta = proxyPorta;
    }

    public String getProxyUsuario() {
        return proxyUsuario;
    }

    /**
     * Informa usuário para autenticação no servidor de proxy.
     *
     * @param proxyUsuario
     */
    public void setProxyUsuario(String proxyUsuario) {
        this.proxyUsuario = proxyUsuario;
    }

    public char[] getProxySenha() {
        return proxySenha;
    }

    /**
     * Informa senha para autenticação no servidor de proxy.
     *
     * @param proxySenha
     */
    public void setProxySenha(char[] proxySenha) {
        this.proxySenha = proxySenha;
    }

    public boolean isMsCAPIOff() {
        return msCAPIOff;
    }

    /**
     * Desefabilita o uso MS CAPI
     *
     * @param msCAPIOff
     */
    public void setMsCAPIOff(boolean msCAPIOff) {
        this.msCAPIOff = msCAPIOff;
    }

    public boolean isLcrCache() {
        return lcrCache;
    }

    /**
     * Habilita / desabilita cache de LCR
     *
     * @param lcrCache
     */
    public void setLcrCache(boolean lcrCache) {
        this.lcrCache = lcrCache;
    }
  

    /**
     * Returns the directory chosen at class load: the system temp dir if it passed the checks,
     * otherwise the fallback under the home folder.
     */
    public static String getTempDir() {
        return tempDir;
    }

    static {
    	
    	// Runs first, so tempDir is set even if reading the properties resource fails afterwards.
    	detectTempDir();
    	
        Properties props = new Properties();
    
        // try-with-resources accepts a null resource and simply skips close for it, so a missing
        // resource reaches the null check below instead of failing.
        try (InputStream input = SerproSignerConfigurations.class.getClassLoader()
                .getResourceAsStream("agent-desktop.properties")) {
        
            // When the resource is absent, version and envName keep their empty-string defaults.
            if (input != null) {
            
                props.load(input);
                
                version = props.getProperty("version", "");
                
                // If the build left the literal placeholder unreplaced, the version comes from
                // AppVersion.VERSION instead.
                if (version.equals("${project.version}")){
                    version = AppVersion.VERSION;
                }

                envName = props.getProperty("env.name", "");
                logger.info("Ambiente carregado: {}", envName);

            }

        } catch (IOException ex) {
        	// Only the message is logged; any value already assigned before the failure is kept,
        	// and the rest stay "".
        	logger.error("Falha ao carregar propriedades: {}", ex.getMessage());
        }
    
    }
    
    /**
     * Tries java.io.tmpdir first and falls back to home/.serpro/temp whenever ok is still false,
     * which covers missing permissions, too little space and an exception during the checks.
     */
    private static void detectTempDir() {
    	
        String systemTemp = System.getProperty("java.io.tmpdir");
        File systemTempFile = new File(systemTemp);
        boolean ok = false;
        
        try {
            // All three checks must pass; a directory that exists but is read-only goes to the
            // warning branch and then to the fallback.
            if (systemTempFile.exists() && systemTempFile.canRead() && systemTempFile.canWrite()) {
            	
                // Example: 40 MB usable is 41,943,040 bytes, not greater than 52,428,800, so a
                // warning is logged, ok stays false and the fallback is used.
                if (systemTempFile.getUsableSpace() > MIN_TEMP_SPACE) {
                    tempDir = systemTemp;
                    ok = true;
                    logger.info("Diretório temporário do sistema validado: {}", tempDir);
                    
                } else {
                    logger.warn("Espaço insuficiente no diretório temporário do sistema ({} < 50MB)", systemTempFile.getUsableSpace());
                    
                }
                
            } else {            	
                logger.warn("Sem permissão de leitura/escrita no diretório temporário do sistema: {}", systemTemp);
                
            }
            
        } catch (Exception e) {        	
            // Exceptions thrown by the file checks, such as a SecurityException, are logged here
            // and leave ok false, so the fallback below still runs.
            logger.warn("Erro ao validar diretório temporário do sistema: {}", e.getMessage());
            
        }

        if (!ok) {
        	
            java.nio.file.Path fallbackPath = Paths.get(PATH_HOME_USER, ".serpro", "temp");
            File fallbackDir = fallbackPath.toFile();
            
            if (!fallbackDir.exists()) {
                // mkdirs also creates the .serpro parent when it is missing.
                fallbackDir.mkdirs();                
            }
            
            // The absolute form is stored, so later users of getTempDir don't depend on the
            // working directory.
            tempDir = fallbackDir.getAbsolutePath();     
            
            logger.info("Utilizando diretório temporário de fallback: {}", tempDir);

        }

    }
    

    public static String getPathHomeUser(){
        return PATH_HOME_USER;
    }
    
    public static String getFolderAssinador(){
        return FOLDER_ASSINADOR;
    }

    /**
     * Returns the path of the signer_config.properties file built at 35, not a directory.
     */
    public static java.nio.file.Path getFullPathFolderAssinador(){
        return FULL_PATH_FOLDER_ASSINADOR;
    }

    public boolean isSaveCertificateFilePass() {
        return saveCertificateFilePass;
    }

    public void setSaveCertificateFilePass(boolean saveCertificateFilePass) {
        this.saveCertificateFilePass = saveCertificateFilePass;
    }

    public char[] getCertificateFilePass() {
        return certificateFilePass;
    }

    public void setCertificateFilePass(char[] certificateFilePass) {
        this.certificateFilePass = certificateFilePass;
    }

    public boolean isLogOffToken() {
        return logOffToken;
    }

    public void setLogOffToken(boolean logOffToken) {
        this.logOffToken = logOffToken;
    }

    public boolean isUsePBAD() {
        return usePBAD;
    }

    public void setUsePBAD(boolean usePBAD) {
        this.usePBAD = usePBAD;
    }

    public boolean isServerMultiUser() {
        return serverMultiUser;
    }

    public void setServerMultiUser(boolean serverMultiUser) {
        this.serverMultiUser = serverMultiUser;
    }

    public String getDefaultTheme() {
        return defaultTheme;
    }

    public void setDefaultTheme(String defaultTheme) {
        this.defaultTheme = defaultTheme;
    }

    public Date getCertificateDateExpNoShow() {
        return certificateDateExpNoShow;
    }

    public void setCertificateDateExpNoShow(Date certificateDateExpNoShow) {
        this.certificateDateExpNoShow = certificateDateExpNoShow;
    }

    public boolean isFixedStamp() {
        return fixedStamp;
    }

    public void setFixedStamp(boolean fixedStamp) {
        this.fixedStamp = fixedStamp;
    }

    /**
     * Resets the three fixed-stamp fields to their declaration defaults; stampInfo is left as it
     * is.
     */
    public void clearStampConfiguration(){
        this.fixedStamp = false;
        this.stampPosition = new int[] { 0, 0 };
        this.stampPositionOptions = new String[]{};
    }
    
    public int[] getStampPosition() {
        return stampPosition;
    }

    /**
     * Stores the caller's array reference as is, so later changes to that array show up here.
     */
    public void setStampPosition(int[] stampPosition) {
        this.stampPosition = stampPosition;
    }

    public String[] getStampPositionOptions() {
        return stampPositionOptions;
    }

    /**
     * Splits on commas without trimming parts: "a, b" gives ["a", " b"], and "a,b," gives ["a",
     * "b"] because split drops trailing empty strings; null or blank input gives an empty array.
     */
    public void setStampPositionOptions(String stampPositionOptions){
        if (stampPositionOptions == null || stampPositionOptions.trim().isEmpty()) {
            this.stampPositionOptions = new String[]{};
            return;
        }
        this.stampPositionOptions = stampPositionOptions.split(",");
    }

    /**
     * Boxed Short, so the setter can store null even though the field starts at 0.
     */
    public Short getStampInfo() {
        return stampInfo;
    }

    public void setStampInfo(Short stampInfo) {
        this.stampInfo = stampInfo;
    }

    public boolean isChooseFileCertificate() {
        return chooseFileCertificate;
    }

    public void setChooseFileCertificate(boolean chooseFileCertificate) {
        this.chooseFileCertificate = chooseFileCertificate;
    }

    public Date getVersionOldNoShow() {
        return versionOldNoShow;
    }

    public void setVersionOldNoShow(Date versionOldNoShow) {
        this.versionOldNoShow = versionOldNoShow;
    }

    public boolean isAutoUpdateAppImage() {
        return autoUpdateAppImage;
    }

    public void setAutoUpdateAppImage(boolean autoUpdateAppImage) {
        this.autoUpdateAppImage = autoUpdateAppImage;
    }

    public boolean isLpaOnline() {
        return lpaOnline;
    }

    public void setLpaOnline(boolean lpaOnline) {
        this.lpaOnline = lpaOnline;
    }

    public boolean isDebugOn() {
        return debugOn;
    }

    public void setDebugOn(boolean debugOn) {
        this.debugOn = debugOn;
    }

    public int getSizePDF() {
        return sizePDF;
    }

    public void setSizePDF(int sizePDF) {
        this.sizePDF = sizePDF;
    }
    
    public boolean isLcrOff() {
        return lcrOff;
    }

    public void setLcrOff(boolean lcrOff) {
        this.lcrOff = lcrOff;
    }

    public String getNtpServerWeb() {
        return ntpServerWeb;
    }

    public void setNtpServerWeb(String ntpServerWeb) {
        this.ntpServerWeb = ntpServerWeb;
    }

    public String getNtpServerLocal() {
        return ntpServerLocal;
    }

    public void setNtpServerLocal(String ntpServerLocal) {
        this.ntpServerLocal = ntpServerLocal;
    }

    public boolean isMaskCPF() {
        return maskCPF;
    }

    public void setMaskCPF(boolean maskCPF) {
        this.maskCPF = maskCPF;
    }

    public boolean isVerificarAssinaturaAposAssinar() {
        return verificarAssinaturaAposAssinar;
    }

    public void setVerificarAssinaturaAposAssinar(boolean verificarAssinaturaAposAssinar) {
        this.verificarAssinaturaAposAssinar = verificarAssinaturaAposAssinar;
    }

    public boolean isBackgroundMode() {
        return backgroundMode;
    }

    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public String getTestConfigPath() {
        return testConfigPath;
    }

    public void setTestConfigPath(String testConfigPath) {
        this.testConfigPath = testConfigPath;
    }

    public String getTestPreferredCertificateType() {
        return testPreferredCertificateType;
    }

    public void setTestPreferredCertificateType(String testPreferredCertificateType) {
        this.testPreferredCertificateType = testPreferredCertificateType;
    }

    public char[] getTestTokenPin() {
        return testTokenPin;
    }

    public void setTestTokenPin(char[] testTokenPin) {
        this.testTokenPin = testTokenPin;
    }

    public int getTestTokenCertIndex() {
        return testTokenCertIndex;
    }

    public void setTestTokenCertIndex(int testTokenCertIndex) {
        this.testTokenCertIndex = testTokenCertIndex;
    }
}
