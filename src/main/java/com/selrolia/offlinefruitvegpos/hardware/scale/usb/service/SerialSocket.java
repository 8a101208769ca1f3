/*
 * Wraps an already opened USB serial port. connect registers a detach receiver, raises DTR and
 * RTS, and starts a reader thread that polls the port and passes each chunk to the listener. A
 * detach of this port's device, or a read failure while running, is reported as onSerialIoError.
 * disconnect clears the listener and the running flag before closing the port and the connection,
 * so the reader stops without reporting.
 */
package com.selrolia.offlinefruitvegpos.hardware.scale.usb.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * An opened USB serial port: a reader thread hands every received chunk to the listener, and a
 * detach of the device is reported as an I/O error.
 */
public class SerialSocket implements Runnable {

    private final Context context;
    private final UsbDeviceConnection connection;
    private final UsbSerialPort serialPort;
    private SerialListener listener;
    private volatile boolean running;

    /**
     * Receives detach broadcasts for any USB device. Only a device equal to this port's own device
     * is reported, as an I/O error.
     */
    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            SerialListener current = listener;
            if (device != null && device.equals(serialPort.getDriver().getDevice()) && current != null) {
                current.onSerialIoError(new IOException("USB device detached"));
            }
        }
    };

    public SerialSocket(Context context, UsbDeviceConnection connection, UsbSerialPort serialPort) {
        this.context = context;
        this.connection = connection;
        this.serialPort = serialPort;
    }

    void connect(SerialListener listener) throws IOException {
        this.listener = listener;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // On API 33 and up, registerReceiver is called with an explicit export flag.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(detachReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(detachReceiver, filter);
        }
        // Many serial scales only send while the host signals DTR/RTS.
        serialPort.setDTR(true);
        serialPort.setRTS(true);
        // Set before the thread starts so the loop's first check passes.
        running = true;
        new Thread(this, "usb-scale-reader").start();
    }

    void disconnect() {
        listener = null;
        running = false;
        try {
            context.unregisterReceiver(detachReceiver);
        } catch (IllegalArgumentException ignored) {
            // not registered: connect failed before it
        }
        try {
            serialPort.close();
        } catch (IOException ignored) {
            // already closed
        }
        // The device connection is closed after the port that reads through it.
        connection.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            while (running) {
                // Returns 0 after 200 ms without data. While the line is quiet, a cleared running
                // flag is therefore noticed within about one timeout.
                int count = serialPort.read(buffer, 200);
                SerialListener current = listener;
                if (count > 0 && current != null) {
                    current.onSerialRead(Arrays.copyOf(buffer, count));
                }
            }
        } catch (IOException e) {
            SerialListener current = listener;
            // When disconnect() closes the port, the resulting read failure finds running false
            // and is not reported.
            if (running && current != null) current.onSerialIoError(e);
        }
    }
}
