/*
 * Runs an employer ledger screen inside the host activity, redrawn from server responses as the
 * user moves from the employer list to one employer, then to one project and its paged entries.
 * load() fetches a view and render() draws it, and every form or report receives a back Runnable
 * that returns to the level it came from. One Draft holds the entry being composed: its request
 * key, its attachments and its recorded voice file. The recorder, the recording file and the
 * player are shared media state, and stopMedia() and clearDraft() tear them down. The host must
 * pass permission results to permissionResult() and the document-picker result to exportResult().
 */
package com.calsaren.finance;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no data between visits beyond the current draft, media objects, the pending PDF lines and
 * the root back action. Every view is rebuilt from the latest server response.
 */
final class EmployerLedgerScreen {
    /**
     * Request codes the host activity must hand back: RECORD_PERMISSION goes to permissionResult()
     * and EXPORT_PDF goes to exportResult().
     */
    static final int RECORD_PERMISSION = 45;
    static final int EXPORT_PDF = 46;
    /**
     * Each call appends an action name, and for reads also its query parameters, straight onto
     * this path.
     */
    private static final String ROUTE = "/employer-ledger-api.php?action=";
    /**
     * KINDS and KIND_NAMES are parallel lists, and the same holds for CURRENCIES and
     * CURRENCY_NAMES. A spinner position or indexOf result from one list is used as an index into
     * the other, so their order and length must stay in step.
     */
    private static final List<String> KINDS = Arrays.asList("claim", "receipt", "payment", "expense");
    private static final List<String> KIND_NAMES = Arrays.asList("ثبت طلب", "دریافت از کارفرما", "پرداخت به کارفرما", "هزینه پروژه");
    private static final List<String> CURRENCIES = Arrays.asList("USD", "IQD", "TOMAN", "IRR");
    private static final List<String> CURRENCY_NAMES = Arrays.asList("دلار آمریکا", "دینار عراق", "تومان", "ریال");
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. This caps the recorder's file size, decides whether a
     * stopped clip is kept, and limits how many bytes fetchVoice reads.
     */
    private static final int VOICE_LIMIT = 5 * 1024 * 1024;

    private final MainActivity ui;
    private final ApiClient api;
    /**
     * Work waiting for the microphone permission answer. permissionResult() consumes it once and
     * then clears it.
     */
    private Runnable permissionAction;
    /**
     * Back action for the root list, supplied by open() and dropped by clear().
     */
    private Runnable leave;
    /**
     * The entry form currently on screen. Asynchronous callbacks compare their captured Draft with
     * this field and do nothing once it has changed.
     */
    private Draft draft;
    private MediaRecorder recorder;
    /**
     * Temporary file the active recorder writes to. It becomes draft.voice only when
     * stopRecording() finds a clean, non-empty clip within the limit.
     */
    private File recording;
    private MediaPlayer player;
    /**
     * Report lines held between launching the document picker and exportResult(), which consumes
     * them once.
     */
    private JSONArray pendingPdf;

    /**
     * The key is generated once per form, so every submit attempt from the same form sends the
     * same request_key. Attachments are keyed by slot ("receipt" or "document"), so picking again
     * for a slot replaces the earlier file.
     */
    private static final class Draft {
        final String key = UUID.randomUUID().toString();
        final LinkedHashMap<String, ReceiptFile> attachments = new LinkedHashMap<>();
        File voice;
        Button recordButton;
        TextView voiceStatus;
    }

    EmployerLedgerScreen(MainActivity ui, ApiClient api) { this.ui = ui; this.api = api; }

    /**
     * Always starts at the root listing, with no employer, no project and no paging cursor.
     */
    void open(Runnable leave) { this.leave = leave; load(0, 0, 0); }

    void stopMedia() { stopRecording(); stopPlayer(); }

    /**
     * Also forgets the root back action, so open() must run again before this screen is shown.
     */
    void clear() { clearDraft(); pendingPdf = null; leave = null; }

    /**
     * permissionAction is cleared first so a late permission grant cannot start recording for a
     * discarded form. Media is stopped before the delete so that a recording in progress first
     * settles into draft.voice and is then deleted with it.
     */
    void clearDraft() {
        permissionAction = null;
        stopMedia();
        if (draft != null && draft.voice != null) draft.voice.delete();
        draft = null;
    }

