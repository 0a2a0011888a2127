/*
 * Drives the CAdES commands through call(req(...)), where req takes a command name followed by
 * key/value pairs and call returns the JSON answer. The produced signatures are then checked
 * independently with CAdESChecker, with assertSignedByUser given the expected number of
 * signatures. Tests share one DesktopFixture and its timestamp service, and dialogs left open are
 * closed after each test. Several tests first sign through the API and then feed that output back
 * into cosign, batch cosign or verify, so those tests also depend on sign working.
 */
package org.galdanor.signer.serpro.desktop.command;

import static org.galdanor.signer.serpro.desktop.command.Api.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.CadesFixture;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.galdanor.signer.policy.impl.cades.factory.PKCS7Factory;
import org.galdanor.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.DesktopFixture;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import stubs.tsa.TimeStampServiceStub;

/** The CAdES commands of the web socket API, signing with the -test-config A1. */
class CadesCommandsTest {

    /**
     * Obtained once for the class; it supplies the second user's credentials, the work directory
     * used by file(...) and the timestamp service whose stamp count is checked.
     */
    static DesktopFixture fx;
    static final byte[] DOC = "conteudo do documento".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void setUp() {
        fx = DesktopFixture.get();
    }

    @AfterEach
    void closeBoxes() {
        closeDialogs();
    }

    /**
     * Takes the first base64 signature from an answer's listOfSignatures; each single-input
     * request below yields exactly one.
     */
    static String sig(JsonObject a) {
        return a.getAsJsonArray("listOfSignatures").get(0).getAsString();
    }

    @Test
    void signEachUnattendedType() throws Exception {
        // attached=true embeds the content, so the signature checks on its own and getAttached
        // returns the original "ola" bytes.
        JsonObject text = call(req("sign", "type", "text", "listOfInputData", List.of("ola"), "attached", "true"));
        assertNoError(text);
        assertSignedByUser(new CAdESChecker().checkAttachedSignature(unb64(sig(text))), 1);
        assertArrayEquals("ola".getBytes(StandardCharsets.UTF_8),
                new CAdESChecker().getAttached(unb64(sig(text)), false).getExtractedContent());
        assertEquals("certificado", text.getAsJsonObject("by").get("alias").getAsString());

        // Without attached, the base64 signature is detached and checked against DOC. The
        // replaceAll keeps only what follows the last slash of the policy URI, so a URI ending in
        // /PA_AD_RB_v2_4.der leaves just that file name.
        JsonObject base64 = call(req("sign", "type", "base64", "listOfInputData", List.of(b64(DOC))));
        List<SignatureInformations> detached = new CAdESChecker().checkDetachedSignature(DOC, unb64(sig(base64)));
        assertSignedByUser(detached, 1);
        assertEquals("PA_AD_RB_v2_4.der", detached.get(0).getSignaturePolicy().getSignPolicyURI().replaceAll(".*/", ""));

        // The hash type signs a client-supplied SHA-512 digest of DOC. The result must verify both
        // against DOC itself and through checkSignatureByHash, given the same hash and an
        // algorithm OID.
        byte[] hash = MessageDigest.getInstance("SHA-512").digest(DOC);
        JsonObject byHash = call(req("sign", "type", "hash", "listOfInputData", List.of(b64(hash))));
        assertSignedByUser(new CAdESChecker().checkDetachedSignature(DOC, unb64(sig(byHash))), 1);
        assertSignedByUser(new CAdESChecker().checkSignatureByHash("2.16.840.1.101.3.4.2.3", hash, unb64(sig(byHash))), 1);

        Path file = fx.file("assinar.txt", DOC);
        // Type file with outputDataType file writes the signature next to the input as <name>.p7s
        // and answers with that path in "signature" instead of the bytes.
        JsonObject toFile = call(req("sign", "type", "file", "fileName", file.toString(), "outputDataType", "file"));
        assertNoError(toFile);
        Path p7s = Path.of(file + ".p7s");
        assertEquals(p7s.toString(), toFile.get("signature").getAsString());
        assertSignedByUser(new CAdESChecker().checkDetachedSignature(DOC, Files.readAllBytes(p7s)), 1);
    }

    @Test
    void signRejectsAShortHashOnLinux() throws Exception {
        // A 32-byte SHA-256 digest is refused: the answer flags hasError and carries an empty
        // signature list.
        JsonObject a = call(req("sign", "type", "hash", "listOfInputData",
                List.of(b64(MessageDigest.getInstance("SHA-256").digest(DOC)))));
        assertTrue(a.get("hasError").getAsBoolean());
        assertTrue(a.getAsJsonArray("listOfSignatures").isEmpty());
    }

