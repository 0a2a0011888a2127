/*
 * Runs the main window's signing actions (detached, attached, cosign, PDF stamping, XML, PDF batch
 * and timestamped long-term signatures). The files they leave are then checked with CMS parsing or
 * PDFBox. Each test registers chooser files, box answers and window handlers on its own UiDriver
 * before calling run, and afterwards reads the messages it collected, with ui.shown() passed as
 * the failure text. The PDF window handlers dispose every window other than the reader. Outputs
 * land in the shared fixture directory, next to their inputs.
 */
package org.galdanor.signer.serpro.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.galdanor.signer.serpro.desktop.command.signer.Sign;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.ui.commons.Commons;
import org.galdanor.signer.serpro.desktop.ui.pdf.NewPDFReader;
import org.galdanor.signer.serpro.desktop.utils.ConfiguracoesVolateis;
import org.galdanor.signer.serpro.desktop.DesktopFixture;
import org.galdanor.signer.serpro.desktop.UiFunctions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The main window's signing buttons, each run as its button runs it, on the
 * event thread, with the A1 certificate of -test-config; {@link UiDriver} picks the files in the
 * choosers and answers the boxes.
 */
class WindowSignJobsTest {

    static DesktopFixture fx;
    /**
     * Created before and closed after each test, so each test registers its own files and answers.
     */
    UiDriver ui;

    @BeforeAll
    static void setUp() {
        fx = DesktopFixture.get();
    }

    @BeforeEach
    void driver() {
        ui = new UiDriver();
    }

    @AfterEach
    void stop() {
        ui.close();
    }

    private Path file(String name) {
        // The content includes the file name, so every test file has distinct bytes; files are
        // written to the fixture directory.
        return fx.file(name, ("conteúdo de " + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static CMSSignedData cms(Path p) throws Exception {
        return new CMSSignedData(Files.readAllBytes(p));
    }

    @Test
    void signFileDetached() throws Exception {
        Path doc = file("detached.txt");
        // sign() with no argument gives a detached signature: the .p7s holds no content and one
        // signer, and the success message names its path.
        ui.choose(doc).run(() -> new UiFunctions().sign());

        Path p7s = Path.of(doc + ".p7s");
        assertTrue(Files.exists(p7s), ui.shown());
        CMSSignedData sd = cms(p7s);
        assertEquals(null, sd.getSignedContent(), "detached: no content inside");
        assertEquals(1, sd.getSignerInfos().size());
        assertTrue(ui.messages.stream().anyMatch(m -> m.contains("Arquivo de assinatura disponível em: " + p7s)), ui.shown());
    }

    @Test
    void signFileAttached() throws Exception {
        Path doc = file("attached.txt");
        // sign("true") embeds the content, which must equal the file bytes exactly, with no
        // failure or error message shown.
        ui.choose(doc).run(() -> new UiFunctions().sign("true"));

        CMSSignedData sd = cms(Path.of(doc + ".p7s"));
        assertArrayEquals(Files.readAllBytes(doc), (byte[]) sd.getSignedContent().getContent());
        assertFalse(ui.messages.stream().anyMatch(m -> m.contains("Falha") || m.contains("Erro")), ui.shown());
    }

    @Test
    void coSignAddsASecondSigner() throws Exception {
        Path doc = file("cosign.txt");
        // The first signature comes from the Sign command with file input and file output, which
        // makes cosign.txt.p7s without any dialog.
        SignRequest first = new SignRequest();
        first.setType("file");
        first.setOutputDataType("file");
        first.setFileName(doc.toString());
        new Sign().doCommand(first);
        Path p7s = Path.of(doc + ".p7s");

        // the Co-Assinar button: the steps box, then the content, then the earlier .p7s
        ui.choose(doc, p7s).run(() -> Commons.coSigner(new SignRequest()));

        // Cosigning overwrites the .p7s in place, so it now holds two signers, and the first
        // message shown is the co-signature steps box.
        assertEquals(2, cms(p7s).getSignerInfos().size(), ui.shown());
        assertTrue(ui.messages.get(0).contains("Co-Assinatura"), ui.shown());
    }

    @Test
    void signPdfWithTheStampWhereItWasPlaced() throws Exception {
        Path pdf = fx.dir.resolve("stamp.pdf");
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage(PDRectangle.A4));
            d.addPage(new PDPage(PDRectangle.A4));
            d.save(pdf.toFile());
        }
        // The assertions below read y from the top of the page image and x from its left edge.
        int x = 100, y = 300;
        ui.answer("Criar Novo Arquivo", 1) // "Não": the signed file replaces the original
                .on("", w -> {
                    // The handler sees every window that opens and closes anything other than the
                    // reader. In the reader it moves to page 2, clicks at (x, y) and confirms.
                    if (!(w instanceof NewPDFReader)) {
                        w.dispose();
                        return;
                    }
                    ((JButton) field(w, "btnNext")).doClick(); // page 2
                    JLabel page = (JLabel) field(w, "lblImg");
                    // Only MOUSE_CLICKED is sent, without press or release, at (x, y) relative to
                    // the page label.
                    page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false));
                    ((JButton) field(w, "btnValidate")).doClick();
                    w.dispose(); // still open when the signing failed (the reader stays for a retry)
                });
        // the main window is the reader's owner, so the reader is modal over it
        ui.choose(pdf).run(() -> new UiFunctions().pdfSigner(new JFrame()));

