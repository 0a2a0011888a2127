/*
 * Signs caller-supplied content with a certificate taken either from a token keystore or from a
 * certificate file, and fills a SignResponse with the signatures, the originals or their digests,
 * and details of the signing certificate. doCommand first runs validateRequest, which normalizes
 * the input list and sets the oldRequest flag. It then loads a keystore, picks an alias, builds a
 * PKCS7Signer with an algorithm and a policy, and dispatches on the request type (hash,
 * securefile, text, file, base64, PDF or timeStampOnly). A BatchSignatureContext carries the
 * chosen keystore path between calls of one batch. The finally block always restores LCR
 * validation and starts the statistics thread, and an optional post-signature verification is
 * queued on the Swing event thread.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.security.auth.login.LoginException;
import javax.swing.SwingUtilities;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.galdanor.signer.core.exception.IncompatiblePolicyException;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.galdanor.signer.policy.impl.cades.factory.PKCS7Factory;
import org.galdanor.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESTimeStampSigner;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.cert.CertUtils;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.command.cert.LogoutPKCS11;
import org.galdanor.signer.serpro.desktop.command.verifier.Verify;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifyRequest;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifyResponse;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifySignerResponse;
import org.galdanor.signer.serpro.desktop.pkcs11info.KeystoreSelection;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.galdanor.signer.serpro.desktop.ui.PinHandlerFile;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.pdf.WebIntegratedSignature;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.utils.TelemetryUtil;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that turns one SignRequest into one SignResponse; the response and the oldRequest flag
 * are instance fields, so one instance holds the state of the call it is running and keeps adding
 * to the same response if it is reused.
 */
public class Sign extends AbstractCommand<SignRequest, SignResponse> {

    private static final Logger logger = LoggerFactory.getLogger(Sign.class);
    /**
     * Shared result object: every branch of doCommand and the cancellation paths in the catch
     * blocks write into this one instance, and it is also passed to the post-signature
     * verification after doCommand returns.
     */
    private SignResponse response = new SignResponse();
    /**
     * Set to true by validateRequest when the request used the single inputData field; the signing
     * branches then write scalar original and signature fields instead of filling the list fields
     * of the response.
     */
    private boolean oldRequest = false;
    /**
     * Settings read throughout the flow: which certificate source to use, token filters, LCR
     * switch, size limit, saved password and post-signature verification.
     */
    SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

    /**
     * Maps the request type, ignoring case, to the label used in the PIN dialog titles; any other
     * type, including "securefile", falls through to the "Desconhecido" label.
     */
    private String getStringType(String type) {
        if (type.equalsIgnoreCase("text")) {
            return "Texto";
        } else if (type.equalsIgnoreCase("hash")) {
            return "Somente Resumo (Hash)";
        } else if (type.equalsIgnoreCase("file")) {
            return "Arquivo";
        } else if (type.equalsIgnoreCase("base64")) {
            return "Conteúdo em Base64";
        } else if (type.equalsIgnoreCase("PDF")) {
            return "Arquivo PDF";
        } else if (type.equalsIgnoreCase("timeStampOnly")) {
            return "Carimbo do Tempo";
        }
        return "Desconhecido";
    }

    /**
     * Do the command.
     *
     * @param request The request.
     * @return The response.
     * @throws Exception
     */
    @Override
    public SignResponse doCommand(SignRequest request) throws Exception {

        // Single-shot entry point: a fresh BatchSignatureContext means no keystore path or
        // selection is carried over from a previous call.
        return doCommand(request, new BatchSignatureContext());
    }

