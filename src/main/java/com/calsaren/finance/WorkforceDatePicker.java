/*
 * Adds a date field to a MainActivity form that can be typed or picked in the Solar Hijri or
 * Gregorian calendar, while read always returns an ISO Gregorian date. The constructor adds a
 * calendar spinner, a text input and a calendar button. The flag solar records which calendar the
 * text is in, and the spinner listener converts the text when it changes. parse and fromParts turn
 * text into a LocalDate, and parts and format turn it back using the ICU Persian calendar in UTC.
 * openCalendar opens a dialog whose month grid drawMonth redraws in place as the user moves
 * between months.
 */
package com.calsaren.finance;

import android.app.AlertDialog;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Locale;

/* Keyboard dates plus an offline Persian/Gregorian calendar grid. */
final class WorkforceDatePicker {
    /**
     * The ICU locale keyword selects the Persian calendar for the Calendar instances in
     * persianDate.
     */
    private static final ULocale PERSIAN = new ULocale("fa_IR@calendar=persian");
    private static final Locale FA = Locale.forLanguageTag("fa-IR");
    private static final String[] SOLAR_MONTHS = {
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر",
            "آبان", "آذر", "دی", "بهمن", "اسفند"};
    /**
     * The weekday initials run from Saturday, which matches the blank count in drawMonth.
     */
    private static final String[] WEEKDAYS = {"ش", "ی", "د", "س", "چ", "پ", "ج"};
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_LOCAL_DATE;

    private final MainActivity ui;
    private final String label;
    private final EditText input;
    /**
     * This is the fallback and "today" date, parsed from the caller's initialIso rather than read
     * from the clock.
     */
    private final LocalDate today;
    /**
     * The flag starts true to match spinner position 0, the first entry in the list.
     */
    private boolean solar = true;

    WorkforceDatePicker(MainActivity ui, String label, String iso, String initialIso) {
        this.ui = ui;
        this.label = label;
        today = LocalDate.parse(initialIso, ISO);
        Spinner type = ui.select("تقویم "+label, Arrays.asList("شمسی", "میلادی"));
        // The field starts out solar, so a stored ISO date is shown in the Persian calendar. An
        // empty iso leaves the field blank.
        input = ui.input(label, iso.isEmpty() ? "" : format(LocalDate.parse(iso, ISO), true), false);
        input.setHint("سال-ماه-روز");
        // The field accepts ASCII, Extended Arabic-Indic (U+06F0–U+06F9) and Arabic-Indic
        // (U+0660–U+0669) digits, plus '-' and '/'. parse runs the text through Rules.number
        // before matching ASCII digits.
        input.setKeyListener(DigitsKeyListener.getInstance(
                "0123456789\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669-/"));
        input.setRawInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        ui.changed(type, () -> {
            boolean next = type.getSelectedItemPosition() == 0;
            if (next == solar) return;
            // The text is parsed in the old calendar before solar flips, so 1403-01-01 solar
            // becomes 2024-03-20 Gregorian. Text that does not parse is cleared.
            LocalDate parsed = parse(input.getText().toString(), solar);
            solar = next;
            input.setError(null);
            input.setText(parsed == null ? "" : format(parsed, solar));
        });
        ui.button("باز کردن تقویم "+label, this::openCalendar);
    }

    /**
     * Blank optional input gives "". Otherwise invalid text puts an error on the field and throws
     * IllegalArgumentException, which callers must handle.
     */
    String read(boolean optional) {
        String value = input.getText().toString().trim();
        if (optional && value.isEmpty()) return "";
        LocalDate parsed = parse(value, solar);
        if (parsed == null) {
            input.setError(label + " را با قالب سال-ماه-روز وارد کنید.");
            throw new IllegalArgumentException(label + " معتبر نیست.");
        }
        return parsed.format(ISO);
    }

    private static Calendar persianDate() {
        // Using UTC for both setting and reading the time means midnight UTC of a LocalDate falls
        // on the same civil day in both calendars.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"), PERSIAN);
    }

