// Stand-in for com.hoho.android.usbserial.driver.UsbSerialProber (usb-serial-for-android), only the members this app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Finds the driver for an attached USB device: first by vendor/product id in its table, and for
 * the default prober also by the device's interfaces (a CDC data interface means CDC-ACM).
 */
public class UsbSerialProber {

    private final ProbeTable probeTable;
    private final boolean byInterfaceClass;

    public UsbSerialProber(ProbeTable probeTable) {
        this(probeTable, false);
    }

    private UsbSerialProber(ProbeTable probeTable, boolean byInterfaceClass) {
        this.probeTable = probeTable;
        this.byInterfaceClass = byInterfaceClass;
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable(), true);
    }

    /** Returns null when no driver serves the device. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass =
                probeTable.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass == null && byInterfaceClass && CdcAcmSerialDriver.probe(device)) {
            driverClass = CdcAcmSerialDriver.class;
        }
        if (driverClass == null) return null;
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot create driver " + driverClass.getName(), e);
        }
    }
}
