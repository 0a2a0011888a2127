/*
 * Reports application errors to an HTTP endpoint: sendError logs locally, then starts a daemon
 * thread that runs doSend, which POSTs the JSON that buildPayload assembles. The endpoint is
 * resolved once, in the static initializer, from an environment variable, then the "urlStatistics"
 * bundle key, then a fixed default. A system property can replace it on each send. Send failures
 * are logged at debug level and never reach the caller, but the initializer itself throws when the
 * test property is set, so the class then fails to load.
 */
package org.galdanor.signer.serpro.desktop.utils;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;

import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.serpro.desktop.AppVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilitário para envio de telemetria de erros.
 * URL obtida de variável de ambiente SERPRO_TELEMETRIA_URL, agent-desktop.properties (chave: urlStatistics)
 */
public final class TelemetryUtil {
    private static final Logger log = LoggerFactory.getLogger(TelemetryUtil.class);
    /**
     * getBundle runs during class initialization, so a missing "agent-desktop" bundle throws
     * MissingResourceException and the class cannot load.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("agent-desktop");
    
    /**
     * Written only by the static initializer; doSend reads it unless the override property is set.
     */
    private static String URL_ERRORS;

    // Inicializar URL a partir de variável de ambiente, properties ou valor default
    static {
        String env = System.getenv("SERPRO_TELEMETRIA_URL");
        // A blank or whitespace-only value falls through to the bundle lookup.
        if (env != null && !env.trim().isEmpty()) {
            URL_ERRORS = env;
        } else {
            String defaultURL = "https://telemetry.signer.example/telemetria/v1/eventos";
            String base = "";
            try {
                // getString throws when the key is absent; the catch turns that into an empty
                // base, which selects the default.
                base = resourceBundle.getString("urlStatistics");
            } catch (Throwable t) {
                base = "";
            }
            if (base == null || base.trim().isEmpty()) {
                URL_ERRORS = defaultURL;
            } else {
                if (base.contains("signer.example")) {
                    URL_ERRORS = "https://telemetry.signer.example/telemetria/v1/eventos";
                } else {
                    if (base.endsWith("/")) URL_ERRORS = base + "telemetria/v1/eventos";
                    else URL_ERRORS = base + "/telemetria/v1/eventos";
                }
            }
        }
        // Hook para testes: se a propriedade de teste estiver presente, lançar uma RuntimeException
        if ("true".equals(System.getProperty("simulate.telemetry.fail"))) {
            // When the property is "true", the first use of the class fails with
            // ExceptionInInitializerError and later uses fail with NoClassDefFoundError.
            throw new RuntimeException("Simulated telemetry runtime error");
        }
        if ("true".equals(System.getProperty("simulate.telemetry.fail"))) {
            throw new RuntimeException("Simulated telemetry runtime error");
        }
    }

    private TelemetryUtil() {
        // utilitário
    }

