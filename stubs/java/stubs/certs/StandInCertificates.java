/*
 * Stand-in for the certificates that come with the remote services and with the deployment of the
 * "New" WSS server (web.SignerServerSSLNew). Makes, at each run, a CA ("AC Substituta Teste") and
 * from it, with random passwords:
 *
 * into the run folder
 *   tls.p12             TLS key of the HTTPS stand-ins (stubs.files.FolderServer, stubs.recorder.
 *                       RecordingServer), for every folder name in the hosts folder, localhost and
 *                       127.0.0.1 (password TLS_PASSWORD);
 *   truststore.p12      the JDK's cacerts plus the CA: the run's javax.net.ssl.trustStore
 *                       (password TRUST_PASSWORD);
 *   classpath/          what SignerServerSSLNew reads from its class path, in the formats it reads:
 *                       server.p (PKCS#12: client key for the certificate server, password ps),
 *                       servertruststore.jks (JKS with the CA, password ps), ps.enc and pc.enc (the
 *                       passwords ps and pc, Base64);
 * into the hosts folder
 *   certificate-files.example/arquivo.p   the key store the certificate server hands out: PKCS#12,
 *                       password pc, key and chain for local-signer.example (the WSS New server);
 *   theme-cdn.example/THEME/IMAGE.p7s     a detached CMS signature of each stamp image named in a
 *                       theme.properties (stamp.image, stamp.image.extra), as Main.getTheme fetches.
 *
 * Run: java -cp <test classpath> stubs.certs.StandInCertificates RUN_FOLDER HOSTS_FOLDER
 */
