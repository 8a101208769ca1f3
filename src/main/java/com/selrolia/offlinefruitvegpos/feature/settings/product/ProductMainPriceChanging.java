/*
 * Shows every product in one scrolling list with its retail price in an editable box, filtered by
 * category chips and a search box, and writes edited prices through DaoService only when Save is
 * tapped. load fills allProducts, and buildCategories and render rebuild the chips and rows from
 * it. Each row's text watcher records edits in pending, keyed by product id, so edits survive
 * re-filtering and rows hidden by a filter still get saved. save checks every pending entry before
 * updating any product, then clears pending and re-renders, while onBackPressed asks before
 * dropping unsaved edits.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.product;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Change product prices in one place.
 *
 * <p>Every product is listed with its current price shown in an editable box.
 * Nothing is written until <b>Save changes</b> is tapped. The summary tracks
 * how many prices are pending.
 */
public class ProductMainPriceChanging extends PocketClinicalBaseActivity {

    /**
     * Label shared by every product with no category or a blank category name, so they group under
     * one chip.
     */
    private static final String NO_CATEGORY = "No category";

    private Context cont;
    private View screen;
    private LinearLayout layCategories;
    private LinearLayout layRows;
    private TextView txtEmpty;
    private TextView txtChanged;
    private EditText edtSearch;

