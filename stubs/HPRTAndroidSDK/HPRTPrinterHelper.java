// Stand-in for HPRTAndroidSDK.HPRTPrinterHelper of the HPRT (Hanyin) Android printer SDK (a vendor jar no registry
// serves). Only the members WifiActivity, UsbActivity and PublicAction call. Device side done plainly: PortOpen("ip,port")
// opens a TCP socket, PortOpen(UsbDevice) opens that device's bulk OUT endpoint; the print calls write ESC/POS bytes there.
// Return codes: 0 is success, anything else a failure; write calls throw when no port is open.
package HPRTAndroidSDK;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HPRTPrinterHelper {

    private static final int CONNECT_TIMEOUT_MS = 5000;

    /** Character set PrintText encodes with. */
    public static String LanguageEncode = "GBK";

    private static Context context;
    private static Socket socket;
    private static UsbDeviceConnection usbConnection;
    private static UsbInterface usbInterface;
    private static UsbEndpoint usbOut;

    public HPRTPrinterHelper() {
    }

    public HPRTPrinterHelper(Context context, String printerName) {
        HPRTPrinterHelper.context = context.getApplicationContext();
    }

    /** Opens "ip,port" over TCP. */
    public static int PortOpen(String portSetting) {
        PortClose();
        String[] parts = portSetting == null ? new String[0] : portSetting.split(",");
        if (parts.length != 2 || parts[0].trim().length() == 0 || "null".equals(parts[0].trim())) {
            return -1;
        }
        final String ip = parts[0].trim();
        final int port;
        try {
            port = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
        final Socket s = new Socket();
        final IOException[] failure = new IOException[1];
        Thread t = new Thread(() -> {
            try {
                s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            } catch (IOException e) {
                failure[0] = e;
            }
        }, "HPRT-connect");
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (failure[0] != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            return -1;
        }
        socket = s;
        return 0;
    }

    /** Opens a USB printer the app holds permission for. */
    public static int PortOpen(UsbDevice device) {
        PortClose();
        if (device == null || context == null) return -1;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null || !manager.hasPermission(device)) return -1;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    UsbDeviceConnection conn = manager.openDevice(device);
                    if (conn == null) return -1;
                    if (!conn.claimInterface(intf, true)) {
                        conn.close();
                        return -1;
                    }
                    usbConnection = conn;
                    usbInterface = intf;
                    usbOut = ep;
                    return 0;
                }
            }
        }
        return -1;
    }

    public static boolean PortClose() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
        if (usbConnection != null) {
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
        }
        return true;
    }

    /** ESC @: resets the printer. */
    public static int Initialize() throws Exception {
        return write(new byte[]{0x1b, 0x40});
    }

    /**
     * Prints text. alignment 0/1/2 = left/centre/right, attribute bit 3 bold, textSize 0..7 = one to eight times
     * width and height.
     */
    public static int PrintText(String text, int alignment, int attribute, int textSize) throws Exception {
        int size = textSize & 0x07;
        write(new byte[]{0x1b, 0x61, (byte) alignment,
                0x1b, 0x45, (byte) ((attribute & 0x08) != 0 ? 1 : 0),
                0x1d, 0x21, (byte) ((size << 4) | size)});
        return write(text.getBytes(LanguageEncode));
    }

    /** GS V m n: cut mode m (66 = feed n dots, then partial cut). */
    public static int CutPaper(int cutMode, int feed) throws Exception {
        return write(new byte[]{0x1d, 0x56, (byte) cutMode, (byte) feed});
    }

    /** ESC p m t1 t2: pulses drawer pin m (0 = pin 2, 1 = pin 5). */
    public static int OpenCashdrawer(int pin) throws Exception {
        return write(new byte[]{0x1b, 0x70, (byte) pin, 0x32, (byte) 0xfa});
    }

    private static int write(final byte[] bytes) throws Exception {
        if (usbConnection != null) {
            int sent = usbConnection.bulkTransfer(usbOut, bytes, bytes.length, 5000);
            if (sent < 0) throw new IOException("USB write failed");
            return 0;
        }
        final Socket s = socket;
        if (s == null || s.isClosed()) {
            throw new IOException("Printer port is not open");
        }
        final IOException[] failure = new IOException[1];
        Thread t = new Thread(() -> {
            try {
                OutputStream out = s.getOutputStream();
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                failure[0] = e;
            }
        }, "HPRT-write");
        t.start();
        t.join();
        if (failure[0] != null) throw failure[0];
        return 0;
    }
}
