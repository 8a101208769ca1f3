/*
 * UI tests of the product settings screens: they drive the add-product form, the product list, the
 * price changer and the sequence screen, then check the stored products through products(). The
 * form helpers open the add dialog and type into it, add or rename a category or unit through the
 * small name dialog, and answer the gallery pick with the bundled placeholder image, which the
 * form needs before it saves. Two tests delete a product first, to check that new ids and moves
 * still work when the ids and sequences have a gap.
 */
package com.selrolia.offlinefruitvegpos.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.model.BaseUnit;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.feature.settings.product.ProductMain;
import com.selrolia.offlinefruitvegpos.feature.settings.product.ProductMainPriceChanging;
import com.selrolia.offlinefruitvegpos.feature.settings.sequence.AdjustProductSequence;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Products, change prices and product sequence. */
public class SettingsProductsTest extends SettingsBase {

    /** Types a name in the small name dialog a "+" button opens, and saves it. */
    static void addByName(Dialog form, int button, String name) {
        tap(form, button);
        input(latestDialog().getWindow().getDecorView()).setText(name);
        ok();
    }

    /** Taps "Image" in the form and answers the gallery with the app's bundled picture. */
    static void pickImage(Activity host, Dialog form) {
        tap(form, R.id.btnPfImage);
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A relative path, resolved against the test's working directory, to the placeholder image
        // kept in the app's assets.
        File img = new File("src/main/assets/Images/noimage.png").getAbsoluteFile();
        // The gallery result is delivered back to the host as RESULT_OK, with the file URI as its
        // data.
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        idle();
    }

    static Dialog form(ProductMain pm, String shortName, String longName, String price) {
        // Opens the add form and fills its three text fields, leaving the caller to choose the
        // unit, category and image and to save.
        tap(pm, R.id.btnRpSecondary);
        Dialog form = latestDialog();
        type(form, R.id.edtPfShort, shortName);
        type(form, R.id.edtPfLong, longName);
        type(form, R.id.edtPfPrice, price);
        return form;
    }

    static Product shownAt(ListView list, int i) {
        // Reads the adapter item, which reflects the current chip filter and search.
        return (Product) list.getAdapter().getItem(i);
    }

    @Test
    public void addTwoProductsOneByWeightThenChipsSearchExportWeightForAllAndDelete() throws Exception {
        SellActivity sell = startDemo();
        menu(sell, R.id.tabSettings, "Products");
        ProductMain pm = follow(ProductMain.class);
        ListView list = pm.findViewById(R.id.lvRpRows);

        Dialog form = form(pm, "Apple", "Apple Shimla", "120");
        Spinner unit = form.findViewById(R.id.spinPfUnit);
        // The unit is chosen by looking up the position of Kg in the spinner's adapter.
        unit.setSelection(((ArrayAdapter<String>) unit.getAdapter()).getPosition("Kg"));
        // A misspelled category is added and then renamed through the edit button, so the saved
        // product carries the corrected name.
        addByName(form, R.id.btnPfCategoryAdd, "Friut");
        addByName(form, R.id.btnPfCategoryEdit, "Fruit");
        tap(form, R.id.rbPfAuto);
        // Saving without an image shows the image error and stores nothing.
        tap(form, R.id.btnPfSave);
        assertEquals(View.VISIBLE, v(form, R.id.txtPfImageError).getVisibility());
        assertEquals(0, products().size());
        pickImage(pm, form);
        tap(form, R.id.btnPfSave);
        form = form(pm, "Banana", "Banana Robusta", "40");
        addByName(form, R.id.btnPfUnitAdd, "Dozn");
        addByName(form, R.id.btnPfUnitEdit, "Dozen");
        pickImage(pm, form);
        tap(form, R.id.btnPfSave);

        List<Product> all = products();
        assertEquals(2, all.size());
        Product apple = all.get(0), banana = all.get(1);
        assertEquals(120d, apple.getPrdRetailPrice(), 0.001);
        // The auto radio is stored as 1; the second product, left at the default, stores 0.
        assertEquals("1", apple.getWeightAuto());
        assertEquals("Kg", apple.getBaseUnitType().getBaseUnitName());
        assertEquals("Fruit", apple.getCategoryType().getCategoryName());
        assertTrue(apple.getPrdImage(), apple.getPrdImage().endsWith("noimage.png"));
        assertEquals("0", banana.getWeightAuto());
        assertEquals("Dozen", banana.getBaseUnitType().getBaseUnitName());
        assertEquals(8L, (long) (Long) dao().executeService("BaseUnit", "count", new BaseUnit(), null));

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1", text(pm, R.id.txtRpKpiValue2));
        LinearLayout chips = pm.findViewById(R.id.layRpPeriods);
        // Chips show their counts; No category leaves only the second product, which has no
        // category.
        findText(chips, "No category 1").performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Banana", shownAt(list, 0).getPrdShortName());
        findText(chips, "All 2").performClick();
        // The search matches the long name regardless of case.
        type(pm, R.id.edtPmSearch, "shimla");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Apple", shownAt(list, 0).getPrdShortName());

        tap(pm, R.id.btnRpExport);
        // The first export option writes products.csv from the filtered list only, and the file
        // mentions Auto weight.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
        idle();
        File csv = new File(Environment.getExternalStorageDirectory(), "FruitVegPOS/ReportFolder/products.csv");
        String saved = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        assertTrue(saved, saved.contains("Apple") && saved.contains("Auto weight") && !saved.contains("Banana"));

        tap(pm, R.id.btnPmWeight);
        // This option of the weight dialog sets the weight mode of every product to 2.
        tap(latestDialog(), R.id.radioButtonServer33);
        tap(latestDialog(), R.id.btnok);
        for (Product p : products()) assertEquals("2", p.getWeightAuto());
        // The list is still filtered by the search, so row 0 is the first product; deleting it
        // after confirming leaves the other.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnPmDelete).performClick();
        ok();
        assertEquals(1, products().size());
        assertEquals("Banana", products().get(0).getPrdShortName());
    }

