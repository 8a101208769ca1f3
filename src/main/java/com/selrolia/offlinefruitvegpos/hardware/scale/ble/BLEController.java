/*
 * Keeps a single BLE link for the scale screens. StartScan collects advertising devices by name
 * for a fixed time and hands a copy of them to the callback, and connect opens a GATT client to
 * one device found by name or address. The GATT callback then discovers services, subscribes to
 * every characteristic that notifies or indicates, and forwards each value it receives. Since GATT
 * events arrive off the main thread, every report to BLEControllerCallback is posted to the main
 * looper through handlerM. SetContext must come before Initialize, and Initialize before scanning
 * or connecting by address.
 */
package com.selrolia.offlinefruitvegpos.hardware.scale.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.UUID;

/**
 * One BLE scale link, shared by the screens through VerifyScreen.BLEControllerM. It scans for a
 * few seconds and reports the devices by name, connects over GATT by name or address, subscribes
 * to every characteristic that notifies, and hands each notification's bytes to the callback.
 */
public class BLEController {

    /**
     * The standard Client Characteristic Configuration descriptor; writing it is what makes the
     * device start sending notifications or indications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Volatile because the GATT callback thread writes it while the screens read it on the main
     * thread.
     */
    public volatile boolean IsConnectedM = false;

    private Context contextM;
    private BLEControllerCallback callbackM;
    private BluetoothAdapter adapterM;
    private volatile BluetoothGatt gattM;
    private String connectedDeviceNameM;
    private boolean scanningM;
    /**
     * Keyed by nameOf, so when two devices show the same name only the one seen last is kept, and
     * unnamed devices appear under their address.
     */
    private final HashMap<String, BluetoothDevice> devicesM = new HashMap<>();
    /**
     * Descriptor writes waiting their turn: it is filled in onServicesDiscovered and drained one
     * entry per onDescriptorWrite, guarded by its own monitor.
     */
    private final ArrayDeque<BluetoothGattDescriptor> subscribeQueueM = new ArrayDeque<>();
    private final Handler handlerM = new Handler(Looper.getMainLooper());

    public void SetContext(Context context) {
        contextM = context;
    }

    public void SetCallBack(BLEControllerCallback callback) {
        callbackM = callback;
    }

    public void Initialize() {
        BluetoothManager manager = (BluetoothManager) contextM.getSystemService(Context.BLUETOOTH_SERVICE);
        adapterM = manager == null ? null : manager.getAdapter();
    }

    /** Name of the device last connected, or being connected, by ConnectToDevice/ConnectToDeviceByAddress; null before any. */
    public String getConnectedDeviceName() {
        return connectedDeviceNameM;
    }

    /** Scans for the given seconds, then reports what was found through OnBleScanComplete. */
    public void StartScan(boolean showProgress, int seconds) {
        // A second call during a running scan is ignored, so only the earlier timer reports
        // results.
        if (scanningM) return;
        final BluetoothLeScanner scanner = adapterM == null || !adapterM.isEnabled() ? null : adapterM.getBluetoothLeScanner();
        if (scanner == null) {
            error("Bluetooth is off or not supported");
            return;
        }
        devicesM.clear();
        scanningM = true;
        if (showProgress) progress("Scanning...");
        try {
            scanner.startScan(scanCallbackM);
        } catch (SecurityException e) {
            scanningM = false;
            error("Bluetooth scan permission missing");
            return;
        }
        // After seconds * 1000 ms (5 s gives 5000 ms) the scan stops and the callback gets a copy
        // of the map, so a later scan clearing devicesM does not change what it holds.
        handlerM.postDelayed(() -> {
            scanningM = false;
            try {
                scanner.stopScan(scanCallbackM);
            } catch (Exception ignored) {
                // adapter turned off meanwhile
            }
            if (callbackM != null) callbackM.OnBleScanComplete(new HashMap<>(devicesM));
        }, seconds * 1000L);
    }

    /** Connects to a device found by the last scan. */
    public void ConnectToDevice(String name, boolean autoConnect) {
        BluetoothDevice device = name == null ? null : devicesM.get(name);
        if (device == null) {
            error("Device not found: " + name);
            return;
        }
        connect(device, autoConnect);
    }

