package com.selrolia.offlinefruitvegpos.hardware.scale.usb.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Holds the USB scale connection so it can outlive a screen. The socket's events are passed to
 * the attached screen on the main thread; while no screen is attached they are dropped.
 */
public class SerialService extends Service implements SerialListener {

    public class SerialBinder extends Binder {
        public SerialService getService() {
            return SerialService.this;
        }
    }

    private final Handler mainLooper = new Handler(Looper.getMainLooper());
    private final IBinder binder = new SerialBinder();

    private SerialSocket socket;
    private SerialListener listener;
    private boolean connected;

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The port is already open and set up by the caller, so the link counts as connected at once. */
    public void connect(SerialSocket socket) throws IOException {
        if (this.socket != null) disconnect();
        try {
            socket.connect(this);
        } catch (IOException e) {
            socket.disconnect();
            throw e;
        }
        this.socket = socket;
        connected = true;
    }

    public void disconnect() {
        connected = false;
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void attach(SerialListener listener) {
        this.listener = listener;
    }

    public void detachIfAttached(SerialListener listener) {
        if (this.listener == listener) this.listener = null;
    }

    @Override
    public void onSerialConnect() {
        mainLooper.post(() -> {
            if (connected && listener != null) listener.onSerialConnect();
        });
    }

    @Override
    public void onSerialConnectError(Exception e) {
        mainLooper.post(() -> {
            disconnect();
            if (listener != null) listener.onSerialConnectError(e);
        });
    }

    @Override
    public void onSerialRead(byte[] data) {
        mainLooper.post(() -> {
            if (connected && listener != null) listener.onSerialRead(data);
        });
    }

    @Override
    public void onSerialIoError(Exception e) {
        mainLooper.post(() -> {
            if (!connected) return;
            disconnect();
            if (listener != null) listener.onSerialIoError(e);
        });
    }
}
