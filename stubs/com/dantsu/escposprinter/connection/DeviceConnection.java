// Stand-in for com.dantsu.escposprinter.connection.DeviceConnection of DantSu's ESCPOS-ThermalPrinter-Android library.
// A printer link: bytes are collected by write and sent by send.
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.ByteArrayOutputStream;

public abstract class DeviceConnection {

    protected final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public abstract DeviceConnection connect() throws EscPosConnectionException;

    public abstract boolean isConnected();

    public abstract DeviceConnection disconnect();

    /** Sends what was written since the last send. */
    protected abstract void sendBytes(byte[] bytes) throws EscPosConnectionException;

    public void write(byte[] bytes) {
        data.write(bytes, 0, bytes.length);
    }

    public void send() throws EscPosConnectionException {
        if (!isConnected()) {
            throw new EscPosConnectionException("Printer is not connected");
        }
        byte[] bytes = data.toByteArray();
        data.reset();
        sendBytes(bytes);
    }
}
