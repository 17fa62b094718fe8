/*
 * Stand-in for the ad servers of the mediation SDK (settings and events): one small HTTP server on
 * 127.0.0.1 at a free port.
 *
 * start(folder) gives its base URL "http://127.0.0.1:<port>/". A GET of <base><path> answers the
 * file <folder>/<path> (404 when there is none); the SDK reads the settings of an appId from
 * <folder>/<appId>.json when AdfurikunSdk.settingsUrl is this base URL. A POST to any path is
 * recorded (path, query, body un-gzipped) and answered 200 "ok". setStatus(base, code) makes every
 * request answer that code instead (0 = normal again); posts are recorded all the same.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class AdServerStandIn {
    /** One recorded POST. */
    public static final class Post {
        public final String path;
        public final String query;
        public final String body;

        Post(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private static final Map<String, AdServerStandIn> servers = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final File folder;
    private final List<Post> posts = new ArrayList<>();
    private volatile int status;

    private AdServerStandIn(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "AdServerStandIn");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts a server for the folder and gives its base URL (ending in "/"). */
    public static String start(File folder) throws IOException {
        AdServerStandIn standIn = new AdServerStandIn(folder);
        String base = "http://127.0.0.1:" + standIn.server.getAddress().getPort() + "/";
        servers.put(base, standIn);
        return base;
    }

    public static void setStatus(String baseUrl, int status) {
        servers.get(baseUrl).status = status;
    }

    /** The posts recorded so far, oldest first. */
    public static List<Post> posts(String baseUrl) {
        AdServerStandIn standIn = servers.get(baseUrl);
        synchronized (standIn.posts) {
            return new ArrayList<>(standIn.posts);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = this.status; // read before the post is recorded: a test may change it once it sees the post
        byte[] answer;
        int code;
        if ("POST".equals(exchange.getRequestMethod())) {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String body = new String(readAll(in), StandardCharsets.UTF_8);
            synchronized (posts) {
                posts.add(new Post(path, exchange.getRequestURI().getRawQuery(), body));
            }
            code = 200;
            answer = "ok".getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path.substring(1));
            if (file.isFile()) {
                code = 200;
                answer = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
                answer = "not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        if (status != 0) {
            code = status;
            answer = ("status " + status).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
