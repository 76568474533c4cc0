/*
 * Replacement for the Instagram API (https://api.instagram.com), which no run or test may reach: a
 * small server on 127.0.0.1 that searches its own data file (instagram-data.json beside this file)
 * and makes each picture as a PNG in the colour the data names. Its OAuth authorize page is a plain
 * sign-in stand-in: it redirects at once to redirect_uri#access_token=<a token it issues>, and the
 * API accepts only the tokens it issued.
 */
package instagram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class InstagramApiServer {

    private final HttpServer server;
    private final JSONObject data;
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    public InstagramApiServer() throws IOException, JSONException {
        try (InputStream in = InstagramApiServer.class.getResourceAsStream("instagram-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app's "instagram.api.url" setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        issuedTokens.add(token);
        return token;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/oauth/authorize")) {
                authorize(exchange, query);
            } else if (path.startsWith("/pictures/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", picture(path.substring(10, path.length() - 4)));
            } else if (!path.startsWith("/v1/")) {
                error(exchange, 404, "NotFound", "No such page.");
            } else if (!issuedTokens.contains(query.get("access_token"))) {
                error(exchange, 400, "OAuthAccessTokenException", "The access_token provided is invalid.");
            } else {
                api(exchange, path.substring(4).split("/"), query.getOrDefault("q", ""));
            }
        } catch (JSONException | RuntimeException e) {
            error(exchange, 500, "ServerError", String.valueOf(e));
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String redirectUri = query.get("redirect_uri");
        // Unlike the public authorize page, this one asks for no client_id, scope or sign-in, and
        // it serves only response_type=token, while the public API also ran the code flow.
        String location = "token".equals(query.get("response_type"))
                ? redirectUri + "#access_token=" + issueToken()
                : redirectUri + "?error=unsupported_response_type&error_description=Only+response_type%3Dtoken+is+supported.";
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    /** users/search, tags/search, users/{id}/media/recent and tags/{name}/media/recent */
    private void api(HttpExchange exchange, String[] parts, String q) throws IOException, JSONException {
        boolean users = parts[0].equals("users");
        JSONArray entries = data.getJSONArray(users ? "users" : "tags");
        String nameKey = users ? "username" : "name";
        JSONArray found = new JSONArray();
        if (parts.length == 2 && parts[1].equals("search")) {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (!q.isEmpty() && entry.getString(nameKey).toLowerCase().contains(q.toLowerCase())) {
                    // Search results carry only these fields, where the public API gave more per
                    // user, such as the full name.
                    found.put(users
                            ? new JSONObject().put("id", entry.getString("id")).put("username", entry.getString("username"))
                                    .put("profile_picture", pictureUrl(entry.getString("picture")))
                            : new JSONObject().put("name", entry.getString("name"))
                                    .put("media_count", entry.getJSONArray("media").length()));
                }
            }
        } else if (parts.length == 4 && parts[2].equals("media") && parts[3].equals("recent")) {
            JSONObject entry = null;
            for (int i = 0; i < entries.length(); i++) {
                if (entries.getJSONObject(i).getString(users ? "id" : "name").equals(parts[1])) {
                    entry = entries.getJSONObject(i);
                }
            }
            if (entry == null) {
                error(exchange, 400, "APINotFoundError", "this " + (users ? "user" : "tag") + " does not exist");
                return;
            }
            if (entry.optBoolean("private")) {
                error(exchange, 400, "APINotAllowedError", "you cannot view this resource");
                return;
            }
            // Every media entry comes back in one reply with no paging, and each image has only
            // low_resolution, where the public API paged its results and also gave thumbnail and
            // standard_resolution sizes.
            JSONArray media = entry.getJSONArray("media");
            for (int i = 0; i < media.length(); i++) {
                JSONObject image = new JSONObject().put("url", pictureUrl(media.getString(i)));
                found.put(new JSONObject().put("type", "image")
                        .put("images", new JSONObject().put("low_resolution", image)));
            }
        } else {
            error(exchange, 404, "NotFound", "No such endpoint.");
            return;
        }
        send(exchange, 200, "application/json", new JSONObject().put("meta", new JSONObject().put("code", 200))
                .put("data", found).toString().getBytes(StandardCharsets.UTF_8));
    }

    private String pictureUrl(String colour) {
        return getBaseUrl() + "/pictures/" + colour + ".png";
    }

    /** A 320x320 picture filled with the colour RRGGBB. */
    private static byte[] picture(String colour) throws IOException {
        BufferedImage image = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(colour, 16);
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 320; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void error(HttpExchange exchange, int code, String type, String message) throws IOException {
        String body = "{\"meta\":{\"code\":" + code + ",\"error_type\":\"" + type + "\",\"error_message\":"
                + JSONObject.quote(message) + "}}";
        send(exchange, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
