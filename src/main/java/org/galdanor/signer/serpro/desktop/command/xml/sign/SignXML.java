/*
 * Signs XML content with a XAdES policy, taking the key either from a PKCS#12 file (A1) or from a
 * token, and returns the signatures in a ResponseSignXML. Each call runs in a fixed order:
 * validateRequest checks the request, a keystore and alias are chosen, an XMLSigner is configured
 * with chain, key, algorithm and policy, and then one of five input types is signed. In the five
 * types, each input item adds one entry to the signature list and one to the original-content
 * list, so the two lists stay index-aligned. A shared Statistics object collects timing and
 * outcome, and the finally block always starts it on its own thread. After a successful return, a
 * background step can re-verify the new signatures on the Swing event thread.
 */
package org.galdanor.signer.serpro.desktop.command.xml.sign;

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
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.xades.XMLPoliciesOID;
import org.galdanor.signer.policy.impl.xades.xml.impl.XMLSigner;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.cert.CertUtils;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.command.signer.BatchSignatureContext;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifySignerResponse;
import org.galdanor.signer.serpro.desktop.command.xml.verify.RequestVerifyXML;
import org.galdanor.signer.serpro.desktop.command.xml.verify.ResponseVerifyXML;
import org.galdanor.signer.serpro.desktop.command.xml.verify.VerifyXML;
import org.galdanor.signer.serpro.desktop.pkcs11info.KeystoreSelection;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.galdanor.signer.serpro.desktop.ui.PinHandlerFile;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.utils.TelemetryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Command that turns a RequestSignXML into a ResponseSignXML; one instance also remembers the
 * expiry of the last signing certificate between calls.
 */
public class SignXML extends AbstractCommand<RequestSignXML, ResponseSignXML> {

    /**
     * Shared by every instance; used for progress, warnings and the messages of errors that are
     * caught.
     */
    private static final Logger logger = LoggerFactory.getLogger(SignXML.class);
    /**
     * Holds the notAfter date of the certificate used by the last successful doCommand on this
     * instance; it stays null until one succeeds.
     */
    private Date certExpDate;

    /**
     * Single-request entry point: passing a null batch context means nothing is read from or
     * cached into a batch, so every file choice and PIN prompt is shown.
     */
    @Override
    public ResponseSignXML doCommand(RequestSignXML request) throws Exception {
        return doCommand(request, null);
    }

