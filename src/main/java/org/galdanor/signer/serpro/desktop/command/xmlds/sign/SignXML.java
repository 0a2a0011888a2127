/*
 * Signs XML with enveloped XMLDSig signatures, taking inline XML strings, one local XML file, or
 * Base64-encoded XML as input. doCommand validates the request and then calls loadCertificate,
 * which opens a keystore from either a PKCS#12-style file with a password or a token chosen
 * through KeystoreSelection. loadCertificate leaves keyStore, alias, cert and privateKey in
 * instance fields, so it must run before sign and prepareResponseAfterSign, which read them. sign
 * picks the helper for the input type, and the helper fills the response's parallel lists of
 * signatures and original contents. On success a background thread hands a post-signature
 * verification to the Swing event thread, and the finally block re-enables LCR validation and
 * starts the Statistics object on its own thread.
 */
package org.galdanor.signer.serpro.desktop.command.xmlds.sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.security.auth.login.LoginException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.util.encoders.Base64;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.cert.CertUtils;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.command.signer.BatchSignatureContext;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifySignerResponse;
import org.galdanor.signer.serpro.desktop.command.xmlds.verify.RequestVerifyXML;
import org.galdanor.signer.serpro.desktop.command.xmlds.verify.ResponseVerifyXML;
import org.galdanor.signer.serpro.desktop.command.xmlds.verify.VerifyXML;
import org.galdanor.signer.serpro.desktop.pkcs11info.KeystoreSelection;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.galdanor.signer.serpro.desktop.ui.PinHandlerFile;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.utils.TelemetryUtil;
import org.galdanor.signer.xmldsig.Signer;
import org.galdanor.signer.xmldsig.impl.XMLDsigSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Each call of doCommand overwrites the per-call fields below, so the fields only describe the
 * most recent call.
 */
public class SignXML extends AbstractCommand<RequestSignXML, ResponseSignXML> {

    private static final Logger logger = LoggerFactory.getLogger(SignXML.class);

    /**
     * Set from the certificate's notAfter in prepareResponseAfterSign; it keeps its earlier value
     * when a call stops before that step.
     */
    private Date certExpDate;

    /**
     * Created anew in each doCommand try block; the signing helpers record type, timings, length
     * and success in it, and the finally block runs it as a Runnable.
     */
    private Statistics instaSta;

    /**
     * Both handlers are built in loadCertificate, which then sets the unused one to null;
     * handleCommandException uses that null to tell the file path from the token path.
     */
    private PinHandlerFile pinFile;
    private PinHandler pinToken;

    /**
     * Comes from the file loader on the A1 path or from KeystoreSelection on the token path; sign
     * reads the certificate chain from it under alias.
     */
    private KeyStore keyStore;

    /**
     * Certificate stored under alias; it feeds the signer log line and every certificate field of
     * the response.
     */
    private X509Certificate cert;

    /**
     * Read with the file password on the A1 path and with a null password on the token path; alias
     * is resolved by CertUtils.getAlias.
     */
    private PrivateKey privateKey;
    private String alias;

    @Override
    public String getCommandName() {
        // Command name; the request and response types are RequestSignXML and ResponseSignXML.
        return "signxmldsig";

    }

    @Override
    public ResponseSignXML doCommand(RequestSignXML request) throws Exception {
        // Passes a null batch context, so the keystore path and alias are not shared with other
        // calls through a batch.
        return doCommand(request, null);
    }