    @Test
    public void aProductAddedAfterADeleteTakesAnIdNoProductHolds() throws Exception {
        // Ids 1, 2 and 3 are stored and 2 is deleted, leaving a count of 2 but a highest id of 3.
        product("Apple", 100, null);
        Product banana = product("Banana", 40, null);
        product("Carrot", 30, null);
        dao().executeService("Product", "delete", banana, null);
        ProductMain pm = Robolectric.buildActivity(ProductMain.class).setup().get();
        Dialog form = form(pm, "Mango", "Mango", "80");
        pickImage(pm, form);
        tap(form, R.id.btnPfSave);
        Product mango = products().get(2);
        // The new product gets 4 as both id and sequence, one above the highest stored id; count
        // plus one would give 3, which is already held.
        assertEquals("Mango 4 4", mango.getPrdShortName() + " " + mango.getIdprd() + " " + mango.getPrdseq());
    }

    @Test
    public void changePricesRefusesZeroAndSavesTheRest() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a device whose numbers have a decimal comma
        product("Apple", 100, null);
        product("Banana", 40, null);
        tap(Robolectric.buildActivity(ProductMain.class).setup().get(), R.id.btnPmPrices);
        ProductMainPriceChanging cp = follow(ProductMainPriceChanging.class);
        LinearLayout rows = cp.findViewById(R.id.layCpRows);
        // Even under the German locale, prices show with a decimal point, and 45.5 typed with a
        // point is read as 45.5.
        assertEquals("100.00", text(rows.getChildAt(0), R.id.edtCpPrice));

        type(rows.getChildAt(0), R.id.edtCpPrice, "0");
        type(rows.getChildAt(1), R.id.edtCpPrice, "45.5");
        // The counter counts both edited rows, the invalid zero included.
        assertEquals("2 prices changed", text(cp, R.id.txtCpChanged));
        tap(cp, R.id.btnCpSave);
        // One invalid price blocks the whole save: neither product changes.
        assertEquals("Enter a price above 0 for Apple.", ShadowToast.getTextOfLatestToast());
        assertEquals(100d, products().get(0).getPrdRetailPrice(), 0.001);
        assertEquals(40d, products().get(1).getPrdRetailPrice(), 0.001);

        type(rows.getChildAt(0), R.id.edtCpPrice, "110");
        tap(cp, R.id.btnCpSave);
        assertEquals(110d, products().get(0).getPrdRetailPrice(), 0.001);
        assertEquals(45.5, products().get(1).getPrdRetailPrice(), 0.001);
        // After a save the counter resets.
        assertEquals("No changes yet", text(cp, R.id.txtCpChanged));
        Locale.setDefault(before);
    }

    @Test
    public void productSequenceMovesAProductUpAndTheSellGridFollows() throws Exception {
        SellActivity sell = startDemo();
        Category fruit = new Category();
        fruit.setCategoryName("Fruit");
        dao().executeService("Category", "insert", fruit, null);
        product("Apple", 100, fruit);
        product("Banana", 40, fruit);
        product("Cherry", 50, fruit);
        menu(sell, R.id.tabSettings, "Product sequence");
        AdjustProductSequence seq = follow(AdjustProductSequence.class);
        ListView list = seq.findViewById(R.id.lvRpRows);
        // Clicking the third row selects it; a fresh view of the same row is then built to click
        // its up button.
        list.getAdapter().getView(2, null, list).performClick();
        list.getAdapter().getView(2, null, list).findViewById(R.id.btnSqUp).performClick();
        assertEquals("Cherry", ((Product) list.getAdapter().getItem(1)).getPrdShortName());
        // The move is saved at once: the third product now comes second in sequence order.
        assertEquals("Cherry", products().get(1).getPrdShortName());
        assertEquals("Banana", products().get(2).getPrdShortName());

        seq.onBackPressed();
        // Back returns to the sell screen, whose quick-key grid follows the new order.
        GridView grid = follow(SellActivity.class).findViewById(R.id.gridViewQuickKeys);
        assertEquals("Cherry", text(grid.getAdapter().getView(1, null, grid), R.id.txtTitle));
    }

    @Test
    public void aMoveStillSticksAfterAProductWasDeleted() throws Exception {
        product("Apple", 100, null);
        Product banana = product("Banana", 40, null);
        product("Cherry", 50, null);
        // After id 2 is deleted, the sequences are 1 and 3, with a gap between them.
        dao().executeService("Product", "delete", banana, null);
        AdjustProductSequence seq = Robolectric.buildActivity(AdjustProductSequence.class).setup().get();
        ListView list = seq.findViewById(R.id.lvRpRows);
        list.getAdapter().getView(1, null, list).performClick();
        // Moving the second row up makes it first despite the gap, and moving it down again
        // restores the order.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnSqUp).performClick();
        assertEquals("Cherry", products().get(0).getPrdShortName());
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnSqDown).performClick();
        assertEquals("Apple", products().get(0).getPrdShortName());
        assertEquals("Cherry", products().get(1).getPrdShortName());
    }
}
