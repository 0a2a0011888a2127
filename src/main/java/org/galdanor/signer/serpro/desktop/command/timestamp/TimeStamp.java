/*
 * Requests a CAdES timestamp for caller-supplied data. The request is validated and its input
 * turned into bytes: text through its encoding, every other type by Base64 decoding. ListCerts
 * then supplies the certificates, one alias is chosen (through a dialog when there are several),
 * and the private key is read from the keystore. The policy letter and the content type pick the
 * CAdESTimeStampSigner settings and method. The result is Base64-encoded into the response, and
 * usage statistics are sent on a separate thread. The response, alias and private key are instance
 * fields, so a second call on the same instance writes into the same response object.
 */
package org.galdanor.signer.serpro.desktop.command.timestamp;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESTimeStampSigner;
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

/**
 * <pre>
 * Classe que implementa o comando de timestamp.
 * Ela estende '{@link org.galdanor.signer.serpro.desktop.command.AbstractCommand}'.
 * a) Selecionar o certificado
 * b) Obter PrivateKey
 * c) Requisitar o carimbo do tempo e retorná-lo em BASE64
 * </pre>
 */
public class TimeStamp extends AbstractCommand<ReqTimeStamp, RespTimeStamp> {

    private static final Logger logger = LoggerFactory.getLogger(TimeStamp.class);

    /**
     * The one response object returned both on a user cancel and on success, so anything set on it
     * earlier on this instance is still there.
     */
    private RespTimeStamp respTimeStampForSignature = new RespTimeStamp();
    String alias;
    PrivateKey privateKey;
    /**
     * Read only to decide whether the private key must be opened with the password ListCerts
     * collected.
     */
    SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