    /**
     * Envia um erro de forma assíncrona para telemetria.
     * Erros de envio não bloqueiam a operação principal.
     *
     * @param context contexto da aplicação (ex: "signPDF", "VersionCommand")
     * @param message mensagem do erro
     * @param throwable exception associada (pode ser null)
     */
    public static void sendError(final String context, final String message, final Throwable throwable) {
        // Loga localmente primeiro (sempre funciona)
        log.error("[Telemetria] {} - {}", context, message, throwable);
        // Envia de forma assíncrona
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                doSend(context, message, throwable);
            }
        });
        // Each call creates its own thread, with no pool or queue; as a daemon it does not keep
        // the JVM alive, so a send still in progress can be cut off at exit.
        sender.setDaemon(true);
        sender.setName("telemetry-error-sender");
        sender.start();
    }

    private static void doSend(String context, String message, Throwable throwable) {
        try {
            // Read on every send, so it can be changed at runtime without rerunning the
            // initializer.
            String endpoint = System.getProperty("telemetry.override.endpoint");
            if (endpoint == null || endpoint.trim().isEmpty()) endpoint = URL_ERRORS;
            URL url = new URL(endpoint);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(10000);
            // The connection is opened before the payload is built, so the /proc reads in
            // buildPayload run with it already open.
            conn.connect();

            String jsonPayload = buildPayload(context, message, throwable);

            OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            osw.write(jsonPayload);
            // Closing the writer flushes the body; getResponseCode then completes the request and
            // reads the status.
            osw.close();

            int responseCode = conn.getResponseCode();
            // Only 200 and 201 count as accepted, but both branches only log at debug; nothing is
            // returned or retried.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                log.debug("Telemetria enviada, HTTP {}", responseCode);
            } else {
                log.debug("Servidor de telemetria retornou HTTP {}", responseCode);
            }
        } catch (MalformedURLException e) {
            log.debug("URL de telemetria inválida: {}", e.getMessage());
        } catch (IOException e) {
            log.debug("Falha ao enviar telemetria: {}", e.getMessage());
        } catch (Exception e) {
            // This also catches runtime exceptions from buildPayload, so they end here instead of
            // killing the sender thread silently.
            log.debug("Erro inesperado ao enviar telemetria: {}", e.getMessage());
        }
    }

    private static String buildPayload(String context, String message, Throwable throwable) {
        // 1) Construir objeto `evento`
        JsonObject evento = new JsonObject();
        evento.addProperty("version", AppVersion.VERSION);

        // tornar `so` identificador em minúsculo
        String so = "";
        try {
            // Catching Throwable means any failure, Errors included, leaves so empty instead of
            // aborting the payload.
            so = Configuration.getInstance().getSO().toLowerCase();
        } catch (Throwable ignored) {
        }
        evento.addProperty("so", so);

        evento.addProperty("osName", System.getProperty("os.name", ""));
        evento.addProperty("osVersion", System.getProperty("os.version", ""));
        evento.addProperty("osArch", System.getProperty("os.arch", ""));
        evento.addProperty("context", context != null ? context : "");
        evento.addProperty("message", message != null ? message : "");
        evento.addProperty("exceptionClass", throwable != null ? throwable.getClass().getName() : "");
        evento.addProperty("exceptionMessage", throwable != null ? throwable.getMessage() : "");
        // The full printed trace, including causes, goes in as one string.
        evento.addProperty("stackTrace", throwable != null ? getStackTrace(throwable) : "");
        evento.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));

        // 2) Construir objeto root que envolve o evento e os campos novos
        JsonObject root = new JsonObject();
        // evento é enviado como uma string contendo o JSON do evento
        root.addProperty("evento", evento.toString());
        // Epoch milliseconds as a string, read separately from the event's own timestamp, so the
        // two can differ slightly.
        root.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));

        // app
        JsonObject app = new JsonObject();
        app.addProperty("nome", "assinador-serpro");
        app.addProperty("versao", AppVersion.VERSION);
        root.add("app", app);

        // sistema
        JsonObject sistema = new JsonObject();
        // nome, versao, kernel, arch
        sistema.addProperty("nome", System.getProperty("os.name", ""));
        sistema.addProperty("versao", System.getProperty("os.version", ""));
        // kernel carries the same os.version value as versao.
        sistema.addProperty("kernel", System.getProperty("os.version", ""));
        sistema.addProperty("arch", System.getProperty("os.arch", ""));
        root.add("sistema", sistema);

        // hardware
        JsonObject hardware = new JsonObject();
        String cpuModel = "";
        try {
            // No Linux tentar ler /proc/cpuinfo
            Path p = Paths.get("/proc/cpuinfo");
            if (Files.exists(p)) {
                List<String> lines = Files.readAllLines(p);
                for (String line : lines) {
                    // Only the first "model name" line is used, matched case-insensitively; e.g.
                    // "model name\t: X" gives "X". Without /proc/cpuinfo or such a line the model
                    // stays empty.
                    if (line.toLowerCase().startsWith("model name")) {
                        int idx = line.indexOf(':');
                        if (idx >= 0) cpuModel = line.substring(idx + 1).trim();
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        hardware.addProperty("modelo_cpu", cpuModel);
        // Logical processors available to this JVM, not read from /proc.
        hardware.addProperty("nucleos_cpu", Runtime.getRuntime().availableProcessors());
        long memoriaMb = 0L;
        try {
            // Linux: /proc/meminfo MemTotal (kB)
            Path pm = Paths.get("/proc/meminfo");
            if (Files.exists(pm)) {
                List<String> lines = Files.readAllLines(pm);
                for (String line : lines) {
                    if (line.startsWith("MemTotal:")) {
                        // E.g. "MemTotal:       16318480 kB" splits into "MemTotal:", "16318480"
                        // and "kB", giving 16318480 / 1024 = 15936 MB. If the file exists but has
                        // no MemTotal line, the value stays 0.
                        String[] parts = line.split("\\s+");
                        if (parts.length >= 2) {
                            long kb = Long.parseLong(parts[1]);
                            memoriaMb = kb / 1024L;
                        }
                        break;
                    }
                }
            } else {
                // fallback para JVM runtime
                memoriaMb = Runtime.getRuntime().totalMemory() / (1024 * 1024);
            }
        } catch (Throwable ignored) {
            // The fallback reports the JVM's current heap size, not machine memory.
            memoriaMb = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        }
        hardware.addProperty("memoria_mb", memoriaMb);
        root.add("hardware", hardware);

        return root.toString();
    }

    /**
     * Renders the trace exactly as printStackTrace writes it, via an in-memory writer.
     */
    private static String getStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