        assertTrue(ui.messages.stream().anyMatch(m -> m.contains("Arquivo gerado com sucesso: " + pdf)), ui.shown());
        try (PDDocument signed = PDDocument.load(pdf.toFile())) {
            // The single form field is the new signature field. Its widget must be attached to
            // page 2 (index 1), matched by COS object identity, and page 1 must have no
            // annotations.
            PDSignatureField field = (PDSignatureField) signed.getDocumentCatalog().getAcroForm().getFields().get(0);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            assertTrue(signed.getPage(1).getAnnotations().stream()
                    .anyMatch(a -> a.getCOSObject() == widget.getCOSObject()), "widget on page 2");
            assertTrue(signed.getPage(0).getAnnotations().isEmpty(), "nothing on page 1");
            PDRectangle r = widget.getRectangle();
            // PDF y grows upward, so the top of the stamp is h - y + 10. On A4, h ≈ 841.9, so y =
            // 300 gives a top of ≈ 551.9 and, with a height of 45, a bottom of ≈ 506.9. x = 100
            // stays as the left edge, and each check allows 1.5 pt.
            float h = signed.getPage(1).getMediaBox().getHeight();
            // the stamp's top-left corner is the click (10 pt higher), 145 x 45 pt
            assertEquals(x, r.getLowerLeftX(), 1.5, r.toString());
            assertEquals(h - y + 10, r.getUpperRightY(), 1.5, r.toString());
            assertEquals(145, r.getWidth(), 1.5, r.toString());
            assertEquals(45, r.getHeight(), 1.5, r.toString());
            // Signature contents show the document was actually signed, not only given a field.
            assertNotNull(signed.getLastSignatureDictionary().getContents());
        }
    }

    @Test
    void aCancelledPdfSigningLeavesTheReaderReadyForAnotherTry() throws Exception {
        Path pdf = fx.dir.resolve("formulario.pdf");
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage(PDRectangle.A4));
            // The text field and the empty signature field make the signing ask the Formulários
            // question, which the test answers.
            PDAcroForm form = new PDAcroForm(d);
            d.getDocumentCatalog().setAcroForm(form);
            PDTextField name = new PDTextField(form);
            name.setPartialName("nome");
            PDSignatureField signature = new PDSignatureField(form);
            form.getFields().addAll(List.of(name, signature));
            d.save(pdf.toFile());
        }
        // the first try is cancelled at the "Formulários" question, the second goes on
        ui.answer("Formulários", 1).answer("Criar Novo Arquivo", 1).on("", w -> {
            if (!(w instanceof NewPDFReader)) {
                w.dispose();
                return;
            }
            try {
                JLabel page = (JLabel) field(w, "lblImg");
                // Two tries happen in one reader. The first uses the earlier answer 1 and is
                // cancelled, and answer("Formulários", 0) registered after it lets the second try
                // go on.
                for (int attempt = 0; attempt < 2; attempt++) {
                    page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 100, 300, 1, false));
                    ((JButton) field(w, "btnValidate")).doClick();
                    ui.answer("Formulários", 0);
                }
            } finally {
                w.dispose();
            }
        });
        ui.choose(pdf).run(() -> new UiFunctions().pdfSigner(new JFrame()));

        assertTrue(ui.messages.stream().anyMatch(m -> m.contains("Arquivo gerado com sucesso: " + pdf)), ui.shown());
        try (PDDocument signed = PDDocument.load(pdf.toFile())) {
            // Exactly one signature dictionary: the cancelled try wrote none and the retry signed
            // once.
            assertEquals(1, signed.getSignatureDictionaries().size());
        }
    }

    @Test
    void signXml() throws Exception {
        Path xml = fx.file("nota.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nota><valor>10</valor></nota>");
        ui.choose(xml).run(() -> new UiFunctions().signXML());

        // The output name is the input name with _assinado before .xml. The message lists the path
        // inside brackets, and the file must contain SignatureValue and SignedProperties.
        Path signed = fx.dir.resolve("nota_assinado.xml");
        assertTrue(ui.messages.stream().anyMatch(m -> m.contains("Arquivo de assinatura XML disponível em: [" + signed)), ui.shown());
        String content = Files.readString(signed);
        assertTrue(content.contains("SignatureValue") && content.contains("SignedProperties"), content);
    }

    @Test
    void batchOfPdfsSigned() throws Exception {
        // Two one-page PDFs; the batch window handler picks Arquivos PDF and confirms before the
        // file chooser is reached.
        Path[] pdfs = new Path[2];
        for (int i = 0; i < pdfs.length; i++) {
            pdfs[i] = fx.dir.resolve("lote" + i + ".pdf");
            try (PDDocument d = new PDDocument()) {
                d.addPage(new PDPage(PDRectangle.A4));
                d.save(pdfs[i].toFile());
            }
        }
        // "Assinar em Lote": the kind of batch ("Arquivos PDF"), then the files
        ui.on("Assinatura em Lote", w -> {
            ((JRadioButton) UiDriver.widget(w, "Arquivos PDF")).doClick();
            ((JButton) UiDriver.widget(w, "Confirmar a operação")).doClick();
        });
        // The (Object) cast passes the File[] as one chooser answer instead of spreading it as
        // varargs, as a multi-selection chooser returns it.
        ui.choose((Object) new File[] { pdfs[0].toFile(), pdfs[1].toFile() }).run(() -> new BatchSignature("RB"));

        // Both files must be reported signed, and no message may contain Falh, which also covers
        // the check run after signing.
        assertTrue(ui.messages.stream().anyMatch(m -> m.contains("2 arquivos assinados")), ui.shown());
        assertFalse(ui.messages.stream().anyMatch(m -> m.contains("Falh")), "the check after signing: " + ui.shown());
        for (Path p : pdfs) {
            try (PDDocument signed = PDDocument.load(p.toFile())) {
                assertEquals(1, signed.getSignatureDictionaries().size(), p.toString());
            }
        }
    }

    @Test
    void longTermRtSignatureCarriesATimestamp() throws Exception {
        Path doc = file("rt.txt");
        // "Funções com Carimbo do Tempo" once the timestamp service is chosen: "Assinar Arquivo"
        ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.API_SERPRO);
        // Read after the API timestamp method is selected. One long-term signature must cost
        // exactly one stamp, stored as the signatureTimeStampToken unsigned attribute.
        long stamps = fx.tsa.getStampCount();
        ui.choose(doc).run(() -> {
            TimestampOptions screen = TimestampOptions.getInstance(false);
            Component label = UiDriver.widget(screen, "Gerar uma assinatura Desanexada");
            // The option is a label that reacts to clicks, so a MOUSE_CLICKED at (5, 5) inside it
            // starts the detached signing.
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
        });

        CMSSignedData sd = cms(Path.of(doc + ".p7s"));
        SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
        assertNotNull(si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken), ui.shown());
        assertEquals(stamps + 1, fx.tsa.getStampCount());
    }

    @Test
    void longTermDetachedAfterAttachedCarriesNoContent() throws Exception {
        Path attached = file("longa-anexada.txt"), detached = file("longa-desanexada.txt");
        ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.API_SERPRO);
        // The two runs go through ValidationTypeOptions.getInstance(true) in turn, attached first
        // and then detached. The second .p7s must have no content, so the attached choice must not
        // carry into the next run.
        for (Object[] step : new Object[][] { { attached, "Gerar uma assinatura com conteúdo anexado" },
                { detached, "Gerar uma assinatura Desanexada" } }) {
            ui.choose((Path) step[0]).run(() -> {
                Component label = UiDriver.widget(ValidationTypeOptions.getInstance(true), (String) step[1]);
                label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
            });
        }
        assertNotNull(cms(Path.of(attached + ".p7s")).getSignedContent(), ui.shown());
        assertEquals(null, cms(Path.of(detached + ".p7s")).getSignedContent(), ui.shown());
    }

    /**
     * getDeclaredField looks only at the runtime class, not at its superclasses. Reflective
     * failures become an unchecked IllegalStateException, so this can be called inside the window
     * handlers.
     */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
