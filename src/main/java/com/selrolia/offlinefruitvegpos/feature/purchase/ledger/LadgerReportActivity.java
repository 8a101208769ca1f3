/*
 * Shows the stock ledger of one product as a day-grouped, newest-first timeline with type filter
 * chips, and exports the same entries to CSV, Excel or text files. In onCreate the product id and
 * name are read from preferences, all matching Ladger rows are loaded once into ledgerEntries and
 * sorted, and header totals are computed from that list. buildFilters and buildTimeline then turn
 * the active filter into a mixed list of day labels and entries, which TimelineAdapter renders.
 * The export handlers read the same ascending ledgerEntries list, so the file output does not
 * depend on the filter chosen on screen.
 */
package com.selrolia.offlinefruitvegpos.feature.purchase.ledger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hpsf.HPSFException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class LadgerReportActivity extends PocketClinicalBaseActivity {

    /**
     * The activity itself, used as the context for dialogs, colours and DAO calls made from inner
     * listeners.
     */
    private Context cont;
    private ListView lvPlEntries;
    private TextView txtPlEmpty;
    private LinearLayout layPlFilters;
    private LinearLayout screen;

    /**
     * Loaded once in onCreate and kept in ascending time order; the header balance, the timeline
     * and both exports all read it.
     */
    private List<Ladger> ledgerEntries = new ArrayList<>();

    /**
     * Index 0 means no filtering; every other label is compared case-insensitively with an entry's
     * Ladger type, so the order matters only for chip layout.
     */
    private static final String[] FILTERS = {"All", "Purchase", "Sale", "Adjust", "Wastage", "Opening"};
    private String activeFilter = FILTERS[0];

    /**
     * Two fixed decimals for every quantity and balance shown, for example 3 becomes "3.00" and
     * 12.5 becomes "12.50".
     */
    private final NumberFormat formatter = new DecimalFormat("#0.00");
    /**
     * Holds String day labels and Ladger entries interleaved; the adapter tells them apart by
     * runtime type.
     */
    private final List<Object> timeline = new ArrayList<Object>();
    private TimelineAdapter adapter;

    // Pass this from a report/stock screen when opening the ledger from there,
    // so Back returns to that screen instead of defaulting to the Opening Stock page.
    public static final String EXTRA_FROM_REPORT = "ledger_from_report";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts the thread policy checks so the DAO queries and the file writes in the export
        // handlers may run on the main thread without StrictMode reporting them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The inflated screen goes into the base activity's container rather than being set as the
        // content view; layoutInflater is an inherited field the adapter reuses.
        screen = (LinearLayout) layoutInflater.inflate(R.layout.activity_product_ledger, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dataContainer.addView(screen);
        cont = this;
        DaoService.getInstance(this);

        lvPlEntries = (ListView) screen.findViewById(R.id.lvPlEntries);
        txtPlEmpty = (TextView) screen.findViewById(R.id.txtPlEmpty);
        layPlFilters = (LinearLayout) screen.findViewById(R.id.layPlFilters);

        adapter = new TimelineAdapter();
        lvPlEntries.setAdapter(adapter);

        // Despite the method name, this only attaches the export click handler to the ledger
        // export button.
        exportSaleByCatCSV(screen.findViewById(R.id.btnLgExport));

        screen.findViewById(R.id.btnPlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Reads the product chosen elsewhere; without saved values the id defaults to 0 and the
        // name to "-".
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int ladgerid = sp.getInt(Apputil.PREF_PRDID_LADGER, 0);
        String ladgername = sp.getString(Apputil.PREF_PRDNM_LADGER, "-");

        // The total row count becomes the record limit for the find call, so that limit is never
        // smaller than the number of rows in the table.
        long ladgercont = (Long) DaoService.getInstance(cont).executeService("Ladger", "count", new Ladger(), null);
        ExtraParams exrp = new ExtraParams();
        exrp.setMaxrecord(ladgercont);

        // This Ladger carries the saved product id and name and is handed to find as its query
        // object.
        Ladger lr = new Ladger();
        lr.setLadgerprid(ladgerid);
        lr.setLadgerprname(ladgername);
        ledgerEntries = ((List<Ladger>) DaoService.getInstance(cont).executeService("Ladger", "find", lr, exrp));
        // The list must be in ascending time order before the last entry is read as the current
        // balance and before buildTimeline reverses a copy of it.
        LadgerAllProductReport.sortByTime(ledgerEntries);

        // Sums every entry's in and out quantities; for entries with plus 10, minus 4 and plus 2
        // the header reads "In +12.00" and "Out −4.00".
        double plusQty = 0, minusQty = 0, lastClose = 0;
        String unit = "";
        for (Ladger lr1 : ledgerEntries) {
            plusQty += lr1.getQtyplus();
            minusQty += lr1.getQtyminus();
            // The unit shown is the first non-empty unit found in list order; later entries with
            // other units do not change it.
            if (unit.length() == 0) unit = unitOf(lr1);
        }
        // With no entries the current balance stays 0 and shows as "0.00".
        if (!ledgerEntries.isEmpty()) {
            lastClose = ledgerEntries.get(ledgerEntries.size() - 1).getLdclosebal();
        }

        ((TextView) screen.findViewById(R.id.txtPlName)).setText(ladgername);
        ((TextView) screen.findViewById(R.id.txtPlMeta)).setText("ID " + ladgerid
                + (unit.length() > 0 ? " \u00b7 " + unit : ""));
        ((TextView) screen.findViewById(R.id.txtPlCurrent)).setText(formatter.format(lastClose)
                + (unit.length() > 0 ? " " + unit : ""));
        ((TextView) screen.findViewById(R.id.txtPlInOut)).setText("In +" + formatter.format(plusQty)
                + "\nOut \u2212" + formatter.format(minusQty));

        // Filters are built first, and both steps rely on activeFilter starting as "All", so the
        // first timeline shows every entry.
        buildFilters();
        buildTimeline();
    }

    /**
     * Any exception while reading the unit, including a null foreign unit, yields an empty string,
     * so callers can test length() instead of handling errors.
     */
    private String unitOf(Ladger lr1) {
        try {
            return lr1.getLbaseunitForeign().getBaseUnitName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 1.5, dp(5) gives 7.5
     * + 0.5 = 8 pixels.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    // Builds the filter chips.
    private void buildFilters() {
        // All chips are recreated on each call, which is how a new selection repaints both the old
        // and the new chip.
        layPlFilters.removeAllViews();
        for (final String f : FILTERS) {
            TextView chip = new TextView(this);
            chip.setText(f);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            boolean selected = f.equals(activeFilter);
            chip.setBackgroundResource(selected ? R.drawable.bg_lg_chip_selected : R.drawable.bg_lg_chip_plus);
            chip.setTextColor(selected ? ContextCompat.getColor(this, R.color.white)
                    : ContextCompat.getColor(this, R.color.colorPrimary));
            chip.setPadding(dp(12), dp(5), dp(12), dp(5));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(6);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The filter must be stored before rebuilding, since both buildFilters and
                    // buildTimeline read activeFilter.
                    activeFilter = f;
                    buildFilters();
                    buildTimeline();
                }
            });
            layPlFilters.addView(chip, lp);
        }
    }

    // Rebuilds the grouped, newest-first timeline honouring the active filter.
    private void buildTimeline() {
        // Clearing first avoids duplicating rows when a chip is tapped again.
        timeline.clear();
        // Reversing a copy keeps ledgerEntries ascending for the current balance and the exports.
        List<Ladger> newestFirst = new ArrayList<Ladger>(ledgerEntries);
        Collections.reverse(newestFirst);

        // One Calendar is reused for every entry and only feeds dayLabel.
        Calendar cal = Calendar.getInstance();
        String lastDay = null;
        for (Ladger lr : newestFirst) {
            // A null type becomes empty, so such entries show only under "All".
            String type = lr.getLadgertype() == null ? "" : lr.getLadgertype();
            if (!FILTERS[0].equals(activeFilter) && !activeFilter.equalsIgnoreCase(type)) continue;
            cal.setTime(lr.getLadgerDate());
            String day = LadgerAllProductReport.dayLabel(cal);
            // A header is added whenever the day label differs from the previous kept entry; for
            // two entries today and one yesterday the list becomes [today, e1, e2, yesterday, e3].
            if (!day.equals(lastDay)) {
                timeline.add(day);
                lastDay = day;
            }
            timeline.add(lr);
        }

        // The adapter must be notified after the list changes, otherwise the ListView keeps
        // drawing stale positions.
        adapter.notifyDataSetChanged();
        boolean empty = timeline.isEmpty();
        lvPlEntries.setVisibility(empty ? View.GONE : View.VISIBLE);
        txtPlEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        // Tells apart a product with no entries at all from one whose entries are hidden by the
        // filter.
        txtPlEmpty.setText(ledgerEntries.isEmpty()
                ? "No ledger entries for this product yet." : "No entries for this filter.");
    }

    // Timeline adapter: day headers + custom ledger entry rows.
    class TimelineAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return timeline.size();
        }

        @Override
        public Object getItem(int position) {
            return timeline.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a day header and type 1 an entry; the ListView only passes a convertView
            // that was built for the same type.
            return (timeline.get(position) instanceof String) ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so the list neither highlights nor reacts to taps.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = timeline.get(position);
            // A recycled header view is the item_ledger_day root, which this code treats as a
            // TextView.
            if (item instanceof String) {
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.item_ledger_day, parent, false);
                }
                ((TextView) convertView).setText((String) item);
                return convertView;
            }

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_ledger_entry, parent, false);
            }
            Ladger lr = (Ladger) item;
            String type = lr.getLadgertype() == null ? "" : lr.getLadgertype();
            // An entry counts as inward when it has positive in quantity or no out quantity; with
            // plus 0 and minus 0 it shows as "+0.00", with plus 0 and minus 3 as "−3.00" in the
            // out colour.
            boolean plus = lr.getQtyplus() > 0 || lr.getQtyminus() <= 0;
            double qty = plus ? lr.getQtyplus() : lr.getQtyminus();

            // Adjust and any unrecognised type fall through to the adjust icon.
            int iconRes, color;
            if (type.equalsIgnoreCase("Sale")) {
                iconRes = R.drawable.ic_lg_cart;
            } else if (type.equalsIgnoreCase("Purchase")) {
                iconRes = R.drawable.ic_lg_truck;
            } else if (type.equalsIgnoreCase("Wastage")) {
                iconRes = R.drawable.ic_os_wastage;
            } else if (type.equalsIgnoreCase("Opening")) {
                iconRes = R.drawable.ic_os_plus;
            } else {
                iconRes = R.drawable.ic_os_adjust;
            }
            // Inward entries use the primary colour and outward ones colorOffline, for both the
            // icon tint and the quantity text.
            color = ContextCompat.getColor(cont, plus ? R.color.colorPrimary : R.color.colorOffline);

            // timeline dot background
            View dot = convertView.findViewById(R.id.layPlDot);
            dot.setBackgroundResource(plus ? R.drawable.bg_lg_dot_plus : R.drawable.bg_lg_dot_minus);

            ImageView img = (ImageView) convertView.findViewById(R.id.imgPlType);
            img.setImageResource(iconRes);
            img.setColorFilter(color);

            String docref = "";
            String docstr = lr.getDocno() == null ? "" : lr.getDocno().trim();
            // Only non-empty document numbers other than "0" are shown, and only for Sale and
            // Purchase; a Sale with docno " 12 " reads "Sale · Bill 12".
            if (docstr.length() > 0 && !docstr.equals("0")) {
                if (type.equalsIgnoreCase("Sale")) docref = " \u00b7 Bill " + docstr;
                else if (type.equalsIgnoreCase("Purchase")) docref = " \u00b7 Inv " + docstr;
            }
            ((TextView) convertView.findViewById(R.id.txtPlType)).setText(type + docref);

            // Only the time is shown because the day comes from the header above the row.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            ((TextView) convertView.findViewById(R.id.txtPlDetail))
                    .setText(df.format(lr.getLadgerDate()) + " \u00b7 " + formatter.format(lr.getLdopenbal())
                            + " \u2192 " + formatter.format(lr.getLdclosebal()));

            TextView txtQty = (TextView) convertView.findViewById(R.id.txtPlQty);
            txtQty.setText((plus ? "+" : "\u2212") + formatter.format(qty));
            txtQty.setTextColor(color);
            return convertView;
        }
    }

    /**
     * On click, checks storage is mounted and there are entries, creates the report folder, then
     * asks for a format; each failed check shows its own dialog instead.
     */
    private void exportSaleByCatCSV(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String filepath = Environment.getExternalStorageState();
                if (filepath.equals(Environment.MEDIA_MOUNTED)) {
                    if (ledgerEntries.size() > 0) {
                        final CharSequence[] report_format = {"CSV", "Excel", "Text"};
                        String baseDir = android.os.Environment.getExternalStorageDirectory().toString();
                        String myPathCsv = baseDir + "/FruitVegPOS";
                        File f1 = new File(myPathCsv);
                        // mkdir creates one level only, so the parent folder must exist before
                        // ReportFolder is created on the next lines.
                        f1.mkdir();
                        final String myPath = android.os.Environment.getExternalStorageDirectory().toString() + "/FruitVegPOS";
                        File f2 = new File(myPath + "/ReportFolder");
                        f2.mkdir();
                        AlertDialog.Builder b = new AlertDialog.Builder(cont);
                        b.setTitle("Select File Type");
                        b.setItems(report_format, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // The item index follows report_format: 0 is CSV, 1 Excel and 2
                                // Text, and Text writes the same comma-separated content to a .txt
                                // path.
                                switch (item) {
                                    case 0:
                                        generateCsvFile20(myPath + "/ReportFolder/ladgercsv.csv");
                                        break;
                                    case 1:
                                        try {
                                            generateExcelFile20(myPath + "/ReportFolder/ladgerexcel.xls");
                                        } catch (HPSFException e) {
                                            e.printStackTrace();
                                            ReportExport.failed(cont);
                                        }
                                        break;
                                    case 2:
                                        generateCsvFile20(myPath + "/ReportFolder/ladgertxt.txt");
                                        break;
                                }
                            }
                        });
                        AlertDialog alert = b.create();
                        alert.show();
                    } else {
                        AlertDialog.Builder ab = new AlertDialog.Builder(cont);
                        ab.setTitle("Sorry!!!");
                        ab.setMessage("There is no any records to export!!!");
                        ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        ab.show();
                    }
                } else {
                    AlertDialog.Builder ab = new AlertDialog.Builder(cont);
                    ab.setTitle("Sorry!!!");
                    ab.setMessage("External Memory card is not available for usage.");
                    ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    ab.show();
                }


            }
        });
    }

    /**
     * Builds nine header titles and, for each entry in ascending order, nine string cells in the
     * same column order, then hands both lists to exportToExcel20; the CSV writer uses the same
     * order, so a column change must be made in both places.
     */
    protected void generateExcelFile20(String path) throws HPSFException {
        String cellText;
        String _date;
        ArrayList dataHolder = new ArrayList();
        ArrayList<String> RowDataHolder = null;
        String firstRow;
        int salecountlen = ledgerEntries.size();
        final File excelsavepath = new File(path);
        firstRow = ("Product Name");
        ArrayList<String> headerRow = new ArrayList<String>();
        headerRow.add(firstRow);
        firstRow = ("Date");
        headerRow.add(firstRow);
        firstRow = ("Type");
        headerRow.add(firstRow);
        firstRow = ("Doc No");
        headerRow.add(firstRow);
        firstRow = ("Qty(+)");
        headerRow.add(firstRow);
        firstRow = ("Qty(-)");
        headerRow.add(firstRow);
        firstRow = ("Unit");
        headerRow.add(firstRow);
        firstRow = ("Opening Balance");
        headerRow.add(firstRow);
        firstRow = ("Closing Balance");
        headerRow.add(firstRow);
        // Exports carry the full date and time since the file has no day headers.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        for (int sc = 0; sc < salecountlen; sc++) {
            Ladger lr = ledgerEntries.get(sc);
            RowDataHolder = new ArrayList<String>();
            // String concatenation turns every value into text, so numbers are written as text
            // cells too.
            cellText = "" + lr.getLadgerprname();
            RowDataHolder.add(cellText);
            _date = "" + df.format(lr.getLadgerDate());
            RowDataHolder.add(_date);
            cellText = "" + lr.getLadgertype();
            RowDataHolder.add(cellText);
            cellText = "" + lr.getDocno();
            RowDataHolder.add(cellText);
            cellText = "" + lr.getQtyplus();
            RowDataHolder.add(cellText);
            cellText = "" + lr.getQtyminus();
            RowDataHolder.add(cellText);
            cellText = unitOf(lr);
            RowDataHolder.add(cellText);
            cellText = "" + lr.getLdopenbal();
            RowDataHolder.add(cellText);
            cellText = "" + lr.getLdclosebal();
            RowDataHolder.add(cellText);
            dataHolder.add(RowDataHolder);
        }
        String filename = "Test";
        exportToExcel20(filename, headerRow, dataHolder, excelsavepath);
    }

    /**
     * Writes a single-sheet workbook: row 0 holds the centred header cells, data rows start at row
     * 1, and each cell is a string taken in list order.
     */
    private void exportToExcel20(String sheetName, ArrayList headerlist, ArrayList datalist,
                                 File excelsavepath) throws HPSFException {
        int rowPosition = 0;
        final HSSFWorkbook wb = new HSSFWorkbook();
        final HSSFSheet sheet = wb.createSheet(sheetName);
        HSSFRow rowA = sheet.createRow(rowPosition);
        HSSFCellStyle cellstyle = wb.createCellStyle();
        cellstyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        HSSFCell cell = null;
        Iterator it = headerlist.iterator();
        short cellposition = 0;
        while (it.hasNext()) {
            // Cell indexes are shorts, matching the createCell overload used here.
            cell = rowA.createCell(cellposition);
            cell.setCellStyle(cellstyle);
            cell.setCellValue((String) it.next());
            cellposition++;
        }
        rowPosition++;
        final ArrayList alldata = datalist;
        ArrayList data;
        for (ArrayList arrayList : (ArrayList<ArrayList<String>>) alldata) {
            final HSSFRow rowB = sheet.createRow(rowPosition);
            data = (ArrayList) arrayList;
            short cellPostion = 0;
            Iterator itr = data.iterator();
            while (itr.hasNext()) {
                cell = rowB.createCell(cellPostion);
                String name = (String) itr.next();
                cell.setCellValue(name);
                cellPostion++;
            }
            rowPosition++;
        }
        wb.setSheetName(0, sheetName);
        try {
            // The stream is closed in the finally block so the file handle is released even when
            // the write fails.
            FileOutputStream savwfilepathz = new FileOutputStream(excelsavepath);
            try {
                wb.write(savwfilepathz);
            } finally {
                savwfilepathz.close();
            }
            AlertDialog.Builder b1 = new AlertDialog.Builder(cont);
            b1.setTitle("File Save...");
            b1.setMessage("File is saved at:-\n" + "/mnt/sdcard/FruitVegPOS/ReportFolder/ladgerexcel.xls");
            b1.setPositiveButton("Close",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            // Share sends the saved file as a stream extra through a chooser, and only if the file
            // still exists when tapped.
            b1.setNegativeButton("Share",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (excelsavepath.exists()) {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Uri uri = Uri.fromFile(excelsavepath);
                                share.putExtra(Intent.EXTRA_STREAM, uri);
                                share.setType("text/*");
                                startActivity(Intent.createChooser(share, "Share Report via"));
                            }
                            dialog.dismiss();

                        }
                    });
            b1.show();
        } catch (IOException e) {
            // An IOException is rethrown as an HPSFException. The dialog handler catches it, prints
            // the stack trace and tells the user, so no saved-file dialog appears.
            throw new HPSFException(e.getMessage());
        }
    }

    /**
     * Writes a header line and then one line per entry in ascending order, separated by commas;
     * text fields go through ReportExport.cell while the date and numbers are written as they are
     * formatted.
     */
    protected void generateCsvFile20(String path) {
        int salecountlen;
        String cellText;
        String _date;
        salecountlen = ledgerEntries.size();
        // The File object is kept so the Share handler can check and attach the same path later.
        File savwfilepathz = new File(path);
        FileWriter dataz = null;
        try {
            dataz = new FileWriter(path);
            cellText = ("Product Name");
            dataz.append(cellText);

            dataz.append(',');
            cellText = ("Date");
            dataz.append(cellText);

            dataz.append(',');
            cellText = ("Type");
            dataz.append(cellText);
            dataz.append(',');
            cellText = ("Doc No");
            dataz.append(cellText);
            dataz.append(',');

            cellText = ("Qty(+)");
            dataz.append(cellText);
            dataz.append(',');
            cellText = ("Qty(-)");
            dataz.append(cellText);
            dataz.append(',');
            cellText = ("Unit");
            dataz.append(cellText);
            dataz.append(',');
            cellText = ("Opening Balance");
            dataz.append(cellText);
            dataz.append(',');
            cellText = ("Closing Balance");
            dataz.append(cellText);
            dataz.append('\n');
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            for (int sc = 0; sc < salecountlen; sc++) {
                Ladger lr = ledgerEntries.get(sc);
                cellText = "" + lr.getLadgerprname();
                dataz.append(ReportExport.cell(cellText));
                dataz.append(',');
                _date = "" + df.format(lr.getLadgerDate());
                dataz.append(_date);
                dataz.append(',');

                cellText = "" + lr.getLadgertype();
                dataz.append(ReportExport.cell(cellText));
                dataz.append(',');
                cellText = "" + lr.getDocno();
                dataz.append(ReportExport.cell(cellText));
                dataz.append(',');

                cellText = "" + lr.getQtyplus();
                dataz.append(cellText);
                dataz.append(',');
                cellText = "" + lr.getQtyminus();
                dataz.append(cellText);
                dataz.append(',');
                cellText = unitOf(lr);
                dataz.append(ReportExport.cell(cellText));
                dataz.append(',');
                cellText = "" + lr.getLdopenbal();
                dataz.append(cellText);
                dataz.append(',');
                cellText = "" + lr.getLdclosebal();
                dataz.append(cellText);
                dataz.append('\n');
            }
            // Flushing and closing before the dialog ensures the file is complete before it can be
            // shared.
            dataz.flush();
            dataz.close();
            AlertDialog.Builder b1 = new AlertDialog.Builder(cont);
            b1.setTitle("File Save...");
            b1.setMessage("File is saved at:-\n" + path);
            b1.setPositiveButton("Close",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            b1.setNegativeButton("Share",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (savwfilepathz.exists()) {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Uri uri = Uri.fromFile(savwfilepathz);
                                share.putExtra(Intent.EXTRA_STREAM, uri);
                                share.setType("text/*");
                                startActivity(Intent.createChooser(share, "Share Report via"));
                            }
                            dialog.dismiss();

                        }
                    });
            b1.show();


        } catch (IOException e) {
            // On any write error the user is told through ReportExport.failed and no saved-file
            // dialog is shown.
            e.printStackTrace();
            ReportExport.failed(cont);
        } finally {
            // Runs after both success and failure; closing a FileWriter that is already closed has
            // no further effect.
            if (dataz != null) {
                try {
                    dataz.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before anything else; without the report extra, which defaults
        // to false when absent, Back then opens the Opening Stock screen.
        super.onBackPressed();
        finish();
        if (getIntent().getBooleanExtra(EXTRA_FROM_REPORT, false)) {
            return;
        }
        Intent intent = new Intent(this, OpeningStockActivity.class);
        startActivity(intent);
    }


}
