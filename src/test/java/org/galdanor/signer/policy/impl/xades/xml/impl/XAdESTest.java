/*
 * Exercises XAdES signing with XMLSigner and checking with XMLChecker on a small namespaced XML
 * document, with one fixture built in a temporary folder before all tests. setUp configures each
 * signer with the credential's chain and key, SHA256withRSA and a policy OID. Signed DOM documents
 * are written back to text before checking. The tests cover timestamped and archive policies,
 * changed content, detached content and hash signing, a revoked signer and a refused algorithm.
 * Each check gives a boolean, and XMLSignatureInformations from getSignaturesInfo gives the
 * details.
 */
package org.galdanor.signer.policy.impl.xades.xml.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.galdanor.signer.core.exception.CertificateValidatorCRLException;
import org.galdanor.signer.policy.impl.cades.CadesFixture;
import org.galdanor.signer.policy.impl.xades.XMLPoliciesOID;
import org.galdanor.signer.policy.impl.xades.XMLSignatureInformations;
import org.galdanor.signer.testutil.TestPki;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** XAdES signing and checking as the xml commands (signxml, signedpropertiesxml, unsignedpropertiesxml, verifyxml) do it. */
class XAdESTest {

    /**
     * The tampering tests replace the text "valor 10,00" after signing.
     */
    static final String DOC = "<nfe:doc xmlns:nfe=\"urn:teste\"><nfe:item Id=\"i1\">valor 10,00</nfe:item></nfe:doc>";

    @TempDir
    static Path dir;
    static CadesFixture fx;

    @BeforeAll
    static void setUp() throws Exception {
        fx = new CadesFixture(dir);
    }

    @AfterAll
    static void tearDown() {
        fx.close();
    }

    /**
     * Generic so it returns the concrete signer type, which lets callers chain a sign call without
     * a cast.
     */
    static <T extends XMLSignedAttributes> T setUp(T signer, TestPki.Credential who, XMLPoliciesOID policy) {
        signer.setCertificateChain(who.getChain());
        signer.setPrivateKey(who.getPrivateKey());
        signer.setSignatureAlgorithm("SHA256withRSA");
        signer.setPolicyId(policy.getOID());
        return signer;
    }

    /**
     * An identity transformer serializes the DOM, so the checker receives the same text a command
     * would write out.
     */
    static String xml(Document doc) throws Exception {
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Reads the first signature's details; the error list is printed only when the check returned
     * false.
     */
    static XMLSignatureInformations checkValid(XMLChecker checker, boolean result) {
        XMLSignatureInformations info = checker.getSignaturesInfo().get(0);
        assertTrue(result, () -> "erros: " + info.getValidatorErrors());
        assertTrue(info.getValidatorErrors().isEmpty() && !info.isInvalidSignature());
        return info;
    }

    @Test
    void signsRTWithSignatureTimeStamp() throws Exception {
        // Uses the byte-array overload of signEnveloped; the other tests use the String one.
        Document doc = setUp(new XMLSigner(), fx.user, XMLPoliciesOID.AD_RT_XADES_2_5)
                .signEnveloped(DOC.getBytes(StandardCharsets.UTF_8));
        XMLChecker checker = new XMLChecker();
        // The document is serialized and given to the checker as UTF-8 bytes.
        XMLSignatureInformations info = checkValid(checker, checker.check(xml(doc).getBytes(StandardCharsets.UTF_8)));
        assertNotNull(info.getTimeStampSigner());
        assertNotNull(info.getTimeStampSigner().getSerialNumber());
    }

    @Test
    void changedElementIsInvalid() throws Exception {
        String signed = xml(setUp(new XMLSigner(), fx.user, XMLPoliciesOID.AD_RB_XADES_2_5).signEnveloped(DOC));
        XMLChecker checker = new XMLChecker();
        // Changing the element text after signing must make check return false and mark the
        // signature invalid with errors.
        assertFalse(checker.check(signed.replace("valor 10,00", "valor 99,00")));
        XMLSignatureInformations info = checker.getSignaturesInfo().get(0);
        assertTrue(info.isInvalidSignature());
        assertFalse(info.getValidatorErrors().isEmpty());
    }

    @Test
    void signsRAWithReferencesValuesAndArchiveTimeStamp() throws Exception {
        String signed = xml(setUp(new XMLSigner(), fx.user2, XMLPoliciesOID.AD_RA_XADES_2_5).signEnveloped(DOC));
        // Each name must appear followed by a space or '>', which matches an opening tag with or
        // without attributes and not a longer name that only begins with it.
        for (String p : new String[] { "CompleteCertificateRefs", "CompleteRevocationRefs", "CertificateValues",
                "RevocationValues", "SigAndRefsTimeStamp", "ArchiveTimeStamp" }) {
            assertTrue(signed.contains(p + " ") || signed.contains(p + ">"), p);
        }
        XMLChecker checker = new XMLChecker();
        checkValid(checker, checker.check(signed));
        // the archive timestamp covers the properties before it
        assertFalse(checker.check(signed.replaceFirst("<xades:IssueTime>[^<]*<", "<xades:IssueTime>2001-01-01T00:00:00Z<")));
    }

    @Test
    void detachedContentAndHash() throws Exception {
        byte[] content = "conteúdo qualquer".getBytes(StandardCharsets.UTF_8);
        XMLSigner signer = setUp(new XMLSigner(), fx.user, XMLPoliciesOID.AD_RB_XADES_2_5);
        // The signature is made over the content bytes, which are given to the checker separately.
        byte[] sig = xml(signer.signDetachedEnveloped(content, "contentBase64")).getBytes(StandardCharsets.UTF_8);
        XMLChecker checker = new XMLChecker();
        checkValid(checker, checker.check(content, sig));
        // Different content against the same signature must fail.
        assertFalse(checker.check("outro conteúdo".getBytes(StandardCharsets.UTF_8), sig));

        // The SHA-256 digest of the content is signed in place of the content.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(content);
        byte[] hashSig = xml(signer.signDetachedEnveloped(hash)).getBytes(StandardCharsets.UTF_8);
        checkValid(checker, checker.checkHash(hash, hashSig));
        // Flipping the lowest bit of the first digest byte must fail; the array is changed in
        // place after the valid check has run.
        hash[0] ^= 1;
        assertFalse(checker.checkHash(hash, hashSig));
    }

    @Test
    void revokedSignerIsRefusedAndUnknownAlgorithmRejected() {
        // An intermediate issues the user, and its CRL is written listing the user's serial
        // number.
        TestPki.Ca ca = fx.pki.intermediate("AC Teste Revogacao", TestPki.fileUrl(dir.resolve("root.crl")));
        Path crl = dir.resolve("revoga.crl");
        TestPki.Credential revoked = fx.pki.user("REVOGADO:11122233344").issuer(ca).cpf("01021980", "11122233344")
                .crlUrl(TestPki.fileUrl(crl)).build();
        TestPki.writeCrl(ca, crl, revoked.getCertificate().getSerialNumber());
        XMLSigner signer = setUp(new XMLSigner(), revoked, XMLPoliciesOID.AD_RB_XADES_2_5);
        // The revocation is expected to be found at signing time, so signEnveloped throws before
        // any document is produced.
        assertThrows(CertificateValidatorCRLException.class, () -> signer.signEnveloped(DOC));
        // MD5withRSA is expected to be refused as soon as it is set, with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> signer.setSignatureAlgorithm("MD5withRSA"));
    }
}
