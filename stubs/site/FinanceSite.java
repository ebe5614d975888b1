/*
 * Stand-in for the finance site (not the real site): one loopback server that plays
 * finance.example, ledger.example and updates.example. Its front socket is an HTTP CONNECT /
 * SOCKS5 proxy that tunnels to an internal HTTPS server; the HTTPS handler parses each request,
 * resolves the account from the session cookie or offline token, and routes it by path.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FinanceSite implements AutoCloseable {
    private static final Set<String> HOSTS = Set.of("finance.example", "ledger.example", "updates.example");
    private static final Set<String> OFFLINE_ACTIONS = Set.of("create", "create_with_receipt", "notifications");
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Session(Account user, String csrf) {}
    private record Grant(Account user, long expires) {}

    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "finance-site");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final List<String> tunnels = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final Documents documents = new Documents();
    private final WorkforceApi workforce = new WorkforceApi();
    private final EmployerLedgerApi ledger = new EmployerLedgerApi();
    private ServerSocket front;
    private HttpsServer https;
    private volatile String proxyUser, proxyPassword;
    private volatile byte[] apk, manifest;
    private volatile String apkPath;

    private FinanceSite() {}

    public static FinanceSite start() throws Exception {
        var site = new FinanceSite();
        char[] password = "stubsite".toCharArray();
        var keys = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(System.getProperty("site.keystore", "target/site.p12"))) { keys.load(in, password); }
        var factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        var ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        site.https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        site.https.createContext("/", site::exchange);
        site.https.setExecutor(site.pool);
        site.https.start();
        site.front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        site.pool.execute(site::accept);
        return site;
    }

    public int port() { return front.getLocalPort(); }

    /** Makes HttpURLConnection without an explicit proxy reach the stand-in. */
    public void routeJvm() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port()));
    }

    /** From now on, CONNECT and SOCKS5 tunnels need these credentials. */
    public void requireProxyLogin(String user, String password) { proxyUser = user; proxyPassword = password; }

    /** One entry per tunnel, e.g. "CONNECT finance.example:443 (socks, user u)". */
    public List<String> tunnels() { synchronized (tunnels) { return new ArrayList<>(tunnels); } }

    public List<JSONObject> documents() throws Exception { return documents.documents(); }

    /** Stores a document for the account directly, with the same rules as create; returns {id}. */
    public JSONObject submitAs(long userId, JSONObject body) throws Exception {
        return documents.create(documents.account(userId), body, null, null, null);
    }

    public void publish(byte[] apk, String applicationId, long versionCode, String versionName, int minSdk, List<String> notes) throws Exception {
        var path = "/updates/PFK-manager-" + versionName + ".apk";
        var app = new JSONObject().put("application_id", applicationId).put("version_code", versionCode)
                .put("version_name", versionName).put("min_sdk", minSdk).put("size_bytes", apk.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)))
                .put("apk_url", "https://updates.example" + path).put("notes", new JSONArray(notes));
        this.apk = apk.clone(); apkPath = path;
        manifest = new JSONObject().put("schema_version", 1).put("apps", new JSONObject().put("manager", app))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override public void close() {
        try { front.close(); } catch (IOException ignored) { }
        for (var socket : open) close(socket);
        https.stop(0);
        pool.shutdownNow();
    }

    // ---- front proxy

    private void accept() {
        while (!front.isClosed()) {
            try {
                var socket = front.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) { return; }
        }
    }

    private void serve(Socket client) {
        open.add(client);
        try {
            var in = new BufferedInputStream(client.getInputStream());
            var out = client.getOutputStream();
            in.mark(1);
            int first = in.read();
            in.reset();
            String target = first == 5 ? socks(new DataInputStream(in), out) : connect(in, out);
            if (target == null) { close(client); return; }
            var inner = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
            open.add(inner);
            var back = inner.getInputStream();
            pool.execute(() -> pipe(inner, back, client));
            pipe(client, in, inner);
        } catch (Exception e) {
            close(client);
        }
    }

    /** Copies until either side ends, then closes both sockets. */
    private void pipe(Socket from, InputStream in, Socket to) {
        try {
            var out = to.getOutputStream();
            byte[] buffer = new byte[16384];
            for (int size; (size = in.read(buffer)) != -1; ) { out.write(buffer, 0, size); out.flush(); }
        } catch (IOException ignored) {
        } finally { close(from); close(to); }
    }

    private void close(Socket socket) {
        open.remove(socket);
        try { socket.close(); } catch (IOException ignored) { }
    }

    private String connect(InputStream in, OutputStream out) throws IOException {
        var request = line(in).split(" ");
        var headers = new HashMap<String, String>();
        for (String line; !(line = line(in)).isEmpty(); ) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        if (request.length < 2 || !request[0].equals("CONNECT")) return answer(out, "405 Method Not Allowed", null);
        String user = null, password = null, auth = headers.getOrDefault("proxy-authorization", "");
        if (auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            var pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon >= 0) { user = pair.substring(0, colon); password = pair.substring(colon + 1); }
        }
        if (proxyUser != null && !(proxyUser.equals(user) && proxyPassword.equals(password)))
            return answer(out, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"site\"\r\n");
        if (!allowed(request[1])) return answer(out, "403 Forbidden", null);
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return tunnel(request[1], "http", user);
    }

    private static String answer(OutputStream out, String status, String extra) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + (extra == null ? "" : extra) + "Content-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return null;
    }

    private static String line(InputStream in) throws IOException {
        var bytes = new ByteArrayOutputStream();
        for (int next; (next = in.read()) != '\n'; ) {
            if (next == -1) throw new IOException("Connection closed");
            if (next != '\r') bytes.write(next);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static boolean allowed(String authority) {
        int colon = authority.lastIndexOf(':');
        return colon > 0 && HOSTS.contains(authority.substring(0, colon).toLowerCase(Locale.ROOT)) && authority.substring(colon + 1).equals("443");
    }

    private String tunnel(String authority, String kind, String user) {
        var entry = "CONNECT " + authority + " (" + kind + ", " + (user == null ? "no login" : "user " + user) + ")";
        tunnels.add(entry);
        System.out.println("site: proxy " + entry);
        return authority;
    }

    /** SOCKS5 (RFC 1928) with no-auth or username/password (RFC 1929); CONNECT only. */
    private String socks(DataInputStream in, OutputStream out) throws IOException {
        in.readByte();
        var methods = new byte[in.readUnsignedByte()];
        in.readFully(methods);
        boolean none = false, login = false;
        for (byte method : methods) { none |= method == 0; login |= method == 2; }
        int method = login ? 2 : proxyUser == null && none ? 0 : 0xff;
        out.write(new byte[]{5, (byte) method});
        out.flush();
        if (method == 0xff) return null;
        String user = null;
        if (method == 2) {
            in.readByte();
            var name = new byte[in.readUnsignedByte()]; in.readFully(name);
            var secret = new byte[in.readUnsignedByte()]; in.readFully(secret);
            user = new String(name, StandardCharsets.UTF_8);
            boolean ok = proxyUser == null || proxyUser.equals(user) && proxyPassword.equals(new String(secret, StandardCharsets.UTF_8));
            out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
            out.flush();
            if (!ok) return null;
        }
        in.readByte();
        int command = in.readUnsignedByte();
        in.readByte();
        int type = in.readUnsignedByte();
        String host;
        if (type == 1) { var ip = new byte[4]; in.readFully(ip); host = InetAddress.getByAddress(ip).getHostAddress(); }
        else if (type == 3) { var name = new byte[in.readUnsignedByte()]; in.readFully(name); host = new String(name, StandardCharsets.US_ASCII); }
        else return socksReply(out, 8);
        var authority = host + ":" + in.readUnsignedShort();
        if (command != 1) return socksReply(out, 7);
        if (!allowed(authority)) return socksReply(out, 2);
        socksReply(out, 0);
        return tunnel(authority, "socks", user);
    }

    private static String socksReply(OutputStream out, int code) throws IOException {
        out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
        return null;
    }

    // ---- HTTPS layer

    private void exchange(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            var headers = new HashMap<String, String>();
            for (var header : ex.getRequestHeaders().entrySet())
                headers.put(header.getKey().toLowerCase(Locale.ROOT), String.join("; ", header.getValue()));
            String host = headers.getOrDefault("host", "").replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            String rawQuery = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            var query = new LinkedHashMap<String, String>();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            var cookie = new String[1];
            Reply reply;
            try {
                var request = new Request(ex.getRequestMethod(), host, ex.getRequestURI().getPath(), query, headers, body,
                        multipart(headers.getOrDefault("content-type", ""), body), null);
                reply = route(request, cookie);
            } catch (Refusal refusal) {
                reply = error(refusal.status, refusal.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                reply = error(500, "خطای سایت");
            }
            status = reply.status;
            System.out.println("site: " + ex.getRequestMethod() + " " + host + ex.getRequestURI().getPath()
                    + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + status);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            if (cookie[0] != null) ex.getResponseHeaders().add("Set-Cookie", "PFKSESSION=" + cookie[0] + "; Path=/; Secure; HttpOnly");
            ex.sendResponseHeaders(status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
            if (reply.bytes.length > 0) try (var out = ex.getResponseBody()) { out.write(reply.bytes); }
        } catch (Exception e) {
            e.printStackTrace();
        } finally { ex.close(); }
    }

    private static Reply error(int status, String message) throws Exception {
        return new Reply(status, "application/json; charset=utf-8",
                new JSONObject().put("ok", false).put("error", message).toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply route(Request r, String[] cookie) throws Exception {
        if (r.host.equals("updates.example")) return updates(r);
        String action = r.query("action");
        boolean android = r.path.equals("/android-api.php");
        if (android && action.equals("login")) return login(r, cookie);
        r = new Request(r.method, r.host, r.path, r.query, r.headers, r.body, r.parts, account(r, android && OFFLINE_ACTIONS.contains(action)));
        if (android) return documents.handle(r);
        if (r.path.equals("/group-api.php") && action.startsWith("workforce")) return workforce.handle(r);
        if (r.path.equals("/employer-ledger-api.php")) return ledger.handle(r);
        throw new Refusal(404, "یافت نشد");
    }

    /** The offline token (for the offline actions only), else the session cookie with CSRF on POST. */
    private Account account(Request r, boolean offline) throws Exception {
        var grant = grants.get(r.headers.getOrDefault("x-pfk-offline-token", ""));
        if (offline && grant != null && grant.expires > System.currentTimeMillis() / 1000L) return grant.user;
        Session session = null;
        for (String part : r.headers.getOrDefault("cookie", "").split("[;,]")) {
            part = part.trim();
            if (part.startsWith("PFKSESSION=") && session == null) session = sessions.get(part.substring(11));
        }
        if (session == null) throw new Refusal(401, "ابتدا وارد شوید.");
        if (r.method.equals("POST") && !session.csrf.equals(r.headers.get("x-csrf-token")))
            throw new Refusal(403, "نشست نامعتبر است؛ دوباره وارد شوید.");
        return session.user;
    }

    private Reply login(Request r, String[] cookie) throws Exception {
        var user = documents.login(r.json());
        String id = random(), csrf = random(), token = random();
        long expires = System.currentTimeMillis() / 1000L + 7 * 24 * 3600L;
        sessions.put(id, new Session(user, csrf));
        grants.put(token, new Grant(user, expires));
        cookie[0] = id;
        return Reply.json(new JSONObject().put("csrf", csrf)
                .put("me", new JSONObject().put("id", user.id).put("role", user.role).put("full_name", user.fullName))
                .put("groups", documents.groupsOf(user))
                .put("offline", new JSONObject().put("token", token).put("expires", expires).put("cursor", documents.cursor())));
    }

    private Reply updates(Request r) throws Exception {
        byte[] manifest = this.manifest, apk = this.apk;
        if (manifest != null && r.path.equals("/updates/manifest.json")) return new Reply(200, "application/json; charset=utf-8", manifest);
        if (apk != null && r.path.equals(apkPath)) return Reply.file("application/vnd.android.package-archive", apk);
        throw new Refusal(404, "یافت نشد");
    }

    private static String random() {
        var bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** Parts of a multipart/form-data body by field name; empty for any other body. */
    private static Map<String, Request.Part> multipart(String type, byte[] body) {
        var parts = new LinkedHashMap<String, Request.Part>();
        int at = type.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (!type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || at < 0) return parts;
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1), delimiter = "--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0 && !text.startsWith("--", pos + delimiter.length())) {
            int start = text.indexOf("\r\n", pos) + 2, end = text.indexOf("\r\n" + delimiter, start), split = text.indexOf("\r\n\r\n", start);
            if (start < 2 || end < 0 || split < 0 || split > end) break;
            String name = null, fileName = null, mime = null;
            var head = new String(text.substring(start, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-type:")) mime = line.substring(13).trim();
                if (!lower.startsWith("content-disposition:")) continue;
                for (String item : line.split(";")) {
                    item = item.trim();
                    if (item.startsWith("name=")) name = item.substring(5).replace("\"", "");
                    if (item.startsWith("filename=")) fileName = item.substring(9).replace("\"", "");
                }
            }
            if (name != null) parts.put(name, new Request.Part(name, fileName, mime, Arrays.copyOfRange(body, split + 4, end)));
            pos = end + 2;
        }
        return parts;
    }
}
