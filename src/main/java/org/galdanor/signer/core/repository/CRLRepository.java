package org.galdanor.signer.core.repository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.galdanor.signer.core.exception.CertificateValidatorCRLException;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the CRLs of a certificate from its CRL distribution points and keeps them in the CRL cache
 * folder ({@link ConfigurationRepo#getCrlPath()}), with an index ({@link ConfigurationRepo#getCrlIndex()})
 * from URL to file.
 * <p>
 * A CRL in the cache folder is used without the network: offline
 * ({@link ConfigurationRepo#isOnline()} false) whatever its dates, online while its nextUpdate is
 * not past. A CRL is looked up in the folder by its URL in the index, else by its issuer among
 * the folder's {@code *.crl} files (so a CRL dropped in the folder by hand is found too).
 * URLs may be {@code http:}, {@code https:} or {@code file:}.
 */
public class CRLRepository {

    private static final Logger logger = LoggerFactory.getLogger(CRLRepository.class);
    private static final MessagesBundle messages = new MessagesBundle();

    private final ConfigurationRepo config;

    public CRLRepository() {
        this(ConfigurationRepo.getInstance());
    }

    public CRLRepository(ConfigurationRepo config) {
        this.config = config;
    }

    /**
     * The CRLs of the certificate, one for each distribution point that gave one.
     *
     * @throws CertificateValidatorCRLException when the certificate names no distribution point
     *                                          or none gave a CRL
     */
    public List<X509CRL> getX509CRL(X509Certificate certificate) {
        BasicCertificate bc = new BasicCertificate(certificate);
        List<String> urls = bc.getCRLDistributionPoint();
        List<X509CRL> out = new ArrayList<>();
        // With no distribution point, fall back to a CRL of the same issuer in the folder, online
        // or not, whatever its dates.
        if (urls.isEmpty()) {
            X509CRL cached = findByIssuer(certificate);
            if (cached != null) {
                out.add(cached);
                return out;
            }
            throw new CertificateValidatorCRLException(
                    messages.getString("error.crl.no.distribution.point", bc.getName()));
        }
        List<String> errors = new ArrayList<>();
        // A failing point does not stop the others. If all fail, their messages are joined into
        // the error.
        for (String url : urls) {
            try {
                out.add(getX509CRL(url, certificate));
            } catch (CertificateValidatorCRLException e) {
                errors.add(e.getMessage());
            }
        }
        if (out.isEmpty()) {
            throw new CertificateValidatorCRLException(
                    messages.getString("error.crl.not.found", bc.getName()) + " " + String.join("; ", errors));
        }
        return out;
    }

    /**
     * The CRL of the URL: from the cache folder when it may be used, else fetched and stored.
     *
     * @param certificate the certificate whose CRL it is (may be {@code null}); used to find a
     *                    CRL of its issuer in the folder
     */
    private X509CRL getX509CRL(String url, X509Certificate certificate) {
        X509CRL cached = findCached(url, certificate);
        // Offline, any cached CRL is used even if expired. Online, only one whose nextUpdate is
        // not past is used.
        if (cached != null && (!config.isOnline() || isCurrent(cached))) {
            return cached;
        }
        try {
            X509CRL fresh = fetch(url);
            // store logs disk errors instead of throwing, so the fetched CRL is returned even if
            // it was not kept.
            store(url, fresh);
            return fresh;
        } catch (IOException | CRLException | CertificateException | RuntimeException e) {
            // If the fetch fails, a cached CRL, even an expired one, is returned rather than
            // failing.
            if (cached != null) {
                logger.warn("CRL of {} could not be fetched ({}); using the one in the cache, of {}", url,
                        e.getMessage(), cached.getThisUpdate());
                return cached;
            }
            throw new CertificateValidatorCRLException(messages.getString("error.crl.download", url, e.getMessage()),
                    e);
        }
    }

    /** Stores a CRL in the cache folder under its URL. */
    public synchronized File store(String url, X509CRL crl) {
        File dir = new File(config.getCrlPath());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            logger.warn("CRL cache folder {} could not be made", dir);
            return null;
        }
        File target = new File(dir, fileNameFor(url));
        try {
            // Written to a temp file in the same folder and then moved. The target file changes
            // only by that one move.
            File tmp = File.createTempFile("crl", ".tmp", dir);
            Files.write(tmp.toPath(), crl.getEncoded());
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The index is read, changed and written whole. The method lock keeps two stores on
            // this object from losing an entry.
            Properties index = readIndex();
            index.setProperty(url, target.getName());
            writeIndex(index);
        } catch (IOException | CRLException e) {
            logger.warn("CRL of {} could not be kept in {}: {}", url, dir, e.getMessage());
        }
        // Returned even when writing failed, so the file may not exist.
        return target;
    }

    /** The file name that a CRL of the URL gets in the cache folder. */
    public static String fileNameFor(String url) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            // The first 16 bytes of SHA-256 of the URL give 32 hex digits plus ".crl". The same
            // URL always maps to the same file.
            return Hex.toHexString(d, 0, 16) + ".crl";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the CRL's nextUpdate is not past (a CRL without nextUpdate is current). */
    private static boolean isCurrent(X509CRL crl) {
        // Compared with the local clock.
        return crl.getNextUpdate() == null || crl.getNextUpdate().after(new Date());
    }

    /** Reads a CRL in DER or PEM. */
    private static X509CRL parse(byte[] data) throws CRLException, CertificateException {
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(data));
    }

    private X509CRL findCached(String url, X509Certificate certificate) {
        File dir = new File(config.getCrlPath());
        if (!dir.isDirectory()) {
            return null;
        }
        // Without an index entry, the name store would give the URL is tried. A lost index still
        // finds the file.
        String name = readIndex().getProperty(url);
        if (name == null) {
            name = fileNameFor(url);
        }
        File f = new File(dir, name);
        if (f.isFile()) {
            try {
                return parse(Files.readAllBytes(f.toPath()));
            } catch (IOException | CRLException | CertificateException e) {
                logger.warn("CRL file {} unreadable: {}", f, e.getMessage());
            }
        }
        // The issuer fallback may return a CRL fetched from another URL of the same issuer.
        return certificate == null ? null : findByIssuer(certificate);
    }

    /** The newest CRL of the certificate's issuer among the folder's *.crl files. */
    private X509CRL findByIssuer(X509Certificate certificate) {
        File dir = new File(config.getCrlPath());
        // Includes the files that store wrote, since they also end in ".crl".
        File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".crl"));
        // Null when the folder is missing or cannot be listed.
        if (files == null) {
            return null;
        }
        X509CRL best = null;
        for (File f : files) {
            try {
                X509CRL crl = parse(Files.readAllBytes(f.toPath()));
                // The issuer is compared as an X.500 principal. Among matches the latest
                // thisUpdate wins, and ties keep the first found.
                if (crl.getIssuerX500Principal().equals(certificate.getIssuerX500Principal())
                        && (best == null || crl.getThisUpdate().after(best.getThisUpdate()))) {
                    best = crl;
                }
            } catch (IOException | CRLException | CertificateException | RuntimeException e) {
                // Unreadable or non-CRL files are skipped.
                logger.debug("skipping {}: {}", f, e.getMessage());
            }
        }
        return best;
    }

    private X509CRL fetch(String url) throws IOException, CRLException, CertificateException {
        logger.info("Fetching CRL {}", url);
        // http, https and file URLs all go through URLConnection.
        URLConnection conn = new URL(url).openConnection();
        // The timeout is in milliseconds and applies to connecting and to each read. Zero waits
        // without limit.
        conn.setConnectTimeout(config.getCrlTimeOut());
        conn.setReadTimeout(config.getCrlTimeOut());
        try (InputStream in = conn.getInputStream()) {
            return parse(in.readAllBytes());
        }
    }

    private Properties readIndex() {
        Properties p = new Properties();
        File f = new File(config.getCrlIndex());
        // A missing or unreadable index gives an empty one. Lookups then fall back to the hashed
        // file name.
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                logger.warn("CRL index {} unreadable: {}", f, e.getMessage());
            }
        }
        return p;
    }

    private void writeIndex(Properties p) throws IOException {
        File f = new File(config.getCrlIndex());
        if (f.getParentFile() != null) {
            // Parent folders are made as needed. If that fails, the FileOutputStream below throws.
            f.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "CRL cache index: URL = file");
        }
    }
}
