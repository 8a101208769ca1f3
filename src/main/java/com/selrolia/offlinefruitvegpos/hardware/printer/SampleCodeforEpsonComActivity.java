/*
 * Prints a receipt passed in the "print" intent extra on a networked EpsonCom printer, then cuts
 * the paper, closes the device and finishes. onCreate builds the device, registers this activity
 * as its callback and starts a label-polling thread, then calls printbill. printbill connects to
 * the IP stored in settings row 1, prints and cuts. On any failure it reveals the hidden button
 * panel, whose handlers can reopen, print, cut or close by hand. Printer status reports arrive
 * through CallbackMethod and are stored in m_ASBData, which the UI-thread runnables read to colour
 * the status labels. m_Device is shared by the handlers, the status thread and the callback.
 */
package com.selrolia.offlinefruitvegpos.hardware.printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.PrintSettings;
import com.selrolia.offlinefruitvegpos.ui.Apputil;
import com.epson.EpsonCom.CallbackInterface;
import com.epson.EpsonCom.EpsonCom;
import com.epson.EpsonCom.EpsonComASBStatus;
import com.epson.EpsonCom.EpsonComCallbackInfo;
import com.epson.EpsonCom.EpsonComDevice;
import com.epson.EpsonCom.EpsonComDeviceParameters;

