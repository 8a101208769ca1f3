/*
 * Robolectric tests that drive the settings screens reached from the sell screen's settings tab,
 * then check what was written to SharedPreferences and to rows fetched through dao(), and how the
 * sell screen reacts. Each test starts with startDemo() and moves between activities with follow
 * or open. The steps must run in order, because later assertions read state saved by earlier taps.
 * The small helpers at the top read a string preference, locate a picker tile and reload weight
 * scale row 1 for those checks.
 */
package com.selrolia.offlinefruitvegpos.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.PrintSettings;
import com.selrolia.offlinefruitvegpos.data.model.WeightscaleSettings;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.feature.settings.application.ApplicationSetting;
import com.selrolia.offlinefruitvegpos.feature.settings.printer.SetupPrinter;
import com.selrolia.offlinefruitvegpos.feature.settings.scale.ScaleControlActivity;
import com.selrolia.offlinefruitvegpos.feature.settings.scale.SetupBluetoothWeightScale;
import com.selrolia.offlinefruitvegpos.feature.settings.scale.SetupWeightScale;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Menu pickers, application settings, printer setup and the scale screens. */
public class SettingsAppTest extends SettingsBase {

    /**
     * Reads through SharedPref with the Robolectric application context, so a value can be checked
     * after the activity that saved it has been left.
     */
    static String pref(String key) {
        return SharedPref.getString(RuntimeEnvironment.getApplication(), key);
    }

    /** Taps option tile n (1-based) of the open layout or style picker. */
    static View pickerTile(int n) {
        ViewGroup rows = latestDialog().findViewById(R.id.layPkOptions);
        // Tiles are laid out four to a row, so tile n is child (n-1)%4 of row (n-1)/4. For
        // example, tile 8 is the fourth child of the second row and tile 3 is the third child of
        // the first.
        return ((ViewGroup) rows.getChildAt((n - 1) / 4)).getChildAt((n - 1) % 4);
    }

    static WeightscaleSettings scale() {
        // Every scale screen in the last test saves to row 1, so this fetches that row from the
        // store again on each call and sees each save.
        return (WeightscaleSettings) dao().executeService("WeightscaleSettings", "get", new BaseEntity(1L), null);
    }

    @Test
    public void menuPickersSaveSortLayoutStyleAndUnitAndTheSellScreenUsesThem() throws Exception {
        SellActivity sell = startDemo();
        Category veg = new Category();
        veg.setCategoryName("Veg");
        dao().executeService("Category", "insert", veg, null);
        product("Tomato", 40, veg);
        product("Beans", 60, veg);

        // Alphabetic sorting stores "A". With Tomato and Beans both in Veg, Beans must then be the
        // first quick key tile.
        menu(sell, R.id.tabSettings, "Sort by");
        tap(latestDialog(), R.id.optSortAlpha);
        assertEquals("A", pref(SharedPref.SORTBY));
        // The sell screen is followed again after each picker so that the newly shown activity is
        // the one read from.
        sell = follow(SellActivity.class);
        GridView grid = sell.findViewById(R.id.gridViewQuickKeys);
        assertEquals("Beans", text(grid.getAdapter().getView(0, null, grid), R.id.txtTitle));

        menu(sell, R.id.tabSettings, "Select style (right)");
        // Picking tile 8 must store "8", and the reopened sell screen must lay its quick keys out
        // in 3 columns.
        pickerTile(8).performClick();
        assertEquals("8", pref(SharedPref.STYLE));
        sell = follow(SellActivity.class);
        assertEquals(3, ((GridView) sell.findViewById(R.id.gridViewQuickKeys)).getNumColumns());

        menu(sell, R.id.tabSettings, "Select layout (left)");
        pickerTile(3).performClick();
        assertEquals("3", pref(SharedPref.LAYOUT));
        sell = follow(SellActivity.class);

        // Grams from the scale are shown as kilograms.
        menu(sell, R.id.tabSettings, "Weight scale reading");
        tap(latestDialog(), R.id.optWuGram);
        assertEquals("G", pref(SharedPref.WEIGHT_READING_UNIT));
        sell = follow(SellActivity.class);
        // The reading arrives as raw serial bytes ending in CR LF. With the unit set to grams,
        // 1250 must appear as 1.250, the same weight in kilograms to three decimals.
        sell.onSerialRead("1250\r\n".getBytes());
        idle();
        assertEquals("1.250", text(sell, R.id.WtDisplay));
    }

