/*
 * Verifies XML signatures for a single request. The request type is checked, a loading screen is
 * shown, and an XMLChecker is fed in one of five ways: inline XML, Base64 XML, Base64 hash plus
 * signature, Base64 content plus signature, or a file picked in a dialog or named in the request.
 * Each signature record the checker reports is turned into a VerifySignerResponse. A Statistics
 * object records timing and outcome and runs on its own thread. On failure, a RuntimeException is
 * thrown when no connected host is set; otherwise an error response is returned and a dialog is
 * shown.
 */
package org.galdanor.signer.serpro.desktop.command.xml.verify;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.SwingUtilities;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.xades.XMLSignatureInformations;
import org.galdanor.signer.policy.impl.xades.util.PolicyUtils;
import org.galdanor.signer.policy.impl.xades.xml.impl.XMLChecker;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifySignerResponse;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyXML extends AbstractCommand<RequestVerifyXML, ResponseVerifyXML> {



    private static final Logger logger = LoggerFactory.getLogger(VerifyXML.class);

    public VerifyXML() {
    }

    @Override
    public ResponseVerifyXML doCommand(RequestVerifyXML request) throws Throwable {

        SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

        // Decides how failures leave this method: with a non-empty connected host they become a
        // returned error response, otherwise they are rethrown.
        boolean fromWeb = request.getHostConnected() != null && !request.getHostConnected().isEmpty();
        try {
            // Throws for an empty or unknown type and for empty input in the xml and xmlbase64
            // modes. Both sides lower-case the type the same way, so the switch below always lands
            // in one of its five cases. The throw is caught by the catch block below.
            validateRequest(request);
            // Every exit path hides this screen again, and the finally block hides it once more
            // regardless.
            Main.showLoadingScreen(request.getHostConnectedPrefix());
            XMLChecker xadesChecker = new XMLChecker();
            String varTipo = request.getType();

            String prefix = request.getHostConnectedPrefix();
            Statistics instaSta = new Statistics();
            // Matching is case-insensitive, so a type of "xmlBase64" selects the "xmlbase64" case.
            switch (varTipo.toLowerCase()) {
                case "xml":
                    logger.info("verificando XML");
                    instaSta.setType("verify XML");
                    instaSta.setStart(System.currentTimeMillis());
                    xadesChecker.check(request.getInputData());
                    instaSta.setEnd(System.currentTimeMillis());

                    break;
                case "hash":
                    logger.info("verificando HASH xml");
                    instaSta.setType("verify HASH XML");
                    // Validation allows empty input in hash mode, and an empty input makes this
                    // branch open a file chooser. The chosen file is then checked by path, exactly
                    // as in the contentbase64 and file modes.
                    if (request.getInputData().isEmpty()) {
                        FileSelector fileSelectorHash = new FileSelector("Escolha o arquivo XML assinado para verificar (hash)", "xml");

                        FileSelector.Result fileResultHash = fileSelectorHash.selectFile();
                        if (fileResultHash.getButtonResult() == FileSelector.ButtonResult.OK && fileResultHash.getSelectedFile() != null) {
                            instaSta.setStart(System.currentTimeMillis());
                            xadesChecker.check(true, fileResultHash.getSelectedFile().getAbsolutePath());
                            instaSta.setEnd(System.currentTimeMillis());
                        } else {
                            // Cancelling, or confirming without a file, returns a fresh response
                            // marked canceled. It has no request id and starts no statistics
                            // thread.
                            ResponseVerifyXML canceledResponse = new ResponseVerifyXML();
                            canceledResponse.setActionCanceled(true);
                            Main.hideLoadingScreen();
                            return canceledResponse;
                        }

                    } else {
                        instaSta.setStart(System.currentTimeMillis());
                        // Both fields must be Base64: the input data is decoded as the hash and
                        // the input signature as the detached signature.
                        xadesChecker.checkHash(Base64Utils.base64Decode(request.getInputData()),Base64Utils.base64Decode(request.getInputSignature()));
                        instaSta.setEnd(System.currentTimeMillis());

                    }
                    break;
                case "xmlbase64":
                    logger.info("verificando xmlBase64");
                    instaSta.setType("verify xmlBase64");
                    instaSta.setStart(System.currentTimeMillis());
                    xadesChecker.check(Base64Utils.base64Decode(request.getInputData()));
                    instaSta.setEnd(System.currentTimeMillis());
                    break;
                case "contentbase64":
                    logger.info("verificando contentBase64 XML");
                    instaSta.setType("verify contentBase64 XML");
                    if (request.getInputData().isEmpty()) {
                        FileSelector fileSelectorContent = new FileSelector("Escolha o arquivo XML assinado para verificar", "xml");
                        FileSelector.Result fileResultContent = fileSelectorContent.selectFile();
                        if (fileResultContent.getButtonResult() == FileSelector.ButtonResult.OK && fileResultContent.getSelectedFile() != null) {
                            instaSta.setStart(System.currentTimeMillis());
                            xadesChecker.check(true, fileResultContent.getSelectedFile().getAbsolutePath());
                            instaSta.setEnd(System.currentTimeMillis());
                        } else {
                            ResponseVerifyXML canceledResponse = new ResponseVerifyXML();
                            canceledResponse.setActionCanceled(true);
                            Main.hideLoadingScreen();
                            return canceledResponse;
                        }
                    } else {
                        instaSta.setStart(System.currentTimeMillis());
                        // Same as the hash case, but the decoded input data is the signed content
                        // itself, checked against the decoded detached signature.
                        xadesChecker.check(Base64Utils.base64Decode(request.getInputData()),  Base64Utils.base64Decode(request.getInputSignature()));
                        instaSta.setEnd(System.currentTimeMillis());

                    }
                    break;
                case "file":
                    logger.info("verificando File XML");
                    instaSta.setType("verify File XML");
                    FileSelector fileSelector = new FileSelector("Escolha o arquivo XML a ser validado", "xml");
                    FileSelector.ButtonResult returnValue = null;
                    File selectedFile = null;
                    // An empty file name opens a chooser; a non-empty one is used as a path with
                    // no dialog and treated as if OK was pressed.
                    if (request.getFileName().isEmpty()) {
                        FileSelector.Result fileResult = fileSelector.selectFile();
                        selectedFile = fileResult.getSelectedFile();
                        returnValue = fileResult.getButtonResult();
                        
                    } else {
                        selectedFile = new File(request.getFileName());
                        returnValue = FileSelector.ButtonResult.OK;
                    }

                    if (returnValue == FileSelector.ButtonResult.OK && selectedFile != null) {
                        Main.showLoadingScreen(prefix);
                        String fileName = selectedFile.getAbsolutePath();
                        File file = new File(fileName);

                        // TESTE CASO DO ARQUIVO SEJA 0 bytes
                        if (file.length() == 0) {
                            Main.hideLoadingScreen();
                            throw new RuntimeException("O arquivo selecionado está vazio, favor verificar.");
                        }
                        // The limit is in megabytes from the configuration. For example, a setting
                        // of 10 allows 1024*1024*10 = 10,485,760 bytes, so a file one byte larger
                        // is rejected.
                        if (file.length() > (1024 * 1024 * configSigner.getSizePDF())) {
                            Main.hideLoadingScreen();
                            throw new RuntimeException("O arquivo não pode ser maior que " + configSigner.getSizePDF() + " MB!Verifique suas configurações");
                        }
                        instaSta.setStart(System.currentTimeMillis());
                        xadesChecker.check(true, file.getPath());
                        instaSta.setEnd(System.currentTimeMillis());
                    } else {
                        ResponseVerifyXML canceledResponse = new ResponseVerifyXML();
                        canceledResponse.setActionCanceled(true);
                        Main.hideLoadingScreen();
                        return canceledResponse;
                    }
                    break;
                default:
                    break;
            }
            // Built only after a check has run, and only this response carries the request id.
            ResponseVerifyXML responseVerifyXML = new ResponseVerifyXML();
            responseVerifyXML.setRequestId(request.getRequestId());
            // An empty list, meaning no signature was found, takes the error branch below.
            List<XMLSignatureInformations> results = xadesChecker.getSignaturesInfo();

            // Here "valid" means at least one signature was found. Errors and warnings found on a
            // signature are stored only on that signature's VerifySignerResponse, not on this
            // response's flags.
            if (!results.isEmpty()) {
                instaSta.setSuccess(true);
                int numberOfSignature = 0;
                for (XMLSignatureInformations si : results) {
                    VerifySignerResponse verifySignerResponse = new VerifySignerResponse();
                    if (!si.getValidatorErrors().isEmpty()) {
                        verifySignerResponse.setValidatorErrors(si.getValidatorErrors());
                        verifySignerResponse.setHasError(true);
                    }
                    if (!si.getValidatorWarnins().isEmpty()) {
                        verifySignerResponse.setValidatorWarnings(si.getValidatorWarnins());
                        verifySignerResponse.setHasWarning(true);
                    }
                    Timestamp varTimeStamp = si.getTimeStampSigner();
                    if (varTimeStamp != null) {
                        // The timestamp is summarised as one readable string holding its time, the
                        // issuing authority and its serial number.
                        String text = "Carimbo do Tempo emitido em:" + varTimeStamp.getTimeStamp() + ", Pela autoridade:" + varTimeStamp.getTimeStampAuthorityInfo() + ") Número de série:" + varTimeStamp.getSerialNumber();
                        verifySignerResponse.setTimeStampSigner(text);
                    }
                    // A sign date is copied only when it is present and non-empty; otherwise the
                    // field is left unset.
                    if (si.getSignDateGMT() != null && !si.getSignDateGMT().isEmpty()) {
                        verifySignerResponse.setSignDate(si.getSignDateGMT());
                    }
                    if (si.getSignaturePolicy() != null) {
                        String policyOID = si.getSignaturePolicy().getIdentifier();
                        String policyName = policyOID;
                        //urn:oid:2.16.76.1.7.1.2.3
                        try {
                        	
                        	// Keeps only the text after the last colon, so
                        	// "urn:oid:2.16.76.1.7.1.2.3" becomes "2.16.76.1.7.1.2.3" before the
                        	// lookup.
                        	if ( (policyOID != null ) && (policyOID.contains("urn:oid:")) ){
                        		policyOID = policyOID.substring(policyOID.lastIndexOf(":") + 1, policyOID.length() );
                        	}
                        	
                        	// If the lookup finds nothing or throws, policyName keeps the
                        	// identifier as first read, with any urn prefix still on it.
                        	PolicyFactory.Policies policy = PolicyUtils.getPolicyByOid(policyOID);
                        	if (policy != null) {
								policyName = policy.name();
							}
						} catch (Exception e) {
							//em caso de erro vai retornar o OID
						}
                        verifySignerResponse.setSignaturePolicy(policyName);
                    }

                    if (si.getIcpBrasilcertificate() != null) {
                        BasicCertificate signerBasicCertificate = si.getIcpBrasilcertificate();
                        // A person certificate takes precedence and supplies the CPF; otherwise a
                        // company certificate supplies the CNPJ. If it is neither, only the signer
                        // name is set.
                        if (signerBasicCertificate.hasCertificatePF()) {
                            verifySignerResponse.setPF(true);
                            verifySignerResponse.setValCPF_CNPJ((signerBasicCertificate.getICPBRCertificatePF().getCPF()));
                        } else if (signerBasicCertificate.hasCertificatePJ()) {
                            verifySignerResponse.setPF(false);
                            verifySignerResponse.setValCPF_CNPJ(signerBasicCertificate.getICPBRCertificatePJ().getCNPJ());
                        }
                        verifySignerResponse.setAssinante(signerBasicCertificate.getName());
                    }

                    if (si.getChain() != null) {
                        // Only certificates that report themselves as CA certificates are added to
                        // the chain list, in the order the chain gives them.
                        for (X509Certificate cert : si.getChain()) {
                            BasicCertificate certificateCA = new BasicCertificate(cert);
                            if (certificateCA.isCACertificate()) {
                                verifySignerResponse.getCadeiaCertificado().add((certificateCA.getName()));
                            }
                        }
                    }
                    // Counts the entries appended, so the number of signatures set below equals
                    // the list size.
                    numberOfSignature++;
                    responseVerifyXML.getSignerSignatureValidations().add(verifySignerResponse);
                }
                responseVerifyXML.setNumberOfSignatures(numberOfSignature);
                responseVerifyXML.setValid(true);
            } else {
                logger.error("Erro na validação do XML, arquivo parece não conter uma assinatura!");
                responseVerifyXML.setMsgErro("Erro na validação do XML, arquivo parece não conter uma assinatura!");
                // The dialog is queued on the Swing event thread, so this method returns without
                // waiting for the user to close it.
                SwingUtilities.invokeLater(()
                        -> SignerDialog.showMessageDialog(
                                null,
                                "Erro na validação do XML, arquivo parece não conter uma assinatura!",
                                "Erro de Validação",
                                0));

                responseVerifyXML.setValid(false);
                responseVerifyXML.setHasError(true);
                instaSta.setSuccess(false);
            }
            instaSta.setWeb(fromWeb);

            // Statistics is run as a Runnable on a new thread so recording it does not delay the
            // response. This happens only when a check completes, not on cancel or error.
            Thread trVerify = new Thread( instaSta );
            trVerify.start();

            Main.hideLoadingScreen();
            return responseVerifyXML;
        } catch (Throwable error) {

            Main.hideLoadingScreen();
            if (!fromWeb) {
                // Rethrown with the same message and the original as cause, so the caller decides
                // how to report it.
                throw new RuntimeException(error.getMessage(), error);
            } else {
                // Returned instead of thrown for a connected host: it has hasError set and the
                // message, but no request id.
                ResponseVerifyXML responseVerifyXML = new ResponseVerifyXML();
                responseVerifyXML.setHasError(true);
                responseVerifyXML.setMsgErro(error.getMessage());
                SwingUtilities.invokeLater(()
                        -> SignerDialog.showMessageDialog(
                                null,
                                error.getMessage(),
                                "Erro na validação da assinatura XML",
                                0));

                logger.error("Erro na validação da assinatura XML: " + error.getMessage());
                return responseVerifyXML;
            }
        } finally {

            // Runs on every exit, including cancel returns and rethrows, so the screen is hidden
            // even if an explicit hide was skipped.
            Main.hideLoadingScreen();

        }
    }

    /**
     * Only the xml and xmlbase64 modes require input data here. Hash and contentbase64 accept
     * empty input so a file chooser can be shown, and file mode checks its file later. A null type
     * fails on the first call as a NullPointerException, which the caller's catch block also
     * handles.
     */
    private void validateRequest(RequestVerifyXML request) throws RuntimeException {
        if (request.getType().isEmpty()) {
            throw new RuntimeException("Não foi informado um tipo para assinatura em XML, use: file||xml||hash||xmlBase64||contentBase64 ");
        }
        switch (request.getType().toLowerCase()) {
            case "file":
                break;
            case "xml":
                if (request.getInputData().isEmpty()) {
                    throw new RuntimeException("Não foi fornecido nenhum contéudo a ser assinado");
                }
                break;
            case "hash":
                break;
            case "xmlbase64":
                if (request.getInputData().isEmpty()) {
                    throw new RuntimeException("Não foi fornecido nenhum contéudo a ser assinado");
                }
                break;
            case "contentbase64":
                break;
            default:
                throw new RuntimeException("Tipo não reconhecido! Use: file||xml||hash||xmlBase64||contentBase64");
        }

    }
}
