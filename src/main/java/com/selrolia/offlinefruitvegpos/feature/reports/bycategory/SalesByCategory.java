/*
 * An Activity that reports sales for a chosen date range, both as four overall totals and broken
 * down by product category, and exports that report to external storage. onCreate inflates the
 * layout into the inherited container, seeds both date fields with today and wires the buttons,
 * checkboxes and date pickers. refreshSalesByMethod queries sales for the range through DaoService
 * and rebuilds the shared fields catlist, catprice1 and salelist, which feed the two list views.
 * The CSV, text and Excel writers read only those fields, so an export always reflects the last
 * refresh, not whatever dates are typed in at that moment.
 */
package com.selrolia.offlinefruitvegpos.feature.reports.bycategory;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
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
import java.util.Locale;

import org.apache.poi.hpsf.HPSFException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Lookups and sums happen on the UI thread inside click handlers, and every handler reads the
 * shared fields at click time rather than capturing values when it is attached.
 */
public class SalesByCategory extends PocketClinicalBaseActivity {
    private LinearLayout salesByCat;
    private EditText edtsbcdatefromday, edtsbcdatetoday;
    private Button btnexportsalesbycategory, btnsbcrefresh;
    private TextView lblsbddate;
    private CheckBox checkboxsbcsub, checkboxsbctax;
    private Context cont;
    private ListView lvsbccategory, lvsbcsaleslist;
    /**
     * Shows the entries of salelist, one row per overall total.
     */
    private ArrayAdapter<String> adaptertodaylist;

    /**
     * Indexed by Calendar's zero-based month, so 0 gives "Jan" and 11 gives "Dec"; the resulting
     * "d MMM, yyyy" text must stay parseable by the English-locale pattern in
     * refreshSalesByMethod.
     */
    private String[] arrMonth = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * catlist holds category names in first-seen order, and index j matches row j of catprice1;
     * salelist holds four formatted totals in the order sub, tax, discount, grand, which the
     * export label arrays rely on.
     */
    private ArrayList<String> catlist, salelist;
    private SBCListAdapter adaptercategory;
    /**
     * Ids passed to showDialog and switched on in onCreateDialog, one for the from-date picker and
     * one for the to-date picker.
     */
    static final int DATE_DIALOG_ID = 0, DATE_DIALOG_ID1 = 1;
    private List<Sale> salesbydatelist;
    private Sale sale;
    /**
     * Always two decimals and at least one integer digit: 0.5 prints as "0.50" and 1234.567 as
     * "1234.57".
     */
    static NumberFormat formatter = new DecimalFormat("#0.00");
    /**
     * Static, so these belong to the class rather than to one screen and hold the views from
     * whichever instance ran onCreate most recently.
     */
    static TextView textviewsbcsubttl, textviewsbctaxttl;
    static String currencysymbol = "";
    private SaleProduct saleProduct;
    /**
     * Unsuffixed fields track the from-date and fields ending in 1 track the to-date; month is
     * zero-based, as in Calendar.
     */
    private int mDay, mMonth, mYear, mDay1, mMonth1, mYear1;
    // per category: [0] sub total, [1] tax total, [2] grand total, [3] item discount total
    private double[][] catprice1 = new double[0][4];
    ImageButton reportview;
    /**
     * Counts taps on the report-view button; an even count switches to landscape and an odd count
     * back to portrait.
     */
    int checkView = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allowing everything on this thread keeps StrictMode from flagging the database queries
        // and file writes that this screen runs on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        salesByCat = (LinearLayout) layoutInflater.inflate(R.layout.salesbycategory, null);
        LinearLayout.LayoutParams layoutParam1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        salesByCat.setLayoutParams(layoutParam1);
        // dataContainer and layoutInflater are not declared here, so they come from
        // PocketClinicalBaseActivity; the report layout is added as a full-size child of that
        // container.
        dataContainer.addView(salesByCat);
        cont = SalesByCategory.this;
        DaoService service = DaoService.getInstance(this);
        btnexportsalesbycategory = (Button) salesByCat.findViewById(R.id.btnexportsalesbycategory);
        // Attaching this listener before the other views are looked up is fine, because the
        // handler only reads lblsbddate, catlist and the other fields when it is clicked.
        exportSaleByCatCSV(btnexportsalesbycategory);
        edtsbcdatefromday = (EditText) salesByCat.findViewById(R.id.edtsbcdatefromday);
        edtsbcdatetoday = (EditText) salesByCat.findViewById(R.id.edtsbcdatetoday);
        btnsbcrefresh = (Button) salesByCat.findViewById(R.id.btnsbcrefresh);
        updateByDate(btnsbcrefresh);
        lvsbccategory = (ListView) salesByCat.findViewById(R.id.lvsbccategory);
        lvsbcsaleslist = (ListView) salesByCat.findViewById(R.id.lvsbcsaleslist);
        lblsbddate = (TextView) salesByCat.findViewById(R.id.lblsbddate);
        checkboxsbcsub = (CheckBox) salesByCat.findViewById(R.id.checkboxsbcsub);
        checkboxsbctax = (CheckBox) salesByCat.findViewById(R.id.checkboxsbctax);
        textviewsbcsubttl = (TextView) salesByCat.findViewById(R.id.textviewsbcsubttl);
        textviewsbctaxttl = (TextView) salesByCat.findViewById(R.id.textviewsbctaxttl);
        // Both boxes start checked, so the first refresh passes true for both the sub-total and
        // tax flags to the adapter.
        checkboxsbctax.setChecked(true);
        checkboxsbcsub.setChecked(true);
        // From-date and to-date both start at today, so an initial refresh covers a single day
        // from 00:00:00 to the end of 23:59.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mYear1 = c.get(Calendar.YEAR);
        mMonth1 = c.get(Calendar.MONTH);
        mDay1 = c.get(Calendar.DAY_OF_MONTH);

