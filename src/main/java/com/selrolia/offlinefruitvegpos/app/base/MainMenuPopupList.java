/*
 * Builds the app's main-menu dropdowns for reports, settings, stock, purchase and sell, plus the
 * settings pickers for layout, style, sort order and weight unit. Each public show method inflates
 * the shared popup layout into a focusable PopupWindow 290dp wide, binds a MenuCardAdapter for one
 * section, and maps row taps by position either to an activity launch or to a picker dialog. The
 * context, popup, popup view and list live in static fields, so the most recently constructed
 * instance and the most recent show call decide what every listener acts on. Each picker writes a
 * short code into SharedPref and then brings SellActivity back to the front. None of the show
 * methods displays the popup; the built window is left in the public static mpopup and popUpView
 * fields.
 */
package com.selrolia.offlinefruitvegpos.app.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import com.selrolia.offlinefruitvegpos.feature.purchase.entry.PurchaseActivity;
import com.selrolia.offlinefruitvegpos.feature.purchase.ledger.LadgerAllProductReport;
import com.selrolia.offlinefruitvegpos.feature.purchase.openingstock.OpeningStockActivity;
import com.selrolia.offlinefruitvegpos.feature.purchase.report.PurchaseReport;
import com.selrolia.offlinefruitvegpos.feature.purchase.vendor.VendorReport;
import com.selrolia.offlinefruitvegpos.feature.reports.breakdown.SalesBreakdownActivity;
import com.selrolia.offlinefruitvegpos.feature.reports.bydate.SalesByDate;
import com.selrolia.offlinefruitvegpos.feature.reports.customer.CustomerReport;
import com.selrolia.offlinefruitvegpos.feature.reports.summary.SalesHistory;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.feature.sell.login.LoginDialog;
import com.selrolia.offlinefruitvegpos.feature.sell.onlinesetting.OnlineSettingActivity;
import com.selrolia.offlinefruitvegpos.feature.settings.application.ApplicationSetting;
import com.selrolia.offlinefruitvegpos.feature.settings.backup.DbBackupRestore;
import com.selrolia.offlinefruitvegpos.feature.settings.printer.SetupPrinter;
import com.selrolia.offlinefruitvegpos.feature.settings.product.ProductMain;
import com.selrolia.offlinefruitvegpos.feature.settings.reset.Reset;
import com.selrolia.offlinefruitvegpos.feature.settings.scale.SetupBluetoothWeightScale;
import com.selrolia.offlinefruitvegpos.feature.settings.scale.SetupWeightScale;
import com.selrolia.offlinefruitvegpos.feature.settings.security.PinSecurity;
import com.selrolia.offlinefruitvegpos.feature.settings.sequence.AdjustProductSequence;
import com.selrolia.offlinefruitvegpos.feature.settings.url.UrlSettingActivity;
import com.selrolia.offlinefruitvegpos.feature.stock.current.CurrentStockActivity;
import com.selrolia.offlinefruitvegpos.feature.stock.customer.StoreCustomerListActivity;
import com.selrolia.offlinefruitvegpos.feature.stock.dailycollection.DailyCollectionReportActivity;
import com.selrolia.offlinefruitvegpos.feature.stock.payment.PaymentCollectionsActivity;

import java.util.ArrayList;

/**
 * A menu builder whose instances share static state; construct one with a context before calling
 * any show method, because every method reads the static context set by the constructor.
 */
public class MainMenuPopupList {

    /**
     * Static, so it is replaced by each constructor call and each show method; the item listeners
     * dismiss whatever popup this field holds when the tap happens.
     */
    public static PopupWindow mpopup;
    /**
     * Shared by all instances and overwritten by every constructor call; it is used to inflate
     * views, read preferences, start activities and build dialogs.
     */
    private static Context cont;
    /**
     * Root view of the most recently inflated popup layout, replaced on each show call.
     */
    public static View popUpView;
    /**
     * Static list that each show method empties and then refills with its own section's labels.
     */
    private static ArrayList<String> mGroupCollection = new ArrayList<String>();
    private static ListView mExpandableListView;
    /**
     * Refreshed from the display metrics at the start of each show method.
     */
    protected float density;
    public DisplayMetrics dm;

