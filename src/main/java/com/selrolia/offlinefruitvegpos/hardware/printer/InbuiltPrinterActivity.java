package com.selrolia.offlinefruitvegpos.hardware.printer;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;

import java.io.UnsupportedEncodingException;

/**
 * Telpo built-in printer: prints the receipt PrintUtil.print stored under VALUEPRINTING on the device's own thermal
 * printer (an internal USB printer), then closes. Without such a printer the receipt stays on screen with a message.
 */
public class InbuiltPrinterActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inbuilt_printer);
		TextView receipt = findViewById(R.id.inbuiltprinter);
		String printContent = SharedPref.getString(this, SharedPref.VALUEPRINTING);
		if (printContent.length() == 0) {
			Toast.makeText(this, getString(R.string.empty), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		receipt.setText(printContent.replace("\r", ""));
		UsbAdmin printer = new UsbAdmin(this);
		printer.Openusb();
		try {
			// receipt, then feed two lines and cut
			if (printer.GetUsbStatus() && printer.sendCommand((printContent + "\n\n").getBytes("GBK"))
					&& printer.sendCommand(new byte[]{0x0a, 0x0a, 0x1d, 0x56, 0x01})) {
				finish();
				return;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Toast.makeText(this, "No built-in printer found", Toast.LENGTH_LONG).show();
	}
}
