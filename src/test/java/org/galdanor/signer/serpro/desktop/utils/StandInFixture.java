package org.galdanor.signer.serpro.desktop.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stubs.certs.StandInCertificates;
import stubs.files.FolderServer;

/**
 * The remote services' stand-ins as the README runs them: the stand-in certificates (made once per
 * test JVM in the build's home, over a copy of stubs/www), the HTTPS hosts on 127.0.0.1:443 (the
 * names fixed in the code reach it through the /etc/hosts line), and child JVMs of the program
 * started from the command line with the run's trust store.
 */
public final class StandInFixture {

    /** Host names fixed in the code that the /etc/hosts line points at 127.0.0.1. */
    public static final List<String> HOSTS = List.of("local-signer.example", "certificate-files.example",
            "theme-cdn.example", "themes-portal.example");

    /**
     * Set once, and only through the synchronized base().
     */
    private static Path base;

    private StandInFixture() {
    }

    /** The folder of this JVM's stand-ins: run/ (certificates, class path folder), www/ (copy of stubs/www). */
    public static synchronized Path base() {
        // Only the first call builds the folder. If it fails, base stays null and the next call
        // tries again.
        if (base == null) {
            try {
                // This uses the user.home of this JVM. Children started with another -Duser.home
                // still get paths computed here.
                Path b = Files.createDirectories(Path.of(System.getProperty("user.home"), "stand-ins"));
                copy(Path.of("stubs", "www"), b.resolve("www"));
                // The certificates come after the copy, so the files written into www/hosts go
                // over the copied tree.
                new StandInCertificates(b.resolve("run"), b.resolve("www/hosts"));
                base = b;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return base;
    }

    public static Path run() {
        return base().resolve("run");
    }

    public static Path www() {
        return base().resolve("www");
    }

    /** The HTTPS hosts on 127.0.0.1:443, as stubs/stand-ins.sh starts them. */
    public static FolderServer startHosts() {
        // Every fixed host must resolve to loopback before binding. Otherwise the program's
        // requests would not reach this server.
        for (String host : HOSTS) {
            try {
                assertTrue(InetAddress.getByName(host).isLoopbackAddress(), host);
            } catch (IOException | AssertionError e) {
                fail(host + " must resolve to 127.0.0.1: add the README's /etc/hosts line (" + e.getMessage() + ")");
            }
        }
        try {
            // Port 443 is below 1024, which on Linux needs privilege to bind.
            return new FolderServer(443, www().resolve("hosts"), StandInCertificates.serverContext(run()), true,
                    Set.of("certificate-files.example"));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in for the HTTPS hosts on 127.0.0.1:443", e);
        }
    }

    /** Makes this JVM's HttpsURLConnections trust the run's trust store; returns what to restore. */
    public static SSLSocketFactory trustRun() {
        // The default factory is process-wide and affects every later HttpsURLConnection. Callers
        // restore the returned one.
        SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(StandInCertificates.clientContext(run()).getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return old;
    }

    /**
     * Starts {@code java [jvmArgs] -cp [prefix:]<test class path> mainClass args} with the run's
     * trust store, output (both streams) to {@code log}.
     */
    public static Process java(Path log, Map<String, String> env, Path classPathPrefix, List<String> jvmArgs,
            String mainClass, String... args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        // Passing the trust store as system properties makes the child's default SSL context trust
        // the run's certificates.
        cmd.add("-Djavax.net.ssl.trustStore=" + run().resolve("truststore.p12"));
        cmd.add("-Djavax.net.ssl.trustStorePassword=" + StandInCertificates.TRUST_PASSWORD);
        cmd.addAll(jvmArgs);
        cmd.add("-cp");
        String cp = System.getProperty("java.class.path");
        // The prefix comes first, so its files shadow same-named resources on the test class path.
        cmd.add(classPathPrefix == null ? cp : classPathPrefix + java.io.File.pathSeparator + cp);
        cmd.add(mainClass);
        cmd.addAll(List.of(args));
        // Both streams go to one file, and an existing log is truncated.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile());
        // The entries are added to the inherited environment. Nothing inherited is removed.
        pb.environment().putAll(env);
        try {
            return pb.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits until {@code log} holds {@code text} (or the process ends); returns the log. */
    public static String await(Process p, Path log, String text, int seconds) throws Exception {
        // The L keeps seconds × 1000 from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // The log may not exist yet just after the start.
            String s = Files.exists(log) ? Files.readString(log, StandardCharsets.UTF_8) : "";
            // The wait stops on a match or when the process ends. The log is then read again, so
            // the returned text is the latest.
            if (s.contains(text) || !p.isAlive()) {
                return Files.readString(log, StandardCharsets.UTF_8);
            }
            Thread.sleep(200);
        }
        return Files.readString(log, StandardCharsets.UTF_8);
    }

    /** A free port on 127.0.0.1. */
    public static int freePort() {
        // The port is free only when checked: it is released on return and could be taken before
        // use.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so each parent exists before its
            // files are copied.
            for (Path p : (Iterable<Path>) s::iterator) {
                // The relative part is resolved as a string, so it joins onto the target folder.
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    // A rerun in the same home overwrites earlier copies and keeps file
                    // attributes.
                    Files.copy(p, t, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                            java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
