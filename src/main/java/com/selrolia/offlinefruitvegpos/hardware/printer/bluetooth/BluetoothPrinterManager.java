/*
 * Sends receipts to the first paired Bluetooth ESC/POS printer, either as formatted text or as a
 * bitmap cut into bands that are each encoded as an image tag. Both entry points go through
 * withPrinter, which moves onto the main thread and looks up the paired printer. They then build
 * an AsyncEscPosPrinter sized from ReceiptSize and hand it to AsyncEscPosPrint, which prints in
 * the background. Failures reach the user as a toast through the shared finish listener, while
 * success is only logged.
 */
package com.selrolia.offlinefruitvegpos.hardware.printer.bluetooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.selrolia.offlinefruitvegpos.hardware.printer.ReceiptSize;
import com.selrolia.offlinefruitvegpos.hardware.printer.bluetooth.async.AsyncEscPosPrint;
import com.selrolia.offlinefruitvegpos.hardware.printer.bluetooth.async.AsyncEscPosPrinter;

/**
 * Prints text or receipt images on the first paired Bluetooth ESC/POS printer, like UsbPrinterManager does on USB.
 */
public class BluetoothPrinterManager {

    private static final String TAG = "BluetoothPrinterManager";

    private final Context context;

    public BluetoothPrinterManager(Context context) {
        this.context = context;
    }

    /**
     * The whole string becomes a single job text, so the library's formatted-text parser prints it
     * and cuts once at its end.
     */
    public void printBluetooth(final String printData) {
        withPrinter(new OnBtPrinterReady() {
            @Override
            public void onReady(BluetoothConnection connection) {
                // Paper width and characters per line are read for each print, so a changed
                // receipt setting applies to the next job.
                ReceiptSize receipt = ReceiptSize.from(context);
                AsyncEscPosPrinter printer = new AsyncEscPosPrinter(connection, ReceiptSize.DPI,
                        receipt.getWidthMM(), receipt.getCharsPerLine());
                new AsyncEscPosPrint(context, printFinishedListener()).execute(printer.addTextToPrint(printData));
            }
        });
    }

    /** Prints the bitmap in bands of ReceiptSize.bandHeightPx rows, shrunk to the printer width when wider. */
    public void printReceiptImage(final Bitmap original) {
        withPrinter(new OnBtPrinterReady() {
            @Override
            public void onReady(BluetoothConnection connection) {
                ReceiptSize receipt = ReceiptSize.from(context);
                AsyncEscPosPrinter printer = new AsyncEscPosPrinter(connection, ReceiptSize.DPI,
                        receipt.getWidthMM(), receipt.getCharsPerLine());
                Bitmap bitmap = original;
                // Only wider images are scaled, keeping the aspect ratio and rounding the height
                // up. For example, a 576 x 900 bitmap on a 384 px wide printer becomes 384 x
                // ceil(384 * 900 / 576) = 384 x 600. Narrower images keep their own width.
                if (bitmap.getWidth() > printer.getPrinterWidthPx()) {
                    int h = (int) Math.ceil(printer.getPrinterWidthPx() * (double) bitmap.getHeight() / bitmap.getWidth());
                    bitmap = Bitmap.createScaledBitmap(bitmap, printer.getPrinterWidthPx(), h, false);
                }
                int band = ReceiptSize.bandHeightPx(bitmap.getWidth());
                StringBuilder imageHex = new StringBuilder();
                // Each slice is band rows tall except the last, which takes what is left; with 600
                // rows and a band of 256 the slices are 256, 256 and 88 rows.
                for (int y = 0; y < bitmap.getHeight(); y += band) {
                    Bitmap slice = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), Math.min(band, bitmap.getHeight() - y));
                    // Every band becomes its own left-aligned image line, and all are joined into
                    // one text so the job still ends with a single cut.
                    imageHex.append("[L]<img>")
                            .append(PrinterTextParserImg.bitmapToHexadecimalString(printer, slice, false))
                            .append("</img>\n");
                }
                new AsyncEscPosPrint(context, printFinishedListener()).execute(printer.addTextToPrint(imageHex.toString()));
            }
        });
    }

    /** Runs the callback on the main thread when a paired printer is found; otherwise shows a toast. */
    private void withPrinter(final OnBtPrinterReady callback) {
        // Callers on another thread are re-posted to the main looper, so the printer lookup, the
        // toast and the callback all run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    withPrinter(callback);
                }
            });
            return;
        }
        BluetoothConnection connection = BluetoothPrintersConnections.selectFirstPaired();
        // Without a paired printer nothing is printed and the user only sees the toast; the
        // callback is not called.
        if (connection == null) {
            Log.e(TAG, "no paired bluetooth printer");
            Toast.makeText(context, "No Bluetooth printer found", Toast.LENGTH_SHORT).show();
            return;
        }
        callback.onReady(connection);
    }

    private AsyncEscPosPrint.OnPrintFinished printFinishedListener() {
        return new AsyncEscPosPrint.OnPrintFinished() {
            @Override
            public void onError(AsyncEscPosPrinter printer, int codeError) {
                // codeError is one of AsyncEscPosPrint's FINISH_ codes other than FINISH_SUCCESS.
                Log.e(TAG, "bluetooth print failed: " + codeError);
                Toast.makeText(context, "Bluetooth print failed (" + codeError + ")", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(AsyncEscPosPrinter printer) {
                Log.i(TAG, "bluetooth print finished");
            }
        };
    }

    private interface OnBtPrinterReady {
        void onReady(BluetoothConnection connection);
    }
}
