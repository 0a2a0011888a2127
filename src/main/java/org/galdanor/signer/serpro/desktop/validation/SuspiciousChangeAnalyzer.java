package org.galdanor.signer.serpro.desktop.validation;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analisa alterações incrementais após assinatura e detecta mudanças potencialmente suspeitas.
 * 
 * Implementa {@link IncrementalChangeDetector} e identifica alterações em estruturas PDF
 * que possam indicar injeção de conteúdo malicioso.
 * 
 * <h3>Mudanças Detectadas:</h3>
 * <ul>
 *   <li><b>Alteração de página:</b> /Type /Page indicando modificação de conteúdo visível</li>
 *   <li><b>Mudança de texto:</b> Alteração em objetos /Contents de página</li>
 *   <li><b>Adição de widget:</b> Nova anotação não-assinatura</li>
 *   <li><b>Alteração de formulário:</b> Campos de formulário além de assinatura</li>
 *   <li><b>Alteração de metadados:</b> /Info ou /Metadata modificados</li>
 *   <li><b>Alteração genérica:</b> Conteúdo com mais de 100 bytes que não é de assinatura</li>
 * </ul>
 * 
 * @see IncrementalChangeDetector
 * @see PdfValidationConstants#ANNOTATION_SUBTYPES
 */
public class SuspiciousChangeAnalyzer implements IncrementalChangeDetector {
    
    private static final Logger logger = LoggerFactory.getLogger(SuspiciousChangeAnalyzer.class);
    
    // ==================== IMPLEMENTAÇÃO DA INTERFACE ====================
    
    @Override
    public List<String> detect(String cleanContent, int signatureIndex) {
        // Never returns null. An empty list means nothing suspicious was found. Each check below
        // adds its own message, so one increment can yield several.
        List<String> changes = new ArrayList<>();
        
        if (cleanContent == null || cleanContent.isEmpty()) {
            return changes;
        }
        
        // Only the wording differs for the first signature. For example, index 3 gives "após
        // assinatura 3".
        String positionDesc = signatureIndex == 1 ? "após primeira assinatura" 
            : "após assinatura " + signatureIndex;
        
        // Verificar mudanças estruturais em diferentes áreas
        if (hasPageChanges(cleanContent)) {
            changes.add("Alteração de página detectada " + positionDesc);
        }
        
        if (hasContentChanges(cleanContent)) {
            changes.add("Alteração de conteúdo de página detectada " + positionDesc);
        }
        
        if (hasAnnotationChanges(cleanContent)) {
            changes.add("Anotação adicionada " + positionDesc);
        }
        
        if (hasFormChanges(cleanContent)) {
            changes.add("Alteração em formulário detectada " + positionDesc);
        }
        
        if (hasMetadataChanges(cleanContent)) {
            changes.add("Alteração em metadados detectada " + positionDesc);
        }
        
        // ÚLTIMO RECURSO: Se algo está no conteúdo limpo mas não é assinatura
        if (changes.isEmpty() && cleanContent.length() > PdfValidationConstants.MIN_INCREMENTAL_CHANGE_SIZE && !isSignatureContent(cleanContent)) {
            changes.add("Alteração incremental suspeita detectada " + positionDesc + 
                " (" + cleanContent.length() + " bytes)");
        }
        
        return changes;
    }
    
    // ==================== DETECTORES ESPECÍFICOS ====================
    
    /**
     * Detecta alterações em estrutura de página.
     */
    private boolean hasPageChanges(String content) {
        // This is a substring test, so "/Type /Pages" also matches.
        return content.contains("/Type /Page");
    }
    
    /**
     * Detecta alterações de conteúdo (texto/objetos).
     */
    private boolean hasContentChanges(String content) {
        // /Contents indica conteúdo de página
        // Mas pode ser legítimo se tem marcadores de assinatura
        return content.contains("/Contents") && 
               !content.contains("/FT /Sig") && 
               !content.contains("/Widget") &&
               !content.contains("/ByteRange");
    }
    
    /**
     * Detecta adição de anotações não-assinatura.
     */
    private boolean hasAnnotationChanges(String content) {
        // "/Annot" also matches "/Annots". Any signature marker below cancels the report, even
        // when other annotations are present too.
        boolean hasAnnotation = content.contains("/Annot");
        
        for (String annotationSubtype : PdfValidationConstants.ANNOTATION_SUBTYPES) {
            if (content.contains(annotationSubtype)) {
                hasAnnotation = true;
                break;
            }
        }
        
        // Filtrar apenas anotações realmente suspeitas
        boolean isNotSignatureWidget = !content.contains("/Widget") && !content.contains("/FT /Sig");
        
        return hasAnnotation && isNotSignatureWidget;
    }
    
    /**
     * Detecta alterações em campos de formulário além de assinatura.
     */
    private boolean hasFormChanges(String content) {
        boolean hasForm = false;
        
        for (String formKeyword : PdfValidationConstants.FORM_KEYWORDS) {
            if (content.contains(formKeyword)) {
                hasForm = true;
                break;
            }
        }
        
        // From here a form change is reported only when no signature marker appears at all. A form
        // increment that also carries "/FT /Sig" or "/Widget" is not flagged.
        if (!hasForm) {
            return false;
        }
        
        // Rejeitar se tem formulário MAS NÃO é apenas assinatura
        return !content.contains("/FT /Sig") && !content.contains("/Widget");
    }
    
    /**
     * Detecta alterações em metadados.
     */
    private boolean hasMetadataChanges(String content) {
        // Any LTV keyword suppresses this report, even when "/Info" or "/Metadata" is present.
        boolean hasMetadata = content.contains("/Info") || content.contains("/Metadata");
        
        // Filtrar LTV
        boolean isNotLTV = !isLTV(content);
        
        return hasMetadata && isNotLTV;
    }
    
    /**
     * Verifica se é relacionado a LTV (não suspeito).
     */
    private boolean isLTV(String content) {
        for (String ltvKeyword : PdfValidationConstants.LTV_KEYWORDS) {
            if (content.contains(ltvKeyword)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Verifica se é conteúdo de assinatura (não suspeito).
     */
    private boolean isSignatureContent(String content) {
        // The first signature keyword found decides the result.
        for (String signatureKeyword : PdfValidationConstants.SIGNATURE_KEYWORDS) {
            if (content.contains(signatureKeyword)) {
                return true;
            }
        }
        return false;
    }
}