    /**
     * With a batch context, the first item records the chosen keystore and later items reuse it,
     * so the whole batch is signed with one certificate.
     */
    public ResponseSignXML doCommand(RequestSignXML request, BatchSignatureContext batchSignatureContext) throws Exception {
        Main.showLoadingScreen("");

        // This runs outside the try block, so a rejected request reaches the caller directly, with
        // no error dialog, LCR reset or statistics thread.
        validateRequest(request);

        Main.hideLoadingScreen();
        ResponseSignXML response = new ResponseSignXML();

        try {

            instaSta = new Statistics();

            // A null keystore from token selection sets actionCanceled instead of throwing; the
            // early return still runs the finally block.
            loadCertificate(request, batchSignatureContext, response);

            if (response.getActionCanceled()) {
                return response;
            }

            // The file helper sets actionCanceled when the file chooser is closed without a file.
            sign(request, response);

            if (response.getActionCanceled()) {
                return response;
            }

            prepareResponseAfterSign(request, response);

            Main.hideLoadingScreen();
            if (logger.isInfoEnabled()) {
                // cert is non-null here because loadCertificate either filled it or marked the
                // call canceled.
                logger.info("Assinado por: " + cert.getSubjectDN().getName());
            }

            // ── Verificação pós-assinatura XML em background (EDT) ──
            // Executada na EDT via invokeLater, a partir de uma thread separada
            final RequestSignXML finalRequest = request;
            // The verification reads this response after doCommand has returned; the extra thread
            // only queues the work with invokeLater, so the checks and their dialogs run on the
            // event thread.
            final ResponseSignXML finalResponse = response;
            new Thread(
                    () -> SwingUtilities.invokeLater(
                            () -> verificarAposAssinarXML(finalRequest, finalResponse)),
                    "thread-verificacao-pos-assinatura-xml")
                    .start();

        } catch (Throwable error) {
            // This may rethrow a RuntimeException; the finally block below still runs before it
            // propagates.
            handleCommandException(error, response);
        } finally {

            // Restores LCR validation on every outcome, because sign turns it off when lcrOff is
            // configured.
            ConfigurationRepo.getInstance().setValidateLCR(true);

            // The call counts as coming from the web only when hostConnected is non-null and
            // non-empty.
            boolean fromWeb = request.getHostConnected() != null && !"".equals(request.getHostConnected());

            instaSta.setWeb(fromWeb);
            // Statistics are sent for canceled and failed calls too, with whatever success flag
            // the steps left.
            Thread trSign = new Thread(instaSta);
            trSign.start();
            Main.hideLoadingScreen();
        }

        return response;

    }

    /**
     * Checks run in order: non-empty type, output type among file, xml and base64 in any case,
     * then per-type rules. For example, type xml with output file is rejected, while type file
     * with output base64 passes.
     */
    private void validateRequest(RequestSignXML request) throws RuntimeException {
        if (request.getType().isEmpty()) {
            throw new RuntimeException("Não foi informado um tipo para assinatura em XML, use: file||xml||xmlBase64 ");
        }
        // aplica apenas se o outputDataType for diferente de file, xml ou base64
        if (!request.getOutputDataType().equalsIgnoreCase("file")
                && !request.getOutputDataType().equalsIgnoreCase("xml")
                && !request.getOutputDataType().equalsIgnoreCase("base64")) {
            throw new RuntimeException("Formato de saida desconhecido, use xml||hash||base64");
        }

        // The type is lower-cased, so "xmlBase64" reaches the "xmlbase64" case.
        switch (request.getType().toLowerCase()) {
            case "xml":
                if (request.getListOfInputData().isEmpty()) {
                    throw new RuntimeException("Não foi fornecido  nenhum XML para ser assinado");
                }

                if (request.getOutputDataType().equalsIgnoreCase("file")) {
                    throw new RuntimeException("Tipo XML não permite formato de saida file");
                }

                break;
            case "xmlbase64":
                if (request.getListOfInputData().isEmpty()) {
                    throw new RuntimeException("Não foi fornecido o base64 do XML para ser assinado");
                }

                if (request.getOutputDataType().equalsIgnoreCase("file")) {
                    throw new RuntimeException("Tipo xmlBase64 não permite formato de saida file");
                }

                break;
            // No input-list check here, because the file comes from fileName or from a chooser in
            // signXMLFile.
            case "file":
                break;
            default:
                throw new RuntimeException("Tipo não reconhecido! Use: file||xml||xmlBase64");
        }
    }

