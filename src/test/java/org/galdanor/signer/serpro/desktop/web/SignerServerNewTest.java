/*
 * Starts Main in a separate JVM, with its home folder in a temporary directory and a -Dws base
 * port, and then checks its servers only from outside: through the lines it writes to its log,
 * HTTP requests for verify.gif, a WebSocket listcerts request and plain TCP connects on loopback.
 * Each test first takes a block of four ports from freeBlock, because the servers are reached at
 * ws, ws-10, ws-100 and ws-110. Every started process is killed and awaited in a finally block.
 * Only the first two tests open StandInFixture.startHosts(); the third runs without it.
 */
package org.galdanor.signer.serpro.desktop.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.galdanor.signer.serpro.desktop.DesktopFixture;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.utils.StandInFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.certs.StandInCertificates;
import stubs.files.FolderServer;

/**
 * Main started from the command line with the stand-in certificate server's files on its class
 * path: SignerServerSSLNew fetches its key store over mutual TLS from certificate-files.example,
 * and both New servers answer on local-signer.example.
 */
class SignerServerNewTest {

    @TempDir
    Path dir;

    /**
     * Tests that start a single process share the log name main.log, which is also the file they
     * pass to StandInFixture.await.
     */
    private Process main(int ws) {
        return main(ws, "main.log");
    }

    /**
     * user.home points at the temporary directory, so anything Main saves under the home folder
     * stays inside this test and is removed with it. Each process gets its own log file, so two
     * processes on the same ports can be told apart.
     */
    private Process main(int ws, String log) {
        return StandInFixture.java(dir.resolve(log), Map.of(), StandInFixture.run().resolve("classpath"),
                List.of("-Duser.home=" + dir, "-Dws=" + ws), Main.class.getName(), "-bg", "-test-config",
                DesktopFixture.get().testConfig.toString());
    }

