/*
 * Bolds and colours each whole line whose label before the first colon starts with a known prefix
 * and whose value after the colon is not blank.
 */
package com.calsaren.finance;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

final class DocumentEmphasis {
  private DocumentEmphasis() {}

  static CharSequence format(String text) {
    SpannableString result = new SpannableString(text);
    int start = 0;
    // Limit -1 keeps trailing empty lines, so the running offset stays aligned with the text;
    // start adds one for each newline removed by split.
    for (String line : text.split("\n", -1)) {
      int colon = line.indexOf(':');
      int color = colon < 0 ? 0 : colorFor(line.substring(0, colon));
      // A label with an empty value, such as a line ending in a colon, stays plain.
      if (color != 0 && colon + 1 < line.length() && !line.substring(colon + 1).trim().isEmpty()) {
        result.setSpan(new StyleSpan(Typeface.BOLD), start, start + line.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new ForegroundColorSpan(color), start, start + line.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      start += line.length() + 1;
    }
    return result;
  }

  private static int colorFor(String label) {
    if (label.startsWith("پرداخت‌کننده") || label.startsWith("دریافت‌کننده")) return 0xff214f87;
    if (label.startsWith("نرخ ")) return 0xff593384;
    if (label.startsWith("مبلغ") || label.startsWith("معادل")) return 0xff08645a;
    // Zero means no emphasis.
    return 0;
  }
}