    public void ConnectToDeviceByAddress(String address, boolean autoConnect) {
        if (adapterM == null) {
            error("Bluetooth not supported");
            return;
        }
        connect(adapterM.getRemoteDevice(address), autoConnect);
    }

    public void Disconnect() {
        // The flag and gattM are cleared at once, so a later state change reported for this closed
        // gatt no longer matches gattM and is ignored.
        IsConnectedM = false;
        if (gattM != null) {
            gattM.disconnect();
            gattM.close();
            gattM = null;
        }
    }

    private void connect(BluetoothDevice device, boolean autoConnect) {
        // Any previous link is closed first, so at most one GATT client is held; if connectGatt
        // then throws, gattM stays null.
        Disconnect();
        connectedDeviceNameM = nameOf(device);
        progress("Connecting to " + connectedDeviceNameM);
        try {
            gattM = device.connectGatt(contextM, autoConnect, gattCallbackM, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            error("Bluetooth connect permission missing");
        }
    }

    private static String nameOf(BluetoothDevice device) {
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException ignored) {
            // name needs BLUETOOTH_CONNECT; the address stands in
        }
        // An empty or unreadable name falls back to the device address, so every device still gets
        // a key.
        return name == null || name.isEmpty() ? device.getAddress() : name;
    }

    /**
     * Posted to the main looper so the callback can touch views whichever thread raised the error.
     */
    private void error(String message) {
        handlerM.post(() -> {
            if (callbackM != null) callbackM.ErrorsOccured(message);
        });
    }

    private void progress(String message) {
        handlerM.post(() -> {
            if (callbackM != null) callbackM.ShowProgressMessage(message);
        });
    }

    private void notification(byte[] data) {
        // Null values are dropped before posting, so NotificationReceived never gets null.
        if (data == null) return;
        handlerM.post(() -> {
            if (callbackM != null) callbackM.NotificationReceived(data);
        });
    }

    private final ScanCallback scanCallbackM = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            devicesM.put(nameOf(device), device);
        }

        @Override
        public void onScanFailed(int errorCode) {
            error("Scan failed: " + errorCode);
        }
    };

    private final BluetoothGattCallback gattCallbackM = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Events from an older gatt that has already been replaced are dropped, so they cannot
            // clear the current link.
            if (gatt != gattM) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                IsConnectedM = true;
                progress("Connected to " + connectedDeviceNameM);
                // Service discovery starts only once the link is connected; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                IsConnectedM = false;
                // On a drop the gatt is closed and forgotten here, so reconnecting has to go
                // through connect again.
                gatt.close();
                gattM = null;
                handlerM.post(() -> {
                    if (callbackM != null) callbackM.DeviceIsDisconnected();
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (subscribeQueueM) {
                // Cleared first so that a repeated discovery does not queue the same descriptors
                // twice.
                subscribeQueueM.clear();
                for (BluetoothGattService service : gatt.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        int properties = characteristic.getProperties();
                        boolean notify = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                        boolean indicate = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
                        // A characteristic is subscribed only when it supports notify or indicate
                        // and also carries the configuration descriptor; when it supports both,
                        // the notification value is written.
                        if ((notify || indicate) && config != null) {
                            gatt.setCharacteristicNotification(characteristic, true);
                            config.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            subscribeQueueM.add(config);
                        }
                    }
                }
            }
            // Starts the chain with the first write; the rest follow from onDescriptorWrite.
            writeNextSubscription(gatt);
        }

        // GATT takes one write at a time, so each subscription is written after the previous one completes.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            writeNextSubscription(gatt);
        }

        // Newer Android versions call this form with the value, while older ones call the
        // two-argument form, which reads the value from the characteristic; both end in
        // notification.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            notification(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            notification(characteristic.getValue());
        }
    };

    private void writeNextSubscription(BluetoothGatt gatt) {
        BluetoothGattDescriptor next;
        synchronized (subscribeQueueM) {
            // An empty queue returns null, which ends the chain.
            next = subscribeQueueM.poll();
        }
        if (next != null) gatt.writeDescriptor(next);
    }
}
