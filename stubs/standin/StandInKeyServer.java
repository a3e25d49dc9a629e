package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.msgpack.jackson.dataformat.MessagePackFactory;

/**
 * A stand-in for the key server ("Glam") that GlamClient calls; it is not the real thing. Written
 * from GlamClient and KeyController alone:
 * <ul>
 * <li>POST /glamservice/login, form fields username and password: a right pair gets a session
 * cookie, a wrong one 401.</li>
 * <li>GET /glamservice/key?limit=&offset= with that cookie: one page of the keys, as the MessagePack
 * of a GlamResult holding a PaginationList of GlamKeyDto.</li>
 * <li>DELETE /glamservice/login: ends the session.</li>
 * </ul>
 * The keys come from a data file that is read at each page request: one key a line,
 * {@code keyId,serialNo,boxNo,swVersion}; blank lines and lines starting with # are skipped.
 *
 * Start: {@code mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StandInKeyServer
 * -Dexec.args="8091 stubs/keys.csv dbp dbp"} (port, data file, username, password; these are the
 * defaults).
 */
public class StandInKeyServer {

    private static final String COOKIE = "GLAMSESSION";

    private final HttpServer server;
    private final Path dataFile;
    private final String username;
    private final String password;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public StandInKeyServer(int port, Path dataFile, String username, String password) throws IOException {
        this.dataFile = dataFile;
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/glamservice/login", this::login);
        server.createContext("/glamservice/key", this::keys);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/keys.csv");
        StandInKeyServer keyServer = new StandInKeyServer(port, file, args.length > 2 ? args[2] : "dbp",
                args.length > 3 ? args[3] : "dbp");
        keyServer.start();
        System.out.println("Stand-in key server on 127.0.0.1:" + port + " serving " + file.toAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if ("POST".equals(method)) {
            Map<String, String> form = parse(new String(readAll(exchange), StandardCharsets.UTF_8));
            if (username.equals(form.get("username")) && password.equals(form.get("password"))) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/glamservice");
                answer(exchange, 200, "{\"resultCode\":0,\"resultMessage\":\"Logged in\"}");
            } else {
                answer(exchange, 401, "{\"resultCode\":401,\"resultMessage\":\"Wrong username or password\"}");
            }
        } else if ("DELETE".equals(method)) {
            String session = session(exchange);
            if (session == null) {
                answer(exchange, 401, "{\"resultCode\":401,\"resultMessage\":\"Not logged in\"}");
            } else {
                sessions.remove(session);
                answer(exchange, 200, "{\"resultCode\":0,\"resultMessage\":\"Logged out\"}");
            }
        } else {
            answer(exchange, 405, "");
        }
    }

    private void keys(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        if (session(exchange) == null) {
            answer(exchange, 401, "{\"resultCode\":401,\"resultMessage\":\"Not logged in\"}");
            return;
        }
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        int limit;
        int offset;
        try {
            limit = Integer.parseInt(query.getOrDefault("limit", "10"));
            offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        } catch (NumberFormatException e) {
            answer(exchange, 400, "{\"resultCode\":400,\"resultMessage\":\"limit and offset must be numbers\"}");
            return;
        }
        List<String[]> keys = readKeys();
        StringBuilder list = new StringBuilder();
        for (int i = Math.max(offset, 0); i < keys.size() && i < offset + limit; i++) {
            String[] key = keys.get(i);
            if (list.length() > 0) {
                list.append(',');
            }
            list.append("{\"keyId\":").append(quote(key[0]))
                    .append(",\"serialNo\":").append(Integer.parseInt(key[1].trim()))
                    .append(",\"boxNo\":").append(quote(key.length > 2 ? key[2] : ""))
                    .append(",\"swVersion\":").append(quote(key.length > 3 ? key[3] : ""))
                    .append('}');
        }
        String page = "{\"resultCode\":0,\"resultMessage\":\"OK\",\"serviceResultCode\":\"SFC_OK\","
                + "\"result\":{\"totRowCount\":" + keys.size() + ",\"queryRowCount\":" + limit
                + ",\"queryOffset\":" + offset + ",\"list\":[" + list + "]}}";
        // the page is written as JSON, then sent as MessagePack
        answer(exchange, 200, new ObjectMapper(new MessagePackFactory()).writeValueAsBytes(new ObjectMapper().readTree(page)),
                "application/x-msgpack");
    }

    private List<String[]> readKeys() throws IOException {
        List<String[]> keys = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                keys.add(line.trim().split(",", -1));
            }
        }
        return keys;
    }

    private String session(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && COOKIE.equals(pair[0]) && sessions.contains(pair[1])) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, String> parse(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    values.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
                }
            }
        }
        return values;
    }

    private static String quote(String text) {
        return "\"" + text.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        answer(exchange, status, body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void answer(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
