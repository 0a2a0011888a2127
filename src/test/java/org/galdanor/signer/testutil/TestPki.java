package org.galdanor.signer.testutil;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.galdanor.signer.core.repository.ConfigurationRepo;

/**
 * A test PKI made at run time with BouncyCastle: a root CA, intermediate CAs, end-entity
 * certificates with the ICP-Brasil otherName fields, PKCS#12 files, CRLs, and the key store of
 * trusted roots that {@link org.galdanor.signer.core.ca.manager.CAManager} reads.
 *
 * <pre>
 * TestPki pki = new TestPki(tempDir);                       // root "AC Raiz Teste"
 * TestPki.Ca ac = pki.intermediate("AC Teste", crlUrl);     // issued by the root
 * TestPki.Credential user = pki.user("FULANO DE TAL:12345678901")
 *         .issuer(ac).cpf("12345678901").birthDate("01021980").email("fulano@example.com")
 *         .crlUrl(pki.fileUrl(crlFile)).build();
 * Path p12 = pki.writePkcs12(user, "user.p12", TestPki.PASSWORD);
 * pki.trustRoot();                                          // CAManager now trusts the root
 * pki.writeCrl(ac, crlFile, user.getCertificate().getSerialNumber());
 * </pre>
 */
public class TestPki {

    /** The password of the PKCS#12 files made here unless another is given. */
    public static final char[] PASSWORD = "123456".toCharArray();

    /** ICP-Brasil policy OID of an A1 certificate (2.16.76.1.2.1.N). */
    public static final String POLICY_A1 = "2.16.76.1.2.1.1";
    /** ICP-Brasil policy OID of an A3 certificate (2.16.76.1.2.3.N). */
    public static final String POLICY_A3 = "2.16.76.1.2.3.1";

    /**
     * One counter serves both certificate serials and CRL numbers. It is seeded with the current
     * time in milliseconds, so numbers are unique within a JVM and later CRLs carry higher
     * numbers.
     */
    private static final AtomicLong SERIALS = new AtomicLong(System.currentTimeMillis());
    /**
     * This is milliseconds per day, 86,400,000. It is a long, so 3650 * DAY = 315,360,000,000 does
     * not overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    static {
        // BouncyCastle is added once per JVM, when this class is first used; a provider already
        // present is kept.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final Path dir;
    private final Ca root;

    /** A PKI in the folder, with a root named "AC Raiz Teste". */
    public TestPki(Path dir) {
        this(dir, "AC Raiz Teste");
    }

