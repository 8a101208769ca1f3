/*
 * Stands in for the platform PdfDocument in Robolectric tests. Each startPage hands out a Page
 * whose canvas draws on a white bitmap at twice the page size. finishPage stores that bitmap, and
 * writeTo turns the stored bitmaps into a minimal PDF with one full-page image per page. Calls
 * must go startPage then finishPage, repeated, then writeTo before close; any other order throws.
 */
package com.selrolia.offlinefruitvegpos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Host support: android.graphics.pdf.PdfDocument is native (Skia) and under Robolectric every page
 * fails with "document is closed!". This shadow lets each page draw on a Bitmap canvas (real
 * pixels in GraphicsMode NATIVE) and writes the pages as a plain PDF (one image per page).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Pixels per PDF point; the canvas is scaled by the same factor, so drawing code works in page
     * units while the image keeps finer detail.
     */
    private static final int SCALE = 2;
    /**
     * infos gets an entry when a page starts, but pages only when it finishes, so infos is one
     * longer while a page is open.
     */
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;
    private boolean closed;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Previous page not finished!");
        current = Bitmap.createBitmap(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(current);
        canvas.scale(SCALE, SCALE);
        try {
            // Page's constructor is not public, so it is reached by reflection.
            Constructor<PdfDocument.Page> c = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            c.setAccessible(true);
            infos.add(info);
            return c.newInstance(canvas, info);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (current == null) throw new IllegalStateException("current page not started");
        pages.add(current);
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        // Lists only finished pages: the open page's info is cut off by the size of pages.
        return new ArrayList<>(infos.subList(0, pages.size()));
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        List<byte[]> objs = new ArrayList<>();
        int n = pages.size();
        // 1 catalog, 2 pages, then per page: page, content, image
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(3 + i * 3).append(" 0 R ");
        objs.add("<< /Type /Catalog /Pages 2 0 R >>".getBytes(StandardCharsets.ISO_8859_1));
        objs.add(("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>").getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < n; i++) {
            Bitmap b = pages.get(i);
            int w = infos.get(i).getPageWidth(), h = infos.get(i).getPageHeight();
            int pw = b.getWidth(), ph = b.getHeight();
            int[] px = new int[pw * ph];
            b.getPixels(px, 0, pw, 0, 0, pw, ph);
            byte[] rgb = new byte[pw * ph * 3];
            for (int k = 0; k < px.length; k++) {
                // Each ARGB pixel keeps its red, green and blue bytes and drops alpha, giving the
                // packed order DeviceRGB at 8 bits per component reads.
                rgb[k * 3] = (byte) (px[k] >> 16); rgb[k * 3 + 1] = (byte) (px[k] >> 8); rgb[k * 3 + 2] = (byte) px[k];
            }
            byte[] img = deflate(rgb);
            // The cm operator scales the unit image square to w by h points, so the doubled bitmap
            // fills the page exactly.
            String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
            // Page i uses objects 3+3i, 4+3i and 5+3i. For example, the second page (i=1) is 6,
            // its content 7 and its image 8, matching the kids list.
            objs.add(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (5 + i * 3) + " 0 R >> >> /Contents " + (4 + i * 3) + " 0 R >>").getBytes(StandardCharsets.ISO_8859_1));
            // Length is the character count, which equals the byte count because ISO-8859-1 writes
            // one byte per character.
            objs.add(stream("<< /Length " + content.length() + " >>", content.getBytes(StandardCharsets.ISO_8859_1)));
            objs.add(stream("<< /Type /XObject /Subtype /Image /Width " + pw + " /Height " + ph
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + img.length + " >>", img));
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        long[] offsets = new long[objs.size()];
        for (int i = 0; i < objs.size(); i++) {
            // The byte offset of each object is recorded for the cross-reference table.
            offsets[i] = pdf.size();
            pdf.write(((i + 1) + " 0 obj\n").getBytes(StandardCharsets.ISO_8859_1));
            pdf.write(objs.get(i));
            pdf.write("\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        long xref = pdf.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        // Each entry is exactly 20 bytes, as the PDF cross-reference format requires. The free
        // entry for object 0 comes first, hence Size is the object count plus one.
        for (long off : offsets) sb.append(String.format("%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        pdf.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(pdf.toByteArray());
        out.flush();
    }

    private static byte[] stream(String dict, byte[] data) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write((dict + "\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
        o.write(data);
        o.write("\nendstream".getBytes(StandardCharsets.ISO_8859_1));
        return o.toByteArray();
    }

    private static byte[] deflate(byte[] raw) {
        // Deflater writes the zlib format by default, which is what FlateDecode reads.
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) o.write(buf, 0, d.deflate(buf));
        d.end();
        return o.toByteArray();
    }
}
