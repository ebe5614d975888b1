/*
 * Sends JSON and multipart requests to one fixed site over HttpURLConnection and turns each reply
 * into a JSONObject or an ApiError. Every request goes through the private open, which checks the
 * URL with Rules.trusted, applies the proxy or Android network, and can attach WebView cookies.
 * Every send method then passes the connection to response, which reads the body with a size cap,
 * copies Set-Cookie headers back when webCookies is set, and decides success. The csrf and
 * deviceToken fields are shared state read on each call, and clear resets the csrf token and the
 * cookie store.
 */
package com.calsaren.finance;

import android.net.Network;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * With webCookies false, open attaches no Cookie header and response skips syncCookies, so the
 * WebView cookie store is never read or written.
 */
public final class ApiClient {
    private final boolean webCookies;

    public ApiClient(boolean webCookies) { this.webCookies = webCookies; }
    public ApiClient() { this(true); }

    /**
     * Sent as X-CSRF-Token by request (only with a payload) and by sendEmployerEntry;
     * sendWithReceipt does not send it.
     */
    public volatile String csrf = "";
    public String deviceToken = "";
    public Network network;
    public volatile Proxy proxy;

    public JSONObject request(String path, JSONObject payload) throws Exception {
        if (!path.startsWith("/") || path.startsWith("//")) throw new IOException("مسیر نامعتبر");
        var connection = open("https://finance.example" + path);
        try {
            connection.setRequestProperty("Accept", "application/json");
            // The token header is added here only when non-empty, whereas sendWithReceipt always
            // sends it, even as an empty value.
            if (!deviceToken.isEmpty()) connection.setRequestProperty("X-PFK-Offline-Token", deviceToken);
            if (payload != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("X-CSRF-Token", csrf);
                var body = payload.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode streams the body without chunking, so the byte count given
                // must equal exactly what is written next.
                connection.setDoOutput(true); connection.setFixedLengthStreamingMode(body.length);
                try (var output = connection.getOutputStream()) { output.write(body); }
            }
            return response(connection);
        } finally { connection.disconnect(); }
    }

    JSONObject sendWithReceipt(JSONObject payload, ReceiptFile receipt) throws Exception {
        var connection = open("https://finance.example/android-api.php?action=create_with_receipt");
        try {
            var boundary = "PFK-" + UUID.randomUUID();
            // The document and receipt_name parts are encoded as UTF-8 because the payload JSON
            // and file name may hold non-ASCII text; the file part always carries the filename
            // "receipt".
            var prefix = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"document\"\r\n\r\n" + payload +
                    "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"receipt_name\"\r\n\r\n" + receipt.name +
                    "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"receipt\"; filename=\"receipt\"\r\n" +
                    "Content-Type: " + receipt.mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            var suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("X-PFK-Offline-Token", deviceToken);
            connection.setDoOutput(true);
            // The content length is known up front because the prefix, file bytes and suffix are
            // all byte arrays.
            connection.setFixedLengthStreamingMode(prefix.length + receipt.bytes.length + suffix.length);
            try (var output = connection.getOutputStream()) {
                output.write(prefix); output.write(receipt.bytes); output.write(suffix);
            }
            return response(connection);
        } finally { connection.disconnect(); }
    }

