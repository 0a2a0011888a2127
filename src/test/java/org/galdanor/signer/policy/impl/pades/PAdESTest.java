package org.galdanor.signer.policy.impl.pades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.policy.impl.cades.CadesFixture;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.galdanor.signer.policy.impl.pades.pkcs7.impl.PAdESChecker;
import org.galdanor.signer.policy.impl.pades.pkcs7.impl.PAdESSigner;
import org.galdanor.signer.policy.impl.pades.pkcs7.impl.PAdESTimeStampSigner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A PDF signed through PDFBox external signing as SignerPDF does, then checked as the PDF verifiers do. */
class PAdESTest {

    @TempDir
    static Path dir;
    static CadesFixture fx;

    @BeforeAll
    static void start() throws Exception {
        fx = new CadesFixture(dir);
    }

    @AfterAll
    static void stop() {
        fx.close();
    }

    static byte[] sign(byte[] pdf, PAdESSigner signer) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf); SignatureOptions options = new SignatureOptions()) {
            PDSignature sig = new PDSignature();
            sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            sig.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            sig.setSignDate(Calendar.getInstance());
            options.setPreferredSignatureSize(32768);
            doc.addSignature(sig, content -> signer.doDetachedSign(content.readAllBytes()), options);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.saveIncremental(out);
            return out.toByteArray();
        }
    }

    @Test
    void signsAPdfAndChecksEverySignature() throws Exception {
        ByteArrayOutputStream blank = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(blank);
        }
        PAdESSigner signer = new PAdESSigner();
        signer.setAlgorithm(SignerAlgorithmEnum.SHA512withRSA);
        signer.setSignaturePolicy(Policies.AD_RT_PADES_1_3);
        signer.setPrivateKey(fx.user.getPrivateKey());
        signer.setCertificates(fx.user.getChain());
        byte[] once = sign(blank.toByteArray(), signer);
        signer.setSignaturePolicy(Policies.AD_RB_PADES_1_3);
        signer.setPrivateKey(fx.user2.getPrivateKey());
        signer.setCertificates(fx.user2.getChain());
        byte[] twice = sign(once, signer);

        List<SignatureInformations> infos = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(twice)) {
            for (PDSignature sig : doc.getSignatureDictionaries()) {
                infos.addAll(new PAdESChecker().checkDetachedSignature(sig.getSignedContent(twice),
                        sig.getContents(twice)));
            }
        }
        assertEquals(2, infos.size());
        for (SignatureInformations info : infos) {
            assertTrue(info.isValid(), () -> "errors: " + info.getValidatorErrors());
            assertEquals(3, info.getChain().size());
        }
        assertEquals("AD_RT_PADES_1_3", infos.get(0).getSignaturePolicy().toString());
        assertNotNull(infos.get(0).getTimeStampSigner());

        try (PDDocument doc = PDDocument.load(twice)) {
            PDSignature first = doc.getSignatureDictionaries().get(0);
            assertNotNull(new PAdESTimeStampSigner().checkTimeStampPDFWithContent(first.getContents(twice),
                    first.getSignedContent(twice)));
        }
    }
}
