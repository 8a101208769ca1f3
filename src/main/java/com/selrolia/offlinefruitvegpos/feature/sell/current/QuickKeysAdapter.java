/*
 * Builds the quick-key grid on the sell screen and turns taps on it into changes to the shared
 * sale list SellActivity.sbsidlist. Each cell shows one product's label, an optional image, its
 * price per base, the quantity already in the sale and the line total. getView picks a layout from
 * the saved style, fills the cell from the Product and then from any matching sale entry, and
 * attaches the listeners. A tap goes to OnClickQuickKeys, which gets a unit price and a quantity
 * (from a prompt, the connected scale, the weight display or a fixed step of one base) and then
 * updates the matching StockBeanSellItemDetail or appends a new one. After each change the code
 * calls SellActivity.refreshTotal, SellActivity.loadListview and
 * SellActivity.quickadd.notifyDataSetChanged, so the screen is redrawn from the list.
 */
package com.selrolia.offlinefruitvegpos.feature.sell.current;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.ui.GridImageCache;

import java.util.List;

/**
 * The three constructor lists are read with the same position: dataQuickKeys gives the label and
 * the cell count, imageQuickKeys the image path, and productslist the Product. Callers index those
 * lists directly. Every change to the sale goes through the static members of SellActivity rather
 * than through state kept in this adapter.
 */
class QuickKeysAdapter extends BaseAdapter {
    /**
     * Passes the path and a size in dp to GridImageCache.load. getView calls it with 180 and hides
     * the image view when the result is null.
     */
    static Bitmap loadGridImage(String path, int sizeDp) {
        return GridImageCache.load(path, sizeDp);
    }

    /**
     * Holds the views of one inflated cell. It is stored with setTag and read back when the grid
     * recycles the cell, so the findViewById lookups run only for new cells. Every layout that
     * getView can inflate must contain all of these ids, because text and listeners are set on
     * them without null checks.
     */
    public static class ViewHolder {
        public LinearLayout linlaimage;
        public LinearLayout linlaymainqk;
        private TextView txtview;
        public TextView txtqkprice;
        public TextView txtqkbase;
        public TextView txtqkbaseunit;
        public TextView txtqkqty, textx;
        public Button btnqkcleare, btnqkinfo;
        public TextView txtqkprdprice, txtqkequal;
        public TextView txtqkbtntotal;
        /**
         * Shown only while a bitmap is loaded for the current position; otherwise it is set to
         * GONE so the cell collapses the image area.
         */
        private ImageView imgview;
    }

    /**
     * Kept only to look up the inflater in the constructor. Dialogs, toasts and preference reads
     * use SellActivity.cont instead.
     */
    private Context cont1;
    private LayoutInflater inflater;

    /**
     * Quick-key labels. Their count is the number of cells. Each label is also handed to
     * OnClickQuickKeys as btnname; sale entries are matched by the product's short name there.
     */
    private List<String> dataQuickKeys;
    /**
     * Image paths by position. A path of ten characters or fewer is treated as no image.
     */
    private List<String> imageQuickKeys;

    /**
     * Products by position. This list must have at least as many entries as dataQuickKeys, or
     * productslist.get(position) in getView throws.
     */
    private List<Product> productslist;

    /**
     * Scratch values shared by every cell of this adapter. getView resets qty to 0.0 and
     * recomputes ttl for each position it draws, the long-press dialog stores its parsed quantity
     * in qty, and the clear button zeroes both. So at any moment they hold whatever the last cell
     * to touch them left there.
     */
    private double qty = 0.0, ttl = 0.0, priceff = 0.0;
    private int[] img = {R.drawable.noimages};

    /**
     * Stores the lists as given and gets the LayoutInflater from the context. The two size prints
     * dereference productslist and list1, so neither may be null when the adapter is built.
     */
    public QuickKeysAdapter(Context cont, List<String> list1,
                            List<String> imageQuickKeysdata, List<Product> productslist) {

        this.cont1 = cont;
        this.dataQuickKeys = list1;
        this.imageQuickKeys = imageQuickKeysdata;
        this.productslist = productslist;

        inflater = (LayoutInflater) cont1
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        System.out.println("productslist==" + productslist.size());
        System.out.println("dataQuickKeys==" + dataQuickKeys.size());
    }

