/*
 * The whole file is read into memory in onCreate, then a TextDocumentAdapter is handed to
 * PrintManager. The print framework drives the adapter: onLayout works out the page count from the
 * chosen paper and creates the PDF, onWrite draws every page and streams the PDF out, and onFinish
 * closes the activity. onWrite relies on the PDF and the counts set by the latest onLayout.
 */
package com.selrolia.offlinefruitvegpos.hardware.printer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cloud Print: hands the receipt file (the intent's data, job name from the "title" extra) to Android's print
 * framework, which lists the cloud and network printers the device knows. The text is laid out on PDF pages in a
 * monospaced font. The screen closes when the print dialog is done, or at once when the device has no print service.
 */
public class GooglePrintActivity extends Activity {

	/**
	 * Used as the font size and, multiplied by 1.2, as the line height; the margins are 36 points.
	 */
	private static final float TEXT_SIZE = 10f;   // points

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		String title = getIntent().getStringExtra("title");
		// A missing or empty "title" extra falls back to a fixed job name.
		if (title == null || title.length() == 0) {
			title = "Receipt";
		}
		String text;
		try {
			// A failed or refused read shows the URI and the error, then closes the screen without
			// printing.
			text = readText(uri);
		} catch (IOException | RuntimeException e) {
			Toast.makeText(this, "Cannot read " + uri + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		if (printManager == null || printManager.print(title, new TextDocumentAdapter(title, text), null) == null) {
			// no print service on this device
			Toast.makeText(this, "Printing is not available on this device", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private String readText(Uri uri) throws IOException {
		StringBuilder text = new StringBuilder();
		// InputStreamReader without a charset uses the platform default, which is UTF-8 on
		// Android.
		try (InputStream in = getContentResolver().openInputStream(uri); Reader reader = new InputStreamReader(in)) {
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) > 0) {
				text.append(buf, 0, n);
			}
		}
		// Removing carriage returns turns CRLF endings into plain newlines before the adapter
		// splits on "\n".
		return text.toString().replace("\r", "");
	}

	private class TextDocumentAdapter extends PrintDocumentAdapter {
		private final String title;
		private final List<String> lines;
		/**
		 * Created in onLayout, then closed and set to null at the end of onWrite, so each write
		 * needs a layout before it.
		 */
		private PrintedPdfDocument pdf;
		private int linesPerPage;
		private int pageCount;

		TextDocumentAdapter(String title, String text) {
			this.title = title;
			// The limit -1 keeps trailing empty strings, so blank lines at the end still take up
			// lines; a final newline adds one empty line.
			this.lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
							 CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
			if (cancellationSignal.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}
			pdf = new PrintedPdfDocument(GooglePrintActivity.this, newAttributes);
			// Mils are thousandths of an inch and PDF units are 1/72 inch. For A4, 11690 mils
			// gives 11690*72/1000 = 841 points, and (841-72)/12 = 64 lines per page, with 72
			// points left for the top and bottom margins.
			int pageHeight = newAttributes.getMediaSize().getHeightMils() * 72 / 1000;
			linesPerPage = Math.max(1, (int) ((pageHeight - 72) / (TEXT_SIZE * 1.2f)));
			// Ceiling division: 130 lines at 64 per page gives (130+63)/64 = 3 pages. The minimum
			// of 1 keeps an empty text to one page.
			pageCount = Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
			// Passing true tells the framework the layout changed, so it calls onWrite again.
			callback.onLayoutFinished(new PrintDocumentInfo.Builder(title)
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
					.setPageCount(pageCount).build(), true);
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
							CancellationSignal cancellationSignal, WriteResultCallback callback) {
			Paint paint = new Paint();
			paint.setTypeface(Typeface.MONOSPACE);
			paint.setTextSize(TEXT_SIZE);
			// Draws every page whatever range was requested, and then reports ALL_PAGES.
			for (int p = 0; p < pageCount; p++) {
				if (cancellationSignal.isCanceled()) {
					callback.onWriteCancelled();
					pdf.close();
					pdf = null;
					return;
				}
				PdfDocument.Page page = pdf.startPage(p);
				Canvas canvas = page.getCanvas();
				// drawText places text by its baseline, so the first line sits the text size below
				// the 36-point top margin.
				float y = 36 + TEXT_SIZE;
				// Takes this page's slice of lines, stopping at the last line on the final page.
				for (int i = p * linesPerPage; i < Math.min(lines.size(), (p + 1) * linesPerPage); i++) {
					canvas.drawText(lines.get(i), 36, y, paint);
					y += TEXT_SIZE * 1.2f;
				}
				pdf.finishPage(page);
			}
			// The finally block closes the PDF whether or not the write succeeds.
			try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
				pdf.writeTo(out);
			} catch (IOException e) {
				callback.onWriteFailed(e.toString());
				return;
			} finally {
				pdf.close();
				pdf = null;
			}
			callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
		}

		@Override
		public void onFinish() {
			// Called once the print dialog is done, cancelled or completed, so the screen closes
			// with it.
			finish();
		}
	}
}
