/*
 * Renders a JSON list of styled text items into a multi-page, right-to-left A4 PDF and writes it
 * to a stream. write drives the flow: newPage opens the first page, and add lays out each item
 * with StaticLayout. add draws the item in runs of lines and breaks to a new page when lines would
 * pass BOTTOM. finishPage stamps a page-number footer and closes the page. All of these steps
 * share the current page and the vertical cursor top.
 */
package com.calsaren.finance;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class EmployerLedgerPdf {
  /**
   * Page size in PDF points, matching A4.
   */
  private static final int WIDTH = 595;
  private static final int HEIGHT = 842;
  private static final int MARGIN = 38;
  /**
   * Text may not extend below this line, because the space beneath it holds the footer.
   */
  private static final int BOTTOM = HEIGHT - 52;
  private final PdfDocument pdf;
  private PdfDocument.Page page;
  private int pageNumber;
  private int top;

  private EmployerLedgerPdf(PdfDocument pdf) {
    this.pdf = pdf;
  }

  static void write(JSONArray items, OutputStream output) throws IOException {
    PdfDocument document = new PdfDocument();
    try {
      EmployerLedgerPdf writer = new EmployerLedgerPdf(document);
      writer.newPage();
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.optJSONObject(index);
        writer.add(item.optString("text"), item.optString("style"));
      }
      // Closes the last page so that its footer is drawn before output.
      writer.finishPage();
      document.writeTo(output);
    } finally {
      // The document is closed even when writing fails.
      document.close();
    }
  }

  private void newPage() {
    // Only one page may be open at a time, so the current one is finished first.
    finishPage();
    page = pdf.startPage(new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, ++pageNumber).create());
    top = MARGIN;
  }

  private void finishPage() {
    if (page == null) return;
    TextPaint footer = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    footer.setTextSize(10f);
    footer.setColor(0xff444444);
    page.getCanvas().drawText("PFK   |   " + pageNumber, MARGIN, HEIGHT - 24f, footer);
    pdf.finishPage(page);
    page = null;
  }

  private void add(String text, String style) {
    // Unknown or empty styles render as plain 11pt body text.
    boolean heading = "title".equals(style) || "heading".equals(style) || "subheading".equals(style);
    boolean bold = heading || "transaction".equals(style);
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(heading ? Color.rgb(8, 75, 65) : Color.rgb(25, 45, 60));
    paint.setTextSize("title".equals(style) ? 21f : heading ? 15f : 11f);
    paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(),
                    paint, WIDTH - MARGIN * 2)
            .setTextDirection(TextDirectionHeuristics.RTL)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(2f, 1f)
            .setIncludePad(false)
            .build();
    int gap = heading ? 10 : bold ? 6 : 2;
    // Moves a heading to a new page unless it fits with about 28 more points below it, which keeps
    // the heading with the text that follows.
    if (heading && top + gap + layout.getHeight() + 28 > BOTTOM) newPage();
    top += gap;
    for (int line = 0; line < layout.getLineCount(); ) {
      int topLine = layout.getLineTop(line);
      int lastLine = line;
      // Collects the longest run of lines, starting at line, whose bottoms still fit above BOTTOM.
      while (lastLine < layout.getLineCount()
              && top + layout.getLineTop(lastLine + 1) - topLine <= BOTTOM) {
        lastLine++;
      }
      // Nothing fits on this page, so a new page is started and the same line is retried.
      if (lastLine == line) {
        newPage();
        continue;
      }
      int height = layout.getLineTop(lastLine) - topLine;
      Canvas canvas = page.getCanvas();
      canvas.save();
      // Clipping and translating draw only the chosen lines, shifted to the cursor.
      canvas.clipRect(MARGIN, top, WIDTH - MARGIN, top + height);
      canvas.translate(MARGIN, top - topLine);
      layout.draw(canvas);
      canvas.restore();
      top += height;
      line = lastLine;
    }
  }
}
