package org.galdanor.signer.testutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A SoftHSM2 token made for a test, in a folder of its own: the real PKCS#11 module
 * {@code /usr/lib/softhsm/libsofthsm2.so} (Debian's {@code softhsm2}), with {@code softhsm2-util}
 * and {@code pkcs11-tool} (Debian's {@code opensc}) run as subprocesses with
 * {@code SOFTHSM2_CONF} pointing at the token's configuration.
 * <p>
 * SoftHSM reads {@code SOFTHSM2_CONF} from the environment of the process that loads it, and a
 * JVM cannot change its own environment. So the token can be used inside this JVM (through
 * SunPKCS11) only when this JVM was started with {@code SOFTHSM2_CONF} set (e.g. by Surefire's
 * {@code <environmentVariables>}): then the configuration is written at that path
 * ({@link #isUsableInThisJvm()} is true). Otherwise {@link #javaCommand(String, String...)} runs
 * a class in a child JVM with the variable set.
 * <p>
 * In-process, SoftHSM reads its configuration once, when the JVM's first SunPKCS11 provider for
 * it starts: only the first {@code SoftHsm} made in a JVM is seen there. The child JVM way has no
 * such limit.
 */
public class SoftHsm {

    public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String ENV = "SOFTHSM2_CONF";

    private final Path dir;
    private final Path conf;
    private final Path tokens;

    /** Whether SoftHSM2 and its tools are installed. */
    public static boolean isInstalled() {
        // Only the module file and softhsm2-util are checked; importing keys or certificates also
        // needs pkcs11-tool, see hasPkcs11Tool.
        return new File(MODULE).isFile() && onPath("softhsm2-util");
    }

    /** Whether opensc's pkcs11-tool is installed. */
    public static boolean hasPkcs11Tool() {
        return onPath("pkcs11-tool");
    }

    private static boolean onPath(String tool) {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        // Each PATH entry is tried in order and the first executable file of that name is enough;
        // an unset PATH means not installed.
        for (String d : path.split(File.pathSeparator)) {
            if (new File(d, tool).canExecute()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A token store in the folder. Its configuration is written at {@code $SOFTHSM2_CONF} when
     * that is set in this JVM, else in the folder.
     */
    public SoftHsm(Path dir) throws IOException {
        this.dir = dir;
        this.tokens = dir.resolve("tokens");
        Files.createDirectories(tokens);
        String env = System.getenv(ENV);
        // A SOFTHSM2_CONF that is set but blank counts as unset, so the configuration goes into
        // the folder.
        this.conf = env != null && !env.isBlank() ? Paths.get(env) : dir.resolve("softhsm2.conf");
        // A bare file name in SOFTHSM2_CONF has no parent; the file then lands in the working
        // directory.
        if (conf.getParent() != null) {
            Files.createDirectories(conf.getParent());
        }
        // Every SoftHsm rewrites this file. With SOFTHSM2_CONF set, all of them share one path and
        // the last one wins on disk. The token folder is written as an absolute path so child
        // processes with another working directory still find it.
        Files.write(conf, ("directories.tokendir = " + tokens.toAbsolutePath() + "\n" + "objectstore.backend = file\n"
                + "log.level = ERROR\n" + "slots.removable = false\n").getBytes(StandardCharsets.UTF_8));
    }

    public Path getConf() {
        return conf;
    }

    public Path getDir() {
        return dir;
    }

    /** Whether this JVM's SunPKCS11 would read this token store. */
    public boolean isUsableInThisJvm() {
        String env = System.getenv(ENV);
        // Absolute paths are compared so that a relative SOFTHSM2_CONF still matches.
        return env != null && Paths.get(env).toAbsolutePath().equals(conf.toAbsolutePath());
    }

    /** Makes a token with the label, user PIN and SO PIN. */
    public void initToken(String label, String pin, String soPin) throws IOException, InterruptedException {
        // --free puts the token in the first free slot, so each call adds a token rather than
        // replacing one.
        run("softhsm2-util", "--init-token", "--free", "--label", label, "--pin", pin, "--so-pin", soPin);
    }

    /**
     * Puts a private key and its certificate on the token (pkcs11-tool), under the same id and
     * label, so that a PKCS#11 key store shows them as one key entry.
     */
    public void importKeyAndCertificate(String tokenLabel, String pin, java.security.PrivateKey key,
            java.security.cert.X509Certificate certificate, String id, String label) throws Exception {
        // The DER files go in this SoftHsm's folder, not the system temp folder. They are deleted
        // in the finally even when pkcs11-tool fails.
        Path k = Files.createTempFile(dir, "key", ".der");
        Path c = Files.createTempFile(dir, "cert", ".der");
        try {
            Files.write(k, key.getEncoded());
            Files.write(c, certificate.getEncoded());
            // The key goes first, then the certificate, both under the same id and label; the key
            // store pairs them by that id.
            run("pkcs11-tool", "--module", MODULE, "--token-label", tokenLabel, "--login", "--pin", pin,
                    "--write-object", k.toString(), "--type", "privkey", "--id", id, "--label", label);
            run("pkcs11-tool", "--module", MODULE, "--token-label", tokenLabel, "--login", "--pin", pin,
                    "--write-object", c.toString(), "--type", "cert", "--id", id, "--label", label);
        } finally {
            Files.deleteIfExists(k);
            Files.deleteIfExists(c);
        }
    }

    /** Puts a CA certificate (no key) on the token. */
    public void importCertificate(String tokenLabel, String pin, java.security.cert.X509Certificate certificate,
            String id, String label) throws Exception {
        Path c = Files.createTempFile(dir, "cert", ".der");
        try {
            Files.write(c, certificate.getEncoded());
            run("pkcs11-tool", "--module", MODULE, "--token-label", tokenLabel, "--login", "--pin", pin,
                    "--write-object", c.toString(), "--type", "cert", "--id", id, "--label", label);
        } finally {
            Files.deleteIfExists(c);
        }
    }

    /** Runs a command with {@code SOFTHSM2_CONF} set; fails when it exits non-zero. */
    public String run(String... command) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command);
        // This overrides any inherited SOFTHSM2_CONF, so the child always sees this token store.
        pb.environment().put(ENV, conf.toAbsolutePath().toString());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // All output is read before waiting, with stderr merged in, so a full pipe cannot stall
        // the child. The timed wait starts only once the output stream is closed.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("timed out: " + Arrays.toString(command));
        }
        if (p.exitValue() != 0) {
            // The message carries the command's output, stderr included.
            throw new IOException("exit " + p.exitValue() + ": " + Arrays.toString(command) + "\n" + out);
        }
        return out;
    }

    /**
     * The command that runs the main class in a child JVM with this JVM's class path, the
     * variable set (see {@link #startJava(String, String...)}).
     */
    public List<String> javaCommand(String mainClass, String... args) {
        List<String> cmd = new ArrayList<>();
        // The child uses the same Java installation and class path. No JVM options or system
        // properties are passed on, so properties set here with System.setProperty, as in
        // TestPki.useTrustStore, do not reach the child.
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    /** Runs the main class in a child JVM with {@code SOFTHSM2_CONF} set; returns its exit code and output. */
    public Result startJava(String mainClass, String... args) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(javaCommand(mainClass, args));
        Map<String, String> env = pb.environment();
        env.put(ENV, conf.toAbsolutePath().toString());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit is not an error here; it is returned in the Result for the caller to
        // check.
        if (!p.waitFor(300, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("child JVM timed out");
        }
        return new Result(p.exitValue(), out);
    }

    /** Exit code and output of a child process. */
    public static final class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }
}
