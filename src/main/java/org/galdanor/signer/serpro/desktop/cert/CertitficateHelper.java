/*
 * Keeps a self-signed RSA certificate for the loopback addresses in a password-protected PKCS#12
 * file, plus a PEM copy beside it, and adds that certificate to the browser trust stores of the
 * machine using the certutil command. installCertificates first calls initializeSSLCertificate,
 * which reads the keystore through loadCertificate and then either reuses it or calls generate to
 * replace it. It then reads the keystore again and picks an installer from the OS name. The files
 * on disk are the only shared state. The installers import from the PEM file, so
 * initializeSSLCertificate must run before them.
 */
package org.galdanor.signer.serpro.desktop.cert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificado TLS local do servidor WSS do Assinador (https/wss://127.0.0.1).
 * <p>
 * Na primeira vez gera um certificado autoassinado para 127.0.0.1 e localhost e o guarda, com a
 * chave, num arquivo PKCS#12 ({@link #HOST_KEYSTORE_PATH}, senha {@link #PASS}) na pasta de
 * configuração do usuário ({@link #APP_CONF_DIR}). Nas vezes seguintes reaproveita o arquivo; só
 * gera outro quando o arquivo não pode ser lido ou o certificado vence em menos de 30 dias.
 * <p>
 * {@link #installCertificates()} acrescenta o certificado aos repositórios em que os navegadores
 * da máquina confiam, quando a ferramenta para isso existe (no Linux, o certutil do pacote
 * libnss3-tools, para o Chrome/Chromium e o Firefox; no Windows, o certutil do sistema).
 */
public final class CertitficateHelper {

    private static final Logger logger = LoggerFactory.getLogger(CertitficateHelper.class);

    /** Pasta pessoal do usuário. */
    public static final String USER_HOME_DIR = System.getProperty("user.home");

    /** Pasta de configuração do Assinador (~/.serpro). */
    public static final String APP_CONF_DIR = USER_HOME_DIR + File.separator + ".serpro";

    /** Arquivo PKCS#12 com a chave e o certificado TLS local. */
    public static final Path HOST_KEYSTORE_PATH = Paths.get(APP_CONF_DIR, "signer_host.p12");

    /** Senha do arquivo {@link #HOST_KEYSTORE_PATH} e da chave guardada nele. */
    public static final char[] PASS = "assinador-serpro-local".toCharArray();

    /** Certificado em PEM, para importação manual nos navegadores. */
    private static final Path HOST_CERTIFICATE_PATH = Paths.get(APP_CONF_DIR, "signer_host.crt");

    /**
     * Entry name used when storing; loadCertificate does not look entries up by this name but
     * takes the first key entry that holds an X.509 certificate.
     */
    private static final String ALIAS = "assinador-local";
    /**
     * Nickname used to list, delete and add the certificate in every NSS database; after a change,
     * the entry stored under the old nickname would no longer be found or replaced.
     */
    private static final String NICKNAME = "Assinador Serpro - 127.0.0.1";
    /**
     * Milliseconds per day, 86,400,000; the 24L literal keeps the product in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** Validade: 825 dias, o máximo que o macOS aceita para certificados TLS. */
    private static final long VALIDITY_DAYS = 825;
    /**
     * Compared in milliseconds: 30 * DAY = 2,592,000,000 ms.
     */
    private static final long RENEW_BEFORE_DAYS = 30;
    /**
     * Limit for each certutil run; when it passes, run kills the process and throws IOException.
     */
    private static final long TOOL_TIMEOUT_SECONDS = 30;

    private CertitficateHelper() {
    }

    /**
     * Garante que o certificado TLS local existe e está válido, gerando-o quando preciso.
     */
    public static synchronized void initializeSSLCertificate() throws Exception {
        // Null when the file is absent, unreadable or has no key entry; all three cases fall
        // through to generate.
        X509Certificate current = loadCertificate();
        if (current != null) {
            // Negative once the certificate has expired. Example: with 10 days left, remaining is
            // 864,000,000, which is not above 2,592,000,000, so a new certificate is generated.
            long remaining = current.getNotAfter().getTime() - System.currentTimeMillis();
            if (remaining > RENEW_BEFORE_DAYS * DAY) {
                // The PEM copy is refreshed even when the keystore is reused, so the .crt matches
                // the key; writePem skips the write when the content is already identical.
                writePem(current);
                return;
            }
            logger.info("Certificado TLS local vence em {}; gerando outro", current.getNotAfter());
        }
        generate();
    }

    /**
     * Acrescenta o certificado TLS local aos repositórios confiáveis dos navegadores desta
     * máquina, quando a ferramenta para isso está instalada; caso contrário, registra no log onde
     * está o certificado para importação manual.
     */
    public static void installCertificates() throws Exception {
        // Makes sure the keystore and the PEM file exist first, because both installers import
        // from HOST_CERTIFICATE_PATH.
        initializeSSLCertificate();
        // Read again because initializeSSLCertificate returns nothing; null here means the file
        // just written could not be read back.
        X509Certificate certificate = loadCertificate();
        if (certificate == null) {
            throw new IllegalStateException("Certificado TLS local não pôde ser lido de " + HOST_KEYSTORE_PATH);
        }
        // The empty default keeps toLowerCase from failing when the property is absent.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Matches lowercased names such as "windows 10". macOS only gets a log hint, and every
        // other OS is treated as using NSS databases.
        if (os.contains("indows")) {
            installWindows(certificate);
        } else if (os.contains("mac")) {
            logger.info("Para que o navegador confie no Assinador, importe o certificado {} no Acesso às Chaves",
                    HOST_CERTIFICATE_PATH);
        } else {
            installNss(certificate);
        }
    }

    private static X509Certificate loadCertificate() {
        File file = HOST_KEYSTORE_PATH.toFile();
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = Files.newInputStream(HOST_KEYSTORE_PATH)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // A wrong password or a corrupt file throws here and is handled by the catch below.
            keyStore.load(in, PASS);
            // The order of aliases comes from the keystore implementation; the first key entry
            // whose certificate is X.509 wins.
            for (String alias : java.util.Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) instanceof X509Certificate) {
                    return (X509Certificate) keyStore.getCertificate(alias);
                }
            }
            logger.warn("{} não contém chave; será gerado outro", HOST_KEYSTORE_PATH);
        } catch (Exception e) {
            logger.warn("{} não pôde ser lido ({}); será gerado outro", HOST_KEYSTORE_PATH, e.getMessage());
        }
        return null;
    }

    private static void generate() throws Exception {
        logger.info("Gerando o certificado TLS local em {}", HOST_KEYSTORE_PATH);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        KeyPair keyPair = generator.generateKeyPair();

        X500Principal subject = new X500Principal("CN=127.0.0.1, OU=Assinador Serpro, O=Assinador Serpro Local");
        // Backdated one day, so a client clock up to a day behind still sees the certificate as
        // valid.
        Date notBefore = new Date(System.currentTimeMillis() - DAY);
        // Ends 825 days after notBefore, which is 824 days from now.
        Date notAfter = new Date(notBefore.getTime() + VALIDITY_DAYS * DAY);
        // BigInteger(64, rnd) is already nonnegative, and adding one makes the serial strictly
        // positive, in the range 1 to 2^64.
        BigInteger serial = new BigInteger(64, new SecureRandom()).abs().add(BigInteger.ONE);

        // Issuer and subject are the same name, which makes the certificate self-signed.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter,
                subject, keyPair.getPublic());
        JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
        // Critical basic constraints with cA=false, so the certificate cannot sign other
        // certificates.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false,
                new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth }));
        // Clients check the host against these names: the IPv4 loopback, localhost and the IPv6
        // loopback.
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.iPAddress, "::1") }));
        builder.addExtension(Extension.subjectKeyIdentifier, false,
                extensionUtils.createSubjectKeyIdentifier(keyPair.getPublic()));

        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty keystore; a KeyStore must be loaded before
        // setKeyEntry can be called.
        keyStore.load(null, null);
        // The key is protected with the same PASS as the store, and its chain holds just this
        // certificate.
        keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), PASS, new X509Certificate[] { certificate });

        Files.createDirectories(HOST_KEYSTORE_PATH.getParent());
        // The temp file sits in the target directory so the move stays on one filesystem, and a
        // reader never sees a half-written keystore.
        Path temp = Files.createTempFile(HOST_KEYSTORE_PATH.getParent(), "signer_host", ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            keyStore.store(out, PASS);
        }
        // REPLACE_EXISTING overwrites the previous keystore when renewing.
        Files.move(temp, HOST_KEYSTORE_PATH, StandardCopyOption.REPLACE_EXISTING);
        restrictToOwner(HOST_KEYSTORE_PATH.toFile());
        writePem(certificate);
        logger.info("Certificado TLS local gerado, válido até {}", notAfter);
    }

    /**
     * Clears read and write for everyone, then grants them back to the owner only; the boolean
     * results are not checked.
     */
    private static void restrictToOwner(File file) {
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
    }

    private static String toPem(X509Certificate certificate) throws Exception {
        // PEM layout: Base64 in 64-character lines separated by LF.
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(certificate.getEncoded());
        return "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n";
    }

    private static void writePem(X509Certificate certificate) throws Exception {
        String pem = toPem(certificate);
        // The parent directory exists on every path here: either the keystore was just read from
        // it or generate created it.
        if (Files.isRegularFile(HOST_CERTIFICATE_PATH)
                && pem.equals(new String(Files.readAllBytes(HOST_CERTIFICATE_PATH), StandardCharsets.US_ASCII))) {
            return;
        }
        Files.write(HOST_CERTIFICATE_PATH, pem.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Linux: os bancos NSS do Chrome/Chromium (~/.pki/nssdb) e dos perfis do Firefox.
     */
    private static void installNss(X509Certificate certificate) throws Exception {
        // Null when no executable named certutil is on PATH.
        String certutil = findTool("certutil");
        if (certutil == null) {
            logger.info("certutil (pacote libnss3-tools) não encontrado: o certificado do Assinador não foi "
                    + "instalado nos navegadores. Importe {} como autoridade confiável ou instale o libnss3-tools",
                    HOST_CERTIFICATE_PATH);
            return;
        }
        // Each entry already carries its sql: or dbm: prefix for the -d option.
        List<String> databases = findNssDatabases();
        if (databases.isEmpty()) {
            logger.info("Nenhum repositório de certificados de navegador (NSS) encontrado em {}", USER_HOME_DIR);
            return;
        }
        String pem = toPem(certificate);
        for (String db : databases) {
            try {
                // -L -n -a prints the certificate stored under NICKNAME as PEM and exits nonzero
                // when there is none.
                ToolResult listed = run(certutil, "-L", "-d", db, "-n", NICKNAME, "-a");
                // Compared with armor lines and whitespace removed, so line endings or wrapping in
                // certutil output do not matter.
                if (listed.exitCode == 0 && sameCertificate(listed.output, pem)) {
                    logger.debug("Certificado do Assinador já instalado em {}", db);
                    continue;
                }
                if (listed.exitCode == 0) {
                    // A different certificate under the same nickname is deleted before adding;
                    // the result of the delete is not checked.
                    run(certutil, "-D", "-d", db, "-n", NICKNAME);
                }
                // The trust string "P,," marks the certificate as a trusted peer for SSL only,
                // with no email or code-signing trust.
                ToolResult added = run(certutil, "-A", "-d", db, "-n", NICKNAME,
                        "-t", "P,,", "-i", HOST_CERTIFICATE_PATH.toString());
                if (added.exitCode == 0) {
                    logger.info("Certificado do Assinador instalado em {}", db);
                } else {
                    logger.warn("Falha ao instalar o certificado do Assinador em {}: {}", db, added.output.trim());
                }
            } catch (Exception e) {
                logger.warn("Falha ao instalar o certificado do Assinador em {}: {}", db, e.getMessage());
            }
        }
    }

    private static boolean sameCertificate(String listedPem, String pem) {
        return normalizePem(listedPem).equals(normalizePem(pem));
    }

    private static String normalizePem(String pem) {
        // Removes both armor lines and every whitespace character, leaving only the Base64 body.
        return pem.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "")
                .replaceAll("\\s", "");
    }

    /**
     * Checks the default Chrome/Chromium directory and the snap Chromium one, then every profile
     * subdirectory under the regular, snap and Flatpak Firefox roots.
     */
    private static List<String> findNssDatabases() {
        List<String> databases = new ArrayList<>();
        File home = new File(USER_HOME_DIR);
        addNssDatabase(databases, new File(home, ".pki/nssdb"));
        addNssDatabase(databases, new File(home, "snap/chromium/current/.pki/nssdb"));
        for (String profiles : Arrays.asList(".mozilla/firefox", "snap/firefox/common/.mozilla/firefox",
                ".var/app/org.mozilla.firefox/.mozilla/firefox")) {
            // listFiles returns null when the root directory does not exist, and that root is then
            // skipped.
            File[] dirs = new File(home, profiles).listFiles(File::isDirectory);
            if (dirs != null) {
                for (File dir : dirs) {
                    addNssDatabase(databases, dir);
                }
            }
        }
        return databases;
    }

    private static void addNssDatabase(List<String> databases, File dir) {
        // The SQL format (cert9.db) is preferred over the legacy one (cert8.db); a directory
        // holding neither is skipped.
        if (new File(dir, "cert9.db").isFile()) {
            databases.add("sql:" + dir.getAbsolutePath());
        } else if (new File(dir, "cert8.db").isFile()) {
            databases.add("dbm:" + dir.getAbsolutePath());
        }
    }

    /**
     * Windows: o repositório "Autoridades de Certificação Raiz Confiáveis" do usuário (o Windows
     * pede a confirmação do usuário na primeira vez).
     */
    private static void installWindows(X509Certificate certificate) throws Exception {
        String certutil = findTool("certutil.exe");
        if (certutil == null) {
            logger.info("certutil não encontrado: importe {} nas autoridades raiz confiáveis", HOST_CERTIFICATE_PATH);
            return;
        }
        // The hexadecimal serial is passed to certutil as the certificate id to look for in the
        // store.
        String serial = certificate.getSerialNumber().toString(16);
        // Exit code 0 means the certificate is already in the user's Root store.
        ToolResult listed = run(certutil, "-user", "-verifystore", "Root", serial);
        if (listed.exitCode == 0) {
            logger.debug("Certificado do Assinador já instalado no repositório do Windows");
            return;
        }
        // -user targets the current user's Root store rather than the machine store.
        ToolResult added = run(certutil, "-user", "-addstore", "Root", HOST_CERTIFICATE_PATH.toString());
        if (added.exitCode == 0) {
            logger.info("Certificado do Assinador instalado no repositório do Windows");
        } else {
            logger.warn("Falha ao instalar o certificado do Assinador no Windows: {}", added.output.trim());
        }
    }

    private static String findTool(String name) {
        // Returns the first match in PATH order; callers pass the exact file name, including .exe
        // on Windows.
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File tool = new File(dir, name);
            if (tool.isFile() && tool.canExecute()) {
                return tool.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Exit code and combined stdout/stderr text of one tool run.
     */
    private static final class ToolResult {
        private final int exitCode;
        private final String output;

        private ToolResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    private static ToolResult run(String... command) throws IOException, InterruptedException {
        // stderr is merged into stdout, so output also carries the tool's error messages.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin means a tool that tries to read input sees end of stream instead of
        // waiting.
        process.getOutputStream().close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Drains output while the process runs, so a full pipe buffer cannot block the tool before
        // waitFor returns.
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            } catch (IOException e) {
                // saída perdida: o código de retorno ainda diz o resultado
            }
        }, "certutil-output");
        // Daemon, so a reader stuck on a hung pipe does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        if (!process.waitFor(TOOL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("tempo esgotado ao executar " + command[0]);
        }
        // Gives the reader up to one second to copy whatever output is left after the process has
        // exited.
        reader.join(1000);
        // exitValue does not throw here because waitFor confirmed the process ended; the output is
        // decoded as UTF-8.
        return new ToolResult(process.exitValue(), output.toString(StandardCharsets.UTF_8));
    }
}
