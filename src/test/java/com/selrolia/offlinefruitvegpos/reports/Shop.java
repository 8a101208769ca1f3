package com.selrolia.offlinefruitvegpos.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.AppTest;
import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.BaseUnit;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.OpenStock;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the stock and report tests: a stocked shop, bills rung up on the sell screen, exports. */
public abstract class Shop extends AppTest {

    /**
     * "Use Demo", then the products and opening stock a shop keeper enters: Apple Rs. 50 (20 on hand)
     * and Banana Rs. 10 (3 on hand) in Fruit, Carrot Rs. 30 (none) in Vegetable; product ids 1, 2, 3.
     */
    protected static SellActivity openShop() throws Exception {
        SellActivity sell = startDemo();
        DaoService ds = DaoService.getInstance(sell);
        BaseUnit qty = null;
        for (Object u : DaoService.dbHelper.getAll(BaseUnit.class)) if ("Qty".equals(((BaseUnit) u).getBaseUnitName())) qty = (BaseUnit) u;
        String[][] goods = {{"Apple", "50", "Fruit", "20"}, {"Banana", "10", "Fruit", "3"}, {"Carrot", "30", "Vegetable", "0"}};
        Category cat = null;
        for (int i = 0; i < goods.length; i++) {
            if (cat == null || !cat.getCategoryName().equals(goods[i][2])) {
                cat = new Category();
                cat.setCategoryName(goods[i][2]);
                ds.executeService("Category", "insert", cat, null);
            }
            Product p = new Product();
            p.setIdprd(i + 1); p.setPrdShortName(goods[i][0]); p.setPrdLongName(goods[i][0]);
            p.setPrdRetailPrice(Double.valueOf(goods[i][1])); p.setBase("1"); p.setWeightAuto("0"); p.setPrdPriceEdit("no");
            p.setPrdTaxRate(0.0); p.setPrdImage(""); p.setCategoryType(cat); p.setBaseUnitType(qty);
            ds.executeService("Product", "insert", p, null);
            OpenStock row = new OpenStock(); // as the opening stock screen writes it
            row.setOsprid((int) p.getId()); row.setOsprname(goods[i][0]); row.setOsclosebal(Double.valueOf(goods[i][3])); row.setOsproductForeign(p);
            ds.executeService("OpenStock", "insert", row, null);
        }
        // Back to the sell screen, as from the product settings, so its product keys are built.
        menu(sell, R.id.tabSell, "Current sell");
        return follow(SellActivity.class);
    }

    /** Types each product id, taps enter, then Pay and the given button of the payment dialog. */
    protected static void sell(SellActivity s, int payButton, String... productIds) {
        if (latestDialog() != null) latestDialog().dismiss();
        for (String id : productIds) {
            ((TextView) s.findViewById(R.id.edtsaleproductid)).setText(id);
            s.findViewById(R.id.btnprdidenter).performClick();
            idle();
        }
        s.findViewById(R.id.btnsellpay).performClick();
        idle();
        latestDialog().findViewById(payButton).performClick();
        idle();
    }

    /** A credit sale to a customer registered on the spot in the credit dialog. */
    protected static void sellOnCredit(SellActivity s, String mobile, String name, String... productIds) {
        sell(s, R.id.btnPayCredit, productIds);
        Dialog cr = latestDialog();
        ((TextView) cr.findViewById(R.id.edtCsMobile)).setText(mobile);
        cr.findViewById(R.id.btnCsFind).performClick();
        ((TextView) cr.findViewById(R.id.edtCsName)).setText(name);
        cr.findViewById(R.id.btnCsPrimary).performClick();
        cr.findViewById(R.id.btnCsPrimary).performClick();
        idle();
    }