    /**
     * Two fixed decimals with a dot separator whatever the device locale, e.g. 12.5 becomes
     * "12.50"; used both to show prices and to round the ones being saved.
     */
    private final NumberFormat formatter = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));

    /** Selected category, "" meaning All. */
    private String category = "";
    /**
     * Filled by load in DAO order; render filters it, findProduct looks pending ids up in it, and
     * save updates these same objects in place.
     */
    private final List<Product> allProducts = new ArrayList<Product>();
    /** product id -> edited text, only for rows whose price actually changed */
    private final Map<Long, String> pending = new LinkedHashMap<Long, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cont = this;
        DaoService.getInstance(cont);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        screen = layoutInflater.inflate(R.layout.activity_change_prices, null);
        // -1 is MATCH_PARENT for both width and height, so the inflated screen fills
        // dataContainer.
        screen.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        dataContainer.addView(screen);

        ReportUi.header(screen, R.drawable.ic_pm_rupee_white, "Change prices", "Edit any price, then save");
        // The report header layout carries an export button, which is hidden on this screen.
        screen.findViewById(R.id.btnRpExport).setVisibility(View.GONE);

        layCategories = (LinearLayout) screen.findViewById(R.id.layRpPeriods);
        layRows = (LinearLayout) screen.findViewById(R.id.layCpRows);
        txtEmpty = (TextView) screen.findViewById(R.id.txtRpEmpty);
        txtChanged = (TextView) screen.findViewById(R.id.txtCpChanged);

        edtSearch = (EditText) screen.findViewById(R.id.edtCpSearch);
        // Every change to the search text rebuilds the whole list; pending edits are not lost
        // because each row reads its text back from pending.
        edtSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                render();
            }
        });

        screen.findViewById(R.id.btnCpSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // load runs after the views above are looked up, because render reads edtSearch and writes
        // to layRows, txtEmpty and txtChanged.
        load();
    }

    /**
     * Null-safe trim: null and whitespace-only text both become "".
     */
    private static String text(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A missing category and a blank category name both fall under NO_CATEGORY.
     */
    private static String categoryOf(Product product) {
        String name = product.getCategoryType() == null ? "" : text(product.getCategoryType().getCategoryName());
        return name.length() == 0 ? NO_CATEGORY : name;
    }

    private String priceText(Product product) {
        // A null retail price is shown as "0.00".
        double price = product.getPrdRetailPrice() == null ? 0 : product.getPrdRetailPrice();
        return formatter.format(price);
    }

    //region Loading and filtering

    private void load() {
        // Clearing first lets load run again without duplicating products.
        allProducts.clear();
        try {
            // The count is used as the record limit for find so that one query returns every
            // product; with zero products find is skipped. Any failure is only logged, which
            // leaves the list empty and the empty message showing.
            long count = (Long) DaoService.getInstance(cont).executeService("Product", "count", new Product(), null);
            if (count > 0) {
                ExtraParams params = new ExtraParams();
                params.setMaxrecord(count);
                List result = (List) DaoService.getInstance(cont).executeService("Product", "find", new Product(), params);
                allProducts.addAll(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        buildCategories();
        render();
    }

    private void buildCategories() {
        // Distinct category names in order of first appearance, e.g. products in Fruit, Veg, Fruit
        // give the chips All, Fruit, Veg.
        final List<String> keys = new ArrayList<String>();
        for (Product product : allProducts) {
            if (!keys.contains(categoryOf(product))) {
                keys.add(categoryOf(product));
            }
        }
        String[] labels = new String[keys.size() + 1];
        labels[0] = "All";
        // The chip for the current category is selected again when the chips are rebuilt; if no
        // key matches, All at index 0 is selected.
        int selected = 0;
        for (int i = 0; i < keys.size(); i++) {
            labels[i + 1] = keys.get(i);
            if (keys.get(i).equals(category)) {
                selected = i + 1;
            }
        }
        ReportUi.chips(cont, layCategories, labels, selected, -1, 0, new ReportUi.ChipListener() {
            public void onChip(int index) {
                // Chip 0 is All, so chip i maps to keys[i - 1]; the chips are rebuilt to move the
                // highlight, then the rows are filtered.
                category = index == 0 ? "" : keys.get(index - 1);
                buildCategories();
                render();
            }
        });
    }

    // endregion

    //region Rendering

    private void render() {
        // Rows are rebuilt from scratch each time, and the old rows are discarded along with their
        // watchers.
        layRows.removeAllViews();
        // Lower-cased with a fixed locale so matching does not depend on the device language.
        String needle = edtSearch.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        int shown = 0;

        for (final Product product : allProducts) {
            if (category.length() > 0 && !category.equals(categoryOf(product))) {
                continue;
            }
            String haystack = (text(product.getPrdShortName()) + " " + text(product.getPrdLongName()))
                    .toLowerCase(Locale.ENGLISH);
            // A product stays when the search is empty, when its short or long name contains the
            // text, or when the text equals its id exactly; e.g. "12" matches product #12 and any
            // name containing "12", but not #120 unless its name does.
            if (needle.length() > 0 && !haystack.contains(needle)
                    && !String.valueOf(product.getId()).equals(needle)) {
                continue;
            }
            View row = layoutInflater.inflate(R.layout.item_price_edit, layRows, false);
            ((TextView) row.findViewById(R.id.txtCpName)).setText(text(product.getPrdShortName()));
            String unit = product.getBaseUnitType() == null ? "" : text(product.getBaseUnitType().getBaseUnitName());
            // e.g. base "1" and unit "kg" give the meta line "#7 · per 1 kg"; with neither, only
            // "#7" is shown.
            String measure = (text(product.getBase()) + " " + unit).trim();
            ((TextView) row.findViewById(R.id.txtCpMeta)).setText("#" + product.getId()
                    + (measure.length() > 0 ? " \u00b7 per " + measure : ""));

            final EditText price = (EditText) row.findViewById(R.id.edtCpPrice);
            // The formatted stored price; the watcher compares edits against it, so it is the same
            // text the box first showed.
            final String original = priceText(product);
            // A pending edit takes priority over the stored price, and the changed background
            // marks it.
            price.setText(pending.containsKey(product.getId()) ? pending.get(product.getId()) : original);
            price.setBackgroundResource(pending.containsKey(product.getId())
                    ? R.drawable.bg_pm_price_changed : R.drawable.bg_os_field);

            // The watcher is added after setText, so filling the box above is not counted as an
            // edit.
            price.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    String typed = s.toString().trim();
                    boolean changed;
                    try {
                        // Compared as numbers, so "12.5" typed over "12.50" is not a change and
                        // drops out of pending; an empty box or text that does not parse always
                        // stays pending so save can reject it.
                        changed = typed.length() == 0 || Double.parseDouble(typed) != Double.parseDouble(original);
                    } catch (NumberFormatException e) {
                        changed = true;
                    }
                    if (changed) {
                        pending.put(product.getId(), typed);
                    } else {
                        pending.remove(product.getId());
                    }
                    price.setBackgroundResource(changed ? R.drawable.bg_pm_price_changed : R.drawable.bg_os_field);
                    // Refreshes the counter text and the Save button label after each keystroke.
                    updateCounter();
                }
            });

            layRows.addView(row);
            shown++;
        }

        txtEmpty.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
        // With no matching rows the scroll area is hidden and the empty message is shown instead.
        screen.findViewById(R.id.scrCpRows).setVisibility(shown == 0 ? View.GONE : View.VISIBLE);
        updateCounter();
    }

    private void updateCounter() {
        int changed = pending.size();
        // e.g. three pending edits show "3 prices changed" and a button reading "Save changes
        // (3)".
        txtChanged.setText(changed == 0 ? "No changes yet"
                : (changed + (changed == 1 ? " price changed" : " prices changed")));
        ((TextView) screen.findViewById(R.id.btnCpSave))
                .setText(changed == 0 ? "Save changes" : "Save changes (" + changed + ")");
    }

    // endregion

    //region Saving

    private Product findProduct(long id) {
        // Linear search by id; returns null if no loaded product has that id, and save then skips
        // that edit.
        for (Product product : allProducts) {
            if (product.getId() == id) {
                return product;
            }
        }
        return null;
    }

    private void save() {
        if (pending.isEmpty()) {
            Toast.makeText(cont, "No prices changed.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Validate everything before writing anything
        java.util.Map<Product, Double> prices = new LinkedHashMap<Product, Double>();
        // Entries are checked in the order they were first edited; the first one that is empty,
        // unparsable, zero or negative stops save with a message naming that product, before any
        // product is updated.
        for (Map.Entry<Long, String> entry : pending.entrySet()) {
            Product product = findProduct(entry.getKey());
            if (product == null) {
                continue;
            }
            double value;
            try {
                value = Double.parseDouble(entry.getValue());
            } catch (NumberFormatException e) {
                value = 0;
            }
            if (value <= 0) {
                Toast.makeText(cont, "Enter a price above 0 for " + text(product.getPrdShortName()) + ".",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Rounded to two decimals through the formatter, e.g. 3.456 is stored as 3.46.
            prices.put(product, Double.parseDouble(formatter.format(value)));
        }

        // Reached only when every entry passed the check; each product is updated in place and
        // written through the DAO one at a time.
        for (Map.Entry<Product, Double> entry : prices.entrySet()) {
            entry.getKey().setPrdRetailPrice(entry.getValue());
            DaoService.getInstance(cont).executeService("Product", "update",
                    (BaseEntity) entry.getKey(), null);
        }

        // Counts only the products written, so pending ids with no matching product are not
        // included.
        int saved = prices.size();
        // Clearing pending before render makes every box show its newly stored price on the normal
        // background.
        pending.clear();
        Toast.makeText(cont, saved + (saved == 1 ? " price saved." : " prices saved."), Toast.LENGTH_SHORT).show();
        render();
    }

    // endregion

    @Override
    public void onBackPressed() {
        // With no pending edits the screen is left straight away.
        if (pending.isEmpty()) {
            goBack();
            return;
        }
        // The Keep editing button has no listener, so it only closes the dialog and the edits stay
        // pending.
        new AlertDialog.Builder(cont)
                .setTitle("Discard changes?")
                .setMessage(pending.size() + " price change(s) haven't been saved.")
                .setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        goBack();
                    }
                })
                .setNegativeButton("Keep editing", null)
                .show();
    }

    private void goBack() {
        // Leaves by finishing this screen and starting ProductMain.
        finish();
        startActivity(new Intent(this, ProductMain.class));
    }
}
