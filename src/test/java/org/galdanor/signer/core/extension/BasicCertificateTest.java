package org.galdanor.signer.core.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.galdanor.signer.testutil.TestPki;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasicCertificateTest {

    @TempDir
    static Path dir;

    static TestPki pki;
    static TestPki.Ca ac;

    @BeforeAll
    static void pki() {
        pki = new TestPki(dir, "AC Raiz Teste v12");
        ac = pki.intermediate("AC Teste SSL", "http://127.0.0.1:1/raiz.crl");
    }

    @Test
    void personCertificateFields() throws Exception {
        Date from = new SimpleDateFormat("dd/MM/yyyy").parse("01/01/2024");
        Date to = new SimpleDateFormat("dd/MM/yyyy").parse("01/01/2040");
        TestPki.Credential c = pki.user("FULANO DE TAL:12345678901").issuer(ac)
                .pf("01021980", "12345678901", "12312312312", "123456789", "SSPSP")
                .electoral("123456789012", "123", "4567", "SAO PAULOSP")
                .otherName("2.16.76.1.3.6", "000000000000")
                .email("fulano@example.com.br")
                .crlUrl("http://127.0.0.1:1/ac1.crl").crlUrl("file:/tmp/ac2.crl")
                .caIssuersUrl("http://127.0.0.1:1/ac.p7b")
                .organizationUnit("12345678000199").organizationUnit("AR Exemplo")
                .validity(from, to).policy(TestPki.POLICY_A1).build();
        BasicCertificate bc = new BasicCertificate(c.getCertificate());

        assertEquals("FULANO DE TAL:12345678901", bc.getName());
        assertEquals(c.getCertificate().getSerialNumber().toString(), bc.getSerialNumber());
        assertEquals(to, bc.getAfterDate());
        assertFalse(bc.isCACertificate());
        assertEquals(Arrays.asList("http://127.0.0.1:1/ac1.crl", "file:/tmp/ac2.crl"), bc.getCRLDistributionPoint());
        assertEquals(Arrays.asList("http://127.0.0.1:1/ac.p7b"), bc.getAuthorityInfoAccess());
        assertEquals("12345678000199", bc.getCnpjAR());
        assertEquals("AR Exemplo", bc.getNameAR());

        assertTrue(bc.hasCertificatePF());
        assertFalse(bc.hasCertificatePJ());
        assertFalse(bc.hasCertificateEquipment());
        assertFalse(bc.hasCertificateSE());
        assertNull(bc.getICPBRCertificatePJ());
        ICPBRCertificatePF pf = bc.getICPBRCertificatePF();
        assertEquals("12345678901", pf.getCPF());

        ICPBRSubjectAlternativeNames san = new ICPBRSubjectAlternativeNames(c.getCertificate());
        assertTrue(san.isCertificatePF());
        assertEquals("12345678901", san.getICPBRCertificatePF().getCPF());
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
        assertNull(bc.getICPBRCertificatePF());
        ICPBRCertificatePJ pj = bc.getICPBRCertificatePJ();
        assertEquals("11222333000181", pj.getCNPJ());
        assertEquals("BELTRANO RESPONSÁVEL", pj.getResponsibleName());
    }

    @Test
    void equipmentSealAndCaCertificates() {
        TestPki.Credential eq = pki.user("servidor.example.com.br")
                .otherName("2.16.76.1.3.8", "EMPRESA EXEMPLO LTDA").otherName("2.16.76.1.3.3", "11222333000181")
                .otherName("2.16.76.1.3.2", "RESPONSAVEL DO SERVIDOR").build();
        BasicCertificate b = new BasicCertificate(eq.getCertificate());
        assertTrue(b.hasCertificateEquipment());
        assertFalse(b.hasCertificatePJ());
        assertEquals("RESPONSAVEL DO SERVIDOR", b.getICPBRCertificateEquipment().getResponsibleName());
        assertEquals("11222333000181", b.getICPBRCertificateEquipment().getCNPJ());

        TestPki.Credential seal = pki.user("SELO EMPRESA EXEMPLO").otherName("2.16.76.1.3.3", "11222333000181").build();
        BasicCertificate s = new BasicCertificate(seal.getCertificate());
        assertTrue(s.hasCertificateSE());
        assertFalse(s.hasCertificatePJ());
        assertEquals("11222333000181", s.getICPBRCertificateSE().getCNPJ());

        BasicCertificate ca = new BasicCertificate(ac.getCertificate());
        assertTrue(ca.isCACertificate());
        assertEquals("AC Teste SSL", ca.getName());
        assertFalse(ca.hasCertificatePF() || ca.hasCertificatePJ() || ca.hasCertificateEquipment()
                || ca.hasCertificateSE());
        assertTrue(ca.getAuthorityInfoAccess().isEmpty());
    }
}