    /**
     * An id of 0 means none, and before is the paging cursor, with 0 meaning newest. The back
     * action climbs one level at a time: from a project to its employer, from an employer to the
     * root, and from the root to leave.
     */
    private void load(int employerId, int projectId, int before) {
        final Runnable back = projectId != 0 ? () -> load(employerId, 0, 0)
                : employerId != 0 ? () -> load(0, 0, 0) : leave;
        ui.shell("حساب کارفرماها", back);
        ui.button("بازخوانی", () -> load(employerId, projectId, before));
        // include_expenses=1 is always requested. showTotals prints the expense and profit lines
        // only for rows that actually carry an expenses key.
        ui.run(() -> api.request(ROUTE + "view&include_expenses=1&employer_id=" + employerId
                        + "&project_id=" + projectId + "&before=" + before, null),
                result -> render((JSONObject) result, back, before));
    }

    /**
     * Handles three response shapes. With no employer it draws the employer list, with an employer
     * but no project it draws totals and the project list, and with a project it draws totals and
     * one page of entries.
     */
    private void render(JSONObject result, Runnable back, int before) throws Exception {
        JSONObject employer = result.optJSONObject("employer");
        JSONObject project = result.optJSONObject("project");
        if (employer == null) {
            ui.shell("حساب کارفرماها", back);
            ui.primary(ui.button("کارفرمای جدید", () -> nameForm(0)));
            Runnable root = () -> load(0, 0, 0);
            ui.button("خلاصه کارفرماها", () -> cashSummary(0, "", root));
            ui.button("گزارش کامل همه کارفرماها", () -> report(0, 0, root));
            JSONArray employers = result.getJSONArray("employers");
            if (employers.length() == 0) ui.label("کارفرمایی ثبت نشده است.");
            for (JSONObject row : rows(employers)) {
                // Each button captures its own row, so it opens that employer's view.
                ui.button(row.optString("name"), () -> load(row.optInt("id"), 0, 0));
            }
            return;
        }

        int employerId = employer.getInt("id");
        int projectId = project == null ? 0 : project.getInt("id");
        String title = employer.getString("name");
        ui.shell(title, back);

        JSONArray projects = result.getJSONArray("projects");
        // Stays false at employer level, where no project is selected.
        boolean closed = project != null && closed(project);
        if (project != null) {
            ui.label("پروژه: " + project.optString("name") + " (#" + projectId + ") | "
                    + (closed ? "بسته" : "باز"));
            if (closed) ui.label("تاریخ بسته‌شدن: "
                    + WorkforceDatePicker.both(project.optString("closed_at")));
        } else {
            ui.button("پروژه جدید", () -> nameForm(employerId));
        }
        // The entry button needs at least one open project and appears only when the current
        // project is not closed. The form's project spinner lists only these open projects.
        List<JSONObject> openProjects = new ArrayList<>();
        for (JSONObject item : rows(projects)) {
            if (!closed(item)) openProjects.add(item);
        }
        if (!closed && !openProjects.isEmpty()) {
            ui.primary(ui.button("ثبت طلب، دریافت، پرداخت یا هزینه",
                    () -> entryForm(employer, projectId, openProjects)));
        }
        Runnable refresh = () -> load(employerId, projectId, 0);
        if (projectId == 0) ui.button("خلاصه حساب این کارفرما", () -> cashSummary(employerId, title, refresh));
        ui.button(projectId == 0 ? "گزارش کامل کارفرما" : "گزارش این پروژه",
                () -> report(employerId, projectId, refresh));
        if (projectId != 0 && !closed) {
            // Closing asks for confirmation first. On success the same view reloads from the
            // newest page and now shows the project as closed.
            ui.button("بستن پروژه", () -> new AlertDialog.Builder(ui)
                    .setTitle("بستن پروژه")
                    .setMessage("بعد از بستن، ثبت گردش جدید برای این پروژه متوقف می‌شود.")
                    .setNegativeButton("بازگشت", null)
                    .setPositiveButton("بستن", (dialog, which) -> {
                        try {
                            // MainActivity.obj can throw while building the JSON, hence the try
                            // inside the dialog callback.
                            JSONObject payload = MainActivity.obj("project_id", projectId);
                            ui.run(() -> api.request(ROUTE + "close", payload), ignored -> refresh.run());
                        } catch (Exception exception) {
                            ui.toast(exception.getMessage());
                        }
                    }).show());
        }
        showTotals(result.getJSONArray("totals"));
        // The employer level ends with the project list, so entries and paging exist only inside a
        // project.
        if (projectId == 0) {
            ui.section("پروژه‌های کارفرما", "");
            if (projects.length() == 0) ui.label("پروژه‌ای ثبت نشده است.");
            for (JSONObject item : rows(projects)) {
                int id = item.optInt("id");
                ui.button(item.optString("name") + " (#" + id + ") | " + (closed(item) ? "بسته" : "باز"),
                        () -> load(employerId, id, 0));
            }
            return;
        }

        ui.section("ریز گردش پروژه", "");
        JSONArray entries = result.getJSONArray("entries");
        if (entries.length() == 0) ui.label("گردش ثبت نشده است.");
        for (JSONObject row : rows(entries)) {
            // Maps the server's kind code to its label through the parallel KINDS and KIND_NAMES
            // lists.
            String kind = KIND_NAMES.get(KINDS.indexOf(row.getString("kind")));
            String money = money(row, "amount") + " " + row.getString("currency");
            ui.section(kind + " | " + money, row.optString("display_date")
                    + " | #" + row.getInt("id"));
            ui.label(row.optString("description"));
            ui.button("کپی این ثبت", () -> copyReport(title,
                    entryText(title, project.optString("name"), row, kind, money)));
            JSONArray attachments = row.getJSONArray("attachments");
            // Reloads the same page, keeping before, so coming back from an edit or a preview
            // stays on the older page being viewed.
            Runnable page = () -> load(employerId, projectId, before);
            // The edit form is built from a fresh fetch of the entry, not from this list row, so
            // it gets the current revision.
            if (ui.admin()) ui.button("اصلاح ثبت", () -> ui.run(
                    () -> api.request(ROUTE + "entry&id=" + row.optInt("id"), null),
                    loaded -> editForm(((JSONObject) loaded).getJSONObject("entry"), page)));
            // attachments holds slot names. The "voice" slot is downloaded and played in the app,
            // and any other slot opens the preview, labeled as a receipt only for "receipt".
            for (int index = 0; index < attachments.length(); index++) {
                String slot = attachments.getString(index);
                String path = ROUTE + "file&id=" + row.optInt("id") + "&slot=" + slot;
                if ("voice".equals(slot)) ui.button("پخش ویس", () -> fetchVoice(path));
                else {
                    String label = "receipt".equals(slot) ? "رسید" : "سند";
                    ui.button("پیش‌نمایش " + label, () -> ui.previewAttachment(
                            "https://ledger.example" + path, label, page));
                }
            }
        }
        // Paging: the server's next value is the cursor for older entries, and 0 means there are
        // none. Once the user is on an older page, a button jumps back to the newest.
        if (before != 0) ui.button("جدیدترین ثبت‌ها", refresh);
        int next = result.optInt("next");
        if (next != 0) ui.button("ثبت‌های قدیمی‌تر", () -> load(employerId, projectId, next));
    }