    /**
     * Runs the whole signing flow; when batchSignatureContext is given, the keystore choice made
     * for the first item is stored there and reused by later items of the same batch.
     * Cancellations return a response with actionCanceled set instead of throwing, while other
     * failures are rethrown wrapped in RuntimeException.
     */
    public ResponseSignXML doCommand(RequestSignXML request, BatchSignatureContext batchSignatureContext)
            throws Exception {
        // The empty-prefix loading screen only covers validation; it is hidden again before the
        // prefixed one is shown inside the try block.
        Main.showLoadingScreen("");

        // Runs before anything else, so a bad type or output format fails before any dialog or
        // keystore access; it also means getStringType below only ever sees one of the five known
        // types.
        validateRequest(request);

        KeyStore keyStore = null;
        SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
        ResponseSignXML response = new ResponseSignXML();
        // A request counts as coming from the web only when the host string is both non-null and
        // non-empty; the flag is only used for statistics in the finally block.
        boolean fromWeb = !(request.getHostConnected() == null || request.getHostConnected().isEmpty());
        String prefix = request.getHostConnectedPrefix();
        String varAction = "Assinar";
        // Both PIN handlers get the same dialog title, "Assinar" plus the type label, e.g. type
        // "hash" gives "Assinar Somente Resumo (Hash)"; only one of them is kept, because the
        // chosen branch sets the other to null.
        PinHandlerFile pinFile = new PinHandlerFile(varAction + getStringType(request.getType()),
                request.getHostConnectedPrefix());
        PinHandler pinToken = new PinHandler(varAction + getStringType(request.getType()),
                request.getHostConnectedPrefix());
        char[] pass = null;

        // A single Statistics object for the whole request, so for multi-item inputs each loop
        // pass overwrites start, end and length, and only the last item's values are reported.
        Statistics instaSta = new Statistics();

        Main.hideLoadingScreen();
        try {
            Main.showLoadingScreen(prefix);
            KeyStoreLoader loader;

            // CHECA SE É TOKEN OU A1
            if (configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate()) {
                // USA CERTIFICADO A1
                pinToken = null;
                // Nulling pinToken marks the A1 path; the catch block relies on this to treat any
                // error whose message contains "cancel" as a user cancel without touching a token
                // handler.
                Main.hideLoadingScreen();
                File filep12;
                // With file choice enabled the user picks the PKCS#12 file, unless a batch has
                // already picked one.
                if (configSigner.isChooseFileCertificate()) { // USUARIO SELECIONA O ARQUIVO
                    // Batch reuse: the first item stores the file path into the context and the
                    // password into the configuration, so later items reach this branch and skip
                    // both the file chooser and the password prompt.
                    if (batchSignatureContext != null && batchSignatureContext.isKeyStoreSelected()) {
                        filep12 = new File(batchSignatureContext.getKeyStore());
                        pass = configSigner.getCertificateFilePass();
                    } else {
                        // The password prompt appears only after the file has been chosen;
                        // cancelling it throws a message containing "cancel", which the catch
                        // block turns into a canceled response.
                        filep12 = FileUtil.selectA1Certificate();
                        pinFile.init();
                        if (pinFile.getActionCanceled()) {
                            throw new RuntimeException("Assinatura XML, com A1, cancelada pelo usuário");
                        }
                        pass = pinFile.getPwd();
                        // Stores the typed password so the batch-reuse branch above can read it
                        // back for the following items.
                        configSigner.setCertificateFilePass(pass);
                    }
                } else {
                    // Fixed A1 file from the application configuration; the password comes from
                    // the configuration only when saving it is enabled, otherwise the user is
                    // prompted every time.
                    filep12 = new File(configSigner.getCertificateFilePath());// USA ASSINATURA CONFIGURADA NA APLICAÇÃO
                                                                              // (A1)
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

                // The loader is built from the chosen file, and the keystore is opened with the
                // password as a String; the same char array is used again later to unlock the
                // private key.
                loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(filep12);
                keyStore = loader.getKeyStore(String.copyValueOf(pass));
                // Only the first item of a batch records the path; once isKeyStoreSelected is true
                // the context is left unchanged.
                if (batchSignatureContext != null && !batchSignatureContext.isKeyStoreSelected()) {
                    batchSignatureContext.setKeyStore(filep12.getAbsolutePath());
                }

            } else {
                // USA TOKEN
                pinFile = null;

                // Token path, NeoId mode: removes, through the iterator, every driver entry whose
                // key does not contain "neoid" (case-sensitive) from the map returned by
                // getDrivers before the keystore selection reads it.
                if (configSigner.isUseNeoId()) {
                    Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> item = it.next();
                        if (!item.getKey().contains("neoid")) {
                            it.remove();
                        }
                    }
                }

                // When a specific token was chosen, only the driver whose key equals that name,
                // ignoring case, is kept; with NeoId also enabled this filters what the previous
                // loop left.
                if (configSigner.isSelectedToken()) {
                    Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> item = it.next();
                        if (!item.getKey().equalsIgnoreCase(configSigner.getTokenNameSelected())) {
                            it.remove();
                        }
                    }
                }
                // KeystoreSelection receives the token PIN handler and the batch context, and a
                // null keystore from it is treated as the user cancelling, not as an error.
                KeystoreSelection ks = new KeystoreSelection(pinToken, batchSignatureContext);
                keyStore = ks.getKeyStore();

                // This early return still runs the finally block, so the LCR flag is restored and
                // statistics are still sent.
                if (keyStore == null) {
                    response.setActionCanceled(true);
                    return response;
                }
            }

            // The alias comes from the request when present, otherwise CertUtils resolves it
            // against the keystore, with the batch context passed along.
            String alias = CertUtils.getAlias(request.getAlias(), keyStore, batchSignatureContext);

            if (response.getActionCanceled()) {
                return response;
            }

            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

            PrivateKey privateKey = null;

            // Token keys are fetched with a null password because the token session is already
            // open; A1 keys need the same password that opened the PKCS#12 file.
            if (!configSigner.isUseCertificateFile() && !configSigner.isChooseFileCertificate()) {
                privateKey = (PrivateKey) keyStore.getKey(alias, null); // caso de uso de token
            } else {
                privateKey = (PrivateKey) keyStore.getKey(alias, pass);
            }

            // ASSIM COMEÇA A ASSINATURA "DE FATO"

            // CRIA A INSTÂNCIA DA CLASSE PARA SE CHAMAR AS ROTINAS DE ASSINATURA
            // DO GALDANOR
            XMLSigner signerXML = new XMLSigner();

            // The signer gets the full chain for the alias, not just the end certificate, together
            // with the private key.
            signerXML.setCertificateChain(keyStore.getCertificateChain(alias));
            signerXML.setPrivateKey(privateKey);
            // seta o algoritmo de assinatura; em caso de erro usa SHA256withRSA

            try {
                // The requested algorithm is applied first and then overridden on Windows, so on
                // that system the result is SHA256withRSA whatever the request asked for.
                signerXML.setSignatureAlgorithm(request.getAlgorithm());
                // no Windows o algoritmo é sempre SHA256withRSA
                String varSO = System.getProperty("os.name");
                // Matching on "indows" catches os.name values such as "Windows 10" without caring
                // about the case of the first letter; a null os.name throws and falls into the
                // catch below.
                if (varSO.contains("indows")) {
                    logger.info("Windows detectado, definindo algoritmo para SHA256");
                    signerXML.setSignatureAlgorithm("SHA256withRSA");
                }
            } catch (Throwable error) {
                // Any failure while setting the algorithm, including an unsupported name, leaves
                // the signer on SHA256withRSA.
                signerXML.setSignatureAlgorithm("SHA256withRSA");
            }

            // define a política de assinatura
            switch (request.getSignaturePolicy()) {
            // Policy codes are matched case-sensitively, so "rt" in lower case falls to the
            // default and is signed as AD-RB; the statistics policy name and the signer OID are
            // always set as a pair.
            case "RB":
                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_XADES_2_5.name());
                signerXML.setPolicyId(XMLPoliciesOID.AD_RB_XADES_2_5.getOID());
                break;
            case "RT":
                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RT_XADES_2_5.name());
                signerXML.setPolicyId(XMLPoliciesOID.AD_RT_XADES_2_5.getOID());
                break;
            case "RV":
                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RV_XADES_2_5.name());
                signerXML.setPolicyId(XMLPoliciesOID.AD_RV_XADES_2_5.getOID());
                break;
            case "RC":
                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RC_XADES_2_5.name());
                signerXML.setPolicyId(XMLPoliciesOID.AD_RC_XADES_2_5.getOID());
                break;
            case "RA":
                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RA_XADES_2_5.name());
                signerXML.setPolicyId(XMLPoliciesOID.AD_RA_XADES_2_5.getOID());
                break;
            default:
                // deixa esta opção como default
                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_XADES_2_5.name());
                signerXML.setPolicyId(XMLPoliciesOID.AD_RB_XADES_2_5.getOID());
                break;
            }

            // caso não seja necessário verificar a LCR da cadeia do certificado. default:
            // valida cadeia do certificado
            if (configSigner.isLcrOff()) {
                // setValidateLCR changes a shared repository singleton, which is why every exit
                // path below sets it back to true; without that, later signatures would skip the
                // LCR check too.
                ConfigurationRepo.getInstance().setValidateLCR(false);
                logger.warn("Assinando sem validação de LCR!");
            }

            // realiza a assinatura
            if (request.getType().equalsIgnoreCase("hash")) {
                // Hash mode: each list item is a Base64 digest, decoded and wrapped in a detached
                // signature, so no document content goes into the output.
                logger.info("assinando hashXML");
                Main.showLoadingScreen(prefix);
                for (String hash : request.getListOfInputData()) {
                    instaSta.setType("hashXML");
                    byte[] byteHash = Base64Utils.base64Decode(hash);
                    instaSta.setLengthOriginalContent(byteHash.length);
                    instaSta.setStart(System.currentTimeMillis());

                    // The detached signature is built from the raw digest bytes; its length is
                    // what is recorded as the original content length.
                    Document docAss = signerXML.signDetachedEnveloped(byteHash);
                    // tranforma de documento em XML para saida em STRING se for solicitado.

                    TransformerFactory tf = TransformerFactory.newInstance();
                    // A default Transformer serializes the DOM to a String; when the output type
                    // is not "xml" (that is, "base64") that string is encoded as UTF-8 bytes and
                    // then Base64.
                    Transformer trans = tf.newTransformer();
                    StringWriter writer = new StringWriter();
                    trans.transform(new DOMSource(docAss), new StreamResult(writer));

                    // seta a saida conforme o parametro solicitado XML ou BASE64
                    if (request.getOutputDataType().equalsIgnoreCase("xml")) {
                        response.getListOfSignatures().add(writer.getBuffer().toString());
                    } else {
                        response.getListOfSignatures()
                                .add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
                    }

                    instaSta.setEnd(System.currentTimeMillis());
                    // The original hash string is added right after its signature, which keeps
                    // both response lists on the same index for each item.
                    response.getListOfOriginalContents().add(hash);
                }
            } else if (request.getType().equalsIgnoreCase("xml")) {
                logger.info("assinando XML");

                // XML mode: each item is XML text signed enveloped, so the returned document
                // contains the original content plus the signature element.
                for (String xml : request.getListOfInputData()) {
                    instaSta.setType("xml");

                    Main.showLoadingScreen(prefix);
                    instaSta.setStart(System.currentTimeMillis());
                    // Timing here covers only the signing call, not the serialization that
                    // follows, unlike the Base64 branches, where the end time is taken after
                    // serialization.
                    Document docAss = signerXML.signEnveloped(xml);
                    instaSta.setEnd(System.currentTimeMillis());

                    // tranforma de documento em XML para saida em STRING se for solicitado.
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer trans = tf.newTransformer();
                    StringWriter writer = new StringWriter();
                    trans.transform(new DOMSource(docAss), new StreamResult(writer));

                    // seta a saida conforme o parametro solicitado XML ou BASE64
                    if (request.getOutputDataType().equalsIgnoreCase("xml")) {
                        response.getListOfSignatures().add(writer.getBuffer().toString());
                    } else {
                        response.getListOfSignatures()
                                .add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
                    }
                    // Closing a StringWriter has no effect on the buffer already read, so its
                    // position after the add is harmless.
                    writer.close();
                    response.getListOfOriginalContents().add(xml);
                    instaSta.setSuccess(true);

                }

            } else if (request.getType().equalsIgnoreCase("file")) {

                // File mode signs a single file, whatever is in the input list; the
                // original-content entry becomes the file's absolute path.
                File selectedFile = null;
                String fileName = null;
                Document docAss = null;

                instaSta.setType("fileXML");
                FileSelector selector = new FileSelector("Escolha o arquivo XML a ser assinado", "XML");

                FileSelector.ButtonResult returnValue = null;

                // An empty file name opens the chooser dialog; a given name is used directly and
                // treated as if OK had been pressed, with no existence check here.
                if (request.getFileName().isEmpty()) {
                    FileSelector.Result result = selector.selectFile();
                    selectedFile = result.getSelectedFile();
                    returnValue = result.getButtonResult();

                } else {
                    selectedFile = new File(request.getFileName());
                    returnValue = FileSelector.ButtonResult.OK;
                }

                // Cancelling the chooser, or getting no file back, returns a canceled response
                // with failed statistics rather than throwing.
                if (returnValue != FileSelector.ButtonResult.OK || selectedFile == null) {
                    response.setActionCanceled(true);
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setSuccess(false);
                    return response;
                }
                Main.showLoadingScreen(prefix);
                fileName = selectedFile.getAbsolutePath();
                File file = new File(fileName);

                // A zero-length file is rejected before signing; a missing file also reports
                // length 0 and so ends up here.
                if (file.length() == 0) {
                    throw new Exception("O arquivo selecionado está vazio, favor verificar.");
                }

                // The limit is getSizePDF megabytes of 1048576 bytes each, e.g. a setting of 5
                // allows files up to 5242880 bytes.
                if (file.length() > 1048576 * configSigner.getSizePDF()) {
                    throw new Exception("O arquivo não pode ser maior que " + configSigner.getSizePDF()
                            + " MB! \nVerifique suas configurações");
                }

                instaSta.setLengthOriginalContent(file.length());
                instaSta.setStart(System.currentTimeMillis());
                logger.info("Assinando Arquivo local" + file.getPath());
                // assina conteudo
                docAss = signerXML.signEnveloped(true, file.getPath());

                // The type check repeats the enclosing branch condition, so only the output type
                // decides between writing a file and returning content.
                if (request.getOutputDataType().equalsIgnoreCase("file") && request.getType().equalsIgnoreCase("file")) {
                    if (docAss != null) {
                        // The first trailing ".xml", in any case, is replaced, e.g.
                        // "/docs/nota.XML" becomes "/docs/nota_assinado.xml"; "/docs/nota.txt"
                        // does not match, so the next check turns it into
                        // "/docs/nota.txt_assinado.xml".
                        String signedFile = fileName.replaceFirst("(?i)\\.xml$", "_assinado.xml");
                        // nunca sobrescreve o arquivo original
                        if (signedFile.equals(fileName)) {
                            signedFile = fileName + "_assinado.xml";
                        }
                        // The signed copy is written beside the original; if a file with the
                        // derived name already exists, it is overwritten.
                        OutputStream os = new FileOutputStream(signedFile);

                        TransformerFactory tf = TransformerFactory.newInstance();
                        Transformer trans = tf.newTransformer();
                        trans.transform(new DOMSource(docAss), new StreamResult(os));
                        os.close();
                        // With file output the response lists hold paths, not content: the
                        // original path and the path of the signed copy, which post-signing
                        // verification then opens as a file.
                        response.getListOfOriginalContents().add(fileName);
                        response.getListOfSignatures().add(signedFile);
                        instaSta.setEnd(System.currentTimeMillis());
                        instaSta.setSuccess(true);
                    } else {
                        throw new RuntimeException("Erro ao gerar Assinatura a partir de um arquivo local");
                    }

                } else {

                    // tranforma de documento em XML para saida em STRING se for solicitado.
                    TransformerFactory tf = TransformerFactory.newInstance();
                    // For "xml" or "base64" output the signed file content is returned inline,
                    // while the original entry still holds the file path.
                    Transformer trans = tf.newTransformer();
                    StringWriter writer = new StringWriter();
                    trans.transform(new DOMSource(docAss), new StreamResult(writer));

                    // seta a saida conforme o parametro solicitado XML ou BASE64
                    if (request.getOutputDataType().equalsIgnoreCase("xml")) {
                        response.getListOfSignatures().add(writer.getBuffer().toString());
                    } else {
                        response.getListOfSignatures()
                                .add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
                    }

                    response.getListOfOriginalContents().add(fileName);
                    writer.close();
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setSuccess(true);
                }

            } else if (request.getType().equalsIgnoreCase("xmlBase64")) {

                logger.info("Assinando xmlBase64");

                Main.showLoadingScreen(prefix);
                // xmlBase64 mode: each item is decoded to the raw XML bytes and signed enveloped;
                // the response keeps the Base64 input as the original.
                for (String xmlBase64 : request.getListOfInputData()) {
                    instaSta.setType("xmlBase64");
                    // The decoded length, not the Base64 length, is recorded; for example 12
                    // Base64 characters decode to 9 bytes.
                    byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(xmlBase64);
                    instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);

                    instaSta.setStart(System.currentTimeMillis());
                    Document docAss = signerXML.signEnveloped(byteArrayOriginalInputData);

                    // tranforma de documento em XML para saida em STRING se for solicitado.
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer trans = tf.newTransformer();
                    StringWriter writer = new StringWriter();
                    trans.transform(new DOMSource(docAss), new StreamResult(writer));

                    // seta a saida conforme o parametro solicitado XML ou BASE64
                    if (request.getOutputDataType().equalsIgnoreCase("xml")) {
                        response.getListOfSignatures().add(writer.getBuffer().toString());
                    } else {
                        response.getListOfSignatures()
                                .add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
                    }
                    writer.close();

                    response.getListOfOriginalContents().add(xmlBase64);
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setSuccess(true);
                }

            } else if (request.getType().equalsIgnoreCase("contentBase64")) {

                logger.info("Assinando contentBase64");

                Main.showLoadingScreen(prefix);
                // contentBase64 mode: the decoded bytes need not be XML, so they are signed
                // detached instead of enveloped.
                for (String contentBase64 : request.getListOfInputData()) {
                    instaSta.setType("contentBase64");

                    byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(contentBase64);
                    instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);

                    instaSta.setStart(System.currentTimeMillis());

                    // The extra "contentBase64" argument is passed to the signer together with the
                    // bytes; the hash mode call passes only the bytes.
                    Document docAss = signerXML.signDetachedEnveloped(byteArrayOriginalInputData, "contentBase64");

                    // tranforma de documento em XML para saida em STRING se for solicitado.
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer trans = tf.newTransformer();
                    StringWriter writer = new StringWriter();
                    trans.transform(new DOMSource(docAss), new StreamResult(writer));

                    // seta a saida conforme o parametro solicitado XML ou BASE64
                    if (request.getOutputDataType().equalsIgnoreCase("xml")) {
                        response.getListOfSignatures().add(writer.getBuffer().toString());
                    } else {
                        response.getListOfSignatures()
                                .add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
                    }
                    writer.close();

                    response.getListOfOriginalContents().add(contentBase64);
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setSuccess(true);
                }

            }

            // Reached only after every item of the chosen type was signed; an exception in any
            // item skips this and leaves the partly filled response unreturned.
            response.setRequestId(request.getRequestId());
            // The public key is returned as Base64 of its encoded form, taken from the same
            // certificate as the alias.
            response.setPublicKey(Base64Utils.base64Encode(cert.getPublicKey().getEncoded()));

            // Describes the signer for the caller: alias, keystore provider name, subject DN and
            // the validity bounds as formatted strings.
            Certificate by = new Certificate();
            by.setAlias(alias);
            by.setProvider(keyStore.getProvider().getName());
            by.setSubject(cert.getSubjectDN().getName());
            // Dates are formatted in GMT with the "dd MMM yyyy HH:mm:ss z" pattern; month names
            // follow the default locale of the JVM.
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
            sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
            by.setNotAfter(sdf.format(cert.getNotAfter()));
            by.setNotBefore(sdf.format(cert.getNotBefore()));
            response.setNotAfterDateCertificate(cert.getNotAfter());
            // Kept on the instance so callers can read the certificate expiry through
            // getCertExpDate after the call.
            setCertExpDate(cert.getNotAfter());
            response.setBy(by);
            response.setNotAfterDateCertificate(cert.getNotAfter());
            // For statistics the provider name stands in as the token name on both paths, A1 and
            // token.
            instaSta.setToken(keyStore.getProvider().getName());
            instaSta.setAlgorithm(signerXML.getSignatureAlgorithm());
            instaSta.setSuccess(true);
            // Only the first Authority Information Access entry is recorded; a certificate without
            // one throws, and that error is logged and ignored so signing still succeeds.
            BasicCertificate bc = new BasicCertificate(cert);
            try {
            	// OBTER URL AIA
            	instaSta.setCaURL(bc.getAuthorityInfoAccess().iterator().next());
            }
            catch (Throwable error) {
            	logger.error(error.getMessage());
            }

            // Hidden before the verification task is started, which may open its own dialogs.
            Main.hideLoadingScreen();
            logger.info("Assinado por: " + cert.getSubjectDN().getName());

            // Verificação pós-assinatura
            final RequestSignXML finalRequest = request;
            final ResponseSignXML finalResponse = response;
            // The new thread only posts to the Swing event thread through invokeLater, so
            // verification and any error dialog run there, after the response has already been
            // returned.
            new Thread(
                () -> SwingUtilities.invokeLater(
                    () -> verificarAposAssinarXML(finalRequest, finalResponse)
                ),
                "thread-verificacao-pos-assinatura-xml-legacy"
            ).start();

            // Restored before the return; the finally block sets it again.
            ConfigurationRepo.getInstance().setValidateLCR(true);

            return response;

        } catch (Throwable error) {
            // Any Throwable, including errors from the dialogs and the signer, ends here; the
            // statistics are marked as failed before the cause is examined.
            instaSta.setSuccess(false);

            ConfigurationRepo.getInstance().setValidateLCR(true);

            // A message containing "cancel" in any case is treated as a user cancel; on the A1
            // path this returns at once, for example with the "cancelada pelo usuário" message
            // thrown after the password prompt.
            if (error.getMessage() != null && error.getMessage().toLowerCase().contains("cancel")) // mudar essa forma
            {
                if (pinToken == null) {
                    response.setActionCanceled(true);
                    return response;
                }
                // On the token path the cancel is recorded on the handler, so the pinToken check
                // further down returns the canceled response.
                pinToken.setActionCanceled(true);
            }

            // When the cause is an InvocationTargetException, a cancel recorded by either PIN
            // handler, or an underlying LoginException such as a rejected PIN, gives a canceled
            // response; any other target error is rethrown.
            if (error.getCause() != null && error.getCause() instanceof InvocationTargetException) {
                InvocationTargetException targetException = (InvocationTargetException) error.getCause();

                if (pinFile != null && pinFile.getActionCanceled()) {
                    response.setActionCanceled(true);
                } else if (pinToken != null && pinToken.getActionCanceled()) {
                    response.setActionCanceled(true);
                } else {
                    if (targetException.getTargetException() != null
                            && targetException.getTargetException() instanceof LoginException) {
                        response.setActionCanceled(true);
                    } else {
                        logger.error(error.getMessage());
                        throw new RuntimeException(error.getMessage(), error);
                    }
                }
                return response;
            }

            // The remaining checks catch cancels that the PIN handlers recorded while the error
            // itself came from elsewhere.
            if (pinFile != null && pinFile.getActionCanceled()) {
                response.setActionCanceled(true);
                return response;
            }
            if (pinToken != null && pinToken.getActionCanceled()) {
                response.setActionCanceled(true);
                return response;
            }

            // Everything else is logged and rethrown as RuntimeException with the original error
            // as its cause.
            logger.error(error.getMessage());
            throw new RuntimeException(error.getMessage(), error);
        } finally {
            // Runs on every exit, early returns included: it restores LCR validation, records
            // whether the request came from the web, starts the statistics thread and hides the
            // loading screen.
            ConfigurationRepo.getInstance().setValidateLCR(true);
            instaSta.setWeb(fromWeb);
            // Statistics are sent on their own thread so the call does not wait for them; this
            // works because Statistics is passed to the Thread constructor as a Runnable.
            Thread trSign = new Thread(instaSta);
            trSign.start();
            Main.hideLoadingScreen();
        }

    }

    /**
     * Maps the request type, ignoring case, to the label appended to the PIN dialog title; each
     * known label starts with a space so it reads correctly after "Assinar".
     */
    private String getStringType(String type) {
        String returnType;
        if (type.equalsIgnoreCase("xml")) {
            returnType = " XML";
        } else if (type.equalsIgnoreCase("hash")) {
            returnType = " Somente Resumo (Hash)";
        } else if (type.equalsIgnoreCase("file")) {
            returnType = " Arquivo";
        } else if (type.equalsIgnoreCase("xmlBase64")) {
            returnType = " Arquivo XML codificado em Base64";
        } else if (type.equalsIgnoreCase("contentBase64")) {
            returnType = " conteúdo em base64";
        } else {
            returnType = "Desconhecido";
        }
        return returnType;
    }

    /**
     * Checks the type and output format before any user interaction; each failure throws a
     * RuntimeException whose message names the allowed values.
     */
    private void validateRequest(RequestSignXML request) throws RuntimeException {
        // An empty type is reported on its own; a null type throws NullPointerException here,
        // before any other check.
        if (request.getType().isEmpty())
            throw new RuntimeException("Não foi informado um tipo para assinatura em XML, "
                    + "use: file||xml||hash||xmlBase64||contentBase64 ");

        // checa se o formato de saida é suportado
        if (!(request.getOutputDataType().equalsIgnoreCase("file") || request.getOutputDataType().equalsIgnoreCase("xml")
                || request.getOutputDataType().equalsIgnoreCase("base64"))) {
            throw new RuntimeException("Formato de saida desconhecido, use xml||hash||base64");
        }

        // The type is lowercased for the switch, so "XMLBASE64" and "xmlBase64" both reach the
        // "xmlbase64" case.
        switch (request.getType().toLowerCase()) {
        case "xml":
            // Every inline type needs at least one input item and refuses "file" output, since
            // only the file type writes a signed file to disk.
            if (request.getListOfInputData().isEmpty()) {
                throw new RuntimeException("Não foi fornecido  nenhum XML para ser assinado");
            } else if (request.getOutputDataType().equalsIgnoreCase("file")) {
                throw new RuntimeException("Tipo XML não permite formato de saida file");
            }
            break;

        case "xmlbase64":
            if (request.getListOfInputData().isEmpty()) {
                throw new RuntimeException("Não foi fornecido o base64 do XML para ser assinado");
            } else if (request.getOutputDataType().equalsIgnoreCase("file")) {
                throw new RuntimeException("Tipo xmlBase64 não permite formato de saida file");
            }
            break;

        case "hash":
            if (request.getListOfInputData().isEmpty()) {
                throw new RuntimeException("Não foi fornecido um resumo (Hash) para ser assinado");
            } else if (request.getOutputDataType().equalsIgnoreCase("file")) {
                throw new RuntimeException("Tipo hash não permite formato de saida file");
            }
            break;

        case "contentbase64":
            if (request.getListOfInputData().isEmpty()) {
                throw new RuntimeException("Não foi fornecido o base64 de um conteúdo para ser assinado");
            } else if (request.getOutputDataType().equalsIgnoreCase("file")) {
                throw new RuntimeException("Tipo contentBase64 não permite formato de saida file");
            }
            break;

        // The file type needs no input list, because the file comes from the request's file name
        // or from the chooser, and it accepts all three output formats.
        case "file":
            break;

        // Any other type is rejected here, which is why the signing branches in doCommand cover
        // all accepted types.
        default:
            throw new RuntimeException("Tipo não reconhecido! Use: file||xml||hash||xmlBase64||contentBase64");
        }

    }

    /**
     * Returns null until a signature has succeeded on this instance.
     */
    public Date getCertExpDate() {
        return certExpDate;
    }

    /**
     * Called from doCommand after signing; public, so callers can also set it directly.
     */
    public void setCertExpDate(Date certExpDate) {
        this.certExpDate = certExpDate;
    }

    /**
     * Realiza verificação pós-assinatura em XML,
     * somente quando o usuário habilitou a opção nas configurações.
     *
     * <p>O {@code SignXML} retorna <b>uma lista</b> de assinaturas em
     * {@link ResponseSignXML#getListOfSignatures()}, e o {@code outputDataType}
     * da request indica como cada item está codificado ("file", "xml" ou
     * "base64"). Para cada item, montamos uma
     * {@link RequestVerifyXML} correspondente e invocamos
     * {@link VerifyXML#doCommand(RequestVerifyXML)}.
     *
     * @param request  a request original da assinatura
     * @param response a response da assinatura
     */
    private void verificarAposAssinarXML(RequestSignXML request, ResponseSignXML response) {
        // The setting is read when the task runs on the event thread, not when signing finished.
        SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
        if (!configSigner.isVerificarAssinaturaAposAssinar()) {
            logger.info("Verificação pós-assinatura XML desabilitada nas configurações.");
            return;
        }

        // One VerifyXML instance is reused for every signature of the response.
        try {
            VerifyXML verifier = new VerifyXML();
            List<String> signatures = response.getListOfSignatures();
            String outputDataType = request.getOutputDataType();

            // Index i matches the position in both response lists, so a failure message can be
            // tied to the input item at the same index.
            for (int i = 0; i < signatures.size(); i++) {
                String sig = signatures.get(i);
                RequestVerifyXML vReq = new RequestVerifyXML();

                // With "file" output each entry is the path of the signed copy, so verification
                // opens that file instead of parsing the string.
                if (outputDataType.equalsIgnoreCase("file")) {
                    vReq.setType("file");
                    vReq.setFileName(sig);
                } else if (outputDataType.equalsIgnoreCase("xml")) {
                    vReq.setType("xml");
                    vReq.setInputData(sig);
                } else {
                    // Any other output type here is "base64", because validateRequest allows only
                    // file, xml or base64.
                    vReq.setType("xmlbase64");
                    vReq.setInputData(sig);
                }

                logger.info("Executando verificação pós-assinatura XML (outputType={}, índice={})...",
                        outputDataType, i);

                // Verification is synchronous, so for several signatures each one is checked in
                // turn on the event thread.
                ResponseVerifyXML vResp = verifier.doCommand(vReq);

                // Success needs both no error and a valid result; in that case a summary of each
                // signer, with policy, date and warnings when present, is only logged.
                if (!vResp.isHasError() && vResp.isValid()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Verificação pós-assinatura XML OK (tipo=").append(request.getType());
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
                    // Each failed item is logged, reported to telemetry and shown in its own
                    // blocking dialog, and the loop then moves on to the next item.
                    String msg = "Verificação pós-assinatura XML falhou (tipo=" + request.getType()
                            + ", outputDataType=" + outputDataType + ", índice=" + i + ").";
                    logger.error(msg);
                    TelemetryUtil.sendError("SignXML#verificarAposAssinar[" + request.getType() + "]", msg, null);
                    SignerDialog.showMessageDialog(null, msg, "Verificação de Assinatura Falhou", 0);
                }
            }
        } catch (Throwable t) {
            // The loop sits inside this try, so an exception on one item stops the remaining items
            // from being verified; it is reported once, with the throwable passed to telemetry.
            logger.error("Erro durante verificação pós-assinatura XML: {}", t.getMessage(), t);
            TelemetryUtil.sendError("SignXML#verificarAposAssinar",
                    "Erro inesperado na verificação pós-assinatura XML: " + t.getMessage(), t);
            SignerDialog.showMessageDialog(null,
                    "Erro na verificação pós-assinatura XML: " + t.getMessage(),
                    "Verificação de Assinatura Falhou", 0);
        }
    }

}
