// Stand-in for com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections of DantSu's
// ESCPOS-ThermalPrinter-Android library. Finds paired Bluetooth printers (major device class "imaging").
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

public class BluetoothPrintersConnections {

    /** The first paired printer, or null when Bluetooth is off, not permitted, or no printer is paired. */
    public static BluetoothConnection selectFirstPaired() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return null;
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                BluetoothClass cls = device.getBluetoothClass();
                if (cls != null && cls.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    return new BluetoothConnection(device);
                }
            }
        } catch (SecurityException e) {
            // no BLUETOOTH_CONNECT permission: paired devices cannot be seen
        }
        return null;
    }
}
