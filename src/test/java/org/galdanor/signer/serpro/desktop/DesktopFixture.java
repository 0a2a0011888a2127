package org.galdanor.signer.serpro.desktop;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.testutil.TestPki;

import stubs.tsa.TimeStampServiceStub;

/**
 * The program set up once per test JVM as Main sets it up for {@code -test-config}: a test PKI
 * (CRLs at file: URLs), the user's A1 PKCS#12, the timestamp stand-in, and the test-config JSON
 * read by {@link ReadConfig#doConfig()}. The roots are trusted, so the library's checkers verify
 * what is signed. {@code -Dws} (unless set) moves the local servers off a running program's ports.
 */
public final class DesktopFixture {

    /** The password of the A1 file. */
    public static final String A1_PASSWORD = "123456";

    /**
     * One instance for every test class in the JVM. get() is synchronized so it is built once.
     */
    private static DesktopFixture instance;

    /** Working folder for the tests' files. */
    public final Path dir;
    public final TestPki pki;
    /** The A1 certificate's owner (the one the test config names). */
    public final TestPki.Credential user;
    /** A second user, not configured (a recipient, a co-signer made by hand, ...). */
    public final TestPki.Credential user2;
    /** The A1 PKCS#12 file of {@link #user}. */
    public final Path a1;
    public final TimeStampServiceStub tsa;
    /** The -test-config JSON file. */
    public final Path testConfig;

    /** The fixture, set up on first use. */
    public static synchronized DesktopFixture get() {
        if (instance == null) {
            try {
                // If construction fails, instance stays null and the next get() tries again.
                instance = new DesktopFixture();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private DesktopFixture() throws Exception {
        // A -Dws given on the command line is kept.
        if (System.getProperty("ws") == null) {
            System.setProperty("ws", String.valueOf(freePortBlock()));
        }
        // as Main does before anything else
        System.setProperty("jdk.xml.dsig.secureValidationPolicy",
                "disallowAlg http://www.w3.org/2001/04/xmldsig-more#rsa-md5,"
                        + "disallowAlg http://www.w3.org/2001/04/xmldsig-more#hmac-md5,"
                        + "disallowAlg http://www.w3.org/2001/04/xmldsig-more#md5");
        // The provider list is JVM-wide, so the provider is added only if absent.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        System.setProperty("org.galdanor.signer.env", "hom");

        Path home = Path.of(System.getProperty("user.home"));
        dir = home.resolve("desktop-fixture");
        for (Path old : new Path[] { dir, home.resolve(".serpro") }) { // a new PKI each run: no CRLs cached from the last one
            if (Files.exists(old)) {
                try (java.util.stream.Stream<Path> all = Files.walk(old)) {
                    // Reverse order deletes children before their folders. Failed deletes are
                    // ignored.
                    all.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
        Files.createDirectories(dir);
        Files.createDirectories(home.resolve(".serpro"));
        Path crlCache = Files.createDirectories(dir.resolve("crl-cache"));

        pki = new TestPki(dir.resolve("pki"));
        Path rootCrl = dir.resolve("root.crl");
        Path acCrl = dir.resolve("ac.crl");
        TestPki.Ca ac = pki.intermediate("AC Teste Desktop", TestPki.fileUrl(rootCrl));
        user = pki.user("FULANO DE TAL:12345678901").issuer(ac).cpf("01021980", "12345678901")
                .email("fulano@example.com").crlUrl(TestPki.fileUrl(acCrl)).build();
        user2 = pki.user("BELTRANO DA SILVA:98765432100").issuer(ac).cpf("03041975", "98765432100")
                .crlUrl(TestPki.fileUrl(acCrl)).build();
        TestPki.writeCrl(pki.getRoot(), rootCrl);
        TestPki.writeCrl(ac, acCrl);
        // The password must match the "senha" written to the JSON below.
        a1 = pki.writePkcs12(user, "fulano.p12", A1_PASSWORD.toCharArray());

        tsa = new TimeStampServiceStub(0);
        // trustRoot adds the stub's root and returns the store file.
        Path trusted = pki.trustRoot(tsa.getRootCertificate());
        // The same store is both copied to ~/.serpro and named by the system property, so either
        // lookup finds the same roots.
        Files.copy(trusted, home.resolve(".serpro").resolve("trusted-roots.p12"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("galdanor.signer.trusted.roots", trusted.toString());

        testConfig = dir.resolve("test-config.json");
        // Paths go through quote() because Windows paths contain backslashes that JSON must
        // escape.
        String json = "{\n"
                + "  \"certificadoA1\": {\"caminho\": " + quote(a1.toString()) + ", \"senha\": \"" + A1_PASSWORD + "\"},\n"
                + "  \"carimboDeTempo\": {\"wso2\": {\"clientId\": \"client\", \"clientSecret\": \"secret\",\n"
                + "     \"tokenUrl\": " + quote(tsa.getTokenUrl()) + ", \"stampUrl\": " + quote(tsa.getStampUrl()) + "}},\n"
                + "  \"tipoCertificado\": \"A1\",\n"
                + "  \"guiHeadless\": true\n"
                + "}\n";
        Files.write(testConfig, json.getBytes(StandardCharsets.UTF_8));

        // as Main does for "-test-config FILE"
        SerproSignerConfigurations.getInstance().setTestConfigPath(testConfig.toString());
        // Must follow setTestConfigPath; it reads the JSON just written.
        ReadConfig.doConfig();

        // CRLs of the test PKI are read from their file: URLs, cached in the fixture's folder
        ConfigurationRepo repo = ConfigurationRepo.getInstance();
        // Set after doConfig(), so these values replace whatever it set.
        repo.setCrlPath(crlCache.toString());
        repo.setValidateLCR(true);
    }

    /** Writes a file in the fixture's folder and returns it. */
    public Path file(String name, byte[] content) {
        try {
            // Overwrites a file of the same name. IOException is rethrown unchecked so callers
            // need no throws clause.
            return Files.write(dir.resolve(name), content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Path file(String name, String content) {
        return file(name, content.getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String s) {
        // Backslashes are escaped before quotes; the other order would double the backslash added
        // for each quote. Example: C:\a"b becomes "C:\\a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A -Dws port whose four derived ports (ws, ws-10, ws-100, ws-110) are free. */
    public static int freePortBlock() {
        // The starting port depends on the pid, so parallel JVMs try different blocks. Example:
        // pid 1234 gives 1234 % 50 = 34, and 40166 + 34*211 = 47340. The step of 211 exceeds the
        // block's span of 110, so blocks never overlap.
        for (int base = 40166 + (int) (ProcessHandle.current().pid() % 50) * 211; base < 64000; base += 211) {
            boolean free = true;
            for (int p : new int[] { base, base - 10, base - 100, base - 110 }) {
                // A port counts as free if it can be bound on loopback. The socket is closed right
                // away.
                try (ServerSocket s = new ServerSocket(p, 1, java.net.InetAddress.getLoopbackAddress())) {
                    s.setReuseAddress(true);
                } catch (IOException e) {
                    free = false;
                    break;
                }
            }
            if (free) {
                return base;
            }
        }
        // Reached only when every block below 64000 has a busy port.
        throw new IllegalStateException("no free ports");
    }
}
