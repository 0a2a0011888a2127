package org.galdanor.signer.xmldsig.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Path;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.galdanor.signer.policy.impl.cades.CadesFixture;
import org.galdanor.signer.xmldsig.Checker;
import org.galdanor.signer.xmldsig.Signer;
import org.galdanor.signer.xmldsig.XMLSignatureInformations;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** Plain enveloped XML-DSig as signxmldsig and verifyxmldsig do it. */
class XMLDsigTest {

    @TempDir
    Path dir;

    @Test
    void signsAndChecksEnvelopedSignature() throws Exception {
        try (CadesFixture fx = new CadesFixture(dir)) {
            Signer signer = new XMLDsigSigner();
            signer.setCertificateChain(fx.user.getChain());
            signer.setPrivateKey(fx.user.getPrivateKey());
            signer.setReferenceId("nota1");
            signer.setSignatureAlgorithm("SHA256withRSA");
            Document doc = signer.signEnveloped("<lote><nota Id=\"nota1\"><v>10</v></nota><outro>x</outro></lote>");
            assertEquals("Signature", doc.getDocumentElement().getChildNodes().item(1).getLocalName());
            StringWriter w = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
            String signed = w.toString();

            Checker checker = new XMLDsigChecker();
            assertTrue(checker.check(signed), () -> checker.getSignaturesInfo().get(0).getValidatorErrors().toString());
            XMLSignatureInformations info = checker.getSignaturesInfo().get(0);
            assertEquals(fx.pki.getRootCertificate(), info.getChain().getLast());
            assertEquals("12345678901", info.getIcpBrasilcertificate().getICPBRCertificatePF().getCPF());

            // outside the signed element: still valid; inside: invalid
            assertTrue(checker.check(signed.replace(">x<", ">y<")));
            assertFalse(checker.check(signed.replace("<v>10</v>", "<v>90</v>")));
            assertTrue(checker.getSignaturesInfo().get(0).isInvalidSignature());
            assertFalse(checker.check("<lote/>".getBytes()));
            assertTrue(checker.getSignaturesInfo().isEmpty());
        }
    }
}
