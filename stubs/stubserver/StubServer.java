// Replacement for the app's backend server, for tests and local runs: accounts with a session cookie, QR codes and uploaded files, all kept in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the app's API on 127.0.0.1. Requests may come in proxy form (an absolute URI in the
 * request line, as sent when http.proxyHost/http.proxyPort point here) or in origin form; only the
 * URI's path is used for routing, through one root context.
 *
 * JSON answers with 200 carry the envelope {"success", "errors": {field: [messages]}, "object"};
 * any other status carries {"message", "statusCode"}.
 */
public class StubServer {

    // Serialized as the app's models expect; the password never leaves the server.
    static class User { Integer id; String email; String displayName; transient String password; }
    static class Media { Integer id; String mediaType; String data; }
    static class Code {
        Integer id; String key; String url; String apiUrl; String name; List<Media> medias;
        String userName; Integer userId; String texture; String color;
    }
    static class StoredFile { String name; String contentType; byte[] data; }

    /** What to send back: built while holding the lock, written after. */
    static class Reply {
        int status = 200; String contentType = "application/json; charset=utf-8"; byte[] data; String cookie;
    }

    /** A non-2xx answer, sent as {"message", "statusCode"}. */
    @SuppressWarnings("serial")
    static class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private static final String KEY_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_";
    private static final String SESSION = "session";

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final Object lock = new Object();
    private final Map<String, User> usersByEmail = new LinkedHashMap<>(); // lower-cased email -> user
    private final Map<String, User> sessions = new LinkedHashMap<>();
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private int nextUserId = 1, nextCodeId = 1, nextMediaId = 1;

    private HttpServer server;
    private ExecutorService executor;

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newFixedThreadPool(8);
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("StubServer listening on 127.0.0.1:" + s.port());
        System.out.println("Point the app's JVM at it: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port());
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try { respond(ex); } finally { ex.close(); }
    }

    private void respond(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            if (path == null || path.isEmpty()) path = "/";
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            synchronized (lock) {
                reply = route(ex, method, path, body);
            }
        } catch (Fail f) {
            reply = error(f.status, f.getMessage());
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            reply = error(400, "Malformed JSON body");
        } catch (RuntimeException e) {
            reply = error(500, "Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.cookie != null) ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
        ex.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(reply.data); }
    }

    private Reply route(HttpExchange ex, String method, String path, byte[] body) throws Fail {
        String[] seg = path.substring(1).split("/");
        String route = method + " " + (seg.length > 2 ? "/" + seg[0] + "/" + seg[1] + (seg.length == 3 ? "/*" : "/**") : path);
        String sid = sessionId(ex);
        User user = sid == null ? null : sessions.get(sid);
        switch (route) {
            case "POST /account/signup": return signup(jsonBody(body));
            case "POST /account/login": return login(jsonBody(body));
            case "POST /account/resetpassword":
                return userByEmail(str(jsonBody(body), "email")) == null
                        ? invalid("email", "No account with that email") : ok(null);
            case "POST /account/current": return ok(user != null ? user : new JsonObject());
            case "GET /account/logout": {
                if (sid != null) sessions.remove(sid);
                Reply r = ok(null);
                r.cookie = SESSION + "=; Path=/; Max-Age=0";
                return r;
            }
            case "GET /api/code": {
                Integer id = signedIn(user).id;
                List<Code> mine = new ArrayList<>();
                for (Code c : codes.values()) if (id.equals(c.userId)) mine.add(c);
                return ok(mine);
            }
            case "POST /api/code": return createCode(signedIn(user), jsonBody(body));
            case "GET /api/code/*": return ok(findCode(seg[2]));
            case "PUT /api/code/*": {
                Code c = ownCode(seg[2], signedIn(user));
                takeEdits(c, gson.fromJson(jsonBody(body), Code.class));
                return ok(c);
            }
            case "DELETE /api/code/*": return ok(codes.remove(ownCode(seg[2], signedIn(user)).key));
            case "POST /api/file": return upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
            case "GET /api/file/*": case "GET /api/file/**": {
                StoredFile f = files.get(seg[2]);
                if (f == null) throw new Fail(404, "File not found");
                Reply r = new Reply();
                r.contentType = f.contentType;
                r.data = f.data;
                return r;
            }
            default: throw new Fail(404, "Not found: " + method + " " + path);
        }
    }

    // ---- accounts ----

    private Reply signup(JsonObject body) {
        String email = str(body, "email"), password = str(body, "password");
        if (email == null || email.isEmpty()) return invalid("email", "Email is required");
        if (password == null || password.isEmpty()) return invalid("password", "Password is required");
        if (userByEmail(email) != null) return invalid("email", "Email is already taken");
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.displayName = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        u.password = password;
        usersByEmail.put(email.toLowerCase(), u);
        return signIn(u);
    }

    private Reply login(JsonObject body) throws Fail {
        User u = userByEmail(str(body, "email"));
        // The message names an app string resource, which the app localizes.
        if (u == null || !u.password.equals(str(body, "password"))) throw new Fail(401, "error_invalid_password");
        return signIn(u);
    }

