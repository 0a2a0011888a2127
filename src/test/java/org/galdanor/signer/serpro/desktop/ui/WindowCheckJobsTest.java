/*
 * Runs the desktop window's timestamp, signature-validation and file-encryption jobs while a
 * UiDriver answers the program: each test queues the files the next choosers get, runs the job on
 * the event thread and then reads the message boxes and result screens the driver recorded. The
 * files to check come from fixture helpers, a blank PDFBox document, or the Sign, SignXML and
 * SignerPDF signers. The timestamp method is set once for the class; each test gets its own
 * driver, closed afterwards.
 */
package org.galdanor.signer.serpro.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.galdanor.signer.serpro.desktop.DesktopFixture;
import org.galdanor.signer.serpro.desktop.UiFunctions;
import org.galdanor.signer.serpro.desktop.command.signer.BatchSignatureContext;
import org.galdanor.signer.serpro.desktop.command.signer.Sign;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.command.xml.sign.RequestSignXML;
import org.galdanor.signer.serpro.desktop.command.xml.sign.SignXML;
import org.galdanor.signer.serpro.desktop.crypto.EncrypDecrypt;
import org.galdanor.signer.serpro.desktop.ui.pdf.SignerPDF;
import org.galdanor.signer.serpro.desktop.utils.ConfiguracoesVolateis;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The window's timestamp, verification and secure-file jobs, run as their
 * buttons run them; the result screens are read by {@link UiDriver}. The files to verify are made
 * by the signing commands.
 */
class WindowCheckJobsTest {

    static DesktopFixture fx;
    /**
     * A new driver per test, so queued files, answers and recorded text do not carry over.
     */
    UiDriver ui;