        // Produces the same "d MMM, yyyy" text that the picker listeners write, which is what the
        // refresh parser expects.
        String dt = (mDay) + " " + arrMonth[mMonth] + ", " + mYear;
        edtsbcdatefromday.setText(dt);
        edtsbcdatetoday.setText(dt);
        edtsbcdatefromday.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Activity-managed dialogs are built once per id by onCreateDialog and reused
                // afterwards, so the picker's starting date comes from the fields at first
                // creation.
                showDialog(DATE_DIALOG_ID);
                // Returning false leaves the touch unconsumed, so the EditText still gets its
                // normal handling.
                return false;
            }
        });
        edtsbcdatetoday.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                showDialog(DATE_DIALOG_ID1);
                return false;
            }
        });

        // Each checkbox hides or shows its total view and then rebuilds the report, because the
        // adapter receives the checkbox states only at construction.
        checkboxsbcsub.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!checkboxsbcsub.isChecked()) {
                    textviewsbcsubttl.setVisibility(View.INVISIBLE);
                } else {
                    textviewsbcsubttl.setVisibility(View.VISIBLE);
                }
                refreshSalesByMethod();
            }
        });

        checkboxsbctax.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!checkboxsbctax.isChecked()) {
                    textviewsbctaxttl.setVisibility(View.INVISIBLE);
                } else {
                    textviewsbctaxttl.setVisibility(View.VISIBLE);
                }
                refreshSalesByMethod();
            }
        });


        // Loads the AppSetting row with id 1 to get the currency prefix that goes in front of
        // every formatted amount on screen and in exports.
        AppSetting appsetting = (AppSetting) service.executeService("AppSetting", "get",
                new BaseEntity(1L), null);
        // Appending an empty string turns whatever getCurrency returns into text, so a null
        // currency would print as "null".
        currencysymbol = appsetting.getCurrency() + "";
        reportview = (ImageButton) salesByCat.findViewById(R.id.reportview);
        reportview.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Two taps make one cycle: tap 1 (count 0) goes landscape with the reportm
                        // image, tap 2 (count 1) returns to portrait with reportt.
                        if (checkView % 2 == 0) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            reportview.setImageResource(R.drawable.reportm);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            reportview.setImageResource(R.drawable.reportt);
                        }
                        checkView++;
                    }
                }
        );

    }

    /**
     * Attaches the export handler; the handler checks for mounted external storage and for at
     * least one category row before it offers a file type.
     */
    private void exportSaleByCatCSV(Button btnexportsalesbycategory) {
        btnexportsalesbycategory.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // catprice1 has one row per category found by the last refresh, so a refresh
                    // that found no categorised products blocks export even when sales exist.
                    if (catprice1.length > 0) {
                        final CharSequence[] itemse = {"CSV", "Excel", "Text"};
                        String filePath = Environment.getExternalStorageDirectory().toString();
                        File filef = new File(filePath + "/FruitVegPOS");
                        // mkdir creates only the last path segment, so FruitVegPOS must be made
                        // before ReportFolder; an existing folder is simply left alone.
                        filef.mkdir();
                        final String filePathlevel2 = Environment.getExternalStorageDirectory().toString() + "/FruitVegPOS";
                        File filef2 = new File(filePathlevel2 + "/ReportFolder");
                        filef2.mkdir();
                        Dialog dialog;
                        AlertDialog.Builder builder = new AlertDialog.Builder(cont);
                        builder.setTitle("Select File Type");
                        builder.setItems(itemse, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Item positions follow itemse: 0 is CSV, 1 is Excel, 2 is Text;
                                // each choice overwrites its own fixed file name.
                                switch (i) {
                                    case 0:
                                        final String filename = filePathlevel2 + "/ReportFolder" + "/" + "salesbycategoriescsv" + ".csv";
                                        generateCsvFile20(filename);
                                        break;
                                    case 1:
                                        try {
                                            final String filenameexl = filePathlevel2 + "/ReportFolder" + "/" + "salesbycategoriesexcel" + ".xls";
                                            // IO failures reach here wrapped in HPSFException and
                                            // are printed, and the user is told in a message that
                                            // the Excel write failed.
                                            generateExcelFile20(filenameexl);
                                        } catch (HPSFException e) {
                                            e.printStackTrace();
                                            ReportExport.failed(cont);
                                        }
                                        break;
                                    case 2:
                                        final String filenametxt = filePathlevel2 + "/ReportFolder" + "/" + "salesbycategoriestxt" + ".txt";
                                        // Text export reuses the CSV writer unchanged, so the .txt
                                        // file has the same comma layout.
                                        generateCsvFile20(filenametxt);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

                        dialog = builder.create();
                        dialog.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(cont);
                        builder.setTitle("Sorry!!!");
                        builder.setMessage("There is no any records to export!!!");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();

                            }
                        });
                        builder.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(cont);
                    builder.setTitle("Sorry!!!");
                    builder.setMessage("External Memory card is not available for usage.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Builds the sheet as rows of strings: a Date row with the range label, four total rows, a
     * column header row, then one row per category.
     */
    protected void generateExcelFile20(String fname) throws HPSFException {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        ArrayList<ArrayList<String>> totalList = new ArrayList<>();
        ArrayList<String> firsthead = new ArrayList<>();
        String[] discountlbls = new String[]{"Sub Total", "Tax Total", "Bill Discount Total", "Grand Total"};
        final File f1 = new File(fname);
        ArrayList<String> aList1 = new ArrayList<>();
        aList1.add("Date");
        aList1.add("" + lblsbddate.getText());
        totalList.add(aList1);
        // salelist always holds four entries after a refresh, so i stays within the four labels;
        // the third total shown here is the bill-level discount summed from Sale records.
        for (int i = 0; i < salelist.size(); i++) {
            ArrayList<String> myList = new ArrayList<>();
            myList.add("" + discountlbls[i]);
            myList.add("" + (salelist.get(i)));
            totalList.add(myList);
        }
        ArrayList<String> head = new ArrayList<>();
        head.add("Category");
        head.add("Grand Total");
        head.add("Sub Total");
        head.add("Tax Total");
        head.add("Item Discount Total");
        totalList.add(head);
        for (int r = 0; r < catlist.size(); r++) {
            ArrayList<String> mySubList = new ArrayList<>();
            mySubList.add("" + catlist.get(r));
            // Columns run grand, sub, tax, item discount, which reads catprice1 indexes 2, 0, 1, 3
            // in that order, matching the header above.
            mySubList.add(currencysymbol + formatter.format(catprice1[r][2]));
            mySubList.add(currencysymbol + formatter.format(catprice1[r][0]));
            mySubList.add(currencysymbol + formatter.format(catprice1[r][1]));
            mySubList.add(currencysymbol + formatter.format(catprice1[r][3]));

            totalList.add(mySubList);
        }
        // firsthead is empty, so the first sheet row is created with no cells and the report data
        // starts on the second row.
        exportToExcel20("Test", firsthead, totalList, f1);
    }

    /**
     * Writes myList as a centered header row and each inner list of sheetDataList as a following
     * row, all cells as text, then saves the workbook to f1 and offers to share it.
     */
    private void exportToExcel20(String sheetName, ArrayList<String> myList, ArrayList<ArrayList<String>> sheetDataList,
                                 final File f1) throws HPSFException {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet(sheetName);
        try {
            int rowIndex = 0;
            // rowIndex is shared by the header and the data loops, so data rows always follow the
            // header row even when that row has no cells.
            HSSFRow firstRow = sheet.createRow(rowIndex++);
            HSSFCellStyle STYLE_HEADER = wb.createCellStyle();
            STYLE_HEADER.setAlignment(HSSFCellStyle.ALIGN_CENTER);
            int cellIndexx = 0;
            for (String headerName : myList) {
                HSSFCell cell = firstRow.createCell(cellIndexx++);
                cell.setCellStyle(STYLE_HEADER);
                cell.setCellValue(headerName);
            }
            for (ArrayList<String> myList2 : sheetDataList) {
                HSSFRow row = sheet.createRow(rowIndex++);
                int cellIndex = 0;
                for (String data : myList2) {
                    row.createCell(cellIndex++).setCellValue(data);
                }
            }

            wb.setSheetName(0, sheetName);
            FileOutputStream fileOut = new FileOutputStream(f1);
            try {
                wb.write(fileOut);
            } finally {
                // The stream is closed before the dialog appears, so the file is complete before Share
                // can hand it to another app.
                fileOut.close();
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(cont);
            alertDialog.setTitle("File Save...");
            alertDialog.setMessage("File is saved at:-\n" + "/mnt/sdcard/" + "FruitVegPOS" + "/" + "ReportFolder" + "/" + "salesbycategoriesexcel" + ".xls");

            alertDialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton("Share", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (f1.exists()) {
                        Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                        // The chooser is started with a new-task flag and a file URI for f1, typed
                        // as text for the receiving app.
                        intentShareFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f1));
                        intentShareFile.setType("text/*");
                        startActivity(Intent.createChooser(intentShareFile, "Share Report via"));
                    }
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (IOException ex) {
            // Converts the IOException into the declared HPSFException, keeping only its message.
            throw new HPSFException(ex.getMessage());
        }
    }

    /**
     * Writes a plain-text report: a Date line, four "label = value" total lines, a blank line, a
     * comma-separated header, then one comma-separated line per category with currency-prefixed
     * amounts.
     */
    protected void generateCsvFile20(String montacsv) {
        try {
            String[] discountlbls1 = new String[]{"Sub Total", "Tax Total", "Discount Total", "Grand Total"};
            final File f1 = new File(montacsv);
            String csv = montacsv;
            FileWriter writer = null;
            writer = new FileWriter(csv);
            try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            writer.append("Date ");
            writer.append(lblsbddate.getText() + "");
            writer.append('\n');
            writer.append('\n');
            // With four totals, this writes lines such as "Sub Total = " followed by the currency
            // prefix and "12.50", read straight from salelist.
            for (int i = 0; i < salelist.size(); i++) {
                writer.append("" + discountlbls1[i]);
                writer.append(" = ");
                writer.append((salelist.get(i)) + "");
                writer.append('\n');
            }
            writer.append('\n');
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
            // Each line lists the category name followed by its grand, sub, tax and item-discount
            // amounts, read from catprice1 in that order.
            for (int r = 0; r < catlist.size(); r++) {
                writer.append(ReportExport.cell("" + catlist.get(r)));
                writer.append(',');
                writer.append(currencysymbol + formatter.format(catprice1[r][2]));
                writer.append(',');
                writer.append(currencysymbol + formatter.format(catprice1[r][0]));
                writer.append(',');
                writer.append(currencysymbol + formatter.format(catprice1[r][1]));
                writer.append(',');
                writer.append(currencysymbol + formatter.format(catprice1[r][3]));
                writer.append('\n');
            }
            // Flushing and closing before the dialog ensures the shared file holds every line.
            writer.flush();
            } finally {
                writer.close();
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(cont);
            alertDialog.setTitle("File Save...");
            alertDialog.setMessage("File is saved at:-\n" + csv);
            alertDialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton("Share", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (f1.exists()) {
                        Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                        intentShareFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f1));
                        intentShareFile.setType("text/*");
                        startActivity(Intent.createChooser(intentShareFile, "Share Report via"));
                    }
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (IOException e) {
            // Any write failure is printed and the user is told in a message that the file was not
            // saved.
            e.printStackTrace();
            ReportExport.failed(cont);
        }
    }

    /**
     * Rebuilds the report for the range in the two date fields: it loads matching sales, sums the
     * overall totals, gathers the distinct category names, then sums per-category amounts into a
     * freshly sized catprice1 and rebinds both lists.
     */
    private void refreshSalesByMethod() {
        boolean isSubTotal1 = checkboxsbcsub.isChecked();
        boolean isTax1 = checkboxsbctax.isChecked();
        catlist = new ArrayList<>();
        salelist = new ArrayList<>();
        SimpleDateFormat df = new SimpleDateFormat("dd MMM, yyyy HH:mm:ss", Locale.ENGLISH);
        String Start_date = edtsbcdatefromday.getText().toString().trim() + " 00:00:00";
        String end_date = edtsbcdatetoday.getText().toString().trim() + " 23:59:00";
        // The suffixes add nine characters, so the check passes only when each field holds at
        // least two characters after trimming; otherwise nothing is refreshed and the old data
        // stays.
        if ((Start_date.length() > 10) && (end_date.length() > 10)) {
            DaoService service = DaoService.getInstance(cont);
            Sale sl = new Sale();
            // The total number of Sale records is passed as the record limit for the date query.
            long count = (Long) service.executeService("Sale", "count", sl, null);
            ExtraParams partab = new ExtraParams();

            partab.setMaxrecord(count);

            java.util.Date sd = null, ed = null;
            try {
                // Fields hold text such as "7 Mar, 2021", so the appended times give the start and
                // end of the chosen days in the "dd MMM, yyyy HH:mm:ss" pattern.
                Date parsedStart = df.parse(Start_date);
                Date parsedEnd = df.parse(end_date);
                // Formatting and reparsing through yyyy-MM-dd HH:mm:ss yields Date values for the
                // same wall-clock second, which become the range bounds in partab.
                SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String stDt = dt1.format(parsedStart);
                String enddt = dt1.format(parsedEnd);
                sd = dt1.parse(stDt);
                ed = new Date(dt1.parse(enddt).getTime() + 59999);
                partab.setStdt(sd);
                partab.setEddt(ed);
            } catch (ParseException e1) {
                e1.printStackTrace();
                return;
            }
            Sale sl1 = new Sale();
            sl1.setPaymentDate(sd);
            salesbydatelist = ((List<com.selrolia.offlinefruitvegpos.data.model.Sale>) service.executeService("Sale", "salebydate", sl1, partab));
            double grandtotal = 0., subtotal = 0., taxttl = 0., discountTotal = 0.;
            // The first pass sums the bill-level totals and records each category name once,
            // skipping products with no category.
            for (int i = 0; i < salesbydatelist.size(); i++) {
                sale = salesbydatelist.get(i);
                grandtotal += sale.getGrandTotal();
                subtotal += sale.getSubTotal();
                taxttl += sale.getTaxTotal();
                discountTotal += sale.getDiscountTotal();
                Iterator<SaleProduct> itr = sale.getSaleProductCollection().iterator();
                while (itr.hasNext()) {
                    saleProduct = itr.next();
                    if (saleProduct.getCatForeign() != null) {
                        // contains compares names exactly, so names that differ only in letter
                        // case become separate entries.
                        if (!catlist.contains(saleProduct.getCatForeign().getCategoryName())) {
                            catlist.add(saleProduct.getCatForeign().getCategoryName());
                        }
                    }
                }
            }
            int layercount = catlist.size();
            // Sizing the array from the finished list keeps catprice1 row j lined up with catlist
            // entry j.
            catprice1 = new double[layercount][4];
            for (int i = 0; i < salesbydatelist.size(); i++) {
                sale = salesbydatelist.get(i);
                Iterator<SaleProduct> itr = sale.getSaleProductCollection().iterator();
                while (itr.hasNext()) {
                    saleProduct = itr.next();
                    for (int j = 0; j < catlist.size(); j++) {
                        if (saleProduct.getCatForeign() != null) {
                            // Matching here is exact, so a product is added only to the entry
                            // whose name equals its category.
                            if (catlist.get(j).equals(saleProduct.getCatForeign().getCategoryName())) {

                                double qty = saleProduct.getItemQty();
                                double rate = saleProduct.getItemPrice();
                                double mainprice = saleProduct.getItemmainprice();

                                // Item discount is what the line would have cost at the main price
                                // minus what it cost at the sold price: qty 2, main price 50,
                                // price 45 gives 100 - 90 = 10.
                                double disval = (qty * mainprice) - (rate * qty);
                                catprice1[j][0] += saleProduct.getItemTtlPrice();
                                catprice1[j][1] += saleProduct.getItemTaxTtl();
                                // Recomputed after every addition, so after the loop the grand
                                // column always equals sub plus tax for that category.
                                catprice1[j][2] = catprice1[j][0] + catprice1[j][1];
                                catprice1[j][3] += disval;

                            }
                        }
                    }
                }
            }
            // The adapter gets both checkbox states, so the checkboxes only take effect on the
            // next refresh.
            adaptercategory = new SBCListAdapter(SalesByCategory.this, catlist, catprice1, isSubTotal1, isTax1);
            lvsbccategory.setAdapter(adaptercategory);
            adaptercategory.notifyDataSetChanged();
            // Measures every row and sets the list height to fit them.
            Utility.setListViewHeightBasedOnChildren(lvsbccategory);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            // Shows the range parsed from the fields in dd/MM/yyyy form, and both exports copy
            // this label as their Date line.
            lblsbddate.setText(sdf.format(sd) + " To " + sdf.format(ed));
            // Order here fixes the meaning of each salelist index for the export label arrays:
            // sub, tax, discount, grand.
            salelist.add(currencysymbol + formatter.format(subtotal));
            salelist.add(currencysymbol + formatter.format(taxttl));
            salelist.add(currencysymbol + formatter.format(discountTotal));
            salelist.add(currencysymbol + formatter.format(grandtotal));
            adaptertodaylist = new ArrayAdapter<String>(SalesByCategory.this, R.layout.list, salelist);
            lvsbcsaleslist.setAdapter(adaptertodaylist);
            adaptertodaylist.notifyDataSetChanged();
        }

    }

    /**
     * Attaches the refresh action to the given button; the report is built only when that button
     * or one of the checkboxes is clicked.
     */
    private void updateByDate(Button btnsbcrefresh) {
        btnsbcrefresh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshSalesByMethod();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id opens a picker preset from its own stored date; any other id gets no dialog.
        switch (id) {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
            case DATE_DIALOG_ID1:
                return new DatePickerDialog(this, mDateSetListener1, mYear1, mMonth1, mDay1);

        }
        return null;
    }

    /**
     * Saves the chosen from-date and writes it back in the same "d MMM, yyyy" text, without
     * refreshing the report.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            edtsbcdatefromday.setText((mDay) + " " + arrMonth[mMonth] + ", " + mYear);
        }
    };

    /**
     * Same as the from-date listener, but for the to-date fields.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener1 = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear1 = year;
            mMonth1 = monthOfYear;
            mDay1 = dayOfMonth;
            edtsbcdatetoday.setText((mDay1) + " " + arrMonth[mMonth1] + ", " + mYear1);
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        Intent i = new Intent(this, SellActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

}
