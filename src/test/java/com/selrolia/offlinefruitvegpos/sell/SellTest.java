/*
 * Drives the sell screen under Robolectric: items added by tile, search, product id and scale
 * reading; cart line edits; bill, line and customer discounts; and the cash, UPI and credit
 * payment paths. It also covers receipts that print, cancel or share as PDF, and the rows each
 * sale stores. Each test first writes categories and products through DaoService, the way the
 * product screens store them. The first test goes through startDemo and the first-run restore; the
 * others use open(). The private click, type, text and answer helpers then drive views by id. The
 * cart and bill totals are statics of SellActivity, so freshSellState resets them before every
 * test.
 */
package com.selrolia.offlinefruitvegpos.sell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.selrolia.offlinefruitvegpos.AppTest;
import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.ShadowPdfDocument;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.DatabaseHelper;
import com.selrolia.offlinefruitvegpos.data.model.*;
import com.selrolia.offlinefruitvegpos.data.prefs.PrefManager;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SellTest extends AppTest {
    /**
     * The application context used for preferences, DaoService and DatabaseHelper.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The public Downloads folder, resolved again for every test after the storage redirect.
     */
    private File downloads;

    @Before
    public void freshSellState() throws Exception {
        // The cart and the bill discount are statics of the sell screen: a new process starts without them.
        SellActivity.sbsidlist.clear();
        // Reset to 0 together with the cart, so one test's count does not carry into the next.
        SellActivity.counter = 0;
        // The totals object is rebuilt from the declared type of the sbtot field through its
        // no-argument constructor. setAccessible allows that constructor even when it is not
        // public.
        Constructor<?> total = SellActivity.class.getField("sbtot").getType().getDeclaredConstructor();
        total.setAccessible(true);
        // A fresh instance holds no bill discount or totals left over from an earlier test.
        setStatic(SellActivity.class, "sbtot", total.newInstance());
        // As on a device, Downloads lies under the external storage root that the FileProvider shares.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Read after the redirect so print, PDF and backup paths fall under the shared root.
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Test
    public void firstStartThenTwoItemsOneByWeightADiscountAndCash() throws Exception {
        // Only this test takes the full first start. It marks databsefresh and restores the backup
        // database and the placeholder image into Downloads.
        SellActivity start = startDemo();
        assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(app).getString("databsefresh", "no"));
        assertTrue(new File(downloads, "FruitVegPOS/RestoreFolder/databasebackup.db").isFile());
        assertTrue(new File(downloads, "FruitVegPOS/Images/noimage.png").isFile());
        Category fruit = category("Fruit");
        // weightAuto "0" adds one Qty per tap; each product starts with 10 in opening stock.
        product("Apple", "Apple", 50, 0, "0", "Qty", fruit, 10);
        // weightAuto "2" makes the tile ask for a quantity, answered below with 1.5 kg.
        product("Grapes", "Grapes", 100, 0, "2", "Kg", fruit, 10);
        // Reopened from the menu so the tiles include the two new products.
        menu(start, R.id.tabSell, "Current sell");
        SellActivity s = follow(SellActivity.class);

        tap(s, "Apple");
        tap(s, "Apple");
        tap(s, "Grapes");
        answer("1.5");
        // 2 × 50 + 1.5 × 100 = 250.
        assertEquals("250.00", text(s, R.id.txttotal));
        click(s, R.id.btnselldiscount);
        type(latestDialog(), R.id.editTextdisc, "10");
        click(latestDialog(), R.id.btnok);
        // The discount dialog takes a percentage by default: 10% of 250 = 25, leaving 225.
        assertEquals("25.00 225.00", text(s, R.id.txtDis) + " " + text(s, R.id.txttotal));

        click(s, R.id.btnsellpay);
        // "2 items" counts cart lines (Apple ×2 and Grapes), not units.
        assertEquals("Rs. 225.00 2 items \u00b7 Walk-in customer", text(latestDialog(), R.id.txtPayAmount) + " " + text(latestDialog(), R.id.txtPayMeta));
        Dialog receipt = choose(R.id.btnPayCash);
        Sale sale = (Sale) all(Sale.class).get(0);
        // The stored sale keeps the subtotal before the discount, the discount and the grand
        // total.
        assertEquals("1 cash 250.0 25.0 225.0", sale.getBillid() + " " + sale.getPaymentMethod() + " " + sale.getSubTotal()
                + " " + sale.getDiscountTotal() + " " + sale.getGrandTotal());
        StringBuilder lines = new StringBuilder();
        for (Object o : all(SaleProduct.class)) lines.append(((SaleProduct) o).getItemName()).append(' ').append(((SaleProduct) o).getItemQty()).append(' ').append(((SaleProduct) o).getItemTtlPrice()).append(';');
        // One SaleProduct per cart line, with its quantity and line total.
        assertEquals("Apple 2.0 100.0;Grapes 1.5 150.0;", lines.toString());
        // Opening stock goes down by the quantity sold: 10 − 2 = 8 apples and 10 − 1.5 = 8.5 kg of
        // grapes.
        assertEquals(8, ((OpenStock) all(OpenStock.class).get(0)).getOsclosebal(), 0.001);
        assertEquals(8.5, ((OpenStock) all(OpenStock.class).get(1)).getOsclosebal(), 0.001);
        Ladger row = (Ladger) all(Ladger.class).get(1);
        // The second ledger row records the grapes sale. Its docautono points back to the stored
        // sale's id.
        assertEquals("Sale Grapes 1.5 " + sale.getId(), row.getLadgertype() + " " + row.getLadgerprname() + " " + row.getQtyminus() + " " + row.getDocautono());
        assertTrue(receipt.isShowing());
        assertEquals("Token No #: " + sale.getInvoiceId() + " 225.00 Payment: Cash", text(receipt, R.id.billnumber) + " "
                + text(receipt, R.id.billtotal) + " " + text(receipt, R.id.billpayment));
        assertEquals(2, ((ViewGroup) receipt.findViewById(R.id.billitemscontainer)).getChildCount());
        // The cart is already emptied while the receipt is still showing.
        assertTrue(SellActivity.sbsidlist.isEmpty());
        assertEquals("0.00", text(s, R.id.txttotal));
    }

    @Test
    public void itemsByTileCategoryPageNameAndIdWithQuantityByWeightType() throws Exception {
        // Application settings: item names in "Both" languages, weight bar on; the scale picker chose Bluetooth.
        app.getSharedPreferences("BONRIX", 0).edit().putString(SharedPrefrenceManager.ITEM_LANGUAGE_MODE,
                SharedPrefrenceManager.ITEM_LANGUAGE_BOTH).putBoolean(SharedPrefrenceManager.IS_WEIGHT_SCALE_LAYOUT, true).commit();
        // Connection type "B" marks the scale as Bluetooth, so the readings passed to scale()
        // below are parsed.
        PrefManager.savePref(app, PrefManager.PREF_CONNECTION_TYPE, "B");
        // A stock of −1 makes product() skip the opening stock row.
        product("Apple", "Seb", 50, 0, "0", "Qty", category("Fruit"), -1);
        Category veg = category("Veg");
        product("Onion", "Pyaz", 40, 0, "2", "Kg", veg, -1);
        product("Tomato", "Tamatar", 30, 0, "1", "Kg", veg, -1);
        SellActivity s = open();

        // In "Both" mode a tile shows the short name, then the long name on a second line.
        assertEquals("Apple\nSeb", title(s, 0));
        tap(s, "Apple");
        tap(s, "Apple"); // one base unit a tap, on the same line although the tile shows both names
        assertEquals(1, SellActivity.sbsidlist.size());
        assertEquals("100.00", text(s, R.id.txttotal));

        // Next page moves to Veg, the last of the two categories, so the button hides.
        click(s, R.id.btnnextpage);
        assertEquals("Veg", ((Spinner) s.findViewById(R.id.spinsellcategory)).getSelectedItem());
        assertEquals(View.INVISIBLE, s.findViewById(R.id.btnnextpage).getVisibility());
        assertEquals("Onion\nPyaz", title(s, 0));
        // The lower-case query still finds Onion, and weightAuto "2" asks for its quantity.
        type(s, R.id.searchproduct, "onion");
        click(s, R.id.btnsearching);
        answer("2");
        // 100 + 2 × 40 = 180.
        assertEquals("180.00", text(s, R.id.txttotal));
        type(s, R.id.edtsaleproductid, "2 - Onion"); // as its suggestion reads
        click(s, R.id.btnprdidenter);
        // The id lands on the existing Onion line, and its prompt's 3 becomes that line's
        // quantity: 100 + 3 × 40 = 220.
        answer("3");
        assertEquals(2, SellActivity.sbsidlist.size());
        assertEquals("220.00", text(s, R.id.txttotal));

        // Tomato has weightAuto "1", so its tap takes the current scale weight of 1.500 kg.
        scale(s, "ST,GS,  1.500kg\r\n");
        assertEquals("1.500", text(s, R.id.WtDisplay));
        tap(s, "Tomato");
        assertEquals(1.5, SellActivity.sbsidlist.get(2).getSbItemQty(), 0.001);
        // 1.5 × 30 = 45, and 220 + 45 = 265.
        assertEquals("265.00", text(s, R.id.txttotal));
    }

    @Test
    public void cartLinesEditStepDeleteAndDiscount() throws Exception {
        Category fruit = category("Fruit");
        product("Apple", "Apple", 50, 0, "0", "Qty", fruit, -1);
        product("Grapes", "Grapes", 80, 0, "2", "Kg", fruit, -1);
        SellActivity s = open();
        tap(s, "Apple");
        tap(s, "Grapes");
        answer("2");
        while (!s.findViewById(R.id.lvprdcurrentsell).isShown()) click(s, R.id.viewchange);
        // 50 + 2 × 80 = 210.
        assertEquals("210.00", text(s, R.id.txttotal));

        // Plus adds one unit to Apple (260) and minus takes it back (210).
        click(row(s, 0), R.id.btnQtyPlus);
        assertEquals("260.00", text(s, R.id.txttotal));
        click(row(s, 0), R.id.btnQtyMinus);
        assertEquals("210.00", text(s, R.id.txttotal));
        assertEquals(View.GONE, row(s, 1).findViewById(R.id.btnQtyPlus).getVisibility()); // sold by weight
        // Tapping the quantity area opens the prompt; 2.5 kg gives 50 + 2.5 × 80 = 250.
        click(row(s, 1), R.id.linlayeditqty);
        answer("2.5");
        assertEquals("250.00", text(s, R.id.txttotal));

        lineDiscount(s, 0, R.id.radiodiscpercent, "150"); // refused: over 100 %
        lineDiscount(s, 0, R.id.radiodiscpercent, "."); // refused: not a number
        lineDiscount(s, 1, R.id.radiodiscamount, "300"); // refused: over the line's 200.00
        assertEquals("250.00", text(s, R.id.txttotal));
        lineDiscount(s, 0, R.id.radiodiscpercent, "10");
        // 10% off Apple's 50 leaves 45, and the chip shows the percentage.
        assertEquals("45.00 \u221210%", text(row(s, 0), R.id.textslstotalprice) + " " + text(row(s, 0), R.id.txtLineDiscChip));
        lineDiscount(s, 1, R.id.radiodiscamount, "20");
        // Rs. 20 off Grapes' 200 leaves 180, so 45 + 180 = 225.
        assertEquals("225.00", text(s, R.id.txttotal));
        lineDiscount(s, 1, R.id.radiodiscprice, "70");
        // Setting the price to 70 gives 2.5 × 70 = 175 in place of the earlier amount discount, so
        // 45 + 175 = 220.
        assertEquals("220.00", text(s, R.id.txttotal));

        click(row(s, 0), R.id.buttonslsdelete);
        assertEquals(1, SellActivity.sbsidlist.size());
        // Deleting Apple leaves Grapes at its discounted 175.
        assertEquals("Grapes 175.00", text(row(s, 0), R.id.textslsitemname) + " " + text(s, R.id.txttotal));
    }

    @Test
    public void anItemAddedAgainByNameOrIdAddsToItsLine() throws Exception {
        product("Banana", "Banana", 40, 0, "0", "Qty", category("Fruit"), -1);
        SellActivity s = open();
        tap(s, "Banana");
        type(s, R.id.searchproduct, "Banana");
        click(s, R.id.btnsearching);
        type(s, R.id.edtsaleproductid, "1");
        click(s, R.id.btnprdidenter);
        // The tile, the name search and the id entry each add one unit to the same line: 3 × 40 =
        // 120.
        assertEquals(3, SellActivity.sbsidlist.get(0).getSbItemQty(), 0.001);
        assertEquals("120.00", text(s, R.id.txttotal));
    }

    @Test
    public void theDiscountButtonShowsOnlyWhatItHandles() throws Exception {
        product("Apple", "Apple", 100, 0, "0", "Qty", category("Fruit"), -1);
        SellActivity s = open();
        tap(s, "Apple");
        click(s, R.id.btnselldiscount);
        // The discount button opens a dialog without the subtotal option, preview or remove
        // button; those appear through btn_Discount in the next test.
        for (int id : new int[]{R.id.radiodiscsubtotal, R.id.layDiscPreview, R.id.btnDiscRemove})
            assertEquals(View.GONE, latestDialog().findViewById(id).getVisibility());
    }

    @Test
    public void billAndCustomerDiscountsKeepTotalsMatchingTheCart() throws Exception {
        product("Apple", "Apple", 100, 5, "0", "Qty", category("Fruit"), -1);
        SellActivity s = open();
        tap(s, "Apple");
        tap(s, "Apple");
        // 5% tax on the 200 subtotal is 10, giving 210.
        assertEquals("200.00 10.00 210.00", text(s, R.id.txtsubtotal) + " " + text(s, R.id.txttax) + " " + text(s, R.id.txttotal));

        click(s, R.id.btnselldiscount);
        Dialog d = latestDialog();
        type(d, R.id.editTextdisc, ".");
        click(d, R.id.btnok); // not a number: refused
        type(d, R.id.editTextdisc, "120");
        click(d, R.id.btnok);
        assertEquals("210.00", text(s, R.id.txttotal)); // over 100 % refused
        type(d, R.id.editTextdisc, "10");
        click(d, R.id.btnok);
        // The percentage is taken from the tax-inclusive 210: 21 off leaves 189.
        assertEquals("21.00 189.00", text(s, R.id.txtDis) + " " + text(s, R.id.txttotal));

        click(s, R.id.btn_Discount);
        d = latestDialog();
        click(d, R.id.radiodiscsubtotal);
        // Choosing the subtotal kind prefills the current subtotal, 200.00.
        assertEquals("200.00", text(d, R.id.editTextdisc));
        type(d, R.id.editTextdisc, "250");
        click(d, R.id.btnok);
        assertEquals("189.00", text(s, R.id.txttotal)); // above the subtotal refused
        type(d, R.id.editTextdisc, "150");
        // The typed value is a target subtotal, so the discount is 200 − 150 = 50 and the preview
        // shows 210 − 50 = 160.
        assertEquals("160.00", text(d, R.id.txtDiscPreviewTo));
        click(d, R.id.btnok);
        assertEquals("50.00 160.00", text(s, R.id.txtDis) + " " + text(s, R.id.txttotal));
        click(s, R.id.btn_Discount);
        click(latestDialog(), R.id.btnDiscRemove);
        // Remove drops the bill discount and restores 210.
        assertEquals("210.00", text(s, R.id.txttotal));

        type(s, R.id.edtsalecustomerdiscount, "10");
        // A 10% customer discount in the cart field works out the same as the 10% bill discount:
        // 21 off 210.
        assertEquals("21.00 189.00", text(s, R.id.txtDis) + " " + text(s, R.id.txttotal));
        click(s, R.id.btnsellpay);
        choose(R.id.btnPayUpi);
        Sale sale = (Sale) all(Sale.class).get(0);
        // The UPI sale stores the customer discount as its discount total.
        assertEquals("upi 200.0 10.0 21.0 189.0", sale.getPaymentMethod() + " " + sale.getSubTotal() + " "
                + sale.getTaxTotal() + " " + sale.getDiscountTotal() + " " + sale.getGrandTotal());
    }

    @Test
    public void customerStripDialogAreaPincodeAndAutocomplete() throws Exception {
        // Turns on the customer strip layout in the BONRIX preferences.
        app.getSharedPreferences("BONRIX", 0).edit().putBoolean(SharedPrefrenceManager.IS_USER_PROFILE_LAYOUT, true).commit();
        product("Apple", "Apple", 100, 0, "0", "Qty", category("Fruit"), -1);
        SellActivity s = open();
        assertTrue(s.findViewById(R.id.linearLayoutUserProfile).isShown());
        assertEquals("Walk-in customer", text(s, R.id.txtCustStripName));
        tap(s, "Apple");

        click(s, R.id.linearLayoutUserProfile);
        Dialog d = latestDialog();
        click(d, R.id.btnaddsellarea);
        answer("Market Road");
        click(d, R.id.btnaddsellpincode);
        answer("560001");
        // Each new area and pincode from its prompt becomes the selected spinner item.
        assertEquals("Market Road 560001", ((Spinner) d.findViewById(R.id.spinsellarea)).getSelectedItem() + " "
                + ((Spinner) d.findViewById(R.id.spinsellpincode)).getSelectedItem());
        type(d, R.id.edtsalecustname, "Asha Rao");
        type(d, R.id.edtsalecustmobile, "9123456789");
        type(d, R.id.edtsalecustomerdiscount, "5");
        click(d, R.id.btnCustDialogDone);
        assertFalse(d.isShowing());
        assertEquals("Asha Rao \u00b7 9123456789 Cust disc 5% 95.00", text(s, R.id.txtCustStripName) + " "
                + text(s, R.id.txtCustStripSub) + " " + text(s, R.id.txtCustStripDisc) + " " + text(s, R.id.txttotal));
        click(s, R.id.btnsellpay);
        // Cancelling the receipt still keeps the saved sale and customer.
        click(choose(R.id.btnPayCash), R.id.billbtncancel);
        Customer c = (Customer) all(Customer.class).get(0);
        assertEquals("Asha Rao 9123456789 5 Market Road 560001", c.getCustNamenew() + " " + c.getCustMobilenew()
                + " " + c.getCUSTOMERDiscountnew() + " " + c.getAreaNew() + " " + c.getPincodeNew());
        // The generated customer ID starts with the BNRX00 prefix.
        assertTrue(c.getCUSTOMERIdnew(), c.getCUSTOMERIdnew().startsWith("BNRX00"));
        // After the sale the strip returns to the walk-in customer.
        assertEquals("Walk-in customer", text(s, R.id.txtCustStripName));

        // The next sale finds her by part of her mobile number.
        tap(s, "Apple");
        click(s, R.id.linearLayoutUserProfile);
        AutoCompleteTextView mobile = latestDialog().findViewById(R.id.edtsalecustmobile);
        mobile.requestFocus();
        mobile.setText("9123");
        // The suggestion list fills after a delay, so this waits up to 40 × 25 ms for it.
        for (int i = 0; i < 40 && mobile.getAdapter().getCount() == 0; i++) { Thread.sleep(25); idle(); }
        mobile.showDropDown(); // shows by itself on a device; a Robolectric dialog never has window focus
        idle();
        mobile.setListSelection(0);
        mobile.performCompletion();
        click(latestDialog(), R.id.btnCustDialogDone);
        // Picking the suggestion fills her name and customer ID and restores her 5% discount:
        // 95.00.
        assertEquals("Asha Rao " + c.getCUSTOMERIdnew() + " 95.00", text(s, R.id.edtsalecustname) + " "
                + text(s, R.id.edtsalecustomerdId) + " " + text(s, R.id.txttotal));
    }

    @Test
    public void creditSaleRegistersThenFindsTheCustomerAndDebitsTheBill() throws Exception {
        product("Apple", "Apple", 60, 0, "0", "Qty", category("Fruit"), -1);
        product("Banana", "Banana", 40, 0, "0", "Qty", null, 5); // no category: must sell too
        SellActivity s = open();
        // The Apple tile (60) plus Banana by id 2 (40) make the Rs. 100 bill.
        Dialog credit = creditSale(s);
        assertEquals("Rs. 100.00", text(credit, R.id.txtCsAmount));
        type(credit, R.id.edtCsMobile, "98765");
        click(credit, R.id.btnCsFind);
        // A five-digit number is refused with an error on the field.
        assertEquals("Enter a 10-digit mobile number", ((EditText) credit.findViewById(R.id.edtCsMobile)).getError().toString());
        type(credit, R.id.edtCsMobile, "9876543210");
        click(credit, R.id.btnCsFind);
        // An unknown number switches the primary button to registering the customer.
        assertEquals("Register & continue", text(credit, R.id.btnCsPrimary));
        type(credit, R.id.edtCsName, "Ravi Kumar");
        click(credit, R.id.btnCsPrimary);
        // After registering, the dialog shows the balance before (nothing owed) and after this
        // bill (100 DR).
        assertEquals("Rs. 0.00 \u00b7 no dues > Rs. 100.00 DR", text(credit, R.id.txtCsBalNow) + " > " + text(credit, R.id.txtCsBalAfter));
        // The second press confirms the credit sale and brings up the receipt.
        click(credit, R.id.btnCsPrimary);
        Dialog receipt = latestDialog();
        assertEquals("Payment: Credit Rs.100.00 DR", text(receipt, R.id.billpayment) + " " + text(receipt, R.id.txtBillCreditCurrentBal));
        click(receipt, R.id.billbtncancel);

        credit = creditSale(s);
        // The second credit sale picks Ravi from the chip of recent customers, which shows his 100
        // DR.
        findText(credit.findViewById(R.id.layCsRecent), "Ravi Kumar").performClick(); // recent customer chip
        assertEquals("Rs. 100.00 DR", text(credit, R.id.txtCsBalNow));
        click(credit, R.id.btnCsPrimary);
        receipt = latestDialog();
        // The receipt shows the previous balance of 100 and the new one of 200.
        assertEquals("Rs.100.00 DR Rs.200.00 DR", text(receipt, R.id.txtBillCreditPrevBal) + " " + text(receipt, R.id.txtBillCreditCurrentBal));

        StoreCustomer ravi = (StoreCustomer) all(StoreCustomer.class).get(0);
        assertEquals(200, ravi.getBalance(), 0.001);
        int debits = 0;
        for (Object o : all(CustomerLedger.class)) if ("DEBIT".equals(((CustomerLedger) o).getEntryType()) && ((CustomerLedger) o).getAmount() == 100) debits++;
        // Each credit bill writes one DEBIT ledger entry of 100.
        assertEquals(2, debits);
        Sale sale = (Sale) all(Sale.class).get(1);
        // The second sale is stored as credit and linked to Ravi's store customer id.
        assertEquals("credit " + ravi.getId(), sale.getPaymentMethod() + " " + sale.getStoreCustomerId());
        // Index 3 is the Banana line of the second sale, after Apple and Banana of the first and
        // Apple of the second.
        SaleProduct banana = (SaleProduct) all(SaleProduct.class).get(3);
        assertEquals("Banana", banana.getItemName());
        assertNull(banana.getCatForeign()); // not the category of the line before it
        // Only Banana has opening stock, so its row is first: 5 − 2 = 3.
        assertEquals(3, ((OpenStock) all(OpenStock.class).get(0)).getOsclosebal(), 0.001);
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void receiptPrintsCancelsSharesAsPdfAndWorksOutChange() throws Exception {
        // Turns on cash calculation, so the receipt of a cash sale offers the change calculator.
        app.getSharedPreferences("BONRIX", 0).edit().putBoolean(SharedPrefrenceManager.IS_CASH_CALCULATION_ENABLED, true).commit();
        // Loads the printer settings row with id 1 through the service's "get" action.
        PrintSettings printer = (PrintSettings) DaoService.getInstance(app).executeService("PrintSettings", "get", new BaseEntity(1L), null);
        printer.setPrinterIpAdress("127.0.0.1"); // as Printer setup saves it
        DaoService.getInstance(app).executeService("PrintSettings", "update", printer, null);
        product("Apple", "Apple", 100, 0, "0", "Qty", category("Fruit"), -1);
        SellActivity s = open();

        tap(s, "Apple");
        click(s, R.id.btnsellpay);
        Dialog receipt = choose(R.id.btnPayCash);
        click(receipt, R.id.billbtncashcalc);
        Dialog calc = latestDialog();
        // The calculator starts from the bill's 100.00.
        assertEquals("Rs. 100.00", text(calc, R.id.txtCashCalcOrderAmount));
        type(calc, R.id.edtCashCalcGivenAmount, "500");
        // 500 given − 100 due = 400 change.
        assertEquals("Rs. 400.00", text(calc, R.id.txtCashCalcReturnAmount));
        type(calc, R.id.edtCashCalcGivenAmount, "60");
        // 60 given falls 40 short, and the calculator shows the shortfall.
        assertEquals("Short by Rs. 40.00", text(calc, R.id.txtCashCalcReturnAmount));
        click(calc, R.id.btnCashCalcClose2);
        // Print closes the receipt and writes the file of sale 0 with item, amount and closing
        // line.
        click(receipt, R.id.billbtnprint);
        assertFalse(receipt.isShowing());
        String printed = new String(Files.readAllBytes(printFile(0).toPath()));
        assertTrue(printed, printed.contains("Apple") && printed.contains("100.00") && printed.contains("Thanks for shopping."));

        tap(s, "Apple");
        click(s, R.id.btnsellpay);
        receipt = choose(R.id.btnPayUpi);
        // A UPI receipt has no change calculator.
        assertEquals(View.GONE, receipt.findViewById(R.id.billbtncashcalc).getVisibility());
        click(receipt, R.id.billbtncancel);
        assertFalse(receipt.isShowing());
        assertTrue(printFile(1).isFile()); // kept, unprinted

        tap(s, "Apple");
        click(s, R.id.btnsellpay);
        // The WhatsApp button writes a PDF under Bill, with the PdfDocument shadow that Config
        // installs.
        click(choose(R.id.btnPayCash), R.id.billwhatsappbtnprint);
        File pdf = new File(downloads, "FruitVegPOS/Bill/Sample Store_1.pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
        Intent share;
        // Each call takes the next started activity, skipping any until the ACTION_SEND share.
        do share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); while (!Intent.ACTION_SEND.equals(share.getAction()));
        // The shared stream is a content URI of the app's FileProvider authority.
        assertEquals("com.selrolia.offlinefruitvegpos.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void clearingTheSaleEmptiesTheCartAndPayRefusesAnEmptyCart() throws Exception {
        product("Apple", "Apple", 100, 0, "0", "Qty", category("Fruit"), -1);
        SellActivity s = open();
        tap(s, "Apple");
        click(s, R.id.btnselldiscount);
        click(latestDialog(), R.id.radiodiscamount);
        type(latestDialog(), R.id.editTextdisc, "10");
        click(latestDialog(), R.id.btnok);
        // An amount discount of 10 off 100 leaves 90.
        assertEquals("90.00", text(s, R.id.txttotal));

        click(s, R.id.btnsellclear);
        assertTrue(SellActivity.sbsidlist.isEmpty());
        assertEquals("0.00", text(s, R.id.txttotal));
        // With the cart cleared, the first tile's clear button is hidden.
        assertEquals(View.GONE, tile(s, 0).findViewById(R.id.btnqkcleare).getVisibility());
        click(s, R.id.btnsellpay);
        // Pay on an empty cart shows an alert, and no Sale row is written.
        assertEquals("There is no any Item for Sell.", shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        assertTrue(all(Sale.class).isEmpty());
        tap(s, "Apple");
        assertEquals("100.00", text(s, R.id.txttotal)); // the old bill discount went with the sale
    }

    @Test
    public void usbPermissionAnswerReachesTheScaleConnection() throws Exception { // the receiver is registered
        SellActivity s = open();
        scale(s, "2.000\n");
        // A bare "2.000" line is shown with Kg as its unit.
        assertEquals("Kg", text(s, R.id.MuDisplay));
        // What UsbManager broadcasts after the permission prompt; the saved scale is not attached.
        app.sendBroadcast(new Intent("com.selrolia.offlinefruitvegpos.GRANT_USB").setPackage(app.getPackageName()).putExtra("permission", true));
        idle();
        // The granted permission makes the screen reconnect the saved scale, which is not
        // attached, so the unit shows Not Connected and the weight is cleared.
        assertEquals("Not Connected", text(s, R.id.MuDisplay));
        assertEquals("", text(s, R.id.WtDisplay));
    }

    // ---- data as the Products and Opening stock screens store it ----

    private Category category(String name) {
        Category c = new Category();
        c.setCategoryName(name);
        DaoService.getInstance(app).executeService("Category", "insert", c, null);
        // Returned so products can be put in this category.
        return c;
    }

    /**
     * local becomes the long name. weightAuto picks how a tile sets the quantity. A negative stock
     * means no opening stock row.
     */
    private void product(String name, String local, double price, double tax, String weightAuto, String unit, Category cat, double stock) {
        Product p = new Product();
        // Ids follow the product count, so a test's products get 1, 2, 3 in insertion order. These
        // are the ids typed into the product id field.
        int id = (int) ((Long) DaoService.getInstance(app).executeService("Product", "count", new Product(), null) + 1);
        p.setPrdseq(id);
        p.setIdprd(id);
        p.setPrdShortName(name);
        p.setPrdLongName(local);
        p.setPrdImage("");
        p.setPrdPriceEdit("no");
        p.setWeightAuto(weightAuto);
        p.setPrdRetailPrice(price);
        p.setPrdTaxRate(tax);
        p.setBase("1");
        // The unit is matched by name; an unknown name leaves the product without a base unit.
        for (Object u : all(BaseUnit.class)) if (unit.equals(((BaseUnit) u).getBaseUnitName())) p.setBaseUnitType((BaseUnit) u);
        p.setCategoryType(cat);
        DaoService.getInstance(app).executeService("Product", "insert", p, null);
        if (stock < 0) return;
        OpenStock os = new OpenStock();
        os.setOsprid((int) p.getId());
        os.setOsprname(name);
        os.setOsclosebal(stock);
        os.setOsproductForeign(p);
        DaoService.getInstance(app).executeService("OpenStock", "insert", os, null);
    }

    private List<? extends BaseEntity> all(Class<? extends BaseEntity> cls) {
        return DatabaseHelper.getHelper(app).getAll(cls);
    }

    private File printFile(int sale) {
        // The receipt file is named by the invoice name of the sale at that index among all Sale
        // rows.
        return new File(downloads, "FruitVegPOS/Print/" + ((Sale) all(Sale.class).get(sale)).getInvoiceName());
    }

    // ---- the user's side ----

    /** The sell screen past its first-run restore (the first test takes the whole way). */
    private SellActivity open() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("databsefresh", "yes").commit();
        // setup runs the activity through create, start and resume; idle then runs the work it
        // posted.
        SellActivity s = Robolectric.buildActivity(SellActivity.class).setup().get();
        idle();
        return s;
    }

    /** A reading as the Bluetooth scale service hands it to the screen. */
    private static void scale(SellActivity s, String line) {
        ArrayDeque<byte[]> data = new ArrayDeque<>();
        // The line's bytes go in as one chunk, the form onSerialRead takes from the scale service.
        data.add(line.getBytes());
        s.onSerialRead(data);
        idle();
    }

    private static View tile(SellActivity s, int i) {
        GridView g = s.findViewById(R.id.gridViewQuickKeys);
        // getView with no view to reuse binds a fresh tile through the adapter, so clicks reach
        // the adapter's listeners.
        return g.getAdapter().getView(i, null, g);
    }

    private static String title(SellActivity s, int i) {
        return text(tile(s, i), R.id.txtTitle);
    }

    private static void tap(SellActivity s, String name) {
        GridView g = s.findViewById(R.id.gridViewQuickKeys);
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            // Matched by prefix, so a two-line title such as "Apple\nSeb" is found by "Apple"; the
            // first match wins.
            if (title(s, i).startsWith(name)) {
                // The click goes to the tile's inner layout, which carries the listener, not to
                // the grid item.
                click(tile(s, i), R.id.linlaymainqk);
                return;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    private static View row(SellActivity s, int i) {
        ListView lv = s.findViewById(R.id.lvprdcurrentsell);
        // A fresh binding of cart line i, built the same way as tile().
        return lv.getAdapter().getView(i, null, lv);
    }

    /**
     * kind is the radio id of percent, amount or price for this line's discount dialog.
     */
    private static void lineDiscount(SellActivity s, int row, int kind, String value) {
        click(row(s, row), R.id.buttonslsdiscbtn);
        Dialog d = latestDialog();
        click(d, kind);
        type(d, R.id.editTextdisc, value);
        click(d, R.id.btnok);
    }

    /** Fills the one field of a quantity/price/name prompt and taps its positive button. */
    private static void answer(String value) {
        AlertDialog d = (AlertDialog) latestDialog();
        ((EditText) edit(d.getWindow().getDecorView())).setText(value);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View edit(View v) {
        // Depth first through the children, returning the first EditText found, or null if there
        // is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return v instanceof EditText ? v : null;
    }

    /**
     * Taps the payment button, then returns the dialog that follows: the receipt, or the credit
     * dialog for credit.
     */
    private static Dialog choose(int payButton) {
        click(latestDialog(), payButton);
        return latestDialog();
    }

    private static Dialog creditSale(SellActivity s) {
        // Apple by tile and product 2 by id, so with Apple 60 and Banana 40 the bill is 100.
        tap(s, "Apple");
        type(s, R.id.edtsaleproductid, "2");
        click(s, R.id.btnprdidenter);
        click(s, R.id.btnsellpay);
        return choose(R.id.btnPayCredit);
    }

    private static View find(Object root, int id) {
        // Looks the id up in an Activity, a Dialog or a View, whichever root was passed.
        return root instanceof Activity ? ((Activity) root).findViewById(id)
                : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
    }

    private static void click(Object root, int id) {
        find(root, id).performClick();
        // Idles after every click so posted work and new dialogs are in place before the next
        // step; type does not idle.
        idle();
    }

    private static void type(Object root, int id, String text) {
        ((TextView) find(root, id)).setText(text);
    }

    private static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }
}
