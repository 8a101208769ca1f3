// Stand-in for com.dantsu.escposprinter.connection.usb.UsbConnection of DantSu's ESCPOS-ThermalPrinter-Android library.
// A USB printer: connect claims its printer interface, send writes to its bulk OUT endpoint.
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

public class UsbConnection extends DeviceConnection {

    private static final int CHUNK = 16384;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpoint;

    public UsbConnection(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    public UsbDevice getDevice() {
        return usbDevice;
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public UsbConnection connect() throws EscPosConnectionException {
        if (isConnected()) return this;
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    UsbDeviceConnection conn = usbManager.openDevice(usbDevice);
                    if (conn == null) throw new EscPosConnectionException("Unable to open the USB printer");
                    if (!conn.claimInterface(intf, true)) {
                        conn.close();
                        throw new EscPosConnectionException("Unable to claim the USB printer interface");
                    }
                    connection = conn;
                    usbInterface = intf;
                    endpoint = ep;
                    return this;
                }
            }
        }
        throw new EscPosConnectionException("No bulk OUT endpoint on the USB printer");
    }

    @Override
    protected void sendBytes(byte[] bytes) throws EscPosConnectionException {
        for (int off = 0; off < bytes.length; off += CHUNK) {
            int len = Math.min(CHUNK, bytes.length - off);
            byte[] chunk = new byte[len];
            System.arraycopy(bytes, off, chunk, 0, len);
            if (connection.bulkTransfer(endpoint, chunk, len, 5000) < 0) {
                throw new EscPosConnectionException("USB write failed");
            }
        }
    }

    @Override
    public UsbConnection disconnect() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        return this;
    }
}
