package com.selrolia.offlinefruitvegpos.feature.reports.breakdown;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.data.model.SaleProduct;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportData;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportExport;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportPeriod;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared screen for both Category and Product Wise Sales — an expandable
 * breakdown with a share-of-sales bar per row. The starting view is chosen
 * with {@link #EXTRA_MODE}.
 */
public class SalesBreakdownActivity extends PocketClinicalBaseActivity {

    public static final String EXTRA_MODE = "breakdown_mode";
    public static final String EXTRA_PERIOD = "breakdown_period";

    public static final int MODE_CATEGORY = 0;
    public static final int MODE_PRODUCT = 1;

    private static final String[] MODES = {"Category", "Product"};

    private Context cont;
    private View screen;
    private TextView txtEmpty;
    private ListView listView;
    private LinearLayout layModes;
    private LinearLayout layExtras;

    private ReportPeriod period;
    private int mode;
    private boolean sortByQty;
    private double totalAmount;
    private final List<Line> lines = new ArrayList<Line>();
    private final Set<String> expanded = new HashSet<String>();
    private LineAdapter adapter;

    /** One row; in category mode it groups {@code children}, otherwise it is a product. */
    private static class Line {
        String name = "";
        String category = "";
        double qty;
        double amount;
        Set<String> units = new LinkedHashSet<String>();
        List<Line> children = new ArrayList<Line>();

        String qtyText() {
            // A unit is appended only when exactly one distinct unit was seen. Quantities in
            // several units are summed as plain numbers.
            String unit = units.size() == 1 ? " " + units.iterator().next() : "";
            return ReportUi.qty(qty) + unit;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cont = this;
        // Without an extra, the screen opens in category mode with period index 0.
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_CATEGORY);
        int initialPeriod = getIntent().getIntExtra(EXTRA_PERIOD, 0);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        screen = layoutInflater.inflate(R.layout.activity_sales_breakdown, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dataContainer.addView(screen);

        listView = (ListView) screen.findViewById(R.id.lvRpRows);
        txtEmpty = (TextView) screen.findViewById(R.id.txtRpEmpty);
        adapter = new LineAdapter();
        listView.setAdapter(adapter);

        layModes = (LinearLayout) screen.findViewById(R.id.layRpModes);
        layModes.setVisibility(View.VISIBLE);
        layExtras = (LinearLayout) screen.findViewById(R.id.layRpExtras);

        period = new ReportPeriod(cont, (LinearLayout) screen.findViewById(R.id.layRpPeriods),
                initialPeriod, new ReportPeriod.Listener() {
                    @Override
                    public void onPeriodChanged() {
                        load();
                    }
                });

        buildModes();
        buildSort();
        screen.findViewById(R.id.btnRpExport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                export();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so the figures pick up sales made since the screen was last
        // shown.
        load();
    }

    private void buildModes() {
        ReportUi.header(screen, R.drawable.ic_rp_chart,
                mode == MODE_CATEGORY ? "Sales by category" : "Sales by product",
                "What sold, by quantity and amount");
        ReportUi.chips(cont, layModes, MODES, mode, -1, 0, new ReportUi.ChipListener() {
            @Override
            public void onChip(int index) {
                // Tapping the active chip does nothing, which keeps the expanded rows open.
                if (index == mode) {
                    return; // already showing this mode
                }
                mode = index;
                expanded.clear();
                // Rebuilt so the header title and the selected chip follow the new mode.
                buildModes();
                load();
            }
        });
    }

    private void buildSort() {
        ReportUi.chips(cont, layExtras, new String[]{sortByQty ? "Sort: quantity" : "Sort: amount"},
                -1, 0, R.drawable.ic_mn_sort, new ReportUi.ChipListener() {
                    @Override
                    public void onChip(int index) {
                        sortByQty = !sortByQty;
                        // Rebuilt so the chip label shows the new sort key.
                        buildSort();
                        sort(lines);
                        for (Line group : lines) {
                            sort(group.children);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    private static String categoryOf(SaleProduct sp) {
        String name = sp.getCategoryName();
        if ((name == null || name.trim().length() == 0) && sp.getCatForeign() != null) {
            name = sp.getCatForeign().getCategoryName();
        }
        // A blank name falls back to the linked category, then to "Uncategorized". The result is
        // trimmed so padded names group together.
        return name == null || name.trim().length() == 0 ? "Uncategorized" : name.trim();
    }

    private void load() {
        // Product totals for the period, keyed by lower-cased name; the category
        // view is built from them.
        Map<String, Line> products = new LinkedHashMap<String, Line>();
        double subTotal = 0;
        double tax = 0;
        double discount = 0;
        double grandTotal = 0;

        // The KPI figures come from the sale headers, apart from the item totals. They need not
        // match the sum of the rows.
        for (Sale sale : ReportData.sales(cont, period.from(), period.to())) {
            subTotal += sale.getSubTotal();
            tax += sale.getTaxTotal();
            discount += sale.getDiscountTotal();
            grandTotal += sale.getGrandTotal();

            for (SaleProduct sp : sale.getSaleProductCollection()) {
                String name = sp.getItemName() == null ? "" : sp.getItemName().trim();
                // Lines are keyed by trimmed, lower-cased name, so "Apple" and "apple " merge into
                // one line. The first spelling and category seen are kept, and items with no name
                // all fall into one "" line.
                Line line = products.get(name.toLowerCase());
                if (line == null) {
                    line = new Line();
                    line.name = name;
                    // The category comes from the first sale line seen for this name. Later lines
                    // with another category still add to this row.
                    line.category = categoryOf(sp);
                    products.put(name.toLowerCase(), line);
                }
                if (sp.getBaseunitName() != null && sp.getBaseunitName().trim().length() > 0) {
                    line.units.add(sp.getBaseunitName().trim());
                }
                line.qty += sp.getItemQty();
                // A missing item total counts as 0.
                line.amount += sp.getItemTtlPrice() == null ? 0 : sp.getItemTtlPrice().doubleValue();
            }
        }

        // load runs on every resume, period change and mode switch, so all state is rebuilt from
        // scratch.
        lines.clear();
        totalAmount = 0;
        if (mode == MODE_PRODUCT) {
            lines.addAll(products.values());
        } else {
            Map<String, Line> groups = new LinkedHashMap<String, Line>();
            for (Line product : products.values()) {
                Line group = groups.get(product.category);
                if (group == null) {
                    group = new Line();
                    group.name = product.category;
                    groups.put(product.category, group);
                }
                group.children.add(product);
                group.qty += product.qty;
                group.amount += product.amount;
                group.units.addAll(product.units);
                // The "" marker stops a group that mixes unitless and unit-bearing products from
                // showing a single unit for a mixed sum. With it, units has more than one entry
                // and qtyText prints the bare number.
                if (product.units.isEmpty()) {
                    group.units.add("");
                }
            }
            lines.addAll(groups.values());
            for (Line group : lines) {
                sort(group.children);
            }
        }
        // The total is summed after grouping. Group amounts add up their products, so both modes
        // get the same total.
        for (Line line : lines) {
            totalAmount += line.amount;
        }
        sort(lines);

        ReportUi.kpi(screen, 0, "Sub total", ReportUi.money(subTotal));
        ReportUi.kpi(screen, 1, "Tax", ReportUi.money(tax));
        ReportUi.kpi(screen, 2, "Bill discount", ReportUi.money(discount));
        ReportUi.kpi(screen, 3, "Grand total", ReportUi.money(grandTotal));

        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(lines.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void sort(List<Line> list) {
        Collections.sort(list, new Comparator<Line>() {
            @Override
            public int compare(Line a, Line b) {
                // The comparison is reversed (b before a), so the largest quantity or amount comes
                // first.
                return sortByQty ? Double.compare(b.qty, a.qty) : Double.compare(b.amount, a.amount);
            }
        });
    }

    private void export() {
        List<String> headers = new ArrayList<String>();
        List<List<String>> rows = new ArrayList<List<String>>();
        if (mode == MODE_PRODUCT) {
            headers.addAll(Arrays.asList("Product", "Category", "Quantity", "Amount"));
            for (Line line : lines) {
                rows.add(Arrays.asList(line.name, line.category, line.qtyText(), ReportUi.plain(line.amount)));
            }
            ReportExport.export(cont, "salesbyproduct", headers, rows);
            return;
        }
        // The category export has one row per product, in the current sort order, whether or not
        // its group is expanded.
        headers.addAll(Arrays.asList("Category", "Product", "Quantity", "Amount"));
        for (Line group : lines) {
            for (Line product : group.children) {
                rows.add(Arrays.asList(group.name, product.name, product.qtyText(),
                        ReportUi.plain(product.amount)));
            }
        }
        ReportExport.export(cont, "salesbycategory", headers, rows);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        Intent intent = new Intent(this, SellActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing SellActivity and drops the screens
        // above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private class LineAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return lines.size();
        }

        @Override
        public Object getItem(int position) {
            return lines.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.item_sales_breakdown, parent, false);
            }
            final Line line = lines.get(position);
            final boolean grouped = mode == MODE_CATEGORY;
            // Share is against the sum of the row amounts, not the grand total. For example, 25 of
            // 200 gives 12.5, shown as "13%" after Math.round. It is 0 when the total is 0, which
            // avoids dividing by zero.
            double share = totalAmount > 0 ? line.amount * 100 / totalAmount : 0;
            // Expansion state is keyed by category name, which is unique here because groups are
            // keyed by category. It is cleared on a mode switch.
            final boolean open = grouped && expanded.contains(line.name);

            ((TextView) view.findViewById(R.id.txtRkName)).setText(line.name);
            String meta;
            if (grouped) {
                int count = line.children.size();
                meta = count + (count == 1 ? " product" : " products");
                // A group whose only unit is the "" marker has no real unit, so its quantity is
                // left out of the meta text. Quantity is shown only when every product shares one
                // real unit.
                if (line.units.size() == 1 && line.units.iterator().next().length() > 0) {
                    meta += " · " + line.qtyText();
                }
            } else {
                String qty = line.qtyText();
                // The average is shown only for a positive quantity, which avoids dividing by
                // zero.
                meta = line.qty > 0 ? qty + " · avg " + ReportUi.plain(line.amount / line.qty) : qty;
                meta += " · " + line.category;
            }
            ((TextView) view.findViewById(R.id.txtRkMeta)).setText(meta);
            ReportUi.weight(view.findViewById(R.id.viewRkShare), share);
            ((TextView) view.findViewById(R.id.txtRkPercent)).setText(Math.round(share) + "%");
            ((TextView) view.findViewById(R.id.txtRkAmount)).setText(ReportUi.money(line.amount));

            // Category rows expand into their product list; product rows are plain rows.
            final ImageView chevron = (ImageView) view.findViewById(R.id.imgRkExpand);
            final LinearLayout children = (LinearLayout) view.findViewById(R.id.layRkChildren);
            // Rows are recycled, so child views from the row's previous use must be removed before
            // the row is rebuilt.
            children.removeAllViews();
            if (!grouped) {
                chevron.setVisibility(View.GONE);
                children.setVisibility(View.GONE);
                // Clears a click listener left over when this view last showed a category row.
                view.findViewById(R.id.layRkHead).setOnClickListener(null);
            } else {
                chevron.setVisibility(View.VISIBLE);
                chevron.setRotation(open ? 90 : 0);
                if (open) {
                    for (Line product : line.children) {
                        View child = layoutInflater.inflate(R.layout.item_sales_breakdown_child,
                                children, false);
                        ((TextView) child.findViewById(R.id.txtRcName)).setText(product.name);
                        String childMeta = product.qtyText();
                        if (product.qty > 0) {
                            childMeta += " · avg " + ReportUi.plain(product.amount / product.qty);
                        }
                        ((TextView) child.findViewById(R.id.txtRcMeta)).setText(childMeta);
                        ((TextView) child.findViewById(R.id.txtRcAmount))
                                .setText(ReportUi.money(product.amount));
                        children.addView(child);
                    }
                }
                children.setVisibility(open ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.layRkHead).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // open is the state at bind time. Toggling it and notifying the adapter
                        // rebinds the row with the new state.
                        if (open) {
                            expanded.remove(line.name);
                        } else {
                            expanded.add(line.name);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            return view;
        }
    }
}