public class SampleCodeforEpsonComActivity extends Activity implements
		CallbackInterface {

	/**
	 * Created in onCreate before printbill runs; every handler, the status thread and onDestroy
	 * call methods on it.
	 */
	EpsonComDevice m_Device;
	EpsonComDeviceParameters m_DeviceParameters;

	Thread m_statusThread;

	/**
	 * Loop flag for the status thread. It is set to true when that thread is interrupted or the
	 * activity is destroyed.
	 */
	volatile boolean m_bStatusThreadStop;

	/**
	 * Last status snapshot written by receiveAndShowASBData and read on the UI thread by
	 * showASBStatus; null until the first report.
	 */
	EpsonComASBStatus m_ASBData;

	/**
	 * Receipt text to print; stays empty when the intent has no extras.
	 */
	String data = "";
	/**
	 * Panel of manual controls, hidden at start and shown only when a step in printbill fails.
	 */
	private LinearLayout linprint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainprint);
		linprint= (LinearLayout) findViewById(R.id.linearprinter);
		linprint.setVisibility(View.GONE);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				
				  data = (String) extras.get("print");
				    // Replaces each "\n\r" pair with the two characters backslash and n.
				    data = data.replace("\n\r","\\n");
				    Log.e("TAG", "data           " + data);
					SharedPreferences bilprefs = PreferenceManager.getDefaultSharedPreferences(this);
				    // Appends one backslash-n pair per configured line, eight by default. Example:
				    // "A" becomes "A" followed by eight pairs.
				    int addLines = bilprefs.getInt(Apputil.PREF_ADDLINE, 8);
				    for (int i = 0; i < addLines; i++) {
				        data = data + "\\n";
				        Log.e("TAG", "DATA mod - " + data);
				    } 

			} catch (Exception e) {

			}
		}
		System.out.println("data printer gfgfg =====" + data);

		// The device and its parameters must exist before the callback is registered and the
		// status thread starts, because that thread reads m_Device every 200 ms.
		try {
			// SDK instantiation
			m_Device = new EpsonComDevice();
			m_DeviceParameters = new EpsonComDeviceParameters();
			// Add Callback
			m_Device.registerCallback(this);
			// Create status thread
			createAndRunStatusThread(this);
		} catch (Exception e) {
			messageBox(this, "Exception: " + e.toString() + " - "
					+ e.getMessage(), "onCreate Error");
		}
		// Runs even when the setup above threw and only showed a dialog.
		printbill();

	}

	private void printbill() {
		// Each connection step below runs only while ret is still SUCCESS, so the first failure
		// skips the rest. Every failure shows the manual panel and a dialog.
		EpsonCom.ERROR_CODE ret = EpsonCom.ERROR_CODE.SUCCESS;
		// Printer connection settings come from the PrintSettings row with id 1.
		PrintSettings printSetting = DaoService.dbHelper.queryById(1L,
				PrintSettings.class);
		
		String printerIPAddress = printSetting.getPrinterIpAdress();
		System.out.println("printerIPAddress============" + printerIPAddress);

		m_DeviceParameters.PortType = EpsonCom.PORT_TYPE.ETHERNET;
		m_DeviceParameters.IPAddress = printerIPAddress;
		// Fixed TCP port 9100; only the IP address comes from settings.
		m_DeviceParameters.PortNumber = 9100;

		if (ret == EpsonCom.ERROR_CODE.SUCCESS) {
			ret = m_Device.setDeviceParameters(m_DeviceParameters);

			if (ret != EpsonCom.ERROR_CODE.SUCCESS) {
				linprint.setVisibility(View.VISIBLE);
				messageBox(this, EpsonCom.getErrorText(ret),
						"SampleCode: setDeviceParameters Error");
			}
			if (ret == EpsonCom.ERROR_CODE.SUCCESS) {
				ret = m_Device.openDevice();
				if (ret != EpsonCom.ERROR_CODE.SUCCESS) {
					linprint.setVisibility(View.VISIBLE);
					String errorDetail = EpsonCom.getErrorText(ret);
					Log.d("SampleCode", "Error from openDevice: " + errorDetail);
					messageBox(this, errorDetail,
							"SampleCode 0: openDevice Error");
				}
			}
			if (ret == EpsonCom.ERROR_CODE.SUCCESS) {
				// Turns on the ASB status reports, which reach CallbackMethod with
				// ReceivedDataType ASB.
				ret = m_Device.activateASB(true, true, true, true, true, true);
				if (ret != EpsonCom.ERROR_CODE.SUCCESS) {
					linprint.setVisibility(View.VISIBLE);
					String errorDetail = EpsonCom.getErrorText(ret);
					Log.d("SampleCode", "Error from activateASB: "
							+ errorDetail);
					messageBox(this, errorDetail,
							"SampleCode 1: openDevice Error");
				}
			}
		}

		EpsonCom.ERROR_CODE retPrint = EpsonCom.ERROR_CODE.SUCCESS;
		EpsonCom.FONT font = EpsonCom.FONT.FONT_A;

		System.out.println("m_Device.isDeviceOpen()===" + m_Device.isDeviceOpen());
		try {
			String[] arr = data.split("\n\r");
			System.out.println("arr===" + arr.length);
			// Printing needs the device open and the connection steps successful. If the device is
			// open but ret is not SUCCESS, the panel is shown without a new dialog, because the
			// failing step already showed one.
			if (m_Device.isDeviceOpen()) {
				if (ret == EpsonCom.ERROR_CODE.SUCCESS) {
					// Only the last printString result stays in retPrint, so the check below
					// reflects the final line.
					for (int i = 0; i < arr.length; i++) {
						retPrint = m_Device.printString(arr[i], font, true,
								false, false, false);
					}

					// check error code
					if (retPrint != EpsonCom.ERROR_CODE.SUCCESS) {
						linprint.setVisibility(View.VISIBLE);
						messageBox(this, EpsonCom.getErrorText(retPrint),
								"printString Error");
					} else {
						// Cut paper after print receipt
						try {
							if (m_Device.isDeviceOpen()) {

								EpsonCom.ERROR_CODE retCut = m_Device
										.cutPaper();
								if (retCut != EpsonCom.ERROR_CODE.SUCCESS) {
									messageBox(this,
											EpsonCom.getErrorText(retCut),
											"cutPaper Error");

								}
							} else {
								messageBox(this, "Device is not open",
										"cutPaper Error");
							}
						} catch (Exception e) {
							messageBox(this, "Exception:" + e.getMessage(),
									"cutPaper Error");
						}
						EpsonCom.ERROR_CODE ret1 = m_Device.closeDevice();
						if (ret1 != EpsonCom.ERROR_CODE.SUCCESS) {
							messageBox(this, EpsonCom.getErrorText(ret1),
									"closeDevice Error");
						}
						// Closing happens before finish, so onDestroy sees the device closed and
						// skips its own close.
						finish();
					}
				} else {
					linprint.setVisibility(View.VISIBLE);
				}
			} else {

				linprint.setVisibility(View.VISIBLE);
				messageBox(this, "Device is not open", "printString Error");
			}
		} catch (Exception e) {
			linprint.setVisibility(View.VISIBLE);
			messageBox(this, "Exception: " + e.toString() + " - "
					+ e.getMessage(), "printString Error");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Replacing the content view resets the label colours, so showASBStatus repaints them from
		// the stored snapshot.
		setContentView(R.layout.main);
		showASBStatus();
	}

	public void createAndRunStatusThread(final Activity act) {
		// Cleared before starting so a thread made after an earlier stop still loops.
		m_bStatusThreadStop = false;
		// This thread updates the currently active OPEN/CLOSED label
		m_statusThread = new Thread(new Runnable() {
			public void run() {
				while (m_bStatusThreadStop == false) {
					try {
						// UpdateStatusText UI element from UI (main) thread
						act.runOnUiThread(new Runnable() {
							public void run() {
								TextView openLabel = (TextView) findViewById(R.id.textViewOpen);
								TextView closedLabel = (TextView) findViewById(R.id.textViewClosed);

								if (m_Device.isDeviceOpen()) {
									openLabel
											.setBackgroundColor(Color.rgb(0, 224, 0));
									closedLabel
											.setBackgroundColor(Color.rgb(112, 112, 112));
								} else {
									openLabel
											.setBackgroundColor(Color.rgb(112, 112, 112));
									closedLabel
											.setBackgroundColor(Color.rgb(224, 0, 0));
								}
							}
						});
						// Polling period of 200 ms. It is also about the longest delay before the
						// loop sees a stop request from onDestroy.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						// An interrupt ends the loop for good and reports it through a dialog.
						m_bStatusThreadStop = true;
						messageBox(act, "Exception in status thread: "
								+ e.toString() + " - " + e.getMessage(),
								"createAndRunStatusThread Error");
					}
				}
			}
		});
		m_statusThread.start();
	}

	/**
	 * Button handler that repeats printbill's connect sequence (parameters, open, ASB) without
	 * touching the panel, so a failed connection can be retried by hand.
	 */
	public void openButtonClicked(View view) {
		EpsonCom.ERROR_CODE ret = EpsonCom.ERROR_CODE.SUCCESS;
		PrintSettings printSetting = DaoService.dbHelper.queryById(1L,
				PrintSettings.class);
		
		String printerIPAddress = printSetting.getPrinterIpAdress();
		System.out.println("printerIPAddress============" + printerIPAddress);

		m_DeviceParameters.PortType = EpsonCom.PORT_TYPE.ETHERNET;
		m_DeviceParameters.IPAddress = printerIPAddress;
		m_DeviceParameters.PortNumber = 9100;

		if (ret == EpsonCom.ERROR_CODE.SUCCESS) {
			ret = m_Device.setDeviceParameters(m_DeviceParameters);
			if (ret != EpsonCom.ERROR_CODE.SUCCESS) {
				messageBox(this, EpsonCom.getErrorText(ret),
						"SampleCode: setDeviceParameters Error");
			}
			if (ret == EpsonCom.ERROR_CODE.SUCCESS) {
				ret = m_Device.openDevice();
				if (ret != EpsonCom.ERROR_CODE.SUCCESS) {
					String errorDetail = EpsonCom.getErrorText(ret);
					Log.d("SampleCode", "Error from openDevice: " + errorDetail);
					messageBox(this, errorDetail,
							"SampleCode 0: openDevice Error");
				}
			}
			if (ret == EpsonCom.ERROR_CODE.SUCCESS) {
				ret = m_Device.activateASB(true, true, true, true, true, true);
				if (ret != EpsonCom.ERROR_CODE.SUCCESS) {
					String errorDetail = EpsonCom.getErrorText(ret);
					Log.d("SampleCode", "Error from activateASB: "
							+ errorDetail);
					messageBox(this, errorDetail,
							"SampleCode 1: openDevice Error");
				}
			}
		}
	}

	public void closeButtonClicked(View view) {
		// Closes the device, then greys all four status labels whatever the close result was.
		EpsonCom.ERROR_CODE ret = m_Device.closeDevice();
		if (ret != EpsonCom.ERROR_CODE.SUCCESS) {
			messageBox(this, EpsonCom.getErrorText(ret), "closeDevice Error");
		}

		// Reset ASB Status UI to all gray
		TextView onlineLabel = (TextView) findViewById(R.id.textViewASBOnline);
		TextView coverLabel = (TextView) findViewById(R.id.textViewASBCover);
		TextView paperLabel = (TextView) findViewById(R.id.textViewASBPaper);
		TextView slipLabel = (TextView) findViewById(R.id.textViewASBSlip);

		onlineLabel.setBackgroundColor(Color.rgb(112, 112, 112));
		coverLabel.setBackgroundColor(Color.rgb(112, 112, 112));
		paperLabel.setBackgroundColor(Color.rgb(112, 112, 112));
		slipLabel.setBackgroundColor(Color.rgb(112, 112, 112));

	}
	
	/**
	 * Leaves without printing; onDestroy still closes the device if it is open.
	 */
	public void printexit(View view) {
		finish();
		
	}

	/**
	 * Button handler that repeats printbill's print, cut, close and finish sequence. ret is
	 * overwritten by each printString, so only the last line's result is checked.
	 */
	public void printStringButtonClicked(View view) {
		EpsonCom.ERROR_CODE ret = EpsonCom.ERROR_CODE.SUCCESS;
		EpsonCom.FONT font = EpsonCom.FONT.FONT_A;

		System.out.println("m_Device.isDeviceOpen()===" + m_Device.isDeviceOpen());
		try {
			String[] arr = data.split("\n\r");
			System.out.println("arr===" + arr.length);
			if (m_Device.isDeviceOpen()) {
				if (ret == EpsonCom.ERROR_CODE.SUCCESS) {
					for (int i = 0; i < arr.length; i++) {
						ret = m_Device.printString(arr[i], font, true, false,
								false, false);
					}

					// check error code
					if (ret != EpsonCom.ERROR_CODE.SUCCESS) {
						messageBox(this, EpsonCom.getErrorText(ret),
								"printString Error");
					} else {
						// Cut paper after print receipt
						try {
							if (m_Device.isDeviceOpen()) {

								EpsonCom.ERROR_CODE retCut = m_Device
										.cutPaper();
								if (retCut != EpsonCom.ERROR_CODE.SUCCESS) {
									messageBox(this,
											EpsonCom.getErrorText(retCut),
											"cutPaper Error");
								}
							} else {
								messageBox(this, "Device is not open",
										"cutPaper Error");
							}
						} catch (Exception e) {
							messageBox(this, "Exception:" + e.getMessage(),
									"cutPaper Error");
						}
						EpsonCom.ERROR_CODE ret1 = m_Device.closeDevice();
						if (ret1 != EpsonCom.ERROR_CODE.SUCCESS) {
							messageBox(this, EpsonCom.getErrorText(ret1),
									"closeDevice Error");
						}
						finish();
					}
				}
			} else {
				messageBox(this, "Device is not open", "printString Error");
			}
		} catch (Exception e) {
			messageBox(this, "Exception: " + e.toString() + " - "
					+ e.getMessage(), "printString Error");
		}
	}

	/**
	 * Selects the receipt paper station whenever the device is open; otherwise it only shows a
	 * dialog.
	 */
	public void printStationRadioGroupClicked(int checkedId) {
		EpsonCom.ERROR_CODE ret = EpsonCom.ERROR_CODE.SUCCESS;

		try {
			if (m_Device.isDeviceOpen()) {
				ret = m_Device.selectReceiptPaper();

				if (ret != EpsonCom.ERROR_CODE.SUCCESS) {
					messageBox(this, EpsonCom.getErrorText(ret),
							"setPrintStation Error");
				}
			} else {
				messageBox(this, "Device is not open", "setPrintStation Error");
			}
		} catch (Exception e) {
			messageBox(this, "Exception:" + e.getMessage(),
					"setPrintStation Error");
		}
	}

	/**
	 * Cancels the printer's wait for a slip sheet, or shows a dialog if the device is closed.
	 */
	public void cancelWaitForSlipButtonClicked(View view) {
		EpsonCom.ERROR_CODE ret = EpsonCom.ERROR_CODE.SUCCESS;
		try {
			if (m_Device.isDeviceOpen()) {
				ret = m_Device.cancelWaitForSlip();

				if (ret != EpsonCom.ERROR_CODE.SUCCESS) {
					messageBox(this, EpsonCom.getErrorText(ret),
							"cancelWaitForSlip Error");
				}
			} else {
				messageBox(this, "Device is not open", "cancelWaitForSlip Error");
			}
		} catch (Exception e) {
			messageBox(this, "Exception:" + e.getMessage(),
					"cancelWaitForSlip Error");
		}
	}

	/**
	 * Calls printPage with 0 and reports any failure under the ejectSlip caption.
	 */
	public void ejectSlipButtonClicked(View view) {
		EpsonCom.ERROR_CODE ret = EpsonCom.ERROR_CODE.SUCCESS;
		try {
			if (m_Device.isDeviceOpen()) {
				ret = m_Device.printPage(0);

				if (ret != EpsonCom.ERROR_CODE.SUCCESS) {
					messageBox(this, EpsonCom.getErrorText(ret),
							"ejectSlip Error");
				}
			} else {
				messageBox(this, "Device is not open", "ejectSlip Error");
			}
		} catch (Exception e) {
			messageBox(this, "Exception:" + e.getMessage(), "ejectSlip Error");
		}
	}

	/**
	 * Cuts the paper on demand, with the same open-device guard as the other handlers.
	 */
	public void cutPaperButtonClicked(View view) {
		EpsonCom.ERROR_CODE ret = EpsonCom.ERROR_CODE.SUCCESS;
		try {
			if (m_Device.isDeviceOpen()) {

				ret = m_Device.cutPaper();
				if (ret != EpsonCom.ERROR_CODE.SUCCESS) {
					messageBox(this, EpsonCom.getErrorText(ret),
							"cutPaper Error");
				}
			} else {
				messageBox(this, "Device is not open", "cutPaper Error");
			}
		} catch (Exception e) {
			messageBox(this, "Exception:" + e.getMessage(), "cutPaper Error");
		}
	}

	// EpsonComで定義されたコールバックインタフェース
	public EpsonCom.ERROR_CODE CallbackMethod(EpsonComCallbackInfo info) {
		// Always returns SUCCESS: ret is never reassigned and exceptions become dialogs.
		EpsonCom.ERROR_CODE ret = EpsonCom.ERROR_CODE.SUCCESS;

		try {
			// Only ASB reports are handled; every other data type is ignored.
			switch (info.ReceivedDataType) {
			case ASB:
				receiveAndShowASBData();
				break;
			}

		} catch (Exception e) {
			messageBox(this,
					"callback method threw exception: " + e.toString() + " - "
							+ e.getMessage(), "Callback Error");
		}
		return ret;
	}

	private void receiveAndShowASBData() {

		// Stores the latest snapshot in the shared field before the UI-thread repaint reads it.
		m_ASBData = m_Device.getASB();
		showASBStatus();
	}

	private void showASBStatus() {
		try {
			// Posts the repaint to the UI thread so both the callback and onConfigurationChanged
			// can call it.
			runOnUiThread(new Runnable() {
				public void run() {
					TextView onlineLabel = (TextView) findViewById(R.id.textViewASBOnline);
					TextView coverLabel = (TextView) findViewById(R.id.textViewASBCover);
					TextView paperLabel = (TextView) findViewById(R.id.textViewASBPaper);
					TextView slipLabel = (TextView) findViewById(R.id.textViewASBSlip);

					// Before the first report the labels keep their current colours.
					if (m_ASBData != null) {
						if (m_ASBData.Online) {
							onlineLabel
									.setBackgroundColor(Color.rgb(0, 224, 0));
						} else {
							onlineLabel.setBackgroundColor(Color.rgb(224, 0, 0));
						}

						if (m_ASBData.CoverOpen) {
							coverLabel.setBackgroundColor(Color.rgb(224, 0, 0));
						} else {
							coverLabel.setBackgroundColor(Color.rgb(0, 224, 0));
						}

						// Paper out wins over near-end: red, then yellow for near end, otherwise
						// green.
						if (m_ASBData.PaperOut) {
							paperLabel.setBackgroundColor(Color.rgb(224, 0, 0));
						} else {
							if (m_ASBData.PaperNearEnd) {
								paperLabel
										.setBackgroundColor(Color.rgb(224, 224, 0));
							} else {
								paperLabel
										.setBackgroundColor(Color.rgb(0, 224, 0));
							}
						}

						// Green when the slip is the active sheet, otherwise neutral grey.
						if (m_ASBData.SlipSelectedAsActiveSheet) {
							slipLabel.setBackgroundColor(Color.rgb(0, 224, 0));
						} else {
							slipLabel.setBackgroundColor(Color.rgb(112, 112,
									112));
						}
					}
				}
			});
		} catch (Exception e) {
			messageBox(this, "receiveAndShowASBData threw exception: "
					+ e.toString() + " - " + e.getMessage(),
					"ReceiveAndShowASBData Error");
		}
	}

	/**
	 * Posts the dialog to the UI thread so the status thread, the callback and the handlers can
	 * all call it. OK only dismisses it.
	 */
	public void messageBox(final Context context, final String message,
			final String caption) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(context)
						.create();
				alertDialog.setTitle(caption);
				alertDialog.setMessage(message);
				alertDialog.setButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.cancel();
							}
						});
				alertDialog.show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		// The stop flag is set first so the status thread exits within one polling period. Then
		// the device is closed only if it is still open.
		m_bStatusThreadStop = true;
		if (m_Device.isDeviceOpen()) {
			m_Device.closeDevice();
		}
		super.onDestroy();
	}
}
