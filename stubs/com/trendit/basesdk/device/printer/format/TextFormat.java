// Stand-in for com.trendit.basesdk.device.printer.format.TextFormat of the TRENDIT POS terminal SDK.
// Style of printed text: alignment, font size and bold.
package com.trendit.basesdk.device.printer.format;

public class TextFormat {
    private PrintAlign align = PrintAlign.FORMAT_ALIGN_LEFT;
    private int fontSize = 24;
    private boolean bold;

    public void setAlign(PrintAlign align) {
        this.align = align;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }
}