    private static int[] parts(LocalDate date, boolean solar) {
        if (!solar) return new int[]{date.getYear(), date.getMonthValue(), date.getDayOfMonth()};
        int[] output = new int[3];
        Calendar calendar = persianDate();
        calendar.setTimeInMillis(date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
        output[0] = calendar.get(Calendar.YEAR);
        // ICU months are zero-based, so 1 is added to get 1 to 12.
        output[1] = calendar.get(Calendar.MONTH) + 1;
        output[2] = calendar.get(Calendar.DAY_OF_MONTH);
        return output;
    }

    private static LocalDate fromParts(int year, int month, int day, boolean solar) {
        if (!solar) {
            if (year < 1000 || year > 9999) throw new IllegalArgumentException("سال میلادی خارج از محدوده است.");
            return LocalDate.of(year, month, day);
        }
        // The rough range check comes before ICU, and day allows up to 31 because the first six
        // solar months have 31 days.
        if (year < 1200 || year > 1600 || month < 1 || month > 12 || day < 1 || day > 31)
            throw new IllegalArgumentException("تاریخ شمسی خارج از محدوده است.");
        Calendar calendar = persianDate();
        calendar.clear();
        // Non-lenient mode stops ICU from rolling overflow into the next month, and the round-trip
        // check below catches any day that still slips through. For example, 1402-07-31 is
        // rejected because month 7 has 30 days.
        calendar.setLenient(false);
        calendar.set(year, month - 1, day, 12, 0, 0);
        LocalDate result = Instant.ofEpochMilli(calendar.getTimeInMillis())
                .atOffset(ZoneOffset.UTC).toLocalDate();
        // Round-trip check rejects days the solar month does not have.
        if (!Arrays.equals(parts(result, true), new int[]{year, month, day}))
            throw new IllegalArgumentException("روز در ماه شمسی معتبر نیست.");
        return result;
    }

    private static LocalDate parse(String value, boolean solar) {
        String text = Rules.number(value.trim()).replace('/', '-');
        // The pattern needs a four-digit year and one or two digits for month and day, so
        // "1403/1/5" becomes "1403-1-5" and is accepted.
        if (!text.matches("[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}")) return null;
        String[] parts = text.split("-");
        try {
            return fromParts(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), solar);
        } catch (DateTimeException | IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String format(LocalDate date, boolean solar) {
        int[] parts = parts(date, solar);
        // Locale.US keeps the digits ASCII, so parse can read the result back.
        return String.format(Locale.US, "%04d-%02d-%02d", parts[0], parts[1], parts[2]);
    }

    /**
     * The first ten characters are taken as an ISO date and the rest as a time. "2024-03-20 14:30"
     * gives "1403-01-01 شمسی / 2024-03-20 میلادی · 14:30". Null, short or "null" input gives a
     * dash, and an unparseable date is returned unchanged.
     */
    static String both(String iso) {
        if (iso == null || iso.length() < 10 || "null".equals(iso)) return "—";
        LocalDate date = parse(iso.substring(0, 10), false);
        if (date == null) return iso;
        String time = iso.substring(10).trim();
        return format(date, true)+" شمسی / "+date.format(ISO)+" میلادی"+
                (time.isEmpty() ? "" : " · "+time);
    }

    /**
     * Uses the same date and time split as both(), but writes one line per calendar and adds the
     * time as a third line only when present.
     */
    static String reportDates(String label, String iso) {
        LocalDate date = iso == null || iso.length() < 10 ? null :
                parse(iso.substring(0, 10), false);
        if (date == null) return label+": ثبت نشده";
        String output = label+" شمسی: "+format(date, true)+"\n"+
                label+" میلادی: "+date.format(ISO);
        String time = iso.substring(10).trim();
        return time.isEmpty() ? output : output+"\nساعت "+label+": "+time;
    }

    private void openCalendar() {
        // An invalid or empty field opens the calendar at today. The returned array holds {year,
        // month, day} in the current calendar, and the navigation buttons change it in place.
        LocalDate selected = parse(input.getText().toString(), solar);
        if (selected == null) selected = today;
        int[] month = parts(selected, solar);
        LinearLayout content = new LinearLayout(ui);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        content.setPadding(Ui.dp(ui, 12), Ui.dp(ui, 4), Ui.dp(ui, 12), Ui.dp(ui, 8));
        ScrollView scroll = new ScrollView(ui);
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(ui)
                .setTitle("تقویم "+(solar ? "شمسی" : "میلادی")+" · "+label)
                .setView(scroll)
                .setNegativeButton("بستن", null)
                .setNeutralButton("امروز", (ignored, which) -> setDate(today))
                .create();
        // The first month is drawn before show, and later redraws reuse the same content view and
        // dialog.
        drawMonth(content, dialog, month, selected);
        dialog.show();
    }

    private void setDate(LocalDate date) {
        input.setError(null);
        input.setText(format(date, solar));
    }

    private void drawMonth(LinearLayout content, AlertDialog dialog, int[] month,
                           LocalDate selected) {
        // Clearing content lets navigation rebuild the heading, buttons and grid inside the dialog
        // that is already showing.
        content.removeAllViews();
        LocalDate first = fromParts(month[0], month[1], 1, solar);
        String name = solar ? SOLAR_MONTHS[month[1] - 1] :
                first.getMonth().getDisplayName(TextStyle.FULL, FA);
        TextView heading = new TextView(ui);
        heading.setText(name + " " + month[0]);
        heading.setTextColor(0xFF182D43);
        heading.setTextSize(18);
        heading.setGravity(Gravity.CENTER);
        heading.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(heading);

        LinearLayout navigation = new LinearLayout(ui);
        content.addView(navigation, Ui.spaced(ui));
        for (int step : new int[]{-1, 1}) {
            Button button = new Button(ui);
            button.setText(step < 0 ? "ماه قبل" : "ماه بعد");
            Ui.button(button, false, false);
            navigation.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            button.setOnClickListener(ignored -> {
                int year = month[0];
                // A step of -1 or +1 wraps the month across year ends, so month 0 becomes 12 of
                // the previous year.
                int next = month[1] + step;
                if (next == 0) { year--; next = 12; }
                if (next == 13) { year++; next = 1; }
                // The probe rejects moves outside the range fromParts allows, such as solar year
                // 1199 or Gregorian year 10000, and leaves the view unchanged.
                try { fromParts(year, next, 1, solar); } catch (DateTimeException | IllegalArgumentException error) { return; }
                month[0] = year;
                month[1] = next;
                drawMonth(content, dialog, month, selected);
            });
        }

        GridLayout grid = new GridLayout(ui);
        grid.setColumnCount(7);
        content.addView(grid, Ui.spaced(ui));
        for (String weekday : WEEKDAYS) {
            TextView cell = new TextView(ui);
            cell.setText(weekday); cell.setGravity(Gravity.CENTER);
            addCell(grid, cell, grid.getChildCount(), 32);
        }
        // Weeks start on Saturday.
        int blanks = (first.getDayOfWeek().getValue() + 1) % 7;
        for (int index = 0; index < blanks; index++)
            addCell(grid, new View(ui), grid.getChildCount(), 48);
        // Walks at most 31 days from the first and stops at the first date whose month number
        // differs, which handles 29-, 30- and 31-day months in either calendar.
        for (int day = 0; day < 31; day++) {
            LocalDate current = first.plusDays(day);
            if (parts(current, solar)[1] != month[1]) break;
            Button cell = new Button(ui);
            cell.setText(Integer.toString(day + 1));
            cell.setContentDescription(format(current, solar)+
                    (current.equals(selected) ? "، تاریخ انتخاب\u200cشده" : ""));
            cell.setTextSize(14);
            cell.setPadding(0, 0, 0, 0);
            cell.setMinimumWidth(0);
            cell.setMinWidth(0);
            cell.setTextColor(current.equals(selected) ? 0xFFFFFFFF : 0xFF182D43);
            cell.setBackground(Ui.interactive(ui,
                    current.equals(selected) ? 0xFF08645A : 0xFFFFFFFF, 0));
            // Picking a day writes it in the current calendar and closes the dialog.
            cell.setOnClickListener(ignored -> { setDate(current); dialog.dismiss(); });
            addCell(grid, cell, grid.getChildCount(), 48);
        }
    }

    /**
     * The cell's running index sets its row (index/7) and column (index%7). Zero width with weight
     * 1 splits the seven columns evenly. The weekday headers take row 0, so blanks and days start
     * at row 1.
     */
    private void addCell(GridLayout grid, View cell, int position, int heightDp) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(position / 7), GridLayout.spec(position % 7, 1, 1));
        params.width = 0;
        params.height = Ui.dp(ui, heightDp);
        grid.addView(cell, params);
    }
}
