/*
 * Stand-in for the finance site (not the real site): what a module answers, a JSON object or raw
 * bytes with a content type.
 */
package site;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Reply {
    public final int status;
    public final String type;
    public final byte[] bytes;

    public Reply(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }

    /** 200 with the object and "ok":true added. */
    public static Reply json(JSONObject value) throws Exception {
        return new Reply(200, "application/json; charset=utf-8",
                value.put("ok", true).toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Reply file(String type, byte[] bytes) { return new Reply(200, type, bytes); }
}