    /**
     * JSONObject.isNull is true both for an explicit null and for a missing key, so a project
     * without closed_at counts as open.
     */
    private static boolean closed(JSONObject project) {
        return !project.isNull("closed_at");
    }

    /**
     * Builds the plain-text block copied for a single entry, one labeled line per field, with the
     * dates formatted by WorkforceDatePicker.reportDates.
     */
    private static String entryText(String employer, String project, JSONObject row,
                                    String kind, String amount) {
        return employer + "\nپروژه: " + project + "\nشماره ثبت: #" + row.optInt("id")
                + "\nنوع ثبت: " + kind + "\n"
                + WorkforceDatePicker.reportDates("تاریخ ثبت", row.optString("occurred_on"))
                + "\nمبلغ: " + amount + "\nشرح: " + row.optString("description");
    }

    /**
     * Prints one block per currency row. The closing note tells the user how to read the sign of
     * the balance.
     */
    private void showTotals(JSONArray totals) {
        ui.section("خلاصه حساب", "");
        if (totals.length() == 0) {
            ui.label("گردش ثبت نشده است.");
            return;
        }
        for (JSONObject row : rows(totals)) {
            ui.section(row.optString("currency"), "");
            ui.label("طلب: " + money(row, "claims"));
            ui.label("دریافتی: " + money(row, "receipts"));
            ui.label("پرداختی: " + money(row, "payments"));
            ui.label("مانده حساب کارفرما: " + money(row, "balance"));
            if (row.has("expenses")) {
                ui.label("هزینه پروژه: " + money(row, "expenses"));
                ui.label("سود/زیان بر مبنای مطالبات: " + money(row, "accrual_profit"));
                ui.label("نتیجه نقدی: " + money(row, "cash_result"));
            }
        }
        ui.label("مانده مثبت یعنی طلب از کارفرما. مانده منفی یعنی بدهی به کارفرما.");
    }