    /**
     * Returns with actionCanceled set when no token keystore is chosen; throws when the password
     * dialog is canceled, and handleCommandException turns that throw into a cancellation.
     */
    private void loadCertificate(RequestSignXML request, BatchSignatureContext batchSignatureContext, ResponseSignXML response) throws Throwable {
        final String prefix = request.getHostConnectedPrefix();
        final String action = "Assinar";

        // The dialog title is the action plus the type label, e.g. type "xml" gives "Assinar XML".
        pinFile = new PinHandlerFile(action + getStringType(request.getType()), request.getHostConnectedPrefix());
        pinToken = new PinHandler(action + getStringType(request.getType()), request.getHostConnectedPrefix());

        char[] pass = null;

        SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
        Main.showLoadingScreen(prefix);
        // Either file setting selects the A1 path, and the token path is skipped.
        if (configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate()) {
            // A null pinToken later tells handleCommandException that a cancel message came from
            // the A1 path.
            pinToken = null;
            Main.hideLoadingScreen();
            File filep12;
            if (configSigner.isChooseFileCertificate()) {
                if (batchSignatureContext != null && batchSignatureContext.isKeyStoreSelected()) {
                    filep12 = new File(batchSignatureContext.getKeyStore());
                    pass = configSigner.getCertificateFilePass();
                } else {
                    filep12 = FileUtil.selectA1Certificate();
                    pinFile.init();
                    if (pinFile.getActionCanceled()) {
                        // The message contains "cancel" once lower-cased, so
                        // handleCommandException marks the response canceled and does not rethrow.
                        throw new RuntimeException("Assinatura XML, com A1, cancelada pelo usuário");
                    }
                    pass = pinFile.getPwd();
                    configSigner.setCertificateFilePass(pass);
                }

            } else {
                // A fixed configured file is used; the stored password is used only when saving
                // passwords is enabled, otherwise the user is prompted.
                filep12 = new File(configSigner.getCertificateFilePath());
                if (configSigner.isSaveCertificateFilePass()) {
                    pass = configSigner.getCertificateFilePass();
                } else {
                    pinFile.init();
                    if (pinFile.getActionCanceled()) {
                        throw new RuntimeException("Assinatura XML,com A1, cancelada pelo usuário");
                    }
                    pass = pinFile.getPwd();
                }
            }

            // Obtem a Loader para o tipo certificado
            KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(filep12);
            // Obtem o keyStore apartir do arquivo e senha fornecidos
            keyStore = loader.getKeyStore(String.copyValueOf(pass));
            // Adiciona o keyStore ao contexto de assinatura em lote

            if (batchSignatureContext != null && !batchSignatureContext.isKeyStoreSelected()) {
                // Recorded only when the context has no keystore yet, so the first item's choice
                // is kept for the batch.
                batchSignatureContext.setKeyStore(filep12.getAbsolutePath());
            }

        } else {
            pinFile = null;
            // Removes, through the iterator, every driver entry whose key lacks "neoid" from the
            // map returned by the configuration.
            if (configSigner.isUseNeoId()) {
                Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, String> item = it.next();
                    if (!item.getKey().contains("neoid")) {
                        it.remove();
                    }
                }
            }
            // Keeps only the driver whose key equals the selected token name, ignoring case; when
            // both filters run, the result can be empty.
            if (configSigner.isSelectedToken()) {
                Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, String> item = it.next();
                    if (!item.getKey().equalsIgnoreCase(configSigner.getTokenNameSelected())) {
                        it.remove();
                    }
                }
            }

