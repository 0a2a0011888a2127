/*
 * Starts the program's plain and TLS local servers once in this JVM. It builds an HttpClient that
 * trusts only the certificate from the program's host keystore. With that client it calls the WSS
 * endpoint with three messages, fetches the HTTP pixel, and sends the shutdown command. Shutdown
 * goes to a separate child JVM running ServersChild, so ending that program does not end the test
 * run. `overWss` sends messages one at a time over a single socket and pairs each with the next
 * complete text answer.
 */
package org.galdanor.signer.serpro.desktop.web;

import static org.galdanor.signer.serpro.desktop.command.Api.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.DesktopFixture;
import org.galdanor.signer.serpro.desktop.cert.CertitficateHelper;
import org.galdanor.signer.serpro.desktop.config.PortConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The local servers, GET /verify.gif and the shutdown command (GET /shutdown: SignerServerNewTest). */
class ServersTest {

    /**
     * Set once in startServers and shared by all tests and by overWss.
     */
    static HttpClient client;

    @BeforeAll
    static void startServers() throws Exception {
        DesktopFixture.get();
        SignerServer.getInstance();
        SignerServerSSL.getInstance();
        // Reads the program's own host keystore to take the certificate its TLS server presents.
        KeyStore own = KeyStore.getInstance("PKCS12");
        try (InputStream in = java.nio.file.Files.newInputStream(CertitficateHelper.HOST_KEYSTORE_PATH)) {
            own.load(in, CertitficateHelper.PASS);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        // The trust store holds only the certificate under the keystore's first alias, so any
        // other server certificate would fail the handshake.
        trust.setCertificateEntry("signer", own.getCertificate(own.aliases().nextElement()));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(null, tmf.getTrustManagers(), null);
        client = HttpClient.newBuilder().sslContext(ssl).build();
    }

    /** Sends each message on one web socket and returns the answers. */
    static List<String> overWss(int port, String... messages) throws Exception {
        java.util.concurrent.LinkedBlockingQueue<String> answers = new java.util.concurrent.LinkedBlockingQueue<>();
        WebSocket ws = client.newWebSocketBuilder().header("Origin", "https://localhost")
                .buildAsync(URI.create("wss://127.0.0.1:" + port + "/signer"), new WebSocket.Listener() {
                    // Text frames can arrive in pieces: they build up here until `last`, and then
                    // one whole answer is queued.
                    StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            answers.add(text.toString());
                            text = new StringBuilder();
                        }
                        // Asks for the next message; without this the listener would stop
                        // receiving after the first one.
                        w.request(1);
                        return CompletableFuture.completedFuture(null);
                    }
                }).get(20, TimeUnit.SECONDS);
        List<String> out = new java.util.ArrayList<>();
        for (String m : messages) {
            // Sends one message and waits up to 60 s for its answer before sending the next, so
            // answers line up with messages by order.
            ws.sendText(m, true).get(10, TimeUnit.SECONDS);
            String a = answers.poll(60, TimeUnit.SECONDS);
            assertNotNull(a, "no answer to " + m);
            out.add(a);
        }
        // Drops the connection without a close handshake once all answers are in.
        ws.abort();
        return out;
    }

    @Test
    void wssServerAnswersTheCommands() throws Exception {
        // A sign request for attached text, a certificate listing and text that is not valid JSON,
        // in this order.
        List<String> a = overWss(PortConfiguration.getInstance().getWssPort(),
                req("sign", "type", "text", "listOfInputData", List.of("pela web"), "attached", "true"),
                req("listcerts"), "{isto não é json");
        JsonObject signed = JsonParser.parseString(a.get(0)).getAsJsonObject();
        // Takes the first entry of listOfSignatures, decodes it from base64 and checks it as an
        // attached CAdES signature.
        assertSignedByUser(new CAdESChecker().checkAttachedSignature(
                unb64(signed.getAsJsonArray("listOfSignatures").get(0).getAsString())), 1);
        assertEquals(1, JsonParser.parseString(a.get(1)).getAsJsonObject().getAsJsonArray("certificates").size());
        // The malformed message must still get an answer, a JSON object with an error field.
        assertTrue(JsonParser.parseString(a.get(2)).getAsJsonObject().has("error"), a.get(2));
    }

    @Test
    void httpServerServesThePixel() throws Exception {
        HttpResponse<byte[]> r = client.send(HttpRequest.newBuilder(URI.create(
                "http://127.0.0.1:" + PortConfiguration.getInstance().getHttpPort() + "/verify.gif")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, r.statusCode());
        assertEquals("image/gif", r.headers().firstValue("Content-Type").orElse(""));
        // The body must start with the four ASCII bytes of the GIF header.
        assertEquals("GIF8", new String(r.body(), 0, 4, "US-ASCII"));
    }

    @Test
    void theShutdownCommandEndsTheProgramWithoutAnswering() throws Exception {
        // The child gets this value as -Dws, and its WSS server is expected at ws - 10, both here
        // and in startChild's probe.
        int ws = DesktopFixture.freePortBlock();
        Process child = startChild(ws);
        WebSocket socket = client.newWebSocketBuilder().header("Origin", "https://localhost")
                .buildAsync(URI.create("wss://127.0.0.1:" + (ws - 10) + "/signer"), new WebSocket.Listener() {
                }).get(20, TimeUnit.SECONDS);
        // The listener has no handlers, since the command is expected to end the program rather
        // than answer.
        socket.sendText(req("shutdown", "requestId", "fim"), true).get(10, TimeUnit.SECONDS);
        assertTrue(child.waitFor(20, TimeUnit.SECONDS), "shutdown did not end the program");
        // ServersChild otherwise sleeps 120 s and exits with 3, so exit 0 within 20 s shows the
        // shutdown command ended it.
        assertEquals(0, child.exitValue());
    }

    private static Process startChild(int ws) throws Exception {
        // The child shares this JVM's user.home and class path; its output is discarded.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + System.getProperty("user.home"), "-Dws=" + ws, "-cp",
                System.getProperty("java.class.path"), ServersChild.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Probes every 200 ms for up to 60 s; the first connection that succeeds means the servers
        // are up.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try (Socket s = new Socket("127.0.0.1", ws - 10)) { // the WSS server starts last
                return p;
            } catch (java.io.IOException notYet) {
                // A dead child fails the test at once instead of waiting out the full minute.
                assertTrue(p.isAlive(), "the child JVM ended");
            }
        }
        // Kills a child that never opened the port, so it does not outlive the test.
        p.destroyForcibly();
        throw new IllegalStateException("servers did not start in the child JVM");
    }
}