    /**
     * Two cash sales and one credit sale: Asha (customer strip) pays cash for an apple (50), Bala pays
     * cash for an apple, a banana and a carrot (90), Ravi takes a banana on credit (10).
     */
    protected static SellActivity threeBills() throws Exception {
        SellActivity s = openShop();
        for (String[] c : new String[][]{{"Asha", "9000000001", "1"}, {"Bala", "9000000002", "1,2,3"}}) {
            s.findViewById(R.id.linearLayoutUserProfile).performClick();
            idle();
            Dialog d = latestDialog();
            ((TextView) d.findViewById(R.id.edtsalecustname)).setText(c[0]);
            ((TextView) d.findViewById(R.id.edtsalecustmobile)).setText(c[1]);
            d.findViewById(R.id.btnCustDialogDone).performClick();
            sell(s, R.id.btnPayCash, c[2].split(","));
        }
        sellOnCredit(s, "9876543210", "Ravi Kumar", "2");
        latestDialog().dismiss();
        return s;
    }

    /** Taps Export, picks 0 CSV, 1 Excel or 2 Text; returns the "File saved" dialog. */
    protected static AlertDialog export(Activity a, int format) {
        a.findViewById(R.id.btnRpExport).performClick();
        idle();
        shadowOf((AlertDialog) latestDialog()).clickOnItem(format);
        idle();
        return (AlertDialog) latestDialog();
    }

    protected static File savedFile(AlertDialog saved) {
        return new File(shadowOf(saved).getMessage().toString());
    }

    protected static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The file the share sheet is handed, through its FileProvider address. */
    protected static File shared() throws Exception {
        Intent chooser = nextStarted(2000);
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = nextStarted(2000);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String uri = send.getParcelableExtra(Intent.EXTRA_STREAM).toString();
        String root = "content://com.selrolia.offlinefruitvegpos.provider/external/";
        assertTrue(uri, uri.startsWith(root));
        return new File(Environment.getExternalStorageDirectory(), uri.substring(root.length()));
    }

    /** Row i of a report list, bound as the list binds it. */
    protected static View row(Activity a, int i) {
        ListView lv = a.findViewById(R.id.lvRpRows);
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    protected static void tapRow(Activity a, int i) {
        ListView lv = a.findViewById(R.id.lvRpRows);
        lv.performItemClick(row(a, i), i + lv.getHeaderViewsCount(), 0);
        idle();
    }

    protected static int rows(Activity a) {
        ListView lv = a.findViewById(R.id.lvRpRows);
        return lv.getVisibility() == View.VISIBLE ? lv.getAdapter().getCount() - lv.getHeaderViewsCount() : 0;
    }

    /** The text of one view of every row. */
    protected static String column(Activity a, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows(a); i++) out.add(text(row(a, i), id));
        return out.toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The four KPI cards as "label = value | ...". */
    protected static String kpis(Activity a) {
        View v = a.getWindow().getDecorView();
        return text(v, R.id.txtRpKpiLabel1) + " = " + text(v, R.id.txtRpKpiValue1) + " | " + text(v, R.id.txtRpKpiLabel2) + " = "
                + text(v, R.id.txtRpKpiValue2) + " | " + text(v, R.id.txtRpKpiLabel3) + " = " + text(v, R.id.txtRpKpiValue3)
                + " | " + text(v, R.id.txtRpKpiLabel4) + " = " + text(v, R.id.txtRpKpiValue4);
    }

    /** Taps the chip with this text in the report's chip rows. */
    protected static void tap(Activity a, String label) {
        View v = null;
        for (int id : new int[]{R.id.layRpPeriods, R.id.layRpExtras, R.id.layRpModes}) {
            View chips = a.findViewById(id);
            if (v == null && chips != null) v = findText(chips, label);
        }
        assertNotNull("no chip " + label, v);
        v.performClick();
        idle();
    }

    protected static void search(Activity a, String q) {
        ((TextView) a.findViewById(R.id.edtRpSearch)).setText(q);
    }

    protected static boolean emptyShown(Activity a) {
        return a.findViewById(R.id.txtRpEmpty).getVisibility() == View.VISIBLE;
    }
}
