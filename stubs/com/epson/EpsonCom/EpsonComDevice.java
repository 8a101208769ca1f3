// Stand-in for com.epson.EpsonCom.EpsonComDevice of Epson's "EpsonCom" Android printer SDK (a vendor jar no registry serves).
// Device side done plainly: an ETHERNET device is a TCP socket to the IP/port set in EpsonComDeviceParameters; every
// call writes its ESC/POS bytes there. Socket work runs on its own short thread so callers may call from the UI thread.
package com.epson.EpsonCom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class EpsonComDevice {

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private CallbackInterface callback;
    private EpsonComDeviceParameters params;
    private volatile Socket socket;
    private volatile EpsonComASBStatus asb;

    public void registerCallback(CallbackInterface callback) {
        this.callback = callback;
    }

    public EpsonCom.ERROR_CODE setDeviceParameters(EpsonComDeviceParameters p) {
        if (p == null || p.PortType != EpsonCom.PORT_TYPE.ETHERNET || p.IPAddress == null
                || p.IPAddress.trim().length() == 0 || p.PortNumber <= 0) {
            return EpsonCom.ERROR_CODE.INVALID_PARAMETER;
        }
        params = new EpsonComDeviceParameters();
        params.PortType = p.PortType;
        params.IPAddress = p.IPAddress.trim();
        params.PortNumber = p.PortNumber;
        return EpsonCom.ERROR_CODE.SUCCESS;
    }

    public EpsonCom.ERROR_CODE openDevice() {
        if (params == null) return EpsonCom.ERROR_CODE.INVALID_PARAMETER;
        if (isDeviceOpen()) return EpsonCom.ERROR_CODE.DEVICE_ALREADY_OPEN;
        final EpsonComDeviceParameters p = params;
        return io(EpsonCom.ERROR_CODE.FAILED_TO_OPEN_PORT, () -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(p.IPAddress, p.PortNumber), CONNECT_TIMEOUT_MS);
            } catch (IOException e) {
                s.close();
                throw new IOException(e.getMessage() + " (" + p.IPAddress + ":" + p.PortNumber + ")", e);
            }
            socket = s;
        });
    }

    public boolean isDeviceOpen() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    /**
     * Sends GS a n (automatic status back). Flags, in order: drawer, online/offline, error, roll paper sensor,
     * panel switch, slip. Status blocks the printer then sends are reported through the callback as ASB.
     */
    public EpsonCom.ERROR_CODE activateASB(boolean drawer, boolean onlineOffline, boolean error,
                                           boolean paperSensor, boolean panelSwitch, boolean slip) {
        int n = (drawer ? 1 : 0) | (onlineOffline ? 2 : 0) | (error ? 4 : 0)
                | (paperSensor || slip ? 8 : 0) | (panelSwitch ? 64 : 0);
        EpsonCom.ERROR_CODE ret = write(new byte[]{0x1d, 0x61, (byte) n});
        if (ret == EpsonCom.ERROR_CODE.SUCCESS && n != 0) {
            startStatusReader(socket);
        }
        return ret;
    }

    /**
     * Prints the text; a two-character backslash-n in it is a line feed. The flags set bold, underline,
     * double height and double width for this text.
     */
    public EpsonCom.ERROR_CODE printString(String data, EpsonCom.FONT font, boolean bold, boolean underline,
                                           boolean doubleHeight, boolean doubleWidth) {
        if (data == null) return EpsonCom.ERROR_CODE.INVALID_PARAMETER;
        byte[] text = data.replace("\\n", "\n").getBytes();
        byte size = (byte) ((doubleWidth ? 0x10 : 0) | (doubleHeight ? 0x01 : 0));
        byte[] style = {0x1b, 0x4d, 0x00,            // ESC M 0: font A
                0x1b, 0x45, (byte) (bold ? 1 : 0),      // ESC E n: bold
                0x1b, 0x2d, (byte) (underline ? 1 : 0), // ESC - n: underline
                0x1d, 0x21, size};                      // GS ! n: character size
        byte[] out = new byte[style.length + text.length];
        System.arraycopy(style, 0, out, 0, style.length);
        System.arraycopy(text, 0, out, style.length, text.length);
        return write(out);
    }

    /** GS V 1: partial cut. */
    public EpsonCom.ERROR_CODE cutPaper() {
        return write(new byte[]{0x1d, 0x56, 0x01});
    }

    /** ESC c 0 2: receipt paper as the print station. */
    public EpsonCom.ERROR_CODE selectReceiptPaper() {
        return write(new byte[]{0x1b, 0x63, 0x30, 0x02});
    }

    /** No slip insertion is ever waited for on this port, so there is nothing to cancel. */
    public EpsonCom.ERROR_CODE cancelWaitForSlip() {
        return isDeviceOpen() ? EpsonCom.ERROR_CODE.SUCCESS : EpsonCom.ERROR_CODE.DEVICE_NOT_OPEN;
    }

    /** FF: prints the page (and ejects a slip). */
    public EpsonCom.ERROR_CODE printPage(int page) {
        return write(new byte[]{0x0c});
    }

    public EpsonComASBStatus getASB() {
        return asb;
    }

    public EpsonCom.ERROR_CODE closeDevice() {
        Socket s = socket;
        if (s == null) return EpsonCom.ERROR_CODE.DEVICE_NOT_OPEN;
        socket = null;
        try {
            s.close();
        } catch (IOException ignored) {
        }
        return EpsonCom.ERROR_CODE.SUCCESS;
    }

    private EpsonCom.ERROR_CODE write(final byte[] bytes) {
        final Socket s = socket;
        if (!isDeviceOpen()) return EpsonCom.ERROR_CODE.DEVICE_NOT_OPEN;
        return io(EpsonCom.ERROR_CODE.FAILED_TO_WRITE, () -> {
            OutputStream out = s.getOutputStream();
            out.write(bytes);
            out.flush();
        });
    }

    /** Reads 4-byte status blocks (first byte 0xx1xx00) and reports each through the callback. */
    private void startStatusReader(final Socket s) {
        Thread t = new Thread(() -> {
            try {
                InputStream in = s.getInputStream();
                byte[] b = new byte[4];
                int got = 0;
                int c;
                while ((c = in.read()) >= 0) {
                    if (got == 0 && (c & 0x93) != 0x10) continue;
                    b[got++] = (byte) c;
                    if (got < 4) continue;
                    got = 0;
                    EpsonComASBStatus st = new EpsonComASBStatus();
                    st.Online = (b[0] & 0x08) == 0;
                    st.CoverOpen = (b[0] & 0x20) != 0;
                    st.PaperNearEnd = (b[2] & 0x03) != 0;
                    st.PaperOut = (b[2] & 0x0c) != 0;
                    asb = st;
                    CallbackInterface cb = callback;
                    if (cb != null) {
                        EpsonComCallbackInfo info = new EpsonComCallbackInfo();
                        info.ReceivedDataType = EpsonCom.RECEIVED_DATA_TYPE.ASB;
                        cb.CallbackMethod(info);
                    }
                }
            } catch (IOException ignored) {
                // socket closed
            }
        }, "EpsonCom-ASB");
        t.setDaemon(true);
        t.start();
    }

    private interface IoStep {
        void run() throws IOException;
    }

    private static EpsonCom.ERROR_CODE io(EpsonCom.ERROR_CODE onError, final IoStep step) {
        final IOException[] failure = new IOException[1];
        Thread t = new Thread(() -> {
            try {
                step.run();
            } catch (IOException e) {
                failure[0] = e;
            }
        }, "EpsonCom-io");
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            failure[0] = new IOException("interrupted");
        }
        if (failure[0] != null) {
            EpsonCom.lastDetail = String.valueOf(failure[0].getMessage());
            return onError;
        }
        return EpsonCom.ERROR_CODE.SUCCESS;
    }
}
