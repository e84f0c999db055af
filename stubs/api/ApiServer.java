/*
 * Stand-in for the app's API server, which can't be had here: a small working replacement on
 * com.sun.net.httpserver, run on its own from the project's root:
 *
 *     java stubs/api/ApiServer.java
 *
 * It listens on the port that api_base_url names (src/main/res/values/settings.xml), prints each
 * request it gets, and serves logins for the users of stubs/api/users.txt ("name:password" lines),
 * token refreshes and the vehicle-tracking positions. Settings: -Dapi.key (by default the shipped
 * api_key) and -Dtoken.seconds, how long a token lives (300).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final Pattern POSITION = Pattern.compile("/data-entry/vehicle-tracking/reservations/([^/]+)/add-position/");
    private static final Pattern RESERVATION = Pattern.compile("/data-entry/vehicle-tracking/reservations/([^/]+)/");

    private final String apiKey;
    private final long tokenMillis;
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final Map<String, String> tokenOfRefresh = new HashMap<>();
    private final Map<String, List<String>> positions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    ApiServer(String apiKey, long tokenMillis, List<String> userLines) {
        this.apiKey = apiKey;
        this.tokenMillis = tokenMillis;
        for (String line : userLines) {
            String[] user = line.split(":", 2);
            if (user.length == 2) users.put(user[0].trim(), user[1].trim());
        }
    }

    public static void main(String[] args) throws IOException {
        String settings = Files.readString(Path.of("src/main/res/values/settings.xml"));
        URI baseUrl = URI.create(setting(settings, "api_base_url"));
        ApiServer api = new ApiServer(System.getProperty("api.key", setting(settings, "api_key")),
                Long.getLong("token.seconds", 300) * 1000, Files.readAllLines(Path.of("stubs/api/users.txt")));

        HttpServer server = HttpServer.create(new InetSocketAddress(baseUrl.getHost(), baseUrl.getPort()), 0);
        server.createContext("/", api::handle);
        server.start();
        System.out.println("API stand-in listening on " + baseUrl);
    }

    private static String setting(String xml, String name) {
        Matcher matcher = Pattern.compile("<string name=\"" + name + "\"[^>]*>([^<]*)</string>").matcher(xml);
        if (!matcher.find()) throw new IllegalStateException("No setting " + name);
        return matcher.group(1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] reply = answer(method, path, body, exchange.getRequestHeaders().getFirst("API-KEY"),
                exchange.getRequestHeaders().getFirst("Authorization"));

        System.out.println("API: " + method + " " + path + (body.isEmpty() ? "" : " " + body) + " -> " + reply[0] + " " + reply[1]);
        byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The status and the body of the answer to one request. */
    private synchronized String[] answer(String method, String path, String body, String key, String authorization) {
        if (!apiKey.equals(key)) return error("403", "invalid_api_key", "Invalid API key");
        if (method.equals("POST") && path.equals("/auth/token/")) return logIn(body);
        if (method.equals("POST") && path.equals("/auth/token-refresh/")) return refresh(body);

        if (authorization == null || !authorization.startsWith("JWT ")) {
            return error("401", "not_authenticated", "Authentication credentials were not provided");
        }
        Long expiry = tokenExpiry.get(authorization.substring(4));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return error("403", "authentication_failed", "The token is unknown or expired");
        }

        Matcher position = POSITION.matcher(path);
        if (method.equals("POST") && position.matches()) {
            String lat = field(body, "lat");
            String lng = field(body, "lng");
            if (lat == null || lng == null) return error("400", "invalid_position", "lat and lng are required");
            positions.computeIfAbsent(position.group(1), id -> new ArrayList<>())
                    .add("{\"lat\": " + lat + ", \"lng\": " + lng + "}");
            return new String[]{"201", "{}"};
        }
        Matcher reservation = RESERVATION.matcher(path);
        if (method.equals("GET") && reservation.matches()) {
            String id = reservation.group(1);
            return new String[]{"200", "{\"id\": \"" + id + "\", \"positions\": "
                    + positions.getOrDefault(id, List.of()) + "}"};
        }
        return error("404", "not_found", "Not found");
    }

    private String[] logIn(String body) {
        String username = field(body, "username");
        String password = field(body, "password");
        if (username == null || password == null) {
            String missing = username == null ? "username" : "password";
            return new String[]{"400", "{\"" + missing + "\": [{\"code\": \"required\", \"message\": \"This field is required\","
                    + " \"user_message\": \"Please enter your " + missing + "\"}]}"};
        }
        if (!password.equals(users.get(username))) {
            return new String[]{"400", "{\"non_field_errors\": [{\"code\": \"invalid_credentials\","
                    + " \"message\": \"Wrong username or password\", \"user_message\": \"Wrong username or password\"}]}"};
        }
        return newPair();
    }

    private String[] refresh(String body) {
        String oldToken = tokenOfRefresh.remove(String.valueOf(field(body, "refresh_token")));
        if (oldToken == null) return error("400", "invalid_refresh_token", "The refresh token is unknown");
        tokenExpiry.remove(oldToken);
        return newPair();
    }

    private String[] newPair() {
        String token = randomValue();
        String refreshToken = randomValue();
        tokenExpiry.put(token, System.currentTimeMillis() + tokenMillis);
        tokenOfRefresh.put(refreshToken, token);
        return new String[]{"200", "{\"token\": \"" + token + "\", \"refresh_token\": \"" + refreshToken + "\"}"};
    }

    private String randomValue() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        for (byte b : bytes) value.append(String.format("%02x", b));
        return value.toString();
    }

    private static String[] error(String status, String code, String message) {
        return new String[]{status, "{\"code\": \"" + code + "\", \"message\": \"" + message + "\", \"user_message\": \"" + message + "\"}"};
    }

    /** The value of a top-level field of a flat JSON object: a string's text or a number's digits. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9][0-9.eE+-]*))").matcher(json);
        if (!matcher.find()) return null;
        return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
    }
}
