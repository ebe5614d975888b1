/*
 * Stand-in for the finance site (not the real site): the seeded accounts and groups, sign-in
 * checks, and the offline documents of /android-api.php (create, create_with_receipt,
 * notifications), kept in memory.
 */
package site;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Documents {
    private record Doc(long id, long user, long group, JSONObject body, String name, String mime, byte[] bytes) {}

    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final List<JSONObject> groups = new ArrayList<>();
    private final List<Doc> docs = new ArrayList<>();
    /** "userId request_id" to document id. */
    private final Map<String, Long> requests = new HashMap<>();
    private long lastId;

    Documents() {
        try {
            account(new Account(1, "admin", "admin-pass", "admin", "مدیر نمونه"));
            account(new Account(2, "member", "member-pass", "member", "کاربر نمونه"));
            group(1, "گروه اربیل", "USD", false, 1, List.of("سوخت", "غذا", "حمل"), List.of("شرکت آسمان", "شرکت دریا"),
                    Map.of(1L, "manager", 2L, "member"));
            group(2, "پروژه تهران", "TOMAN", true, 1, List.of("مصالح", "دستمزد"), List.of("شرکت کوه"),
                    Map.of(1L, "member", 2L, "manager"));
            group(3, "گروه بسته", "USD", false, 0, List.of("سوخت"), List.of(), Map.of(1L, "member"));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private void account(Account a) { accounts.put(a.id, a); }

    private void group(long id, String name, String currency, boolean iran, int active, List<String> categories,
                       List<String> employers, Map<Long, String> roles) throws Exception {
        var members = new JSONArray();
        for (var a : accounts.values()) {
            if (roles.containsKey(a.id)) members.put(new JSONObject().put("user_id", a.id).put("full_name", a.fullName)
                    .put("permissions_json", "{}").put("entity_role", roles.get(a.id)));
        }
        groups.add(new JSONObject().put("id", id).put("name", name).put("base_currency", currency).put("iran_project", iran)
                .put("active", active).put("categories", new JSONArray(categories))
                .put("receipt_employers", new JSONArray(employers)).put("members", members));
    }

    synchronized Account account(long id) { return accounts.get(id); }

    /** The account's role in the group, or null when not a member. */
    private static String role(JSONObject group, long user) throws Exception {
        var members = group.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getLong("user_id") == user) return members.getJSONObject(i).getString("entity_role");
        }
        return null;
    }

    /** Copies of the groups the account is a member of, inactive ones included. */
    synchronized JSONArray groupsOf(Account user) throws Exception {
        var out = new JSONArray();
        for (var g : groups) if (role(g, user.id) != null) out.put(new JSONObject(g.toString()));
        return out;
    }

    synchronized Account login(JSONObject body) throws Exception {
        String login = body.optString("login").trim(), password = body.optString("password");
        if (login.isEmpty() || password.isEmpty()) throw new Refusal(422, "نام کاربری و رمز را وارد کنید.");
        for (var a : accounts.values()) {
            if (a.login.equalsIgnoreCase(login) && a.password.equals(password)) return a;
        }
        throw new Refusal(401, "نام کاربری یا رمز درست نیست.");
    }

    /** The notification cursor: the highest document id so far. */
    synchronized long cursor() { return lastId; }

    synchronized Reply handle(Request r) throws Exception {
        switch (r.query("action")) {
            case "create": return Reply.json(create(r.user, r.json(), null, null, null));
            case "create_with_receipt": {
                var document = r.parts.get("document");
                var receipt = r.parts.get("receipt");
                if (document == null || receipt == null) throw new Refusal(422, "سند یا فایل رسید ارسال نشده است.");
                var name = r.parts.get("receipt_name");
                return Reply.json(create(r.user, new JSONObject(document.text()),
                        name == null ? receipt.fileName : name.text(), receipt.mime, receipt.bytes));
            }
            case "notifications": return Reply.json(notifications(r.user, r.json().optLong("after")));
            default: throw new Refusal(404, "یافت نشد");
        }
    }

    synchronized JSONObject create(Account user, JSONObject body, String name, String mime, byte[] bytes) throws Exception {
        String requestId = body.optString("request_id").trim();
        if (requestId.isEmpty()) throw new Refusal(422, "شناسه درخواست لازم است.");
        Long earlier = requests.get(user.id + " " + requestId);
        if (earlier != null) return new JSONObject().put("id", earlier);
        var data = body.optJSONObject("data");
        if (data == null) data = new JSONObject();
        long groupId = data.optLong("group_id");
        JSONObject group = null;
        for (var g : groups) if (g.getLong("id") == groupId && g.getInt("active") == 1 && role(g, user.id) != null) group = g;
        if (group == null) throw new Refusal(404, "گروه پیدا نشد.");
        String amount = data.optString("amount").trim(), currency = data.optString("currency"), rate = data.optString("rate").trim();
        if (!amount.matches("[0-9]{1,18}(\\.[0-9]+)?") || new BigDecimal(amount).signum() <= 0) throw new Refusal(422, "مبلغ معتبر نیست.");
        if (!Set.of("USD", "IQD", "TOMAN", "IRR").contains(currency)) throw new Refusal(422, "ارز معتبر نیست.");
        if (!currency.equals("USD") && (!rate.matches("[0-9]+(\\.[0-9]+)?") || new BigDecimal(rate).signum() <= 0))
            throw new Refusal(422, "نرخ ارز را وارد کنید.");
        String kind = body.optString("kind");
        if (kind.equals("income")) {
            String party = data.optString("external_party_name").trim();
            if (party.isEmpty()) throw new Refusal(422, "نام کارفرما را انتخاب کنید.");
            if (!listed(group.getJSONArray("receipt_employers"), party)) throw new Refusal(422, "«" + party + "» در فهرست این گروه نیست.");
        } else if (kind.equals("expense")) {
            if (!listed(group.getJSONArray("categories"), data.optString("category"))) throw new Refusal(422, "دسته هزینه معتبر نیست.");
            String source = data.optString("source_kind");
            if (source.equals("group") && !"manager".equals(role(group, user.id)))
                throw new Refusal(403, "ثبت هزینه از وجه گروه فقط برای مدیر مجاز است.");
            if (!source.equals("group") && !source.equals("personal")) throw new Refusal(422, "منبع هزینه معتبر نیست.");
        } else throw new Refusal(422, "نوع سند معتبر نیست.");
        if (bytes != null) {
            if (bytes.length > 8 * 1024 * 1024) throw new Refusal(413, "حجم رسید از ۸ مگابایت بیشتر است.");
            mime = mime == null ? "" : mime.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (!Set.of("image/jpeg", "image/png", "application/pdf").contains(mime)) throw new Refusal(422, "نوع فایل رسید مجاز نیست.");
        }
        long id = ++lastId;
        docs.add(new Doc(id, user.id, groupId, new JSONObject(body.toString()), name, mime, bytes));
        requests.put(user.id + " " + requestId, id);
        System.out.println("site: stored document #" + id + " " + kind + " " + amount + " " + currency + " group " + groupId
                + " by user " + user.id + ", " + (bytes == null ? "no receipt" : "receipt " + name + " (" + bytes.length + " bytes)"));
        return new JSONObject().put("id", id);
    }

    private static boolean listed(JSONArray list, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) if (list.getString(i).equals(value)) return true;
        return false;
    }

    /** One page of at most 100 documents after the cursor; counts those by others in the caller's groups. */
    private JSONObject notifications(Account user, long after) throws Exception {
        int count = 0, examined = 0;
        long cursor = after;
        boolean more = false;
        for (var d : docs) {
            if (d.id <= after) continue;
            if (examined == 100) { more = true; break; }
            examined++;
            cursor = d.id;
            if (d.user != user.id) {
                for (var g : groups) if (g.getLong("id") == d.group && role(g, user.id) != null) count++;
            }
        }
        return new JSONObject().put("count", count).put("cursor", cursor).put("more", more);
    }

    synchronized List<JSONObject> documents() throws Exception {
        var out = new ArrayList<JSONObject>();
        for (var d : docs) {
            var copy = new JSONObject(d.body.toString()).put("id", d.id).put("user_id", d.user);
            if (d.bytes != null) copy.put("receipt", new JSONObject().put("name", d.name).put("mime", d.mime).put("size", d.bytes.length));
            out.add(copy);
        }
        return out;
    }
}