package stubs.certs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class StandInCertificates {

    public static final String TLS_PASSWORD = "stand-in";
    public static final String TRUST_PASSWORD = "changeit";
    /** Host of the certificate server, fixed in SignerServerSSLNew. */
    public static final String CERTIFICATE_HOST = "certificate-files.example";
    /** Host of the WSS New server, fixed in SignerServerSSLNew. */
    public static final String SIGNER_HOST = "local-signer.example";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeyPair caKeys;
    private final X509Certificate ca;

    /** Makes everything listed above. */
    public StandInCertificates(Path run, Path hosts) throws Exception {
        Files.createDirectories(run);
        caKeys = newKeys();
        X500Name caName = new X500Name("CN=AC Substituta Teste,O=Stand-ins,C=BR");
        JcaX509v3CertificateBuilder b = builder(caName, caName, caKeys);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        ca = sign(b);

        List<GeneralName> names = new ArrayList<>();
        names.add(new GeneralName(GeneralName.dNSName, "localhost"));
        names.add(new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
        Path files = Files.createDirectories(hosts.resolve(CERTIFICATE_HOST));
        try (Stream<Path> s = Files.list(hosts)) {
            s.filter(Files::isDirectory).forEach(p -> names.add(
                    new GeneralName(GeneralName.dNSName, p.getFileName().toString())));
        }
        KeyPair tls = newKeys();
        writePkcs12(run.resolve("tls.p12"), TLS_PASSWORD, tls.getPrivate(),
                leaf("CN=Stand-in HTTPS", tls, KeyPurposeId.id_kp_serverAuth, names.toArray(new GeneralName[0])));

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts"))) {
            jdk.load(in, null);
        }
        for (String alias : java.util.Collections.list(jdk.aliases())) {
            trust.setCertificateEntry(alias, jdk.getCertificate(alias));
        }
        trust.setCertificateEntry("ac-substituta-teste", ca);
        store(trust, run.resolve("truststore.p12"), TRUST_PASSWORD);

        // the deployment files of SignerServerSSLNew
        String ps = password();
        String pc = password();
        Path cp = Files.createDirectories(run.resolve("classpath"));
        KeyPair client = newKeys();
        writePkcs12(cp.resolve("server.p"), ps, client.getPrivate(),
                leaf("CN=Assinador Desktop cliente", client, KeyPurposeId.id_kp_clientAuth));
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);
        jks.setCertificateEntry("ac-substituta-teste", ca);
        store(jks, cp.resolve("servertruststore.jks"), ps);
        Files.writeString(cp.resolve("ps.enc"), Base64.getEncoder().encodeToString(ps.getBytes(StandardCharsets.UTF_8)));
        Files.writeString(cp.resolve("pc.enc"), Base64.getEncoder().encodeToString(pc.getBytes(StandardCharsets.UTF_8)));

        KeyPair wss = newKeys();
        writePkcs12(files.resolve("arquivo.p"), pc, wss.getPrivate(), leaf("CN=" + SIGNER_HOST, wss,
                KeyPurposeId.id_kp_serverAuth, new GeneralName(GeneralName.dNSName, SIGNER_HOST)));
        signThemes(hosts.resolve("theme-cdn.example"));
    }

    /** A client TLS context that trusts the run's trust store. */
    public static SSLContext clientContext(Path run) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(run.resolve("truststore.p12"), TRUST_PASSWORD));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /** The server TLS context of the HTTPS stand-ins: tls.p12, client certificates checked against the trust store. */
    public static SSLContext serverContext(Path run) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(run.resolve("tls.p12"), TLS_PASSWORD), TLS_PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore ca = KeyStore.getInstance("PKCS12");
        ca.load(null, null);
        KeyStore trust = load(run.resolve("truststore.p12"), TRUST_PASSWORD);
        ca.setCertificateEntry("ca", trust.getCertificate("ac-substituta-teste"));
        tmf.init(ca);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private void signThemes(Path cdn) throws Exception {
        List<Path> themes;
        try (Stream<Path> s = Files.list(cdn)) {
            themes = s.filter(p -> Files.exists(p.resolve("theme.properties"))).toList();
        }
        KeyPair keys = newKeys();
        X509Certificate signer = leaf("CN=Temas Assinador", keys, KeyPurposeId.id_kp_codeSigning)[0];
        for (Path theme : themes) {
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(theme.resolve("theme.properties"))) {
                props.load(in);
            }
            for (String key : new String[] { "stamp.image", "stamp.image.extra" }) {
                String image = props.getProperty(key);
                if (image != null && Files.exists(theme.resolve(image))) {
                    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                    gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                            .build("SHA256withRSA", keys.getPrivate(), signer));
                    gen.addCertificates(new JcaCertStore(List.of(signer, ca)));
                    byte[] p7s = gen.generate(new CMSProcessableByteArray(Files.readAllBytes(theme.resolve(image))), false)
                            .getEncoded();
                    Files.write(theme.resolve(image + ".p7s"), p7s);
                }
            }
        }
    }

    private X509Certificate[] leaf(String dn, KeyPair keys, KeyPurposeId purpose, GeneralName... names)
            throws Exception {
        JcaX509v3CertificateBuilder b = builder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
                new X500Name(dn + ",O=Stand-ins,C=BR"), keys);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose));
        if (names.length > 0) {
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        }
        return new X509Certificate[] { sign(b, caKeys.getPrivate()), ca };
    }

    private static JcaX509v3CertificateBuilder builder(X500Name issuer, X500Name subject, KeyPair keys) {
        Date from = new Date(System.currentTimeMillis() - 86_400_000L);
        Date to = new Date(System.currentTimeMillis() + 825L * 86_400_000L);
        return new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM), from, to, subject, keys.getPublic());
    }

    private X509Certificate sign(JcaX509v3CertificateBuilder b) throws Exception {
        return sign(b, caKeys.getPrivate());
    }

    private static X509Certificate sign(JcaX509v3CertificateBuilder b, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    private static String password() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static void writePkcs12(Path file, String password, PrivateKey key, Certificate[] chain) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("1", key, password.toCharArray(), chain);
        store(ks, file, password);
    }

    private static void store(KeyStore ks, Path file, String password) throws Exception {
        try (OutputStream out = Files.newOutputStream(file)) {
            ks.store(out, password.toCharArray());
        }
    }

    private static KeyStore load(Path file, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(file.toString().endsWith(".jks") ? "JKS" : "PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            ks.load(in, password.toCharArray());
        } catch (IOException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
        return ks;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: StandInCertificates RUN_FOLDER HOSTS_FOLDER");
            System.exit(2);
        }
        Path run = Path.of(args[0]);
        new StandInCertificates(run, Path.of(args[1]));
        System.out.println("Stand-in CA made; trust store " + run.resolve("truststore.p12") + " (password "
                + TRUST_PASSWORD + "); class path folder " + run.resolve("classpath"));
    }
}
