/*
 * Stand-in for the program's remote file hosts: answers with the files of a folder (404 when there
 * is no such file), on 127.0.0.1.
 *
 * - Over HTTP, the update server of agent-desktop.properties: urlVersionChecker
 *   (version/assinador.version, read by AppVersion) and appimage.update.baseUrl
 *   (appimage/Assinador_SERPRO-latest-x86_64.AppImage, and its .zsync if there is one, read by
 *   AppImageUpdater). Folder: stubs/www/updates.
 * - Over HTTPS (--https RUN_FOLDER, the TLS key that stubs.certs.StandInCertificates made there)
 *   with --hosts, the hosts fixed in the code, reached on port 443 through the /etc/hosts line:
 *   each request is answered from the sub-folder named after its Host header.
 *   theme-cdn.example      Main.getTheme: THEME/theme.properties and the images it names;
 *   themes-portal.example  ConfigureTheme: list.json ({"clients": [THEME, ...]});
 *   certificate-files.example  SignerServerSSLNew: arquivo.p, over mutual TLS. A host given with
 *                          --client-cert answers only a client that showed a certificate of the
 *                          stand-in CA (403 otherwise). Folder: stubs/www/hosts.
 *
 * Run: java -cp <test classpath> stubs.files.FolderServer [--https RUN_FOLDER] [--hosts]
 *          [--client-cert HOST]... PORT FOLDER
 */
package stubs.files;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.xnio.Options;
import org.xnio.SslClientAuthMode;

import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.SSLSessionInfo;
import io.undertow.util.Headers;

import stubs.certs.StandInCertificates;

public class FolderServer implements AutoCloseable {

    private final Path root;
    private final boolean byHost;
    private final Set<String> clientCertHosts;
    private final Undertow server;

    /**
     * Starts serving {@code root}.
     *
     * @param port            port, or 0 for a free one
     * @param tls             server TLS context, or null for plain HTTP
     * @param byHost          answer from the sub-folder named after the Host header
     * @param clientCertHosts hosts that need a client certificate (TLS only)
     */
    public FolderServer(int port, Path root, SSLContext tls, boolean byHost, Set<String> clientCertHosts) {
        this.root = root.toAbsolutePath().normalize();
        this.byHost = byHost;
        this.clientCertHosts = clientCertHosts;
        Undertow.Builder b = Undertow.builder().setIoThreads(1).setWorkerThreads(4);
        if (tls == null) {
            b.addHttpListener(port, "127.0.0.1");
        } else {
            b.addHttpsListener(port, "127.0.0.1", tls).setSocketOption(Options.SSL_CLIENT_AUTH_MODE,
                    clientCertHosts.isEmpty() ? SslClientAuthMode.NOT_REQUESTED : SslClientAuthMode.REQUESTED);
        }
        server = b.setHandler(this::serve).build();
        server.start();
    }

    public int getPort() {
        return ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    @Override
    public void close() {
        server.stop();
    }

    private void serve(HttpServerExchange ex) throws IOException {
        Path base = root;
        String host = ex.getHostName().toLowerCase(Locale.ROOT);
        if (byHost) {
            if (clientCertHosts.contains(host) && !hasClientCertificate(ex)) {
                send(ex, 403, "client certificate required");
                return;
            }
            base = root.resolve(host);
        }
        String path = ex.getRequestPath().replaceFirst("^/+", "");
        Path file = base.resolve(path);
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "not found: " + ex.getRequestURI());
            return;
        }
        String type = path.endsWith(".json") ? "application/json"
                : path.endsWith(".properties") || path.endsWith(".version") ? "text/plain; charset=utf-8"
                : URLConnection.guessContentTypeFromName(path);
        ex.getResponseHeaders().put(Headers.CONTENT_TYPE, type != null ? type : "application/octet-stream");
        byte[] content = Files.readAllBytes(file);
        ex.getResponseHeaders().put(Headers.CONTENT_LENGTH, content.length);
        ex.getResponseSender().send(ByteBuffer.wrap(content));
        System.out.println(ex.getRequestMethod() + " " + (byHost ? host : "") + ex.getRequestURI() + " -> " + file);
    }

    private static boolean hasClientCertificate(HttpServerExchange ex) {
        SSLSessionInfo ssl = ex.getConnection().getSslSessionInfo();
        try {
            return ssl != null && ssl.getPeerCertificates().length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static void send(HttpServerExchange ex, int status, String text) {
        ex.setStatusCode(status);
        ex.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain; charset=utf-8");
        ex.getResponseSender().send(text);
        System.out.println(ex.getRequestMethod() + " " + ex.getHostName() + ex.getRequestURI() + " -> " + status);
    }

    public static void main(String[] args) throws Exception {
        Path run = null;
        boolean byHost = false;
        Set<String> clientCert = new HashSet<>();
        int i = 0;
        for (; i < args.length && args[i].startsWith("--"); i++) {
            switch (args[i]) {
            case "--https" -> run = Path.of(args[++i]);
            case "--hosts" -> byHost = true;
            case "--client-cert" -> clientCert.add(args[++i].toLowerCase(Locale.ROOT));
            default -> throw new IllegalArgumentException(args[i]);
            }
        }
        if (args.length - i != 2) {
            System.err.println("Usage: FolderServer [--https RUN_FOLDER] [--hosts] [--client-cert HOST]... PORT FOLDER");
            System.exit(2);
        }
        FolderServer s = new FolderServer(Integer.parseInt(args[i]), Path.of(args[i + 1]),
                run == null ? null : StandInCertificates.serverContext(run), byHost, clientCert);
        System.out.println("Folder server stand-in on " + (run == null ? "http" : "https") + "://127.0.0.1:"
                + s.getPort() + "/ serving " + s.root + (byHost ? " by Host" : ""));
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        Thread.currentThread().join();
    }
}
