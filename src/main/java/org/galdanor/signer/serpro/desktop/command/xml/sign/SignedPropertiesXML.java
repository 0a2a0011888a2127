/*
 * Signs XML text, Base64-encoded XML, Base64-decoded "hash" input or arbitrary Base64 content
 * under a chosen XAdES policy. The key comes either from a token keystore or from a certificate
 * file. doCommand validates the request and picks the keystore source from the
 * SerproSignerConfigurations singleton. It then resolves an alias, key and chain into an
 * XMLSignedAttributes, sets the policy OID and algorithm, signs each input and serialises the
 * resulting DOM as text or Base64 into the response. A single Statistics object gathers details
 * during the call and is run on a new thread in the finally block. LCR validation on
 * ConfigurationRepo may be switched off for the call and is set back to true on every path out of
 * the try block.
 */
package org.galdanor.signer.serpro.desktop.command.xml.sign;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.security.auth.login.LoginException;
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
import org.galdanor.signer.policy.impl.xades.xml.impl.XMLSignedAttributes;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.cert.CertUtils;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.command.signer.BatchSignatureContext;
import org.galdanor.signer.serpro.desktop.pkcs11info.KeystoreSelection;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.galdanor.signer.serpro.desktop.ui.PinHandlerFile;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Command handler whose only instance state is the expiry date of the certificate used by the
 * latest call that reached the response-building step.
 */
public class SignedPropertiesXML extends AbstractCommand<RequestSignedPropertiesXML, ResponseSignedPropertiesXML> {

    private static final Logger logger = LoggerFactory.getLogger(SignedPropertiesXML.class);

    /**
     * Holds the notAfter date of the signing certificate, set just before a successful return;
     * null until such a call, and left unchanged by calls that fail or are cancelled earlier.
     */
    private Date certExpDate;

    @Override
    public ResponseSignedPropertiesXML doCommand(RequestSignedPropertiesXML request) throws Throwable {
        // Passes a null batch context, so the keystore and alias are chosen interactively and no
        // keystore path is recorded for later batch items.
        return doCommand(request, null);
    }

