package org.galdanor.signer.serpro.desktop.validation;

/**
 * Constantes específicas para validação de PDF.
 * Centraliza configurações e mensagens utilizadas durante a validação.
 */
public final class PdfValidationConstants {

    private PdfValidationConstants() {
        // Classe de constantes - não pode ser instanciada
    }

    // Limites de tamanho
    public static final int MAX_PDF_SIZE_BYTES = 70_000_000; // ~50MB

    // Padrões de detecção de assinaturas
    public static final String[] SIGNATURE_KEYWORDS = {
            "/FT /Sig",
            "/Widget",
            "/ByteRange"
    };

    // Padrões de LTV e metadados
    public static final String[] LTV_KEYWORDS = {
            "/DSS",
            "/VRI"
    };

    // Padrões de formulário
    public static final String[] FORM_KEYWORDS = {
            "/AcroForm",
            "/Fields"
    };

    // Padrões de anotação
    public static final String[] ANNOTATION_SUBTYPES = {
            "/Subtype /FreeText",
            "/Subtype /Text",
            "/Subtype /Highlight",
            "/Subtype /Ink",
            "/Subtype /Square",
            "/Subtype /Circle"
    };

    // Padrões de mudanças suspeitas
    public static final String[] SUSPICIOUS_CHANGES = {
            "/Type /Page",
            "/Contents",
            "/Annot",
            "/Info",
            "/Metadata"
    };

    // Tamanho mínimo para considerar mudança incremental
    public static final int MIN_INCREMENTAL_CHANGE_SIZE = 100;

    // Mensagens de validação
    public static final class Messages {
        /**
         * These texts match the literals logged and thrown in PdfRequestValidator, so a change to
         * one needs the same change in the other.
         */
        public static final String INVALID_EMPTY_INPUT = "inputData não pode ser vazio";
        public static final String INVALID_PDF_SIZE = "PDF excede tamanho máximo permitido (50MB)";
        public static final String INVALID_BASE64 = "inputData não está em Base64 válido";
        public static final String INVALID_TYPE = "Não foi informado um tipo para validação, use: file||pdf||hash||text||base64";
        public static final String INVALID_SIGNATURE_MISSING = "Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada";
        public static final String INVALID_HASH_MISSING = "Não foi fornecido (inputData) um resumo de arquivo (Hash) para ser validado";
        public static final String INVALID_TEXT_MISSING = "Não foi fornecido (inputData) um texto para ser validado";
        public static final String INVALID_PDF_MISSING = "Não foi fornecido (inputData) o arquivo PDF (em base64) para ser validado";
        public static final String PDF_NO_SIGNATURE = "Arquivo não possui assinatura ou é inválido";
        public static final String PDF_CORRUPTED = "PDF corrompido ou inválido";
        public static final String INCREMENTAL_CHANGE_DETECTED = "Foi identificada uma modificação incremental após a assinatura!";
        public static final String INCREMENTAL_CHANGE_SIMPLE = "Alteração no documento detectada após a primeira assinatura";
    }

}
