// Stand-in for the Valvonex ad server: a small local HTTP server that answers from an inventory
// JSON file and serves the files of the "files" folder beside it.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /init?appId= gives the app's settings, /ad?zoneId=&requestToken= the zone's custom event configs,
 * /track/... is recorded, /files/NAME serves a file. ${server} in the inventory becomes the base URL.
 */
public class AdServer {
    private static final byte[] NO_BODY = new byte[0];

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File filesDir;
    private final String baseUrl;
    private final List<String> trackingHits = new ArrayList<>();
    private JSONObject inventory;

    private AdServer(File inventoryFile, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        filesDir = new File(inventoryFile.getParentFile(), "files");
    }

    public static AdServer start(File inventoryFile) throws IOException {
        return start(inventoryFile, 0);
    }

    public static AdServer start(File inventoryFile, int port) throws IOException {
        AdServer adServer = new AdServer(inventoryFile, port);
        String text = new String(Files.readAllBytes(inventoryFile.toPath()), StandardCharsets.UTF_8);
        try {
            adServer.inventory = new JSONObject(text.replace("${server}", adServer.baseUrl));
        }
        catch (JSONException e) {
            adServer.stop();
            throw new IOException("Cannot parse inventory " + inventoryFile, e);
        }
        adServer.server.createContext("/", adServer::handle);
        adServer.server.setExecutor(adServer.executor);
        adServer.server.start();
        return adServer;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public List<String> getTrackingHits() {
        synchronized (trackingHits) {
            return new ArrayList<>(trackingHits);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/init")) {
                JSONObject app = inventory.getJSONObject("apps").optJSONObject(query.getOrDefault("appId", ""));
                if (app == null) {
                    send(exchange, 404, null, NO_BODY);
                }
                else {
                    send(exchange, 200, "application/json", app.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            else if (path.equals("/ad")) {
                JSONArray zone = inventory.getJSONObject("zones").optJSONArray(query.getOrDefault("zoneId", ""));
                // A copy, so that the request token of one request never reaches the inventory.
                JSONArray configs = new JSONArray(zone == null ? "[]" : zone.toString());
                String requestToken = query.getOrDefault("requestToken", "");
                for (int i = 0; i < configs.length() && !requestToken.isEmpty(); i++) {
                    configs.getJSONObject(i).put("requestToken", requestToken);
                }
                send(exchange, 200, "application/json", configs.toString().getBytes(StandardCharsets.UTF_8));
            }
            else if (path.startsWith("/track/")) {
                synchronized (trackingHits) {
                    trackingHits.add(exchange.getRequestURI().toString());
                }
                send(exchange, 200, null, NO_BODY);
            }
            else if (path.startsWith("/files/")) {
                sendFile(exchange, new File(filesDir, path.substring("/files/".length())));
            }
            else {
                send(exchange, 404, null, NO_BODY);
            }
        }
        catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, null, NO_BODY);
            return;
        }
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1);
        String contentType;
        switch (extension) {
            case "html": contentType = "text/html"; break;
            case "js": contentType = "application/javascript"; break;
            case "xml": contentType = "application/xml"; break;
            case "png": contentType = "image/png"; break;
            case "mp4": contentType = "video/mp4"; break;
            default: contentType = "application/octet-stream";
        }
        send(exchange, 200, contentType, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // -1 tells the server that no body follows.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
