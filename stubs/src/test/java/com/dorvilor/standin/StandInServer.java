/*
 * STAND-IN: a stand-in for the SDK's backend, which cannot be had. It is not the real service;
 * it serves only what its caller puts in it and keeps what devices send, for tests and the example.
 */
package com.dorvilor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Backend stand-in on 127.0.0.1, two free ports.
 * <p>HTTP ({@link #apiHost()}); every request's path and query is kept ({@link #requests()}):
 * <ul>
 * <li>GET /configuration: the JSON set with {@link #setConfiguration(String)}, else 404.</li>
 * <li>GET /playlist/everybody: {"url": "&lt;apiHost&gt;&lt;everybody path&gt;"} (default path
 * "/playlist/everybody-draft", see {@link #setEverybodyPlaylistPath(String)}).</li>
 * <li>GET any path given to {@link #putPlaylist(String, String)}: that JSON, else 404.</li>
 * <li>POST /auth {"username": .., "password": ..}: {"token": "&lt;random&gt;"} for a user added
 * with {@link #addUser(String, String)}, else 401 {"error": "invalid credentials"}.</li>
 * <li>POST /analytics [event, ...]: keeps each event ({@link #receivedAnalytics()}), replies
 * {"accepted": n}, or the body set with {@link #setAnalyticsReply(String)}.</li>
 * </ul>
 * <p>Websocket ({@link #messageHost()}), path /ms: on open, if the query parameter userId is a
 * token issued by POST /auth, sends {"command":"login","deviceId":"&lt;id&gt;"} (id = the query's
 * deviceId, else a new one); otherwise closes with 1008. Keeps received texts
 * ({@link #socketMessages()}) and every opening's "path?query" ({@link #socketOpenings()});
 * {@link #sendToAll(String)} pushes a text to every open socket; {@link #dropSockets()} closes them.
 */
public final class StandInServer {

    private final Map<String, String> playlists = new ConcurrentHashMap<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> analytics = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> socketMessages = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> socketOpenings = Collections.synchronizedList(new ArrayList<String>());
    private volatile String configuration;
    private volatile String analyticsReply;
    private volatile String everybodyPlaylistPath = "/playlist/everybody-draft";
    private HttpServer http;
    private WebSocketServer socketServer;

    /** @param json the reply of GET /configuration */
    public void setConfiguration(String json) {
        configuration = json;
    }

    /** @param body the reply of POST /analytics from now on, or null for {"accepted": n} */
    public void setAnalyticsReply(String body) {
        analyticsReply = body;
    }

    /** Makes GET on path (for example "/playlist") reply json. */
    public void putPlaylist(String path, String json) {
        playlists.put(path, json);
    }

    /** @param path the path that GET /playlist/everybody names */
    public void setEverybodyPlaylistPath(String path) {
        everybodyPlaylistPath = path;
    }

    /** Lets POST /auth accept this user name and password. */
    public void addUser(String user, String password) {
        users.put(user, password);
    }

    /** @return "path?query" of every HTTP request so far, in order */
    public List<String> requests() {
        return copy(requests);
    }

    /** @return every analytics event received, each as its JSON text */
    public List<String> receivedAnalytics() {
        return copy(analytics);
    }

    /** @return every text received over the websocket */
    public List<String> socketMessages() {
        return copy(socketMessages);
    }

    /** @return the "path?query" of every websocket opening so far, in order */
    public List<String> socketOpenings() {
        return copy(socketOpenings);
    }

    /** Sends a text to every open websocket. */
    public void sendToAll(String json) {
        socketServer.broadcast(json);
    }

    /** Closes every open websocket from the server's side, as a dropped connection. */
    public void dropSockets() {
        for (WebSocket conn : socketServer.getConnections()) {
            conn.close(1001, "dropped");
        }
    }

    /** @return "http://127.0.0.1:&lt;port&gt;" */
    public String apiHost() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** @return "ws://127.0.0.1:&lt;port&gt;" */
    public String messageHost() {
        return "ws://127.0.0.1:" + socketServer.getPort();
    }

    /** Starts both servers; waits at most 10 s for the websocket server to listen. */
    public void start() throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        CountDownLatch listening = new CountDownLatch(1);
        socketServer = new SocketServer(listening);
        socketServer.start();
        if (!listening.await(10, TimeUnit.SECONDS)) {
            throw new IOException("websocket server did not start");
        }
    }

    /** Stops both servers. */
    public void stop() throws InterruptedException {
        http.stop(0);
        socketServer.stop(1000);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        requests.add(uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (!post && path.equals("/configuration") && configuration != null) {
            reply(exchange, 200, configuration);
        } else if (!post && path.equals("/playlist/everybody")) {
            JsonObject reply = new JsonObject();
            reply.addProperty("url", apiHost() + everybodyPlaylistPath);
            reply(exchange, 200, reply.toString());
        } else if (!post && playlists.containsKey(path)) {
            reply(exchange, 200, playlists.get(path));
        } else if (post && path.equals("/auth")) {
            JsonObject credentials = JsonParser.parseString(body).getAsJsonObject();
            String password = users.get(credentials.get("username").getAsString());
            if (password != null && password.equals(credentials.get("password").getAsString())) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                JsonObject reply = new JsonObject();
                reply.addProperty("token", token);
                reply(exchange, 200, reply.toString());
            } else {
                reply(exchange, 401, "{\"error\":\"invalid credentials\"}");
            }
        } else if (post && path.equals("/analytics")) {
            String set = analyticsReply;
            JsonArray events = JsonParser.parseString(body).getAsJsonArray();
            for (JsonElement event : events) {
                analytics.add(event.toString());
            }
            reply(exchange, 200, set != null ? set : "{\"accepted\":" + events.size() + "}");
        } else {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static List<String> copy(List<String> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static Map<String, String> query(String resource) {
        Map<String, String> params = new HashMap<>();
        String raw = URI.create(resource).getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The editor's socket: logs in devices that bring a valid token, keeps what they send. */
    private final class SocketServer extends WebSocketServer {
        private final CountDownLatch listening;

        SocketServer(CountDownLatch listening) {
            super(new InetSocketAddress("127.0.0.1", 0));
            this.listening = listening;
        }

        @Override
        public void onStart() {
            listening.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            socketOpenings.add(resource);
            Map<String, String> params = query(resource);
            if (!URI.create(resource).getPath().equals("/ms") || !tokens.contains(params.get("userId"))) {
                conn.close(1008, "not logged in");
                return;
            }
            String deviceId = params.get("deviceId");
            JsonObject login = new JsonObject();
            login.addProperty("command", "login");
            login.addProperty("deviceId", deviceId != null ? deviceId : UUID.randomUUID().toString());
            conn.send(login.toString());
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            socketMessages.add(message);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            System.out.println("stand-in websocket closed: " + code + " " + reason);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            // A failed start (conn == null) leaves start() waiting, which it bounds.
            System.err.println("stand-in websocket error: " + ex);
        }
    }
}
