/*
 * Builds a folder holding an unsigned one-page PDF, a copy signed once, a copy signed twice and a
 * text file. It runs CertificateTypeIdentifier's main on that folder in a child JVM and then reads
 * the report. `sign` applies the program's PAdES signer with the fixture user's key and chain as
 * an incremental update. Signing the once-signed bytes therefore adds a second signature and keeps
 * the first. `section` cuts the report at its per-file headers, so each assertion sees only one
 * file's lines.
 */
package org.galdanor.signer.serpro.desktop.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.galdanor.signer.policy.impl.pades.pkcs7.impl.PAdESSigner;
import org.galdanor.signer.serpro.desktop.DesktopFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CertificateTypeIdentifier from the command line on a folder of PDFs signed with the program's PAdES signer. */
class CertificateTypeIdentifierTest {

    @TempDir
    Path dir;

    /**
     * Returns the input plus one appended revision. The policy decides, among other things,
     * whether the report later shows a timestamp (RB gives No, RT gives Yes in the test below).
     */
    static byte[] sign(byte[] pdf, Policies policy, String reason) throws Exception {
        DesktopFixture fx = DesktopFixture.get();
        PAdESSigner signer = new PAdESSigner();
        signer.setAlgorithm(SignerAlgorithmEnum.SHA256withRSA);
        signer.setSignaturePolicy(policy);
        signer.setPrivateKey(fx.user.getPrivateKey());
        signer.setCertificates(fx.user.getChain());
        // Both the document and the signature options are closed when signing ends, whether or not
        // it succeeds.
        try (PDDocument doc = PDDocument.load(pdf); SignatureOptions options = new SignatureOptions()) {
            PDSignature sig = new PDSignature();
            sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // A detached PKCS#7 subfilter, matching doDetachedSign, which returns a CMS over the
            // signed bytes without embedding them.
            sig.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            // The report is expected to echo this name on its name line.
            sig.setName("FULANO DE TAL");
            sig.setReason(reason);
            sig.setSignDate(Calendar.getInstance());
            // Sets the size of the placeholder reserved for the signature contents; the CMS the
            // signer returns must fit inside it.
            options.setPreferredSignatureSize(32768);
            // PDFBox calls this with the bytes covered by the byte range; the signer's result is
            // written into the placeholder.
            doc.addSignature(sig, content -> signer.doDetachedSign(content.readAllBytes()), options);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An incremental save appends a new revision instead of rewriting the file, which is
            // what keeps an earlier signature's byte range intact.
            doc.saveIncremental(out);
            return out.toByteArray();
        }
    }

    @Test
    void reportsTheTypePlatformAndTimestampOfEverySignature() throws Exception {
        // One blank PDF serves both as the unsigned file and as the base that gets signed.
        ByteArrayOutputStream blank = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(blank);
        }
        Path pdfs = Files.createDirectories(dir.resolve("pdfs"));
        Files.write(pdfs.resolve("sem-assinatura.pdf"), blank.toByteArray());
        // The reason text names the signing platform. The report's platform line is expected to
        // show it here, and the unknown value for the second signature's reason.
        byte[] once = sign(blank.toByteArray(), Policies.AD_RB_PADES_1_3, "Assinado com o Assinador Serpro");
        Files.write(pdfs.resolve("uma.pdf"), once);
        // Signs the already signed bytes again, so this file carries signature #1 and signature
        // #2.
        Files.write(pdfs.resolve("duas.pdf"), sign(once, Policies.AD_RT_PADES_1_3, "Aprovado"));
        // The text file is expected to be skipped entirely: its name never appears in the output.
        Files.writeString(pdfs.resolve("leia-me.txt"), "not a PDF");

        Path log = dir.resolve("out.log");
        // No class-path prefix, extra environment or JVM arguments; the folder path is the only
        // program argument.
        Process p = StandInFixture.java(log, Map.of(), null, List.of(), CertificateTypeIdentifier.class.getName(),
                pdfs.toString());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = Files.readString(log);
        // The run must still exit 0 with an unsigned PDF and a non-PDF file in the folder.
        assertEquals(0, p.exitValue(), out);

        String uma = section(out, "uma.pdf");
        // Only one signature, so the #2 heading must not appear within this file's section.
        assertTrue(uma.contains("Assinatura #1:") && !uma.contains("Assinatura #2"), uma);
        assertTrue(uma.contains("Plataforma de Assinatura: Assinador Serpro"), uma);
        assertTrue(uma.contains("Tipo de Certificado: ICP-Brasil") && uma.contains("Carimbo de Tempo: Não"), uma);
        String duas = section(out, "duas.pdf");
        assertTrue(duas.contains("Assinatura #2:") && duas.contains("Plataforma de Assinatura: Desconhecida"), duas);
        assertTrue(duas.contains("Carimbo de Tempo: Sim") && duas.contains("Nome: FULANO DE TAL"), duas);
        assertTrue(section(out, "sem-assinatura.pdf").contains("Nenhuma assinatura digital encontrada."), out);
        assertTrue(!out.contains("leia-me.txt") && out.contains("Processamento concluído!"), out);
    }

    /** The part of the report about one file. */
    private static String section(String out, String file) {
        // Finds this file's header; the test fails with the whole report if the file was not
        // reported.
        int start = out.indexOf("Arquivo: " + file);
        assertTrue(start >= 0, out);
        // Searching from start + 1 skips the current header. For "Arquivo: uma.pdf ... Arquivo:
        // duas.pdf", the cut ends where the duas header begins, and the last file runs to the end
        // of the report.
        int end = out.indexOf("Arquivo: ", start + 1);
        return out.substring(start, end < 0 ? out.length() : end);
    }
}
