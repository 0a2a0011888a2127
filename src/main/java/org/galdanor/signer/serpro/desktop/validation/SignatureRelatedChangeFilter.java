package org.galdanor.signer.serpro.desktop.validation;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filtra a detecção de mudanças incrementais por remover a possibilidade de identificação
 * de mudanças relacionadas a assinaturas e LTV.
 * 
 * Este filtro é importante para não classificar erroneamente alterações
 * legítimas como ataques potencialmente maliciosos.
 * 
 * @see IncrementalChangeDetector
 * @see PdfValidationConstants
 */
public class SignatureRelatedChangeFilter implements IncrementalChangeDetector {
    
    private static final Logger logger = LoggerFactory.getLogger(SignatureRelatedChangeFilter.class);
    

        /**
         * Returns an empty list when there is no content or the increment matches a legitimate
         * signature or LTV pattern, and null otherwise. Callers must treat null as "no verdict,
         * ask the next detector", not as "no changes".
         */
        @Override
    public List<String> detect(String cleanContent, int signatureIndex) {
        List<String> changes = new ArrayList<>();
        
        if (cleanContent == null || cleanContent.isEmpty()) {
            return changes;  // Sem conteúdo, sem alterações detectáveis
        }
        
        // Verificar se é legitimidade relacionada a assinatura ou LTV
        boolean isOnlySignatureField = isSignatureFieldOnly(cleanContent);
        boolean isOnlyLTV = isLTVOnly(cleanContent);
        boolean hasFormButOnlySignature = hasFormButOnlySignature(cleanContent);
        
        // Any one of the three patterns clears the increment. All three reject content that
        // contains "/Type /Page" or any annotation subtype.
        if (isOnlySignatureField || isOnlyLTV || hasFormButOnlySignature) {
            logger.debug("Ignorando alteração incremental legítima (assinatura/LTV) após assinatura " 
                + signatureIndex);
            return changes;  // Retornar vazio = sem problemas
        }
        
        // Para conteúdo genérico, deixar que outros detectores façam análise
        // Este detector (SignatureRelatedChangeFilter) apenas ESCAPA de análise se for legítimo
        return null;  // Indicador de que deve passar para próximo detector
        
    }
    
    /**
     * Verifica se detecção é confirmação de legitimidade relacionada a assinatura.
     */
    private boolean isSignatureFieldOnly(String content) {
        // Either marker is enough, so a "/Widget" without "/FT /Sig" also counts as a signature
        // field.
        boolean hasSignatureWidgets = content.contains("/Widget") || 
                                     content.contains("/FT /Sig");
        // Assinatura válida não contém objetos estruturais
        boolean hasNoPages = !content.contains("/Type /Page");
        boolean hasNoAnnotations = !hasAnnotations(content);
        
        return hasSignatureWidgets && hasNoPages && hasNoAnnotations;
    }
    
    /**
     * Verifica se detecção é confirmação de legitimidade relacionada a LTV.
     */
    private boolean isLTVOnly(String content) {
        // Atualização LTV não contém páginas nem anotações
        if (content.contains("/Type /Page") || hasAnnotations(content)) {
            return false;
        }
        // Reached only when there are no pages and no annotations. The first LTV keyword found
        // clears the increment.
        for (String ltvKeyword : PdfValidationConstants.LTV_KEYWORDS) {
            if (content.contains(ltvKeyword)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Verifica se tem campos de formulário mas são apenas assinatura.
     * 
     * Importante porque aparência de formulário é legítima em assinatura,
     * mas aparência de formulário OUTRA COISA é suspeita.
     */
    private boolean hasFormButOnlySignature(String content) {
        boolean hasForm = false;
        
        // Verificar se tem indicadores de formulário
        for (String formKeyword : PdfValidationConstants.FORM_KEYWORDS) {
            if (content.contains(formKeyword)) {
                hasForm = true;
                break;
            }
        }
        
        if (!hasForm) {
            return false;
        }
        
        // Tem formulário, mas é apenas assinatura?
        boolean hasSignature = content.contains("/FT /Sig") || content.contains("/Widget");
        // Free text is checked separately from ANNOTATION_SUBTYPES and blocks this pattern on its
        // own.
        boolean hasNoFreeText = !content.contains("/Subtype /FreeText");
        boolean hasNoPages = !content.contains("/Type /Page");
        boolean hasNoAnnotations = !hasAnnotations(content);
        
        return hasSignature && hasNoFreeText && hasNoPages && hasNoAnnotations;
    }
    
    /**
     * Verifica presença de qualquer anotação (assinatura ou não).
     */
    private boolean hasAnnotations(String content) {
        // Plain substring matching: a subtype also matches when it is the prefix of a longer name
        // in the content.
        for (String annotationSubtype : PdfValidationConstants.ANNOTATION_SUBTYPES) {
            if (content.contains(annotationSubtype)) {
                return true;
            }
        }
        return false;
    }
}