            // A null keystore from the selection is treated as a user cancellation, not as an
            // error.
            KeystoreSelection ks = new KeystoreSelection(pinToken, batchSignatureContext);
            keyStore = ks.getKeyStore();
            if (keyStore == null) {
                response.setActionCanceled(true);
                return;
            }

        }
        if (response.getActionCanceled()) {
            return;
        }

        // Resolves the alias from the requested alias, the keystore and the batch context.
        alias = CertUtils.getAlias(request.getAlias(), keyStore, batchSignatureContext);

        // Obtem o certificado
        cert = (X509Certificate) keyStore.getCertificate(alias);

        // A1 keys are protected by the file password; token keys are read with a null password.
        if (configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate()) {
            privateKey = (PrivateKey) keyStore.getKey(alias, pass);
        } else {
            privateKey = (PrivateKey) keyStore.getKey(alias, null);
        }
    }

    /**
     * Builds the label for the PIN dialog titles; the three known types return a label with a
     * leading space.
     */
    private String getStringType(String type) {
        if (type.equalsIgnoreCase("xml")) {
            return " XML";
        }
        if (type.equalsIgnoreCase("file")) {
            return " Arquivo";
        }
        if (type.equalsIgnoreCase("xmlBase64")) {
            return " Arquivo XML codificado em Base64";
        }

        return "Desconhecido";
    }

    /**
     * Configures one XMLDsigSigner with the chain and key of alias, the request's reference id and
     * the algorithm, then hands it to the helper that matches the type.
     */
    private void sign(RequestSignXML request, ResponseSignXML response) throws Exception {
        Signer signerXML = new XMLDsigSigner();

        signerXML.setCertificateChain(keyStore.getCertificateChain(alias));
        signerXML.setPrivateKey(privateKey);

        signerXML.setReferenceId(request.getReferenceId());

        String algorithmName = request.getAlgorithm();
        // Only "sha1" and "sha256" are mapped, in any case; other values such as "SHA512withRSA"
        // are passed on unchanged.
        if ("sha1".equalsIgnoreCase(algorithmName)) {
            algorithmName = "SHA1withRSA";
        } else if ("sha256".equalsIgnoreCase(algorithmName)) {
            algorithmName = "SHA256withRSA";
        }
        // Any error from an unsupported name falls back to SHA1withRSA, and the statistics record
        // whatever algorithm the signer reports afterwards.
        try {
            signerXML.setSignatureAlgorithm(algorithmName);
        } catch (Throwable error) {
            signerXML.setSignatureAlgorithm("SHA1withRSA");
        }

        instaSta.setAlgorithm(signerXML.getSignatureAlgorithm());

        // Turns LCR validation off in the shared repository; prepareResponseAfterSign,
        // handleCommandException and doCommand's finally block turn it back on.
        if (SerproSignerConfigurations.getInstance().isLcrOff()) {
            ConfigurationRepo.getInstance().setValidateLCR(false);
            logger.warn("Assinando sem validação de LCR!");
        }

        if (request.getType().equalsIgnoreCase("xml")) {
            signXML(signerXML, request, response);
        } else if (request.getType().equalsIgnoreCase("file")) {
            signXMLFile(signerXML, request, response);
        } else if (request.getType().equalsIgnoreCase("xmlBase64")) {
            signXMLBase64(signerXML, request, response);
        }
    }

    /**
     * Signs each input string in order and appends the signed XML and the original at the same
     * time, so both lists stay index-aligned. Validation forbids file output for this type, so the
     * else branch produces Base64 of the UTF-8 bytes.
     */
    private void signXML(Signer signerXML, RequestSignXML request, ResponseSignXML response) throws Exception {
        logger.info("assinando XML");
        final String prefix = request.getHostConnectedPrefix();
        for (String xml : request.getListOfInputData()) {

            instaSta.setType("xml");
            Main.showLoadingScreen(prefix);
            // Start and end times are set again for each item.
            instaSta.setStart(System.currentTimeMillis());
            Document docAss = signerXML.signEnveloped(xml);
            instaSta.setEnd(System.currentTimeMillis());

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer trans = tf.newTransformer();

            StringWriter writer = new StringWriter();
            // Serializes with a default Transformer, which adds no indentation to the signed
            // document.
            trans.transform(new DOMSource(docAss), new StreamResult(writer));
            if (request.getOutputDataType().equalsIgnoreCase("xml")) {
                response.getListOfSignatures().add(writer.getBuffer().toString()); // retorna em xml o XML assinado.
            } else {
                response.getListOfSignatures().add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8))); // retorna em base64 o XML assinado.
            }
            writer.close();
            response.getListOfOriginalContents().add(xml);
            instaSta.setSuccess(true);
        }
    }

    /**
     * Handles one file, either named in the request or picked in a chooser, and returns either a
     * written file path or the signed XML text.
     */
    private void signXMLFile(Signer signerXML, RequestSignXML request, ResponseSignXML response) throws Exception {

        File selectedFile = null;
        String fileName = null;
        Document docAss = null;

        final String prefix = request.getHostConnectedPrefix();

        instaSta.setType("fileXML");
        FileSelector fileSelector = new FileSelector("Escolha o arquivo XML a ser assinado", "xml");
        FileSelector.ButtonResult returnValue = null;
        // An empty fileName opens the chooser; a given name is used as a path with no dialog and
        // is treated as confirmed.
        if (request.getFileName().isEmpty()) {
            FileSelector.Result fileResult = fileSelector.selectFile();
            selectedFile = fileResult.getSelectedFile();
            returnValue = fileResult.getButtonResult();
        } else {
            selectedFile = new File(request.getFileName());
            returnValue = FileSelector.ButtonResult.OK;
        }

        // A closed chooser or a missing file marks the call canceled and records a failure in the
        // statistics, with no exception.
        if ((returnValue == FileSelector.ButtonResult.OK) && (selectedFile != null)) {
            Main.showLoadingScreen(prefix);
            fileName = selectedFile.getAbsolutePath();
            File file = new File(fileName);
            // A zero-length file, or a path that does not exist, has length 0 and is rejected.
            if (file.length() == 0L) {
                throw new Exception("O arquivo selecionado está vazio, favor verificar.");
            }
            SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
            // The configured limit is read in megabytes, e.g. 10 allows up to 10 * 1024 * 1024 =
            // 10485760 bytes.
            if (file.length() > 1024 * 1024 * configSigner.getSizePDF()) {
                throw new Exception("O arquivo não pode ser maior que " + configSigner.getSizePDF() + " MB! \n Verifique suas configurações");
            }
            instaSta.setLengthOriginalContent(file.length());
            instaSta.setStart(System.currentTimeMillis());
            logger.info("Assinando Arquivo local" + file.getPath());
            docAss = signerXML.signEnveloped(true, file.getPath());

            // Writing a file is allowed only when both the input type and the output type are
            // file.
            if ((request.getOutputDataType().equalsIgnoreCase("file"))
                    && (request.getType().equalsIgnoreCase("file"))) {

                if (docAss == null) {
                    throw new RuntimeException("Erro ao gerar Assinatura a partir de um arquivo local");
                }
                // "nota.XML" becomes "nota_assinado.xml"; for "dados.txt" the pattern does not
                // match, so the name becomes "dados.txt_assinado.xml". An existing file with that
                // name is overwritten.
                String signedFile = fileName.replaceFirst("(?i)\\.xml$", "_assinado.xml");
                if (signedFile.equals(fileName)) {
                    signedFile = fileName + "_assinado.xml";
                }

                OutputStream os = new FileOutputStream(signedFile);

                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer trans = tf.newTransformer();
                trans.transform(new DOMSource(docAss), new StreamResult(os));
                os.close();

                // For file output both lists hold paths, and the post-signature check reads the
                // signed path back as a file.
                response.getListOfOriginalContents().add(fileName);
                response.getListOfSignatures().add(signedFile);

                instaSta.setEnd(System.currentTimeMillis());
                instaSta.setSuccess(true);

            } else {
                // A file input with xml or base64 output returns the signed document inline, with
                // the original's path in the originals list.
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer trans = tf.newTransformer();

                StringWriter writer = new StringWriter();
                trans.transform(new DOMSource(docAss), new StreamResult(writer));
                if (request.getOutputDataType().equalsIgnoreCase("xml")) {
                    response.getListOfSignatures().add(writer.getBuffer().toString()); // retorna o XML assinado.
                } else {
                    response.getListOfSignatures().add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8))); // retorna em base64 o XML assinado.
                }
                response.getListOfOriginalContents().add(fileName);
                writer.close();
                instaSta.setEnd(System.currentTimeMillis());
                instaSta.setSuccess(true);

            }
        } else {
            response.setActionCanceled(true);
            instaSta.setEnd(System.currentTimeMillis());
            instaSta.setSuccess(false);
        }
    }

    /**
     * Decodes each Base64 entry, signs the raw bytes, and appends output and original at the same
     * index.
     */
    private void signXMLBase64(Signer signerXML, RequestSignXML request, ResponseSignXML response) throws Exception {
        logger.info("Assinando xmlBase64");
        Main.showLoadingScreen(request.getHostConnectedPrefix());
        for (String xmlBase64 : request.getListOfInputData()) {
            instaSta.setType("xmlBase64");

            byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(xmlBase64);
            // The statistics keep the decoded byte length, not the length of the Base64 text.
            instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);
            instaSta.setStart(System.currentTimeMillis());
            Document docAss = signerXML.signEnveloped(byteArrayOriginalInputData);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer trans = tf.newTransformer();

            StringWriter writer = new StringWriter();
            trans.transform(new DOMSource(docAss), new StreamResult(writer));

            if (request.getOutputDataType().equalsIgnoreCase("xml")) {
                response.getListOfSignatures().add(writer.getBuffer().toString()); // retorna em xml o XML assinado.
            } else {
                response.getListOfSignatures().add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8))); // retorna o XML assinado em base64;
            }

            writer.close();
            response.getListOfOriginalContents().add(xmlBase64);
            instaSta.setEnd(System.currentTimeMillis());
            instaSta.setSuccess(true);
        }
    }

    /**
     * Fills the response from the fields set by loadCertificate: request id, the public key
     * Base64-encoded, the alias, provider, subject and validity dates.
     */
    private void prepareResponseAfterSign(RequestSignXML request, ResponseSignXML response) {

        response.setRequestId(request.getRequestId());

        response.setPublicKey(Base64Utils.base64Encode(cert.getPublicKey().getEncoded()));
        Certificate certificate = new Certificate();
        certificate.setAlias(alias);
        certificate.setProvider(keyStore.getProvider().getName());
        certificate.setSubject(cert.getSubjectDN().getName());

        // Dates are printed in GMT with the pattern below, using the default locale's month
        // abbreviations.
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        sdf.applyPattern("dd MMM yyyy HH:mm:ss z");

        certificate.setNotAfter(sdf.format(cert.getNotAfter()));
        certificate.setNotBefore(sdf.format(cert.getNotBefore()));

        response.setNotAfterDateCertificate(cert.getNotAfter());
        this.setCertExpDate(cert.getNotAfter());

        response.setBy(certificate);
        response.setNotAfterDateCertificate(cert.getNotAfter());
        instaSta.setToken(keyStore.getProvider().getName());
        instaSta.setSuccess(true);

        // Only the first Authority Information Access entry is recorded; any error, such as an
        // empty list making next() throw, is only logged.
        BasicCertificate bc = new BasicCertificate(cert);
        try {
            instaSta.setCaURL(bc.getAuthorityInfoAccess().iterator().next());
        } catch (Throwable error) {
            logger.error(error.getMessage());
        }

        // Habilita a validação ao final da assinatura
        ConfigurationRepo.getInstance().setValidateLCR(true);

    }

    /**
     * Every error shows a dialog on the event thread, including cancellations; the code then
     * decides between marking the response canceled and rethrowing.
     */
    private void handleCommandException(Throwable error, ResponseSignXML response) {
        // Exibe o erro em um OptionPane.ERROR_MESSAGE
        javax.swing.SwingUtilities.invokeLater(() -> {
            SignerDialog.showMessageDialog(null, error.getMessage(), "Erro na Assinatura XML", JOptionPane.ERROR_MESSAGE);
        });

        instaSta.setSuccess(false);
        // Habilita a validação ao final da assinatura
        ConfigurationRepo.getInstance().setValidateLCR(true);

        // Example: "Assinatura XML, com A1, cancelada pelo usuário" contains "cancel" once
        // lower-cased. On the A1 path the response is marked canceled at once; on the token path
        // pinToken is flagged, and the branches below then mark the response.
        if (error.getMessage() != null && error.getMessage().toLowerCase().contains("cancel")) {
            if (pinToken == null) {
                response.setActionCanceled(true);
                return;
            }
            pinToken.setActionCanceled(true);
        }
        // When the cause is an InvocationTargetException, a LoginException inside it also counts
        // as a cancellation.
        if (error.getCause() != null && error.getCause() instanceof InvocationTargetException) {
            InvocationTargetException targetException = (InvocationTargetException) error.getCause();

            if (pinFile != null && pinFile.getActionCanceled()) {
                response.setActionCanceled(true);
            } else if (pinToken != null && pinToken.getActionCanceled()) {
                response.setActionCanceled(true);
            } else if (targetException.getTargetException() != null && (targetException.getTargetException() instanceof LoginException)) {
                response.setActionCanceled(true);
            } else {
                // All other errors are logged and rethrown wrapped, with the original kept as the
                // cause.
                logger.error(error.getMessage());
                throw new RuntimeException(error.getMessage(), error);
            }

        } else {
            // Without an InvocationTargetException cause, only a canceled PIN dialog turns the
            // error into a cancellation.
            if (pinFile != null && pinFile.getActionCanceled()) {
                response.setActionCanceled(true);

            } else if (pinToken != null && pinToken.getActionCanceled()) {
                response.setActionCanceled(true);
            } else {
                logger.error(error.getMessage());
                throw new RuntimeException(error.getMessage(), error);
            }
        }

    }

    /**
     * Returns the notAfter date of the certificate used in the most recent signing that reached
     * prepareResponseAfterSign.
     */
    public Date getCertExpDate() {
        return certExpDate;
    }

    public void setCertExpDate(Date certExpDate) {
        this.certExpDate = certExpDate;
    }

    // ── Verificação pós-assinatura XML ─────────────────────────────────────
    /**
     * Verifica cada XML assinado retornado por {@link #doCommand} usando
     * {@link VerifyXML}, que suporta os outputDataType xml, base64 e file.
     *
     * Chamado na EDT via invokeLater em uma thread separada.
     *
     * @param request dados da requisição original de assinatura
     * @param response resposta com a lista de XMLs assinados
     */
    private void verificarAposAssinarXML(RequestSignXML request, ResponseSignXML response) {

        // This returns at once when post-signature verification is off in the configuration.
        SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
        if (!configSigner.isVerificarAssinaturaAposAssinar()) {
            logger.info("Verificação pós-assinatura XMLDSig desabilitada nas configurações.");
            return;
        }

        try {
            VerifyXML verifier = new VerifyXML();
            List<String> signatures = response.getListOfSignatures();
            String outputDataType = request.getOutputDataType();

            // The verification type follows outputDataType, not the input type, e.g. a file input
            // with xml output is verified as an inline XML string.
            for (int i = 0; i < signatures.size(); i++) {
                String sig = signatures.get(i);

                RequestVerifyXML vReq = new RequestVerifyXML();

                // For file output each entry is the path of the written signed file.
                if (outputDataType.equalsIgnoreCase("file")) {
                    vReq.setType("file");
                    vReq.setFileName(sig);
                } else if (outputDataType.equalsIgnoreCase("xml")) {
                    vReq.setType("xml");
                    vReq.setInputData(sig);
                } else {
                    // base64
                    vReq.setType("xmlbase64");
                    vReq.setInputData(sig);
                }

                logger.info("Executando verificação pós-assinatura XMLDSig (outputType={}, índice={})...", outputDataType, i);

                // The same VerifyXML instance checks each signature in turn.
                ResponseVerifyXML vResp = verifier.doCommand(vReq);

                // Counts as success only when the verifier reports no error and a valid signature;
                // the log line then adds the details of each signer.
                if (!vResp.isHasError() && vResp.isValid()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Verificação pós-assinatura XMLDSig OK (tipo=").append(request.getType());
                    sb.append(", índice=").append(i);
                    sb.append(", assinaturas=").append(vResp.getNumberOfSignatures()).append(")");
                    for (VerifySignerResponse s : vResp.getSignerSignatureValidations()) {
                        sb.append(" | assinante=").append(s.getAssinante());
                        if (s.getSignaturePolicy() != null) {
                            sb.append(", política=").append(s.getSignaturePolicy());
                        }
                        if (s.getSignDate() != null) {
                            sb.append(", data=").append(s.getSignDate());
                        }
                        if (s.isHasWarning()) {
                            sb.append(", avisos=").append(s.getValidatorWarnings());
                        }
                    }
                    logger.info(sb.toString());
                } else {
                    // A failed check is logged, sent to telemetry and shown in a dialog, and the
                    // loop moves on to the next index.
                    String msg = "Verificação pós-assinatura XMLDSig falhou (tipo="
                            + request.getType() + ", outputDataType=" + outputDataType
                            + ", índice=" + i + ").";
                    logger.error(msg);

                    TelemetryUtil.sendError(
                            "SignXMLDSig#verificarAposAssinar[" + request.getType() + "]",
                            msg, null);

                    SignerDialog.showMessageDialog(null, msg, "Verificação de Assinatura Falhou", JOptionPane.ERROR_MESSAGE);
                }
            }

        } catch (Throwable t) {
            // Any throwable, including one from VerifyXML, ends the loop, so later signatures are
            // not checked; it is reported once in the log, telemetry and a dialog.
            logger.error("Erro durante verificação pós-assinatura XMLDSig: {}", t.getMessage(), t);

            TelemetryUtil.sendError(
                    "SignXMLDSig#verificarAposAssinar",
                    "Erro inesperado na verificação pós-assinatura XMLDSig: " + t.getMessage(), t);

            SignerDialog.showMessageDialog(null, "Erro na verificação pós-assinatura XMLDSig: " + t.getMessage(), "Verificação de Assinatura Falhou", JOptionPane.ERROR_MESSAGE);

        }
    }

}
