/*
 * Lets the user pick a classic Bluetooth scale from the bonded devices, skipping LE-only ones. The
 * list is refreshed on every resume and on Refresh, so a device paired in the system settings
 * shows up on return. Choosing one saves the connection type and address, then goes back to the
 * screen picked by SellActivity.scaleReturnTarget; no connection is opened here.
 */
package com.selrolia.offlinefruitvegpos.hardware.scale.bt.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.prefs.PrefManager;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired classic Bluetooth devices. Tapping one saves it as the Bluetooth scale ("B")
 * and returns to the screen that opened this one. Pairing itself is done in Android's settings.
 */
public class BluetoothDeviceActivity extends AppCompatActivity {

    /**
     * Kept in the same order as the adapter rows, so the tapped index picks the matching device.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView txtStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device_list);
        txtStatus = findViewById(R.id.txtScaleStatus);
        ListView list = findViewById(R.id.listScaleDevices);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, index, id) -> select(devices.get(index)));
        findViewById(R.id.btnScaleRefresh).setOnClickListener(v -> refresh());
        findViewById(R.id.btnScaleBtSettings).setOnClickListener(v ->
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume picks up devices paired in the Bluetooth settings that the
        // settings button opens.
        refresh();
    }

    private void refresh() {
        devices.clear();
        adapter.clear();
        // A null default adapter means the device has no Bluetooth, and the list then stays empty.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            txtStatus.setText("There is no Bluetooth support on this device");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            txtStatus.setText("Bluetooth is off. Turn it on in Bluetooth settings.");
            return;
        }
        // Reading bonded devices or their names can need the Bluetooth connect permission; without
        // it, whatever rows were added so far stay listed and the status shows the error.
        try {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                // Classic serial scales only; BLE-only devices are picked on the BLE screen.
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) continue;
                devices.add(device);
                // Devices without a name are listed as Unnamed device, and the address is shown
                // below the name in either case.
                adapter.add((device.getName() == null ? "Unnamed device" : device.getName()) + "\n" + device.getAddress());
            }
        } catch (SecurityException e) {
            txtStatus.setText("Bluetooth permission missing");
            return;
        }
        txtStatus.setText(devices.isEmpty() ? "No paired device. Pair the scale in Bluetooth settings first."
                : "Tap a paired scale to use it");
    }

    private void select(BluetoothDevice device) {
        PrefManager.savePref(this, PrefManager.PREF_CONNECTION_TYPE, "B");
        PrefManager.savePref(this, PrefManager.PREF_DEVICE_ADDRESS, device.getAddress());

        // EXTRA_SCALE_DEVICE_CHANGED marks the return as a changed device, and CLEAR_TOP with
        // SINGLE_TOP brings back an existing instance of the target rather than adding another
        // one.
        Intent back = new Intent(this, SellActivity.scaleReturnTarget(getIntent()));
        back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        back.putExtra(SellActivity.EXTRA_SCALE_DEVICE_CHANGED, true);
        startActivity(back);
        finish();
    }
}
