package com.selrolia.offlinefruitvegpos.hardware.printer;

import android.content.Context;
import android.widget.Toast;

import HPRTAndroidSDK.HPRTPrinterHelper;

/**
 * The steps the HPRT printer screens (WifiActivity, UsbActivity) take around each print.
 */
public class PublicAction {

	private final Context context;

	public PublicAction(Context context) {
		this.context = context;
	}

	/** Sets the character set the receipt text is sent in (GBK, as for the other Chinese thermal printers). */
	public void LanguageEncode() {
		HPRTPrinterHelper.LanguageEncode = "GBK";
	}

	/** Resets the printer so the receipt starts from its default settings. */
	public void BeforePrintAction() throws Exception {
		HPRTPrinterHelper.Initialize();
	}

	/** Tells the user the receipt went to the printer. */
	public void AfterPrintAction() {
		Toast.makeText(context, "Receipt sent to the printer", Toast.LENGTH_SHORT).show();
	}
}