    @Override
    public int getCount() {
        // Only the label list sets the count. The image and product lists are then read at every
        // position below this count.
        return dataQuickKeys.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder viewholder = null;

        // Only a new cell chooses a layout. A recycled convertView keeps the layout it was first
        // inflated with, so a change to the style preference applies only to cells inflated later.
        if (view == null) {
            // The style is read with SellActivity.cont. Null, empty or "1" take the default branch
            // below, and the same three values later switch the cell to the card backgrounds.
            String style = SharedPref.getString(SellActivity.cont,
                    SharedPref.STYLE);
            if (style != null && style.length() != 0
                    && !style.equalsIgnoreCase("1")) {

                // Mapping: "2" to "7" use gridimagetext1 to gridimagetext6, "8" uses
                // gridimagetext, and any other non-default value uses gridimagetext7. The
                // comparisons ignore case, which only matters for values that are not digits.
                if (style.equalsIgnoreCase("2")) {
                    view = inflater.inflate(R.layout.gridimagetext1, parent,
                            false);
                } else if (style.equalsIgnoreCase("3")) {
                    view = inflater.inflate(R.layout.gridimagetext2, parent,
                            false);
                } else if (style.equalsIgnoreCase("4")) {
                    view = inflater.inflate(R.layout.gridimagetext3, parent,
                            false);
                } else if (style.equalsIgnoreCase("5")) {
                    view = inflater.inflate(R.layout.gridimagetext4, parent,
                            false);
                } else if (style.equalsIgnoreCase("6")) {
                    view = inflater.inflate(R.layout.gridimagetext5, parent,
                            false);
                } else if (style.equalsIgnoreCase("7")) {
                    view = inflater.inflate(R.layout.gridimagetext6, parent,
                            false);
                } else if (style.equalsIgnoreCase("8")) {
                    view = inflater.inflate(R.layout.gridimagetext, parent,
                            false);
                } else {
                    view = inflater.inflate(R.layout.gridimagetext7, parent,
                            false);
                }

            } else {
                // The default style shares gridimagetext7 with the unknown values handled above.
                // It differs from them only in the card backgrounds applied further down.
                view = inflater.inflate(R.layout.gridimagetext7, parent, false);
            }
            // The holder is built once for each inflated view. Attaching it with setTag lets the
            // recycled branch skip all these lookups.
            viewholder = new ViewHolder();
            viewholder.imgview = (ImageView) view.findViewById(R.id.imgGrid);
            viewholder.linlaimage = (LinearLayout) view
                    .findViewById(R.id.linlaimage);
            viewholder.linlaymainqk = (LinearLayout) view
                    .findViewById(R.id.linlaymainqk);
            viewholder.txtview = (TextView) view.findViewById(R.id.txtTitle);
            viewholder.txtqkprice = (TextView) view
                    .findViewById(R.id.txtqkprice);
            viewholder.txtqkbase = (TextView) view.findViewById(R.id.txtqkbase);

            viewholder.txtqkbaseunit = (TextView) view
                    .findViewById(R.id.txtqkbaseunit);

            viewholder.txtqkqty = (TextView) view.findViewById(R.id.txtqkqty);

            viewholder.textx = (TextView) view.findViewById(R.id.textx);

            viewholder.txtqkprdprice = (TextView) view
                    .findViewById(R.id.txtqkprdprice);
            viewholder.txtqkequal = (TextView) view
                    .findViewById(R.id.txtqkequal);
            viewholder.txtqkbtntotal = (TextView) view
                    .findViewById(R.id.txtqkbtntotal);
            viewholder.btnqkcleare = (Button) view
                    .findViewById(R.id.btnqkcleare);
            viewholder.btnqkinfo = (Button) view
                    .findViewById(R.id.btnqkinfo);

            view.setTag(viewholder);
        } else {
            // A recycled cell already carries the holder that the branch above attached when it
            // was inflated.
            viewholder = (ViewHolder) view.getTag();
        }

        // The same position indexes both lists. A label list longer than the product list throws
        // here.
        final Product prd = productslist.get(position);
        final String btnname = dataQuickKeys.get(position);
        // Until the sale list is checked, the price label shows the catalogue retail price for one
        // base quantity, formatted with SellActivity.formatter.
        viewholder.txtqkprice.setText("" + SellActivity.formatter.format(prd.getPrdRetailPrice()));
        viewholder.txtqkbase.setText("" + prd.getBase());

        // The unit label is written only when a base unit exists. Otherwise the label keeps
        // whatever text the view already had.
        if (prd.getBaseUnitType() != null) {
            viewholder.txtqkbaseunit.setText(" " + prd.getBaseUnitType().getBaseUnitName());
        }

        // ================ image Load start=================

        try {
            // Paths longer than ten characters are loaded at 180 dp. A shorter path, a null
            // bitmap, or any exception, such as an image list shorter than the label list, leaves
            // the image view GONE.
            if (imageQuickKeys.get(position).length() > 10) {
                Bitmap bm = loadGridImage(imageQuickKeys.get(position), 180);
                if (bm != null) {
                    viewholder.imgview.setVisibility(View.VISIBLE);
                    viewholder.imgview.setImageBitmap(bm);
                } else {
                    viewholder.imgview.setVisibility(View.GONE);
                }
            } else {
                viewholder.imgview.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(SellActivity.TAG, "imageQuickKeys Exception  " + e);
            viewholder.imgview.setVisibility(View.GONE);
        }
        // ================ image Load End=================

        viewholder.txtview.setText(btnname);

        // Each cell starts at zero quantity and zero total. These values stay on screen only when
        // no sale entry matches below.
        qty = 0.0;

        // The base is held as text and must parse as a number, or getView throws. The unit price
        // prcf is retail divided by base: retail 6.00 with base "2" gives 3.00 per unit. The
        // long-press dialog captures prcf as its fallback price.
        double baseValue = Double.parseDouble(prd.getBase());

        // Multiplying by 1d turns the retail price into a double before the division, so the
        // result is never an integer quotient.
        double prcf = (1d * prd.getPrdRetailPrice()) / baseValue;

        viewholder.txtqkprdprice.setText("" + SellActivity.formatter.format(prcf));
        viewholder.txtqkqty.setText("" + qty);

        // With qty just reset this is 0 times prcf. The total label therefore shows a formatted
        // zero unless a sale entry replaces it below.
        ttl = qty * prcf;

        viewholder.txtqkbtntotal.setText("" + SellActivity.formatter.format(ttl));

        // A final alias of the holder, so the anonymous listeners created below can capture this
        // cell's views.
        final ViewHolder holder = viewholder;

        // ================ getting item from sell list start==============
        if (SellActivity.sbsidlist.size() > 0) {
            // Every entry is scanned and each match overwrites the labels, so if several entries
            // share this short name the last one wins. The loop writes through SellActivity.sbsid,
            // which afterwards points at the last entry examined, not necessarily at a match.
            for (int i = 0; i < SellActivity.sbsidlist.size(); i++) {
                SellActivity.sbsid = SellActivity.sbsidlist.get(i);
                if (SellActivity.sbsid.getSbItemshortName().equalsIgnoreCase(
                        prd.getPrdShortName())) {

                    // Entries store a price per unit, so the tile's price label is scaled back up
                    // to one base: an entry price of 3.00 with base 2 shows 6.00. An edited entry
                    // price is therefore reflected on the tile.
                    double cost = (1d * SellActivity.sbsid.getSbItemPrice())
                            * baseValue;
                    holder.txtqkprice.setText(""
                            + SellActivity.formatter.format(cost));

                    // The per-unit label shows the entry's own price, so an edited price replaces
                    // the catalogue unit price computed above.
                    double price = (1d * SellActivity.sbsid.getSbItemPrice());
                    holder.txtqkprdprice.setText(""
                            + SellActivity.formatter.format(price));
                    holder.txtqkqty
                            .setText("" + SellActivity.sbsid.getSbItemQty());
                    // The line total is the entry quantity times the entry unit price, for example
                    // 1.5 × 3.00 = 4.50. The result also overwrites the shared ttl field.
                    ttl = SellActivity.sbsid.getSbItemQty() * price;
                    holder.txtqkbtntotal.setText(""
                            + SellActivity.formatter.format(ttl));
                    // A positive entry quantity marks the cell pressed. The isadded check below
                    // sets the background again in any case.
                    if (SellActivity.sbsid.getSbItemQty() > 0) {
                        holder.linlaymainqk
                                .setBackgroundResource(R.drawable.quickpressed);
                    }
                }

            }
        }
        // ================ getting item from sell list End==============

        // ================ check item is added to sellist start==============
        boolean isadded = false;
        // isadded becomes true when any entry with this short name, ignoring case, has a quantity
        // above zero. An entry kept at zero quantity counts as not added.
        for (int i = 0; i < SellActivity.sbsidlist.size(); i++) {
            StockBeanSellItemDetail sbsid = SellActivity.sbsidlist.get(i);
            if (sbsid.getSbItemshortName().equalsIgnoreCase(
                    prd.getPrdShortName())
                    && sbsid.getSbItemQty() > 0) {
                isadded = true;
            }
        }
        // The background follows isadded whatever the matching loop above set, so every cell ends
        // with either the pressed or the normal drawable.
        if (isadded) {
            holder.linlaymainqk.setBackgroundResource(R.drawable.quickpressed);
        } else {
            holder.linlaymainqk.setBackgroundResource(R.drawable.quicknormal);
        }

        // The clear button appears only for products already in the sale with a positive quantity.
        holder.btnqkcleare.setVisibility(isadded ? View.VISIBLE : View.GONE);

        // The style preference is read again here, rather than reused from the inflate branch,
        // because a recycled cell skips that branch.
        String style = SharedPref.getString(SellActivity.cont,
                SharedPref.STYLE);
        // For the default style, the whole cell and its text area switch to card drawables,
        // selected or normal, replacing the quick backgrounds set just above.
        if (style == null || style.length() == 0
                || style.equalsIgnoreCase("1")) {
            view.setBackgroundResource(isadded ? R.drawable.bg_tile_card_selected
                    : R.drawable.bg_tile_card);
            holder.linlaymainqk
                    .setBackgroundResource(isadded ? R.drawable.bg_tile_text_selected
                            : R.drawable.bg_tile_text_normal);
        }

        // ================ check item is added to sellist end==============

        // ========================Show information of select item start==============
        holder.btnqkinfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The info text is rebuilt from the Product on each click. A missing category or
                // base unit is shown as an empty value.
                String pid = "Product ID : " + prd.getIdprd();
                String psname = "Short Name : " + prd.getPrdShortName();
                String plname = "Long Name : " + prd.getPrdLongName();
                String pcata = "Category : "
                        + (prd.getCategoryType() != null ? prd.getCategoryType().getCategoryName() : "");
                String pbun = "Base Unit : "
                        + (prd.getBaseUnitType() != null ? prd.getBaseUnitType().getBaseUnitName() : "");

                // The price line joins the catalogue retail price and the unit name with "@". It
                // always shows the catalogue value, even when the sale entry carries an edited
                // price.
                String pprice = "Price : " + prd.getPrdRetailPrice().toString() + "@"
                        + (prd.getBaseUnitType() != null ? prd.getBaseUnitType().getBaseUnitName() : "");
                // The flag shows YES only for "yes", in any case. Any other value shows NO, and a
                // null flag throws.
                String pedit = prd.getPrdPriceEdit().toString()
                        .equalsIgnoreCase("yes") ? "Price Editable : YES"
                        : "Price Editable : NO";

                // Weight mode "1" is shown as Auto and "2" as Manual, the same values
                // OnClickQuickKeys branches on. Anything else shows None.
                String weight = prd.getWeightAuto().toString();
                System.out.println("weight=" + weight);
                String Weightype = "Weight Type : "
                        + (weight.equalsIgnoreCase("1") ? "Auto" : weight
                        .equalsIgnoreCase("2") ? "Manual"
                        : "None");

                // Fields are joined with newlines in a fixed order, so the dialog lists one field
                // per line.
                String pSprice = pid + "\n" + psname + "\n" + plname + "\n"
                        + pcata + "\n" + pbun + "\n" + pprice + "\n" + pedit
                        + "\n" + Weightype;

                // The dialog is built on SellActivity.cont. That context must still be valid when
                // the button is clicked.
                AlertDialog.Builder dialog = new AlertDialog.Builder(
                        SellActivity.cont);
                dialog.setTitle("Product Info");
                dialog.setMessage("" + pSprice);
                // OK only dismisses. The info dialog never changes the sale.
                dialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                dialog.show();

            }
        });
        // ========================Show information of select item End==============

        // ===============================clear item button start=========================
        holder.btnqkcleare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The short name is captured before the loop, and every entry that matches it
                // ignoring case is removed. The cell's own labels and background are reset at
                // once, without waiting for the redraw.
                final String proname = prd.getPrdShortName();
                holder.linlaymainqk
                        .setBackgroundResource(R.drawable.quicknormal);
                holder.btnqkcleare.setVisibility(View.GONE);
                // These writes hit the adapter-wide fields, not values belonging to this cell, so
                // the next getView call recomputes them anyway.
                qty = 0.0;
                ttl = 0.0;

                holder.txtqkqty.setText("" + qty);

                // The total is written as the raw double here, showing 0.0 until the redraw below
                // formats it again.
                holder.txtqkbtntotal.setText("" + ttl);
                // Removal is by index inside a forward loop, and SellActivity.refreshTotal is
                // called after each removal. SellActivity.sbsid is left pointing at the last entry
                // examined.
                for (int i = 0; i < SellActivity.sbsidlist.size(); i++) {

                    SellActivity.sbsid = SellActivity.sbsidlist.get(i);
                    if (SellActivity.sbsid.getSbItemshortName()
                            .equalsIgnoreCase(proname)) {

                        SellActivity.sbsidlist.remove(i);
                        SellActivity.refreshTotal();
                    }
                }
                // The sale list view and this grid are redrawn afterwards, and that rebuilds every
                // cell from the updated list.
                SellActivity.loadListview();
                SellActivity.quickadd.notifyDataSetChanged();

            }
        });
        // ===============================clear item button End=========================

        // ===============================Longclick evet for edit quantity start=========================
        holder.linlaymainqk.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                System.out.println("click edit key========");
                // The current quantity is read back from the cell's own label, which getView and
                // the tap handlers always fill with a plain number. The label must parse here,
                // since this read has no fallback.
                String qtys = holder.txtqkqty.getText().toString().trim();

                double qtyval = Double.parseDouble(qtys);
                // Only a quantity above zero opens the editor, so long-pressing a product that is
                // not in the sale does nothing.
                if (qtyval > 0) {

                    AlertDialog.Builder ll = new AlertDialog.Builder(
                            SellActivity.cont);
                    ll.setTitle("Edit Item Quantity");

                    // A decimal number field, prefilled with the current quantity and selected on
                    // focus, so typing replaces the old value.
                    final EditText input = new EditText(SellActivity.cont);
                    ll.setView(input);
                    input.setSelectAllOnFocus(true);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    input.setText("" + qtys);
                    ll.setPositiveButton("Save",
                            new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {

                                    String value = input.getText().toString()
                                            .trim();
                                    // A blank field adds nothing and only shows a toast.
                                    if (value.length() > 0) {

                                        // The fallback price is prcf from getView, the catalogue
                                        // unit price. The loop below replaces it with the matching
                                        // entry's unit price, so an edited price is kept.
                                        double price = prcf;
                                        try {

                                            // The parsed quantity goes into the adapter-wide qty
                                            // field, which the checks below then read.
                                            qty = Double.parseDouble(value);

                                        } catch (Exception e) {

                                            Toast.makeText(SellActivity.cont,
                                                            "You Enter Invalid Formate!!!",
                                                            Toast.LENGTH_LONG)
                                                    .show();

                                        }
                                        // Zero or negative quantities are refused with a toast
                                        // that points to the clear button. An entry therefore
                                        // reaches zero only by being removed.
                                        if (qty > 0) {
                                            // The short name is captured so both loops below match
                                            // entries the same way the clear button does.
                                            final String proname = prd.getPrdShortName();
                                            // The label is updated before the sale list, so the
                                            // cell shows the new quantity even if no entry
                                            // matches.
                                            holder.txtqkqty.setText("" + qty);
                                            for (int i = 0; i < SellActivity.sbsidlist
                                                    .size(); i++) {

                                                SellActivity.sbsid = SellActivity.sbsidlist
                                                        .get(i);
                                                if (SellActivity.sbsid
                                                        .getSbItemshortName()
                                                        .equalsIgnoreCase(proname)) {

                                                    price = SellActivity.sbsid
                                                            .getSbItemPrice();
                                                }
                                            }
                                            // The new total is the quantity times the unit price:
                                            // 2.5 × 3.00 = 7.50. The adapter-wide ttl field takes
                                            // this value.
                                            ttl = qty * price;

                                            double taxrate = prd
                                                    .getPrdTaxRate();
                                            // Tax is the total times the rate, floored and then
                                            // divided by 100. So the rate is a percentage and the
                                            // tax is rounded down to two decimals: 7.50 at rate 10
                                            // gives floor(75.0)/100 = 0.75, and 10.99 at rate 7.5
                                            // gives floor(82.425)/100 = 0.82.
                                            double totaltax = Math.floor(ttl
                                                    * taxrate) / 100;

                                            holder.txtqkbtntotal.setText(""
                                                    + SellActivity.formatter.format(ttl));
                                            // This check repeats the one above, so it is always
                                            // true at this point and the cell is marked pressed.
                                            if (qty > 0) {
                                                holder.linlaymainqk
                                                        .setBackgroundResource(R.drawable.quickpressed);
                                            }

                                            // Each matching entry gets the new quantity, total and
                                            // tax. Its unit price and reference price stay as they
                                            // were.
                                            for (int i = 0; i < SellActivity.sbsidlist
                                                    .size(); i++) {

                                                SellActivity.sbsid = SellActivity.sbsidlist
                                                        .get(i);
                                                if (SellActivity.sbsid
                                                        .getSbItemshortName()
                                                        .equalsIgnoreCase(
                                                                proname)) {

                                                    SellActivity.sbsid
                                                            .setSbItemQty(qty);
                                                    SellActivity.sbsid
                                                            .setSbItemTotalPrice(ttl);
                                                    SellActivity.sbsid
                                                            .setSbItemTaxTotal(totaltax);
                                                }
                                            }
                                            // SellActivity.refreshTotal runs first, then the list
                                            // and the grid are redrawn.
                                            SellActivity.refreshTotal();
                                            SellActivity.loadListview();
                                            SellActivity.quickadd
                                                    .notifyDataSetChanged();
                                        } else {
                                            Toast.makeText(
                                                            SellActivity.cont,
                                                            "Qantity can not be 0. You have to clear Item for 0 Qantity. Press X button to clear.",
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                        }

                                    } else {
                                        Toast.makeText(SellActivity.cont,
                                                        "Qantity Field can not be blank.",
                                                        Toast.LENGTH_LONG)
                                                .show();

                                    }

                                }
                            });
                    ll.setNegativeButton("Cancel",
                            new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    arg0.dismiss();

                                }
                            });
                    ll.show();

                }

                // The long press is consumed only when the editor opens, so no click follows it.
                return qtyval > 0;
            }
        });

        // ===============================Longclick evet for edit quantity end=========================

        String qtys = holder.txtqkqty.getText().toString().trim();
        // The background is set once more from the quantity label. By now the label holds either
        // 0.0 or the matching entry's quantity.
        double qtval = 0;
        try {
            // A label that does not parse leaves qtval at 0, so the cell takes the normal
            // background.
            qtval = Double.parseDouble(qtys);
        } catch (Exception e) {
        }
        // This runs for every style, so the text area of a default-style cell ends with the quick
        // drawable rather than the card drawable set above.
        if (qtval > 0) {
            holder.linlaymainqk.setBackgroundResource(R.drawable.quickpressed);
        } else {
            holder.linlaymainqk.setBackgroundResource(R.drawable.quicknormal);
        }

        // The image area and the text area share one tap behaviour, each through its own
        // OnClickQuickKeys built from the label, this cell's views and the product. qty is always
        // 0.0 here, because nothing in getView changes it after the reset.
        holder.linlaimage.setOnClickListener(new OnClickQuickKeys(btnname,
                holder.linlaymainqk, holder.txtqkqty, holder.txtqkbtntotal,
                qty, prd));

        holder.linlaymainqk.setOnClickListener(new OnClickQuickKeys(btnname,
                holder.linlaymainqk, holder.txtqkqty, holder.txtqkbtntotal,
                qty, prd));

        return view;
    }

    /**
     * Handles a tap on a quick key. If the product allows price editing, it takes the unit price
     * from an existing sale entry or asks for one, then hands over to methodwithpriceedit.
     * Otherwise methodwithoutpriceedit uses the catalogue unit price. Both then choose how to get
     * the quantity from the product's weight mode, and finish by updating the matching entry or
     * appending a new one.
     */
    class OnClickQuickKeys implements View.OnClickListener {

        /**
         * The quick-key label. Every lookup below compares sbItemshortName against prd2's short
         * name ignoring case, which is also what new entries store, so a later tap finds the entry
         * whatever label is shown.
         */
        private String btnname;
        /**
         * These are the views of the cell this listener was built for. The handlers write the new
         * quantity and total to them directly, before the grid is redrawn.
         */
        private LinearLayout linlaymainqk2;
        private TextView txtqkqty2, txtqkbtntotal2;
        private Product prd2;
        /**
         * Working values kept between the tap and the dialog callbacks. qty2 is the quantity being
         * set, price2 the unit price charged, and pricemain the reference unit price stored with
         * setPricemain. They stay on this listener between taps, and every path assigns them
         * before use.
         */
        private double qty2 = 0.0, price2 = 0.0, pricemain = 0.0;

        /**
         * The Double quantity is unboxed into qty2. getView always passes 0.0, and every path
         * below overwrites qty2 before it is used.
         */
        public OnClickQuickKeys(String name, LinearLayout linlaymainqk,
                                TextView txtqkqty, TextView txtqkbtntotal, Double qty,
                                Product prd) {

            this.btnname = name;
            this.linlaymainqk2 = linlaymainqk;
            this.txtqkqty2 = txtqkqty;
            this.txtqkbtntotal2 = txtqkbtntotal;
            this.qty2 = qty;
            this.prd2 = prd;
        }

        @Override
        public void onClick(View view) {

            System.out.println(SellActivity.TAG
                    + "  Click by OnClickQuickKeys=========");
            // prcedt must not be null, because equalsIgnoreCase is called on it. Only "yes", in
            // any case, takes the price-edit path.
            String prcedt = prd2.getPrdPriceEdit();
            Log.e(SellActivity.TAG,
                    "prcedt==" + prcedt + ",name==" + prd2.getPrdShortName());

            if (prcedt.equalsIgnoreCase("yes")) {

                Log.e("POSLOG", "if 1\n\n");

                // Both prices start as the catalogue unit price, retail divided by base: retail
                // 5.00 with base "1" gives 5.00.
                price2 = (1d * prd2.getPrdRetailPrice())
                        / Double.parseDouble(prd2.getBase());

                pricemain = (1d * prd2.getPrdRetailPrice())
                        / Double.parseDouble(prd2.getBase());

                boolean yesno = false;
                // If the product is already in the sale, both prices take the entry's stored unit
                // price and no price prompt is shown. A price typed on the first tap is therefore
                // reused on later taps, and with several matches the last one wins.
                if (SellActivity.sbsidlist.size() > 0) {

                    for (int i2 = 0; i2 < SellActivity.sbsidlist.size(); i2++) {

                        SellActivity.sbsid = SellActivity.sbsidlist.get(i2);

                        if (SellActivity.sbsid.getSbItemshortName()
                                .equalsIgnoreCase(prd2.getPrdShortName())) {

                            price2 = SellActivity.sbsid.getSbItemPrice();
                            pricemain = SellActivity.sbsid.getSbItemPrice();
                            yesno = true;

                        }
                    }
                }

                // yesno records that an entry matched, so the price prompt is skipped and the
                // entry's price is passed on as both the charged and the reference price.
                if (yesno) {

                    Log.e("POSLOG", "yesno > 0   \n\n");
                    //                   Check Weight Auto or Manual

                    methodwithpriceedit(price2, pricemain);

                } else {

                    Log.e("POSLOG", "yesno < 0   \n\n");

                    // No entry yet: the prices are recomputed from the catalogue, and the user is
                    // asked for a unit price, prefilled with that catalogue value.
                    price2 = (1d * prd2.getPrdRetailPrice())
                            / Double.parseDouble(prd2.getBase());

                    pricemain = (1d * prd2.getPrdRetailPrice())
                            / Double.parseDouble(prd2.getBase());

                    AlertDialog.Builder ll = new AlertDialog.Builder(
                            SellActivity.cont);
                    ll.setTitle("Add Item Price");

                    final EditText priceInput = new EditText(SellActivity.cont);
                    ll.setView(priceInput);
                    priceInput.setSelectAllOnFocus(true);
                    priceInput.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // The prefill is the raw double, so a catalogue unit price of 2.5 appears as
                    // "2.5", not in the formatter's style.
                    priceInput.setText("" + price2);
                    ll.setPositiveButton("Add",
                            new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {

                                    String value = priceInput.getText().toString()
                                            .trim();
                                    // A blank value skips the whole block and falls through to the
                                    // dismiss below without adding anything.
                                    if (value.length() > 0) {

                                        double newprice = 0d;
                                        try {
                                            // A value that fails to parse leaves newprice at 0, so
                                            // after the toast it falls into the refusal branch
                                            // too.
                                            newprice = Double.parseDouble(value);
                                        } catch (Exception e) {
                                            Toast.makeText(SellActivity.cont,
                                                            "You Enter Invalid Formate!!!",
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                        }

                                        // Only a positive price continues. price2 takes the typed
                                        // value while pricemain keeps the catalogue unit price, so
                                        // the entry records both: typed 4.00 against catalogue
                                        // 3.50.
                                        if (newprice > 0) {

                                            price2 = newprice;
                                            methodwithpriceedit(price2,
                                                    pricemain);

                                        } else {
                                            Toast.makeText(SellActivity.cont,
                                                    "Price can not be 0.",
                                                    Toast.LENGTH_LONG).show();
                                            // A refused price adds nothing. The return only skips
                                            // the explicit dismiss below.
                                            return;
                                        }

                                    }
                                    arg0.dismiss();
                                }
                            });
                    // Cancel closes the prompt without touching the sale or the cell.
                    ll.setNegativeButton("Cancel",
                            new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    arg0.dismiss();

                                }
                            });
                    ll.show();
                }
            } else {

                Log.e(SellActivity.TAG, "onclick else    \n\n");

                // When price editing is off, the product is sold at its catalogue unit price on
                // every path.
                methodwithoutpriceedit();
            }

        }

        /**
         * Adds or updates the sale entry with pric as the charged unit price and pricemain2 as the
         * reference price. The weight mode picks the quantity: "2" asks the user, "1" reads the
         * connected scale and falls back to manuallyaddweight when there is no reading, and any
         * other value adds one base to the quantity the cell shows. The mode string must not be
         * null.
         */
        private void methodwithpriceedit(double pric, final double pricemain2) {

            // Captured as a final local so the dialog callback charges exactly the price passed
            // in, even if price2 changes before the user confirms.
            final double actprice = pric;
            String serverpos = prd2.getWeightAuto();

            System.out.println(serverpos + "==" + actprice);
            Log.e("Poslog",
                    "                      \n\n\nmethodwithpriceedit");

            if (serverpos.equalsIgnoreCase("2")) {

                Log.e("Poslog",
                        "                      \n\n\nmethodwithpriceedit\nif");
                // The prompt is prefilled with the current quantity plus one base: 1.5 shown with
                // base "0.5" gives 2.0. The value the user confirms replaces the quantity rather
                // than adding to it.
                qty2 = Double.parseDouble(txtqkqty2.getText().toString().trim())
                        + Double.parseDouble(prd2.getBase());

                AlertDialog.Builder ll = new AlertDialog.Builder(
                        SellActivity.cont);
                ll.setTitle("Add Item Quantity");

                final EditText input = new EditText(SellActivity.cont);
                ll.setView(input);
                input.setSelectAllOnFocus(true);
                input.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // The prefill is written as the raw double, so a quantity of 2 appears as "2.0".
                input.setText("" + qty2);
                ll.setPositiveButton("Add",
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                String value = input.getText().toString().trim();
                                // A blank field adds nothing and only shows a toast.
                                if (value.length() > 0) {

                                    double price = 0;
                                    try {

                                        // The typed quantity is parsed into the local named price
                                        // and copied to qty2 once it is positive. A parse failure
                                        // leaves it at 0, and the refusal branch below handles it.
                                        price = Double.parseDouble(value);

                                    } catch (Exception e) {

                                        Toast.makeText(SellActivity.cont,
                                                        "You Enter Invalid Formate!!!",
                                                        Toast.LENGTH_LONG)
                                                .show();

                                    }
                                    // Only a positive quantity changes the sale. Zero or less is
                                    // refused with the same toast the long-press editor shows.
                                    if (price > 0) {

                                        qty2 = price;

                                        // The cell is marked pressed before the sale list changes,
                                        // so the press shows even if no entry matches.
                                        linlaymainqk2
                                                .setBackgroundResource(R.drawable.quickpressed);

                                        // The charged price is the one captured when the method
                                        // was called, not whatever price2 holds by the time the
                                        // user confirms.
                                        price2 = actprice;

                                        // The total is the quantity times the captured price, and
                                        // tax follows the floored-percentage rule: 2 × 4.25 =
                                        // 8.50, and at rate 5 the tax is floor(42.5)/100 = 0.42.
                                        double ttl3 = qty2 * price2;

                                        double taxrate2 = prd2
                                                .getPrdTaxRate();
                                        double totaltax2 = Math.floor(ttl3
                                                * taxrate2) / 100;

                                        // The cell's labels are updated at once. The formatted
                                        // total and the raw quantity match what the grid shows
                                        // after the redraw.
                                        txtqkqty2.setText("" + qty2);
                                        txtqkbtntotal2.setText(""
                                                + SellActivity.formatter.format(ttl3));

                                        // A non-empty list is first searched for an entry matching
                                        // the short name.
                                        if (SellActivity.sbsidlist.size() > 0) {

                                            for (int i = 0; i < SellActivity.sbsidlist
                                                    .size(); i++) {

                                                SellActivity.sbsid = SellActivity.sbsidlist
                                                        .get(i);
                                                // An entry that matches is updated in place with the
                                                // new quantity, total, both prices and tax, and the
                                                // callback returns straight after redrawing the list
                                                // and the grid.
                                                if (SellActivity.sbsid
                                                        .getSbItemshortName()
                                                        .equalsIgnoreCase(
                                                                prd2.getPrdShortName())) {

                                                    SellActivity.sbsid
                                                            .setSbItemQty(qty2);
                                                    SellActivity.sbsid
                                                            .setSbItemTotalPrice(ttl3);
                                                    SellActivity.sbsid
                                                            .setSbItemPrice(price2);

                                                    SellActivity.sbsid
                                                            .setPricemain(pricemain2);
                                                    SellActivity.sbsid
                                                            .setSbItemTaxTotal(totaltax2);

                                                    SellActivity.refreshTotal();
                                                    SellActivity
                                                            .loadListview();
                                                    SellActivity.quickadd
                                                            .notifyDataSetChanged();
                                                    return;

                                                }
                                            }

                                            // No entry matched, so a new one is filled from prd2
                                            // and appended. Category and base unit names are
                                            // copied only when those objects exist.
                                            SellActivity.sbsid = new StockBeanSellItemDetail();

                                            SellActivity.sbsid.setSbItemQty(qty2);
                                            // The product id from getId is cast to int. The item
                                            // code is a separate value, the product's getIdprd
                                            // turned into text.
                                            SellActivity.sbsid
                                                    .setSbItemprid((int) prd2
                                                            .getId());
                                            SellActivity.sbsid
                                                    .setSbItemshortName(prd2
                                                            .getPrdShortName());

                                            SellActivity.sbsid
                                                    .setSbItemLongName(prd2
                                                            .getPrdLongName());

                                            SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                                            if (prd2.getCategoryType() != null) {
                                                SellActivity.sbsid.setCategoryName(prd2.getCategoryType().getCategoryName());
                                            }
                                            if (prd2.getBaseUnitType() != null) {
                                                SellActivity.sbsid.setBaseunitName(prd2.getBaseUnitType().getBaseUnitName());
                                            }

                                            SellActivity.sbsid
                                                    .setSbItemPrice(price2);

                                            SellActivity.sbsid
                                                    .setPricemain(pricemain2);
                                            SellActivity.sbsid
                                                    .setSbItemTotalPrice(ttl3);

                                            // The entry keeps the tax rate as well as the computed
                                            // tax, so later code can work with either.
                                            SellActivity.sbsid
                                                    .setSbItemTax(prd2
                                                            .getPrdTaxRate());
                                            SellActivity.sbsid
                                                    .setSbItemTaxTotal(totaltax2);

                                            SellActivity.sbsidlist
                                                    .add(SellActivity.sbsid);

                                            SellActivity.loadListview();
                                            SellActivity.quickadd
                                                    .notifyDataSetChanged();
                                        } else {

                                            // An empty sale gets the same new entry as the branch
                                            // above. Here only the list view is redrawn before the
                                            // shared refresh calls below.
                                            SellActivity.sbsid = new StockBeanSellItemDetail();

                                            SellActivity.sbsid.setSbItemQty(qty2);
                                            SellActivity.sbsid
                                                    .setSbItemprid((int) prd2
                                                            .getId());
                                            SellActivity.sbsid
                                                    .setSbItemshortName(prd2
                                                            .getPrdShortName());

                                            SellActivity.sbsid
                                                    .setSbItemLongName(prd2
                                                            .getPrdLongName());

                                            SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                                            if (prd2.getCategoryType() != null) {
                                                SellActivity.sbsid.setCategoryName(prd2.getCategoryType().getCategoryName());
                                            }
                                            if (prd2.getBaseUnitType() != null) {
                                                SellActivity.sbsid.setBaseunitName(prd2.getBaseUnitType().getBaseUnitName());
                                            }

                                            SellActivity.sbsid
                                                    .setSbItemPrice(price2);

                                            SellActivity.sbsid
                                                    .setPricemain(pricemain2);
                                            SellActivity.sbsid
                                                    .setSbItemTotalPrice(ttl3);

                                            SellActivity.sbsid
                                                    .setSbItemTax(prd2
                                                            .getPrdTaxRate());
                                            SellActivity.sbsid
                                                    .setSbItemTaxTotal(totaltax2);

                                            SellActivity.sbsidlist
                                                    .add(SellActivity.sbsid);
                                            SellActivity.loadListview();

                                        }
                                        // SellActivity.refreshTotal and the grid refresh run once
                                        // an entry has been appended. The update path above
                                        // refreshes the total itself before it returns.
                                        SellActivity.refreshTotal();
                                        SellActivity.quickadd
                                                .notifyDataSetChanged();

                                        arg0.dismiss();
                                    } else {

                                        Toast.makeText(
                                                        SellActivity.cont,
                                                        "Qantity can not be 0. You have to clear Item for 0 Qantity. Press X button to clear.",
                                                        Toast.LENGTH_LONG)
                                                .show();
                                    }

                                } else {
                                    Toast.makeText(SellActivity.cont,
                                                    "Qantity Field can not be blank.",
                                                    Toast.LENGTH_LONG).show();

                                }
                            }
                        });
                // Cancel leaves the quantity label and the sale unchanged.
                ll.setNegativeButton("Cancel",
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();

                            }
                        });
                ll.show();

            } else if (serverpos.equalsIgnoreCase("1")) {

                Log.e("Poslog",
                        "                      \n\n\nmethodwithpriceedit\nelse if");

                // The reading comes from SellActivity.getConnectedScaleWeight. Any value above
                // zero becomes the quantity directly, with no prompt.
                double weight = SellActivity.getConnectedScaleWeight();

                if (weight > 0) {
                    linlaymainqk2
                            .setBackgroundResource(R.drawable.quickpressed);
                    // The scale reading replaces the quantity rather than adding to it. A second
                    // tap with the same item on the scale therefore keeps the same quantity.
                    qty2 = weight;

                    price2 = actprice;

                    // The total and tax follow the same rule as the manual branch: 0.75 at 8.00
                    // gives 6.00, and at rate 10 the tax is floor(60.0)/100 = 0.60.
                    double ttl3 = qty2 * price2;

                    double taxrate2 = prd2.getPrdTaxRate();
                    double totaltax2 = Math.floor(ttl3
                            * taxrate2) / 100;

                    txtqkqty2.setText("" + qty2);
                    txtqkbtntotal2.setText("" + SellActivity.formatter.format(ttl3));

                    if (SellActivity.sbsidlist.size() > 0) {

                        for (int i = 0; i < SellActivity.sbsidlist.size(); i++) {

                            SellActivity.sbsid = SellActivity.sbsidlist
                                    .get(i);
                            // A matching entry is updated in place with the new quantity, both
                            // prices and tax, then the method returns after redrawing.
                            if (SellActivity.sbsid.getSbItemshortName()
                                    .equalsIgnoreCase(prd2.getPrdShortName())) {

                                SellActivity.sbsid.setSbItemQty(qty2);

                                SellActivity.sbsid.setSbItemTotalPrice(ttl3);

                                SellActivity.sbsid.setSbItemPrice(price2);
                                SellActivity.sbsid.setPricemain(pricemain2);

                                SellActivity.sbsid
                                        .setSbItemTaxTotal(totaltax2);

                                SellActivity.refreshTotal();
                                SellActivity.loadListview();
                                SellActivity.quickadd.notifyDataSetChanged();

                                return;
                            }
                        }

                        // No entry matched, so a new one is built from prd2 and appended. Only
                        // this path and the empty-list path below reach the refreshTotal call
                        // after the if.
                        SellActivity.sbsid = new StockBeanSellItemDetail();

                        SellActivity.sbsid.setSbItemQty(qty2);
                        SellActivity.sbsid
                                .setSbItemprid((int) prd2.getId());
                        SellActivity.sbsid
                                .setSbItemshortName(prd2.getPrdShortName());

                        SellActivity.sbsid
                                .setSbItemLongName(prd2.getPrdLongName());

                        SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                        if (prd2.getCategoryType() != null) {
                            SellActivity.sbsid.setCategoryName(prd2.getCategoryType().getCategoryName());
                        }
                        if (prd2.getBaseUnitType() != null) {
                            SellActivity.sbsid.setBaseunitName(prd2.getBaseUnitType().getBaseUnitName());
                        }

                        SellActivity.sbsid.setSbItemPrice(price2);

                        SellActivity.sbsid.setPricemain(pricemain2);

                        SellActivity.sbsid.setSbItemTotalPrice(ttl3);

                        SellActivity.sbsid.setSbItemTax(prd2
                                .getPrdTaxRate());
                        SellActivity.sbsid.setSbItemTaxTotal(totaltax2);

                        SellActivity.sbsidlist.add(SellActivity.sbsid);

                        SellActivity.loadListview();
                        SellActivity.quickadd.notifyDataSetChanged();
                    } else {

                        // An empty sale receives the first entry. Only the list view is redrawn
                        // here, and the shared calls below run after it.
                        SellActivity.sbsid = new StockBeanSellItemDetail();

                        SellActivity.sbsid.setSbItemQty(qty2);
                        SellActivity.sbsid
                                .setSbItemprid((int) prd2
                                        .getId());
                        SellActivity.sbsid
                                .setSbItemshortName(prd2
                                        .getPrdShortName());

                        SellActivity.sbsid
                                .setSbItemLongName(prd2
                                        .getPrdLongName());

                        SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                        if (prd2.getCategoryType() != null) {
                            SellActivity.sbsid.setCategoryName(prd2.getCategoryType().getCategoryName());
                        }
                        if (prd2.getBaseUnitType() != null) {
                            SellActivity.sbsid.setBaseunitName(prd2.getBaseUnitType().getBaseUnitName());
                        }

                        SellActivity.sbsid.setSbItemPrice(price2);

                        SellActivity.sbsid.setPricemain(pricemain2);

                        SellActivity.sbsid.setSbItemTotalPrice(ttl3);

                        SellActivity.sbsid.setSbItemTax(prd2.getPrdTaxRate());
                        SellActivity.sbsid.setSbItemTaxTotal(totaltax2);

                        SellActivity.sbsidlist
                                .add(SellActivity.sbsid);
                        SellActivity.loadListview();
                    }
                    // These run after either append path. An update above has already returned.
                    SellActivity.refreshTotal();
                    SellActivity.quickadd.notifyDataSetChanged();

                } else {

                    // With no reading (zero or less), the quantity is asked for instead. The
                    // captured price and the reference price are passed on unchanged.
                    manuallyaddweight(actprice, pricemain2);

                }

            } else {

                // neither auto nor manual weight: add one base quantity
                linlaymainqk2
                        .setBackgroundResource(R.drawable.quickpressed);

                // Neither mode: each tap adds one base to the quantity shown, at the captured
                // price. For example, 2.0 shown with base "1" gives 3.0. The label must hold a
                // number, since this parse has no fallback.
                qty2 = Double.parseDouble(txtqkqty2.getText().toString().trim())
                        + Double.parseDouble(prd2.getBase());

                price2 = actprice;

                // Total and tax use the captured price: 3.0 × 2.40 = 7.20, and at rate 12.5 the
                // tax is floor(90.0)/100 = 0.90.
                double ttl3 = qty2 * price2;

                double taxrate2 = prd2.getPrdTaxRate();
                double totaltax2 = Math.floor(ttl3 * taxrate2) / 100;

                txtqkqty2.setText("" + qty2);
                txtqkbtntotal2.setText("" + SellActivity.formatter.format(ttl3));

                if (SellActivity.sbsidlist.size() > 0) {

                    for (int i = 0; i < SellActivity.sbsidlist.size(); i++) {

                        SellActivity.sbsid = SellActivity.sbsidlist
                                .get(i);
                        if (SellActivity.sbsid.getSbItemshortName()
                                .equalsIgnoreCase(prd2.getPrdShortName())) {

                            // On this path a matching entry keeps its unit price and reference
                            // price. Only the quantity, total and tax change.
                            SellActivity.sbsid.setSbItemQty(qty2);
                            SellActivity.sbsid.setSbItemTotalPrice(ttl3);
                            SellActivity.sbsid.setSbItemTaxTotal(totaltax2);
                            SellActivity.refreshTotal();
                            SellActivity.loadListview();
                            SellActivity.quickadd.notifyDataSetChanged();

                            return;
                        }
                    }

                    // No entry matched in a non-empty sale, so a new entry is built from prd2,
                    // carrying the captured price and pricemain2, and appended.
                    SellActivity.sbsid = new StockBeanSellItemDetail();

                    SellActivity.sbsid.setSbItemQty(qty2);
                    SellActivity.sbsid.setSbItemprid((int) prd2.getId());
                    SellActivity.sbsid.setSbItemshortName(prd2.getPrdShortName());
                    SellActivity.sbsid.setSbItemLongName(prd2.getPrdLongName());

                    SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                    if (prd2.getCategoryType() != null) {
                        SellActivity.sbsid.setCategoryName(prd2.getCategoryType().getCategoryName());
                    }
                    if (prd2.getBaseUnitType() != null) {
                        SellActivity.sbsid.setBaseunitName(prd2.getBaseUnitType().getBaseUnitName());
                    }

                    SellActivity.sbsid.setSbItemPrice(price2);

                    SellActivity.sbsid.setPricemain(pricemain2);

                    SellActivity.sbsid.setSbItemTotalPrice(ttl3);

                    SellActivity.sbsid.setSbItemTax(prd2.getPrdTaxRate());
                    SellActivity.sbsid.setSbItemTaxTotal(totaltax2);

                    SellActivity.sbsidlist.add(SellActivity.sbsid);

                    SellActivity.loadListview();
                    SellActivity.quickadd.notifyDataSetChanged();
                } else {

                    // The empty-sale case builds the same new entry as the branch above.
                    SellActivity.sbsid = new StockBeanSellItemDetail();

                    SellActivity.sbsid.setSbItemQty(qty2);
                    SellActivity.sbsid.setSbItemprid((int) prd2.getId());
                    SellActivity.sbsid.setSbItemshortName(prd2.getPrdShortName());
                    SellActivity.sbsid.setSbItemLongName(prd2.getPrdLongName());

                    SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                    if (prd2.getCategoryType() != null) {
                        SellActivity.sbsid.setCategoryName(prd2.getCategoryType().getCategoryName());
                    }
                    if (prd2.getBaseUnitType() != null) {
                        SellActivity.sbsid.setBaseunitName(prd2.getBaseUnitType().getBaseUnitName());
                    }

                    SellActivity.sbsid.setSbItemPrice(price2);

                    SellActivity.sbsid.setPricemain(pricemain2);

                    SellActivity.sbsid.setSbItemTotalPrice(ttl3);

                    SellActivity.sbsid.setSbItemTax(prd2.getPrdTaxRate());
                    SellActivity.sbsid.setSbItemTaxTotal(totaltax2);

                    SellActivity.sbsidlist.add(SellActivity.sbsid);
                    SellActivity.loadListview();
                }
                // These run after either append path. The update above returns before them.
                SellActivity.refreshTotal();
                SellActivity.quickadd.notifyDataSetChanged();

            }
        }

        /**
         * Same structure as methodwithpriceedit, but every price is the catalogue unit price,
         * retail divided by base, recomputed when the item is added. Mode "2" prompts for the
         * quantity, and "1" uses the scale or falls back to manuallyaddweight. Any other mode
         * checks the ONOFF preference to choose between the weight display, a prompt and a fixed
         * step of one base.
         */
        private void methodwithoutpriceedit() {

            // The mode string must not be null, because equalsIgnoreCase is called on it.
            final String serverpos = prd2.getWeightAuto();

            Log.e(SellActivity.TAG, "serverpos   " + serverpos);

            if (serverpos.equalsIgnoreCase("2")) {

                // The prompt's prefill is the current quantity plus one base, and the confirmed
                // value replaces the quantity.
                qty2 = Double.parseDouble(txtqkqty2.getText().toString().trim())
                        + Double.parseDouble(prd2.getBase());

                AlertDialog.Builder ll = new AlertDialog.Builder(
                        SellActivity.cont);
                ll.setTitle("Add Item Quantity");

                final EditText input = new EditText(SellActivity.cont);
                ll.setView(input);
                input.setSelectAllOnFocus(true);
                input.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                input.setText("" + qty2);
                ll.setPositiveButton("Add",
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                String value = input.getText().toString().trim();
                                if (value.length() > 0) {

                                    double price = 0;
                                    try {
                                        // A parse failure leaves the local at 0, so after the
                                        // toast the refusal branch below applies.
                                        price = Double.parseDouble(value);
                                    } catch (Exception e) {
                                        Toast.makeText(SellActivity.cont,
                                                        "You Enter Invalid Formate!!!",
                                                        Toast.LENGTH_LONG)
                                                .show();
                                    }
                                    // Only a positive value becomes the new quantity. Zero or less
                                    // shows the clear-button toast and leaves the sale unchanged.
                                    if (price > 0) {

                                        qty2 = price;
                                        linlaymainqk2
                                                .setBackgroundResource(R.drawable.quickpressed);

                                        // The price is recomputed inside the callback, so the
                                        // entry always gets the current catalogue unit price. This
                                        // also replaces any edited price already stored on a
                                        // matching entry.
                                        price2 = (1d * prd2.getPrdRetailPrice())
                                                / Double.parseDouble(prd2
                                                .getBase());

                                        pricemain = (1d * prd2
                                                .getPrdRetailPrice())
                                                / Double.parseDouble(prd2
                                                .getBase());

                                        // Total and tax: 4 × 1.25 = 5.00, and at rate 10 the tax
                                        // is floor(50.0)/100 = 0.50.
                                        double ttl4 = qty2 * price2;

                                        double taxrate = prd2
                                                .getPrdTaxRate();
                                        double totaltax = Math.floor(ttl4
                                                * taxrate) / 100;

                                        txtqkqty2.setText("" + qty2);
                                        txtqkbtntotal2.setText("" + SellActivity.formatter.format(ttl4));

                                        if (SellActivity.sbsidlist.size() > 0) {

                                            for (int i = 0; i < SellActivity.sbsidlist
                                                    .size(); i++) {

                                                SellActivity.sbsid = SellActivity.sbsidlist
                                                        .get(i);
                                                // A matching entry is overwritten with the catalogue
                                                // price pair, then the callback returns after
                                                // redrawing.
                                                if (SellActivity.sbsid
                                                        .getSbItemshortName()
                                                        .equalsIgnoreCase(
                                                                prd2.getPrdShortName())) {

                                                    SellActivity.sbsid
                                                            .setSbItemQty(qty2);
                                                    SellActivity.sbsid
                                                            .setSbItemTotalPrice(ttl4);

                                                    SellActivity.sbsid
                                                            .setSbItemPrice(price2);
                                                    SellActivity.sbsid
                                                            .setPricemain(pricemain);

                                                    SellActivity.sbsid
                                                            .setSbItemTaxTotal(totaltax);

                                                    SellActivity.refreshTotal();
                                                    SellActivity
                                                            .loadListview();
                                                    SellActivity.quickadd
                                                            .notifyDataSetChanged();

                                                    return;
                                                }
                                            }

                                            // No entry matched, so a new entry with the catalogue
                                            // price as both prices is appended.
                                            SellActivity.sbsid = new StockBeanSellItemDetail();

                                            SellActivity.sbsid
                                                    .setSbItemQty(qty2);
                                            SellActivity.sbsid
                                                    .setSbItemprid((int) prd2
                                                            .getId());
                                            SellActivity.sbsid
                                                    .setSbItemshortName(prd2
                                                            .getPrdShortName());

                                            SellActivity.sbsid
                                                    .setSbItemLongName(prd2
                                                            .getPrdLongName());

                                            SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                                            if (prd2.getCategoryType() != null) {
                                                SellActivity.sbsid.setCategoryName(prd2.getCategoryType().getCategoryName());
                                            }
                                            if (prd2.getBaseUnitType() != null) {
                                                SellActivity.sbsid.setBaseunitName(prd2.getBaseUnitType().getBaseUnitName());
                                            }

                                            SellActivity.sbsid
                                                    .setSbItemPrice(price2);

                                            SellActivity.sbsid
                                                    .setPricemain(pricemain);
                                            SellActivity.sbsid
                                                    .setSbItemTotalPrice(ttl4);

                                            SellActivity.sbsid
                                                    .setSbItemTax(prd2
                                                            .getPrdTaxRate());
                                            SellActivity.sbsid
                                                    .setSbItemTaxTotal(totaltax);

                                            SellActivity.sbsidlist
                                                    .add(SellActivity.sbsid);

                                            SellActivity.loadListview();
                                            SellActivity.quickadd
                                                    .notifyDataSetChanged();
                                        } else {

                                            // The first entry of an empty sale, built the same
                                            // way.
                                            SellActivity.sbsid = new StockBeanSellItemDetail();

                                            SellActivity.sbsid
                                                    .setSbItemQty(qty2);
                                            SellActivity.sbsid
                                                    .setSbItemprid((int) prd2
                                                            .getId());
                                            SellActivity.sbsid
                                                    .setSbItemshortName(prd2
                                                            .getPrdShortName());

                                            SellActivity.sbsid
                                                    .setSbItemLongName(prd2
                                                            .getPrdLongName());

                                            SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                                            if (prd2.getCategoryType() != null) {
                                                SellActivity.sbsid.setCategoryName(prd2.getCategoryType().getCategoryName());
                                            }
                                            if (prd2.getBaseUnitType() != null) {
                                                SellActivity.sbsid.setBaseunitName(prd2.getBaseUnitType().getBaseUnitName());
                                            }

                                            SellActivity.sbsid
                                                    .setSbItemPrice(price2);

                                            SellActivity.sbsid
                                                    .setPricemain(pricemain);
                                            SellActivity.sbsid
                                                    .setSbItemTotalPrice(ttl4);

                                            SellActivity.sbsid
                                                    .setSbItemTax(prd2
                                                            .getPrdTaxRate());
                                            SellActivity.sbsid
                                                    .setSbItemTaxTotal(totaltax);

                                            SellActivity.sbsidlist
                                                    .add(SellActivity.sbsid);
                                            SellActivity.loadListview();
                                        }
                                        // These run after an append. The update path returned
                                        // earlier.
                                        SellActivity.refreshTotal();
                                        SellActivity.quickadd
                                                .notifyDataSetChanged();
                                        arg0.dismiss();
                                    } else {
                                        Toast.makeText(
                                                        SellActivity.cont,
                                                        "Qantity can not be 0. You have to clear Item for 0 Qantity. Press X button to clear.",
                                                        Toast.LENGTH_LONG)
                                                .show();
                                    }

                                } else {
                                    Toast.makeText(SellActivity.cont,
                                                    "Qantity Field can not be blank.",
                                                    Toast.LENGTH_LONG).show();

                                }
                            }
                        });
                ll.setNegativeButton("Cancel",
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();

                            }
                        });
                ll.show();

            } else if (serverpos.equalsIgnoreCase("1")) {

                // A positive scale reading becomes the quantity straight away at the catalogue
                // unit price. Zero or less falls back to the prompt in the else branch.
                double weight = SellActivity.getConnectedScaleWeight();
                if (weight > 0) {
                    linlaymainqk2
                            .setBackgroundResource(R.drawable.quickpressed);
                    qty2 = weight;
                    price2 = (1d * prd2.getPrdRetailPrice())
                            / Double.parseDouble(prd2.getBase());

                    pricemain = (1d * prd2.getPrdRetailPrice())
                            / Double.parseDouble(prd2.getBase());

                    // The total is the reading times the unit price: 1.2 × 4.00 = 4.80, and at
                    // rate 20 the tax is floor(96.0)/100 = 0.96.
                    double ttl4 = qty2 * price2;

                    double taxrate = prd2.getPrdTaxRate();
                    double totaltax = Math.floor(ttl4
                            * taxrate) / 100;

                    txtqkqty2.setText("" + qty2);
                    txtqkbtntotal2.setText("" + SellActivity.formatter.format(ttl4));

                    if (SellActivity.sbsidlist.size() > 0) {

                        for (int i = 0; i < SellActivity.sbsidlist.size(); i++) {

                            SellActivity.sbsid = SellActivity.sbsidlist
                                    .get(i);
                            // A matching entry takes the reading as its new quantity, not an added
                            // amount, and the catalogue prices replace its stored ones.
                            if (SellActivity.sbsid.getSbItemshortName()
                                    .equalsIgnoreCase(prd2.getPrdShortName())) {

                                SellActivity.sbsid.setSbItemQty(qty2);
                                SellActivity.sbsid.setSbItemTotalPrice(ttl4);

                                SellActivity.sbsid.setSbItemPrice(price2);
                                SellActivity.sbsid.setPricemain(pricemain);

                                SellActivity.sbsid
                                        .setSbItemTaxTotal(totaltax);

                                SellActivity.refreshTotal();
                                SellActivity.loadListview();
                                SellActivity.quickadd.notifyDataSetChanged();

                                return;
                            }
                        }

                        // No match, so the product is appended as a new entry from prd2's fields.
                        SellActivity.sbsid = new StockBeanSellItemDetail();

                        SellActivity.sbsid.setSbItemQty(qty2);
                        SellActivity.sbsid.setSbItemprid((int) prd2.getId());
                        SellActivity.sbsid.setSbItemshortName(prd2
                                .getPrdShortName());

                        SellActivity.sbsid.setSbItemLongName(prd2
                                .getPrdLongName());

                        SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                        if (prd2.getCategoryType() != null) {
                            SellActivity.sbsid
                                    .setCategoryName(prd2.getCategoryType()
                                            .getCategoryName());
                        }
                        if (prd2.getBaseUnitType() != null) {
                            SellActivity.sbsid.setBaseunitName(prd2
                                    .getBaseUnitType().getBaseUnitName());
                        }

                        SellActivity.sbsid.setSbItemPrice(price2);

                        SellActivity.sbsid.setPricemain(pricemain);

                        SellActivity.sbsid.setSbItemTotalPrice(ttl4);

                        SellActivity.sbsid.setSbItemTax(prd2
                                .getPrdTaxRate());
                        SellActivity.sbsid.setSbItemTaxTotal(totaltax);

                        SellActivity.sbsidlist.add(SellActivity.sbsid);

                        SellActivity.loadListview();
                        SellActivity.quickadd.notifyDataSetChanged();
                    } else {

                        // Empty sale: the reading starts a new entry.
                        SellActivity.sbsid = new StockBeanSellItemDetail();
                        SellActivity.sbsid.setSbItemQty(qty2);
                        SellActivity.sbsid.setSbItemprid((int) prd2.getId());
                        SellActivity.sbsid.setSbItemshortName(prd2
                                .getPrdShortName());

                        SellActivity.sbsid.setSbItemLongName(prd2
                                .getPrdLongName());

                        SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                        if (prd2.getCategoryType() != null) {
                            SellActivity.sbsid
                                    .setCategoryName(prd2.getCategoryType()
                                            .getCategoryName());
                        }
                        if (prd2.getBaseUnitType() != null) {
                            SellActivity.sbsid.setBaseunitName(prd2
                                    .getBaseUnitType().getBaseUnitName());
                        }

                        SellActivity.sbsid.setSbItemPrice(price2);

                        SellActivity.sbsid.setPricemain(pricemain);

                        SellActivity.sbsid.setSbItemTotalPrice(ttl4);

                        SellActivity.sbsid
                                .setSbItemTax(prd2.getPrdTaxRate());
                        SellActivity.sbsid.setSbItemTaxTotal(totaltax);

                        SellActivity.sbsidlist.add(SellActivity.sbsid);
                        SellActivity.loadListview();
                    }

                    // These run once an entry has been appended.
                    SellActivity.refreshTotal();
                    SellActivity.quickadd.notifyDataSetChanged();

                } else {

                    // With no reading, manuallyaddweight receives the catalogue unit price as both
                    // prices. Since that is above zero for a positive retail price, its actprice >
                    // 0 branch reuses them.
                    price2 = (1d * prd2.getPrdRetailPrice()) / Double.parseDouble(prd2.getBase());
                    pricemain = (1d * prd2.getPrdRetailPrice()) / Double.parseDouble(prd2.getBase());
                    manuallyaddweight(price2, pricemain);
                }

            } else {

                Log.e(SellActivity.TAG, "target    \n\n");
                // When the ONOFF preference is "ON", the quantity comes from
                // SellActivity.WeightDisplayM; otherwise each tap adds one base. The stored value
                // must not be null, since equalsIgnoreCase is called on it.
                String tempBlue1 = SharedPrefrenceManager.getString(SellActivity.cont, SharedPrefrenceManager.ONOFF);
                Log.e(SellActivity.TAG, "tempBlue1    " + tempBlue1);

                if (tempBlue1.equalsIgnoreCase("ON")) {

                    boolean yes = true;
                    // The display counts as having no reading when it shows "-----" or nothing.
                    // yes is then true and the user is prompted; any other text is parsed as the
                    // weight.
                    String qtv = SellActivity.WeightDisplayM.getText().toString().trim();
                    if (qtv.equalsIgnoreCase("-----")) {
                        yes = true;
                    } else if (qtv.equalsIgnoreCase("")) {
                        yes = true;
                    } else {
                        yes = false;
                    }

                    if (yes) {

                        // With no reading, the prompt is prefilled with the current quantity plus
                        // one base, as in the manual mode.
                        qty2 = Double.parseDouble(txtqkqty2.getText().toString().trim())
                                + Double.parseDouble(prd2.getBase());

                        AlertDialog.Builder ll = new AlertDialog.Builder(
                                SellActivity.cont);
                        ll.setTitle("Add Item Quantity");

                        final EditText input = new EditText(SellActivity.cont);
                        ll.setView(input);
                        input.setSelectAllOnFocus(true);
                        input.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        input.setText("" + qty2);
                        ll.setPositiveButton("Add",
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                        String value = input.getText().toString().trim();
                                        if (value.length() > 0) {

                                            double price = 0;
                                            try {
                                                // A parse failure leaves the local at 0, and the
                                                // refusal branch below handles it.
                                                price = Double.parseDouble(value);
                                            } catch (Exception e) {
                                                Toast.makeText(SellActivity.cont,
                                                        "You Enter Invalid Formate!!!", Toast.LENGTH_LONG).show();
                                            }
                                            // Only a positive value is used. It replaces the
                                            // quantity, and the catalogue unit price is recomputed
                                            // at confirmation time.
                                            if (price > 0) {

                                                qty2 = price;
                                                linlaymainqk2
                                                        .setBackgroundResource(R.drawable.quickpressed);

                                                price2 = (1d * prd2.getPrdRetailPrice())
                                                        / Double.parseDouble(prd2
                                                        .getBase());

                                                pricemain = (1d * prd2
                                                        .getPrdRetailPrice())
                                                        / Double.parseDouble(prd2
                                                        .getBase());

                                                // Total and tax: 2.5 × 2.00 = 5.00, and at rate 8
                                                // the tax is floor(40.0)/100 = 0.40.
                                                double ttl4 = qty2 * price2;

                                                double taxrate = prd2.getPrdTaxRate();
                                                double totaltax = Math.floor(ttl4
                                                        * taxrate) / 100;

                                                txtqkqty2.setText("" + qty2);
                                                txtqkbtntotal2.setText("" + SellActivity.formatter.format(ttl4));

                                                if (SellActivity.sbsidlist.size() > 0) {

                                                    for (int i = 0; i < SellActivity.sbsidlist
                                                            .size(); i++) {

                                                        SellActivity.sbsid = SellActivity.sbsidlist
                                                                .get(i);
                                                        // A matching entry is updated in place, including
                                                        // its prices, and the callback returns after
                                                        // redrawing.
                                                        if (SellActivity.sbsid
                                                                .getSbItemshortName()
                                                                .equalsIgnoreCase(
                                                                        prd2.getPrdShortName())) {


                                                            SellActivity.sbsid
                                                                    .setSbItemQty(qty2);
                                                            SellActivity.sbsid
                                                                    .setSbItemTotalPrice(ttl4);

                                                            SellActivity.sbsid
                                                                    .setSbItemPrice(price2);
                                                            SellActivity.sbsid
                                                                    .setPricemain(pricemain);

                                                            SellActivity.sbsid
                                                                    .setSbItemTaxTotal(totaltax);

                                                            SellActivity.refreshTotal();
                                                            SellActivity.loadListview();
                                                            SellActivity.quickadd.notifyDataSetChanged();

                                                            return;
                                                        }
                                                    }

                                                    // No match, so a new entry at catalogue price is
                                                    // appended.
                                                    SellActivity.sbsid = new StockBeanSellItemDetail();

                                                    SellActivity.sbsid
                                                            .setSbItemQty(qty2);
                                                    SellActivity.sbsid
                                                            .setSbItemprid((int) prd2.getId());
                                                    SellActivity.sbsid
                                                            .setSbItemshortName(prd2.getPrdShortName());

                                                    SellActivity.sbsid
                                                            .setSbItemLongName(prd2.getPrdLongName());

                                                    SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                                                    if (prd2.getCategoryType() != null) {
                                                        SellActivity.sbsid.setCategoryName(prd2.getCategoryType().getCategoryName());
                                                    }
                                                    if (prd2.getBaseUnitType() != null) {
                                                        SellActivity.sbsid.setBaseunitName(prd2.getBaseUnitType().getBaseUnitName());
                                                    }

                                                    SellActivity.sbsid
                                                            .setSbItemPrice(price2);

                                                    SellActivity.sbsid
                                                            .setPricemain(pricemain);
                                                    SellActivity.sbsid
                                                            .setSbItemTotalPrice(ttl4);

                                                    SellActivity.sbsid
                                                            .setSbItemTax(prd2
                                                                    .getPrdTaxRate());
                                                    SellActivity.sbsid
                                                            .setSbItemTaxTotal(totaltax);

                                                    SellActivity.sbsidlist
                                                            .add(SellActivity.sbsid);

                                                    SellActivity.loadListview();
                                                    SellActivity.quickadd
                                                            .notifyDataSetChanged();
                                                } else {

                                                    // The first entry of an empty sale, built the same
                                                    // way.
                                                    SellActivity.sbsid = new StockBeanSellItemDetail();

                                                    SellActivity.sbsid
                                                            .setSbItemQty(qty2);
                                                    SellActivity.sbsid
                                                            .setSbItemprid((int) prd2
                                                                    .getId());
                                                    SellActivity.sbsid
                                                            .setSbItemshortName(prd2
                                                                    .getPrdShortName());

                                                    SellActivity.sbsid
                                                            .setSbItemLongName(prd2
                                                                    .getPrdLongName());

                                                    SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                                                    if (prd2.getCategoryType() != null) {
                                                        SellActivity.sbsid.setCategoryName(prd2.getCategoryType().getCategoryName());
                                                    }
                                                    if (prd2.getBaseUnitType() != null) {
                                                        SellActivity.sbsid.setBaseunitName(prd2.getBaseUnitType().getBaseUnitName());
                                                    }

                                                    SellActivity.sbsid
                                                            .setSbItemPrice(price2);

                                                    SellActivity.sbsid
                                                            .setPricemain(pricemain);
                                                    SellActivity.sbsid
                                                            .setSbItemTotalPrice(ttl4);

                                                    SellActivity.sbsid
                                                            .setSbItemTax(prd2
                                                                    .getPrdTaxRate());
                                                    SellActivity.sbsid
                                                            .setSbItemTaxTotal(totaltax);

                                                    SellActivity.sbsidlist
                                                            .add(SellActivity.sbsid);
                                                    SellActivity.loadListview();
                                                }
                                                // These run after an append. An update returned
                                                // before reaching them.
                                                SellActivity.refreshTotal();
                                                SellActivity.quickadd
                                                        .notifyDataSetChanged();
                                                arg0.dismiss();
                                            } else {
                                                Toast.makeText(
                                                        SellActivity.cont,
                                                        "Qantity can not be 0. You have to clear Item for 0 Qantity. Press X button to clear.",
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }

                                        } else {
                                            Toast.makeText(SellActivity.cont,
                                                    "Qantity Field can not be blank.",
                                                    Toast.LENGTH_LONG).show();

                                        }
                                    }
                                });
                        ll.setNegativeButton("Cancel",
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();

                                    }
                                });
                        ll.show();

                    } else {

                        // The display text must parse as a number. It becomes the quantity as it
                        // is, replacing any previous quantity rather than adding to it.
                        qty2 = Double.parseDouble(SellActivity.WeightDisplayM.getText().toString().trim());

                        price2 = (1d * prd2.getPrdRetailPrice())
                                / Double.parseDouble(prd2.getBase());

                        pricemain = (1d * prd2.getPrdRetailPrice())
                                / Double.parseDouble(prd2.getBase());

                        // Total and tax: 0.8 × 5.00 = 4.00, and at rate 10 the tax is
                        // floor(40.0)/100 = 0.40.
                        double ttl4 = qty2 * price2;

                        double taxrate = prd2.getPrdTaxRate();
                        double totaltax = Math.floor(ttl4 * taxrate) / 100;

                        txtqkqty2.setText("" + qty2);

                        txtqkbtntotal2.setText("" + SellActivity.formatter.format(ttl4));

                        if (SellActivity.sbsidlist.size() > 0) {

                            for (int i = 0; i < SellActivity.sbsidlist
                                    .size(); i++) {

                                SellActivity.sbsid = SellActivity.sbsidlist
                                        .get(i);
                                // A matching entry takes the displayed weight with the catalogue
                                // prices, and the method returns after redrawing.
                                if (SellActivity.sbsid
                                        .getSbItemshortName()
                                        .equalsIgnoreCase(prd2.getPrdShortName())) {


                                    SellActivity.sbsid
                                            .setSbItemQty(qty2);
                                    SellActivity.sbsid
                                            .setSbItemTotalPrice(ttl4);
                                    SellActivity.sbsid
                                            .setSbItemTaxTotal(totaltax);
                                    SellActivity.sbsid
                                            .setSbItemPrice(price2);
                                    SellActivity.sbsid
                                            .setPricemain(pricemain);
                                    SellActivity.refreshTotal();
                                    SellActivity.loadListview();
                                    SellActivity.quickadd
                                            .notifyDataSetChanged();

                                    return;
                                }
                            }

                            // No match, so the weighed product is appended as a new entry.
                            SellActivity.sbsid = new StockBeanSellItemDetail();

                            SellActivity.sbsid.setSbItemQty(qty2);
                            SellActivity.sbsid
                                    .setSbItemprid((int) prd2
                                            .getId());
                            SellActivity.sbsid
                                    .setSbItemshortName(prd2
                                            .getPrdShortName());

                            SellActivity.sbsid
                                    .setSbItemLongName(prd2
                                            .getPrdLongName());

                            SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                            if (prd2.getCategoryType() != null) {
                                SellActivity.sbsid.setCategoryName(prd2.getCategoryType().getCategoryName());
                            }
                            if (prd2.getBaseUnitType() != null) {
                                SellActivity.sbsid.setBaseunitName(prd2.getBaseUnitType().getBaseUnitName());
                            }

                            SellActivity.sbsid
                                    .setSbItemPrice(price2);

                            SellActivity.sbsid
                                    .setPricemain(pricemain);
                            SellActivity.sbsid
                                    .setSbItemTotalPrice(ttl4);


                            SellActivity.sbsid.setSbItemTax(prd2
                                    .getPrdTaxRate());
                            SellActivity.sbsid
                                    .setSbItemTaxTotal(totaltax);

                            SellActivity.sbsidlist
                                    .add(SellActivity.sbsid);
                            SellActivity.loadListview();
                            SellActivity.quickadd.notifyDataSetChanged();
                        } else {

                            // Empty sale: the weighed product becomes its first entry.
                            SellActivity.sbsid = new StockBeanSellItemDetail();

                            SellActivity.sbsid.setSbItemQty(qty2);
                            SellActivity.sbsid
                                    .setSbItemprid((int) prd2
                                            .getId());
                            SellActivity.sbsid
                                    .setSbItemshortName(prd2
                                            .getPrdShortName());

                            SellActivity.sbsid
                                    .setSbItemLongName(prd2
                                            .getPrdLongName());


                            SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                            if (prd2.getCategoryType() != null) {
                                SellActivity.sbsid.setCategoryName(prd2.getCategoryType().getCategoryName());
                            }
                            if (prd2.getBaseUnitType() != null) {
                                SellActivity.sbsid.setBaseunitName(prd2.getBaseUnitType().getBaseUnitName());
                            }

                            SellActivity.sbsid
                                    .setSbItemPrice(price2);

                            SellActivity.sbsid
                                    .setPricemain(pricemain);
                            SellActivity.sbsid
                                    .setSbItemTotalPrice(ttl4);


                            SellActivity.sbsid.setSbItemTax(prd2
                                    .getPrdTaxRate());
                            SellActivity.sbsid
                                    .setSbItemTaxTotal(totaltax);

                            SellActivity.sbsidlist
                                    .add(SellActivity.sbsid);
                            SellActivity.loadListview();
                        }
                        // These run after either append path.
                        SellActivity.refreshTotal();
                        SellActivity.quickadd.notifyDataSetChanged();

                    }

                } else {

                    linlaymainqk2
                            .setBackgroundResource(R.drawable.quickpressed);

                    // ONOFF is not "ON": each tap adds one base to the quantity on the cell, at
                    // catalogue price. For example, 1.0 shown with base "1" gives 2.0.
                    qty2 = Double.parseDouble(txtqkqty2.getText().toString().trim())
                            + Double.parseDouble(prd2.getBase());

                    price2 = (1d * prd2.getPrdRetailPrice())
                            / Double.parseDouble(prd2
                            .getBase());

                    pricemain = (1d * prd2
                            .getPrdRetailPrice())
                            / Double.parseDouble(prd2
                            .getBase());

                    // Total and tax: 2.0 × 3.50 = 7.00, and at rate 15 the tax is floor(105.0)/100
                    // = 1.05.
                    double ttl4 = qty2 * price2;

                    double taxrate = prd2.getPrdTaxRate();
                    double totaltax = Math.floor(ttl4 * taxrate) / 100;

                    txtqkqty2.setText("" + qty2);
                    txtqkbtntotal2.setText("" + SellActivity.formatter.format(ttl4));

                    if (SellActivity.sbsidlist.size() > 0) {

                        for (int i = 0; i < SellActivity.sbsidlist.size(); i++) {

                            SellActivity.sbsid = SellActivity.sbsidlist
                                    .get(i);
                            // A matching entry gets the stepped quantity and the catalogue prices,
                            // then the method returns after redrawing.
                            if (SellActivity.sbsid.getSbItemshortName()
                                    .equalsIgnoreCase(prd2.getPrdShortName())) {


                                SellActivity.sbsid.setSbItemQty(qty2);
                                SellActivity.sbsid.setSbItemTotalPrice(ttl4);
                                SellActivity.sbsid.setSbItemTaxTotal(totaltax);
                                SellActivity.sbsid.setSbItemPrice(price2);
                                SellActivity.sbsid.setPricemain(pricemain);
                                SellActivity.refreshTotal();
                                SellActivity.loadListview();
                                SellActivity.quickadd.notifyDataSetChanged();

                                return;
                            }
                        }

                        // No match, so the first unit of this product is appended as a new entry.
                        SellActivity.sbsid = new StockBeanSellItemDetail();

                        SellActivity.sbsid.setSbItemQty(qty2);
                        SellActivity.sbsid.setSbItemprid((int) prd2.getId());
                        SellActivity.sbsid.setSbItemshortName(prd2.getPrdShortName());
                        SellActivity.sbsid.setSbItemLongName(prd2.getPrdLongName());

                        SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                        if (prd2.getCategoryType() != null) {
                            SellActivity.sbsid.setCategoryName(prd2.getCategoryType().getCategoryName());
                        }
                        if (prd2.getBaseUnitType() != null) {
                            SellActivity.sbsid.setBaseunitName(prd2.getBaseUnitType().getBaseUnitName());
                        }

                        SellActivity.sbsid.setSbItemPrice(price2);

                        SellActivity.sbsid.setPricemain(pricemain);

                        SellActivity.sbsid.setSbItemTotalPrice(ttl4);

                        SellActivity.sbsid.setSbItemTax(prd2.getPrdTaxRate());
                        SellActivity.sbsid.setSbItemTaxTotal(totaltax);

                        SellActivity.sbsidlist.add(SellActivity.sbsid);

                        SellActivity.loadListview();
                        SellActivity.quickadd.notifyDataSetChanged();
                    } else {

                        // Empty sale: the product starts the sale with one base quantity added to
                        // the cell's value.
                        SellActivity.sbsid = new StockBeanSellItemDetail();

                        SellActivity.sbsid.setSbItemQty(qty2);
                        SellActivity.sbsid.setSbItemprid((int) prd2.getId());
                        SellActivity.sbsid.setSbItemshortName(prd2.getPrdShortName());
                        SellActivity.sbsid.setSbItemLongName(prd2.getPrdLongName());

                        SellActivity.sbsid.setItemcode("" + prd2.getIdprd());

                        if (prd2.getCategoryType() != null) {
                            SellActivity.sbsid.setCategoryName(prd2.getCategoryType().getCategoryName());
                        }
                        if (prd2.getBaseUnitType() != null) {
                            SellActivity.sbsid.setBaseunitName(prd2.getBaseUnitType().getBaseUnitName());
                        }

                        SellActivity.sbsid.setSbItemPrice(price2);

                        SellActivity.sbsid.setPricemain(pricemain);

                        SellActivity.sbsid.setSbItemTotalPrice(ttl4);

                        SellActivity.sbsid.setSbItemTax(prd2.getPrdTaxRate());
                        SellActivity.sbsid.setSbItemTaxTotal(totaltax);

                        SellActivity.sbsidlist.add(SellActivity.sbsid);
                        SellActivity.loadListview();
                    }
                    // These run after either append path.
                    SellActivity.refreshTotal();
                    SellActivity.quickadd.notifyDataSetChanged();


                }
            }
        }

        /**
         * Asks for a quantity prefilled with the cell's quantity plus one base, then applies it at
         * the given unit price. Unlike the other prompts, the prefill here tolerates text that
         * does not parse. It is called when the scale reports no weight, and the prices come from
         * whichever path called it.
         */
        private void manuallyaddweight(final double pric, final double pricemain2) {

            // ================================Manually weight add start
            // here==============

            final double actprice = pric;

            // If the label or the base does not parse, the prefill falls back to the base alone,
            // and if the base also fails, to 1.0. The dialog therefore always opens with a number.
            try {

                qty2 = Double.parseDouble(txtqkqty2.getText().toString().trim())
                        + Double.parseDouble(prd2.getBase());

            } catch (Exception e) {

                try {
                    qty2 = Double.parseDouble(prd2.getBase());

                } catch (Exception e2) {

                    qty2 = 1.0;
                }
            }
            AlertDialog.Builder ll = new AlertDialog.Builder(
                    SellActivity.cont);
            ll.setTitle("Add Item Quantity");

            final EditText input = new EditText(SellActivity.cont);
            ll.setView(input);
            input.setSelectAllOnFocus(true);
            input.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setText("" + qty2);
            ll.setPositiveButton("Add",
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            String value = input.getText().toString().trim();
                            if (value.length() > 0) {

                                // This local shadows the adapter's qty field, so this dialog never
                                // touches the qty shared by the long-press editor.
                                double qty = 0;
                                try {
                                    // A parse failure leaves the local at 0, and after the toast
                                    // the refusal branch below applies.
                                    qty = Double.parseDouble(value);
                                } catch (Exception e) {
                                    Toast.makeText(SellActivity.cont,
                                                    "You Enter Invalid Formate!!!",
                                                    Toast.LENGTH_LONG)
                                            .show();
                                }
                                // Only a positive quantity is applied. It replaces the quantity on
                                // the cell and in the entry.
                                if (qty > 0) {

                                    qty2 = qty;

                                    linlaymainqk2
                                            .setBackgroundResource(R.drawable.quickpressed);

                                    // An actprice of zero or less means no usable price was
                                    // passed, so both prices revert to the catalogue unit price.
                                    // Otherwise the caller's pair is used: an edited 4.00 is
                                    // charged against a reference of 3.50.
                                    if (actprice <= 0) {

                                        price2 = (1d * prd2.getPrdRetailPrice())
                                                / Double.parseDouble(prd2
                                                .getBase());



                                        pricemain = (1d * prd2
                                                .getPrdRetailPrice())
                                                / Double.parseDouble(prd2
                                                .getBase());

                                    } else {

                                        price2 = actprice;
                                        pricemain = pricemain2;

                                    }
                                    // Total and tax: 1.5 × 4.00 = 6.00, and at rate 10 the tax is
                                    // floor(60.0)/100 = 0.60.
                                    double ttl3 = qty2 * price2;

                                    double taxrate2 = prd2.getPrdTaxRate();
                                    double totaltax2 = Math.floor(ttl3
                                            * taxrate2) / 100;

                                    txtqkqty2.setText("" + qty2);
                                    txtqkbtntotal2.setText("" + SellActivity.formatter.format(ttl3));

                                    if (SellActivity.sbsidlist.size() > 0) {

                                        for (int i = 0; i < SellActivity.sbsidlist
                                                .size(); i++) {

                                            SellActivity.sbsid = SellActivity.sbsidlist
                                                    .get(i);
                                            // A matching entry is updated with the quantity, both
                                            // prices and tax, then the callback returns after
                                            // redrawing.
                                            if (SellActivity.sbsid
                                                    .getSbItemshortName()
                                                    .equalsIgnoreCase(
                                                            prd2.getPrdShortName())) {

                                                SellActivity.sbsid
                                                        .setSbItemQty(qty2);
                                                SellActivity.sbsid
                                                        .setSbItemTotalPrice(ttl3);
                                                SellActivity.sbsid
                                                        .setSbItemPrice(price2);

                                                SellActivity.sbsid
                                                        .setPricemain(pricemain);
                                                SellActivity.sbsid
                                                        .setSbItemTaxTotal(totaltax2);

                                                SellActivity.refreshTotal();
                                                SellActivity.loadListview();
                                                SellActivity.quickadd
                                                        .notifyDataSetChanged();

                                                return;
                                            }
                                        }

                                        // No match, so a new entry is built from prd2 and
                                        // appended. Category and base unit names are copied only
                                        // when present.
                                        SellActivity.sbsid = new StockBeanSellItemDetail();

                                        SellActivity.sbsid
                                                .setSbItemQty(qty2);
                                        SellActivity.sbsid
                                                .setSbItemprid((int) prd2
                                                        .getId());
                                        SellActivity.sbsid
                                                .setSbItemshortName(prd2
                                                        .getPrdShortName());

                                        SellActivity.sbsid
                                                .setSbItemLongName(prd2
                                                        .getPrdLongName());

                                        SellActivity.sbsid.setItemcode(""
                                                + prd2.getIdprd());

                                        if (prd2.getCategoryType() != null) {
                                            SellActivity.sbsid
                                                    .setCategoryName(prd2
                                                            .getCategoryType()
                                                            .getCategoryName());
                                        }
                                        if (prd2.getBaseUnitType() != null) {
                                            SellActivity.sbsid
                                                    .setBaseunitName(prd2
                                                            .getBaseUnitType()
                                                            .getBaseUnitName());
                                        }

                                        SellActivity.sbsid
                                                .setSbItemPrice(price2);

                                        SellActivity.sbsid
                                                .setPricemain(pricemain);
                                        SellActivity.sbsid
                                                .setSbItemTotalPrice(ttl3);

                                        SellActivity.sbsid
                                                .setSbItemTax(prd2
                                                        .getPrdTaxRate());
                                        SellActivity.sbsid
                                                .setSbItemTaxTotal(totaltax2);

                                        SellActivity.sbsidlist
                                                .add(SellActivity.sbsid);

                                        SellActivity.loadListview();
                                        SellActivity.quickadd
                                                .notifyDataSetChanged();
                                    } else {

                                        // Empty sale: the same entry starts the sale.
                                        SellActivity.sbsid = new StockBeanSellItemDetail();

                                        SellActivity.sbsid
                                                .setSbItemQty(qty2);
                                        SellActivity.sbsid
                                                .setSbItemprid((int) prd2
                                                        .getId());
                                        SellActivity.sbsid
                                                .setSbItemshortName(prd2
                                                        .getPrdShortName());

                                        SellActivity.sbsid
                                                .setSbItemLongName(prd2
                                                        .getPrdLongName());

                                        SellActivity.sbsid.setItemcode(""
                                                + prd2.getIdprd());

                                        if (prd2.getCategoryType() != null) {
                                            SellActivity.sbsid
                                                    .setCategoryName(prd2
                                                            .getCategoryType()
                                                            .getCategoryName());
                                        }
                                        if (prd2.getBaseUnitType() != null) {
                                            SellActivity.sbsid
                                                    .setBaseunitName(prd2
                                                            .getBaseUnitType()
                                                            .getBaseUnitName());
                                        }

                                        SellActivity.sbsid
                                                .setSbItemPrice(price2);

                                        SellActivity.sbsid
                                                .setPricemain(pricemain);
                                        SellActivity.sbsid
                                                .setSbItemTotalPrice(ttl3);

                                        SellActivity.sbsid
                                                .setSbItemTax(prd2
                                                        .getPrdTaxRate());
                                        SellActivity.sbsid
                                                .setSbItemTaxTotal(totaltax2);

                                        SellActivity.sbsidlist
                                                .add(SellActivity.sbsid);
                                        SellActivity.loadListview();
                                    }
                                    // These run after an append. Only then does the dialog dismiss
                                    // itself explicitly.
                                    SellActivity.refreshTotal();
                                    SellActivity.quickadd
                                            .notifyDataSetChanged();

                                    arg0.dismiss();
                                } else {
                                    Toast.makeText(
                                                    SellActivity.cont,
                                                    "Qantity can not be 0. You have to clear Item for 0 Qantity. Press X button to clear.",
                                                    Toast.LENGTH_LONG)
                                            .show();

                                }

                            } else {
                                Toast.makeText(SellActivity.cont,
                                                "Qantity Field can not be blank.",
                                                Toast.LENGTH_LONG).show();

                            }
                        }
                    });

            // Cancel leaves the cell and the sale unchanged. The prefilled value is discarded.
            ll.setNegativeButton("Cancel",
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();

                        }
                    });
            ll.show();

            // ================================Manually weight add End
            // here==============

        }
    }

}
