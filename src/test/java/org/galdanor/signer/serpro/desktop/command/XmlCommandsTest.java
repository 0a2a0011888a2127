/*
 * Signs a small XML document with the signxml, signedpropertiesxml, unsignedpropertiesxml and
 * signxmldsig commands, then checks the output in two ways: with the XMLChecker and XMLDsigChecker
 * libraries, and with the verifyxml and verifyxmldsig commands. tamper changes the one value in
 * the signed text so the verify paths see a modified document. DesktopFixture.get prepares the
 * signing environment before the tests; its pki root and tsa stamp counter are read in the
 * assertions.
 */
package org.galdanor.signer.serpro.desktop.command;

import static org.galdanor.signer.serpro.desktop.command.Api.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.policy.impl.xades.XMLSignatureInformations;
import org.galdanor.signer.policy.impl.xades.util.PolicyUtils;
import org.galdanor.signer.policy.impl.xades.xml.impl.XMLChecker;
import org.galdanor.signer.serpro.desktop.DesktopFixture;
import org.galdanor.signer.xmldsig.impl.XMLDsigChecker;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

/** The XAdES and XML-DSig commands of the web socket API. */
class XmlCommandsTest {

    /**
     * tamper depends on the exact text <valor>100</valor> appearing in this document and in every
     * signed copy.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nota id=\"n1\"><valor>100</valor></nota>";

    @BeforeAll
    static void setUp() {
        DesktopFixture.get();
    }

    @AfterEach
    void closeBoxes() {
        closeDialogs();
    }

    /**
     * First string of the named array in the answer; a missing or empty array ends in an exception
     * instead of a value.
     */
    static String first(JsonObject a, String list) {
        return a.getAsJsonArray(list).get(0).getAsString();
    }

    static String tamper(String signedXml) {
        // Without this check a signer that rewrote the element would make replace a no-op, and the
        // "tampered" document would verify as the original.
        assertTrue(signedXml.contains("<valor>100</valor>"));
        return signedXml.replace("<valor>100</valor>", "<valor>900</valor>");
    }

    /**
     * Expects exactly one signature whose signer name starts with the fixture holder's name;
     * hasError must be the opposite of valid, e.g. valid=true needs hasError=false.
     */
    static void assertSignerFound(JsonObject verify, boolean valid) {
        assertEquals(1, verify.get("numberOfSignatures").getAsInt(), verify.toString());
        JsonObject signer = verify.getAsJsonArray("signerSignatureValidations").get(0).getAsJsonObject();
        assertTrue(signer.get("assinante").getAsString().startsWith("FULANO DE TAL"), verify.toString());
        assertEquals(!valid, signer.get("hasError").getAsBoolean(), verify.toString());
    }

    @Test
    void signXmlThenVerifyXml() throws Exception {
        // No signaturePolicy is given, so the default policy applies.
        JsonObject a = call(req("signxml", "type", "xml", "outputDataType", "xml", "listOfInputData", List.of(XML)));
        assertNoError(a);
        String signed = first(a, "listOfSignatures");
        XMLChecker checker = new XMLChecker();
        // The supplier builds the failure message only when the check fails.
        assertTrue(checker.check(signed), () -> checker.getSignaturesInfo().toString());
        XMLSignatureInformations info = checker.getSignaturesInfo().get(0);
        // The policy OID in the signature is mapped back to a Policies value; the default gives
        // AD_RB_XADES_2_5.
        assertEquals(Policies.AD_RB_XADES_2_5, PolicyUtils.getPolicyByOid(info.getSignaturePolicy().getIdentifier()));
        assertEquals("12345678901", info.getIcpBrasilcertificate().getICPBRCertificatePF().getCPF());
        // The chain is expected to end at the fixture PKI's root certificate.
        assertEquals(DesktopFixture.get().pki.getRootCertificate(), info.getChain().getLast());
        assertNotNull(info.getSignDate());
        // RB carries no signature timestamp, so there is no timestamp signer.
        assertNull(info.getTimeStampSigner());

        // an empty policy signs RB, as its statistics record, with signxml and signedpropertiesxml
        for (String[] command : new String[][] { { "signxml", "listOfSignatures" }, { "signedpropertiesxml", "listOfSignedProperties" } }) {
            XMLChecker rb = new XMLChecker();
            rb.check(first(call(req(command[0], "type", "xml", "outputDataType", "xml", "signaturePolicy", "",
                    "listOfInputData", List.of(XML))), command[1]));
            // The command name is the failure message, so the report shows which of the two
            // commands differed.
            assertEquals(Policies.AD_RB_XADES_2_5, PolicyUtils.getPolicyByOid(rb.getSignaturesInfo().get(0).getSignaturePolicy().getIdentifier()), command[0]);
        }

        JsonObject good = call(req("verifyxml", "type", "xml", "inputData", signed));
        assertTrue(good.get("isValid").getAsBoolean(), good.toString());
        assertSignerFound(good, true);
        // The changed value must make verifyxml report the same single signer with an error.
        assertSignerFound(call(req("verifyxml", "type", "xml", "inputData", tamper(signed))), false);
    }

