/*
 * Shows a per-product sales report for a chosen date range and exports it to a file on external
 * storage. The two date fields are filled through date-picker dialogs. Pressing refresh or
 * toggling either checkbox runs refreshSalesByMethod, which loads the sales in the range through
 * DaoService, builds parallel product, category and per-product total arrays, and fills both list
 * views. Those arrays, the salelist of overall totals and the date label text are the shared state
 * the export handlers read, so an export reflects the last refresh and not the current picker
 * values. The export button offers CSV, Excel or Text, and each successful save offers to share
 * the file through a chooser.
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
import java.util.Collection;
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
 * Builds its screen by inflating a layout into the container inherited from the base activity
 * instead of calling setContentView. All report data lives in instance fields that
 * refreshSalesByMethod rebuilds on each call.
 */
public class SalesByCategoryPrd extends PocketClinicalBaseActivity {

    /**
     * Dialog ids passed to showDialog by the from and to fields and matched in onCreateDialog.
     * They must stay distinct so each field gets its own picker and listener.
     */
    static final int DATE_DIALOG_ID = 0;
    static final int DATE_DIALOG_ID1 = 1;
    /**
     * Counts taps on the orientation button; its parity picks the orientation in the click handler
     * below.
     */
    int checkView=0;
    @SuppressWarnings("unused")
    private Button btnsbcrefresh, btnexportsalesbyprd;
    private EditText edtsbcdatefromday, edtsbcdatetoday;
    private ListView lvsbccategory, lvsbcsaleslist;
    private CheckBox checkboxsbcsub, checkboxsbctax;
    private TextView lblsbddate;
    /**
     * These two views, the formatter and the currency symbol are static, so every instance of the
     * class shares them. onCreate reassigns the views and the symbol each time the activity is
     * created.
     */
    static TextView textviewsbcsubttl, textviewsbctaxttl;

    /**
     * Sales returned by the last date query, kept so the second summing pass can walk them again.
     */
    private List<Sale> salesbydatelist;
    private Sale sale;
    private SaleProduct saleProduct;

    /**
     * Parallel lists. Index i of prdlist names a distinct product, and index i of catlist holds
     * its category name, or an empty string when the product has no category. Row i of catprice
     * holds that product's totals.
     */
    private ArrayList<String> catlist, prdlist;
    // per product: sub total, tax total, grand total, qty, item discount total
    private double[][] catprice = new double[0][5];
    private ArrayAdapter<String> adaptertodaylist;
    /**
     * Overall totals in the fixed order sub total, tax total, discount total, grand total. Both
     * exporters label entry i with the i-th of their own four heading strings, so this order and
     * theirs must match.
     */
    private ArrayList<String> salelist;
    private SBCListAdapter1 adaptercategory;

