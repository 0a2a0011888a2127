package org.galdanor.signer.serpro.desktop.validation;

import java.util.Base64;

import org.galdanor.signer.serpro.desktop.command.verifier.VerifyRequest;
import org.galdanor.signer.serpro.desktop.exception.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validador específico para requisições de verificação de PDF. Separado do
 * padrão para realizar validações adicionais.
 */
public class PdfRequestValidator {

    private static final Logger logger = LoggerFactory.getLogger(PdfRequestValidator.class);

    /**
     * Realiza validações específicas para PDF antes de processar
     * 
     * @param request requisição de verificação
     * @throws ValidationException se houver problema na validação
     */
    public void validate(VerifyRequest request) throws ValidationException {
        // Validar tipo
        validateType(request);

        // Validar dados específicos por tipo
        validateTypeSpecificFields(request);
    }

    /**
     * Valida o tipo de dado a verificar
     * 
     * @param request requisição
     * @throws ValidationException se tipo for inválido
     */
    private void validateType(VerifyRequest request) throws ValidationException {
        // Checked first, so the switch below never sees a null type.
        if (request.getType() == null || request.getType().trim().isEmpty()) {
            logger.error("Não foi informado um tipo para validação, use: file||pdf||hash||text||base64");
            throw new ValidationException("Não foi informado um tipo para validação, use: file||pdf||hash||text||base64");
        }
    }

    /**
     * Valida campos específicos por tipo
     * 
     * @param request requisição
     * @throws ValidationException se houver problema
     */
    private void validateTypeSpecificFields(VerifyRequest request) throws ValidationException {
        // Matching ignores case and surrounding spaces; unknown types such as "file" pass with no
        // further checks.
        String type = request.getType().toLowerCase().trim();

        switch (type) {
            case "pdf":
                validatePdfRequest(request);
                break;

            case "hash":
                validateHashRequest(request);
                break;

            case "text":
                validateTextRequest(request);
                break;

            case "base64":
                validateBase64Request(request);
                break;

            // file não requer validação específica
            default:
                break;
        }
    }

    /**
     * Valida requisição de PDF
     * 
     * @param request requisição
     * @throws ValidationException se houver problema
     */
    private void validatePdfRequest(VerifyRequest request) throws ValidationException {
        if (request.getInputData() == null || request.getInputData().trim().isEmpty()) {
            logger.error("Não foi fornecido (inputData) o arquivo PDF (em base64) para ser validado");
            throw new ValidationException("Não foi fornecido (inputData) o arquivo PDF (em base64) para ser validado");
        }

        // Validar tamanho máximo (~50MB em base64)
        if (request.getInputData().length() > PdfValidationConstants.MAX_PDF_SIZE_BYTES) {
            logger.error("PDF excede tamanho máximo permitido (50MB)");
            throw new ValidationException("PDF excede tamanho máximo permitido (50MB)");
        }

        // Tentar decodificar Base64
        if (!isValidBase64(request.getInputData())) {
            logger.error("inputData não está em Base64 válido");
            throw new ValidationException("inputData não está em Base64 válido");
        }
    }

    /**
     * Valida requisição de hash
     * 
     * @param request requisição
     * @throws ValidationException se houver problema
     */
    private void validateHashRequest(VerifyRequest request) throws ValidationException {
        if (request.getInputData() == null || request.getInputData().trim().isEmpty()) {
            logger.error("Não foi fornecido (inputData) um resumo de arquivo (Hash) para ser validado");
            throw new ValidationException("Não foi fornecido (inputData) um resumo de arquivo (Hash) para ser validado");
        }

        if (request.getInputSignature() == null || request.getInputSignature().trim().isEmpty()) {
            logger.error("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada");
            throw new ValidationException("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada");
        }
    }

    /**
     * Valida requisição de texto
     * 
     * @param request requisição
     * @throws ValidationException se houver problema
     */
    private void validateTextRequest(VerifyRequest request) throws ValidationException {
        if (request.getInputData() == null || request.getInputData().trim().isEmpty()) {
            logger.error("Não foi fornecido (inputData) um texto para ser validado");
            throw new ValidationException("Não foi fornecido (inputData) um texto para ser validado");
        }

        if (request.getInputSignature() == null || request.getInputSignature().trim().isEmpty()) {
            logger.error("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada");
            throw new ValidationException("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada");
        }
    }

    /**
     * Valida requisição de base64
     * 
     * @param request requisição
     * @throws ValidationException se houver problema
     */
    private void validateBase64Request(VerifyRequest request) throws ValidationException {
        // The Base64 type checks only the signature; inputData is not required here.
        if (request.getInputSignature() == null || request.getInputSignature().trim().isEmpty()) {
            logger.error("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada");
            throw new ValidationException("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada");
        }
    }

    /**
     * Valida se uma string é Base64 válida
     * 
     * @param input string a validar
     * @return true se for Base64 válido
     */
    private boolean isValidBase64(String input) {
        if (input == null || input.isEmpty()) {
            return false;
        }

        try {
            // The MIME decoder ignores line breaks and other characters outside the alphabet, so
            // wrapped Base64 is accepted.
            Base64.getMimeDecoder().decode(input);
            return true;
        } catch (IllegalArgumentException e) {
            logger.debug("Base64 inválido: " + e.getMessage());
            return false;
        }
    }

}
