/*
 * Serves check, report and file requests on loopback. Request bodies are read as URL-encoded
 * forms; release.properties is read again on every check, so edits take effect without a restart.
 * The download link is built from the request's Host header, so it points back at whatever address
 * the client used.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the app's update server, which can't be had here: it offers the release described
 * by release.properties in a folder, serves that release's file, and prints each 'got' and
 * 'install' report. It listens on loopback only.
 *
 * Start: java stubs/update-server/updateserver/UpdateServer.java stubs/update-server/release [port]
 */
public final class UpdateServer {
    private final File folder;
    private final PrintStream log;
    private HttpServer server;

    public UpdateServer(File folder, PrintStream log) {
        this.folder = folder;
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        new UpdateServer(new File(args[0]), System.out).start(port);
        System.out.println("update server on 127.0.0.1:" + port + ", offering " + args[0]);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/find", this::find);
        server.createContext("/got", exchange -> report("got", exchange));
        server.createContext("/install", exchange -> report("install", exchange));
        server.createContext("/files/", this::file);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers a check: the release when its version code is above the one asked with, else none. */
    private void find(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        Properties release = new Properties();
        try (Reader reader = new FileReader(new File(folder, "release.properties"), StandardCharsets.UTF_8)) {
            release.load(reader);
        }
        if (!release.getProperty("appkey").equals(form.get("appkey"))) {
            answer(exchange, "{\"code\":1,\"msg\":\"unknown app key\"}");
            return;
        }
        String json = "{\"code\":0,\"next\":" + release.getProperty("nextCheck")
                + ",\"interval\":" + release.getProperty("notifyInterval");
        if (Integer.parseInt(release.getProperty("versionCode")) > Integer.parseInt(form.get("vercode"))) {
            String name = release.getProperty("file");
            json += ",\"app\":{\"date\":" + quote(release.getProperty("publishDate"))
                    + ",\"version\":" + quote(release.getProperty("versionName"))
                    + ",\"size\":" + quote(size(new File(folder, name).length()))
                    + ",\"log\":" + quote(release.getProperty("changeLog"))
                    + ",\"url\":" + quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + name) + "}";
        }
        answer(exchange, json + "}");
    }

    private void report(String kind, HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        log.println(kind + " " + form.get("package") + " " + form.get("vercode") + " " + form.get("vername"));
        answer(exchange, "{\"code\":0}");
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String size(long bytes) {
        return bytes < 1024 * 1024
                ? String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
                : String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < ' ') {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }
}
