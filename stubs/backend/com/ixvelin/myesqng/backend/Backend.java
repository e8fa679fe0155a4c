package com.ixvelin.myesqng.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the portal server the app talks to (the URL strings in res/values/strings.xml).
 * One program on the JDK's own HTTP server, on this machine only. Its state starts from
 * seed.json beside it and changes with the requests: every answer is computed from the request
 * and that state. Run alone: `mvn -q test-compile exec:java` (port 8089, or -Dexec.args=PORT);
 * tests call start(port) in-process.
 */
public class Backend {

    /** One endpoint: computes the body of the answer from the request and the stored state. */
    public interface Route {
        Object answer(Request request) throws Exception;
    }

    /** A request's parameters: the query string, a form body, or a JSON body (by its Content-Type), merged. */
    public static class Request {
        public final String path;
        public final Map<String, String> params = new HashMap<String, String>();
        public JSONObject json = new JSONObject();

        Request(String path) {
            this.path = path;
        }

        public String param(String name) {
            if (params.containsKey(name)) return params.get(name);
            return json.has(name) ? json.optString(name) : "";
        }
    }

    private static Backend running;
    /** Everything stored: seed.json as loaded, then changed by the requests. */
    public final JSONObject data;
    private final TreeMap<String, Route> routes = new TreeMap<String, Route>();
    private HttpServer server;
    private int nextId = 1000;

    Backend(JSONObject data) {
        this.data = data;
        MemberRoutes.register(this);
        BookingRoutes.register(this);
        MemberPlusRoutes.register(this);
    }

    /** Starts the stand-in once per process on the given port and returns it. */
    public static synchronized Backend start(int port) throws Exception {
        if (running == null) {
            Backend backend = new Backend(new JSONObject(new String(read(Backend.class.getResourceAsStream("/seed.json")), StandardCharsets.UTF_8)));
            backend.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            backend.server.createContext("/", backend::handle);
            backend.server.start();
            running = backend;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Backend stand-in listening on localhost:" + running.server.getAddress().getPort());
    }

    /** Registers a route; a path ending in '/' also takes every path below it. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** A new id, unique in this run, for stored rows. */
    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    /** The user whose session the request names (sid and ds), or null. */
    public JSONObject sessionUser(Request request) throws JSONException {
        JSONObject session = data.getJSONObject("sessions").optJSONObject(request.param("sid"));
        if (session == null || !session.optString("ds").equals(request.param("ds"))) return null;
        return user(session.getString("username"));
    }

    public JSONObject user(String username) throws JSONException {
        return data.getJSONObject("users").optJSONObject(username);
    }

    /** Opens a session for the user and returns its sid; the ds is the user's data source. */
    public String openSession(String username) throws JSONException {
        String sid = "S" + newId();
        data.getJSONObject("sessions").put(sid, new JSONObject().put("username", username)
                .put("ds", user(username).getString("ds")));
        return sid;
    }

    /** The array stored under name, created when absent. */
    public JSONArray list(String name) throws JSONException {
        if (!data.has(name)) data.put(name, new JSONArray());
        return data.getJSONArray(name);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Request request = new Request(path);
            parseForm(exchange.getRequestURI().getRawQuery(), request.params);
            String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json")) request.json = new JSONObject(body);
            else parseForm(body, request.params);
            Route route = routes.get(path);
            if (route == null) {
                Map.Entry<String, Route> below = routes.floorEntry(path);
                if (below != null && below.getKey().endsWith("/") && path.startsWith(below.getKey())) route = below.getValue();
            }
            Object answer = route == null ? null : route.answer(request);
            byte[] out = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(route == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static void parseForm(String text, Map<String, String> into) throws Exception {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }
}