    /** A PKI in the folder, with a root of the given common name. */
    public TestPki(Path dir, String rootName) {
        this.dir = dir;
        try {
            Files.createDirectories(dir);
            KeyPair kp = newKeyPair();
            X500Name name = new X500Name("CN=" + rootName + ",OU=Teste,O=ICP-Brasil Teste,C=BR");
            // The root is valid from two days back for 3650 days, so certificates with
            // CertBuilder's default dates fall inside it.
            Date from = new Date(System.currentTimeMillis() - 2 * DAY);
            Date to = new Date(System.currentTimeMillis() + 3650 * DAY);
            // Issuer and subject are the same name and the key signs itself: a self-signed root.
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, nextSerial(), from, to, name,
                    kp.getPublic());
            JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(kp.getPublic()));
            // A null issuer marks the root and ends Ca.getChain.
            this.root = new Ca(sign(b, kp.getPrivate()), kp.getPrivate(), null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Path getDir() {
        return dir;
    }

    public Ca getRoot() {
        return root;
    }

    public X509Certificate getRootCertificate() {
        return root.getCertificate();
    }

    /** An intermediate CA issued by the root, with no CRL distribution point. */
    public Ca intermediate(String cn) {
        return intermediate(cn, root, null);
    }

    /** An intermediate CA issued by the root; its certificate names the CRL URL of the root. */
    public Ca intermediate(String cn, String crlUrlOfRoot) {
        return intermediate(cn, root, crlUrlOfRoot);
    }

    /** A CA issued by another CA; {@code crlUrl} (may be null) is its own CRL distribution point. */
    public Ca intermediate(String cn, Ca issuer, String crlUrl) {
        // ca(true) sets the key usage to keyCertSign and cRLSign. No policy is set, and a null URL
        // adds no distribution point.
        Credential c = new CertBuilder(cn).issuer(issuer).ca(true).crlUrl(crlUrl).policy(null).build();
        return new Ca(c.getCertificate(), c.getPrivateKey(), issuer);
    }

    /** An end-entity certificate of a person, issued by the root unless {@link CertBuilder#issuer(Ca)} says. */
    public CertBuilder user(String cn) {
        return new CertBuilder(cn);
    }

    /** A certificate of any kind, for full control (subject attributes, key usages, extensions). */
    public CertBuilder certificate(String cn) {
        // Unlike user, this sets no policy and only digitalSignature as key usage; both can still
        // be changed on the builder.
        return new CertBuilder(cn).policy(null).keyUsage(KeyUsage.digitalSignature);
    }

    // ------------------------------------------------------------------ files

    /** Writes the credential (key and whole chain) to a PKCS#12 file in the PKI's folder. */
    public Path writePkcs12(Credential c, String fileName, char[] password) {
        // The chain written is the certificate, its CAs and the root, under the alias certificado.
        return writePkcs12(dir.resolve(fileName), password, "certificado", c.getPrivateKey(), c.getChain());
    }

    /** Writes a PKCS#12 file with one key entry. */
    public static Path writePkcs12(Path file, char[] password, String alias, PrivateKey key, Certificate[] chain) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // A KeyStore must be loaded before entries are set; loading null makes it empty.
            ks.load(null, null);
            ks.setKeyEntry(alias, key, password, chain);
            try (OutputStream out = Files.newOutputStream(file)) {
                ks.store(out, password);
            }
            return file;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a key store of trusted certificates (PKCS#12, password {@code PASSWORD}) as
     * {@link org.galdanor.signer.core.ca.manager.CAManager} reads it.
     */
    public static Path writeTrustStore(Path file, X509Certificate... certificates) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            int i = 0;
            for (X509Certificate c : certificates) {
                // Aliases are ca0, ca1 and so on in argument order, so a certificate given twice
                // gets two entries.
                ks.setCertificateEntry("ca" + (i++), c);
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                ks.store(out, PASSWORD);
            }
            return file;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the root (and the given extra certificates) to {@code trusted-roots.p12} in the
     * PKI's folder and makes it the trusted roots key store of {@link ConfigurationRepo}.
     *
     * @return the key store file
     */
    public Path trustRoot(X509Certificate... extra) {
        // The root is always the first entry, ca0; extra certificates follow in the order given.
        X509Certificate[] all = new X509Certificate[extra.length + 1];
        all[0] = root.getCertificate();
        System.arraycopy(extra, 0, all, 1, extra.length);
        Path file = writeTrustStore(dir.resolve("trusted-roots.p12"), all);
        useTrustStore(file.toString(), PASSWORD);
        return file;
    }

    /**
     * Names the trusted roots key store the way the program reads it (the system properties of
     * {@link ConfigurationRepo}); a {@code null} path names none.
     */
    public static void useTrustStore(String path, char[] password) {
        // A null path clears only the path property. The password property is still set, so
        // password must not be null.
        if (path == null) {
            System.clearProperty("galdanor.signer.trusted.roots");
        } else {
            System.setProperty("galdanor.signer.trusted.roots", path);
        }
        System.setProperty("galdanor.signer.trusted.roots.password", new String(password));
    }

    /** A CRL of the CA (valid from an hour ago for a week) revoking the given serials. */
    public static X509CRL makeCrl(Ca ca, BigInteger... revoked) {
        // thisUpdate is one hour back (3,600,000 ms) and nextUpdate seven days ahead.
        return makeCrl(ca, new Date(System.currentTimeMillis() - 3600_000L),
                new Date(System.currentTimeMillis() + 7 * DAY), revoked);
    }

    /** A CRL of the CA with the given dates, revoking the given serials. */
    public static X509CRL makeCrl(Ca ca, Date thisUpdate, Date nextUpdate, BigInteger... revoked) {
        try {
            X509v2CRLBuilder b = new X509v2CRLBuilder(
                    X500Name.getInstance(ca.getCertificate().getSubjectX500Principal().getEncoded()), thisUpdate);
            // With a null nextUpdate the CRL has no next update field.
            if (nextUpdate != null) {
                b.setNextUpdate(nextUpdate);
            }
            for (BigInteger s : revoked) {
                // Each serial is revoked one minute before thisUpdate, with reason keyCompromise;
                // no serials gives a CRL with no entries.
                b.addCRLEntry(s, new Date(thisUpdate.getTime() - 60_000L), CRLReason.keyCompromise);
            }
            b.addExtension(Extension.cRLNumber, false, new CRLNumber(nextSerial()));
            b.addExtension(Extension.authorityKeyIdentifier, false,
                    new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca.getCertificate()));
            X509CRLHolder h = b.build(signer(ca.getPrivateKey()));
            return new JcaX509CRLConverter().getCRL(h);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a CRL of the CA revoking the given serials to the file (DER). */
    public static Path writeCrl(Ca ca, Path file, BigInteger... revoked) {
        try {
            // This uses the default dates of makeCrl(Ca, BigInteger...).
            Files.write(file, makeCrl(ca, revoked).getEncoded());
            return file;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The {@code file:} URL of a path. */
    public static String fileUrl(Path p) {
        return p.toAbsolutePath().toUri().toString();
    }

    /** A new RSA 2048 key pair. */
    public static KeyPair newKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048, new SecureRandom());
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ddMMyyyy text of a date, as in the ICP-Brasil fields. */
    public static String icpDate(Date d) {
        // This formats in the JVM's default time zone, with a new formatter per call because
        // SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("ddMMyyyy").format(d);
    }

    private static BigInteger nextSerial() {
        return BigInteger.valueOf(SERIALS.incrementAndGet());
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    private static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(b.build(signer(key)));
    }

    // ------------------------------------------------------------------ types

    /** A CA: its certificate, key and issuer ({@code null} for the root). */
    public static final class Ca {
        private final X509Certificate certificate;
        private final PrivateKey privateKey;
        private final Ca issuer;

        Ca(X509Certificate certificate, PrivateKey privateKey, Ca issuer) {
            this.certificate = certificate;
            this.privateKey = privateKey;
            this.issuer = issuer;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }

        public Ca getIssuer() {
            return issuer;
        }

        /** This CA's certificate and those of its issuers up to the root. */
        public List<X509Certificate> getChain() {
            List<X509Certificate> out = new ArrayList<>();
            // This follows issuer links until the root's null issuer, so the list runs from this
            // CA to the root.
            for (Ca c = this; c != null; c = c.issuer) {
                out.add(c.certificate);
            }
            return out;
        }
    }

    /** A certificate with its key and chain (the certificate first, the root last). */
    public static final class Credential {
        private final X509Certificate certificate;
        private final KeyPair keyPair;
        private final X509Certificate[] chain;

        Credential(X509Certificate certificate, KeyPair keyPair, X509Certificate[] chain) {
            this.certificate = certificate;
            this.keyPair = keyPair;
            this.chain = chain;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }

        public PrivateKey getPrivateKey() {
            return keyPair.getPrivate();
        }

        public KeyPair getKeyPair() {
            return keyPair;
        }

        public X509Certificate[] getChain() {
            // This returns a copy of the array, so callers cannot change the stored chain; the
            // certificates themselves are shared.
            return chain.clone();
        }
    }

    /** Builds a certificate. Defaults: issued by the root, valid from 2 days ago for a year, A1 policy. */
    public final class CertBuilder {
        private final String cn;
        /**
         * The builder is an inner class so it can default to this PKI's root.
         */
        private Ca issuer = root;
        /**
         * Entries are keyed by OID and kept in insertion order. Setting an OID again replaces its
         * value but keeps its place among the subject alternative names.
         */
        private final Map<String, String> otherNames = new LinkedHashMap<>();
        private final List<String> emails = new ArrayList<>();
        private final List<String> crlUrls = new ArrayList<>();
        private final List<KeyPurposeId> extendedKeyUsages = new ArrayList<>();
        private String policy = POLICY_A1;
        private boolean ca;
        private int keyUsage = KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment;
        /**
         * The default validity is fixed when the builder is made, not when build runs.
         */
        private Date notBefore = new Date(System.currentTimeMillis() - 2 * DAY);
        private Date notAfter = new Date(System.currentTimeMillis() + 365 * DAY);
        private KeyPair keyPair;
        private String organization = "ICP-Brasil Teste";
        private Consumer<X509v3CertificateBuilder> extra;

        CertBuilder(String cn) {
            this.cn = cn;
        }

        public CertBuilder issuer(Ca issuer) {
            this.issuer = issuer;
            return this;
        }

        /** Sets 2.16.76.1.3.1: birth date (ddMMyyyy), CPF, NIS, RG, RG issuer. */
        public CertBuilder pf(String birthDate, String cpf, String nis, String rg, String rgIssuer) {
            // The fields have fixed widths, each left-padded with zeros: birth date 8, CPF 11, NIS
            // 11, RG 15, then the RG issuer as given. E.g. pf("01021980", "123", null, null, null)
            // gives 01021980, then 00000000123, then 26 zeros. A value longer than its width is
            // not cut, and it shifts the fields after it.
            otherNames.put("2.16.76.1.3.1", pad(birthDate, 8) + pad(cpf, 11) + pad(nis, 11) + pad(rg, 15)
                    + (rgIssuer == null ? "" : rgIssuer));
            return this;
        }

        /** Sets 2.16.76.1.3.1 with the CPF and birth date only. */
        public CertBuilder cpf(String birthDate, String cpf) {
            // Birth date comes first, then CPF; NIS and RG become zeros and there is no RG issuer.
            return pf(birthDate, cpf, null, null, null);
        }

        /** Sets the PJ fields: CNPJ (3.3), responsible name (3.2), responsible data (3.4). */
        public CertBuilder pj(String cnpj, String responsibleName, String responsibleBirthDate,
                String responsibleCpf) {
            // 3.4 uses the same layout as 3.1, with NIS and RG all zeros; 3.7 is twelve zeros.
            otherNames.put("2.16.76.1.3.4", pad(responsibleBirthDate, 8) + pad(responsibleCpf, 11) + pad(null, 11)
                    + pad(null, 15));
            otherNames.put("2.16.76.1.3.2", responsibleName);
            otherNames.put("2.16.76.1.3.3", cnpj);
            otherNames.put("2.16.76.1.3.7", pad(null, 12));
            return this;
        }

        public CertBuilder email(String email) {
            emails.add(email);
            return this;
        }

        /** Adds a CRL distribution point (a {@code file:} or {@code http:} URL); null is ignored. */
        public CertBuilder crlUrl(String url) {
            if (url != null) {
                crlUrls.add(url);
            }
            return this;
        }

        /** The certificate policy OID ({@code null}: none). */
        public CertBuilder policy(String oid) {
            this.policy = oid;
            return this;
        }

        /**
         * ca(true) replaces the key usage, so call keyUsage after it to set other bits; ca(false)
         * leaves the key usage as it was.
         */
        public CertBuilder ca(boolean ca) {
            this.ca = ca;
            if (ca) {
                keyUsage = KeyUsage.keyCertSign | KeyUsage.cRLSign;
            }
            return this;
        }

        /** The key usage bits ({@link KeyUsage} constants or'ed). */
        public CertBuilder keyUsage(int bits) {
            this.keyUsage = bits;
            return this;
        }

        /** Adds an extended key usage (critical), e.g. {@link KeyPurposeId#id_kp_timeStamping}. */
        public CertBuilder extendedKeyUsage(KeyPurposeId purpose) {
            // All extended key usages go into one extension, which is marked critical.
            extendedKeyUsages.add(purpose);
            return this;
        }

        public CertBuilder organization(String o) {
            this.organization = o;
            return this;
        }

        public CertBuilder validity(Date notBefore, Date notAfter) {
            this.notBefore = notBefore;
            this.notAfter = notAfter;
            return this;
        }

        public CertBuilder keyPair(KeyPair keyPair) {
            this.keyPair = keyPair;
            return this;
        }

        /** Anything else to add to the certificate before it is signed. */
        public CertBuilder extra(Consumer<X509v3CertificateBuilder> extra) {
            this.extra = extra;
            return this;
        }

        public Credential build() {
            try {
                // A new key pair is made unless one was given with keyPair.
                KeyPair kp = keyPair != null ? keyPair : newKeyPair();
                // CN and O are escaped for the DN string; both must be non-null.
                StringBuilder dn = new StringBuilder("CN=").append(escape(cn));
                dn.append(",O=").append(escape(organization)).append(",C=BR");
                X500Name subject = new X500Name(dn.toString());
                // The issuer name comes from the encoded subject of the issuer's certificate, so
                // the two match byte for byte.
                X500Name issuerName = X500Name.getInstance(issuer.getCertificate().getSubjectX500Principal().getEncoded());
                JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, nextSerial(), notBefore,
                        notAfter, subject, kp.getPublic());
                JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
                // Basic constraints are always present and critical; cA is false for end-entity
                // certificates.
                b.addExtension(Extension.basicConstraints, true, ca ? new BasicConstraints(true) : new BasicConstraints(false));
                b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
                b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(kp.getPublic()));
                b.addExtension(Extension.authorityKeyIdentifier, false,
                        u.createAuthorityKeyIdentifier(issuer.getCertificate()));
                if (!extendedKeyUsages.isEmpty()) {
                    b.addExtension(Extension.extendedKeyUsage, true,
                            new ExtendedKeyUsage(extendedKeyUsages.toArray(new KeyPurposeId[0])));
                }
                if (policy != null) {
                    b.addExtension(Extension.certificatePolicies, false,
                            new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
                }
                // Subject alternative names list the e-mails first, then the otherNames in the
                // order they were set.
                List<GeneralName> sans = new ArrayList<>();
                for (String e : emails) {
                    sans.add(new GeneralName(GeneralName.rfc822Name, e));
                }
                for (Map.Entry<String, String> o : otherNames.entrySet()) {
                    // Each otherName is SEQUENCE { OID, [0] EXPLICIT OCTET STRING } holding the
                    // value's UTF-8 bytes.
                    sans.add(new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
                            new ASN1ObjectIdentifier(o.getKey()),
                            new DERTaggedObject(true, 0, new DEROctetString(o.getValue().getBytes(StandardCharsets.UTF_8))) })));
                }
                // With no e-mail and no otherName the extension is left out.
                if (!sans.isEmpty()) {
                    b.addExtension(Extension.subjectAlternativeName, false,
                            new GeneralNames(sans.toArray(new GeneralName[0])));
                }
                if (!crlUrls.isEmpty()) {
                    DistributionPoint[] dps = new DistributionPoint[crlUrls.size()];
                    for (int i = 0; i < dps.length; i++) {
                        // Each URL gets its own distribution point, with a full name and no
                        // reasons or CRL issuer.
                        dps[i] = new DistributionPoint(new DistributionPointName(new GeneralNames(
                                new GeneralName(GeneralName.uniformResourceIdentifier, crlUrls.get(i)))), null, null);
                    }
                    b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(dps));
                }
                // This runs after every other extension has been added, just before signing.
                if (extra != null) {
                    extra.accept(b);
                }
                // The certificate is signed with the issuer's key. The chain is this certificate
                // followed by the issuer's chain, e.g. user, intermediate, root.
                X509Certificate cert = sign(b, issuer.getPrivateKey());
                List<X509Certificate> chain = new ArrayList<>();
                chain.add(cert);
                chain.addAll(issuer.getChain());
                return new Credential(cert, kp, chain.toArray(new X509Certificate[0]));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * This left-pads with zeros to the width: pad("123", 8) gives 00000123, null gives eight
     * zeros, and a longer value is returned as is.
     */
    private static String pad(String digits, int width) {
        if (digits == null) {
            digits = "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }

    /**
     * A backslash goes before each of , + " \ < > ; = # so the value stays one RDN; e.g. "A, B"
     * becomes "A\, B".
     */
    private static String escape(String rdnValue) {
        StringBuilder sb = new StringBuilder();
        for (char ch : rdnValue.toCharArray()) {
            if (",+\"\\<>;=#".indexOf(ch) >= 0) {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /** The BouncyCastle provider (added to the JCA list by this class). */
    public static Provider bouncyCastle() {
        // The static block has run by the time this is called, so the provider was added unless
        // something removed it since.
        return Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
    }
}