    private Reply signIn(User u) {
        String sid = randomString(32);
        sessions.put(sid, u);
        Reply r = ok(u);
        r.cookie = SESSION + "=" + sid + "; Path=/; HttpOnly";
        return r;
    }

    private User userByEmail(String email) {
        return email == null ? null : usersByEmail.get(email.toLowerCase());
    }

    /** The Cookie header's session id that names a live session, if any. */
    private String sessionId(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) for (String header : headers) {
            String sid = param(header, SESSION);
            if (sid != null && sessions.containsKey(sid)) return sid;
        }
        return null;
    }

    private static User signedIn(User user) throws Fail {
        if (user == null) throw new Fail(401, "Not signed in");
        return user;
    }

    // ---- codes ----

    private Reply createCode(User user, JsonObject body) {
        Code sent = gson.fromJson(body, Code.class);
        Code c = new Code();
        do { c.key = randomString(8); } while (codes.containsKey(c.key));
        c.id = nextCodeId++;
        c.url = "/qr/" + c.key;
        c.apiUrl = "/api/code/" + c.key;
        takeEdits(c, sent);
        c.userId = user.id;
        c.userName = user.email;
        codes.put(c.key, c);
        return ok(c);
    }

    /** What the owner may set: the name, medias and decoration, as sent. */
    private void takeEdits(Code c, Code sent) {
        c.name = sent.name;
        c.medias = withMediaIds(sent.medias);
        c.color = sent.color;
        c.texture = sent.texture;
    }

    private Code findCode(String key) throws Fail {
        Code c = codes.get(key);
        if (c == null) throw new Fail(404, "Code not found");
        return c;
    }

    private Code ownCode(String key, User user) throws Fail {
        Code c = findCode(key);
        if (!user.id.equals(c.userId)) throw new Fail(403, "Not your code");
        return c;
    }

    /** Keeps the sent medias in order, giving an id to each that has none. */
    private List<Media> withMediaIds(List<Media> sent) {
        List<Media> out = new ArrayList<>();
        if (sent != null) for (Media m : sent) {
            if (m == null) continue;
            if (m.id == null) m.id = nextMediaId++;
            out.add(m);
        }
        return out;
    }

    // ---- files ----

    /** Stores the multipart part named "file"; the width and height fields are accepted and ignored. */
    private Reply upload(String type, byte[] body) {
        String boundary = type == null ? null : param(type, "boundary");
        StoredFile file = null;
        if (boundary != null && type.toLowerCase().startsWith("multipart/form-data")) {
            // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets.
            String text = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + boundary;
            int pos = text.indexOf(delim);
            while (pos >= 0 && !text.startsWith("--", pos + delim.length())) {
                int headStart = pos + delim.length(), headEnd = text.indexOf("\r\n\r\n", headStart);
                int next = headEnd < 0 ? -1 : text.indexOf("\r\n" + delim, headEnd + 4);
                if (next < 0) break;
                String disposition = null, partType = null;
                for (String line : text.substring(headStart, headEnd).split("\r\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-disposition:")) disposition = line.substring(20).trim();
                    if (lower.startsWith("content-type:")) partType = line.substring(13).trim();
                }
                String fileName = disposition == null ? null : param(disposition, "filename");
                if (fileName != null && "file".equals(param(disposition, "name"))) {
                    file = new StoredFile();
                    file.name = fileName.replaceAll("[^-a-zA-Z0-9_.]", "_");
                    if (file.name.isEmpty()) file.name = "file";
                    file.contentType = partType != null ? partType : "application/octet-stream";
                    file.data = text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                }
                pos = next + 2;
            }
        }
        if (file == null) return invalid("file", "No file");
        String key;
        do { key = randomString(12); } while (files.containsKey(key));
        files.put(key, file);
        JsonObject out = new JsonObject();
        out.addProperty("key", key);
        out.addProperty("absoluteUrl", "/api/file/" + key + "/" + file.name);
        out.addProperty("contentType", file.contentType);
        return ok(out);
    }

    // ---- helpers ----

    /** Value of name=value or name="value" in a ';'-separated header (Cookie, Content-Type, ...). */
    private static String param(String header, String name) {
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = part.substring(eq + 1).trim();
                return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation") // JsonParser.parseString needs Gson 2.8.6+
    private static JsonObject jsonBody(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString().trim();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        return sb.toString();
    }

    private Reply ok(Object object) { return envelope(true, new JsonObject(), object); }

    /** A validation failure: 200 with success false and one message for one field. */
    private Reply invalid(String field, String message) {
        JsonObject errors = new JsonObject();
        errors.add(field, gson.toJsonTree(Collections.singletonList(message)));
        return envelope(false, errors, null);
    }

    private Reply envelope(boolean success, JsonObject errors, Object object) {
        JsonObject env = new JsonObject();
        env.addProperty("success", success);
        env.add("errors", errors);
        env.add("object", gson.toJsonTree(object));
        return json(200, env);
    }

    private Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        body.addProperty("statusCode", status);
        return json(status, body);
    }

    private Reply json(int status, JsonElement json) {
        Reply r = new Reply();
        r.status = status;
        r.data = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        return r;
    }
}