    /**
     * Holds the helper that the settings menu creates to open its follow-up picker dialogs.
     */
    private MainMenuPopupList menuPopupList;

    /**
     * Also gives mpopup a fresh empty PopupWindow, so constructing a second instance replaces the
     * popup any earlier listener would dismiss.
     */
    public MainMenuPopupList(Context context) {
        cont = context;
        mpopup = new PopupWindow(cont);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates toward zero; for example, 290dp
     * at 480 dpi gives 290 × 3 = 870 px, and at 240 dpi gives 290 × 1.5 = 435 px.
     */
    public static int convertDpToPixel(int dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int)px;
    }

    /**
     * Builds the reports menu; each row opens a sales or customer report screen.
     */
    public void showpopuphistory() {

        density = cont.getResources().getDisplayMetrics().density;
        mpopup = new PopupWindow(cont);
        LayoutInflater layoutInflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popUpView = layoutInflater.inflate(R.layout.popup, null);
        // Width is 290dp converted to pixels and height wraps the list; the final true makes the
        // popup focusable so it takes input while it is open.
        mpopup = new PopupWindow(popUpView, convertDpToPixel(290, cont), LinearLayout.LayoutParams.WRAP_CONTENT, true);
        // A non-null background drawable combined with outside-touchable is what lets a tap
        // outside the window dismiss it on older platform releases.
        mpopup.setBackgroundDrawable(new BitmapDrawable());
        mpopup.setOutsideTouchable(true);

        mExpandableListView = (ListView) popUpView.findViewById(R.id.expandableListView);
        // Cleared before adding so that repeated builds do not stack the previous section's labels
        // onto these.
        mGroupCollection.clear();
        mGroupCollection.add("Sales Summary");
        mGroupCollection.add("Sales Totals By Date");
        mGroupCollection.add("Today Sales By Categories");
        mGroupCollection.add("Today Sales By Products");
        mGroupCollection.add("Sales By Categories");
        mGroupCollection.add("Sales By Products");
        mGroupCollection.add("Customer List");

        // The adapter receives only the context and a section constant, so the positions handled
        // in the switch below must follow the adapter's own row order for REPORTS.
        MenuCardAdapter adapter =
                new MenuCardAdapter(cont, MenuCardAdapter.REPORTS);

        mExpandableListView.setAdapter(adapter);

        mExpandableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int childPosition, long id) {
                // Every case dismisses the popup before launching, so the menu does not stay on
                // screen over the new activity.
                switch (childPosition) {
                    case 0:
                        mpopup.dismiss();
                        Intent intent0 = new Intent(cont, SalesHistory.class);
                        // With CLEAR_TOP, if the report activity is already in the task, the
                        // activities above it are finished and that instance comes to the front
                        // instead of being stacked again.
                        intent0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent0);
                        break;
                    case 1:
                        mpopup.dismiss();
                        Intent intent1 = new Intent(cont, SalesByDate.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent1);
                        break;
                    // Positions 2 to 5 all open the breakdown screen and differ only in the two
                    // extras: position 2 sends mode 0 and period 0, 3 sends mode 1 and period 0, 4
                    // sends mode 0 and period 3, and 5 sends mode 1 and period 3.
                    case 2:
                        mpopup.dismiss();
                        Intent intent2 = new Intent(cont, SalesBreakdownActivity.class);
                        intent2.putExtra("breakdown_mode", 0);
                        intent2.putExtra("breakdown_period", 0);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent2);
                        break;
                    case 3:
                        mpopup.dismiss();
                        Intent intent3 = new Intent(cont, SalesBreakdownActivity.class);
                        intent3.putExtra("breakdown_mode", 1);
                        intent3.putExtra("breakdown_period", 0);
                        intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent3);
                        break;
                    case 4:
                        mpopup.dismiss();
                        Intent intent4 = new Intent(cont, SalesBreakdownActivity.class);
                        intent4.putExtra("breakdown_mode", 0);
                        intent4.putExtra("breakdown_period", 3);
                        intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent4);
                        break;
                    case 5:
                        mpopup.dismiss();
                        Intent intent5 = new Intent(cont, SalesBreakdownActivity.class);
                        intent5.putExtra("breakdown_mode", 1);
                        intent5.putExtra("breakdown_period", 3);
                        intent5.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent5);
                        break;
                    case 6:
                        mpopup.dismiss();
                        Intent intent6 = new Intent(cont, CustomerReport.class);
                        intent6.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent6);
                        break;
                }
            }
        });
    }

    /**
     * Builds the settings menu. Most rows launch a settings activity, while four rows open an
     * in-app picker dialog instead.
     */
    public void showpopupprd() {
        density = (int) cont.getResources().getDisplayMetrics().density;
        mpopup = new PopupWindow(cont);
        LayoutInflater layoutInflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popUpView = layoutInflater.inflate(R.layout.popup, null);
        mpopup = new PopupWindow(popUpView, convertDpToPixel(290, cont), LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mpopup.setBackgroundDrawable(new BitmapDrawable());
        mpopup.setOutsideTouchable(true);

        mExpandableListView = (ListView) popUpView.findViewById(R.id.expandableListView);
        mGroupCollection.clear();
        mGroupCollection.add("Product Settings");
        mGroupCollection.add("Product Sequence");
        mGroupCollection.add("Application Settings");
        mGroupCollection.add("Printer Settings");
        mGroupCollection.add("Weight Scale Settings");
        mGroupCollection.add("Bluetooth Weight Scale Settings");
        mGroupCollection.add("Reset Data");
        mGroupCollection.add("BackUp/Restore/Fresh");
        mGroupCollection.add("PIN Security");
        mGroupCollection.add("Select Layout ( Left )");
        mGroupCollection.add("Select Style ( Right )");
        mGroupCollection.add("URL Setting");
        mGroupCollection.add("Sort By");
        mGroupCollection.add("Weight Scale Reading");
        // As in the reports menu, the adapter is given only the SETTINGS constant, so the case
        // numbers below must stay aligned with that adapter's row order.
        MenuCardAdapter adapter =
                new MenuCardAdapter(cont, MenuCardAdapter.SETTINGS);

        mExpandableListView.setAdapter(adapter);

        mExpandableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int childPosition, long id) {
                // Positions 0 to 8 and 11 start activities; positions 9, 10, 12 and 13 dismiss the
                // popup and open a picker dialog through a new instance.
                switch (childPosition) {
                    case 0:
                        mpopup.dismiss();
                        Intent intent0 = new Intent(cont, ProductMain.class);
                        intent0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent0);
                        break;
                    case 1:
                        mpopup.dismiss();
                        Intent intent1 = new Intent(cont, AdjustProductSequence.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent1);
                        break;
                    case 2:
                        mpopup.dismiss();
                        Intent intent2 = new Intent(cont, ApplicationSetting.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent2);
                        break;

                    case 3:
                        mpopup.dismiss();
                        Intent intentPrinter = new Intent(cont, SetupPrinter.class);
                        intentPrinter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intentPrinter);
                        break;

                    case 4:
                        mpopup.dismiss();
                        Intent intentWScale = new Intent(cont, SetupWeightScale.class);
                        intentWScale.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intentWScale);
                        break;

                    case 5:
                        mpopup.dismiss();
                        Intent intentBWScale = new Intent(cont, SetupBluetoothWeightScale.class);
                        intentBWScale.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intentBWScale);
                        break;

                    case 6:
                        mpopup.dismiss();
                        Intent intent3 = new Intent(cont, Reset.class);
                        intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent3);
                        break;
                    case 7:
                        mpopup.dismiss();
                        Intent intent4 = new Intent(cont, DbBackupRestore.class);
                        intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent4);
                        break;
                    case 8:
                        mpopup.dismiss();
                        Intent intent5 = new Intent(cont, PinSecurity.class);
                        intent5.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent5);
                        break;
                    case 9:
                        mpopup.dismiss();
                        // The new instance resets the static context to the same value and swaps
                        // in a fresh mpopup, so the popup just dismissed is no longer referenced
                        // by the field.
                        menuPopupList = new MainMenuPopupList(cont);
                        menuPopupList.showanother();
                        break;
                    case 10:
                        mpopup.dismiss();
                        menuPopupList = new MainMenuPopupList(cont);
                        menuPopupList.showanotherstyle();
                        break;
                    case 11:
                        mpopup.dismiss();
                        Intent intentURL = new Intent(cont, UrlSettingActivity.class);
                        intentURL.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intentURL);
                        break;
                    case 12:
                        mpopup.dismiss();
                        menuPopupList = new MainMenuPopupList(cont);
                        menuPopupList.showSortBy();
                        break;
                    case 13:
                        mpopup.dismiss();
                        menuPopupList = new MainMenuPopupList(cont);
                        menuPopupList.showWeightReadingUnit();
                        break;
                }
            }
        });
    }

    /**
     * Shows a two-option dialog for the weight reading unit, gram or kilogram; choosing an option
     * saves it and returns to the sell screen.
     */
    private void showWeightReadingUnit() {
        // Returns early when the host activity is finishing, because attaching a dialog window to
        // a closing activity can fail.
        if (cont instanceof Activity && ((Activity) cont).isFinishing()) return;

        final Dialog dialog = new Dialog(cont);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_weight_unit);
        // The transparent window background lets the layout's own card shape show through without
        // the default dialog frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int screenW = cont.getResources().getDisplayMetrics().widthPixels;
        // Width is the screen width less 32dp, capped at 440dp; for example, a 1080 px screen at
        // 420 dpi gives min(1080 − 84, 1155) = 996 px, and a 1280 px screen at 160 dpi gives
        // min(1248, 440) = 440 px.
        lp.width = Math.min(
                screenW - convertDpToPixel(32, cont),
                convertDpToPixel(440, cont));
        dialog.getWindow().setAttributes(lp);

        String unit = SharedPref.getString(cont, SharedPref.WEIGHT_READING_UNIT);
        // Only the exact code "G" selects grams; a missing value or any other stored string is
        // shown as kilograms.
        boolean kg = !"G".equals(unit);
        // Exactly one of the two rows is marked, because the two calls receive opposite flags.
        markSortOption(dialog, R.id.optWuGram, R.id.chkWuGram, R.id.imgWuGram, !kg);
        markSortOption(dialog, R.id.optWuKg, R.id.chkWuKg, R.id.imgWuKg, kg);

        dialog.findViewById(R.id.optWuGram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                applyWeightUnit("G");
            }
        });
        dialog.findViewById(R.id.optWuKg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                applyWeightUnit("K");
            }
        });
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.btnWuClose).setOnClickListener(dismiss);
        dialog.findViewById(R.id.btnWuCancel).setOnClickListener(dismiss);

        // Any exception from show is caught and printed rather than allowed to crash the caller.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the unit code first and only then relaunches SellActivity, so the sell screen can read
     * the new value when it comes back.
     */
    private void applyWeightUnit(String unitCode) {
        SharedPref.setString(cont, SharedPref.WEIGHT_READING_UNIT, unitCode);
        Intent restart = new Intent(cont, SellActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing SellActivity to the front and
        // delivers the intent to it through onNewIntent, instead of creating a new instance.
        restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        cont.startActivity(restart);
    }

    /**
     * Shows a two-option dialog that chooses between alphabetical ("A") and sequence ("S")
     * ordering, using the same layout pattern as the weight-unit dialog.
     */
    private void showSortBy() {
        if (cont instanceof Activity && ((Activity) cont).isFinishing()) return;

        final Dialog dialog = new Dialog(cont);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sort_by);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int screenW = cont.getResources().getDisplayMetrics().widthPixels;
        lp.width = Math.min(
                screenW - convertDpToPixel(32, cont),
                convertDpToPixel(420, cont));
        dialog.getWindow().setAttributes(lp);

        String current = SharedPref.getString(cont, SharedPref.SORTBY);
        // Only "A" counts as alphabetical; a missing preference or any other value marks the
        // sequence option as selected.
        boolean alpha = "A".equals(current);
        markSortOption(dialog, R.id.optSortAlpha, R.id.chkSortAlpha, R.id.imgSortAlpha, alpha);
        markSortOption(dialog, R.id.optSortSeq, R.id.chkSortSeq, R.id.imgSortSeq, !alpha);

        dialog.findViewById(R.id.optSortAlpha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                applySortBy("A");
            }
        });
        dialog.findViewById(R.id.optSortSeq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                applySortBy("S");
            }
        });
        // The close and cancel buttons share one listener that just dismisses the dialog, leaving
        // the preference unchanged.
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.btnSortClose).setOnClickListener(dismiss);
        dialog.findViewById(R.id.btnSortCancel).setOnClickListener(dismiss);

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the sort and weight-unit dialogs; the three ids must all exist in the dialog's
     * content view, because each lookup is used without a null check.
     */
    private static void markSortOption(Dialog dialog, int rowId, int checkId, int imgId, boolean selected) {
        dialog.findViewById(rowId).setBackgroundResource(
                selected ? R.drawable.bg_pm_selected : R.drawable.bg_os_card);
        dialog.findViewById(checkId).setBackgroundResource(
                selected ? R.drawable.bg_pm_check_on : R.drawable.bg_pm_check_off);
        // The unselected tick is made INVISIBLE rather than GONE, so both rows keep the same
        // layout size.
        dialog.findViewById(imgId).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Stores the sort code and then relaunches SellActivity with the same reuse flags as
     * applyWeightUnit.
     */
    private void applySortBy(String sortCode) {
        SharedPref.setString(cont, SharedPref.SORTBY, sortCode);
        Intent restart = new Intent(cont, SellActivity.class);
        restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        cont.startActivity(restart);
    }

    /**
     * Four layout tiles whose chosen number is stored under the LAYOUT key.
     */
    private void showanother() {
        showOptionPicker(R.drawable.ic_pk_layout, "Select layout",
                "Cart list on the left of the sell screen",
                "Layout", 4, SharedPref.LAYOUT);
    }

    /**
     * Eight style tiles stored under STYLE, which at four tiles per row produces two rows.
     */
    private void showanotherstyle() {
        showOptionPicker(R.drawable.ic_pk_style, "Select style",
                "Product tiles on the right of the sell screen",
                "Style", 8, SharedPref.STYLE);
    }

    /**
     * Builds a grid of numbered tiles from 1 to count, marks the one matching the stored
     * preference, and on a tap stores that number as a string and returns to the sell screen.
     */
    private void showOptionPicker(int iconRes, String title, String subtitle,
                                  String label, int count, final String prefKey) {
        if (cont instanceof Activity && ((Activity) cont).isFinishing()) return;

        final Dialog dialog = new Dialog(cont);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_option_picker);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int screenW = cont.getResources().getDisplayMetrics().widthPixels;
        lp.width = Math.min(
                screenW - convertDpToPixel(32, cont),
                convertDpToPixel(460, cont));
        dialog.getWindow().setAttributes(lp);

        ((ImageView) dialog.findViewById(R.id.imgPkIcon)).setImageResource(iconRes);
        ((TextView) dialog.findViewById(R.id.txtPkTitle)).setText(title);
        ((TextView) dialog.findViewById(R.id.txtPkSubtitle)).setText(subtitle);

        String current = SharedPref.getString(cont, prefKey);
        // An unset or empty preference is treated as "1", so the first tile appears selected when
        // nothing has been saved yet.
        if (current == null || current.length() == 0) current = "1";

        LinearLayout options = (LinearLayout) dialog.findViewById(R.id.layPkOptions);
        LayoutInflater inflater = LayoutInflater.from(cont);
        LinearLayout row = null;
        // Tiles are laid out four per row
        for (int i = 1; i <= count; i++) {
            // A new row starts whenever i − 1 is a multiple of four, that is at i = 1, 5, 9 and so
            // on; because i starts at 1, row is never null when a tile is added.
            if ((i - 1) % 4 == 0) {
                row = new LinearLayout(cont);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only rows after the first get an 8dp top gap, so the grid has no extra space
                // above its first row.
                if (i > 1) rowLp.topMargin = convertDpToPixel(8, cont);
                options.addView(row, rowLp);
            }
            final String value = String.valueOf(i);
            // Inflating with row as the parent but without attaching it gives the tile
            // LinearLayout layout params, which makes the cast below valid.
            View tile = inflater.inflate(R.layout.item_option_tile, row, false);
            // The comparison is on strings, so a stored value only matches when it is written
            // exactly as the loop writes it; for example, "01" would match no tile.
            boolean selected = value.equals(current);
            ((TextView) tile.findViewById(R.id.txtPkNumber)).setText(value);
            ((TextView) tile.findViewById(R.id.txtPkLabel)).setText(label + " " + value);
            // The "current" label is hidden with INVISIBLE so every tile keeps the same height,
            // while the check mark uses GONE and takes no space when it is hidden.
            tile.findViewById(R.id.txtPkCurrent)
                    .setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            tile.findViewById(R.id.chkPkTile)
                    .setVisibility(selected ? View.VISIBLE : View.GONE);
            tile.setBackgroundResource(
                    selected ? R.drawable.bg_pm_selected : R.drawable.bg_os_card);

            LinearLayout.LayoutParams cellLp = (LinearLayout.LayoutParams) tile.getLayoutParams();
            // Every tile except the first in its row gets an 8dp left gap; for example, tiles 2,
            // 3, 4, 6, 7 and 8 get one, while 1 and 5 do not.
            if ((i - 1) % 4 != 0) cellLp.leftMargin = convertDpToPixel(8, cont);

            // The captured value and prefKey are final, so each tile writes its own number under
            // the key this picker was opened for.
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    SharedPref.setString(cont, prefKey, value);
                    Intent restart = new Intent(cont, SellActivity.class);
                    restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    cont.startActivity(restart);
                }
            });
            // Adds the tile with the adjusted margins, because cellLp is the same params object
            // the tile already holds.
            row.addView(tile, cellLp);
        }

        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        // The close and cancel buttons only dismiss the dialog and leave the stored choice
        // unchanged.
        dialog.findViewById(R.id.btnPkClose).setOnClickListener(dismiss);
        dialog.findViewById(R.id.btnPkCancel).setOnClickListener(dismiss);

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the stock menu, with four rows that each open one stock or collection screen.
     */
    public void showStock() {
        density = (int) cont.getResources().getDisplayMetrics().density;
        mpopup = new PopupWindow(cont);
        LayoutInflater layoutInflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popUpView = layoutInflater.inflate(R.layout.popup, null);
        mpopup = new PopupWindow(popUpView, convertDpToPixel(290, cont), LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mpopup.setBackgroundDrawable(new BitmapDrawable());
        mpopup.setOutsideTouchable(true);

        mExpandableListView = (ListView) popUpView.findViewById(R.id.expandableListView);
        mGroupCollection.clear();
        mGroupCollection.add("Current Stock");
        mGroupCollection.add("Daily Collection Report");
        mGroupCollection.add("Customer List");
        mGroupCollection.add("Payment Collections");
        // Row positions below follow the adapter's STOCK ordering, not the labels list.
        MenuCardAdapter adapter =
                new MenuCardAdapter(cont, MenuCardAdapter.STOCK);

        mExpandableListView.setAdapter(adapter);

        mExpandableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int childPosition, long id) {
                switch (childPosition) {
                    case 0:
                        mpopup.dismiss();
                        Intent intent0 = new Intent(cont, CurrentStockActivity.class);
                        intent0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent0);
                        break;
                    case 1:
                        mpopup.dismiss();
                        Intent intent1 = new Intent(cont, DailyCollectionReportActivity.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent1);
                        break;
                    case 2:
                        mpopup.dismiss();
                        Intent intent2 = new Intent(cont, StoreCustomerListActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent2);
                        break;
                    case 3:
                        mpopup.dismiss();
                        Intent intent3 = new Intent(cont, PaymentCollectionsActivity.class);
                        intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent3);
                        break;
                }
            }
        });
    }

    /**
     * Builds the purchase menu. Its last row opens the same sequence screen as row 1 of the
     * settings menu.
     */
    public void showPurchase() {
        density = (int) cont.getResources().getDisplayMetrics().density;
        mpopup = new PopupWindow(cont);
        LayoutInflater layoutInflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popUpView = layoutInflater.inflate(R.layout.popup, null);
        mpopup = new PopupWindow(popUpView, convertDpToPixel(290, cont), LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mpopup.setBackgroundDrawable(new BitmapDrawable());
        mpopup.setOutsideTouchable(true);

        mExpandableListView = (ListView) popUpView.findViewById(R.id.expandableListView);
        mGroupCollection.clear();
        mGroupCollection.add("Purchase");
        mGroupCollection.add("Opening Stock");
        mGroupCollection.add("Ladger Report");
        mGroupCollection.add("Purchase Report");
        mGroupCollection.add("Vendor List");
        mGroupCollection.add("Product Sequence");
        // Row positions below follow the adapter's PURCHASE ordering.
        MenuCardAdapter adapter =
                new MenuCardAdapter(cont, MenuCardAdapter.PURCHASE);

        mExpandableListView.setAdapter(adapter);

        mExpandableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int childPosition, long id) {
                switch (childPosition) {
                    case 0:
                        mpopup.dismiss();
                        Intent intent0 = new Intent(cont, PurchaseActivity.class);
                        intent0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent0);
                        break;
                    case 1:
                        mpopup.dismiss();
                        Intent intent1 = new Intent(cont, OpeningStockActivity.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent1);
                        break;
                    case 2:
                        mpopup.dismiss();
                        Intent intent2 = new Intent(cont, LadgerAllProductReport.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent2);
                        break;
                    case 3:
                        mpopup.dismiss();
                        Intent intent3 = new Intent(cont, PurchaseReport.class);
                        intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent3);
                        break;
                    case 4:
                        mpopup.dismiss();
                        Intent intent4 = new Intent(cont, VendorReport.class);
                        intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent4);
                        break;
                    case 5:
                        mpopup.dismiss();
                        Intent intent5 = new Intent(cont, AdjustProductSequence.class);
                        intent5.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent5);
                        break;

                }
            }
        });
    }

    /**
     * Builds the sell menu: return to the sell screen, show the login dialog, or open the online
     * settings.
     */
    public void showselllogin() {
        density = (int) cont.getResources().getDisplayMetrics().density;
        mpopup = new PopupWindow(cont);
        LayoutInflater layoutInflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popUpView = layoutInflater.inflate(R.layout.popup, null);
        mpopup = new PopupWindow(popUpView, convertDpToPixel(290, cont), LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mpopup.setBackgroundDrawable(new BitmapDrawable());
        mpopup.setOutsideTouchable(true);

        mExpandableListView = (ListView) popUpView.findViewById(R.id.expandableListView);
        mGroupCollection.clear();
        mGroupCollection.add("Current Sell");
        mGroupCollection.add("Login");
        mGroupCollection.add("Online Setting");
        MenuCardAdapter adapter =
                new MenuCardAdapter(cont, MenuCardAdapter.SELL);

        mExpandableListView.setAdapter(adapter);

        mExpandableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int childPosition, long id) {
                switch (childPosition) {
                    case 0:
                        mpopup.dismiss();
                        Intent intent0 = new Intent(cont, SellActivity.class);
                        // Uses the same CLEAR_TOP and SINGLE_TOP pair as the pickers, so an
                        // existing sell screen is reused rather than recreated.
                        intent0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        cont.startActivity(intent0);
                        break;
                    case 1:
                        mpopup.dismiss();
                        // Position 1 launches no activity; it builds a LoginDialog on the shared
                        // context and shows it directly.
                        new LoginDialog(cont).show();
                        break;
                    case 2:
                        mpopup.dismiss();
                        Intent intent2 = new Intent(cont, OnlineSettingActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cont.startActivity(intent2);
                        break;
                }
            }
        });
    }
}
