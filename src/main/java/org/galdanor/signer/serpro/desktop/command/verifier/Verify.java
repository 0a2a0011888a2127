/*
 * Verifies signatures of four kinds chosen by the request's type: a hash, text with a detached
 * signature, base64 content with an attached or detached signature, and a signed PDF. The request
 * passes PdfRequestValidator first. One CAdESChecker or VerifyPDFSignature call then yields a list
 * of SignatureInformations; each becomes a VerifySignerResponse whose errors, warnings and invalid
 * flag also set the overall response flags. The PDF path changes the shared ConfigurationRepo
 * during the check and restores it afterwards. Failures are shown in a dialog on the Swing event
 * thread and rethrown wrapped in a RuntimeException, and statistics are sent only when no
 * exception escapes.
 */
package org.galdanor.signer.serpro.desktop.command.verifier;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.exception.ValidationException;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.pdf.VerifyPDFSignature;
import org.galdanor.signer.serpro.desktop.validation.PdfRequestValidator;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsável por tratar comandos "verify". Comandos "verify" originados
 * do front-end, por conveção devem passar os argumentos type (base64, hash, text
 * ou pdf) e inputData (dados para validação)
 *
 */
public class Verify extends AbstractCommand<VerifyRequest, VerifyResponse> {

    private static final Logger logger = LoggerFactory.getLogger(Verify.class);
    private final PdfRequestValidator requestValidator = new PdfRequestValidator();

