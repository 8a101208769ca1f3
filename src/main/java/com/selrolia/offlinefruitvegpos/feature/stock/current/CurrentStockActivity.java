/*
 * Lists every stock row with its on-hand level and value, and lets the user narrow it by category,
 * by low or out level and by product name, or change its sort order. On each resume, load reads
 * all rows into allRows, counts each level and the total value for the header and KPI tiles,
 * rebuilds the chip rows and then calls applyFilter. The chips and the search box only change
 * category, level, sort or the query, then rebuild shown from allRows, with no new database query.
 * The adapter, row taps and export all read shown, so each one matches the visible list. maxQty,
 * set in load, scales each row's level bar.
 */
package com.selrolia.offlinefruitvegpos.feature.stock.current;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.OpenStock;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.feature.purchase.ledger.LadgerReportActivity;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportExport;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;
import com.selrolia.offlinefruitvegpos.ui.Apputil;
import com.selrolia.offlinefruitvegpos.ui.GridImageCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A list of the current stock ({@link OpenStock}) with low / out-of-stock level tags, filterable by
 * category, level and product name; tapping a row opens that product's ledger.
 */
public class CurrentStockActivity extends PocketClinicalBaseActivity {

    /** At or above this on-hand amount a line reads as healthy. */
    private static final double LOW_LIMIT = 5;

    /**
     * Category label for rows whose product, category or category name is missing or blank; it
     * gets a chip and filters like any real category name.
     */
    private static final String NO_CATEGORY = "Uncategorized";
    /**
     * Labels for the single sort chip, indexed by sort: 0 is lowest stock first, 1 is by name, 2
     * is highest value first.
     */
    private static final String[] SORTS = {"Sort: lowest first", "Sort: A to Z", "Sort: highest value"};

    /**
     * LEVEL_ALL means both "healthy" as returned by levelOf and "no level filter" in the level
     * field, so the filter never asks for healthy rows only.
     */
    private static final int LEVEL_ALL = 0;
    private static final int LEVEL_LOW = 1;
    private static final int LEVEL_OUT = 2;

    private Context con;
    private View screen;
    private EditText edtSearch;
    private LinearLayout layCategories;
    private LinearLayout layExtras;
    private ListView listView;
    private TextView txtEmpty;
    private StockAdapter adapter;

