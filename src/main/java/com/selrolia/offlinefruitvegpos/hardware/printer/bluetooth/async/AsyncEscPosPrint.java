/*
 * Runs one print job off the main thread. doInBackground opens an EscPosPrinter on the job's
 * connection, prints each of its texts with a cut after each, and disconnects. It returns a
 * PrinterStatus, which onPostExecute hands to the listener on the main thread. Outcomes are
 * reported as FINISH_ codes and steps as PROGRESS_ codes through publishProgress, and only the
 * first AsyncEscPosPrinter passed to execute is used.
 */
package com.selrolia.offlinefruitvegpos.hardware.printer.bluetooth.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.lang.ref.WeakReference;

/**
 * Prints an AsyncEscPosPrinter's texts in the background (each one followed by a cut) and tells the listener the
 * outcome on the main thread. Subclasses pick or open the connection first (see AsyncUsbEscPosPrint).
 */
public class AsyncEscPosPrint extends AsyncTask<AsyncEscPosPrinter, Integer, AsyncEscPosPrint.PrinterStatus> {

    /**
     * Outcome codes carried by PrinterStatus; anything other than FINISH_SUCCESS reaches
     * OnPrintFinished.onError as its code.
     */
    public static final int FINISH_SUCCESS = 1;
    public static final int FINISH_NO_PRINTER = 2;
    public static final int FINISH_PRINTER_DISCONNECTED = 3;

    /**
     * Passed to publishProgress in the order connecting, printing, printed as doInBackground moves
     * through the job.
     */
    public static final int PROGRESS_CONNECTING = 1;
    public static final int PROGRESS_PRINTING = 3;
    public static final int PROGRESS_PRINTED = 4;

    /**
     * Held weakly so that a queued or running task does not keep its Context alive.
     */
    protected WeakReference<Context> weakContext;
    protected OnPrintFinished onPrintFinished;

    public AsyncEscPosPrint(Context context) {
        this(context, null);
    }

    /**
     * A null listener is allowed; onPostExecute then drops the result.
     */
    public AsyncEscPosPrint(Context context, OnPrintFinished onPrintFinished) {
        this.weakContext = new WeakReference<>(context);
        this.onPrintFinished = onPrintFinished;
    }

    @Override
    protected PrinterStatus doInBackground(AsyncEscPosPrinter... printersData) {
        // Calling execute() with no job gives FINISH_NO_PRINTER, with no printer attached to the
        // status.
        if (printersData.length == 0) {
            return new PrinterStatus(null, FINISH_NO_PRINTER);
        }
        AsyncEscPosPrinter printerData = printersData[0];
        DeviceConnection deviceConnection = printerData.getPrinterConnection();
        if (deviceConnection == null) {
            return new PrinterStatus(printerData, FINISH_NO_PRINTER);
        }
        try {
            publishProgress(PROGRESS_CONNECTING);
            EscPosPrinter printer = new EscPosPrinter(deviceConnection, printerData.getPrinterDpi(),
                    printerData.getPrinterWidthMM(), printerData.getPrinterNbrCharactersPerLine());
            publishProgress(PROGRESS_PRINTING);
            for (String text : printerData.getTextsToPrint()) {
                // Each text is parsed and printed in turn and followed by its own cut, so a job
                // with two texts gives two separate slips.
                printer.printFormattedTextAndCut(text);
            }
            printer.disconnectPrinter();
            publishProgress(PROGRESS_PRINTED);
        } catch (EscPosConnectionException e) {
            Log.e("AsyncEscPosPrint", "printer disconnected: " + e.getMessage());
            deviceConnection.disconnect();
            return new PrinterStatus(printerData, FINISH_PRINTER_DISCONNECTED);
        }
        return new PrinterStatus(printerData, FINISH_SUCCESS);
    }

    @Override
    protected void onPostExecute(PrinterStatus result) {
        if (onPrintFinished == null) {
            return;
        }
        if (result.getPrinterStatus() == FINISH_SUCCESS) {
            onPrintFinished.onSuccess(result.getAsyncEscPosPrinter());
        } else {
            onPrintFinished.onError(result.getAsyncEscPosPrinter(), result.getPrinterStatus());
        }
    }

    public static class PrinterStatus {
        private final AsyncEscPosPrinter asyncEscPosPrinter;
        private final int printerStatus;

        public PrinterStatus(AsyncEscPosPrinter asyncEscPosPrinter, int printerStatus) {
            this.asyncEscPosPrinter = asyncEscPosPrinter;
            this.printerStatus = printerStatus;
        }

        public AsyncEscPosPrinter getAsyncEscPosPrinter() {
            return asyncEscPosPrinter;
        }

        public int getPrinterStatus() {
            return printerStatus;
        }
    }

    public static abstract class OnPrintFinished {
        public abstract void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException);

        public abstract void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter);
    }
}
