/*
 * Robolectric tests that drive the purchase area of the app through its real screens: new
 * purchases, opening stock, stock ledgers, the purchase report and vendors. Most tests build data
 * with the static helpers at the bottom, which either insert rows straight through DaoService or
 * fill in and click the same dialogs a user would. Each test then checks the visible text and the
 * stored rows. Checks go through text(), toast() and the all()/each() queries, and the ledger
 * checks use the format that ledgers() builds. Helpers such as startDemo, menu, follow,
 * latestDialog and idle are inherited from AppTest.
 */
package com.selrolia.offlinefruitvegpos.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.selrolia.offlinefruitvegpos.AppTest;
import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.*;
import com.selrolia.offlinefruitvegpos.data.prefs.PrefManager;
import com.selrolia.offlinefruitvegpos.feature.purchase.entry.PurchaseActivity;
import com.selrolia.offlinefruitvegpos.feature.purchase.ledger.LadgerAllProductReport;
import com.selrolia.offlinefruitvegpos.feature.purchase.ledger.LadgerReportActivity;
import com.selrolia.offlinefruitvegpos.feature.purchase.openingstock.OpeningStockActivity;
import com.selrolia.offlinefruitvegpos.feature.purchase.report.PurchaseReport;
import com.selrolia.offlinefruitvegpos.feature.purchase.vendor.VendorReport;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialService;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialSocket;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchase area: new purchase, opening stock, ledgers, purchase report, vendors. */
public class PurchaseTest extends AppTest {

    /**
     * Lazily created "Fruit" category that fruit() fills on first use. JUnit makes a new test
     * instance for each test, so each test inserts its own row.
     */
    private Category fruit;

    /** The purchase cart is a static list; a fresh app starts with it empty. */
    @Before
    public void emptyCart() throws Exception {
        // The cart is a static field, so its contents survive from one test to the next in the
        // same JVM. Clearing it here keeps one test's unsaved lines out of the next test's totals.
        // f.get(null) reads the field without an instance because it is static.
        Field f = PurchaseActivity.class.getDeclaredField("sbsidlistpp");
        f.setAccessible(true);
        ((List<?>) f.get(null)).clear();
    }


    /**
     * Drives a full purchase from the sell screen's menu, with opening stock of 10 Apple and 1
     * Salt. It covers vendor validation, picking a product by category and by search, saving, and
     * the stock and ledger rows that result.
     */
    @Test
    public void newPurchaseFromTheMenuSavesTheBillAndRaisesStock() throws Exception {
        SellActivity sell = startDemo();
        product("Apple", fruit(), "Kg");
        product("Salt", null, "Qty");
        openingStock("Apple", "10");
        openingStock("Salt", "1");
        menu(sell, R.id.tabPurchase, "New purchase");
        PurchaseActivity pa = follow(PurchaseActivity.class);

        // A 9-digit mobile is refused with a toast and the dialog stays open. Only the 10-digit
        // retry saves, and the new vendor becomes the spinner's selection.
        click(pa, R.id.btnaddvendor);
        Dialog d = latestDialog();
        type(d, R.id.edtVdName, "Green Farm");
        type(d, R.id.edtVdMobile, "987654321");
        click(d, R.id.btnOsDialogSave);
        assertEquals("Enter a 10-digit mobile number.", toast());
        assertTrue(d.isShowing());
        type(d, R.id.edtVdMobile, "9876543210");
        click(d, R.id.btnOsDialogSave);
        assertEquals("Green Farm", ((Spinner) pa.findViewById(R.id.spinvendor)).getSelectedItem());

        // Apple from its category; the dialog shows the stock and works out the total.
        d = tap(pa, "Apple");
        // Current stock 10.00 comes from the opening stock set above. The price is typed before
        // the quantity, and the total is then 40 × 2.5 = 100.00.
        assertEquals("Base unit: Kg \u00B7 Current stock: 10.00", text(d, R.id.txtproductbaseunit));
        type(d, R.id.txtproductperprice, "40");
        type(d, R.id.txtproductttlqty, "2.5");
        assertEquals("100.00", text(d, R.id.txtproductttlprice));
        click(d, R.id.btnpurchaseok);
        // Salt (no category) by search; a typed total works out the unit price.
        type(pa, R.id.searchproduct, "sal");
        // Lets the search filter run before the grid is read, so that tap finds Salt.
        settle();
        d = tap(pa, "Salt");
        type(d, R.id.txtproductttlqty, "2");
        // Focus moves to the total field before it is typed. In that case the dialog derives the
        // unit price from the total: 30 / 2 = 15.0.
        d.findViewById(R.id.txtproductttlprice).requestFocus();
        type(d, R.id.txtproductttlprice, "30");
        assertEquals("15.0", text(d, R.id.txtproductperprice));
        click(d, R.id.btnpurchaseok);
        // Cart total is 100 + 30 = 130.00. The label counts two cart lines.
        assertEquals("130.00", text(pa, R.id.txttotal));
        assertEquals("Save (2)", text(pa, R.id.txtSaveLabel));

        type(pa, R.id.edtpurbillno, "12");
        click(pa, R.id.btnsellpay);
        assertEquals("Purchase saved.", toast());
        // After saving, the label loses its count, which shows the cart is empty again.
        assertEquals("Save", text(pa, R.id.txtSaveLabel));
        Purchase p = all(Purchase.class).get(0);
        assertEquals("12 130.0 Green Farm", p.getBillidp() + " " + p.getGrandTotalp() + " " + p.getVendorForeignp().getVendNamenew());
        // Salt has no category, so lines() prints null for it.
        assertEquals("[Apple 2.5 @ 40.0 = 100.0 Fruit, Salt 2.0 @ 15.0 = 30.0 null]", lines().toString());
        // Closing balances are 10 + 2.5 = 12.5 and 1 + 2 = 3.0.
        assertEquals("[12.5, 3.0]", each(OpenStock.class, s -> "" + s.getOsclosebal()).toString());
        // Entries 0 and 1 are the two opening-stock rows, so the purchase rows are at indices 2
        // and 3. Each one records the bill number typed earlier.
        assertEquals("[Purchase Apple +2.5 10.0->12.5 bill 12, Purchase Salt +2.0 1.0->3.0 bill 12]",
                ledgers().subList(2, 4).toString());
    }

