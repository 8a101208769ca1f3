/*
 * Lets the user pick a BLE scale. It reuses or creates the shared VerifyScreen.BLEControllerM,
 * scans for SCAN_SECONDS on every resume and Scan tap, and lists the found devices sorted by name.
 * Choosing one saves it and starts connecting the shared controller to its address. It then goes
 * back to the screen picked by SellActivity.scaleReturnTarget with EXTRA_SCALE_DEVICE_CHANGED set.
 */
package com.selrolia.offlinefruitvegpos.hardware.scale.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.VerifyScreen;
import com.selrolia.offlinefruitvegpos.data.prefs.PrefManager;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Scans for BLE scales through the shared BLEController and lists them by name. Tapping one saves
 * the device as the BLE scale ("BL"), switches the shared link over to it and returns to the
 * screen that opened this one.
 */
public class DeviceScanActivityNew extends AppCompatActivity implements BLEControllerCallback {

    private static final int SCAN_SECONDS = 5;

    /**
     * Kept in the same order as the adapter's rows, so a tapped row's index picks its device.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView txtStatus;
    private BLEController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);
        txtStatus = findViewById(R.id.txtScaleStatus);
        ListView list = findViewById(R.id.listScaleDevices);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, index, id) -> select(devices.get(index)));
        findViewById(R.id.btnScaleScan).setOnClickListener(v -> scan());

        // The controller outlives this screen: whichever screen runs first creates it and stores
        // it for the others.
        controller = VerifyScreen.BLEControllerM;
        if (controller == null) {
            controller = new BLEController();
            VerifyScreen.BLEControllerM = controller;
        }
        // The context and Bluetooth adapter are set again for this screen before any scan.
        controller.SetContext(this);
        controller.Initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume so that scan results come back to this screen even after another
        // screen has taken over the shared controller's callback.
        controller.SetCallBack(this);
        scan();
    }

    private void scan() {
        devices.clear();
        adapter.clear();
        txtStatus.setText("Scanning...");
        controller.StartScan(true, SCAN_SECONDS);
    }

    private void select(BluetoothDevice device) {
        PrefManager.savePref(this, PrefManager.PREF_CONNECTION_TYPE, "BL");
        PrefManager.savePref(this, PrefManager.PREF_BLE_DEVICE_ADDRESS, device.getAddress());
        // The connection is only started here, and it keeps going after this screen finishes
        // because the shared controller holds it.
        controller.ConnectToDeviceByAddress(device.getAddress(), false);

        Intent back = new Intent(this, SellActivity.scaleReturnTarget(getIntent()));
        // When an instance of the target screen is already in the task, it is brought back and
        // anything above it is cleared, instead of stacking a new copy.
        back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        back.putExtra(SellActivity.EXTRA_SCALE_DEVICE_CHANGED, true);
        startActivity(back);
        finish();
    }

    @Override
    public void OnBleScanComplete(HashMap<String, BluetoothDevice> found) {
        devices.clear();
        adapter.clear();
        // Copying into a TreeMap sorts the rows by name, so Scale-B, Apple and Kitchen are listed
        // as Apple, Kitchen, Scale-B.
        for (Map.Entry<String, BluetoothDevice> entry : new TreeMap<>(found).entrySet()) {
            devices.add(entry.getValue());
            adapter.add(entry.getKey() + "\n" + entry.getValue().getAddress());
        }
        txtStatus.setText(devices.isEmpty() ? "No BLE scale found. Switch the scale on and tap Scan."
                : "Tap the scale to use it");
    }

    @Override
    public void ErrorsOccured(String message) {
        txtStatus.setText(message);
    }

    @Override
    public void ShowProgressMessage(String message) {
        txtStatus.setText(message);
    }

    @Override
    public void DeviceIsDisconnected() {
    }

    @Override
    public void NotificationReceived(byte[] data) {
    }
}