    @Override
    public VerifyResponse doCommand(VerifyRequest request) throws Throwable {

        // Validation sits in its own try ahead of the main one, so a rejected request shows its
        // dialog and throws without reaching the main try's finally that hides the loader.
        try {
            // acompanhamento da validação
            requestValidator.validate(request);
        } catch (ValidationException e) {
            logger.error("Validação falhou: {}", e.getMessage());
            // invokeLater queues the dialog on the Swing event thread, so the exception below is
            // thrown without waiting for the user to close it.
            javax.swing.SwingUtilities.invokeLater(() -> {
                SignerDialog.showMessageDialog(null, e.getMessage(), "Erro de Validação", JOptionPane.ERROR_MESSAGE);
            });
            throw new RuntimeException(e.getMessage(), e);
        }
        try {
            CAdESChecker checker = new CAdESChecker();
            // Stays null when the type matches no case, which the check after the switch reports
            // as an invalid response.
            List<SignatureInformations> signaturesInfo = null;
            byte[] byteArrayOriginalInputData;
            byte[] byteArrayOriginalInputSignature;

            String type = request.getType();

            // enviando estatisticas de validacao
            boolean fromWeb = request.getHostConnected() != null && !request.getHostConnected().isEmpty();
            Statistics statistics = new Statistics();

            // Ação principal da Verificação
            switch (type.toLowerCase()) {
                case "hash":
                    logger.info("verificando Hash");
                    // Statistics
                    statistics.setType("verify hash");
                    String hash;
                    String signature;
                    String oidHash;
                    hash = request.getInputData();
                    signature = request.getInputSignature();
                    oidHash = request.getAlgorithmOIDHash();

                    byteArrayOriginalInputData = Base64Utils.base64Decode(hash);
                    byteArrayOriginalInputSignature = Base64Utils.base64Decode(signature);

                    statistics.setStart(System.currentTimeMillis());
                    // A non-empty OID selects the overload that takes the hash algorithm;
                    // VerifyRequest defaults the OID to an empty string, so an absent OID uses the
                    // two-argument check.
                    if (oidHash != null && oidHash.length() > 0) {
                        logger.info("verificando Hash com algoritimo:" + oidHash);

                        signaturesInfo = checker.checkSignatureByHash(oidHash, byteArrayOriginalInputData, byteArrayOriginalInputSignature);
                    } else {
                        logger.info("verificando Hash");
                        signaturesInfo = checker.checkSignatureByHash(byteArrayOriginalInputData, byteArrayOriginalInputSignature);
                    }
                    statistics.setEnd(System.currentTimeMillis());

                    break;

                case "text":
                    logger.info("verificando Texto");
                    // Statistics
                    statistics.setType("verify text");
                    // The signed text is encoded with the request's textEncoding rather than
                    // base64-decoded, and is checked as detached content of the base64 signature.
                    byteArrayOriginalInputData = this.contentToBytes(request.getInputData(), request.getTextEncoding());
                    byteArrayOriginalInputSignature = Base64Utils.base64Decode(request.getInputSignature());

                    statistics.setStart(System.currentTimeMillis());
                    signaturesInfo = checker.checkDetachedSignature(byteArrayOriginalInputData, byteArrayOriginalInputSignature);
                    statistics.setEnd(System.currentTimeMillis());

                    break;

                case "base64":
                    logger.info("verificando Base64");
                    // Statistics
                    statistics.setType("verify Base64");
                    byteArrayOriginalInputSignature = Base64Utils.base64Decode(request.getInputSignature());

                    // Null or empty inputData means the content is inside the signature and the
                    // attached check runs; otherwise inputData is decoded and checked as detached
                    // content.
                    if (request.getInputData() == null || request.getInputData().isEmpty()) {
                        logger.info("verificando Base64 anexada");
                        // Statistics
                        statistics.setStart(System.currentTimeMillis());
                        signaturesInfo = checker.checkAttachedSignature(byteArrayOriginalInputSignature);
                        statistics.setEnd(System.currentTimeMillis());
                    } else {
                        byteArrayOriginalInputData = Base64Utils.base64Decode(request.getInputData());
                        logger.info("verificando Base64 com contéudo desanexado");
                        statistics.setStart(System.currentTimeMillis());
                        signaturesInfo = checker.checkDetachedSignature(byteArrayOriginalInputData, byteArrayOriginalInputSignature);
                        statistics.setEnd(System.currentTimeMillis());
                    }

                    break;

                case "pdf":
                    logger.info("Verificando PDF assinado");
                    statistics.setType("verify PDF");
                    byteArrayOriginalInputData = Base64Utils.base64Decode(request.getInputData());

                    // Configurar validação LCR
                    ConfigurationRepo repoConfig = ConfigurationRepo.getInstance();
                    // The three settings are saved before configureLcrValidation changes the
                    // shared ConfigurationRepo, and the finally below puts them back even when
                    // verification throws, so later commands see the earlier settings.
                    String previousCrlPath = repoConfig.getCrlPath();
                    boolean previousOnline = repoConfig.isOnline();
                    boolean previousValidateLCR = repoConfig.isValidateLCR();
                    configureLcrValidation();

                    VerifyPDFSignature verifyPDF;
                    try {
                        // The start and end marks bracket only the VerifyPDFSignature constructor;
                        // verifySignature runs after the end mark.
                        statistics.setStart(System.currentTimeMillis());
                        verifyPDF = new VerifyPDFSignature(byteArrayOriginalInputData);
                        statistics.setEnd(System.currentTimeMillis());

                        signaturesInfo = verifyPDF.verifySignature();
                    } finally {
                        repoConfig.setCrlPath(previousCrlPath);
                        repoConfig.setOnline(previousOnline);
                        repoConfig.setValidateLCR(previousValidateLCR);
                    }

                    // verifyPDF is set here because the try either assigned it or threw;
                    // incremental changes are only logged and do not reach the response.
                    List<String> incrementalChanges = verifyPDF.getIncrementalChanges();

                    if (!incrementalChanges.isEmpty()) {
                        logger.warn("Alterações incrementais detectadas no PDF: {}", incrementalChanges);
                    }

                    break;
            }
            // Fim ação da verificação

            VerifyResponse verifyResponse = new VerifyResponse();
            verifyResponse.setRequestId(request.getRequestId());

            // A non-null list counts as success even when empty, giving zero signatures and no
            // error flags from the loop.
            if (signaturesInfo != null) {
                statistics.setSuccess(true);

                int numberOfSignature = 0;

                for (SignatureInformations si : signaturesInfo) {
                    VerifySignerResponse verifySignerResponse = new VerifySignerResponse();

                    // Any one signer with validator errors marks the whole response invalid and in
                    // error, as well as its own entry.
                    if (!si.getValidatorErrors().isEmpty()) {
                        verifySignerResponse.setValidatorErrors(si.getValidatorErrors());
                        verifySignerResponse.setHasError(true);
                        verifyResponse.setHasError(true);
                        verifyResponse.setValid(false);
                    }
                    // An invalid signature marks only the overall response, leaving the signer
                    // entry's hasError untouched.
                    if (si.isInvalidSignature()) {
                        verifyResponse.setValid(false);
                        verifyResponse.setHasError(true);
                    }
                    // Warnings raise the warning flags but leave validity as it is.
                    if (!si.getValidatorWarnins().isEmpty()) {
                        verifySignerResponse.setValidatorWarnings(si.getValidatorWarnins());
                        verifySignerResponse.setHasWarning(true);
                        verifyResponse.setHasWaring(true);
                    }
                    Timestamp timeStamp = si.getTimeStampSigner();
                    if (timeStamp != null) {
                        String text = "Carimbo do Tempo emitido em:" + timeStamp.getTimeStamp() + ", Pela autoridade:" + timeStamp.getTimeStampAuthorityInfo() + ")"
                                + " Número de série:" + timeStamp.getSerialNumber();
                        verifySignerResponse.setTimeStampSigner(text);
                    }
                    if (si.getSignDateGMT() != null && !si.getSignDateGMT().isEmpty()) {
                        verifySignerResponse.setSignDate(si.getSignDateGMT());
                    }
                    if (si.getSignaturePolicy() != null) {
                        String policy = si.getSignaturePolicy().getSignPolicyURI();
                        java.util.StringTokenizer st = new java.util.StringTokenizer(policy);
                        String part = st.nextToken("/");
                        part = st.nextToken("/");
                        part = st.nextToken("/");
                        verifySignerResponse.setSignaturePolicy(part);
                    }
                    if (si.getIcpBrasilcertificate() != null) {
                        BasicCertificate signerBasicCertificate = si.getIcpBrasilcertificate();
                        // Kinds are tested in a fixed order, SE, then PF, then PJ; only PF sets
                        // the PF flag and takes its value from getCPF, the others use getCNPJ.
                        // When none match, only the signer name is set.
                        if (signerBasicCertificate.hasCertificateSE()) {
                            verifySignerResponse.setPF(false);
                            verifySignerResponse.setValCPF_CNPJ(signerBasicCertificate.getICPBRCertificateSE().getCNPJ());
                        } else if (signerBasicCertificate.hasCertificatePF()) {
                            verifySignerResponse.setPF(true);
                            verifySignerResponse.setValCPF_CNPJ(signerBasicCertificate.getICPBRCertificatePF().getCPF());
                        } else if (signerBasicCertificate.getICPBRCertificatePJ() != null) {
                            verifySignerResponse.setPF(false);
                            verifySignerResponse.setValCPF_CNPJ(signerBasicCertificate.getICPBRCertificatePJ().getCNPJ());
                        }
                        verifySignerResponse.setAssinante(signerBasicCertificate.getName());
                    }
                    // Only certificates that BasicCertificate reports as CA certificates are
                    // listed. A signer entry is added and counted only when its chain is non-null,
                    // though its errors and warnings above have already affected the overall
                    // flags.
                    if (si.getChain() != null) {
                        for (X509Certificate cert : si.getChain()) {
                            BasicCertificate certificateCA = new BasicCertificate(cert);
                            if (certificateCA.isCACertificate()) {
                                verifySignerResponse.getCadeiaCertificado().add(certificateCA.getName());
                            }
                        }
                        numberOfSignature++;
                        verifyResponse.getSignerSignatureValidations().add(verifySignerResponse);
                    }

                }
                // The count therefore equals the number of signer entries added, not the size of
                // signaturesInfo.
                verifyResponse.setNumberOfSignatures(numberOfSignature);

            } else {
                verifyResponse.setValid(false);
                verifyResponse.setHasError(true);
                statistics.setSuccess(false);
            }
            // Fim ação da verificação

            statistics.setWeb(fromWeb);
            // Statistics runs as a Runnable on a new thread, so the response returns without
            // waiting for it; on the exception paths below no statistics are sent.
            Thread verifyThread = new Thread(statistics);
            verifyThread.start();

            return verifyResponse;

        } catch (ValidationException e) {
            // A ValidationException raised inside the main try is logged and rethrown wrapped,
            // without the error dialog.
            logger.error("Erro de validação: {}", e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        } catch (Throwable error) {
            // Every other error shows a dialog, hides the loader and is rethrown wrapped; the two
            // branches differ only in whether the stack trace is logged.
            javax.swing.SwingUtilities.invokeLater(() -> {
                SignerDialog.showMessageDialog(null, error.getMessage(), "Erro na validação", JOptionPane.ERROR_MESSAGE);
            });
            Main.hideLoadingScreen();
            if (error.getCause() != null && error.getCause() instanceof InvocationTargetException) {
                logger.error("Erro na validação: {}", error.getMessage());
                throw new RuntimeException(error.getMessage(), error);
            } else {
                logger.error("Erro na validação: {}", error.getMessage(), error);
                throw new RuntimeException(error.getMessage(), error);
            }
        } finally {
            // desativa loader
            Main.hideLoadingScreen();
        }
    }

    /**
     * Changes the shared ConfigurationRepo instance. The caller restores the earlier values once
     * the PDF check ends.
     */
    private void configureLcrValidation() {
        // Reads this signer's own settings and writes into the shared ConfigurationRepo singleton,
        // whose earlier values Verify saves and restores around the PDF check.
        SerproSignerConfigurations config = SerproSignerConfigurations.getInstance();
        ConfigurationRepo repoConfig = ConfigurationRepo.getInstance();

        // Configurar cache de LCR
        if (config.isLcrCache()) {
            // With the cache enabled, the CRL path becomes the user home joined with the signer
            // folder, and online mode is turned off.
            String cacheLocal = Paths.get(SerproSignerConfigurations.getPathHomeUser(),
                    SerproSignerConfigurations.getFolderAssinador()).toString();
            repoConfig.setCrlPath(cacheLocal);
            // Configurar para modo offline se necessário
            repoConfig.setOnline(false);
            logger.info("Validação PDF usando cache de LCR offline: {}", repoConfig.getCrlPath());
        }

        // Configurar desativação de validação LCR se necessário
        if (config.isLcrOff()) {
            // Independent of the cache flag; both can apply, giving an offline cache path with CRL
            // validation turned off.
            repoConfig.setValidateLCR(false);
            logger.warn("Validando PDF sem validação de LCR!");
        }
    }

}
