/*
 * Takes the text passed in the "print" extra and rewrites its line endings according to the saved
 * preference. It appends feed lines to the text, then looks for attached USB devices with a
 * printer-class interface and asks the user for permission to use each one. When permission comes
 * back, mUsbReceiver opens the port on that device. Each press of btn_print then sends the text
 * through HPRTPrinterHelper in a fixed order: encoding, initialize, text, cut, cash drawer,
 * initialize again, after-action. The fields data and device, and the static helper, are shared
 * between onCreate, the receiver, the click handler and onDestroy.
 */
package com.selrolia.offlinefruitvegpos.hardware.printer;

import HPRTAndroidSDK.HPRTPrinterHelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

public class UsbActivity extends Activity {
	/**
	 * Static, so it is shared by every instance of this activity. onCreate and onDestroy call
	 * PortClose only while it is non-null, and the receiver sets it to null when opening the port
	 * fails.
	 */
	private static HPRTPrinterHelper HPRTPrinteru = new HPRTPrinterHelper();
	private UsbManager mUsbManager = null;
	private UsbDevice device = null;
	private PendingIntent mPermissionIntent = null;
	private static final String ACTION_USB_PERMISSION = "";
	private Button btn_print;
	private TextView txtTips;
	private Context thisCon;
	/**
	 * Filled from the "print" extra in onCreate and read again on each press of btn_print.
	 */
	private String data = "";

	private PublicAction PAct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// permitAll turns off StrictMode's checks for this thread, so the SDK's blocking port and
		// print calls made on the main thread are not flagged.
		StrictMode.ThreadPolicy policy = new
		StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.usb_main);
		thisCon = this;
		btn_print = (Button) findViewById(R.id.btn_print);
		txtTips = (TextView) findViewById(R.id.txtTips);
		txtTips.setText("");


		try{
			Bundle bu = getIntent().getExtras();
			if(bu != null){
				data = (String)bu.get("print");

				SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(thisCon);
				// mode picks the line ending and addNum how many endings are appended, 8 by
				// default. Only "\n\r" pairs are rewritten; a lone "\n" or "\r" is left alone.
				// Example: mode 1 with addNum 2 turns "a\n\rb" into "a\rb\r\r".
				int mode = preference.getInt(Apputil.NEWLINE_PREF, 0);
				int addNum = preference.getInt(Apputil.PREF_ADDLINE, 8);
				// 0: LF, 1: CR, 2: LF+CR line endings
				switch (mode) {
					case 0:
						data = data.replace("\n\r", "\n");
						for(int i = 0;i < addNum;i++){
							data = data+"\n";
						}
						break;
					case 1:
						data = data.replace("\n\r", "\r");
						for(int i = 0;i < addNum;i++){
							data = data+"\r";
						}
						break;
					case 2:
						// Replacing the pair with itself changes nothing, so in this mode only the
						// trailing endings are added.
						data = data.replace("\n\r", "\n\r");
						for(int i = 0;i < addNum;i++){
							data = data+"\n\r";
						}
						break;
					default:
						data = data.replace("\n\r", "\n");
						for(int i = 0;i < addNum;i++){
							data = data+"\n";
						}
						break;
				}
			}
		}catch(Exception e){e.printStackTrace();}

		PAct = new PublicAction(thisCon);

		// From Android 12 on, a PendingIntent must state its mutability. It is mutable so the
		// system can add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the broadcast that
		// mUsbReceiver reads.
		mPermissionIntent = PendingIntent.getBroadcast(thisCon, 0, new Intent(
				ACTION_USB_PERMISSION).setPackage(thisCon.getPackageName()),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		ContextCompat.registerReceiver(thisCon, mUsbReceiver,filter,ContextCompat.RECEIVER_NOT_EXPORTED);
		try {
			// Closes any port still open from an earlier instance before a new helper is built,
			// because the static PortOpen and PortClose calls act on one shared connection.
			if (HPRTPrinteru != null) {
				HPRTPrinterHelper.PortClose();
			}
			HPRTPrinteru = new HPRTPrinterHelper(thisCon, "");
			mUsbManager = (UsbManager) thisCon.getSystemService(Context.USB_SERVICE);
			boolean bHavePrinter = false;
			// device is overwritten on each pass, and permission is requested once for each
			// printer-class interface. A device with two such interfaces is asked for twice. The
			// receiver later replaces device with the one named in the reply.
			for (final UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
				device = usbDevice;
				UsbInterface intf = null;
				int icount = device.getInterfaceCount();
				for(int i = 0; i < icount; i++)
				{
					intf = device.getInterface(i);
					if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)
					{
						bHavePrinter = true;
						mUsbManager.requestPermission(device, mPermissionIntent);
					}
				}

			}
			if (!bHavePrinter) {
				txtTips.setText(txtTips.getText().toString() + "\n"+ thisCon.getString(R.string.activity_main_connect_usb_printer));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(thisCon, "error==" + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}

		// A failed cut shows a toast and a failed cash drawer is only logged; neither stops the
		// steps after it. Any other failure ends the sequence and adds its message to txtTips.
		btn_print.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				try{
					//--------Set the printer language encoding
					PAct.LanguageEncode();
					//--------Initialize the printer
					PAct.BeforePrintAction();
					//--------Print out the text
					HPRTPrinterHelper.PrintText(data
							, 0, 0, 0);
					try {//--------Cutter exception
						HPRTPrinterHelper.CutPaper(66, 10);
					} catch (Exception e) {//--------dealing with anomalies
						e.printStackTrace();
						Toast.makeText(thisCon, "" + e.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
					//--------Open cash box control
					try {
						HPRTPrinterHelper.OpenCashdrawer(1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					//--------Printer initialization
					HPRTPrinterHelper.Initialize();
					//--------Post-action
					PAct.AfterPrintAction();

				}catch(Exception e){
					e.printStackTrace();
					txtTips.setText(txtTips.getText().toString() + "\n"
							+ e.getMessage());
				}
			}
		});


	}

	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				String action = intent.getAction();
				if (ACTION_USB_PERMISSION.equals(action)) {
					synchronized (this) {
						device = (UsbDevice) intent
								.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if (intent.getBooleanExtra(
								UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
							// A non-zero return from PortOpen is treated as a failed connection.
							// Nulling the helper then makes onDestroy skip PortClose.
							if (HPRTPrinterHelper.PortOpen(device)!=0) {
								 HPRTPrinteru = null;
								txtTips.setText(txtTips.getText().toString()
										+ "\n"
										+ thisCon
												.getString(R.string.activity_main_connecterr));
							} else {
								txtTips.setText(txtTips.getText().toString()
										+ "\n"
										+ thisCon
												.getString(R.string.activity_main_connected));
                            }
						}
					}
				}

				if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					device = (UsbDevice) intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device != null) {
						HPRTPrinterHelper.PortClose();
					}
				}
			}catch(Exception e){
				Log.e("", "Activity_Main --> mUsbReceiver " + e.getMessage());
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			// Closes the port only while the shared helper is non-null, which is not the case
			// after a failed open in the receiver.
			if(HPRTPrinteru != null){
				HPRTPrinterHelper.PortClose();
			}
		}catch(Exception e){
			Log.e("", "Activity_Main --> onClickClose " + e.getMessage());
		}
	}

	@Override
	public void onBackPressed(){
		this.finish();
	}
}
