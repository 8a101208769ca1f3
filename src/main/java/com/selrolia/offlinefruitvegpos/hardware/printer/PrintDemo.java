package com.selrolia.offlinefruitvegpos.hardware.printer;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.hardware.printer.bluetooth.BluetoothPrinterManager;

/**
 * Shenzhen Bluetooth printer: prints the receipt PrintUtil.doPrint stored under the "billdate" preference on the
 * first paired Bluetooth printer, then closes.
 */
public class PrintDemo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String data = PreferenceManager.getDefaultSharedPreferences(this).getString("billdate", "");
		if (data.length() == 0) {
			Toast.makeText(this, getString(R.string.empty), Toast.LENGTH_LONG).show();
		} else {
			new BluetoothPrinterManager(getApplicationContext()).printBluetooth(data);
		}
		finish();
	}
}
