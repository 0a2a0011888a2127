/*
 * Signs a batch of base64 CMS items for the "package" command. doCommand validates the request,
 * then loads a key store either from a PKCS#11 token through KeystoreSelection or from a
 * certificate file opened with a password. It then resolves an alias, builds a PKCS7Signer and
 * runs envelopDetachedSign on each parsed item. The signatures and signer certificate data go into
 * the response field. An optional BatchSignatureContext carries the chosen key store and alias
 * across the calls of a batch.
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
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SimpleTimeZone;

import javax.security.auth.login.LoginException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.core.util.Base64Utils;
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
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageSign extends AbstractCommand<PackageRequest, PackageResponse> {

    private static final Logger logger = LoggerFactory.getLogger(PackageSign.class);
    /**
     * Created once per command instance and returned by every doCommand call, so signatures from
     * repeated calls on one instance accumulate in the same list.
     */
    private PackageResponse response = new PackageResponse();
    SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
    /**
     * Set from the signer certificate's notAfter only after a whole batch is signed; it stays null
     * if the call returns early or fails.
     */
    private Date certExpDate;

    @Override
    public PackageResponse doCommand(PackageRequest request) throws Throwable {
        // Delegates with no batch context, so on the file path the certificate file and password
        // are obtained again on each call.
        return doCommand(request, null);
    }

    public PackageResponse doCommand(PackageRequest request, BatchSignatureContext batchSignatureContext) throws Throwable {
        // Runs outside the try block, so an empty input list fails with a plain Exception before
        // any dialog appears. In that case the finally block does not run and no statistics thread
        // is started.
        validateRequest(request);
        // A request counts as coming from the web when it names a non-empty connected host; this
        // flag is used only in the statistics record.
        boolean fromWeb = request.getHostConnected() != null && !request.getHostConnected().isEmpty();
        String prefix = request.getHostConnectedPrefix();
        String action = "Envelopar";
        PinHandlerFile pinFile = new PinHandlerFile(action + "Envelopar Assinatura", request.getHostConnectedPrefix());
        PinHandler pinToken = new PinHandler(action + "Envelopar Assinatura", request.getHostConnectedPrefix());
        // Password for a certificate file. It stays null on the token path, where the key is read
        // without a password.
        char[] pass = null;
        // Collects timing, provider, algorithm and outcome. The finally block runs it on its own
        // thread whatever the result.
        Statistics instaSta = new Statistics();
        try {
            Main.showLoadingScreen(prefix);
            KeyStore keyStore = null;

            // The token path is taken only when neither a fixed certificate file nor file choosing
            // is configured. pinFile is cleared so that the catch block judges cancellation by
            // pinToken alone.
            if (!configSigner.isUseCertificateFile() && !configSigner.isChooseFileCertificate()) {
                pinFile = null;
                //Logout forçado        
                if (configSigner.isLogOffToken()) {
                    new LogoutPKCS11().doCommand((Request) null);
                }
                if (configSigner.isUseNeoId()) {
                    // Removes every driver whose name lacks the case-sensitive substring "neoid".
                    // The removal goes through the entry-set iterator, so it changes the map
                    // returned by getDrivers.
                    Set<Map.Entry<String, String>> Drivers = Configuration.getInstance().getDrivers().entrySet();
                    for (Iterator<Map.Entry<String, String>> it = Drivers.iterator(); it.hasNext();) {
                        Entry<String, String> item = it.next();
                        if (!item.getKey().contains("neoid")) {
                            it.remove();
                        }
                    }
                }
                //verifica se é para selecionar driver apenas para o token
                if (configSigner.isSelectedToken()) {
                    // Keeps only the driver whose name equals the selected token name, ignoring
                    // case. If the neoid filter also ran, what remains is the intersection of both
                    // filters, which may be empty.
                    Set<Map.Entry<String, String>> Drivers = Configuration.getInstance().getDrivers().entrySet();
                    for (Iterator<Map.Entry<String, String>> it = Drivers.iterator(); it.hasNext();) {
                        Entry<String, String> item = it.next();
                        if (!item.getKey().equalsIgnoreCase(configSigner.getTokenNameSelected())) {
                            it.remove();
                        }
                    }
                }
                KeystoreSelection ks = new KeystoreSelection(pinToken, batchSignatureContext);
                keyStore = ks.getKeyStore();
                // A null key store means no certificate was chosen, so a canceled response is
                // returned; the finally block still runs.
                if (keyStore == null) {
                    //Certificado não selecionado. Ação cancelada pelo usuário
                    this.response.setActionCanceled(true);
                    return this.response;
                }
            } else {
                // On the file path pinToken is cleared, so the catch block decides by pinFile and
                // by a LoginException target. The loading screen is hidden while the file and
                // password dialogs may be shown.
                pinToken = null;
                Main.hideLoadingScreen();
                File certFile;
                if (configSigner.isChooseFileCertificate()) {
                    // When a batch has already picked its key store, the stored path and the
                    // password kept in the configuration are reused, so only the first item of the
                    // batch prompts.
                    if (batchSignatureContext != null && batchSignatureContext.isKeyStoreSelected()) {
                        certFile = new File(batchSignatureContext.getKeyStore());
                        pass = configSigner.getCertificateFilePass();
                    } else {
                        certFile = FileUtil.selectA1Certificate();
                        pinFile.init();
                        if (pinFile.getActionCanceled()) {
                            logger.info("Assinatura cancelada pelo Usuário");
                            // This exception is caught below. Because pinFile reports the
                            // cancellation, the call returns a canceled response instead of
                            // failing.
                            throw new RuntimeException("Assinatura cancelada pelo usuário");
                        }
                        pass = pinFile.getPwd();
                        // Stored in the configuration so that later batch items reusing the stored
                        // path also reuse this password.
                        configSigner.setCertificateFilePass(pass);
                    }
                } else {
                    // Uses the fixed file from the configuration. The password comes from the
                    // configuration only when saving it is enabled; otherwise a dialog asks for
                    // it.
                    certFile = new File(configSigner.getCertificateFilePath());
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
                // Records the file on the first item of a batch, so later items skip file
                // selection.
                if (batchSignatureContext != null && !batchSignatureContext.isKeyStoreSelected()) {
                    batchSignatureContext.setKeyStore(certFile.getAbsolutePath());
                }
            }

            // Resolves the alias from the requested alias, the key store and the batch context. If
            // the response is already marked canceled at this point, it is returned without
            // signing.
            String alias = CertUtils.getAlias(request.getAlias(), keyStore, batchSignatureContext);
            if (response.getActionCanceled()) {
                return this.response;
            }
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

            PrivateKey privateKey = null;
            // Token keys are fetched without a password; file keys use the same password that
            // opened the file.
            if (configSigner.isUseCertificateFile() == false && !configSigner.isChooseFileCertificate()) {
                privateKey = (PrivateKey) keyStore.getKey(alias, null);
            } else {
                privateKey = (PrivateKey) keyStore.getKey(alias, pass);
            }

            PKCS7Signer signer = PKCS7Factory.getInstance().factoryDefault();
            signer.setCertificates(keyStore.getCertificateChain(alias));
            signer.setPrivateKey(privateKey);
            // Turns off LCR checking in the global ConfigurationRepo for this call only. The
            // finally block turns it back on on every exit.
            if (configSigner.isLcrOff()) {
                ConfigurationRepo.getInstance().setValidateLCR(false);
                logger.warn("Assinando sem validação de LCR!");
            }

            Main.showLoadingScreen(prefix);
            
            // Each item is base64 of a DER-encoded CMS ContentInfo. It is parsed into
            // CMSSignedData and passed to envelopDetachedSign, and the base64 result is appended,
            // so output order matches input order. A malformed item throws and stops the rest of
            // the batch.
            for (String inputData : request.getListOfInputData()) {
                // Start and end are overwritten for each item, so the statistics record the timing
                // of the last item only.
                instaSta.setStart(System.currentTimeMillis());
                byte[] inputBytes = Base64Utils.base64Decode(inputData);

                ContentInfo ci = ContentInfo.getInstance(ASN1Sequence.fromByteArray(inputBytes));
                CMSSignedData signedData = new CMSSignedData(ci);

                //Processo de assinatura
                byte[] signature;
                signature = signer.envelopDetachedSign(signedData);
                response.getListOfSignatures().add(Base64Utils.base64Encode(signature));
                instaSta.setEnd(System.currentTimeMillis());
            }
            this.response.setRequestId(request.getRequestId());
            // The public key is returned as base64 of its encoded form.
            this.response.setPublicKey(Base64Utils.base64Encode(cert.getPublicKey().getEncoded()));
            Certificate by = new Certificate();
            by.setAlias(alias);
            by.setProvider(keyStore.getProvider().getName());
            by.setSubject(cert.getSubjectDN().getName());
            // No locale is given, so month abbreviations follow the JVM default locale. The time
            // zone is fixed to GMT.
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
            sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
            by.setNotAfter(sdf.format(cert.getNotAfter()));
            by.setNotBefore(sdf.format(cert.getNotBefore()));
            setCertExpDate(cert.getNotAfter());
            this.response.setBy(by);
            this.response.setNotAfterDateCertificate(cert.getNotAfter());
            instaSta.setToken(keyStore.getProvider().getName());
            instaSta.setAlgorithm(signer.getAlgorithm());
            instaSta.setSuccess(true);
            BasicCertificate bc = new BasicCertificate(cert);
            // The CA URL is the first authority-information-access entry. If there is none, or
            // reading it throws, the error is only logged and signing still counts as successful.
            try {
                instaSta.setCaURL(bc.getAuthorityInfoAccess().iterator().next());
            } catch (Throwable error) {
                ConfigurationRepo.getInstance().setValidateLCR(true);
                logger.error(error.getMessage());
            }
            ConfigurationRepo.getInstance().setValidateLCR(true);
            logger.info("Assinado por: " + cert.getSubjectDN().getName());
            // With forced token logout configured, the references to key store, key, certificate,
            // signer and PIN handlers are dropped before returning.
            if (configSigner.isLogOffToken()) {
                keyStore = null;
                pinFile = null;
                pinToken = null;
                cert = null;
                privateKey = null;
                signer = null;

            }
            Main.hideLoadingScreen();

            return this.response;
        } catch (Exception error) {
            // Marks failure in the statistics first. When the cause is an
            // InvocationTargetException, a canceled PIN dialog gives a canceled response, and a
            // non-null, uncanceled pinToken rethrows. With pinToken null (the file path), a
            // LoginException target is treated as a cancellation; anything else is logged and
            // rethrown. For example, a user who cancels the token PIN dialog gets a canceled
            // response, not an error.
            instaSta.setSuccess(false);
            ConfigurationRepo.getInstance().setValidateLCR(true);
            if (error.getCause() instanceof InvocationTargetException) {
                InvocationTargetException targetException = (InvocationTargetException) error.getCause();
                if (pinFile != null && pinFile.getActionCanceled()) {
                    this.response.setActionCanceled(true);
                    return this.response;
                } else if (pinToken != null && pinToken.getActionCanceled()) {
                    this.response.setActionCanceled(true);
                    return this.response;
                } else if (pinToken != null && !pinToken.getActionCanceled()) {
                    this.response.setActionCanceled(false);
                    throw new RuntimeException(error.getMessage(), error);
                } else if (targetException.getTargetException() instanceof LoginException) {
                    this.response.setActionCanceled(true);
                    return this.response;
                } else {
                    logger.error(error.getMessage());
                    throw new RuntimeException(error.getMessage(), error);
                }
            } else if ((pinToken != null && pinToken.getActionCanceled()) || (pinFile != null && pinFile.getActionCanceled())) {
                this.response.setActionCanceled(true);
                return this.response;
            } else if (pinToken != null && !pinToken.getActionCanceled()) {
                this.response.setActionCanceled(false);
                throw new RuntimeException(error.getMessage(), error);
            }
            ConfigurationRepo.getInstance().setValidateLCR(true);
            logger.error(error.getMessage());
            Main.hideLoadingScreen();
            throw new RuntimeException(error.getMessage(), error);
        } finally {
            // Runs on every exit after validation, including the early canceled returns. It
            // restores LCR checking, sends the statistics on a new thread and hides the loading
            // screen.
            ConfigurationRepo.getInstance().setValidateLCR(true);
            instaSta.setWeb(fromWeb);
            Thread trSign = new Thread(instaSta);
            trSign.start();
            Main.hideLoadingScreen();
        }
    }

    public Date getCertExpDate() {
        return certExpDate;
    }

    public void setCertExpDate(Date certExpDate) {
        this.certExpDate = certExpDate;
    }

    /**
     * Checks only that the list is non-empty; the content of each entry is not checked until it is
     * decoded and parsed during signing.
     */
    private void validateRequest(PackageRequest request) throws Exception {
        if (request.getListOfInputData().isEmpty()) {
            logger.error("Não foi fornecido os dados assinados em base64!");
            throw new Exception("Não foi fornecido os dados assinados em base64!");
        }
    }

}
