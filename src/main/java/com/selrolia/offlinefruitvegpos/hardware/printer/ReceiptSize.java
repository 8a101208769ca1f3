/*
 * Works out the receipt's width in millimetres, its characters per line and its width in printer
 * dots from the default shared preferences. It also sizes raster bands for a given dot width.
 * from() uses a raw chars-per-line value first and reads the paper-size code only when that value
 * is zero or less.
 */
package com.selrolia.offlinefruitvegpos.hardware.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrolia.offlinefruitvegpos.ui.Apputil;

/**
 * Thermal paper width → every print dimension.
 *
 * Settings store either raw chars-per-line OR a paper-size code (0/1/2).
 */
public final class ReceiptSize {

    // Paper sizes expressed as characters-per-line
    private static final int COLS_2INCH        = 32;
    private static final int COLS_3INCH        = 48;
    private static final int COLS_3INCH_WIDE   = 53;

    private static final int DOTS_PER_CHAR      = 12;
    /**
     * Print resolution in dots per inch, used to turn a dot width back into millimetres at 25.4 mm
     * per inch.
     */
    public static final int DPI         = 203;

    private static final float WIDTH_MM_2INCH      = 48.0f;
    private static final float WIDTH_MM_3INCH      = 72.0f;
    private static final float WIDTH_MM_3INCH_WIDE = 80.0f;

    private static final int WIDTH_PX_2INCH        = 384;
    private static final int WIDTH_PX_3INCH        = 576;
    private static final int WIDTH_PX_3INCH_WIDE   = 640;

    // Raster band: ~8 KB buffer limit, max 128 rows at once
    private static final int BAND_BUDGET_BYTES = 8192;
    private static final int BAND_MAX_ROWS     = 128;

    private final float widthMM;
    private final int charsPerLine;
    private final int widthPx;

    private ReceiptSize(float widthMM, int charsPerLine, int widthPx) {
        this.widthMM      = widthMM;
        this.charsPerLine = charsPerLine;
        this.widthPx      = widthPx;
    }

    public static ReceiptSize from(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Raw override takes priority
        int rawCpl = prefs.getInt(Apputil.PREF_CHARS_PER_LINE, 0);
        if (rawCpl > 0) {
            // Rounds the width down to whole bytes of 8 dots. Example: 42 chars gives 504 dots,
            // unchanged; 33 chars gives 396, which becomes 392.
            int widthPx = ((rawCpl * DOTS_PER_CHAR) / 8) * 8;
            // Example: 504 dots * 25.4 / 203 ≈ 63.06 mm.
            float widthMM = widthPx * 25.4f / DPI;
            return new ReceiptSize(widthMM, rawCpl, widthPx);
        }

        // Paper-size code
        int code = prefs.getInt(Apputil.PREF_PAPER_SIZE, 0);
        // Code 2 selects the wide 3-inch size and 0 the 2-inch size. Code 1 and any unknown code
        // fall through to the standard 3-inch size.
        switch (code) {
            case 2:
                return new ReceiptSize(WIDTH_MM_3INCH_WIDE, COLS_3INCH_WIDE, WIDTH_PX_3INCH_WIDE);
            case 0:
                return new ReceiptSize(WIDTH_MM_2INCH, COLS_2INCH, WIDTH_PX_2INCH);
            case 1:
            default:
                return new ReceiptSize(WIDTH_MM_3INCH, COLS_3INCH, WIDTH_PX_3INCH);
        }
    }

    public float getWidthMM()    { return widthMM; }
    public int   getCharsPerLine() { return charsPerLine; }
    public int   getWidthPx()    { return widthPx; }

    /** Rows per raster band: fits within the BAND_BUDGET_BYTES (8 KB) limit. */
    public static int bandHeightPx(int widthDots) {
        // Bytes per raster row, rounding partial bytes up: 576 dots gives 72 bytes.
        int rowBytes = (int) Math.ceil(widthDots / 8.0f);
        // A width of zero or less would make the division below meaningless, so it gets the
        // maximum band height.
        if (rowBytes <= 0) return BAND_MAX_ROWS;
        // Keeps as many rows as fit in the byte budget, capped at the row limit and never below
        // one. For example, 576 dots gives 8192/72 = 113 rows, and 384 dots gives 170, capped to
        // 128.
        return Math.max(1, Math.min(BAND_MAX_ROWS, BAND_BUDGET_BYTES / rowBytes));
    }
}
