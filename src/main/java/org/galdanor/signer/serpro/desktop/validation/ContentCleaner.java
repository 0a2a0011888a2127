package org.galdanor.signer.serpro.desktop.validation;

/**
 * Classe responsável por limpar e normalizar o conteúdo PDF.
 * Single Responsibility: apenas limpa o conteúdo.
 */
public class ContentCleaner {

    /**
     * Limpa caracteres especiais do conteúdo PDF
     * 
     * @param content bytes do conteúdo PDF
     * @return string limpa
     */
    public String clean(byte[] content) {
        if (content == null || content.length == 0) {
            return "";
        }

        // Converter para string
        String contentStr = new String(content);

        // Substituir caracteres de controle por espaço
        contentStr = contentStr.replaceAll("[\\x00-\\x1F\\x7F]", " ");

        return contentStr.trim();
    }

}