    /**
     * Checks admin again even though the button is shown only to admins. The revision read when
     * the form was built is sent back unchanged on save. An unknown kind or currency throws before
     * anything is drawn.
     */
    private void editForm(JSONObject entry, Runnable back) throws Exception {
        if (!ui.admin()) return;
        int entryId = entry.getInt("id");
        int originalRevision = entry.getInt("revision");
        int kindIndex = KINDS.indexOf(entry.getString("kind"));
        int currencyIndex = CURRENCIES.indexOf(entry.getString("currency"));
        if (kindIndex < 0 || currencyIndex < 0) {
            throw new IllegalArgumentException("نوع ثبت یا ارز پشتیبانی نمی‌شود.");
        }
        ui.shell("اصلاح ثبت #" + entryId, back);
        Spinner kindInput = ui.select("نوع ثبت", KIND_NAMES);
        kindInput.setSelection(kindIndex);
        EditText amountInput = ui.input("مبلغ",
                new BigDecimal(entry.getString("amount")).stripTrailingZeros().toPlainString(), true);
        Spinner currencyInput = ui.select("ارز", CURRENCY_NAMES);
        currencyInput.setSelection(currencyIndex);
        // Today's date in the Asia/Tehran zone, as an ISO yyyy-MM-dd string, passed to the date
        // picker.
        String today = LocalDate.now(ZoneId.of("Asia/Tehran")).toString();
        WorkforceDatePicker datePicker = new WorkforceDatePicker(ui, "تاریخ ثبت",
                entry.getString("occurred_on"), today);
        EditText description = memo("شرح و مبنای ثبت", entry.getString("description"), 2000);
        EditText reason = memo("دلیل اصلاح", "", 500);
        ui.label("پیوست‌های این ثبت حفظ می‌شوند.");
        ui.primary(ui.button("ذخیره اصلاح", () -> {
            try {
                String amount = Rules.number(amountInput.getText().toString());
                // Accepts 1 to 14 integer digits with an optional 1 to 6 decimal digits, and the
                // value must be strictly positive. "0.00" fails the signum check and "12.3456789"
                // fails the pattern.
                if (!amount.matches("[0-9]{1,14}(\\.[0-9]{1,6})?")
                        || new BigDecimal(amount).signum() <= 0) {
                    amountInput.setError("مبلغ معتبر وارد کنید."); return;
                }
                String normalizedDescription = description.getText().toString().trim();
                if (normalizedDescription.isEmpty()) {
                    description.setError("شرح ثبت را وارد کنید."); return;
                }
                String changeReason = reason.getText().toString().trim();
                // A reason is mandatory for every edit and is sent along with the changed fields.
                if (changeReason.isEmpty()) {
                    reason.setError("دلیل اصلاح را وارد کنید."); return;
                }
                JSONObject payload = MainActivity.obj("id", entryId,
                        "revision", originalRevision,
                        "kind", KINDS.get(kindInput.getSelectedItemPosition()),
                        "amount", amount,
                        "currency", CURRENCIES.get(currencyInput.getSelectedItemPosition()),
                        "occurred_on", datePicker.read(false),
                        "description", normalizedDescription,
                        "reason", changeReason);
                ui.run(() -> api.request(ROUTE + "edit", payload), ignored -> {
                    ui.toast("اصلاح ثبت ذخیره شد.");
                    back.run();
                });
            } catch (Exception exception) {
                // Exceptions without a message fall back to a generic prompt to check the entry
                // details.
                ui.toast(exception.getMessage() == null
                        ? "اطلاعات ثبت را بررسی کنید." : exception.getMessage());
            }
        }));
    }

    /**
     * A multi-line text input of at least two lines, whose length filter stops typing or pasting
     * beyond maxLength characters.
     */
    private EditText memo(String hint, String value, int maxLength) {
        EditText input = ui.input(hint, value, false);
        input.setSingleLine(false);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(2);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        return input;
    }

