/*
 * Opens the sales summary over Shop's three bills (Rs. 50 and 90 cash, Rs. 10 credit). It checks
 * the KPIs for all bills and for the Credit chip, the credit bill's receipt with the customer's
 * balance, and reprinting that bill to a file. It then checks search, CSV export and the shared
 * file. The share step goes through Shop.shared, which maps the FileProvider address back to a
 * file under external storage.
 */
package com.selrolia.offlinefruitvegpos.reports;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.PrintSettings;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.feature.reports.summary.SalesHistory;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Its own class: the share goes through the FileProvider, which keeps the first test's storage folder. */
public class SalesSummaryTest extends Shop {

    @Test
    public void everyBillShowsWithItsTotalsAndCreditBillsReprintWithTheirLedger() throws Exception {
        SellActivity sell = threeBills();
        // Stores a printer address in the printer settings row with id 1 before the summary opens.
        PrintSettings printer = DaoService.dbHelper.queryById(1L, PrintSettings.class);
        printer.setPrinterIpAdress("127.0.0.1");
        DaoService.dbHelper.update(printer, PrintSettings.class);
        menu(sell, R.id.tabReports, "Sales summary");
        SalesHistory summary = follow(SalesHistory.class);

        // 50 + 90 + 10 = 150 over three bills; no discount or tax was applied.
        assertEquals("Grand total = Rs. 150.00 | Bills = 3 | Discount = Rs. 0.00 | Tax = Rs. 0.00", kpis(summary));
        tap(summary, "Credit");
        // The Credit chip leaves only Ravi's Rs. 10 bill.
        assertTrue(kpis(summary).startsWith("Grand total = Rs. 10.00 | Bills = 1"));
        assertEquals("Ravi Kumar", text(row(summary, 0), R.id.txtRbCustomer));

        tapRow(summary, 0);
        View bill = latestDialog().getWindow().getDecorView();
        assertEquals("Customer: Ravi Kumar", text(bill, R.id.txtBillCreditCustomerName));
        // Ravi owes only this one credit bill, so his current balance is 10.00, marked DR.
        assertEquals("Rs.10.00 DR", text(bill, R.id.txtBillCreditCurrentBal));
        assertEquals(View.GONE, bill.findViewById(R.id.billwhatsappbtnprint).getVisibility()); // only the sell screen's work
        assertEquals(View.GONE, bill.findViewById(R.id.billbtncashcalc).getVisibility());
        // Index 2 is the third Sale row, Ravi's credit bill, rung up last by threeBills.
        Sale ravi = (Sale) DaoService.dbHelper.getAll(Sale.class).get(2);
        File receipt = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "FruitVegPOS/Print/" + ravi.getInvoiceName());
        // The receipt file is absent before the tap, so the reprint is what writes it.
        assertFalse(receipt.exists());
        bill.findViewById(R.id.billbtnprint).performClick();
        idle();
        String printed = read(receipt);
        assertTrue(printed, printed.contains("Banana") && printed.contains("10.00"));

        tap(summary, "All");
        search(summary, "nobody");
        assertTrue(emptyShown(summary));
        search(summary, "bala");
        // With the All chip, "bala" matches only Bala's Rs. 90 cash bill.
        assertTrue(kpis(summary).startsWith("Grand total = Rs. 90.00 | Bills = 1"));

        AlertDialog saved = export(summary, 0);
        // The last CSV line is Bala's cash bill of 90.00 with name and mobile.
        assertTrue(read(savedFile(saved)).endsWith(",2,90.00,90.00,0.00,0.00,Cash,Bala 9000000002\n"));
        saved.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button shares the saved file, and the chooser's stream resolves back to the
        // same path.
        assertEquals(savedFile(saved), shared());
    }
}
