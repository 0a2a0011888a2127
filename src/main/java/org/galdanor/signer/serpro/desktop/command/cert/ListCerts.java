package org.galdanor.signer.serpro.desktop.command.cert;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.signer.BatchSignatureContext;
import org.galdanor.signer.serpro.desktop.exception.ActionCanceledException;
import org.galdanor.signer.serpro.desktop.pkcs11info.KeystoreSelection;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.galdanor.signer.serpro.desktop.ui.PinHandlerFile;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comando "listcerts": lista os certificados com chave privada disponíveis para assinatura.
 * <p>
 * Conforme as configurações, carrega o certificado em arquivo (A1, pedindo a senha quando não
 * está salva) ou os tokens e cartões da máquina (A3, pedindo o PIN), da mesma forma que a
 * assinatura. O repositório carregado e a senha do arquivo ficam guardados nesta instância
 * ({@link #getKeyStore()}, {@link #getPass()}), para que o chamador use a chave do certificado
 * escolhido sem pedir a senha de novo.
 */
public class ListCerts extends AbstractCommand<ListCertsRequest, ListCertsResponse> {

    private static final Logger logger = LoggerFactory.getLogger(ListCerts.class);

    /**
     * Both fields are set by each load and kept until the next one, so getKeyStore and getPass
     * always reflect the last doCommand call.
     */
    private KeyStore keyStore;
    private char[] pass;

    @Override
    public ListCertsResponse doCommand(ListCertsRequest request) throws Exception {
        return doCommand(request, null);
    }

    /**
     * Carrega o repositório de chaves (A1 ou token) e lista os seus certificados. Numa assinatura
     * em lote, reaproveita o arquivo ou o token escolhido no primeiro documento.
     *
     * @param request               para que o certificado será usado (texto do pedido de PIN)
     * @param batchSignatureContext contexto do lote; pode ser nulo
     * @return os certificados; actionCanceled quando o usuário desistiu
     */
    public ListCertsResponse doCommand(ListCertsRequest request, BatchSignatureContext batchSignatureContext)
            throws Exception {
        ListCertsResponse response = new ListCertsResponse();
        if (request != null) {
            response.setRequestId(request.getRequestId());
        }
        // Without a request, the PIN and password dialogs get empty texts instead of failing.
        String useCertFor = request != null ? request.getUseCertFor() : "";
        String prefix = request != null ? request.getHostConnectedPrefix() : "";

        SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

        // Either file flag wins over tokens. The same test in CryptoCommand decides which password
        // getKey receives, so the two must stay in step.
        if (configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate()) {
            if (!loadCertificateFile(configSigner, useCertFor, prefix, batchSignatureContext)) {
                response.setActionCanceled(true);
                return response;
            }
        } else if (!loadToken(configSigner, useCertFor, prefix, batchSignatureContext)) {
            response.setActionCanceled(true);
            return response;
        }

        fillCertificates(keyStore, response);
        return response;
    }

    /**
     * Lista os certificados com chave privada do repositório informado, que passa a ser o
     * repositório desta instância.
     */
    public ListCertsResponse doCommand(KeyStore keyStore) throws KeyStoreException {
        this.keyStore = keyStore;
        ListCertsResponse response = new ListCertsResponse();
        fillCertificates(keyStore, response);
        return response;
    }

    /**
     * O repositório de chaves carregado pelo último doCommand; nulo antes dele ou se o usuário
     * desistiu.
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * A senha do certificado em arquivo (A1) usada para carregá-lo; nula para tokens.
     */
    public char[] getPass() {
        return pass;
    }

    private boolean loadCertificateFile(SerproSignerConfigurations configSigner, String useCertFor, String prefix,
            BatchSignatureContext batchSignatureContext) {
        // Hidden before any file chooser or password dialog is shown.
        Main.hideLoadingScreen();
        PinHandlerFile pinFile = new PinHandlerFile(useCertFor, prefix);
        File fileP12;

        if (configSigner.isChooseFileCertificate()) {
            if (batchSignatureContext != null && batchSignatureContext.isKeyStoreSelected()) {
                fileP12 = new File(batchSignatureContext.getKeyStore());
                pass = configSigner.getCertificateFilePass();
            } else {
                fileP12 = FileUtil.selectA1Certificate();
                if (fileP12 == null) {
                    logger.info("Seleção do certificado em arquivo cancelada pelo usuário");
                    return false;
                }
                pinFile.init();
                if (pinFile.getActionCanceled()) {
                    logger.info("Senha do certificado em arquivo cancelada pelo usuário");
                    return false;
                }
                pass = pinFile.getPwd();
                configSigner.setCertificateFilePass(pass);
            }
        } else {
            fileP12 = new File(configSigner.getCertificateFilePath());
            if (configSigner.isSaveCertificateFilePass()) {
                pass = configSigner.getCertificateFilePass();
            } else {
                pinFile.init();
                if (pinFile.getActionCanceled()) {
                    logger.info("Senha do certificado em arquivo cancelada pelo usuário");
                    return false;
                }
                pass = pinFile.getPwd();
            }
        }

        // String.copyValueOf throws on a null array. An absent password becomes the empty password
        // instead.
        if (pass == null) {
            pass = new char[0];
        }
        logger.info("Carregando certificado em arquivo: {}", fileP12.getAbsolutePath());
        KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(fileP12);
        keyStore = loader.getKeyStore(String.copyValueOf(pass));

        // Only the first document of a batch records the file, as an absolute path, so later
        // documents skip the chooser.
        if (batchSignatureContext != null && !batchSignatureContext.isKeyStoreSelected()) {
            batchSignatureContext.setKeyStore(fileP12.getAbsolutePath());
        }
        // A null key store from the loader is reported to the caller as actionCanceled, not as an
        // error.
        return keyStore != null;
    }

    private boolean loadToken(SerproSignerConfigurations configSigner, String useCertFor, String prefix,
            BatchSignatureContext batchSignatureContext) throws Exception {
        // Cleared so a password left from an earlier A1 load is never handed out for a token.
        pass = null;
        // Closing the open sessions first makes the token ask for the PIN again.
        if (configSigner.isLogOffToken()) {
            new LogoutPKCS11().doCommand((Request) null);
        }

        // Mesmos filtros de drivers da assinatura: só o NeoID, ou só o token escolhido
        if (configSigner.isUseNeoId()) {
            // Keeps only drivers whose key contains "neoid", case-sensitive. When both flags are
            // set, both filters apply and only entries passing each survive.
            Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet().iterator();
            while (it.hasNext()) {
                if (!it.next().getKey().contains("neoid")) {
                    it.remove();
                }
            }
        }
        if (configSigner.isSelectedToken()) {
            Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet().iterator();
            while (it.hasNext()) {
                // The selected token name is matched case-insensitively against the driver key.
                if (!it.next().getKey().equalsIgnoreCase(configSigner.getTokenNameSelected())) {
                    it.remove();
                }
            }
        }

        PinHandler pinToken = new PinHandler(useCertFor, prefix);
        try {
            KeystoreSelection selection = new KeystoreSelection(pinToken, batchSignatureContext);
            keyStore = selection.getKeyStore();
        } catch (ActionCanceledException e) {
            logger.info("PIN do token cancelado pelo usuário");
            keyStore = null;
        }
        return keyStore != null;
    }

    private void fillCertificates(KeyStore keyStore, ListCertsResponse response) throws KeyStoreException {
        if (keyStore == null) {
            return;
        }
        // A local formatter per call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat();
        // Fixed GMT keeps the text independent of the machine's time zone. Month names still
        // follow the default locale.
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        sdf.applyPattern("dd MMM yyyy HH:mm:ss z");

        for (String alias : Collections.list(keyStore.aliases())) {
            // Trusted-certificate entries and non-X.509 certificates are skipped, so every listed
            // alias has a key entry.
            if (!keyStore.isKeyEntry(alias) || !(keyStore.getCertificate(alias) instanceof X509Certificate)) {
                continue;
            }
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            Certificate certificate = new Certificate();
            certificate.setAlias(alias);
            certificate.setProvider(keyStore.getProvider().getName());
            certificate.setSubject(cert.getSubjectDN().getName());
            certificate.setNotBefore(sdf.format(cert.getNotBefore()));
            certificate.setNotAfter(sdf.format(cert.getNotAfter()));
            response.getCertificates().add(certificate);
        }
        logger.info("{} certificado(s) disponível(is) em {}", response.getCertificates().size(),
                keyStore.getProvider().getName());
    }
}