    /**
     * When a batch context is given, a certificate-file path already selected in it is reused, and
     * a freshly chosen file path is written back so later items of the same batch use it. A user
     * backing out of keystore or password selection normally yields a response flagged as
     * cancelled rather than an exception.
     */
    public ResponseSignedPropertiesXML doCommand(RequestSignedPropertiesXML request, BatchSignatureContext batchSignatureContext) throws Throwable {
        Main.showLoadingScreen("");
        // Validation runs before the try block, so its RuntimeException reaches the caller
        // unwrapped and the finally block with its statistics thread and LCR reset does not run.
        validateRequest(request);
        KeyStore keyStore = null;
        SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
        ResponseSignedPropertiesXML response = new ResponseSignedPropertiesXML();
        // A request counts as coming from the web only when the connected host is non-null and
        // non-empty; the flag is copied into the statistics in the finally block.
        boolean fromWeb = request.getHostConnected() != null && !request.getHostConnected().isEmpty();
        String prefix = request.getHostConnectedPrefix();
        String action = "Assinar";
        // Both PIN handlers are built up front with a dialog title such as "Assinar XML" for type
        // xml. Each branch below sets the handler it does not use to null, and the catch block
        // relies on that null to tell which dialog a cancellation came from.
        PinHandlerFile pinFile = new PinHandlerFile(
                action + getStringType(request.getType()),
                request.getHostConnectedPrefix()
        );
        PinHandler pinToken = new PinHandler(action + getStringType(request.getType()), request.getHostConnectedPrefix());
        char[] pass = null;
        Statistics instaSta = new Statistics();
        Main.hideLoadingScreen();
        try {
            Main.showLoadingScreen(prefix);

            // Se não usa certificado em arquivos e se não vai escolher certificado em arquivo.
            if (!configSigner.isUseCertificateFile()
                    && !configSigner.isChooseFileCertificate()) {

                // Token path: taken only when neither a fixed certificate file nor choosing a file
                // at use time is configured.
                pinFile = null;

                // With NeoId enabled, each driver whose key lacks the substring neoid is dropped;
                // entries are removed through the iterator so the loop can keep walking the same
                // map.
                if (configSigner.isUseNeoId()) {
                    Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> item = it.next();
                        if (!item.getKey().contains("neoid")) {
                            it.remove();
                        }
                    }
                }

                // Runs after the NeoId filter, so both can apply. Only a driver whose key equals
                // the selected token name, ignoring case, survives, and if the NeoId filter
                // already dropped it the map ends up empty.
                if (configSigner.isSelectedToken()) {
                    Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> item = it.next();
                        if (!item.getKey().equalsIgnoreCase(configSigner.getTokenNameSelected())) {
                            it.remove();
                        }
                    }
                }

                // KeystoreSelection receives the token PIN handler and the batch context; a null
                // keystore from it is treated as the user cancelling, and this early return still
                // passes through the finally block.
                KeystoreSelection ks = new KeystoreSelection(pinToken, batchSignatureContext);
                keyStore = ks.getKeyStore();

                if (keyStore == null) {
                    response.setActionCanceled(true);
                    return response;
                }
            } else {
                pinToken = null;
                Main.hideLoadingScreen();

                File certificateFile;

                if (configSigner.isChooseFileCertificate()) {
                    // Flag de escolher no momento do uso.

                    if (batchSignatureContext != null && batchSignatureContext.isKeyStoreSelected()) {
                        // Deve usar o certificado que foi selecionado no início da assinatura em lote.
                        certificateFile = new File(batchSignatureContext.getKeyStore());
                        // Reuses the password that the branch below stores in configSigner when a
                        // file is picked, so later batch items are not prompted again.
                        pass = configSigner.getCertificateFilePass();
                    } else {
                        certificateFile = FileUtil.selectA1Certificate();

                        // Ao escolher o certificado agora, e diferente do selecionado no inicio.
                        pinFile.init();

                        if (pinFile.getActionCanceled()) {
                            // This exception has no cause, so the catch block skips the
                            // InvocationTargetException branch, finds pinFile cancelled and
                            // returns a cancelled response instead of rethrowing.
                            throw new RuntimeException("Assinatura XML, com A1, cancelada pelo usuário");
                        }

                        pass = pinFile.getPwd();
                        // Stored so a later batch item reusing this file can take the password
                        // without prompting.
                        configSigner.setCertificateFilePass(pass);
                    }
                } else { // Caso não é escolher na hora.
                    // Fixed-file mode: the path comes from configuration, and the user is prompted
                    // only when the password is not saved.
                    certificateFile = new File(configSigner.getCertificateFilePath());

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

                KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(certificateFile);
                // The loader takes the password as a String built from the char array. A null pass
                // makes copyValueOf throw NullPointerException, which the catch block rethrows
                // wrapped unless pinFile shows a cancellation.
                keyStore = loader.getKeyStore(String.copyValueOf(pass));
                /* Caso use certificado em arquivo e nenhum outro certificado estiver selecionado para o batch,
				o certificado utilizado na assinatura deverá ser selecionado como o do batch */
                if (batchSignatureContext != null && !batchSignatureContext.isKeyStoreSelected()) {
                    // Recording the absolute path lets the next item of the batch take the
                    // isKeyStoreSelected branch above with the same file.
                    batchSignatureContext.setKeyStore(certificateFile.getAbsolutePath());
                }
            }

            // Obtem o alias do certificado selecionado.
            String alias = CertUtils.getAlias(request.getAlias(), keyStore, batchSignatureContext);

            if (response.getActionCanceled()) {
                return response;
            }

            // The cast assumes the alias resolves to an X.509 certificate; cert is used after
            // signing for the public key, subject and validity dates.
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

            // Obtem a chave privada do certificado.
            PrivateKey privateKey = null;
            // File keystores need the file password again to unlock the key entry, while for token
            // keystores the key is requested with a null password.
            if (configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate()) {
                privateKey = (PrivateKey) keyStore.getKey(alias, pass);
            } else {
                privateKey = (PrivateKey) keyStore.getKey(alias, null);
            }

            // setar configurações para assinatura de acordo com o que foi selecionado no front (web)
            XMLSignedAttributes signedAttributes = new XMLSignedAttributes();
            // The full chain for the alias is handed over together with the private key.
            signedAttributes.setCertificateChain(keyStore.getCertificateChain(alias));
            signedAttributes.setPrivateKey(privateKey);
            try {
                // The requested algorithm is applied first, and on Windows it is then replaced by
                // SHA256withRSA regardless of the request. Any Throwable here falls back to the
                // same SHA256withRSA, including an invalid or null name or a null os.name.
                signedAttributes.setSignatureAlgorithm(request.getAlgorithm());

                String os = System.getProperty("os.name");

                // contains("indows") matches os.name values such as "Windows 10" without depending
                // on the case of the first letter.
                if (os.contains("indows")) {
                    logger.info("Windows detectado, definindo algoritmo para SHA256");
                    signedAttributes.setSignatureAlgorithm("SHA256withRSA");
                }

            } catch (Throwable error) {
                signedAttributes.setSignatureAlgorithm("SHA256withRSA");
            }

            // POLITICAS DE ASSINATURA
            // RB, RT, RV, RC AND RA
            switch (request.getSignaturePolicy()) {
                // The switch is on the raw string and is case-sensitive, so "rb" falls to the
                // default. A null policy makes the String switch throw NullPointerException, which
                // ends the call through the catch block. Each case records the PolicyFactory name
                // for statistics and sets the matching XAdES 2.5 OID for signing.
                case "RB":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_XADES_2_5.name());
                    signedAttributes.setPolicyId(XMLPoliciesOID.AD_RB_XADES_2_5.getOID());
                    break;
                case "RT":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RT_XADES_2_5.name());
                    signedAttributes.setPolicyId(XMLPoliciesOID.AD_RT_XADES_2_5.getOID());
                    break;
                case "RV":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RV_XADES_2_5.name());
                    signedAttributes.setPolicyId(XMLPoliciesOID.AD_RV_XADES_2_5.getOID());
                    break;
                case "RC":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RC_XADES_2_5.name());
                    signedAttributes.setPolicyId(XMLPoliciesOID.AD_RC_XADES_2_5.getOID());
                    break;
                case "RA":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RA_XADES_2_5.name());
                    signedAttributes.setPolicyId(XMLPoliciesOID.AD_RA_XADES_2_5.getOID());
                    break;
                // An unknown policy is recorded in the statistics as RB and signed with the RB
                // policy OID.
                default:
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_XADES_2_5.name());
                    signedAttributes.setPolicyId(XMLPoliciesOID.AD_RB_XADES_2_5.getOID());
                    break;
            }

            if (configSigner.isLcrOff()) {
                // This changes shared ConfigurationRepo state, which is why the success path, the
                // catch block and the finally block all set validation back to true.
                ConfigurationRepo.getInstance().setValidateLCR(false);
                logger.warn("Assinando sem validação de LCR!");
            }
        

            // definir hash 
            if (request.getType().equalsIgnoreCase("hash")) {
                // Type matching is case-insensitive, like validateRequest's lower-cased switch, so
                // exactly one of the four branches runs for any validated request.
                logger.info("assinando hashXML");
                Main.showLoadingScreen(prefix);

                // Each hash entry is Base64-decoded and the bytes go to signEnveloped, the same
                // call used for xmlBase64; this branch sets no per-item success, which is set once
                // after the loops.
                for (String hash : request.getListOfInputData()) {

                    // One Statistics object is shared by all items, so type, length and timings
                    // end up describing the last input.
                    instaSta.setType("hashXML");

                    // decodificar de base 64
                    byte of[] = Base64Utils.base64Decode(hash);
                    instaSta.setLengthOriginalContent(of.length);
                    instaSta.setStart(System.currentTimeMillis());

                    // assinar o conteudo
                    Document docAss = signedAttributes.signEnveloped(of);

                    // tranformer content 
                    TransformerFactory tf = TransformerFactory.newInstance();
                    // A Transformer built without a stylesheet is the identity transform,
                    // serialising the signed DOM unchanged into the StringWriter.
                    Transformer trans = tf.newTransformer();
                    StringWriter writer = new StringWriter();
                    trans.transform(new DOMSource(docAss), new StreamResult(writer));

                    // Any output type other than "xml" (validation allows only "base64" here,
                    // since "file" is rejected for every type) gives Base64 of the serialised XML,
                    // encoded as UTF-8.
                    if (request.getOutputDataType().equalsIgnoreCase("xml")) {
                        response.getListOfSignedProperties().add(writer.getBuffer().toString());
                    } else {
                        response.getListOfSignedProperties().add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
                    }
                    instaSta.setEnd(System.currentTimeMillis());
                    // Signed output and original input are appended at the same position in their
                    // lists, so index i of both refers to the same request item.
                    response.getListOfOriginalContents().add(hash);

                }
            } else if (request.getType().equalsIgnoreCase("xml")) {

                logger.info("assinando XML");
                for (String xml : request.getListOfInputData()) {
                    instaSta.setType("xml");
                    Main.showLoadingScreen(prefix);

                    // definir origem do conteudo
                    instaSta.setStart(System.currentTimeMillis());
                    // XML text is passed as a String to signEnveloped, and the timing covers only
                    // the signing call, not serialisation.
                    Document docAss = signedAttributes.signEnveloped(xml);
                    instaSta.setEnd(System.currentTimeMillis());

                    // tranformer content 
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer trans = tf.newTransformer();
                    StringWriter writer = new StringWriter();
                    trans.transform(new DOMSource(docAss), new StreamResult(writer));

                    // formato de saida: xml em texto ou codificado em base64
                    if (request.getOutputDataType().equalsIgnoreCase("xml")) {
                        response.getListOfSignedProperties().add(writer.getBuffer().toString());
                    } else {
                        response.getListOfSignedProperties().add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
                    }

                    // Closing a StringWriter leaves its buffer intact; the buffer was already read
                    // above.
                    writer.close();
                    // arquivo original
                    response.getListOfOriginalContents().add(xml);
                    instaSta.setSuccess(true);
                }
            } else if (request.getType().equalsIgnoreCase("xmlBase64")) {
                logger.info("Assinando xmlBase64");

                Main.showLoadingScreen(prefix);
                for (String xmlbase64 : request.getListOfInputData()) {

                    instaSta.setType("xmlBase64");
                    // decodificar de base 64
                    byte oai[] = Base64Utils.base64Decode(xmlbase64);

                    // The decoded byte count is recorded, not the Base64 length: for example eight
                    // Base64 characters without padding decode to six bytes.
                    instaSta.setLengthOriginalContent(oai.length);
                    instaSta.setStart(System.currentTimeMillis());

                    // Decoded bytes of a whole XML document are signed enveloped, as in the hash
                    // branch.
                    Document docAss = signedAttributes.signEnveloped(oai);

                    // tranformer content 
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer trans = tf.newTransformer();
                    StringWriter writer = new StringWriter();
                    trans.transform(new DOMSource(docAss), new StreamResult(writer));

                    if (request.getOutputDataType().equalsIgnoreCase("xml")) {
                        response.getListOfSignedProperties().add(writer.getBuffer().toString());
                    } else {
                        response.getListOfSignedProperties().add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
                    }

                    writer.close();

                    // arquivo original
                    response.getListOfOriginalContents().add(xmlbase64);

                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setSuccess(true);

                }
            } else if (request.getType().equalsIgnoreCase("contentBase64")) {
                logger.info("Assinando contentBase64");
                Main.showLoadingScreen(prefix);
                for (String contentbase64 : request.getListOfInputData()) {

                    instaSta.setType("contentBase64");

                    byte oai[] = Base64Utils.base64Decode(contentbase64);

                    instaSta.setLengthOriginalContent(oai.length);

                    instaSta.setStart(System.currentTimeMillis());

                    // contentBase64 is the only type signed with signDetachedEnveloped, which
                    // receives the decoded bytes and the literal name contentBase64.
                    Document docAss = signedAttributes.signDetachedEnveloped(oai, "contentBase64");

                    // tranformer content 
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer trans = tf.newTransformer();
                    StringWriter writer = new StringWriter();
                    trans.transform(new DOMSource(docAss), new StreamResult(writer));

                    if (request.getOutputDataType().equalsIgnoreCase("xml")) {
                        response.getListOfSignedProperties().add(writer.getBuffer().toString());
                    } else {
                        response.getListOfSignedProperties().add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
                    }

                    writer.close();

                    response.getListOfOriginalContents().add(contentbase64);

                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setSuccess(true);
                }

            }

            // Retorna o identificador único associado à requisição.
            response.setRequestId(request.getRequestId());
           
            // Retorna o código público do certificado.
            response.setPublicKey(Base64Utils.base64Encode(cert.getPublicKey().getEncoded()));

            // Retorna os dados do certificado utilizado para assinatura.
            Certificate certificate = new Certificate();
            // Alias, provider name and subject describe the signer in the response's Certificate
            // object.
            certificate.setAlias(alias);
            certificate.setProvider(keyStore.getProvider().getName());
            certificate.setSubject(cert.getSubjectDN().getName());

            // Muda a data da validade do certificado pra o padrão GMT:
            SimpleDateFormat sdf = new SimpleDateFormat();
            // A zero-offset SimpleTimeZone named GMT makes the z field print GMT. Month
            // abbreviations still follow the default locale, because the formatter was built
            // without one.
            sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
            sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
            
            // notBefore and notAfter are returned as text in this format, while the response also
            // receives notAfter as a Date.
            certificate.setNotAfter(sdf.format(cert.getNotAfter()));
            certificate.setNotBefore(sdf.format(cert.getNotBefore()));
            response.setNotAfterDateCertificate(cert.getNotAfter());
            // Keeps the expiry date on this instance so getCertExpDate can report it after the
            // call returns.
            setCertExpDate(cert.getNotAfter());            

            // Seta as informações do certificado na resposta.
            response.setBy(certificate);

            // Retorna a data de validade do certificado utilizado.
            response.setNotAfterDateCertificate(cert.getNotAfter());

            // The provider name of the keystore is recorded as the token, for both file and token
            // keystores.
            instaSta.setToken(keyStore.getProvider().getName());
            // The value read back is the algorithm actually applied, so a Windows or fallback
            // override shows up in the statistics.
            instaSta.setAlgorithm(signedAttributes.getSignatureAlgorithm());
            instaSta.setSuccess(true);
            
            BasicCertificate bc = new BasicCertificate(cert);
            try{
                // Only the first Authority Information Access entry is kept. An empty list makes
                // next() throw NoSuchElementException, which is logged and leaves the CA URL not
                // set.
                instaSta.setCaURL(bc.getAuthorityInfoAccess().iterator().next());
            }catch (Throwable error) {
                logger.error(error.getMessage());
            }
            
            Main.hideLoadingScreen();
            logger.info("Assinado por: "+ cert.getSubjectDN().getName());
            // LCR validation is restored before returning, and the finally block restores it
            // again.
            ConfigurationRepo.getInstance().setValidateLCR(true);
            return response;

        } catch (Throwable error) {

            // Failure is marked first so the statistics thread started in finally reports it,
            // including when a cancelled response is returned below.
            instaSta.setSuccess(false);
            ConfigurationRepo.getInstance().setValidateLCR(true);

            // Cancellation is recognised when the failure's cause is an
            // InvocationTargetException, or when the certificate-file password dialog was
            // cancelled; any other failure is rethrown wrapped in a RuntimeException.
            if (error.getCause() != null && error.getCause() instanceof InvocationTargetException) {
                // Order matters: a file-dialog cancel or a token-PIN cancel returns a cancelled
                // response, and a non-null, not-cancelled pinToken rethrows at once. The
                // LoginException check is therefore reached only when pinToken is null, on the
                // certificate-file path. There, an InvocationTargetException whose target is a
                // LoginException yields a cancelled response rather than an error.
                InvocationTargetException targetException = (InvocationTargetException) error.getCause();
                if (pinFile != null && pinFile.getActionCanceled()) {
                    response.setActionCanceled(true);
                    return response;
                }
                if (pinToken != null && pinToken.getActionCanceled()) {
                    response.setActionCanceled(true);
                    return response;
                }

                if (pinToken != null && !pinToken.getActionCanceled()) {
                    response.setActionCanceled(false);
                    throw new RuntimeException(error.getMessage(), error);
                }

                if (targetException.getTargetException() != null
                        && targetException.getTargetException() instanceof LoginException) {
                    response.setActionCanceled(true);
                    return response;
                }

                logger.error(error.getMessage());
                throw new RuntimeException(error.getMessage(), error);
            }
            // Reached for failures whose cause is not an InvocationTargetException, such as the
            // cancellation RuntimeException thrown when the A1 password dialog is closed.
            if (pinFile != null && pinFile.getActionCanceled()) {
                response.setActionCanceled(true);
                return response;
            }
            logger.error(error.getMessage());
            throw new RuntimeException(error.getMessage(), error);
        } finally {
            // Runs after every return and throw inside the try, including the cancelled early
            // returns, so statistics are started even for cancelled or failed calls.
            ConfigurationRepo.getInstance().setValidateLCR(true);
            instaSta.setWeb(fromWeb);
            // Statistics runs as a Runnable on its own thread, so its work does not delay the
            // response to the caller.
            Thread trSign = new Thread(instaSta);
            trSign.start();
            Main.hideLoadingScreen();
        }
    }

    /**
     * Builds the suffix for the PIN dialog title, matching the type case-insensitively. For
     * example, "hash" gives " Somente Resumo (Hash)", so the title becomes "Assinar Somente Resumo
     * (Hash)". Any other type gives "Desconhecido".
     */
    private String getStringType(String type) {
        if (type.equalsIgnoreCase("xml")) {
            return " XML";
        }
        if (type.equalsIgnoreCase("hash")) {
            return " Somente Resumo (Hash)";
        }
        if (type.equalsIgnoreCase("xmlBase64")) {
            return " Arquivo XML codificado em Base64";
        }
        if (type.equalsIgnoreCase("contentBase64")) {
            return " conteúdo em base64";
        }
        return "Desconhecido";
    }

    /**
     * Checks run in order: a non-empty type, then an output type among file, xml and base64, then
     * a non-empty input list and an output other than file for each type. As a result file passes
     * the second check but is rejected by each of the four types, so only xml and base64 outputs
     * reach signing. A null type or output type throws NullPointerException instead of these
     * messages.
     */
    private void validateRequest(RequestSignedPropertiesXML request) throws RuntimeException {
        if (request.getType().isEmpty()) {
            throw new RuntimeException("Não foi informado um tipo para assinatura em XML, "
                    + "use: xml||hash||xmlBase64||contentBase64 ");
        }

        if (!(request.getOutputDataType().equalsIgnoreCase("file")
                || request.getOutputDataType().equalsIgnoreCase("xml")
                || request.getOutputDataType().equalsIgnoreCase("base64"))) {
            throw new RuntimeException("Formato de saida desconhecido, use xml||hash||base64");
        }

        // Lower-casing lets mixed case such as XMLBase64 match the lowercase labels; toLowerCase
        // uses the default locale.
        switch(request.getType().toLowerCase()) {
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
            case "hash":
                if (request.getListOfInputData().isEmpty()) {
                    throw new RuntimeException("Não foi fornecido um resumo (Hash) para ser assinado");
                }
                if (request.getOutputDataType().equalsIgnoreCase("file")) {
                    throw new RuntimeException("Tipo hash não permite formato de saida file");
                }
            break;
            case "contentbase64":
                if (request.getListOfInputData().isEmpty()) {
                    throw new RuntimeException("Não foi fornecido o base64 de um conteúdo para ser assinado");
                }
                if (request.getOutputDataType().equalsIgnoreCase("file")) {
                    throw new RuntimeException("Tipo contentBase64 não permite formato de saida file");
                }
            break;
            default:
            throw new RuntimeException("Tipo não reconhecido! Use: xml||hash||xmlBase64||contentBase64");
        }

    }

    /**
     * Reads the expiry date stored by the latest call that reached the response-building step, or
     * null if there was none.
     */
    public Date getCertExpDate() {
        return certExpDate;
    }

    public void setCertExpDate(Date certExpDate) {
        this.certExpDate = certExpDate;
    }

}
