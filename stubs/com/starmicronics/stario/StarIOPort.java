// Stand-in for com.starmicronics.stario.StarIOPort of Star Micronics' StarIO Android SDK (a vendor jar no registry
// serves). Only what DaoService calls, for "USB:" ports: the first attached USB printer-class device the app holds
// permission for; with none, getPort throws StarIOPortException. Writes go to its bulk OUT endpoint, the status is
// the USB printer class GET_PORT_STATUS byte.
package com.starmicronics.stario;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class StarIOPort {

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint out;
    private final int timeoutMs;

    private StarIOPort(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint out, int timeoutMs) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.out = out;
        this.timeoutMs = timeoutMs;
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeoutMs, Context context)
            throws StarIOPortException {
        // This stub accepts only names that start with USB:. The StarIO SDK also opens TCP: and
        // BT: ports, which are rejected here with StarIOPortException.
        if (portName == null || !portName.toUpperCase().startsWith("USB:")) {
            throw new StarIOPortException("Unsupported port: " + portName);
        }
        UsbManager manager = context == null ? null : (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface intf = device.getInterface(i);
                    if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER || !manager.hasPermission(device)) {
                        continue;
                    }
                    for (int e = 0; e < intf.getEndpointCount(); e++) {
                        UsbEndpoint ep = intf.getEndpoint(e);
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                                && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            UsbDeviceConnection conn = manager.openDevice(device);
                            if (conn != null && conn.claimInterface(intf, true)) {
                                return new StarIOPort(conn, intf, ep, timeoutMs);
                            }
                            if (conn != null) conn.close();
                        }
                    }
                }
            }
        }
        throw new StarIOPortException("Cannot find printer on " + portName);
    }

    public void writePort(byte[] data, int offset, int length) throws StarIOPortException {
        byte[] chunk = new byte[length];
        System.arraycopy(data, offset, chunk, 0, length);
        if (connection.bulkTransfer(out, chunk, length, timeoutMs) < 0) {
            throw new StarIOPortException("Write to printer failed");
        }
    }

    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        byte[] status = new byte[1];
        // USB printer class request GET_PORT_STATUS (1)
        int n = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01, 1, 0,
                usbInterface.getId() << 8, status, 1, timeoutMs);
        if (n < 1) {
            throw new StarIOPortException("Cannot read printer status");
        }
        StarPrinterStatus st = new StarPrinterStatus();
        st.offline = (status[0] & 0x10) == 0 || (status[0] & 0x08) == 0;  // not selected, or error
        st.receiptPaperEmpty = (status[0] & 0x20) != 0;
        // In this stub coverOpen is always false. The StarIO SDK reports an open cover from the
        // printer's own status.
        st.coverOpen = false;  // not reported by the USB printer class
        return st;
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        if (port != null) {
            port.connection.releaseInterface(port.usbInterface);
            port.connection.close();
        }
    }
}
