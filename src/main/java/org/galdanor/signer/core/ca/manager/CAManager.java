package org.galdanor.signer.core.ca.manager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galdanor.signer.core.exception.CAManagerException;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.galdanor.signer.core.validator.CRLValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and validates certificate chains.
 * <p>
 * The trusted roots are the self-signed certificates of the key store named by
 * {@link ConfigurationRepo#getTrustedRootsPath()} (read again when that path changes); its
 * other certificates are kept as intermediates. The certificates at hand are those
 * given to a call, those registered with {@link #addCertificates(Collection)} (the key store
 * loaders register the chains of the stores they load), and, as a last resort, those fetched from
 * the CA issuer URLs of the certificates' authority information access ({@code http:},
 * {@code https:}, {@code file:}).
 */
public class CAManager {

    /**
     * Static so every instance shares one logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(CAManager.class);
    private static final MessagesBundle messages = new MessagesBundle();

    /**
     * Created lazily by getInstance and kept for the life of the class loader.
     */
    private static CAManager instance;

    /** Certificates registered as at hand (not trusted), by subject. */
    private final Map<String, X509Certificate> known = new LinkedHashMap<>();
    /** Certificates fetched from CA issuer URLs, by URL. */
    private final Map<String, List<X509Certificate>> fetched = new HashMap<>();

    /**
     * Starts null, so a configured path of null matches at once: roots and intermediates stay
     * empty and nothing is read.
     */
    private String loadedPath;
    /**
     * Replaced whole on reload, never changed in place, so a list handed out earlier keeps its
     * contents.
     */
    private List<X509Certificate> roots = Collections.emptyList();
    private List<X509Certificate> storeIntermediates = Collections.emptyList();

    /**
     * Protected so subclasses can be made; getInstance is the shared access point.
     */
    protected CAManager() {
    }

    /**
     * Synchronized so two threads never create two instances.
     */
    public static synchronized CAManager getInstance() {
        if (instance == null) {
            instance = new CAManager();
        }
        return instance;
    }

    // ------------------------------------------------------------------ trusted roots

    /** The trusted roots (self-signed certificates of the trusted roots key store). */
    public synchronized List<X509Certificate> getTrustedRoots() {
        // Checked on every call, so a new path in the configuration takes effect on the next call.
        reloadIfChanged();
        return Collections.unmodifiableList(roots);
    }

    /** Whether the certificate is one of the trusted roots. */
    public boolean isTrustedRoot(X509Certificate certificate) {
        // Uses X509Certificate.equals, which compares encoded forms, not just names.
        return getTrustedRoots().contains(certificate);
    }

    /** Registers certificates at hand (e.g. the chain of a loaded key store); none is trusted. */
    public synchronized void addCertificates(Collection<? extends Certificate> certificates) {
        if (certificates == null) {
            return;
        }
        for (Certificate c : certificates) {
            if (c instanceof X509Certificate) {
                X509Certificate x = (X509Certificate) c;
                // Keyed by subject and serial, so the first certificate registered for a key wins
                // and later duplicates are ignored; non-X.509 certificates are skipped.
                known.putIfAbsent(key(x), x);
            }
        }
    }

