/*
 * Shows each product's stock balance with tiles for product, in-stock, low and out-of-stock
 * counts, and narrows the list with category chips, level chips and a delayed text search. Product
 * and stock rows are read in full through DaoService into fields. reloadStock recomputes the
 * tiles, rebuilds the chips and calls applyFilter, which refills shownStock; both the list adapter
 * and the export read shownStock. The add dialog inserts an OpenStock row plus a Ladger row, while
 * the adjust dialog inserts a Ladger row and updates the existing OpenStock row. After a save
 * attempt, each dialog calls reloadStock so the screen reloads from the database. A
 * WeightScaleLink follows the activity lifecycle so either dialog can fill its quantity from a
 * connected scale.
 */
package com.selrolia.offlinefruitvegpos.feature.purchase.openingstock;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.BaseUnit;
import com.selrolia.offlinefruitvegpos.data.model.Ladger;
import com.selrolia.offlinefruitvegpos.data.model.OpenStock;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.prefs.PrefManager;
import com.selrolia.offlinefruitvegpos.feature.purchase.ledger.LadgerReportActivity;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportExport;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.hardware.scale.WeightScaleLink;
import com.selrolia.offlinefruitvegpos.ui.Apputil;
import com.selrolia.offlinefruitvegpos.ui.GridImageCache;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Opening stock. Add starting stock per product (with
 * already-has-stock protection); adjustments and wastage both update the
 * balance and write a ledger row, so every quantity change is traceable.
 */
public class OpeningStockActivity extends PocketClinicalBaseActivity {

    /**
     * A balance above zero but below this limit counts as low, and exactly 5 counts as normal
     * stock. For example, 4.99 is low and 5.0 is not.
     */
    private static final double LOW_LIMIT = 5;

    /**
     * Modes tell resultOf how the entered quantity becomes the new balance. Add and Remove work
     * relative to the current balance, Set replaces it, and Wastage subtracts like Remove but is
     * written to the ledger with its own type.
     */
    private static final int MODE_ADD = 0;
    private static final int MODE_REMOVE = 1;
    private static final int MODE_WASTAGE = 2;
    private static final int MODE_SET = 3;

    /**
     * Assigned in onCreate. Used as the context for toasts, DAO calls and chip building, including
     * from inside anonymous listeners.
     */
    static Context cont;

    /**
     * Replaced in full by loadProducts. The add dialog offers only those entries that have no
     * stock row yet.
     */
    protected static List<Product> listOfProductstk = new ArrayList<>();
    /**
     * Gives two decimal places for balances in dialogs, e.g. 3.456 shows as "3.46".
     */
    private final NumberFormat formatter = new DecimalFormat("#0.00");

    private View screen;
    private ListView lvOpeningStock;
    private TextView txtOsEmpty;
    private LinearLayout layCategories;
    private LinearLayout layLevels;
    private EditText edtOsSearch;
    private WeightScaleLink scaleLink;

    private StockAdapter adapter;
    /**
     * An empty string means no category filter. Otherwise it holds a chip key such as
     * "Uncategorized", as produced by chipCategory.
     */
    private String category = "";
    /**
     * LEVEL_ALL serves both as "no level filter" and as levelOf's result for a balance at or above
     * LOW_LIMIT.
     */
    private static final int LEVEL_ALL = 0, LEVEL_LOW = 1, LEVEL_OUT = 2;
    private int level = LEVEL_ALL;

