/*
 * Checks that BasicCertificate recognises a company (PJ) certificate made by TestPki: it reports
 * the PJ kind and not the PF or SE kinds. It also reads the CNPJ and the responsible person's name
 * back from the certificate.
 */
package org.galdanor.signer.core.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.galdanor.signer.testutil.TestPki;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasicCertificateTest {

    @TempDir
    static Path dir;

    static TestPki pki;

    /**
     * Runs once with a static temporary folder, so every test in the class shares one PKI.
     */
    @BeforeAll
    static void pki() {
        pki = new TestPki(dir, "AC Raiz Teste v12");
    }

    @Test
    void companyCertificateFields() {
        TestPki.Credential c = pki.user("EMPRESA EXEMPLO LTDA:11222333000181")
                .pj("11222333000181", "BELTRANO RESPONSÁVEL", "20121970", "11122233344")
                .policy(TestPki.POLICY_A3).build();
        BasicCertificate bc = new BasicCertificate(c.getCertificate());
        assertTrue(bc.hasCertificatePJ());
        assertFalse(bc.hasCertificatePF());
        assertFalse(bc.hasCertificateSE());
        // For a PJ certificate, the PF accessor returns null rather than an empty object.
        assertNull(bc.getICPBRCertificatePF());
        ICPBRCertificatePJ pj = bc.getICPBRCertificatePJ();
        assertEquals("11222333000181", pj.getCNPJ());
        assertEquals("BELTRANO RESPONSÁVEL", pj.getResponsibleName());
    }
}