    /**
     * Do the command.
     *
     * @param request The request.
     * @param batchSignatureContext The batch signature context.
     * @return The response.
     * @throws Exception
     */
    public SignResponse doCommand(SignRequest request, BatchSignatureContext batchSignatureContext) throws Exception {
        // Must run before anything reads the input list, because it copies the legacy inputData
        // into listOfInputData and sets oldRequest, which every branch below consults.
        validateRequest(request);

        // True only when a non-empty connected host is present; recorded in the statistics in the
        // finally block.
        boolean fromWeb = request.getHostConnected() != null && !request.getHostConnected().isEmpty() ? true : false;
        String prefix = request.getHostConnectedPrefix();

        // Prefix for the dialog title, so a timestamp request reads "Requisitar Carimbo do Tempo"
        // while a text request reads "Assinar Texto".
        String varAction = "Assinar ";
        if (request.getType().equalsIgnoreCase("timeStampOnly")) {
            varAction = "Requisitar ";
        }
        // Both PIN handlers are built up front; the branch below sets the one it does not use to
        // null, and the catch blocks tell the token flow from the file flow by which of the two is
        // still non-null.
        PinHandlerFile pinFile = new PinHandlerFile(varAction + getStringType(request.getType()), request.getHostConnectedPrefix());
        PinHandler pinToken = new PinHandler(varAction + getStringType(request.getType()), request.getHostConnectedPrefix());
        // Holds the certificate-file password; it stays null in the token flow, where the private
        // key is read with a null password instead.
        char[] pass = null;
        // Collects type, policy, sizes, timings and outcome; it is run on its own thread in the
        // finally block whatever the outcome.
        Statistics instaSta = new Statistics();
        KeyStore keyStore = null;

        try {

            // The loading screen is shown and hidden several times; the finally block hides it on
            // every exit path.
            Main.showLoadingScreen(prefix);

            // Token flow: taken only when neither a fixed certificate file nor a chosen
            // certificate file is configured.
            if (!configSigner.isUseCertificateFile() && !configSigner.isChooseFileCertificate()) {
                // pinFile becomes null here, so the catch logic treats errors from this flow as
                // token errors.
                pinFile = null;
                if (configSigner.isLogOffToken()) {
                    // Logs the token session out before opening a new one when the logoff option
                    // is on.
                    new LogoutPKCS11().doCommand((Request) null);
                }

                // Keeps only driver entries whose key contains "neoid", removing the rest through
                // the iterator of the map that getDrivers returns.
                if (configSigner.isUseNeoId()) {
                    Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> item = it.next();
                        if (!item.getKey().contains("neoid")) {
                            it.remove();
                        }
                    }
                }

                // Narrows the drivers to the single token name chosen in the settings; the name is
                // compared ignoring case, so "Token" and "token" match the same entry.
                if (configSigner.isSelectedToken()) {
                    Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> item = it.next();
                        if (!item.getKey().equalsIgnoreCase(configSigner.getTokenNameSelected())) {
                            it.remove();
                        }
                    }
                }

                /* Loads the keystore */
                KeystoreSelection ks = new KeystoreSelection(pinToken, batchSignatureContext);
                // KeystoreSelection asks for the PIN through pinToken and receives the batch
                // context; a null keystore means the user backed out, so the call ends with a
                // canceled response and no signature.
                keyStore = ks.getKeyStore();

                if (keyStore == null) {
                    this.response.setActionCanceled(true);
                    return this.response;
                }

            } else {
                // Certificate-file flow; pinToken becomes null, which the catch block reads to
                // return a plain canceled response when a message mentions cancel.
                pinToken = null;
                // The loading screen is hidden because the file chooser and the password dialog
                // may appear next.
                Main.hideLoadingScreen();
                logger.info("[A1] Iniciando fluxo de certificado em arquivo (A1)");
                logger.info("[A1] SO: {} | Arq: {} | Vers JVM: {} | Arq JVM: {}",
                    System.getProperty("os.name"),
                    System.getProperty("os.arch"),
                    System.getProperty("java.version"),
                    System.getProperty("sun.arch.data.model", "?") + "bit");
                logger.info("[A1] isUseCertificateFile={} | isChooseFileCertificate={}",
                    configSigner.isUseCertificateFile(),
                    configSigner.isChooseFileCertificate());
                File filep12;
                if (configSigner.isChooseFileCertificate()) {
                    // Within a batch whose keystore was already chosen, the stored path and the
                    // password kept in the settings are reused, so the user is asked only for the
                    // first item.
                    if (batchSignatureContext != null && batchSignatureContext.isKeyStoreSelected()) {
                        filep12 = new File(batchSignatureContext.getKeyStore());
                        pass = configSigner.getCertificateFilePass();
                        logger.info("[A1] Reutilizando A1 do contexto batch: {}", filep12.getAbsolutePath());
                        logger.info("[A1] Senha: {}", (pass != null && pass.length > 0) ? "[SALVA NO CONTEXTO]" : "[VAZIA]");
                    } else {
                        // The user picks the certificate file, then the password dialog runs;
                        // canceling it throws a message containing "cancel", which the catch block
                        // turns into a canceled response.
                        filep12 = FileUtil.selectA1Certificate();
                        logger.info("[A1] Arquivo selecionado pelo usuário: {}", filep12 != null ? filep12.getAbsolutePath() : "null");
                        pinFile.init();
                        if (pinFile.getActionCanceled()) {
                            logger.info("Assinatura cancelada pelo Usuário");
                            throw new RuntimeException("Assinatura cancelada pelo usuário");
                        }
                        pass = pinFile.getPwd();
                        // The password is stored in the settings so that later items of the same
                        // batch can take the reuse branch above.
                        configSigner.setCertificateFilePass(pass);
                        logger.info("[A1] Senha informada pelo usuário: {}", (pass != null && pass.length > 0) ? "[PREENCHIDA]" : "[VAZIA]");
                    }
                } else {
                    // Fixed-file mode: the path comes from the saved settings, and the logged
                    // exists, readable and size values help diagnose a wrong path before loading
                    // is attempted.
                    String savedPath = configSigner.getCertificateFilePath();
                    logger.info("[A1] Caminho configurado (signer_config.properties): {}", savedPath);
                    filep12 = new File(savedPath);
                    logger.info("[A1] Arquivo existe no disco: {}", filep12.exists());
                    logger.info("[A1] Caminho absoluto resolvido: {}", filep12.getAbsolutePath());
                    logger.info("[A1] Legível: {} | Tamanho: {} bytes", filep12.canRead(), filep12.exists() ? filep12.length() : -1);
                    // With a saved password no dialog is shown; otherwise the same cancel-or-read
                    // sequence as the chosen-file path runs.
                    if (configSigner.isSaveCertificateFilePass()) {
                        pass = configSigner.getCertificateFilePass();
                        logger.info("[A1] Senha recuperada das configurações salvas: {}", (pass != null && pass.length > 0) ? "[PREENCHIDA, {} chars]".replace("{}", String.valueOf(pass.length)) : "[VAZIA]");
                    } else {
                        logger.info("[A1] Senha não salva — exibindo diálogo de PIN");
                        pinFile.init();
                        if (pinFile.getActionCanceled()) {
                            logger.info("Assinatura cancelada pelo usuário");
                            throw new RuntimeException("Assinatura cancelada pelo usuário");
                        }
                        pass = pinFile.getPwd();
                        logger.info("[A1] Senha informada pelo usuário: {}", (pass != null && pass.length > 0) ? "[PREENCHIDA]" : "[VAZIA]");
                    }
                }

                logger.info("[A1] Criando KeyStoreLoader para o arquivo: {}", filep12 != null ? filep12.getAbsolutePath() : "null");
                // The factory picks a loader from the file; getKeyStore receives the password as a
                // String built from the char array.
                KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(filep12);
                logger.info("[A1] KeyStoreLoader criado: {}", loader != null ? loader.getClass().getName() : "null");

                logger.info("[A1] Carregando KeyStore (PKCS12)...");
                keyStore = loader.getKeyStore(String.copyValueOf(pass));
                logger.info("[A1] KeyStore carregado: {} | Provider: {}",
                    keyStore != null ? "OK" : "null",
                    keyStore != null ? keyStore.getProvider().getName() : "n/a");
                // Only lists the aliases in the log; the alias actually used is chosen later by
                // CertUtils.getAlias.
                if (keyStore != null) {
                    Enumeration<String> aliases = keyStore.aliases();
                    StringBuilder aliasesStr = new StringBuilder();
                    while (aliases.hasMoreElements()) {
                        aliasesStr.append(aliases.nextElement()).append(", ");
                    }
                    logger.info("[A1] Aliases na KeyStore: [{}]", aliasesStr.toString());
                }

                // Records the file path in the batch context the first time, so the next call of
                // the same batch finds isKeyStoreSelected true and skips the file chooser.
                if (batchSignatureContext != null && !batchSignatureContext.isKeyStoreSelected()) {
                    batchSignatureContext.setKeyStore(filep12.getAbsolutePath());
                }
            }

            // Chooses the signing alias from the requested alias, the keystore and the batch
            // context; the response's canceled flag is checked right after so a canceled choice
            // ends the call early.
            String alias = CertUtils.getAlias(request.getAlias(), keyStore, batchSignatureContext);
            if (this.response.getActionCanceled()) {
                return this.response;
            }

            // For every type except "file" the name defaults to the user home directory plus the
            // current time in milliseconds; the file, PDF-to-file and timestamp branches overwrite
            // it with their own path.
            String fileName = "";
            if (!request.getType().equalsIgnoreCase("file")) {
                String homeUser = System.getProperty("user.home");
                fileName = homeUser + File.separator + GregorianCalendar.getInstance().getTimeInMillis();
            }

            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