    /** Registers every certificate of a key store as at hand. */
    public void addCertificates(KeyStore keyStore) {
        if (keyStore == null) {
            return;
        }
        List<Certificate> all = new ArrayList<>();
        try {
            for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = e.nextElement();
                // Key entries have a chain; trusted certificate entries have none, so their single
                // certificate is taken instead.
                Certificate[] chain = keyStore.getCertificateChain(alias);
                if (chain != null) {
                    all.addAll(Arrays.asList(chain));
                } else if (keyStore.getCertificate(alias) != null) {
                    all.add(keyStore.getCertificate(alias));
                }
            }
        } catch (Exception e) {
            // Only logged; certificates read before the failure are still registered below.
            logger.debug("certificates of the key store not read: {}", e.toString());
        }
        // Delegates to the synchronized overload, which does the locking.
        addCertificates(all);
    }

    // ------------------------------------------------------------------ chains

    /**
     * The chain of the certificate, from it up to a trusted root, built from the certificates
     * at hand.
     *
     * @throws CAManagerException when no trusted root is reached
     */
    public List<X509Certificate> getCertificateChain(X509Certificate certificate) {
        return getCertificateChain(certificate, null);
    }

    /**
     * The chain of the certificate, from it up to a trusted root, built from the given
     * certificates and those at hand.
     *
     * @throws CAManagerException when no trusted root is reached
     */
    public List<X509Certificate> getCertificateChain(X509Certificate certificate,
            Collection<? extends Certificate> available) {
        // Never throws for lack of a root; that check follows here.
        List<X509Certificate> chain = buildChain(certificate, available);
        X509Certificate last = chain.get(chain.size() - 1);
        // A self-signed but untrusted end of chain also fails here.
        if (!getTrustedRoots().contains(last)) {
            throw new CAManagerException(
                    messages.getString("error.chain.not.found", new BasicCertificate(certificate).getName()));
        }
        return chain;
    }

    /** {@link #getCertificateChain(X509Certificate)} as an array. */
    public Certificate[] getCertificateChainArray(X509Certificate certificate) {
        return getCertificateChain(certificate).toArray(new Certificate[0]);
    }

    /**
     * The chain as far as it can be built: from the certificate up through each issuer found, to
     * a trusted root when one is reached. Never fails; the last element is the last issuer found.
     */
    public synchronized List<X509Certificate> buildChain(X509Certificate certificate,
            Collection<? extends Certificate> available) {
        if (certificate == null) {
            throw new IllegalArgumentException("certificate is null");
        }
        // Must run before roots and storeIntermediates are read below.
        reloadIfChanged();
        // Order matters: findIssuer takes the first match, so certificates given to the call win
        // over store intermediates, and those over registered ones.
        List<X509Certificate> pool = new ArrayList<>();
        if (available != null) {
            for (Certificate c : available) {
                if (c instanceof X509Certificate) {
                    pool.add((X509Certificate) c);
                }
            }
        }
        pool.addAll(storeIntermediates);
        pool.addAll(known.values());

        List<X509Certificate> chain = new ArrayList<>();
        chain.add(certificate);
        X509Certificate current = certificate;
        // Caps the chain at 20 certificates even when no root is reached.
        while (chain.size() < 20) {
            // Any self-signed certificate ends the chain, trusted or not.
            if (roots.contains(current) || isSelfSigned(current)) {
                break;
            }
            // Roots are searched first, so a trusted root wins over any other candidate with the
            // same subject and a verifying key.
            X509Certificate issuer = findIssuer(current, roots);
            if (issuer == null) {
                issuer = findIssuer(current, pool);
            }
            if (issuer == null) {
                // The network is used only when nothing local matches; results are cached per URL.
                issuer = findIssuer(current, fetchCAIssuers(current));
            }
            // A repeated issuer would loop, so the chain stops there.
            if (issuer == null || chain.contains(issuer)) {
                break;
            }
            chain.add(issuer);
            current = issuer;
        }
        return chain;
    }

    /**
     * Builds the chain up to a trusted root and validates it at the given date (signatures,
     * validity periods, CA constraints), then the CRLs of its certificates when CRL validation is
     * on ({@link ConfigurationRepo#isValidateLCR()}).
     *
     * @param at the date of validation ({@code null}: now)
     * @return the chain, from the certificate to the root
     * @throws CAManagerException                                             when no trusted
     *                                                                        root is reached or
     *                                                                        the chain is not
     *                                                                        valid
     * @throws org.galdanor.signer.core.exception.CertificateValidatorCRLException when a CRL
     *                                                                        check fails (the
     *                                                                        certificate is
     *                                                                        revoked, or no CRL)
     */
    public List<X509Certificate> validateCertificate(X509Certificate certificate,
            Collection<? extends Certificate> available, Date at) {
        List<X509Certificate> chain = getCertificateChain(certificate, available);
        // Runs before any CRL is checked, so an invalid chain fails without CRL access.
        validateChain(chain, at);
        if (ConfigurationRepo.getInstance().isValidateLCR()) {
            CRLValidator crl = new CRLValidator();
            // Each certificate is checked against its issuer, the next element; the root, last,
            // has no issuer in the chain. A chain of 3 makes 2 checks.
            for (int i = 0; i < chain.size() - 1; i++) {
                crl.validate(chain.get(i), chain.get(i + 1));
            }
        }
        return chain;
    }

    /**
     * Validates a chain (certificate first, root last) at the given date with the PKIX rules
     * (signatures, validity periods, CA constraints), without revocation checks.
     *
     * @throws CAManagerException when it is not valid
     */
    public void validateChain(List<X509Certificate> chain, Date at) {
        if (chain == null || chain.isEmpty()) {
            throw new CAManagerException(messages.getString("error.chain.invalid", "?", "cadeia vazia"));
        }
        X509Certificate root = chain.get(chain.size() - 1);
        String name = new BasicCertificate(chain.get(0)).getName();
        try {
            // A lone certificate must be its own root: only its dates and self-signature are
            // checked.
            if (chain.size() == 1) {
                root.checkValidity(at == null ? new Date() : at);
                root.verify(root.getPublicKey());
                return;
            }
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The root is left out of the path because PKIX takes it as the trust anchor.
            CertPath path = cf.generateCertPath(chain.subList(0, chain.size() - 1));
            // Only this root is accepted as anchor, with no name constraints.
            PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(root, null)));
            // Revocation is left to the CRL checks of validateCertificate.
            params.setRevocationEnabled(false);
            // Without a date PKIX validates at the current time.
            if (at != null) {
                params.setDate(at);
            }
            CertPathValidator.getInstance("PKIX").validate(path, params);
        } catch (CertPathValidatorException e) {
            // The message names the end certificate, not the one that failed.
            throw new CAManagerException(messages.getString("error.chain.invalid", name, e.getMessage()), e);
        } catch (java.security.GeneralSecurityException e) {
            throw new CAManagerException(messages.getString("error.chain.invalid", name, e.getMessage()), e);
        }
    }

    // ------------------------------------------------------------------ checks used by signers

    /** Whether the certificate is self-signed (a root). */
    public boolean isRootCA(X509Certificate certificate) {
        // True for any self-signed certificate, trusted or not.
        return isSelfSigned(certificate);
    }

    /** Whether {@code ca} issued {@code certificate} (names match and its key verifies the signature). */
    private static boolean isCAofCertificate(X509Certificate ca, X509Certificate certificate) {
        // Names are compared first, so the costly signature check runs only for matching subjects.
        if (!ca.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            certificate.verify(ca.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The issuer of the certificate among the trusted roots and the certificates at hand, or {@code null}. */
    public synchronized X509Certificate getIssuer(X509Certificate certificate) {
        // May fetch CA issuer URLs over the network through buildChain.
        List<X509Certificate> chain = buildChain(certificate, null);
        return chain.size() > 1 ? chain.get(1) : null;
    }

    // ------------------------------------------------------------------ internals

    private static String key(X509Certificate c) {
        // Subject in RFC 2253 form plus decimal serial, e.g. "CN=X,O=Y#42".
        return c.getSubjectX500Principal().getName() + "#" + c.getSerialNumber();
    }

    private static boolean isSelfSigned(X509Certificate c) {
        return isCAofCertificate(c, c);
    }

    private X509Certificate findIssuer(X509Certificate certificate, Collection<X509Certificate> candidates) {
        for (X509Certificate c : candidates) {
            // The certificate itself is never taken as its own issuer.
            if (!c.equals(certificate) && isCAofCertificate(c, certificate)) {
                return c;
            }
        }
        return null;
    }

    private List<X509Certificate> fetchCAIssuers(X509Certificate certificate) {
        List<X509Certificate> out = new ArrayList<>();
        for (String url : new BasicCertificate(certificate).getCAIssuersURLs()) {
            List<X509Certificate> got = fetched.get(url);
            // Failures are cached too, as an empty list, so a URL is tried at most once per
            // instance.
            if (got == null) {
                got = new ArrayList<>();
                try {
                    URLConnection conn = new URL(url).openConnection();
                    // The CRL timeout in milliseconds is reused; for URLConnection zero means no
                    // timeout.
                    int timeout = ConfigurationRepo.getInstance().getCrlTimeOut();
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    byte[] data;
                    try (InputStream in = conn.getInputStream()) {
                        data = in.readAllBytes();
                    }
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    // generateCertificates reads a single certificate, several, or a PKCS#7
                    // bundle.
                    for (Certificate c : cf.generateCertificates(new ByteArrayInputStream(data))) {
                        got.add((X509Certificate) c);
                    }
                } catch (Exception e) {
                    // Certificates parsed before the failure stay in the cached list.
                    logger.debug("CA issuer {} not fetched: {}", url, e.toString());
                }
                fetched.put(url, got);
            }
            out.addAll(got);
        }
        return out;
    }

    private void reloadIfChanged() {
        String path = ConfigurationRepo.getInstance().getTrustedRootsPath();
        // The same path is never read again, so changes to the file at that path are not seen.
        if (java.util.Objects.equals(path, loadedPath)) {
            return;
        }
        // Set before reading, so a failed load is not retried until the path changes, and the
        // roots are then empty.
        loadedPath = path;
        List<X509Certificate> newRoots = new ArrayList<>();
        List<X509Certificate> newIntermediates = new ArrayList<>();
        if (path != null) {
            try {
                for (X509Certificate c : readKeyStore(new File(path),
                        ConfigurationRepo.getInstance().getTrustedRootsPassword())) {
                    // Self-signed certificates become roots; all others are kept as intermediates.
                    if (isSelfSigned(c)) {
                        newRoots.add(c);
                    } else {
                        newIntermediates.add(c);
                    }
                }
                logger.info("Trusted roots read from {}: {} root(s), {} other certificate(s)", path, newRoots.size(),
                        newIntermediates.size());
            } catch (Exception e) {
                logger.error(messages.getString("error.trusted.roots.load", path, e.getMessage()));
            }
        }
        roots = newRoots;
        storeIntermediates = newIntermediates;
    }

    private static Set<X509Certificate> readKeyStore(File file, char[] password) throws Exception {
        Exception first = null;
        // Types are tried in order and the first that loads wins; the last tries PKCS12 without a
        // password.
        for (String type : new String[] { "PKCS12", "JKS", "PKCS12-nopass" }) {
            if (type.endsWith("-nopass")) {
                type = "PKCS12";
                password = null;
            }
            try (InputStream in = new FileInputStream(file)) {
                KeyStore ks = KeyStore.getInstance(type);
                ks.load(in, password);
                Set<X509Certificate> out = new LinkedHashSet<>();
                for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                    Certificate c = ks.getCertificate(e.nextElement());
                    if (c instanceof X509Certificate) {
                        out.add((X509Certificate) c);
                    }
                }
                return out;
            } catch (Exception e) {
                if (first == null) {
                    first = e;
                }
            }
        }
        throw first;
    }
}
