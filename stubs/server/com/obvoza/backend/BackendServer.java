/*
 * Stand-in for the app's backend, which can't be had here. A small HTTP server (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1 that speaks both of the app's clients as the app
 * builds them:
 * - com.ol.apisdk: POST /api/{group}/{action}, a multipart form with object_id and data. data is
 *   the request JSON in Base64, then (for every call but sys/getAccessKey) AES/CBC with the key and
 *   IV that sys/getAccessKey handed to that object_id, then ApiAbstract.rotate; replies are encoded
 *   the same way. Each call carries the token_key and token_time that sys/getAccessToken gave just
 *   before it. /api/lib/{group}/{action} (file transfers) answers with the Content-Res header.
 * - com.obvoza.restapisdk: /{name}, GET with query parameters or POST with a JSON body; the reply is
 *   a plain JSON object.
 * - /media/...: the lesson media that the replies name (see Media).
 * Answers are computed by ApiCalls and RestCalls from each request and the data file
 * backend-data.json beside this class; what requests change is kept in memory for the server's
 * life. Tests and the start runner call start(domain) with the app's R.string.domain; main runs it
 * alone.
 */
package com.obvoza.backend;

import com.ol.apisdk.AESCrypt;
import com.ol.apisdk.ApiAbstract;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    /**
     * The app's res/values/strings.xml "domain" (restapi_domain, vue_domain and webview_domain are
     * the same); used only when main is given no domain.
     */
    public static final String DOMAIN = "127.0.0.1:18080";
    /** Key under which the running HttpServer is left in the system properties (see start). */
    private static final String RUNNING = "zen.backend.server";
    private static final long TOKEN_SECONDS = 300;
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static HttpServer server;
    private static Data data;
    private static Media media;
    private static ApiCalls apiCalls;
    private static RestCalls restCalls;
    /** object_id -> {aes_key, aes_iv} handed out by sys/getAccessKey. */
    private static final Map<String, JSONObject> accessKeys = new HashMap<>();
    /** token_key -> {object_id, token_time} handed out by sys/getAccessToken, each good for one call. */
    private static final Map<String, JSONObject> accessTokens = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    /**
     * Starts the server on the "host:port" the app's strings name, with fresh data, unless it is
     * already running. Robolectric loads this class once per sandbox, so a server started by an
     * earlier sandbox is found through the system properties and stopped first.
     */
    public static synchronized void start(String domain) throws IOException {
        if (server != null)
            return;
        Object earlier = System.getProperties().get(RUNNING);
        if (earlier instanceof HttpServer)
            ((HttpServer) earlier).stop(0);

        String host = domain.substring(0, domain.lastIndexOf(':'));
        int port = Integer.parseInt(domain.substring(domain.lastIndexOf(':') + 1));
        try (InputStream in = BackendServer.class.getResourceAsStream("backend-data.json")) {
            data = new Data(in);
        } catch (JSONException e) {
            throw new IOException("backend-data.json: " + e.getMessage());
        }
        media = new Media("http://" + domain, data);
        apiCalls = new ApiCalls(data);
        restCalls = new RestCalls(data, media);
        accessKeys.clear();
        accessTokens.clear();

        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", BackendServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.getProperties().put(RUNNING, server);
        log("backend stand-in listening on http://" + domain);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            System.getProperties().remove(RUNNING);
            server = null;
        }
    }

    /** The data the server answers from and keeps changes in; tests may read or change it. */
    public static Data data() {
        return data;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : DOMAIN);
    }

    static void log(String text) {
        System.out.println("[backend] " + text);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (BackendServer.class) {
                if (path.startsWith("/api/lib/")) {
                    lib(exchange, path.substring("/api/lib/".length()));
                } else if (path.startsWith("/api/")) {
                    api(exchange, path.substring("/api/".length()), body);
                } else if (path.startsWith("/media/")) {
                    byte[] file = media.serve(path, query(exchange).optString("token"));
                    if (file == null)
                        send(exchange, 403, "text/plain", "no valid token".getBytes(StandardCharsets.UTF_8));
                    else
                        send(exchange, 200, Media.contentType(path), file);
                } else {
                    rest(exchange, path.substring(1), body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // com.ol.apisdk -------------------------------------------------------------------------------

    private static void api(HttpExchange exchange, String query, byte[] body) throws IOException, JSONException {
        Map<String, byte[]> form = multipart(exchange, body);
        String objectId = text(form.get("object_id"));
        String sent = text(form.get("data"));
        String group = query.contains("/") ? query.substring(0, query.indexOf('/')) : query;
        String action = query.contains("/") ? query.substring(query.indexOf('/') + 1) : "";

        if (query.equals("sys/getAccessKey")) {
            // The only call sent and answered without AES: Base64 of the JSON, rotated.
            JSONObject request = new JSONObject(new String(Base64.decode(ApiAbstract.rotate(sent)), StandardCharsets.UTF_8));
            if (objectId.isEmpty())
                objectId = request.optString("object_id");
            JSONObject reply;
            if (objectId.isEmpty()) {
                reply = ApiCalls.error("ESYS0001", "缺少 object_id");
            } else {
                JSONObject keys = accessKeys.get(objectId);
                if (keys == null) {
                    keys = new JSONObject().put("aes_key", randomText(16)).put("aes_iv", randomText(16));
                    accessKeys.put(objectId, keys);
                    log("access key for " + objectId + " (" + request.optString("object_name") + ")");
                }
                reply = new JSONObject().put("object_id", objectId)
                        .put("aes_key", keys.getString("aes_key")).put("aes_iv", keys.getString("aes_iv"));
            }
            complete(reply, group, action);
            send(exchange, 200, "text/plain", ApiAbstract.rotate(Base64.toBase64String(reply.toString().getBytes(StandardCharsets.UTF_8))));
            return;
        }

        JSONObject keys = accessKeys.get(objectId);
        JSONObject request = keys == null ? null : decode(keys, sent);
        JSONObject reply;
        if (keys == null) {
            reply = ApiCalls.error("ESYS0001", "此裝置尚未取得金鑰");
        } else if (request == null) {
            reply = ApiCalls.error("ESYS0002", "資料無法解讀");
        } else if (query.equals("sys/getAccessToken")) {
            String tokenKey = randomText(32);
            String tokenTime = String.valueOf(System.currentTimeMillis() / 1000);
            accessTokens.put(tokenKey, new JSONObject().put("object_id", objectId).put("token_time", tokenTime));
            reply = new JSONObject().put("token_key", tokenKey).put("token_time", tokenTime);
        } else if (!takeToken(objectId, request)) {
            reply = ApiCalls.error("ESYS0003", "存取憑證無效");
        } else {
            request.remove("token_key");
            request.remove("token_time");
            reply = apiCalls.call(query, request);
        }
        complete(reply, group, action);
        if (keys == null) {
            // Without a key for this object_id nothing can be AES-encoded for it.
            send(exchange, 200, "text/plain", ApiAbstract.rotate(Base64.toBase64String(reply.toString().getBytes(StandardCharsets.UTF_8))));
        } else {
            send(exchange, 200, "text/plain", encode(keys, reply));
        }
    }

    /**
     * Nothing in the app sends uploads or downloads, so every /api/lib call is answered as a
     * failed download: Content-Res "0" and the rotated Base64 JSON error.
     */
    private static void lib(HttpExchange exchange, String query) throws IOException, JSONException {
        String[] parts = query.split("/");
        JSONObject reply = ApiCalls.error("ESYS0004", "沒有這個檔案");
        complete(reply, parts[0], parts.length > 1 ? parts[1] : "");
        exchange.getResponseHeaders().set("Content-Res", "0");
        send(exchange, 200, "text/plain", ApiAbstract.rotate(Base64.toBase64String(reply.toString().getBytes(StandardCharsets.UTF_8))));
    }

    /** A token is good once, for the object_id it was given to, within TOKEN_SECONDS. */
    private static boolean takeToken(String objectId, JSONObject request) {
        JSONObject token = accessTokens.remove(request.optString("token_key"));
        if (token == null)
            return false;
        long age = System.currentTimeMillis() / 1000 - Long.parseLong(token.optString("token_time"));
        return token.optString("object_id").equals(objectId)
                && token.optString("token_time").equals(request.optString("token_time"))
                && age <= TOKEN_SECONDS;
    }

    private static JSONObject decode(JSONObject keys, String sent) {
        try {
            String base64 = new AESCrypt(keys.getString("aes_key"), keys.getString("aes_iv")).decrypt(ApiAbstract.rotate(sent));
            return new JSONObject(new String(Base64.decode(base64), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static String encode(JSONObject keys, JSONObject reply) throws JSONException {
        byte[] base64 = Base64.encode(reply.toString().getBytes(StandardCharsets.UTF_8));
        return ApiAbstract.rotate(new AESCrypt(keys.getString("aes_key"), keys.getString("aes_iv")).encrypt(base64));
    }

    /** Every reply carries the two halves of the query and the standard fields. */
    private static void complete(JSONObject reply, String group, String action) throws JSONException {
        reply.put("api_group", group).put("api_action", action);
        standardFields(reply);
        if (!reply.has("page"))
            reply.put("page", new JSONObject());
    }

    /** The fields both clients read from every reply: error_code ("" when fine), error_message, record, rt. */
    private static void standardFields(JSONObject reply) throws JSONException {
        if (!reply.has("error_code"))
            reply.put("error_code", "");
        if (!reply.has("error_message"))
            reply.put("error_message", "");
        if (!reply.has("record"))
            reply.put("record", new JSONArray());
        if (!reply.has("rt"))
            reply.put("rt", new JSONObject());
    }

    // com.obvoza.restapisdk -----------------------------------------------------------------------

    private static void rest(HttpExchange exchange, String name, byte[] body) throws IOException, JSONException {
        JSONObject request = query(exchange);
        if (exchange.getRequestMethod().equals("POST") && body.length > 0) {
            JSONObject posted = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (Iterator<String> keys = posted.keys(); keys.hasNext(); ) {
                String key = keys.next();
                request.put(key, posted.get(key));
            }
        }
        JSONObject reply = restCalls.call(name, exchange.getRequestMethod(), request);
        standardFields(reply);
        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    // HTTP ----------------------------------------------------------------------------------------

    private static JSONObject query(HttpExchange exchange) throws JSONException {
        JSONObject params = new JSONObject();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Parts of a multipart/form-data body by name; ISO-8859-1 keeps the bytes as they are. */
    private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary="))
            return parts;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headEnd < 0 || nameAt < 0 || nameAt > headEnd)
                continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String text(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** The body is sent exactly as given: never empty, no trailing newline. */
    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String randomText(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++)
            text.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        return text.toString();
    }
}
