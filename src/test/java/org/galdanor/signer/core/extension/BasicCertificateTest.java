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
        assertEquals("AC Teste SSL", bc.getNameIssuer());
        assertEquals("fulano@example.com.br", bc.getEmail());
        assertEquals(c.getCertificate().getSerialNumber().toString(), bc.getSerialNumber());
        assertEquals(from, bc.getBeforeDate());
        assertEquals(to, bc.getAfterDate());
        assertEquals("A1", bc.getCertificateLevel());
        assertFalse(bc.isCACertificate());
        assertEquals(Arrays.asList("http://127.0.0.1:1/ac1.crl", "file:/tmp/ac2.crl"), bc.getCRLDistributionPoint());
        assertEquals(Arrays.asList("http://127.0.0.1:1/ac.p7b"), bc.getAuthorityInfoAccess());
        assertEquals("12345678000199", bc.getCnpjAR());
        assertEquals("AR Exemplo", bc.getNameAR());
        assertTrue(bc.getSubjectKeyIdentifier() != null);
        assertEquals(new BasicCertificate(ac.getCertificate()).getSubjectKeyIdentifier(), bc.getAuthorityKeyIdentifier());

        assertTrue(bc.hasCertificatePF());
        assertFalse(bc.hasCertificatePJ());
        assertFalse(bc.hasCertificateEquipment());
        assertFalse(bc.hasCertificateSE());
        assertNull(bc.getICPBRCertificatePJ());
        ICPBRCertificatePF pf = bc.getICPBRCertificatePF();
        assertEquals("12345678901", pf.getCPF());
        assertEquals("12345678901", bc.getCPF());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("01/02/1980"), pf.getBirthDate());
        assertEquals(pf.getBirthDate(), bc.getBirthDate());
        assertEquals("12312312312", pf.getNis());
        assertEquals("000000123456789", pf.getRg());
        assertEquals("SSPSP", pf.getIssuingAgencyRg());
        assertEquals("SP", pf.getUfIssuingAgencyRg());
        assertEquals("123456789012", pf.getElectoralDocument());
        assertEquals("123", pf.getZoneElectoralDocument());
        assertEquals("4567", pf.getSectionElectoralDocument());
        assertEquals("SAO PAULOSP", pf.getCityUFElectoralDocument());
        assertNull(pf.getCEI(), "a field of zeros is absent");

        ICPBRSubjectAlternativeNames san = new ICPBRSubjectAlternativeNames(c.getCertificate());
        assertTrue(san.isCertificatePF());
        assertEquals("12345678901", san.getICPBRCertificatePF().getCPF());
        assertEquals("fulano@example.com.br", san.getEmail());
    }

    @Test
    void companyCertificateFields() {
        TestPki.Credential c = pki.user("EMPRESA EXEMPLO LTDA:11222333000181")
                .pj("11222333000181", "BELTRANO RESPONSÁVEL", "20121970", "11122233344")
                .policy(TestPki.POLICY_A3).build();
        BasicCertificate bc = new BasicCertificate(c.getCertificate());
        assertEquals("A3", bc.getCertificateLevel());
        assertTrue(bc.hasCertificatePJ());
        assertFalse(bc.hasCertificatePF());
        assertFalse(bc.hasCertificateSE());
        assertNull(bc.getICPBRCertificatePF());
        ICPBRCertificatePJ pj = bc.getICPBRCertificatePJ();
        assertEquals("11222333000181", pj.getCNPJ());
        assertEquals("BELTRANO RESPONSÁVEL", pj.getResponsibleName());
        assertEquals(new java.text.SimpleDateFormat("ddMMyyyy").format(pj.getResponsibleBirthDate()), "20121970");
        assertEquals("11122233344", pj.getResponsibleCPF());
        assertEquals("11222333000181", bc.getCNPJ());
        assertEquals("11122233344", bc.getCPF());
        assertNull(bc.getEmail());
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
        assertEquals("EMPRESA EXEMPLO LTDA", b.getICPBRCertificateEquipment().getCorporateName());

        TestPki.Credential seal = pki.user("SELO EMPRESA EXEMPLO").otherName("2.16.76.1.3.3", "11222333000181").build();
        BasicCertificate s = new BasicCertificate(seal.getCertificate());
        assertTrue(s.hasCertificateSE());
        assertFalse(s.hasCertificatePJ());
        assertEquals("11222333000181", s.getICPBRCertificateSE().getCNPJ());

        BasicCertificate ca = new BasicCertificate(ac.getCertificate());
        assertTrue(ca.isCACertificate());
        assertEquals("AC Teste SSL", ca.getName());
        assertEquals("AC Raiz Teste v12", ca.getNameIssuer());
        assertNull(ca.getCertificateLevel());
        assertFalse(ca.hasCertificatePF() || ca.hasCertificatePJ() || ca.hasCertificateEquipment()
                || ca.hasCertificateSE());
        assertTrue(ca.getAuthorityInfoAccess().isEmpty());
    }

    @Test
    void readsDerAndPem() throws Exception {
        TestPki.Credential c = pki.user("FULANO PEM:12345678901").cpf("01021980", "12345678901").build();
        byte[] der = c.getCertificate().getEncoded();
        assertEquals("FULANO PEM:12345678901", new BasicCertificate(der).getName());
        String pem = "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END CERTIFICATE-----\n";
        assertEquals("12345678901", new BasicCertificate(pem.getBytes()).getICPBRCertificatePF().getCPF());
    }
}
