/*
 * Exercises CAdES signing and checking end to end with one fixture, built in a temporary folder
 * before all tests and closed after them. Signatures come from fx.signer for a credential and a
 * policy and go to CAdESChecker. The results are judged through SignatureInformations: validity
 * flag, errors, warnings, chain length and timestamp data. Some tests rebuild the CMS structure
 * with Bouncy Castle ASN.1 classes to strip attributes. Two tests change shared state (the
 * timestamp service CadesFixture uses, the CRL setting of ConfigurationRepo) and put it back in
 * finally blocks, so later tests see the original setup.
 */
package org.galdanor.signer.policy.impl.cades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.DERSet;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESTimeStampSigner;
import org.galdanor.signer.testutil.TestPki;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.tsa.TimeStampServiceStub;

/** CAdES signing and checking as the sign, cosign, preparesign/packagesign and verify commands call it. */
class CAdESSignerCheckerTest {

    /**
     * The tests sign these UTF-8 bytes, and detached checks must pass the same bytes back for the
     * content digest to match.
     */
    static final byte[] CONTENT = "Contrato de teste\n".getBytes(StandardCharsets.UTF_8);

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

    /**
     * Fails unless exactly one signature was reported, then returns that one.
     */
    static SignatureInformations single(List<SignatureInformations> infos) {
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    /**
     * A signature counts as valid only with no invalid flag and an empty error list, a chain of
     * exactly three certificates, a sign date and ICP-Brasil certificate data; the lambda builds
     * the error text only on failure.
     */
    static void assertValid(SignatureInformations info) {
        assertTrue(!info.isInvalidSignature() && info.getValidatorErrors().isEmpty(),
                () -> "errors: " + info.getValidatorErrors());
        assertEquals(3, info.getChain().size());
        assertNotNull(info.getSignDate());
        assertNotNull(info.getIcpBrasilcertificate());
    }

    @Test
    void changedContentByteIsReportedInvalid() {
        byte[] signature = fx.signer(fx.user, Policies.AD_RB_CADES_2_4).doDetachedSign(CONTENT);
        byte[] changed = CONTENT.clone();
        // XOR with 1 flips the lowest bit of byte 3: 't' (0x74) becomes 'u' (0x75), so the checked
        // content reads "Conurato" while the signature still covers "Contrato".
        changed[3] ^= 1;
        SignatureInformations info = single(new CAdESChecker().checkDetachedSignature(changed, signature));
        assertTrue(info.isInvalidSignature());
        // The digest mismatch is expected as the first error reported.
        assertTrue(info.getValidatorErrors().getFirst().contains("resumo do conteúdo não confere"));
    }

    @Test
    void rtSignatureTimestampChecks() {
        // AD_RT adds a signature timestamp, so the checker must find and accept it.
        byte[] signature = fx.signer(fx.user, Policies.AD_RT_CADES_2_4).doDetachedSign(CONTENT);
        SignatureInformations info = single(new CAdESChecker().checkDetachedSignature(CONTENT, signature));
        assertValid(info);
        assertNotNull(info.getTimeStampSigner().getTimeStamp());
        // No warning mentioning "Carimbo" means the timestamp raised no complaint; the method
        // reference only builds the failure message.
        assertTrue(info.getValidatorWarnins().stream().noneMatch(w -> w.contains("Carimbo")), info.getValidatorWarnins()::toString);
        // Reading the timestamps straight from the signature bytes must give exactly one.
        assertEquals(1, new CAdESTimeStampSigner().checkTimeStampOnSignature(signature).size());
    }

    @Test
    void eachPolicyAddsTheAttributesItRequires() throws Exception {
        // Four policies are checked in turn, each signed attached and each expected to verify on
        // its own.
        for (Policies policy : new Policies[] { Policies.AD_RB_CADES_2_4, Policies.AD_RV_CADES_2_4,
                Policies.AD_RC_CADES_2_4, Policies.AD_RA_CADES_2_5 }) {
            byte[] signature = fx.signer(fx.user, policy).doAttachedSign(CONTENT);
            SignerInfo si = signerInfo(signature);
            // Compares sets of attribute type OIDs with the policy's required lists, so order and
            // duplicates are ignored; the policy name labels any failure.
            assertEquals(new HashSet<>(policy.getSignedAttributes()), types(si.getAuthenticatedAttributes()), policy.name());
            assertEquals(new HashSet<>(policy.getUnsignedAttributes()), types(si.getUnauthenticatedAttributes()), policy.name());
            assertValid(single(new CAdESChecker().checkAttachedSignature(signature)));
        }
    }

    @Test
    void missingAttributeOfThePolicyIsReported() throws Exception {
        // Signs with AD_RT and then removes what the policy requires outside the signed
        // attributes.
        byte[] signature = fx.signer(fx.user, Policies.AD_RT_CADES_2_4).doAttachedSign(CONTENT);
        SignedData sd = SignedData.getInstance(ContentInfo.getInstance(signature).getContent());
        SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
        // Same signer identifier, algorithms, signed attributes and signature value, but a null
        // unsigned-attribute set, so the signature value still verifies.
        SignerInfo stripped = new SignerInfo(si.getSID(), si.getDigestAlgorithm(), si.getAuthenticatedAttributes(),
                si.getDigestEncryptionAlgorithm(), si.getEncryptedDigest(), (ASN1Set) null);
        // The rebuilt SignedData keeps digest algorithms, content and certificates, passes no CRLs
        // and holds only the stripped signer info.
        byte[] without = new ContentInfo(ContentInfo.signedData, new SignedData(sd.getDigestAlgorithms(),
                sd.getEncapContentInfo(), sd.getCertificates(), null, new DERSet(stripped))).getEncoded();
        SignatureInformations info = single(new CAdESChecker().checkAttachedSignature(without));
        // The content and signature still match, so the error expected is the one naming the
        // attribute missing under AD_RT_CADES_2_4.
        assertTrue(info.getValidatorErrors().stream().anyMatch(e -> e.contains("obrigatório na política AD_RT_CADES_2_4")));
    }

    @Test
    void anUntrustedTsaDateDoesNotValidateAnExpiredCertificate() throws Exception {
        // The certificate expires about 4 seconds after this point.
        long expires = System.currentTimeMillis() + 4_000L;
        // Validity starts one day (86,400,000 ms) back; the CRL is the root's, read from its file
        // URL.
        TestPki.Credential shortLived = fx.pki.user("CURTO PRAZO:11122233344").cpf("01021980", "11122233344")
                .validity(new Date(System.currentTimeMillis() - 86_400_000L), new Date(expires))
                .crlUrl(TestPki.fileUrl(dir.resolve("root.crl"))).build();
        byte[] signature;
        // A separate timestamp service is installed only for this signing; the finally block
        // restores the fixture's own one even if signing throws, so later tests keep using it.
        try (TimeStampServiceStub untrusted = new TimeStampServiceStub(0)) {
            CadesFixture.useTsa(untrusted);
            signature = fx.signer(shortLived, Policies.AD_RT_CADES_2_4).doDetachedSign(CONTENT);
        } finally {
            CadesFixture.useTsa(fx.tsa);
        }
        // Sleeps until one second past expiry; Math.max keeps the wait at zero if signing took
        // longer. Example: with 2,500 ms left it sleeps 3,500 ms.
        Thread.sleep(Math.max(0, expires - System.currentTimeMillis() + 1_000L));
        SignatureInformations info = single(new CAdESChecker().checkDetachedSignature(CONTENT, signature));
        // The timestamp is expected to draw a warning containing "não confiável", and its date
        // must not make the expired certificate pass, so errors remain.
        assertTrue(info.getValidatorWarnins().stream().anyMatch(w -> w.contains("não confiável")));
        assertFalse(info.getValidatorErrors().isEmpty());
        assertNotNull(info.getTimeStampSigner());
    }

    @Test
    void rvWithoutTheCrlOfAChainCertificateIsRefused() {
        // An intermediate whose own revocation list is the root's.
        TestPki.Ca ca = fx.pki.intermediate("AC Sem LCR", TestPki.fileUrl(dir.resolve("root.crl")));
        // The user's CRL URL points at ausente.crl, which the tests never write.
        TestPki.Credential noCrl = fx.pki.user("SEM LCR:11122233344").issuer(ca).cpf("01021980", "11122233344")
                .crlUrl(TestPki.fileUrl(dir.resolve("ausente.crl"))).build();
        ConfigurationRepo.getInstance().setValidateLCR(false); // else the chain check refuses it first
        // ConfigurationRepo is a shared singleton, so the setting is restored in finally for the
        // other tests.
        try {
            // Signing itself is expected to throw under AD_RV when a chain certificate's CRL
            // cannot be read.
            assertThrows(SignerException.class, () -> fx.signer(noCrl, Policies.AD_RV_CADES_2_4).doAttachedSign(CONTENT));
        } finally {
            ConfigurationRepo.getInstance().setValidateLCR(true);
        }
    }

    /**
     * Parses the bytes as a ContentInfo holding SignedData and returns the first signer info;
     * later signers are ignored.
     */
    static SignerInfo signerInfo(byte[] signature) {
        SignedData sd = SignedData.getInstance(ContentInfo.getInstance(signature).getContent());
        return SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
    }

    static Set<Object> types(ASN1Set attrs) {
        Set<Object> set = new HashSet<>();
        // A null set, meaning no attributes of that kind, gives an empty set.
        for (int i = 0; attrs != null && i < attrs.size(); i++) {
            set.add(Attribute.getInstance(attrs.getObjectAt(i)).getAttrType());
        }
        return set;
    }
}
