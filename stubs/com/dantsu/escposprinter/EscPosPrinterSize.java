// Stand-in for com.dantsu.escposprinter.EscPosPrinterSize of DantSu's ESCPOS-ThermalPrinter-Android library.
// A printer's resolution, paper width and characters per line, and the dot widths that follow.
package com.dantsu.escposprinter;

public class EscPosPrinterSize {

    protected final int printerDpi;
    protected final float printerWidthMM;
    protected final int printerNbrCharactersPerLine;
    protected final int printerWidthPx;
    protected final int printerCharSizeWidthPx;

    public EscPosPrinterSize(int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        this.printerDpi = printerDpi;
        this.printerWidthMM = printerWidthMM;
        this.printerNbrCharactersPerLine = printerNbrCharactersPerLine;
        // printable width in dots, to the nearest whole byte (8 dots): 48 mm at 203 dpi gives 384
        this.printerWidthPx = Math.round(printerWidthMM * printerDpi / 25.4f / 8f) * 8;
        this.printerCharSizeWidthPx = printerNbrCharactersPerLine > 0 ? printerWidthPx / printerNbrCharactersPerLine : 0;
    }

    public int getPrinterDpi() {
        return printerDpi;
    }

    public float getPrinterWidthMM() {
        return printerWidthMM;
    }

    public int getPrinterNbrCharactersPerLine() {
        return printerNbrCharactersPerLine;
    }

    public int getPrinterWidthPx() {
        return printerWidthPx;
    }

    public int getPrinterCharSizeWidthPx() {
        return printerCharSizeWidthPx;
    }
}
