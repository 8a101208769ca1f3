/*
 * Keeps a weighing scale's reading on screen in two TextViews, over USB serial, classic Bluetooth
 * serial or BLE, chosen each time by the stored connection type ("U", "B" or "BL"). The hosting
 * activity forwards its lifecycle calls in order: onCreate binds to the serial service, Connection
 * receives the binder and makes the first connect, and the listener classes route connect, error
 * and data callbacks back into shared handlers. Serial text is split into lines by readSerial and
 * BLE packets are cut by processBlePacket; both write the weight view, which getWeight later
 * parses back. Retries run as Runnables on one main-looper Handler, and the BLE controller is
 * shared through a static field on VerifyScreen.
 */
package com.selrolia.offlinefruitvegpos.hardware.scale;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.app.VerifyScreen;
import com.selrolia.offlinefruitvegpos.data.prefs.PrefManager;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEController;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEControllerCallback;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialService;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialSocket;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.CustomProber;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialService;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialSocket;
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The listener objects and serviceConnection are created once per instance, because
 * detachIfAttached and unbindService must receive the same references that were passed to attach
 * and bindService.
 */
public class WeightScaleLink {

    private static final String TAG = "WeightScaleLink";

    /**
     * OK colours a live link or weight, ERROR a failed or user-ended link, and PENDING any interim
     * status text such as "connecting..." or "Reconnecting...".
     */
    private static final int COLOR_OK = Color.parseColor("#18C9F4");
    private static final int COLOR_ERROR = Color.parseColor("#FF2148");
    private static final int COLOR_PENDING = Color.parseColor("#FFB74D");

    /**
     * Caps the attempts counted by usbReconnect and btReconnect; the counters go back to 0 in
     * onConnected, onStart and reconnectAfterDeviceChange.
     */
    private static final int MAX_RECONNECTS = 10;

    private final Activity activity;
    /**
     * Bound to the main looper, so posted Runnables touch views on the UI thread. removeCallbacks
     * only cancels the exact Runnable instance, which is why the retry tasks are final fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final TextView weightView;
    private final TextView unitView;

    /**
     * Set true by onConnected or when a bound service is already connected; usbReconnect keeps
     * retrying only while it is false.
     */
    private boolean connected;
    /**
     * True between onResume and onPause; btReconnect and bleReconnect return at once while it is
     * false.
     */
    private boolean active;
    /**
     * Holds the result of the last bindService, so unbindService is only called after a successful
     * bind.
     */
    private boolean bound;
    /**
     * Lets Connection start a connect only for the first binder delivered after this is set;
     * reconnectAfterDeviceChange sets it again before rebinding.
     */
    private boolean initialStart = true;

    // usb
    private SerialService usbService;
    /**
     * Carries an unfinished line from one USB read to the next; onConnected empties it.
     */
    private final StringBuilder usbBuffer = new StringBuilder();
    private int usbReconnectCount;

    // bt
    private B_SerialService btService;
    /**
     * Carries an unfinished line between Bluetooth read batches.
     */
    private final StringBuilder btBuffer = new StringBuilder();
    private int btReconnectCount;

    // ble
    private String bleDeviceName;
    /**
     * Time of the last BLE notification; it starts at construction and is reset in onResume and
     * after a scan-driven connect.
     */
    private Date lastBleData = new Date();

    private final UsbListener usbListener = new UsbListener();
    private final BtListener btListener = new BtListener();
    private final BleListener bleListener = new BleListener();
    private final Connection serviceConnection = new Connection();

    /**
     * Runs only while the type is "U". Each run makes one usbConnect attempt and reposts itself
     * every 3 s while still disconnected; after the tenth counted run the condition fails and the
     * chain ends until a counter reset.
     */
    private final Runnable usbReconnect = new Runnable() {
        @Override
        public void run() {
            if (!type().equalsIgnoreCase("U")) return;
            if (!connected && usbReconnectCount < MAX_RECONNECTS) {
                usbReconnectCount++;
                usbConnect();
                // usbConnect can return early without an error callback (device missing,
                // permission requested), so the retry has to be rescheduled here.
                if (!connected) {
                    handler.postDelayed(this, 3000L);
                }
            }
        }
    };