    @Test
    public void applicationSettingsSaveAndTheHeaderShowsTheStoreName() throws Exception {
        menu(startDemo(), R.id.tabSettings, "Application settings");
        ApplicationSetting as = follow(ApplicationSetting.class);
        assertEquals("Sample Store", text(as, R.id.edtasstorename));
        type(as, R.id.edtasstorename, "Asha Fruits");
        ((Spinner) as.findViewById(R.id.spinascurrency)).setSelection(3);
        ((Spinner) as.findViewById(R.id.spinascountry)).setSelection(14);
        ((Spinner) as.findViewById(R.id.spinitemlanguage)).setSelection(2);
        tap(as, R.id.rowSwAsCash);
        // A negative bill number must fail validation. The field shows an error and the stored
        // store name is still the demo value, which shows the save did not go through.
        type(as, R.id.edtinvoiceno, "-3");
        tap(as, R.id.btnassave);
        assertEquals("Enter a valid bill number", error(as, R.id.edtinvoiceno));
        AppSetting stored = (AppSetting) dao().executeService("AppSetting", "get", new BaseEntity(1L), null);
        assertEquals("Sample Store", stored.getStoreName());

        type(as, R.id.edtinvoiceno, "41");
        // The hint reads one more than the typed value (41 gives #42), while the preference
        // checked later keeps 41 itself.
        assertEquals("Next bill will be #42", text(as, R.id.txtAsNextBill));
        tap(as, R.id.btnassave);
        stored = (AppSetting) dao().executeService("AppSetting", "get", new BaseEntity(1L), null);
        assertEquals("Asha Fruits", stored.getStoreName());
        // The currency, country and item language assertions rest on spinner positions 3, 14 and 2
        // chosen above. Reordering those lists would change which values get stored.
        assertEquals("$.", stored.getCurrency());
        assertEquals("UK", stored.getCountry());
        assertEquals(41, PreferenceManager.getDefaultSharedPreferences(as).getInt(Apputil.PREF_INVOICE_NO, 0));
        // Tapping rowSwAsCash before saving must leave the cash calculation flag set to true.
        assertTrue(SharedPrefrenceManager.getBool(as, SharedPrefrenceManager.IS_CASH_CALCULATION_ENABLED));
        assertEquals("Both", SharedPrefrenceManager.getString(as, SharedPrefrenceManager.ITEM_LANGUAGE_MODE));

        tap(as, R.id.btnascancel);
        SellActivity sell = follow(SellActivity.class);
        // After cancelling, the sell header must show the saved name and a two-letter badge built
        // from its initials.
        assertEquals("Asha Fruits", text(sell, R.id.txtHdrStore));
        assertEquals("AF", text(sell, R.id.txtHdrBadge));
    }

