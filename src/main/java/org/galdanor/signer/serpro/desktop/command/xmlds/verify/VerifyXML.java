/*
 * Verifies XML digital signatures from one of three sources (inline XML text, Base64-encoded XML,
 * or a file picked by path or through a dialog) and turns the checker's per-signature results into
 * a ResponseVerifyXML. doCommand validates the request type, creates a fresh Statistics object and
 * checker, and dispatches by type. It then either returns a canceled response, when the file
 * dialog was not confirmed, or builds the response from that same checker's signature list. The
 * fields instaSta and fileSelectionCanceled are reset in doCommand and written by the helpers, so
 * the helpers only work after doCommand has set them. Any failure is shown in a Swing dialog, then
 * rethrown for desktop callers or returned as an error response for web callers.
 */
package org.galdanor.signer.serpro.desktop.command.xmlds.verify;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.SwingUtilities;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifySignerResponse;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.xmldsig.Checker;
import org.galdanor.signer.xmldsig.XMLSignatureInformations;
import org.galdanor.signer.xmldsig.impl.XMLDsigChecker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class VerifyXML extends AbstractCommand<RequestVerifyXML, ResponseVerifyXML> {

    private static final Logger logger = LoggerFactory.getLogger(VerifyXML.class);
    /**
     * Per-run statistics, replaced on every doCommand call. The verify helpers write the type and
     * start and end times into it, and buildResponse sets success, so it must be created before
     * any of them runs.
     */
    private Statistics instaSta;
    /**
     * Written only by verifyFile when no file is confirmed. doCommand clears it before dispatch
     * and reads it afterward to skip building a response.
     */
    private boolean fileSelectionCanceled;

    @Override
    public String getCommandName() {
        // Same string the ResponseVerifyXML constructor puts in its command field, so a request
        // and its response name the same command.
        return "verifyxmldsig";
    }

    @Override
    public ResponseVerifyXML doCommand(RequestVerifyXML request) throws Throwable {
        // A non-empty host marks a web request. This flag decides whether handleCommandException
        // rethrows or returns a response, and it is recorded in the statistics.
        boolean fromWeb = request.getHostConnected() != null && !request.getHostConnected().isEmpty();

        try {
            // 1. Validação inicial
            validateRequest(request);

            // 2. Preparação
            Main.showLoadingScreen(request.getHostConnectedPrefix());
            // A new checker is made per call, and buildResponse reads signatures from this same
            // instance, so the one passed to the helper must also be the one passed to
            // buildResponse.
            instaSta = new Statistics();
            Checker xmlChecker = new XMLDsigChecker();
            fileSelectionCanceled = false;

            // 3. Processamento por tipo
            String varTipo = request.getType();
            // validateRequest has already rejected null, empty and unknown types, so one of the
            // three cases always matches. Matching ignores case, so "xmlBase64" reaches the
            // "xmlbase64" case.
            switch (varTipo.toLowerCase()) {
                case "xml":
                    verifyXML(xmlChecker, request);
                    break;
                case "xmlbase64":
                    verifyXMLBase64(xmlChecker, request);
                    break;
                case "file":
                    verifyFile(xmlChecker, request);
                    break;
            }

            // The canceled response carries only the request id and the cancel flag. No statistics
            // thread is started on this path.
            if (fileSelectionCanceled) {
                Main.hideLoadingScreen();
                ResponseVerifyXML canceledResponse = new ResponseVerifyXML();
                canceledResponse.setRequestId(request.getRequestId());
                canceledResponse.setActionCanceled(true);
                return canceledResponse;
            }

            // 4. Construção da resposta
            ResponseVerifyXML response = buildResponse(xmlChecker, request);

            // 5. Finalização
            instaSta.setWeb(fromWeb);
            // Statistics run on their own thread, so the response is returned without waiting for
            // them.
            Thread trVerify = new Thread(instaSta);
            trVerify.start();
            Main.hideLoadingScreen();

            return response;

        } catch (Throwable error) {
            Main.hideLoadingScreen();
            // Validation errors, empty or oversized files and checker failures all end here. The
            // loading screen is hidden before the handler decides whether to rethrow or return.
            return handleCommandException(error, fromWeb);
        }
    }

    /**
     * Valida os parâmetros de entrada da requisição
     */
    private void validateRequest(RequestVerifyXML request) throws RuntimeException {
        if (request.getType() == null || request.getType().isEmpty()) {
            throw new RuntimeException("Não foi informado um tipo para assinatura em XML, use: file||xml||hash||xmlBase64||contentBase64 ");
        }

        switch (request.getType() != null ? request.getType().toLowerCase() : "") {
            case "xml":
                // Both the xml and xmlbase64 types need non-empty inputData. The file type needs
                // none, because its path may come from the dialog instead.
                if (request.getInputData() == null || request.getInputData().isEmpty()) {
                    throw new RuntimeException("Não foi fornecido nenhum contéudo a ser assinado");
                }
                break;

            case "xmlbase64":
                if (request.getInputData() == null || request.getInputData().isEmpty()) {
                    throw new RuntimeException("Não foi fornecido nenhum contéudo a ser assinado");
                }
                break;
            case "file":
                break;

            default:
                throw new RuntimeException("Tipo não reconhecido! Use: file||xml||xmlBase64");
        }
    }

    /**
     * Processa verificação de XML direto
     */
    private boolean verifyXML(Checker xmlChecker, RequestVerifyXML request) {
        logger.info("verificando XML");
        instaSta.setType("verify XML");

        try {
            instaSta.setStart(System.currentTimeMillis());
            // The start time is set inside the try, so the end time is recorded even if check
            // throws.
            return xmlChecker.check(request.getInputData());
        } finally {
            instaSta.setEnd(System.currentTimeMillis());
        }
    }

    /**
     * Processa verificação de XML em Base64
     */
    private boolean verifyXMLBase64(Checker xmlChecker, RequestVerifyXML request) {
        logger.info("verificando xmlBase64");
        instaSta.setType("verify xmlBase64");

        try {
            instaSta.setStart(System.currentTimeMillis());
            // The Base64 text is decoded first, and the checker receives the decoded value rather
            // than the string.
            return xmlChecker.check(Base64Utils.base64Decode(request.getInputData()));
        } finally {
            instaSta.setEnd(System.currentTimeMillis());
        }
    }

    /**
     * Processa verificação de arquivo XML
     */
    private boolean verifyFile(Checker xmlChecker, RequestVerifyXML request) {
        File selectedFile = null;
        logger.info("Validando File XML");
        instaSta.setType("verify File XML");

        FileSelector fileSelector = new FileSelector(
            "Escolha o arquivo XML a ser validado",
            "xml"
        );

        FileSelector.ButtonResult returnValue = null;

        // getFileName must not be null for the file type, since isEmpty is called on it. An empty
        // name opens the dialog, while a given path is treated as if the user had pressed OK.
        if (request.getFileName().isEmpty()) {
            FileSelector.Result fileResult = fileSelector.selectFile();
            selectedFile = fileResult.getSelectedFile();
            returnValue = fileResult.getButtonResult();
        } else {
            selectedFile = new File(request.getFileName());
            returnValue = FileSelector.ButtonResult.OK;
        }

        // A dialog result other than OK, or a null file, skips all checks and falls through to
        // mark the run as canceled.
        if (returnValue == FileSelector.ButtonResult.OK && selectedFile != null) {
            String prefix = request.getHostConnectedPrefix();
            Main.showLoadingScreen(prefix);

            String fileName = selectedFile.getAbsolutePath();
            File file = new File(fileName);

            // Validação de arquivo vazio
            if (file.length() == 0) {
                Main.hideLoadingScreen();
                throw new RuntimeException("O arquivo selecionado está vazio, favor verificar.");
            }

            // Validação de tamanho
            SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
            // The limit is getSizePDF megabytes of 1048576 bytes each. A setting of 5 allows
            // 5242880 bytes, and a file of 5242881 bytes is rejected.
            if (file.length() > 1048576 * configSigner.getSizePDF()) {
                Main.hideLoadingScreen();
                throw new RuntimeException(
                    "O arquivo não pode ser maior que " + 
                    configSigner.getSizePDF() + 
                    " MB!Verifique suas configurações"
                );
            }

            try {
                instaSta.setStart(System.currentTimeMillis());
                return xmlChecker.check(true, file.getPath());
            } finally {
                instaSta.setEnd(System.currentTimeMillis());
            }
        }

        fileSelectionCanceled = true;
        return false;
    }

    /**
     * Constrói a resposta baseada nos resultados da verificação
     */
    private ResponseVerifyXML buildResponse(Checker xmlChecker, RequestVerifyXML request) {
        ResponseVerifyXML responseVerifyXML = new ResponseVerifyXML();
        responseVerifyXML.setRequestId(request.getRequestId());

        // The raw list is also stored on the response, in a transient field of ResponseVerifyXML.
        List<XMLSignatureInformations> results = xmlChecker.getSignaturesInfo();
        responseVerifyXML.setXmlSignatureInformations(results);

        // An empty list means no signature was found, which is reported as an error rather than as
        // zero valid signatures.
        if (!results.isEmpty()) {
            instaSta.setSuccess(true);
            int numberOfSignature = 0;
            boolean allSignaturesValid = true;

            for (XMLSignatureInformations si : results) {
                VerifySignerResponse verifySignerResponse = new VerifySignerResponse();

                // Mapeando erros
                if (!si.getValidatorErrors().isEmpty()) {
                    verifySignerResponse.setValidatorErrors(si.getValidatorErrors());
                    verifySignerResponse.setHasError(true);
                    // Any signature with validator errors makes the whole response invalid.
                    // Warnings only flag the individual signer entry.
                    allSignaturesValid = false;
                }

                // Mapeando warnings
                if (!si.getValidatorWarnins().isEmpty()) {
                    verifySignerResponse.setValidatorWarnings(si.getValidatorWarnins());
                    verifySignerResponse.setHasWarning(true);
                }

                // Extraindo informações do certificado
                if (si.getIcpBrasilcertificate() != null) {
                    BasicCertificate signerBasicCertificate = si.getIcpBrasilcertificate();

                    // PF is tested before PJ. If the certificate is neither, the PF flag and the
                    // document number stay at their defaults, but the signer name is still set.
                    if (signerBasicCertificate.hasCertificatePF()) {
                        verifySignerResponse.setPF(true);
                        verifySignerResponse.setValCPF_CNPJ(signerBasicCertificate.getICPBRCertificatePF().getCPF());
                    } else if (signerBasicCertificate.hasCertificatePJ()) {
                        verifySignerResponse.setPF(false);
                        verifySignerResponse.setValCPF_CNPJ(signerBasicCertificate.getICPBRCertificatePJ().getCNPJ());
                    }

                    verifySignerResponse.setAssinante(signerBasicCertificate.getName());
                }

                // Extraindo cadeia de certificados
                if (si.getChain() != null) {
                    for (X509Certificate cert : si.getChain()) {
                        BasicCertificate certificateCA = new BasicCertificate(cert);
                        // Only certificates that report as CA certificates have their names added
                        // to the chain list, so any certificate that is not a CA is left out.
                        if (certificateCA.isCACertificate()) {
                            verifySignerResponse.getCadeiaCertificado().add(certificateCA.getName());
                        }
                    }
                    numberOfSignature++;
                    responseVerifyXML.getSignerSignatureValidations().add(verifySignerResponse);
                }
            }

            responseVerifyXML.setNumberOfSignatures(numberOfSignature);
            responseVerifyXML.setValid(allSignaturesValid);
            if (!allSignaturesValid) {
                responseVerifyXML.setHasError(true);
            }

        } else {
            // Caso onde não há assinaturas
            logger.error("Erro na validação do XML, arquivo parece não conter uma assinatura!");
            responseVerifyXML.setMsgErro("Erro na validação do XML, arquivo parece não conter uma assinatura!");

            // The dialog is queued on the Swing event thread, and the response is returned without
            // waiting for the user.
            SwingUtilities.invokeLater(
                () -> SignerDialog.showMessageDialog(
                    null,
                    "Erro na validação do XML, arquivo parece não conter uma assinatura!",
                    "Erro de Validação",
                    0
                )
            );

            responseVerifyXML.setValid(false);
            responseVerifyXML.setHasError(true);
            instaSta.setSuccess(false);
        }

        return responseVerifyXML;
    }

    /**
     * Trata exceções durante o processamento do comando
     */
    private ResponseVerifyXML handleCommandException(Throwable error, boolean fromWeb) {
        // A dialog is shown for every exception before the rethrow-or-return decision, so desktop
        // callers see it even though they also receive the exception.
        SwingUtilities.invokeLater(
            () -> SignerDialog.showMessageDialog(
                null,
                error != null && error.getMessage() != null ? error.getMessage() : "Erro desconhecido",
                "Erro na validação da assinatura XML",
                0
            )
        );

        // Both branches return or throw the same way. They differ only in the logged text: errors
        // caused by InvocationTargetException log the message alone, and all others add a fixed
        // prefix.
        if (error.getCause() != null && error.getCause() instanceof InvocationTargetException) {
            logger.error(error != null && error.getMessage() != null ? error.getMessage() : "Erro desconhecido");

            // Desktop callers get a RuntimeException that wraps the original error with its
            // message. Web callers instead get a response with actionCanceled and hasError set and
            // the message in msgErro.
            if (!fromWeb) {
                throw new RuntimeException(
                    error != null && error.getMessage() != null ? error.getMessage() : "Erro desconhecido",
                    error
                );
            }

            ResponseVerifyXML responseVerifyXML = new ResponseVerifyXML();
            responseVerifyXML.setActionCanceled(true);
            responseVerifyXML.setHasError(true);
            responseVerifyXML.setMsgErro(
                error != null && error.getMessage() != null ? error.getMessage() : "Erro desconhecido"
            );
            return responseVerifyXML;

        } else {
            // The prefix and the message are joined with no separator between them.
            logger.error(
                "Erro na validação da assinatura XML" +
                (error != null && error.getMessage() != null ? error.getMessage() : "Erro desconhecido")
            );

            if (!fromWeb) {
                throw new RuntimeException(
                    error != null && error.getMessage() != null ? error.getMessage() : "Erro desconhecido",
                    error
                );
            }

            ResponseVerifyXML responseVerifyXML = new ResponseVerifyXML();
            responseVerifyXML.setActionCanceled(true);
            responseVerifyXML.setHasError(true);
            responseVerifyXML.setMsgErro(
                error != null && error.getMessage() != null ? error.getMessage() : "Erro desconhecido"
            );
            return responseVerifyXML;
        }
    }
}
