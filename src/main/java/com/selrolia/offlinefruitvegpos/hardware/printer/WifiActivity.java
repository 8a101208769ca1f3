/*
 * Connects to a network printer whose IP address is stored in the PrintSettings row with id 1,
 * using port 9100, and prints text passed in the "print" extra. onCreate rewrites the text's line
 * endings and adds feed lines the same way the USB screen does. It then closes any open port and
 * opens the network one, reporting the result in txtTips. Each press of btn_print sends the text
 * through HPRTPrinterHelper: encoding, initialize, text, cut, cash drawer, initialize again,
 * after-action. onDestroy closes the port while the static helper is non-null.
 */
package com.selrolia.offlinefruitvegpos.hardware.printer;

import HPRTAndroidSDK.HPRTPrinterHelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.PrintSettings;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

public class WifiActivity extends Activity {
	/**
	 * Static and shared across instances; here it is only reassigned, never set to null, so
	 * onDestroy always tries PortClose.
	 */
	private static HPRTPrinterHelper HPRTPrinterw = new HPRTPrinterHelper();
	private Button btn_print;
	private TextView txtTips;
	private Context thisCon;
	/**
	 * Joined after a comma to the stored IP address to form the "address,port" string given to
	 * PortOpen. 9100 is the port commonly used for raw network printing.
	 */
	private String strPort = "9100";
	private String data = "";
	private PublicAction PAct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Disables StrictMode checks on this thread, so the socket opened by PortOpen in onCreate
		// is not rejected for running on the main thread.
		StrictMode.ThreadPolicy policy = new
		StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.wifi_main);
		thisCon = this;
		btn_print = (Button) findViewById(R.id.btn_print);
		txtTips = (TextView) findViewById(R.id.txtTips);
		txtTips.setText("");
		PAct = new PublicAction(thisCon);

		try{
			Bundle bu = getIntent().getExtras();
			if(bu != null){
				data = (String)bu.get("print");

				SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(thisCon);
				// Example with mode 0 and addNum 3: "x\n\ry" becomes "x\ny\n\n\n". Only "\n\r"
				// pairs are rewritten.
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
						// Replacing the pair with itself is a no-op, so this case only appends the
						// endings.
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

		try {
			if (HPRTPrinterw != null) {
				// Closes whatever connection the shared helper left open before opening the
				// network port.
				HPRTPrinterHelper.PortClose();
			}
			// If row 1 is missing, the call chain throws, and the catch below writes the message
			// into txtTips instead of connecting.
			String printerIPAddress = DaoService.dbHelper.queryById(1L, PrintSettings.class).getPrinterIpAdress();
			System.out.println("printerIPAddress============"+printerIPAddress);

			HPRTPrinterw = new HPRTPrinterHelper(thisCon, "");
			// A non-zero return is reported as a connection error, zero as connected; the click
			// handler runs either way.
			if (HPRTPrinterHelper.PortOpen("" + printerIPAddress + "," + strPort) != 0) {
				txtTips.setText(txtTips.getText().toString() + "\n"
						+ thisCon.getString(R.string.activity_main_connecterr));
			} else {
				txtTips.setText(txtTips.getText().toString() + "\n"
						+ thisCon.getString(R.string.activity_main_connected));
			}

		} catch (Exception e) {
			e.printStackTrace();
			txtTips.setText(txtTips.getText().toString() + "\n"
					+ e.getMessage());
		}

		btn_print.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				try{

					//--------Set the printer language encoding
					PAct.LanguageEncode();
					//--------Initialize the printer
					PAct.BeforePrintAction();
					//--------Print out the text
					HPRTPrinterHelper.PrintText( data
						, 0, 0, 0);
                    // A cut failure is shown as a toast and a cash drawer failure only logged;
                    // printing continues to Initialize and AfterPrintAction either way.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			if(HPRTPrinterw != null){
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
