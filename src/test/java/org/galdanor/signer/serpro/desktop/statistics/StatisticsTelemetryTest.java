/*
 * Starts a RecordingServer over TLS that stores each request it receives as a file under the
 * records folder, triggers statistics or telemetry, and reads the stored bodies back with await.
 * The first test listens on the port of the urlStatistics setting, makes the JVM trust the
 * server's certificate through StandInFixture.trustRun and puts back the previous default socket
 * factory at the end. The second runs ManualTelemetryTrigger in three child JVMs at once and
 * checks which modes produced an event.
 */
package org.galdanor.signer.serpro.desktop.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.galdanor.signer.serpro.desktop.manual.ManualTelemetryTrigger;
import org.galdanor.signer.serpro.desktop.utils.StandInFixture;
import org.galdanor.signer.serpro.desktop.utils.TelemetryUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubs.certs.StandInCertificates;
import stubs.recorder.RecordingServer;

/**
 * Statistics and telemetry sent to the recording stand-in: in this JVM at urlStatistics of
 * agent-desktop.properties (read once by the classes), and by ManualTelemetryTrigger from the
 * command line, in its three modes, at the endpoint its telemetry.override.endpoint names.
 */
class StatisticsTelemetryTest {

    /**
     * A new folder per test, so each test's records start empty.
     */
    @TempDir
    Path dir;

    /** The bodies recorded so far whose file name contains {@code path}, once there are {@code n}. */
    static List<String> await(Path records, String path, int n) throws Exception {
        // Polls at most 100 times, 100 ms apart after the first pass, about 10 s in all; when
        // fewer than n bodies arrive it returns those found and the caller's assertions fail.
        List<String> found = new ArrayList<>();
        for (int i = 0; i < 100 && found.size() < n; i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            // Each pass rebuilds the list from the folder, sorted by file name, so earlier passes
            // leave no duplicates.
            found.clear();
            try (Stream<Path> s = Files.list(records)) {
                for (Path p : s.filter(f -> f.getFileName().toString().contains(path)).sorted().toList()) {
                    String text = Files.readString(p);
                    // The body is what follows the first blank line; a record with none gives
                    // indexOf −1, so the text from its second character is taken.
                    found.add(text.substring(text.indexOf("\n\n") + 2));
                }
            }
        }
        return found;
    }

    @Test
    void statisticsAndTelemetryReachTheServiceOfTheSettings() throws Exception {
        // Only the port of this URL is used, so the server has to listen where the settings send
        // the data.
        URI setting = URI.create(ResourceBundle.getBundle("agent-desktop").getString("urlStatistics"));
        // Returns the previous default SSL socket factory, restored in finally.
        SSLSocketFactory saved = StandInFixture.trustRun();
        Path records = dir.resolve("records");
        try (RecordingServer service = new RecordingServer(setting.getPort(), records,
                StandInCertificates.serverContext(StandInFixture.run()))) {
            Statistics off = new Statistics();
            // With collecting off this action must never reach the server.
            off.setCollecting(false);
            off.setAction("nao-enviar");
            off.run();

            Statistics sta = new Statistics();
            sta.setAction("verify");
            sta.setAlgorithm("SHA512withRSA");
            sta.setSuccess(true);
            sta.run();
            // Waits until at least one statistics body is recorded before looking at what was
            // sent.
            List<String> stats = await(records, "statistics", 1);
            // Checked after a record exists, since the switched-off run happened before the
            // recorded one.
            assertTrue(stats.stream().noneMatch(b -> b.contains("nao-enviar")), "sent while not collecting: " + stats);
            // Several records may be present; the one with action verify is picked.
            JsonObject json = stats.stream().map(b -> JsonParser.parseString(b).getAsJsonObject())
                    .filter(j -> "verify".equals(j.get("action").getAsString())).findFirst().orElseThrow();
            assertEquals("SHA512withRSA", json.get("algorithm").getAsString());
            assertTrue(json.get("success").getAsBoolean());
            // origin is not set by the test, so Statistics fills it in itself.
            assertEquals("desktop", json.get("origin").getAsString());

            TelemetryUtil.sendError("StatisticsTelemetryTest", "falhou", new IllegalStateException("motivo"));
            // The telemetry body carries the event as a JSON string in its evento field, so it is
            // parsed twice.
            JsonObject evento = await(records, "telemetria_v1_eventos", 1).stream()
                    .map(b -> JsonParser.parseString(JsonParser.parseString(b).getAsJsonObject().get("evento").getAsString())
                            .getAsJsonObject())
                    .filter(e -> "StatisticsTelemetryTest".equals(e.get("context").getAsString())).findFirst().orElseThrow();
            assertEquals("falhou", evento.get("message").getAsString());
            assertEquals(IllegalStateException.class.getName(), evento.get("exceptionClass").getAsString());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(saved);
        }
    }

    @Test
    void manualTelemetryTriggerSendsInItsThreeModes() throws Exception {
        Path records = dir.resolve("records");
        // Port 0 lets the server pick a free port, read back with getPort for the endpoint option.
        try (RecordingServer service = new RecordingServer(0, records,
                StandInCertificates.serverContext(StandInFixture.run()))) {
            String endpoint = "-Dtelemetry.override.endpoint=https://127.0.0.1:" + service.getPort()
                    + "/telemetria/v1/eventos";
            // All three JVMs are started before any is waited on, so they run at the same time;
            // the map keeps them in mode order.
            Map<String, Process> runs = new java.util.LinkedHashMap<>();
            for (String mode : new String[] { "send", "exception", "throw" }) {
                runs.put(mode, StandInFixture.java(dir.resolve(mode + ".log"), Map.of(), null, List.of(endpoint),
                        ManualTelemetryTrigger.class.getName(), mode));
            }
            for (Process p : runs.values()) {
                // Each child must exit within 60 seconds.
                assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            }
            // The throw mode must fail with its simulated uncaught exception, which shows only in
            // its log.
            assertTrue(Files.readString(dir.resolve("throw.log")).contains("Simulated uncaught exception"));
            List<String> events = await(records, "telemetria", 2); // the runs waited for their sender threads
            // Exactly two events: send and exception produce one each, throw produces none.
            assertEquals(2, events.size(), "send and exception send, throw does not: " + events);
            String all = String.join("\n", events);
            assertTrue(all.contains("mode=send") && all.contains("mode=exception"), all);
            assertTrue(all.contains("Simulated exception for telemetry") && !all.contains("mode=throw"), all);
        }
    }
}
