/*
 * Sends print jobs to the first connected USB ESC/POS printer. Both public entry points go through
 * withPermission, which moves to the main thread, finds the printer and its UsbManager, logs the
 * device layout, and then either runs the callback at once or registers a one-shot receiver and
 * asks the system for permission. Once ready, the callback builds an AsyncEscPosPrinter sized from
 * ReceiptSize and runs it with AsyncUsbEscPosPrint, whose outcome goes to a listener that logs and
 * toasts failures. Images are shrunk to printer width and sent as a column of horizontal bands.
 */
package com.selrolia.offlinefruitvegpos.hardware.printer.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.selrolia.offlinefruitvegpos.hardware.printer.ReceiptSize;
import com.selrolia.offlinefruitvegpos.hardware.printer.bluetooth.async.AsyncEscPosPrint;
import com.selrolia.offlinefruitvegpos.hardware.printer.bluetooth.async.AsyncEscPosPrinter;
import com.selrolia.offlinefruitvegpos.hardware.printer.usb.async.AsyncUsbEscPosPrint;

/**
 * Prints text or receipt images on the first connected USB ESC/POS printer,
 * asking for USB permission first when needed.
 */
public class UsbPrinterManager {

    private static final String TAG = "UsbPrinterManager";
    /**
     * The PendingIntent and the receiver's IntentFilter both use this action, so the two must stay
     * identical for the grant to be delivered.
     */
    private static final String ACTION_USB_PERMISSION = "com.selrolia.offlinefruitvegpos.USB_PERMISSION";

    private final Context context;

    public UsbPrinterManager(Context context) {
        this.context = context;
    }

    /**
     * Nothing prints until withPermission confirms a printer and permission; otherwise the only
     * result is a toast.
     */
    public void printUsb(String printData) {
        withPermission(new OnUsbPrinterReady() {
            @Override
            public void onReady(UsbConnection connection) {
                new AsyncUsbEscPosPrint(context, printFinishedListener())
                        .execute(getAsyncEscPosPrinter(connection, printData));
            }
        });
    }

    /**
     * The bitmap is read later, on the main thread, inside the callback, so the caller must not
     * recycle it before the job starts.
     */
    public void printReceiptImage(final Bitmap bitmap) {
        withPermission(new OnUsbPrinterReady() {
            @Override
            public void onReady(UsbConnection connection) {
                new AsyncUsbEscPosPrint(context, printFinishedListener())
                        .execute(getSlicedEscPosPrinter(connection, bitmap));
            }
        });
    }

