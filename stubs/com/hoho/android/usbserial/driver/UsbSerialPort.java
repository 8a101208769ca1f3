// Stand-in for com.hoho.android.usbserial.driver.UsbSerialPort (usb-serial-for-android), only the members this app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.EnumSet;

/** One serial port of a USB device, worked through Android's UsbDeviceConnection. */
public interface UsbSerialPort {

    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    enum ControlLine { RTS, CTS, DTR, DSR, CD, RI }

    UsbSerialDriver getDriver();

    int getPortNumber();

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Reads what the device has sent into dest; returns the byte count, 0 when nothing came within timeout ms. */
    int read(byte[] dest, int timeout) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    EnumSet<ControlLine> getControlLines() throws IOException;

    EnumSet<ControlLine> getSupportedControlLines() throws IOException;
}
