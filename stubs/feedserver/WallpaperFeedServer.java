// Replacement for the wallpaper feed host (a published spreadsheet feed), which cannot be reached
// here. It answers GET .../feeds/list/{id}/od6/public/values with the same JSON
// (feed.entry[].gsx$name/url/blurrurl/thumb/date.$t) listing the image files of one folder, and
// serves those files under /files/. A missing folder answers 404 (an error reply).
// Start: java -cp <build>/classes feedserver.WallpaperFeedServer <folder> [port]; then point the app
// at it with -Dwallpaper.feed.url=http://127.0.0.1:<port>/ (see README).
package feedserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class WallpaperFeedServer {

    private final File folder;
    private final HttpServer server;

    public WallpaperFeedServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to put in the wallpaper.feed.url setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (!"GET".equals(exchange.getRequestMethod()) || !folder.isDirectory()) {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/feeds/list/") && path.endsWith("/od6/public/values")) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                reply(exchange, 200, "application/json",
                        feed("http://" + host + "/files/").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                File file = new File(folder, URLDecoder.decode(path.substring(7), "UTF-8"));
                if (file.isFile() && file.getParentFile().equals(folder) && isImage(file.getName())) {
                    reply(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private String feed(String filesUrl) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        JsonArray entries = new JsonArray();
        for (File file : files) {
            if (!file.isFile() || !isImage(file.getName())) {
                continue;
            }
            String url = filesUrl + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
            JsonObject entry = new JsonObject();
            entry.add("title", text(file.getName()));
            entry.add("gsx$name", text(file.getName().replaceFirst("\\.[^.]*$", "")));
            entry.add("gsx$url", text(url));
            entry.add("gsx$blurrurl", text(url));
            entry.add("gsx$thumb", text(url));
            entry.add("gsx$date", text(dateFormat.format(new Date(file.lastModified()))));
            entries.add(entry);
        }
        JsonObject feed = new JsonObject();
        feed.addProperty("xmlns", "http://www.w3.org/2005/Atom");
        feed.add("title", text(folder.getName()));
        feed.add("entry", entries);
        JsonObject root = new JsonObject();
        root.addProperty("version", "1.0");
        root.addProperty("encoding", "UTF-8");
        root.add("feed", feed);
        return root.toString();
    }

    private static JsonObject text(String value) {
        JsonObject text = new JsonObject();
        text.addProperty("$t", value);
        return text;
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".webp");
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        return lower.endsWith(".webp") ? "image/webp" : "image/jpeg";
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: WallpaperFeedServer <folder> [port]");
            System.exit(2);
        }
        WallpaperFeedServer feedServer = new WallpaperFeedServer(new File(args[0]).getAbsoluteFile(),
                args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        feedServer.start();
        System.out.println("wallpaper feed for " + args[0] + " at " + feedServer.baseUrl());
    }
}