    private void withPermission(final OnUsbPrinterReady callback) {
        // Toasts, receiver registration and starting the task all happen in this method or its
        // callback, so calls from other threads are re-posted to the main looper and rerun there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    withPermission(callback);
                }
            });
            return;
        }

        // With several printers attached, only the first connected one is ever used.
        final UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(context);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbConnection == null || usbManager == null) {
            Log.e(TAG, "no usb printer connected");
            Toast.makeText(context, "No USB printer found", Toast.LENGTH_SHORT).show();
            return;
        }

        UsbDevice device = usbConnection.getDevice();
        // Builds a diagnostic suffix per interface, shaped like " itf0(cls=C eps=[tT,dD])", with
        // one bracket per endpoint giving its type and direction.
        StringBuilder itf = new StringBuilder();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface in = device.getInterface(i);
            itf.append(" itf").append(i).append("(cls=").append(in.getInterfaceClass()).append(" eps=");
            for (int e = 0; e < in.getEndpointCount(); e++) {
                itf.append("[t").append(in.getEndpoint(e).getType())
                   .append(",d").append(in.getEndpoint(e).getDirection()).append("]");
            }
            itf.append(")");
        }
        Log.e(TAG, "usb device vid=" + device.getVendorId() + " pid=" + device.getProductId()
                + " devClass=" + device.getDeviceClass() + " perm=" + usbManager.hasPermission(device) + itf);

        // With permission already held, the callback runs synchronously and no receiver is
        // registered.
        if (usbManager.hasPermission(device)) {
            callback.onReady(usbConnection);
            return;
        }

        // The receiver removes itself on the first matching broadcast; the catch covers the case
        // where it is already gone. Its context parameter shadows the field, so the toast names
        // UsbPrinterManager.this.context explicitly.
        final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    return;
                }
                try {
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException ignored) {
                }
                // The extra defaults to false, so a broadcast without it counts as a denial.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    callback.onReady(usbConnection);
                } else {
                    Log.e(TAG, "usb permission denied");
                    Toast.makeText(UsbPrinterManager.this.context, "USB printer permission denied", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Registered as not exported, and the PendingIntent below is limited to this package, so
        // the permission result arrives only through the app's own broadcast.
        ContextCompat.registerReceiver(context, usbReceiver, new IntentFilter(ACTION_USB_PERMISSION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // FLAG_MUTABLE exists from API 31 and lets the system add the grant extra; older versions
        // get no flags.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // Request code 0 and an identical intent mean every request produces an equal
        // PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);
        usbManager.requestPermission(device, pi);
    }

    /**
     * Each job gets a fresh listener; errors are logged and toasted with the numeric code, while
     * success is only logged.
     */
    private AsyncEscPosPrint.OnPrintFinished printFinishedListener() {
        return new AsyncEscPosPrint.OnPrintFinished() {
            @Override
            public void onError(AsyncEscPosPrinter printer, int codeError) {
                Log.e(TAG, "usb print failed: " + codeError);
                Toast.makeText(UsbPrinterManager.this.context, "USB print failed (" + codeError + ")", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(AsyncEscPosPrinter printer) {
                Log.i(TAG, "usb print finished");
            }
        };
    }

    /**
     * 203 is passed as the printer's dpi; paper width in millimetres and characters per line come
     * from ReceiptSize for the current context.
     */
    private AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection, String printData) {
        ReceiptSize receipt = ReceiptSize.from(context);
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203,
                receipt.getWidthMM(), receipt.getCharsPerLine());
        Log.e(TAG, "usb TEXT print: widthMM=" + receipt.getWidthMM()
                + " cols=" + receipt.getCharsPerLine() + " printerWidthPx=" + printer.getPrinterWidthPx()
                + " charPx=" + printer.getPrinterCharSizeWidthPx() + " chars=" + printData.length());
        // addTextToPrint returns the printer, which becomes the argument to execute.
        return printer.addTextToPrint(printData);
    }

    private AsyncEscPosPrinter getSlicedEscPosPrinter(DeviceConnection printerConnection, Bitmap originalBitmap) {
        ReceiptSize receipt = ReceiptSize.from(context);
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203,
                receipt.getWidthMM(), receipt.getCharsPerLine());

        // Scaling comes first so the band height and hex conversion both use the final width.
        Bitmap bitmap = rescale(printer, originalBitmap);

        // Band height depends only on the scaled width, through ReceiptSize.bandHeightPx.
        int maxSliceHeight = ReceiptSize.bandHeightPx(bitmap.getWidth());
        int height = bitmap.getHeight();
        StringBuilder imageHex = new StringBuilder();

        Log.e(TAG, "usb GRAPHICS print: bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight()
                + " bytesPerLine=" + (bitmap.getWidth() / 8)
                + " bandRows=" + maxSliceHeight + " printerWidthPx=" + printer.getPrinterWidthPx());

        // Steps down the image one band at a time. For example, a height of 1000 with 256-row
        // bands gives slices at rows 0, 256, 512 and 768, with the last one only 232 rows tall.
        for (int i = 0; i < height; i += maxSliceHeight) {
            int sliceH = Math.min(maxSliceHeight, height - i);
            // Android's createBitmap can return the source itself when the region covers the whole
            // bitmap, so the check below keeps the source from being recycled.
            Bitmap sliced = Bitmap.createBitmap(bitmap, 0, i, bitmap.getWidth(), sliceH);
            // Each band becomes its own left-aligned img line, and the bands print one after
            // another down the paper.
            imageHex.append("[L]<img>");
            imageHex.append(PrinterTextParserImg.bitmapToHexadecimalString(printer, sliced, false));
            imageHex.append("</img>\n");
            if (sliced != bitmap) {
                sliced.recycle();
            }
        }

        return printer.addTextToPrint(imageHex.toString());
    }

    /**
     * Only shrinks, never enlarges, and keeps the aspect ratio, rounding the height up. For
     * example, 1000x1500 onto a 576 px printer gives a factor of 1.5 and a result of 576x864.
     * Filtering is off, so pixels are sampled rather than blended.
     */
    private Bitmap rescale(AsyncEscPosPrinter printer, Bitmap bitmap) {
        int printerWidthPx = printer.getPrinterWidthPx();
        if (bitmap.getWidth() > printerWidthPx) {
            double heightPx = bitmap.getHeight();
            double widthPx = bitmap.getWidth();
            double factor = heightPx / widthPx;
            double scaledHeight = printerWidthPx * factor;
            return Bitmap.createScaledBitmap(bitmap, printerWidthPx, (int) Math.ceil(scaledHeight), false);
        }
        return bitmap;
    }

    /**
     * Called on the main thread once a USB printer connection is present and permission is held.
     */
    private interface OnUsbPrinterReady {
        void onReady(UsbConnection connection);
    }
}