    /**
     * Checks the guards. Saving an empty cart shows a "No items" alert, and the dialog refuses a
     * missing quantity and a non-numeric price. A second tap on a product already in the cart
     * edits that line. Saving with no vendor shows a toast and stores nothing.
     */
    @Test
    public void purchaseDialogRefusesBadInputAndSaveNeedsItemsAndAVendor() throws Exception {
        product("Apple", fruit(), "Kg");
        PurchaseActivity pa = open(PurchaseActivity.class);
        click(pa, R.id.btnsellpay);
        assertEquals("No items", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        Dialog d = tap(pa, "Apple");
        type(d, R.id.txtproductperprice, "40");
        click(d, R.id.btnpurchaseok);
        assertEquals("You Enter Invalid Quantity!!!", toast());
        type(d, R.id.txtproductttlqty, "2");
        type(d, R.id.txtproductperprice, "abc");
        click(d, R.id.btnpurchaseok);
        assertEquals("You Enter Invalid Per Item Price!!!", toast());
        type(d, R.id.txtproductperprice, "40");
        type(d, R.id.txtproductttlqty, "2");
        click(d, R.id.btnpurchaseok);
        // A second tap edits the line in place.
        d = tap(pa, "Apple");
        assertEquals("2.0", text(d, R.id.txtproductttlqty));
        type(d, R.id.txtproductttlqty, "3");
        click(d, R.id.btnpurchaseok);
        assertEquals("Save (1)", text(pa, R.id.txtSaveLabel));
        assertEquals("120.00", text(pa, R.id.txttotal));

        click(pa, R.id.btnsellpay);
        assertEquals("Add a vendor first.", toast());
        assertEquals(0, all(Purchase.class).size());
    }

    /**
     * Two earlier bills priced Apple at 38 and then 40. The dialog's 40.00 shows that the later
     * rate is offered. A USB scale reading 2.75 kg fills the quantity, so the total is 2.75 × 40 =
     * 110.00.
     */
    @Test
    public void lastRateAndTheConnectedScaleFillTheDialog() throws Exception {
        product("Apple", fruit(), "Kg");
        vendor("Green Farm", "9876543210");
        buy("Green Farm", "5", "Apple", "1", "38");
        buy("Green Farm", "6", "Apple", "1", "40");

        // A USB scale that keeps sending 2.75 kg, already connected when the screen opens.
        Application app = RuntimeEnvironment.getApplication();
        // Connection type "U" makes the screen use the USB scale path.
        PrefManager.savePref(app, PrefManager.PREF_CONNECTION_TYPE, "U");
        Intent bind = new Intent(app, SerialService.class);
        SerialService scale = Robolectric.buildService(SerialService.class, bind).create().get();
        // Registers the service's binder with the shadow application, so a bindService call for
        // this intent receives this service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), scale.onBind(bind));
        // The connection is built reflectively with a null device. The fake port ignores it.
        UsbDeviceConnection usb = ReflectionHelpers.callConstructor(UsbDeviceConnection.class,
                ReflectionHelpers.ClassParameter.from(UsbDevice.class, null));
        // The scale is connected before the activity opens, so the screen finds it already
        // streaming.
        scale.connect(new SerialSocket(app, usb, new ScalePort()));
        try {
            PurchaseActivity pa = open(PurchaseActivity.class);
            // Polls at most 40 times at 50 ms each, about 2 s, until the reading reaches the
            // weight display. Each pass runs the queued main-looper work.
            for (int i = 0; i < 40 && !text(pa, R.id.WtDisplay).equals("2.750"); i++) {
                Thread.sleep(50);
                idle();
            }
            Dialog d = tap(pa, "Apple");
            assertEquals("40.00", text(d, R.id.txtproductperprice));
            assertEquals("2.750", text(d, R.id.txtproductttlqty));
            assertEquals("110.00", text(d, R.id.txtproductttlprice));
            // Overwriting the quantity and pressing the use-weight button puts the scale reading
            // back.
            type(d, R.id.txtproductttlqty, "1");
            click(d, R.id.btnUseWeight);
            assertEquals("2.750", text(d, R.id.txtproductttlqty));
        } finally {
            // Disconnects in finally so the socket is closed even when an assertion fails.
            scale.disconnect();
        }
    }


    /**
     * Adds opening stock of 10 Apple and removes 1.5, which gives 8.5. It then checks the ledger
     * rows, the CSV export and the per-product ledger reached from the row.
     */
    @Test
    public void openingStockAddsAdjustsOpensTheLedgerAndExports() throws Exception {
        product("Apple", fruit(), "Kg");
        OpeningStockActivity os = open(OpeningStockActivity.class);
        click(os, R.id.btnRpSecondary);
        Dialog d = latestDialog();
        type(d, R.id.edtOsProduct, "Apple");
        type(d, R.id.edtOsQuantity, "10");
        click(d, R.id.btnOsDialogSave);
        // The first KPI shows one product after the add.
        assertEquals("1", text(os, R.id.txtRpKpiValue1));

        click(row(os, 0), R.id.btnOsAdjust);
        d = latestDialog();
        click(d, R.id.segOsRemove);
        type(d, R.id.edtOsQuantity, "1.5");
        // The preview shows the result before saving: 10 − 1.5 = 8.50 Kg.
        assertEquals("8.50 Kg", text(d, R.id.txtOsPreviewTo));
        click(d, R.id.btnOsDialogSave);
        assertEquals("8.5", text(row(os, 0), R.id.txtOsStock));
        // Both entries leave the bill blank because no document number is involved.
        assertEquals("[Opening Apple +10.0 0.0->10.0 bill , Adjust Apple -1.5 10.0->8.5 bill ]", ledgers().toString());

        click(os, R.id.btnRpExport);
        // export(0, ...) picks the first choice in the format chooser. The file holds a header and
        // one row with the adjusted stock 8.5.
        assertEquals("Product ID,Product Name,Category,Unit,Current Stock\n1,Apple,Fruit,Kg,8.5\n",
                export(0, "openingstock.csv"));

        click(row(os, 0), R.id.btnOsLedger);
        LadgerReportActivity lr = follow(LadgerReportActivity.class);
        assertEquals("8.50 Kg", text(lr, R.id.txtPlCurrent));
    }

    /**
     * Covers refusals in the opening-stock dialogs, adjusting to a set value, wastage that goes
     * below zero, the KPI row, the category and extra chips, and search.
     */
    @Test
    public void openingStockRefusalsKpisChipsAndSearch() throws Exception {
        product("Apple", fruit(), "Kg");
        product("Salt", null, "Qty");
        OpeningStockActivity os = open(OpeningStockActivity.class);
        click(os, R.id.btnRpSecondary);
        Dialog d = latestDialog();
        // "Appl" names no product exactly, so the save is refused. The full name is then accepted.
        type(d, R.id.edtOsProduct, "Appl");
        type(d, R.id.edtOsQuantity, "10");
        click(d, R.id.btnOsDialogSave);
        assertEquals("Select a product.", toast());
        type(d, R.id.edtOsProduct, "Apple");
        click(d, R.id.btnOsDialogSave);
        // A product that has stock is no longer offered.
        click(os, R.id.btnRpSecondary);
        d = latestDialog();
        // Apple already has stock, so only Salt is offered.
        assertEquals(1, ((AutoCompleteTextView) d.findViewById(R.id.edtOsProduct)).getAdapter().getCount());
        type(d, R.id.edtOsProduct, "Salt");
        type(d, R.id.edtOsQuantity, "3");
        click(d, R.id.btnOsDialogSave);

        // Adjust: zero refused, set to the same value refused, wastage below zero allowed.
        click(row(os, 1), R.id.btnOsAdjust);
        d = latestDialog();
        type(d, R.id.edtOsQuantity, "0");
        click(d, R.id.btnOsDialogSave);
        assertEquals("Enter a valid quantity.", toast());
        click(d, R.id.segOsSet);
        type(d, R.id.edtOsQuantity, "3");
        click(d, R.id.btnOsDialogSave);
        // Setting 3 when stock is already 3 is refused. Setting 12 records +9, because 12 − 3 = 9.
        assertEquals("Stock is already 3.00.", toast());
        type(d, R.id.edtOsQuantity, "12");
        click(d, R.id.btnOsDialogSave);
        // Wastage of 11 from Apple's 10 is allowed and leaves −1.0.
        click(row(os, 0), R.id.btnOsWastage);
        d = latestDialog();
        type(d, R.id.edtOsQuantity, "11");
        click(d, R.id.btnOsDialogSave);
        assertEquals("[Adjust Salt +9.0 3.0->12.0 bill , Wastage Apple -11.0 10.0->-1.0 bill ]",
                ledgers().subList(2, 4).toString());

        assertEquals("2 1 0 1", text(os, R.id.txtRpKpiValue1) + " " + text(os, R.id.txtRpKpiValue2) + " "
                + text(os, R.id.txtRpKpiValue3) + " " + text(os, R.id.txtRpKpiValue4));
        // Chips: category and level filters, then search.
        assertEquals("[All 2, Fruit 1, Uncategorized 1]", texts(os.findViewById(R.id.layRpPeriods)).toString());
        // Chip index 2 is Uncategorized, which leaves only Salt.
        chip(os, R.id.layRpPeriods, 2);
        assertEquals("[Salt]", names(os).toString());
        chip(os, R.id.layRpPeriods, 0);
        // Index 0 first resets the category to All. Then the second extra chip narrows the list to
        // Apple, and a second click on it turns that filter off again before the search.
        chip(os, R.id.layRpExtras, 1);
        assertEquals("[Apple]", names(os).toString());
        chip(os, R.id.layRpExtras, 1);
        type(os, R.id.edtRpSearch, "sal");
        settle();
        assertEquals("[Salt]", names(os).toString());
    }


    /**
     * The opening-stock ledger row is moved to yesterday and saved back. Today's view then holds
     * only the 2.5 purchase, while the previous day holds the +10 opening entry.
     */
    @Test
    public void ledgerByDayAndProductLedgerShowThePurchaseAndExport() throws Exception {
        product("Apple", fruit(), "Kg");
        vendor("Green Farm", "9876543210");
        openingStock("Apple", "10");
        Ladger opening = all(Ladger.class).get(0);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        opening.setLadgerDate(day.getTime());
        db().executeService("Ladger", "update", opening, null);
        buy("Green Farm", "12", "Apple", "2.5", "40");
        // Stock shown on the opening-stock screen after the purchase is 10 + 2.5 = 12.5.
        assertEquals("12.5", text(row(open(OpeningStockActivity.class), 0), R.id.txtOsStock));

        LadgerAllProductReport la = open(LadgerAllProductReport.class);
        assertEquals("+2.50", text(la, R.id.txtLgStockIn));
        assertEquals("1", text(la, R.id.txtLgProducts));
        View card = item(la, R.id.lvLedgerProducts, 0);
        // Today's card opens at 10.00, carried from yesterday's entry, and closes at 12.50.
        assertEquals("10.00 \u2192", text(card, R.id.txtLgOpening));
        assertEquals("12.50", text(card, R.id.txtLgClosing));
        assertEquals("[Purchase +2.50]", texts(card.findViewById(R.id.layLgChipsIn)).toString());
        click(la, R.id.btnLgExport);
        // The exported row ends with the purchased 2.5, the opening 10.0 and the closing 12.5.
        assertTrue(export(0, "ladgercsv.csv").endsWith("\n1,Apple,0.0,0.0,0.0,0.0,2.5,0.0,10.0,12.5\n"));
        click(la, R.id.btnLgPrevDay);
        card = item(la, R.id.lvLedgerProducts, 0);
        assertEquals("[Opening +10.00]", texts(card.findViewById(R.id.layLgChipsIn)).toString());

        // Clicking the card opens that product's ledger, which totals every entry: in +12.50 (10 +
        // 2.5) and out 0.
        card.performClick();
        LadgerReportActivity lr = follow(LadgerReportActivity.class);
        assertEquals("12.50 Kg", text(lr, R.id.txtPlCurrent));
        assertEquals("In +12.50\nOut \u22120.00", text(lr, R.id.txtPlInOut));
        assertEquals(4, count(lr, R.id.lvPlEntries));
        // The first filter chip cuts the list from 4 rows to 2. Row 1 is the purchase with its
        // invoice number.
        chip(lr, R.id.layPlFilters, 1);
        assertEquals(2, count(lr, R.id.lvPlEntries));
        assertEquals("Purchase \u00b7 Inv 12", text(item(lr, R.id.lvPlEntries, 1), R.id.txtPlType));
        click(lr, R.id.btnLgExport);
        assertTrue(export(0, "ladgercsv.csv").contains("Apple"));
    }


    /**
     * Two bills from two vendors. The Hill Traders bill is dated 40 days back, so the default
     * period shows one purchase and chip index 3 shows both. The vendor filter, the search, the
     * bill detail, sharing and the export are then checked against the bill numbered 12.
     */
    @Test
    public void purchaseReportFiltersShowsTheBillSharesAndExports() throws Exception {
        product("Apple", fruit(), "Kg");
        product("Salt", null, "Qty");
        vendor("Green Farm", "9876543210");
        vendor("Hill Traders", "9123456780");
        buy("Green Farm", "12", "Apple", "2.5", "40", "Salt", "2", "15");
        buy("Hill Traders", "7", "Salt", "1", "20");
        // Index 1 is the Hill Traders bill, because all() returns rows in the order they were
        // stored.
        Purchase old = all(Purchase.class).get(1);
        // 40 × 86,400,000 ms is 40 days. The L suffix keeps it in long arithmetic, since the
        // result, 3,456,000,000, exceeds the int range.
        old.setPaymentDatep(new Date(System.currentTimeMillis() - 40 * 86400000L));
        db().executeService("Purchase", "update", old, null);

        PurchaseReport pr = open(PurchaseReport.class);
        assertEquals("1", text(pr, R.id.txtPrCount));
        chip(pr, R.id.layPrPeriods, 3);
        assertEquals("2", text(pr, R.id.txtPrCount));
        Spinner vendors = pr.findViewById(R.id.spinPrVendor);
        // Spinner index 2 narrows the list to one purchase. Index 0 then removes the vendor filter
        // before the search.
        vendors.setSelection(2);
        idle();
        assertEquals("1", text(pr, R.id.txtPrCount));
        vendors.setSelection(0);
        idle();
        type(pr, R.id.edtPrSearch, "12");
        settle();
        assertEquals("1", text(pr, R.id.txtPrCount));
        // The total of bill 12 is 2.5 × 40 + 2 × 15 = 130.00.
        assertTrue(text(pr, R.id.txtPrTotal).endsWith("130.00"));

        item(pr, R.id.lvPrPurchases, 1).performClick();
        Dialog d = latestDialog();
        // The detail dialog counts two items and 2.5 + 2 = 4.50 units.
        assertEquals("2 items \u00b7 4.50 qty", text(d, R.id.txtPdSummary));
        assertEquals("Fruit \u00b7 2.50 Kg @ 40.00", text(item(d, R.id.lvPdItems, 0), R.id.txtPdLine));
        click(d, R.id.btnPdShare);
        // Sharing starts a chooser intent. The text to send is in the wrapped intent under
        // EXTRA_INTENT.
        Intent share = shadowOf(pr).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Apple  2.50 Kg @ 40.00 = 100.00"));

        click(pr, R.id.btnLgExport);
        assertTrue(export(0, "purchasereport.csv").endsWith(",12,130.00,Green Farm\n"));
    }


    /**
     * Adds two vendors through the dialog and refuses a name that differs only in case. It then
     * edits an address, starts a dial intent, opens the vendor's purchases from its stats, and
     * exports after a search.
     */
    @Test
    public void vendorsAddEditCallOpenTheirPurchasesAndExport() throws Exception {
        product("Apple", fruit(), "Kg");
        VendorReport vr = open(VendorReport.class);
        click(vr, R.id.btnVdAdd);
        Dialog d = latestDialog();
        type(d, R.id.edtVdName, "Green Farm");
        type(d, R.id.edtVdMobile, "9876543210");
        click(d, R.id.btnOsDialogSave);
        click(vr, R.id.btnVdAdd);
        d = latestDialog();
        type(d, R.id.edtVdName, "green farm");
        type(d, R.id.edtVdMobile, "9123456780");
        click(d, R.id.btnOsDialogSave);
        assertEquals("A vendor named green farm already exists. Use a different name.", toast());
        type(d, R.id.edtVdName, "Hill Traders");
        click(d, R.id.btnOsDialogSave);
        assertEquals("2", text(vr, R.id.txtVdCount));

        click(item(vr, R.id.lvVendors, 0), R.id.btnVdEdit);
        d = latestDialog();
        // The address field starts empty because vendors added here have no address.
        assertEquals("", text(d, R.id.edtVdAddress));
        type(d, R.id.edtVdAddress, "Market yard");
        click(d, R.id.btnOsDialogSave);
        assertEquals("Market yard", all(Vendor.class).get(0).getVendaddressnew());
        click(item(vr, R.id.lvVendors, 0), R.id.btnVdCall);
        Intent dial = shadowOf(vr).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:9876543210", dial.getAction() + " " + dial.getDataString());

        buy("Green Farm", "12", "Apple", "2.5", "40");
        vr = open(VendorReport.class);
        View row = item(vr, R.id.lvVendors, 0);
        // After a purchase the screen is reopened so the row's stats include it. Clicking the
        // stats opens the purchase report with that vendor already selected.
        assertTrue(text(row, R.id.txtVdStats).startsWith("1 purchase \u00b7 "));
        click(row, R.id.layVdStats);
        PurchaseReport pr = follow(PurchaseReport.class);
        assertEquals("Green Farm", ((Spinner) pr.findViewById(R.id.spinPrVendor)).getSelectedItem());
        assertEquals("1", text(pr, R.id.txtPrCount));

        type(vr, R.id.edtVdSearch, "hill");
        settle();
        assertEquals(1, count(vr, R.id.lvVendors));
        click(vr, R.id.btnLgExport);
        // Only the filtered vendor is exported. The address NA appears where no address was
        // entered.
        assertEquals("Vendor ID,Vendor Name,Vendor Mobile No,Vendor Address\n2,Hill Traders,9123456780,NA\n",
                export(0, "vendors.csv"));
    }

    // helpers

    static DaoService db() {
        // All helpers reach the database through this single access point for the test
        // application.
        return DaoService.getInstance(RuntimeEnvironment.getApplication());
    }

    @SuppressWarnings("unchecked")
    static <T extends BaseEntity> List<T> all(Class<T> cls) throws Exception {
        // Rows of an entity type are found by passing its simple class name as the service name
        // together with a blank instance. The query is capped at 1000 records, and cls.newInstance
        // needs a public no-argument constructor.
        ExtraParams ep = new ExtraParams();
        ep.setMaxrecord(1000);
        return (List<T>) db().executeService(cls.getSimpleName(), "find", cls.newInstance(), ep);
    }

    /**
     * Inserts the category at most once per test instance and reuses it after that.
     */
    private Category fruit() {
        if (fruit == null) {
            fruit = new Category();
            fruit.setCategoryName("Fruit");
            db().executeService("Category", "insert", fruit, null);
        }
        return fruit;
    }

    static Product product(String name, Category category, String unit) throws Exception {
        Product p = new Product();
        p.setPrdShortName(name);
        // Sets the product's unit to the base unit whose name matches. If several match, the last
        // one wins, and if none match the unit is left unset.
        for (BaseUnit u : all(BaseUnit.class)) if (unit.equals(u.getBaseUnitName())) p.setBaseUnitType(u);
        p.setCategoryType(category);
        db().executeService("Product", "insert", p, null);
        return p;
    }

    /**
     * Inserts the vendor directly, so the dialog's 10-digit and duplicate-name checks do not
     * apply.
     */
    static void vendor(String name, String mobile) {
        Vendor v = new Vendor();
        v.setVendNamenew(name);
        v.setVendMobilenew(mobile);
        db().executeService("Vendor", "insert", v, null);
    }

    /**
     * Goes through the opening-stock add dialog so that the matching ledger row is written. The
     * activity is finished afterwards.
     */
    static void openingStock(String name, String qty) {
        OpeningStockActivity os = open(OpeningStockActivity.class);
        click(os, R.id.btnRpSecondary);
        Dialog d = latestDialog();
        type(d, R.id.edtOsProduct, name);
        type(d, R.id.edtOsQuantity, qty);
        click(d, R.id.btnOsDialogSave);
        os.finish();
    }

    /** A purchase made on the purchase screen: vendor, bill number, then name, qty, rate per line. */
    static void buy(String vendor, String bill, String... lines) {
        // Selects the vendor whose spinner item equals the given name. If none matches, the
        // spinner keeps its default.
        PurchaseActivity pa = open(PurchaseActivity.class);
        Spinner vendors = pa.findViewById(R.id.spinvendor);
        for (int i = 0; i < vendors.getCount(); i++) {
            if (vendor.equals(vendors.getItemAtPosition(i))) vendors.setSelection(i);
        }
        // Reads lines as groups of three: name, quantity, rate. A length that is not a multiple of
        // three throws ArrayIndexOutOfBoundsException. The rate is typed before the quantity, as
        // in the first test.
        for (int i = 0; i < lines.length; i += 3) {
            type(pa, R.id.searchproduct, lines[i]);
            settle();
            Dialog d = tap(pa, lines[i]);
            type(d, R.id.txtproductperprice, lines[i + 2]);
            type(d, R.id.txtproductttlqty, lines[i + 1]);
            click(d, R.id.btnpurchaseok);
        }
        type(pa, R.id.edtpurbillno, bill);
        click(pa, R.id.btnsellpay);
        pa.finish();
        // Runs the work posted by saving and finishing before the caller reads the database.
        idle();
    }

    /**
     * Builds each quick-key cell from the grid's adapter and clicks the first one whose title
     * matches exactly. It returns the dialog that opens, or fails the test if no key has that
     * name.
     */
    static Dialog tap(Activity pa, String name) {
        GridView g = pa.findViewById(R.id.gridViewQuickKeys);
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            View cell = g.getAdapter().getView(i, null, g);
            if (name.contentEquals(((TextView) cell.findViewById(R.id.txtTitle)).getText())) {
                click(cell, R.id.linlaymainqk);
                return latestDialog();
            }
        }
        throw new AssertionError("no key " + name);
    }

