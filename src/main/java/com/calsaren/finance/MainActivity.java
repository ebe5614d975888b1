/*
 * The app's one activity and the host of every screen. Screens are built in code into one
 * scrolling column: shell clears it and starts a screen with its title and back action, and the
 * view helpers (label, section, button, input, select, ...) append to it. run does network work
 * on a worker thread and hands the result or the error back on the main thread. The activity
 * starts on the sign-in form, keeps the signed-in user, and passes on what only it receives: the
 * picked file, the permission answer and the created PDF document.
 */
package com.calsaren.finance;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request code for the receipt picker. onActivityResult compares it with
     * EmployerLedgerScreen.EXPORT_PDF in the same callback, so a value equal to that code would
     * send one result to both handlers.
     */
    static final int PICK_RECEIPT = 47;
    private static final String LOGIN = "/android-api.php?action=login";
    /**
     * The order matters: a currency spinner's position indexes back into this list, and position 0
     * (USD) is the one case that needs no per-dollar rate.
     */
    private static final List<String> CURRENCIES = Arrays.asList("USD", "IQD", "TOMAN", "IRR");
    /**
     * The whole string must match, because String.matches is used: one to fourteen digits, then
     * optionally a dot and one to eight digits, with no sign. For example "1250.5" matches, but
     * "1250.", ".5" and "-3" do not.
     */
    private static final String DECIMAL = "[0-9]{1,14}(\\.[0-9]{1,8})?";

    /** Receives what a task of run returned, on the main thread. */
    interface Done { void accept(Object result) throws Exception; }

    /**
     * Shared with both screens. enter sets its csrf and device token, applyProxy sets its proxy,
     * and signOut clears it.
     */
    private final ApiClient api = new ApiClient();
    /**
     * A cached pool can start a new thread for each task, so results of concurrent tasks may
     * arrive in any order. onDestroy interrupts whatever is still running.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * Every result and error of execute is posted through this handler, so done callbacks may
     * touch views.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final WorkforceScreen workforce = new WorkforceScreen(this, api);
    private final EmployerLedgerScreen employers = new EmployerLedgerScreen(this, api);
    private CredentialVault vault;
    private final WebProxy webProxy = new WebProxy();
    private AppUpdates updater;
    /**
     * Null whenever no proxy is enabled. applyProxy closes and replaces it, and onDestroy closes
     * it.
     */
    private ProxyTunnel tunnel;
    /**
     * The single column every screen draws into. shell empties it, and addContent appends to it.
     */
    private LinearLayout content;
    /**
     * The current screen's back action. It is null on the sign-in form and on home, so the system
     * back button then leaves the activity.
     */
    private Runnable back;
    /**
     * The consumer for the next picked receipt. Each pickReceipt call overwrites it, so only the
     * latest caller receives the file.
     */
    private Consumer<Uri> picked;
    /** The signed-in user (id, role, full_name), or null on the sign-in form. */
    private JSONObject me;
    /**
     * Groups from the sign-in result. documents lists the active ones, and signOut resets the list
     * to empty.
     */
    private JSONArray groups = new JSONArray();
    /**
     * True when the sign-in result carried no csrf token. home appends the offline note to the
     * greeting when it is set.
     */
    private boolean offline;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // The column is right-to-left, so labels and fields line up for the right-to-left text the
        // screens show.
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        content.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 24));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFFF4F7FA);
        scroll.addView(content);
        setContentView(scroll);
        updater = new AppUpdates(this, api);
        vault = new CredentialVault(this);
        // The stored proxy is brought up before the sign-in form, so the first login request
        // already uses the tunnel. If the tunnel cannot be built, the error is only shown and api
        // keeps a null proxy, so requests go direct.
        try { if (proxySetting().optBoolean("enabled")) applyProxy(); } catch (Exception error) { toast(error.getMessage()); }
        showLogin();
    }

    @Override protected void onStop() { employers.stopMedia(); super.onStop(); }

    @Override protected void onDestroy() {
        // Teardown order: the vault is cancelled first, then the tunnel is closed, then running
        // tasks are interrupted.
        vault.cancel();
        if (tunnel != null) tunnel.close();
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        if (back != null) back.run(); else super.onBackPressed();
    }

    // ---- sign-in and home

    private void showLogin() {
        shell("ورود به حساب‌ها", null);
        EditText login = input("نام کاربری", "", false);
        EditText password = input("رمز عبور", "", false);
        // The password is masked. value() trims the login, but the password is read raw, so its
        // leading or trailing spaces are kept.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox keep = new CheckBox(this);
        keep.setText("ذخیره ورود با قفل گوشی");
        Ui.check(keep);
        addContent(keep);
        primary(button("ورود", () -> signIn(value(login), password.getText().toString(), keep.isChecked())));
        // Shown only when saved credentials exist. Credentials unlocked here go through signIn
        // with keep false, so they are not saved again.
        if (vault.exists()) button("ورود با قفل گوشی", () -> vault.unlock((user, secret) -> signIn(user, secret, false), this::toast));
    }

    /**
     * Online sign-in first. A rejected password also wipes an offline profile that it unlocks;
     * when the site can't be reached at all, an enrolled admin signs in offline.
     */
    private void signIn(String login, String password, boolean keep) {
        run(() -> {
            try {
                JSONObject result = api.request(LOGIN, obj("login", login, "password", password));
                // Only users that OfflineStore.allowed accepts get an offline profile enrolled;
                // home and enter apply the same check.
                if (OfflineStore.allowed(result.getJSONObject("me")))
                    OfflineStore.enroll(this, login, password, result, result.getJSONObject("offline"));
                return result;
            } catch (ApiClient.ApiError error) {
                // me is still null at this point, so after the rethrow failed only shows the
                // message and cannot trigger signOut.
                if (error.status == 401) OfflineStore.rejectedLogin(this, login, password);
                throw error;
            } catch (IOException unreachable) {
                // Reached only when the request fails with an I/O error. enter reads "offline"
                // with getJSONObject and would throw without it, so a copy of the active profile,
                // parsed from its text, is put under that key.
                return OfflineStore.login(this, login, password).put("offline", new JSONObject(OfflineStore.active(this).toString()));
            }
        }, result -> {
            enter((JSONObject) result);
            // Credentials are saved only after enter succeeds. If enter throws, the error goes to
            // failed and this line is never reached.
            if (keep) vault.save(login, password, () -> toast("ورود روی این گوشی ذخیره شد."), this::toast);
        });
    }

    private void enter(JSONObject result) throws Exception {
        // me is set before anything else, because home and the admin and offline checks below read
        // it.
        me = result.getJSONObject("me");
        groups = result.optJSONArray("groups") == null ? new JSONArray() : result.getJSONArray("groups");
        offline = !result.has("csrf");
        // optString gives an empty string when csrf is absent, which is the same case that set
        // offline above.
        api.csrf = result.optString("csrf");
        // getJSONObject throws when "offline" is missing. That aborts entering with a toast, and
        // home is never shown.
        api.deviceToken = result.getJSONObject("offline").optString("token");
        if (OfflineStore.allowed(me)) OfflineSyncJob.schedule(this);
        home();
    }

    private void home() {
        shell("حساب‌ها", null);
        label("خوش آمدید، " + me.optString("full_name") + (offline ? " (ورود آفلاین)" : ""));
        button("مدیریت نیروها", () -> workforce.open(false, this::home));
        if (admin()) button("تأیید نیروها", () -> workforce.open(true, this::home));
        button("حساب کارفرماها", () -> employers.open(this::home));
        button("ماشین‌حساب ارز", () -> CurrencyCalculator.open(this, this::home));
        if (OfflineStore.allowed(me)) button("اسناد آفلاین", this::documents);
        button("به‌روزرسانی برنامه", this::updates);
        button("تنظیمات پروکسی", this::proxySettings);
        // The sign-out button gets the third style flag, so it looks different from the other
        // buttons.
        Ui.button(button("خروج", this::signOut), false, true);
    }

    private void signOut() {
        // The screens' cached state is cleared before me becomes null and the login form is shown.
        employers.clear();
        workforce.clear();
        me = null;
        groups = new JSONArray();
        OfflineSyncJob.cancel(this);
        // A failure to deactivate the offline profile is only shown, and sign-out carries on.
        try { OfflineStore.deactivate(this); } catch (Exception error) { toast(error.getMessage()); }
        api.clear();
        showLogin();
    }

    // ---- offline documents

    /**
     * A document (income or expense) is queued on the phone with its receipt and sent by
     * OfflineSyncJob; the queue below the form shows what waits, and repairs what the site refused.
     */
    private void documents() {
        shell("اسناد آفلاین", this::home);
        List<JSONObject> active = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int index = 0; index < groups.length(); index++) {
            JSONObject group = groups.optJSONObject(index);
            // A group without an "active" key counts as active, because the default is 1. names
            // stays parallel to active, so a spinner position indexes active directly.
            if (group != null && group.optInt("active", 1) == 1) { active.add(group); names.add(group.optString("name")); }
        }
        // With no usable group the form is skipped, but the queue is still listed so waiting
        // entries stay visible.
        if (active.isEmpty()) { label("گروهی برای ثبت سند در دسترس نیست."); queue(); return; }
        Spinner group = select("گروه", names);
        Spinner kind = select("نوع سند", Arrays.asList("درآمد (رسید از کارفرما)", "هزینه"));
        Spinner currency = select("ارز", CURRENCIES);
        EditText amount = numericInput("مبلغ", "");
        EditText rate = numericInput("نرخ ارز سند (هر دلار)", "");
        // Today's date in the Asia/Tehran zone, passed as both date arguments of the picker.
        String today = LocalDate.now(ZoneId.of("Asia/Tehran")).toString();
        WorkforceDatePicker date = new WorkforceDatePicker(this, "تاریخ سند", today, today);
        // Starts empty. refresh fills it from the chosen group. The ArrayList matters because
        // refresh calls clear and addAll on the adapter, and an adapter built on Arrays.asList
        // would throw on those calls.
        Spinner employer = select("کارفرما", new ArrayList<>());
        ChoiceList category = new ChoiceList(this);
        field("دسته هزینه", category);
        Spinner source = select("منبع هزینه", Arrays.asList("وجه گروه", "هزینه شخصی"));
        EditText description = input("شرح", "", false);
        TextView preview = label("");
        // A one-element array so the picker callback can replace the receipt. It stays null until
        // ReceiptFile.select succeeds, and a failed select keeps the previous receipt.
        ReceiptFile[] receipt = new ReceiptFile[1];
        TextView receiptStatus = label("رسید انتخاب نشده است.");
        // ReceiptFile.select runs on a worker through run. Only the status label and the receipt
        // are updated back on the main thread.
        button("انتخاب رسید", () -> pickReceipt(uri -> run(() -> ReceiptFile.select(this, uri), file -> {
            receipt[0] = (ReceiptFile) file;
            receiptStatus.setText("رسید: " + receipt[0].name);
        })));
        Runnable refresh = () -> {
            // getSelectedItemPosition returns -1 when nothing is selected, so Math.max falls back
            // to the first active group.
            JSONObject chosen = active.get(Math.max(0, group.getSelectedItemPosition()));
            boolean income = kind.getSelectedItemPosition() == 0;
            boolean usd = currency.getSelectedItemPosition() == 0;
            fieldVisible(employer, income);
            fieldVisible(category, !income);
            fieldVisible(source, !income);
            fieldVisible(rate, !usd);
            @SuppressWarnings("unchecked") ArrayAdapter<String> employers = (ArrayAdapter<String>) employer.getAdapter();
            List<String> allowed = strings(chosen.optJSONArray("receipt_employers"));
            // The employer adapter is rebuilt only when the allowed list really differs. Typing in
            // the amount therefore leaves the employer choice alone.
            if (!allowed.equals(strings(employers))) { employers.clear(); employers.addAll(allowed); }
            category.options(strings(chosen.optJSONArray("categories")));
            // USD leaves perDollar empty. For other currencies both texts are normalized by
            // Rules.number before the checks.
            String number = Rules.number(value(amount)), perDollar = usd ? "" : Rules.number(value(rate));
            // The preview needs a decimal amount and a rate that is either empty or a non-zero
            // decimal. For example, amount "100" in IQD with an empty rate still previews, while
            // the add button requires that rate. A zero amount also previews but is refused on
            // adding.
            preview.setText(!number.matches(DECIMAL) || !(perDollar.isEmpty() || perDollar.matches(DECIMAL)) || isZero(perDollar)
                    ? "مبلغ و نرخ را با عدد وارد کنید."
                    : DocumentEmphasis.format(DocumentAmounts.preview(number, CURRENCIES.get(currency.getSelectedItemPosition()), perDollar)));
        };
        changed(group, refresh);
        changed(kind, refresh);
        changed(currency, refresh);
        watchFields(refresh, amount, rate);
        // Filled once at once, so visibility, employers and the preview are right before the user
        // changes anything.
        refresh.run();
        primary(button("افزودن به صف ارسال", () -> {
            boolean income = kind.getSelectedItemPosition() == 0;
            String code = CURRENCIES.get(currency.getSelectedItemPosition());
            String number = Rules.number(value(amount)), perDollar = "USD".equals(code) ? "" : Rules.number(value(rate));
            // Each check throws IllegalArgumentException, which button() shows as a toast, so
            // nothing is queued on invalid input.
            if (!number.matches(DECIMAL) || isZero(number)) throw new IllegalArgumentException("مبلغ را با عدد مثبت وارد کنید.");
            if (!"USD".equals(code) && (!perDollar.matches(DECIMAL) || isZero(perDollar))) throw new IllegalArgumentException("نرخ ارز سند را وارد کنید.");
            if (income && employer.getSelectedItem() == null) throw new IllegalArgumentException("نام کارفرما را انتخاب کنید.");
            if (!income && category.selected() == null) throw new IllegalArgumentException("دسته هزینه را انتخاب کنید.");
            String when = date.read(false);
            try {
                // A fresh id for each queued document. The same id is handed to keep together with
                // the user id, linking the stored receipt to this entry.
                String requestId = UUID.randomUUID().toString();
                // The group id comes from active at the spinner's position, which works because
                // names and active are built in step.
                JSONObject data = obj("group_id", active.get(group.getSelectedItemPosition()).getLong("id"), "date", when,
                        "amount", number, "currency", code, "rate", perDollar, "description", value(description));
                if (income) data.put("external_party_name", employer.getSelectedItem());
                else data.put("category", category.selected()).put("source_kind", source.getSelectedItemPosition() == 0 ? "group" : "personal");
                JSONObject body = obj("request_id", requestId, "kind", income ? "income" : "expense", "data", data);
                if (receipt[0] == null) OfflineStore.add(this, userId(), body);
                else OfflineStore.add(this, userId(), body, receipt[0].keep(this, userId(), requestId));
                OfflineSyncJob.schedule(this);
            } catch (IllegalArgumentException error) {
                throw error;
            } catch (Exception error) {
                throw new IllegalArgumentException(error.getMessage());
            }
            toast("سند در صف ارسال قرار گرفت.");
            // Rebuilding the screen clears the form and shows the new entry in the queue.
            documents();
        }));
        queue();
    }

    /** The queue with its progress; an entry the site refused is repaired or retried here. */
    private void queue() {
        try {
            long uid = userId();
            button("بازخوانی صف", this::documents);
            // Three counts, used as sent, total and waiting in the text below.
            int[] progress = OfflineStore.progress(this, uid);
            section("صف ارسال", "ارسال‌شده " + progress[0] + " از " + progress[1] + "؛ در صف: " + progress[2]
                    + "؛ همه ارسال‌ها: " + OfflineStore.uploaded(this, uid));
            JSONArray entries = OfflineStore.entries(this, uid);
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index), body = entry.getJSONObject("body"), data = body.getJSONObject("data");
                // An empty error means the entry is still waiting. A non-empty error means the
                // site stopped it.
                String id = body.getString("request_id"), error = entry.optString("error");
                boolean income = "income".equals(body.optString("kind"));
                label((income ? "درآمد از " + data.optString("external_party_name") : "هزینه " + data.optString("category")
                        + " (" + ("group".equals(data.optString("source_kind")) ? "وجه گروه" : "شخصی") + ")")
                        + " | " + data.optString("amount") + " " + data.optString("currency") + " | " + data.optString("date")
                        + (entry.has("receipt") ? " | رسید: " + entry.getJSONObject("receipt").optString("name") : ""));
                label(error.isEmpty() ? "در انتظار ارسال" : "متوقف: " + error);
                // Waiting entries get no repair controls.
                if (error.isEmpty()) continue;
                if (income && OfflineStore.employerRejected(error)) {
                    // The employer choices come from the entry's own group. groupOf returns an
                    // empty object for an unknown id, and that gives an empty list here.
                    Spinner fixed = select("کارفرمای درست", strings(groupOf(data.optLong("group_id")).optJSONArray("receipt_employers")));
                    button("اصلاح کارفرما", () -> repair(() -> OfflineStore.changeReceiptEmployer(this, uid, id, String.valueOf(fixed.getSelectedItem()))));
                } else if (!income && OfflineStore.groupCashRejected(error)) {
                    button("ثبت به‌عنوان هزینه شخصی", () -> repair(() -> OfflineStore.usePersonalExpense(this, uid, id)));
                } else button("تلاش دوباره", () -> repair(() -> OfflineStore.retry(this, uid, id)));
            }
        } catch (Exception error) {
            toast(error.getMessage());
        }
    }

    /**
     * Lets a repair throw checked exceptions, which repair then converts for button().
     */
    private interface Change { void apply() throws Exception; }

    /**
     * The sync is scheduled only after the change succeeds. Failures reach the toast of button()
     * as IllegalArgumentException, and then the screen is rebuilt.
     */
    private void repair(Change change) {
        try { change.apply(); } catch (IllegalArgumentException error) { throw error; } catch (Exception error) { throw new IllegalArgumentException(error.getMessage()); }
        OfflineSyncJob.schedule(this);
        toast("سند اصلاح شد و دوباره ارسال می‌شود.");
        documents();
    }

    private JSONObject groupOf(long id) {
        // A linear search by id. The empty object on a miss makes every optJSONArray call on it
        // return null.
        for (int index = 0; index < groups.length(); index++) if (groups.optJSONObject(index).optLong("id") == id) return groups.optJSONObject(index);
        return new JSONObject();
    }

    private static List<String> strings(JSONArray values) {
        List<String> list = new ArrayList<>();
        // A null array yields an empty list, so missing keys need no separate check.
        for (int index = 0; values != null && index < values.length(); index++) list.add(values.optString(index));
        return list;
    }

    private static List<String> strings(ArrayAdapter<String> adapter) {
        List<String> list = new ArrayList<>();
        for (int index = 0; index < adapter.getCount(); index++) list.add(adapter.getItem(index));
        return list;
    }

    /**
     * Empty or non-decimal text is never zero, so BigDecimal only ever parses valid text. For
     * example "0.000" has signum 0 and gives true, while "0.5" gives false.
     */
    private static boolean isZero(String number) { return !number.isEmpty() && number.matches(DECIMAL) && new BigDecimal(number).signum() == 0; }

    // ---- app update

    private void updates() {
        shell("به‌روزرسانی برنامه", this::home);
        label("نسخه نصب‌شده: " + updater.installedName());
        // The release check runs on a worker. If UpdatePolicy.newer says the release is not newer
        // than the installed code, only a note is shown.
        run(updater::check, found -> {
            AppUpdates.Release release = (AppUpdates.Release) found;
            if (!UpdatePolicy.newer(updater.installedCode(), release.versionCode)) {
                label("برنامه به‌روز است.");
                return;
            }
            // section calls isEmpty on the notes, so a release's notes must not be null.
            section("نسخه " + release.versionName, release.notes);
            TextView progress = label("");
            primary(button("دریافت و نصب", () -> {
                // Runs on the main thread before the download task is queued.
                updater.prepareDownload();
                // Progress is posted to main because the callback runs on the worker. Math.max(1,
                // total) avoids division by zero when total is 0. For example, done 5,242,880 of
                // total 10,485,760 shows 50.
                run(() -> updater.download(release, (done, total) -> main.post(() -> progress.setText(
                        "دریافت: " + done * 100 / Math.max(1, total) + "٪"))), this::install);
            }));
            button("لغو دریافت", updater::cancel);
        });
    }

    /** Checks the file once more, then hands it to the package installer through UpdateApkProvider. */
    private void install(Object result) throws Exception {
        AppUpdates.Download download = (AppUpdates.Download) result;
        // verify throwing stops here: failed shows the message and no installer is started.
        updater.verify(download.file, download.release);
        label("فایل نسخه " + download.release.versionName + " دریافت و بررسی شد.");
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://" + getPackageName() + ".updates/apk/" + download.file.getName()),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    // ---- proxy

    private void proxySettings() {
        shell("تنظیمات پروکسی", this::home);
        JSONObject saved = proxySetting();
        EditText host = input("نشانی پروکسی", saved.optString("host"), false);
        // The port field is empty when no port has been saved.
        EditText port = numericInput("درگاه", saved.has("port") ? saved.optString("port") : "");
        Spinner kind = select("نوع پروکسی", Arrays.asList("HTTP", "SOCKS5"));
        kind.setSelection(saved.optBoolean("socks") ? 1 : 0);
        EditText user = input("نام کاربری پروکسی", saved.optString("user"), false);
        EditText password = input("رمز پروکسی", saved.optString("password"), false);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        label(saved.optBoolean("enabled") ? "پروکسی فعال است." : "پروکسی فعال نیست.");
        primary(button("ذخیره و فعال‌سازی", () -> {
            String number = Rules.number(value(port));
            // Five digits at most, so parseInt cannot overflow. The range check then rejects
            // values such as "0" or "70000".
            if (value(host).isEmpty() || !number.matches("[0-9]{1,5}") || Integer.parseInt(number) < 1 || Integer.parseInt(number) > 65535)
                throw new IllegalArgumentException("نشانی و درگاه پروکسی را درست وارد کنید.");
            try {
                saveProxy(obj("host", value(host), "port", Integer.parseInt(number), "socks", kind.getSelectedItemPosition() == 1,
                        "user", value(user), "password", password.getText().toString(), "enabled", true));
            } catch (Exception error) { throw new IllegalArgumentException(error.getMessage()); }
        }));
        button("حذف پروکسی", () -> {
            // Removing stores an empty object, so "enabled" reads false and applyProxy leaves
            // everything direct.
            try { saveProxy(new JSONObject()); } catch (Exception error) { throw new IllegalArgumentException(error.getMessage()); }
        });
    }

    private JSONObject proxySetting() {
        // Unparsable stored text is treated as no setting, so a broken record never blocks
        // startup.
        try { return new JSONObject(ProxySecrets.load(this)); } catch (JSONException broken) { return new JSONObject(); }
    }

    /**
     * Save, apply, then redraw, so the status label reflects the new state. If saving throws,
     * apply is skipped.
     */
    private void saveProxy(JSONObject setting) throws Exception {
        ProxySecrets.save(this, setting.toString());
        applyProxy();
        proxySettings();
    }

    /**
     * The app's requests and the WebView both use a local tunnel that carries them through the
     * stored proxy; without an enabled setting both go direct.
     */
    private void applyProxy() throws Exception {
        // The old tunnel is closed and api reset first, so at most one tunnel is live and a
        // failure below leaves requests direct.
        if (tunnel != null) tunnel.close();
        tunnel = null;
        api.proxy = null;
        JSONObject setting = proxySetting();
        if (setting.optBoolean("enabled")) {
            tunnel = new ProxyTunnel(setting.getString("host"), setting.getInt("port"), setting.optBoolean("socks"),
                    setting.optString("user"), setting.optString("password"), null);
            // The app always reaches the tunnel as an HTTP proxy on the loopback port. The stored
            // socks flag only goes to ProxyTunnel.
            api.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", tunnel.localPort()));
        }
        // With no tunnel, the web proxy gets an empty host and port 0. The confirmation toast runs
        // on the main executor.
        webProxy.apply(tunnel == null ? "" : "127.0.0.1", tunnel == null ? 0 : tunnel.localPort(), getMainExecutor(),
                () -> toast(tunnel == null ? "پروکسی برداشته شد." : "پروکسی فعال شد."));
    }

    /**
     * False when signed out, since me is null then.
     */
    boolean admin() { return me != null && "admin".equals(me.optString("role")); }

    /**
     * 0 when signed out.
     */
    long userId() { return me == null ? 0 : me.optLong("id"); }

    // ---- hand-offs

    void pickReceipt(Consumer<Uri> then) {
        // The consumer is stored before the picker starts, because the file only arrives later in
        // onActivityResult.
        picked = then;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "application/pdf"}), PICK_RECEIPT);
    }

    /** Fetches the file with the session and shows an image, or each page of a PDF, as pictures. */
    void previewAttachment(String url, String label, Runnable onBack) {
        shell("پیش‌نمایش " + label, onBack);
        run(() -> {
            // disconnect in the finally block runs on success and on every failure. A non-200
            // status becomes an IOException, not an ApiError, so it never signs out.
            java.net.HttpURLConnection connection = api.open(url);
            try {
                if (connection.getResponseCode() != 200) throw new IOException("فایل " + label + " دریافت نشد.");
                // Passes a 16 MiB bound (16,777,216 bytes) to ReceiptFile.read.
                try (java.io.InputStream input = connection.getInputStream()) { return ReceiptFile.read(input, 16 * 1024 * 1024); }
            } finally { connection.disconnect(); }
        }, result -> {
            byte[] bytes = (byte[]) result;
            int edge = getResources().getDisplayMetrics().widthPixels;
            // The kind is judged from the fetched bytes, not from the URL.
            String mime = DocumentPolicy.previewMime(bytes, bytes.length);
            if (mime.startsWith("image/")) {
                android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Thrown inside the done callback, so execute reports it with remote false, which
                // only shows a toast.
                if (image == null) throw new IOException("تصویر " + label + " خوانده نشد.");
                int[] size = DocumentPolicy.previewSize(image.getWidth(), image.getHeight(), edge);
                picture(android.graphics.Bitmap.createScaledBitmap(image, size[0], size[1], true));
            } else if (mime.equals("application/pdf")) {
                // PdfRenderer reads from a seekable file descriptor, so the bytes go to a
                // temporary cache file, which the finally block deletes.
                java.io.File file = java.io.File.createTempFile("preview-", ".pdf", getCacheDir());
                try {
                    try (java.io.FileOutputStream output = new java.io.FileOutputStream(file)) { output.write(bytes); }
                    try (android.graphics.pdf.PdfRenderer pdf = new android.graphics.pdf.PdfRenderer(android.os.ParcelFileDescriptor.open(
                            file, android.os.ParcelFileDescriptor.MODE_READ_ONLY))) {
                        label(pdf.getPageCount() + " صفحه");
                        for (int index = 0; index < pdf.getPageCount(); index++) {
                            // Each page is closed before the next one opens, because PdfRenderer
                            // allows only one open page at a time.
                            try (android.graphics.pdf.PdfRenderer.Page page = pdf.openPage(index)) {
                                int[] size = DocumentPolicy.previewSize(page.getWidth(), page.getHeight(), edge);
                                android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size[0], size[1], android.graphics.Bitmap.Config.ARGB_8888);
                                // A new ARGB_8888 bitmap starts transparent, so it is whitened
                                // first and transparent page areas show as white.
                                bitmap.eraseColor(Color.WHITE);
                                // With a null clip and null transform, the page is scaled to fill
                                // the whole bitmap sized by previewSize.
                                page.render(bitmap, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                picture(bitmap);
                            }
                        }
                    }
                } finally { file.delete(); }
            } else label("این نوع فایل قابل پیش‌نمایش نیست.");
        });
    }

    private void picture(android.graphics.Bitmap bitmap) {
        android.widget.ImageView view = new android.widget.ImageView(this);
        // Keeps the bitmap's aspect ratio when the view is sized to the column width.
        view.setAdjustViewBounds(true);
        view.setImageBitmap(bitmap);
        view.setContentDescription(bitmap.getWidth() + "×" + bitmap.getHeight());
        addContent(view);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // uri is null on cancel or when there is no data. The export handler still gets that null,
        // while the receipt handler ignores it.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (request == EmployerLedgerScreen.EXPORT_PDF) employers.exportResult(uri);
        if (request == PICK_RECEIPT && uri != null && picked != null) picked.accept(uri);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request == EmployerLedgerScreen.RECORD_PERMISSION)
            employers.permissionResult(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    // ---- work off the main thread

    /** Runs task on a worker; an expired session (an application 401) signs out. */
    void run(Callable<Object> task, Done done) { execute(task, done, true); }

    /** Like run, for local work: errors are only shown. */
    void runLocal(Callable<Object> task, Done done) { execute(task, done, false); }

    /**
     * task runs on a worker and done runs on the main thread. An exception from done is reported
     * with remote false, so only an error from the task itself can sign out.
     */
    private void execute(Callable<Object> task, Done done, boolean remote) {
        worker.execute(() -> {
            try {
                Object result = task.call();
                main.post(() -> {
                    try { done.accept(result); } catch (Exception error) { failed(error, false); }
                });
            } catch (Exception error) {
                main.post(() -> failed(error, remote));
            }
        });
    }

    private void failed(Exception error, boolean remote) {
        toast(error.getMessage() == null ? "درخواست انجام نشد." : error.getMessage());
        // Sign-out needs all of these: remote work, a signed-in user, and an ApiError with status
        // 401 flagged as an application error.
        if (remote && me != null && error instanceof ApiClient.ApiError
                && ((ApiClient.ApiError) error).status == 401 && ((ApiClient.ApiError) error).isApplicationError) signOut();
    }

    void toast(String text) {
        Toast.makeText(this, text == null ? "درخواست انجام نشد." : text, Toast.LENGTH_LONG).show();
    }

    /**
     * Arguments alternate key then value, and each key must be a String. A trailing odd argument
     * is ignored, and a null value leaves that key out, because JSONObject.put with null removes
     * the mapping.
     */
    static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject value = new JSONObject();
        for (int index = 0; index + 1 < pairs.length; index += 2) value.put((String) pairs[index], pairs[index + 1]);
        return value;
    }

    // ---- view helpers

    /** Starts a screen: clears the column, shows the title and, when there is one, a back button. */
    void shell(String title, Runnable onBack) {
        // back is set before the column is cleared, so the system back button matches the screen
        // being built.
        back = onBack;
        content.removeAllViews();
        setTitle(title);
        if (onBack != null) button("بازگشت", onBack);
        TextView heading = label(title);
        heading.setTextSize(22);
        heading.setTypeface(null, Typeface.BOLD);
    }

    /**
     * subtitle must not be null. An empty one shows only the heading.
     */
    void section(String title, String subtitle) {
        TextView heading = label(title);
        heading.setTextSize(18);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(0, Ui.dp(this, 12), 0, 0);
        if (!subtitle.isEmpty()) label(subtitle).setTextColor(0xFF40576C);
    }

    TextView label(String text) {
        TextView view = new TextView(this);
        Ui.wrap(view);
        view.setText(text);
        view.setTextColor(Ui.TEXT);
        view.setTextSize(16);
        // Selectable text lets amounts and messages be copied.
        view.setTextIsSelectable(true);
        addContent(view);
        return view;
    }

    /** A tap runs the action; an IllegalArgumentException or other failure is shown as a toast. */
    Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        Ui.button(button, false, false);
        button.setOnClickListener(ignored -> {
            try { action.run(); } catch (RuntimeException error) { toast(error.getMessage()); }
        });
        addContent(button);
        return button;
    }

    /**
     * Restyles a button that button() already added, so call order decides where it sits.
     */
    Button primary(Button button) {
        Ui.button(button, true, false);
        return button;
    }

    EditText input(String label, String value, boolean numeric) {
        EditText field = new EditText(this);
        field.setText(value);
        field.setTextColor(Ui.TEXT);
        field.setBackground(Ui.outline(this, Color.WHITE, Ui.BORDER, 8));
        field.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        // The numeric keyboard allows a decimal point but no sign, which matches DECIMAL.
        field.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT);
        field(label, field);
        return field;
    }

    EditText numericInput(String label, String value) { return input(label, value, true); }

    Spinner select(String label, List<String> items) {
        Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        // The adapter works on the given list itself, so the list must allow changes if the
        // adapter will be cleared or refilled later.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        field(label, spinner);
        return spinner;
    }

    /** A field and its label live in one box, so fieldVisible hides both. */
    private void field(String label, View field) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(label);
        title.setTextColor(0xFF40576C);
        box.addView(title);
        // The field spans the column width, with its label above it in the same box.
        box.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addContent(box);
    }

    /**
     * The view must have been added through field(); otherwise its parent is the content column
     * itself and the whole screen would be hidden.
     */
    void fieldVisible(View field, boolean visible) {
        ((View) field.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void changed(Spinner spinner, Runnable action) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Failures while reacting to a selection are shown as a toast instead of escaping
                // the listener.
                try { action.run(); } catch (RuntimeException error) { toast(error.getMessage()); }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    void watchFields(Runnable action, EditText... fields) {
        // Null fields are skipped. The action runs after every edit.
        for (EditText field : fields) if (field != null) field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) { action.run(); }
        });
    }

    /**
     * Every view gets the same spacing parameters from Ui.spaced.
     */
    void addContent(View view) { content.addView(view, Ui.spaced(this)); }

    /**
     * Trims surrounding spaces. Passwords are deliberately read without this.
     */
    private static String value(EditText field) { return field.getText().toString().trim(); }
}
