/*
 * Builds the multi-line amount preview for a document: the amount in its own currency with words,
 * then its US dollar equivalent once a rate is known. Spelled-out numbers come from
 * MoneyWords.spell.
 */
package com.calsaren.finance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

final class DocumentAmounts {
  private DocumentAmounts() {}

  static String preview(String amount, String currency, String manualRate) {
    // amount must be plain decimal text, because BigDecimal rejects anything else with
    // NumberFormatException.
    BigDecimal documentAmount = new BigDecimal(amount);
    // USD always shows at least two decimals, while other currencies show only the decimals
    // present.
    String sourcePattern = "USD".equals(currency) ? "#,##0.00####" : "#,##0.######";
    StringBuilder text = new StringBuilder();
    text.append("مبلغ سند: ").append(number(documentAmount, sourcePattern))
            .append(" ").append(currency).append("\n")
            .append("به حروف: ").append(MoneyWords.spell(amount)).append(" ").append(unit(currency));
    if (!"USD".equals(currency) && manualRate.isEmpty()) {
      text.append("\n\nمعادل دلاری: پس از وارد کردن نرخ ارز سند قابل محاسبه است.");
    } else {
      String rate = "USD".equals(currency) ? "1" : manualRate;
      // Rounds to cents: 1,500,000 IQD at 1310 gives 1145.038…, shown as 1,145.04 USD.
      BigDecimal usd = documentAmount.divide(new BigDecimal(rate), 2, RoundingMode.HALF_UP);
      // A positive amount that rounds to 0.00 gets a below-one-cent note instead of a zero.
      if (usd.signum() == 0 && documentAmount.signum() > 0) {
        text.append("\n\nمعادل دلاری: کمتر از 0.01 USD")
                .append("\nبه حروف: کمتر از یک صدم دلار آمریکا");
      } else {
        text.append("\n\nمعادل دلاری: ").append(number(usd, "#,##0.00")).append(" USD")
                .append("\nبه حروف: ").append(MoneyWords.spell(usd.toPlainString())).append(" دلار آمریکا");
      }
    }
    return text.toString();
  }

  private static String number(BigDecimal value, String pattern) {
    return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
  }

  private static String unit(String currency) {
    switch (currency) {
      case "USD":
        return "دلار آمریکا";
      case "IQD":
        return "دینار عراق";
      case "TOMAN":
        return "تومان";
      case "IRR":
        return "ریال";
      default:
        // Unknown codes are shown as given.
        return currency;
    }
  }
}
