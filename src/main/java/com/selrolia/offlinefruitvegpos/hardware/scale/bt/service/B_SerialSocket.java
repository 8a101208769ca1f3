/*
 * Opens an RFCOMM socket to the scale on a new thread and reports the connection, each read chunk
 * and the closing error to one listener. disconnect clears the listener before closing the socket,
 * so the blocked read that the close interrupts ends without a report.
 */
package com.selrolia.offlinefruitvegpos.hardware.scale.bt.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * An RFCOMM (serial port profile) link to a classic Bluetooth scale. A thread connects, then
 * hands every received chunk to the listener until the link drops or is closed.
 */
public class B_SerialSocket implements Runnable {

    /**
     * The service record that the RFCOMM socket is created for on the scale.
     */
    private static final UUID BLUETOOTH_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    /**
     * Volatile, and copied to a local before each call, because disconnect() on another thread can
     * null it at any time.
     */
    private volatile B_SerialListener listener;
    private volatile BluetoothSocket socket;

    public B_SerialSocket(Context context, BluetoothDevice device) {
        this.device = device;
    }

    void connect(B_SerialListener listener) {
        this.listener = listener;
        new Thread(this, "bt-scale-reader").start();
    }

    void disconnect() {
        listener = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            socket = null;
        }
    }

    @Override
    public void run() {
        try {
            // connect() blocks this thread until the link is up or fails. A failure here is
            // reported as a connect error rather than an I/O error.
            socket = device.createRfcommSocketToServiceRecord(BLUETOOTH_SPP);
            socket.connect();
            B_SerialListener current = listener;
            if (current != null) current.onSerialConnect();
        } catch (Exception e) {
            B_SerialListener current = listener;
            if (current != null) current.onSerialConnectError(e);
            disconnect();
            return;
        }
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at end of stream. The throw below sends that case into the same I/O
            // error report as a failed read.
            while ((count = in.read(buffer)) >= 0) {
                B_SerialListener current = listener;
                // The buffer is reused on each pass, so every chunk is copied to exactly count
                // bytes.
                if (current != null && count > 0) current.onSerialRead(Arrays.copyOf(buffer, count));
            }
            throw new IOException("connection closed by scale");
        } catch (Exception e) {
            B_SerialListener current = listener;
            if (current != null) current.onSerialIoError(e);
            disconnect();
        }
    }
}
