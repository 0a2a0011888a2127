/*
 * Tests how CAManager builds and checks certificate chains from end-entity certificates up to a
 * trusted root in a trust store that each test writes. Each test makes its own TestPki in a
 * temporary folder, with a root and optionally an intermediate and users, and registers the root
 * with trustRoot. Intermediates reach CAManager in three ways: passed in by the caller, added with
 * addCertificates, or brought along by loading a PKCS#12 keystore. The trust store location lives
 * in the shared ConfigurationRepo singleton, so it is saved before each test and put back after
 * it.
 */
package org.galdanor.signer.core.ca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.exception.CAManagerException;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.testutil.TestPki;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CAManagerTest {

    @TempDir
    Path dir;

    /**
     * Trust store path and password in force before the test, kept so that restore can reinstate
     * them.
     */
    String savedPath;
    char[] savedPassword;

    @BeforeEach
    void save() {
        // ConfigurationRepo is a process-wide singleton, and the tests below repoint its trust
        // store.
        savedPath = ConfigurationRepo.getInstance().getTrustedRootsPath();
        savedPassword = ConfigurationRepo.getInstance().getTrustedRootsPassword();
    }

    @AfterEach
    void restore() {
        // Points CAManager back at the saved trust store so that test classes run later do not see
        // this test's root.
        TestPki.useTrustStore(savedPath, savedPassword);
    }

    @Test
    void chainReachesTheTrustedRoot() {
        TestPki pki = new TestPki(dir.resolve("a"));
        TestPki.Ca ac = pki.intermediate("AC Intermediaria");
        TestPki.Credential user = pki.user("FULANO:12345678901").issuer(ac).build();
        // Registers this PKI's root as trusted, so chains through this PKI can end at a trusted
        // root.
        pki.trustRoot();

        // the intermediate is given by the caller
        List<X509Certificate> chain = CAManager.getInstance().getCertificateChain(user.getCertificate(),
                Arrays.asList(ac.getCertificate()));
        // The expected chain order is leaf, then intermediate, then root.
        assertEquals(Arrays.asList(user.getCertificate(), ac.getCertificate(), pki.getRootCertificate()), chain);
        CAManager.getInstance().validateChain(chain, null);
        // without the intermediate at hand the root is not reached; registered, it is
        assertThrows(CAManagerException.class, () -> CAManager.getInstance().getCertificateChain(user.getCertificate()));
        // Once the intermediate is registered, the one-argument overload finds it and returns the
        // same chain as when the caller passed it in.
        CAManager.getInstance().addCertificates(Arrays.asList(ac.getCertificate()));
        assertEquals(chain, CAManager.getInstance().getCertificateChain(user.getCertificate()));
        assertTrue(CAManager.getInstance().isTrustedRoot(pki.getRootCertificate()));
    }

    @Test
    void chainFromTheCertificatesOfALoadedKeyStore() {
        TestPki pki = new TestPki(dir.resolve("b"));
        TestPki.Ca ac = pki.intermediate("AC Intermediaria B");
        TestPki.Credential user = pki.user("FULANO B:12345678901").issuer(ac).build();
        pki.trustRoot();
        assertThrows(CAManagerException.class,
                () -> CAManager.getInstance().getCertificateChainArray(user.getCertificate()),
                "the intermediate is not at hand yet");

        Path p12 = pki.writePkcs12(user, "b.p12", TestPki.PASSWORD);
        // Only the loading matters here: the test expects loading the PKCS#12, whose chain holds
        // the intermediate, to make that intermediate available to CAManager.
        KeyStoreLoaderFactory.factoryKeyStoreLoader(p12.toFile()).getKeyStore(new String(TestPki.PASSWORD));

        Certificate[] chain = CAManager.getInstance().getCertificateChainArray(user.getCertificate());
        assertArrayEquals(new Certificate[] { user.getCertificate(), ac.getCertificate(), pki.getRootCertificate() },
                chain);
    }

    @Test
    void intermediatesInTheTrustStoreAreUsedButNotTrusted() {
        TestPki pki = new TestPki(dir.resolve("c"));
        TestPki.Ca ac = pki.intermediate("AC Intermediaria C");
        TestPki.Credential user = pki.user("FULANO C:12345678901").issuer(ac).build();
        // The intermediate is put in the trust store beside the root, yet only one trusted root is
        // counted, and the chain still passes through it to reach all three certificates.
        pki.trustRoot(ac.getCertificate());
        assertEquals(1, CAManager.getInstance().getTrustedRoots().size());
        assertEquals(3, CAManager.getInstance().getCertificateChain(user.getCertificate()).size());
    }

    @Test
    void chainThatDoesNotReachATrustedRootIsRejected() {
        TestPki trusted = new TestPki(dir.resolve("d"), "AC Raiz Confiavel");
        trusted.trustRoot();
        // A second, independent PKI whose root is never trusted.
        TestPki other = new TestPki(dir.resolve("e"), "AC Raiz Desconhecida");
        TestPki.Ca ac = other.intermediate("AC Estranha");
        TestPki.Credential user = other.user("INTRUSO:00000000191").issuer(ac).build();

        List<Certificate> all = Arrays.asList(ac.getCertificate(), other.getRootCertificate());
        CAManagerException e = assertThrows(CAManagerException.class,
                () -> CAManager.getInstance().getCertificateChain(user.getCertificate(), all));
        // The error message names the leaf, whose subject starts with INTRUSO.
        assertTrue(e.getMessage().contains("INTRUSO"), e.getMessage());
        assertThrows(CAManagerException.class, () -> CAManager.getInstance().getCertificateChain(user.getCertificate()));
        // the partial chain still goes as far as it can
        assertEquals(3, CAManager.getInstance().buildChain(user.getCertificate(), all).size());

        // a certificate claiming the trusted root's name but signed by another key
        TestPki impostor = new TestPki(dir.resolve("f"), "AC Raiz Confiavel");
        // The impostor root has the same name as the trusted one, so only a signature check
        // against the trusted root's key can reject this leaf.
        TestPki.Credential forged = impostor.user("FORJADO:00000000191").build();
        assertThrows(CAManagerException.class, () -> CAManager.getInstance().getCertificateChain(forged.getCertificate()));
    }

    @Test
    void noTrustStoreMeansNoTrustedRoot() {
        // Points the trust store at a file that is not there; the test expects this to give an
        // empty set of trusted roots rather than an error.
        TestPki.useTrustStore(dir.resolve("nao-existe.p12").toString(), TestPki.PASSWORD);
        TestPki pki = new TestPki(dir.resolve("g"));
        TestPki.Credential user = pki.user("FULANO G:12345678901").build();
        assertTrue(CAManager.getInstance().getTrustedRoots().isEmpty());
        assertThrows(CAManagerException.class, () -> CAManager.getInstance().getCertificateChain(user.getCertificate()));
    }

    @Test
    void expiredCertificateMakesTheChainInvalid() {
        TestPki pki = new TestPki(dir.resolve("h"));
        // Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000.
        long day = 24L * 3600 * 1000;
        // Valid from 30 days ago until 1 day ago, so it has already expired now.
        TestPki.Credential old = pki.user("VENCIDO:12345678901")
                .validity(new Date(System.currentTimeMillis() - 30 * day), new Date(System.currentTimeMillis() - day))
                .build();
        pki.trustRoot();
        // Chain building succeeds even though the leaf has expired, because dates are checked only
        // in validateChain.
        List<X509Certificate> chain = CAManager.getInstance().getCertificateChain(old.getCertificate());
        // A null date means the check is made against the current time, which is past the leaf's
        // end.
        assertThrows(CAManagerException.class, () -> CAManager.getInstance().validateChain(chain, null));
        // valid at a date inside its period
        CAManager.getInstance().validateChain(chain, new Date(System.currentTimeMillis() - 10 * day));
    }
}
