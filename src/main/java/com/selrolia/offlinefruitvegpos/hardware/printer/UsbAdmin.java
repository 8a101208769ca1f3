package com.selrolia.offlinefruitvegpos.hardware.printer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

/**
 * The X Printer USB link: finds the attached USB printer, asks for permission when needed, and sends raw bytes to its
 * bulk OUT endpoint.
 */
public class UsbAdmin {

	private static final String TAG = "UsbAdmin";
	private static final String ACTION_USB_PERMISSION = "com.selrolia.offlinefruitvegpos.XPRINTER_USB_PERMISSION";
	private static final int CHUNK = 16384;

	private final Context context;
	private final UsbManager mUsbManager;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private UsbEndpoint mEndpointOut;

	public UsbAdmin(Context context) {
		this.context = context;
		this.mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Opens the first attached USB printer. Without permission yet it asks for it, and a later call opens it once
	 * the user has allowed it.
	 */
	public void Openusb() {
		if (mConnection != null || mUsbManager == null) {
			return;
		}
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface intf = device.getInterface(i);
				if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
					continue;
				}
				if (!mUsbManager.hasPermission(device)) {
					int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
					mUsbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
							new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags));
					return;
				}
				for (int e = 0; e < intf.getEndpointCount(); e++) {
					UsbEndpoint ep = intf.getEndpoint(e);
					if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						UsbDeviceConnection conn = mUsbManager.openDevice(device);
						if (conn != null && conn.claimInterface(intf, true)) {
							mConnection = conn;
							mInterface = intf;
							mEndpointOut = ep;
							return;
						}
						if (conn != null) {
							conn.close();
						}
					}
				}
			}
		}
		Log.e(TAG, "no usb printer attached");
	}

	/** True while a USB printer is open. */
	public boolean GetUsbStatus() {
		return mConnection != null;
	}

	/** Sends the bytes to the open printer (opening it first if possible); false when there is none or it fails. */
	public boolean sendCommand(byte[] content) {
		Openusb();
		if (mConnection == null) {
			return false;
		}
		for (int off = 0; off < content.length; off += CHUNK) {
			int len = Math.min(CHUNK, content.length - off);
			byte[] chunk = new byte[len];
			System.arraycopy(content, off, chunk, 0, len);
			if (mConnection.bulkTransfer(mEndpointOut, chunk, len, 5000) < 0) {
				mConnection.releaseInterface(mInterface);
				mConnection.close();
				mConnection = null;
				return false;
			}
		}
		return true;
	}
}