    /**
     * allRows holds everything from the last load, and shown is the filtered, sorted subset; list
     * positions index into shown.
     */
    private final List<OpenStock> allRows = new ArrayList<OpenStock>();
    private final List<OpenStock> shown = new ArrayList<OpenStock>();
    /**
     * An empty category means no category filter.
     */
    private String category = "";
    private int level = LEVEL_ALL;
    private int sort = 0;
    /**
     * Largest closing balance from the last load, never below 1, so it is a safe divisor for bar
     * widths; rows at 2 and 40 give 40.
     */
    private double maxQty = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        con = this;
        DaoService.getInstance(this);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuses the sales summary layout; its period row holds the category chips and its extras
        // row holds the level and sort chips.
        screen = layoutInflater.inflate(R.layout.activity_sales_summary, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        dataContainer.addView(screen);

        edtSearch = (EditText) screen.findViewById(R.id.edtRpSearch);
        edtSearch.setHint("Search product");
        layCategories = (LinearLayout) screen.findViewById(R.id.layRpPeriods);
        layExtras = (LinearLayout) screen.findViewById(R.id.layRpExtras);
        listView = (ListView) screen.findViewById(R.id.lvRpRows);
        txtEmpty = (TextView) screen.findViewById(R.id.txtRpEmpty);
        txtEmpty.setText("No products match.");

        // Low / out levels read at a glance.
        screen.findViewById(R.id.layRpKpi2).setBackgroundResource(R.drawable.bg_ds_icon_amber);
        screen.findViewById(R.id.layRpKpi3).setBackgroundResource(R.drawable.bg_ds_icon_red);
        ((TextView) screen.findViewById(R.id.txtRpKpiValue2)).setTextColor(Color.parseColor("#633806"));
        ((TextView) screen.findViewById(R.id.txtRpKpiValue3)).setTextColor(Color.parseColor("#791F1F"));

        adapter = new StockAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter serves shown, so the tapped position maps straight onto shown.
                openLedger(shown.get(position));
            }
        });
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Each edit re-runs the whole filter and sort in memory.
            @Override public void afterTextChanged(Editable s) { applyFilter(); }
        });
        screen.findViewById(R.id.btnRpExport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { export(); }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the foreground, so balances changed elsewhere appear without
        // restarting the screen.
        load();
    }

    /**
     * Null-safe trim that every name lookup goes through.
     */
    private static String text(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Uses the product's short name when present and non-blank, otherwise the stock row's own
     * name.
     */
    private static String nameOf(OpenStock s) {
        Product p = s.getOsproductForeign();
        if (p != null && text(p.getPrdShortName()).length() > 0) return text(p.getPrdShortName());
        return text(s.getOsprname());
    }

    /**
     * Any failure along the chain, such as a null product or category, gives NO_CATEGORY, and so
     * does a blank name.
     */
    private static String categoryOf(OpenStock s) {
        try {
            String c = text(s.getOsproductForeign().getCategoryType().getCategoryName());
            return c.length() > 0 ? c : NO_CATEGORY;
        } catch (Exception e) {
            return NO_CATEGORY;
        }
    }

    private static String unitOf(OpenStock s) {
        try { return text(s.getOsproductForeign().getBaseUnitType().getBaseUnitName()); }
        catch (Exception e) { return ""; }
    }

    /**
     * A missing product or a null retail price counts as 0, so that row adds nothing to the stock
     * value.
     */
    private static double priceOf(OpenStock s) {
        try {
            Double p = s.getOsproductForeign().getPrdRetailPrice();
            return p == null ? 0 : p;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Negative balances are clamped to 0 so they cannot reduce the total; -3 at 10 gives 0, and 4
     * at 2.5 gives 10.
     */
    private static double valueOf(OpenStock s) {
        return Math.max(0, s.getOsclosebal()) * priceOf(s);
    }

    /**
     * Zero or below is out, above 0 and under 5 is low, and 5 or more is healthy; 4.99 is low and
     * 5 is healthy.
     */
    private static int levelOf(OpenStock s) {
        double q = s.getOsclosebal();
        if (q <= 0) return LEVEL_OUT;
        return q < LOW_LIMIT ? LEVEL_LOW : LEVEL_ALL;
    }

    private void load() {
        allRows.clear();
        try {
            // Counts first, then runs find with maxrecord set to that count so every counted row
            // is requested; if count or find throws, the trace is printed and allRows stays empty.
            long total = (Long) DaoService.getInstance(con).executeService("OpenStock", "count", new OpenStock(), null);
            if (total > 0) {
                ExtraParams param = new ExtraParams();
                param.setMaxrecord(total);
                allRows.addAll((List<OpenStock>) DaoService.getInstance(con)
                        .executeService("OpenStock", "find", new OpenStock(), param));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int inStock = 0;
        int low = 0;
        int out = 0;
        double value = 0;
        // Reset before the scan so an empty or all-out list still leaves a positive divisor.
        maxQty = 1;
        for (OpenStock s : allRows) {
            int lv = levelOf(s);
            // Low rows are also counted as in stock; 10 rows with 3 low and 2 out show In stock 8,
            // Low 3 and Out 2.
            if (lv == LEVEL_OUT) out++;
            else { inStock++; if (lv == LEVEL_LOW) low++; }
            value += valueOf(s);
            maxQty = Math.max(maxQty, s.getOsclosebal());
        }

        ReportUi.header(screen, R.drawable.ic_cs_boxes, "Current stock",
                allRows.size() + (allRows.size() == 1 ? " product" : " products")
                        + " · value " + ReportUi.money(value) + " at selling price");
        ReportUi.kpi(screen, 0, "In stock", "" + inStock);
        ReportUi.kpi(screen, 1, "Low (below " + (int) LOW_LIMIT + ")", "" + low);
        ReportUi.kpi(screen, 2, "Out of stock", "" + out);
        ReportUi.kpi(screen, 3, "Stock value", ReportUi.money(value));

        // The level chip counts come from the full list, not from the current filter.
        buildChips(low, out);
        applyFilter();
    }

    private void buildChips(final int low, final int out) {
        // LinkedHashMap keeps categories in the order they first appear in allRows, and that
        // becomes the chip order.
        final Map<String, Integer> cats = new LinkedHashMap<String, Integer>();
        for (OpenStock s : allRows) {
            String cat = categoryOf(s);
            cats.put(cat, (cats.containsKey(cat) ? cats.get(cat) : 0) + 1);
        }
        // Clears a selected category that no longer exists after a reload; otherwise the filter
        // would hide every row.
        if (category.length() > 0 && !cats.containsKey(category)) category = "";

        final List<String> keys = new ArrayList<String>(cats.keySet());
        // Slot 0 is the All chip and category i sits at slot i + 1, so catHit and the tap handler
        // both shift by one.
        String[] catLabels = new String[keys.size() + 1];
        catLabels[0] = "All " + allRows.size();
        int catHit = 0;
        for (int i = 0; i < keys.size(); i++) {
            catLabels[i + 1] = keys.get(i) + " " + cats.get(keys.get(i));
            if (keys.get(i).equals(category)) catHit = i + 1;
        }
        ReportUi.chips(con, layCategories, catLabels, catHit, -1, 0, new ReportUi.ChipListener() {
            @Override
            public void onChip(int i) {
                // Every tap rebuilds all chip rows so the selection styling follows the new state,
                // then refilters the list.
                category = i == 0 ? "" : keys.get(i - 1);
                buildChips(low, out);
                applyFilter();
            }
        });

        // The level and sort rows are recreated on every call, so the previous chip views and
        // listeners are dropped.
        layExtras.removeAllViews();
        LinearLayout levels = new LinearLayout(con);
        LinearLayout sorts = new LinearLayout(con);
        layExtras.addView(levels);
        layExtras.addView(sorts);

        ReportUi.chips(con, levels, new String[]{"Low " + low, "Out " + out},
                level == LEVEL_LOW ? 0 : (level == LEVEL_OUT ? 1 : -1),
                -1, 0, new ReportUi.ChipListener() {
            @Override
            public void onChip(int i) {
                int mine = i == 0 ? LEVEL_LOW : LEVEL_OUT;
                // Tapping the active level clears it, and tapping the other level switches to that
                // one.
                level = level == mine ? LEVEL_ALL : mine;
                buildChips(low, out);
                applyFilter();
            }
        });
        // Unselected level chips keep their amber / red tint.
        if (level != LEVEL_LOW) {
            ((TextView) levels.getChildAt(0)).setBackgroundResource(R.drawable.bg_ds_icon_amber);
            ((TextView) levels.getChildAt(0)).setTextColor(Color.parseColor("#633806"));
        }
        if (level != LEVEL_OUT) {
            ((TextView) levels.getChildAt(1)).setBackgroundResource(R.drawable.bg_ds_icon_red);
            ((TextView) levels.getChildAt(1)).setTextColor(Color.parseColor("#791F1F"));
        }
        ReportUi.chips(con, sorts, new String[]{SORTS[sort]}, -1, 0, R.drawable.ic_mn_sort,
                new ReportUi.ChipListener() {
                    @Override
                    public void onChip(int i) {
                        // Cycles through 0, 1, 2 and back to 0.
                        sort = (sort + 1) % SORTS.length;
                        buildChips(low, out);
                        applyFilter();
                    }
                });
        // addView gave sorts LinearLayout params from its parent, and the left margin adds a gap
        // after the level chips.
        LinearLayout.LayoutParams sortParams = (LinearLayout.LayoutParams) sorts.getLayoutParams();
        sortParams.leftMargin = ReportUi.dp(con, 8);
        sorts.setLayoutParams(sortParams);
    }

    private void applyFilter() {
        // Case-insensitive substring match on the display name; English-locale lowercasing keeps
        // matches independent of the device locale.
        String q = edtSearch.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        shown.clear();
        for (OpenStock s : allRows) {
            // The category, level and search conditions must all pass for a row to be shown.
            if (category.length() > 0 && !category.equals(categoryOf(s))) continue;
            if (level != LEVEL_ALL && levelOf(s) != level) continue;
            if (q.length() > 0 && !nameOf(s).toLowerCase(Locale.ENGLISH).contains(q)) continue;
            shown.add(s);
        }
        Collections.sort(shown, new Comparator<OpenStock>() {
            @Override
            public int compare(OpenStock a, OpenStock b) {
                // Sort 2 compares b with a to put the highest value first; Collections.sort is
                // stable, so equal values keep their allRows order.
                if (sort == 1) return nameOf(a).compareToIgnoreCase(nameOf(b));
                if (sort == 2) return Double.compare(valueOf(b), valueOf(a));
                int byQty = Double.compare(a.getOsclosebal(), b.getOsclosebal());
                // Default sort is ascending balance, with ties broken by name.
                return byQty != 0 ? byQty : nameOf(a).compareToIgnoreCase(nameOf(b));
            }
        });
        // Refreshes the list from the rebuilt shown, and swaps the list for the empty message when
        // nothing matches.
        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void openLedger(OpenStock s) {
        // Product id and name go through default shared preferences rather than the intent; commit
        // writes synchronously before the ledger starts. The name is the row's own untrimmed name
        // when non-blank, otherwise the display name.
        PreferenceManager.getDefaultSharedPreferences(con).edit()
                .putInt(Apputil.PREF_PRDID_LADGER, s.getOsprid())
                .putString(Apputil.PREF_PRDNM_LADGER, text(s.getOsprname()).length() > 0 ? s.getOsprname() : nameOf(s))
                .commit();
        Intent in = new Intent(this, LadgerReportActivity.class);
        // Marks the launch as coming from a report, alongside the preference values above.
        in.putExtra("ledger_from_report", true);
        startActivity(in);
    }

    private void export() {
        // Exports shown, so the current filters and order carry into the file; price and value use
        // the plain number format.
        List<List<String>> rows = new ArrayList<List<String>>();
        for (OpenStock s : shown) {
            rows.add(Arrays.asList(new String[]{nameOf(s), categoryOf(s), unitOf(s),
                    ReportUi.qty(s.getOsclosebal()), ReportUi.plain(priceOf(s)), ReportUi.plain(valueOf(s))}));
        }
        ReportExport.export(con, "currentstock",
                Arrays.asList("Product", "Category", "Unit", "Stock", "Price", "Value"), rows);
    }

    // ---------------------------------------------------------------- rows

    private class StockAdapter extends BaseAdapter {
        /**
         * Backed by shown, and ids are simply positions.
         */
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int i) { return shown.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // Inflates only when there is no recycled view; every field below is reset on each
                // call, so a recycled row keeps no stale tag, bar or image.
                v = layoutInflater.inflate(R.layout.item_stock_product, parent, false);
            }
            OpenStock s = shown.get(i);
            int lv = levelOf(s);
            double qty = s.getOsclosebal();
            String unit = unitOf(s);

            ((TextView) v.findViewById(R.id.txtCsName)).setText(nameOf(s));

            TextView tag = (TextView) v.findViewById(R.id.txtCsTag);
            if (lv == LEVEL_OUT) {
                tag.setText("Out");
                tag.setBackgroundResource(R.drawable.bg_ds_icon_red);
                tag.setTextColor(Color.parseColor("#791F1F"));
                tag.setVisibility(View.VISIBLE);
            } else if (lv == LEVEL_LOW) {
                tag.setText("Low");
                tag.setBackgroundResource(R.drawable.bg_ds_icon_amber);
                tag.setTextColor(Color.parseColor("#633806"));
                tag.setVisibility(View.VISIBLE);
            } else {
                tag.setVisibility(View.GONE);
            }

            StringBuilder meta = new StringBuilder(categoryOf(s));
            if (unit.length() > 0) meta.append(" · ").append(unit);
            meta.append(" · ").append(ReportUi.money(priceOf(s)));
            ((TextView) v.findViewById(R.id.txtCsMeta)).setText(meta.toString());

            View bar = v.findViewById(R.id.viewCsLevel);
            // Bar weight is the percent of maxQty, at least 3 so small stock stays visible, and 0
            // when out; qty 1 of 200 gives 0.5, raised to 3, and qty 50 of 200 gives 25.
            ReportUi.weight(bar, qty <= 0 ? 0 : Math.max(3, 100 * qty / maxQty));
            bar.setBackgroundColor(Color.parseColor(
                    lv == LEVEL_OUT ? "#E24B4A" : (lv == LEVEL_LOW ? "#EF9F27" : "#1D9E75")));

            TextView txtQty = (TextView) v.findViewById(R.id.txtCsQty);
            txtQty.setText(ReportUi.qty(qty));
            txtQty.setTextColor(Color.parseColor(
                    lv == LEVEL_OUT ? "#A32D2D" : (lv == LEVEL_LOW ? "#854F0B" : "#0B2E5C")));
            ((TextView) v.findViewById(R.id.txtCsValue)).setText(
                    (unit.length() > 0 ? unit + " · " : "") + ReportUi.money(valueOf(s)));

            ImageView img = (ImageView) v.findViewById(R.id.imgCsThumb);
            String file = s.getOsproductForeign() == null ? "" : text(s.getOsproductForeign().getPrdImage());
            // Loads a thumbnail only when the product has an image name; with no bitmap the
            // placeholder shows instead.
            Bitmap bm = file.length() > 0 ? GridImageCache.load(file, 120) : null;
            img.setImageBitmap(bm);
            img.setVisibility(bm != null ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.imgCsPlaceholder).setVisibility(bm != null ? View.GONE : View.VISIBLE);
            return v;
        }
    }
}
