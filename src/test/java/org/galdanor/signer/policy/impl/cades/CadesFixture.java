/*
 * Builds the shared CAdES test setup: a test PKI whose intermediate CA issues two users, CRLs for
 * the root and the CA written to the file: URLs named in their certificates, and CRL checking
 * turned on. It also starts a local timestamp service, trusts its root and points the timestamp
 * client at it in API mode. The constructor reads the trusted-roots path before building the PKI
 * so that close can restore it. close also stops the timestamp service and clears the API mode,
 * endpoint URLs and CRL path. signer returns a ready PKCS7Signer for either user.
 */
package org.galdanor.signer.policy.impl.cades;

import java.nio.file.Files;
import java.nio.file.Path;

import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.policy.impl.cades.factory.PKCS7Factory;
import org.galdanor.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.galdanor.signer.testutil.TestPki;
import org.galdanor.signer.timestamp.configuration.TimeStampConfig;
import org.galdanor.signer.timestamp.utils.TimeStampConfigUtil;

import stubs.tsa.TimeStampServiceStub;

/**
 * Test PKI (root, CA with CRLs at file: URLs, two users) trusted by CAManager, with CRL checks on,
 * and the timestamp service stand-in configured in API mode as ReadConfig does for -test-config.
 */
public final class CadesFixture implements AutoCloseable {

    public final TestPki pki;
    public final TestPki.Credential user;
    public final TestPki.Credential user2;
    public final TimeStampServiceStub tsa;
    /**
     * Trusted-roots path as it was before this fixture built its PKI; close hands it back to
     * TestPki.useTrustStore.
     */
    private final String savedTrustedRoots;

    public CadesFixture(Path dir) throws Exception {
        ConfigurationRepo repo = ConfigurationRepo.getInstance();
        savedTrustedRoots = repo.getTrustedRootsPath();
        // The cache directory is created first, so the CRL path set on the next line names an
        // existing directory.
        Files.createDirectories(dir.resolve("crl-cache"));
        repo.setCrlPath(dir.resolve("crl-cache").toString());
        repo.setValidateLCR(true);
        pki = new TestPki(dir.resolve("pki"));
        Path rootCrl = dir.resolve("root.crl");
        Path acCrl = dir.resolve("ac.crl");
        TestPki.Ca ac = pki.intermediate("AC Teste CAdES", TestPki.fileUrl(rootCrl));
        // Both users sit under the intermediate CA and give ac.crl as their CRL location, while
        // the CA gives root.crl. Checking a user therefore reads both files.
        user = pki.user("FULANO DE TAL:12345678901").issuer(ac).cpf("01021980", "12345678901")
                .crlUrl(TestPki.fileUrl(acCrl)).build();
        user2 = pki.user("BELTRANO DA SILVA:98765432100").issuer(ac).cpf("03041975", "98765432100")
                .crlUrl(TestPki.fileUrl(acCrl)).build();
        // Written only after every certificate is issued, at exactly the paths the certificate
        // URLs point to. With validateLCR on, verifications read these files.
        TestPki.writeCrl(pki.getRoot(), rootCrl);
        TestPki.writeCrl(ac, acCrl);
        tsa = new TimeStampServiceStub(0);
        // Trusting this service's root is what lets its tokens pass the authority trust check;
        // CadesCommandsTest relies on a second, untrusted service failing that check.
        pki.trustRoot(tsa.getRootCertificate());
        useTsa(tsa);
        TimeStampConfig.getInstance().setApiSERPRO(true);
    }

    /** Points the timestamp client at the given TSA. */
    public static void useTsa(TimeStampServiceStub tsa) {
        TimeStampConfigUtil.getInstance().setApiAuthUrl(tsa.getTokenUrl());
        TimeStampConfigUtil.getInstance().setApiEndpointUrl(tsa.getStampUrl());
        TimeStampConfig.getInstance().setClientCredentials(tsa.getCredentials());
    }

    /** A signer set up as the sign commands set it up. */
    public PKCS7Signer signer(TestPki.Credential who, Policies policy) {
        PKCS7Signer signer = PKCS7Factory.getInstance().factoryDefault();
        signer.setCertificates(who.getChain());
        signer.setPrivateKey(who.getPrivateKey());
        signer.setAlgorithm(SignerAlgorithmEnum.SHA512withRSA);
        signer.setSignaturePolicy(policy);
        return signer;
    }

    @Override
    public void close() {
        tsa.close();
        TimeStampConfig.getInstance().setApiSERPRO(false);
        TimeStampConfigUtil.getInstance().setApiEndpointUrl(null);
        TimeStampConfigUtil.getInstance().setApiAuthUrl(null);
        TestPki.useTrustStore(savedTrustedRoots, TestPki.PASSWORD);
        ConfigurationRepo.getInstance().setCrlPath(null);
    }
}
