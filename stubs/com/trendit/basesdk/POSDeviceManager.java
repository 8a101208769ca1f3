// Stand-in for com.trendit.basesdk.POSDeviceManager of the TRENDIT POS terminal SDK (a vendor library no registry serves).
// Hands out the terminal's built-in printer. Off a TRENDIT terminal there is no such printer: see PrinterDevice.
package com.trendit.basesdk;

import com.trendit.basesdk.device.printer.PrinterDevice;

public class POSDeviceManager {

    private static POSDeviceManager instance;
    private final PrinterDevice printerDevice = new PrinterDevice();

    public static synchronized POSDeviceManager getInstance() {
        if (instance == null) {
            instance = new POSDeviceManager();
        }
        return instance;
    }

    public PrinterDevice getPrinterDevice() {
        return printerDevice;
    }
}
