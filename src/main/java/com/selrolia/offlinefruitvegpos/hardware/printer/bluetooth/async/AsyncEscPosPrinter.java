/*
 * Carries one print job for AsyncEscPosPrint: the connection, the resolution, paper width and
 * characters per line kept by EscPosPrinterSize, and an ordered array of formatted texts that
 * AsyncEscPosPrint prints and cuts one by one.
 */
package com.selrolia.offlinefruitvegpos.hardware.printer.bluetooth.async;

import com.dantsu.escposprinter.EscPosPrinterSize;
import com.dantsu.escposprinter.connection.DeviceConnection;

/**
 * One print job for AsyncEscPosPrint: the printer connection and size, and the formatted texts to print in order.
 */
public class AsyncEscPosPrinter extends EscPosPrinterSize {

    private final DeviceConnection printerConnection;
    private String[] textsToPrint = new String[0];

    public AsyncEscPosPrinter(DeviceConnection printerConnection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        super(printerDpi, printerWidthMM, printerNbrCharactersPerLine);
        this.printerConnection = printerConnection;
    }

    public DeviceConnection getPrinterConnection() {
        return printerConnection;
    }

    public AsyncEscPosPrinter setTextsToPrint(String[] textsToPrint) {
        this.textsToPrint = textsToPrint;
        return this;
    }

    /**
     * Builds a new array one longer with the text at the end, so texts keep the order they were
     * added; starting from the empty array, two calls give a two-text job.
     */
    public AsyncEscPosPrinter addTextToPrint(String textToPrint) {
        String[] texts = new String[textsToPrint.length + 1];
        System.arraycopy(textsToPrint, 0, texts, 0, textsToPrint.length);
        texts[textsToPrint.length] = textToPrint;
        textsToPrint = texts;
        return this;
    }

    public String[] getTextsToPrint() {
        return textsToPrint;
    }
}
