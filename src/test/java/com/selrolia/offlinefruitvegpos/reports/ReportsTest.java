/*
 * Checks three report screens opened from the Reports menu against the three bills rung up by
 * Shop.threeBills: Asha pays Rs. 50 cash, Bala pays Rs. 90 cash and Ravi takes Rs. 10 on credit,
 * all during the run. Each test follows the menu entry to its activity. It then reads the KPI
 * cards, list rows, detail dialogs and exported files through Shop's helpers. Every expected
 * string is worked out from those three bills and today's date.
 */
package com.selrolia.offlinefruitvegpos.reports;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.feature.reports.breakdown.SalesBreakdownActivity;
import com.selrolia.offlinefruitvegpos.feature.reports.bydate.SalesByDate;
import com.selrolia.offlinefruitvegpos.feature.reports.customer.CustomerReport;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportsTest extends Shop {

    /**
     * Formatted once, when the class loads, in the dd/MM/yyyy form the reports print, so it
     * matches bills made during the run.
     */
    private static final String TODAY = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date());

    @Test
    public void salesTotalsByDateSplitTheDayByPayment() throws Exception {
        SellActivity sell = threeBills();
        menu(sell, R.id.tabReports, "Sales totals by date");
        SalesByDate byDate = follow(SalesByDate.class);

        // Totals traced from the bills: 50 + 90 + 10 = 150; the two cash bills give 50 + 90 = 140;
        // no bill is UPI; the one credit bill gives 10.
        assertEquals("Total · 7 days = Rs. 150.00 | Cash · 2 bills = Rs. 140.00 | UPI · 0 bills = Rs. 0.00"
                + " | Credit · 1 bills = Rs. 10.00", kpis(byDate));
        // Row 0 is today, the only day with bills, so its split repeats the totals of the KPI
        // cards.
        assertEquals("Cash 140.00 · UPI 0.00 · Credit 10.00", text(row(byDate, 0), R.id.txtRdSplit));

        tapRow(byDate, 0);
        // Tapping the day opens a detail dialog showing the date, the grand total 150 and the
        // count of all three bills.
        View detail = latestDialog().getWindow().getDecorView();
        assertEquals(TODAY + " Rs. 150.00 3", text(detail, R.id.detailDate) + " " + text(detail, R.id.detailGrandTotal)
                + " " + text(detail, R.id.detailTotalCount));
        // Closes the detail dialog before Export is tapped on the screen underneath.
        latestDialog().dismiss();

        // Format 1 is Excel. savedFile takes the path from the "File saved" message, and the file
        // is read back as an .xls workbook.
        try (FileInputStream in = new FileInputStream(savedFile(export(byDate, 1)))) {
            // Row 1 is the first row after row 0 and holds today's figures.
            HSSFRow day = new HSSFWorkbook(in).getSheetAt(0).getRow(1);
            List<String> cells = new ArrayList<>();
            // Every cell is read as a string, so the comparison only passes if the export writes
            // its figures as text cells.
            for (int i = 0; i < day.getLastCellNum(); i++) cells.add(day.getCell(i).getStringCellValue());
            // Cash 140.00 from 2 bills, UPI 0.00 from 0 bills and credit 10.00 from 1 bill come
            // first, then 150.00, 0.00, 150.00, the bill count 3 and 0.00.
            assertEquals("[" + TODAY + ", 140.00, 2, 0.00, 0, 10.00, 1, 150.00, 0.00, 150.00, 3, 0.00]", cells.toString());
        }
        tap(byDate, "Yesterday");
        // No bill was made yesterday, so the screen shows its empty view instead of rows.
        assertTrue(emptyShown(byDate));
    }

    @Test
    public void salesBreakdownGroupsByCategoryOrProductFromItsFourMenuEntries() throws Exception {
        SellActivity sell = threeBills();
        menu(sell, R.id.tabReports, "Today by category");
        SalesBreakdownActivity bd = follow(SalesBreakdownActivity.class);

        // The "Today by category" entry opens the breakdown in category mode.
        assertEquals("Sales by category", text(bd.getWindow().getDecorView(), R.id.txtRpTitle));
        // Fruit is 50 + 50 + 10 + 10 = 120 (two apples, two bananas) and Vegetable is the 30
        // carrot.
        assertEquals("[Fruit, Vegetable]", column(bd, R.id.txtRkName));
        assertEquals("2 products · 4 Qty", text(row(bd, 0), R.id.txtRkMeta));
        // 120 of the 150 total is 80%.
        assertEquals("80%", text(row(bd, 0), R.id.txtRkPercent));
        row(bd, 0).findViewById(R.id.layRkHead).performClick();
        LinearLayout children = row(bd, 0).findViewById(R.id.layRkChildren);
        assertEquals("Apple", text(children.getChildAt(0), R.id.txtRcName));
        // Two apples for 100 give an average of 100 / 2 = 50.00.
        assertEquals("2 Qty · avg 50.00", text(children.getChildAt(0), R.id.txtRcMeta));

        tap(bd, "Product");
        // Product rows follow their amounts from high to low: Apple 100, Carrot 30, Banana 20.
        assertEquals("[Apple, Carrot, Banana]", column(bd, R.id.txtRkName));
        tap(bd, "Sort: amount");
        // After this chip the rows are in name order.
        assertEquals("[Apple, Banana, Carrot]", column(bd, R.id.txtRkName));
        // Format 2 is Text. The rows are written in the order the list shows them, after a header
        // line.
        File txt = savedFile(export(bd, 2));
        assertEquals("salesbyproduct.txt", txt.getName());
        assertEquals("Product,Category,Quantity,Amount\nApple,Fruit,2 Qty,100.00\nBanana,Fruit,2 Qty,20.00\n"
                + "Carrot,Vegetable,1 Qty,30.00\n", read(txt));

        // Each entry holds the menu label, the expected EXTRA_MODE and the expected EXTRA_PERIOD.
        // Product entries carry mode 1 and category entries mode 0; the "Today" entry has period 0
        // and the other two have period 3.
        String[][] entries = {{"Today by product", "1", "0"}, {"Sales by category", "0", "3"}, {"Sales by product", "1", "3"}};
        for (String[] e : entries) {
            menu(bd, R.id.tabReports, e[0]);
            // Each menu tap starts a new breakdown activity, so bd is moved to the one just
            // started.
            bd = follow(SalesBreakdownActivity.class);
            assertEquals(e[0], Integer.parseInt(e[1]), bd.getIntent().getIntExtra(SalesBreakdownActivity.EXTRA_MODE, -1));
            assertEquals(e[0], Integer.parseInt(e[2]), bd.getIntent().getIntExtra(SalesBreakdownActivity.EXTRA_PERIOD, -1));
            // All three bills are from today, so both periods total 150.
            assertTrue(kpis(bd).endsWith("Grand total = Rs. 150.00"));
        }
    }

    @Test
    public void customerReportLinksBillsToSavedCustomersAndEditsThem() throws Exception {
        SellActivity sell = threeBills();
        menu(sell, R.id.tabReports, "Customer list");
        CustomerReport report = follow(CustomerReport.class);

        // The two customers are Asha and Bala from the customer strip. This month's two bills and
        // Rs. 140 are their cash bills, 50 + 90.
        assertEquals("Customers = 2 | With discount = 0 | Bills · this month = 2 | Sales · this month = Rs. 140.00", kpis(report));
        // By default Bala, entered second, is listed first; "A to Z" sorts by name.
        assertEquals("[Bala, Asha]", column(report, R.id.txtRuName));
        tap(report, "A to Z");
        assertEquals("[Asha, Bala]", column(report, R.id.txtRuName));
        tap(report, "With discount");
        // Neither customer has a discount yet, so this filter leaves nothing.
        assertTrue(emptyShown(report));
        // The second tap turns the filter off again, which is why the search below finds a row.
        tap(report, "With discount");
        search(report, "nobody");
        assertTrue(emptyShown(report));
        // The lower-case query still finds Bala.
        search(report, "bala");
        assertEquals(1, rows(report));

        tapRow(report, 0);
        View bills = latestDialog().getWindow().getDecorView();
        // Bala's one bill of 90 shows on the first tile of the bills dialog.
        assertEquals("Rs. 90.00", text(bills, R.id.txtCbTile1));
        latestDialog().dismiss();

        row(report, 0).findViewById(R.id.btnRuEdit).performClick();
        idle();
        Dialog edit = latestDialog();
        ((TextView) edit.findViewById(R.id.edtCeName)).setText(" ");
        edit.findViewById(R.id.btnCeSave).performClick();
        assertTrue(edit.isShowing());
        ((TextView) edit.findViewById(R.id.edtCeName)).setText("Bala");
        ((TextView) edit.findViewById(R.id.edtCeArea)).setText("Market Road");
        ((TextView) edit.findViewById(R.id.edtCeDiscount)).setText("5");
        // A valid name with area and a 5% discount is saved. The list and KPIs then count Bala as
        // a customer with a discount.
        edit.findViewById(R.id.btnCeSave).performClick();
        idle();
        assertTrue(kpis(report).contains("With discount = 1"));
        assertEquals("5% off", text(row(report, 0), R.id.txtRuDisc));
        // The customer ID is generated, so it is read from the row rather than predicted.
        String custId = text(row(report, 0), R.id.txtRuCustId);
        // Format 0 is CSV. Bala's line carries record id 2, the new area, an empty pincode, 5%,
        // one bill of 90.00 and today as last visit.
        assertEquals("ID,Customer ID,Name,Mobile,Area,Pincode,Discount %,Bills,Total spent,Last visit\n"
                        + "2," + custId + ",Bala,9000000002,Market Road,,5,1,90.00," + TODAY + "\n",
                read(savedFile(export(report, 0))));

        // The secondary button opens the customer ID prefix dialog, prefilled with the current
        // prefix BNRX00.
        report.findViewById(R.id.btnRpSecondary).performClick();
        idle();
        Dialog prefix = latestDialog();
        TextView edt = prefix.findViewById(R.id.editTextdisc);
        assertEquals("BNRX00", edt.getText().toString());
        edt.setText(" SHOP ");
        prefix.findViewById(R.id.btnok).performClick();
        // The surrounding spaces are trimmed before the prefix is stored under PREFIX.
        assertEquals("SHOP", SharedPrefrenceManager.getString(report, SharedPrefrenceManager.PREFIX));
    }
}
