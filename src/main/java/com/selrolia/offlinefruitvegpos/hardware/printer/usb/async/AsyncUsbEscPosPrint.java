/*
 * Gets the connection ready for a USB print job and then hands the remaining work to the base
 * AsyncEscPosPrint task. A printer with no connection is rebuilt around the first connected USB
 * printer, keeping its dpi, width, columns and queued texts. An existing connection is opened
 * here, so a connect failure can return its own status before the base class runs.
 */
package com.selrolia.offlinefruitvegpos.hardware.printer.usb.async;

import android.content.Context;
import android.util.Log;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.selrolia.offlinefruitvegpos.hardware.printer.bluetooth.async.AsyncEscPosPrint;
import com.selrolia.offlinefruitvegpos.hardware.printer.bluetooth.async.AsyncEscPosPrinter;

/**
 * Async print task that falls back to the first connected USB printer when
 * the given printer has no connection, and connects it otherwise.
 */
public class AsyncUsbEscPosPrint extends AsyncEscPosPrint {

    public AsyncUsbEscPosPrint(Context context) {
        super(context);
    }

    public AsyncUsbEscPosPrint(Context context, OnPrintFinished listener) {
        super(context, listener);
    }

    @Override
    protected PrinterStatus doInBackground(AsyncEscPosPrinter... printersData) {
        // With no printer supplied, the task returns status 2 with no printer.
        if (printersData.length == 0) {
            return new PrinterStatus(null, 2);
        }

        AsyncEscPosPrinter printer = printersData[0];
        DeviceConnection printerConnection = printer.getPrinterConnection();
        // Progress 1 is published before any connection attempt.
        publishProgress(1);

        if (printerConnection == null) {
            // The context is held weakly; if it has been collected, no USB lookup is possible and
            // the task returns status 2.
            Context ctx = weakContext.get();
            if (ctx != null) {
                // The replacement goes into the array slot itself, so the base class prints with
                // the new printer rather than the original.
                printersData[0] = new AsyncEscPosPrinter(
                        UsbPrintersConnections.selectFirstConnected(ctx),
                        printer.getPrinterDpi(),
                        printer.getPrinterWidthMM(),
                        printer.getPrinterNbrCharactersPerLine()
                );
                printersData[0].setTextsToPrint(printer.getTextsToPrint());
            } else {
                return new PrinterStatus(null, 2);
            }
        } else {
            try {
                // On failure the original printer comes back with status 3, so the listener still
                // receives it.
                printerConnection.connect();
            } catch (EscPosConnectionException e) {
                e.printStackTrace();
                Log.e("UsbPrinterManager", "usb connect failed: " + e.getMessage());
                return new PrinterStatus(printer, 3);
            }
        }

        return super.doInBackground(printersData);
    }
}
