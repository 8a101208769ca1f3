// Stand-in for com.hoho.android.usbserial.driver.UsbSerialDriver (usb-serial-for-android), only the members this app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A driver bound to one attached USB device, exposing its serial ports. */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