    /**
     * employerId 0 creates an employer, and any other value creates a project under that employer.
     * The request key is made once per form, so repeated taps of save send the same key.
     */
    private void nameForm(int employerId) {
        boolean project = employerId != 0;
        String requestKey = UUID.randomUUID().toString();
        ui.shell(project ? "پروژه جدید" : "کارفرمای جدید", () -> load(employerId, 0, 0));
        EditText input = ui.input(project ? "نام پروژه" : "نام کارفرما", "", false);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        ui.primary(ui.button("ذخیره", () -> {
            try {
                String name = input.getText().toString().trim();
                if (name.isEmpty()) throw new IllegalArgumentException("نام را وارد کنید.");
                JSONObject payload = MainActivity.obj("name", name, "employer_id", employerId,
                        "request_key", requestKey);
                ui.run(() -> api.request(ROUTE + (project ? "add_project" : "add_employer"), payload),
                        result -> {
                            int id = ((JSONObject) result).getInt("id");
                            // Opens the newly created item: a new employer opens as (id, 0, 0),
                            // and a new project opens as (employerId, id, 0).
                            load(project ? employerId : id, project ? id : 0, 0);
                        });
            } catch (Exception exception) {
                ui.toast(exception.getMessage());
            }
        }));
    }

    /**
     * Each visit creates a fresh Draft and makes it current, which also invalidates callbacks
     * still holding the previous one.
     */
    private void entryForm(JSONObject employerJson, int projectId, List<JSONObject> projects) {
        int employerId = employerJson.optInt("id");
        ui.shell("ثبت گردش حساب", () -> { clearDraft(); load(employerId, projectId, 0); });
        Draft retainedDraft = new Draft();
        draft = retainedDraft;
        ui.label(employerJson.optString("name"));
        List<String> projectNames = new ArrayList<>();
        // A placeholder sits at index 0, so spinner position p maps to projects.get(p - 1). If
        // projectId matches the second open project, position 2 is preselected, and at employer
        // level projectId 0 leaves the placeholder selected.
        projectNames.add("پروژه را انتخاب کنید");
        int selected = 0;
        for (JSONObject item : projects) {
            int itemId = item.optInt("id");
            projectNames.add(item.optString("name") + " (#" + itemId + ")");
            if (itemId == projectId) selected = projectNames.size() - 1;
        }
        Spinner project = ui.select("پروژه", projectNames);
        project.setSelection(selected);
        Spinner kind = ui.select("نوع ثبت", KIND_NAMES);
        EditText amount = ui.input("مبلغ", "", true);
        Spinner currency = ui.select("ارز", CURRENCY_NAMES);
        String today = LocalDate.now(ZoneId.of("Asia/Tehran")).toString();
        WorkforceDatePicker datePicker = new WorkforceDatePicker(ui, "تاریخ ثبت", today, today);
        EditText description = ui.input("شرح و مبنای ثبت", "", false);
        description.setSingleLine(false);
        description.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        description.setMinLines(3);
        description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        // Two independent attachment slots that share this draft's map.
        pickAttachment(retainedDraft, "receipt", "رسید");
        pickAttachment(retainedDraft, "document", "سند");
        retainedDraft.voiceStatus = ui.label("ویس انتخاب نشده است.");
        retainedDraft.recordButton = ui.button("ضبط ویس",
                () -> record(retainedDraft));
        ui.button("پخش ویس ضبط‌شده", () -> {
            if (retainedDraft.voice != null) play(retainedDraft.voice);
            else ui.toast("ابتدا ویس ضبط کنید.");
        });
        ui.button("حذف ویس ضبط‌شده", () -> {
            stopMedia();
            if (retainedDraft.voice != null) retainedDraft.voice.delete();
            retainedDraft.voice = null;
            retainedDraft.voiceStatus.setText("ویس انتخاب نشده است.");
        });
        ui.primary(ui.button("ثبت و ارسال", () -> {
            try {
                // Submitting is refused while recording, because the clip reaches draft.voice only
                // after stopRecording().
                if (recorder != null) throw new IllegalArgumentException("ابتدا ضبط ویس را تمام کنید.");
                int selectedIndex = project.getSelectedItemPosition();
                if (selectedIndex <= 0) throw new IllegalArgumentException("پروژه را انتخاب کنید.");
                int selectedProjectId = projects.get(selectedIndex - 1).optInt("id");
                // Converts the Arabic decimal separator to "." and removes commas, Arabic
                // thousands and list separators, and spaces. For example "1٬250٫5" becomes
                // "1250.5" before the same pattern and positivity check used by the edit form.
                String normalizedAmount = Rules.number(amount.getText().toString())
                        .replace("٫", ".").replaceAll("[,٬، ]", "");
                if (!normalizedAmount.matches("[0-9]{1,14}(\\.[0-9]{1,6})?")
                        || new BigDecimal(normalizedAmount).signum() <= 0) {
                    throw new IllegalArgumentException("مبلغ معتبر وارد کنید.");
                }
                String normalizedDescription = description.getText().toString().trim();
                if (normalizedDescription.isEmpty()) {
                    throw new IllegalArgumentException("شرح و مبنای ثبت را وارد کنید.");
                }
                JSONObject entry = MainActivity.obj("project_id", selectedProjectId,
                        "request_key", retainedDraft.key,
                        "kind", KINDS.get(kind.getSelectedItemPosition()),
                        "amount", normalizedAmount,
                        "currency", CURRENCIES.get(currency.getSelectedItemPosition()),
                        "occurred_on", datePicker.read(false),
                        "description", normalizedDescription);
                // Sends a copy of the attachment map, so picking or removing files after the tap
                // does not change this request.
                LinkedHashMap<String, ReceiptFile> files =
                        new LinkedHashMap<>(retainedDraft.attachments);
                File voice = retainedDraft.voice;
                // On success the view opens the chosen project, which may differ from the project
                // the form was opened from.
                ui.run(() -> api.sendEmployerEntry(ROUTE + "save", entry, files, voice), result -> {
                    ui.toast("گردش حساب ثبت شد.");
                    load(employerId, selectedProjectId, 0);
                });
            } catch (Exception exception) {
                ui.toast(exception.getMessage());
            }
        }));
    }

