/*
 * Stand-in for the app's backend, which cannot be had: a small HTTP and websocket server on this
 * machine that keeps all state in memory and computes every answer from it (no canned data).
 * It serves the older API with the "result" envelope under /app and at the root (Legacy), the v4
 * API with its ApiResponse envelope (V4), link previews at /api/og, uploaded images and videos at
 * /files/{id}, small share pages at /t/{talkId}[/{postId}] and /u/{user}, and the websocket /ws/sock?token=
 * (binary frames: a 4-byte command id, then JSON) on a second port.
 *
 * Start: in-process StubServer.start(port) ... stop(), or standalone
 *   java -cp <app class path>:<these classes> jp.ixsavel.stubserver.StubServer [port]
 * Settings (system properties): stubserver.port and stubserver.host (by default the port and host
 * of the app's own setting ixsavel.server, else 8080 and localhost; the host is the name put into
 * the URLs handed to the app and the address bound), stubserver.wsPort (port + 1),
 * stubserver.verbose (log every request).
 * Verification codes that a real backend would send by SMS or mail (sign-up, and the password reset
 * page at /password/reset) are printed to the log and can be read with lastCode() / codeFor(phoneOrMail).
 */
package jp.ixsavel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static jp.ixsavel.stubserver.J.o;

public final class StubServer {
    /** Route flags: no token, token if sent, token required; UNLOCKED runs outside the store lock. */
    static final int NO = 0, OPT = 1, AUTH = 2, UNLOCKED = 4;
    private static volatile StubServer current;
    private static final URI APP_SERVER = URI.create(System.getProperty("ixsavel.server", "http://localhost:8080"));

    interface H {
        Object run(Req r) throws Exception;
    }

    /** An error answer: a result code for the older API, an HTTP status for v4. */
    static final class ApiEx extends RuntimeException {
        final int code, http;

        ApiEx(int code, int http, String message) {
            super(message);
            this.code = code;
            this.http = http;
        }
    }

    static ApiEx err(int code, int http, String message) {
        return new ApiEx(code, http, message);
    }

    static final class Part {
        String name, filename, type;
        byte[] data;
    }

    /** A response sent as it is. */
    static final class Raw {
        final int status;
        final String type;
        final byte[] data;
        final Map<String, String> headers = new LinkedHashMap<>();

