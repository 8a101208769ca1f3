/*
 * Builds a pick list of USB serial ports and stores the chosen one as the scale connection.
 * refresh runs on each resume and on the Refresh button. It probes every attached device with the
 * default prober, then with the custom one, and adds one entry per port to both rows and the
 * adapter in the same order. That way a tapped list position indexes rows directly. select writes
 * the device, port, ids and baud rate to preferences, then brings the return screen back with a
 * device-changed flag.
 */
package com.selrolia.offlinefruitvegpos.hardware.scale.usb.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.prefs.PrefManager;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.CustomProber;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attached USB devices, one row per serial port, with the baud rate to use. Tapping a
 * row saves it as the USB scale ("U") and returns to the screen that opened this one.
 */
public class DeviceActivity extends AppCompatActivity {

    /**
     * One list entry: a device and a port index on it. A device with no driver gets a single row
     * with port 0.
     */
    private static class Row {
        UsbDevice device;
        int port;
    }

    private final List<Row> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private Spinner spinBaud;
    private TextView txtStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_device_list);
        txtStatus = findViewById(R.id.txtScaleStatus);
        spinBaud = findViewById(R.id.spinScaleBaud);
        ListView list = findViewById(R.id.listScaleDevices);

        // The baud choices come from a string array resource. The selected string is parsed back
        // to an int in select().
        ArrayAdapter<CharSequence> bauds = ArrayAdapter.createFromResource(this, R.array.baud_rates,
                android.R.layout.simple_spinner_item);
        bauds.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinBaud.setAdapter(bauds);
        int saved = PrefManager.getINtPref(this, PrefManager.PREF_BAUD);
        // A saved 0 falls back to 9600. A saved rate that is not in the array gives position -1,
        // which leaves the spinner on its first item.
        int position = bauds.getPosition(String.valueOf(saved == 0 ? 9600 : saved));
        if (position >= 0) spinBaud.setSelection(position);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, index, id) -> select(rows.get(index)));
        findViewById(R.id.btnScaleRefresh).setOnClickListener(v -> refresh());
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // Both lists are rebuilt together. They must keep the same length and order, or the click
        // handler picks the wrong row.
        rows.clear();
        adapter.clear();
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
            if (driver == null) driver = CustomProber.getCustomProber().probeDevice(device);
            // A device no prober knows is still offered: the scale screens then try it as CDC-ACM.
            int ports = driver == null ? 1 : driver.getPorts().size();
            // The driver class name is shortened for display, e.g. CdcAcmSerialDriver becomes
            // CdcAcm.
            String driverName = driver == null ? "no driver, tried as CDC-ACM"
                    : driver.getClass().getSimpleName().replace("SerialDriver", "");
            for (int port = 0; port < ports; port++) {
                Row row = new Row();
                row.device = device;
                row.port = port;
                rows.add(row);
                // Label example: product name Scale with vendor 0x1A2B and product 0x0C shows
                // "Scale  (VID 1A2B, PID 000C)", then the driver name on a second line. ", port N"
                // is added only for multi-port drivers.
                adapter.add((device.getProductName() == null ? "USB device" : device.getProductName())
                        + String.format("  (VID %04X, PID %04X)", device.getVendorId(), device.getProductId())
                        + "\n" + driverName + (ports > 1 ? ", port " + port : ""));
            }
        }
        txtStatus.setText(rows.isEmpty() ? "No USB device found. Plug in the scale and tap Refresh."
                : "Tap the scale's USB port to use it");
    }

    private void select(Row row) {
        PrefManager.savePref(this, PrefManager.PREF_CONNECTION_TYPE, "U");
        PrefManager.saveIntPref(this, PrefManager.PREF_DEVICE, row.device.getDeviceId());
        PrefManager.saveIntPref(this, PrefManager.PREF_PORT, row.port);
        PrefManager.saveIntPref(this, PrefManager.PREF_DEVICE_VID, row.device.getVendorId());
        PrefManager.saveIntPref(this, PrefManager.PREF_DEVICE_PID, row.device.getProductId());
        PrefManager.saveIntPref(this, PrefManager.PREF_BAUD, Integer.parseInt(spinBaud.getSelectedItem().toString()));

        // CLEAR_TOP with SINGLE_TOP returns to an existing instance of the target screen and
        // removes the screens above it. The existing instance receives this intent instead of a
        // new one being created. finish() keeps this list from staying in the back stack.
        Intent back = new Intent(this, SellActivity.scaleReturnTarget(getIntent()));
        back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        back.putExtra(SellActivity.EXTRA_SCALE_DEVICE_CHANGED, true);
        startActivity(back);
        finish();
    }
}
