/*
 * Stand-in for the phone's PDF renderer (not part of the app): Robolectric has no native
 * PdfDocument, so this shadow gives each page a bitmap canvas to draw on and writes a plain PDF
 * with one blank page of the given size per finished page. It renders none of what was drawn.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfWriter {
    @RealObject private PdfDocument document;
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private PdfDocument.Page current;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed || current != null) throw new IllegalStateException("document closed or page open");
        Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // A null page fails here with IllegalStateException, where Android's finishPage throws
        // IllegalArgumentException.
        if (closed || page == null || page != current) throw new IllegalStateException("not the open page");
        pages.add(page.getInfo());
        // The page is not marked finished, so its canvas can still be drawn on after this call,
        // unlike Android, which finishes the page and drops its canvas.
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream output) throws IOException {
        if (closed || current != null) throw new IllegalStateException("document closed or page open");
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int index = 0; index < pages.size(); index++) kids.append(3 + index).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        for (PdfDocument.PageInfo info : pages) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " " + info.getPageHeight() + "] >>");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int index = 0; index < objects.size(); index++) {
            offsets.add(pdf.length());
            pdf.append(index + 1).append(" 0 obj\n").append(objects.get(index)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        // A null stream fails only here, with NullPointerException, while Android's writeTo throws
        // IllegalArgumentException before writing.
        output.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void close() {
        // Releases the guard the real constructor opened, as Android's close does.
        ReflectionHelpers.<dalvik.system.CloseGuard>getField(document, "mCloseGuard").close();
        closed = true;
        current = null;
    }
}