            // Token keys are read with a null password because the token session is already open;
            // keys from a certificate file need the same password that opened the file.
            PrivateKey privateKey = null;
            if (!configSigner.isUseCertificateFile() && !configSigner.isChooseFileCertificate()) {
                privateKey = (PrivateKey) keyStore.getKey(alias, null);
            } else {
                privateKey = (PrivateKey) keyStore.getKey(alias, pass);
            }

            // The default PKCS7 signer is given the full certificate chain of the alias along with
            // its private key.
            PKCS7Signer signer = PKCS7Factory.getInstance().factoryDefault();
            signer.setCertificates(keyStore.getCertificateChain(alias));
            signer.setPrivateKey(privateKey);

            // The requested algorithm name must match an enum constant exactly; on Windows it is
            // then overridden to SHA256withRSA. If valueOf throws (unknown name or null), DEFAULT
            // is set instead, and the Windows override is skipped because it sits after the
            // failing call.
            String varSO = System.getProperty("os.name");
            try {
                signer.setAlgorithm(SignerAlgorithmEnum.valueOf(request.getAlgorithm()));
                if (varSO.contains("indows")) {
                    logger.info("Windows detected, Algorithm setted to SHA256");
                    signer.setAlgorithm(SignerAlgorithmEnum.SHA256withRSA);
                }
            } catch (Throwable error) {
                signer.setAlgorithm(SignerAlgorithmEnum.DEFAULT);
            }

