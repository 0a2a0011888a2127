/*
 * Tests certificate revocation checks made with CRLs: CRLValidator on its own,
 * CAManager.validateCertificate, which checks the chain and then the CRLs, and CRLRepository,
 * which stores CRLs by distribution point URL in a cache folder. Each test points
 * ConfigurationRepo at a fresh cache folder, switches CRL validation on and trusts a new PKI whose
 * intermediate has its own CRL URL. The online flag and the CRL source, cache folder or file: URL,
 * vary from test to test. All the repository settings changed here are saved before each test and
 * restored after it, because ConfigurationRepo is shared.
 */
package org.galdanor.signer.core.validator;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.exception.CertificateRevokedException;
import org.galdanor.signer.core.exception.CertificateValidatorCRLException;
import org.galdanor.signer.core.repository.CRLRepository;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.testutil.TestPki;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Revocation through CRLs in the CRL cache folder and at file: distribution points. The http
 * distribution points used here point at a closed loopback port, so a test passes only if the
 * CRL really comes from the cache folder.
 */
class CRLValidatorTest {

    /**
     * Port 9 on loopback is closed, so any download from these URLs fails and a CRL can only come
     * from the cache folder.
     */
    static final String DEAD_URL = "http://127.0.0.1:9/ac-teste.crl";
    static final String ROOT_CRL_URL = "http://127.0.0.1:9/raiz-teste.crl";

    @TempDir
    Path dir;

    /**
     * The shared singleton whose settings each test changes; the fields after it hold the values
     * to restore.
     */
    ConfigurationRepo repo = ConfigurationRepo.getInstance();
    String savedCrlPath;
    boolean savedOnline;
    boolean savedValidate;
    String savedRoots;
    char[] savedRootsPassword;

    TestPki pki;
    TestPki.Ca ac;
    Path cache;

    @BeforeEach
    void setUp() throws Exception {
        savedCrlPath = repo.getCrlPath();
        savedOnline = repo.isOnline();
        savedValidate = repo.isValidateLCR();
        savedRoots = repo.getTrustedRootsPath();
        savedRootsPassword = repo.getTrustedRootsPassword();

        cache = dir.resolve("cache");
        Files.createDirectories(cache);
        repo.setCrlPath(cache.toString());
        repo.setValidateLCR(true);
        pki = new TestPki(dir.resolve("pki"));
        // The intermediate itself carries a CRL distribution point, so checking a full chain also
        // needs a root CRL for that URL.
        ac = pki.intermediate("AC Teste LCR", ROOT_CRL_URL);
        // The intermediate goes into the trust store with the root; chains still end at the root,
        // as the size-3 results below show.
        pki.trustRoot(ac.getCertificate());
    }

    @AfterEach
    void tearDown() {
        repo.setCrlPath(savedCrlPath);
        repo.setOnline(savedOnline);
        repo.setValidateLCR(savedValidate);
        TestPki.useTrustStore(savedRoots, savedRootsPassword);
    }

    @Test
    void revokedCertificateIsRejectedThroughACrlInTheCacheFolder() {
        repo.setOnline(false);
        TestPki.Credential revoked = pki.user("REVOGADO:12345678901").issuer(ac).crlUrl(DEAD_URL).build();
        TestPki.Credential good = pki.user("VALIDO:10987654321").issuer(ac).crlUrl(DEAD_URL).build();
        // The repository files CRLs under the distribution point URL, so the validator finds this
        // one through the URL in the certificate.
        new CRLRepository().store(DEAD_URL, TestPki.makeCrl(ac, revoked.getCertificate().getSerialNumber()));
        // An empty root CRL covering the intermediate, needed for whole-chain validation below.
        new CRLRepository().store(ROOT_CRL_URL, TestPki.makeCrl(pki.getRoot()));

        CertificateRevokedException e = assertThrows(CertificateRevokedException.class,
                () -> new CRLValidator().validate(revoked.getCertificate()));
        // The message names the revoked certificate's subject.
        assertTrue(e.getMessage().contains("REVOGADO"), e.getMessage());
        assertInstanceOf(CertificateValidatorCRLException.class, e);
        assertDoesNotThrow(() -> new CRLValidator().validate(good.getCertificate()));

        // the whole validation: chain, then CRLs
        assertThrows(CertificateRevokedException.class,
                () -> CAManager.getInstance().validateCertificate(revoked.getCertificate(), null, null));
        // Chain of leaf, intermediate and root: 3 certificates, all found unrevoked.
        assertEquals(3, CAManager.getInstance().validateCertificate(good.getCertificate(), null, null).size());

        // with CRL validation off the revoked certificate passes
        repo.setValidateLCR(false);
        // With validation off, the CRL listing the certificate is not consulted.
        assertEquals(3, CAManager.getInstance().validateCertificate(revoked.getCertificate(), null, null).size());
    }

    @Test
    void aCrlDroppedInTheFolderIsFoundByItsIssuer() throws Exception {
        // Online is on, but the distribution point is the dead URL, so the revocation can only
        // come from the file in the folder.
        repo.setOnline(true);
        TestPki.Credential revoked = pki.user("REVOGADO DOIS:12345678901").issuer(ac).crlUrl(DEAD_URL).build();
        // The file name has no link to the URL; the test expects the CRL to be matched through its
        // issuer.
        TestPki.writeCrl(ac, cache.resolve("qualquer-nome.crl"), revoked.getCertificate().getSerialNumber());
        assertThrows(CertificateRevokedException.class, () -> new CRLValidator().validate(revoked.getCertificate()));
    }

