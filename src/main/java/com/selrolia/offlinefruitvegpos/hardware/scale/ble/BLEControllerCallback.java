package com.selrolia.offlinefruitvegpos.hardware.scale.ble;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;

/**
 * Events from BLEController, all delivered on the main thread: errors, a link that went down,
 * the devices found by a scan (by name), progress text, and each notification frame a scale sends.
 */
public interface BLEControllerCallback {
    void ErrorsOccured(String message);
    void DeviceIsDisconnected();
    void OnBleScanComplete(HashMap<String, BluetoothDevice> devices);
    void ShowProgressMessage(String message);
    void NotificationReceived(byte[] data);
}