    private final Handler searchHandler = new Handler();
    /**
     * Runs the filter after search typing pauses, as scheduled by the text watcher below.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            applyFilter();
        }
    };

    /**
     * stocks holds every row from the last reload. shownStock is the filtered subset that the
     * adapter, the empty message and the export read.
     */
    private List<OpenStock> stocks = new ArrayList<>();
    private final List<OpenStock> shownStock = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every DAO call in this activity runs on the main thread, and this permit-all policy
        // stops StrictMode from flagging that disk access.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuses a generic report layout. Its periods row hosts the category chips, and its extras
        // row hosts the Low/Out level chips.
        screen = layoutInflater.inflate(R.layout.activity_sales_summary, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dataContainer.addView(screen);
        cont = this;

        DaoService.getInstance(this);

        ReportUi.header(screen, R.drawable.ic_os_warehouse, "Opening stock",
                "Set starting stock, adjust counts and record wastage");
        View btnAdd = screen.findViewById(R.id.btnRpSecondary);
        btnAdd.setVisibility(View.VISIBLE);
        ((ImageView) screen.findViewById(R.id.imgRpSecondary)).setImageResource(R.drawable.ic_pm_plus);
        ((TextView) screen.findViewById(R.id.txtRpSecondary)).setText("Add stock");
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        screen.findViewById(R.id.btnRpExport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export();
            }
        });

        // The third and fourth KPI tiles get the same amber and red drawables and text colors used
        // for the Low and Out tags and chips.
        screen.findViewById(R.id.layRpKpi3).setBackgroundResource(R.drawable.bg_ds_icon_amber);
        screen.findViewById(R.id.layRpKpi4).setBackgroundResource(R.drawable.bg_ds_icon_red);
        ((TextView) screen.findViewById(R.id.txtRpKpiValue3)).setTextColor(Color.parseColor("#633806"));
        ((TextView) screen.findViewById(R.id.txtRpKpiValue4)).setTextColor(Color.parseColor("#791F1F"));

        lvOpeningStock = (ListView) screen.findViewById(R.id.lvRpRows);
        txtOsEmpty = (TextView) screen.findViewById(R.id.txtRpEmpty);
        layCategories = (LinearLayout) screen.findViewById(R.id.layRpPeriods);
        layLevels = (LinearLayout) screen.findViewById(R.id.layRpExtras);
        edtOsSearch = (EditText) screen.findViewById(R.id.edtRpSearch);
        edtOsSearch.setHint("Search name or ID");

        adapter = new StockAdapter();
        lvOpeningStock.setAdapter(adapter);

        edtOsSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending filter and schedules it again 300 ms later, so
                // typing "apple" quickly filters only once.
                searchHandler.removeCallbacks(searchRunnable);
                searchHandler.postDelayed(searchRunnable, 300);
            }
        });

        // The two TextViews passed here are never added to the screen. The dialogs read the weight
        // only through getWeight.
        scaleLink = new WeightScaleLink(this, new TextView(this), new TextView(this));
        scaleLink.onCreate();

        // Products must be loaded before the add dialog can list them. reloadStock ends in
        // applyFilter, which needs the search field and adapter set up above.
        loadProducts();
        reloadStock();
    }

    @Override
    protected void onStart() {
        super.onStart();
        scaleLink.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scaleLink.onResume();
    }

    @Override
    protected void onPause() {
        // The scale link is paused before the superclass call, mirroring onStart and onResume,
        // where it is started after.
        scaleLink.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        scaleLink.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending search so applyFilter cannot run against this activity after it is
        // destroyed.
        searchHandler.removeCallbacks(searchRunnable);
        scaleLink.onDestroy();
        super.onDestroy();
    }

    private void loadProducts() {
        // The count is passed as the max record setting, so the single "find" call returns every
        // product.
        long totalcount = (long) DaoService.getInstance(cont).executeService("Product", "count", new Product(), null);
        ExtraParams obj = new ExtraParams();
        obj.setMaxrecord(totalcount);
        listOfProductstk = (List<Product>) DaoService.getInstance(cont).executeService("Product", "find", new Product(), obj);
    }

    private void reloadStock() {
        // Same count-then-find pattern as loadProducts. It reads every stock row, replacing the
        // previous list.
        long totalcount = (long) DaoService.getInstance(cont).executeService("OpenStock", "count", new OpenStock(), null);
        ExtraParams obj = new ExtraParams();
        obj.setMaxrecord(totalcount);
        stocks = (List<OpenStock>) DaoService.getInstance(cont).executeService("OpenStock", "find", new OpenStock(), obj);

        // Each row is either out of stock or in stock, and low is a subset of in stock. For
        // balances 0, 3 and 12 the tiles read Products 3, In stock 2, Low 1, Out 1.
        int inStock = 0, lowCount = 0, outCount = 0;
        for (OpenStock s : stocks) {
            int lvl = levelOf(s);
            if (lvl == LEVEL_OUT) {
                outCount++;
            } else {
                inStock++;
                if (lvl == LEVEL_LOW) {
                    lowCount++;
                }
            }
        }
        ReportUi.kpi(screen, 0, "Products", "" + stocks.size());
        ReportUi.kpi(screen, 1, "In stock", "" + inStock);
        // The cast prints the limit as "5" rather than "5.0".
        ReportUi.kpi(screen, 2, "Low (below " + (long) LOW_LIMIT + ")", "" + lowCount);
        ReportUi.kpi(screen, 3, "Out of stock", "" + outCount);

        // Chips are rebuilt with the new counts before filtering, because buildChips may clear a
        // category that no longer exists.
        buildChips(lowCount, outCount);
        applyFilter();
    }

    /**
     * Any balance at or below zero, including negatives from a removal larger than the stock, is
     * LEVEL_OUT. For example, -2 and 0 are out, 3 is low and 12 is LEVEL_ALL.
     */
    private static int levelOf(OpenStock s) {
        double bal = s.getOsclosebal();
        if (bal <= 0) {
            return LEVEL_OUT;
        }
        if (bal < LOW_LIMIT) {
            return LEVEL_LOW;
        }
        return LEVEL_ALL;
    }

    /**
     * categoryOf returns an empty string on failure. Empty and blank names are grouped under one
     * "Uncategorized" chip, and other names are trimmed so " Fruit" and "Fruit" share a chip.
     */
    private String chipCategory(OpenStock s) {
        String c = categoryOf(s);
        return c == null || c.trim().length() == 0 ? "Uncategorized" : c.trim();
    }

    private void buildChips(int low, int out) {
        // LinkedHashMap keeps categories in the order first seen in stocks, so chip order follows
        // row order.
        final Map<String, Integer> tally = new LinkedHashMap<>();
        for (OpenStock s : stocks) {
            String c = chipCategory(s);
            tally.put(c, (tally.containsKey(c) ? tally.get(c) : 0) + 1);
        }
        // If the selected category vanished after a reload, fall back to all. Otherwise the list
        // would stay empty with no chip shown as active.
        if (category.length() > 0 && !tally.containsKey(category)) {
            category = "";
        }
        final List<String> key = new ArrayList<>(tally.keySet());
        // Slot 0 is "All N". Category i goes to chip i+1 with its row count, e.g. "Fruit 4", and
        // activeCat points at the selected one, or at 0 when none is selected.
        String[] labels = new String[key.size() + 1];
        labels[0] = "All " + stocks.size();
        int activeCat = 0;
        for (int i = 0; i < key.size(); i++) {
            labels[i + 1] = key.get(i) + " " + tally.get(key.get(i));
            if (key.get(i).equals(category)) {
                activeCat = i + 1;
            }
        }
        // A tap on chip 0 clears the category, and any other chip maps back through key. The chips
        // are then rebuilt so the new selection is highlighted.
        ReportUi.chips(cont, layCategories, labels, activeCat, -1, 0, new ReportUi.ChipListener() {
            @Override
            public void onChip(int index) {
                category = index == 0 ? "" : key.get(index - 1);
                // low and out are the counts from the last reloadStock. They stay valid because
                // the stock list only changes through another reload.
                buildChips(low, out);
                applyFilter();
            }
        });

        String[] levelLabels = {"Low " + low, "Out " + out};
        // The active chip index is 0 for Low, 1 for Out and -1 when no level filter is set.
        ReportUi.chips(cont, layLevels, levelLabels, level == LEVEL_LOW ? 0 : level == LEVEL_OUT ? 1 : -1, -1, 0,
                new ReportUi.ChipListener() {
                    @Override
                    public void onChip(int index) {
                        int lv = index == 0 ? LEVEL_LOW : LEVEL_OUT;
                        // Tapping the active level chip turns it off, and tapping the other
                        // switches to it. For example, with Low active, tapping Low returns to all
                        // and tapping Out selects Out.
                        level = level == lv ? LEVEL_ALL : lv;
                        buildChips(low, out);
                        applyFilter();
                    }
                });
        // Inactive level chips are tinted amber (Low) and red (Out), and the active one keeps the
        // chip row's own styling. This relies on the chips being TextView children in label order.
        if (level != LEVEL_LOW) {
            ((TextView) layLevels.getChildAt(0)).setBackgroundResource(R.drawable.bg_ds_icon_amber);
            ((TextView) layLevels.getChildAt(0)).setTextColor(Color.parseColor("#633806"));
        }
        if (level != LEVEL_OUT) {
            ((TextView) layLevels.getChildAt(1)).setBackgroundResource(R.drawable.bg_ds_icon_red);
            ((TextView) layLevels.getChildAt(1)).setTextColor(Color.parseColor("#791F1F"));
        }
    }

    /**
     * All three tests must pass: category, level, then search text. The text matches if the short
     * or long name contains it, or if it equals the product ID exactly. So "12" keeps ID 12 and
     * any name containing "12", but not ID 120 unless its name matches.
     */
    private void applyFilter() {
        String q = edtOsSearch.getText().toString().trim().toLowerCase();
        shownStock.clear();
        for (OpenStock s : stocks) {
            if (category.length() > 0 && !category.equals(chipCategory(s))) {
                continue;
            }
            if (level != LEVEL_ALL && levelOf(s) != level) {
                continue;
            }
            if (q.length() > 0) {
                String nm = s.getOsprname() == null ? "" : s.getOsprname().toLowerCase();
                String fn = "";
                try {
                    // A missing product or long name throws here and leaves the long name empty,
                    // so only the short name and ID are matched.
                    fn = s.getOsproductForeign().getPrdLongName().toLowerCase();
                } catch (Exception ignored) {
                }
                if (!nm.contains(q) && !fn.contains(q)
                        && !String.valueOf(s.getOsprid()).equals(q)) {
                    continue;
                }
            }
            shownStock.add(s);
        }
        // The adapter reads shownStock directly, so it is notified only after the list has been
        // fully rebuilt.
        adapter.notifyDataSetChanged();
        boolean empty = shownStock.isEmpty();
        lvOpeningStock.setVisibility(empty ? View.GONE : View.VISIBLE);
        txtOsEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        // Tells "no data at all" apart from "filters hide everything".
        txtOsEmpty.setText(stocks.isEmpty()
                ? "No opening stock yet. Tap Add stock to set the starting stock for a product."
                : "No products match.");
    }

    /**
     * Any null along the product-to-category chain gives an empty string instead of an exception.
     */
    private String categoryOf(OpenStock s) {
        try {
            return s.getOsproductForeign().getCategoryType().getCategoryName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A product with no base unit, or no unit name, gives an empty string.
     */
    private String unitOf(Product p) {
        try {
            return p.getBaseUnitType().getBaseUnitName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Formatting and parsing with "dd/MM/yyyy HH:mm" drops seconds and milliseconds, so
     * 14:05:37.250 becomes 14:05:00.000. If parsing fails, the full current time is used.
     */
    private Date now() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            return dateFormat.parse(dateFormat.format(Calendar.getInstance().getTime()));
        } catch (ParseException e) {
            return new Date();
        }
    }

    private Dialog buildDialog(int layout) {
        final Dialog m_dialog = new Dialog(this);
        m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_dialog.setContentView(layout);
        // The dialog is not cancelable, so back or an outside tap does not close it; only the
        // Cancel and Save handlers dismiss it.
        m_dialog.setCancelable(false);
        m_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The transparent window background lets the layout's own background show, and the width
        // fills the screen.
        m_dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return m_dialog;
    }

    /** Shows the USE WEIGHT button for scale connection types and fills the quantity from the scale. */
    private void setUpUseWeight(Dialog dialog, final EditText edtQuantity) {
        View btnUseWeight = dialog.findViewById(R.id.btnOsUseWeight);
        String type = PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE);
        // Only the connection types U, B and BL show the button. A missing preference or any other
        // value hides it.
        btnUseWeight.setVisibility(type != null && (type.equalsIgnoreCase("U") || type.equalsIgnoreCase("B")
                || type.equalsIgnoreCase("BL")) ? View.VISIBLE : View.GONE);
        btnUseWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double weight = scaleLink.getWeight();
                // A reading of zero or below is treated as no weight, and the quantity field is
                // left unchanged.
                if (weight <= 0) {
                    Toast.makeText(cont, "No weight from the scale. Check the scale connection.",
                            Toast.LENGTH_LONG).show();
                } else {
                    // Locale.US forces a '.' decimal separator so parseQuantity can read the text
                    // back, e.g. 1.2345 becomes "1.235". The cursor is then moved to the end.
                    edtQuantity.setText(String.format(Locale.US, "%.3f", weight));
                    edtQuantity.setSelection(edtQuantity.getText().length());
                }
            }
        });
    }

    /**
     * Returns -1 for empty or unparseable text. Callers treat any negative result, including typed
     * values like "-3", as invalid.
     */
    private double parseQuantity(EditText edtQuantity) {
        try {
            return Double.parseDouble(edtQuantity.getText().toString().trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private void showAddDialog() {
        final Dialog m_dialog = buildDialog(R.layout.dialog_add_opening_stock);
        final AutoCompleteTextView edtProduct = m_dialog.findViewById(R.id.edtOsProduct);
        final TextView txtUnit = m_dialog.findViewById(R.id.txtOsUnitInfo);
        final TextView txtStock = m_dialog.findViewById(R.id.txtOsStockInfo);
        final EditText edtQuantity = m_dialog.findViewById(R.id.edtOsQuantity);
        Button btnSave = m_dialog.findViewById(R.id.btnOsDialogSave);
        btnSave.setText("Add stock");

        // Only products without a stock row are listed. A repeated short name gets its ID
        // appended, so a second "Apple" with ID 7 becomes "Apple (ID 7)", while the first keeps
        // its plain name.
        final Map<String, Product> byLabel = new HashMap<>();
        final List<String> labels = new ArrayList<>();
        for (Product p : listOfProductstk) {
            if (findStock((int) p.getId()) != null) {
                continue;
            }
            String label = p.getPrdShortName();
            if (byLabel.containsKey(label)) {
                label = label + " (ID " + p.getId() + ")";
            }
            byLabel.put(label, p);
            labels.add(label);
        }
        // A one-element array lets the listeners below change the selection.
        final Product[] selected = new Product[1];
        edtProduct.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_dropdown_modern, labels));
        edtProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtProduct.showDropDown();
            }
        });
        edtProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the tapped label back to its product. The quantity field gets focus only
                // when that lookup succeeds.
                selected[0] = byLabel.get(parent.getItemAtPosition(position).toString());
                if (selected[0] != null) {
                    edtQuantity.requestFocus();
                }
            }
        });
        edtProduct.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typed text selects a product only if it equals a label exactly after trimming,
                // and partial text clears the selection. Current stock shows 0 because every
                // listed product has no stock row yet.
                Product p = byLabel.get(s.toString().trim());
                selected[0] = p;
                txtUnit.setText(p == null ? "Unit: -" : "Unit: " + unitOf(p));
                txtStock.setText(p == null ? "Current stock: -"
                        : "Current stock: " + formatter.format(0));
            }
        });
        setUpUseWeight(m_dialog, edtQuantity);

        m_dialog.findViewById(R.id.btnOsDialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_dialog.dismiss();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Product p = selected[0];
                if (p == null) {
                    Toast.makeText(cont, "Select a product.", Toast.LENGTH_LONG).show();
                    return;
                }
                double qty = parseQuantity(edtQuantity);
                // Zero is accepted here, so a product can start with an empty balance. Adjustments
                // reject zero.
                if (qty < 0) {
                    Toast.makeText(cont, "Enter a valid quantity.", Toast.LENGTH_LONG).show();
                    return;
                }
                int prid = (int) p.getId();
                // This re-checks against the in-memory list from the last reload, so a second add
                // for the same product is refused.
                if (findStock(prid) != null) {
                    Toast.makeText(cont, p.getPrdShortName() + " already has opening stock.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // The stock row is inserted before its ledger row. The ledger entry runs from
                    // 0 to the quantity, e.g. qty 10 gives plus 10, minus 0, open 0, close 10.
                    OpenStock row = new OpenStock();
                    row.setOsprid(prid);
                    row.setOsprname(p.getPrdShortName());
                    row.setOsclosebal(qty);
                    row.setOsproductForeign(p);
                    DaoService.getInstance(cont).executeService("OpenStock", "insert", row, null);

                    Ladger ladger = new Ladger();
                    ladger.setLadgerDate(now());
                    ladger.setLadgertype("Opening");
                    ladger.setLadgerprid(prid);
                    ladger.setLadgerprname(p.getPrdShortName());
                    ladger.setDocautono("");
                    ladger.setDocno("");
                    ladger.setQtyplus(qty);
                    ladger.setQtyminus(0.0);
                    ladger.setLdopenbal(0.0);
                    ladger.setLdclosebal(qty);
                    ladger.setLbaseunitForeign(p.getBaseUnitType());
                    DaoService.getInstance(cont).executeService("Ladger", "insert", ladger, null);

                    Toast.makeText(cont, "Opening stock added.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(cont, "Couldn't add opening stock. Try again.", Toast.LENGTH_LONG).show();
                }
                // The dialog is dismissed and the list reloaded after both success and failure, so
                // the screen shows what was actually stored.
                m_dialog.dismiss();
                reloadStock();
            }
        });
        m_dialog.show();
    }

    /**
     * Linear search over the last loaded stock list. It returns the first row for the product, or
     * null if none exists.
     */
    private OpenStock findStock(int productId) {
        for (OpenStock s : stocks) {
            if (s.getOsprid() == productId) {
                return s;
            }
        }
        return null;
    }

    /**
     * initialMode comes from the row button that was tapped, either Add or Wastage, and the user
     * can switch segments afterwards.
     */
    private void showAdjustDialog(final OpenStock stock, int initialMode) {
        final Dialog m_dialog = buildDialog(R.layout.dialog_adjust_stock);
        final TextView txtTitle = m_dialog.findViewById(R.id.txtOsDialogTitle);
        final TextView txtSubtitle = m_dialog.findViewById(R.id.txtOsDialogSubtitle);
        final EditText edtQuantity = m_dialog.findViewById(R.id.edtOsQuantity);
        final TextView txtFrom = m_dialog.findViewById(R.id.txtOsPreviewFrom);
        final TextView txtTo = m_dialog.findViewById(R.id.txtOsPreviewTo);
        final double old = stock.getOsclosebal();
        // When the product link is missing, the unit is null, the label is empty, and the ledger
        // row gets no unit.
        final BaseUnit uom = stock.getOsproductForeign() == null ? null : stock.getOsproductForeign().getBaseUnitType();
        final String unit = uom == null ? "" : uom.getBaseUnitName();
        final String name = stock.getOsprname();

        // The mode is held in an array so the segment listeners can change it and refresh can read
        // it.
        final int[] mode = {initialMode};
        txtSubtitle.setText("Unit: " + unit + " \u00b7 Current stock: " + formatter.format(old));
        txtFrom.setText(formatter.format(old));

        // refresh updates the title, the segment styles and the balance preview. A negative or
        // invalid quantity previews as 0, and a result below zero is drawn in the offline color,
        // e.g. old 8 with Remove 10 previews "-2.00".
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                txtTitle.setText((mode[0] == MODE_WASTAGE ? "Wastage \u00b7 " : "Adjust stock \u00b7 ") + name);
                styleSegment(m_dialog, R.id.segOsAdd, R.id.imgSegOsAdd, R.id.txtSegOsAdd, mode[0] == MODE_ADD, false);
                styleSegment(m_dialog, R.id.segOsRemove, R.id.imgSegOsRemove, R.id.txtSegOsRemove, mode[0] == MODE_REMOVE, false);
                styleSegment(m_dialog, R.id.segOsWastage, R.id.imgSegOsWastage, R.id.txtSegOsWastage, mode[0] == MODE_WASTAGE, true);
                double qty = Math.max(parseQuantity(edtQuantity), 0);
                double newBalance = resultOf(mode[0], old, qty);
                txtTo.setText(formatter.format(newBalance) + " " + unit);
                txtTo.setTextColor(newBalance < 0
                        ? ContextCompat.getColor(cont, R.color.colorOffline)
                        : ContextCompat.getColor(cont, R.color.colorPrimary));
            }
        };

        // Each pair maps a segment view ID to the mode it selects.
        int[][] segments = {{R.id.segOsAdd, MODE_ADD}, {R.id.segOsRemove, MODE_REMOVE},
                {R.id.segOsSet, MODE_SET}, {R.id.segOsWastage, MODE_WASTAGE}};
        for (final int[] s : segments) {
            m_dialog.findViewById(s[0]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mode[0] = s[1];
                    refresh.run();
                }
            });
        }
        edtQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refresh.run();
            }
        });
        setUpUseWeight(m_dialog, edtQuantity);
        // The first refresh runs before the dialog is shown, so the title, segments and preview
        // match initialMode.
        refresh.run();

        m_dialog.findViewById(R.id.btnOsDialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_dialog.dismiss();
            }
        });
        m_dialog.findViewById(R.id.btnOsDialogSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double qty = parseQuantity(edtQuantity);
                // Invalid and negative input is refused in every mode, and zero is refused except
                // in Set, where 0 is a real target balance.
                if (qty < 0 || (qty == 0 && mode[0] != MODE_SET)) {
                    Toast.makeText(cont, "Enter a valid quantity.", Toast.LENGTH_LONG).show();
                    return;
                }
                double newBalance = resultOf(mode[0], old, qty);
                // For Set, a target within 0.0005 of the current balance is refused as no change.
                // Otherwise qty becomes the size of the change, e.g. old 8 set to 5 gives qty 3
                // recorded as minus 3.
                if (mode[0] == MODE_SET) {
                    if (Math.abs(newBalance - old) < 0.0005) {
                        Toast.makeText(cont, "Stock is already " + formatter.format(old) + ".",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    qty = Math.abs(newBalance - old);
                }
                // The direction decides whether qty goes to plus or minus. A removal larger than
                // the balance is still saved, e.g. old 2 with remove 5 gives new -3 and minus 5.
                boolean inward = newBalance > old;
                try {
                    Ladger ladger = new Ladger();
                    ladger.setLadgerDate(now());
                    ladger.setLadgertype(mode[0] == MODE_WASTAGE ? "Wastage" : "Adjust");
                    ladger.setLadgerprid(stock.getOsprid());
                    ladger.setLadgerprname(name);
                    ladger.setDocautono("");
                    ladger.setDocno("");
                    ladger.setQtyplus(inward ? qty : 0.0);
                    ladger.setQtyminus(inward ? 0.0 : qty);
                    ladger.setLdopenbal(old);
                    ladger.setLdclosebal(newBalance);
                    ladger.setLbaseunitForeign(uom);

                    // The ledger row is written before the balance update, and its open and close
                    // values come from the preview math above.
                    DaoService.getInstance(cont).executeService("Ladger", "insert", ladger, null);
                    stock.setOsclosebal(newBalance);
                    DaoService.getInstance(cont).executeService("OpenStock", "update", stock, null);
                    Toast.makeText(cont, mode[0] == MODE_WASTAGE ? "Wastage saved." : "Stock adjusted.",
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(cont, "Couldn't save the change. Try again.", Toast.LENGTH_LONG).show();
                }
                m_dialog.dismiss();
                // Reloading refreshes the tiles, chips and list with the updated balance, whether
                // or not the save succeeded.
                reloadStock();
            }
        });
        m_dialog.show();
    }

    /**
     * Set returns qty, Add returns old + qty, and any other mode subtracts. For old 8 and qty 3:
     * Add gives 11, Remove and Wastage give 5, and Set gives 3.
     */
    private static double resultOf(int mode, double old, double qty) {
        if (mode == MODE_SET) {
            return qty;
        }
        return mode == MODE_ADD ? old + qty : old - qty;
    }

    /**
     * An active segment gets the primary or danger background with opaque white (-1) for its icon
     * and text. An inactive one gets a transparent background, with dark text or, for danger, the
     * offline color.
     */
    private void styleSegment(Dialog dialog, int segment, int icon, int text, boolean active, boolean danger) {
        int color = ContextCompat.getColor(this,
                danger ? R.color.colorOffline : R.color.colorTextDark);
        if (active) {
            color = -1;
        }
        View view = dialog.findViewById(segment);
        if (active) {
            view.setBackgroundResource(danger ? R.drawable.bg_os_segment_danger : R.drawable.bg_os_segment_primary);
        } else {
            view.setBackgroundColor(0);
        }
        ((ImageView) dialog.findViewById(icon)).setColorFilter(color);
        ((TextView) dialog.findViewById(text)).setTextColor(color);
    }

    /**
     * Stores the product ID and name under the Apputil ledger keys and commits synchronously
     * before the ledger report is started. This screen is finished first.
     */
    private void openLedger(OpenStock stock) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Apputil.PREF_PRDID_LADGER, stock.getOsprid());
        editor.putString(Apputil.PREF_PRDNM_LADGER, stock.getOsprname());
        editor.commit();
        finish();
        startActivity(new Intent(this, LadgerReportActivity.class));
    }

    /**
     * Exports only shownStock, so the file matches the current category, level and search filters.
     * A row with no product gets an empty unit.
     */
    private void export() {
        List<List<String>> rows = new ArrayList<>();
        for (OpenStock s : shownStock) {
            Product product = s.getOsproductForeign();
            rows.add(Arrays.asList(String.valueOf(s.getOsprid()), String.valueOf(s.getOsprname()), chipCategory(s),
                    product == null ? "" : unitOf(product), ReportUi.qty(s.getOsclosebal())));
        }
        ReportExport.export(cont, "openingstock",
                Arrays.asList("Product ID", "Product Name", "Category", "Unit", "Current Stock"), rows);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Back returns to the sell screen. CLEAR_TOP with SINGLE_TOP reuses an existing instance
        // on the back stack instead of stacking a new one.
        Intent i = new Intent(this, SellActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Caches a row's views so recycled rows skip the findViewById lookups.
     */
    static class Holder {
        View row;
        ImageView thumb;
        ImageView placeholder;
        TextView name;
        TextView meta;
        TextView stock;
        TextView tag;
        TextView unit;
        ImageButton adjust;
        ImageButton wastage;
        ImageButton ledger;
    }

    /**
     * Backed by shownStock, and the position serves as the item ID, so IDs change whenever the
     * filter changes.
     */
    class StockAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shownStock.size();
        }

        @Override
        public Object getItem(int position) {
            return shownStock.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder h;
            View row = convertView;
            // Views are looked up only when a new row is inflated. A recycled row reuses the
            // Holder stored in its tag.
            if (row == null) {
                row = layoutInflater.inflate(R.layout.item_opening_stock, parent, false);
                h = new Holder();
                h.row = row.findViewById(R.id.layOsRow);
                h.thumb = (ImageView) row.findViewById(R.id.imgOsThumb);
                h.placeholder = (ImageView) row.findViewById(R.id.imgOsThumbPlaceholder);
                h.name = (TextView) row.findViewById(R.id.txtOsName);
                h.meta = (TextView) row.findViewById(R.id.txtOsMeta);
                h.stock = (TextView) row.findViewById(R.id.txtOsStock);
                h.tag = (TextView) row.findViewById(R.id.txtOsTag);
                h.unit = (TextView) row.findViewById(R.id.txtOsUnit);
                h.adjust = (ImageButton) row.findViewById(R.id.btnOsAdjust);
                h.wastage = (ImageButton) row.findViewById(R.id.btnOsWastage);
                h.ledger = (ImageButton) row.findViewById(R.id.btnOsLedger);
                row.setTag(h);
            } else {
                h = (Holder) row.getTag();
            }
            // Every view and listener is reset on each bind, because a recycled row still carries
            // the previous item's state. The listeners capture this row's stock object.
            final OpenStock s = shownStock.get(position);
            Product product = s.getOsproductForeign();
            h.name.setText(s.getOsprname());
            String cat = categoryOf(s);
            // Empty parts are omitted, giving for example "#12 · Fruit · kg" or just "#12".
            h.meta.setText("#" + s.getOsprid()
                    + (cat.length() > 0 ? " \u00b7 " + cat : "")
                    + (product == null || unitOf(product).length() == 0 ? "" : " \u00b7 " + unitOf(product)));

            double bal = s.getOsclosebal();
            int lvl = levelOf(s);
            boolean alert = lvl == LEVEL_OUT;
            h.stock.setText(ReportUi.qty(bal));
            // The balance color follows the level. The tag is hidden for normal stock and reads
            // "Out" or "Low" otherwise, and only out-of-stock rows get the alert card.
            h.stock.setTextColor(lvl == LEVEL_OUT ? Color.parseColor("#A32D2D")
                    : lvl == LEVEL_LOW ? Color.parseColor("#854F0B")
                    : ContextCompat.getColor(cont, R.color.colorTextDark));
            h.tag.setVisibility(lvl == LEVEL_ALL ? View.GONE : View.VISIBLE);
            h.tag.setText(lvl == LEVEL_OUT ? "Out" : "Low");
            h.tag.setBackgroundResource(lvl == LEVEL_OUT ? R.drawable.bg_ds_icon_red : R.drawable.bg_ds_icon_amber);
            h.tag.setTextColor(Color.parseColor(lvl == LEVEL_OUT ? "#791F1F" : "#633806"));
            h.row.setBackgroundResource(alert ? R.drawable.bg_os_card_alert : R.drawable.bg_os_card);
            h.unit.setText(product != null ? unitOf(product) : "");

            Bitmap img = null;
            try {
                String imagePath = product == null ? null : product.getPrdImage();
                // A path must be longer than 10 characters to be loaded, at size 96. Any load
                // failure falls back to the placeholder.
                if (imagePath != null && imagePath.length() > 10) {
                    img = GridImageCache.load(imagePath, 96);
                }
            } catch (Exception e) {
                img = null;
            }
            // Setting a null bitmap clears any image left on a recycled row before the thumbnail
            // or placeholder is chosen.
            h.thumb.setImageBitmap(img);
            h.thumb.setVisibility(img == null ? View.GONE : View.VISIBLE);
            h.placeholder.setVisibility(img == null ? View.VISIBLE : View.GONE);

            // Both row buttons open the adjust dialog, one starting in Add mode and one in Wastage
            // mode.
            h.adjust.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAdjustDialog(s, MODE_ADD);
                }
            });
            h.wastage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAdjustDialog(s, MODE_WASTAGE);
                }
            });
            h.ledger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLedger(s);
                }
            });
            return row;
        }
    }
}
