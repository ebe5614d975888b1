/*
 * Builds a currency conversion screen on MainActivity and recomputes the converted amount whenever
 * either currency, the amount or the rate changes. The result text comes from convert, which
 * multiplies exact decimals and formats the product. Bad input is reported as text in the result
 * label instead of failing.
 */
package com.calsaren.finance;

import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class CurrencyCalculator {
  private static final List<String> LABELS = Arrays.asList(
          "دلار آمریکا (USD)",
          "دینار عراق (IQD)",
          "تومان (TOMAN)",
          "ریال (IRR)");
  /**
   * Parallel to LABELS: one spinner position indexes both lists.
   */
  private static final List<String> CODES = Arrays.asList("USD", "IQD", "TOMAN", "IRR");

  private CurrencyCalculator() {
  }

  static void open(MainActivity activity, Runnable closeHome) {
    activity.shell("ماشین‌حساب ارز", closeHome);
    Spinner source = activity.select("ارز مبدأ", LABELS);
    Spinner target = activity.select("ارز مقصد", LABELS);
    // Starts with different currencies so that the rate field is shown.
    target.setSelection(1);
    EditText amount = activity.numericInput("مبلغ مبدأ", "");
    EditText rate = activity.numericInput("نرخ تبدیل", "");
    amount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
    rate.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
    TextView explanation = activity.label("");
    activity.section("مبلغ تبدیل‌شده", "");
    TextView result = activity.label("");
    Runnable convert = () -> {
      int sourceIndex = source.getSelectedItemPosition();
      int targetIndex = target.getSelectedItemPosition();
      // A spinner reports a negative position when nothing is selected.
      if (sourceIndex < 0 || targetIndex < 0) return;
      boolean same = sourceIndex == targetIndex;
      activity.fieldVisible(rate, !same);
      explanation.setText(same ? "نرخ تبدیل ۱ است."
              : "هر ۱ " + CODES.get(sourceIndex) + " چند " + CODES.get(targetIndex) + " است؟");
      String amountText = amount.getText().toString();
      // With the same currency on both sides, the rate field is hidden and a rate of 1 is used, so
      // only the amount is needed.
      String rateText = same ? "1" : rate.getText().toString();
      if (amountText.trim().isEmpty() || rateText.trim().isEmpty()) {
        result.setText("مبلغ و نرخ را وارد کنید.");
      } else {
        try {
          result.setText(convert(amountText, rateText) + " " + CODES.get(targetIndex));
        } catch (IllegalArgumentException e) {
          result.setText(e.getMessage());
        }
      }
    };
    result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    activity.watchFields(convert, amount, rate);
    activity.changed(source, convert);
    activity.changed(target, convert);
    // Runs once so the initial prompt text appears before any edit.
    convert.run();
  }

  /**
   * Throws IllegalArgumentException carrying a user-facing message for malformed text or a rate
   * not above zero. Example: 1500 and 1320 give 1,980,000, and 2.5 and 0.333 give 0.8325. The
   * output uses comma grouping and at most 12 decimals, rounded half up.
   */
  static String convert(String amountText, String rateText) {
    BigDecimal amount = decimal(amountText);
    BigDecimal rate = decimal(rateText);
    if (rate.signum() <= 0) throw new IllegalArgumentException("نرخ تبدیل باید بیشتر از صفر باشد.");
    BigDecimal result = amount.multiply(rate);
    DecimalFormat format = new DecimalFormat("#,##0.############", DecimalFormatSymbols.getInstance(Locale.US));
    format.setRoundingMode(RoundingMode.HALF_UP);
    // A positive product that would print as 0, such as 0.0000001 times 0.000001 = 1E-13, is shown
    // as a bound instead.
    if (result.signum() > 0 && result.setScale(12, RoundingMode.HALF_UP).signum() == 0) {
      return "< 0.000000000001";
    }
    return format.format(result);
  }

  private static BigDecimal decimal(String value) {
    String canonical = Rules.number(value.trim());
    // Accepts up to 18 whole digits with up to 18 fraction digits, or a leading dot such as .5.
    // Signs, exponents and empty text fail, so no value is ever negative.
    if (!canonical.matches("[0-9]{1,18}(\\.[0-9]{0,18})?|\\.[0-9]{1,18}")) {
      throw new IllegalArgumentException("مبلغ و نرخ را با عدد وارد کنید.");
    }
    return new BigDecimal(canonical);
  }
}
