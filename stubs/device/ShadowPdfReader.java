/*
 * Stand-in for the phone's PDF renderer on the reading side (not part of the app): Robolectric has
 * no native PdfRenderer, so this shadow reads the file from the descriptor it is given and takes its
 * pages, in the order their objects stand in the file, and each page's size in points from the
 * page's MediaBox (or the nearest parent's). render leaves the bitmap as the app prepared it; it
 * draws nothing. Closing the renderer closes the descriptor, as Android's does.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfReader {
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final String NUMBER = "\\s*(-?[0-9.]+)";
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]");
    private static final Pattern PARENT = Pattern.compile("/Parent\\s+(\\d+)\\s+\\d+\\s+R");

    @RealObject private PdfRenderer renderer;
    private final List<int[]> sizes = new ArrayList<>();
    private ParcelFileDescriptor input;
    private PdfRenderer.Page open;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        Map<String, String> objects = new HashMap<>();
        List<String> pages = new ArrayList<>();
        for (Matcher object = OBJECT.matcher(text); object.find(); ) {
            objects.put(object.group(1), object.group(2));
            if (PAGE.matcher(object.group(2)).find()) pages.add(object.group(2));
        }
        for (String page : pages) sizes.add(size(page, objects));
        if (sizes.isEmpty()) throw new IOException("file not in PDF format or corrupted");
        this.input = input;
    }

    /** Width and height in points from the MediaBox of the page or of the nearest parent. */
    private static int[] size(String object, Map<String, String> objects) throws IOException {
        for (int depth = 0; object != null && depth < 32; depth++) {
            Matcher box = MEDIA_BOX.matcher(object);
            if (box.find()) {
                double[] corners = new double[4];
                for (int index = 0; index < 4; index++) corners[index] = Double.parseDouble(box.group(index + 1));
                return new int[]{(int) Math.abs(corners[2] - corners[0]), (int) Math.abs(corners[3] - corners[1])};
            }
            Matcher parent = PARENT.matcher(object);
            object = parent.find() ? objects.get(parent.group(1)) : null;
        }
        throw new IOException("page without a MediaBox");
    }

    @Implementation
    protected int getPageCount() {
        if (input == null) throw new IllegalStateException("Already closed");
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (getPageCount() <= index || index < 0) throw new IllegalArgumentException("Invalid page index");
        if (open != null) throw new IllegalStateException("Current page not closed");
        open = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer),
                ClassParameter.from(int.class, index));
        return open;
    }

    @Implementation
    protected void close() throws IOException {
        if (input != null) input.close();
        input = null;
    }

    /** One page of the file: its size in points; it renders nothing. */
    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private ShadowPdfReader document;
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = Shadow.extract(renderer);
            this.size = document.sizes.get(index);
        }

        @Implementation
        protected int getWidth() { return size[0]; }

        @Implementation
        protected int getHeight() { return size[1]; }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            if (document == null) throw new IllegalStateException("Already closed");
            if (destination.getConfig() != Bitmap.Config.ARGB_8888) throw new IllegalArgumentException("Unsupported pixel format");
        }

        @Implementation
        protected void close() {
            if (document != null) document.open = null;
            document = null;
        }
    }
}
