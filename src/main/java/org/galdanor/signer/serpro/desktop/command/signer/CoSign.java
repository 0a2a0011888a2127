/*
 * Co-signs data sent in a request. It validates the request, lists the available certificates, and
 * lets the user pick one when there are several. It then builds a PKCS7Signer from that keystore
 * entry and co-signs either a hash or the base64-decoded original content, together with the
 * existing signature. The ListCerts instance that does the listing also supplies the keystore and
 * password later, so both steps must use it. Revocation-list checking on the shared
 * ConfigurationRepo may be switched off for the run and is set back on afterwards. Statistics are
 * gathered throughout and sent on a separate thread.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.SimpleTimeZone;

import javax.swing.JOptionPane;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.galdanor.signer.policy.impl.cades.factory.PKCS7Factory;
import org.galdanor.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.command.cert.ListCerts;
import org.galdanor.signer.serpro.desktop.command.cert.ListCertsRequest;
import org.galdanor.signer.serpro.desktop.command.cert.ListCertsResponse;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.ListCertificateData;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoSign extends AbstractCommand<SignRequest, SignResponse> {
    private static final Logger logger = LoggerFactory.getLogger(CoSign.class);

    @Override
    public SignResponse doCommand(SignRequest request) throws Throwable {
        // Runs before any UI appears, so a request with empty input or an empty signature fails
        // without showing the loading screen.
        validateRequest(request);

        SignResponse result = new SignResponse();
        SerproSignerConfigurations configs = SerproSignerConfigurations.getInstance();

        // Create Loading screen
        Main.showLoadingScreen(request.getHostConnectedPrefix());

        // The purpose text is passed to the certificate listing, which may show it to the user
        // when a certificate has to be chosen.
        ListCertsRequest requestCert = new ListCertsRequest();
        requestCert.setUseCertFor("Co-assinar um Documento");
        ListCerts ls = new ListCerts();
        // The ListCerts instance is kept because getKeyStore and getPass are read from it later; a
        // fresh instance would not hold the listed keystore.
        ListCertsResponse lr = ls.doCommand(requestCert);

        // Validar se há certificados antes de prosseguir
        if (lr.getCertificates().isEmpty()) {
            Main.hideLoadingScreen();
            SignerDialog.showMessageDialog(null,
                "Nenhum certificado disponível.\n\n" +
                "Verifique se:\n" +
                "• Seu token está conectado ao computador\n" +
                "• O certificado em arquivo está configurado corretamente\n" +
                "• O Serpro ID está instalado",
                "Certificado Não Encontrado",
                JOptionPane.WARNING_MESSAGE);
            throw new RuntimeException("Nenhum certificado disponível. Verifique se seu token " +
                "está conectado ao computador, se o certificado em arquivo está configurado " +
                "corretamente ou se o Serpro ID está instalado.");
        }

        // Selecao de cert
        String alias;
        // A picker is shown only when there are two or more certificates; a null or empty alias
        // from it means the user cancelled, and the response returns flagged as cancelled, with no
        // signature.
        if (lr.getCertificates().size() > 1) {
            ListCertificateData lcd = new ListCertificateData(lr);
            lcd.init();
            alias = lcd.getAlias();

            // se cancelou a selecao de cert
            if (alias == null || alias.equals(""))
            {
                result.setActionCanceled(true);
                Main.hideLoadingScreen();
                return result;
            }
        } else {
            // Exactly one certificate is used without prompting; the cast assumes the listing
            // returns an ArrayList.
            ArrayList<Certificate> list = (ArrayList<Certificate>) lr.getCertificates();
            Certificate cert = list.iterator().next();
            alias = cert.getAlias();
        }
        // Statistics
        Statistics instaSta = new Statistics();

        try {

            // Turns off revocation-list validation on the ConfigurationRepo singleton, which other
            // signing code in the process also reads; the success path, the catch block and the
            // finally block all set it back to true.
            if ( SerproSignerConfigurations.getInstance().isLcrOff() ) {
                
                ConfigurationRepo.getInstance().setValidateLCR(false);
                logger.warn("Assinando sem validação de LCR!");
            }

            // Create Loading screen
            Main.showLoadingScreen(request.getHostConnectedPrefix());

            byte[] arquivoOriginal = new byte[0];
            byte[] arquivoAssinatura = new byte[0];

            // Both the input data and the signature to co-sign come in as base64 and are decoded
            // to raw bytes here.
            arquivoOriginal = Base64Utils.base64Decode(request.getInputData());
            arquivoAssinatura = Base64Utils.base64Decode(request.getSignatureToCoSign());
            KeyStore keyStore = ls.getKeyStore();
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

            // private key
            PrivateKey privateKey;
            // Keys from a certificate file are protected by the password the listing collected;
            // token keys are fetched with a null password.
            if ( configs.isUseCertificateFile() || configs.isChooseFileCertificate() ) {

                privateKey = (PrivateKey) keyStore.getKey(alias, ls.getPass());

            } else {

                privateKey = (PrivateKey) keyStore.getKey(alias, null);
            }

            PKCS7Signer signer = PKCS7Factory.getInstance().factoryDefault();

            signer.setCertificates(keyStore.getCertificateChain(alias));
            signer.setPrivateKey(privateKey);

            // SHA512withRSA is the default, but any os.name containing "indows" switches it to
            // SHA256withRSA. For example, "Windows 10" ends up with SHA256withRSA.
            signer.setAlgorithm(SignerAlgorithmEnum.SHA512withRSA);
            logger.info("Usando provider: " + keyStore.getProvider().getName());

            String varSO = System.getProperty("os.name");
            if (varSO.contains("indows")){
                logger.info("Windows detected, Algorithm setted to SHA256");
                signer.setAlgorithm(SignerAlgorithmEnum.SHA256withRSA);
            }

            // Maps the request's policy code to a CAdES policy and records the same name in the
            // statistics; "RA" uses the 2.5 policy, and any unrecognised code falls back to AD_RB
            // 2.4.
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
                default:
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_4.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_4);
                    break;
            }

            byte[] byteCoAssinatura = null;

            // Statistics
            instaSta.setAction("cosigner");
            instaSta.setLengthOriginalContent(arquivoOriginal.length);
            instaSta.setStart(System.currentTimeMillis());

            instaSta.setAlgorithm(signer.getAlgorithm() );

            // Extra statistics are best effort: the first Authority Information Access entry is
            // taken as the CA URL, and any failure here is ignored so signing still goes ahead.
            try {
			    
                instaSta.setToken(keyStore.getProvider().getName());
                BasicCertificate bc = new BasicCertificate((X509Certificate) keyStore.getCertificate(alias));
                instaSta.setCaURL(bc.getAuthorityInfoAccess().iterator().next());
                result.setNotAfterDateCertificate(bc.getAfterDate());

            } catch (Exception e) {
                // Continue application flow in case certificate'stuff is not possible
            }

            // The type "hash" treats the input as a digest and calls doHashCoSign; any other type
            // co-signs the full content with doDetachedSign.
            if (request.getType().equalsIgnoreCase("hash")) {

                instaSta.setType("hash");

	            byteCoAssinatura = signer.doHashCoSign(arquivoOriginal, arquivoAssinatura);

            } else {

                instaSta.setType("base64");

                byteCoAssinatura = signer.doDetachedSign(arquivoOriginal, arquivoAssinatura);

            }

            // Builds the certificate summary returned to the caller; its validity dates are
            // formatted in GMT with the pattern dd MMM yyyy HH:mm:ss z.
            Certificate by = new Certificate();
            by.setAlias(alias);
            by.setProvider(keyStore.getProvider().getName());
            by.setSubject(cert.getSubjectDN().getName());

            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
            sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
            by.setNotAfter(sdf.format(cert.getNotAfter()));
            by.setNotBefore(sdf.format(cert.getNotBefore()));

            result.setBy(by);
            // Overwrites the expiry date set earlier from BasicCertificate, so the response always
            // carries the date read from the X509Certificate.
            result.setNotAfterDateCertificate(cert.getNotAfter());

            // Statistics
            instaSta.setEnd(System.currentTimeMillis());
            instaSta.setLengthSignature(byteCoAssinatura.length);

            // The response carries the signer's encoded public key and the new co-signature as
            // base64, and echoes the original input unchanged, still base64.
            result.setPublicKey(Base64Utils.base64Encode(cert.getPublicKey().getEncoded()));
            result.setSignature(Base64Utils.base64Encode(byteCoAssinatura));
            result.setOriginal(request.getInputData());

            // Statistics
            instaSta.setSuccess(true);
            // Restores revocation checking right away on success; the finally block repeats this.
            ConfigurationRepo.getInstance().setValidateLCR(true);

            logger.info("Assinado por: " + cert.getSubjectDN().getName());

        } catch (Throwable error) {
            // Statistics
            instaSta.setSuccess(false);
            ConfigurationRepo.getInstance().setValidateLCR(true);

            // Any failure, checked or not, is rethrown as a RuntimeException that keeps the
            // original message and cause.
            throw new RuntimeException(error.getMessage(), error);
        } finally {
            // Force LCR validation back on
            ConfigurationRepo.getInstance().setValidateLCR(true);

            // Statistics - Informations in other tread
            Thread trCoSig = new Thread(instaSta);
            // Statistics are sent on their own thread so reporting does not hold up the response;
            // this runs on both success and failure.
            trCoSig.start();

            // Destroy Loading screen
            Main.hideLoadingScreen();
        }

        return result;
    }

    /**
     * Only the types "hash" and "base64" are checked, in either letter case; other types pass
     * without checks. An empty input or an empty signature to co-sign throws with a message for
     * the user.
     */
    private void validateRequest(SignRequest request) throws Exception {
        if (request.getType().equalsIgnoreCase("hash")) {
            if (request.getInputData().equals("")) {
                throw new Exception("Não foi fornecido um resumo (Hash) de arquivo original para ser assinado");
            }

            if (request.getSignatureToCoSign().equals("")) {
                throw new Exception("Não foi fornecida a assinatura para ser co-assinada");
            }
        }

        if (request.getType().equalsIgnoreCase("base64")) {
            if (request.getInputData().equals("")) {
                throw new Exception("Não foi fornecido contéudo original em base64 para ser assinado");
            }

            if (request.getSignatureToCoSign().equals("")) {
                throw new Exception("Não foi fornecida a assinatura para ser co-assinada");
            }
        }
    }

}