    @BeforeAll
    static void setUp() {
        fx = DesktopFixture.get();
        // Static setting, set once before any job asks for a timestamp.
        ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.API_SERPRO);
    }

    @BeforeEach
    void driver() {
        ui = new UiDriver();
    }

    @AfterEach
    void stop() {
        // Stops the driver's polling thread.
        ui.close();
    }

    /** A click on one of the labels of "Funções com Carimbo do Tempo". */
    private void click(String tooltip) throws Exception {
        // The click runs inside ui.run, on the event thread, and the test waits there while the
        // driver answers what the click opens.
        ui.run(() -> {
            // Found by its tooltip text; a missing label ends in a NullPointerException inside
            // ui.run.
            Component label = UiDriver.widget(TimestampOptions.getInstance(false), tooltip);
            // A single left-free click at (5, 5) inside the label, without modifiers, delivered
            // straight to the label's listeners.
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
        });
    }

    /**
     * A one-page blank PDF in the fixture folder, the input for stamping and signing.
     */
    private static Path pdf(String name) throws Exception {
        Path pdf = fx.dir.resolve(name);
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage());
            d.save(pdf.toFile());
        }
        return pdf;
    }

    /**
     * Recomputes the digest with the algorithm the token names and compares it with the token's
     * message imprint, showing the stamp covers exactly these bytes.
     */
    private static void assertImprint(TimeStampToken token, byte[] content) throws Exception {
        String alg = token.getTimeStampInfo().getMessageImprintAlgOID().getId();
        assertArrayEquals(MessageDigest.getInstance(alg).digest(content), token.getTimeStampInfo().getMessageImprintDigest());
    }

    @Test
    void fileTimestampAndItsVerification() throws Exception {
        Path doc = fx.file("carimbo.txt", "conteúdo carimbado");
        // The chooser opened by the next click gets this file.
        ui.choose(doc);
        click("Gerar um Carimbo do Tempo");

        // The stamp is written beside the document, its name being the full file name plus
        // .timestamp.p7s, e.g. carimbo.txt.timestamp.p7s.
        Path stamp = Path.of(doc + ".timestamp.p7s");
        assertTrue(Files.exists(stamp), ui.shown());
        assertImprint(new TimeStampToken(new CMSSignedData(Files.readAllBytes(stamp))), Files.readAllBytes(doc));

        // "Validar Carimbo do Tempo": the stamp, then the original
        ui.choose(stamp, doc).run(() -> new UiFunctions().validateTimeStamp());
        // Waits up to 60 seconds for the result screen.
        String screen = ui.screen("Informações do Carimbo do Tempo");
        // The screen must say the stamp matches and name the fixture's timestamp authority.
        assertTrue(screen.contains("Carimbo do Tempo Confere") && screen.contains("ACT Teste Carimbo do Tempo"), screen);
    }

    @Test
    void pdfTimestampAndItsVerification() throws Exception {
        Path pdf = pdf("carimbo.pdf");
        ui.choose(pdf);
        click("Inserir um Carimbo do tempo em um arquivo PDF");

        // The stamped copy keeps the base name with -carimbado before .pdf.
        Path stamped = fx.dir.resolve("carimbo-carimbado.pdf");
        assertTrue(ui.messages.stream().anyMatch(m -> m.contains("Arquivo com Carimbo do Tempo disponível em: " + stamped)), ui.shown());
        byte[] bytes = Files.readAllBytes(stamped);
        try (PDDocument d = PDDocument.load(bytes)) {
            // The timestamp is the document's last signature dictionary.
            PDSignature sig = d.getLastSignatureDictionary();
            // ETSI.RFC3161 marks a document timestamp, not a signature.
            assertEquals("ETSI.RFC3161", sig.getSubFilter());
            // The imprint must cover the signed byte ranges of the PDF.
            assertImprint(new TimeStampToken(new CMSSignedData(sig.getContents(bytes))), sig.getSignedContent(bytes));
        }

        ui.choose(stamped).run(() -> new UiFunctions().validateTimeStamp());
        String screen = ui.screen("Informações do Carimbo do Tempo");
        assertTrue(screen.contains("Carimbo do Tempo Confere"), screen);
    }

    @Test
    void verifyDetachedP7s() throws Exception {
        Path doc = fx.file("verificar.txt", "conteúdo a verificar");
        SignRequest request = new SignRequest();
        request.setType("file");
        request.setOutputDataType("file");
        request.setFileName(doc.toString());
        // Signing a file with file output writes the .p7s beside the document, chosen next.
        new Sign().doCommand(request);

        // "Validar Assinatura": the .p7s, then (detached) the original
        ui.choose(Path.of(doc + ".p7s"), doc).run(() -> new UiFunctions().validate());
        // The screen title differs from the PDF case below.
        String screen = ui.screen("Informações da Assinatura");
        assertTrue(screen.contains("FULANO DE TAL") && screen.contains("Assinatura Eletrônica válida"), screen);
    }

    @Test
    void verifySignedPdf() throws Exception {
        Path pdf = pdf("verificar.pdf");
        Path signed = fx.dir.resolve("verificar-assinado.pdf");
        // The constructor call alone produces the signed copy read next.
        new SignerPDF(pdf.toString(), signed.toString(), 0, 100, 100, "RB", new BatchSignatureContext());

        // The signature is embedded, so only one file is chosen.
        ui.choose(signed).run(() -> new UiFunctions().validate());
        String screen = ui.screen("Validador de Assinaturas Digitais");
        assertTrue(screen.contains("Validação com sucesso!") && screen.contains("FULANO DE TAL"), screen);
    }

    @Test
    void verifySignedXml() throws Exception {
        Path xml = fx.file("verificar.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><a><b>1</b></a>");
        RequestSignXML request = new RequestSignXML();
        request.setType("file");
        request.setOutputDataType("file");
        request.setFileName(xml.toString());
        // The signed copy is written beside the input as verificar_assinado.xml.
        new SignXML().doCommand(request);

        ui.choose(fx.dir.resolve("verificar_assinado.xml")).run(() -> new UiFunctions().validate());
        String screen = ui.screen("Informações da Assinatura");
        assertTrue(screen.contains("FULANO DE TAL") && screen.contains("Assinatura Eletrônica válida"), screen);
    }

    @Test
    void encryptedFileDecryptsBackToItsBytes() throws Throwable {
        byte[] original = "segredo: 42".getBytes(StandardCharsets.UTF_8);
        Path in = fx.file("segredo.txt", original);
        Path cry = fx.dir.resolve("segredo.txt.cry");
        Path back = fx.dir.resolve("segredo-decifrado.txt");
        EncrypDecrypt crypto = new EncrypDecrypt();

        // Run on the event thread, like the other jobs, so any box it shows is answered.
        ui.run(() -> crypto.cryptFile(in.toFile(), cry.toFile(), fx.user.getCertificate().getPublicKey()));
        // ISO-8859-1 maps each byte to one character, so the search runs over the raw encrypted
        // bytes.
        assertFalse(new String(Files.readAllBytes(cry), StandardCharsets.ISO_8859_1).contains("segredo: 42"));
        // an output that can't be written leaves the encrypted file whole
        byte[] encrypted = Files.readAllBytes(cry);
        try {
            // A folder as output can't be written as a file; an IOException is tolerated, and so
            // is no exception at all.
            ui.run(() -> crypto.decryptFile(cry.toFile(), fx.dir.toFile()));
        } catch (java.io.IOException expected) {
        }
        // Whatever the failed attempt did, the encrypted file must be byte for byte the same.
        assertArrayEquals(encrypted, Files.readAllBytes(cry), ui.shown());
        // "Este arquivo foi gerado por: FULANO ..." is answered yes
        ui.run(() -> crypto.decryptFile(cry.toFile(), back.toFile()));

        // The decrypted file must equal the original bytes.
        assertArrayEquals(original, Files.readAllBytes(back), ui.shown());
        // The first box recorded in this test must name the certificate holder.
        assertTrue(ui.messages.get(0).contains("FULANO DE TAL"), ui.shown());
    }
}
