/*
 * Stand-in for the statistics and telemetry service at urlStatistics of agent-desktop.properties:
 * statistics.Statistics posts its JSON to <urlStatistics>statistics (over HTTPS: it opens an
 * HttpsURLConnection), utils.TelemetryUtil posts its events to <urlStatistics>telemetria/v1/eventos.
 * Every request it receives is written to the record folder, one file each, named
 * NNNN-<path with / as _>.txt: the request line, the headers, a blank line, then the body as
 * received. The answer is 200 with an empty body. On 127.0.0.1, over HTTPS.
 *
 * Run: java -cp <test classpath> stubs.recorder.RecordingServer --https RUN_FOLDER PORT RECORD_FOLDER
 *      (RUN_FOLDER holds the TLS key that stubs.certs.StandInCertificates made)
 */
package stubs.recorder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.certs.StandInCertificates;

public class RecordingServer implements AutoCloseable {

    private final Path records;
    private final HttpsServer server;
    private final AtomicInteger count = new AtomicInteger();

    /**
     * Starts recording into {@code records}.
     *
     * @param port port, or 0 for a free one
     * @param tls  server TLS context
     */
    public RecordingServer(int port, Path records, SSLContext tls) throws IOException {
        this.records = Files.createDirectories(records);
        try (var files = Files.list(records)) {
            count.set((int) files.count());
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::record);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void record(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            StringBuilder head = new StringBuilder(ex.getRequestMethod()).append(' ').append(ex.getRequestURI())
                    .append('\n');
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                for (String v : h.getValue()) {
                    head.append(h.getKey()).append(": ").append(v).append('\n');
                }
            }
            head.append('\n');
            text.write(head.toString().getBytes(StandardCharsets.UTF_8));
            text.write(body);
            String name = String.format("%04d-%s.txt", count.incrementAndGet(),
                    ex.getRequestURI().getPath().replaceAll("^/+", "").replaceAll("[^A-Za-z0-9.-]", "_"));
            Path file = records.resolve(name);
            Files.write(file, text.toByteArray());
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " (" + body.length + " bytes) -> " + file);
            ex.sendResponseHeaders(200, -1);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4 || !args[0].equals("--https")) {
            System.err.println("Usage: RecordingServer --https RUN_FOLDER PORT RECORD_FOLDER");
            System.exit(2);
        }
        RecordingServer s = new RecordingServer(Integer.parseInt(args[2]), Path.of(args[3]),
                StandInCertificates.serverContext(Path.of(args[1])));
        System.out.println("Recording stand-in on https://127.0.0.1:" + s.getPort()
                + "/ writing to " + s.records.toAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        Thread.currentThread().join();
    }
}
