package org.galdanor.signer.serpro.desktop.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analisa o conteúdo PDF para detectar modificações incrementais após
 * assinaturas. Esta classe é responsável por identificar mudanças suspeitas no
 * PDF.
 */
public class PdfContentAnalyzer {

    private static final Logger logger = LoggerFactory.getLogger(PdfContentAnalyzer.class);

    private final ContentCleaner cleaner;
    private final SignatureRelatedChangeFilter signatureFilter;
    private final SuspiciousChangeAnalyzer suspiciousAnalyzer;

    public PdfContentAnalyzer() {
        this.cleaner = new ContentCleaner();
        this.signatureFilter = new SignatureRelatedChangeFilter();
        this.suspiciousAnalyzer = new SuspiciousChangeAnalyzer();
    }

    /**
     * Detecta modificações incrementais após cada assinatura
     * 
     * @param document         documento PDF
     * @param pdfContentsFile  conteúdo do PDF em bytes
     * @param finalFileLocalPath caminho local do arquivo
     * @return lista de mudanças incrementais detectadas
     * @throws IOException se houver erro na leitura
     */
    public List<String> detectIncrementalChanges(PDDocument document, byte[] pdfContentsFile, String finalFileLocalPath)
            throws IOException {

        List<String> changes = new ArrayList<>();

        List<PDSignature> signatures = document.getSignatureDictionaries();
        // No signatures means no regions to analyze, and the document bytes are never read.
        if (signatures.isEmpty()) {
            return changes;
        }

        // Obter bytes do documento
        byte[] bytes = getDocumentBytes(pdfContentsFile, finalFileLocalPath);

        // Ordenar assinaturas por posição
        signatures.sort(new SignaturePositionComparator());

        // Analisar cada gap entre assinaturas
        for (int i = 0; i < signatures.size(); i++) {
            PDSignature currentSig = signatures.get(i);
            int[] currentRange = currentSig.getByteRange();
            long currentSignatureEnd = signatureEnd(currentRange);
            if (currentSignatureEnd < 0) {
                continue;
            }

            long nextAnalysisStart = currentSignatureEnd;
            long nextAnalysisEnd = bytes.length;

            // Determinar limite da próxima análise
            if (i + 1 < signatures.size()) {
                PDSignature nextSig = signatures.get(i + 1);
                int[] nextRange = nextSig.getByteRange();
                if (nextRange != null && nextRange.length >= 2) {
                    // The gap ends at the next signature's byteRange[1], where its signed span
                    // starts, e.g. ranges [0,840,960,240] and [0,1500,1620,300] give the gap
                    // 1200..1500.
                    nextAnalysisEnd = nextRange[1];
                }
            }
            // Clamps to the file length so a range pointing past the end cannot overrun the copy.
            nextAnalysisEnd = Math.min(nextAnalysisEnd, (long) bytes.length);

            // Analisar conteúdo entre assinaturas
            if (nextAnalysisStart < nextAnalysisEnd) {
                // The int cast relies on gaps smaller than 2 GB.
                byte[] incrementalContent = new byte[(int) (nextAnalysisEnd - nextAnalysisStart)];
                System.arraycopy(bytes, (int) nextAnalysisStart, incrementalContent, 0, incrementalContent.length);

                // Reports use 1-based signature numbers.
                List<String> detectedChanges = analyzeIncrementalContent(incrementalContent, i + 1);
                changes.addAll(detectedChanges);
            }
        }

        return changes;
    }

    /**
     * Analisa a região incremental do PDF usando análise de conteúdo
     * Delega para classes especializadas seguindo Strategy Pattern
     * 
     * @param content        bytes do conteúdo incremental
     * @param signatureIndex número da assinatura
     * @return mudanças detectadas
     */
    private List<String> analyzeIncrementalContent(byte[] content, int signatureIndex) {
        List<String> changes = new ArrayList<>();

        if (content.length == 0) {
            return changes;
        }

        // Limpar e normalizar conteúdo
        String cleanContent = cleaner.clean(content);
        if (cleanContent.isEmpty()) {
            return changes;
        }

        logger.debug("Analisando conteúdo incremental após assinatura " + signatureIndex + " ("
                + content.length + " bytes)");

        // Verificar se é mudança permitida relacionada a assinaturas
        List<String> filterResult = signatureFilter.detect(cleanContent, signatureIndex);
        // Se filtro retornou mudanças permitidas (lista vazia significa válido)
        if (filterResult != null && filterResult.isEmpty()) {
            return filterResult; // Mudança válida
        }

        // Verificar se é mudança suspeita
        changes.addAll(suspiciousAnalyzer.detect(cleanContent, signatureIndex));

        return changes;
    }

    /**
     * Obtém os bytes do documento
     * 
     * @param pdfContentsFile    conteúdo direto
     * @param finalFileLocalPath caminho local
     * @return bytes do documento
     * @throws IOException se houver erro
     */
    private byte[] getDocumentBytes(byte[] pdfContentsFile, String finalFileLocalPath) throws IOException {
        // Bytes passed in take precedence over reading the file path.
        if (pdfContentsFile != null) {
            return pdfContentsFile;
        } else if (finalFileLocalPath != null && !finalFileLocalPath.isEmpty()) {
            return Files.readAllBytes(Paths.get(finalFileLocalPath));
        } else {
            throw new IOException("Não foi possível obter os bytes do documento");
        }
    }

    /**
     * Calcula a posição final de uma assinatura a partir do ByteRange
     * 
     * @param range ByteRange da assinatura
     * @return posição final, ou -1 se o ByteRange for inválido
     */
    private static long signatureEnd(int[] range) {
        // byteRange is [start1, length1, start2, length2]; the signature ends at start2 + length2,
        // summed as a long to avoid int overflow.
        if (range == null || range.length < 4 || range[2] < 0 || range[3] < 0) {
            return -1L;
        }
        return (long) range[2] + range[3];
    }

    /**
     * Comparador de posição das assinaturas no documento
     */
    private static class SignaturePositionComparator implements Comparator<PDSignature> {
        @Override
        public int compare(PDSignature sig1, PDSignature sig2) {
            int[] range1 = sig1.getByteRange();
            int[] range2 = sig2.getByteRange();

            long end1 = signatureEnd(range1);
            long end2 = signatureEnd(range2);

            return Long.compare(end1, end2);
        }
    }

}