    @SuppressWarnings("unused")
    private LinearLayout salesByCat;
    private Context cont;
    /**
     * Picker state for the from date (mYear, mMonth, mDay) and the to date (the fields ending in
     * 1). Months are zero-based as in Calendar, which is why they index arrMonth directly.
     */
    private int mYear, mMonth, mDay, mYear1, mMonth1, mDay1;
    private String arrMonth[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * Renders amounts and quantities with at least one integer digit and exactly two decimals. For
     * example, 3.5 becomes 3.50 and 12 becomes 12.00.
     */
    static NumberFormat formatter = new DecimalFormat("#0.00");
    /**
     * Prefixed to every money value on screen and in exports. It is filled in onCreate from the
     * AppSetting with id 1.
     */
    static String currencysymbol = "";

    ImageButton reportview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns off StrictMode thread checks, because the DAO queries and file writes in this
        // class all run on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        salesByCat = (LinearLayout) layoutInflater.inflate(R.layout.salesbycategoryprd, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        salesByCat.setLayoutParams(params);
        // layoutInflater and dataContainer are inherited from the base activity, and the report
        // view is added to fill the container.
        dataContainer.addView(salesByCat);
        cont = this;
        DaoService.getInstance(SalesByCategoryPrd.this);

        btnexportsalesbyprd = (Button) salesByCat
                .findViewById(R.id.btnexportsalesbyprd);
        // Wires the export handler. It checks catprice, which stays the empty initial array until
        // a refresh finds at least one product.
        exportSaleByPrdCSV(btnexportsalesbyprd);

        edtsbcdatefromday = (EditText) salesByCat
                .findViewById(R.id.edtsbcdatefromday);
        edtsbcdatetoday = (EditText) salesByCat
                .findViewById(R.id.edtsbcdatetoday);

        btnsbcrefresh = (Button) salesByCat.findViewById(R.id.btnsbcrefresh);
        // Wires refresh to refreshSalesByMethod. No refresh runs in onCreate, so both lists stay
        // empty until the user presses refresh or toggles a checkbox.
        updateByDate(btnsbcrefresh);

        lvsbccategory = (ListView) salesByCat.findViewById(R.id.lvsbccategory);
        lvsbcsaleslist = (ListView) salesByCat
                .findViewById(R.id.lvsbcsaleslist);

        lblsbddate = (TextView) salesByCat.findViewById(R.id.lblsbddate);

        checkboxsbcsub = (CheckBox) salesByCat
                .findViewById(R.id.checkboxsbcsub);
        checkboxsbctax = (CheckBox) salesByCat
                .findViewById(R.id.checkboxsbctax);

        textviewsbcsubttl = (TextView) salesByCat
                .findViewById(R.id.textviewsbcsubttl);
        textviewsbctaxttl = (TextView) salesByCat
                .findViewById(R.id.textviewsbctaxttl);

        // Both totals start checked. setChecked does not fire OnClickListener, and the listeners
        // are not installed yet anyway, so no refresh happens here.
        checkboxsbctax.setChecked(true);
        checkboxsbcsub.setChecked(true);

        // Both ends of the range start at today's date from the device calendar. updateDisplay and
        // updateDisplay2 write them into the fields in the shape refreshSalesByMethod later
        // parses.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        mYear1 = c.get(Calendar.YEAR);
        mMonth1 = c.get(Calendar.MONTH);
        mDay1 = c.get(Calendar.DAY_OF_MONTH);

        updateDisplay();
        updateDisplay2();

        edtsbcdatefromday.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Returning false lets the EditText also handle the touch. onTouch runs for every
                // touch event, not only once per tap.
                showDialog(DATE_DIALOG_ID);
                return false;
            }
        });

        edtsbcdatetoday.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                showDialog(DATE_DIALOG_ID1);

                return false;
            }
        });

        checkboxsbcsub.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the label rather than removing it, so the layout keeps its space. It then
                // rebuilds the report, because the list adapter receives the checkbox states only
                // when it is constructed.
                if (!checkboxsbcsub.isChecked()) {
                    textviewsbcsubttl.setVisibility(View.INVISIBLE);
                } else {
                    textviewsbcsubttl.setVisibility(View.VISIBLE);
                }
                refreshSalesByMethod();
            }
        });

        checkboxsbctax.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirrors the sub-total box. It toggles the tax label and rebuilds, so the new
                // adapter gets the changed flag.
                if (!checkboxsbctax.isChecked()) {
                    textviewsbctaxttl.setVisibility(View.INVISIBLE);
                } else {
                    textviewsbctaxttl.setVisibility(View.VISIBLE);
                }
                refreshSalesByMethod();
            }
        });

        // Concatenating with an empty string turns the stored currency into text. The setting is
        // read only here, once per activity creation.
        currencysymbol = ""
                + ((AppSetting) DaoService.getInstance(SalesByCategoryPrd.this)
                .executeService("AppSetting", "get", new BaseEntity(
                        1L), null)).getCurrency();
        reportview=(ImageButton) salesByCat.findViewById(R.id.reportview);
        reportview.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {

                // Even counts switch to landscape and show the reportm icon; odd counts switch
                // back to portrait with reportt. Tap one sees 0 and gives landscape, tap two sees
                // 1 and gives portrait.
                if(checkView%2==0)
                {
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
     * Installs the export handler on btn. Checks run in order: external storage must be mounted,
     * then catprice must have at least one row from a previous refresh. Only then are the
     * FruitVegPOS and ReportFolder directories created and the file-type chooser shown.
     */
    private void exportSaleByPrdCSV(Button btn) {
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String extStorageState = Environment.getExternalStorageState();
                if (extStorageState.equals(Environment.MEDIA_MOUNTED)) {
                    if (catprice.length > 0) {
                        final CharSequence[] items = {"CSV", "Excel", "Text"};
                        String path = Environment.getExternalStorageDirectory().toString();

                        File f = new File(path + "/FruitVegPOS");
                        // mkdir creates only the last path element and returns false if it already
                        // exists. The result is ignored, so existing folders are reused. The
                        // parent folder is made before ReportFolder because mkdir does not create
                        // missing parents.
                        f.mkdir();

                        final String directory_path = Environment
                                .getExternalStorageDirectory().toString()
                                + "/FruitVegPOS";
                        File file = new File(directory_path + "/ReportFolder");
                        file.mkdir();

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                SalesByCategoryPrd.this.cont);
                        builder.setTitle("Select File Type");
                        builder.setItems(items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // The chooser index maps to items. Indexes 0 and 2 both call
                                // generateCsvFile21 and differ only in the .csv or .txt file name;
                                // index 1 writes the .xls workbook. Each choice writes the same
                                // fixed file name every time, replacing the previous export.
                                switch (item) {
                                    case 0:
                                        generateCsvFile21(directory_path + "/ReportFolder/salesbyproductscsv.csv");
                                        break;

                                    case 1:
                                        try {
                                            generateExcelFile21(directory_path + "/ReportFolder/salesbyproductsexcel.xls");
                                        } catch (HPSFException e) {
                                            // An Excel write failure is printed and the user is
                                            // told that it failed.
                                            e.printStackTrace();
                                            ReportExport.failed(cont);
                                        }
                                        break;

                                    case 2:
                                        generateCsvFile21(directory_path + "/ReportFolder/salesbyproductstxt.txt");
                                        break;

                                    default:
                                        break;
                                }
                            }

                        });
                        AlertDialog alert = builder.create();

                        alert.show();

                    } else {
                        // Reached when no refresh has run yet, or when the last refresh found no
                        // sale products in its range.
                        AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(
                                SalesByCategoryPrd.this.cont);

                        // set title
                        alertDialogBuilder1.setTitle("Sorry!!!");

                        // set dialog message
                        alertDialogBuilder1.setMessage(
                                "There is no any records to export!!!")
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                            }
                                        });

                        // create alert dialog
                        AlertDialog alertDialog1 = alertDialogBuilder1.create();

                        // show it
                        alertDialog1.show();
                    }
                } else {
                    AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(
                            SalesByCategoryPrd.this.cont);

                    // set title
                    alertDialogBuilder1.setTitle("Sorry!!!");

                    // set dialog message
                    alertDialogBuilder1
                            .setMessage(
                                    "External Memory card is not available for usage.")
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                        }
                                    });

                    // create alert dialog
                    AlertDialog alertDialog1 = alertDialogBuilder1.create();

                    // show it
                    alertDialog1.show();
                }
            }
        });
    }

    /**
     * Collects the report as rows of strings and hands them to exportToExcel21. The rows are the
     * date range label, one row per overall total from salelist, a column header row, and then one
     * row per product. lstheaderlist is passed empty, so the workbook's first row has no cells and
     * the content starts on the second row.
     */
    protected void generateExcelFile21(final String file_path)
            throws HPSFException {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        ArrayList<ArrayList<String>> lstdetaillist = new ArrayList<ArrayList<String>>();
        ArrayList<String> lstheaderlist = new ArrayList<String>();
        String exchead1[] = {"Sub Total", "Tax Total", "Discount Total", "Grand Total"};
        final File exc_file = new File(file_path);
        ArrayList<String> expdetail1 = new ArrayList<String>();
        expdetail1.add("Date");
        expdetail1.add(lblsbddate.getText() + "");
        lstdetaillist.add(expdetail1);
        // Pairs heading i with salelist entry i. After a refresh salelist has four entries,
        // matching the length of exchead1.
        for (int i = 0; i < salelist.size(); i++) {
            ArrayList<String> expdetail = new ArrayList<String>();
            expdetail.add(exchead1[i] + "");
            expdetail.add(salelist.get(i) + "");
            lstdetaillist.add(expdetail);

        }
        ArrayList<String> expheader1 = new ArrayList<String>();
        expheader1.add("Product");
        expheader1.add("Qty");
        expheader1.add("Category");
        expheader1.add("Grand Total");
        expheader1.add("Sub Total");
        expheader1.add("Tax Total");
        expheader1.add("Item Discount Total");
        lstdetaillist.add(expheader1);

        // The column order differs from the layout of catprice rows: quantity comes from index 3
        // and grand total from index 2, while sub, tax and discount totals come from 0, 1 and 4.
        // For example, a row [10.0, 1.0, 11.0, 3.0, 6.0] with symbol $ gives product, 3.00,
        // category, $11.00, $10.00, $1.00, $6.00.
        for (int i = 0; i < prdlist.size(); i++) {
            ArrayList<String> expdetail1a = new ArrayList<String>();
            expdetail1a.add("" + prdlist.get(i));
            expdetail1a.add("" + formatter.format(catprice[i][3]));
            expdetail1a.add("" + catlist.get(i));
            expdetail1a.add(currencysymbol + formatter.format(catprice[i][2]));
            expdetail1a.add(currencysymbol + formatter.format(catprice[i][0]));
            expdetail1a.add(currencysymbol + formatter.format(catprice[i][1]));
            expdetail1a.add(currencysymbol + formatter.format(catprice[i][4]));
            lstdetaillist.add(expdetail1a);
        }
        // The sheet name is the fixed string Test; setSheetName later applies the same name again.
        String my_sheet = "Test";
        exportToExcel21(my_sheet, lstheaderlist, lstdetaillist, exc_file);
    }

    /**
     * Writes headerList as a centred first row, then each inner list of dataList as one row with
     * one string cell per entry, starting at column 0. Every cell holds text, so amounts keep
     * their currency prefix and are not numeric cells in the sheet.
     */
    private void exportToExcel21(String sheetName, ArrayList<String> headerList,
                                 ArrayList<ArrayList<String>> dataList, final File f)
            throws HPSFException {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet(sheetName);
        short rowIndex = 0;
        short columnIndex = 0;
        HSSFRow row = sheet.createRow(rowIndex);
        HSSFCellStyle cellStyle = wb.createCellStyle();
        cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        for (String header : headerList) {
            HSSFCell cell = row.createCell(columnIndex);
            cell.setCellStyle(cellStyle);
            cell.setCellValue(header);
            columnIndex++;
        }
        // Data rows start right after the header row, even when headerList is empty and that row
        // has no cells.
        rowIndex++;
        columnIndex = 0;
        for (ArrayList<String> dataArrList : dataList) {
            row = sheet.createRow(rowIndex);
            for (String data : dataArrList) {
                HSSFCell cell = row.createCell(columnIndex);
                cell.setCellValue(data);
                columnIndex++;
            }
            rowIndex++;
            columnIndex = 0;
        }
        wb.setSheetName(0, sheetName);

        try {
            // FileOutputStream replaces any file already at this path with the new workbook.
            FileOutputStream fileOut = new FileOutputStream(f);
            try {
                wb.write(fileOut);
            } finally {
                fileOut.close();
            }

            // On success, a dialog offers Close or Share. Share starts a chooser only if the file
            // still exists, sending a file Uri as the stream extra with FLAG_ACTIVITY_NEW_TASK.
            AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(
                    SalesByCategoryPrd.this.cont);

            // set title
            alertDialogBuilder1.setTitle("File Save...");

            // set dialog message
            alertDialogBuilder1
                    .setMessage(
                            "File is saved at:-\n/mnt/sdcard/FruitVegPOS/ReportFolder/salesbyproductsexcel.xls")
                    .setPositiveButton("Close",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton("Share",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    if (f.exists()) {
                                        Intent shareIntent = new Intent(
                                                Intent.ACTION_SEND);
                                        shareIntent
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                                Uri.fromFile(f));
                                        shareIntent.setType("text/*");
                                        SalesByCategoryPrd.this
                                                .startActivity(Intent
                                                        .createChooser(
                                                                shareIntent,
                                                                "Share Report via"));

                                    }
                                    dialog.dismiss();
                                }
                            });

            // create alert dialog
            AlertDialog alertDialog1 = alertDialogBuilder1.create();

            // show it
            alertDialog1.show();
        } catch (IOException e) {
            // Wraps the IO failure in HPSFException, which the chooser's case 1 catches and
            // reports.
            throw new HPSFException(e.getMessage());
        }
    }

    /**
     * Writes the same content as the Excel export as plain text. The output is a Date line, a
     * blank line, one "name = value" line per overall total, another blank line, then a
     * comma-separated header and one line per product. It serves both the CSV and Text choices,
     * and only file_path differs. Any IOException is printed, and the save dialog is not shown.
     */
    protected void generateCsvFile21(final String file_path) {
        try {
            String excheader[] = {"Sub Total", "Tax Total", "Discount Total", "Grand Total"};
            final File gpxfile = new File(file_path);
            FileWriter writer = new FileWriter(file_path);
            try {
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            writer.append("Date ");
            writer.append(lblsbddate.getText() + "");
            writer.append('\n');
            writer.append('\n');
            // Produces lines such as "Sub Total = $10.00" when the symbol is $ and the sub total
            // is 10.
            for (int i = 0; i < salelist.size(); i++) {
                writer.append(excheader[i] + "");
                writer.append(" = ");
                writer.append("" + salelist.get(i));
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
            // Uses the same column mapping as the Excel rows: quantity from index 3, grand total
            // from index 2, then indexes 0, 1 and 4.
            for (int i = 0; i < prdlist.size(); i++) {
                writer.append(ReportExport.cell("" + prdlist.get(i)));
                writer.append(',');
                writer.append("" + formatter.format(catprice[i][3]));
                writer.append(',');
                writer.append(ReportExport.cell("" + catlist.get(i)));
                writer.append(',');
                writer.append(currencysymbol + formatter.format(catprice[i][2]));
                writer.append(',');
                writer.append(currencysymbol + formatter.format(catprice[i][0]));
                writer.append(',');
                writer.append(currencysymbol + formatter.format(catprice[i][1]));
                writer.append(',');
                writer.append(currencysymbol + formatter.format(catprice[i][4]));
                writer.append('\n');
            }
            // The file is flushed and closed before the dialog, so the Share choice sends the
            // complete contents.
            writer.flush();
            } finally {
                writer.close();
            }
            AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(
                    SalesByCategoryPrd.this.cont);

            // set title
            alertDialogBuilder1.setTitle("File Save...");

            // set dialog message
            alertDialogBuilder1
                    .setMessage("File is saved at:-\n" + file_path)
                    .setPositiveButton("Close",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton("Share",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    if (gpxfile.exists()) {
                                        Intent shareIntent = new Intent(
                                                Intent.ACTION_SEND);
                                        shareIntent
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                                Uri.fromFile(gpxfile));
                                        shareIntent.setType("text/*");
                                        SalesByCategoryPrd.this
                                                .startActivity(Intent
                                                        .createChooser(
                                                                shareIntent,
                                                                "Share Report via"));

                                    }
                                    dialog.dismiss();
                                }
                            });

            // create alert dialog
            AlertDialog alertDialog1 = alertDialogBuilder1.create();

            // show it
            alertDialog1.show();
        } catch (IOException e) {
            e.printStackTrace();
            ReportExport.failed(cont);
        }
    }

    /**
     * Rebuilds every report structure. It reads both date fields, queries the sales in that range,
     * makes two passes over their sale products and then replaces both adapters. Nothing is
     * queried when either trimmed field is shorter than two characters. Appending the time adds
     * nine characters, so an empty field gives length 9 and a one-character field gives 10, both
     * failing the check.
     */
    private void refreshSalesByMethod() {
        boolean subtotalcheck = checkboxsbcsub.isChecked();
        boolean taxttlcheck = checkboxsbctax.isChecked();
        // Fresh lists are created on every call. These are what the adapters and both exporters
        // read afterward.
        catlist = new ArrayList<String>();
        prdlist = new ArrayList<String>();
        salelist = new ArrayList<String>();

        // Parses the field text written by updateDisplay with the appended time. Locale.ENGLISH
        // makes the English abbreviations in arrMonth parse whatever the device locale is. The
        // from end starts at 00:00:00 and the to end stops at the end of 23:59.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy HH:mm:ss", Locale.ENGLISH);
        Date date1 = null;
        Date date2 = null;
        String str1 = edtsbcdatefromday.getText().toString().trim() + " " + "00:00:00";
        String str2 = edtsbcdatetoday.getText().toString().trim() + " " + "23:59:00";

        if (str1.length() > 10 && str2.length() > 10) {


            // The total number of stored sales becomes the record maximum in the query parameters.
            final long count = (Long) DaoService.getInstance(
                    SalesByCategoryPrd.this).executeService("Sale", "count", new Sale(), null);
            ExtraParams param = new ExtraParams();
            param.setMaxrecord(count);
            try {
                Date fromDate = dateFormat.parse(str1);
                Date toDate = dateFormat.parse(str2);
                // Formats both dates as yyyy-MM-dd HH:mm:ss and parses them back. The resulting
                // Date values are set as the start and end of the query range.
                SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String startDate = dateFormat1.format(fromDate);
                String endDate = dateFormat1.format(toDate);
                date1 = dateFormat1.parse(startDate);
                date2 = new Date(dateFormat1.parse(endDate).getTime() + 59999);
                param.setStdt(date1);
                param.setEddt(date2);
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }
            // The sale passed with the query carries only the start date as its payment date; the
            // range itself travels in param.
            Sale sale = new Sale();
            sale.setPaymentDate(date1);
            salesbydatelist = (List<Sale>) DaoService.getInstance(
                    SalesByCategoryPrd.this).executeService("Sale", "salebydate", sale, param);
            // xyz, s1, s2 and ss1 accumulate the grand, sub, tax and discount totals of every sale
            // in the range. They are taken from the sale records, not summed from the products.
            double xyz = 0.00, s1 = 0.00, s2 = 0.00, ss1 = 0.00;
            for (int i = 0; i < salesbydatelist.size(); i++) {
                sale = salesbydatelist.get(i);
                xyz += sale.getGrandTotal();
                s1 += sale.getSubTotal();
                s2 += sale.getTaxTotal();
                ss1 += sale.getDiscountTotal();
                Collection<SaleProduct> saleproduct = sale.getSaleProductCollection();
                // First pass: records each distinct item name once, in first-seen order, with the
                // category from that first occurrence. Adding to both lists together keeps prdlist
                // and catlist the same length and aligned by index.
                for (Iterator<SaleProduct> iter = saleproduct.iterator(); iter
                        .hasNext(); ) {
                    saleProduct = iter.next();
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
            // Second pass: one zeroed row of five totals per distinct product. Every sale product
            // then adds into each row whose name matches it exactly.
            catprice = new double[catlist.size()][5];
            double lPrice = 0.00, lTaxPrice = 0.00, qty = 0.00, product_price = 0.00, discount_ttl = 0.00;
            for (int i = 0; i < salesbydatelist.size(); i++) {
                Collection<SaleProduct> leadproduct = salesbydatelist.get(i).getSaleProductCollection();
                for (Iterator<SaleProduct> iter2 = leadproduct.iterator(); iter2.hasNext(); ) {
                    saleProduct = iter2.next();
                    for (int j = 0; j < prdlist.size(); j++) {
                        if (prdlist.get(j).equals(saleProduct.getItemName())) {
                            lPrice = saleProduct.getItemTtlPrice();
                            lTaxPrice = saleProduct.getItemTaxTtl();
                            qty = saleProduct.getItemQty();
                            product_price = saleProduct.getItemPrice();
                            // The per-line discount is the gap between the main price and the
                            // charged price, times the quantity. For example, main price 10, price
                            // 8 and qty 3 give 30 - 24 = 6.
                            discount_ttl = (saleProduct.getItemmainprice() * qty) - (product_price * qty);
                            catprice[j][0] += lPrice;
                            catprice[j][1] += lTaxPrice;
                            // The grand total is recomputed from the running sub and tax sums
                            // rather than accumulated. For example, lines of 4.00 with 0.40 tax
                            // and 6.00 with 0.60 tax end with 10.00, 1.00 and 11.00.
                            catprice[j][2] = catprice[j][0] + catprice[j][1];
                            catprice[j][3] += saleProduct.getItemQty();
                            catprice[j][4] += discount_ttl;
                        }
                    }
                }
            }

            // The adapter receives the lists, the totals array and both checkbox states. Utility
            // then sizes the list view to fit its rows.
            adaptercategory = new SBCListAdapter1(SalesByCategoryPrd.this.cont, prdlist,
                    catlist, catprice, subtotalcheck, taxttlcheck);
            lvsbccategory.setAdapter(adaptercategory);
            adaptercategory.notifyDataSetChanged();
            Utility.setListViewHeightBasedOnChildren(lvsbccategory);


            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            // Shows the range as dd/MM/yyyy To dd/MM/yyyy. The exporters write this label text as
            // the Date row of every export.
            lblsbddate.setText(df.format(date1) + " To " + df.format(date2));

            // The order must stay sub, tax, discount, grand to match the export headings.
            salelist.add(currencysymbol + formatter.format(s1));
            salelist.add(currencysymbol + formatter.format(s2));
            salelist.add(currencysymbol + formatter.format(ss1));
            salelist.add(currencysymbol + formatter.format(xyz));

            // Shows each total string as one row using the list layout.
            adaptertodaylist = new ArrayAdapter<String>(SalesByCategoryPrd.this.cont, R.layout.list, salelist);
            lvsbcsaleslist.setAdapter(adaptertodaylist);
            adaptertodaylist.notifyDataSetChanged();

        }
    }

    /**
     * Installs a click handler on btn that rebuilds the report from the current field values.
     */
    private void updateByDate(Button btn) {
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshSalesByMethod();
            }
        });
    }

    /**
     * Called when the from-date picker is confirmed. It stores the chosen values and rewrites the
     * from field; the report is not refreshed until the user asks for it.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateDisplay();
        }
    };

    /**
     * Writes the day, a space, the month abbreviation from arrMonth, a comma, a space and the
     * year, the shape that refreshSalesByMethod parses with dd MMM, yyyy. A single-digit day is
     * written unpadded, which SimpleDateFormat still parses.
     */
    private void updateDisplay() {
        edtsbcdatefromday.setText(
                new StringBuilder()
                        .append(mDay).append(" ").append(arrMonth[mMonth]).append(", ")
                        .append(mYear));
    }

    /**
     * Handles the to-date picker the same way, storing into the fields ending in 1 and rewriting
     * the to field.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener1 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear1 = year;
            mMonth1 = monthOfYear;
            mDay1 = dayOfMonth;
            updateDisplay2();
        }
    };

    private void updateDisplay2() {
        edtsbcdatetoday.setText(
                new StringBuilder()
                        .append(mDay1).append(" ").append(arrMonth[mMonth1]).append(", ")
                        .append(mYear1));
    }

    /**
     * Creates the picker for each id, seeded with the current stored values. Managed dialogs are
     * created once per id and reused on later showDialog calls, so later openings show the
     * picker's own last state. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this,
                        mDateSetListener,
                        mYear, mMonth, mDay);

            case DATE_DIALOG_ID1:
                return new DatePickerDialog(this,
                        mDateSetListener1,
                        mYear1, mMonth1, mDay1);
        }
        return null;
    }

    /**
     * After the default back handling and finish, starts SellActivity with CLEAR_TOP and
     * SINGLE_TOP. An existing SellActivity in the task is brought forward and the activities above
     * it are cleared, rather than a new copy being stacked.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        Intent i = new Intent(SalesByCategoryPrd.this,
                SellActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

}
