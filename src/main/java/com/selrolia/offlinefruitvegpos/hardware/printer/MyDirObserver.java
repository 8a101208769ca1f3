package com.selrolia.offlinefruitvegpos.hardware.printer;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Watches the print folder that DaoService.writeFile writes receipts into, and hands each file written there to
 * PrintUtil.doPrint together with the print flag ("No" means do not print). A file is printed once it has been quiet
 * for SETTLE_MS, so the create and write events of one receipt give one print; printing runs on the main thread.
 */
public class MyDirObserver extends FileObserver {

	private static final String TAG = "MyDirObserver";
	private static final long SETTLE_MS = 500;

	private final String dir;
	private volatile String printYesNo;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public MyDirObserver(String dir, String printYesNo) {
		super(dir, CREATE | MODIFY | CLOSE_WRITE);
		this.dir = dir;
		this.printYesNo = printYesNo;
	}

	public void setPrintYesNo(String printYesNo) {
		this.printYesNo = printYesNo;
	}

	@Override
	public void onEvent(int event, final String path) {
		if (path == null) {
			return;
		}
		final File file = new File(dir, path);
		final String flag = printYesNo;
		final String token = file.getAbsolutePath().intern();  // one token object per file: the handler matches tokens by identity
		handler.removeCallbacksAndMessages(token);
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				String data = readFile(file);
				if (data == null || data.length() == 0) {
					return;
				}
				Log.i(TAG, "print file " + file);
				PrintUtil.doPrint(data, file.getAbsolutePath(), path, flag);
			}
		}, token, SystemClock.uptimeMillis() + SETTLE_MS);
	}

	private static String readFile(File file) {
		StringBuilder text = new StringBuilder();
		try (Reader reader = new FileReader(file)) {
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) > 0) {
				text.append(buf, 0, n);
			}
		} catch (IOException e) {
			Log.w(TAG, "cannot read " + file, e);
			return null;
		}
		return text.toString();
	}
}
