// Stand-in for the app's own servers (remote config, translations list and version zips, push
// registration, push images, web pages, banners, site links): one local HTTP server on 127.0.0.1
// that serves the files under a root folder and answers the few POST endpoints the app calls.
package devserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Paths, relative to the root folder and to http://127.0.0.1:port/ :
 * GET  any path            the file under root; a path ending in "/" serves its index.html; 404 if absent.
 * POST config/PKG.json     remote config: the field "request" is read as URL-safe Base64 of UTF-8 text
 *                          (what encodeParam sends; 400 if it is not), then root/config/PKG.json answers.
 * POST push/api-user/      push registration: the JSON body is kept, the answer is {"ok":1}.
 * POST push/img/           {"img":"5,7"} from the files push/img/img_N.jpg present under root.
 * POST any other path      the file under root, as for GET (F/bibles.json is the translations list).
 * Every POST is kept by path (leading "/" dropped) for lastRequest: its form fields as sent, "body" for a
 * body that is not a form, "payload" for the decoded config request, "authorization" for that header.
 */
public class LocalServer {
    private final HttpServer server;
    private final File root;
    private final Map<String, Map<String, String>> requests = new ConcurrentHashMap<>();

    private LocalServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port of the system property devserver.port, or on a free port when it is unset. */
    public static LocalServer start(File root) throws IOException {
        return new LocalServer(root, Integer.getInteger("devserver.port", 0));
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The last POST to this path (such as "push/api-user/"), or null when none came. */
    public Map<String, String> lastRequest(String path) {
        return requests.get(path);
    }

    /** The reading of the app's encodeParam: URL-safe Base64 (padding optional) of UTF-8 text. */
    public static String decodeParam(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (!"POST".equals(ex.getRequestMethod())) {
                sendFile(ex, path);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = new HashMap<>();
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            } else {
                fields.put("body", body);
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null) fields.put("authorization", auth);
            if (path.startsWith("config/")) {
                try {
                    fields.put("payload", decodeParam(fields.getOrDefault("request", "")));
                } catch (IllegalArgumentException e) {
                    requests.put(path, fields);
                    send(ex, 400, "text/plain; charset=utf-8", "request is not URL-safe Base64".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            requests.put(path, fields);
            if (path.endsWith("push/api-user/")) {
                send(ex, 200, "application/json; charset=utf-8", "{\"ok\":1}".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("push/img/")) {
                send(ex, 200, "application/json; charset=utf-8", imageList(path).getBytes(StandardCharsets.UTF_8));
            } else {
                sendFile(ex, path);
            }
        } finally {
            ex.close();
        }
    }

    /** Numbers N of the files img_N.jpg in the folder of this path, in order: {"img":"5,7"}. */
    private String imageList(String path) {
        TreeSet<Integer> numbers = new TreeSet<>();
        String[] names = new File(root, path).list();
        if (names != null) {
            for (String name : names) {
                if (name.matches("img_\\d+\\.jpg")) numbers.add(Integer.valueOf(name.substring(4, name.length() - 4)));
            }
        }
        StringBuilder list = new StringBuilder();
        for (Integer n : numbers) list.append(list.length() == 0 ? "" : ",").append(n);
        return "{\"img\":\"" + list + "\"}";
    }

    private void sendFile(HttpExchange ex, String path) throws IOException {
        File file = new File(root, path.isEmpty() || path.endsWith("/") ? path + "index.html" : path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": return "application/json; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "jpg": return "image/jpeg";
            case "png": return "image/png";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** Runs standalone: java devserver.LocalServer [root folder, default "server"] (port: -Ddevserver.port=N). */
    public static void main(String[] args) throws IOException {
        LocalServer s = start(new File(args.length > 0 ? args[0] : "server"));
        System.out.println("Serving " + s.root + " at " + s.baseUrl());
    }
}
