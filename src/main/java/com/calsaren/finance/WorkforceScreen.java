/*
 * Builds the workforce part of the app: a ledger of people, their missions or contractor claims,
 * payments, salary increases and overtime, plus an admin queue of requests awaiting a decision.
 * Every screen reads from one shared JSONObject, ledger. load() replaces it with the response of
 * api.request and then runs the next screen builder, while the list, detail and form builders only
 * read it. Forms hand submit() a deferred body builder; on tap it builds the body, passes it to
 * api.request with an action suffix, and then reloads the ledger before going back to a person's
 * details, the queue or the root. Helpers at the end parse, classify and format rows and money,
 * with amounts kept as decimal strings and handled through BigDecimal.
 */
package com.calsaren.finance;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Collator;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WorkforceScreen {
    /**
     * Base endpoint. load() calls it bare to get the whole ledger, while submit() appends an
     * action suffix such as _person, _payment, _decide or _archive.
     */
    private static final String API = "/group-api.php?action=workforce";
    /**
     * Currency codes in the order used throughout. Pickers, totals and receivables all walk this
     * list, so a code absent from it is never listed by showTotals or showReceivables, and
     * currencyName shows it as the raw code.
     */
    private static final List<String> CURRENCIES = Arrays.asList(
            "USD", "IQD", "TOMAN", "IRR"
    );
    /**
     * Display names matched to CURRENCIES by index, so both lists must keep the same length and
     * order. currencyPicker shows these names, and currency(Spinner) maps the chosen position back
     * to a code.
     */
    private static final List<String> CURRENCY_NAMES = Arrays.asList(
            "دلار", "دینار عراق", "تومان", "ریال"
    );

    private final MainActivity ui;
    private final ApiClient api;

    /**
     * Latest ledger response. load() replaces it wholesale, and rows, forPerson, personMap and
     * today all read from it. Lambdas built before a reload keep the row objects they captured,
     * while builders run after the reload see only the new data.
     */
    private JSONObject ledger = new JSONObject();
    /**
     * True only when open() asked for approvals and the user is an admin. It decides whether the
     * root shows the queue, and whether back from the queue leaves the section or returns to the
     * ledger.
     */
    private boolean approvalEntry;
    /**
     * Back action passed in by open(). Screens at the top of this section use it to leave, and
     * clear() drops it.
     */
    private Runnable leave;

    WorkforceScreen(MainActivity activity, ApiClient client) {
        ui = activity;
        api = client;
    }

    /**
     * Resets to an empty ledger and forgets the back action and the entry mode, so a later open()
     * starts fresh.
     */
    void clear() {
        ledger = new JSONObject();
        leave = null;
        approvalEntry = false;
    }

    /**
     * Entry point. It records the mode and back action, then fetches the ledger before any list is
     * built. A non-admin who asks for approvals gets the ledger view, because approvalEntry also
     * requires ui.admin().
     */
    void open(boolean approvals, Runnable onLeave) {
        approvalEntry = approvals && ui.admin();
        leave = onLeave;
        reloadRoot();
    }

    /**
     * Fetches again and rebuilds whichever root screen matches approvalEntry; the title follows
     * the same flag.
     */
    private void reloadRoot() {
        load(approvalEntry ? "تأیید نیروها" : "مدیریت نیروها", leave, this::showRoot);
    }

    /**
     * Calls ui.shell and adds the refresh button first, then runs api.request through ui.run. The
     * callback stores the response as the ledger before running onLoaded. The refresh button calls
     * load again with the same three arguments, so it repeats the same fetch and the same builder.
     */
    private void load(
            String title,
            Runnable onBack,
            Runnable onLoaded
    ) {
        ui.shell(title, onBack);
        ui.button("بازخوانی", () -> load(title, onBack, onLoaded));
        ui.run(
                () -> api.request(API, null),
                response -> {
                    // The cast assumes the endpoint answers with a JSON object. The old ledger is
                    // replaced before onLoaded runs, so the builder reads only the new data.
                    ledger = (JSONObject) response;
                    onLoaded.run();
                }
        );
    }

    /**
     * Chooses the root builder after a load: the approval queue in approval mode, otherwise the
     * people ledger.
     */
    private void showRoot() {
        if (approvalEntry) {
            showApprovals();
            return;
        }
        showLedger();
    }

    /**
     * Builds the main list from the current ledger without fetching. Each person button captures
     * that person's row object, so details() shows the data as of the last load.
     */
    private void showLedger() {
        ui.shell("مدیریت نیروها", leave);
        ui.primary(ui.button("افزودن نیرو", () -> personForm(null)));
        ui.button("ثبت پرداخت", this::choosePayee);
        // Receivables need current totals, so this goes through load() with showLedger as the back
        // action rather than building the screen at once.
        ui.button("مشاهده طلبکاری نیروها تا امروز", () -> load(
                "طلبکاری نیروها تا امروز",
                this::showLedger,
                this::showReceivables
        ));

        // Only admins get the queue shortcut. pending counts the same entries showApprovals would
        // list, and the int passed to Ui.action is picked by whether that count is above zero.
        if (ui.admin()) {
            int pending = approvals().size();
            Ui.action(ui.button(
                    "تأیید نیروها · " + pending + " درخواست منتظر",
                    this::reloadApprovals
            ), pending > 0 ? 0xFFA54708 : Ui.PRIMARY);
        }
        ui.button("بازخوانی", this::reloadRoot);

        ui.section("پروندهٔ نیروها", "");
        List<JSONObject> people = rows("people");
        if (people.isEmpty()) {
            ui.label("نیرویی ثبت نشده است.");
        }
        for (JSONObject person : people) {
            // A waiting change in pending_json takes precedence in the label over whatever the
            // stored status is.
            String state = hasChange(person)
                    ? "تغییر در انتظار تأیید"
                    : status(person.optString("status"));
            ui.button(person.optString("full_name")
                            + " · " + text(person, "code", "—")
                            + " · " + type(person)
                            + " · " + state,
                    () -> details(person));
        }
    }

    /**
     * Fetches the ledger, then shows the queue. The back action depends on the entry mode: it
     * leaves the section when the queue is the root, and otherwise returns to the ledger.
     */
    private void reloadApprovals() {
        load(
                "تأیید نیروها",
                approvalEntry ? leave : this::showLedger,
                this::showApprovals
        );
    }

    /**
     * Adds one review button per entry from approvals(). It reads the ledger as it stands, so
     * callers that need fresh data go through reloadApprovals.
     */
    private void showApprovals() {
        ui.shell(
                "تأیید نیروها",
                approvalEntry ? leave : this::showLedger
        );
        ui.button("بازخوانی درخواست‌ها", this::reloadApprovals);

        List<Approval> approvals = approvals();
        ui.section(
                "درخواست‌های منتظر تصمیم · " + approvals.size(),
                ""
        );
        for (Approval approval : approvals) {
            reviewButton(
                    approval.kind,
                    approval.row,
                    approval.title
            );
        }
        if (approvals.isEmpty()) {
            ui.label("درخواستی در صف تأیید نیست.");
        }
    }

    /**
     * Collects everything awaiting a decision, grouped in a fixed order: people, missions, claims,
     * payments, salary increases, overtime. People and payments qualify when pending or when they
     * carry a pending_json change, and missions when pending or closing; the other kinds qualify
     * only when pending. Each Approval holds the row object itself, and its kind string later
     * picks the review layout and is sent back in the decision.
     */
    private List<Approval> approvals() {
        List<Approval> result = new ArrayList<>();
        for (JSONObject person : rows("people")) {
            if (pending(person) || hasChange(person)) {
                result.add(new Approval(
                        "person",
                        person,
                        "پرونده"
                ));
            }
        }
        for (JSONObject mission : rows("missions")) {
            if (pending(mission)) {
                result.add(new Approval(
                        "mission",
                        mission,
                        mission.optString("title")
                ));
            }
            // Closing is a separate request kind. Because pending and closing are distinct status
            // values, one mission yields at most one entry.
            if ("closing".equals(mission.optString("status"))) {
                result.add(new Approval(
                        "mission_close",
                        mission,
                        mission.optString("title")
                ));
            }
        }
        for (JSONObject claim : rows("claims")) {
            if (pending(claim)) {
                result.add(new Approval(
                        "claim",
                        claim,
                        claim.optString("title")
                ));
            }
        }
        for (JSONObject payment : rows("payments")) {
            if (pending(payment) || hasChange(payment)) {
                result.add(new Approval(
                        "payment",
                        payment,
                        payment.optString("target_title")
                ));
            }
        }
        for (JSONObject increase : rows("salary_increases")) {
            if (pending(increase)) {
                result.add(new Approval(
                        "salary_increase",
                        increase,
                        both(increase, "effective_on")
                ));
            }
        }
        for (JSONObject overtime : rows("overtime")) {
            if (pending(overtime)) {
                result.add(new Approval(
                        "overtime",
                        overtime,
                        overtime.optString("title")
                ));
            }
        }
        return result;
    }

    /**
     * Builds the person page from the row captured when its button was made, plus the current
     * ledger for totals, targets and payments. Daily workers get missions, rate history and
     * overtime, and contractors get claims. Creating, closing and paying are offered only while
     * the person's status is active.
     */
    private void details(JSONObject person) {
        String defaultCurrency =
                person.optString("default_currency");
        boolean contractor = contractor(person);
        String personStatus = person.optString("status");
        boolean active = "active".equals(personStatus);

        ui.shell(person.optString("full_name"), this::showLedger);
        showTotals(person);
        ui.label(type(person) + " · " + status(personStatus));
        String code = text(person, "code", "");
        if (!code.isEmpty()) {
            ui.label("کد دائمی نیرو: " + code);
        }
        ui.label(contractor
                ? "ارز پیش‌فرض طلب: " + currencyName(defaultCurrency)
                : "حقوق روزانهٔ پیش‌فرض: "
                + money(person, "default_daily_rate", defaultCurrency));

        // A pending record can be edited only by an admin or by its creator. A missing created_by
        // reads as 0 through optLong.
        boolean ownPending = "pending".equals(personStatus)
                && (ui.admin()
                || person.optLong("created_by") == ui.userId());
        // An active record that already has a change waiting in pending_json gets no edit button,
        // so this screen never offers a second edit on top of the first.
        if ((active && !hasChange(person)) || ownPending) {
            ui.button("ویرایش پرونده",
                    () -> personForm(person));
        }
        if (active) {
            if (contractor) {
                ui.primary(ui.button("ثبت طلب پیمانکاری",
                        () -> claimForm(person)));
            } else {
                ui.primary(ui.button("ثبت مأموریت جدید",
                        () -> missionForm(person)));
                ui.button("افزایش حقوق",
                        () -> salaryIncrease(person));
            }
            ui.button("ثبت پرداخت برای این نیرو",
                    () -> chooseTarget(person,
                            () -> details(person)));
        }
        // Archiving a person passes 0 as returnPersonId, so after success submit() goes back to
        // the root instead of looking the person up again.
        if (ui.admin()) {
            archiveButton(
                    "حذف و بایگانی نیرو",
                    "person",
                    person,
                    0,
                    () -> details(person)
            );
        }

        ui.section(contractor
                ? "مطالبات پیمانکاری" : "مأموریت‌ها", "");
        // Contractors list claims and daily workers list missions, each filtered to this person by
        // person_id.
        List<JSONObject> targets = forPerson(
                contractor ? "claims" : "missions",
                person
        );
        if (targets.isEmpty()) {
            ui.label(contractor
                    ? "طلبی ثبت نشده است."
                    : "مأموریتی ثبت نشده است.");
        }
        for (JSONObject target : targets) {
            String currency =
                    target.optString("currency");
            String targetStatus =
                    target.optString("status");
            ui.section(
                    target.optString("title"),
                    status(targetStatus)
            );
            // A null or missing ends_on prints a fixed label instead of a date.
            if (!contractor) {
                ui.label("ورود: "
                        + both(target, "starts_on")
                        + "\nخروج: "
                        + (target.isNull("ends_on")
                        ? "باز"
                        : both(target, "ends_on")));
                ui.label("حقوق روزانه: "
                        + money(target, "daily_rate", currency)
                        + " | روز کارکرد: "
                        + target.optInt("accrued_days"));
            }
            // Claims keep their total under amount and missions under earned_amount. Both are
            // shown beside paid_amount in the target's own currency.
            ui.label("طلب: "
                    + money(target,
                    contractor ? "amount" : "earned_amount",
                    currency)
                    + " | پرداخت قطعی: "
                    + money(target, "paid_amount", currency));
            // balance is signed, and balanceLine words a positive value as owed to the worker and
            // a negative one as overpayment.
            ui.label(balanceLine(
                            target.optString("balance"),
                            currency)
                    + " · "
                    + status(target.optString("settlement_status")));
            if (!contractor) {
                ui.label("پرداخت مستقیم: "
                        + money(target, "direct_paid_amount",
                        currency)
                        + "\nپیش‌پرداخت انتقالی: "
                        + money(target, "carry_in", currency)
                        + "\nاضافه‌کار قطعی: "
                        + money(target, "overtime_amount",
                        currency));
                ui.button("مشاهده و کپی ریز "
                                + target.optString("title"),
                        () -> missionReport(person, target));
            }
            // Ending a mission and logging overtime are offered only for missions in open status
            // that belong to an active daily worker.
            if (active && !contractor && "open".equals(targetStatus)) {
                ui.button("ثبت پایان "
                                + target.optString("title"),
                        () -> closeMission(person, target));
                ui.button("ثبت اضافه‌کار "
                                + target.optString("title"),
                        () -> overtimeForm(person, target));
            }
            // payable() differs by worker type: a claim must be approved, while a mission may be
            // open, closing or closed.
            if (active && payable(target, contractor)) {
                ui.button("پرداخت بابت "
                                + target.optString("title"),
                        () -> paymentForm(
                                person,
                                target,
                                null,
                                () -> details(person)
                        ));
            }
        }

        // Rate history and overtime are shown only for daily workers.
        if (!contractor) {
            showRateHistory(person);
        }

        ui.section("سوابق پرداخت", "");
        List<JSONObject> payments = forPerson("payments", person);
        if (payments.isEmpty()) {
            ui.label("پرداختی ثبت نشده است.");
        }
        for (JSONObject payment : payments) {
            ui.label(paymentText(payment));
            // Editing a payment needs no waiting correction, and the user must be an admin or its
            // creator. Archiving needs admin rights and passes the person id, so submit returns to
            // this person afterwards.
            boolean ownPayment = !hasChange(payment)
                    && (ui.admin()
                    || payment.optLong("created_by")
                    == ui.userId());
            if (ownPayment) {
                ui.button("ویرایش پرداخت",
                        () -> paymentForm(
                                person,
                                null,
                                payment,
                                () -> details(person)
                        ));
            }
            if (ui.admin()) {
                archiveButton("حذف و بایگانی پرداخت",
                        "payment",
                        payment,
                        person.optLong("id"),
                        () -> details(person));
            }
        }
    }

    /**
     * Handles both adding (existing is null) and editing. An active record gets a rename-only form
     * and returns early. Any other status, and a new record, gets the full form with type,
     * currency and daily rate. Both paths send _person with id and version from the row, which
     * read as 0 when adding; that 0 also sends submit back to the root.
     */
    private void personForm(JSONObject existing) {
        JSONObject data = existing == null
                ? new JSONObject()
                : existing;
        boolean adding = existing == null;
        ui.shell(adding ? "ثبت نیروی جدید" : "ویرایش پروندهٔ نیرو",
                adding
                        ? this::showLedger
                        : () -> details(existing));
        EditText fullName = ui.input(
                "نام و نام خانوادگی",
                data.optString("full_name"),
                false
        );
        ui.label(adding
                ? "کد دائمی هنگام ثبت ساخته می‌شود."
                : "کد دائمی: " + text(data, "code", "—"));

        // An active person's record only allows renaming.
        if ("active".equals(data.optString("status"))) {
            submit("ارسال برای تأیید",
                    "_person",
                    () -> MainActivity.obj(
                            "id", data.optLong("id"),
                            "version", data.optInt("version"),
                            "full_name", requiredName(fullName)
                    ),
                    data.optLong("id")
            );
            return;
        }

        Spinner type = ui.select(
                "نوع نیرو",
                Arrays.asList("روزمزد", "پیمانکاری")
        );
        // Index 1 of the type list is contractor and 0 is daily; the submit body reads the choice
        // back with the same mapping.
        type.setSelection(contractor(data) ? 1 : 0);
        Spinner currency = currencyPicker(
                "ارز پیش‌فرض حقوق یا طلب",
                data.optString("default_currency")
        );
        // Prefers base_daily_rate, then falls back to default_daily_rate, then to an empty field.
        EditText daily = ui.input(
                "حقوق روزانهٔ اولیه",
                text(
                        data,
                        "base_daily_rate",
                        data.optString("default_daily_rate", "")
                ),
                true
        );
        // Toggles the daily rate field through fieldVisible by type. It runs once right away, so
        // the first state matches the preselected type, and again on each type change.
        Runnable refresh = () ->
                ui.fieldVisible(
                        daily,
                        type.getSelectedItemPosition() == 0
                );
        ui.changed(type, refresh);
        refresh.run();
        submit("ارسال برای تأیید", "_person", () -> {
            boolean dailyWorker =
                    type.getSelectedItemPosition() == 0;
            // Contractors send an empty default_daily_rate and skip the positive() check, so an
            // unfilled rate field never blocks their submission.
            return MainActivity.obj(
                    "id", data.optLong("id"),
                    "version", data.optInt("version"),
                    "full_name", requiredName(fullName),
                    "worker_type",
                    dailyWorker ? "daily" : "contractor",
                    "default_currency",
                    currency(currency),
                    "default_daily_rate",
                    dailyWorker
                            ? positive(daily,
                            "حقوق روزانه")
                            : ""
            );
        }, data.optLong("id"));
    }

    /**
     * Collects a new mission. The start date defaults to today(), and the end date starts empty
     * and is read with read(true), while the start is read with read(false). An empty daily rate
     * is sent as an empty string rather than validated.
     */
    private void missionForm(JSONObject person) {
        ui.shell("ثبت مأموریت روزمزد",
                () -> details(person));
        ui.label(person.optString("full_name")
                + " · روز ورود و خروج هر دو در حقوق حساب می‌شوند.");
        EditText title = ui.input(
                "عنوان اختیاری؛ در صورت خالی بودن شماره‌گذاری خودکار",
                "",
                false
        );
        WorkforceDatePicker start = dateInput(
                "تاریخ ورود",
                today()
        );
        WorkforceDatePicker end = dateInput(
                "تاریخ خروج (اختیاری)",
                ""
        );
        EditText daily = ui.input(
                "حقوق روزانهٔ توافقی (اختیاری)",
                "",
                true
        );
        ui.label("با خالی گذاشتن این مبلغ، نرخ معتبر در تاریخ ورود از پرونده خوانده می‌شود.");
        Spinner currency = currencyPicker(
                "ارز حقوق",
                person.optString("default_currency")
        );
        submit("ارسال برای تأیید",
                "_mission",
                () -> MainActivity.obj(
                        "person_id", person.optLong("id"),
                        "title", value(title),
                        "starts_on", start.read(false),
                        "ends_on", end.read(true),
                        "daily_rate",
                        value(daily).isEmpty()
                                ? ""
                                : positive(daily,
                                "حقوق روزانه"),
                        "salary_currency",
                        currency(currency)
                ),
                person.optLong("id"));
    }

    /**
     * Asks for an end date, defaulting to today(), and sends only the mission id and ends_on under
     * _mission_close.
     */
    private void closeMission(
            JSONObject person,
            JSONObject mission
    ) {
        ui.shell("پایان " + mission.optString("title"),
                () -> details(person));
        ui.label("تاریخ ورود: "
                + both(mission, "starts_on"));
        WorkforceDatePicker end = dateInput(
                "تاریخ خروج",
                today()
        );
        submit("ارسال پایان برای تأیید",
                "_mission_close",
                () -> MainActivity.obj(
                        "id", mission.optLong("id"),
                        "ends_on", end.read(false)
                ),
                person.optLong("id"));
    }

    /**
     * Contractor counterpart of missionForm. The amount must pass positive(), the title may be
     * empty, and the currency starts at the person's default.
     */
    private void claimForm(JSONObject person) {
        ui.shell("ثبت طلب پیمانکاری",
                () -> details(person));
        ui.label(person.optString("full_name"));
        EditText title = ui.input(
                "عنوان قرارداد یا طلب (اختیاری)",
                "",
                false
        );
        EditText amount = ui.input(
                "مبلغ طلب",
                "",
                true
        );
        Spinner currency = currencyPicker(
                "ارز طلب",
                person.optString("default_currency")
        );
        submit("ارسال برای تأیید",
                "_claim",
                () -> MainActivity.obj(
                        "person_id", person.optLong("id"),
                        "title", value(title),
                        "amount", positive(amount, "مبلغ طلب"),
                        "currency", currency(currency)
                ),
                person.optLong("id"));
    }

    /**
     * Offers only active people for a payment. people and labels are filled together, so a spinner
     * position indexes both lists.
     */
    private void choosePayee() {
        ui.shell("ثبت پرداخت نیرو", this::showLedger);
        List<JSONObject> people = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (JSONObject person : rows("people")) {
            if ("active".equals(person.optString("status"))) {
                people.add(person);
                labels.add(person.optString("full_name"));
            }
        }
        if (people.isEmpty()) {
            ui.label("ابتدا نیرو را ثبت کنید تا مدیر پرونده را تأیید کند.");
            return;
        }
        Spinner selected = ui.select("نام نیرو", labels);
        // The spinner position is read when the button is pressed, not when the screen is built.
        ui.primary(ui.button("انتخاب مأموریت یا طلب", () ->
                chooseTarget(
                        people.get(selected.getSelectedItemPosition()),
                        this::choosePayee
                )));
    }

    /**
     * Lists this person's payable targets in parallel lists, as choosePayee does. The payment
     * form's back action rebuilds this chooser with the original onBack, so back works across both
     * levels.
     */
    private void chooseTarget(
            JSONObject person,
            Runnable onBack
    ) {
        boolean contractor = contractor(person);
        ui.shell("ثبت پرداخت برای "
                        + person.optString("full_name"),
                onBack);
        List<JSONObject> targets = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (JSONObject target : forPerson(
                contractor ? "claims" : "missions",
                person
        )) {
            if (payable(target, contractor)) {
                targets.add(target);
                labels.add(target.optString("title")
                        + " · "
                        + status(target.optString("status"))
                        + " · "
                        + currencyName(
                        target.optString("currency")
                ));
            }
        }
        if (targets.isEmpty()) {
            ui.label(contractor
                    ? "ابتدا طلب پیمانکاری را ثبت کنید تا مدیر آن را تأیید کند."
                    : "ابتدا مأموریت را ثبت کنید تا مدیر آن را تأیید کند.");
            return;
        }
        Spinner selected = ui.select(
                contractor ? "طلب پیمانکاری" : "مأموریت",
                labels
        );
        ui.primary(ui.button("ادامهٔ ثبت پرداخت", () ->
                paymentForm(
                        person,
                        targets.get(selected.getSelectedItemPosition()),
                        null,
                        () -> chooseTarget(person, onBack)
                )));
    }

    /**
     * Proposes a new daily rate starting on a chosen date. The currency choices are the person's
     * default, followed by the currency of each open or closing mission not already listed. For
     * example, a default of IQD with an open USD mission and a closing IQD one gives IQD, USD.
     * labels mirrors currencies by index, and the submit body relies on that.
     */
    private void salaryIncrease(JSONObject person) {
        ui.shell("افزایش حقوق", () -> details(person));
        String baseCurrency = person.optString("default_currency");
        ui.label(person.optString("full_name")
                + " · حقوق فعلی: "
                + money(person, "default_daily_rate", baseCurrency));
        ui.label("پس از تأیید مدیر، نرخ جدید از تاریخ انتخاب‌شده برای مأموریت‌های باز همان ارز و مأموریت‌های بعدی لحاظ می‌شود.");
        WorkforceDatePicker effective = dateInput(
                "تاریخ شروع نرخ جدید",
                today()
        );
        List<String> currencies = new ArrayList<>();
        currencies.add(baseCurrency);
        for (JSONObject mission : forPerson("missions", person)) {
            String status = mission.optString("status");
            String currency =
                    mission.optString("currency");
            if (("open".equals(status) || "closing".equals(status))
                    && !currencies.contains(currency)) {
                currencies.add(currency);
            }
        }
        List<String> labels = new ArrayList<>();
        for (String currency : currencies) {
            labels.add(currencyName(currency));
        }
        Spinner currency = ui.select("ارز حقوق", labels);
        EditText daily = ui.input(
                "حقوق روزانهٔ جدید",
                "",
                true
        );
        submit("ارسال افزایش حقوق برای تأیید",
                "_salary_increase",
                () -> MainActivity.obj(
                        "person_id", person.optLong("id"),
                        "occurred_on", effective.read(false),
                        "calendar", "gregorian",
                        "currency",
                        currencies.get(
                                currency.getSelectedItemPosition()
                        ),
                        "daily_rate",
                        positive(daily, "حقوق جدید")
                ),
                person.optLong("id"));
    }

    /**
     * Records overtime on one mission in that mission's currency. The preview multiplies quantity
     * by the unit rate through product() on each edit. The server receives quantity and unit_rate,
     * not the previewed total.
     */
    private void overtimeForm(
            JSONObject person,
            JSONObject mission
    ) {
        ui.shell("ثبت اضافه‌کار", () -> details(person));
        String currency = mission.optString("currency");
        ui.label(person.optString("full_name")
                + " · "
                + mission.optString("title"));
        WorkforceDatePicker date = dateInput(
                "تاریخ اضافه‌کار",
                today()
        );
        Spinner unit = ui.select(
                "واحد اضافه‌کار",
                Arrays.asList("ساعت", "روز")
        );
        EditText quantity = ui.input(
                "تعداد ساعت یا روز",
                "",
                true
        );
        EditText rate = ui.input(
                "نرخ هر واحد به "
                        + currencyName(currency),
                "",
                true
        );
        TextView preview = ui.label(
                "تعداد و نرخ را وارد کنید."
        );
        // product() returns null until both values parse and are positive, and a null shows the
        // prompt instead of a total. For example, 2.5 at 400 gives 1000.000000, which decimal()
        // prints as 1,000.
        ui.watchFields(() -> {
            String total = product(
                    Rules.number(value(quantity)),
                    Rules.number(value(rate))
            );
            preview.setText(total == null
                    ? "تعداد و نرخ را وارد کنید."
                    : "مبلغ اضافه‌کار: "
                    + money(total, currency));
        }, quantity, rate);
        submit("ارسال اضافه‌کار برای تأیید",
                "_overtime",
                () -> MainActivity.obj(
                        "mission_id", mission.optLong("id"),
                        "occurred_on",
                        date.read(false),
                        "calendar", "gregorian",
                        "work_unit",
                        unit.getSelectedItemPosition() == 0
                                ? "hour"
                                : "day",
                        "quantity",
                        positive(quantity, "تعداد"),
                        "unit_rate",
                        positive(rate, "نرخ اضافه‌کار")
                ),
                person.optLong("id"));
    }

    /**
     * Either records a new payment against selectedTarget or edits an existing payment; at every
     * call site exactly one of the two is non-null. When editing, the target currency comes from
     * the payment row, otherwise from the target. The body carries id and version for an edit, or
     * person id, target type and target id for a new payment.
     */
    private void paymentForm(
            JSONObject person,
            JSONObject selectedTarget,
            JSONObject payment,
            Runnable onDone
    ) {
        boolean editing = payment != null;
        JSONObject old =
                editing ? payment : new JSONObject();
        String targetCurrency = editing
                ? payment.optString("target_currency")
                : selectedTarget.optString("currency");
        ui.shell(editing ? "ویرایش پرداخت" : "ثبت پرداخت نیرو",
                onDone);
        ui.label(person.optString("full_name") + " · "
                + (editing
                ? payment.optString("target_title")
                : selectedTarget.optString("title"))
                + " · "
                + currencyName(targetCurrency));
        // A note is added only when the payment being corrected is already approved.
        if (editing
                && "approved".equals(
                payment.optString("status"))) {
            ui.label("مبلغ فعلی تا تأیید اصلاحیه در مانده محاسبه می‌شود.");
        }
        Spinner kind = ui.select(
                "نوع پرداخت",
                Arrays.asList(
                        "حقوق / پرداخت طلب",
                        "مساعده / پیش‌پرداخت"
                )
        );
        // Position 1 of the kind list means advance and 0 means salary; the submit body maps them
        // back the same way.
        if ("advance".equals(old.optString("payment_kind"))) {
            kind.setSelection(1);
        }
        EditText amount = ui.input(
                "مبلغ پرداخت",
                text(old, "amount", ""),
                true
        );
        // A one-element array lets the refresh lambda change it. It starts as the initial payment
        // currency, which is also what the picker preselects.
        final String[] lastCurrency =
                new String[1];
        Spinner currency = currencyPicker(
                "ارز پرداخت",
                lastCurrency[0] = text(
                        old,
                        "payment_currency",
                        targetCurrency
                )
        );
        EditText rate = ui.input(
                "نرخ تبدیل یک واحد ارز پرداخت به "
                        + currencyName(targetCurrency),
                text(old, "exchange_rate", ""),
                true
        );
        WorkforceDatePicker date = dateInput(
                "تاریخ پرداخت",
                text(old, "occurred_on", today())
        );
        EditText description = ui.input(
                "شرح اختیاری",
                text(old, "description", ""),
                false
        );
        TextView preview = ui.label("");
        // Runs on a currency change and on edits to amount or rate. With the same currency the
        // rate field is hidden and 1 is used. For example, 100 USD paid against an IQD target at
        // rate 1310 previews 131000.000000, printed as 131,000 IQD.
        Runnable refresh = () -> {
            String selected = currency(currency);
            boolean same =
                    targetCurrency.equals(selected);
            ui.fieldVisible(rate, !same);
            // A rate typed for another currency no longer applies.
            if (!selected.equals(lastCurrency[0])) {
                // lastCurrency is updated before the field is cleared. If clearing fires the
                // watcher and re-enters refresh, the currencies already match and nothing is
                // cleared again. A stored currency outside CURRENCIES makes the picker start at
                // index 0, so the first run clears the saved rate.
                lastCurrency[0] = selected;
                rate.setText("");
            }
            String converted = product(
                    Rules.number(value(amount)),
                    same ? "1" : Rules.number(value(rate))
            );
            preview.setText(converted == null
                    ? (same
                    ? "نرخ تبدیل: ۱"
                    : "مبلغ و نرخ هر ۱ "
                    + currencyName(selected)
                    + " به "
                    + currencyName(targetCurrency)
                    + " را وارد کنید.")
                    : "معادل پیشنهادی: "
                    + money(converted, targetCurrency));
        };
        // The explicit run after wiring brings visibility and preview in line with the preselected
        // values before any input.
        ui.changed(currency, refresh);
        ui.watchFields(refresh, amount, rate);
        refresh.run();
        submit(editing
                        ? "ارسال اصلاحیه برای تأیید"
                        : "ارسال پرداخت برای تأیید",
                "_payment",
                () -> {
                    // The currency comparison is made at submit time, so a hidden rate field is
                    // never validated; a different currency requires a positive rate.
                    JSONObject result = MainActivity.obj(
                            "payment_kind",
                            kind.getSelectedItemPosition() == 0
                                    ? "salary"
                                    : "advance",
                            "amount",
                            positive(amount, "مبلغ پرداخت"),
                            "payment_currency",
                            currency(currency),
                            "exchange_rate",
                            targetCurrency.equals(
                                    currency(currency)
                            )
                                    ? "1"
                                    : positive(rate, "نرخ تبدیل"),
                            "occurred_on",
                            date.read(false),
                            "calendar", "gregorian",
                            "description",
                            value(description)
                    );
                    // id and version identify the payment being corrected. An edit sends no target
                    // fields, which are set only for a new payment.
                    if (editing) {
                        result.put(
                                "id",
                                payment.optLong("id")
                        );
                        result.put(
                                "version",
                                payment.optInt("version")
                        );
                    } else {
                        result.put(
                                "person_id",
                                person.optLong("id")
                        );
                        result.put(
                                "target_type",
                                contractor(person)
                                        ? "claim"
                                        : "mission"
                        );
                        result.put(
                                "target_id",
                                selectedTarget.optLong("id")
                        );
                    }
                    return result;
                },
                person.optLong("id"));
    }

    /**
     * Builds one queue button. employee_name is preferred, with full_name as the fallback for
     * person rows. The default branch serves payment, the only remaining kind that approvals()
     * produces, and uses pending_json to tell a correction from a new payment.
     */
    private void reviewButton(
            String kind,
            JSONObject row,
            String titlePart
    ) {
        String employee = row.optString(
                "employee_name",
                row.optString("full_name")
        );
        String label;
        switch (kind) {
            case "person":
                label = "پروندهٔ نیرو";
                break;
            case "mission":
                label = "مأموریت";
                break;
            case "mission_close":
                label = "پایان مأموریت";
                break;
            case "claim":
                label = "طلب پیمانکاری";
                break;
            case "salary_increase":
                label = "افزایش حقوق";
                break;
            case "overtime":
                label = "اضافه‌کار";
                break;
            default:
                label = hasChange(row)
                        ? "اصلاحیهٔ پرداخت"
                        : paymentKind(row);
                break;
        }
        ui.button(label + " · " + titlePart
                        + (employee.isEmpty()
                        ? ""
                        : " · " + employee),
                () -> review(label, kind, row));
    }

    /**
     * Shows one request in detail and collects an admin decision. Person and payment changes are
     * read from pending_json when present, so the admin sees the proposed values. A payment in a
     * different currency gets an editable final rate, which is sent only on approval. Each kind
     * builds its own labels, then all kinds share the decision picker and the _decide submit.
     */
    private void review(
            String label,
            String kind,
            JSONObject row
    ) {
        ui.shell("بررسی " + label, this::showApprovals);
        EditText rate = null;
        if ("person".equals(kind)) {
            JSONObject pending;
            // With pending_json the request edits an existing record; without it the row itself is
            // the new record. The code is always read from row, not from the proposed values.
            if (hasChange(row)) {
                try {
                    pending = new JSONObject(
                            row.optString("pending_json")
                    );
                } catch (JSONException ignored) {
                    ui.label("درخواست تغییر خوانده نشد. فهرست را بازخوانی کنید.");
                    return;
                }
            } else {
                pending = row;
            }
            ui.label(pending.optString("full_name")
                    + " · " + type(pending)
                    + " · کد "
                    + text(row, "code", "—"));
            ui.label("ارز پیش‌فرض: "
                    + currencyName(
                    pending.optString("default_currency")
            ));
            if (!contractor(pending)) {
                ui.label("حقوق روزانه: "
                        + money(
                        pending,
                        "default_daily_rate",
                        pending.optString("default_currency")
                ));
            }
        } else if ("payment".equals(kind)) {
            JSONObject pending;
            if (hasChange(row)) {
                try {
                    pending = new JSONObject(
                            row.getString("pending_json")
                    );
                } catch (JSONException ignored) {
                    ui.label("اصلاحیه خوانده نشد. فهرست را بازخوانی کنید.");
                    return;
                }
                // For a correction, the currently approved amount is shown from the row, in the
                // row's payment currency, before the proposed one.
                ui.label("پرداخت قطعی فعلی: "
                        + money(
                        row,
                        "amount",
                        row.optString("payment_currency")
                ));
            } else {
                pending = row;
            }
            String paidCurrency =
                    pending.optString("payment_currency");
            // The target currency always comes from row, so a correction converts into the same
            // currency as the original payment.
            String targetCurrency =
                    row.optString("target_currency");
            ui.label(row.optString("employee_name")
                    + " · "
                    + row.optString("target_title")
                    + " · "
                    + paymentKind(pending));
            ui.label(both(pending, "occurred_on")
                    + "\nمبلغ: "
                    + money(
                    pending,
                    "amount",
                    paidCurrency
            ));
            String description =
                    text(pending, "description", "");
            if (!description.isEmpty()) {
                ui.label(description);
            }
            // Only a payment in a different currency gets a rate field, prefilled with the
            // proposed rate. rate stays null otherwise, and that null later means no exchange_rate
            // is sent.
            if (!paidCurrency.equals(targetCurrency)) {
                rate = ui.input(
                        "نرخ قطعی هر ۱ "
                                + currencyName(paidCurrency)
                                + " به "
                                + currencyName(targetCurrency),
                        pending.optString("exchange_rate"),
                        true
                );
            } else {
                ui.label("نرخ قطعی: ۱");
            }
            String baseAmount =
                    pending.optString("amount");
            // An effectively final copy lets the lambda use the field. The preview multiplies the
            // proposed amount by the typed rate, or by 1 when there is no field.
            EditText finalRate = rate;
            TextView result = ui.label("");
            Runnable update = () -> {
                String converted = product(
                        baseAmount,
                        finalRate == null
                                ? "1"
                                : Rules.number(value(finalRate))
                );
                result.setText(converted == null
                        ? "برای محاسبه، نرخ قطعی را وارد کنید."
                        : "معادل در ارز حقوق یا طلب: "
                        + money(converted, targetCurrency));
            };
            ui.watchFields(update, finalRate);
            update.run();
        } else if ("salary_increase".equals(kind)) {
            ui.label(row.optString("employee_name")
                    + "\nتاریخ شروع نرخ: "
                    + both(row, "effective_on")
                    + "\nحقوق روزانهٔ جدید: "
                    + money(
                    row,
                    "daily_rate",
                    row.optString("currency")
            ));
        } else if ("overtime".equals(kind)) {
            ui.label(row.optString("employee_name")
                    + " · "
                    + row.optString("title")
                    + "\n"
                    + both(row, "worked_on")
                    + "\n"
                    + overtimeText(row));
        } else {
            ui.label(row.optString("employee_name")
                    + " · "
                    + row.optString("title"));
            if ("claim".equals(kind)) {
                ui.label("مبلغ طلب: "
                        + money(
                        row,
                        "amount",
                        row.optString("currency")
                ));
            } else {
                // A closing request shows proposed_ends_on as the exit date, while other missions
                // show their own ends_on, with a fixed label when it is null.
                String exitKey =
                        "mission_close".equals(kind)
                                ? "proposed_ends_on"
                                : "ends_on";
                ui.label("ورود: "
                        + both(row, "starts_on")
                        + "\nخروج: "
                        + (row.isNull(exitKey)
                        ? "باز"
                        : both(row, exitKey)));
                ui.label("حقوق روزانه: "
                        + money(
                        row,
                        "daily_rate",
                        row.optString("currency")
                ));
            }
        }

        // Position 0 is a placeholder, 1 means approve and 2 means reject. The submit body refuses
        // position 0, so the choice is always explicit.
        Spinner decision = ui.select(
                "تصمیم مدیر",
                Arrays.asList(
                        "انتخاب کنید",
                        "تأیید",
                        "رد"
                )
        );
        EditText finalRate = rate;
        // id and version are sent as they were when the ledger was loaded. returnPersonId is 0
        // here, but _decide returns to the queue before that value is used.
        submit("ثبت تصمیم", "_decide", () -> {
            int selected = decision.getSelectedItemPosition();
            if (selected < 1) {
                throw new IllegalArgumentException(
                        "تصمیم مدیر را انتخاب کنید."
                );
            }
            boolean approve = selected == 1;
            JSONObject result = MainActivity.obj(
                    "kind", kind,
                    "id", row.optLong("id"),
                    "version", row.optInt("version"),
                    "decision", approve ? "approve" : "reject"
            );
            // The rate is validated only on approval, so a rejection goes through even with the
            // field blank.
            if (approve && finalRate != null) {
                result.put(
                        "exchange_rate",
                        positive(finalRate, "نرخ قطعی")
                );
            }
            return result;
        }, 0);
    }

    /**
     * Adds a form's primary button. request.create runs only on tap, so field values are read at
     * that moment. Validators throw IllegalArgumentException, and a JSONException while building
     * is rethrown as one, so either stops before ui.run is reached. On success, decisions reload
     * the queue. Other actions reload the ledger and reopen the person by returnPersonId, or the
     * root when it is 0 or less.
     */
    private void submit(
            String label,
            String action,
            Request request,
            long returnPersonId
    ) {
        ui.primary(ui.button(label, () -> {
            JSONObject body;
            try {
                body = request.create();
            } catch (JSONException ignored) {
                throw new IllegalArgumentException(
                        "اطلاعات فرم معتبر نیست."
                );
            }
            ui.run(
                    () -> api.request(API + action, body),
                    ignored -> {
                        // Decisions skip the person navigation below and always reload the queue.
                        if ("_decide".equals(action)) {
                            ui.toast("تصمیم ثبت شد.");
                            reloadApprovals();
                            return;
                        }
                        ui.toast("_archive".equals(action)
                                ? "رکورد بایگانی شد."
                                : "درخواست برای تأیید مدیر ثبت شد.");
                        // The person is looked up again by id in the new ledger, so details show
                        // the data as saved rather than the old captured object.
                        if (returnPersonId > 0) {
                            load(
                                    "مدیریت نیروها",
                                    this::showLedger,
                                    () -> showPerson(returnPersonId)
                            );
                        } else {
                            reloadRoot();
                        }
                    }
            );
        }));
    }

    /**
     * Adds a button that opens a confirmation screen describing the row, whose submit sends
     * _archive with kind, id and version. Any kind other than person is described as a payment.
     */
    private void archiveButton(
            String label,
            String kind,
            JSONObject row,
            long returnPersonId,
            Runnable onBack
    ) {
        Ui.button(ui.button(label, () -> {
            ui.shell(label, onBack);
            if ("person".equals(kind)) {
                ui.label(row.optString("full_name")
                        + " · "
                        + text(row, "code", "—"));
                ui.label("پرونده از فهرست فعال خارج می‌شود. سوابق در بایگانی فقط‌خواندنی سایت می‌مانند.");
            } else {
                ui.label(row.optString("target_title")
                        + " · "
                        + money(
                        row,
                        "amount",
                        row.optString("payment_currency")
                ));
                ui.label("پرداخت از محاسبهٔ مانده خارج می‌شود. ریز آن در بایگانی سایت می‌ماند.");
            }
            // After archiving, returnPersonId decides the destination: the person's page for a
            // payment, or the root for a person, which passes 0.
            submit(
                    "تأیید بایگانی",
                    "_archive",
                    () -> MainActivity.obj(
                            "kind", kind,
                            "id", row.optLong("id"),
                            "version", row.optInt("version")
                    ),
                    returnPersonId
            );
        }), false, true);
    }

    /**
     * Finds the person by id in the freshly loaded ledger. When no row has that id, it falls back
     * to the root screen.
     */
    private void showPerson(long id) {
        for (JSONObject person : rows("people")) {
            if (person.optLong("id") == id) {
                details(person);
                return;
            }
        }
        showRoot();
    }

    /**
     * Looks up a per-person object keyed by the person id as a string, for example
     * ledger.totals["42"]. A missing section or entry yields an empty object, so callers can read
     * it without null checks.
     */
    private JSONObject personMap(
            String key,
            JSONObject person
    ) {
        JSONObject section =
                ledger.optJSONObject(key);
        JSONObject result = section == null
                ? null
                : section.optJSONObject(
                String.valueOf(person.optLong("id"))
        );
        return result == null
                ? new JSONObject()
                : result;
    }

    /**
     * Prints one block per currency present in the person's totals, in CURRENCIES order, or a zero
     * summary when none is present. Credits follow, listed in the same currency order.
     */
    private void showTotals(JSONObject person) {
        ui.section(
                "خلاصهٔ حساب نیرو",
                "حقوق مأموریت باز تا امروز محاسبه می‌شود."
        );
        JSONObject totals = personMap("totals", person);
        boolean any = false;
        for (String currency : CURRENCIES) {
            JSONObject row =
                    totals.optJSONObject(currency);
            if (row == null) {
                continue;
            }
            any = true;
            ui.label(currencyName(currency)
                    + "\nمجموع پرداخت قطعی: "
                    + money(row, "paid", currency)
                    + "\nمجموع حقوق و طلب: "
                    + money(row, "earned", currency)
                    + "\n"
                    + balanceLine(
                    row.optString("balance"),
                    currency
            ));
        }
        if (!any) {
            ui.label("مجموع پرداخت قطعی: ۰ · مجموع حقوق و طلب: ۰ · مانده: صفر");
        }
        // credits maps each currency code to an array; objects() turns a missing array into an
        // empty list, so an absent currency prints nothing.
        JSONObject credits = personMap("credits", person);
        for (String currency : CURRENCIES) {
            for (JSONObject credit : objects(
                    credits.optJSONArray(currency)
            )) {
                ui.label("اعتبار آمادهٔ انتقال: "
                        + money(credit, "amount", currency)
                        + " از "
                        + credit.optString("title"));
            }
        }
    }

    /**
     * Extras for daily workers: every salary increase with its status, then every overtime row
     * with its status and computed line.
     */
    private void showRateHistory(JSONObject person) {
        ui.section("تاریخچهٔ افزایش حقوق", "");
        List<JSONObject> increases =
                forPerson("salary_increases", person);
        if (increases.isEmpty()) {
            ui.label("افزایش حقوقی ثبت نشده است.");
        }
        for (JSONObject increase : increases) {
            ui.label(both(increase, "effective_on")
                    + "\nحقوق روزانه: "
                    + money(
                    increase,
                    "daily_rate",
                    increase.optString("currency")
            )
                    + " · "
                    + status(
                    increase.optString("status")
            ));
        }
        ui.section("ریز اضافه‌کار", "");
        List<JSONObject> overtime =
                forPerson("overtime", person);
        if (overtime.isEmpty()) {
            ui.label("اضافه‌کاری ثبت نشده است.");
        }
        for (JSONObject row : overtime) {
            ui.label(row.optString("title")
                    + " · "
                    + status(row.optString("status"))
                    + "\n"
                    + both(row, "worked_on")
                    + "\n"
                    + overtimeText(row));
        }
    }

    /**
     * Formats quantity × unit rate = amount using the stored amount, which is not recomputed here.
     * For example, quantity 3, unit_rate 50000 and amount 150000 print as 3 × 50,000 = 150,000
     * with the unit and currency labels.
     */
    private static String overtimeText(JSONObject row) {
        String currency = row.optString("currency");
        String unit = "hour".equals(
                row.optString("work_unit")
        )
                ? "ساعت"
                : "روز";
        return decimal(row.optString("quantity"))
                + " "
                + unit
                + " × "
                + money(row, "unit_rate", currency)
                + " = "
                + money(row, "amount", currency);
    }

    /**
     * Builds an on-screen table and a matching plain-text report of every positive balance. People
     * are sorted by name with a Persian collator, and each person's default currency is tried
     * first, so someone owed in two currencies gets two rows. Zero and negative balances, and
     * currencies with no totals, are skipped.
     */
    private void showReceivables() {
        ui.shell("طلبکاری نیروها تا امروز", this::showLedger);
        // This date line is for the screen only; the copied report gets its own date line from
        // reportDates.
        ui.label(WorkforceDatePicker.both(today()));
        StringBuilder report = new StringBuilder(
                "طلبکاری نیروها").append('\n')
                .append(WorkforceDatePicker.reportDates(
                        "تاریخ گزارش",
                        today()
                ))
                .append('\n');
        // Header row of the two-column table; the data rows follow in the loop.
        addReportRow("نام نیرو", "مبلغ طلب", true);
        List<JSONObject> people = rows("people");
        Collator persianCollator =
                Collator.getInstance(
                        Locale.forLanguageTag("fa-IR")
                );
        // rows() returns a new list, so sorting here leaves the ledger's order untouched.
        people.sort((first, second) -> persianCollator.compare(
                first.optString("full_name"),
                second.optString("full_name")
        ));
        boolean any = false;
        for (JSONObject person : people) {
            String name =
                    person.optString("full_name");
            JSONObject totals =
                    personMap("totals", person);
            // The person's default currency is listed first.
            List<String> ordered =
                    new ArrayList<>(CURRENCIES);
            String baseCurrency =
                    person.optString("default_currency");
            // remove returns false for a default currency outside CURRENCIES, which leaves the
            // fixed order as it is.
            if (ordered.remove(baseCurrency)) {
                ordered.add(0, baseCurrency);
            }
            for (String currency : ordered) {
                JSONObject total =
                        totals.optJSONObject(currency);
                // signed() turns an unparsable balance into zero, so such a row is skipped like a
                // settled one.
                if (total == null
                        || signed(
                        total.optString("balance")
                ).signum() <= 0) {
                    continue;
                }
                String amount = money(
                        total,
                        "balance",
                        currency
                );
                addReportRow(name, amount, false);
                report.append("\nنام نیرو: ")
                        .append(name)
                        .append("\nمبلغ طلب: ")
                        .append(amount)
                        .append('\n');
                any = true;
            }
        }
        if (!any) {
            ui.label("تا امروز مانده طلبی ثبت نشده است.");
            report.append("تا امروز مانده طلبی ثبت نشده است.");
        }
        // The report is complete before this button is built; trim drops the trailing newline
        // before copying.
        ui.primary(ui.button("کپی خلاصه برای ارسال", () ->
                copy(
                        "طلبکاری نیروها",
                        report.toString().trim()
                )));
    }

    /**
     * Adds a two-column row through addContent. Both cells get width 0 and weight 1, so they split
     * the row equally. The header flag changes the int passed to Ui.outline and makes the text
     * bold.
     */
    private void addReportRow(
            String first,
            String second,
            boolean header
    ) {
        LinearLayout row =
                new LinearLayout(ui);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setPadding(
                Ui.dp(ui, 10),
                Ui.dp(ui, 8),
                Ui.dp(ui, 10),
                Ui.dp(ui, 8)
        );
        row.setBackground(
                Ui.outline(
                        ui,
                        header
                                ? 0xFFE0EAF4
                                : Color.WHITE,
                        0,
                        8
                )
        );
        String[] columns = {first, second};
        for (String text : columns) {
            TextView cell = new TextView(ui);
            Ui.wrap(cell);
            cell.setText(text);
            cell.setTextColor(Ui.TEXT);
            cell.setTextSize(16);
            cell.setGravity(
                    Gravity.START
                            | Gravity.CENTER_VERTICAL
            );
            if (header) {
                cell.setTypeface(null, Typeface.BOLD);
            }
            row.addView(
                    cell,
                    new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams
                                    .WRAP_CONTENT,
                            1
                    )
            );
        }
        ui.addContent(row);
    }

    /**
     * Shows the mission breakdown and a copy button for the same string, which missionText builds
     * once.
     */
    private void missionReport(
            JSONObject person,
            JSONObject mission
    ) {
        String title = "ریز حساب "
                + mission.optString("title");
        String text = missionText(person, mission);
        ui.shell(title, () -> details(person));
        ui.primary(ui.button("کپی ریز حساب برای ارسال", () ->
                copy(title, text)));
        ui.label(text);
    }

    /**
     * Assembles a plain-text statement for one mission: identity, report and mission dates, totals
     * in the mission currency, advances carried in from earlier missions, each salary period with
     * its days and rate, then the payments whose mission_id matches this mission's id. Every
     * amount, including the carry source amounts, is printed in the mission currency.
     */
    private String missionText(
            JSONObject person,
            JSONObject mission
    ) {
        String currency =
                mission.optString("currency");
        StringBuilder report = new StringBuilder(
                "ریز حساب نیرو"
        )
                .append("\nنام نیرو: ")
                .append(person.optString("full_name"))
                .append("\nکد نیرو: ")
                .append(text(person, "code", "—"))
                .append("\nمأموریت: ")
                .append(mission.optString("title"))
                .append('\n')
                .append(WorkforceDatePicker.reportDates(
                        "تاریخ گزارش",
                        today()
                ))
                .append('\n')
                .append(WorkforceDatePicker.reportDates(
                        "ورود",
                        mission.optString("starts_on")
                ))
                .append('\n')
                .append(mission.isNull("ends_on")
                        ? "وضعیت مأموریت: باز"
                        : WorkforceDatePicker.reportDates(
                                "خروج",
                                mission.optString("ends_on")
                        ))
                .append("\nارز حقوق: ")
                .append(currencyName(currency))
                .append("\nمجموع حقوق مورد مطالبه با اضافه‌کار: ")
                .append(money(
                        mission,
                        "earned_amount",
                        currency
                ))
                .append("\nاضافه‌کار قطعی: ")
                .append(money(
                        mission,
                        "overtime_amount",
                        currency
                ))
                .append("\nمجموع دریافتی قطعی با پیش‌پرداخت انتقالی: ")
                .append(money(
                        mission,
                        "paid_amount",
                        currency
                ))
                .append("\n")
                .append(balanceLine(
                        mission.optString("balance"),
                        currency
                ));
        for (JSONObject source : objects(
                mission.optJSONArray("carry_sources")
        )) {
            report.append("\nپیش‌پرداخت انتقالی از ")
                    .append(source.optString("title"))
                    .append('\n')
                    .append(WorkforceDatePicker.reportDates(
                            "پایان مأموریت قبلی",
                            source.optString("ends_on")
                    ))
                    .append("\nمبلغ انتقالی: ")
                    .append(money(
                            source,
                            "amount",
                            currency
                    ));
        }
        // The periods heading is written only when salary_periods holds at least one object.
        List<JSONObject> periods =
                objects(mission.optJSONArray("salary_periods"));
        if (!periods.isEmpty()) {
            report.append("\n\nبازه‌های حقوق:");
        }
        for (JSONObject period : periods) {
            report.append("\n\n")
                    .append(WorkforceDatePicker.reportDates(
                            "شروع بازه",
                            period.optString("starts_on")
                    ))
                    .append('\n')
                    .append(WorkforceDatePicker.reportDates(
                            "پایان بازه",
                            period.optString("ends_on")
                    ))
                    .append("\nتعداد روز: ")
                    .append(period.optInt("days"))
                    .append("\nمبلغ روزانه: ")
                    .append(money(
                            period,
                            "daily_rate",
                            currency
                    ))
                    .append("\nمبلغ بازه: ")
                    .append(money(
                            period,
                            "amount",
                            currency
                    ));
        }
        report.append("\n\nریز پرداخت‌ها:");
        boolean any = false;
        // Payments are fetched for the person and then narrowed to this mission; a payment without
        // mission_id reads as 0 and is left out.
        for (JSONObject payment : forPerson(
                "payments",
                person
        )) {
            if (payment.optLong("mission_id")
                    != mission.optLong("id")) {
                continue;
            }
            any = true;
            report.append("\n\n").append(paymentText(payment));
        }
        if (!any) {
            report.append("\nپرداخت مستقیمی ثبت نشده است.");
        }
        return report.toString();
    }

    /**
     * Multi-line text for one payment, used both on the detail page and in the mission report. The
     * amount is in the payment currency, the rate is per unit of payment currency in the target
     * currency, and target_amount is the converted figure. Approval lines appear only when
     * approved_at is not null, and the approver only when approver_name is not null either.
     */
    private static String paymentText(JSONObject payment) {
        String paidCurrency =
                payment.optString("payment_currency");
        String targetCurrency =
                payment.optString("target_currency");
        StringBuilder row = new StringBuilder(
                "عنوان پرداخت: "
        )
                .append(payment.optString("target_title"))
                .append("\nنوع پرداخت: ")
                .append(paymentKind(payment))
                .append("\nوضعیت: ")
                .append(status(
                        payment.optString("status")
                ));
        if (hasChange(payment)) {
            row.append("\nوضعیت اصلاحیه: در انتظار");
        }
        row.append('\n')
                .append(WorkforceDatePicker.reportDates(
                        "تاریخ پرداخت",
                        payment.optString("occurred_on")
                ))
                .append('\n')
                .append(WorkforceDatePicker.reportDates(
                        "تاریخ ثبت",
                        payment.optString("created_at")
                ))
                .append("\nمبلغ: ")
                .append(money(
                        payment,
                        "amount",
                        paidCurrency
                ))
                .append("\nنرخ هر ۱ ")
                .append(currencyName(paidCurrency))
                .append(": ")
                .append(decimal(
                        payment.optString("exchange_rate")
                ))
                .append(' ')
                .append(currencyName(targetCurrency))
                .append("\nمعادل در ارز حقوق یا طلب: ")
                .append(money(
                        payment,
                        "target_amount",
                        targetCurrency
                ));
        if (!payment.isNull("approved_at")) {
            row.append('\n')
                    .append(WorkforceDatePicker.reportDates(
                            "تاریخ تأیید",
                            payment.optString("approved_at")
                    ));
            if (!payment.isNull("approver_name")) {
                row.append("\nتأییدکننده: ")
                        .append(payment.optString(
                                "approver_name"
                        ));
            }
        }
        String description =
                text(payment, "description", "");
        if (!description.isEmpty()) {
            row.append("\nشرح: ")
                    .append(description);
        }
        return row.toString();
    }

    /**
     * Puts the text on the system clipboard under the given label. When getSystemService gives no
     * clipboard, a toast is shown and nothing is copied.
     */
    private void copy(String label, String text) {
        ClipboardManager clipboard =
                (ClipboardManager) ui.getSystemService(
                        Context.CLIPBOARD_SERVICE
                );
        if (clipboard == null) {
            ui.toast("کلیپ‌بورد در دسترس نیست.");
            return;
        }
        ClipData data =
                ClipData.newPlainText(label, text);
        // Marks the clip as sensitive so the system hides its preview.
        PersistableBundle extras =
                new PersistableBundle();
        extras.putBoolean(
                ClipDescription.EXTRA_IS_SENSITIVE,
                true
        );
        // The extras are attached to the clip's description before setPrimaryClip, so the flag
        // goes with the clip.
        data.getDescription().setExtras(extras);
        clipboard.setPrimaryClip(data);
        ui.toast("متن برای ارسال کپی شد.");
    }

    /**
     * Returns the ledger array under the key as a new list; a missing key gives an empty list.
     */
    private List<JSONObject> rows(String key) {
        return objects(ledger.optJSONArray(key));
    }

    /**
     * Keeps only object entries, so nulls or scalar values in the array are dropped rather than
     * failing.
     */
    private static List<JSONObject> objects(
            JSONArray input
    ) {
        List<JSONObject> result = new ArrayList<>();
        if (input == null) {
            return result;
        }
        for (int index = 0; index < input.length();
             index++) {
            JSONObject value =
                    input.optJSONObject(index);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Filters a fresh copy by person_id, so removeIf never changes the ledger's own arrays.
     */
    private List<JSONObject> forPerson(
            String key,
            JSONObject person
    ) {
        List<JSONObject> result = rows(key);
        result.removeIf(row ->
                row.optLong("person_id")
                        != person.optLong("id")
        );
        return result;
    }

    /**
     * Preselects the given code. An unknown or empty code gives indexOf -1, clamped to 0, so "IQD"
     * selects index 1 and any unknown code selects USD.
     */
    private Spinner currencyPicker(
            String label,
            String selected
    ) {
        Spinner picker =
                ui.select(label, CURRENCY_NAMES);
        picker.setSelection(Math.max(
                0,
                CURRENCIES.indexOf(selected)
        ));
        return picker;
    }

    /**
     * Prefers the server's today value, so new entries default to the same date the server uses.
     * The fallback is the current date in the Asia/Tehran zone, in ISO yyyy-MM-dd form.
     */
    private String today() {
        return ledger.optString(
                "today",
                LocalDate.now(
                        ZoneId.of("Asia/Tehran")
                ).toString()
        );
    }

    /**
     * Every date picker receives today() as an extra argument beside its initial value.
     */
    private WorkforceDatePicker dateInput(
            String label,
            String initialIso
    ) {
        return new WorkforceDatePicker(
                ui,
                label,
                initialIso,
                today()
        );
    }

    /**
     * Decides which targets can take a payment. The ternary binds looser than ||, so the three
     * mission statuses are checked only for daily workers.
     */
    private static boolean payable(
            JSONObject target,
            boolean contractor
    ) {
        String status = target.optString("status");
        return contractor
                ? "approved".equals(status)
                : "open".equals(status)
                || "closing".equals(status)
                || "closed".equals(status);
    }

    /**
     * A change counts as pending only when pending_json is present, not JSON null, and not empty.
     */
    private static boolean hasChange(JSONObject row) {
        return !row.isNull("pending_json")
                && !row.optString("pending_json").isEmpty();
    }

    private static boolean pending(JSONObject row) {
        return "pending".equals(row.optString("status"));
    }

    private static boolean contractor(JSONObject person) {
        return "contractor".equals(
                person.optString("worker_type")
        );
    }

    private static String type(JSONObject person) {
        return contractor(person)
                ? "پیمانکاری"
                : "روزمزد";
    }

    private static String paymentKind(JSONObject row) {
        return "advance".equals(
                row.optString("payment_kind")
        )
                ? "مساعده"
                : "حقوق / پرداخت طلب";
    }

    /**
     * Maps the spinner position back to a code, clamping -1 (nothing selected) to index 0.
     */
    private static String currency(Spinner selector) {
        return CURRENCIES.get(Math.max(
                0,
                selector.getSelectedItemPosition()
        ));
    }

    /**
     * An unknown code is returned as it is rather than failing.
     */
    private static String currencyName(String code) {
        int index = CURRENCIES.indexOf(code);
        return index >= 0
                ? CURRENCY_NAMES.get(index)
                : code;
    }

    private static String value(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * Accepts a positive plain decimal after Rules.number. The regex rejects signs, exponents,
     * commas and a leading dot, such as "-3", "1e5" and ".5", and signum rejects "0" and "0.00".
     * The accepted string is returned unchanged, so "12.50" is sent as typed.
     */
    private static String positive(
            EditText field,
            String label
    ) {
        String number =
                Rules.number(value(field));
        if (!number.matches(
                "[0-9]+(?:\\.[0-9]+)?"
        )
                || new BigDecimal(number).signum() <= 0) {
            throw new IllegalArgumentException(
                    label + " را با مقدار مثبت وارد کنید."
            );
        }
        return number;
    }

    /**
     * Trims the name and throws when it is empty, which stops submit before any request is made.
     */
    private static String requiredName(EditText field) {
        String name = value(field);
        if (name.isEmpty()) {
            throw new IllegalArgumentException(
                    "نام نیرو را وارد کنید."
            );
        }
        return name;
    }

    /**
     * Formats a stored date through WorkforceDatePicker.both, using the empty fallback when the
     * key is missing or null.
     */
    private static String both(
            JSONObject row,
            String key
    ) {
        return WorkforceDatePicker.both(
                text(row, key, "")
        );
    }

    /**
     * Multiplies two decimal strings and sets the scale to six places, rounding half up, so 100 ×
     * 1310 gives 131000.000000. It returns null when either value is not positive or does not
     * parse, and callers read that as input not ready.
     */
    private static String product(
            String amount,
            String rate
    ) {
        try {
            BigDecimal base =
                    new BigDecimal(amount);
            BigDecimal ratio =
                    new BigDecimal(rate);
            if (base.signum() <= 0
                    || ratio.signum() <= 0) {
                return null;
            }
            return base.multiply(ratio)
                    .setScale(
                            6,
                            RoundingMode.HALF_UP
                    ).toPlainString();
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Parses a signed balance and turns anything unparsable into zero, so callers can always
     * compare its sign.
     */
    private static BigDecimal signed(String value) {
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException ignored) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Zero prints a settled line. Otherwise the sign picks the wording and the absolute value is
     * printed, so -150 in USD gives the overpayment wording followed by 150.
     */
    private static String balanceLine(
            String balance,
            String currency
    ) {
        BigDecimal amount =
                signed(balance);
        if (amount.signum() == 0) {
            return "مانده: صفر";
        }
        return (amount.signum() > 0
                ? "طلبکاری نیرو: "
                : "بدهکاری نیرو (اضافه‌پرداخت): ")
                + money(
                amount.abs().toPlainString(),
                currency
        );
    }

    /**
     * Uses "0" as the fallback, so a missing or null amount prints as zero rather than a dash.
     */
    private static String money(
            JSONObject row,
            String key,
            String currency
    ) {
        return money(
                text(row, key, "0"),
                currency
        );
    }

    private static String money(
            String value,
            String currency
    ) {
        return decimal(value)
                + " "
                + currencyName(currency);
    }

    /**
     * isNull is true for both a missing key and an explicit JSON null, so either returns the
     * fallback; other values come back in string form.
     */
    private static String text(
            JSONObject row,
            String key,
            String fallback
    ) {
        return row.isNull(key)
                ? fallback
                : row.optString(key, fallback);
    }

    /**
     * Groups thousands and keeps at most eight fraction digits, dropping trailing zeros, with the
     * default locale's symbols. So "131000.000000" prints as "131,000" and "0.5" as "0.5", and
     * unparsable input prints a dash.
     */
    private static String decimal(String text) {
        try {
            return new DecimalFormat(
                    "#,##0.########"
            ).format(new BigDecimal(text));
        } catch (NumberFormatException ignored) {
            return "—";
        }
    }

    /**
     * Maps status codes used by people, missions, payments and settlement to display text; an
     * unknown code is shown unchanged.
     */
    private static String status(String value) {
        switch (value) {
            case "active":
                return "فعال";
            case "inactive":
                return "غیرفعال";
            case "pending":
                return "در انتظار تأیید";
            case "approved":
                return "تأییدشده";
            case "rejected":
                return "ردشده";
            case "open":
                return "باز";
            case "closing":
                return "پایان در انتظار تأیید";
            case "closed":
                return "بسته";
            case "settled":
                return "تسویه‌شده";
            case "due":
                return "نیرو طلبکار است";
            case "overpaid":
                return "پرداخت بیشتر از طلب";
            default:
                return value;
        }
    }

    /**
     * Deferred body builder for submit. It runs on tap and may throw JSONException, or
     * IllegalArgumentException from the validators it calls.
     */
    private interface Request {
        JSONObject create() throws JSONException;
    }

    /**
     * One queue entry: the kind that picks the review layout and is sent with the decision, the
     * row under review, and the text shown after the kind label.
     */
    private static final class Approval {
        final String kind;
        final JSONObject row;
        final String title;

        Approval(
                String kind,
                JSONObject row,
                String title
        ) {
            this.kind = kind;
            this.row = row;
            this.title = title;
        }
    }
}