    /**
     * A picked file is stored only if this draft is still current. A result that arrives after the
     * user left the form is dropped.
     */
    private void pickAttachment(Draft retainedDraft, String slot, String label) {
        TextView status = ui.label(label + " انتخاب نشده است.");
        ui.button("انتخاب " + label, () -> ui.pickReceipt(uri -> ui.run(
                () -> ReceiptFile.select(ui, uri), result -> {
                    if (draft != retainedDraft) return;
                    ReceiptFile file = (ReceiptFile) result;
                    retainedDraft.attachments.put(slot, file);
                    status.setText(label + " | " + file.name);
                })));
        ui.button("حذف " + label, () -> {
            retainedDraft.attachments.remove(slot);
            status.setText(label + " انتخاب نشده است.");
        });
    }

    /**
     * Works as a toggle: a second tap while recording stops the recording. Without the permission,
     * the start is deferred until permissionResult(), and it runs only if the same draft is still
     * open.
     */
    private void record(Draft targetDraft) {
        if (recorder != null) { stopRecording(); return; }
        if (ui.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissionAction = () -> {
                if (draft == targetDraft) startRecording(targetDraft);
            };
            ui.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION);
            return;
        }
        startRecording(targetDraft);
    }

    /**
     * The action is cleared before it runs, so a repeated result callback does nothing.
     */
    void permissionResult(boolean granted) {
        Runnable action = permissionAction;
        permissionAction = null;
        if (action == null) return;
        if (granted) action.run();
        else ui.toast("برای ضبط ویس، دسترسی میکروفون را فعال کنید.");
    }

    /**
     * Playback is stopped first so only one media object uses audio at a time. The recording is
     * AAC in MPEG-4 at 64 kbps and 44.1 kHz, capped at 180000 ms (3 minutes) or VOICE_LIMIT bytes.
     * Android 12 (S) and newer use the constructor that takes a Context.
     */
    private void startRecording(Draft targetDraft) {
        stopPlayer();
        try {
            recording = File.createTempFile("employer-voice-", ".m4a", ui.getCacheDir());
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new MediaRecorder(ui) : new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setAudioSamplingRate(44100);
            recorder.setMaxDuration(180000);
            recorder.setMaxFileSize(VOICE_LIMIT);
            recorder.setOutputFile(recording.getAbsolutePath());
            recorder.setOnInfoListener((mediaRecorder, event, extra) -> {
                // The identity check ignores events from a recorder that has already been
                // replaced. Reaching either limit ends the recording the same way a user tap does.
                if (mediaRecorder == recorder && (event
                        == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        || event == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) {
                    stopRecording();
                }
            });
            recorder.prepare();
            recorder.start();
            targetDraft.voiceStatus.setText("در حال ضبط ویس…");
            targetDraft.recordButton.setText("پایان ضبط");
        } catch (Exception exception) {
            // A failed setup releases the recorder and deletes the partial file, leaving recorder
            // and recording null so the next tap starts over.
            if (recorder != null) recorder.release();
            recorder = null;
            if (recording != null) recording.delete();
            recording = null;
            ui.toast("ضبط ویس شروع نشد.");
        }
    }

    /**
     * MediaRecorder.stop() throws a RuntimeException when no valid audio was captured, and that
     * case marks the clip unsaved. The recorder is released in every case.
     */
    private void stopRecording() {
        if (recorder == null) return;
        boolean saved = false;
        try {
            recorder.stop();
            saved = true;
        } catch (RuntimeException exception) {
            saved = false;
        } finally {
            recorder.release();
            recorder = null;
        }
        // The clip goes to whichever draft is current when recording stops, and a kept clip
        // replaces and deletes the draft's earlier voice file.
        Draft targetDraft = draft;
        // Keep the clip only when it stopped cleanly and fits the upload limit.
        if (targetDraft == null || recording == null || !saved
                || recording.length() <= 0 || recording.length() > VOICE_LIMIT) {
            if (recording != null) recording.delete();
        } else {
            if (targetDraft.voice != null) targetDraft.voice.delete();
            targetDraft.voice = recording;
        }
        recording = null;
        if (targetDraft != null) {
            targetDraft.recordButton.setText("ضبط ویس");
            targetDraft.voiceStatus.setText(targetDraft.voice == null
                    ? "ویس انتخاب نشده است."
                    : "ویس ضبط شد و همراه ثبت ارسال می‌شود.");
        }
    }

    /**
     * The first lambda downloads the clip and the second plays it. A 401 becomes an ApiError
     * carrying that status, and any other non-200 code or a content type not starting with
     * "audio/" is rejected. String.valueOf turns a missing content type into "null", which fails
     * the check.
     */
    private void fetchVoice(String path) {
        stopPlayer();
        ui.run(() -> {
            HttpURLConnection connection = api.open("https://ledger.example" + path);
            try {
                if (connection.getResponseCode() == 401) {
                    throw new ApiClient.ApiError("نشست پایان یافته است.", 401);
                }
                if (connection.getResponseCode() != 200
                        || !String.valueOf(connection.getContentType()).startsWith("audio/")) {
                    throw new IllegalArgumentException("دریافت ویس انجام نشد.");
                }
                try (InputStream input = connection.getInputStream()) {
                    // Reads the body with VOICE_LIMIT as the cap passed to ReceiptFile.read.
                    return ReceiptFile.read(input, VOICE_LIMIT);
                }
            } finally {
                connection.disconnect();
            }
        }, bytes -> {
            // The bytes go to a cache file so play() can open a file descriptor. play() passes the
            // descriptor to the player before returning, and the file is deleted right after.
            File temporary = File.createTempFile("employer-voice-", ".audio", ui.getCacheDir());
            try {
                try (OutputStream output = new FileOutputStream(temporary)) {
                    output.write((byte[]) bytes);
                }
                play(temporary);
            } finally {
                temporary.delete();
            }
        });
    }

    /**
     * Keeps one player at a time. Listeners compare against the player field, so callbacks from a
     * replaced player do nothing. Returning true from the error listener marks the error handled,
     * so MediaPlayer does not also call the completion listener.
     */
    private void play(File audio) {
        stopPlayer();
        try (FileInputStream input = new FileInputStream(audio)) {
            MediaPlayer next = new MediaPlayer();
            player = next;
            next.setDataSource(input.getFD());
            next.setOnPreparedListener(MediaPlayer::start);
            next.setOnCompletionListener(finished -> {
                if (finished == player) stopPlayer();
            });
            next.setOnErrorListener((failed, what, extra) -> {
                if (failed == player) { stopPlayer(); ui.toast("پخش این ویس ممکن نشد."); }
                return true;
            });
            next.prepareAsync();
        } catch (Exception exception) {
            stopPlayer();
            ui.toast("پخش ویس ممکن نشد.");
        }
    }

    /**
     * Releasing and nulling makes later calls no-ops. stopMedia() and the listeners rely on this.
     */
    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * employerId 0 asks for all employers. Every currency in CURRENCIES is listed in order, and
     * money() prints 0 for any currency missing from cash_result.
     */
    private void cashSummary(int employerId, String employerName, Runnable back) {
        ui.run(() -> api.request(ROUTE + "cash_summary&employer_id=" + employerId, null),
                result -> {
                    JSONObject cashResult = ((JSONObject) result).getJSONObject("cash_result");
                    String title = employerId == 0 ? "خلاصه کارفرماها" : employerName;
                    ui.shell(title, back);
                    StringBuilder summary = new StringBuilder()
                            .append(title)
                            .append("\nجمع نتیجه نقدی همه پروژه‌ها");
                    for (int index = 0; index < CURRENCIES.size(); index++) {
                        String currency = CURRENCIES.get(index);
                        summary.append('\n').append(CURRENCY_NAMES.get(index))
                                .append(": ").append(money(cashResult, currency))
                                .append(' ').append(currency);
                    }
                    String text = summary.toString();
                    ui.label(text);
                    ui.primary(ui.button("کپی برای تلگرام و واتساپ",
                            () -> copyReport(title, text)));
                    ui.button("بازخوانی خلاصه", () -> cashSummary(employerId, employerName, back));
                });
    }

    /**
     * Failures from the clipboard service show a toast instead of propagating.
     */
    private void copyReport(String title, CharSequence text) {
        try {
            ClipboardManager clipboard =
                    (ClipboardManager) ui.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(title, text));
            ui.toast("متن گزارش کپی شد.");
        } catch (RuntimeException exception) {
            ui.toast("کپی گزارش انجام نشد.");
        }
    }

    /**
     * The title comes from the first line's text, with a default when there are no lines. The PDF
     * button stores the lines in pendingPdf, then opens the system create-document picker. The
     * file name carries the scope, for example Project-12, Employer-3 or All.
     */
    private void report(int employerId, int projectId, Runnable back) {
        ui.run(() -> api.request(ROUTE + "report&employer_id=" + employerId + "&project_id=" + projectId, null),
                result -> {
                    JSONArray lines = ((JSONObject) result).getJSONArray("lines");
                    JSONObject first = lines.optJSONObject(0);
                    String title = first == null ? "گزارش گردش حساب" : first.optString("text", "گزارش گردش حساب");
                    ui.shell(title, back);
                    ui.primary(ui.button("ذخیره فایل PDF", () -> {
                        pendingPdf = lines;
                        String scope = projectId != 0 ? "Project-" + projectId
                                : employerId == 0 ? "All" : "Employer-" + employerId;
                        ui.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .setType("application/pdf")
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .putExtra(Intent.EXTRA_TITLE,
                                        "PFK-Ledger-" + scope + ".pdf"), EXPORT_PDF);
                    }));
                    ui.button("ماشین‌حساب ارز", () ->
                            CurrencyCalculator.open(ui, () -> report(employerId, projectId, back)));
                    ui.button("کپی برای تلگرام و واتساپ", () -> {
                        StringBuilder builder = new StringBuilder();
                        for (JSONObject line : rows(lines)) {
                            if (builder.length() > 0) builder.append('\n');
                            builder.append(line.optString("text"));
                        }
                        copyReport(title, builder);
                    });
                    // Lines styled title, heading or subheading become section headers, and all
                    // other lines are plain labels.
                    for (JSONObject line : rows(lines)) {
                        String style = line.optString("style");
                        String text = line.optString("text");
                        if ("title".equals(style) || "heading".equals(style)
                                || "subheading".equals(style)) ui.section(text, "");
                        else ui.label(text);
                    }
                });
    }

    /**
     * The held lines are taken and cleared first, so a cancelled picker (null destination) or a
     * non-admin user simply discards them. Mode "wt" truncates the target, so an overwritten file
     * keeps no leftover bytes.
     */
    void exportResult(Uri destination) {
        JSONArray lines = pendingPdf;
        pendingPdf = null;
        if (lines == null || destination == null || !ui.admin()) return;
        ui.runLocal(() -> {
            try (OutputStream output = ui.getContentResolver().openOutputStream(destination, "wt")) {
                if (output == null) throw new IOException("Could not open PDF destination");
                EmployerLedgerPdf.write(lines, output);
            }
            return null;
        }, ignored -> ui.toast("فایل PDF ذخیره شد."));
    }


    /**
     * Formats with US symbols regardless of device locale, grouping with commas and keeping up to
     * 6 decimals: "1234567.5000" becomes "1,234,567.5". A missing key formats as 0.
     */
    private static String money(JSONObject row, String key) {
        return new DecimalFormat("#,##0.######", DecimalFormatSymbols.getInstance(Locale.US))
                .format(new BigDecimal(row.optString(key, "0")));
    }

    /**
     * optJSONObject yields null for elements that are not objects, so the list keeps each position
     * but may contain nulls.
     */
    private static List<JSONObject> rows(JSONArray rows) {
        List<JSONObject> values = new ArrayList<>(rows.length());
        for (int index = 0; index < rows.length(); index++) values.add(rows.optJSONObject(index));
        return values;
    }
}
