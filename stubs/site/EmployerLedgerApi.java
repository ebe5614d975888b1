/*
 * Stand-in for the finance site (not the real site): the employer ledger endpoint
 * /employer-ledger-api.php. Employers, projects and entries (claim, receipt, payment, expense)
 * live in memory; views, totals, cash summaries and reports are computed from the stored entries.
 */
package site;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EmployerLedgerApi {
    private static final List<String> KINDS = List.of("claim", "receipt", "payment", "expense");
    private static final List<String> KIND_NAMES = List.of("ثبت طلب", "دریافت از کارفرما", "پرداخت به کارفرما", "هزینه پروژه");
    private static final List<String> CURRENCIES = List.of("USD", "IQD", "TOMAN", "IRR");
    private static final List<String> SLOTS = List.of("receipt", "document", "voice");
    private static final int PAGE = 20;

    private record Employer(int id, String name) {}
    private static final class Project { int id, employerId; String name, closedAt; }
    private record Attachment(String mime, byte[] bytes) {}
    private static final class Entry {
        int id, projectId, revision = 1;
        String kind, currency, occurredOn, description, createdBy, reason = "";
        BigDecimal amount;
        final Map<String, Attachment> files = new LinkedHashMap<>();
    }

    private final Map<Integer, Employer> employers = new LinkedHashMap<>();
    private final Map<Integer, Project> projects = new LinkedHashMap<>();
    private final Map<Integer, Entry> entries = new LinkedHashMap<>();
    /** "action|user|request_key" to the id created by that request. */
    private final Map<String, Integer> requestKeys = new HashMap<>();
    private int lastId;

    public EmployerLedgerApi() {}

    public synchronized Reply handle(Request request) throws Exception {
        String action = request.query("action");
        boolean write = List.of("edit", "close", "add_project", "add_employer", "save").contains(action);
        if (write && !"POST".equals(request.method)) throw new Refusal(405, "روش درخواست مجاز نیست.");
        if ((action.equals("entry") || action.equals("edit")) && !request.user.admin())
            throw new Refusal(403, "این کار فقط برای مدیر مجاز است.");
        switch (action) {
            case "view": return Reply.json(view(request));
            case "entry": return Reply.json(new JSONObject().put("entry", row(entry(number(request.query("id"))))));
            case "edit": return Reply.json(edit(request.json()));
            case "close": {
                Project project = project(request.json().optInt("project_id"));
                if (project.closedAt != null) throw new Refusal(422, "این پروژه قبلاً بسته شده است.");
                project.closedAt = LocalDateTime.now(ZoneId.of("Asia/Tehran"))
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
                return Reply.json(new JSONObject().put("project", projectJson(project)));
            }
            case "add_employer": case "add_project": return Reply.json(add(request, action));
            case "save": return Reply.json(save(request));
            case "file": {
                Attachment file = entry(number(request.query("id"))).files.get(request.query("slot"));
                if (file == null) throw new Refusal(404, "فایل پیوست پیدا نشد.");
                return Reply.file(file.mime, file.bytes);
            }
            case "cash_summary": {
                JSONObject cash = new JSONObject();
                for (JSONObject row : totals(scope(number(request.query("employer_id")), 0), true))
                    cash.put(row.getString("currency"), row.getString("cash_result"));
                return Reply.json(new JSONObject().put("cash_result", cash));
            }
            case "report": return Reply.json(new JSONObject().put("lines",
                    report(number(request.query("employer_id")), number(request.query("project_id")))));
            default: throw new Refusal(404, "عملیات نامعتبر است.");
        }
    }

    private JSONObject view(Request request) throws Exception {
        int employerId = number(request.query("employer_id")), projectId = number(request.query("project_id"));
        int before = number(request.query("before"));
        boolean expenses = "1".equals(request.query("include_expenses"));
        JSONObject result = new JSONObject();
        if (employerId == 0) {
            JSONArray list = new JSONArray();
            for (Employer employer : employers.values())
                list.put(new JSONObject().put("id", employer.id).put("name", employer.name));
            return result.put("employers", list);
        }
        Employer employer = employer(employerId);
        result.put("employer", new JSONObject().put("id", employer.id).put("name", employer.name));
        JSONArray list = new JSONArray();
        for (Project project : projects.values())
            if (project.employerId == employerId) list.put(projectJson(project));
        result.put("projects", list);
        result.put("totals", new JSONArray(totals(scope(employerId, projectId), expenses)));
        if (projectId == 0) return result;
        result.put("project", projectJson(projects.get(projectId)));
        // Newest first by id; before is the id the previous page stopped at.
        List<Entry> older = new ArrayList<>();
        for (Entry entry : scope(employerId, projectId))
            if (before == 0 || entry.id < before) older.add(0, entry);
        JSONArray page = new JSONArray();
        for (int index = 0; index < Math.min(PAGE, older.size()); index++) page.put(row(older.get(index)));
        return result.put("entries", page).put("next", older.size() > PAGE ? older.get(PAGE - 1).id : 0);
    }

    private JSONObject edit(JSONObject body) throws Exception {
        Entry entry = entry(body.optInt("id"));
        if (body.optInt("revision") != entry.revision)
            throw new Refusal(409, "این ثبت در این فاصله تغییر کرده است؛ دوباره باز کنید.");
        String reason = body.optString("reason").trim();
        if (reason.isEmpty()) throw new Refusal(422, "دلیل اصلاح را وارد کنید.");
        fill(entry, body.optString("kind"), body.optString("amount"), body.optString("currency"),
                body.optString("occurred_on"), body.optString("description"));
        entry.revision++;
        entry.reason = reason;
        return new JSONObject().put("entry", row(entry));
    }

    private JSONObject add(Request request, String action) throws Exception {
        JSONObject body = request.json();
        String name = body.optString("name").trim();
        if (name.isEmpty() || name.length() > 160) throw new Refusal(422, "نام را وارد کنید (حداکثر ۱۶۰ نویسه).");
        Employer employer = action.equals("add_project") ? employer(body.optInt("employer_id")) : null;
        String key = action + "|" + request.user.id + "|" + body.optString("request_key");
        Integer done = requestKeys.get(key);
        if (done != null) return new JSONObject().put("id", done);
        int id = ++lastId;
        if (employer == null) employers.put(id, new Employer(id, name));
        else {
            Project project = new Project();
            project.id = id; project.employerId = employer.id; project.name = name;
            projects.put(id, project);
        }
        if (!body.optString("request_key").isEmpty()) requestKeys.put(key, id);
        return new JSONObject().put("id", id);
    }

    private JSONObject save(Request request) throws Exception {
        Map<String, Request.Part> parts = request.parts;
        Project project = project(number(text(parts, "project_id")));
        String requestKey = text(parts, "request_key");
        if (requestKey.isEmpty()) throw new Refusal(422, "شناسه درخواست ارسال نشده است.");
        String key = "save|" + request.user.id + "|" + requestKey;
        Integer done = requestKeys.get(key);
        if (done != null) return new JSONObject().put("id", done);
        if (project.closedAt != null) throw new Refusal(422, "این پروژه بسته شده است و ثبت جدید نمی‌پذیرد.");
        Entry entry = new Entry();
        fill(entry, text(parts, "kind"), text(parts, "amount"), text(parts, "currency"),
                text(parts, "occurred_on"), text(parts, "description"));
        for (String slot : SLOTS) {
            Request.Part part = parts.get(slot);
            if (part == null || part.bytes.length == 0) continue;
            if (slot.equals("voice") && (part.mime == null || !part.mime.startsWith("audio/")))
                throw new Refusal(422, "فایل ویس معتبر نیست.");
            entry.files.put(slot, new Attachment(part.mime == null ? "application/octet-stream" : part.mime, part.bytes));
        }
        entry.id = ++lastId;
        entry.projectId = project.id;
        entry.createdBy = request.user.fullName;
        entries.put(entry.id, entry);
        requestKeys.put(key, entry.id);
        return new JSONObject().put("id", entry.id).put("entry", row(entry));
    }

    /** Validates and writes the editable fields of an entry. */
    private static void fill(Entry entry, String kind, String amount, String currency, String date,
                             String description) throws Refusal {
        if (!KINDS.contains(kind)) throw new Refusal(422, "نوع ثبت معتبر نیست.");
        if (!CURRENCIES.contains(currency)) throw new Refusal(422, "ارز معتبر نیست.");
        if (!amount.matches("[0-9]{1,14}(\\.[0-9]{1,6})?") || new BigDecimal(amount).signum() <= 0)
            throw new Refusal(422, "مبلغ معتبر نیست.");
        try { LocalDate.parse(date); } catch (RuntimeException e) { throw new Refusal(422, "تاریخ ثبت معتبر نیست."); }
        String text = description.trim();
        if (text.isEmpty() || text.length() > 2000) throw new Refusal(422, "شرح ثبت را وارد کنید.");
        entry.kind = kind; entry.amount = new BigDecimal(amount); entry.currency = currency;
        entry.occurredOn = date; entry.description = text;
    }

    /** Entries of one project, one employer or (employerId 0) everything, oldest first. */
    private List<Entry> scope(int employerId, int projectId) throws Refusal {
        if (employerId != 0) employer(employerId);
        if (projectId != 0 && project(projectId).employerId != employerId)
            throw new Refusal(404, "پروژه پیدا نشد.");
        List<Entry> list = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (projectId != 0 ? entry.projectId == projectId
                    : employerId == 0 || projects.get(entry.projectId).employerId == employerId) list.add(entry);
        }
        return list;
    }

    /**
     * One row per currency that has entries: balance = claims - receipts + payments (positive: the
     * employer owes); accrual_profit = claims - expenses; cash_result = receipts - payments - expenses.
     */
    private static List<JSONObject> totals(List<Entry> list, boolean expenses) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (String currency : CURRENCIES) {
            BigDecimal[] sum = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            boolean any = false;
            for (Entry entry : list) {
                if (!entry.currency.equals(currency)) continue;
                any = true;
                int kind = KINDS.indexOf(entry.kind);
                sum[kind] = sum[kind].add(entry.amount);
            }
            if (!any) continue;
            JSONObject row = new JSONObject().put("currency", currency)
                    .put("claims", plain(sum[0])).put("receipts", plain(sum[1])).put("payments", plain(sum[2]))
                    .put("balance", plain(sum[0].subtract(sum[1]).add(sum[2])));
            if (expenses) row.put("expenses", plain(sum[3]))
                    .put("accrual_profit", plain(sum[0].subtract(sum[3])))
                    .put("cash_result", plain(sum[1].subtract(sum[2]).subtract(sum[3])));
            rows.add(row);
        }
        return rows;
    }

    private JSONArray report(int employerId, int projectId) throws Exception {
        List<Entry> all = scope(employerId, projectId);
        JSONArray lines = new JSONArray();
        Project only = projectId == 0 ? null : projects.get(projectId);
        line(lines, "title", employerId == 0 ? "گزارش گردش حساب همه کارفرماها"
                : only == null ? "گزارش گردش حساب کارفرما: " + employers.get(employerId).name
                : "گزارش پروژه " + only.name + " | کارفرما: " + employers.get(employerId).name);
        line(lines, "", "تاریخ تهیه: " + display(LocalDate.now(ZoneId.of("Asia/Tehran")).toString()));
        for (Employer employer : employers.values()) {
            if (employerId != 0 && employer.id != employerId) continue;
            if (employerId == 0) line(lines, "heading", "کارفرما: " + employer.name);
            for (Project project : projects.values()) {
                if (project.employerId != employer.id || projectId != 0 && project.id != projectId) continue;
                line(lines, "subheading", "پروژه: " + project.name + " (#" + project.id + ") | "
                        + (project.closedAt == null ? "باز" : "بسته در " + display(project.closedAt)));
                List<Entry> rows = scope(employer.id, project.id);
                if (rows.isEmpty()) line(lines, "", "گردش ثبت نشده است.");
                for (Entry entry : rows) {
                    line(lines, "transaction", "#" + entry.id + " | " + KIND_NAMES.get(KINDS.indexOf(entry.kind))
                            + " | " + money(entry.amount) + " " + entry.currency + " | " + display(entry.occurredOn));
                    line(lines, "", "شرح: " + entry.description + " | ثبت‌کننده: " + entry.createdBy
                            + (entry.reason.isEmpty() ? "" : " | اصلاح: " + entry.reason));
                }
                if (projectId == 0) totalLines(lines, "جمع پروژه " + project.name, rows);
            }
            if (employerId == 0) totalLines(lines, "جمع حساب کارفرما " + employer.name, scope(employer.id, 0));
        }
        totalLines(lines, employerId == 0 ? "جمع کل همه کارفرماها" : projectId != 0 ? "خلاصه حساب پروژه" : "خلاصه حساب", all);
        return lines;
    }

    private static void totalLines(JSONArray lines, String title, List<Entry> list) throws Exception {
        line(lines, "subheading", title);
        if (list.isEmpty()) line(lines, "", "گردش ثبت نشده است.");
        for (JSONObject row : totals(list, true)) {
            String currency = " " + row.getString("currency");
            line(lines, "", "طلب: " + money(row, "claims") + currency + " | دریافتی: " + money(row, "receipts")
                    + currency + " | پرداختی: " + money(row, "payments") + currency);
            line(lines, "", "مانده حساب کارفرما: " + money(row, "balance") + currency + " | هزینه پروژه: "
                    + money(row, "expenses") + currency);
            line(lines, "", "سود/زیان بر مبنای مطالبات: " + money(row, "accrual_profit") + currency
                    + " | نتیجه نقدی: " + money(row, "cash_result") + currency);
        }
    }

    private static void line(JSONArray lines, String style, String text) throws Exception {
        lines.put(new JSONObject().put("style", style).put("text", text));
    }

    private JSONObject row(Entry entry) throws Exception {
        return new JSONObject().put("id", entry.id).put("project_id", entry.projectId).put("revision", entry.revision)
                .put("kind", entry.kind).put("currency", entry.currency).put("amount", plain(entry.amount))
                .put("occurred_on", entry.occurredOn).put("display_date", display(entry.occurredOn))
                .put("description", entry.description).put("attachments", new JSONArray(entry.files.keySet()));
    }

    private static JSONObject projectJson(Project project) throws Exception {
        return new JSONObject().put("id", project.id).put("name", project.name)
                .put("closed_at", project.closedAt == null ? JSONObject.NULL : project.closedAt);
    }

    private Employer employer(int id) throws Refusal {
        Employer employer = employers.get(id);
        if (employer == null) throw new Refusal(404, "کارفرما پیدا نشد.");
        return employer;
    }

    private Project project(int id) throws Refusal {
        Project project = projects.get(id);
        if (project == null) throw new Refusal(404, "پروژه پیدا نشد.");
        return project;
    }

    private Entry entry(int id) throws Refusal {
        Entry entry = entries.get(id);
        if (entry == null) throw new Refusal(404, "ثبت پیدا نشد.");
        return entry;
    }

    private static String text(Map<String, Request.Part> parts, String name) {
        Request.Part part = parts.get(name);
        return part == null ? "" : part.text().trim();
    }

    private static int number(String value) {
        try { return Integer.parseInt(value.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static String plain(BigDecimal value) { return value.stripTrailingZeros().toPlainString(); }

    private static String money(BigDecimal value) {
        return new DecimalFormat("#,##0.######", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    private static String money(JSONObject row, String key) { return money(new BigDecimal(row.optString(key, "0"))); }

    /** "2024-03-20" (and any time after it) as "1403-01-01 شمسی / 2024-03-20 میلادی". */
    private static String display(String iso) {
        LocalDate date = LocalDate.parse(iso.substring(0, 10));
        int gy = date.getYear(), gm = date.getMonthValue(), gd = date.getDayOfMonth();
        int[] before = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + before[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) { jy += (days - 1) / 365; days = (days - 1) % 365; }
        long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        long jd = 1 + (days < 186 ? days % 31 : (days - 186) % 30);
        String time = iso.substring(10).trim();
        return String.format(Locale.US, "%04d-%02d-%02d شمسی / %s میلادی", jy, jm, jd, iso.substring(0, 10))
                + (time.isEmpty() ? "" : " · " + time);
    }
}
