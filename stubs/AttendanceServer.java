package com.solridex.attendance.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the two servers that PTH Attendance talks to and that can't be had here: the
 * attendance server that BackgroundLocationService posts points to (POST /api/location) and the
 * update server that downloadAndInstallApk fetches the APK from (GET /FILE, served from DIR).
 * Listens on 127.0.0.1 only; plain JDK:
 *
 *   java stubs/AttendanceServer.java PORT DIR TOKEN...     (PORT 0 takes a free port)
 *
 * A batch needs a bearer token given at start (else 403) and the JSON the app sends (else 400);
 * the server keeps and prints its points and answers how many it took and holds in all.
 */
public class AttendanceServer {

    private final HttpServer server;
    private final Path dir;
    private final Set<String> tokens;
    private final List<Object> points = new ArrayList<>();

    public AttendanceServer(int port, Path dir, Collection<String> tokens) throws IOException {
        this.dir = dir.toAbsolutePath().normalize();
        this.tokens = new HashSet<>(tokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/location", this::location);
        server.createContext("/", this::file);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AttendanceServer server = new AttendanceServer(Integer.parseInt(args[0]), Path.of(args[1]),
                Arrays.asList(args).subList(2, args.length));
        System.out.println("AttendanceServer listening on http://127.0.0.1:" + server.port());
    }

    private void location(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        if (!tokens.contains(token)) {
            reply(exchange, 403, "{\"error\":\"device not authorized\"}");
            return;
        }
        Map<?, ?> body;
        List<?> batch;
        try {
            body = (Map<?, ?>) new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).document();
            batch = (List<?>) body.get("points");
            for (Object point : batch) {
                for (String key : new String[] {"latitude", "longitude", "timestamp"}) {
                    if (!(((Map<?, ?>) point).get(key) instanceof Double)) throw new IllegalArgumentException("a point without " + key);
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"error\":\"not a location batch\"}");
            return;
        }
        int total;
        synchronized (points) {
            for (Object point : batch) {
                Map<?, ?> p = (Map<?, ?>) point;
                System.out.printf("point token=%s user=%s lat=%s lon=%s accuracy=%s time=%.0f%n", token, body.get("user_id"),
                        p.get("latitude"), p.get("longitude"), p.get("accuracy"), p.get("timestamp"));
                points.add(point);
            }
            total = points.size();
        }
        reply(exchange, 200, "{\"accepted\":" + batch.size() + ",\"total\":" + total + "}");
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "{\"error\":\"no such file\"}");
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream os = exchange.getResponseBody()) {
            Files.copy(file, os);
        }
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Reads JSON into maps, lists, strings, doubles, booleans and nulls; throws on anything else. */
    private static final class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object document() {
            Object value = value();
            if (skipSpace() != text.length()) throw new IllegalArgumentException("trailing text at " + pos);
            return value;
        }

        private int skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
            return pos;
        }

        private boolean take(char c) {
            if (skipSpace() < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) throw new IllegalArgumentException("expected " + c + " at " + pos);
        }

        private Object value() {
            skipSpace();
            if (take('{')) {
                Map<String, Object> map = new LinkedHashMap<>();
                if (take('}')) return map;
                do {
                    skipSpace();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (take(','));
                expect('}');
                return map;
            }
            if (take('[')) {
                List<Object> list = new ArrayList<>();
                if (take(']')) return list;
                do {
                    list.add(value());
                } while (take(','));
                expect(']');
                return list;
            }
            if (pos < text.length() && text.charAt(pos) == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-.0123456789eE".indexOf(text.charAt(pos)) >= 0) pos++;
            return Double.valueOf(text.substring(start, pos));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
                if (c == '\\') {
                    c = text.charAt(pos++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                out.append(c);
            }
            return out.toString();
        }
    }
}
