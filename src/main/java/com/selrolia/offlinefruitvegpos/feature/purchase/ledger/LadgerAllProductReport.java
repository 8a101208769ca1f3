/*
 * Builds a one-day stock movement report from the ledger table and shows it as one card per
 * product, with a debounced search box and file export. loadDay reads every ledger row and keeps
 * the selected day's rows. It sorts them by time and folds them into productRows, header totals
 * and the unitByProduct map. applyFilter then copies the matching rows into shownRows, the list
 * that ProductAdapter draws. Exports always write all of productRows, whatever the search, and
 * tapping a card hands the product over through shared preferences to LadgerReportActivity.
 */
package com.selrolia.offlinefruitvegpos.feature.purchase.ledger;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.Ladger;
import com.selrolia.offlinefruitvegpos.feature.purchase.openingstock.OpeningStockActivity;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportExport;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hpsf.HPSFException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Daily stock movement report.
 *
 * Pick a day and every product that moved stock on that day is listed with its
 * opening balance, a chip for every movement type (opening stock, purchase,
 * adjust, sale, wastage) with + for stock in and − for stock out, and the
 * closing balance. The day's list can be exported as CSV, Excel or text.
 *
 * Tapping a product opens the full ledger for exactly that product.
 */
public class LadgerAllProductReport extends PocketClinicalBaseActivity {

	private LinearLayout screen;
	private Context cont;

	private ListView lvLedgerProducts;
	private TextView txtLgEmpty, txtLgDate, txtLgProducts, txtLgStockIn, txtLgStockOut;
	private EditText edtLgSearch;
	/**
	 * Starts at the current moment; the previous, next and date-picker handlers all change this
	 * one instance, and loadDay only reads its calendar day.
	 */
	private final Calendar selectedDay = Calendar.getInstance();
	/**
	 * Two fixed decimals for every figure on screen, e.g. 5 becomes "5.00" and 12.345 becomes
	 * "12.34" or "12.35" depending on the format's rounding.
	 */
	private final NumberFormat formatter = new DecimalFormat("#0.00");

	/** Every product with movement on the selected day. */
	private List<LadgerProductBeanDate> productRows = new ArrayList<>();

	/** The rows currently on screen, after searching. */
	private final List<LadgerProductBeanDate> shownRows = new ArrayList<>();
	/**
	 * Reads shownRows, which is only cleared and refilled, never replaced, so the adapter stays
	 * bound to the same list.
	 */
	private ProductAdapter adapter;

	/** Product id -> unit name, for the tiny "ID 12 · Kg" line. */
	private final HashMap<Integer, String> unitByProduct = new HashMap<>();