    /**
     * Método que efetivamente chama o recurso de requisição do carimbo do tempo
     *
     * @param request Dados de entrada da requisição de carimbo do tempo.
     * @return resposta com o resultado da operação e seu respectivo status
     * @throws Throwable quando houver qualquer problema na execução do commando
     */
    @Override
    public RespTimeStamp doCommand(ReqTimeStamp request) throws Throwable {
        // Runs first, so an empty or unknown type fails before any decoding, listing or
        // certificate dialog happens.
        validateRequest(request);

        byte[] byteArrayInputData;
        // Only "text" (in any case) goes through the request encoding, which defaults to UTF-8.
        // Hash, signature, raw and base64 inputs are all Base64-decoded.
        if (request.getType().equalsIgnoreCase("text")) {
            byteArrayInputData = contentToBytes(request.getInputData(), request.getTextEncoding());
        } else {
            byteArrayInputData = Base64Utils.base64Decode(request.getInputData());
        }

        // Catches input that passed validation but decoded to null or to zero bytes.
        if (byteArrayInputData != null && byteArrayInputData.length > 0) {
            // Objeto de requisição de certificados
            ListCertsRequest requestCert = new ListCertsRequest();
            // Label passed to the certificate listing to say what the chosen certificate will be
            // used for.
            requestCert.setUseCertFor("Requisitar Carimbo do Tempo");

            ListCerts listCerts = new ListCerts();
            ListCertsResponse listResponse = listCerts.doCommand(requestCert);

            // With no certificate the user sees a warning dialog first, and the exception then
            // fails the command.
            if (listResponse.getCertificates().isEmpty()) {
                logger.error("Nenhum certificado disponível. Verifique se seu token está conectado ao computador, se o certificado em arquivo está configurado corretamente ou se o Serpro ID está instalado.");
                SignerDialog.showMessageDialog(null, 
                    "Nenhum certificado disponível.\n\n" +
                    "Verifique se:\n" +
                    "• Seu token está conectado ao computador\n" +
                    "• O certificado em arquivo está configurado corretamente\n" +
                    "• O Serpro ID está instalado",
                    "Certificado Não Encontrado", 
                    JOptionPane.WARNING_MESSAGE);
                throw new RuntimeException("Nenhum certificado disponível. Verifique se seu token está conectado ao computador, se o certificado em arquivo está configurado corretamente ou se o Serpro ID está instalado.");
            }

            // With two or more certificates the user picks one. A null or empty alias is treated
            // as a cancel: the response is returned flagged actionCanceled, with no timestamp.
            if (listResponse.getCertificates().size() > 1) {
                // Seleciona o certificado
                ListCertificateData certificateData = new ListCertificateData(listResponse);
                certificateData.init();

                alias = certificateData.getAlias();
                if (alias == null || alias.equals("")) {
                    respTimeStampForSignature.setActionCanceled(true);
                    return respTimeStampForSignature;
                }
            } else {
                // Exactly one certificate is used without a dialog. The cast needs the listing to
                // return an ArrayList at runtime; any other List type throws ClassCastException.
                ArrayList<Certificate> list = (ArrayList<Certificate>) listResponse.getCertificates();
                Iterator<Certificate> it = list.iterator();
                Certificate cert = it.next();
                alias = cert.getAlias();
            }

            // The keystore comes from the same ListCerts instance that produced the aliases, so
            // the chosen alias resolves in it.
            KeyStore keyStore = listCerts.getKeyStore();
            // Certificates held in a file need the password ListCerts captured. Other keystores
            // are opened with a null password.
            if (configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate()) {
                privateKey = (PrivateKey) keyStore.getKey(alias, listCerts.getPass());
            } else {
                privateKey = (PrivateKey) keyStore.getKey(alias, null);
            }

            // Instancia objetos para CAdES
            CAdESTimeStampSigner timeStampSigner = new CAdESTimeStampSigner();

            // Adiciona certificados à assinatura
            timeStampSigner.setCertificates(keyStore.getCertificateChain(alias));

            // Private Key para timestamp
            timeStampSigner.setPrivateKey(privateKey);

            logger.info("Usando provider: " + keyStore.getProvider().getName());

            // Filled in step by step during the call, then sent on its own thread once the
            // timestamp exists.
            Statistics statistics = new Statistics();
            // Política de assinatura CAdES; RB não é aceita para carimbo do tempo
            switch (request.getSignaturePolicy()) {
                // Matching is case-sensitive, so "rt" falls to the default. RB is rejected before
                // any timestamp is requested. A null policy would throw NullPointerException at
                // the switch.
                case "RB":
                    throw new Exception(
                            "Para carimbo do tempo não pode ser informada a política RB!");

                case "RT":
                    statistics.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_4.name());
                    timeStampSigner.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_4);
                    break;

                case "RV":
                    statistics.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_4.name());
                    timeStampSigner.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_4);
                    break;

                case "RC":
                    statistics.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_4.name());
                    timeStampSigner.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_4);
                    break;

                case "RA":
                    // RA is the only letter mapped to the 2.5 policy version; the other letters
                    // use 2.4.
                    statistics.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_5.name());
                    timeStampSigner.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_5);
                    break;

                // Any other string, lowercase letters included, gets AD-RT.
                default:
                    // Sem política reconhecida é usada a padrão AD-RT
                    statistics.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_4.name());
                    timeStampSigner.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_4);
                    break;
            }

            statistics.setAction("TimeStamp");
            statistics.setType(request.getType());
            statistics.setLengthOriginalContent(byteArrayInputData.length);
            statistics.setStart(System.currentTimeMillis());

            // Failures here are swallowed so statistics never block the timestamp. For example, a
            // certificate with no authority access entries makes next() throw, and the request
            // still goes on.
            try {
                statistics.setToken(keyStore.getProvider().getName());

                BasicCertificate bc = new BasicCertificate((X509Certificate) keyStore.getCertificate(alias));
                statistics.setCaURL(bc.getAuthorityInfoAccess().iterator().next());
            } catch (Throwable t) {
                // Se gerou erro nas estatísticas não interromper
            }

            byte[] signatureWithTimeStamp = null;

            // Raw, base64 and text all timestamp the content bytes. Signature timestamps an
            // existing signature, and hash treats the decoded bytes as a digest computed
            // beforehand. The default branch repeats validateRequest's rejection.
            switch (request.getType().toLowerCase()) {
                case "signature":
                    // Carimbo do tempo para uma assinatura
                    signatureWithTimeStamp = timeStampSigner.doTimeStampForSignature(byteArrayInputData);
                    break;

                case "raw":
                    // Carimbo do tempo para um conteúdo em bytes puro
                    signatureWithTimeStamp = timeStampSigner.doTimeStampForContent(byteArrayInputData);
                    break;

                case "base64":
                    // Carimbo do tempo para um conteúdo em bytes
                    signatureWithTimeStamp = timeStampSigner.doTimeStampForContent(byteArrayInputData);
                    break;

                case "hash":
                    // Carimbo do tempo para um HASH do conteúdo em base64
                    signatureWithTimeStamp = timeStampSigner.doTimeStampFromHashContent(byteArrayInputData);
                    break;

                case "text":
                    // Carimbo do tempo para um texto
                    signatureWithTimeStamp = timeStampSigner.doTimeStampForContent(byteArrayInputData);
                    break;

                default:
                    throw new Exception("Tipo não reconhecido! Use: hash||text||raw||signature");
            }

            // Drops this method's reference to the input bytes now that they have been used.
            byteArrayInputData = new byte[0];

            statistics.setEnd(System.currentTimeMillis());
            statistics.setLengthSignature(signatureWithTimeStamp.length);
            statistics.setSuccess(true);

            // Runs separately so sending the statistics does not delay the response.
            Thread statisticsThread = new Thread(statistics);
            statisticsThread.start();

            respTimeStampForSignature.setRequestId(request.getRequestId());
            // Only the combined result is set; timeStampOnly is left unset by this command.
            respTimeStampForSignature.setSignatureWithTimeStamp(Base64Utils.base64Encode(signatureWithTimeStamp));

            signatureWithTimeStamp = new byte[0];
        } else {
            // The loading screen is hidden before throwing so the user is not left waiting on it.
            Main.hideLoadingScreen();
            logger.error("Erro ao recuperar a conteúdo (" + request.getType() + ") para requisitar o carimbo do tempo: o conteúdo enviado está vazio!");
            throw new Exception(
                    "Erro ao recuperar a conteúdo (" + request.getType() + ") para requisitar o carimbo do tempo: o conteúdo enviado está vazio!");
        }

        return respTimeStampForSignature;
    }

    /**
     * Método que valida os campos recebidos na requisição
     *
     * @param request objeto contendo os atributos a serem validados
     * @throws java.lang.Exception quando houver erro de validação
     */
    private void validateRequest(ReqTimeStamp request) throws Exception {
        // type é obrigatório
        if (request.getType().equals("")) {
            // Only an exactly empty type is caught here. The default is "raw", and a null type
            // would throw NullPointerException at equals.
            Main.hideLoadingScreen();
            logger.error("Não foi informado o tipo do Contéudo para requisitar o Carimbo de Tempo (Signature, Base64, Hash ou Text");
            throw new Exception("Não foi informado o tipo do Contéudo para requisitar o Carimbo de Tempo (Signature, Base64, Hash ou Text");
        }

        // Each accepted type needs non-blank input. The type is lowercased, so "HASH" and "hash"
        // are treated the same.
        switch (request.getType().toLowerCase()) {
            case "hash":
                if (request.getInputData().trim().isEmpty()) {
                    throw new Exception("Não foi fornecido um resumo de arquivo (Hash) em base64 para o qual será gerado o carimbo do tempo!");
                }
                break;

            case "text":
                // Text uses equals("") instead of trim, so whitespace-only text passes; "   "
                // encodes to three bytes and gets a timestamp.
                if (request.getInputData().equals("")) {
                    throw new Exception("Não foi fornecido um texto para o qual será gerado um carimbo do Tempo!");
                }
                break;

            case "signature":
                if (request.getInputData().trim().isEmpty()) {
                    throw new Exception("Não foi fornecido uma Assinatura  em base64 para a qual será gerado o carimbo do tempo!");
                }
                break;

            case "raw":
                if (request.getInputData().trim().isEmpty()) {
                    throw new Exception("Não foi fornecido uma Assinatura  em base64 para a qual será gerado o carimbo do tempo!");
                }
                break;

            case "base64":
                if (request.getInputData().trim().isEmpty()) {
                    throw new Exception("Não foi fornecido uma Assinatura  em base64 para a qual será gerado o carimbo do tempo!");
                }
                break;

            default:
                // Same message as the default branch in doCommand, so an unknown type fails the
                // same way on both paths.
                throw new Exception("Tipo não reconhecido! Use: hash||text||raw||signature");
        }
    }

}