    @Test
    void signedThenUnsignedPropertiesXml() throws Exception {
        JsonObject signedProps = call(req("signedpropertiesxml", "type", "xml", "outputDataType", "xml",
                "listOfInputData", List.of(XML)));
        assertNoError(signedProps);
        String signed = first(signedProps, "listOfSignedProperties");
        // The signed properties alone must already pass the XAdES check under the default policy.
        assertTrue(new XMLChecker().check(signed), signed);

        // RT: refused until the unsigned properties add the signature timestamp
        String rt = first(call(req("signedpropertiesxml", "type", "xml", "outputDataType", "xml", "signaturePolicy", "RT",
                "listOfInputData", List.of(XML))), "listOfSignedProperties");
        XMLChecker rtChecker = new XMLChecker();
        // Under RT the check fails until a SignatureTimeStamp is present, and the validator's
        // errors name it.
        assertFalse(rtChecker.check(rt), rt);
        assertTrue(rtChecker.getSignaturesInfo().get(0).getValidatorErrors().toString().contains("SignatureTimeStamp"));

        // Stamp count before the call, so the next assertion can tell that exactly one stamp was
        // requested.
        long stamps = DesktopFixture.get().tsa.getStampCount();
        // Passes the RT output back in, under the same policy, to have the unsigned properties
        // added.
        JsonObject unsigned = call(req("unsignedpropertiesxml", "type", "xml", "outputDataType", "xml",
                "signaturePolicy", "RT", "listOfInputData", List.of(rt)));
        assertNoError(unsigned);
        String withStamp = first(unsigned, "listOfUnsignedProperties");
        assertTrue(withStamp.contains("SignatureTimeStamp"), withStamp);
        // One document, one timestamp request to the fixture TSA.
        assertEquals(stamps + 1, DesktopFixture.get().tsa.getStampCount());
        XMLChecker checker = new XMLChecker();
        assertTrue(checker.check(withStamp), () -> checker.getSignaturesInfo().get(0).getValidatorErrors().toString());
        // With the stamp added, the check passes and reports who signed the timestamp.
        assertNotNull(checker.getSignaturesInfo().get(0).getTimeStampSigner());
    }

    @Test
    void signXmlDsigThenVerifyXmlDsig() throws Exception {
        JsonObject a = call(req("signxmldsig", "type", "xml", "outputDataType", "xml", "listOfInputData", List.of(XML)));
        assertNoError(a);
        String signed = first(a, "listOfSignatures");
        assertTrue(new XMLDsigChecker().check(signed), signed);

        JsonObject good = call(req("verifyxmldsig", "type", "xml", "inputData", signed));
        assertTrue(good.get("isValid").getAsBoolean(), good.toString());
        assertSignerFound(good, true);
        JsonObject bad = call(req("verifyxmldsig", "type", "xml", "inputData", tamper(signed)));
        // Verification of the altered value must fail.
        assertFalse(bad.get("isValid").getAsBoolean(), bad.toString());

        // referenceId: only the element with that Id is signed
        String lote = first(call(req("signxmldsig", "type", "xml", "outputDataType", "xml", "referenceId", "nota1",
                "listOfInputData", List.of("<lote><nota Id=\"nota1\"><v>10</v></nota><outro>x</outro></lote>"))),
                "listOfSignatures");
        // (?s) lets .* match across line breaks; the signature element, with or without a
        // namespace prefix, must come right after the closing </nota>.
        assertTrue(lote.matches("(?s).*</nota><(\\w+:)?Signature[ >].*"), "the signature follows the element: " + lote);
        // Changing text outside the referenced element keeps the signature valid.
        assertTrue(new XMLDsigChecker().check(lote.replace(">x<", ">y<")), lote);
        // Changing text inside the referenced element makes the signature invalid.
        assertFalse(new XMLDsigChecker().check(lote.replace("<v>10</v>", "<v>90</v>")), lote);

        // a file named with an upper-case extension is kept beside its signed copy
        Path file = Files.createTempDirectory("xmlds").resolve("nota.XML");
        // The input file is named nota.XML, with an upper-case extension.
        Files.writeString(file, XML);
        // With type file, the command reads the path and writes its output as a file.
        assertNoError(call(req("signxmldsig", "type", "file", "outputDataType", "file", "fileName", file.toString())));
        // The input file is left as it was.
        assertEquals(XML, Files.readString(file));
        // The output gets _assinado and a lower-case .xml, beside the input.
        assertTrue(new XMLDsigChecker().check(Files.readString(file.resolveSibling("nota_assinado.xml"))));
    }
}