    @Test
    void mainStartsBothNewServersWithTheKeyStoreOfTheCertificateServer() throws Exception {
        int ws = freeBlock();
        Process p = null;
        try (FolderServer hosts = StandInFixture.startHosts()) {
            p = main(ws);
            // The returned log text is passed as the message of each assertion, so a failure shows
            // what Main printed.
            String log = StandInFixture.await(p, dir.resolve("main.log"), "Servidor WebSocket New (WSS New) iniciado", 60);
            assertTrue(log.contains("Servidor HTTP New iniciado"), log);
            assertTrue(log.contains("Servidor WebSocket New (WSS New) iniciado"), log);

            HttpClient client = HttpClient.newBuilder().sslContext(StandInCertificates.clientContext(StandInFixture.run()))
                    .build();
            // Plain http on ws-100 is used here even though the client has an SSL context; that
            // context is needed only for the wss connection below.
            HttpResponse<byte[]> gif = client.send(HttpRequest.newBuilder(
                    URI.create("http://local-signer.example:" + (ws - 100) + "/verify.gif")).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, gif.statusCode());
            assertEquals("image/gif", gif.headers().firstValue("Content-Type").orElse(""));

            // trusts only the stand-in CA, which issued the key store the certificate server holds
            CompletableFuture<String> answer = new CompletableFuture<>();
            // WebSocket text can arrive in several fragments, so the listener appends each one and
            // completes the future only on the fragment marked last. w.request(1) asks for the
            // next message; without it no further onText call would be made.
            WebSocket socket = client.newWebSocketBuilder().buildAsync(
                    URI.create("wss://local-signer.example:" + ws + "/signer"), new WebSocket.Listener() {
                        final StringBuilder text = new StringBuilder();

                        @Override
                        public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                            text.append(data);
                            if (last) {
                                answer.complete(text.toString());
                            }
                            w.request(1);
                            return null;
                        }
                    }).get(20, TimeUnit.SECONDS);
            socket.sendText("{\"command\":\"listcerts\"}", true);
            String json = answer.get(60, TimeUnit.SECONDS);
            // The reply must name the command it answers and include the subject of the
            // certificate from the key store, which shows the command ran.
            assertTrue(json.contains("\"command\":\"listcerts\"") && json.contains("FULANO DE TAL"), json);
        } finally {
            if (p != null) {
                // waitFor after destroyForcibly makes sure the child JVM has ended before the test
                // returns and the temporary folder is deleted.
                p.destroyForcibly().waitFor();
            }
        }
    }

    @Test
    void aSecondStartEndsTheFirstAndTakesOverItsServers() throws Exception {
        int ws = freeBlock();
        Process first = null;
        Process second = null;
        try (FolderServer hosts = StandInFixture.startHosts()) {
            first = main(ws, "first.log");
            // The first process must be fully up, with its legacy WSS line logged, before the
            // second one starts on the same ports.
            String log = StandInFixture.await(first, dir.resolve("first.log"), "WSS legado) iniciado", 60);
            assertTrue(log.contains("WSS legado) iniciado"), log);

            second = main(ws, "second.log");
            // The second start must end the first process. It gets 60 seconds, and only then does
            // the test wait for the second process's own log.
            assertTrue(first.waitFor(60, TimeUnit.SECONDS), "the first program did not end");
            log = StandInFixture.await(second, dir.resolve("second.log"), "WSS legado) iniciado", 60);
            // The shutdown message is expected in the second process's log, not the first's, so
            // the second process is the one that reports ending the server.
            assertTrue(log.contains("Servidor em local-signer.example encerrado."), log);
            assertTrue(log.contains("WSS legado) iniciado") && second.isAlive(), log);
            for (String host : new String[] { "127.0.0.1:" + (ws - 110), "local-signer.example:" + (ws - 100) }) {
                HttpResponse<byte[]> gif = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create("http://" + host + "/verify.gif")).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                assertEquals(200, gif.statusCode(), host);
            }
            // Nothing is sent on the WSS ports; a TCP connect that succeeds on ws and on ws-10 is
            // taken as proof that something is listening.
            assertTrue(listening(ws) && listening(ws - 10), "WSS ports of the second program");
        } finally {
            for (Process p : new Process[] { first, second }) {
                if (p != null) {
                    p.destroyForcibly().waitFor();
                }
            }
        }
    }

    @Test
    void withoutTheCertificateServerMainWarnsThatThereIsNoConnection() throws Exception {
        int ws = freeBlock();
        Process p = main(ws);
        try {
            String log = StandInFixture.await(p, dir.resolve("main.log"), "Conexão com a internet não foi detectada", 60);
            assertTrue(log.contains("Conexão com a internet não foi detectada"), log);
            // Without startHosts() nothing can supply the key store, so the New WSS port ws must
            // refuse connections even though the process is still running.
            assertFalse(listening(ws), "no WSS New server without its key store");
        } finally {
            p.destroyForcibly().waitFor();
        }
    }

    /**
     * The connect goes to the loopback address only; any IOException, refused or otherwise, counts
     * as not listening.
     */
    private static boolean listening(int port) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A -Dws port whose derived ports (ws, ws-10, ws-100, ws-110) are free. */
    private static int freeBlock() throws IOException {
        // Start points are spread by process id. For example, pid 1234 gives 1234 % 50 = 34, so
        // base = 30166 + 34 × 211 = 37340, and the ports checked are 37340, 37330, 37240 and
        // 37230. A step of 211 is larger than the 110-port span of a block, so successive bases
        // never share a port.
        for (int base = 30166 + (int) (ProcessHandle.current().pid() % 50) * 211; base < 60000; base += 211) {
            boolean free = true;
            for (int port : new int[] { base, base - 10, base - 100, base - 110 }) {
                // Binding and closing at once only shows that the port was free at that moment; it
                // is not held, so another process could take it before Main starts.
                try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                    s.setReuseAddress(true);
                } catch (IOException e) {
                    free = false;
                }
            }
            if (free) {
                return base;
            }
        }
        throw new IOException("no free ports");
    }
}