    static View row(Activity os, int i) {
        return item(os, R.id.lvRpRows, i);
    }

    /**
     * Builds row i from the adapter with no view to reuse, so the row carries the listeners set in
     * getView even though it is not attached to the list.
     */
    static View item(Object owner, int list, int i) {
        ListView lv = view(owner, list);
        return lv.getAdapter().getView(i, null, lv);
    }

    static int count(Object owner, int list) {
        return ((ListView) view(owner, list)).getAdapter().getCount();
    }

    static List<String> names(Activity os) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count(os, R.id.lvRpRows); i++) out.add(text(row(os, i), R.id.txtOsName));
        return out;
    }

    /**
     * Clicks the i-th child of a chip row, counting from 0.
     */
    static void chip(Object owner, int group, int i) {
        ((ViewGroup) view(owner, group)).getChildAt(i).performClick();
    }

    /** Picks a format in the export chooser; returns the written file's text. */
    static String export(int format, String file) throws Exception {
        // Index format is the position in the chooser dialog's list. The file is read once idle()
        // has let the export finish.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(format);
        idle();
        // Reports are expected under FruitVegPOS/ReportFolder in external storage.
        File f = new File(Environment.getExternalStorageDirectory(), "FruitVegPOS/ReportFolder/" + file);
        return new String(Files.readAllBytes(f.toPath()));
    }

    static List<String> lines() throws Exception {
        return each(PurchaseProduct.class, l -> l.getPitemName() + " " + l.getPitemQty() + " @ " + l.getPitemPrice() + " = "
                + l.getPitemTtlPrice() + " " + (l.getPcatForeign() == null ? null : l.getPcatForeign().getCategoryName()));
    }

    static List<String> ledgers() throws Exception {
        // A positive qtyplus is shown with "+". Anything else shows qtyminus with "-", so a zero
        // entry prints as "-0.0".
        return each(Ladger.class, l -> l.getLadgertype() + " " + l.getLadgerprname() + " "
                + (l.getQtyplus() > 0 ? "+" + l.getQtyplus() : "-" + l.getQtyminus())
                + " " + l.getLdopenbal() + "->" + l.getLdclosebal() + " bill " + l.getDocno());
    }

    static <T extends BaseEntity> List<String> each(Class<T> cls, Function<T, String> f) throws Exception {
        List<String> out = new ArrayList<>();
        for (T t : all(cls)) out.add(f.apply(t));
        return out;
    }

    static List<String> texts(View group) {
        List<String> out = new ArrayList<>();
        // Every child must be a TextView, or the cast throws.
        for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
            out.add(((TextView) ((ViewGroup) group).getChildAt(i)).getText().toString());
        }
        return out;
    }

    /**
     * Finds a view by id in a Dialog, an Activity or a View. Any other owner type fails the final
     * cast.
     */
    static <V extends View> V view(Object owner, int id) {
        if (owner instanceof Dialog) return ((Dialog) owner).findViewById(id);
        if (owner instanceof Activity) return ((Activity) owner).findViewById(id);
        return ((View) owner).findViewById(id);
    }

    static String text(Object owner, int id) {
        return ((TextView) view(owner, id)).getText().toString();
    }

    static void type(Object owner, int id, String s) {
        ((TextView) view(owner, id)).setText(s);
    }

    static void settle() {
        // Runs tasks the main looper has scheduled within the next 300 ms. The search fields need
        // this before their results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Runs the main looper after the click so that dialogs, toasts and refreshes it causes are
     * visible to the next check.
     */
    static void click(Object owner, int id) {
        view(owner, id).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static <T extends Activity> T open(Class<T> cls) {
        // setup() takes the activity through create, start and resume, and makes it visible,
        // before it is returned.
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** A USB serial port whose scale streams the same reading. */
    static class ScalePort implements UsbSerialPort {
        /**
         * Ten bytes, one full reading ending in CR LF. It is sent again on every read.
         */
        final byte[] reading = "2.750 kg\r\n".getBytes();

        /**
         * Sleeps 50 ms to pace the readings. If interrupted, it returns 0 bytes. dest must hold at
         * least 10 bytes, or arraycopy throws.
         */
        @Override public int read(byte[] dest, int timeout) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return 0;
            }
            System.arraycopy(reading, 0, dest, 0, reading.length);
            return reading.length;
        }

        /**
         * The remaining members are no-ops or return null or 0, because only read() is needed to
         * feed the socket.
         */
        @Override public UsbSerialDriver getDriver() { return null; }
        @Override public int getPortNumber() { return 0; }
        @Override public void open(UsbDeviceConnection connection) { }
        @Override public void close() { }
        @Override public void setParameters(int baudRate, int dataBits, int stopBits, int parity) { }
        @Override public void setDTR(boolean value) { }
        @Override public void setRTS(boolean value) { }
        @Override public EnumSet<ControlLine> getControlLines() { return null; }
        @Override public EnumSet<ControlLine> getSupportedControlLines() { return null; }
    }
}
