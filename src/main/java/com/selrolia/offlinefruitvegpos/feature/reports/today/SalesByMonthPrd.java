/*
 * Shows today's sales broken down per product and exports the same figures as CSV, text or Excel
 * files. loadSaleMethod queries every sale paid between 00:00 and 23:59 of the current day and
 * totals them into four summary strings. It also builds three parallel structures, indexed by
 * product position: product names, category names and a per-product totals matrix. Both list views
 * are filled from these. The export methods only read those fields, so they depend on
 * loadSaleMethod having run first, which onCreate and every refresh or checkbox click ensure.
 */
package com.selrolia.offlinefruitvegpos.feature.reports.today;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.data.model.SaleProduct;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportExport;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.ui.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.poi.hpsf.HPSFException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Activity that inflates its report layout into the base class's dataContainer and keeps all
 * report state in instance fields shared between loading and exporting.
 */
@SuppressWarnings("deprecation")
public class SalesByMonthPrd extends PocketClinicalBaseActivity {
	private LinearLayout salesByMonth;
	private TextView lblhistorytodaydate;
	private Button btnrefresh;
	private ListView lvtodaysales;
	private CheckBox checkboxsub, checkboxtax;
	/**
	 * Static, so these views and the currency symbol are shared by every instance of this
	 * activity, and the last onCreate to run wins.
	 */
	static TextView textviewsubttl, textviewtaxttl;
	static String currsymbol = "";
	/**
	 * Two fixed decimals with at least one integer digit, e.g. 0.5 prints as 0.50 and 12 prints as
	 * 12.00.
	 */
	static NumberFormat formatter = new DecimalFormat("#0.00");
	private Context cont;
	/**
	 * Always holds exactly four formatted entries after a load, in the order sub, tax, discount,
	 * grand; the exporters pair them with a four-element title array by index.
	 */
	private ArrayList<String> salelist;
	private ArrayAdapter<String> adaptertodaylist;
	private Sale sale;
	private SaleProduct saleProduct;
	/**
	 * Parallel to prdlist: entry i is the category of the first line item seen for product i, or
	 * an empty string when that item has no category.
	 */
	private ArrayList<String> catlist;
	private ArrayList<String> prdlist;
	/**
	 * One row per product, same index as prdlist; columns are 0 sub total, 1 tax total, 2 grand
	 * total (0 plus 1), 3 quantity, 4 item discount total.
	 */
	private double[][] catprice1;
	private CategoryListAdapter1 adaptercategory;
	private ListView lvcategory;
	private Button btnexporttodaysalesbyprd;
	/**
	 * Null until the first loadSaleMethod; the export click handler reads its size.
	 */
	private List<Sale> salestodaylist;
	ImageButton reportview;
	/**
	 * Click counter whose parity picks the orientation: even requests landscape, odd requests
	 * portrait.
	 */
	int checkView = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// permitAll lifts StrictMode checks for this thread, so the database queries and file
		// writes below can run on the UI thread without StrictMode flagging them.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		salesByMonth = (LinearLayout) layoutInflater.inflate(
				R.layout.salesbymonthprd, null);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		salesByMonth.setLayoutParams(layoutParams);

		dataContainer.addView(salesByMonth);

		cont = this;
		// Obtains the DAO singleton with this context before any executeService call in this
		// activity.
		DaoService.getInstance(this);

		btnexporttodaysalesbyprd = (Button) salesByMonth
				.findViewById(R.id.btnexporttodaysalesbyprd);

		// Only attaches the click listener; no export happens here.
		exportTdyPrdCSV(btnexporttodaysalesbyprd);

		lvcategory = (ListView) salesByMonth.findViewById(R.id.lvcategory);
		lvtodaysales = (ListView) salesByMonth.findViewById(R.id.lvtodaysales);

		lblhistorytodaydate = (TextView) salesByMonth
				.findViewById(R.id.lblhistorytodaydate);

		btnrefresh = (Button) salesByMonth.findViewById(R.id.btnrefresh);

		checkboxsub = (CheckBox) salesByMonth.findViewById(R.id.checkboxsub);
		checkboxtax = (CheckBox) salesByMonth.findViewById(R.id.checkboxtax);

		textviewsubttl = (TextView) salesByMonth
				.findViewById(R.id.textviewsubttl);
		textviewtaxttl = (TextView) salesByMonth
				.findViewById(R.id.textviewtaxttl);

		// Both totals start checked, and the checked states are passed to the category adapter on
		// every load.
		checkboxtax.setChecked(true);
		checkboxsub.setChecked(true);

		// Reads the settings row with id 1; its currency string prefixes every amount shown or
		// exported.
		AppSetting as = (AppSetting) DaoService.getInstance(cont)
				.executeService("AppSetting", "get", new BaseEntity(1L),
						null);
		currsymbol = "" + as.getCurrency();

		loadSaleMethod();

		btnrefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadSaleMethod();
			}
		});

		checkboxsub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean check = checkboxsub.isChecked();
				// Hiding uses INVISIBLE rather than GONE, so the label keeps its space in the
				// layout; the list is then rebuilt with the new flag.
				if (!check) {
					textviewsubttl.setVisibility(View.INVISIBLE);
				} else {
					textviewsubttl.setVisibility(View.VISIBLE);
				}
				loadSaleMethod();
			}
		});

		checkboxtax.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean check = checkboxtax.isChecked();
				if (!check) {
					textviewtaxttl.setVisibility(View.INVISIBLE);
				} else {
					textviewtaxttl.setVisibility(View.VISIBLE);
				}
				loadSaleMethod();
			}
		});

		/**
		 * Toggles the report between landscape and portrait orientation.
		 */
		reportview = (ImageButton) salesByMonth.findViewById(R.id.reportview);
		reportview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: on the first click checkView is 0, so landscape; on the second it is 1,
				// so portrait.
				if (checkView % 2 == 0) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					reportview.setImageResource(R.drawable.reportm);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					reportview.setImageResource(R.drawable.reportt);
				}
				checkView++;
			}
		});
	}

	/**
	 * Wires the export button: checks that external storage is mounted and that today has at least
	 * one sale. It then creates FruitVegPOS/ReportFolder under external storage and offers CSV,
	 * Excel or Text. Any other case shows an explanatory dialog.
	 */
	private void exportTdyPrdCSV(Button ebtn) {
		ebtn.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("resource")
			@Override
			public void onClick(View arg0) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {

					// A non-empty list also guarantees that the sale field is set, since the
					// exporters read its payment date.
					if (salestodaylist.size() > 0) {
						final CharSequence[] str = { "CSV", "Excel", "Text" };
						String file_path = Environment
								.getExternalStorageDirectory().toString();
						File dir1 = new File(file_path + "/FruitVegPOS");
						// mkdir creates one level only, so the parent folder must be made before
						// ReportFolder; the result is ignored when the folder already exists.
						dir1.mkdir();
						final String file_path1 = Environment
								.getExternalStorageDirectory().toString() + "/FruitVegPOS";
						File dir11 = new File(file_path1 + "/ReportFolder");
						dir11.mkdir();
						AlertDialog.Builder chooser = new AlertDialog.Builder(
								cont);
						chooser.setTitle("Select File Type");
						chooser.setItems(str,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// which is the index into str: 0 CSV, 1 Excel, 2 Text.
										switch (which) {
										case 0:
											generateCsvFile2(file_path1 + "/ReportFolder"
													+ "/todaysalesbyproductscsv.csv");
											break;
										case 1:
											try {
												generateExcelFile2(file_path1
														+ "/ReportFolder/"
														+ "todaysalesbyproductsexcel.xls");
											} catch (HPSFException e) {
												e.printStackTrace();
												ReportExport.failed(cont);
											}
											break;
										// The Text option reuses the CSV writer, so the .txt file
										// has identical comma-separated content.
										case 2:
											generateCsvFile2(file_path1
													+ "/ReportFolder"
													+ "/todaysalesbyproductstxt.txt");
											break;
										}
									}
								});
						final AlertDialog file = chooser.create();
						file.show();
					} else {
						AlertDialog.Builder chooser = new AlertDialog.Builder(
								cont);
						chooser.setTitle("Sorry!!!");
						chooser.setMessage("There is no any records to export!!!");
						chooser.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog,
											final int which) {
										dialog.dismiss();
									}
								});
						chooser.show();
					}
				} else {
					AlertDialog.Builder chooser = new AlertDialog.Builder(cont);
					chooser.setTitle("Sorry!!!");
					chooser.setMessage("External Memory card is not available for usage.");
					chooser.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
					chooser.show();
				}
			}
		});
	}

	/*****************************************************************************************************
	 * 
	 * Below two methods are used to generate the excel file of today's
	 * sales-by-product report.
	 */
	protected void generateExcelFile2(String path) throws HPSFException {
		int count;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		ArrayList<ArrayList<String>> data2 = new ArrayList<ArrayList<String>>();
		ArrayList<String> data1 = new ArrayList<String>();

		String name = "Test";
		String[] title = { "Sub Total", "Tax Total", "Discount Total",
				"Grand Total" };
		String outputFile = path;
		File file = new File(outputFile);
		ArrayList<String> data4 = new ArrayList<String>();
		data4.add("Date");
		// The date comes from the sale field, which after loading is the last sale in today's
		// list.
		data4.add("" + sdf.format(sale.getPaymentDate()));
		data2.add(data4);
		// salelist has four entries, so this writes four summary rows labelled by the matching
		// title.
		for (count = 0; count < salelist.size(); count++) {
			ArrayList<String> data3 = new ArrayList<String>();
			data3.add("" + title[count]);
			data3.add("" + salelist.get(count));
			data2.add(data3);
		}
		ArrayList<String> data5 = new ArrayList<String>();
		data5.add("Product");
		data5.add("Qty");
		data5.add("Category");
		data5.add("Grand Total");
		data5.add("Sub Total");
		data5.add("Tax Total");
		data5.add("Item Discount Total");
		data2.add(data5);
		// One row per product, reading the totals row with the same index; the column order
		// differs from the matrix order: qty, category, grand, sub, tax, discount.
		for (count = 0; count < prdlist.size(); count++) {
			ArrayList<String> data3 = new ArrayList<String>();
			data3.add("" + prdlist.get(count));
			data3.add("" + formatter.format(catprice1[count][3]));
			data3.add("" + catlist.get(count));
			data3.add(currsymbol + formatter.format(catprice1[count][2]));
			data3.add(currsymbol + formatter.format(catprice1[count][0]));
			data3.add(currsymbol + formatter.format(catprice1[count][1]));
			data3.add(currsymbol + formatter.format(catprice1[count][4]));
			data2.add(data3);
		}

		// data1 is empty, so the header row 0 of the sheet gets no cells and the data starts at
		// row 1.
		exportToExcel2(name, data1, data2, file);
	}

	/**
	 * Writes each inner list as one sheet row with values in consecutive columns. It saves the
	 * workbook to file1, then offers Close or Share. An IOException is rethrown as HPSFException.
	 */
	private void exportToExcel2(String sheetName, ArrayList<String> titlee,
			ArrayList<ArrayList<String>> data2, final File file1)
			throws HPSFException {

		short excelColIndex = 0;
		int excelRowIndex = 0;
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet1 = wb.createSheet(sheetName);
		HSSFRow row = sheet1.createRow(0);
		HSSFCellStyle style = wb.createCellStyle();
		style.setAlignment(HSSFCellStyle.ALIGN_CENTER);

		for (String title : titlee) {
			HSSFCell cell = row.createCell(excelColIndex++);
			cell.setCellStyle(style);
			cell.setCellValue(title);
		}
		excelColIndex = 0;
		// Column index resets per row, so each inner list starts in column 0 on its own row.
		excelRowIndex = 1;

		for (ArrayList<String> data1 : data2) {
			row = sheet1.createRow(excelRowIndex++);
			for (String column : data1) {

				row.createCell(excelColIndex++).setCellValue(column);

			}
			excelColIndex = 0;
		}

		// Sheet 0 is the only sheet, so this re-applies the name given at creation.
		wb.setSheetName(0, sheetName);
		try {
			// Write and close happen before the dialog, so Share sends a complete file.
			final FileOutputStream fileOut = new FileOutputStream(file1);
			wb.write(fileOut);
			fileOut.close();

			AlertDialog.Builder chooser = new AlertDialog.Builder(cont);
			chooser.setTitle("File Save...");
			chooser.setMessage("File is saved at:-\n"
					+ "/mnt/sdcard/FruitVegPOS/ReportFolder/todaysalesbyproductsexcel.xls");
			chooser.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					dialog.dismiss();
				}
			});

			chooser.setNegativeButton("Share", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (file1.exists()) {
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file1));
						intent.setType("text/*");
						startActivity(Intent.createChooser(intent,"Share Report via"));
					}
					dialog.dismiss();
				}
			});
			chooser.show();
		} catch (IOException re) {
			// Only the message is kept; the original exception and its stack trace are not
			// attached.
			throw new HPSFException(re.getMessage());
		}
	}

	/**
	 * Writes the report as plain text: a date line, a blank line, four "Title = amount" lines, a
	 * blank line, a comma-separated header and one comma-separated line per product. It then shows
	 * the saved path with a Share option. An IOException is printed and no dialog appears.
	 */
	protected void generateCsvFile2(String sFileName) {
		final File file;
		String title[] = { "Sub Total", "Tax Total", "Discount Total",
				"Grand Total" };
		int count = 0;
		try {
			File rootf = new File(sFileName);
			file = rootf;
			FileWriter writer = new FileWriter(sFileName);
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			writer.append("Date ");
			// Uses the payment date of the last loaded sale, the same value the Excel export uses.
			writer.append("" + sdf.format(sale.getPaymentDate()));
			writer.append('\n');
			writer.append('\n');
			for (count = 0; count < salelist.size(); count++) {
				writer.append("" + title[count]);
				writer.append(" = ");
				writer.append("" + salelist.get(count));
				writer.append('\n');
			}
			writer.append('\n');
			writer.append("Product");
			writer.append(',');
			writer.append("Qty");
			writer.append(',');
			writer.append("Category");
			writer.append(',');
			writer.append("Grand Total");
			writer.append(',');
			writer.append("Sub Total");
			writer.append(',');
			writer.append("Tax Total");
			writer.append(',');
			writer.append("Item Discount Total");
			writer.append('\n');
			// Names and categories are written without quoting, so a comma inside them adds an
			// extra column.
			for (count = 0; count < prdlist.size(); count++) {
				writer.append(ReportExport.cell("" + prdlist.get(count)));
				writer.append(',');
				writer.append("" + formatter.format(catprice1[count][3]));
				writer.append(',');
				writer.append(ReportExport.cell("" + catlist.get(count)));
				writer.append(',');
				writer.append(currsymbol + formatter.format(catprice1[count][2]));
				writer.append(',');
				writer.append(currsymbol + formatter.format(catprice1[count][0]));
				writer.append(',');
				writer.append(currsymbol + formatter.format(catprice1[count][1]));
				writer.append(',');
				writer.append(currsymbol + formatter.format(catprice1[count][4]));
				writer.append('\n');
			}
			// Flush and close before showing the dialog, so the shared file holds all rows.
			writer.flush();
			writer.close();
			// Show a dialog box that it succeeded
			AlertDialog.Builder chooser = new AlertDialog.Builder(cont);
			chooser.setTitle("File Save...");
			chooser.setMessage("File is saved at:-\n" + sFileName);
			chooser.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					dialog.dismiss();
				}
			});

			chooser.setNegativeButton("Share", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (file.exists()) {
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						intent.setType("text/*");
						startActivity(Intent.createChooser(intent,"Share Report via"));
					}
					dialog.dismiss();
				}
			});
			chooser.show();
		} catch (IOException e) {
			e.printStackTrace();
			ReportExport.failed(cont);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void loadSaleMethod() {
		boolean checkh = checkboxsub.isChecked();
		boolean checkt = checkboxtax.isChecked();
		catlist = new ArrayList<String>();
		prdlist = new ArrayList<String>();
		salelist = new ArrayList<String>();
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		String formattedDate = df.format(c.getTime());
		Date start = null, end = null;
		// Builds today's bounds as text and parses them back, e.g. 05/03/2024 00:00 to 05/03/2024
		// 23:59; the end bound is then extended to the last millisecond of that minute.
		String startdate = formattedDate + " " + "00:00";
		String enddate = formattedDate + " " + "23:59";
		try {
			SimpleDateFormat df1 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			start = df1.parse(startdate);
			end = new Date(df1.parse(enddate).getTime() + 59999);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The total count of sales is used as the record limit, so the date query is never cut
		// short by paging.
		long count = (Long) DaoService.getInstance(cont).executeService(
				"Sale", "count", new Sale(), null);
		ExtraParams ep = new ExtraParams();
		ep.setMaxrecord(count);
		ep.setStdt(start);
		ep.setEddt(end);
		Sale s1 = new Sale();
		s1.setPaymentDate(start);
		salestodaylist = (List<Sale>) DaoService.getInstance(cont)
				.executeService("Sale", "salebydate", s1, ep);

		// hold accumulates sub totals; all four sums start at zero, so an empty day shows 0.00 for
		// each.
		double salettl = 0, taxttl = 0, disttl = 0, hold = 0;
		for (int i1 = 0; i1 < salestodaylist.size(); i1++) {
			sale = salestodaylist.get(i1);
			salettl += sale.getGrandTotal();
			hold += sale.getSubTotal();
			taxttl += sale.getTaxTotal();
			disttl += sale.getDiscountTotal();
			// The sale and saleProduct fields are overwritten on each iteration and end holding
			// the last items seen.
			for (SaleProduct sp : sale.getSaleProductCollection()) {
				saleProduct = sp;
				// Deduplication is by exact name, so each product appears once, and its category
				// comes from its first occurrence.
				if (!prdlist.contains(saleProduct.getItemName())) {
					prdlist.add(saleProduct.getItemName());
					if (saleProduct.getCatForeign() != null) {
						catlist.add(saleProduct.getCatForeign()
								.getCategoryName());
					} else {
						catlist.add("");
					}
				}
			}
		}
		// Sized from catlist, which grows in step with prdlist, so both have one row per product.
		catprice1 = new double[catlist.size()][5];
		for (int i1 = 0; i1 < salestodaylist.size(); i1++) {
			sale = salestodaylist.get(i1);
			for (SaleProduct sp : sale.getSaleProductCollection()) {
				saleProduct = sp;
				// Each line item is matched against product names by exact name, adding its values
				// to the row whose name matches.
				for (int k2 = 0; k2 < prdlist.size(); k2++) {
					if (prdlist.get(k2).equals(
							saleProduct.getItemName())) {
						double itemqty = saleProduct.getItemQty();
						double totalprc = saleProduct.getItemPrice();
						// Discount is the gap between main price and item price across the
						// quantity, e.g. main 2.50, price 2.00, qty 3 gives 7.50 - 6.00 = 1.50.
						double discount = saleProduct.getItemmainprice()
								* itemqty;
						double diff = discount - (totalprc * itemqty);
						catprice1[k2][0] += (saleProduct.getItemTtlPrice());
						catprice1[k2][1] += (saleProduct.getItemTaxTtl());
						// Recomputed from the running columns rather than accumulated, so it
						// always equals the current sub plus tax.
						catprice1[k2][2] = catprice1[k2][0] + catprice1[k2][1];
						catprice1[k2][3] += (saleProduct.getItemQty());
						catprice1[k2][4] += diff;
					}
				}
			}
		}

		// The adapter receives the same list and array references, plus the checkbox states that
		// drive its display.
		adaptercategory = new CategoryListAdapter1(cont, prdlist, catlist,
				catprice1, checkh, checkt);
		lvcategory.setAdapter(adaptercategory);
		adaptercategory.notifyDataSetChanged();
		// Sizes the list to all its rows, presumably so it can sit inside a scrolling parent
		// without its own scrolling.
		Utility.setListViewHeightBasedOnChildren(lvcategory);

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		lblhistorytodaydate.setText("" + dateFormat.format(start));
		// Order must match the title arrays in both exporters: sub, tax, discount, grand.
		salelist.add(currsymbol + formatter.format(hold));
		salelist.add(currsymbol + formatter.format(taxttl));
		salelist.add(currsymbol + formatter.format(disttl));
		salelist.add(currsymbol + formatter.format(salettl));
		adaptertodaylist = new ArrayAdapter<String>(cont,
				R.layout.list, salelist);
		lvtodaysales.setAdapter(adaptertodaylist);
		adaptertodaylist.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// The base call already finishes this activity; SellActivity is then started explicitly.
		super.onBackPressed();
		finish();
		Intent intent = new Intent(SalesByMonthPrd.this, SellActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing SellActivity instance in the task and
		// removes the activities above it, instead of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
}
