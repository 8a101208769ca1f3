package com.selrolia.offlinefruitvegpos.stock;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.db.CreditAccounts;
import com.selrolia.offlinefruitvegpos.data.model.CustomerLedger;
import com.selrolia.offlinefruitvegpos.data.model.StoreCustomer;
import com.selrolia.offlinefruitvegpos.feature.purchase.ledger.LadgerReportActivity;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.feature.stock.current.CurrentStockActivity;
import com.selrolia.offlinefruitvegpos.feature.stock.dailycollection.DailyCollectionReportActivity;
import com.selrolia.offlinefruitvegpos.feature.stock.payment.PaymentCollectionsActivity;
import com.selrolia.offlinefruitvegpos.reports.Shop;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StockTest extends Shop {

    @Test
    public void currentStockShowsLevelsAfterASaleAndOpensTheLedger() throws Exception {
        SellActivity sell = openShop();
        sell(sell, R.id.btnPayCash, "1");
        menu(sell, R.id.tabStock, "Current stock");
        CurrentStockActivity stock = follow(CurrentStockActivity.class);

        assertEquals("In stock = 2 | Low (below 5) = 1 | Out of stock = 1 | Stock value = Rs. 980.00", kpis(stock));
        assertEquals("[Carrot, Banana, Apple]", column(stock, R.id.txtCsName));
        assertEquals("Out", text(row(stock, 0), R.id.txtCsTag));

        tap(stock, "Vegetable 1");
        assertEquals("[Carrot]", column(stock, R.id.txtCsName));
        tap(stock, "All 3");
        tap(stock, "Low 1");
        assertEquals("[Banana]", column(stock, R.id.txtCsName));
        tap(stock, "Low 1");
        tap(stock, "Sort: lowest first");
        assertEquals("[Apple, Banana, Carrot]", column(stock, R.id.txtCsName));
        search(stock, "xyz");
        assertTrue(emptyShown(stock));
        search(stock, "");

        assertEquals("Product,Category,Unit,Stock,Price,Value\nApple,Fruit,Qty,19,50.00,950.00\n"
                + "Banana,Fruit,Qty,3,10.00,30.00\nCarrot,Vegetable,Qty,0,30.00,0.00\n", read(savedFile(export(stock, 0))));

        tapRow(stock, 0);
        follow(LadgerReportActivity.class);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(stock).getInt(Apputil.PREF_PRDID_LADGER, 0));
    }

    /** Meena opened owing 500 and paid 200 in cash; Kiran paid 50 by UPI: what the collect dialog writes. */
    private static void twoPayments(Context c) {
        StoreCustomer meena = CreditAccounts.register(c, "Meena Shah", "9800000001", "", "", 500, false);
        CreditAccounts.addEntry(c, meena, "Payment Collect", "CREDIT", 200, "", "cash", "Payment collected from customer");
        StoreCustomer kiran = CreditAccounts.register(c, "Kiran", "9800000002", "", "", 0, false);
        CreditAccounts.addEntry(c, kiran, "Payment Collect", "CREDIT", 50, "", "upi", "Payment collected from customer");
    }

    @Test
    public void paymentCollectionsListsTheCollectionByPeriodModeAndCustomer() throws Exception {
        SellActivity sell = startDemo();
        twoPayments(sell);
        menu(sell, R.id.tabStock, "Payment collections");
        PaymentCollectionsActivity pc = follow(PaymentCollectionsActivity.class);

        assertEquals("Collected · 2 payments = Rs. 250.00 | Cash = Rs. 200.00 | UPI = Rs. 50.00 | Cheque + card = Rs. 0.00", kpis(pc));
        assertEquals("[Kiran, Meena Shah]", column(pc, R.id.txtPcName));
        assertEquals("due left Rs. 300.00", text(row(pc, 1), R.id.txtPcLeft));
        assertEquals("Today, " + new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(new Date()), text(row(pc, 0), R.id.txtPcDay));
        assertEquals("Rs. 250.00", text(row(pc, 0), R.id.txtPcDayTotal));

        tap(pc, "Cash");
        assertTrue(kpis(pc).startsWith("Collected · 1 payment = Rs. 200.00"));
        search(pc, "kiran");
        assertTrue(emptyShown(pc));
        search(pc, "9800000001");
        assertEquals(1, rows(pc));
        assertTrue(read(savedFile(export(pc, 0))).endsWith(",Meena Shah,9800000001,CASH,200.00,Payment collected from customer\n"));

        tapRow(pc, 0);
        assertEquals("Meena Shah", text(latestDialog().getWindow().getDecorView(), R.id.txtClTitle));
        latestDialog().dismiss();

        tap(pc, "Yesterday");
        assertTrue(emptyShown(pc));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        customPeriod(pc, Calendar.getInstance(), yesterday);
        assertEquals("To date is before From date.", ShadowToast.getTextOfLatestToast());
        assertTrue(emptyShown(pc));
        customPeriod(pc, yesterday, Calendar.getInstance());
        assertEquals(1, rows(pc));
    }

    private static void customPeriod(Activity a, Calendar from, Calendar to) {
        tap(a, "Custom");
        for (Calendar day : new Calendar[]{from, to}) {
            DatePickerDialog picker = (DatePickerDialog) latestDialog();
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    @Test
    public void dailyCollectionSplitsEachDayByHowTheMoneyCameIn() throws Exception {
        SellActivity sell = openShop();
        sell(sell, R.id.btnPayCash, "1");
        sell(sell, R.id.btnPayUpi, "2");
        sellOnCredit(sell, "9876543210", "Ravi Kumar", "1");
        StoreCustomer ravi = CreditAccounts.findByMobile(sell, "9876543210");
        CreditAccounts.addEntry(sell, ravi, "Payment Collect", "CREDIT", 20, "", "cash", "Payment collected from customer");
        menu(sell, R.id.tabStock, "Daily collection report");
        DailyCollectionReportActivity dc = follow(DailyCollectionReportActivity.class);

        assertEquals("Collected · 7 days = Rs. 80.00 | Cash sales · 1 bill = Rs. 50.00 | UPI sales · 1 bill = Rs. 10.00"
                + " | Credit payments · 1 = Rs. 20.00", kpis(dc));
        assertEquals(1, rows(dc));
        assertEquals("3 bills · 1 payment", text(row(dc, 0), R.id.txtDcCounts));
        assertEquals("Rs. 80.00", text(row(dc, 0), R.id.txtDcTotal));
        assertEquals("Rs. 50.00 · 1 bill", text(row(dc, 0), R.id.txtDcCredit));

        tapRow(dc, 0);
        View day = latestDialog().getWindow().getDecorView();
        assertEquals("Collected Rs. 80.00", text(day, R.id.txtDbTotal));
        assertNotNull(findText(day, "Ravi Kumar · CASH · " + new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(
                CreditAccounts.entries(sell, ravi.getId(), 1L).get(0).getDate())));
        latestDialog().dismiss();

        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date())
                + ",50.00,1,10.00,1,20.00,1,80.00,50.00,1,0.00", read(savedFile(export(dc, 0))).split("\n")[1]);
        tap(dc, "Yesterday");
        assertTrue(emptyShown(dc));
    }

    @Test
    public void theRunningBalanceFollowsDebitAndCreditEntries() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        StoreCustomer meena = CreditAccounts.register(c, "Meena Shah", "98000 00001", null, null, 500, false);
        CreditAccounts.addEntry(c, meena, "Sale", "DEBIT", 120, "7", "", "");
        CreditAccounts.addEntry(c, meena, "Payment Collect", "CREDIT", 200, "", "cash", "");
        CreditAccounts.addEntry(c, meena, "Payment Collect", "CREDIT", 500, "", "upi", "");
        List<Double> closing = new ArrayList<>();
        for (CustomerLedger e : CreditAccounts.entries(c, meena.getId(), 0L)) closing.add(e.getClosingBalance());
        assertEquals("[-80.0, 420.0, 620.0, 500.0]", closing.toString());
        assertEquals(-80.0, CreditAccounts.get(c, meena.getId()).getBalance(), 0.001);
        assertEquals(-80.0, meena.getBalance(), 0.001);
        // A zero opening writes no entry.
        assertTrue(CreditAccounts.entries(c, CreditAccounts.register(c, "Lata", "9800000003", "", "", 0, false).getId(), 0L).isEmpty());
    }
}
