/*
 * Keeps offline sign-in for admin accounts on the device, along with a queue of requests waiting
 * to be sent and a notification cursor for each user. enroll stores a reduced profile, a PBKDF2
 * password verifier and the server grant under a key derived from the login. login checks that
 * profile against the clock, the lockout state and the password. activate then records the current
 * session in one shared ACTIVE record, which stillActive, revoke and deactivate compare against.
 * The queue methods keep batch counters that progress reports; most public methods are
 * synchronized on the class so that the load-modify-save steps do not interleave.
 */
package com.calsaren.finance;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineStore {
    static final String APP = "manager";
    private static final String ACTIVE = "offline-active-v1";
    /**
     * add refuses new entries once 250 are queued; a duplicate request_id returns before this
     * check.
     */
    private static final int MAX_QUEUE = 250;

    private static JSONObject load(Context c, String key) throws Exception { return new JSONObject(ProxySecrets.loadPayload(c, key)); }
    private static void save(Context c, String key, JSONObject value) throws Exception {
        ProxySecrets.savePayload(c, key, value.toString());
    }
    /**
     * commit writes synchronously and returns false on failure; that is turned into an IOException
     * so callers do not carry on as if the state were wiped.
     */
    private static void clear(Context c, String key) throws IOException {
        if (!c.getSharedPreferences(key, Context.MODE_PRIVATE).edit().clear().commit()) throw new IOException("Local state could not be cleared");
    }

    /**
     * The login is trimmed and lowercased with Locale.ROOT, so " Admin" and "admin" share one
     * profile; only a URL-safe SHA-256 digest of it appears in the storage key name.
     */
    private static String loginKey(String login) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(login.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        return "offline-profile-v1-" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
    /**
     * PBKDF2-HMAC-SHA256 with 310000 iterations gives a 256-bit value; the finally block clears
     * the spec's password copy even when key derivation throws.
     */
    private static byte[] verifier(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 310000, 256);
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
        finally { spec.clearPassword(); }
    }

    private static String queueKey(long userId) { return "offline-queue-v1-" + userId; }
    private static SharedPreferences meta(Context c, long userId) { return c.getSharedPreferences("offline-meta-v1-" + userId, Context.MODE_PRIVATE); }

    /**
     * optLong gives 0 when id is missing, so a profile without an id fails, and the role must be
     * exactly "admin".
     */
    static boolean allowed(JSONObject me) { return me.optLong("id") > 0 && "admin".equals(me.optString("role")); }

    /**
     * The grant must have a token and an expiry later than the current epoch second. A new 24-byte
     * salt is drawn on each enrollment, so enrolling again replaces the old verifier. Only id,
     * role and full_name of the user are kept.
     */
    static synchronized void enroll(Context c, String login, String password, JSONObject bootstrap, JSONObject offline) throws Exception {
        JSONObject me = bootstrap.getJSONObject("me");
        if (!allowed(me)) throw new IllegalArgumentException("شما مدیر نیستید.");
        if (offline.optString("token").isEmpty() || offline.optLong("expires") <= System.currentTimeMillis() / 1000L) throw new IOException("Invalid offline grant");
        byte[] salt = new byte[24]; new SecureRandom().nextBytes(salt);
        JSONObject profile = new JSONObject()
                .put("me", new JSONObject().put("id", me.getLong("id")).put("role", me.getString("role")).put("full_name", me.optString("full_name")))
                .put("groups", offlineGroups(bootstrap.getJSONArray("groups")))
                .put("token", offline.getString("token")).put("expires", offline.getLong("expires")).put("stored_at", System.currentTimeMillis() / 1000L)
                .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP)).put("verifier", Base64.encodeToString(verifier(password, salt), Base64.NO_WRAP));
        long userId = me.getLong("id");
        // The cursor is seeded from the grant only when this user has none yet, so enrolling again
        // does not move an existing cursor back.
        if (!meta(c, userId).contains("notify_cursor")) advance(c, userId, offline.optLong("cursor"));
        String key = loginKey(login);
        save(c, key, profile); activate(c, key, profile); migrateLegacy(c, userId);
    }
    /**
     * Groups whose active value is anything but 1 are dropped, and a missing value counts as
     * active. Only the listed fields are copied, and members are cut down to four fields; a group
     * with no members array gets an empty one.
     */
    private static JSONArray offlineGroups(JSONArray groups) throws Exception {
        JSONArray out = new JSONArray();
        for (int index = 0; index < groups.length(); index++) {
            JSONObject source = groups.getJSONObject(index);
            if (source.optInt("active", 1) != 1) continue;
            JSONObject group = new JSONObject();
            for (String field : new String[]{"id", "name", "base_currency", "iran_project", "categories", "receipt_employers"}) {
                if (source.has(field)) group.put(field, source.get(field));
            }
            JSONArray members = new JSONArray();
            JSONArray sourceMembers = source.optJSONArray("members");
            for (int member = 0; sourceMembers != null && member < sourceMembers.length(); member++) {
                JSONObject sourceMember = sourceMembers.getJSONObject(member), keptMember = new JSONObject();
                for (String field : new String[]{"user_id", "full_name", "permissions_json", "entity_role"}) {
                    if (sourceMember.has(field)) keptMember.put(field, sourceMember.get(field));
                }
                members.put(keptMember);
            }
            group.put("members", members); out.put(group);
        }
        return out;
    }
    static synchronized JSONObject login(Context c, String login, String password) throws Exception {
        String key = loginKey(login); JSONObject profile = load(c, key);
        JSONObject me = profile.optJSONObject("me"); if (me == null) throw new IllegalArgumentException("برای فعال‌شدن ورود آفلاین، یک‌بار با همین حساب آنلاین وارد شوید.");
        if (!allowed(me)) throw new IllegalArgumentException("شما مدیر نیستید.");
        long now = System.currentTimeMillis() / 1000L;
        // Rejects the profile when the clock reads more than 300 seconds before the time it was
        // stored, or has reached the grant expiry.
        if (now < profile.optLong("stored_at") - 300 || now >= profile.optLong("expires")) throw new IllegalArgumentException("اعتبار ورود آفلاین پایان یافته؛ یک‌بار آنلاین وارد شوید.");
        if (now < profile.optLong("retry_after")) throw new IllegalArgumentException("تلاش‌های ورود زیاد بوده است؛ کمی صبر کنید یا آنلاین وارد شوید.");
        if (!matches(profile, password)) {
            // The counter stops at 12. From the fifth failure the wait is 15 << (failed - 5)
            // seconds, capped at 900: 5 gives 15, 8 gives 120, 10 gives 480, and 11 or 12 give
            // 900. The profile is saved before the throw so the count persists.
            int failed = Math.min(12, profile.optInt("failed_attempts") + 1);
            profile.put("failed_attempts", failed);
            if (failed >= 5) profile.put("retry_after", now + Math.min(900, 15L << (failed - 5)));
            save(c, key, profile); throw new IllegalArgumentException("رمز حساب ذخیره‌شده درست نیست.");
        }
        // The counter fields are removed, and the profile written again, only when a failure was
        // recorded earlier.
        if (profile.has("failed_attempts")) {
            profile.remove("failed_attempts"); profile.remove("retry_after"); save(c, key, profile);
        }
        activate(c, key, profile); migrateLegacy(c, me.getLong("id"));
        // The result carries the user and groups but not the stored token or verifier.
        return new JSONObject().put("me", me).put("groups", profile.getJSONArray("groups"));
    }
    private static boolean matches(JSONObject profile, String password) throws Exception {
        // MessageDigest.isEqual compares the freshly derived value with the stored one.
        return MessageDigest.isEqual(verifier(password, Base64.decode(profile.getString("salt"), Base64.NO_WRAP)), Base64.decode(profile.getString("verifier"), Base64.NO_WRAP));
    }
    private static void activate(Context c, String key, JSONObject profile) throws Exception {
        long userId = profile.getJSONObject("me").getLong("id");
        // When the stored active uid differs from this user, SyncNotices.clear is called before
        // the session record is replaced.
        if (load(c, ACTIVE).optLong("uid") != userId) SyncNotices.clear(c);
        save(c, ACTIVE, new JSONObject().put("uid", userId).put("token", profile.getString("token")).put("expires", profile.getLong("expires")).put("profile", key));
    }
    /**
     * The stored profile is wiped only when the given password matches its verifier, and the
     * session is also cleared if ACTIVE points at that profile.
     */
    static synchronized void rejectedLogin(Context c, String login, String password) throws Exception {
        String key = loginKey(login); JSONObject profile = load(c, key);
        if (profile.has("verifier") && matches(profile, password)) { clear(c, key); if (key.equals(load(c, ACTIVE).optString("profile"))) deactivate(c); }
    }
    static synchronized JSONObject active(Context c) throws Exception { return load(c, ACTIVE); }
    static synchronized boolean stillActive(Context c, JSONObject session) throws Exception {
        JSONObject current = load(c, ACTIVE);
        // Both uid and token must equal the ACTIVE record, and a uid of 0 or a missing one never
        // counts as active.
        return session.optLong("uid") > 0 && session.optLong("uid") == current.optLong("uid") && session.optString("token").equals(current.optString("token"));
    }
    static synchronized void deactivate(Context c) throws Exception { clear(c, ACTIVE); SyncNotices.clear(c); }
    static synchronized boolean revoke(Context c, JSONObject session) throws Exception {
        // A session that no longer matches ACTIVE leaves all storage untouched and gives false.
        if (!stillActive(c, session)) return false;
        clear(c, session.getString("profile")); deactivate(c); return true;
    }

    /**
     * The entries array is added in memory only; it is written when a mutating method saves the
     * queue.
     */
    private static JSONObject queue(Context c, long userId) throws Exception { JSONObject q = load(c, queueKey(userId)); if (!q.has("entries")) q.put("entries", new JSONArray()); return q; }
    static synchronized void migrateLegacy(Context c, long userId) throws Exception {
        String old = "pending-expense-" + userId; JSONObject body = load(c, old);
        // add skips a request_id that is already queued, so running this again after a stop
        // between add and clear adds nothing twice.
        if (!body.has("request_id")) return; add(c, userId, body); clear(c, old);
    }
    static synchronized void add(Context c, long userId, JSONObject body) throws Exception { add(c, userId, body, null); }
    static synchronized void add(Context c, long userId, JSONObject body, JSONObject receipt) throws Exception {
        JSONObject q = queue(c, userId); JSONArray entries = q.getJSONArray("entries"); String id = body.getString("request_id");
        for (int i = 0; i < entries.length(); i++) if (id.equals(entries.getJSONObject(i).getJSONObject("body").getString("request_id"))) return;
        if (entries.length() >= MAX_QUEUE) throw new IllegalArgumentException("صف ارسال پر است؛ ابتدا سندهای قبلی را همگام کنید.");
        // An empty queue starts a new batch, so the counts from the last batch are reset to zero
        // before this entry is counted.
        if (entries.length() == 0) q.put("batch_sent", 0).put("batch_total", 0);
        q.put("batch_total", q.optInt("batch_total", entries.length()) + 1);
        JSONObject item = new JSONObject().put("body", body); if (receipt != null) item.put("receipt", receipt);
        entries.put(item); save(c, queueKey(userId), q);
    }
    static synchronized JSONArray entries(Context c, long userId) throws Exception { return queue(c, userId).getJSONArray("entries"); }
    static synchronized int uploaded(Context c, long userId) throws Exception { return queue(c, userId).optInt("uploaded"); }
    static synchronized int[] progress(Context c, long userId) throws Exception {
        JSONObject q = queue(c, userId); int remaining = q.getJSONArray("entries").length(), sent = q.optInt("batch_sent");
        // Returns sent, total and remaining, with total at least sent plus remaining; a batch of 5
        // with 2 confirmed gives {2, 5, 3}.
        return new int[]{sent, Math.max(sent + remaining, q.optInt("batch_total")), remaining};
    }
    /**
     * Confirming removes the entry and counts it. blocked stores the server error on it, and retry
     * stores an empty error in its place.
     */
    static synchronized void confirmed(Context c, long userId, String reqId) throws Exception { change(c, userId, reqId, null, true); }
    static synchronized void blocked(Context c, long userId, String reqId, String error) throws Exception { change(c, userId, reqId, error, false); }
    static synchronized void retry(Context c, long userId, String reqId) throws Exception { change(c, userId, reqId, "", false); }
    /**
     * These match fixed phrases in the server's error text to decide which entries repair may
     * change.
     */
    static boolean employerRejected(String error) { return error.contains("نام کارفرما را انتخاب کنید") || error.contains("در فهرست این گروه نیست"); }
    static boolean groupCashRejected(String error) { return error.contains("ثبت هزینه از وجه گروه فقط برای مدیر مجاز است"); }
    static synchronized void changeReceiptEmployer(Context c, long userId, String reqId, String employer) throws Exception {
        repair(c, userId, reqId, "income", "external_party_name", employer);
    }
    static synchronized void usePersonalExpense(Context c, long userId, String reqId) throws Exception {
        repair(c, userId, reqId, "expense", "source_kind", "personal");
    }
    /**
     * The entry must have the given kind and a stored error of the matching type: employer errors
     * for income, group cash errors for expense. The one field in body.data is set, the error is
     * removed and the queue is saved; an unknown reqId throws.
     */
    private static void repair(Context c, long userId, String reqId, String kind, String field, String value) throws Exception {
        JSONObject q = queue(c, userId); JSONArray entries = q.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.getJSONObject(i), body = item.getJSONObject("body");
            if (reqId.equals(body.optString("request_id"))) {
                String error = item.optString("error");
                boolean repairable = kind.equals(body.optString("kind"))
                        && ("income".equals(kind) ? employerRejected(error) : groupCashRejected(error));
                if (!repairable) throw new IllegalArgumentException("این سند در وضعیت اصلاح نیست.");
                body.getJSONObject("data").put(field, value); item.remove("error"); save(c, queueKey(userId), q); return;
            }
        }
        throw new IllegalArgumentException("سند دیگر در صف ارسال نیست.");
    }
    /**
     * An unknown reqId does nothing. The uploaded count is only ever incremented here, while
     * batch_sent restarts with each new batch in add.
     */
    private static void change(Context c, long userId, String reqId, String error, boolean success) throws Exception {
        JSONObject q = queue(c, userId); JSONArray entries = q.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.getJSONObject(i);
            if (!reqId.equals(item.getJSONObject("body").optString("request_id"))) continue;
            if (success) {
                // The total is read before the removal, so a missing batch_total falls back to the
                // size including this entry.
                int total = q.optInt("batch_total", entries.length());
                entries.remove(i); q.put("batch_total", total).put("batch_sent", q.optInt("batch_sent") + 1).put("uploaded", q.optInt("uploaded") + 1);
            }
            else { item.put("error", error); }
            save(c, queueKey(userId), q); return;
        }
    }
    /**
     * A user with no stored cursor gets 0.
     */
    static synchronized long cursor(Context c, long userId) { return meta(c, userId).getLong("notify_cursor", 0); }
    static synchronized void advance(Context c, long userId, long cursor) throws IOException {
        if (!meta(c, userId).edit().putLong("notify_cursor", cursor).commit()) throw new IOException("Notification state not saved");
    }
}
