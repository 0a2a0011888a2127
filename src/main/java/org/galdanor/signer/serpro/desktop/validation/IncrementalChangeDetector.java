package org.galdanor.signer.serpro.desktop.validation;

import java.util.List;

/**
 * Interface para detectores de mudanças incrementais.
 * Open/Closed: permite adicionar novos detectores sem modificar código
 * existente.
 */
public interface IncrementalChangeDetector {

    /**
     * Detecta mudanças incrementais em uma região específica do PDF
     * 
     * @param content        conteúdo PDF limpo
     * @param signatureIndex índice da assinatura
     * @return lista de mudanças detectadas
     */
    List<String> detect(String content, int signatureIndex);

}
