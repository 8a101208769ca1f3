/*
 * Base screen that sets the shared layout with a five-tab bar whose taps open section popups, and
 * a header bar with the store name, counter and clock, scale and printer chips and a zero-stock
 * dot. onCreate loads the layout and finds the containers; onResume rebuilds the popup helper,
 * refreshes the header and starts a 30-second clock tick; onPause stops that tick. Each tab
 * handler calls a show method on the helper, then openMenu, which reads the popup from
 * MainMenuPopupList's static fields, wraps its clicks, shows it under the tab and dims the screen
 * behind. Tab highlighting follows the open popup, otherwise the activity's package.
 */
package com.selrolia.offlinefruitvegpos.app.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.OpenStock;
import com.selrolia.offlinefruitvegpos.data.model.PrintSettings;
import com.selrolia.offlinefruitvegpos.data.prefs.PrefManager;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PocketClinicalBaseActivity extends AppCompatActivity {


    protected LinearLayout mainContainer;
    protected RelativeLayout dataContainer;
    protected LinearLayout titleContainer;
    protected float density;
    protected LayoutInflater layoutInflater;
    /**
     * Set to the activity itself in onCreate before getAllViews, which hands it to the popup
     * helper.
     */
    public Context context;



    private MainMenuPopupList menuPopupList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A permissive thread policy stops StrictMode from flagging disk and network work on the
        // main thread, such as the DaoService calls in refreshHeader.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.baseactivity);
        context = this;
        getAllViews();
    }

    public DisplayMetrics dm;

    /**
     * Needs the base layout to be set already, since every lookup here and the highlight call
     * below read its views.
     */
    public void getAllViews() {
        titleContainer = findViewById(R.id.titleContainer);
        dataContainer = findViewById(R.id.dataContainer);
        mainContainer = findViewById(R.id.mainContainer);

        // Makes the data area fill its LinearLayout parent in both directions.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dataContainer.setLayoutParams(linearParams);
        density = getApplicationContext().getResources().getDisplayMetrics().density;

        menuPopupList = new MainMenuPopupList(context);
        // With no popup open, this marks the tab of the current section.
        highlightTabs(null);
    }

    /** Package fragments that map an activity class to its section tab. */
    private static final String SECTION_SELL = ".feature.sell.";
    private static final String SECTION_PURCHASE = ".feature.purchase.";
    private static final String SECTION_STOCK = ".feature.stock.";
    private static final String SECTION_REPORTS = ".feature.reports.";
    private static final String SECTION_SETTINGS = ".feature.settings.";

    /** Refreshes the header's counter and clock line every 30 seconds. */
    private final Handler clockHandler = new Handler();
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            updateHeaderSubtitle();
            // Posting itself again from inside run keeps the tick going every 30 seconds until
            // removeCallbacks stops it.
            clockHandler.postDelayed(this, 30000);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The menus draw on the screen in front, so the one that comes back takes them over.
        menuPopupList = new MainMenuPopupList(context);
        refreshHeader();
        // Removing any queued tick first keeps a single chain of ticks running.
        clockHandler.removeCallbacks(clockTick);
        clockHandler.postDelayed(clockTick, 30000);
    }

    @Override
    protected void onPause() {
        // Stops the tick so the header is not updated while the screen is paused.
        clockHandler.removeCallbacks(clockTick);
        super.onPause();
    }

    /** {tab root id, icon id, label id, popup-indicator id} per section. */
    private int[][] tabs() {
        // The column order is fixed: highlightTabs reads index 0 as the tab root, 1 as the icon, 2
        // as the label and 3 as the popup indicator.
        return new int[][]{
                {R.id.tabSell, R.id.imgTabSell, R.id.txtTabSell, R.id.chevTabSell},
                {R.id.tabPurchase, R.id.imgTabPurchase, R.id.txtTabPurchase, R.id.chevTabPurchase},
                {R.id.tabStock, R.id.imgTabStock, R.id.txtTabStock, R.id.chevTabStock},
                {R.id.tabReports, R.id.imgTabReports, R.id.txtTabReports, R.id.chevTabReports},
                {R.id.tabSettings, R.id.imgTabSettings, R.id.txtTabSettings, R.id.chevTabSettings}
        };
    }

    /** The tab that owns the activity currently on screen (0 for home / unmapped). */
    private int currentSectionTab() {
        // The first matching fragment wins; for example, a class in a ".feature.stock." package
        // returns the Stock tab id.
        String cls = getClass().getName();
        if (cls.contains(SECTION_SELL)) {
            return R.id.tabSell;
        }
        if (cls.contains(SECTION_PURCHASE)) {
            return R.id.tabPurchase;
        }
        if (cls.contains(SECTION_STOCK)) {
            return R.id.tabStock;
        }
        if (cls.contains(SECTION_REPORTS)) {
            return R.id.tabReports;
        }
        if (cls.contains(SECTION_SETTINGS)) {
            return R.id.tabSettings;
        }
        // 0 matches none of the tab ids, so no tab is shown as selected.
        return 0;
    }

    /**
     * Highlight the tab whose popup is open; with {@code opened == null} (or on
     * popup dismiss) highlight the tab owning the current screen instead.
     */
    private void highlightTabs(View opened) {
        // Follow a popup being opened, otherwise stay on the current section's tab.
        int selected = (opened != null) ? opened.getId() : currentSectionTab();
        final int unselectedText = Color.parseColor("#CFE0FF");
        final int selectedText = Color.WHITE;
        for (int[] t : tabs()) {
            View root = findViewById(t[0]);
            // Layouts without the tab bar skip it; the other three ids are looked up only after
            // the root is found.
            if (root == null) {
                continue;
            }
            boolean isSelected = (t[0] == selected);
            // Resource 0 clears the background of unselected tabs.
            root.setBackgroundResource(isSelected ? R.drawable.bg_tab_selected : 0);
            ((ImageView) findViewById(t[1])).setColorFilter(isSelected ? selectedText : unselectedText);
            ((TextView) findViewById(t[2])).setTextColor(isSelected ? selectedText : unselectedText);
            // The indicator appears only on the tab whose popup is open; plain section
            // highlighting never shows it.
            findViewById(t[3]).setVisibility((opened != null && isSelected) ? View.VISIBLE : View.GONE);
        }
    }

    /** Open a section popup under the tapped tab and keep that tab highlighted while the popup is open. */
    private void openMenu(View anchor) {
        // The popup comes from a static field of MainMenuPopupList, so each click handler makes
        // its show call before openMenu.
        android.widget.PopupWindow popup = MainMenuPopupList.mpopup;

        // Make taps on the menu's card rows send the original index.
        ListView lv = (ListView) MainMenuPopupList.popUpView.findViewById(R.id.expandableListView);
        MenuCardAdapter.mapClicksToOriginalIndex(lv);

        // Reset the tab highlight when the popup closes.
        popup.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                highlightTabs(null);
            }
        });
        // Showing comes before dimBehind, which needs the popup content attached to a window to
        // reach its window layout params.
        popup.showAsDropDown(anchor, 0, 0);
        highlightTabs(anchor);
        dimBehind(popup);
    }

    /**
     * Dim everything behind the popup.
     */
    private void dimBehind(android.widget.PopupWindow popup) {
        try {
            // The root view of a shown popup is the popup's own window view, so its layout params
            // are window params that can be updated in place.
            View container = popup.getContentView().getRootView();
            android.view.WindowManager wm = (android.view.WindowManager) getSystemService(WINDOW_SERVICE);
            android.view.WindowManager.LayoutParams p =
                    (android.view.WindowManager.LayoutParams) container.getLayoutParams();
            // FLAG_DIM_BEHIND together with dimAmount 0.30 darkens whatever lies behind the popup
            // by 30 percent.
            p.flags |= android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.30f;
            wm.updateViewLayout(container, p);
        } catch (Exception e) {
            // A failure here only loses the dimming; the popup stays open.
            e.printStackTrace();
        }
    }

    /**
     * Fill the header bar: store name + initials badge, counter and live
     * date/time, hardware chips and the stock dot.
     */
    private void refreshHeader() {
        TextView title = findViewById(R.id.txtHdrStore);
        if (title == null) {
            return; // this layout has no header bar
        }
        String store = "";
        try {
            // The store name comes from AppSetting row 1; a failure or a missing name leaves store
            // empty, so the default below is used.
            AppSetting setting = (AppSetting) DaoService.getInstance(this)
                    .executeService("AppSetting", "get", new BaseEntity(1L), null);
            if (setting != null && setting.getStoreName() != null) {
                store = setting.getStoreName().trim();
            }
        } catch (Exception ignored) {
        }
        if (store.length() == 0) {
            // This fallback gives the initials "FV".
            store = "Fruit & Veg POS";
        }
        title.setText(store);
        ((TextView) findViewById(R.id.txtHdrBadge)).setText(initials(store));

        updateHeaderSubtitle();

        String connection = PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE);
        // Connection types U, B and BL, compared without case, count as a scale; a missing
        // preference or any other value shows "No scale".
        boolean hasScale = connection != null
                && (connection.equalsIgnoreCase("U") || connection.equalsIgnoreCase("B")
                || connection.equalsIgnoreCase("BL"));
        styleChip(R.id.chipHdrScale, R.id.imgHdrScale, R.id.txtHdrScale,
                hasScale, hasScale ? "Scale" : "No scale");
        boolean hasPrinter = hasPrinter();
        styleChip(R.id.chipHdrPrinter, R.id.imgHdrPrinter, R.id.txtHdrPrinter,
                hasPrinter, hasPrinter ? "Printer" : "No printer");

        // Dot on the Stock tab while any product is at zero closing balance.
        View stockDot = findViewById(R.id.dotTabStock);
        if (stockDot != null) {
            // hasZeroStock runs on every refresh and reads every stock row.
            stockDot.setVisibility(hasZeroStock() ? View.VISIBLE : View.GONE);
        }
    }

    /** “Counter · date, time” line — re-run every 30s so the clock stays live. */
    private void updateHeaderSubtitle() {
        TextView sub = findViewById(R.id.txtHdrSub);
        if (sub == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String counter = prefs.getString(Apputil.COUNTERNAME_PREF, "");
        // A fixed English locale keeps the month names the same on every device; the pattern gives
        // day, short month and 24-hour time.
        String when = new SimpleDateFormat("dd MMM, HH:mm", Locale.ENGLISH).format(new Date());
        // Without a counter name, only the date and time are shown.
        sub.setText(counter != null && counter.trim().length() > 0
                ? counter.trim() + " \u00b7 " + when : when);
    }

    /** Set a header chip's background, icon tint and text for the ok or bad state. */
    private void styleChip(int chipId, int dotId, int textId, boolean ok, String label) {
        // The ok state uses dark ink on the ok chip background, and the bad state uses white.
        int ink = ok ? ContextCompat.getColor(this, R.color.colorTextDark) : Color.WHITE;
        findViewById(chipId).setBackgroundResource(ok ? R.drawable.bg_hdr_chip_ok : R.drawable.bg_hdr_chip_bad);
        ((ImageView) findViewById(dotId)).setColorFilter(ink);
        TextView text = findViewById(textId);
        text.setText(label);
        text.setTextColor(ink);
    }

    /** True when a printer is switched on or a print method is saved. */
    private boolean hasPrinter() {
        try {
            // Either printer flag stored as "1" is enough, and then the database is not read.
            if ("1".equals(SharedPref.getString(this, SharedPref.PRINTER))
                    || "1".equals(SharedPref.getString(this, SharedPref.USBPRINTER))) {
                return true;
            }
            // Otherwise print settings row 1 must exist and hold a non-blank print method; any
            // exception counts as no printer.
            PrintSettings settings = DaoService.dbHelper.queryById((long) 1, PrintSettings.class);
            return settings != null && settings.getPrintMethod() != null
                    && settings.getPrintMethod().toString().trim().length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** True if any stocked product sits at zero (or below) closing balance. */
    private boolean hasZeroStock() {
        try {
            // Counting first gives an early exit for an empty table and supplies the record limit
            // for the find below.
            long count = (Long) DaoService.getInstance(this)
                    .executeService("OpenStock", "count", new OpenStock(), null);
            if (count == 0) {
                return false;
            }
            ExtraParams prms = new ExtraParams();
            // Passing the count as the limit asks the find for as many rows as exist.
            prms.setMaxrecord(count);
            @SuppressWarnings("unchecked")
            List<OpenStock> records = (List<OpenStock>) DaoService.getInstance(this)
                    .executeService("OpenStock", "find", new OpenStock(), prms);
            for (OpenStock row : records) {
                // A zero or negative closing balance counts, so a single such row shows the dot.
                if (row.getOsclosebal() <= 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Errors are printed and the method returns false, which hides the dot.
            e.printStackTrace();
        }
        return false;
    }

    /** Up-to-two initials from the store name, e.g. “Fruit &amp; Veg POS” → “FV”. */
    private static String initials(String name) {
        // Splitting on runs of whitespace turns "Fruit & Veg POS" into Fruit, &, Veg and POS; the
        // & is skipped because it is not a letter or digit, F and V are taken, and the loop stops
        // at two, giving "FV".
        String[] words = name.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String w : words) {
            // The length check covers the single empty word that splitting an empty name produces.
            if (w.length() > 0 && Character.isLetterOrDigit(w.charAt(0))) {
                out.append(Character.toUpperCase(w.charAt(0)));
            }
            if (out.length() == 2) {
                break;
            }
        }
        // A name with no letter or digit at any word start, such as "& -", also falls back to
        // "FV"; a single word such as "Mart" gives just "M".
        return out.length() == 0 ? "FV" : out.toString();
    }

    public void onClickSell(View v) {
        // This runs before openMenu, which then reads the popup from MainMenuPopupList's static
        // fields.
        menuPopupList.showselllogin();
        openMenu(v);
    }

    public void onClickPurchase(View v) {
        menuPopupList.showPurchase();
        openMenu(v);
    }

    public void onClickStock(View v) {
        menuPopupList.showStock();
        openMenu(v);
    }

    public void onClickProducts(View v) {
        menuPopupList.showpopupprd();
        openMenu(v);
    }

    public void onClickHistory(View v) {
        menuPopupList.showpopuphistory();
        openMenu(v);
    }


}