    @Test
    void crlIsReadFromAFileDistributionPointAndKeptInTheCache() throws Exception {
        repo.setOnline(false);
        Path published = dir.resolve("publicada.crl");
        String url = TestPki.fileUrl(published);
        TestPki.Credential revoked = pki.user("REVOGADO TRES:12345678901").issuer(ac).crlUrl(url).build();
        TestPki.writeCrl(ac, published, revoked.getCertificate().getSerialNumber());

        assertThrows(CertificateRevokedException.class, () -> new CRLValidator().validate(revoked.getCertificate()));
        // The cache file name is derived from the URL by CRLRepository.fileNameFor.
        File kept = cache.resolve(CRLRepository.fileNameFor(url)).toFile();
        assertTrue(kept.isFile(), "the CRL is kept in the cache folder");
        assertTrue(new File(repo.getCrlIndex()).isFile(), "the index is written");

        // gone from its distribution point: the cached one is used
        Files.delete(published);
        assertThrows(CertificateRevokedException.class, () -> new CRLValidator().validate(revoked.getCertificate()));
    }

    @Test
    void onlineAnExpiredCachedCrlIsFetchedAgain() throws Exception {
        repo.setOnline(true);
        Path published = dir.resolve("nova.crl");
        String url = TestPki.fileUrl(published);
        TestPki.Credential user = pki.user("REVOGADO DEPOIS:12345678901").issuer(ac).crlUrl(url).build();
        long hour = 3600_000L;
        // an old CRL in the cache, past its nextUpdate, that does not list the certificate
        X509CRL old = TestPki.makeCrl(ac, new Date(System.currentTimeMillis() - 48 * hour),
                new Date(System.currentTimeMillis() - 24 * hour));
        new CRLRepository().store(url, old);
        // the published one lists it
        TestPki.writeCrl(ac, published, user.getCertificate().getSerialNumber());
        // Online, the expired cached CRL is not trusted as it is; the published one is fetched,
        // and it lists the certificate.
        assertThrows(CertificateRevokedException.class, () -> new CRLValidator().validate(user.getCertificate()));

        // offline, the cached one is used as it is
        repo.setOnline(false);
        // Puts the expired CRL back, since the online run above may have replaced the cached copy
        // with the fetched one.
        new CRLRepository().store(url, old);
        // Offline, the expired CRL is used anyway, and since it does not list the certificate,
        // validation passes.
        assertDoesNotThrow(() -> new CRLValidator().validate(user.getCertificate()));
    }

    @Test
    void noCrlAnywhereIsACrlError() {
        repo.setOnline(false);
        TestPki.Credential user = pki.user("SEM LCR:12345678901").issuer(ac).crlUrl(DEAD_URL).build();
        // No CRL in the cache and a dead URL give a CRL error that is not a revocation.
        CertificateValidatorCRLException e = assertThrows(CertificateValidatorCRLException.class,
                () -> new CRLValidator().validate(user.getCertificate()));
        assertFalse(e instanceof CertificateRevokedException);
    }

    @Test
    void aCrlNotSignedByTheIssuerIsNotUsed() {
        repo.setOnline(false);
        TestPki.Credential user = pki.user("FULANO:12345678901").issuer(ac).crlUrl(DEAD_URL).build();
        // a CRL with the issuer's name made with another key
        TestPki other = new TestPki(dir.resolve("outra"), "AC Raiz Teste");
        TestPki.Ca fake = other.intermediate("AC Teste LCR");
        new CRLRepository().store(DEAD_URL, TestPki.makeCrl(fake, user.getCertificate().getSerialNumber()));
        CertificateValidatorCRLException e = assertThrows(CertificateValidatorCRLException.class,
                () -> new CRLValidator().validate(user.getCertificate()));
        // The forged CRL lists the certificate, yet the outcome is a CRL error rather than a
        // revocation, so the forged CRL was not accepted.
        assertFalse(e instanceof CertificateRevokedException, e.toString());
    }

    @Test
    void repositoryListsTheCrlsOfEachDistributionPoint() {
        repo.setOnline(false);
        String second = "http://127.0.0.1:9/segunda.crl";
        // Each crlUrl call adds one distribution point, in the order given.
        TestPki.Credential user = pki.user("DUAS LCR:12345678901").issuer(ac).crlUrl(DEAD_URL).crlUrl(second).build();
        CRLRepository r = new CRLRepository();
        r.store(DEAD_URL, TestPki.makeCrl(ac));
        r.store(second, TestPki.makeCrl(ac));
        List<X509CRL> crls = r.getX509CRL(user.getCertificate());
        // One CRL is expected for each distribution point, and each must come from the
        // intermediate.
        assertEquals(2, crls.size());
        assertTrue(crls.stream().allMatch(c -> c.getIssuerX500Principal().equals(ac.getCertificate().getSubjectX500Principal())));
        // BasicCertificate returns the distribution point URLs in the same order as they were
        // added.
        assertEquals(Arrays.asList(DEAD_URL, second),
                new org.galdanor.signer.core.extension.BasicCertificate(user.getCertificate()).getCRLDistributionPoint());
    }
}