        Raw(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    private static final class Route {
        final String method;
        final String[] seg;
        final int flags;
        final char kind; // L older API, V v4, R raw
        final H h;

        Route(String spec, int flags, char kind, H h) {
            String[] p = spec.split(" ", 2);
            method = p[0];
            seg = split(p[1]);
            this.flags = flags;
            this.kind = kind;
            this.h = h;
        }
    }

    /** One request: query, form, multipart text and JSON body fields, files, path variables, caller. */
    static final class Req {
        final String method, path;
        final Map<String, List<String>> p = new LinkedHashMap<>();
        final Map<String, Part> files = new HashMap<>();
        final Map<String, String> vars = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        Object json;
        Store.User me;
        String token;

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        void add(String k, String v) {
            p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }

        String s(String k) {
            List<String> l = p.get(k);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        String s(String k, String def) {
            String v = s(k);
            return v == null ? def : v;
        }

        String req(String k) {
            String v = s(k);
            if (v == null || v.isEmpty()) throw err(1001, 400, k + " is required.");
            return v;
        }

        long l(String k, long def) {
            try {
                String v = s(k);
                return v == null || v.isEmpty() ? def : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw err(1001, 400, k + " must be a number.");
            }
        }

        int i(String k, int def) {
            return (int) l(k, def);
        }

        Boolean b(String k) {
            String v = s(k);
            return v == null ? null : Boolean.valueOf("true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim()));
        }

        List<String> all(String k) {
            return p.getOrDefault(k, new ArrayList<>());
        }

        /** A comma-joined id list. */
        List<String> ids(String k) {
            List<String> l = new ArrayList<>();
            for (String v : all(k)) for (String x : v.split(",")) if (!x.trim().isEmpty()) l.add(x.trim());
            return l;
        }

        Map<String, Object> body() {
            return J.map(json);
        }
    }

    final Store store;
    final Ws ws;
    final String host;
    private final HttpServer http;
    private final int port, wsPort;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    private volatile String lastCode;
    /** The "force" flag /appinfo answers: above 0 asks the app to update before use. */
    public volatile int forceUpdate;
    /** The result type of the older API's error answers: 0 asks the app for a toast, others for an alert dialog. */
    public volatile int errorType;
    /** While set, every request is answered 503, as during maintenance. */
    public volatile boolean maintenance;
    /** What Twitter and Facebook tell about the account behind an access token: nickname, description, image. */
    private final Map<String, String[]> snsProfiles = new ConcurrentHashMap<>();
    private final boolean verbose = Boolean.getBoolean("stubserver.verbose");

    private StubServer(int port, int wsPort) throws IOException {
        host = System.getProperty("stubserver.host", APP_SERVER.getHost() != null ? APP_SERVER.getHost() : "localhost");
        InetAddress bind = InetAddress.getByName(host);
        http = HttpServer.create(new InetSocketAddress(bind, port), 0);
        this.port = http.getAddress().getPort();
        if (wsPort == 0) try (ServerSocket s = new ServerSocket(0, 1, bind)) {
            wsPort = s.getLocalPort();
        }
        this.wsPort = wsPort;
        store = new Store(this);
        ws = new Ws(new InetSocketAddress(bind, wsPort));
        Legacy.routes(this);
        V4.routes(this);
        raw("GET /u/{code}", r -> page(r, "u"));
        raw("GET /t/{talk}", r -> page(r, "t"));
        raw("GET /t/{talk}/{post}", r -> page(r, "t"));
        raw("GET /lp/{talk}", r -> page(r, "t"));
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-http");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts the server on the given HTTP port (0 = any free port); the websocket gets the next port. */
    public static StubServer start(int port) throws IOException {
        return start(port, Integer.getInteger("stubserver.wsPort", port == 0 ? 0 : port + 1));
    }

    public static StubServer start(int port, int wsPort) throws IOException {
        StubServer s = new StubServer(port, wsPort);
        s.http.start();
        s.ws.start();
        for (int i = 0; ; i++) {
            try (Socket c = new Socket(s.host, s.wsPort)) {
                break;
            } catch (IOException e) {
                if (i == 100) {
                    s.stop();
                    throw new IOException("the websocket port " + s.wsPort + " could not be opened", e);
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        current = s;
        s.log("listening on " + s.base() + ", websocket ws://" + s.host + ":" + s.wsPort + "/ws/sock");
        return s;
    }

    public void stop() {
        http.stop(0);
        try {
            ws.stop(1000);
        } catch (Exception ignored) {
        }
        if (current == this) current = null;
    }

    /** The most recently started server, or null. */
    public static StubServer current() {
        return current;
    }

    public int port() {
        return port;
    }

    public int wsPort() {
        return wsPort;
    }

    /** http://host:port, the root of every URL this server hands out. */
    public String base() {
        return "http://" + host + ":" + port;
    }

    /** Whether some account has registered this device token for push. */
    public boolean hasDevice(String deviceToken) {
        for (Store.User u : store.users.values()) if (u.devices.contains(deviceToken)) return true;
        return false;
    }

    /** The logs, reports and shares (tweets asked for) the server has taken, oldest first. */
    public List<Map<String, Object>> events() {
        synchronized (store) {
            return new ArrayList<>(store.events);
        }
    }

    /** Sets what the SNS answers for an access token, as its user filled their SNS profile; the picture is kept here. */
    public void snsProfile(String accessToken, String nickname, String description) {
        String image;
        synchronized (store) {
            image = store.put(Store.solid(90, 140, 200), "image/png", "png");
        }
        snsProfiles.put(accessToken, new String[]{nickname, description, image});
    }

    /** The SNS profile behind an access token: nickname, description, image (empty when unknown). */
    String[] snsProfile(String accessToken) {
        return snsProfiles.getOrDefault(accessToken == null ? "" : accessToken, new String[]{"", "", ""});
    }

    /** The last verification code issued. */
    public String lastCode() {
        return lastCode;
    }

    /** The verification code last issued for a phone number or mail address. */
    public String codeFor(String phoneOrMail) {
        return lastCodes.get(phoneOrMail.contains("@") ? phoneOrMail.trim().toLowerCase() : phoneOrMail.replaceAll("[^0-9+]", ""));
    }

    void code(String target, String code) {
        lastCodes.put(target, code);
        lastCode = code;
        log("verification code for " + target + ": " + code);
    }

    void log(String s) {
        System.out.println("[stubserver] " + s);
    }

    public static void main(String[] a) throws IOException {
        int port = APP_SERVER.getPort() > 0 ? APP_SERVER.getPort() : 8080;
        start(a.length > 0 ? Integer.parseInt(a[0]) : Integer.getInteger("stubserver.port", port));
    }

    // ---------------------------------------------------------------- routing

    void legacy(String spec, int flags, H h) {
        routes.add(new Route(spec, flags, 'L', h));
    }

    void v4(String spec, int flags, H h) {
        routes.add(new Route(spec, flags, 'V', h));
    }

    void raw(String spec, H h) {
        routes.add(new Route(spec, OPT, 'R', h));
    }

    static String[] split(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    private static Map<String, String> match(Route r, String[] segs) {
        boolean rest = r.seg.length > 0 && r.seg[r.seg.length - 1].equals("*");
        if (rest ? segs.length < r.seg.length : segs.length != r.seg.length) return null;
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < r.seg.length; i++) {
            String p = r.seg[i];
            if (rest && i == r.seg.length - 1) {
                vars.put("*", String.join("/", Arrays.copyOfRange(segs, i, segs.length)));
            } else if (p.startsWith("{")) {
                vars.put(p.substring(1, p.length() - 1), dec(segs[i]));
            } else if (!p.equals(segs[i])) {
                return null;
            }
        }
        return vars;
    }

    private void handle(HttpExchange x) throws IOException {
        Raw out;
        char kind = 'L';
        try {
            String path = x.getRequestURI().getRawPath(), method = x.getRequestMethod();
            if (verbose) log(method + " " + x.getRequestURI());
            String[] segs = split(path);
            String[] tail = segs.length > 0 && segs[0].equals("app") ? Arrays.copyOfRange(segs, 1, segs.length) : null;
            Route route = null;
            Map<String, String> vars = null;
            if (maintenance) {
                out = json(503, o("title", "Maintenance", "message", "The service is under maintenance.", "url", null));
            } else if (segs.length == 2 && segs[0].equals("files")) {
                Store.Media m = store.media.get(segs[1]);
                out = m == null ? new Raw(404, "text/plain", "not found".getBytes()) : new Raw(200, m.type, m.data);
            } else {
                for (Route r : routes) {
                    if (!r.method.equals("*") && !r.method.equals(method)) continue;
                    vars = r.kind == 'L' && tail != null ? match(r, tail) : null;
                    if (vars == null) vars = match(r, segs);
                    if (vars != null) {
                        route = r;
                        break;
                    }
                }
                if (route == null) {
                    out = json(404, o("result", o("code", 404, "type", 0, "message", "no route " + method + " " + path)));
                } else {
                    kind = route.kind;
                    Req q = request(x, method, path);
                    q.vars.putAll(vars);
                    out = run(route, q);
                }
            }
        } catch (ApiEx e) {
            out = error(kind, e);
        } catch (Throwable e) {
            e.printStackTrace();
            out = error(kind, new ApiEx(1000, 500, "Server error: " + e));
        }
        out.headers.forEach((k, v) -> x.getResponseHeaders().add(k, v));
        x.getResponseHeaders().set("Content-Type", out.type);
        x.sendResponseHeaders(out.status, out.data.length == 0 ? -1 : out.data.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out.data);
        }
    }

    private Raw run(Route route, Req q) throws Exception {
        Object res;
        if ((route.flags & UNLOCKED) != 0) {
            res = call(route, q);
        } else {
            synchronized (store) {
                res = call(route, q);
            }
        }
        if (res instanceof Raw) return (Raw) res;
        if (route.kind == 'V') return json(200, o("resultType", "SUCCESS", "message", null, "fieldErrors", new ArrayList<>(), "data", res));
        Map<String, Object> m = o("result", o("code", 0, "type", 0, "message", null));
        m.putAll(J.map(res));
        return json(200, m);
    }

    private Object call(Route route, Req q) throws Exception {
        if (q.token != null) {
            // One-time tokens (from /token/onetime/publish) only open the movie uploads.
            String uid = store.tokens.containsKey(q.token) || !q.path.contains("/movie/") ? store.tokens.get(q.token) : store.onetime.get(q.token);
            q.me = uid == null ? null : store.users.get(uid);
            if (q.me != null && q.me.status != 0) q.me = null;
        }
        if ((route.flags & 3) == AUTH && q.me == null) throw err(401, 401, "The session has expired.");
        return route.h.run(q);
    }

    static Raw json(int status, Object o) {
        return new Raw(status, "application/json; charset=UTF-8", J.bytes(o));
    }

    private Raw error(char kind, ApiEx e) {
        if (kind == 'R') return new Raw(e.http, "text/plain; charset=UTF-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
        if (kind != 'V') return json(200, o("result", o("code", e.code, "type", errorType, "message", e.getMessage())));
        int h = e.http;
        String type = h == 400 ? "INVALID_PARAM" : h == 401 ? "UNAUTHORIZED" : h == 403 ? "FORBIDDEN" : h == 404 ? "NOT_FOUND" : h == 409 ? "CONFLICT" : "INTERNAL_ERROR";
        return json(h, o("resultType", type, "message", e.getMessage(), "fieldErrors", new ArrayList<>(), "data", null));
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void form(Req q, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) q.add(dec(kv), "");
            else q.add(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
    }

    private Req request(HttpExchange x, String method, String path) throws IOException {
        Req q = new Req(method, path);
        x.getRequestHeaders().forEach((k, v) -> q.headers.put(k.toLowerCase(), v.get(0)));
        q.headers.forEach((k, v) -> {
            // The session token comes as "X-<app>-Auth: Auth <token>" (or -OnetimeAuth for movie uploads).
            if ((k.endsWith("-auth") || k.endsWith("-onetimeauth")) && v.startsWith("Auth ")) q.token = v.substring(5).trim();
        });
        form(q, x.getRequestURI().getRawQuery());
        byte[] body = readAll(x.getRequestBody(), 200 << 20);
        String ct = q.headers.getOrDefault("content-type", "").toLowerCase();
        if (ct.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(x.getRequestHeaders().getFirst("Content-Type"));
            if (m.find()) multipart(q, body, m.group(1));
        } else if (ct.contains("json")) {
            q.json = J.parse(new String(body, StandardCharsets.UTF_8));
        } else {
            form(q, new String(body, StandardCharsets.UTF_8));
        }
        return q;
    }

    static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0 && out.size() < max; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - p.length; i++) {
            for (int k = 0; k < p.length; k++) if (b[i + k] != p[k]) continue outer;
            return i;
        }
        return -1;
    }

    /** Parts without a file name are text fields; the others are files. */
    private static void multipart(Req q, byte[] b, String boundary) {
        byte[] d = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int i = indexOf(b, d, 0);
        while (i >= 0 && i + d.length + 2 <= b.length && b[i + d.length] != '-') {
            int hs = i + d.length + 2, he = indexOf(b, crlf2, hs), next = he < 0 ? -1 : indexOf(b, d, he + 4);
            if (next < 0) break;
            String head = new String(b, hs, he - hs, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, he + 4, Math.max(he + 4, next - 2));
            Matcher name = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head),
                    type = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(head);
            if (name.find()) {
                if (file.find()) {
                    Part p = new Part();
                    p.name = name.group(1);
                    p.filename = file.group(1);
                    p.type = type.find() ? type.group(1) : null;
                    p.data = data;
                    q.files.put(p.name, p);
                } else {
                    q.add(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            i = next;
        }
    }

    // ---------------------------------------------------------------- pages and link previews

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The web page behind a talk's share URL or a user's public URL, with og: tags for previews. */
    private Raw page(Req r, String kind) {
        String title, detail, image, url = base() + r.path;
        if (kind.equals("u")) {
            Store.User u = Legacy.publicUser(store, r.vars.get("code"));
            title = u.name;
            detail = u.detail;
            image = store.picture(u.image);
        } else {
            Store.Talk t = store.talk(r.vars.get("talk"));
            Store.Post p = r.vars.containsKey("post") ? store.post(t, Legacy.num(r.vars.get("post"))) : null;
            title = t.name;
            detail = p == null || p.delete ? t.detail : Store.text(p.body);
            image = store.picture(t.image);
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>"
                + "<meta property=\"og:title\" content=\"" + esc(title) + "\"><meta property=\"og:description\" content=\"" + esc(detail) + "\">"
                + "<meta property=\"og:image\" content=\"" + esc(image) + "\"><meta property=\"og:url\" content=\"" + esc(url) + "\">"
                + "<meta property=\"og:type\" content=\"article\"><meta property=\"og:site_name\" content=\"" + esc(host) + "\"></head>"
                + "<body><h1>" + esc(title) + "</h1><p>" + esc(detail) + "</p></body></html>";
        return new Raw(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** True when every address of the host is on this machine: previews never reach outside. */
    static boolean local(String host) {
        try {
            for (InetAddress a : InetAddress.getAllByName(host))
                if (!a.isLoopbackAddress() && !a.isAnyLocalAddress() && NetworkInterface.getByInetAddress(a) == null) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Reads a page's og: tags (title and description fall back to the page's title and meta description). */
    static Map<String, Object> openGraph(String url) throws IOException {
        for (int hop = 0; hop < 4; hop++) {
            URL u = new URL(url);
            if (!u.getProtocol().startsWith("http") || !local(u.getHost())) throw err(1002, 404, "The page is not reachable from here.");
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(3000);
            c.setReadTimeout(5000);
            c.setRequestProperty("User-Agent", "stubserver-og");
            int status = c.getResponseCode();
            if (status / 100 == 3 && c.getHeaderField("Location") != null) {
                url = new URL(u, c.getHeaderField("Location")).toString();
                continue;
            }
            if (status != 200) throw err(1002, 404, "The page answered " + status + ".");
            String html = new String(readAll(c.getInputStream(), 1 << 20), StandardCharsets.UTF_8);
            Map<String, String> meta = new HashMap<>();
            Matcher m = Pattern.compile("(?is)<meta\\s[^>]*>").matcher(html);
            while (m.find()) {
                String tag = m.group();
                Matcher k = Pattern.compile("(?is)(?:property|name)\\s*=\\s*[\"']([^\"']+)[\"']").matcher(tag), v = Pattern.compile("(?is)content\\s*=\\s*(\"[^\"]*\"|'[^']*')").matcher(tag);
                if (k.find() && v.find()) meta.putIfAbsent(k.group(1).toLowerCase(), unesc(v.group(1).substring(1, v.group(1).length() - 1)));
            }
            Matcher title = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
            return o("title", meta.getOrDefault("og:title", title.find() ? unesc(title.group(1).trim()) : ""),
                    "description", meta.getOrDefault("og:description", meta.getOrDefault("description", "")),
                    "image", meta.get("og:image"), "locale", meta.get("og:locale"), "site", meta.getOrDefault("og:site_name", u.getHost()),
                    "url", meta.getOrDefault("og:url", url), "type", meta.getOrDefault("og:type", "website"));
        }
        throw err(1002, 404, "Too many redirects.");
    }

    private static String unesc(String s) {
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    // ---------------------------------------------------------------- websocket

    /** The notice socket. Frames both ways: 4-byte big-endian command id, then a JSON CommandDto. */
    final class Ws extends WebSocketServer {
        final Map<WebSocket, String> conns = new ConcurrentHashMap<>();

        Ws(InetSocketAddress a) {
            super(a);
        }

        @Override
        public void onOpen(WebSocket c, ClientHandshake h) {
            String d = h.getResourceDescriptor();
            Matcher m = Pattern.compile("[?&]token=([^&]*)").matcher(d);
            String uid;
            synchronized (store) {
                uid = m.find() ? store.tokens.get(dec(m.group(1))) : null;
            }
            if (uid == null || !d.startsWith("/ws/sock")) c.close(4999, "invalid token");
            else conns.put(c, uid);
        }

        @Override
        public void onClose(WebSocket c, int code, String reason, boolean remote) {
            String uid = conns.remove(c);
            if (uid == null || conns.containsValue(uid)) return;
            synchronized (store) {
                for (Store.Talk t : store.talks.values()) t.watching.remove(uid);
            }
        }

        @Override
        public void onMessage(WebSocket c, String message) {
        }

        /** Likes (0x10003) and watch start/stop (0x10015/0x10016) sent by the app. */
        @Override
        public void onMessage(WebSocket c, ByteBuffer b) {
            String uid = conns.get(c);
            byte[] a = new byte[b.remaining()];
            b.get(a);
            if (uid == null || a.length < 4) return;
            synchronized (store) {
                try {
                    Map<String, Object> m = J.map(J.parse(new String(a, 4, a.length - 4, StandardCharsets.UTF_8)));
                    Store.User u = store.users.get(uid);
                    Store.Talk t = store.talk(J.s(m, "talkId"));
                    int cmd = ByteBuffer.wrap(a).getInt();
                    if (cmd == 0x10003) for (Object g : J.list(m.get("goods")))
                        store.clap(u, store.post(t, J.n(J.map(g), "postId", 0)), (int) J.n(J.map(g), "count", 1));
                    else if (cmd == 0x10015 || cmd == 0x10016) store.watch(u, t, cmd == 0x10015);
                } catch (RuntimeException e) {
                    log("websocket command ignored: " + e.getMessage());
                }
            }
        }

        @Override
        public void onError(WebSocket c, Exception e) {
            log("websocket: " + e);
        }

        /** Sends one binary frame per connection of the given users, built for each user as viewer. */
        void send(Collection<String> to, int cmd, Function<Store.User, Map<String, Object>> payload) {
            for (Map.Entry<WebSocket, String> e : conns.entrySet()) {
                if (!to.contains(e.getValue())) continue;
                Map<String, Object> m = o("commandId", cmd);
                m.putAll(payload.apply(store.users.get(e.getValue())));
                byte[] j = J.bytes(m);
                try {
                    e.getKey().send(ByteBuffer.allocate(4 + j.length).putInt(cmd).put(j).array());
                } catch (Exception ex) {
                    log("websocket send failed: " + ex);
                }
            }
        }
    }
}
