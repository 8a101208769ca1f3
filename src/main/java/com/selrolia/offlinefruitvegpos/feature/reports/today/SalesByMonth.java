/*
 * Shows today's sales totals and a per-category breakdown, and exports that breakdown as CSV,
 * plain text or an Excel sheet on external storage. onCreate builds the screen, reads the currency
 * symbol from the setting with id 1, wires the buttons and checkboxes, and calls loadSaleMethod.
 * loadSaleMethod queries today's sales and fills the shared fields salestodaylist, sale, catlist,
 * catprice1 and salelist, then binds both lists. The export handlers read those same fields, so
 * loadSaleMethod must have run before any export. Every refresh or checkbox click rebuilds them
 * from scratch.
 */
package com.selrolia.offlinefruitvegpos.feature.reports.today;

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
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hpsf.HPSFException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class SalesByMonth extends PocketClinicalBaseActivity {

	private LinearLayout salesByMonth;
	/**
	 * Set once in onCreate and put in front of every amount shown or exported, for example "$"
	 * plus "12.50".
	 */
	static String currsymbol = "";
	private List<Sale> salestodaylist;
	/**
	 * Left pointing at the last sale iterated in loadSaleMethod; both exporters take the report
	 * date from its payment date, so it must be non-null when an export runs.
	 */
	private Sale sale;
	private SaleProduct saleProduct;
	/**
	 * Distinct category names in first-seen order; index i here lines up with row i of catprice1.
	 */
	private ArrayList<String> catlist;
	/**
	 * Always exactly four formatted amounts, in the order sub total, tax total, discount total,
	 * grand total, matching printheadername in both exporters.
	 */
	private ArrayList<String> salelist;
	/**
	 * Row i holds the running totals for catlist.get(i) and is reallocated on every load, so its
	 * row count always equals catlist.size().
	 */
	private double catprice1[][];
	private ArrayAdapter<String> adaptertodaylist;
	private CategoryListAdapter adaptercategory;	
	private CheckBox checkboxsub,checkboxtax;
	private Button  btnrefresh,btnexporttodaysalesbycat; 
	private TextView lblhistorytodaydate;	
	private ListView lvcategory, lvtodaysales;
	private Context cont;
	static TextView textviewsubttl, textviewtaxttl;
	ImageButton reportview; 
	/**
	 * Counts clicks on reportview; an even count requests landscape and an odd count requests
	 * portrait.
	 */
	int checkView=0;
	
	/**
	 * Pattern "#0.00" gives two decimals with at least one integer digit, so 12.5 becomes "12.50"
	 * and 0.4 becomes "0.40".
	 */
	static NumberFormat formatter = new DecimalFormat("#0.00");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Allows disk and database work on the main thread without StrictMode complaints; the DAO
		// queries and file writes below all run directly in UI callbacks.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
	    
	    layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		salesByMonth = (LinearLayout) layoutInflater.inflate(R.layout.salesbymonth, null);
		
		LinearLayout.LayoutParams lpsalesByMonth = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		salesByMonth.setLayoutParams(lpsalesByMonth);
		
		// dataContainer is inherited from the base activity, and the inflated report is placed
		// inside it.
		dataContainer.addView(salesByMonth);
		
		cont= this;
		
		DaoService.getInstance(this);
		btnexporttodaysalesbycat=(Button) salesByMonth.findViewById(R.id.btnexporttodaysalesbycat);
		// Only attaches the click listener here; nothing is exported until the button is pressed.
		exportTdyCatCSV(btnexporttodaysalesbycat);
		lvcategory=(ListView) salesByMonth.findViewById(R.id.lvcategory);
		lvtodaysales=(ListView) salesByMonth.findViewById(R.id.lvtodaysales);
		lblhistorytodaydate=(TextView) salesByMonth.findViewById(R.id.lblhistorytodaydate);		
		btnrefresh =(Button) salesByMonth.findViewById(R.id.btnrefresh);
		checkboxsub =(CheckBox) salesByMonth.findViewById(R.id.checkboxsub);
		checkboxtax =(CheckBox) salesByMonth.findViewById(R.id.checkboxtax);
		textviewsubttl = (TextView)salesByMonth.findViewById(R.id.textviewsubttl);
		textviewtaxttl = (TextView)salesByMonth.findViewById(R.id.textviewtaxttl);
		
		// Both totals start checked, so the first load matches the default visible state of the
		// two total labels.
		checkboxtax.setChecked(true);
		checkboxsub.setChecked(true);
		AppSetting appsetting;
		// Assumes a setting row with id 1 exists; getCurrency() is concatenated with "" so a null
		// currency becomes the text "null" rather than throwing.
		appsetting = (AppSetting)DaoService.getInstance(cont).executeService("AppSetting", "get", new BaseEntity(1L), null);
		currsymbol =appsetting.getCurrency()+"";
		
		
		// The first load must run after the checkboxes are set, because loadSaleMethod reads their
		// state.
		loadSaleMethod();
		
		btnrefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				loadSaleMethod(); 
			}
		});
		
		
		checkboxsub.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				 
				// Hides or shows the matching label before reloading, so the list and the label
				// agree on whether the sub total is included.
				if(checkboxsub.isChecked()==false)
				{
					textviewsubttl.setVisibility(View.INVISIBLE);
				}
				else if(checkboxsub.isChecked()==true)
				{
					textviewsubttl.setVisibility(View.VISIBLE);
				}
				loadSaleMethod(); 
			}
		});

		checkboxtax.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				 
				// Does the same as the sub-total checkbox, applied to the tax label and the tax
				// column.
				if(checkboxtax.isChecked()==false)
				{
					textviewtaxttl.setVisibility(View.INVISIBLE);
				}
				else if(checkboxtax.isChecked()==true)
				{
					textviewtaxttl.setVisibility(View.VISIBLE);
				}
				loadSaleMethod(); 
			}
		});
		
		reportview=(ImageButton) salesByMonth.findViewById(R.id.reportview);
		reportview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				 // Toggle between landscape and portrait on each click
				 if(checkView==0||checkView%2==0)
					{
					 // Click 1 (count 0) goes to landscape, click 2 (count 1) back to portrait,
					 // click 3 (count 2) to landscape again; the icon changes along with the
					 // orientation.
					 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					 reportview.setImageResource(R.drawable.reportm);
					}
					else
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						reportview.setImageResource(R.drawable.reportt);
					}
					checkView++;
				
			}
		});

	}
	

	/**
	 * Registers the export handler on the given button: it checks that storage is mounted, that
	 * today has at least one sale, creates the folders and then offers three formats.
	 */
	private void exportTdyCatCSV(Button btnexporttdysalesbycat2) {
		btnexporttdysalesbycat2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					
				// Reads the list from the latest loadSaleMethod call; an empty day shows the "no
				// records" dialog instead of writing a file.
				if (salestodaylist.size()>0) {
					
				final CharSequence[] items = { "CSV", "Excel", "Text"};
				String extstoragePath = Environment.getExternalStorageDirectory()
		                .toString();
		        
				File dirdata = new File(extstoragePath+"/FruitVegPOS");
				// mkdir creates only one level, so FruitVegPOS must be created before ReportFolder
				// inside it; an existing folder just returns false.
				dirdata.mkdir();
				final String extReport = Environment.getExternalStorageDirectory()
		                .toString()+"/FruitVegPOS";
		        
				File dirreport = new File(extReport+"/ReportFolder");
				dirreport.mkdir();
				 
				AlertDialog.Builder builder = new AlertDialog.Builder(cont);
				builder.setTitle("Select File Type");
				builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Index 0 is CSV, 1 is Excel and 2 is Text, following the order of items; Text
					// reuses the CSV writer with a .txt name, so its content is identical.
					switch(item)
					{
						case 0:	
							String csvfile =extReport+"/ReportFolder/todaysalesbycategoriescsv.csv";
								
							generateCsvFile2(csvfile);
							break;
						case 1:
							
							String excelfile =extReport+"/ReportFolder/todaysalesbycategoriesexcel.xls";
							try {
						 
								// Write failures arrive here wrapped as HPSFException, are printed
								// and are reported to the user in a message.
								generateExcelFile2(excelfile);
							} catch (HPSFException e) {
								e.printStackTrace();
								ReportExport.failed(cont);
							}
							
							break;
							
						case 2:
							
							String txtfile =extReport+"/ReportFolder/todaysalesbycategoriestxt.txt";
							 
							generateCsvFile2(txtfile);
							break;
					}

				}});
				builder.create().show();
				

				}
				else
				{
					AlertDialog.Builder builder=new AlertDialog.Builder(cont);
					builder.setTitle("Sorry!!!");
					builder.setMessage("There is no any records to export!!!");
					builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
							
						}
					});
					builder.show();
					
				}
				
				} else {

					AlertDialog.Builder builder = new AlertDialog.Builder(cont);
					builder.setTitle("Sorry!!!");
					builder.setMessage("External Memory card is not available for usage.");
					builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();

				}
			}
		});
		
		
	}

	
	/**
	 * Builds the Excel rows as lists of strings: a Date row, one row per overall total, a
	 * column-heading row, then one row per category. It hands them to exportToExcel2.
	 */
	protected void generateExcelFile2(String excelfile) throws HPSFException {

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		 ArrayList  RowDataList = new ArrayList();	
		 ArrayList RowHeader = new ArrayList();
		 String printheadername[]={"Sub Total","Tax Total","Discount Total","Grand Total"};
		
		 File excelfile1 =new File(excelfile);
		 ArrayList item =new ArrayList();
			
				item.add("Date");
				// The date comes from the last loaded sale, and every loaded sale falls on today.
				item.add(""+simpleDateFormat.format(sale.getPaymentDate()));
				RowDataList.add(item);
			
			// Walks salelist, which has four entries, so j runs 0 to 3 and pairs each label with
			// its amount.
			for (int j = 0; j < salelist.size(); j++) {
				ArrayList RowHeaderData = new ArrayList();	
				RowHeaderData.add(""+printheadername[j]);
				RowHeaderData.add(""+salelist.get(j));
				RowDataList.add(RowHeaderData);
			}	
			ArrayList RowData = new ArrayList();			
			RowData.add("Category");
			RowData.add("Grand Total");
			RowData.add("Sub Total");
			RowData.add("Tax Total");
			RowData.add("Item Discount Total");
			
			 RowDataList.add(RowData);
			 
			 for (int i = 0; i < catlist.size(); i++) {
					
					ArrayList RowList = new ArrayList();
							RowList.add(""+catlist.get(i));
							// Column order differs from array order: grand total [2] comes first,
							// then sub [0], tax [1], and discount [3].
							RowList.add(""+currsymbol+formatter.format(catprice1[i][2]));
							RowList.add(""+currsymbol+formatter.format(catprice1[i][0]));
							RowList.add(""+currsymbol+formatter.format(catprice1[i][1]));
							RowList.add(""+currsymbol+formatter.format(catprice1[i][3]));
							RowDataList.add(RowList);
				}
			 // RowHeader is still empty here, so row 0 of the sheet gets no cells and the data
			 // starts at row 1.
			 exportToExcel2("Test", RowHeader, RowDataList, excelfile1);
		}
	
	
	/**
	 * Writes one sheet in which each inner list becomes a row and each string becomes a cell from
	 * column 0. It saves the workbook to the file and offers to close or share it.
	 */
	private void exportToExcel2(String sheetName, ArrayList RowHeader, ArrayList RowDataList, final File excelfile1) throws HPSFException {
		
		// New Workbook
		HSSFWorkbook wb = new HSSFWorkbook();

		// New Sheet
		HSSFSheet sheet1 = wb.createSheet(sheetName);

		HSSFRow row = sheet1.createRow(0); // Row created at line 0 

		HSSFCellStyle cs = wb.createCellStyle();

		cs.setAlignment(HSSFCellStyle.ALIGN_CENTER);

		// Generate column headings
		short half_cell_num = 0;
		// Writes one centred heading cell per header entry; with an empty header list, row 0 stays
		// blank.
		for (Iterator it = RowHeader.iterator(); it.hasNext();) {
			HSSFCell c1 = row.createCell(half_cell_num);
			c1.setCellStyle(cs);
			c1.setCellValue((String) it.next());
			half_cell_num++;
		}	
		
		// Data rows start below the heading row
		int rows = 1;
		for (Iterator is = RowDataList.iterator(); is.hasNext();) {
			ArrayList sb = (ArrayList) is.next();	
			HSSFRow dataRow = sheet1.createRow(rows);
			short cel=0;
			for (Iterator iterator = sb.iterator(); iterator.hasNext();) {			
				// Every cell is written as text, including amounts such as "$12.50", because the
				// currency symbol is already part of the string.
				dataRow.createCell(cel).setCellValue((String) iterator.next());
				cel++;	
			}				 
			rows++;
		}
		
		
		wb.setSheetName(0, sheetName);
		// Store Workbook
		try {
			// The stream is always closed after the write; any IOException is rethrown as
			// HPSFException with the same message.
			FileOutputStream os = new FileOutputStream(excelfile1);
			try {
				wb.write(os);
			} finally {
				os.close();
			}

			AlertDialog.Builder builder=new AlertDialog.Builder(cont);
			builder.setTitle("File Save...");
			builder.setMessage("File is saved at:-\n/mnt/sdcard/FruitVegPOS/ReportFolder/todaysalesbycategoriesexcel.xls");
			builder.setPositiveButton("Close",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					 dialog.dismiss();
					
				}
			});
			builder.setNegativeButton("Share",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
		              	// Sharing works only if the file is still on disk; the dialog closes
		              	// either way.
		              	if (excelfile1.exists()) {
	                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
	                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                        shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(excelfile1));
	                        shareIntent.setType("text/*");
	                        startActivity(Intent.createChooser(shareIntent, "Share Report via"));
				              	}
					dialog.dismiss();
					
				}
			});
			builder.show();
		} catch (IOException e) {
			throw new HPSFException(e.getMessage());
		}
	}
	
	
	/**
	 * Writes a summary block of "label = amount" lines, a blank line, then comma-separated
	 * category rows. The columns run Category, Grand, Sub, Tax and Item Discount, the same order
	 * as the Excel export.
	 */
	protected void generateCsvFile2(String csvfile) {
		 
		 String printheadername[]={"Sub Total","Tax Total","Discount Total","Grand Total"};
		 
		 try {
			 
			 // Kept final so the Share callback can still check and attach the file after this
			 // method returns.
			 final File csvfile1 =new File(csvfile);
			FileWriter fw=new FileWriter(csvfile);
			try {
			 
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
			
			fw.append("Date ");
			// Puts the date after "Date " with no comma, so the summary lines are not CSV columns;
			// only the category section is comma-separated.
			fw.append(""+simpleDateFormat.format(sale.getPaymentDate()));
			fw.append('\n');
			fw.append('\n');
			for (int j = 0; j < salelist.size(); j++) {
				fw.append(""+printheadername[j]);
				fw.append(" = ");
				fw.append(""+salelist.get(j));
				fw.append('\n');
			}	
			fw.append('\n');
			fw.append("Category");
			fw.append(',');
			fw.append("Grand Total");
			fw.append(',');
			fw.append("Sub Total");
			fw.append(',');
			fw.append("Tax Total");
			fw.append(',');
			fw.append("Item Discount Total");
			fw.append('\n');
			
			
			for (int i = 0; i < catlist.size(); i++) {
				
					fw.append(ReportExport.cell(""+catlist.get(i)));
					fw.append(',');
					// Uses the same column mapping as the Excel rows: index 2, then 0, 1, 3.
					// Amounts carry the currency symbol, so they are written as text.
					fw.append(""+currsymbol+formatter.format(catprice1[i][2]));
					fw.append(',');
					fw.append(""+currsymbol+formatter.format(catprice1[i][0]));
					fw.append(',');
					fw.append(""+currsymbol+formatter.format(catprice1[i][1]));
					fw.append(',');
					fw.append(""+currsymbol+formatter.format(catprice1[i][3]));
					fw.append('\n');
		}
					
			fw.flush();
			} finally {
		    fw.close();
			}

		    AlertDialog.Builder builder=new AlertDialog.Builder(cont);
			builder.setTitle("File Save...");
			// Shows the path as given, so CSV and Text each report their own file name.
			builder.setMessage("File is saved at:-\n"+csvfile);
			builder.setPositiveButton("Close",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					 dialog.dismiss();
					
				}
			});
			builder.setNegativeButton("Share",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
		              	if (csvfile1.exists()) {
	                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
	                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                        shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(csvfile1));
	                        shareIntent.setType("text/*");
	                        startActivity(Intent.createChooser(shareIntent, "Share Report via"));
				              	}
					dialog.dismiss();
					
				}
			});
			builder.show();
		 

		 } catch (IOException eq) {
					eq.printStackTrace();
					new File(csvfile).delete();
					ReportExport.failed(cont);
			}
	}
	
	
	
	

	/**
	 * Recomputes everything for the current day: the overall totals, the distinct categories and
	 * the per-category sums. It then rebinds both lists using the current checkbox state.
	 */
	private void loadSaleMethod() {
		
		boolean chksub = checkboxsub.isChecked();
		boolean chktax = checkboxtax.isChecked();
		
		catlist = new ArrayList<String>();
		salelist = new ArrayList<String>();
	
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		Date ttlstdt = null,tdy = cal.getTime();
		Date ttledt = null;
		// Builds the day as 00:00 to the end of 23:59 of today's date and parses both back to Date. If
		// parsing failed, both bounds would stay null.
		String stdt10 = sdf.format(tdy)+" 00:00",eddt10 = sdf.format(tdy)+" 23:59";
		
		try {
			SimpleDateFormat sdf1= new SimpleDateFormat("dd/MM/yyyy HH:mm");
			ttlstdt = sdf1.parse(stdt10);
			ttledt = new Date(sdf1.parse(eddt10).getTime() + 59999);
			
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The total sale count is used as the record limit, so the date query is not cut off by
		// paging.
		long count=(Long)DaoService.getInstance(cont).executeService("Sale", "count", new Sale(), null);
		ExtraParams extraParams2=new ExtraParams();
		extraParams2.setMaxrecord(count);
		extraParams2.setStdt(ttlstdt);
    	extraParams2.setEddt(ttledt);
		
		Sale sale10= new Sale();
		sale10.setPaymentDate(ttlstdt);
		 
		// The sale's payment date is set to the start of the day and passed alongside the start
		// and end bounds in ExtraParams.
		salestodaylist= (List<Sale>) DaoService.getInstance(cont).executeService("Sale", "salebydate", sale10, extraParams2);
		
		double grantot = 0.00,staxtot = 0.00,ssubtot = 0.00,sdistot = 0.00;
		
		for (int i = 0; i < salestodaylist.size(); i++) {
			
			sale=salestodaylist.get(i);
			// Overall totals come from the sale headers, not from summing items, so they may
			// differ from the category sums.
			grantot=grantot+sale.getGrandTotal();
			ssubtot=ssubtot+sale.getSubTotal();
			staxtot=staxtot+sale.getTaxTotal();
			sdistot=sdistot+sale.getDiscountTotal();
			
			for (Iterator iterator = sale.getSaleProductCollection().iterator(); iterator.hasNext();) {
				saleProduct = (SaleProduct) iterator.next();
				
				// Products with no category are skipped here and again below, so they count only
				// in the overall totals.
				if(saleProduct.getCatForeign() != null && !catlist.contains(saleProduct.getCatForeign().getCategoryName()))
				{	catlist.add(saleProduct.getCatForeign().getCategoryName());	 }
			}

		}
		
		 // Per category: [0] sub total, [1] tax total, [2] grand total, [3] item discount total
		 catprice1 = new double[catlist.size()][4];
	 
		 
		for (int i = 0; i < salestodaylist.size(); i++) {
			sale=salestodaylist.get(i);
			
			for (Iterator iterator = sale.getSaleProductCollection().iterator(); iterator.hasNext();) {
				saleProduct = (SaleProduct) iterator.next();
				
				for (int j = 0; j < catlist.size(); j++) 
				{	
					
					// Each product is compared with every category name and adds to the entry
					// whose name matches exactly.
					if(saleProduct.getCatForeign() != null &&  catlist.get(j).equals(saleProduct.getCatForeign().getCategoryName()))
					{	
						
						double itmqty = saleProduct.getItemQty();
						double itmprice = saleProduct.getItemPrice();
						double mainprice = saleProduct.getItemmainprice();
						// Discount per line is the main price minus the sold price, times the
						// quantity: main 4.00, price 3.00, qty 2 gives 8.00 - 6.00 = 2.00.
						double distot = mainprice*itmqty-itmprice*itmqty;
						
						catprice1[j][0]=catprice1[j][0]+saleProduct.getItemTtlPrice();
						catprice1[j][1]=catprice1[j][1]+saleProduct.getItemTaxTtl();
						// Grand is recomputed from the two running sums rather than accumulated.
						// For example, item 10 + tax 1 gives 11, and then item 5 + tax 0.5 gives
						// 15 + 1.5 = 16.5.
						catprice1[j][2]=catprice1[j][0]+catprice1[j][1];
						catprice1[j][3]=catprice1[j][3]+distot;
					}
					
				}
				
			}
			
		}
		// Category list
		adaptercategory = new CategoryListAdapter(cont, catlist, catprice1, chksub, chktax);
		// The adapter receives both checkbox flags, so unticking a box changes what each category
		// row shows without changing the computed sums.
		lvcategory.setAdapter(adaptercategory);
		adaptercategory.notifyDataSetChanged();
		// Sizes the category list to its items, presumably so it shows in full inside the
		// surrounding layout.
		Utility
		.setListViewHeightBasedOnChildren(lvcategory);	
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		// ttlstdt is today's midnight, so the label always shows today's date.
		lblhistorytodaydate.setText(""+simpleDateFormat.format(ttlstdt) );
		
		/* Totals: sub-total, tax, discount, grand */
		salelist.add(currsymbol+formatter.format(ssubtot));
		salelist.add(currsymbol+formatter.format(staxtot));
		salelist.add(currsymbol+formatter.format(sdistot));
		salelist.add(currsymbol+formatter.format(grantot));
		adaptertodaylist = new ArrayAdapter<String>(cont,
				R.layout.list, salelist);
		lvtodaysales.setAdapter(adaptertodaylist);
		adaptertodaylist.notifyDataSetChanged();
	
	}
	
	@Override
	public void onBackPressed() {// for back button
		// Starts SellActivity after this screen closes; CLEAR_TOP with SINGLE_TOP reuses an
		// existing SellActivity in the task instead of stacking a new one.
		super.onBackPressed();
		finish();
		Intent intent = new Intent(this, SellActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(intent);
	}
}
