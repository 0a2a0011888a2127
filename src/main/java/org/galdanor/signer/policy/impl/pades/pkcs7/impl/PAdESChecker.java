package org.galdanor.signer.policy.impl.pades.pkcs7.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.SignerException;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.policy.impl.pades.pkcs7.PKCS7Checker;
import org.galdanor.signer.timestamp.TimeStampException;
import org.galdanor.signer.timestamp.TimeStampVerifier;
import org.galdanor.signer.timestamp.Timestamp;

/**
 * Verificador de assinaturas PAdES: a assinatura CMS do /Contents (com o preenchimento de zeros
 * do PDF) é conferida como destacada sobre os bytes do ByteRange.
 */
public class PAdESChecker extends CAdESChecker implements PKCS7Checker {

    /**
     * Verifica todas as assinaturas de um PDF. Um carimbo do tempo de documento
     * (ETSI.RFC3161) é conferido contra os bytes que cobre.
     *
     * @param pdf o arquivo PDF
     * @return o que foi encontrado em cada assinatura, na ordem do documento
     */
    public List<SignatureInformations> checkPDF(byte[] pdf) {
        List<SignatureInformations> all = new ArrayList<>();
        try (PDDocument document = PDDocument.load(pdf)) {
            for (PDSignature sig : document.getSignatureDictionaries()) {
                byte[] signedContent = sig.getSignedContent(pdf);
                byte[] contents = sig.getContents(pdf);
                if (COSName.getPDFName("ETSI.RFC3161").getName().equals(sig.getSubFilter())) {
                    all.add(documentTimeStamp(contents, signedContent));
                    continue;
                }
                List<SignatureInformations> infos = checkDetachedSignature(signedContent, contents);
                Calendar date = sig.getSignDate();
                for (SignatureInformations info : infos) {
                    if (info.getSignDate() == null && date != null) {
                        info.setSignDate(date.getTime());
                    }
                }
                all.addAll(infos);
            }
        } catch (IOException e) {
            throw new SignerException("Não foi possível ler o PDF: " + e.getMessage(), e);
        }
        return all;
    }

    private static SignatureInformations documentTimeStamp(byte[] token, byte[] content) {
        SignatureInformations info = new SignatureInformations();
        try {
            Timestamp ts = TimeStampVerifier.verifyContent(token, content);
            info.setTimeStampSigner(ts);
            info.getTimeStamps().add(ts);
            info.setSignDate(ts.getDate());
        } catch (TimeStampException e) {
            info.setInvalidSignature(true);
            info.getValidatorErrors().add("Carimbo do tempo do documento inválido: " + e.getMessage());
        }
        return info;
    }
}
