/*
 * Stand-in for the finance site (not the real site): the workforce endpoint
 * /group-api.php?action=workforce[suffix] that WorkforceScreen talks to. The bare action answers
 * the whole ledger; every form creates a pending row (or a pending_json change on an approved
 * row) that the admin's _decide applies or rejects. Balances, salary periods, carried advances,
 * credits and per-person totals are computed from the stored rows on each ledger fetch.
 */
package site;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkforceApi {
    private static final ZoneId ZONE = ZoneId.of("Asia/Tehran");
    private static final List<String> CURRENCIES = List.of("USD", "IQD", "TOMAN", "IRR");
    /** Mission statuses that earn salary and take payments. */
    private static final Set<String> LIVE = Set.of("open", "closing", "closed");
    private static final Object NULL = JSONObject.NULL;

    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    /** Ids of archived people and payments; a person's rows are hidden with the person. */
    private final Set<Long> archived = new HashSet<>();
    private long nextId, personCount;

    public WorkforceApi() {
        for (String key : List.of("people", "missions", "claims", "payments", "salary_increases", "overtime")) {
            tables.put(key, new ArrayList<>());
        }
    }

    public synchronized Reply handle(Request request) throws Exception {
        String action = request.query("action").replaceFirst("^workforce", "");
        if (action.isEmpty()) return Reply.json(ledger());
        JSONObject body = request.json();
        Account user = request.user;
        long id = switch (action) {
            case "_person" -> person(body, user);
            case "_mission" -> mission(body, user);
            case "_mission_close" -> closeMission(body);
            case "_claim" -> claim(body, user);
            case "_salary_increase" -> increase(body, user);
            case "_overtime" -> overtime(body, user);
            case "_payment" -> payment(body, user);
            case "_archive" -> archive(body, user);
            case "_decide" -> decide(body, user);
            default -> throw new Refusal(404, "عملیات ناشناخته است.");
        };
        return Reply.json(new JSONObject().put("id", id));
    }

    // ---- forms ----

    private long person(JSONObject body, Account user) throws Exception {
        String name = body.optString("full_name").trim();
        if (name.isEmpty()) throw new Refusal(422, "نام نیرو را وارد کنید.");
        long id = body.optLong("id");
        if (id <= 0) {
            JSONObject values = fillPerson(new JSONObject(), body, name);
            JSONObject row = add("people", user, "code", String.format("W-%04d", ++personCount), "pending_json", NULL);
            merge(row, values);
            return row.getLong("id");
        }
        JSONObject row = find("people", id, "نیرو پیدا نشد.");
        version(row, body);
        String status = row.optString("status");
        if ("active".equals(status)) {
            // An active record only takes a rename, kept aside until the admin decides.
            if (hasChange(row)) throw new Refusal(409, "برای این پرونده تغییری در انتظار تأیید است.");
            String currency = row.getString("default_currency");
            String rate = rate(row, currency, today());
            row.put("pending_json", new JSONObject().put("full_name", name)
                    .put("worker_type", row.getString("worker_type")).put("default_currency", currency)
                    .put("default_daily_rate", rate == null ? "" : rate).toString());
        } else if ("pending".equals(status)) {
            if (!user.admin() && row.optLong("created_by") != user.id) {
                throw new Refusal(403, "فقط مدیر یا ثبت‌کنندهٔ پرونده می‌تواند آن را ویرایش کند.");
            }
            fillPerson(row, body, name);
        } else {
            throw new Refusal(422, "این پرونده قابل ویرایش نیست.");
        }
        bump(row);
        return id;
    }

    private JSONObject fillPerson(JSONObject row, JSONObject body, String name) throws Exception {
        String type = body.optString("worker_type");
        if (!"daily".equals(type) && !"contractor".equals(type)) throw new Refusal(422, "نوع نیرو معتبر نیست.");
        return row.put("full_name", name).put("worker_type", type)
                .put("default_currency", currency(body, "default_currency"))
                .put("base_daily_rate", "daily".equals(type) ? amount(body, "default_daily_rate", "حقوق روزانه") : "");
    }

    private long mission(JSONObject body, Account user) throws Exception {
        JSONObject person = activePerson(body, "daily");
        LocalDate start = date(body, "starts_on", "تاریخ ورود");
        Object end = NULL;
        if (!body.optString("ends_on").trim().isEmpty()) {
            LocalDate exit = date(body, "ends_on", "تاریخ خروج");
            if (exit.isBefore(start)) throw new Refusal(422, "تاریخ خروج نباید پیش از تاریخ ورود باشد.");
            end = exit.toString();
        }
        String currency = currency(body, "salary_currency");
        String agreed = body.optString("daily_rate").trim().isEmpty() ? "" : amount(body, "daily_rate", "حقوق روزانه");
        if (agreed.isEmpty() && rate(person, currency, start) == null) {
            throw new Refusal(422, "برای این ارز نرخ روزانه‌ای در پرونده نیست؛ حقوق روزانه را وارد کنید.");
        }
        long pid = person.getLong("id");
        String title = body.optString("title").trim();
        if (title.isEmpty()) title = "مأموریت " + (of("missions", pid).size() + 1);
        return add("missions", user, "person_id", pid, "title", title, "starts_on", start.toString(),
                "ends_on", end, "proposed_ends_on", NULL, "agreed_rate", agreed, "currency", currency).getLong("id");
    }

    private long closeMission(JSONObject body) throws Exception {
        JSONObject mission = find("missions", body.optLong("id"), "مأموریت پیدا نشد.");
        if (!"open".equals(mission.optString("status"))) throw new Refusal(422, "فقط مأموریت باز را می‌توان پایان داد.");
        LocalDate end = date(body, "ends_on", "تاریخ خروج");
        if (end.isBefore(LocalDate.parse(mission.getString("starts_on")))) {
            throw new Refusal(422, "تاریخ خروج نباید پیش از تاریخ ورود باشد.");
        }
        mission.put("status", "closing").put("proposed_ends_on", end.toString());
        bump(mission);
        return mission.getLong("id");
    }

    private long claim(JSONObject body, Account user) throws Exception {
        JSONObject person = activePerson(body, "contractor");
        long pid = person.getLong("id");
        String amount = amount(body, "amount", "مبلغ طلب"), currency = currency(body, "currency");
        String title = body.optString("title").trim();
        if (title.isEmpty()) title = "طلب " + (of("claims", pid).size() + 1);
        return add("claims", user, "person_id", pid, "title", title, "amount", amount, "currency", currency).getLong("id");
    }

    private long increase(JSONObject body, Account user) throws Exception {
        JSONObject person = activePerson(body, "daily");
        return add("salary_increases", user, "person_id", person.getLong("id"),
                "effective_on", date(body, "occurred_on", "تاریخ شروع نرخ").toString(),
                "currency", currency(body, "currency"),
                "daily_rate", amount(body, "daily_rate", "حقوق جدید")).getLong("id");
    }

    private long overtime(JSONObject body, Account user) throws Exception {
        JSONObject mission = find("missions", body.optLong("mission_id"), "مأموریت پیدا نشد.");
        if (!"open".equals(mission.optString("status"))) throw new Refusal(422, "اضافه‌کار فقط برای مأموریت باز ثبت می‌شود.");
        String unit = body.optString("work_unit");
        if (!"hour".equals(unit) && !"day".equals(unit)) throw new Refusal(422, "واحد اضافه‌کار معتبر نیست.");
        String quantity = amount(body, "quantity", "تعداد"), rate = amount(body, "unit_rate", "نرخ اضافه‌کار");
        return add("overtime", user, "person_id", mission.getLong("person_id"), "mission_id", mission.getLong("id"),
                "title", mission.getString("title"), "currency", mission.getString("currency"),
                "worked_on", date(body, "occurred_on", "تاریخ اضافه‌کار").toString(), "work_unit", unit,
                "quantity", quantity, "unit_rate", rate,
                "amount", plain(new BigDecimal(quantity).multiply(new BigDecimal(rate)))).getLong("id");
    }

    private long payment(JSONObject body, Account user) throws Exception {
        String kind = body.optString("payment_kind");
        if (!"salary".equals(kind) && !"advance".equals(kind)) throw new Refusal(422, "نوع پرداخت معتبر نیست.");
        JSONObject values = new JSONObject().put("payment_kind", kind)
                .put("amount", amount(body, "amount", "مبلغ پرداخت"))
                .put("payment_currency", currency(body, "payment_currency"))
                .put("exchange_rate", amount(body, "exchange_rate", "نرخ تبدیل"))
                .put("occurred_on", date(body, "occurred_on", "تاریخ پرداخت").toString())
                .put("description", body.optString("description").trim());
        long id = body.optLong("id");
        if (id > 0) {
            JSONObject row = find("payments", id, "پرداخت پیدا نشد.");
            if (!user.admin() && row.optLong("created_by") != user.id) {
                throw new Refusal(403, "فقط مدیر یا ثبت‌کنندهٔ پرداخت می‌تواند آن را اصلاح کند.");
            }
            version(row, body);
            if (hasChange(row)) throw new Refusal(409, "برای این پرداخت اصلاحیه‌ای در انتظار تأیید است.");
            sameRate(values, row);
            // An approved payment keeps counting as it is until the correction is approved.
            if ("approved".equals(row.optString("status"))) {
                row.put("pending_json", values.toString());
            } else {
                merge(row, values);
                row.put("status", "pending");
            }
            bump(row);
            return id;
        }
        JSONObject person = activePerson(body, null);
        boolean contractor = "contractor".equals(person.optString("worker_type"));
        String type = body.optString("target_type");
        if (!type.equals(contractor ? "claim" : "mission")) throw new Refusal(422, "نوع مقصد پرداخت معتبر نیست.");
        JSONObject target = find(contractor ? "claims" : "missions", body.optLong("target_id"), "مأموریت یا طلب پیدا نشد.");
        String status = target.optString("status");
        if (target.optLong("person_id") != person.getLong("id")
                || !(contractor ? "approved".equals(status) : LIVE.contains(status))) {
            throw new Refusal(422, "این مأموریت یا طلب قابل پرداخت نیست.");
        }
        JSONObject row = add("payments", user, "person_id", person.getLong("id"), "target_type", type,
                "target_id", target.getLong("id"), "mission_id", contractor ? NULL : target.getLong("id"),
                "target_title", target.getString("title"), "target_currency", target.getString("currency"),
                "approved_at", NULL, "approver_name", NULL, "pending_json", NULL);
        sameRate(values, row);
        merge(row, values);
        return row.getLong("id");
    }

    private long archive(JSONObject body, Account user) throws Exception {
        if (!user.admin()) throw new Refusal(403, "فقط مدیر می‌تواند بایگانی کند.");
        String kind = body.optString("kind");
        if (!"person".equals(kind) && !"payment".equals(kind)) throw new Refusal(422, "نوع رکورد معتبر نیست.");
        JSONObject row = find("person".equals(kind) ? "people" : "payments", body.optLong("id"), "رکورد پیدا نشد.");
        version(row, body);
        archived.add(row.getLong("id"));
        return row.getLong("id");
    }

    private long decide(JSONObject body, Account user) throws Exception {
        if (!user.admin()) throw new Refusal(403, "فقط مدیر می‌تواند درباره درخواست‌ها تصمیم بگیرد.");
        String kind = body.optString("kind"), decision = body.optString("decision");
        boolean approve = "approve".equals(decision);
        if (!approve && !"reject".equals(decision)) throw new Refusal(422, "تصمیم مدیر معتبر نیست.");
        String table = switch (kind) {
            case "person" -> "people";
            case "mission", "mission_close" -> "missions";
            case "claim" -> "claims";
            case "payment" -> "payments";
            case "salary_increase" -> "salary_increases";
            case "overtime" -> "overtime";
            default -> throw new Refusal(422, "نوع درخواست معتبر نیست.");
        };
        JSONObject row = find(table, body.optLong("id"), "درخواست پیدا نشد.");
        version(row, body);
        String status = row.optString("status");
        boolean change = ("person".equals(kind) || "payment".equals(kind)) && hasChange(row);
        if ("mission_close".equals(kind)) {
            if (!"closing".equals(status)) throw new Refusal(422, "این درخواست منتظر تصمیم نیست.");
            if (approve) row.put("ends_on", row.get("proposed_ends_on"));
            row.put("status", approve ? "closed" : "open").put("proposed_ends_on", NULL);
        } else if (change) {
            if (approve) {
                JSONObject values = new JSONObject(row.getString("pending_json"));
                if ("payment".equals(kind)) approvePayment(values, body, row, user);
                merge(row, values);
            }
            row.put("pending_json", NULL);
        } else {
            if (!"pending".equals(status)) throw new Refusal(422, "این درخواست منتظر تصمیم نیست.");
            if (approve && "payment".equals(kind)) approvePayment(row, body, row, user);
            row.put("status", !approve ? "rejected"
                    : "person".equals(kind) ? "active"
                    : "mission".equals(kind) ? (row.isNull("ends_on") ? "open" : "closed")
                    : "approved");
        }
        bump(row);
        return row.getLong("id");
    }

    /** The admin's final rate replaces the proposed one when the currencies differ. */
    private void approvePayment(JSONObject values, JSONObject body, JSONObject row, Account user) throws Exception {
        if (!body.optString("exchange_rate").isEmpty()) values.put("exchange_rate", amount(body, "exchange_rate", "نرخ قطعی"));
        sameRate(values, row);
        row.put("approved_at", now()).put("approver_name", user.fullName);
    }

    private static void sameRate(JSONObject values, JSONObject row) throws Exception {
        if (values.optString("payment_currency").equals(row.optString("target_currency"))) values.put("exchange_rate", "1");
    }

    // ---- ledger ----

    private JSONObject ledger() throws Exception {
        LocalDate today = today();
        JSONObject totals = new JSONObject(), credits = new JSONObject();
        for (JSONObject person : of("people", -1)) {
            long pid = person.getLong("id");
            String rate = rate(person, person.getString("default_currency"), today);
            person.put("default_daily_rate", rate == null ? "" : rate);
            for (String key : tables.keySet()) {
                if (!"people".equals(key)) for (JSONObject row : of(key, pid)) row.put("employee_name", person.get("full_name"));
            }
            // currency -> {earned, paid}, over approved targets and approved payments only
            Map<String, BigDecimal[]> sums = new LinkedHashMap<>();
            for (JSONObject payment : of("payments", pid)) {
                BigDecimal target = converted(payment);
                payment.put("target_amount", plain(target));
                if ("approved".equals(payment.optString("status"))) sum(sums, payment.getString("target_currency"), 1, target);
            }
            for (JSONObject claim : of("claims", pid)) {
                BigDecimal amount = new BigDecimal(claim.getString("amount"));
                settle(claim, rejected(claim) ? BigDecimal.ZERO : amount, paidTo(pid, claim.getLong("id")));
                if ("approved".equals(claim.optString("status"))) sum(sums, claim.getString("currency"), 0, amount);
            }
            List<JSONObject> missions = of("missions", pid);
            missions.sort(Comparator.comparing((JSONObject m) -> m.optString("starts_on")).thenComparing(m -> m.optLong("id")));
            // Closed, overpaid missions waiting for the next live mission of the same currency.
            Map<String, List<JSONObject>> waiting = new LinkedHashMap<>();
            for (JSONObject mission : missions) {
                String currency = mission.getString("currency");
                boolean live = LIVE.contains(mission.optString("status"));
                BigDecimal earned = salary(person, mission, today), overtime = BigDecimal.ZERO;
                for (JSONObject row : of("overtime", pid)) {
                    if (row.optLong("mission_id") == mission.getLong("id") && "approved".equals(row.optString("status"))) {
                        overtime = overtime.add(new BigDecimal(row.getString("amount")));
                    }
                }
                earned = earned.add(overtime);
                BigDecimal direct = paidTo(pid, mission.getLong("id")), carry = BigDecimal.ZERO;
                JSONArray sources = new JSONArray();
                List<JSONObject> previous = live ? waiting.remove(currency) : null;
                if (previous != null) {
                    for (JSONObject source : previous) {
                        BigDecimal amount = new BigDecimal(source.getString("balance")).negate();
                        sources.put(new JSONObject().put("title", source.get("title"))
                                .put("ends_on", source.get("ends_on")).put("amount", plain(amount)));
                        carry = carry.add(amount);
                        BigDecimal sourceEarned = new BigDecimal(source.getString("earned_amount"));
                        settle(source, sourceEarned, sourceEarned);
                    }
                }
                mission.put("earned_amount", plain(earned)).put("overtime_amount", plain(overtime))
                        .put("direct_paid_amount", plain(direct)).put("carry_in", plain(carry))
                        .put("carry_sources", sources);
                settle(mission, rejected(mission) ? BigDecimal.ZERO : earned, direct.add(carry));
                if (live) sum(sums, currency, 0, earned);
                if ("closed".equals(mission.optString("status")) && earned.compareTo(direct.add(carry)) < 0) {
                    waiting.computeIfAbsent(currency, key -> new ArrayList<>()).add(mission);
                }
            }
            JSONObject personCredits = new JSONObject();
            for (Map.Entry<String, List<JSONObject>> entry : waiting.entrySet()) {
                JSONArray list = new JSONArray();
                for (JSONObject source : entry.getValue()) {
                    list.put(new JSONObject().put("title", source.get("title"))
                            .put("amount", plain(new BigDecimal(source.getString("balance")).negate())));
                }
                personCredits.put(entry.getKey(), list);
            }
            if (personCredits.length() > 0) credits.put(String.valueOf(pid), personCredits);
            JSONObject personTotals = new JSONObject();
            for (Map.Entry<String, BigDecimal[]> entry : sums.entrySet()) {
                BigDecimal[] pair = entry.getValue();
                personTotals.put(entry.getKey(), new JSONObject().put("earned", plain(pair[0]))
                        .put("paid", plain(pair[1])).put("balance", plain(pair[0].subtract(pair[1]))));
            }
            if (personTotals.length() > 0) totals.put(String.valueOf(pid), personTotals);
        }
        JSONObject out = new JSONObject().put("today", today.toString()).put("totals", totals).put("credits", credits);
        for (String key : tables.keySet()) out.put(key, new JSONArray(of(key, -1)));
        return out;
    }

    /**
     * Days from entry to exit (or today while no exit is set), both counted, split into periods at
     * each approved salary increase of the mission currency; fills daily_rate, accrued_days and
     * salary_periods and returns the salary.
     */
    private BigDecimal salary(JSONObject person, JSONObject mission, LocalDate today) throws Exception {
        LocalDate start = LocalDate.parse(mission.getString("starts_on"));
        LocalDate end = mission.isNull("ends_on") ? today : LocalDate.parse(mission.getString("ends_on"));
        String currency = mission.getString("currency"), rate = mission.optString("agreed_rate");
        if (rate.isEmpty()) rate = rate(person, currency, start);
        if (rate == null) rate = "0";
        mission.put("daily_rate", rate).put("accrued_days", end.isBefore(start) ? 0 : ChronoUnit.DAYS.between(start, end) + 1);
        JSONArray periods = new JSONArray();
        BigDecimal total = BigDecimal.ZERO;
        if (!end.isBefore(start)) {
            LocalDate from = start;
            for (JSONObject raise : raises(person, currency)) {
                LocalDate effective = LocalDate.parse(raise.getString("effective_on"));
                if (!effective.isAfter(start) || effective.isAfter(end)) continue;
                if (effective.isAfter(from)) {
                    total = total.add(period(periods, from, effective.minusDays(1), rate));
                    from = effective;
                }
                rate = raise.getString("daily_rate");
            }
            total = total.add(period(periods, from, end, rate));
        }
        mission.put("salary_periods", periods);
        return total;
    }

    private static BigDecimal period(JSONArray periods, LocalDate from, LocalDate to, String rate) throws Exception {
        long days = ChronoUnit.DAYS.between(from, to) + 1;
        BigDecimal amount = new BigDecimal(rate).multiply(BigDecimal.valueOf(days));
        periods.put(new JSONObject().put("starts_on", from.toString()).put("ends_on", to.toString())
                .put("days", days).put("daily_rate", rate).put("amount", plain(amount)));
        return amount;
    }

    /** The rate valid on the date: the base rate for the default currency, then approved increases. */
    private String rate(JSONObject person, String currency, LocalDate date) throws Exception {
        String rate = currency.equals(person.optString("default_currency")) ? person.optString("base_daily_rate") : "";
        for (JSONObject raise : raises(person, currency)) {
            if (!LocalDate.parse(raise.getString("effective_on")).isAfter(date)) rate = raise.getString("daily_rate");
        }
        return rate.isEmpty() ? null : rate;
    }

    private List<JSONObject> raises(JSONObject person, String currency) {
        List<JSONObject> result = of("salary_increases", person.optLong("id"));
        result.removeIf(row -> !"approved".equals(row.optString("status")) || !currency.equals(row.optString("currency")));
        result.sort(Comparator.comparing((JSONObject row) -> row.optString("effective_on")).thenComparing(row -> row.optLong("id")));
        return result;
    }

    private BigDecimal paidTo(long pid, long targetId) {
        BigDecimal paid = BigDecimal.ZERO;
        for (JSONObject payment : of("payments", pid)) {
            if (payment.optLong("target_id") == targetId && "approved".equals(payment.optString("status"))) {
                paid = paid.add(converted(payment));
            }
        }
        return paid;
    }

    private static BigDecimal converted(JSONObject payment) {
        return new BigDecimal(payment.optString("amount")).multiply(new BigDecimal(payment.optString("exchange_rate")));
    }

    private static void settle(JSONObject row, BigDecimal earned, BigDecimal paid) throws Exception {
        BigDecimal balance = earned.subtract(paid);
        row.put("paid_amount", plain(paid)).put("balance", plain(balance))
                .put("settlement_status", balance.signum() > 0 ? "due" : balance.signum() < 0 ? "overpaid" : "settled");
    }

    private static void sum(Map<String, BigDecimal[]> sums, String currency, int index, BigDecimal value) {
        sums.computeIfAbsent(currency, key -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO})[index] =
                sums.get(currency)[index].add(value);
    }

    // ---- rows and validation ----

    private JSONObject add(String table, Account user, Object... pairs) throws Exception {
        JSONObject row = new JSONObject().put("id", ++nextId).put("status", "pending").put("version", 1)
                .put("created_by", user.id).put("created_at", now());
        for (int index = 0; index < pairs.length; index += 2) row.put((String) pairs[index], pairs[index + 1]);
        tables.get(table).add(row);
        return row;
    }

    /** Rows not archived, of one person, or all when pid is negative. */
    private List<JSONObject> of(String table, long pid) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject row : tables.get(table)) {
            if (!archived.contains(row.optLong("id")) && !archived.contains(row.optLong("person_id"))
                    && (pid < 0 || row.optLong("person_id") == pid)) {
                result.add(row);
            }
        }
        return result;
    }

    private JSONObject find(String table, long id, String missing) throws Refusal {
        for (JSONObject row : of(table, -1)) if (row.optLong("id") == id) return row;
        throw new Refusal(404, missing);
    }

    private JSONObject activePerson(JSONObject body, String type) throws Exception {
        JSONObject person = find("people", body.optLong("person_id"), "نیرو پیدا نشد.");
        if (!"active".equals(person.optString("status"))) throw new Refusal(422, "پروندهٔ این نیرو هنوز تأیید نشده است.");
        if (type != null && !type.equals(person.optString("worker_type"))) throw new Refusal(422, "این فرم برای نوع این نیرو نیست.");
        return person;
    }

    private static void version(JSONObject row, JSONObject body) throws Refusal {
        if (body.optInt("version") != row.optInt("version")) {
            throw new Refusal(409, "این رکورد در این فاصله تغییر کرده است؛ فهرست را بازخوانی کنید.");
        }
    }

    private static void bump(JSONObject row) throws Exception { row.put("version", row.optInt("version") + 1); }

    private static void merge(JSONObject row, JSONObject values) throws Exception {
        for (var keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            row.put(key, values.get(key));
        }
    }

    private static boolean rejected(JSONObject row) { return "rejected".equals(row.optString("status")); }

    private static boolean hasChange(JSONObject row) {
        return !row.isNull("pending_json") && !row.optString("pending_json").isEmpty();
    }

    private static String amount(JSONObject body, String key, String label) throws Refusal {
        String value = body.optString(key).trim();
        if (!value.matches("[0-9]+(?:\\.[0-9]+)?") || new BigDecimal(value).signum() <= 0) {
            throw new Refusal(422, label + " باید عددی مثبت باشد.");
        }
        return value;
    }

    private static String currency(JSONObject body, String key) throws Refusal {
        String value = body.optString(key);
        if (!CURRENCIES.contains(value)) throw new Refusal(422, "ارز انتخاب‌شده معتبر نیست.");
        return value;
    }

    private static LocalDate date(JSONObject body, String key, String label) throws Refusal {
        try {
            return LocalDate.parse(body.optString(key).trim());
        } catch (RuntimeException invalid) {
            throw new Refusal(422, label + " معتبر نیست.");
        }
    }

    private static String plain(BigDecimal value) {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    private static LocalDate today() { return LocalDate.now(ZONE); }

    private static String now() {
        return LocalDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }
}