    @Test
    void cosignAddsASecondSignature() throws Exception {
        // the first signer is another user, signing by hand
        PKCS7Signer other = PKCS7Factory.getInstance().factoryDefault();
        // The first signature is made directly with PKCS7Signer for the second user, outside the
        // commands. cosign must then add the configured user to an existing signature by someone
        // else, and both signers must be present.
        other.setCertificates(fx.user2.getChain());
        other.setPrivateKey(fx.user2.getPrivateKey());
        other.setAlgorithm(SignerAlgorithmEnum.SHA512withRSA);
        other.setSignaturePolicy(Policies.AD_RB_CADES_2_4);
        String first = b64(other.doDetachedSign(DOC));
        JsonObject co = call(req("cosign", "type", "base64", "inputData", b64(DOC), "signatureToCoSign", first));
        assertNoError(co);
        List<SignatureInformations> both = new CAdESChecker().checkDetachedSignature(DOC, unb64(co.get("signature").getAsString()));
        assertSignedByUser(both, 2);
        assertTrue(both.stream().anyMatch(si -> si.getSignerCertificate().equals(fx.user2.getCertificate())));
    }

    @Test
    void fileCosignerUsingDefaultsOverwritesTheP7s() throws Exception {
        Path doc = fx.file("cofile.txt", DOC);
        String first = sig(call(req("sign", "type", "base64", "listOfInputData", List.of(b64(DOC)))));
        Path p7s = fx.file("cofile.txt.p7s", unb64(first));
        // chooseFiles answers the two file choosers in order, content then signature, and join
        // waits at most 5000 ms for that helper thread. The command writes the cosignature back
        // over cofile.txt.p7s, which then holds two signatures.
        Thread chooser = chooseFiles(doc.toFile(), p7s.toFile());
        JsonObject a = call(req("filecosignerusingdefaults"));
        chooser.join(5000);
        assertNoError(a);
        assertEquals(p7s.toString(), a.get("signature").getAsString());
        assertSignedByUser(new CAdESChecker().checkDetachedSignature(DOC, Files.readAllBytes(p7s)), 2);
    }

    @Test
    void batchCosignPairsEachContentWithItsSignature() throws Exception {
        byte[] other = "outro documento".getBytes(StandardCharsets.UTF_8);
        String s1 = sig(call(req("sign", "type", "base64", "listOfInputData", List.of(b64(DOC)))));
        String s2 = sig(call(req("sign", "type", "base64", "listOfInputData", List.of(b64(other)))));
        // Inputs and signatures are paired by position, DOC with s1 and other with s2. Each result
        // must verify against its own content and hold two signatures.
        JsonObject a = call(req("batchcosign", "type", "base64", "signaturePolicy", "RB", "algorithm", "SHA512withRSA",
                "listOfInputData", List.of(b64(DOC), b64(other)), "listOfInputSignatures", List.of(s1, s2)));
        assertNoError(a);
        assertSignedByUser(new CAdESChecker().checkDetachedSignature(DOC, unb64(a.getAsJsonArray("listOfSignatures").get(0).getAsString())), 2);
        assertSignedByUser(new CAdESChecker().checkDetachedSignature(other, unb64(a.getAsJsonArray("listOfSignatures").get(1).getAsString())), 2);

        // policy and algorithm are taken in any case: "rt" adds the signature timestamp
        JsonObject rt = call(req("batchcosign", "type", "base64", "signaturePolicy", "rt", "algorithm", "sha512withrsa",
                "listOfInputData", List.of(b64(DOC)), "listOfInputSignatures", List.of(s1)));
        // The lowercase "rt" and "sha512withrsa" are accepted, and at least one signer of the
        // result must carry a timestamp signer.
        assertTrue(new CAdESChecker().checkDetachedSignature(DOC, unb64(rt.getAsJsonArray("listOfSignatures").get(0).getAsString()))
                .stream().anyMatch(info -> info.getTimeStampSigner() != null), rt.toString());
    }