    /**
     * When the adapter is missing or off it polls every 5 s without spending an attempt. Otherwise
     * it makes one btConnect per run and does not repost; if btConnect throws, onConnectError
     * schedules the next run through scheduleReconnect.
     */
    private final Runnable btReconnect = new Runnable() {
        @Override
        public void run() {
            if (!active) return;

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                handler.postDelayed(this, 5000L);
                return;
            }

            if (btReconnectCount < MAX_RECONNECTS) {
                btReconnectCount++;
                btConnect();
            }
        }
    };

    /**
     * Checks once a second. If more than 2000 ms have passed since the last notification (for
     * example last packet at 0 ms, check at 2500 ms), it blanks both views, drops the BLE link and
     * hands over to bleReconnect after 3 s. It stops reposting itself until onResume or
     * OnBleScanComplete starts it again.
     */
    private final Runnable bleWatchdog = new Runnable() {
        @Override
        public void run() {
            long idle = new Date().getTime() - lastBleData.getTime();
            if (idle > 2000L) {
                weightView.setText("-----");
                unitView.setText("--");
                if (VerifyScreen.BLEControllerM != null) {
                    VerifyScreen.BLEControllerM.Disconnect();
                }
                handler.postDelayed(bleReconnect, 3000L);
            } else {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * While active and the shared controller is disconnected, it starts a scan every 3 s. The
     * result arrives in OnBleScanComplete, which connects by bleDeviceName. The loop ends once
     * IsConnectedM is true or the controller is null.
     */
    private final Runnable bleReconnect = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            if (VerifyScreen.BLEControllerM != null &&
                    !VerifyScreen.BLEControllerM.IsConnectedM) {
                VerifyScreen.BLEControllerM.StartScan(false, 2);
                handler.postDelayed(this, 3000L);
            }
        }
    };

    public WeightScaleLink(Activity activity, TextView weightView, TextView unitView) {
        this.activity = activity;
        this.weightView = weightView;
        this.unitView = unitView;
    }

    /**
     * Reads the preference on every call, so a changed setting applies without recreating this
     * object. Null becomes "", which matches no type, so nothing connects.
     */
    private String type() {
        String value = PrefManager.getPref(activity, PrefManager.PREF_CONNECTION_TYPE);
        return value == null ? "" : value;
    }

    /**
     * For "U" and "B" only the bind happens here; the connect starts later in
     * Connection.onServiceConnected. "BL" needs no service and goes straight to setUpBle; any
     * other value does nothing.
     */
    public void onCreate() {
        String type = type();
        if (type.equalsIgnoreCase("U")) {
            bound = activity.bindService(new Intent(activity, SerialService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } else if (type.equalsIgnoreCase("BL")) {
            setUpBle();
        } else if (type.equalsIgnoreCase("B")) {
            bound = activity.bindService(new Intent(activity, B_SerialService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * If the binder has already arrived, the listener is attached again (onStop detached it) and
     * the link is either marked live or reconnected with a fresh counter. Otherwise the service is
     * started, so it keeps running while started even without a binding.
     */
    public void onStart() {
        String type = type();

        if (type.equalsIgnoreCase("U")) {
            if (usbService != null) {
                usbService.attach(usbListener);
                if (usbService.isConnected()) {
                    connected = true;
                    showUnit("Kg", COLOR_OK);
                } else {
                    // Drops any pending retry chain and resets the count before posting a fresh
                    // attempt, so two chains never run side by side.
                    handler.removeCallbacks(usbReconnect);
                    usbReconnectCount = 0;
                    connected = false;
                    handler.post(this::usbConnect);
                }
            } else {
                activity.startService(new Intent(activity, SerialService.class));
            }
        } else if (type.equalsIgnoreCase("B")) {
            if (btService != null) {
                btService.attach(btListener);
                if (btService.isConnected()) {
                    connected = true;
                    showUnit("Kg", COLOR_OK);
                } else if (hasBtAddress()) {
                    handler.removeCallbacks(btReconnect);
                    btReconnectCount = 0;
                    connected = false;
                    handler.post(this::btConnect);
                }
            } else {
                activity.startService(new Intent(activity, B_SerialService.class));
            }
        }
    }

    /**
     * Because the BLE controller is shared, setting the context and callback here is what routes
     * its notifications to this instance. The watchdog restarts with a fresh timestamp, so its
     * first check after 1 s does not count time spent paused as silence.
     */
    public void onResume() {
        active = true;
        String type = type();

        if (type.equalsIgnoreCase("BL")) {
            BLEController ble = VerifyScreen.BLEControllerM;
            if (ble != null) {
                ble.SetContext(activity);
                ble.SetCallBack(bleListener);
                // An existing name is kept; reconnectAfterDeviceChange clears it so that it is
                // read again from the controller.
                if (bleDeviceName == null) {
                    bleDeviceName = ble.getConnectedDeviceName();
                }
                if (!ble.IsConnectedM) {
                    String address = PrefManager.getPref(activity, PrefManager.PREF_BLE_DEVICE_ADDRESS);
                    if (address != null && address.length() > 0) {
                        ble.ConnectToDeviceByAddress(address, false);
                    }
                }
            }
            lastBleData = new Date();
            handler.removeCallbacks(bleWatchdog);
            handler.postDelayed(bleWatchdog, 1000L);
        }
    }

    /**
     * A queued btReconnect is not removed here, but when it runs it returns at once because active
     * is false.
     */
    public void onPause() {
        active = false;
        handler.removeCallbacks(bleWatchdog);
        handler.removeCallbacks(bleReconnect);
    }

    /**
     * The USB retry is always cancelled. On a configuration change both listeners stay attached;
     * otherwise they are detached so the services stop calling into this instance, and onStart
     * attaches them again.
     */
    public void onStop() {
        handler.removeCallbacks(usbReconnect);
        if (activity.isChangingConfigurations()) return;
        if (usbService != null) usbService.detachIfAttached(usbListener);
        if (btService != null) btService.detachIfAttached(btListener);
    }

    /**
     * Cancels all four Runnables so that none touches the views after destruction. A failed unbind
     * is only logged, and bound is cleared either way.
     */
    public void onDestroy() {
        handler.removeCallbacks(usbReconnect);
        handler.removeCallbacks(btReconnect);
        handler.removeCallbacks(bleWatchdog);
        handler.removeCallbacks(bleReconnect);
        if (bound) {
            try {
                activity.unbindService(serviceConnection);
            } catch (Exception e) {
                Log.e(TAG, "unbind failed " + e);
            }
            bound = false;
        }
    }

    /**
     * Drops the current link and resets the retry count, then reconnects at once if the service
     * reference is still held. Otherwise it rebinds with initialStart set, so onServiceConnected
     * performs the first connect.
     */
    public void reconnectAfterDeviceChange() {
        String type = type();
        connected = false;

        if (type.equalsIgnoreCase("U")) {
            if (usbService != null && usbService.isConnected()) usbService.disconnect();
            handler.removeCallbacks(usbReconnect);
            usbReconnectCount = 0;
            if (usbService != null) {
                handler.post(this::usbConnect);
            } else {
                initialStart = true;
                bound = activity.bindService(new Intent(activity, SerialService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else if (type.equalsIgnoreCase("B")) {
            if (btService != null && btService.isConnected()) btService.disconnect();
            handler.removeCallbacks(btReconnect);
            btReconnectCount = 0;
            if (!hasBtAddress()) return;
            if (btService != null) {
                handler.post(this::btConnect);
            } else {
                initialStart = true;
                bound = activity.bindService(new Intent(activity, B_SerialService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else if (type.equalsIgnoreCase("BL")) {
            // The picker switched the controller to the new device; rescans must look for its name.
            bleDeviceName = null;
            // Reuses onResume to set the callback, connect by the saved address and restart the
            // watchdog.
            onResume();
        }
    }

    /**
     * Every type other than "U", including "BL", takes the Bluetooth branch. The service is both
     * stopped and unbound, and its reference cleared, so the connect methods do nothing until a
     * new binder arrives.
     */
    public void disconnectByUser() {
        connected = false;
        if (type().equalsIgnoreCase("U")) {
            handler.removeCallbacks(usbReconnect);
            if (usbService != null) usbService.disconnect();
            activity.stopService(new Intent(activity, SerialService.class));
            usbService = null;
        } else {
            handler.removeCallbacks(btReconnect);
            if (btService != null) btService.disconnect();
            activity.stopService(new Intent(activity, B_SerialService.class));
            btService = null;
        }
        // Unbound, so that a later bind calls onServiceConnected again.
        if (bound) activity.unbindService(serviceConnection);
        bound = false;
        showUnit("Disconnected", COLOR_ERROR);
    }

    /**
     * Parses the displayed text rather than a stored number. " 1.250 " gives 1.25. "-----"
     * survives the filter, fails parseDouble and yields 0.0 through the catch. "00000" and any
     * negative value also give 0.0.
     */
    public double getWeight() {
        try {
            String type = type();
            if (!type.equalsIgnoreCase("U") && !type.equalsIgnoreCase("B") && !type.equalsIgnoreCase("BL")) {
                return 0.0;
            }
            String text = weightView.getText().toString().trim();
            String clean = text.replaceAll("[^0-9.\\-]", "");
            if (clean.length() == 0 || clean.equals(".")) return 0.0;
            double parsed = Double.parseDouble(clean);
            return parsed > 0 ? parsed : 0.0;
        } catch (Exception e) {
            Log.e(TAG, "getWeight error " + e);
            return 0.0;
        }
    }

    private boolean hasBtAddress() {
        String address = PrefManager.getPref(activity, PrefManager.PREF_DEVICE_ADDRESS);
        return address != null && address.length() > 0;
    }

    private void showUnit(String text, int color) {
        unitView.setText(text);
        unitView.setTextColor(color);
    }

    private void showWeight(String text) {
        weightView.setText(text);
        showUnit("Kg", COLOR_OK);
    }

    /**
     * Clears the weight, then maps the text: messages containing "connection failed" or
     * "connection lost" show red "Not Connected", exactly "connected" shows "Connected", and
     * anything else is shown as is in amber.
     */
    private void status(String text) {
        weightView.setText("");
        if (text.contains("connection failed") || text.contains("connection lost")) {
            showUnit("Not Connected", COLOR_ERROR);
        } else if (text.equals("connected")) {
            showUnit("Connected", COLOR_OK);
        } else {
            showUnit(text, COLOR_PENDING);
        }
    }

    /**
     * Read for each batch in readSerial; with "G", values are divided by 1000, so 1250 shows as
     * 1.250.
     */
    private boolean isGrams() {
        return "G".equals(SharedPref.getString(activity, SharedPref.WEIGHT_READING_UNIT));
    }

    /**
     * The driver is probed in three stages: the default prober, then CustomProber, then a one-off
     * table that maps this device's vendor and product ids to the CDC-ACM driver. The saved port
     * index must exist on the driver. Each failure shows a status and returns without scheduling a
     * retry here.
     */
    private void usbConnect() {
        if (usbService == null) return;

        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        UsbDevice device = findSavedUsbScale(manager);
        if (device == null) {
            status("connection failed: device not found");
            return;
        }

        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) driver = CustomProber.getCustomProber().probeDevice(device);
        if (driver == null) {
            ProbeTable customTable = new ProbeTable();
            customTable.addProduct(device.getVendorId(), device.getProductId(), CdcAcmSerialDriver.class);
            UsbSerialProber customProber = new UsbSerialProber(customTable);
            driver = customProber.probeDevice(device);
        }
        if (driver == null) {
            status("connection failed: no driver for device");
            return;
        }

        int portNum = PrefManager.getINtPref(activity, PrefManager.PREF_PORT);
        if (driver.getPorts().size() <= portNum) {
            status("connection failed: not enough ports at device");
            return;
        }

        UsbSerialPort usbSerialPort = driver.getPorts().get(portNum);
        UsbDeviceConnection usbConnection = manager.openDevice(driver.getDevice());

        // Without permission it sends the system permission request with a broadcast PendingIntent
        // and returns without a status or retry.
        if (usbConnection == null && !manager.hasPermission(driver.getDevice())) {
            // FLAG_IMMUTABLE exists from API 23 (M), so earlier versions pass no flags.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent intent = PendingIntent.getBroadcast(activity, 0,
                    new Intent("com.selrolia.offlinefruitvegpos.GRANT_USB"), flags);
            manager.requestPermission(driver.getDevice(), intent);
            return;
        }

        if (usbConnection == null) {
            status("connection failed: open failed");
            return;
        }

        // Opens the port at 8 data bits, 1 stop bit and no parity, at the baud rate from
        // preferences. On failure the port and connection are closed before onConnectError
        // schedules a retry.
        try {
            usbSerialPort.open(usbConnection);
            usbSerialPort.setParameters(PrefManager.getINtPref(activity, PrefManager.PREF_BAUD),
                    UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            usbService.connect(new SerialSocket(activity.getApplicationContext(), usbConnection, usbSerialPort));
            onConnected();
        } catch (Exception e) {
            try {
                usbSerialPort.close();
            } catch (Exception ignored) {
            }
            usbConnection.close();
            onConnectError(e);
        }
    }

    /**
     * A vendor and product id match returns at once. Otherwise the last listed device whose id
     * equals the saved device id and that has no printer interface is used. A saved vendor id of 0
     * turns off the id-pair match, leaving only the device-id fallback.
     */
    private UsbDevice findSavedUsbScale(UsbManager manager) {
        int savedVid = PrefManager.getINtPref(activity, PrefManager.PREF_DEVICE_VID);
        int savedPid = PrefManager.getINtPref(activity, PrefManager.PREF_DEVICE_PID);
        int savedDeviceId = PrefManager.getINtPref(activity, PrefManager.PREF_DEVICE);
        UsbDevice fallback = null;

        for (UsbDevice device : manager.getDeviceList().values()) {
            if (savedVid != 0 && device.getVendorId() == savedVid && device.getProductId() == savedPid) {
                return device;
            }
            if (device.getDeviceId() == savedDeviceId && !isUsbPrinter(device)) {
                fallback = device;
            }
        }

        return fallback;
    }

    /**
     * True as soon as any interface reports the printer class, so the device-id fallback never
     * selects a printer.
     */
    private boolean isUsbPrinter(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows "connecting..." and hands a new socket to the service; success or failure comes back
     * through BtListener. Any exception thrown while looking up the adapter or device goes to
     * onConnectError.
     */
    private void btConnect() {
        if (btService == null) return;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String address = PrefManager.getPref(activity, PrefManager.PREF_DEVICE_ADDRESS);
            BluetoothDevice device = adapter.getRemoteDevice(address);
            status("connecting...");
            btService.connect(new B_SerialSocket(activity.getApplicationContext(), device));
        } catch (Exception e) {
            onConnectError(e);
        }
    }

    /**
     * Resets both counters and cancels both retry chains whatever the transport. "00000" stays
     * until the first reading replaces it, and getWeight reads it as 0.0.
     */
    private void onConnected() {
        status("connected");
        connected = true;
        usbReconnectCount = 0;
        btReconnectCount = 0;
        usbBuffer.setLength(0);
        handler.removeCallbacks(usbReconnect);
        handler.removeCallbacks(btReconnect);
        weightView.setText("00000");
    }

    private void onConnectError(Exception e) {
        status("connection failed: " + e.getMessage());
        scheduleReconnect();
    }

    private void onIoError(Exception e) {
        status("connection lost: " + e.getMessage());
        scheduleReconnect();
    }

    /**
     * Removing before posting keeps one pending retry even when errors repeat. Every type other
     * than "U" takes the Bluetooth branch; with no saved address it returns before
     * "Reconnecting...", leaving the "Not Connected" text set by status.
     */
    private void scheduleReconnect() {
        connected = false;
        if (type().equalsIgnoreCase("U")) {
            if (usbService != null) usbService.disconnect();
            handler.removeCallbacks(usbReconnect);
            handler.postDelayed(usbReconnect, 3000L);
        } else {
            if (btService != null) btService.disconnect();
            if (!hasBtAddress()) return;
            handler.removeCallbacks(btReconnect);
            handler.postDelayed(btReconnect, 3000L);
        }
        showUnit("Reconnecting...", COLOR_PENDING);
    }

    // buffers partial lines and shows the numeric value of each complete line
    private void readSerial(StringBuilder queue, String data) {
        // Past 256 characters only the last 64 are kept; for example 300 characters lose the first
        // 236.
        queue.append(data);

        if (queue.length() > 256) {
            queue.delete(0, queue.length() - 64);
        }

        String text = queue.toString();
        // The -1 limit keeps a trailing empty string when the text ends in a line break, and that
        // empty entry is skipped by the loop. Otherwise the last fragment is unfinished and goes
        // back into the queue. For "1.2\r\n3." the lines are "1.2" and "3.": "1.2" shows as 1.200
        // and "3." waits for more data.
        String[] lines = text.split("[\r\n]+", -1);
        boolean hasEnd = text.endsWith("\r") || text.endsWith("\n");
        queue.setLength(0);

        int count = hasEnd ? lines.length : lines.length - 1;
        if (!hasEnd && lines.length > 0) {
            queue.append(lines[lines.length - 1]);
        }

        boolean grams = isGrams();

        for (int i = 0; i < count; i++) {
            // Only digits and dots remain, so a sign and unit letters are dropped: "-0.50kg"
            // becomes "0.50". Text with two dots, such as "1.2.3", fails to parse and is skipped.
            String clean = lines[i].trim().replaceAll("[^0-9.]", "");
            if (clean.isEmpty() || clean.equals(".")) continue;

            try {
                double value = Double.parseDouble(clean);
                if (grams) value = value / 1000.0;
                final String weight = String.format(Locale.US, "%.3f", value);
                // runOnUiThread makes the view update happen on the UI thread, whichever thread
                // delivered the data.
                activity.runOnUiThread(() -> showWeight(weight));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Creates the shared controller only if none exists and stores it in
     * VerifyScreen.BLEControllerM, where onResume and the reconnect tasks find it. The connected
     * device name is remembered for later rescans. Any exception is only logged.
     */
    private void setUpBle() {
        try {
            BLEController ble = VerifyScreen.BLEControllerM;
            if (ble == null) {
                ble = new BLEController();
                VerifyScreen.BLEControllerM = ble;
            }
            ble.SetContext(activity);
            ble.SetCallBack(bleListener);
            ble.Initialize();
            bleDeviceName = ble.getConnectedDeviceName();

            if (!ble.IsConnectedM) {
                String address = PrefManager.getPref(activity, PrefManager.PREF_BLE_DEVICE_ADDRESS);
                if (address != null && address.length() > 0) {
                    ble.ConnectToDeviceByAddress(address, false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "BLE setup error " + e);
        }
    }

    // packet payload sits between '!' and '#'; a trailing control byte marks an appended 4-char unit
    private void processBlePacket(byte[] packet) {
        // Both searches return when they run past the packet without finding their marker. The '#'
        // search starts at the '!' itself.
        if (packet.length < 2) return;

        int start = 0;
        while (packet[start] != '!') {
            start++;
            if (start >= packet.length) return;
        }

        int end = start;
        while (packet[end] != '#') {
            end++;
            if (end >= packet.length) return;
        }

        byte[] payload = new byte[end - start - 1];
        System.arraycopy(packet, start + 1, payload, 0, payload.length);
        if (payload.length == 0) return;

        String unit = "";
        int length = payload.length;

        // A last payload byte of 15 or less is dropped, and at least 3 bytes must remain. For
        // "0.500 kg \r" (10 bytes), byte 6 is 'k', which is above 57, so bytes 5 to 8 give the
        // unit " kg " (shown trimmed) and the weight is "0.500". A larger last byte shows the
        // whole payload and clears the unit.
        if (payload[payload.length - 1] <= 15) {
            length = payload.length - 1;
            if (length < 3) return;
            if (payload.length >= 5 && payload[payload.length - 4] > 57) {
                unit = new String(payload, payload.length - 5, 4);
                length = payload.length - 5;
            }
        }

        weightView.setText(new String(payload, 0, length));
        unitView.setText(unit.trim());
    }

    /**
     * onServiceConnected recognises the service from the binder's class; onServiceDisconnected
     * clears both references, so usbConnect and btConnect return early until a new binder arrives.
     */
    private class Connection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof SerialService.SerialBinder) {
                usbService = ((SerialService.SerialBinder) binder).getService();
                usbService.attach(usbListener);
                if (initialStart) {
                    initialStart = false;
                    if (usbService.isConnected()) {
                        connected = true;
                        showUnit("Kg", COLOR_OK);
                    } else {
                        // The first connect is posted to the UI thread instead of being run inside
                        // the binding callback.
                        activity.runOnUiThread(WeightScaleLink.this::usbConnect);
                    }
                }
            } else if (binder instanceof B_SerialService.SerialBinder) {
                btService = ((B_SerialService.SerialBinder) binder).getService();
                btService.attach(btListener);
                if (initialStart) {
                    initialStart = false;
                    if (btService.isConnected()) {
                        connected = true;
                        showUnit("Kg", COLOR_OK);
                    } else {
                        activity.runOnUiThread(WeightScaleLink.this::btConnect);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            usbService = null;
            btService = null;
        }
    }

    /**
     * Forwards each serial event to the shared handlers; reads go into usbBuffer.
     */
    private class UsbListener implements SerialListener {

        @Override
        public void onSerialConnect() {
            onConnected();
        }

        @Override
        public void onSerialConnectError(Exception e) {
            onConnectError(e);
        }

        @Override
        public void onSerialRead(byte[] data) {
            readSerial(usbBuffer, new String(data));
        }

        @Override
        public void onSerialIoError(Exception e) {
            onIoError(e);
        }
    }

    /**
     * Reads are handled only through the queue variant, which joins the chunks in order before
     * splitting lines from btBuffer; the single-array variant does nothing.
     */
    private class BtListener implements B_SerialListener {

        @Override
        public void onSerialConnect() {
            onConnected();
        }

        @Override
        public void onSerialConnectError(Exception e) {
            onConnectError(e);
        }

        @Override
        public void onSerialRead(byte[] data) {
        }

        @Override
        public void onSerialRead(ArrayDeque<byte[]> datas) {
            StringBuilder text = new StringBuilder();
            for (byte[] data : datas) {
                text.append(new String(data));
            }
            readSerial(btBuffer, text.toString());
        }

        @Override
        public void onSerialIoError(Exception e) {
            onIoError(e);
        }
    }

    /**
     * The error, disconnect and progress callbacks are ignored, so a lost link is noticed only
     * when bleWatchdog sees no data.
     */
    private class BleListener implements BLEControllerCallback {

        @Override
        public void ErrorsOccured(String message) {
        }

        @Override
        public void DeviceIsDisconnected() {
        }

        /**
         * Ignores the scanned devices and connects by the remembered name. The watchdog restarts,
         * with a 5 s grace period, only if IsConnectedM is already true right after the call and
         * the screen is active.
         */
        @Override
        public void OnBleScanComplete(HashMap<String, BluetoothDevice> devices) {
            BLEController ble = VerifyScreen.BLEControllerM;
            if (ble != null && !ble.IsConnectedM) {
                ble.ConnectToDevice(bleDeviceName, false);
                if (ble.IsConnectedM && active) {
                    lastBleData = new Date();
                    handler.removeCallbacks(bleWatchdog);
                    handler.postDelayed(bleWatchdog, 5000L);
                }
            }
        }

        @Override
        public void ShowProgressMessage(String message) {
        }

        /**
         * Posted to the main handler, so the timestamp and the views are updated on the thread
         * where bleWatchdog reads them.
         */
        @Override
        public void NotificationReceived(byte[] data) {
            handler.post(() -> {
                lastBleData = new Date();
                processBlePacket(data);
            });
        }
    }
}
