/*
 * Lets the user reorder products: category chips filter the list, tapping a row selects it, and
 * the up and down buttons on the selected row swap it with its neighbour. Chips come from the
 * Category table, and each chip tap rebuilds the chips and reloads products through DaoService's
 * "sequence" service, filtered by the chosen category unless "All" is picked. A move writes both
 * swapped products back with "update" and then repeats the swap in the in-memory list, so the list
 * on screen is not reloaded. The shared state is products, categoryIndex and selectedPos, which
 * the adapter reads on every redraw.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.sequence;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

import java.util.ArrayList;
import java.util.List;

public class AdjustProductSequence extends PocketClinicalBaseActivity {

    private Context cont;

    private View screen;
    private LinearLayout layCategories;
    private ListView listView;
    private TextView txtEmpty;

    private final List<Category> categories = new ArrayList<>();
    /**
     * Replaced as a whole on each load, so the adapter must always read this field rather than
     * hold a list of its own.
     */
    private List<Product> products = new ArrayList<>();

    /**
     * index 0 = All, otherwise categories.get(index - 1).
     */
    private int categoryIndex = 0;
    /**
     * Position of the selected row in products, or -1 for none; loadProducts resets it so a
     * selection never points into a different list.
     */
    private int selectedPos = -1;

    private SequenceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cont = this;
        DaoService.getInstance(this);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout params set next are what make the screen fill
        // dataContainer.
        screen = layoutInflater.inflate(R.layout.activity_product_sequence, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dataContainer.addView(screen);

        ReportUi.header(screen, R.drawable.ic_pm_sort, "Product sequence", "Tap a product, then move it");
        // The screen reuses a report layout: its export button is hidden, and its period strip and
        // row list hold the category chips and the products.
        screen.findViewById(R.id.btnRpExport).setVisibility(android.view.View.GONE);

        layCategories = (LinearLayout) screen.findViewById(R.id.layRpPeriods);
        listView = (ListView) screen.findViewById(R.id.lvRpRows);
        txtEmpty = (TextView) screen.findViewById(R.id.txtRpEmpty);

        adapter = new SequenceAdapter();
        listView.setAdapter(adapter);

        // Categories are loaded first because loadProducts reads categories whenever categoryIndex
        // is above 0.
        loadCategories();
        loadProducts();
    }

    private void loadCategories() {
        categories.clear();
        try {
            // The total count is then passed as the maximum record count so find returns the whole
            // table.
            long count = (long) DaoService.getInstance(cont).executeService("Category", "count", new Category(), null);
            ExtraParams ep = new ExtraParams();
            ep.setMaxrecord(count);
            categories.addAll((List<Category>) DaoService.getInstance(cont).executeService("Category", "find", new Category(), ep));
        } catch (Exception e) {
            e.printStackTrace();
        }
        buildChips();
    }

    private void buildChips() {
        // Label i matches categoryIndex i: with two categories the array is All, first, second,
        // and chip 2 means categories.get(1).
        String[] labels = new String[categories.size() + 1];
        labels[0] = "All";
        for (int i = 0; i < categories.size(); i++) labels[i + 1] = categories.get(i).getCategoryName();
        ReportUi.chips(cont, layCategories, labels, categoryIndex, -1, 0, new ReportUi.ChipListener() {
            @Override
            public void onChip(int index) {
                // Chips are rebuilt so the tapped one shows as selected, then products reload for
                // it.
                categoryIndex = index;
                buildChips();
                loadProducts();
            }
        });
    }

    private void loadProducts() {
        long count = (long) DaoService.getInstance(cont).executeService("Product", "count", new Product(), null);
        ExtraParams ep = new ExtraParams();
        ep.setMaxrecord(count);

        Product query = new Product();
        // With categoryIndex 2 the query carries categories.get(1); with 0 no category is set, so
        // every product is listed.
        if (categoryIndex > 0) query.setCategoryType(categories.get(categoryIndex - 1));

        products = (List<Product>) DaoService.getInstance(cont).executeService("Product", "sequence", query, ep);
        selectedPos = -1;
        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(products.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Swaps the selected product with the one above it by adjusting their sequence numbers.
     */
    private void moveUp() {
        // Returns with no selection (-1) or when the top row (0) is selected.
        if (selectedPos <= 0) return;
        // The selected product takes its upper neighbour's number and the neighbour the next one.
        // For example, above at 4 and current at 5 (or 7, after a delete) become 5 and 4.
        Product above = products.get(selectedPos - 1);
        Product current = products.get(selectedPos);
        current.setPrdseq(above.getPrdseq());
        above.setPrdseq(above.getPrdseq() + 1);
        DaoService.getInstance(cont).executeService("Product", "update", above, null);
        DaoService.getInstance(cont).executeService("Product", "update", current, null);

        // The list changes in place: current is removed and reinserted one slot higher, and
        // selectedPos follows it so the row stays selected and keeps its buttons.
        products.remove(selectedPos);
        selectedPos--;
        products.add(selectedPos, current);
        adapter.notifyDataSetChanged();
        listView.smoothScrollToPosition(selectedPos);
    }

    private void moveDown() {
        // Returns with no selection or when the last row is selected, e.g. selectedPos 4 in a list
        // of 5.
        if (selectedPos < 0 || selectedPos >= products.size() - 1) return;
        // Mirror of moveUp: below at 6 (or 8) and current at 5 become 5 and 6.
        Product below = products.get(selectedPos + 1);
        Product current = products.get(selectedPos);
        below.setPrdseq(current.getPrdseq());
        current.setPrdseq(current.getPrdseq() + 1);
        DaoService.getInstance(cont).executeService("Product", "update", below, null);
        DaoService.getInstance(cont).executeService("Product", "update", current, null);

        // Same in-place update as moveUp, reinserting current one slot lower.
        products.remove(selectedPos);
        selectedPos++;
        products.add(selectedPos, current);
        adapter.notifyDataSetChanged();
        listView.smoothScrollToPosition(selectedPos);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling and finish, SellActivity is started; CLEAR_TOP with
        // SINGLE_TOP reuses an existing SellActivity in the task and drops the activities above
        // it.
        super.onBackPressed();
        finish();
        Intent intent = new Intent(this, SellActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private class SequenceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so a product's id changes when it moves.
            return position;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            if (row == null) row = layoutInflater.inflate(R.layout.item_sequence, parent, false);

            Product product = products.get(position);
            boolean selected = position == selectedPos;

            row.setBackgroundResource(selected ? R.drawable.bg_pm_selected : R.drawable.bg_os_card);

            TextView txtPos = (TextView) row.findViewById(R.id.txtSqPos);
            // The shown number is one-based: index 0 displays 1.
            txtPos.setText((position + 1) + "");
            txtPos.setTextColor(selected ? getResources().getColor(R.color.colorPrimary) : Color.parseColor("#5A6B85"));

            ((TextView) row.findViewById(R.id.txtSqName)).setText(product.getPrdShortName());

            String unit = product.getBaseUnitType() == null ? "" : product.getBaseUnitType().getBaseUnitName();
            String category = product.getCategoryType() == null ? "" : product.getCategoryType().getCategoryName();
            // A missing retail price is formatted as 0.
            String price = ReportUi.money(product.getPrdRetailPrice() == null ? 0d : product.getPrdRetailPrice().doubleValue());

            String meta = price;
            if (unit != null && unit.length() > 0) meta += " · " + unit;
            // The category is appended only under All, since a filtered list holds one category.
            if (categoryIndex == 0 && category != null && category.length() > 0) meta += " · " + category;
            ((TextView) row.findViewById(R.id.txtSqMeta)).setText(meta);

            View upButton = row.findViewById(R.id.btnSqUp);
            View downButton = row.findViewById(R.id.btnSqDown);
            upButton.setVisibility(selected ? View.VISIBLE : View.GONE);
            downButton.setVisibility(selected ? View.VISIBLE : View.GONE);
            // At the ends the buttons are only dimmed to 0.35; tapping them still calls moveUp or
            // moveDown, which return unchanged there.
            upButton.setAlpha(position > 0 ? 1f : 0.35f);
            downButton.setAlpha(position < products.size() - 1 ? 1f : 0.35f);

            // Listeners are set on every bind because a recycled row still carries the handlers of
            // the position it showed before.
            upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveUp();
                }
            });
            downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveDown();
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected row clears the selection; tapping any other row selects
                    // it.
                    selectedPos = position == selectedPos ? -1 : position;
                    notifyDataSetChanged();
                }
            });

            return row;
        }
    }

}
