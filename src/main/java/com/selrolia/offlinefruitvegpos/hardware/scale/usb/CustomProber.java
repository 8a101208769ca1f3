package com.selrolia.offlinefruitvegpos.hardware.scale.usb;

import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

/**
 * Prober for scales the default prober does not recognise by their USB interfaces. Its table maps
 * a vendor/product id to a driver; with no entry the callers go on to force CDC-ACM for the
 * device's own ids.
 */
public class CustomProber {

    public static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        return new UsbSerialProber(customTable);
    }
}
