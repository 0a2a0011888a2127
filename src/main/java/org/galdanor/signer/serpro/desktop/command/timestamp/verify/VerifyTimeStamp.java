/*
 * Checks a timestamp against content, a hash or a signature, chosen by the request's type, and
 * reports one text line per timestamp found. The request is validated first. Each branch then
 * decodes its inputs and calls one CAdESTimeStampSigner check, timing only that call into a
 * Statistics object. The response is marked invalid with an error when no timestamp comes back or
 * the check throws. The loader shown at the start is hidden on every exit by the finally block.
 */
package org.galdanor.signer.serpro.desktop.command.timestamp.verify;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESTimeStampSigner;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyTimeStamp extends AbstractCommand<VerifyTimeStampRequest, VerifyTimeStampResponse> {

    private static final Logger logger = LoggerFactory.getLogger(VerifyTimeStamp.class);

    @Override
    public VerifyTimeStampResponse doCommand(VerifyTimeStampRequest request) throws Throwable {
        // Runs before the try, so a rejected request throws straight to the caller without showing
        // the loader, filling the response or sending statistics.
        this.validateRequest(request);

        byte[] byteArrayOriginalInputData;
        byte[] byteArrayOriginalInputTimeStamp;
        // Created before the try so the catch block can fill in the error fields of the same
        // object it returns.
        VerifyTimeStampResponse verifyResponse = new VerifyTimeStampResponse();

        // enviando estatisticas de validacao
        Statistics statistics = new Statistics();
        boolean fromWeb = request.getHostConnected() != null && !request.getHostConnected().isEmpty();
        try {
            // mostra loader
            Main.showLoadingScreen(request.getHostConnectedPrefix());

            CAdESTimeStampSigner timeStampSigner = new CAdESTimeStampSigner();

            List<Timestamp> listTimeStamp = new ArrayList<>();

            String type = request.getType();

            // Lowercasing lets any casing of the four types accepted by validateRequest reach its
            // case, e.g. "Hash" matches "hash".
            switch (type.toLowerCase()) {
                case "hash":
                    logger.info("verificando Hash");
                    // Statistics
                    statistics.setType("verify hash");
                    byteArrayOriginalInputData = Base64Utils.base64Decode(request.getInputData());
                    byteArrayOriginalInputTimeStamp = Base64Utils.base64Decode(request.getInputTimeStamp());

                    statistics.setStart(System.currentTimeMillis());
                    // Timestamp bytes go first and the decoded inputData second; the start and end
                    // marks around this call leave decoding time out of the statistics.
                    Timestamp timeStamp = timeStampSigner.checkTimeStampWithHash(byteArrayOriginalInputTimeStamp, byteArrayOriginalInputData);
                    listTimeStamp.add(timeStamp);
                    statistics.setEnd(System.currentTimeMillis());
                    break;

                case "text":
                    logger.info("verificando TimeStamp para Texto");
                    // Statistics
                    statistics.setType("verify timestamp text");
                    // Text content is turned into bytes with the request's textEncoding through
                    // the inherited contentToBytes instead of being base64-decoded, while the
                    // timestamp is still decoded from base64.
                    byteArrayOriginalInputData = this.contentToBytes(request.getInputData(), request.getTextEncoding());
                    byteArrayOriginalInputTimeStamp = Base64Utils.base64Decode(request.getInputTimeStamp());

                    statistics.setStart(System.currentTimeMillis());
                    timeStamp = timeStampSigner.checkTimeStampWithContent(byteArrayOriginalInputTimeStamp, byteArrayOriginalInputData);
                    statistics.setEnd(System.currentTimeMillis());
                    listTimeStamp.add(timeStamp);

                    // Rebinds the locals to empty arrays and clears timeStamp once the result is
                    // in the list, so this frame no longer holds the decoded buffers.
                    byteArrayOriginalInputData = byteArrayOriginalInputTimeStamp = new byte[0];
                    timeStamp = null;
                    break;

                case "base64":
                    logger.info("verificando timeStamp para conteúdo base64");
                    // Statistics
                    statistics.setType("verify timestamp base64");
                    byteArrayOriginalInputTimeStamp = Base64Utils.base64Decode(request.getInputTimeStamp());
                    byteArrayOriginalInputData = Base64Utils.base64Decode(request.getInputData());

                    // Statistics
                    statistics.setStart(System.currentTimeMillis());
                    timeStamp = timeStampSigner.checkTimeStampWithContent(byteArrayOriginalInputTimeStamp, byteArrayOriginalInputData);
                    listTimeStamp.add(timeStamp);
                    statistics.setEnd(System.currentTimeMillis());

                    byteArrayOriginalInputData = byteArrayOriginalInputTimeStamp = new byte[0];
                    timeStamp = null;
                    break;

                case "signature":
                    logger.info("verificando timestamp em assinatura");
                    // Statistics
                    statistics.setType("verify timestamp signature");
                    // validateRequest lets a blank inputTimeStamp through only for this type and
                    // still requires non-blank inputData, so the fallback always has text to
                    // decode.
                    byteArrayOriginalInputTimeStamp = Base64Utils.base64Decode(request.getInputTimeStamp().trim().isEmpty()
                            ? request.getInputData() : request.getInputTimeStamp());

                    statistics.setStart(System.currentTimeMillis());
                    // Here inputTimeStamp carries the signature itself, or inputData does when
                    // inputTimeStamp is empty. The returned list replaces the empty one, so
                    // several timestamps can be reported.
                    listTimeStamp = timeStampSigner.checkTimeStampOnSignature(byteArrayOriginalInputTimeStamp);
                    statistics.setEnd(System.currentTimeMillis());

                    byteArrayOriginalInputTimeStamp = new byte[0];
                    break;

                // Leaves listTimeStamp empty, which the check below turns into an invalid response
                // with hasError set.
                default:
                    logger.error("tipo não permitido");
                    byteArrayOriginalInputData = byteArrayOriginalInputTimeStamp = new byte[0];
            }

            verifyResponse.setRequestId(request.getRequestId());

            // The hash, text and base64 branches each add exactly one entry, so an empty list
            // comes only from the default branch or a signature with no timestamps; isValid keeps
            // its default of true on this path.
            if (!listTimeStamp.isEmpty()) {
                int numberOfSignature = 0;

                statistics.setSuccess(true);

                String text;
                // numberOfSignature ends equal to the list size, e.g. a signature carrying two
                // timestamps yields two text lines and a count of 2.
                for (Timestamp ts : listTimeStamp) {
                    numberOfSignature++;
                    text = "Carimbo do Tempo emitido em:" + ts.getTimeStamp() + ", Pela autoridade:" + ts.getTimeStampAuthorityInfo() + ")"
                            + " Número de série:" + ts.getSerialNumber();
                    verifyResponse.getTimeStampValidations().add(text);
                }
                verifyResponse.setNumberOfSignatures(numberOfSignature);
            } else {
                verifyResponse.setValid(false);
                verifyResponse.setHasError(true);
                statistics.setSuccess(false);
            }
            // Fim ação da verificação

            statistics.setWeb(fromWeb);
            // Statistics is handed to a new Thread, so it runs as a Runnable in the background and
            // the response is returned without waiting for it.
            Thread verifyThread = new Thread(statistics);
            verifyThread.start();

            return verifyResponse;

        } catch (Throwable error) {
            Main.hideLoadingScreen();
            verifyResponse.setValid(false);
            verifyResponse.setHasError(true);
            // The exception's message becomes msgErro, which the caller sees only when the error
            // is not rethrown below.
            verifyResponse.setMsgErro(error.getMessage());

            statistics.setSuccess(false);
            statistics.setWeb(fromWeb);
            Thread verifyThread = new Thread(statistics);
            verifyThread.start();

            // An error whose cause is an InvocationTargetException is wrapped in a
            // RuntimeException and thrown after the statistics thread has started; any other error
            // is only logged and the error response is returned.
            if (error.getCause() != null && error.getCause() instanceof InvocationTargetException) {
                logger.error(error.getMessage());
                throw new RuntimeException(error.getMessage(), error);
            } else {
                logger.error("Erro na validação" + error.getMessage());
            }
            return verifyResponse;

        } finally {
            // desativa loader
            Main.hideLoadingScreen();
        }
    }

    /**
     * Checks run in order and the first failure throws: a non-empty type, one of base64, hash,
     * text or signature in any casing, a non-blank inputTimeStamp unless the type is signature,
     * and non-blank inputData for every type.
     */
    private void validateRequest(VerifyTimeStampRequest request) throws Exception {
        if (request.getType().isEmpty()) {
            logger.error("Não foi informado um tipo de verificação, use: Signature, Base64, Hash, Text ");
            throw new Exception("Não foi informado um tipo de verificação, use: Signature, Base64, Hash, Text ");
        }
        if (!request.getType().equalsIgnoreCase("base64")
                && !request.getType().equalsIgnoreCase("hash")
                && !request.getType().equalsIgnoreCase("text")
                && !request.getType().equalsIgnoreCase("signature")) {
            logger.error("Não foi informado um tipo de verificação válido, use: Signature, Base64, Hash, Text ");
            throw new Exception("Não foi informado um tipo de verificação válido, use: Signature, Base64, Hash, Text ");
        }
        if (request.getInputTimeStamp().trim().isEmpty() && !request.getType().equalsIgnoreCase("signature")) {
            logger.error("Não foi fornecido o Carimbo do Tempo inputTimeStamp!");
            throw new Exception("Não foi fornecido o Carimbo do Tempo!");
        }
        if (request.getInputData().trim().isEmpty()) {
            logger.error("Não foi fornecido o Conteúdo ou Assinatura para validação do carimbo do tempo, no campo inputData!");
            throw new Exception("Não foi fornecido o Conteúdo ou Assinatura para validação do carimbo do tempo, no campo inputData!");
        }
    }
}
