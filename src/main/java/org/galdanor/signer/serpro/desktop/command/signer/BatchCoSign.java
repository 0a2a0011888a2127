/*
 * Co-signs a batch of inputs: each hash, text or base64 item is paired with the previous signature
 * at the same position, and one new base64 signature per item is returned together with the
 * signer's certificate details. doCommand validates the request, opens either a token keystore or
 * a certificate file, and picks the alias and private key. It then sets up a PKCS7 signer with an
 * algorithm and policy and loops over the inputs. Both PIN handlers are created up front and one
 * is nulled depending on the keystore path; the catch blocks check which one is still set to
 * decide between returning a canceled response and rethrowing. An optional batch context keeps the
 * chosen certificate file between calls, and LCR validation in the shared repository may be
 * switched off for signing but is switched back on in the finally block.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.security.auth.login.LoginException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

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
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.cert.CertUtils;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.command.cert.LogoutPKCS11;
import org.galdanor.signer.serpro.desktop.pkcs11info.KeystoreSelection;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.galdanor.signer.serpro.desktop.ui.PinHandlerFile;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchCoSign extends AbstractCommand<BatchCoSignRequest, BatchCoSignResponse> {

    private final static Logger logger = LoggerFactory.getLogger(BatchCoSign.class);
    /**
     * Expiry of the certificate used in the last successful doCommand on this instance; it is
     * written only on the success path, so a failure or cancel leaves the earlier value, or null.
     */
    private Date certExpDate;

    @Override
    public BatchCoSignResponse doCommand(BatchCoSignRequest request) throws Throwable {
        // Runs without a batch context, so when the choose-file setting is on, the file is picked
        // and its password is asked for on this call rather than reused.
        return doCommand(request, null);
    }

    public BatchCoSignResponse doCommand(BatchCoSignRequest request, BatchSignatureContext batchSignatureContext) throws Throwable {

        // Runs before the try, so a rejected request reaches the caller without the finally block:
        // no statistics thread is started and the loading screen is not touched.
        validateRequest(request);
        SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
        BatchCoSignResponse response = new BatchCoSignResponse();
        // Any non-empty connected host counts as a web call; the flag only tags the statistics in
        // the finally block.
        boolean fromWeb = request.getHostConnected() != null && !request.getHostConnected().isEmpty();
        String prefix = request.getHostConnectedPrefix();
        String action = "Co-Assinar em Lote";
        // The dialog title is the action plus the label from getStringType with no separator. For
        // example, type "hash" gives "Co-Assinar em Lote" followed directly by "Somente Resumo
        // (Hash)".
        PinHandlerFile pinFile = new PinHandlerFile(action + getStringType(request.getType()), request.getHostConnectedPrefix());
        PinHandler pinToken = new PinHandler(action + getStringType(request.getType()), request.getHostConnectedPrefix());
        char[] pass = null;
        Statistics statistics = new Statistics();

        try {

            Main.showLoadingScreen(prefix);
            //Abre o keystore(PFX ou ICP Brasil)
            KeyStore keyStore;
            // The token path is taken only when both the fixed-certificate-file and choose-file
            // settings are off; every other combination loads a file keystore.
            if (!configSigner.isUseCertificateFile() && !configSigner.isChooseFileCertificate()) {

                pinFile = null;
                if (configSigner.isLogOffToken()) {
                    // Logs out before the keystore is opened; the logout command is given a null
                    // request.
                    new LogoutPKCS11().doCommand((Request) null);
                }
                // Narrows the driver map returned by the configuration singleton in place, keeping
                // only keys that contain the lowercase marker; removal goes through the iterator
                // so the entry set can change while it is walked.
                if (configSigner.isUseNeoId()) {
                    // Removendo todos eles o que não sejam da NeoID
                    Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet().iterator();
                    //noinspection WhileLoopReplaceableByForEach
                    while (it.hasNext()) {
                        Map.Entry<String, String> item = it.next();
                        if (!item.getKey().contains("neoid")) {
                            it.remove();
                        }
                    }
                }
                // Runs after the filter above, so with both settings on, an entry survives only if
                // it also equals the selected token name ignoring case; if none match, the map
                // ends up empty.
                if (configSigner.isSelectedToken()) {
                    // Removendo todos eles o que não sejam do token selecionado
                    Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet().iterator();
                    //noinspection WhileLoopReplaceableByForEach
                    while (it.hasNext()) {
                        Map.Entry<String, String> item = it.next();
                        if (!item.getKey().equalsIgnoreCase(configSigner.getTokenNameSelected())) {
                            it.remove();
                        }
                    }
                }

                // A null keystore is treated as the user backing out of the selection and gives a
                // canceled response; the finally block still starts statistics and hides the
                // loading screen.
                KeystoreSelection ks = new KeystoreSelection(pinToken, batchSignatureContext);
                keyStore = ks.getKeyStore();
                if (keyStore == null) {
                    response.setActionCanceled(true);
                    return response;
                }

            } else {
                pinToken = null;

                // Hidden before the file dialog and password prompt; it is shown again only when
                // signing starts in the type branches.
                Main.hideLoadingScreen();
                File certFile;

                if (configSigner.isChooseFileCertificate()) {
                    // Within a batch, once a file has been chosen, later calls reuse its path from
                    // the context and the password kept in the configuration, so the user picks
                    // the file and types the password only once.
                    if (batchSignatureContext != null && batchSignatureContext.isKeyStoreSelected()) {
                        certFile = new File(batchSignatureContext.getKeyStore());
                        pass = configSigner.getCertificateFilePass();
                    } else {
                        certFile = FileUtil.selectA1Certificate();
                        // Canceling throws a message containing "cancel". Because pinToken is null
                        // on this path, the generic catch turns it into a canceled response rather
                        // than an error.
                        pinFile.init();
                        if (pinFile.getActionCanceled()) {
                            logger.info("Assinatura cancelada pelo Usuário");
                            throw new RuntimeException("Assinatura cancelada pelo usuário");
                        }
                        pass = pinFile.getPwd();
                        // Stored so that the reuse branch above can read it on the next call of
                        // the same batch.
                        configSigner.setCertificateFilePass(pass);
                    }
                } else {
                    certFile = new File(configSigner.getCertificateFilePath());
                    // With the fixed file setting, the saved password is used only when saving is
                    // enabled; otherwise the user is asked on each call.
                    if (configSigner.isSaveCertificateFilePass()) {
                        pass = configSigner.getCertificateFilePass();
                    } else {
                        pinFile.init();
                        if (pinFile.getActionCanceled()) {
                            logger.info("Assinatura cancelada pelo usuário");
                            throw new RuntimeException("Assinatura cancelada pelo usuário");
                        }
                        pass = pinFile.getPwd();
                    }
                }

                KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(certFile);
                keyStore = loader.getKeyStore(String.copyValueOf(pass));
                // Records the file path on the first call of a batch so the context holds it for
                // the reuse branch above.
                if (batchSignatureContext != null && !batchSignatureContext.isKeyStoreSelected()) {
                    batchSignatureContext.setKeyStore(certFile.getAbsolutePath());
                }
            }
            String alias = CertUtils.getAlias(request.getAlias(), keyStore, batchSignatureContext);

            if (response.getActionCanceled()) {
                return response;
            }

            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            // obtendo a chave privada do certificado
            PrivateKey privateKey = null;
            // Token keys are read with a null password, while file keys use the same password that
            // opened the file.
            if (!configSigner.isUseCertificateFile() && !configSigner.isChooseFileCertificate()) {
                privateKey = (PrivateKey) keyStore.getKey(alias, null);
            } else {
                privateKey = (PrivateKey) keyStore.getKey(alias, pass);
            }

            // ASSINANDO
            PKCS7Signer signer = PKCS7Factory.getInstance().factoryDefault();
            // The full chain from the keystore is attached, not only the leaf certificate.
            signer.setCertificates(keyStore.getCertificateChain(alias));
            signer.setPrivateKey(privateKey);

            String osName = System.getProperty("os.name");

            try {
                // valueOf is case-sensitive and validation accepts any case, so the requested name
                // is first matched to the enum constant ignoring case.
                String algorithmName = request.getAlgorithm();
                for (SignerAlgorithmEnum candidate : SignerAlgorithmEnum.values()) {
                    if (candidate.name().equalsIgnoreCase(algorithmName)) {
                        algorithmName = candidate.name();
                    }
                }
                signer.setAlgorithm(SignerAlgorithmEnum.valueOf(algorithmName));
                // On Windows the requested algorithm is always replaced with SHA256withRSA, even
                // when SHA512withRSA was asked for; this matches the SHA-256 length check on hash
                // inputs below.
                if (osName.contains("indows")) {
                    logger.info("Windows detected, Algorithm setted to SHA256");
                    signer.setAlgorithm(SignerAlgorithmEnum.SHA256withRSA);
                }
            } catch (Throwable error) {
                // Any failure in the lookup, such as valueOf getting a name not in the enum, falls
                // back to DEFAULT; in that case the Windows override is skipped.
                signer.setAlgorithm(SignerAlgorithmEnum.DEFAULT);
            }

            // Validation only lets RB, RT and RV through, so the RC, RA and default cases are not
            // reached from doCommand. The policy is upper-cased first, so a lowercase "rt" is
            // treated as RT.
            switch (request.getSignaturePolicy().toUpperCase(Locale.ROOT)) {
                case "RB":
                    statistics.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_4.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_4);
                    break;
                case "RT":
                    statistics.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_4.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_4);
                    break;
                case "RV":
                    statistics.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_4.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_4);
                    break;
                case "RC":
                    statistics.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_4.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_4);
                    break;
                case "RA":
                    statistics.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_5.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_5);
                    break;
                default:
                    statistics.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_4.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_4);
                    break;
            }

            // Switches LCR validation off in the shared repository for this signing. It is
            // switched back on at the end of the success path, in both catch blocks and in
            // finally.
            if (configSigner.isLcrOff()) {
                ConfigurationRepo.getInstance().setValidateLCR(false);
                logger.warn("Assinando sem validação de LCR!");
            }

            // Verificação do tipo de co-assinatura
            if (request.getType().equalsIgnoreCase("hash")) {
                statistics.setType("hash");
                // Shown again here because the file path hid it before prompting.
                Main.showLoadingScreen(prefix);
                int indexSignature = 0;
                // Items are matched to signatures by position; validateRequest guarantees equal
                // list sizes, so get(indexSignature) stays in range.
                for (String hash : request.getListOfInputData()) {
                    logger.debug("Hash a ser co-assinado: " + hash);
                    if (osName.contains("indows")) {
                        // The lengths are of the base64 text: a 32-byte SHA-256 digest encodes to
                        // 44 characters and a 64-byte SHA-512 digest to 88. So on Windows a
                        // 44-character hash passes and an 88-character one is rejected, and
                        // elsewhere the reverse holds.
                        if (hash.length() > 44) { // SHA-256
                            // The first bad hash stops the whole batch; signatures already made
                            // for earlier items stay in the response lists, and the finally block
                            // still runs.
                            response.setRequestId(request.getRequestId());
                            response.setHasError(true);
                            response.setMsgError("O HASH para co-assinatura em ambiente Windows deve ser SHA-256!");
                            logger.error("O HASH para co-assinatura em ambiente Windows deve ser SHA-256!, input: " + hash);
                            return response;
                        }
                    } else {
                        if (hash.length() < 88) { // SHA-512
                            response.setRequestId(request.getRequestId());
                            response.setHasError(true);
                            response.setMsgError("O HASH para co-assinatura em ambiente Linux ou MAC deve ser SHA-512!");
                            logger.error("O HASH para co-assinatura em ambiente Linux ou MAC deve ser SHA-512!, input: " + hash);
                            return response;
                        }
                    }

                    byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(hash);
                    // The response echoes each input in the same order as its new signature.
                    response.getListOfOriginalContents().add(hash);
                    byte[] byteArrayOriginalSignature = Base64Utils.base64Decode(request.getListOfInputSignatures().get(indexSignature));
                    // These statistics fields are overwritten on each iteration, so only the last
                    // item's sizes and timings are reported.
                    statistics.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    statistics.setStart(System.currentTimeMillis());
                    byte[] temp = signer.doHashCoSign(byteArrayOriginalInputData, byteArrayOriginalSignature);
                    statistics.setEnd(System.currentTimeMillis());
                    statistics.setLengthSignature(temp.length);
                    response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                    // Drops the references to the buffers so they can be collected; the old arrays
                    // are not zeroed.
                    byteArrayOriginalInputData = new byte[0];
                    temp = new byte[0];
                    byteArrayOriginalSignature = new byte[0];
                    indexSignature++;
                }

            } else if (request.getType().equalsIgnoreCase("text")) {
                statistics.setType("text");
                Main.showLoadingScreen(prefix);
                int indexSignature = 0;
                for (String text : request.getListOfInputData()) {
                    response.getListOfOriginalContents().add(text);
                    // Text is turned into bytes with the request's encoding (UTF-8 by default)
                    // instead of being base64-decoded, and it goes to doDetachedSign, not
                    // doHashCoSign.
                    byte[] byteArrayOriginalInputData = contentToBytes(text, request.getTextEncoding());
                    byte[] byteArrayOriginalSignature = Base64Utils.base64Decode(request.getListOfInputSignatures().get(indexSignature));
                    statistics.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    statistics.setStart(System.currentTimeMillis());
                    byte[] temp = signer.doDetachedSign(byteArrayOriginalInputData, byteArrayOriginalSignature);
                    statistics.setEnd(System.currentTimeMillis());
                    statistics.setLengthSignature(temp.length);
                    response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                    byteArrayOriginalInputData = new byte[0];
                    temp = new byte[0];
                    byteArrayOriginalSignature = new byte[0];
                    indexSignature++;
                }
            } else if (request.getType().equalsIgnoreCase("base64")) {
                statistics.setType("base64");
                Main.showLoadingScreen(prefix);
                
                int indexSignature = 0;
                for (String base64 : request.getListOfInputData()) {
                	// Same as the text branch, except that the input is base64-decoded rather than
                	// encoded with textEncoding.
                	byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(base64);
                    byte[] byteArrayOriginalSignature = Base64Utils.base64Decode(request.getListOfInputSignatures().get(indexSignature));
                    response.getListOfOriginalContents().add(base64);
                    
                    statistics.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    statistics.setStart(System.currentTimeMillis());
                    byte[] temp = signer.doDetachedSign(byteArrayOriginalInputData, byteArrayOriginalSignature);
                    statistics.setEnd(System.currentTimeMillis());
                    statistics.setLengthSignature(temp.length);
                    response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                    
                    temp = new byte[0];
                    byteArrayOriginalInputData = new byte[0];
                    byteArrayOriginalSignature = new byte[0];
                    
                    indexSignature++;
                }
            }

            // Reached only after every item is signed; the certificate details below describe the
            // single signer of the whole batch.
            response.setRequestId(request.getRequestId());
            response.setPublicKey(Base64Utils.base64Encode(cert.getPublicKey().getEncoded()));
            Certificate certificate = new Certificate();
            certificate.setAlias(alias);
            certificate.setProvider(keyStore.getProvider().getName());
            certificate.setSubject(cert.getSubjectDN().getName());
            // The pattern gives day, abbreviated month name, four-digit year, 24-hour time and
            // zone. The no-argument constructor uses the default locale, so month names follow the
            // machine's language, while the zone is fixed to GMT.
            SimpleDateFormat dateFormat = new SimpleDateFormat();
            dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
            dateFormat.applyPattern("dd MMM yyyy HH:mm:ss z");
            certificate.setNotAfter(dateFormat.format(cert.getNotAfter()));
            certificate.setNotBefore(dateFormat.format(cert.getNotBefore()));
            setCertExpDate(cert.getNotAfter());
            response.setBy(certificate);
            response.setNotAfterDateCertificate(cert.getNotAfter());
            statistics.setToken(keyStore.getProvider().getName());
            statistics.setAlgorithm(signer.getAlgorithm());
            statistics.setSuccess(true);
            BasicCertificate basicCert = new BasicCertificate(cert);
            try {
                // Records the first Authority Information Access entry. If that collection is
                // empty, next() throws NoSuchElementException, which is only logged, so the
                // signing still counts as a success.
                statistics.setCaURL(basicCert.getAuthorityInfoAccess().iterator().next());
            } catch (Throwable error) {
                ConfigurationRepo.getInstance().setValidateLCR(true);
                logger.error(error.getMessage());
            }
            ConfigurationRepo.getInstance().setValidateLCR(true);
            logger.info("Assinado por: " + cert.getSubjectDN().getName());
            // Only clears local references so they can be collected.
            if (configSigner.isLogOffToken()) {
                keyStore = null;
                pinFile = null;
                pinToken = null;
                cert = null;
                privateKey = null;
                signer = null;
            }

            Main.hideLoadingScreen();
            return response;
        } catch (IncompatiblePolicyException error) {
            statistics.setSuccess(false);
            ConfigurationRepo.getInstance().setValidateLCR(true);

            String msg = "Seu certificado digital é muito recente (Raiz v12) e exige uma Política de Assinatura mais moderna. Por favor, atualize as configurações do Assinador ou entre em contato com o suporte.";
            logger.error(msg);
            Main.hideLoadingScreen();

            // The dialog is queued on the Swing event thread and the exception is thrown at once,
            // without waiting for the user to close the dialog.
            SwingUtilities.invokeLater(() -> {
                SignerDialog.showMessageDialog(null, msg, "Política Incompatível", JOptionPane.WARNING_MESSAGE);
            });

            throw new RuntimeException(msg, error);

        } catch (Throwable error) {
            statistics.setSuccess(false);
            ConfigurationRepo.getInstance().setValidateLCR(true);

            // A message containing "cancel" in any letter case, such as the file-password cancel
            // above, returns a canceled response on the file path, where pinToken is null. On the
            // token path the handler is flagged instead, so the checks below return canceled.
            if (error.getMessage() != null && error.getMessage().toLowerCase().contains("cancel")) {
                if (pinToken == null) {
                    response.setActionCanceled(true);
                    return response;
                }
                pinToken.setActionCanceled(true);

            }
            // With an InvocationTargetException cause, the outcome is decided in this order: file
            // handler canceled, token handler canceled, token path not canceled (rethrow), then a
            // LoginException target on the file path counts as a cancel. Anything else is
            // rethrown.
            if (error.getCause() != null) {
                if (error.getCause() instanceof InvocationTargetException) {
                    InvocationTargetException targetException = (InvocationTargetException) error.getCause();

                    if (pinFile != null && pinFile.getActionCanceled()) {
                        response.setActionCanceled(true);
                        return response;
                    } else if (pinToken != null && pinToken.getActionCanceled()) {
                        response.setActionCanceled(true);
                        return response;
                    } else if (pinToken != null && !pinToken.getActionCanceled()) {
                        response.setActionCanceled(false);
                        throw new RuntimeException(error.getMessage(), error);
                    } else if (targetException.getTargetException() != null) {
                        if (targetException.getTargetException() instanceof LoginException) {
                            response.setActionCanceled(true);
                            return response;
                        }
                    }
                    logger.error(error.getMessage());
                    throw new RuntimeException(error.getMessage(), error);
                }
            }
            // Without that cause, a token-path failure is a cancel if the PIN handler says so and
            // an error otherwise.
            if (pinToken != null && pinToken.getActionCanceled()) {
                response.setActionCanceled(true);
                return response;
            }
            if (pinToken != null && !pinToken.getActionCanceled()) {
                response.setActionCanceled(false);
                throw new RuntimeException(error.getMessage(), error);
            }
            // Reached only on the file path when no cancel was detected; the error is logged and
            // rethrown wrapped.
            ConfigurationRepo.getInstance().setValidateLCR(true);
            logger.error(error.getMessage());
            Main.hideLoadingScreen();
            throw new RuntimeException(error.getMessage(), error);
        } finally {
            // Runs on every exit once the try has started, early returns included. LCR validation
            // is re-enabled, and the statistics go out on a new thread with whatever fields were
            // set by then.
            ConfigurationRepo.getInstance().setValidateLCR(true);
            statistics.setWeb(fromWeb);
            Thread signThread = new Thread(statistics);
            signThread.start();
            Main.hideLoadingScreen();
        }

    }

    /**
     * Efetua a validação dos dados recebidos através do objeto Request(Solicitação de serviço - comados contidos)
     *
     * @param request - BatchCoSignRequest
     * @throws Exception
     */
    private void validateRequest(BatchCoSignRequest request) throws Exception {

        // Type
        if (request.getType().isEmpty()) {
            logger.error("Não foi informado um tipo para co-assinatura em lote, use: hash||text||base64");
            throw new Exception(
                    "Não foi informado um tipo para co-assinatura em lote, use: hash||text||base64");
        }

        // Accepts, in any letter case, only the three types that doCommand branches on, so exactly
        // one signing loop runs.
        if (!(request.getType().equalsIgnoreCase("hash")
                || request.getType().equalsIgnoreCase("text") || request.getType().equalsIgnoreCase("base64"))) {
            logger.error("Os valores permitidos para Type, em co-assinaturas são: hash, text ou base64");
            throw new Exception(
                    "Os valores permitidos para Type, em co-assinaturas são: hash, text ou base64");
        }

        // inputData
        if (request.getListOfInputData().isEmpty()) {
            logger.error("Não foi fornecido o Hash, ou Texto, ou Base64 para ser co-assinado");
            throw new Exception(
                    "Não foi fornecido o Hash, ou Texto, ou Base64 para ser co-assinado\"");
        }

        // Signatures
        if (request.getListOfInputSignatures().isEmpty()) {
            logger.error("Não foi informada nenhuma assinatura prévia para co-assinar!");
            throw new Exception(
                    "Não foi informada nenhuma assinatura prévia para co-assinar!");
        }

        // Equal sizes let doCommand index the signature list by data position; for example, 3
        // inputs with 2 signatures are rejected here instead of failing at the third item.
        if (request.getListOfInputSignatures().size() != request.getListOfInputData().size()) {
            logger.error("A quantidade de dados (InputData) a ser co-assinados" + request.getListOfInputData().size() + "está diferente da quantidade de Assinaturas prévias:"
                    + request.getListOfInputSignatures().size());
            throw new Exception("A quantidade de dados (InputData) a ser co-assinados" + request.getListOfInputData().size() + "está diferente da quantidade de Assinaturas prévias:"
                    + request.getListOfInputSignatures().size());
        }

        // The comparison ignores case here, and the policy switch in doCommand upper-cases the
        // value, so lowercase values are signed with the requested policy.
        if (!(request.getSignaturePolicy().equalsIgnoreCase("RB")
                || request.getSignaturePolicy().equalsIgnoreCase("RT") || request.getSignaturePolicy().equalsIgnoreCase("RV"))) {
            logger.error("Os valores permitidos para SignaturePolicy, em co-assinaturas são: RB, RT ou RV");
            throw new Exception(
                    "Os valores permitidos para SignaturePolicy em co-assinaturas são: RB, RT ou RV");
        }

        // Only these two names pass, in any case; doCommand then matches them to the enum constant
        // ignoring case, and on Windows overrides the choice.
        if (!(request.getAlgorithm().equalsIgnoreCase("SHA512withRSA")
                || request.getAlgorithm().equalsIgnoreCase("SHA256withRSA"))) {
            logger.error("Os valores permitidos para Alghorithm, em co-assinaturas são: SHA512withRSA ou SHA25withRSA");
            throw new Exception(
                    "Os valores permitidos para Alghorithm, em co-assinaturas são: SHA512withRSA ou SHA25withRSA");
        }
    }

    /**
     * Label appended to the PIN dialog titles; any value other than the four known types gives
     * "Desconhecido".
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
        }
        return "Desconhecido";
    }

    /**
     * Returns the expiry stored by the last successful doCommand on this instance, or null if none
     * has succeeded.
     */
    public Date getCertExpDate() {
        return certExpDate;
    }

    public void setCertExpDate(Date certExpDate) {
        this.certExpDate = certExpDate;
    }

}
