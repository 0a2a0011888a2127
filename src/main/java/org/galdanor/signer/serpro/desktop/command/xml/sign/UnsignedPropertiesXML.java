/*
 * Adds XAdES unsigned properties to each XML document in a request, using a signing key from
 * either a token or smartcard keystore or a file keystore. doCommand validates the request, then
 * picks the keystore: the token path trims the shared driver map before selection, while the file
 * path gets the file and password from the batch context, the configuration or a prompt. It then
 * picks the alias and private key and sets the policy OID from the request's policy code. Each
 * input runs through XMLUnsignedAttributes, and the result is serialized into the response as XML
 * or Base64. LCR validation is switched back on and a Statistics record is started on its own
 * thread whenever the try block is left.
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
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.xades.XMLPoliciesOID;
import org.galdanor.signer.policy.impl.xades.util.DocumentUtils;
import org.galdanor.signer.policy.impl.xades.xml.impl.XMLUnsignedAttributes;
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
 * Gera os atributos não assinados das assinaturas presentes no XML
 */
public class UnsignedPropertiesXML extends AbstractCommand<RequestUnsignedPropertiesXML, ResponseUnsignedPropertiesXML> {

    private static final Logger logger = LoggerFactory.getLogger(UnsignedPropertiesXML.class);
    /**
     * Not-after date of the certificate from the latest call that got through all inputs; stays
     * null until a call reaches that point.
     */
    private Date certExpDate;

    @Override
    public ResponseUnsignedPropertiesXML doCommand(RequestUnsignedPropertiesXML request) throws Throwable {
        // Passes no batch context, so the keystore file, password and alias are not reused from an
        // earlier item and are chosen or prompted anew.
        return doCommand(request, null);
    }