            // Maps the short policy code to a CAdES policy for both the statistics and the signer;
            // for example "RA" selects AD_RA_CADES_2_5, while an unknown code such as "XX" falls
            // back to the RB policy.
            switch (request.getSignaturePolicy()) {
                case "RB":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_4.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_4);
                    break;
                case "RT":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_4.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_4); 
                    break;
                case "RV":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_4.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_4);
                    break;
                case "RC":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_4.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_4);
                    break;
                case "RA":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_5.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_5);
                    break;
                default:    //RB
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_4.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_4);
                    break;
            }
            
            // Turns LCR validation off in the shared ConfigurationRepo; every exit path, including
            // the finally block, turns it back on.
            if (configSigner.isLcrOff()) {
                ConfigurationRepo.getInstance().setValidateLCR(false);
                logger.warn("Assinando sem validação de LCR!");
            }

            // Hash signing: each list entry is a Base64 digest that is signed directly, without
            // hashing content first.
            if (request.getType().equalsIgnoreCase("hash")) {
                instaSta.setType("hash");
                Main.showLoadingScreen(prefix);
                String oldHashReturn = "";
                String oldSignReturn = "";
                for (String hash : request.getListOfInputData()) {

                    logger.debug("Hash a ser assinado: " + hash);

                    // The length rule depends on the platform, matching the SHA-256 algorithm
                    // forced on Windows above: a 32-byte digest encodes to 44 Base64 characters, a
                    // 64-byte digest to 88.
                    if (varSO.contains("indows")) {

                        // On Windows any entry longer than 44 characters stops the whole batch
                        // with an error response; shorter entries are accepted.
                        if (hash.length() > 44) { // SHA-256 em base64: 44 caracteres
                            this.response.setRequestId(request.getRequestId());
                            this.response.setHasError(true);
                            this.response.setMsgError("O HASH para assinatura em ambiente Windows deve ser SHA-256!");
                            logger.error("O HASH para assinatura em ambiente Windows deve ser SHA-256!, input: " + hash);
                            return this.response;
                        }

                    } else {

                        // Elsewhere entries shorter than 88 characters are rejected, so a
                        // 44-character SHA-256 digest returns an error response and signs nothing.
                        if (hash.length() < 88) {  // SHA-512 em base64: 88 caracteres
                            this.response.setRequestId(request.getRequestId());
                            this.response.setHasError(true);
                            this.response.setMsgError("O HASH para assinatura em ambiente Linux ou MAC deve ser SHA-512!");
                            logger.error("O HASH para assinatura em ambiente Linux ou MAC deve ser SHA-512!, input: " + hash);
                            return this.response;
                        }

                    }

                    // Legacy requests build space-separated strings; for example hashes "a" and
                    // "b" give original "a b " and signatures joined by a space and trimmed at the
                    // end.
                    if (oldRequest) {
                        oldHashReturn += hash + " ";
                    } else {
                        this.response.getListOfOriginalContents().add(hash);
                    }

                    // The decoded length goes to the statistics; setStart and setEnd are
                    // overwritten on each entry, so for a batch they hold the timing of the last
                    // entry only.
                    byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(hash);
                    instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    instaSta.setStart(System.currentTimeMillis());
                    // doHashSign signs the given digest bytes, and the result is Base64-encoded
                    // below for the response.
                    byte[] temp = signer.doHashSign(byteArrayOriginalInputData);
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setLengthSignature(temp.length);
                    if (oldRequest) {
                        oldSignReturn += Base64Utils.base64Encode(temp) + " ";
                    } else {
                        this.response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                    }
                    // The locals are pointed at empty arrays once an entry is done, dropping the
                    // references to its input and signature before the next entry.
                    byteArrayOriginalInputData = new byte[0];
                    temp = new byte[0];
                }
                // Only legacy hash requests fill these accumulators, so a list-style request
                // leaves the scalar original and signature unset.
                if (!oldHashReturn.isEmpty()) {
                    this.response.setOriginal(oldHashReturn);
                }
                if (!oldSignReturn.isEmpty()) {
                    this.response.setSignature(oldSignReturn.trim());
                }

            } else if (request.getType().equalsIgnoreCase("securefile")) {
                instaSta.setType("secureFile");
                Main.showLoadingScreen(prefix);
                for (String secureFile : request.getListOfInputData()) {
                    if (oldRequest) {
                        // For legacy requests each entry overwrites the scalar fields, so only the
                        // last entry's original and signature remain.
                        this.response.setOriginal(secureFile);
                    } else {
                        this.response.getListOfOriginalContents().add(secureFile);
                    }
                    byte[] byteArrayOriginalInputData = Base64.decode(secureFile);
                    instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    instaSta.setStart(System.currentTimeMillis());
                    byte[] temp = signer.doAttachedSign(byteArrayOriginalInputData);
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setLengthSignature(temp.length);
                    if (oldRequest) {
                        this.response.setSignature(Base64Utils.base64Encode(temp));
                    } else {
                        this.response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                    }
                    byteArrayOriginalInputData = new byte[0];
                    temp = new byte[0];
                }

            } else if (request.getType().equalsIgnoreCase("text")) {
                instaSta.setType("text");
                Main.showLoadingScreen(prefix);
                for (String text : request.getListOfInputData()) {
                    if (oldRequest) {
                        this.response.setOriginal(text);
                    } else {
                        this.response.getListOfOriginalContents().add(text);
                    }
                    // Text is turned into bytes with the request's text encoding before signing.
                    byte[] byteArrayOriginalInputData = contentToBytes(text, request.getTextEncoding());
                    instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    // Boolean.parseBoolean yields true only for "true" in any case; any other
                    // value gives a detached signature, which holds no content.
                    boolean varAttached = Boolean.parseBoolean(request.getAttached().toLowerCase());
                    instaSta.setStart(System.currentTimeMillis());
                    byte[] temp;
                    if (varAttached) {
                        temp = signer.doAttachedSign(byteArrayOriginalInputData);
                    } else {
                        temp = signer.doDetachedSign(byteArrayOriginalInputData);
                    }
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setLengthSignature(temp.length);
                    if (oldRequest) {
                        this.response.setSignature(Base64Utils.base64Encode(temp));
                    } else {
                        this.response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                    }
                    byteArrayOriginalInputData = new byte[0];
                    temp = new byte[0];
                }

            } else if (request.getType().equalsIgnoreCase("file")) {
                instaSta.setType("file");
                File selectedFile = null;

                FileSelector.ButtonResult returnValue = null;
                // An empty file name opens the file chooser; a non-empty name is used as a path
                // directly with no dialog, and either way returnValue records whether a file is
                // available.
                if (request.getFileName().isEmpty()) {
                    FileSelector selector = new FileSelector("Selectione o arquivo a ser assinado", null);
                    FileSelector.Result result = selector.selectFile();
                    if (result.getButtonResult() == FileSelector.ButtonResult.OK) {
                        selectedFile = result.getSelectedFile();
                        returnValue = FileSelector.ButtonResult.OK;
                    } else {
                        returnValue = FileSelector.ButtonResult.CANCEL;
                    }
                } else {
                    logger.info("Utilizando arquivo informado na requisição: " + request.getFileName());
                    selectedFile = new File(request.getFileName());
                    returnValue = FileSelector.ButtonResult.OK;
                }

                // Closing the chooser without OK ends the call as canceled, after the certificate
                // has already been loaded.
                if (returnValue != FileSelector.ButtonResult.OK) {
                    this.response.setActionCanceled(true);
                    return this.response;

                } else {
                    Main.showLoadingScreen(prefix);

                    // fileName now holds the absolute path of the source file, which the output
                    // branches below store and extend.
                    fileName = selectedFile.getAbsolutePath();

                    FileInputStream is;
                    byte[] byteFile = null;
                    // An empty file is rejected before the size check.
                    if (selectedFile.length() == 0) {
                        throw new Exception("O arquivo está vazio, favor verificar.");
                    }

                    /**
                     * restringe arquivo ao limite configurado
                     */
                    long fileSize = selectedFile.length();
                    // The limit is the configured size in megabytes times 1048576 bytes; with a
                    // setting of 10 any file over 10485760 bytes is rejected.
                    long fileLimite = (1024 * 1024) * configSigner.getSizePDF();

                    if (fileSize > fileLimite) {
                        logger.info("O arquivo não pode ser maior que " + configSigner.getSizePDF() + " MB !");
                        throw new Exception("O arquivo não pode ser maior que " + configSigner.getSizePDF() + " MB ! \n "
                            + "Verifique suas configurações");
                    }

                    is = new FileInputStream(selectedFile);
                    // The whole file is read into one array sized by the file length, so the size
                    // limit above also bounds memory use.
                    byteFile = new byte[(int) selectedFile.length()];
                    is.read(byteFile);
                    is.close();

                    instaSta.setLengthOriginalContent(byteFile.length);
                    instaSta.setStart(System.currentTimeMillis());

                    boolean varAttached = Boolean.parseBoolean(request.getAttached().toLowerCase());

                    byte[] temp;
                    if (varAttached) {
                        temp = signer.doAttachedSign(byteFile);
                    } else {
                        temp = signer.doDetachedSign(byteFile);
                    }

                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setLengthSignature(temp.length);

                    // The Base64 signature goes to both the list and the scalar field, so list and
                    // legacy callers both receive it.
                    String signature = Base64Utils.base64Encode(temp);

                    this.response.getListOfSignatures().add(signature);
                    this.response.setSignature(signature);
                    signature = null;

                    // With file output the signature is written as a .p7s beside the source, for
                    // example report.pdf becomes report.pdf.p7s, and the scalar signature field is
                    // replaced by that path.
                    if (request.getOutputDataType().equalsIgnoreCase("file")) {
                        this.response.getListOfOriginalContents().add(fileName);
                        this.response.setOriginal(fileName);
                        this.response.setOriginalFileName(fileName);
                        fileName += ".p7s";

                        File fw = new File(fileName);
                        FileOutputStream os = new FileOutputStream(fw);
                        os.write(temp);
                        os.flush();
                        os.close();
                        this.response.setSignature(fileName);
                    } else {
                        // With inline output the list of originals gets the SHA-256 hex digest of
                        // the file, while the scalar original gets the whole file in Base64.
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        byte[] hashOriginal = md.digest(byteFile);
                        String fileOriginal = Base64Utils.base64Encode(byteFile);

                        String hashOriginalHex = Hex.toHexString(hashOriginal);
                        hashOriginal = new byte[0];

                        this.response.getListOfOriginalContents().add(hashOriginalHex);
                        this.response.setOriginal(fileOriginal);
                        this.response.setOriginalFileName(fileName);
                    }

                    byteFile = new byte[0];
                    temp = new byte[0];
                }

            } else if (request.getType().equalsIgnoreCase("base64")) {
                instaSta.setType("base64");
                Main.showLoadingScreen(prefix);
                for (String base64 : request.getListOfInputData()) {
                    byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(base64);
                    if (oldRequest) {
                        this.response.setOriginal(base64);
                    } else {
                        this.response.getListOfOriginalContents().add(base64);
                    }
                    instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    instaSta.setStart(System.currentTimeMillis());
                    boolean varAttached = Boolean.parseBoolean(request.getAttached().toLowerCase());
                    byte[] temp;
                    if (varAttached) {
                        temp = signer.doAttachedSign(byteArrayOriginalInputData);
                    } else {
                        temp = signer.doDetachedSign(byteArrayOriginalInputData);
                    }
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setLengthSignature(temp.length);

                    if (oldRequest) {
                        this.response.setSignature(Base64Utils.base64Encode(temp));
                    } else {
                        this.response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                    }
                    temp = new byte[0];
                    byteArrayOriginalInputData = new byte[0];
                }

            } else if (request.getType().equalsIgnoreCase("PDF")) {
                instaSta.setType("PDF");
                Main.showLoadingScreen(prefix);
                for (String pdf : request.getListOfInputData()) {
                    byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(pdf);
                    instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    instaSta.setStart(System.currentTimeMillis());

                    WebIntegratedSignature wis;

                    // An invisible signature takes precedence; otherwise a visible stamp is placed
                    // only when page, X and Y are all at least 1, and any other combination uses
                    // the constructor without position.
                    if (Boolean.TRUE.equals(request.getPdfInvisibleSignature())) {
                        wis = new WebIntegratedSignature(request.getSignaturePolicy(), byteArrayOriginalInputData, request.getPdfInvisibleSignature(), batchSignatureContext);
                    } else if ((request.getPdfStampPage() >= 1) && (request.getPdfStampPosX() >= 1) && (request.getPdfStampPosY() >= 1)) {
                        wis = new WebIntegratedSignature(request.getSignaturePolicy(), byteArrayOriginalInputData, batchSignatureContext, request.getPdfStampPosX(), request.getPdfStampPosY(), request.getPdfStampPage());
                    } else {
                        wis = new WebIntegratedSignature(request.getSignaturePolicy(), byteArrayOriginalInputData, batchSignatureContext);
                    }

                    // The SHA-256 of the unsigned PDF is reported as the original instead of the
                    // PDF itself.
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] hashOriginal = md.digest(byteArrayOriginalInputData);
                    String hashOriginalHex = Hex.toHexString(hashOriginal);
                    hashOriginal = new byte[0];

                    byte[] temp = wis.makeSignature();

                    instaSta.setEnd(System.currentTimeMillis());

                    instaSta.setLengthSignature(temp.length);

                    // The signed PDF is written to the home directory as fileName plus
                    // "_assinado.pdf", and the scalar signature field gets that full path.
                    if (request.getOutputDataType().equalsIgnoreCase("file")) {
                        fileName = request.getFileName();
                        this.response.getListOfOriginalContents().add(fileName);
                        this.response.setOriginalFileName(fileName);
                        String homeUser = System.getProperty("user.home");
                        String signedFile = homeUser + File.separator + fileName + "_assinado.pdf";
                        Path homePath = Paths.get(homeUser).toAbsolutePath().normalize();
                        Path signedPath = Paths.get(signedFile).toAbsolutePath().normalize();
                        // The normalized target must stay inside the home directory: with home
                        // /home/u, name "doc" gives /home/u/doc_assinado.pdf and passes, while
                        // "../../etc/x" normalizes to /etc/x_assinado.pdf and is rejected.
                        if (!signedPath.startsWith(homePath) || signedPath.equals(homePath)) {
                            logger.error("Nome de arquivo inválido: " + fileName);
                            throw new Exception("Nome de arquivo inválido: " + fileName);
                        }
                        File fw = new File(signedFile);
                        FileOutputStream os = new FileOutputStream(fw);
                        os.write(temp);
                        os.flush();
                        os.close();
                        this.response.setSignature(signedFile);
                    } else {
                        // Inline output returns the signed PDF as Base64, in the scalar field for
                        // legacy requests and in the list otherwise.
                        if (oldRequest) {
                            this.response.setSignature(Base64Utils.base64Encode(temp));
                        } else {
                            this.response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                        }
                    }
                    temp = new byte[0];
                    byteArrayOriginalInputData = new byte[0];

                    // The digest is recorded after the output branch, so with file output the list
                    // of originals gets the file name followed by the digest for each entry.
                    if (oldRequest) {
                        this.response.setOriginal(hashOriginalHex);
                    } else {
                        this.response.getListOfOriginalContents().add(hashOriginalHex);
                    }
                }

            } else if (request.getType().equalsIgnoreCase("timeStampOnly")) {
                instaSta.setType("timeStampOnly");

                logger.info("Iniciando requisição de Carimbo do Tempo via Desktop...");
                FileSelector selector = new FileSelector("Escolha o arquivo para gerar o Carimbo do Tempo", null);
                FileSelector.Result result = selector.selectFile();
                FileSelector.ButtonResult returnValue = result.getButtonResult();

                if (returnValue != FileSelector.ButtonResult.OK) {
                    // LCR validation is switched back on before this early return; the finally
                    // block does it again.
                    ConfigurationRepo.getInstance().setValidateLCR(true);
                    this.response.setActionCanceled(true);
                    return this.response;
                } else {
                    Main.showLoadingScreen(prefix);

                    File selectedFile = result.getSelectedFile();
                    fileName = selectedFile.getAbsolutePath();

                    FileInputStream is;
                    byte[] byteFile = null;
                    if (selectedFile.length() == 0) {
                        throw new Exception("O arquivo está vazio, favor verificar.");
                    }

                    /**
                     * restringe arquivo ao limite configurado
                     */
                    long fileSize = selectedFile.length();
                    long fileLimite = (1024 * 1024) * configSigner.getSizePDF();

                    if (fileSize > fileLimite) {
                        logger.error("O arquivo não pode ser maior que " + configSigner.getSizePDF() + " MB!");
                        throw new Exception("O arquivo não pode ser maior que " + configSigner.getSizePDF()
                            + " MB!\n "
                            + "Verifique suas configurações");
                    }

                    is = new FileInputStream(selectedFile);
                    byteFile = new byte[(int) selectedFile.length()];
                    is.read(byteFile);
                    is.close();

                    instaSta.setLengthOriginalContent(byteFile.length);
                    instaSta.setStart(System.currentTimeMillis());

                    // A separate CAdES timestamp signer is set up with the same chain and private
                    // key as the main signer.
                    CAdESTimeStampSigner varCAdESTimeStampSigner = new CAdESTimeStampSigner();
                    varCAdESTimeStampSigner.setCertificates(keyStore.getCertificateChain(alias));
                    varCAdESTimeStampSigner.setPrivateKey(privateKey);

                    // Requests a timestamp over the raw file bytes; the main PKCS7 signer is not
                    // used on this path.
                    byte[] temp = varCAdESTimeStampSigner.doTimeStampForContent(byteFile);
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setLengthSignature(temp.length);

                    if (request.getOutputDataType().equalsIgnoreCase("file")) {
                        // Written beside the source with a ".timestamp.p7s" suffix, and that path
                        // is reported as the original, the original file name and the signature.
                        fileName = fileName + ".timestamp.p7s";
                        File fw = new File(fileName);
                        FileOutputStream os = new FileOutputStream(fw);
                        os.write(temp);
                        os.flush();
                        os.close();

                        if (oldRequest) {
                            this.response.setOriginal(fileName);
                        } else {
                            this.response.getListOfOriginalContents().add(fileName);
                        }
                        this.response.setOriginalFileName(fileName);
                        this.response.setSignature(fileName);
                    } else {
                        if (oldRequest) {
                            this.response.setSignature(Base64Utils.base64Encode(temp));
                        } else {
                            this.response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                        }
                        // Inline output reports the Base64 token as the signature and the file's
                        // SHA-256 hex digest as the original.
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        byte[] hashOriginal = md.digest(byteFile);
                        String hashOriginalHex = Hex.toHexString(hashOriginal);
                        hashOriginal = new byte[0];

                        if (oldRequest) {
                            this.response.setOriginal(hashOriginalHex);
                        } else {
                            this.response.getListOfOriginalContents().add(hashOriginalHex);
                        }
                    }
                    byteFile = new byte[0];
                    temp = new byte[0];
                }
            }

            // Certificate details are added after any branch completes; the early-return paths
            // above skip them.
            this.response.setRequestId(request.getRequestId());
            this.response.setPublicKey(Base64Utils.base64Encode(cert.getPublicKey().getEncoded()));

            // Summary of the signing certificate sent back to the caller: alias, keystore provider
            // name, subject and validity dates.
            Certificate by = new Certificate();
            by.setAlias(alias);
            by.setProvider(keyStore.getProvider().getName());
            by.setSubject(cert.getSubjectDN().getName());

            // Dates are formatted in GMT with the pattern "dd MMM yyyy HH:mm:ss z", using the
            // default locale for month names.
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
            sdf.applyPattern("dd MMM yyyy HH:mm:ss z");

            by.setNotAfter(sdf.format(cert.getNotAfter()));
            by.setNotBefore(sdf.format(cert.getNotBefore()));
            // Kept on the command instance so callers can read the expiry date after doCommand
            // returns.
            this.setCertExpDate(cert.getNotAfter());

            this.response.setBy(by);

            this.response.setNotAfterDateCertificate(cert.getNotAfter());

            // The statistics record the provider name as the token and the algorithm actually
            // used, which may differ from the requested one after the Windows override or the
            // fallback.
            instaSta.setToken(keyStore.getProvider().getName());
            instaSta.setAlgorithm(signer.getAlgorithm());
            instaSta.setSuccess(true);

            BasicCertificate bc = new BasicCertificate(cert);
            try {
                // The first Authority Information Access entry becomes the statistics CA URL; if
                // it cannot be read, for example when the list is empty, the error is logged and
                // signing still succeeds.
                instaSta.setCaURL(bc.getAuthorityInfoAccess().iterator().next());
            } catch (Throwable error) {
                ConfigurationRepo.getInstance().setValidateLCR(true);
                logger.error(error.getMessage());
            }

            ConfigurationRepo.getInstance().setValidateLCR(true);
            logger.info("Assinado por: " + cert.getSubjectDN().getName());
            // Drops the local references to keystore, handlers, certificate, key and signer when
            // the logoff option is on.
            if (configSigner.isLogOffToken()) {
                keyStore = null;
                pinFile = null;
                pinToken = null;
                cert = null;
                privateKey = null;
                signer = null;
            }

            // Verification runs after the response is returned: a new thread only posts the work
            // to the Swing event thread, which runs it with the same request and response objects.
            if (configSigner.isVerificarAssinaturaAposAssinar()) {
                // A verificação pós-assinatura é executada no EDT, disparada por uma thread separada.
                final SignRequest verifyReq = request;
                final SignResponse verifyResp = this.response;
                new Thread(
                    () -> SwingUtilities.invokeLater(
                        () -> verificarAposAssinar(verifyReq, verifyResp)),
                    "thread-verificacao-pos-assinatura"
                ).start();
            }

            // Hidden here and again in the finally block.
            Main.hideLoadingScreen();

            return this.response;

        } catch (IncompatiblePolicyException error) {
            instaSta.setSuccess(false);
            ConfigurationRepo.getInstance().setValidateLCR(true);
            String msg = "Seu certificado digital é muito recente (Raiz v12) e exige uma Política de Assinatura mais moderna. Por favor, atualize as configurações do Assinador ou entre em contato com o suporte.";
            logger.error(msg);
            Main.hideLoadingScreen();
            SwingUtilities.invokeLater(
                () -> SignerDialog.showMessageDialog(null, msg, "Política Incompatível", javax.swing.JOptionPane.WARNING_MESSAGE)
            );
            throw new RuntimeException(msg, error);

        } catch (Throwable error) {
            instaSta.setSuccess(false);
            ConfigurationRepo.getInstance().setValidateLCR(true);

            // A message containing "cancel" in any case returns a canceled response in the file
            // flow, where pinToken is null; in the token flow it marks pinToken canceled so that a
            // later test returns canceled too.
            if (error.getMessage() != null && error.getMessage().toLowerCase().contains("cancel")) {
                if (pinToken == null) {
                    this.response.setActionCanceled(true);
                    return this.response;
                } else {
                    pinToken.setActionCanceled(true);
                }
            }

            // Errors whose cause is an InvocationTargetException are sorted by which PIN handler
            // exists and whether it was canceled.
            if (error.getCause() != null && error.getCause() instanceof InvocationTargetException) {
                InvocationTargetException targetException = (InvocationTargetException) error.getCause();

                // pinFile is non-null only in the file flow, so this matches a canceled password
                // dialog there.
                if (pinFile != null && pinFile.getActionCanceled()) {
                    this.response.setActionCanceled(true);
                    return this.response;
                } else if (pinToken != null && pinToken.getActionCanceled()) {
                    this.response.setActionCanceled(true);
                    return this.response;
                } else if (pinToken != null && !pinToken.getActionCanceled()) {
                    this.response.setActionCanceled(false);
                    SwingUtilities.invokeLater(
                        () -> SignerDialog.showMessageDialog(null, error.getMessage(), "Erro na Assinatura", javax.swing.JOptionPane.ERROR_MESSAGE)
                    );
                    throw new RuntimeException(error.getMessage(), error);
                } else if (targetException.getTargetException() != null && targetException.getTargetException() instanceof LoginException) {
                    this.response.setActionCanceled(true);
                    return this.response;
                }
                logger.error(error.getMessage());
                SwingUtilities.invokeLater(
                    () -> SignerDialog.showMessageDialog(null, error.getMessage(), "Erro na Assinatura", javax.swing.JOptionPane.ERROR_MESSAGE)
                );
                throw new RuntimeException(error.getMessage(), error);
            } else if (pinToken != null && pinToken.getActionCanceled()) {
                this.response.setActionCanceled(true);
                return this.response;
            } else if (pinToken != null && !pinToken.getActionCanceled()) {
                this.response.setActionCanceled(false);
                SwingUtilities.invokeLater(
                    () -> SignerDialog.showMessageDialog(null, error.getMessage(), "Erro na Assinatura", javax.swing.JOptionPane.ERROR_MESSAGE)
                );
                throw new RuntimeException(error.getMessage(), error);
            }

            // Reached only when pinToken is null and the error was neither a cancel nor an
            // InvocationTargetException case; the message is shown and rethrown.
            ConfigurationRepo.getInstance().setValidateLCR(true);
            logger.error(error.getMessage());
            Main.hideLoadingScreen();
            SwingUtilities.invokeLater(
                () -> SignerDialog.showMessageDialog(null, error.getMessage(), "Erro na Assinatura", javax.swing.JOptionPane.ERROR_MESSAGE)
            );
            throw new RuntimeException(error.getMessage(), error);
        } finally {
            // Runs on every exit, including the early canceled returns, so LCR validation is never
            // left off after this call.
            ConfigurationRepo.getInstance().setValidateLCR(true);
            instaSta.setWeb(fromWeb);
            // Statistics are sent on a separate thread so the caller is not held up; success stays
            // false unless the main path got past setSuccess(true).
            Thread trSign = new Thread(instaSta);
            trSign.start();

            Main.hideLoadingScreen();
        }
    }

    /**
     * Expiry of the last signing certificate, set near the end of a successful doCommand and null
     * before it.
     */
    private Date certExpDate;

    public Date getCertExpDate() {
        return certExpDate;
    }

    public void setCertExpDate(Date certExpDate) {
        this.certExpDate = certExpDate;
    }

    /**
     * Registra no log o resultado de uma verificação pós-assinatura bem-sucedida.
     */
    private void logVerificacaoSucesso(VerifyResponse vResp, String tipo, int indice) {
        // Builds one log line such as "tipo=pdf, índice=0, assinaturas=1 | assinante=..." with
        // policy, date and warnings added only when present.
        StringBuilder sb = new StringBuilder();
        sb.append("Verificação pós-assinatura OK (tipo=").append(tipo);
        // A negative index marks a single-signature check, as in the file and securefile case, and
        // leaves the index out of the line.
        if (indice >= 0) {
            sb.append(", índice=").append(indice);
        }
        sb.append(", assinaturas=").append(vResp.getNumberOfSignatures()).append(")");
        for (VerifySignerResponse s : vResp.getSignerSignatureValidations()) {
            sb.append(" | assinante=").append(s.getAssinante());
            if (s.getSignaturePolicy() != null) sb.append(", política=").append(s.getSignaturePolicy());
            if (s.getSignDate() != null) sb.append(", data=").append(s.getSignDate());
            if (s.isHasWarning()) sb.append(", avisos=").append(s.getValidatorWarnings());
        }
        logger.info(sb.toString());
    }

    /**
     * Monta o detalhe do erro da verificação, incluindo validatorErrors
     * individuais por assinante quando disponíveis.
     */
    private String buildVerifyDetail(VerifyResponse vResp) {
        // Joins the response's error message and each signer's validator errors into a " |
        // "-separated string, returning an empty string when there are none.
        StringBuilder sb = new StringBuilder();
        if (vResp.getMsgErro() != null && !vResp.getMsgErro().isEmpty()) {
            sb.append(" | ").append(vResp.getMsgErro());
        }
        for (VerifySignerResponse s : vResp.getSignerSignatureValidations()) {
            if (s.getValidatorErrors() != null && !s.getValidatorErrors().isEmpty()) {
                sb.append(" | [").append(s.getAssinante()).append("]: ").append(s.getValidatorErrors());
            }
        }
        return sb.toString();
    }

    /**
     * Executa verificação pós-assinatura sobre os dados assinados.
     * Tipos verificados: hash, text, base64, file, securefile, pdf.
     * Tipo não verificado: timeStampOnly.
     */
    private void verificarAposAssinar(SignRequest request, SignResponse signResponse) {
        // The type is lowercased once here, so all comparisons below use lowercase literals such
        // as "pdf" and "securefile".
        String tipo = request.getType().toLowerCase();
        if ("timestamponly".equals(tipo)) {
            logger.info("Verificação pós-assinatura não aplicável para tipo: {}", tipo);
            return;
        }

        // Every failure is caught at the end and shown in a dialog, so a problem in verification
        // never reaches the signing caller.
        try {
            Verify verifier = new Verify();
            List<String> inputs = request.getListOfInputData();
            List<String> signatures = signResponse.getListOfSignatures();

            // File and securefile produce one signature; only the first list entry is checked, and
            // an empty list ends quietly.
            if ("file".equals(tipo) || "securefile".equals(tipo)) {
                if (signatures.isEmpty()) {
                    logger.info("Verificação pós-assinatura ({}): sem assinaturas na resposta.", tipo);
                    return;
                }
                String sig = signatures.get(0);
                // "securefile" sempre é anexado; "file" pode ser anexado ou destacado
                boolean attached = "securefile".equals(tipo) || Boolean.parseBoolean(request.getAttached());
                VerifyRequest vReq = new VerifyRequest();
                vReq.setType("base64");
                vReq.setInputSignature(sig);

                // A detached signature needs the original bytes, so the file at the original file
                // name recorded by doCommand is read back and sent as Base64.
                if (!attached) {
                    String originalPath = signResponse.getOriginalFileName();
                    if (originalPath == null || originalPath.isEmpty()) {
                        logger.info("Verificação pós-assinatura ({}): caminho do arquivo original não disponível.", tipo);
                        return;
                    }
                    File f = new File(originalPath);
                    FileInputStream fis = new FileInputStream(f);
                    byte[] bytes = new byte[(int) f.length()];
                    fis.read(bytes);
                    fis.close();
                    vReq.setInputData(Base64Utils.base64Encode(bytes));
                }

                logger.info("Executando verificação pós-assinatura (tipo={})...", tipo);
                // Verify is called as a Base64 check with the signature and, when detached, the
                // content; a response must have no error and be valid to count as a success.
                VerifyResponse vResp = verifier.doCommand(vReq);
                if (!vResp.isHasError() && vResp.isValid()) {
                    logVerificacaoSucesso(vResp, tipo, -1);
                } else {
                    String msg = "Verificação pós-assinatura falhou (tipo=" + tipo + ").";
                    logger.error(msg);
                    TelemetryUtil.sendError("Sign#verificarAposAssinar[" + tipo + "]", msg, null);
                    SignerDialog.showMessageDialog(null, msg, "Verificação de Assinatura Falhou",
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                }
                return;
            }

            // Each Base64 signed PDF in the signature list is verified on its own; with file
            // output doCommand puts no PDF in that list, so nothing is checked here.
            if ("pdf".equals(tipo)) {
                int idx = 0;
                // The index counts the verified PDFs so a failure message can name which entry
                // failed.
                for (String signedPdf : signatures) {
                    VerifyRequest vReq = new VerifyRequest();
                    vReq.setType("pdf");
                    vReq.setInputData(signedPdf);
                    logger.info("Executando verificação pós-assinatura (PDF, índice={})...", idx);
                    VerifyResponse vResp = verifier.doCommand(vReq);
                    if (!vResp.isHasError() && vResp.isValid()) {
                        logVerificacaoSucesso(vResp, "pdf", idx);
                    } else {
                        String msg = "Verificação pós-assinatura falhou para PDF assinado (índice=" + idx + ").";
                        logger.error(msg);
                        TelemetryUtil.sendError("Sign#verificarAposAssinar[pdf]", msg, null);
                        SignerDialog.showMessageDialog(null, msg, "Verificação de Assinatura Falhou",
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                    }
                    idx++;
                }
                return;
            }

            // hash, text, base64: pareia inputs[i] com signatures[i] pelo índice.
            boolean attached = Boolean.parseBoolean(request.getAttached());
            for (int i = 0; i < signatures.size(); i++) {
                VerifyRequest vReq = new VerifyRequest();
                String sig = signatures.get(i);
                // A missing input becomes an empty string rather than an index error, for example
                // when there are more signatures than inputs.
                String inputData = (inputs != null && i < inputs.size()) ? inputs.get(i) : "";

                if ("hash".equals(tipo)) {
                    vReq.setType("hash");
                    vReq.setInputData(inputData);
                    vReq.setInputSignature(sig);
                } else if ("text".equals(tipo)) {
                    // An attached text signature carries its content, so only the signature is
                    // sent; a detached one is checked against the text in the request's encoding.
                    if (attached) {
                        vReq.setType("base64");
                        vReq.setInputSignature(sig);
                    } else {
                        vReq.setType("text");
                        vReq.setInputData(inputData);
                        vReq.setTextEncoding(request.getTextEncoding());
                        vReq.setInputSignature(sig);
                    }
                } else if ("base64".equals(tipo)) {
                    vReq.setType("base64");
                    // For base64 the original data is sent only for detached signatures.
                    if (!attached) {
                        vReq.setInputData(inputData);
                    }
                    vReq.setInputSignature(sig);
                }

                logger.info("Executando verificação pós-assinatura (tipo={}, índice={})...", tipo, i);
                VerifyResponse vResp = verifier.doCommand(vReq);
                if (!vResp.isHasError() && vResp.isValid()) {
                    logVerificacaoSucesso(vResp, tipo, i);
                } else {
                    String msg = "Verificação pós-assinatura falhou (tipo=" + tipo + ", índice=" + i + ").";
                    logger.error(msg);
                    TelemetryUtil.sendError("Sign#verificarAposAssinar[" + tipo + "]", msg, null);
                    SignerDialog.showMessageDialog(null, msg, "Verificação de Assinatura Falhou",
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            }

        } catch (Throwable t) {
            // Logs with the stack trace, reports to telemetry and shows a dialog, all on the event
            // thread where this method runs.
            logger.error("Erro durante verificação pós-assinatura: {}", t.getMessage(), t);
            TelemetryUtil.sendError("Sign#verificarAposAssinar",
                "Erro inesperado na verificação pós-assinatura: " + t.getMessage(), t);
            SignerDialog.showMessageDialog(null,
                "Erro inesperado na verificação pós-assinatura: " + t.getMessage(),
                "Verificação de Assinatura Falhou", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Normalizes and checks the request before any keystore or dialog work, so a bad request fails
     * without asking for a PIN.
     */
    private void validateRequest(SignRequest request) throws Exception {
        if (request.getType().isEmpty()) {
            logger.error("Não foi informado um tipo para assinatura, use: file||hash||text||base64||PDF||timeStampOnly ");
            throw new Exception("Não foi informado um tipo para assinatura, use: file||hash||text||base64||PDF||timeStampOnly ");
        }

        // A non-blank legacy inputData field marks the request as legacy and is copied into
        // listOfInputData, which all branches read.
        if (!request.getInputData().trim().isEmpty()) {
            oldRequest = true;
            // Legacy hash batches are space-separated: "h1 h2" becomes two list entries, and a
            // warning goes into the response.
            if (request.getType().equalsIgnoreCase("hash") && request.getInputData().contains(" ")) {
                logger.warn("Está depreciado o parâmetro InputData para assinatura em lote, use: listOfInputData, ex: \"listOfInputData\":[\"\"]");
                this.response.setMsgWarn("Está depreciado o parâmetro InputData para assinatura em lote, use: listOfInputData, ex: \"listOfInputData\":[\"\"]");
                String[] hashs = request.getInputData().split(" ");
                for (String hash : hashs) {
                    request.getListOfInputData().add(hash);
                }
            } else {
                request.getListOfInputData().add(request.getInputData());
            }
        }

        // Types are matched in lowercase here; file, timeStampOnly and securefile take their input
        // from elsewhere or decode it later, so they pass without a list check.
        switch (request.getType().toLowerCase()) {
            case "file":
            case "timestamponly":
            case "securefile":
                break;
            case "text":
                if (request.getListOfInputData().isEmpty()) {
                    logger.error("Não foi fornecido um texto para ser assinado");
                    throw new Exception("Não foi fornecido um texto para ser assinado");
                }
                break;
            case "base64":
                if (request.getListOfInputData().isEmpty()) {
                    logger.error("Não foi fornecido um conteúdo em base64 para ser assinado");
                    throw new Exception("Não foi fornecido um conteúdo em base64 para ser assinado");
                }
                break;
            case "hash":
                if (request.getListOfInputData().isEmpty()) {
                    logger.error("Não foi fornecido um resumo de arquivo (Hash) em base64 para ser assinado");
                    throw new Exception("Não foi fornecido um resumo de arquivo (Hash) em base64 para ser assinado");
                }
                break;
            case "pdf":
                if (request.getListOfInputData().isEmpty()) {
                    logger.error("Não foi fornecido um conteúdo de um arquivo PDF em base64 para ser assinado");
                    throw new Exception("Não foi fornecido um conteúdo de um arquivo PDF em base64 para ser assinado");
                }
                // PDF output to a file needs a non-blank file name, because doCommand builds the
                // signed file path from it.
                if (request.getOutputDataType().equalsIgnoreCase("file") && request.getFileName().trim().isEmpty()) {
                    logger.error("Quando informar o OutputDataType como File deve informar o FileName");
                    throw new Exception("Quando informar o OutputDataType como File deve informar o FileName");
                }
                break;
            // Any type not listed, such as "xml", is rejected, and the message lists the accepted
            // names.
            default:
                logger.error("Tipo não reconhecido! Use: file||hash||text||base64||PDF||timeStampOnly||securefile");
                throw new Exception("Tipo não reconhecido! Use: file||hash||text||base64||PDF||timeStampOnly||securefile");
        }
    }
}