    @Test
    public void printerSetupIsSavedToPrintSettingsAndPrefs() throws Exception {
        menu(startDemo(), R.id.tabSettings, "Printer settings");
        SetupPrinter ps = follow(SetupPrinter.class);
        View groups = ps.findViewById(R.id.layPsGroups);
        findText(groups, "Telpo Printer").performClick();
        // The IP row stays hidden for Telpo Printer and appears once HPRT Wifi is chosen, so the
        // address can only be typed after that choice.
        assertEquals(View.GONE, v(ps, R.id.layPsIp).getVisibility());
        findText(groups, "HPRT Wifi").performClick();
        assertEquals(View.VISIBLE, v(ps, R.id.layPsIp).getVisibility());
        type(ps, R.id.edtprintipadd, "127.0.0.1");
        tap(ps, R.id.rbPs80);
        tap(ps, R.id.rbPsNl1);
        tap(ps, R.id.btnPsPlus);
        tap(ps, R.id.btnPsPlus);
        type(ps, R.id.edtcharsperline, "42");
        tap(ps, R.id.rowPsGraphics);
        tap(ps, R.id.btnprintersettingsave);

        PrintSettings stored = (PrintSettings) dao().executeService("PrintSettings", "get", new BaseEntity(1L), null);
        assertEquals("HPRT Wifi", stored.getPrintMethod().toString());
        assertEquals("127.0.0.1", stored.getPrinterIpAdress());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ps);
        // The 80 radio stores paper size 1 and the Nl1 radio stores newline 1. Two plus taps must
        // leave the added line count at 10.
        assertEquals(1, sp.getInt(Apputil.PREF_PAPER_SIZE, 0));
        assertEquals(1, sp.getInt(Apputil.NEWLINE_PREF, 0));
        assertEquals(10, sp.getInt(Apputil.PREF_ADDLINE, 0));
        assertEquals(42, sp.getInt(Apputil.PREF_CHARS_PER_LINE, 0));
        assertTrue(SharedPrefrenceManager.getBool(ps, SharedPrefrenceManager.IS_GRAPHICS_PRINT_ENABLED));
        assertEquals("0", pref(SharedPref.PRINTER));
    }

    @Test
    public void weightScaleSettingsCheckTheirFieldsAndSaveToRowOne() throws Exception {
        SellActivity sell = startDemo();
        menu(sell, R.id.tabSettings, "Weight scale settings");
        SetupWeightScale ws = follow(SetupWeightScale.class);
        type(ws, R.id.edtipadd, "127.0.0.1");
        type(ws, R.id.edtport, "9000");
        type(ws, R.id.edtreading, "2");
        tap(ws, R.id.btnsave);
        // A reading count of 2 is rejected with a toast, and row 1 keeps its earlier count of 5.
        assertEquals("Reading of weight should be more than 2.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, scale().getReadingcount());
        type(ws, R.id.edtreading, "7");
        // The third server radio must map to reading format 2 once saved.
        tap(ws, R.id.radioButtonServer3);
        tap(ws, R.id.btnsave);
        assertEquals("9000", scale().getWeightport());
        assertEquals(7, scale().getReadingcount());
        assertEquals(2, scale().getReadingformat());

        // The Bluetooth scale screen, from its menu row, loads row 1 and saves back to it.
        menu(open(SellActivity.class), R.id.tabSettings, "Bluetooth weight scale settings");
        SetupBluetoothWeightScale bt = open(SetupBluetoothWeightScale.class);
        // The Bluetooth screen shows 7, the count saved by the previous screen, which proves both
        // screens share row 1.
        assertEquals("7", text(bt, R.id.edtreading));
        type(bt, R.id.edtreading, "9");
        tap(bt, R.id.radioButtonServer4);
        tap(bt, R.id.enableswitch);
        tap(bt, R.id.btnsave);
        assertEquals(9, scale().getReadingcount());
        // The fourth server radio on this screen must store reading format 3.
        assertEquals(3, scale().getReadingformat());

        // Its "Scale control" button opened the scale control screen, which saves to row 1 too.
        ScaleControlActivity sc = open(ScaleControlActivity.class);
        type(sc, R.id.edtdigit, "4");
        tap(sc, R.id.radioButtonServer2);
        tap(sc, R.id.btnsave);
        assertEquals(4, scale().getReadingdigit());
        assertEquals(1, scale().getReadingformat());
        // Saving from scale control sets the digit and format but must leave the count of 9 set by
        // the Bluetooth screen untouched.
        assertEquals(9, scale().getReadingcount());
    }
}