    /**
     * A thrown RuntimeException is either a validation failure or a wrapped processing error. A
     * user cancel instead returns a response with actionCanceled set to true.
     */
    public ResponseUnsignedPropertiesXML doCommand(RequestUnsignedPropertiesXML request, BatchSignatureContext batchSignatureContext) throws Throwable {
        Main.showLoadingScreen("");
        validateRequest(request);

        KeyStore keyStore = null;

        SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

        ResponseUnsignedPropertiesXML response = new ResponseUnsignedPropertiesXML();

        // True only for a non-null, non-empty host; it is copied into the statistics in the
        // finally block.
        boolean fromWeb = request.getHostConnected() != null && !request.getHostConnected().isEmpty();
        String prefix = request.getHostConnectedPrefix();
        String action = "Assinar";

        // Both PIN handlers are built up front, and each branch below sets the unused one to null.
        // The catch block relies on those nulls to tell which path failed.
        PinHandlerFile pinFile = new PinHandlerFile(
                action + getStringType(request.getType()), request.getHostConnectedPrefix());

        PinHandler pinToken = new PinHandler(
                action + getStringType(request.getType()), request.getHostConnectedPrefix());

        char[] pass = null;

        Statistics instaSta = new Statistics();
        Main.hideLoadingScreen();
        try {
            Main.showLoadingScreen(prefix);
            if (!(configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate())) {
                pinFile = null;//Seleciona o certificado pela A3
                
                // Somente o perfil de segurança NEOID está habilitado
                if (configSigner.isUseNeoId()) {
                    
                    // Removes through the iterator every driver entry whose key does not contain
                    // "neoid" (case-sensitive), so only those drivers are offered to the keystore
                    // selection.
                    Iterator<Map.Entry<String, String>> it = org.galdanor.signer.core.keystore.loader.configuration.Configuration
                            .getInstance().getDrivers().entrySet().iterator();
                    
                    while (it.hasNext()) {
                        Map.Entry<String, String> item = it.next();
                        
                        if (!item.getKey().contains("neoid")) {
                            it.remove();
                        } 
                    }
                }
                
                // Mantém somente o driver do token/smartcard selecionado.
                if (configSigner.isSelectedToken()) {
                    
                    // Keeps only the driver whose key equals the selected token name, ignoring
                    // case; with NEOID also on, the two filters combine and may leave no driver.
                    Iterator<Map.Entry<String, String>> it = org.galdanor.signer.core.keystore.loader.configuration.Configuration
                            .getInstance().getDrivers().entrySet().iterator();
                               
                        
                    while (it.hasNext()) {
                        Map.Entry<String, String> item = it.next();
                        if (!item.getKey().equalsIgnoreCase(configSigner.getTokenNameSelected())) {
                            it.remove();
                        } 
                    }
                }

                KeystoreSelection ks = new KeystoreSelection(pinToken, batchSignatureContext);
                keyStore = ks.getKeyStore();
                // A null keystore means the selection was dropped, so a canceled response is
                // returned; the finally block still runs.
                if (keyStore == null) {
                    response.setActionCanceled(true);
                    return response;
                }
            } else {
                pinToken = null;
                Main.hideLoadingScreen();
                File p12File;

                // In a batch whose keystore is already chosen, the stored path and the password
                // saved in the configuration are reused. Otherwise the user picks a file and types
                // the password, which is saved so that later items take this first branch.
                if (configSigner.isChooseFileCertificate()) {
                    if (batchSignatureContext != null && batchSignatureContext.isKeyStoreSelected()) {
                        p12File = new File(batchSignatureContext.getKeyStore());
                        pass = configSigner.getCertificateFilePass();
                    } else {
                        p12File = FileUtil.selectA1Certificate();
                        pinFile.init();
                        if (pinFile.getActionCanceled()) {
                            throw new RuntimeException("Assinatura XML, com A1, cancelada pelo usuário");
                        } else {
                            pass = pinFile.getPwd();
                            configSigner.setCertificateFilePass(pass);
                        }
                    }
                } else {
                    // The path fixed in the configuration is used, and the password is prompted
                    // only when it is not saved.
                    p12File = new File(configSigner.getCertificateFilePath());
                    if (configSigner.isSaveCertificateFilePass()) {
                        pass = configSigner.getCertificateFilePass();
                    } else {
                        pinFile.init();
                        if (pinFile.getActionCanceled()) {
                            throw new RuntimeException("Assinatura XML,com A1, cancelada pelo usuário");
                        } else {
                            pass = pinFile.getPwd();
                        }
                    }
                }
                // Agora já com o certificado e a senha, podemos carregar o KeyStore
                KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(p12File);
                // Loads the keystore with the password as a String built from the char array
                // gathered above.
                keyStore = loader.getKeyStore(String.copyValueOf(pass));
                
                if (batchSignatureContext != null && !batchSignatureContext.isKeyStoreSelected()) {
                    batchSignatureContext.setKeyStore(p12File.getAbsolutePath());
                }
            }
            // CertUtils picks the alias from the requested one, the keystore and the batch
            // context.
            String alias = CertUtils.getAlias(request.getAlias(), keyStore, batchSignatureContext);
            if (response.getActionCanceled()) {
                return response;
            }
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

            PrivateKey privateKey = null;

            // Token keys are read with a null password, since the PIN was given at keystore
            // selection, while file keys need the file password.
            if (!(configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate())) {
                privateKey = (PrivateKey) keyStore.getKey(alias, null);
            } else {
                privateKey = (PrivateKey) keyStore.getKey(alias, pass);
            }
                        
            XMLUnsignedAttributes unsignedAttributes = new XMLUnsignedAttributes();
            unsignedAttributes.setCertificateChain(keyStore.getCertificateChain(alias));
            unsignedAttributes.setPrivateKey(privateKey);
                        
            // Maps the policy code to both the statistics name and the OID given to the
            // attributes. For example, "RT" selects AD_RT_XADES_2_5, and any unlisted code falls
            // back to AD_RB_XADES_2_5.
            switch (request.getSignaturePolicy()) {
                case "RB":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_XADES_2_5.name());
                    unsignedAttributes.setPolicyId(XMLPoliciesOID.AD_RB_XADES_2_5.getOID());
                    break;
                case "RT":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RT_XADES_2_5.name());
                    unsignedAttributes.setPolicyId(XMLPoliciesOID.AD_RT_XADES_2_5.getOID());
                    break;
                case "RV":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RV_XADES_2_5.name());
                    unsignedAttributes.setPolicyId(XMLPoliciesOID.AD_RV_XADES_2_5.getOID());
                    break;
                case "RC":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RC_XADES_2_5.name());
                    unsignedAttributes.setPolicyId(XMLPoliciesOID.AD_RC_XADES_2_5.getOID());
                    break;
                case "RA":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RA_XADES_2_5.name());
                    unsignedAttributes.setPolicyId(XMLPoliciesOID.AD_RA_XADES_2_5.getOID());
                    break;
                default:
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_XADES_2_5.name());
                    unsignedAttributes.setPolicyId(XMLPoliciesOID.AD_RB_XADES_2_5.getOID());
                    break;
            }
            
            if (configSigner.isLcrOff()) {
                ConfigurationRepo.getInstance().setValidateLCR(false);
                logger.warn("Assinando sem validação de LCR!");
            }
            
            // validateRequest has already limited the type to xml or xmlbase64 ignoring case, so
            // exactly one branch runs.
            if (request.getType().equalsIgnoreCase("xml")) {
                logger.info("gerando atritubos não assinado a partir do XML");
                // Each input is parsed, given its unsigned properties and serialized with a
                // default Transformer. The original input is then added at the same index, which
                // keeps the two response lists parallel.
                for (String xml : request.getListOfInputData()) {
                    instaSta.setType("xml");
                    Main.showLoadingScreen(prefix);
                    // Only the attribute generation is timed here, and each pass overwrites the
                    // timing, so the statistics reflect the last input alone.
                    instaSta.setStart(System.currentTimeMillis());
                    Document docAss = unsignedAttributes.doUnsignedAttributes(DocumentUtils.loadXMLDocumentFromString(xml));
                    instaSta.setEnd(System.currentTimeMillis());

                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer trans = tf.newTransformer();
                    StringWriter writer = new StringWriter();
                    trans.transform(new DOMSource(docAss), new StreamResult(writer));

                    // validateRequest allows only "xml" or "base64", so the else branch is Base64
                    // of the UTF-8 bytes of the serialized document.
                    if (request.getOutputDataType().equalsIgnoreCase("xml")) {
                        response.getListOfUnsignedProperties().add(writer.getBuffer().toString());
                    } else {
                        response.getListOfUnsignedProperties().add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
                    }
                    writer.close();
                    response.getListOfOriginalContents().add(xml);
                    instaSta.setSuccess(true);
                }
            } else if (request.getType().equalsIgnoreCase("xmlBase64")) {
                logger.info("Assinando xmlBase64");
                Main.showLoadingScreen(prefix);
                for (String xmlBase64 : request.getListOfInputData()) {

                    instaSta.setType("xmlBase64");
                    // The decoded byte count is recorded before parsing; a decode error goes to
                    // the catch block and aborts the remaining inputs.
                    byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(xmlBase64);
                    instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);

                    instaSta.setStart(System.currentTimeMillis());
                    Document docAss = unsignedAttributes.doUnsignedAttributes(DocumentUtils.loadXMLDocument(byteArrayOriginalInputData));

                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer trans = tf.newTransformer();
                    StringWriter writer = new StringWriter();
                    trans.transform(new DOMSource(docAss), new StreamResult(writer));

                    if (request.getOutputDataType().equalsIgnoreCase("xml")) {
                        response.getListOfUnsignedProperties().add(writer.getBuffer().toString());
                    } else {
                        response.getListOfUnsignedProperties().add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
                    }
                    writer.close();

                    response.getListOfOriginalContents().add(xmlBase64);
                    // In this branch the end time is taken after serialization, so the measured
                    // span is wider than in the xml branch.
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setSuccess(true);
                }
                
            }

            response.setRequestId(request.getRequestId());
            // The public key is returned as Base64 of its encoded form.
            response.setPublicKey(Base64Utils.base64Encode(cert.getPublicKey().getEncoded()));

            Certificate certificateInfo = new Certificate();

            certificateInfo.setAlias(alias);
            certificateInfo.setProvider(keyStore.getProvider().getName());
            certificateInfo.setSubject(cert.getSubjectDN().getName());
            // Validity dates are formatted in GMT as day, abbreviated month, four-digit year,
            // 24-hour time and zone name.
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
            sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
            certificateInfo.setNotAfter(sdf.format(cert.getNotAfter()));
            certificateInfo.setNotBefore(sdf.format(cert.getNotBefore()));

            response.setNotAfterDateCertificate(cert.getNotAfter());
            // Stores the expiry so callers can read it through getCertExpDate after the call.
            this.setCertExpDate(cert.getNotAfter());

            response.setBy(certificateInfo);
            response.setNotAfterDateCertificate(cert.getNotAfter());

            instaSta.setToken(keyStore.getProvider().getName());
            instaSta.setSuccess(true);

            // Takes the first Authority Information Access entry as the CA URL. Any failure, such
            // as an empty list, is only logged and does not fail the call.
            BasicCertificate bc = new BasicCertificate(cert);
            try {
                instaSta.setCaURL(bc.getAuthorityInfoAccess().iterator().next());
            } catch (Throwable error) {
                logger.error(error.getMessage());
            }

            Main.hideLoadingScreen();
            logger.info("Assinado por: " + cert.getSubjectDN().getName());
            ConfigurationRepo.getInstance().setValidateLCR(true);
            return response;
        } catch (Throwable error) {
            instaSta.setSuccess(false);
            ConfigurationRepo.getInstance().setValidateLCR(true);

            // The checks are tried in order: a canceled file prompt or a canceled token PIN gives
            // a canceled response. A token handler that was not canceled counts as a wrong PIN and
            // is rethrown. With no token handler, a LoginException target gives a canceled
            // response.
            if ((error.getCause()) != null && (error.getCause() instanceof InvocationTargetException)) {
                InvocationTargetException targetException = (InvocationTargetException) error.getCause();

                if (pinFile != null && pinFile.getActionCanceled()) {
                    response.setActionCanceled(true);
                    return response;
                } else if (pinToken != null && pinToken.getActionCanceled()) {
                    response.setActionCanceled(true);
                    return response;
                } else if (pinToken != null && !pinToken.getActionCanceled()) { //PIN incorreto
                    response.setActionCanceled(false);
                    throw new RuntimeException(error.getMessage(), error);
                } else if (targetException.getTargetException() != null && targetException.getTargetException() instanceof LoginException) { // PIN Incorreto
                    response.setActionCanceled(true);
                    return response;
                } else {
                    logger.error(error.getMessage());
                    throw new RuntimeException(error.getMessage(), error); // todas as exceções de erro são tratadas pelo chamador caso não se enquadrem nos cenários acima.
                }
            } else if (pinFile != null && pinFile.getActionCanceled()) {
                response.setActionCanceled(true);
                return response;
            } else {
                logger.error(error.getMessage());
                throw new RuntimeException(error.getMessage(), error); // todas as exceções de erro são tratadas pelo chamador caso não se enquadrem nos cenários acima.
            }
        } finally {
            ConfigurationRepo.getInstance().setValidateLCR(true);
            instaSta.setWeb(fromWeb);
            Thread trSign = new Thread(instaSta);
            trSign.start();
            Main.hideLoadingScreen();
        }
    }

    /**
     * Builds the suffix for the PIN dialog titles. For example, "xml" gives "Assinar XML", while
     * an unknown type gives "AssinarDesconhecido" with no space.
     */
    private String getStringType(String type) {
        if (type.equalsIgnoreCase("xml")) {
            return " XML";
        } else if (type.equalsIgnoreCase("xmlBase64")) {
            return " Arquivo XML codificado em Base64";
        } else {
            return "Desconhecido";
        }
    }

    /**
     * The output type must be xml or base64 and the input list must be non-empty. The type is
     * lowercased before the switch, so "XMLBase64" matches "xmlbase64".
     */
    private void validateRequest(RequestUnsignedPropertiesXML request) throws RuntimeException {
        if (request.getType().isEmpty()) {
            throw new RuntimeException("Não foi informado um tipo para assinatura em XML, use: " + "xml||hash||xmlBase64||contentBase64 ");
        }

        if (!request.getOutputDataType().equalsIgnoreCase("xml") && !request.getOutputDataType().equalsIgnoreCase("base64")) {
            throw new RuntimeException("Formato de saida desconhecido, use xml ou base64");
        }

        switch (request.getType().toLowerCase()) {
            case "xml":
                // Exige ter algo na lista de assinar
                if (request.getListOfInputData().isEmpty()) {
                    throw new RuntimeException("Não foi fornecido  nenhum XML para ser assinado");
                }

                if (request.getOutputDataType().equalsIgnoreCase("file")) {
                    throw new RuntimeException("Tipo XML não permite formato de saida file");
                }

                break;
            case "xmlbase64":
                // Exige ter algo na lista de assinar
                if (request.getListOfInputData().isEmpty()) {
                    throw new RuntimeException("Não foi fornecido o base64 do XML para ser assinado");
                }

                if (request.getOutputDataType().equalsIgnoreCase("file")) {
                    throw new RuntimeException("Tipo xmlBase64 não permite formato de saida file");
                }
                break;
            default:
                throw new RuntimeException("Tipo não reconhecido! Use: xml ou xmlBase64");
        }
    }

    /**
     * @return the certExpDate
     */
    public Date getCertExpDate() {
        // Null until a doCommand call has processed all its inputs.
        return certExpDate;
    }

    /**
     * @param certExpDate the certExpDate to set
     */
    public void setCertExpDate(Date certExpDate) {
        this.certExpDate = certExpDate;
    }

}