	/**
	 * Debounces the search: afterTextChanged reposts searchRunnable on each edit, so typing "app"
	 * quickly filters once, 300 ms after the last key.
	 */
	private final Handler searchHandler = new Handler();
	private final Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			applyFilter();
		}
	};

	/**
	 * Day key used to match ledger rows; it has no time part, so every movement within the same
	 * calendar day compares equal.
	 */
	private static final String DATE_FORMAT = "dd/MM/yyyy";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Permits disk and database work on the main thread, where loadDay's queries and the
		// export file writes run.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		layoutInflater = (LayoutInflater) getSystemService("layout_inflater");
		screen = (LinearLayout) layoutInflater.inflate(R.layout.activity_ledger_report, null);
		LinearLayout.LayoutParams proratings = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		screen.setLayoutParams(proratings);
		// dataContainer comes from the base activity; the report is placed inside it, filling it.
		dataContainer.addView(screen);
		cont = this;
		DaoService.getInstance(this);

		lvLedgerProducts = (ListView) screen.findViewById(R.id.lvLedgerProducts);
		txtLgEmpty = (TextView) screen.findViewById(R.id.txtLgEmpty);
		txtLgDate = (TextView) screen.findViewById(R.id.txtLgDate);
		txtLgProducts = (TextView) screen.findViewById(R.id.txtLgProducts);
		txtLgStockIn = (TextView) screen.findViewById(R.id.txtLgStockIn);
		txtLgStockOut = (TextView) screen.findViewById(R.id.txtLgStockOut);
		edtLgSearch = (EditText) screen.findViewById(R.id.edtLgSearch);

		// The adapter must exist before loadDay runs, because applyFilter calls
		// notifyDataSetChanged on it.
		adapter = new ProductAdapter();
		lvLedgerProducts.setAdapter(adapter);

		// Despite its name, this only wires the export button's chooser for CSV, Excel or text.
		exportSaleByCatCSV(screen.findViewById(R.id.btnLgExport));

		screen.findViewById(R.id.btnLgPrevDay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Calendar.add rolls over months and years, so stepping back from 1 March lands on
				// the last day of February.
				selectedDay.add(Calendar.DAY_OF_MONTH, -1);
				loadDay();
			}
		});
		screen.findViewById(R.id.btnLgNextDay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedDay.add(Calendar.DAY_OF_MONTH, 1);
				loadDay();
			}
		});
		screen.findViewById(R.id.btnLgDate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker opens on the selected day; its month is zero-based, like
				// Calendar.MONTH, so both values pass through unchanged.
				new DatePickerDialog(cont, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker picker, int year, int month, int day) {
						selectedDay.set(year, month, day);
						loadDay();
					}
				}, selectedDay.get(Calendar.YEAR), selectedDay.get(Calendar.MONTH),
						selectedDay.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		edtLgSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Dropping the pending run before reposting makes only the last edit within 300 ms
				// trigger a filter.
				searchHandler.removeCallbacks(searchRunnable);
				searchHandler.postDelayed(searchRunnable, 300);
			}
		});

		// Runs last, after every view and listener is set up, so the first screen shows the
		// current day.
		loadDay();
	}

	@Override
	protected void onDestroy() {
		// Removes a pending search so applyFilter cannot touch views after the activity is gone.
		searchHandler.removeCallbacks(searchRunnable);
		super.onDestroy();
	}

	// ---- loading -----------------------------------------------------------

	/** The day as "dd MMM yyyy", with a Today / Yesterday suffix so it reads like a day. */
	public static String dayLabel(Calendar day) {
		// Locale.ENGLISH keeps month abbreviations such as "Mar" the same whatever the device
		// language.
		SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
		String label = format.format(day.getTime());
		Calendar today = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Today is checked before yesterday; a day matching neither gets no suffix.
		if (sameDay(day, today)) {
			return label + " · Today";
		}
		if (sameDay(day, yesterday)) {
			return label + " · Yesterday";
		}
		return label;
	}

	static boolean sameDay(Calendar a, Calendar b) {
		// Year plus day-of-year identifies a calendar day in the default time zone; the time of
		// day is ignored.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Oldest to newest, so folding the movements up in this order leaves each
	 * product with its latest closing balance.
	 */
	static void sortByTime(List<Ladger> movements) {
		Collections.sort(movements, new Comparator<Ladger>() {
			@Override
			public int compare(Ladger a, Ladger b) {
				// Callers must pass rows with non-null dates; loadDay's filter guarantees this.
				// Equal timestamps fall back to id order.
				int byDate = a.getLadgerDate().compareTo(b.getLadgerDate());
				return byDate != 0 ? byDate : Long.compare(a.getId(), b.getId());
			}
		});
	}

	private void loadDay() {
		txtLgDate.setText(dayLabel(selectedDay));
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		String selected = format.format(selectedDay.getTime());

		// The count is used as the find limit so the query returns every ledger row, not a default
		// page.
		long count = (Long) DaoService.getInstance(cont).executeService("Ladger", "count", new Ladger(), null);
		ExtraParams param = new ExtraParams();
		param.setMaxrecord(count);
		List<Ladger> all = (List<Ladger>) DaoService.getInstance(cont).executeService("Ladger", "find", new Ladger(), param);

		List<Ladger> day = new ArrayList<>();
		for (Ladger ladger : all) {
			// Compares formatted day strings rather than timestamps, so a row at 23:59 still
			// belongs to its own day.
			if (ladger.getLadgerDate() != null && format.format(ladger.getLadgerDate()).equals(selected)) {
				day.add(ladger);
			}
		}
		// Sorting must come before the fold: the first movement per product supplies the opening
		// balance and the last supplies the closing one.
		sortByTime(day);

		// fold every movement into one balanced row per product
		Map<Integer, LadgerProductBeanDate> balanced = new LinkedHashMap<>();
		unitByProduct.clear();
		// Day totals across all products; they sum qtyplus and qtyminus of every movement,
		// including types the chips below don't count.
		double stockIn = 0, stockOut = 0;
		for (Ladger ladger : day) {
			int prdId = ladger.getLadgerprid();
			LadgerProductBeanDate row = balanced.get(prdId);
			// First movement of a product creates its row and fixes the opening balance. Example:
			// a purchase opening at 10 and closing at 15, then a sale closing at 12, gives opening
			// 10, purchase 5, sale 3, closing 12.
			if (row == null) {
				row = new LadgerProductBeanDate();
				row.setLadger_date1(selected);
				row.setLadgerpr_id1(prdId);
				row.setLadgerpr_name1(ladger.getLadgerprname());
				row.setPropen_bal1(ladger.getLdopenbal());
				balanced.put(prdId, row);
				// If reading the unit throws, for example when no base unit is attached, the card
				// shows no unit.
				try {
					unitByProduct.put(prdId, ladger.getLbaseunitForeign().getBaseUnitName());
				} catch (Exception e) {
					unitByProduct.put(prdId, "");
				}
			}
			// Overwritten on every movement, so after the sorted loop it holds the latest closing
			// balance of the day.
			row.setPrclose_bal1(ladger.getLdclosebal());
			String type = ladger.getLadgertype() != null ? ladger.getLadgertype() : "";
			// Type matching ignores case; an unknown or missing type still moves the header totals
			// but adds to no chip.
			if (type.equalsIgnoreCase("Opening")) {
				row.setOpeninglad1(row.getOpeninglad1() + ladger.getQtyplus());
			} else if (type.equalsIgnoreCase("Wastage")) {
				row.setWastagelad1(row.getWastagelad1() + ladger.getQtyminus());
			} else if (type.equalsIgnoreCase("Purchase")) {
				row.setPurchaselad1(row.getPurchaselad1() + ladger.getQtyplus());
			} else if (type.equalsIgnoreCase("Sale")) {
				row.setSalelad1(row.getSalelad1() + ladger.getQtyminus());
			} else if (type.equalsIgnoreCase("Adjust")) {
				row.setAdjustcreditlad1(row.getAdjustcreditlad1() + ladger.getQtyplus());
				row.setAdjustdebitlad1(row.getAdjustdebitlad1() + ladger.getQtyminus());
			}
			// Adjust rows can carry both quantities, and both are counted here.
			stockIn += ladger.getQtyplus();
			stockOut += ladger.getQtyminus();
		}

		// LinkedHashMap keeps products in the order of their first movement that day.
		productRows = new ArrayList<>(balanced.values());

		txtLgProducts.setText(productRows.size() + "");
		// The totals reflect the whole day and do not change when the search narrows the list.
		txtLgStockIn.setText("+" + formatter.format(stockIn));
		txtLgStockOut.setText("−" + formatter.format(stockOut));

		applyFilter();
	}

	// ---- search ------------------------------------------------------------

	private void applyFilter() {
		// Lower-casing both sides makes the match case-insensitive; surrounding spaces in the
		// query are dropped.
		String query = edtLgSearch.getText().toString().trim().toLowerCase();
		shownRows.clear();
		for (LadgerProductBeanDate row : productRows) {
			String name = row.getLadgerpr_name1() == null ? "" : row.getLadgerpr_name1().toLowerCase();
			// A row stays if the query is empty, appears inside the name, or equals the product id
			// exactly: "12" keeps id 12 but not id 120, unless the name contains "12".
			boolean keep = query.length() == 0
					|| name.contains(query)
					|| String.valueOf(row.getLadgerpr_id1()).equals(query);
			if (keep) {
				shownRows.add(row);
			}
		}
		adapter.notifyDataSetChanged();

		boolean empty = shownRows.isEmpty();
		lvLedgerProducts.setVisibility(empty ? View.GONE : View.VISIBLE);
		txtLgEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
		// Tells apart a day with no movements from a search that hides all rows.
		txtLgEmpty.setText(productRows.isEmpty()
				? "No stock movement on this date."
				: "No products match your search.");
	}

	// ---- product ledger ----------------------------------------------------

	private void openProductLedger(LadgerProductBeanDate product) {
		SharedPreferences.Editor prefEditor = PreferenceManager
				.getDefaultSharedPreferences(cont).edit();
		prefEditor.putInt(Apputil.PREF_PRDID_LADGER, product.getLadgerpr_id1());
		prefEditor.putString(Apputil.PREF_PRDNM_LADGER, product.getLadgerpr_name1());
		// commit writes synchronously, so the id and name are stored before the next activity
		// starts.
		prefEditor.commit();
		Intent intent = new Intent(this, LadgerReportActivity.class);
		// Marks the launch as coming from this report; the receiving activity reads the product
		// from the preferences above.
		intent.putExtra("ledger_from_report", true);
		startActivity(intent);
	}

	// ---- product card ------------------------------------------------------

	class ProductAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return shownRows.size();
		}

		@Override
		public Object getItem(int position) {
			return shownRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions are used as ids because the rows have no stable key of their own.
			return position;
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			// Recycled views are reused as they are, so every field below is set again on each
			// bind.
			if (itemView == null) {
				itemView = layoutInflater.inflate(R.layout.item_ledger_product, parent, false);
			}
			final LadgerProductBeanDate row = shownRows.get(position);
			// Products whose unit lookup never ran show no unit, just like those stored with an
			// empty unit.
			String unit = unitByProduct.containsKey(row.getLadgerpr_id1())
					? unitByProduct.get(row.getLadgerpr_id1()) : "";

			((TextView) itemView.findViewById(R.id.txtLgName)).setText(row.getLadgerpr_name1());
			((TextView) itemView.findViewById(R.id.txtLgMeta))
					.setText("ID " + row.getLadgerpr_id1()
							+ (unit.length() > 0 ? " · " + unit : ""));

			((TextView) itemView.findViewById(R.id.txtLgOpening))
					.setText(formatter.format(row.getPropen_bal1()) + " →");
			TextView closingView = (TextView) itemView.findViewById(R.id.txtLgClosing);
			// A closing balance of zero or less counts as out of stock and switches the text
			// colour and card background to the alert style.
			boolean out = row.getPrclose_bal1() <= 0;
			closingView.setText(formatter.format(row.getPrclose_bal1()));
			closingView.setTextColor(ContextCompat.getColor(cont,
					out ? R.color.colorOffline : R.color.colorPrimary));
			itemView.findViewById(R.id.layLgCard)
					.setBackgroundResource(out ? R.drawable.bg_os_card_alert : R.drawable.bg_os_card);

			LinearLayout chipsIn = (LinearLayout) itemView.findViewById(R.id.layLgChipsIn);
			LinearLayout chipsOut = (LinearLayout) itemView.findViewById(R.id.layLgChipsOut);
			// Recycled cards still hold the previous row's chips, so both chip rows are emptied
			// before new ones are added.
			chipsIn.removeAllViews();
			chipsOut.removeAllViews();
			addChip(chipsIn, "Opening", row.getOpeninglad1(), true);
			addChip(chipsIn, "Purchase", row.getPurchaselad1(), true);
			addChip(chipsIn, "Adjust", row.getAdjustcreditlad1(), true);
			addChip(chipsOut, "Sale", row.getSalelad1(), false);
			addChip(chipsOut, "Wastage", row.getWastagelad1(), false);
			addChip(chipsOut, "Adjust", row.getAdjustdebitlad1(), false);
			chipsIn.setVisibility(chipsIn.getChildCount() > 0 ? View.VISIBLE : View.GONE);
			chipsOut.setVisibility(chipsOut.getChildCount() > 0 ? View.VISIBLE : View.GONE);

			// Replaced on each bind so a recycled card opens the product it shows now.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openProductLedger(row);
				}
			});
			return itemView;
		}
	}

	/** A "Purchase +2.00" / "Sale −2.00" pill for one movement type; nothing for zero. */
	private void addChip(LinearLayout row, String name, double quantity, boolean stockIn) {
		// Zero or negative amounts get no chip, which lets a chip row end up empty and be hidden
		// by the caller.
		if (quantity <= 0) {
			return;
		}
		TextView chip = new TextView(this);
		chip.setText(name + (stockIn ? " +" : " −") + formatter.format(quantity));
		chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		chip.setTextColor(ContextCompat.getColor(this, stockIn ? R.color.colorPrimary : R.color.colorOffline));
		chip.setBackgroundResource(stockIn ? R.drawable.bg_lg_chip_plus : R.drawable.bg_lg_chip_minus);
		int padH = dp(8), padV = dp(3);
		chip.setPadding(padH, padV, padH, padV);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.rightMargin = dp(5);
		row.addView(chip, params);
	}

	private int dp(int value) {
		float density = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 8 dp at density 2.625 is 21.0 plus 0.5, which truncates to
		// 21.
		return (int) (value * density + 0.5f);
	}

	// ---- save as file ------------------------------------------------------

	private void exportSaleByCatCSV(View button) {
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// Checks productRows rather than shownRows, so an export is offered whenever
					// the day has movements, even if the search hides them all.
					if (productRows.size() > 0) {
						CharSequence options[] = new CharSequence[]{"CSV", "Excel", "Text"};
						AlertDialog.Builder builder = new AlertDialog.Builder(cont);
						final String folder = Environment.getExternalStorageDirectory().toString();
						File myDir1 = new File(folder + "/FruitVegPOS");
						// The parent folder is created first because mkdir makes only the last
						// directory; both calls leave existing folders alone.
						myDir1.mkdir();
						final String path = Environment.getExternalStorageDirectory().toString() + "/FruitVegPOS";
						File myDir = new File(path + "/ReportFolder");
						myDir.mkdir();
						builder.setTitle("Select File Type");
						builder.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0:
										// Each choice writes to a fixed name, replacing the
										// previous export of that type.
										generateCsvFile20(path + "/ReportFolder/ladgercsv.csv");
										break;
									case 1:
										try {
											generateExcelFile20(path + "/ReportFolder/ladgerexcel.xls");
										} catch (HPSFException e) { e.printStackTrace(); ReportExport.failed(cont); }
										break;
									case 2:
										// Text output uses the CSV writer with a .txt name, so the
										// content is comma-separated too.
										generateCsvFile20(path + "/ReportFolder/ladgertxt.txt");
										break;
									default:
										break;
								}
							}
						});
						final AlertDialog alert = builder.create();
						alert.show();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(cont);
						alert.setTitle("Sorry!!!");
						alert.setMessage("There is no any records to export!!!");
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { dialog.dismiss(); }
						});
						alert.show();
					}
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(cont);
					alert.setTitle("Sorry!!!");
					alert.setMessage("External Memory card is not available for usage.");
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { }
					});
					alert.show();
				}
			}
		});
	}

	protected void generateExcelFile20(String filePath) throws HPSFException {
		ArrayList<ArrayList<String>> dataHolder = new ArrayList<ArrayList<String>>();
		// Header row; its ten columns match the per-product value order built below and the CSV
		// header.
		ArrayList<String> dataHolder1 = new ArrayList<String>();
		int i, productCount;
		productCount = productRows.size();
		File excelFile = new File(filePath);

		dataHolder1.add("Product ID");
		dataHolder1.add("Product Name");
		dataHolder1.add("Opening");
		dataHolder1.add("Adjust(+)");
		dataHolder1.add("Adjust(-)");
		dataHolder1.add("Wastage");
		dataHolder1.add("Purchase");
		dataHolder1.add("Sale");
		dataHolder1.add("Opening Balance");
		dataHolder1.add("Closing Balance");

		for (i = 0; i < productCount; i++) {
			LadgerProductBeanDate ld = productRows.get(i);
			ArrayList<String> add = new ArrayList<String>();
			add.add("" + ld.getLadgerpr_id1());
			add.add("" + ld.getLadgerpr_name1());
			// Numbers go in as plain string concatenation, so 5.0 is written as "5.0", not with
			// two decimals, and the cells are stored as text.
			add.add("" + ld.getOpeninglad1());
			add.add("" + ld.getAdjustcreditlad1());
			add.add("" + ld.getAdjustdebitlad1());
			add.add("" + ld.getWastagelad1());
			add.add("" + ld.getPurchaselad1());
			add.add("" + ld.getSalelad1());
			add.add("" + ld.getPropen_bal1());
			add.add("" + ld.getPrclose_bal1());
			dataHolder.add(add);
		}

		// Write failures come back as HPSFException, which the export dialog catches and reports
		// through ReportExport.failed.
		exportToExcel20("Test", dataHolder1, dataHolder, excelFile);
	}

	private void exportToExcel20(String sheetName, ArrayList<String> rowHeading, ArrayList<ArrayList<String>> myList, final File file) throws HPSFException {
		HSSFWorkbook myWorkBook = new HSSFWorkbook();
		final HSSFSheet mySheet = myWorkBook.createSheet(sheetName);
		HSSFRow myRow = mySheet.createRow(0);

		// short counters cap the sheet at 32767 rows and columns.
		short rowCounter = 0;
		short columnCounter = 0;

		final HSSFCellStyle center = myWorkBook.createCellStyle();
		center.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		for (String value : rowHeading) {
			HSSFCell cell = myRow.createCell(columnCounter);
			cell.setCellStyle(center);
			cell.setCellValue(value);
			columnCounter++;
		}

		// Data rows begin under the heading row 0; only the heading uses the centred style.
		rowCounter = 1;
		for (ArrayList<String> arrayData : myList) {
			myRow = mySheet.createRow(rowCounter);
			columnCounter = 0;
			for (String cellValue : arrayData) {
				HSSFCell cell = myRow.createCell(columnCounter);
				cell.setCellValue(cellValue);
				columnCounter++;
			}
			rowCounter++;
		}
		myWorkBook.setSheetName(0, sheetName);

		try {
			// The stream is closed in the finally block even when the write throws, and the save
			// dialog is only reached after a successful write.
			FileOutputStream os = new FileOutputStream(file);
			try {
				myWorkBook.write(os);
			} finally {
				os.close();
			}

			final AlertDialog alertDialog = new AlertDialog.Builder(cont).create();
			alertDialog.setTitle("File Save...");
			alertDialog.setMessage("File is saved at:-\n" + "/mnt/sdcard/FruitVegPOS/ReportFolder/ladgerexcel.xls");
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {       dialog.dismiss();                    }
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Share", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (file.exists()) {
						Intent textIntent = new Intent(android.content.Intent.ACTION_SEND);
						textIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						textIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						// The shared file is sent through the system chooser as a file Uri with a
						// text MIME type.
						textIntent.setType("text/*");
						startActivity(Intent.createChooser(textIntent, "Share Report via"));
					}
					dialog.dismiss();
				}
			});
			alertDialog.show();
		} catch (IOException e) {
			// Write failures are rethrown, and the chooser shows an error, so no save dialog
			// appears.
			throw new HPSFException(e.getMessage());
		}
	}

	protected void generateCsvFile20(String sFileName) {
		try {
			// All rows of the day are written, independent of the current search.
			int groupLen = productRows.size();
			final File file = new File(sFileName);
			// A new FileWriter truncates any earlier file at this path.
			FileWriter writer = new FileWriter(sFileName);
			try {
			int i;

			writer.append("Product ID");
			writer.append(',');
			writer.append("Product Name");
			writer.append(',');
			writer.append("Opening");
			writer.append(',');
			writer.append("Adjust(+)");
			writer.append(',');
			writer.append("Adjust(-)");
			writer.append(',');
			writer.append("Wastage");
			writer.append(',');
			writer.append("Purchase");
			writer.append(',');
			writer.append("Sale");
			writer.append(',');
			writer.append("Opening Balance");
			writer.append(',');
			writer.append("Closing Balance");
			writer.append('\n');

			for (i = 0; i < groupLen; i++) {
				LadgerProductBeanDate ld = productRows.get(i);
				writer.append("" + ld.getLadgerpr_id1());
				writer.append(',');
				// Only the name column passes through ReportExport.cell, because product names are
				// free text; ids and numbers are written raw.
				writer.append(ReportExport.cell("" + ld.getLadgerpr_name1()));
				writer.append(',');
				// Amounts are written as plain doubles, e.g. "5.0", not through the on-screen
				// formatter.
				writer.append("" + ld.getOpeninglad1());
				writer.append(',');
				writer.append("" + ld.getAdjustcreditlad1());
				writer.append(',');
				writer.append("" + ld.getAdjustdebitlad1());
				writer.append(',');
				writer.append("" + ld.getWastagelad1());
				writer.append(',');
				writer.append("" + ld.getPurchaselad1());
				writer.append(',');
				writer.append("" + ld.getSalelad1());
				writer.append(',');
				writer.append("" + ld.getPropen_bal1());
				writer.append(',');
				writer.append("" + ld.getPrclose_bal1());
				writer.append('\n');
			}

			writer.flush();
			} finally {
				writer.close();
			}

			final AlertDialog alertDialog = new AlertDialog.Builder(cont).create();
			alertDialog.setTitle("File Save...");
			alertDialog.setMessage("File is saved at:-\n" + sFileName);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Share", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (file.exists()) {
						Intent textIntent = new Intent(android.content.Intent.ACTION_SEND);
						textIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						textIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						textIntent.setType("text/*");
						startActivity(Intent.createChooser(textIntent, "Share Report via"));
					}
					dialog.dismiss();
				}
			});
			alertDialog.show();
		} catch (IOException e) {
			e.printStackTrace();
			// On a failed write the save dialog is skipped and only the failure notice is shown.
			ReportExport.failed(cont);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving the report always ends it and starts OpeningStockActivity.
		finish();
		Intent newIntent = new Intent(this, OpeningStockActivity.class);
		startActivity(newIntent);
	}
}
