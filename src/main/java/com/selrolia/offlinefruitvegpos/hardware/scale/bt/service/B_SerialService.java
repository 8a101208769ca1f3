/*
 * Keeps one Bluetooth scale link in a bound service and passes the socket's callbacks, which
 * arrive on the socket's reader thread, to whichever listener is attached. The connect,
 * connect-error, I/O-error and read callbacks do their work in tasks posted to the main thread.
 * connect hands the socket this service as its listener, and onSerialConnect then sets connected.
 * Reads reach the listener only while connected and attached. Read chunks are queued under a lock
 * and drained by one posted task, so a burst arrives as one ArrayDeque.
 */
package com.selrolia.offlinefruitvegpos.hardware.scale.bt.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Holds the Bluetooth scale connection so it can outlive a screen. Socket events reach the
 * attached screen on the main thread; chunks read in between are handed over together as one
 * batch. While no screen is attached they are dropped.
 */
public class B_SerialService extends Service implements B_SerialListener {

    public class SerialBinder extends Binder {
        public B_SerialService getService() {
            return B_SerialService.this;
        }
    }

    private final Handler mainLooper = new Handler(Looper.getMainLooper());
    private final IBinder binder = new SerialBinder();
    /**
     * Chunks read but not yet handed over, guarded by synchronizing on the deque itself, because
     * the reader thread adds to it while the main thread drains it.
     */
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();

    private B_SerialSocket socket;
    private B_SerialListener listener;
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

    /** Starts connecting; the outcome comes back through onSerialConnect or onSerialConnectError. */
    public void connect(B_SerialSocket socket) throws IOException {
        // The previous socket is closed first, and its listener is cleared, so the old reader
        // thread stops reporting to this service.
        if (this.socket != null) disconnect();
        this.socket = socket;
        socket.connect(this);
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

    public void attach(B_SerialListener listener) {
        this.listener = listener;
    }

    public void detachIfAttached(B_SerialListener listener) {
        if (this.listener == listener) this.listener = null;
    }

    @Override
    public void onSerialConnect() {
        mainLooper.post(() -> {
            // A connect that lands after disconnect() has already nulled the socket is ignored, so
            // connected is never set for a closed link.
            if (socket == null) return;
            connected = true;
            if (listener != null) listener.onSerialConnect();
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
        boolean first;
        synchronized (pending) {
            // Only the chunk that finds the queue empty posts a drain task. For example, three
            // chunks read before the main thread runs post once and arrive as one deque of three.
            first = pending.isEmpty();
            pending.add(data);
        }
        if (first) {
            mainLooper.post(() -> {
                ArrayDeque<byte[]> datas;
                synchronized (pending) {
                    // The queue is copied under the lock so the reader can keep adding while the
                    // listener handles this batch.
                    datas = new ArrayDeque<>(pending);
                    pending.clear();
                }
                onSerialRead(datas);
            });
        }
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas) {
        // Batches that arrive before onSerialConnect, or after a disconnect, are discarded.
        if (connected && listener != null) listener.onSerialRead(datas);
    }

    @Override
    public void onSerialIoError(Exception e) {
        mainLooper.post(() -> {
            // Only the first error on a live link is reported, because disconnect() clears
            // connected. Errors that follow a deliberate disconnect are dropped too.
            if (!connected) return;
            disconnect();
            if (listener != null) listener.onSerialIoError(e);
        });
    }
}