    @Test
    void prepareThenPackageGivesADetachedSignature() throws Exception {
        // Two steps: preparesign returns unfinished CMS data under ListOfCMSSignedData (capital L,
        // unlike sign). packagesign then turns each item into a final detached signature under
        // ListOfSignatures.
        JsonObject prepared = call(req("preparesign", "type", "base64", "attached", "false", "signaturePolicy", "RT",
                "algorithm", "SHA512withRSA", "listOfInputData", List.of(b64(DOC))));
        assertNoError(prepared);
        String cms = prepared.getAsJsonArray("ListOfCMSSignedData").get(0).getAsString();
        JsonObject packaged = call(req("packagesign", "listOfInputData", List.of(cms)));
        assertNoError(packaged);
        String signature = packaged.getAsJsonArray("ListOfSignatures").get(0).getAsString();
        List<SignatureInformations> infos = new CAdESChecker().checkDetachedSignature(DOC, unb64(signature));
        assertSignedByUser(infos, 1);
        assertNotNull(infos.get(0).getTimeStampSigner(), "RT: packagesign adds the signature timestamp");

        // verifytimestamp of a signature given in inputData alone
        JsonObject ts = call(req("verifytimestamp", "type", "signature", "inputData", signature));
        assertTrue(ts.get("isValid").getAsBoolean(), ts.toString());
        assertEquals(1, ts.get("numberOfSignatures").getAsInt(), ts.toString());
    }

    @Test
    void verifyTellsGoodFromTampered() throws Exception {
        String s = sig(call(req("sign", "type", "base64", "listOfInputData", List.of(b64(DOC)))));
        JsonObject good = call(req("verify", "type", "base64", "inputData", b64(DOC), "inputSignature", s));
        assertTrue(good.get("isValid").getAsBoolean(), good.toString());
        assertEquals(1, good.get("numberOfSignatures").getAsInt());
        // The assinante field of the first validation must start with the configured user's name.
        assertTrue(good.getAsJsonArray("signerSignatureValidations").get(0).getAsJsonObject()
                .get("assinante").getAsString().startsWith("FULANO DE TAL"));

        byte[] tampered = DOC.clone();
        // Flipping the lowest bit of the first byte turns 'c' (0x63) into 'b' (0x62), so the
        // content no longer matches. The assertion also counts a missing isValid as not valid.
        tampered[0] ^= 1;
        JsonObject bad = call(req("verify", "type", "base64", "inputData", b64(tampered), "inputSignature", s));
        assertFalse(bad.has("isValid") && bad.get("isValid").getAsBoolean(), bad.toString());

        // a PDF checked without LCR leaves revocation checks on for the next verification
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        // lcrOff is switched on only around this call and reset in finally. The assertion
        // afterwards requires the PDF verification not to leave revocation checking off in
        // ConfigurationRepo.
        SerproSignerConfigurations.getInstance().setLcrOff(true);
        try {
            call(req("verify", "type", "pdf", "inputData", b64(pdf.toByteArray())));
        } finally {
            SerproSignerConfigurations.getInstance().setLcrOff(false);
        }
        assertTrue(ConfigurationRepo.getInstance().isValidateLCR());
    }

    @Test
    void timestampThenVerifyTimestamp() throws Exception {
        // The service count must grow by exactly one for one timestamp command.
        long before = fx.tsa.getStampCount();
        JsonObject ts = call(req("timestamp", "type", "base64", "inputData", b64(DOC)));
        assertNoError(ts);
        assertEquals(before + 1, fx.tsa.getStampCount());
        String stamp = ts.get("signatureWithTimeStamp").getAsString();

        JsonObject ok = call(req("verifytimestamp", "type", "base64", "inputData", b64(DOC), "inputTimeStamp", stamp));
        assertTrue(ok.get("isValid").getAsBoolean(), ok.toString());
        assertEquals(1, ok.get("numberOfSignatures").getAsInt());

        // The same token checked against different content ("outro") must come back not valid.
        JsonObject bad = call(req("verifytimestamp", "type", "base64", "inputData", b64("outro"), "inputTimeStamp", stamp));
        assertFalse(bad.get("isValid").getAsBoolean(), bad.toString());

        // a timestamp of a TSA whose root is not among the trusted roots
        String other;
        // A second service, whose root was never trusted, issues this token. useTsa in finally
        // points the client back at fx.tsa even if issuing fails, and try-with-resources closes
        // the second service. Verification must then fail with a message containing "não
        // confiável".
        try (TimeStampServiceStub untrusted = new TimeStampServiceStub(0)) {
            CadesFixture.useTsa(untrusted);
            other = call(req("timestamp", "type", "base64", "inputData", b64(DOC))).get("signatureWithTimeStamp").getAsString();
        } finally {
            CadesFixture.useTsa(fx.tsa);
        }
        JsonObject untrusted = call(req("verifytimestamp", "type", "base64", "inputData", b64(DOC), "inputTimeStamp", other));
        assertFalse(untrusted.get("isValid").getAsBoolean(), untrusted.toString());
        assertTrue(untrusted.get("msgErro").getAsString().contains("não confiável"), untrusted.toString());
    }
}
