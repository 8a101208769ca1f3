/*
 * Runs the product management screen: it loads every Product through DaoService, shows KPI counts,
 * category chips and a search box, and lists the filtered products in a card list. The onResume
 * method calls load, which refills allProducts, then buildCategories and applyFilter, which
 * narrows allProducts into shown for the adapter and for export. Add, edit, delete, the
 * price-changing screen and the weight change for all products are started from buttons, and all
 * but add first go through ProductPin.run. Image picks for the product form go through
 * ImagePickerManager and are routed back to the form held in imageTarget.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.product;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportExport;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.ui.GridImageCache;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Product Management — a searchable, category-filtered product list with add, edit, delete,
 * price changing, one weight type for all products and export. Entities use the existing
 * DaoService with named queries; an in-memory search/category filter runs over the loaded list.
 * Edit, delete, price changing and the weight change require the PIN from {@link ProductPin}.
 */
public class ProductMain extends PocketClinicalBaseActivity implements ImagePickerCallback {
    /**
     * Static reference to this activity, set in onCreate and used as the Context for DAO calls,
     * dialogs, toasts and chips throughout.
     */
    public static Context cont;

    /**
     * Bucket name for products whose category is missing or blank; it gets its own chip but is not
     * counted as a category in the header.
     */
    private static final String NO_CATEGORY = "No category";
    /**
     * Currency text read from the AppSetting with id 1 in onCreate, or empty when that lookup
     * throws.
     */
    public static String currsymbllll = "";
    /**
     * Uses US symbols so the decimal separator is always a dot whatever the device locale; 3
     * formats as "3.00" and 12.5 as "12.50".
     */
    public static NumberFormat formatter = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));


    /**
     * Created in onCreate with this activity as its callback, so results arrive in
     * onImageSelected, onImageSelectionError or onImageSelectionCancelled.
     */
    private ImagePickerManager imagePickerManager;
    /**
     * Form that most recently asked for an image; onImageSelected hands the chosen path to it.
     */
    private ProductForm imageTarget;
    private EditText edtSearch;
    private LinearLayout layCategories;
    private TextView txtEmpty;
    private ListView listView;
    private View screen;
    private ProductAdapter adapter;

    /**
     * Every product from the last load, unfiltered; the weight change updates all of these, not
     * only the visible ones.
     */
    private final List<Product> allProducts = new ArrayList<>();
    /**
     * Subset of allProducts that passes the category and search filters; it backs the adapter and
     * is what export writes.
     */
    private final List<Product> shown = new ArrayList<>();

    /** Active filter chip. "" = all categories. */
    private String category = "";

    // =================== Lifecycle ===================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        cont = this;
        DaoService.getInstance(ProductMain.this);
        imagePickerManager = new ImagePickerManager(this, this);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        screen = layoutInflater.inflate(R.layout.activity_products, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The inflated screen is added into dataContainer from the base activity, so all later
        // findViewById calls go through screen.
        dataContainer.addView(screen);

        try {
            // Reads the AppSetting with id 1 for its currency; any exception, such as a missing
            // row, leaves the symbol empty instead of stopping the screen.
            AppSetting aps = (AppSetting) DaoService.getInstance(cont)
                    .executeService("AppSetting", "get", new BaseEntity(1L), null);
            currsymbllll = "" + aps.getCurrency();
        } catch (Exception e) {
            currsymbllll = "";
        }

        // Action row (shared report header): "Add product" and Export report.
        android.view.View pri = screen.findViewById(R.id.btnRpSecondary);
        // The secondary button of the shared report header is shown and relabelled here so that it
        // adds a product.
        pri.setVisibility(View.VISIBLE);
        ((ImageView) screen.findViewById(R.id.imgRpSecondary)).setImageResource(R.drawable.ic_pm_plus);
        ((TextView) screen.findViewById(R.id.txtRpSecondary)).setText("Add product");
        pri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null product makes ProductForm open in add mode.
                openForm(null);
            }
        });
        screen.findViewById(R.id.btnRpExport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export();
            }
        });
        screen.findViewById(R.id.btnPmPrices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only after ProductPin.run runs the action does this screen finish, so the
                // price-changing screen replaces it in the back stack.
                ProductPin.run(cont, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        startActivity(new Intent(ProductMain.this, ProductMainPriceChanging.class));
                    }
                });
            }
        });
        screen.findViewById(R.id.btnPmWeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductPin.run(cont, new Runnable() {
                    @Override
                    public void run() {
                        showWeightForAll();
                    }
                });
            }
        });

        // These views are looked up before load can run, because onResume comes after onCreate and
        // load uses them through applyFilter.
        edtSearch = (EditText) screen.findViewById(R.id.edtPmSearch);
        layCategories = (LinearLayout) screen.findViewById(R.id.layRpPeriods);
        listView = (ListView) screen.findViewById(R.id.lvRpRows);
        txtEmpty = (TextView) screen.findViewById(R.id.txtRpEmpty);

        adapter = new ProductAdapter();
        listView.setAdapter(adapter);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {
            }
            @Override
            public void onTextChanged(CharSequence s, int st, int b, int c) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs on every text change over the list already in memory, with no new
                // database query.
                applyFilter();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list, KPIs and chips when the user comes back
        // from another screen.
        load();
    }

    // =================== Data ===================

    private static String text(String s) {
        // Turns null into an empty string and trims, so the helpers below can compare and
        // concatenate without null checks.
        return s == null ? "" : s.trim();
    }

    private static String categoryOf(Product p) {
        String c = p.getCategoryType() == null ? "" : text(p.getCategoryType().getCategoryName());
        // A null category type or a blank name both fall into the NO_CATEGORY bucket.
        return c.length() == 0 ? NO_CATEGORY : c;
    }

    private static String unitOf(Product p) {
        String u = p.getBaseUnitType() == null ? "" : text(p.getBaseUnitType().getBaseUnitName());
        // Joins base and unit name and trims the result, so a product with neither gives an empty
        // string and gets no unit tag.
        return (text(p.getBase()) + " " + u).trim();
    }

    /**
     * Stored weight codes map to labels as "1" to Auto weight and "2" to Manual weight; any other
     * value, including null or "0", reads as No weight.
     */
    private static String weightLabel(Product p) {
        String w = text(p.getWeightAuto());
        if (w.equals("1")) return "Auto weight";
        if (w.equals("2")) return "Manual weight";
        return "No weight";
    }

    private void load() {
        allProducts.clear();
        try {
            // Counts first, then finds with the count as the maximum record number, so every row
            // is fetched; with a count of zero the find is skipped.
            long cnt = (Long) DaoService.getInstance(cont).executeService("Product", "count", new Product(), null);
            if (cnt > 0) {
                ExtraParams ep = new ExtraParams();
                ep.setMaxrecord(cnt);
                allProducts.addAll((List<Product>) DaoService.getInstance(cont).executeService("Product", "find", new Product(), ep));
            }
        } catch (Exception e) {
            // On a failed query the error is only printed, and the screen shows whatever was added
            // before the failure, possibly nothing.
            e.printStackTrace();
        }

        // KPIs
        int auto = 0, editable = 0, noImage = 0;
        // One pass fills three counters: weight code "1", price edit flag "yes" in any case, and a
        // blank image path.
        for (Product p : allProducts) {
            if ("1".equals(text(p.getWeightAuto()))) auto++;
            if ("yes".equalsIgnoreCase(p.getPrdPriceEdit())) editable++;
            if (text(p.getPrdImage()).length() == 0) noImage++;
        }
        // KPI slots 0 to 3 show the total and the three counters.
        ReportUi.kpi(screen, 0, "Products", String.valueOf(allProducts.size()));
        ReportUi.kpi(screen, 1, "Auto weight", String.valueOf(auto));
        ReportUi.kpi(screen, 2, "Price editable", String.valueOf(editable));
        ReportUi.kpi(screen, 3, "No image", String.valueOf(noImage));

        // Chips must be rebuilt before filtering because buildCategories may reset category when
        // it no longer exists.
        buildCategories();
        applyFilter();
    }

    private void buildCategories() {
        // LinkedHashMap keeps categories in the order they first appear in allProducts, so chip
        // order follows load order.
        final LinkedHashMap<String, Integer> cats = new LinkedHashMap<String, Integer>();
        for (Product p : allProducts) {
            String c = categoryOf(p);
            Integer n = cats.get(c);
            cats.put(c, (n == null ? 0 : n) + 1);
        }
        // If the selected category vanished, for example after its last product was deleted, the
        // filter falls back to all so the list is not left empty.
        if (category.length() > 0 && !cats.containsKey(category)) category = "";
        final List<String> keys = new ArrayList<String>(cats.keySet());

        // Slot 0 is the All chip, so category i sits at label i+1; with Fruit 3, Veg 2 and one
        // uncategorised product the labels are "All 6", "Fruit 3", "Veg 2", "No category 1".
        String[] labels = new String[keys.size() + 1];
        labels[0] = "All " + allProducts.size();
        int active = 0;
        for (int i = 0; i < keys.size(); i++) {
            labels[i + 1] = keys.get(i) + " " + cats.get(keys.get(i));
            if (keys.get(i).equals(category)) active = i + 1;
        }

        // The uncategorised bucket is left out of the count, so the example above reads "6
        // products · 2 categories".
        int cataCount = keys.size() - (cats.containsKey(NO_CATEGORY) ? 1 : 0);
        ReportUi.header(screen, R.drawable.ic_pm_basket, "Products",
                allProducts.size() + (allProducts.size() == 1 ? " product · " : " products · ")
                        + cataCount + (cataCount == 1 ? " category" : " categories"));

        ReportUi.chips(cont, layCategories, labels, active, -1, 0, new ReportUi.ChipListener() {
            @Override
            public void onChip(int index) {
                // Chip 0 clears the filter and any other index maps back to keys[index-1]; chips
                // are rebuilt so the highlight moves to the tapped chip.
                category = index == 0 ? "" : keys.get(index - 1);
                buildCategories();
                applyFilter();
            }
        });
    }

    private void applyFilter() {
        // Lowercasing with a fixed English locale keeps matching the same on devices whose locale
        // has special case rules.
        String q = edtSearch.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        shown.clear();
        for (Product p : allProducts) {
            // The category test runs first; an empty category lets every product through.
            if (category.length() > 0 && !category.equals(categoryOf(p))) continue;
            if (q.length() > 0) {
                String hay = (text(p.getPrdShortName()) + " " + text(p.getPrdLongName())).toLowerCase(Locale.ENGLISH);
                // A query matches when it is inside the short or long name, or exactly equals the
                // id as text; "12" matches id 12 and also "Pack of 12".
                if (!hay.contains(q) && !String.valueOf(p.getId()).equals(q)) continue;
            }
            shown.add(p);
        }
        adapter.notifyDataSetChanged();
        // The empty-state text and the list are toggled in opposite directions so that only one of
        // them is visible.
        txtEmpty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // =================== Add / Edit / Delete ===================

    /** Add (null) or edit a product. */
    private void openForm(final Product product) {
        // ProductForm gets two callbacks: one that records the form and starts the image picker,
        // and one that reloads this screen.
        new ProductForm(this, product, new ProductForm.ImageRequester() {
            @Override
            public void requestImage(ProductForm form) {
                imageTarget = form;
                imagePickerManager.pickImage();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The load runs when ProductForm calls back, so the list, KPIs and chips show the
                // saved changes.
                load();
            }
        }).show();
    }

    // =================== Card tag ===================

    /** Small pill for a product card tag row (bg drawable + text color per tone). */
    private TextView tag(String text, int bg, String color) {
        // Built in code for each card; the background drawable and hex text colour set the tone of
        // each pill.
        TextView t = new TextView(cont);
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        t.setSingleLine(true);
        t.setBackgroundResource(bg);
        t.setTextColor(Color.parseColor(color));
        t.setPadding(dp(7), dp(1), dp(7), dp(1));
        return t;
    }

    private int dp(int v) {
        // Converts dp to pixels through ReportUi so paddings and margins match the report screens.
        return ReportUi.dp(cont, v);
    }

    // =================== Delete ===================

    private void confirmDelete(final Product p) {
        new AlertDialog.Builder(cont)
                .setTitle("Delete product")
                .setMessage("Delete " + text(p.getPrdShortName()) + "? This can't be undone.")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs only after confirmation, and load then refreshes the
                        // list, KPIs and chips.
                        DaoService.getInstance(cont).executeService("Product", "delete", p, null);
                        Toast.makeText(cont, "Product deleted.", Toast.LENGTH_SHORT).show();
                        load();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // =================== Weight type (for all) ===================

    /** Applies one weight mode to all products. */
    private void showWeightForAll() {
        final Dialog dialog = new Dialog(cont);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.changeweighttypedialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final RadioButton none = (RadioButton) dialog.findViewById(R.id.radioButtonServer11);
        final RadioButton auto = (RadioButton) dialog.findViewById(R.id.radioButtonServer22);
        final RadioButton manual = (RadioButton) dialog.findViewById(R.id.radioButtonServer33);
        // If reading the preference throws, cur stays empty, no radio is checked, and pressing OK
        // falls through to the no-weight branch.
        String cur = "";
        try {
            cur = SharedPrefrenceManager.getString(this, SharedPrefrenceManager.WEIGHT);
        } catch (Exception e) {
        }
        // The preference uses its own codes, "1" none, "2" auto and "3" manual, which differ from
        // the per-product codes.
        none.setChecked("1".equals(cur));
        auto.setChecked("2".equals(cur));
        manual.setChecked("3".equals(cur));

        ((Button) dialog.findViewById(R.id.btncancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((Button) dialog.findViewById(R.id.btnok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String w;
                // Each choice writes the ONOFF and WEIGHT preferences and picks the product code;
                // auto stores WEIGHT "2" and gives products "1", manual stores "3" and gives "2",
                // and none stores "1" and gives "0".
                if (auto.isChecked()) {
                    SharedPrefrenceManager.setString(ProductMain.this, SharedPrefrenceManager.ONOFF, "ON");
                    SharedPrefrenceManager.setString(ProductMain.this, SharedPrefrenceManager.WEIGHT, "2");
                    w = "1";
                } else if (manual.isChecked()) {
                    SharedPrefrenceManager.setString(ProductMain.this, SharedPrefrenceManager.ONOFF, "1");
                    SharedPrefrenceManager.setString(ProductMain.this, SharedPrefrenceManager.WEIGHT, "3");
                    w = "2";
                } else {
                    SharedPrefrenceManager.setString(ProductMain.this, SharedPrefrenceManager.ONOFF, "OFF");
                    SharedPrefrenceManager.setString(ProductMain.this, SharedPrefrenceManager.WEIGHT, "1");
                    w = "0";
                }
                // Every loaded product is updated in a separate DAO call whatever the current
                // filter, then load rereads them from the database.
                for (Product p : allProducts) {
                    p.setWeightAuto(w);
                    DaoService.getInstance(cont).executeService("Product", "update", p, null);
                }
                dialog.dismiss();
                Toast.makeText(cont, "Weight type changed for all products.", Toast.LENGTH_LONG).show();
                load();
            }
        });
        dialog.show();
    }

    // =================== Export ===================

    private void export() {
        List<List<String>> rows = new ArrayList<List<String>>();
        // Walks shown rather than allProducts, so the export holds only the products that pass the
        // current category and search.
        for (Product p : shown) {
            // A null price or tax rate is written as "0.00", and the weight column uses the same
            // labels as the cards.
            rows.add(Arrays.asList(String.valueOf(p.getId()), text(p.getPrdShortName()), text(p.getPrdLongName()),
                    formatter.format(p.getPrdRetailPrice() == null ? 0 : p.getPrdRetailPrice()),
                    categoryOf(p), text(p.getBase()),
                    p.getBaseUnitType() == null ? "" : text(p.getBaseUnitType().getBaseUnitName()),
                    "yes".equalsIgnoreCase(p.getPrdPriceEdit()) ? "Yes" : "No",
                    weightLabel(p),
                    formatter.format(p.getPrdTaxRate() == null ? 0 : p.getPrdTaxRate())));
        }
        // The header list has ten columns in the same order as the values in each row, so the two
        // must be changed together.
        ReportExport.export(cont, "products",
                Arrays.asList("Product ID", "Short Name", "Long Name", "Price", "Category", "Base", "Base Unit",
                        "Price Editable", "Weight Type", "Tax %"), rows);
    }

    // =================== Image picker ===================

    @Override
    public void onImageSelected(String imagePath) {
        // Ignored when no form has asked for an image yet.
        if (imageTarget != null) imageTarget.setImage(imagePath);
    }

    @Override
    public void onImageSelectionError(String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onImageSelectionCancelled() {
    }

    @Override
    public void onBackPressed() {
        // After the normal back handling this screen finishes and brings up SellActivity;
        // CLEAR_TOP with SINGLE_TOP reuses an existing SellActivity and clears the activities
        // above it.
        super.onBackPressed();
        finish();
        Intent i = new Intent(this, SellActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    // =================== Adapter ===================

    private class ProductAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the list position, not the product id, so it changes whenever the
            // filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so every field, tag and listener below is set again on each
                // bind.
                convertView = layoutInflater.inflate(R.layout.item_product_manage, parent, false);
            }
            final Product p = shown.get(position);

            // Title + sub — long name as sub when it differs from the short name, then the id.
            String shortName = text(p.getPrdShortName());
            String longName = text(p.getPrdLongName());
            // The long name is shown only when it is present and differs from the short name
            // ignoring case: short "Apple", long "Red Apple", id 7 gives "Apple · Red Apple · #7",
            // and long "apple" gives "Apple · #7".
            String sub = (longName.length() > 0 && !longName.equalsIgnoreCase(shortName) ? " · " + longName : "")
                    + " · #" + p.getId();
            ((TextView) convertView.findViewById(R.id.txtPmName))
                    .setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(shortName) + "</b>"
                            + "<font color='#5A6B85'>" + TextUtils.htmlEncode(sub) + "</font>"));

            // Tag row: category, unit, weight type, price-editable flag.
            LinearLayout lay = (LinearLayout) convertView.findViewById(R.id.layPmTags);
            // A recycled row still holds the previous product's tags, so they are cleared before
            // new ones are added.
            lay.removeAllViews();
            List<TextView> tags = new ArrayList<TextView>();
            tags.add(tag(categoryOf(p), R.drawable.bg_rp_tag_id, "#0B2E5C"));
            if (unitOf(p).length() > 0)
                tags.add(tag(unitOf(p), R.drawable.bg_rp_tag_id, "#0B2E5C"));
            // No weight uses the plain tag style, while auto and manual use the green pill.
            boolean noWeight = "No weight".equals(weightLabel(p));
            tags.add(tag(weightLabel(p), noWeight ? R.drawable.bg_rp_tag_id : R.drawable.bg_rp_pill_cash,
                    noWeight ? "#0B2E5C" : "#085041"));
            if ("yes".equalsIgnoreCase(p.getPrdPriceEdit()))
                tags.add(tag("Price editable", R.drawable.bg_rp_pill_credit, "#633806"));
            for (TextView t : tags) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.rightMargin = dp(4);
                lay.addView(t, lp);
            }

            // Right: price + tax %.
            ((TextView) convertView.findViewById(R.id.txtPmPrice))
                    .setText(ReportUi.money(p.getPrdRetailPrice() == null ? 0 : p.getPrdRetailPrice()));
            // Whole-number rates drop the decimals and others use formatter, so 5.0 shows "Tax 5%"
            // and 12.5 shows "Tax 12.50%".
            double tax = p.getPrdTaxRate() == null ? 0 : p.getPrdTaxRate();
            ((TextView) convertView.findViewById(R.id.txtPmTax))
                    .setText("Tax " + (tax == Math.floor(tax) ? String.valueOf((long) tax) : formatter.format(tax)) + "%");

            // Thumbnail or placeholder.
            ImageView img = (ImageView) convertView.findViewById(R.id.imgPmThumb);
            String path = text(p.getPrdImage());
            // With no path, or when the cache returns null, the thumbnail is hidden and the
            // placeholder shown.
            Bitmap bm = path.length() > 0 ? GridImageCache.load(path, 120) : null;
            img.setImageBitmap(bm);
            img.setVisibility(bm != null ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.imgPmPlaceholder).setVisibility(bm != null ? View.GONE : View.VISIBLE);

            // Listeners are set again on each bind so they capture the product now in this row,
            // not the one a recycled view last showed.
            convertView.findViewById(R.id.btnPmEdit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Editing reuses openForm with this product, so it starts only after
                    // ProductPin.run runs the action.
                    ProductPin.run(cont, new Runnable() {
                        @Override
                        public void run() {
                            openForm(p);
                        }
                    });
                }
            });
            convertView.findViewById(R.id.btnPmDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete goes through ProductPin.run and then the confirmation dialog before
                    // any DAO call.
                    ProductPin.run(cont, new Runnable() {
                        @Override
                        public void run() {
                            confirmDelete(p);
                        }
                    });
                }
            });
            return convertView;
        }
    }

}
