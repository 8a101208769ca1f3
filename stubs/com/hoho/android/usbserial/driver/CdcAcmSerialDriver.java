// Stand-in for com.hoho.android.usbserial.driver.CdcAcmSerialDriver (usb-serial-for-android), only the members this app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * USB CDC-ACM (virtual COM port) driver over Android's UsbDeviceConnection: line coding and
 * DTR/RTS through class requests on the control interface, data from the bulk IN endpoint.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01; // class request to an interface
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice device;
    private final UsbSerialPort port;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new CdcAcmSerialPort();
    }

    /** True when the device has a CDC data interface. */
    static boolean probe(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) return true;
        }
        return false;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {

        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private boolean dtr;
        private boolean rts;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public int getPortNumber() {
            return 0;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("Already open");
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (controlInterface == null && usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = usbInterface;
                }
                if (dataInterface == null && usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    dataInterface = usbInterface;
                }
            }
            // Devices that forced onto this driver may lack the class codes: first and last interface then.
            if (controlInterface == null) controlInterface = device.getInterface(0);
            if (dataInterface == null) dataInterface = device.getInterface(device.getInterfaceCount() - 1);
            if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim interfaces");
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                }
            }
            if (readEndpoint == null) throw new IOException("No bulk IN endpoint");
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            if (connection == null) throw new IOException("Already closed");
            connection.releaseInterface(dataInterface);
            connection.releaseInterface(controlInterface);
            connection.close();
            connection = null;
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            if (connection == null) throw new IOException("Connection closed");
            // bulkTransfer gives -1 both on timeout and on error; a detached device is reported by
            // the USB_DEVICE_DETACHED broadcast instead.
            int count = connection.bulkTransfer(readEndpoint, dest, dest.length, timeout);
            // Every -1 from bulkTransfer becomes 0 in this stub. The library, on a -1 that comes
            // before the timeout has passed, tests the connection and throws IOException when it
            // is lost.
            return Math.max(count, 0);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Nothing here is checked. Any stop-bits value other than STOPBITS_1 is sent as 2, and
            // parity and data bits go out as given. The usb-serial-for-android library instead
            // throws IllegalArgumentException for an unknown stop-bits, parity or data-bits value
            // and for a baud rate of 0 or less.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
            controlRequest(SET_LINE_CODING, 0, lineCoding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            controlRequest(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            controlRequest(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public EnumSet<ControlLine> getControlLines() throws IOException {
            EnumSet<ControlLine> set = EnumSet.noneOf(ControlLine.class);
            if (rts) set.add(ControlLine.RTS);
            if (dtr) set.add(ControlLine.DTR);
            return set;
        }

        @Override
        public EnumSet<ControlLine> getSupportedControlLines() throws IOException {
            return EnumSet.of(ControlLine.RTS, ControlLine.DTR);
        }

        private void controlRequest(int request, int value, byte[] data) throws IOException {
            if (connection == null) throw new IOException("Connection closed");
            int length = data == null ? 0 : data.length;
            int result = connection.controlTransfer(USB_RT_ACM, request, value, controlInterface.getId(), data, length, 5000);
            if (result < 0) throw new IOException("Control request 0x" + Integer.toHexString(request) + " failed");
        }
    }
}
