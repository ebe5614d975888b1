/*
 * Stand-in for the finance site (not the real site): one HTTP request as the stand-in server
 * sees it, after TLS and the proxy tunnel. Modules read the query, the JSON body or the multipart
 * parts, and the signed-in account that the server resolved from the cookie or offline token.
 */
package site;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public final class Request {
    public final String method, host, path;
    /** Decoded query parameters, e.g. action, employer_id. */
    public final Map<String, String> query;
    /** Header names in lower case. */
    public final Map<String, String> headers;
    public final byte[] body;
    /** Multipart parts by field name; empty unless the body is multipart/form-data. */
    public final Map<String, Part> parts;
    /** The signed-in account, or null. */
    public final Account user;

    public Request(String method, String host, String path, Map<String, String> query,
                   Map<String, String> headers, byte[] body, Map<String, Part> parts, Account user) {
        this.method = method; this.host = host; this.path = path; this.query = query;
        this.headers = headers; this.body = body; this.parts = parts; this.user = user;
    }

    public String query(String name) { String value = query.get(name); return value == null ? "" : value; }

    /** The body as JSON; an empty body gives an empty object. */
    public JSONObject json() throws Exception {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    /** One multipart part. */
    public static final class Part {
        public final String name, fileName, mime;
        public final byte[] bytes;
        public Part(String name, String fileName, String mime, byte[] bytes) {
            this.name = name; this.fileName = fileName; this.mime = mime; this.bytes = bytes;
        }
        public String text() { return new String(bytes, StandardCharsets.UTF_8); }
    }
}