    JSONObject sendEmployerEntry(String action, JSONObject payload, Map<String, ReceiptFile> receipts, File voice) throws Exception {
        var connection = open("https://finance.example" + action);
        try {
            var boundary = "PFK-" + UUID.randomUUID();
            var prefix = new ByteArrayOutputStream();
            // Each top-level payload key becomes its own text part, buffered in memory so its size
            // counts toward the length.
            var keys = payload.keys();
            while (keys.hasNext()) {
                var key = keys.next();
                prefix.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" +
                        payload.getString(key) + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // No leading CRLF here because every part written before it already ends in one; with
            // a 36-character UUID the boundary is 40 characters and this suffix is 46 bytes.
            byte[] suffix = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
            var headers = new LinkedHashMap<String, byte[]>();
            long length = prefix.size();
            for (var receipt : receipts.entrySet()) {
                var name = receipt.getKey();
                var header = filePartHeader(boundary, name, name, receipt.getValue().mime);
                // Each part adds its header, its body and the 2-byte CRLF after it; e.g. a
                // 100-byte prefix plus a 120-byte header and a 5000-byte receipt gives 5222 before
                // the suffix.
                headers.put(name, header); length += header.length + receipt.getValue().bytes.length + 2L;
            }
            // The voice part uses the file's on-disk length for the total and is streamed in 8 KiB
            // chunks rather than loaded whole.
            var voiceHeader = voice == null ? null : filePartHeader(boundary, "voice", "voice.m4a", "audio/mp4");
            if (voice != null) length += voiceHeader.length + voice.length() + 2L;
            byte[] crlf = "\r\n".getBytes(StandardCharsets.US_ASCII);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("X-CSRF-Token", csrf);
            connection.setDoOutput(true); connection.setFixedLengthStreamingMode(length + suffix.length);
            try (var output = connection.getOutputStream()) {
                prefix.writeTo(output);
                // Iterates the same receipts map as the length pass and reuses the precomputed
                // headers, so written bytes match the declared length.
                for (var receipt : receipts.entrySet()) {
                    output.write(headers.get(receipt.getKey())); output.write(receipt.getValue().bytes); output.write(crlf);
                }
                if (voice != null) {
                    output.write(voiceHeader);
                    try (var stream = new FileInputStream(voice)) {
                        byte[] buffer = new byte[8192]; int size;
                        while ((size = stream.read(buffer)) != -1) output.write(buffer, 0, size);
                    }
                    output.write(crlf);
                }
                output.write(suffix);
            }
            return response(connection);
        } finally { connection.disconnect(); }
    }

    private static byte[] filePartHeader(String boundary, String field, String fileName, String mime) {
        return ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" +
                fileName + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    private JSONObject response(HttpURLConnection connection) throws Exception {
        var status = connection.getResponseCode();
        if (webCookies) syncCookies(connection);
        // Status 400 and above reads the error stream, which may be null; read then returns "",
        // which fails JSON parsing below. The cap is 16 MiB, 16,777,216 bytes.
        var raw = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream(), 16 * 1024 * 1024);
        final JSONObject data;
        try { data = new JSONObject(raw); } catch (JSONException error) {
            // Only a 413 with a non-JSON body is flagged as an application error; any other
            // unparseable reply gets the generic message with the flag false.
            if (status == 413) throw new ApiError("حجم رسید از محدودیت بارگذاری سایت بیشتر است.", status, true);
            throw new ApiError("پاسخ سایت معتبر نیست؛ اتصال، VPN یا نسخه سایت را بررسی کنید.", status);
        }
        // An error is an application error only when the server sent both an "error" text and ok=false.
        if (status >= 400 || !data.optBoolean("ok", true)) throw new ApiError(
                data.optString("error", "درخواست انجام نشد."), status, data.has("error") && !data.optBoolean("ok", true));
        return data;
    }

    public HttpURLConnection open(String url) throws Exception {
        return open(url, true);
    }

    public HttpURLConnection openPublic(String url) throws Exception {
        return open(url, false);
    }

    /**
     * open and openPublic differ only in this flag, which decides whether WebView cookies for the
     * site are attached.
     */
    private HttpURLConnection open(String url, boolean trusted) throws Exception {
        if (!Rules.trusted(url)) throw new IOException("اتصال فقط به دامنه سامانه مجاز است.");
        var raw = new URL(url);
        // An explicit proxy wins over the bound Android network; with neither, the default route
        // is used.
        var connection = (HttpURLConnection)(proxy != null ? raw.openConnection(proxy) :
                network == null ? raw.openConnection() : network.openConnection(raw));
        // Redirects are not followed, so a 3xx reply reaches response unchanged instead of leaving
        // for another URL.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "PFK-Android/1.0");
        connection.setRequestProperty("Cache-Control", "no-store");
        var cookie = trusted && webCookies ? CookieManager.getInstance().getCookie("https://finance.example") : null;
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    private void syncCookies(HttpURLConnection connection) {
        for (var header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection keys the status line under null, which is skipped; the header name
            // is matched case-insensitively.
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            for (var cookie : header.getValue()) CookieManager.getInstance().setCookie("https://finance.example", cookie);
        }
    }

    /**
     * Extends IOException so callers catching I/O failures also catch server and parse errors,
     * with the HTTP status kept for inspection.
     */
    public static final class ApiError extends IOException {
        public final int status;
        public final boolean isApplicationError;
        ApiError(String message, int status) { this(message, status, false); }
        ApiError(String message, int status, boolean isApplicationError) {
            super(message); this.status = status; this.isApplicationError = isApplicationError;
        }
    }

    private static String read(InputStream stream, int limit) throws IOException {
        // A missing stream yields "", so the caller's JSON parse fails and turns it into an
        // ApiError.
        if (stream == null) return "";
        try (stream; var output = new ByteArrayOutputStream()) {
            var buffer = new byte[8192]; int total = 0;
            for (int size; (size = stream.read(buffer)) != -1; ) {
                total += size;
                // The running total is checked before each write, so the buffer never holds more
                // than limit bytes.
                if (total > limit) throw new IOException("پاسخ سایت بیش از حد بزرگ است.");
                output.write(buffer, 0, size);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public void clear() { clear(null); }

    public void clear(Runnable next) {
        // Cookie removal is asynchronous; next runs only from its callback, after removal
        // completes. deviceToken is not reset.
        csrf = ""; CookieManager.getInstance().removeAllCookies(value -> { if (next != null) next.run(); });
    }
}
