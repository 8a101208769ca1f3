/*
 * Shows a dialog for adding a product, or for editing the one passed in, then writes it through
 * DaoService and runs onSaved. show binds every view, fills the fields from the product or from
 * defaults, loads the unit and category spinners from stored records, and wires the buttons.
 * setImage and save both use those views, so show must run first. Choosing an image is handed to
 * the host through ImageRequester, which reports back by calling setImage. Units and categories
 * can be added or renamed inline through a small name prompt, after which the matching spinner is
 * reloaded with the new name selected.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.BaseUnit;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;
import com.selrolia.offlinefruitvegpos.ui.GridImageCache;

import java.util.ArrayList;
import java.util.List;

public class ProductForm {

    /** Asks the host to pick an image; the chosen path comes back via {@link #setImage}. */
    public interface ImageRequester {
        /**
         * The form passes itself so the host knows which form should receive the picked path
         * through setImage.
         */
        void requestImage(ProductForm form);
    }

    private final Activity activity;
    private final Product product;
    private final ImageRequester imageRequester;
    private final Runnable onSaved;
    private Dialog dialog;

    private EditText edtShort, edtLong, edtPrice, edtTax, edtBase;
    private Switch swEditable;
    private Spinner spinUnit, spinCategory;
    private RadioButton rbNone, rbAuto, rbManual;
    private ImageView imgImage, imgPlaceholder;
    private TextView txtImage, txtImageError;

    private ArrayAdapter<String> unitAdapter, categoryAdapter;
    /**
     * Trimmed path of the chosen image; empty means none, which blocks save.
     */
    private String imagePath = "";

    public ProductForm(Activity activity, Product product, ImageRequester imageRequester, Runnable onSaved) {
        this.activity = activity;
        this.product = product;
        this.imageRequester = imageRequester;
        this.onSaved = onSaved;
    }

    private DaoService dao() { return DaoService.getInstance(activity); }

    public void show() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_product_form);
        Window w = dialog.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = w.getAttributes();
        int sw = activity.getResources().getDisplayMetrics().widthPixels;
        // Width is the smaller of the screen width less a 24 margin and a 600 cap, both through
        // ReportUi.dp, so narrow screens keep a side gap and wide ones stop at the cap.
        lp.width = Math.min(sw - ReportUi.dp(activity, 24), ReportUi.dp(activity, 600));
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        w.setAttributes(lp);
        // ADJUST_RESIZE shrinks the dialog when the keyboard opens so the lower fields stay
        // reachable.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        edtShort = dialog.findViewById(R.id.edtPfShort);
        edtLong = dialog.findViewById(R.id.edtPfLong);
        edtPrice = dialog.findViewById(R.id.edtPfPrice);
        edtTax = dialog.findViewById(R.id.edtPfTax);
        edtBase = dialog.findViewById(R.id.edtPfBase);
        swEditable = dialog.findViewById(R.id.swPfEditable);
        spinUnit = dialog.findViewById(R.id.spinPfUnit);
        spinCategory = dialog.findViewById(R.id.spinPfCategory);
        rbNone = dialog.findViewById(R.id.rbPfNone);
        rbAuto = dialog.findViewById(R.id.rbPfAuto);
        rbManual = dialog.findViewById(R.id.rbPfManual);
        imgImage = dialog.findViewById(R.id.imgPfImage);
        imgPlaceholder = dialog.findViewById(R.id.imgPfPlaceholder);
        txtImage = dialog.findViewById(R.id.txtPfImage);
        txtImageError = dialog.findViewById(R.id.txtPfImageError);

        // A null product means add mode: a new id is chosen at save and the write is an insert
        // rather than an update.
        boolean isEdit = product != null;
        ((ImageView) dialog.findViewById(R.id.imgPfIcon)).setImageResource(isEdit ? R.drawable.ic_rp_pencil : R.drawable.ic_pm_plus);
        ((TextView) dialog.findViewById(R.id.txtPfTitle)).setText(
                isEdit ? "Edit product · #" + product.getId() : "Add product");

        // The spinners are filled before the edit branch because it looks up positions in
        // unitAdapter and categoryAdapter.
        loadUnits(null);
        loadCategories(null);

        if (isEdit) {
            edtShort.setText(text(product.getPrdShortName()));
            edtLong.setText(text(product.getPrdLongName()));
            edtPrice.setText(product.getPrdRetailPrice() == null ? "" : String.valueOf(product.getPrdRetailPrice()));
            // A missing tax rate shows as 0 while a missing price stays blank, so save demands a
            // price but not a tax.
            edtTax.setText(product.getPrdTaxRate() == null ? "0" : String.valueOf(product.getPrdTaxRate()));
            edtBase.setText(text(product.getBase()));
            // Only "yes", in any case, turns price editing on; any other value, null included,
            // leaves it off.
            swEditable.setChecked("yes".equalsIgnoreCase(product.getPrdPriceEdit()));
            String wa = text(product.getWeightAuto());
            // weightAuto "1" selects auto and "2" manual; anything else, empty included, selects
            // none.
            rbManual.setChecked(wa.equals("2"));
            rbAuto.setChecked(wa.equals("1"));
            rbNone.setChecked(!wa.equals("1") && !wa.equals("2"));
            if (product.getBaseUnitType() != null) {
                // getPosition gives -1 for a name not in the list, and Math.max turns that into 0,
                // the blank entry, so a unit no longer stored shows as no unit.
                spinUnit.setSelection(Math.max(0, unitAdapter.getPosition(product.getBaseUnitType().getBaseUnitName())));
            }
            if (product.getCategoryType() != null) {
                spinCategory.setSelection(Math.max(0, categoryAdapter.getPosition(product.getCategoryType().getCategoryName())));
            }
            setImage(text(product.getPrdImage()));
        } else {
            edtTax.setText("0");
            edtBase.setText("1");
            setImage("");
        }

        dialog.findViewById(R.id.btnPfImage).setOnClickListener(v -> imageRequester.requestImage(this));
        // Tapping anywhere on the row flips the switch, not just the switch itself.
        dialog.findViewById(R.id.rowPfEditable).setOnClickListener(v -> swEditable.setChecked(!swEditable.isChecked()));
        View.OnClickListener close = v -> dialog.dismiss();
        dialog.findViewById(R.id.btnPfClose).setOnClickListener(close);
        dialog.findViewById(R.id.btnPfCancel).setOnClickListener(close);
        dialog.findViewById(R.id.btnPfSave).setOnClickListener(v -> save());

        dialog.findViewById(R.id.btnPfUnitAdd).setOnClickListener(v -> nameDialog("Add base unit", "Base unit name", "",
                name -> {
                    BaseUnit u = new BaseUnit(); u.setBaseUnitName(name);
                    // A name equal to an existing unit adds a second entry with the same text.
                    // findUnit then always resolves it to the first match.
                    dao().executeService("BaseUnit", "insert", u, null);
                    loadUnits(name);
                }));
        dialog.findViewById(R.id.btnPfUnitEdit).setOnClickListener(v -> {
            BaseUnit u = findUnit(selected(spinUnit));
            // The blank first entry gives an empty name, so findUnit returns null and the edit is
            // refused.
            if (u == null) { Toast.makeText(activity, "Select a base unit to edit.", Toast.LENGTH_SHORT).show(); return; }
            nameDialog("Edit base unit", "Base unit name", u.getBaseUnitName(), name -> {
                u.setBaseUnitName(name);
                dao().executeService("BaseUnit", "update", u, null);
                loadUnits(name);
            });
        });
        dialog.findViewById(R.id.btnPfCategoryAdd).setOnClickListener(v -> nameDialog("Add category", "Category name", "",
                name -> {
                    Category c = new Category(); c.setCategoryName(name);
                    dao().executeService("Category", "insert", c, null);
                    loadCategories(name);
                }));
        dialog.findViewById(R.id.btnPfCategoryEdit).setOnClickListener(v -> {
            Category c = findCategory(selected(spinCategory));
            if (c == null) { Toast.makeText(activity, "Select a category to edit.", Toast.LENGTH_SHORT).show(); return; }
            nameDialog("Edit category", "Category name", c.getCategoryName(), name -> {
                c.setCategoryName(name);
                dao().executeService("Category", "update", c, null);
                loadCategories(name);
            });
        });
        dialog.show();
    }

    /**
     * Loads a bitmap through GridImageCache at size 240 only for a non-empty path. If nothing
     * loads, the placeholder shows but the path is kept and the label reads Change, so save
     * accepts it. The error line is hidden once a path is set, and only save shows it again.
     */
    public void setImage(String path) {
        imagePath = path == null ? "" : path.trim();
        Bitmap bm = imagePath.length() > 0 ? GridImageCache.load(imagePath, 240) : null;
        imgImage.setImageBitmap(bm);
        imgImage.setVisibility(bm != null ? View.VISIBLE : View.GONE);
        imgPlaceholder.setVisibility(bm != null ? View.GONE : View.VISIBLE);
        txtImage.setText(imagePath.length() > 0 ? "Change" : "Choose");
        if (imagePath.length() > 0) txtImageError.setVisibility(View.GONE);
    }

    private static String text(String s) { return s == null ? "" : s.trim(); }
    private static String selected(Spinner s) { return s.getSelectedItem() == null ? "" : s.getSelectedItem().toString().trim(); }

    /**
     * Counts the stored units first and passes that count as the record limit, so find asks for
     * every row. Each call reads the table again, including each lookup made by findUnit.
     */
    private List<BaseUnit> units() {
        long n = (Long) dao().executeService("BaseUnit", "count", new BaseUnit(), null);
        ExtraParams p = new ExtraParams(); p.setMaxrecord(n);
        return (List<BaseUnit>) dao().executeService("BaseUnit", "find", new BaseUnit(), p);
    }

    private List<Category> categories() {
        long n = (Long) dao().executeService("Category", "count", new Category(), null);
        ExtraParams p = new ExtraParams(); p.setMaxrecord(n);
        return (List<Category>) dao().executeService("Category", "find", new Category(), p);
    }

    /**
     * An empty name returns null at once, which save stores as no unit. Matching is exact and
     * case-sensitive, and the first match wins.
     */
    private BaseUnit findUnit(String name) {
        if (name.length() == 0) return null;
        for (BaseUnit u : units()) if (name.equals(u.getBaseUnitName())) return u;
        return null;
    }

    private Category findCategory(String name) {
        if (name.length() == 0) return null;
        for (Category c : categories()) if (name.equals(c.getCategoryName())) return c;
        return null;
    }

    /**
     * Index 0 is always an empty string, standing for no unit. A fresh adapter replaces the old
     * one and the field is reassigned, so later getPosition calls see the new list. With a null
     * select the spinner stays on the blank entry, and a name not found lands there too.
     */
    private void loadUnits(String select) {
        List<String> items = new ArrayList<>(); items.add("");
        for (BaseUnit u : units()) items.add(u.getBaseUnitName());
        unitAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item_modern, items);
        unitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_modern);
        spinUnit.setAdapter(unitAdapter);
        if (select != null) spinUnit.setSelection(Math.max(0, unitAdapter.getPosition(select)));
    }

    /**
     * Same scheme as loadUnits: a blank first entry, a new adapter, and the given name selected,
     * or the blank entry if that name is absent.
     */
    private void loadCategories(String select) {
        List<String> items = new ArrayList<>(); items.add("");
        for (Category c : categories()) items.add(c.getCategoryName());
        categoryAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item_modern, items);
        categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_modern);
        spinCategory.setAdapter(categoryAdapter);
        if (select != null) spinCategory.setSelection(Math.max(0, categoryAdapter.getPosition(select)));
    }

    private interface NameCallback { void onName(String name); }

    /**
     * Builds a one-line prompt inside a padded frame. On Save the trimmed text goes to cb. An
     * empty value only shows a toast, and because AlertDialog closes on any button press, the
     * prompt is gone and cb is not called.
     */
    private void nameDialog(String title, String hint, String initial, NameCallback cb) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setText(initial);
        input.setSingleLine(true);
        int pad = ReportUi.dp(activity, 20);
        FrameLayout box = new FrameLayout(activity);
        box.setPadding(pad, ReportUi.dp(activity, 8), pad, 0);
        box.addView(input);
        new AlertDialog.Builder(activity).setTitle(title).setView(box)
                .setPositiveButton("Save", (d, w) -> {
                    String name = input.getText().toString().trim();
                    if (name.length() == 0) { Toast.makeText(activity, "Name can't be empty.", Toast.LENGTH_LONG).show(); return; }
                    cb.onName(name);
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Parses the text, formats it with ProductMain.formatter and parses that result again, so the
     * stored value carries the formatter's rounding. Empty text gives 0. Text that is not a number
     * throws NumberFormatException, which save catches.
     */
    private double number(EditText e) {
        String s = e.getText().toString().trim();
        if (s.length() == 0) return 0d;
        return Double.parseDouble(ProductMain.formatter.format(Double.parseDouble(s)));
    }

    /**
     * Every required check runs before returning, so all empty fields are marked in one pass. The
     * image is required too, and its error line is shown instead of a field error.
     */
    private void save() {
        String ps = edtShort.getText().toString().trim();
        String pl = edtLong.getText().toString().trim();
        String base = edtBase.getText().toString().trim();
        boolean bad = false;
        if (ps.length() == 0) { edtShort.setError("Required"); bad = true; }
        if (pl.length() == 0) { edtLong.setError("Required"); bad = true; }
        if (edtPrice.getText().toString().trim().length() == 0) { edtPrice.setError("Required"); bad = true; }
        if (edtTax.getText().toString().trim().length() == 0) { edtTax.setError("Required"); bad = true; }
        if (base.length() == 0) { edtBase.setError("Required"); bad = true; }
        if (imagePath.length() == 0) { txtImageError.setVisibility(View.VISIBLE); bad = true; }
        if (bad) { Toast.makeText(activity, "Fill in every field.", Toast.LENGTH_LONG).show(); return; }
        double price, tax;
        // These are parsed only after the required checks, so empty text cannot reach number here.
        try { price = number(edtPrice); tax = number(edtTax); }
        catch (NumberFormatException ex) { Toast.makeText(activity, "Enter a valid price and tax.", Toast.LENGTH_LONG).show(); return; }

        String weightAuto;
        // Choosing auto also stores ON in the shared ONOFF preference, and none stores OFF; manual
        // leaves that preference as it was.
        if (rbAuto.isChecked()) { SharedPrefrenceManager.setString(activity, SharedPrefrenceManager.ONOFF, "ON"); weightAuto = "1"; }
        else if (rbManual.isChecked()) weightAuto = "2";
        else { SharedPrefrenceManager.setString(activity, SharedPrefrenceManager.ONOFF, "OFF"); weightAuto = "0"; }

        Product p;
        if (product == null) {
            p = new Product();
            // A new product takes one above the highest id or sequence in use as both, so no
            // product shares it after a delete. For example, with ids 1, 3 and 4 stored the new
            // one gets 5.
            long n = (Long) dao().executeService("Product", "count", new Product(), null);
            ExtraParams all = new ExtraParams();
            all.setMaxrecord(n);
            // Starting at 1 gives id 1 to the first product added to an empty table.
            int idprd = 1;
            for (Product q : (List<Product>) dao().executeService("Product", "find", new Product(), all))
                idprd = Math.max(idprd, Math.max(q.getIdprd(), q.getPrdseq()) + 1);
            p.setPrdseq(idprd); p.setIdprd(idprd);
        } else {
            // Edits write into the Product object the caller passed in, so the caller's object
            // holds the new values after save.
            p = product;
        }
        p.setPrdShortName(ps);
        p.setPrdLongName(pl);
        p.setPrdImage(imagePath);
        p.setPrdPriceEdit(swEditable.isChecked() ? "yes" : "no");
        p.setWeightAuto(weightAuto);
        p.setPrdRetailPrice(price);
        p.setPrdTaxRate(tax);
        p.setBase(base);
        // A blank spinner choice, or a name no longer stored, resolves to null and clears the
        // link.
        p.setBaseUnitType(findUnit(selected(spinUnit)));
        p.setCategoryType(findCategory(selected(spinCategory)));

        // Insert or update is chosen by whether a product was passed in, not by the id.
        dao().executeService("Product", product == null ? "insert" : "update", p, null);
        dialog.dismiss();
        Toast.makeText(activity, product == null ? "Product added." : "Product saved.", Toast.LENGTH_SHORT).show();
        // onSaved runs last, after the write and the dismiss.
        onSaved.run();
    }
}
