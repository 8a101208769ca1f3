/*
 * Backs a grid of purchase quick-key tiles and the dialog that enters a quantity and price for one
 * product into the purchase list held in PurchaseActivity.sbsidlistpp. getView binds each position
 * from three parallel lists (labels, image paths, products), highlights tiles whose product
 * already has a positive quantity in that shared list, and wires the info, clear and tile-tap
 * handlers. A tap opens the OnClickQuickKeys dialog, which prefills from an existing entry or from
 * the last purchase rate and the scale weight, and keeps quantity, per-unit rate and total in step
 * through text watchers. On OK it updates or appends an entry. Changes to the shared list are
 * followed by PurchaseActivity.loadListview, refreshTotal and quickadd1.notifyDataSetChanged, so
 * the list, the total and the tiles redraw.
 */
package com.selrolia.offlinefruitvegpos.feature.purchase.entry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.ui.GridImageCache;

import java.util.List;
import java.util.Locale;

class QuickKeysAdapterPP extends BaseAdapter {

    private List<Product> productslist;
    private List<String> dataQuickKeys;
    private List<String> imageQuickKeys;
    private Context context;
    private LayoutInflater inflater;
    private double priceff = 0;
    private int img[] = {R.drawable.noimages};

    /**
     * The three lists are used in parallel by position. getCount takes its size from
     * dataQuickKeys, so productslist and imageQuickKeys need at least as many entries or get(pos)
     * fails in getView. The lists are kept by reference, not copied.
     */
    public QuickKeysAdapterPP(Context context, List<String> dataQuickKeys, List<String> imageQuickKeys, List<Product> productslist) {
        this.context = context;
        this.dataQuickKeys = dataQuickKeys;
        this.imageQuickKeys = imageQuickKeys;
        this.productslist = productslist;
        // The inflater is obtained once here and reused for every new tile view that getView
        // inflates.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        System.out.println("productslist==" + productslist.size());
        System.out.println("dataQuickKeys==" + dataQuickKeys.size());

    }

    /**
     * Caches a tile's child views on the inflated view through setTag, so a recycled view skips
     * the findViewById lookups.
     */
    public static class ViewHolder {
        private TextView txtview;
        private TextView txtUnitRate;
        private TextView txtQtyBadge;
        private ImageView imgview;
        public Button btnqkinfo, btnqkcleare;
        public LinearLayout linlaymainqk, linlaimage;

    }

    @Override
    public int getCount() {
        return dataQuickKeys.size();
    }

    /**
     * No item objects or ids are exposed: getItem returns null and getItemId returns 0, so code
     * using this adapter has to index the lists by position, as getView does.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int pos, View v, ViewGroup parent) {
        final ViewHolder hold1;
        // Only a fresh view is inflated and gets a new holder; a recycled one brings its holder
        // back through getTag. Everything below therefore resets each visual state, because the
        // view may still show another product.
        if (v == null) {
            v = inflater.inflate(R.layout.gridimagetextpurchase, parent, false);
            hold1 = new ViewHolder();
            hold1.imgview = (ImageView) v.findViewById(R.id.imgGrid);
            hold1.linlaimage = (LinearLayout) v.findViewById(R.id.linlaimage);
            hold1.linlaymainqk = (LinearLayout) v.findViewById(R.id.linlaymainqk);
            hold1.txtview = (TextView) v.findViewById(R.id.txtTitle);
            hold1.txtUnitRate = (TextView) v.findViewById(R.id.txtUnitRate);
            hold1.txtQtyBadge = (TextView) v.findViewById(R.id.txtQtyBadge);
            hold1.btnqkcleare = (Button) v.findViewById(R.id.btnqkcleare);
            hold1.btnqkinfo = (Button) v.findViewById(R.id.btnqkinfo);
            v.setTag(hold1);
        } else {
            hold1 = (ViewHolder) v.getTag();
        }

        final Product prd = productslist.get(pos);
        String name = dataQuickKeys.get(pos);
        Bitmap bm = null;
        // An image path is loaded only when it is longer than 10 characters. A null bitmap, a
        // shorter path or any exception while loading hides the image view and clears the old
        // bitmap, so a recycled tile shows no stale picture.
        try {
            if (imageQuickKeys.get(pos).length() > 10) {
                bm = GridImageCache.load(imageQuickKeys.get(pos), 180);
            }

            if (bm != null) {
                hold1.imgview.setVisibility(View.VISIBLE);
                hold1.imgview.setImageBitmap(bm);
            } else {
                hold1.imgview.setImageDrawable(null);
                hold1.imgview.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            hold1.imgview.setImageDrawable(null);
            hold1.imgview.setVisibility(View.GONE);
        }
        hold1.txtview.setText(name);

        String ut = "";
        // When the base unit lookup throws, the unit label stays an empty string.
        try {
            ut = prd.getBaseUnitType().getBaseUnitName();
        } catch (Exception w) {
        }

        // Scans the shared purchase list for entries with this product's short name, ignoring
        // case. Entries with a zero or negative quantity don't count, and when several match, the
        // last one wins. A match gives a pressed tile, a quantity badge from formatQty, and a unit
        // label made of the base unit, " @ " and the formatted entry rate.
        StockBeanPurchaseItemDetail match = null;
        for (int sz = 0; sz < PurchaseActivity.sbsidlistpp.size(); sz++) {
            StockBeanPurchaseItemDetail sbpp = PurchaseActivity.sbsidlistpp.get(sz);
            if (sbpp.getSbItemshortName().equalsIgnoreCase(prd.getPrdShortName())) {
                if (sbpp.getSbItemQty() > 0) {
                    match = sbpp;
                }
            }
        }
        if (match != null) {
            hold1.linlaymainqk.setBackgroundResource(R.drawable.quickpressed);
            hold1.txtQtyBadge.setText(PurchaseActivity.formatQty(match.getSbItemQty()));
            hold1.txtQtyBadge.setVisibility(View.VISIBLE);
            hold1.txtUnitRate.setText(ut + " @ " + PurchaseActivity.formatter.format(match.getSbItemPrice()));
        } else {
            hold1.linlaymainqk.setBackgroundResource(R.drawable.quicknormal);
            hold1.txtQtyBadge.setVisibility(View.GONE);
            hold1.txtUnitRate.setText(ut);
        }

        // Listeners are re-attached on every bind because the view may be recycled. Each closure
        // captures this call's prd and hold1, so a tap refers to the product the tile shows now.
        hold1.btnqkinfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String ProductID = "Product ID : " + prd.getId();
                String ShortName = "Short Name : " + prd.getPrdShortName();
                String LongName = "Long Name : " + prd.getPrdLongName();
                // Category and base unit fall back to an empty string when the product has none.
                String Category = "Category : " + (prd.getCategoryType() != null ? prd.getCategoryType().getCategoryName() : "");
                String BaseUnit = "Base Unit : " + (prd.getBaseUnitType() != null ? prd.getBaseUnitType().getBaseUnitName() : "");
                String Price = "Price : " + prd.getPrdRetailPrice().toString() + "@" + (prd.getBaseUnitType() != null ? prd.getBaseUnitType().getBaseUnitName() : "");
                String PriceEdit = prd.getPrdPriceEdit().toString().equalsIgnoreCase("yes") ? "Price Editable : YES" : "Price Editable : NO";
                String WeightType = prd.getWeightAuto().toString();
                // Weight code "1" shows Auto, "2" shows Manual and any other value shows None.
                String WeightTypeInfo = WeightType.equalsIgnoreCase("2") ? "Weight Type : Manual" : (WeightType.equalsIgnoreCase("1") ? "Weight Type : Auto" : "Weight Type : None");
                String prdInfo = ProductID + "\n" + ShortName + "\n" + LongName + "\n" + Category + "\n" + BaseUnit + "\n" + Price + "\n" + PriceEdit + "\n" + WeightTypeInfo;
                AlertDialog.Builder dbuilder = new AlertDialog.Builder(PurchaseActivity.cont);
                dbuilder.setTitle("Product Info");
                dbuilder.setMessage("" + prdInfo);
                dbuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                dbuilder.show();
            }
        });

        // Clear removes entries whose short name matches this product, ignoring case, and resets
        // the tile to its normal background at once. refreshTotal runs after each removal.
        hold1.btnqkcleare.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String btnname1 = prd.getPrdShortName();
                hold1.linlaymainqk.setBackgroundResource(R.drawable.quicknormal);

                for (int k = 0; k < PurchaseActivity.sbsidlistpp.size(); k++) {
                    // The loop uses the shared PurchaseActivity.sbsidpp as its cursor, so after a
                    // clear that field holds the last entry examined.
                    PurchaseActivity.sbsidpp = PurchaseActivity.sbsidlistpp.get(k);
                    if (PurchaseActivity.sbsidpp.getSbItemshortName().equalsIgnoreCase(btnname1)) {
                        PurchaseActivity.sbsidlistpp.remove(k);
                        PurchaseActivity.refreshTotal();
                    }
                }
                // Reloading the list view and notifying the tiles rebinds this tile without a
                // match, which hides its badge and rate.
                PurchaseActivity.loadListview();
                PurchaseActivity.quickadd1.notifyDataSetChanged();
            }
        });


        // Both the image area and the whole tile open the same entry dialog. Each gets its own
        // listener instance carrying the label, the tile layout and the product.
        hold1.linlaimage.setOnClickListener(new OnClickQuickKeys(name, hold1.linlaymainqk, prd));
        hold1.linlaymainqk.setOnClickListener(new OnClickQuickKeys(name, hold1.linlaymainqk, prd));
        return v;
    }

    /**
     * Opens the entry dialog for one tile. btnname is the tile label, and the dialog matches it
     * against the entries' short names. prd2 supplies the id, unit, names and category for a new
     * entry. getView matches by the product's short name instead, so the label and the short name
     * need to agree for both to find the same entry.
     */
    class OnClickQuickKeys implements View.OnClickListener {
        private String btnname;
        private LinearLayout linlaymainqk2;
        private Product prd2;

        public OnClickQuickKeys(String btnname, LinearLayout linlaymainqk, Product prd2) {
            this.btnname = btnname;
            this.linlaymainqk2 = linlaymainqk;
            this.prd2 = prd2;
        }

        public void onClick(View view) {
            System.out.println("Click by OnClickQuickKeys=========");
            final Dialog dialog = new Dialog(PurchaseActivity.cont);
            dialog.getWindow();
            // The no-title feature is requested before setContentView, as Android requires. The
            // transparent background and the full-width, wrap-height size are applied after the
            // content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.purchasedialog);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            TextView txtbtnname = (TextView) dialog.findViewById(R.id.txtproductname);
            TextView txtproductbaseunit = (TextView) dialog.findViewById(R.id.txtproductbaseunit);
            final EditText txtproductttlqty = (EditText) dialog.findViewById(R.id.txtproductttlqty);
            final EditText txtproductttlprice = (EditText) dialog.findViewById(R.id.txtproductttlprice);
            final EditText txtproductperprice = (EditText) dialog.findViewById(R.id.txtproductperprice);
            txtbtnname.setText(btnname);
            String ut2 = prd2.getBaseUnitType().getBaseUnitName();
            // The header line shows the base unit and the stock that PurchaseActivity.currentStock
            // reports for this product id.
            double curStock = PurchaseActivity.currentStock((int) prd2.getId());
            txtproductbaseunit.setText("Base unit: " + ut2 + " \u00B7 Current stock: " + PurchaseActivity.formatter.format(curStock));

            // The dialog is not cancelable by back press or an outside touch, so only OK or Cancel
            // closes it.
            dialog.setCancelable(false);
            Button btnok = (Button) dialog.findViewById(R.id.btnpurchaseok);
            Button btnUseWeight = (Button) dialog.findViewById(R.id.btnUseWeight);

            // A quantity change recomputes the total as quantity times rate when both parse and
            // are positive; for example, 2.5 at 40 gives the formatted value of 100. It does
            // nothing while the total field has focus, so a total the user is typing is not
            // overwritten. Empty or partial text that fails to parse is ignored.
            txtproductttlqty.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (txtproductttlprice.isFocused()) return;
                    try {
                        double q = Double.parseDouble(s.toString().trim());
                        double p = Double.parseDouble(txtproductperprice.getText().toString().trim());
                        if (q > 0 && p > 0) {
                            txtproductttlprice.setText("" + PurchaseActivity.formatter.format(q * p));
                        }
                    } catch (Exception e) { /* partial input */ }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

            btnUseWeight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Use Weight copies a positive scale reading into the quantity with three
                    // decimals and a dot separator (Locale.US), e.g. 1.25 becomes "1.250", which
                    // fires the quantity watcher. With no scale link, or a reading of zero or
                    // less, it only shows a toast.
                    double w = (PurchaseActivity.scaleLink == null) ? 0 : PurchaseActivity.scaleLink.getWeight();
                    if (w <= 0) {
                        Toast.makeText(PurchaseActivity.cont,
                                "No weight from the scale. Check the scale connection.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    txtproductttlqty.setText(String.format(Locale.US, "%.3f", w));
                }
            });

            // Unlike the tile highlight, this match ignores the quantity and compares the tile
            // label; the last matching entry wins.
            StockBeanPurchaseItemDetail match = null;
            for (final StockBeanPurchaseItemDetail sbpp2 : PurchaseActivity.sbsidlistpp) {
                if (sbpp2.getSbItemshortName().equalsIgnoreCase(btnname)) {
                    match = sbpp2;
                }
            }
            // Stored values are copied as raw doubles. The total is set last, so it ends as the
            // stored total whatever the quantity watcher computed when the quantity was set.
            if (match != null) {
                txtproductttlqty.setText("" + match.getSbItemQty());
                txtproductperprice.setText("" + match.getSbItemPrice());
                txtproductttlprice.setText("" + match.getSbItemTotalPrice());
            } else {
                // Not in the purchase list yet: prefill the last purchase rate
                // as the suggested per-unit price, and the scale reading (if
                // any, non-zero) as the suggested quantity.
                double lrate = PurchaseActivity.lastPurchaseRate((int) prd2.getId(), btnname);
                // The rate is set before the weight so that, when both exist, setting the quantity
                // fires the quantity watcher and fills the total: rate 40 and weight 1.5 give the
                // formatted value of 60.
                if (lrate > 0) {
                    txtproductperprice.setText(PurchaseActivity.formatter.format(lrate));
                }
                double cw = (PurchaseActivity.scaleLink == null) ? 0 : PurchaseActivity.scaleLink.getWeight();
                if (cw > 0) {
                    txtproductttlqty.setText(String.format(Locale.US, "%.3f", cw));
                }
            }

            // Typing a total derives the rate as total divided by quantity, e.g. 100 over 2.5
            // gives 40.0, written unformatted. The focus check limits this to the user's own
            // typing: totals written by the other watchers arrive while another field has focus,
            // so the watchers don't feed each other. Empty, unparsable or non-positive input
            // leaves the rate as it is.
            txtproductttlprice.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String strtotprice = s.toString().trim();
                    if (txtproductttlprice.isFocused()) {
                        System.out.println("total price focused---------");
                        if (strtotprice.length() > 0) {
                            try{
                            double totprc = Double.parseDouble(strtotprice);
                            if (totprc > 0) {
                                String strqty = txtproductttlqty.getText().toString().trim();
                                if (strqty.length() > 0) {
                                    double qt = Double.parseDouble(strqty);
                                    if (qt > 0) {
                                        double finalrate = totprc / qt;
                                        txtproductperprice.setText("" + finalrate);
                                    }
                                }
                            }}catch(Exception e){
                                // No need to show any thing here
                            }
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });

            // Typing a rate derives the total as rate times quantity, e.g. 40 at 2.5 gives 100.0,
            // written unformatted. Like the total watcher, it acts only while its own field has
            // focus, and it leaves the total alone for empty, unparsable or non-positive input.
            txtproductperprice.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String strperitemprice = s.toString().trim();
                    if (txtproductperprice.isFocused()) {
                        System.out.println("Item price focused---------");
                        if (strperitemprice.length() > 0) {
                            try{
                            double itemprc = Double.parseDouble(strperitemprice);
                            if (itemprc > 0) {
                                String strqty = txtproductttlqty.getText().toString().trim();
                                if (strqty.length() > 0) {
                                    double qt = Double.parseDouble(strqty);
                                    if (qt > 0) {
                                        double finaltotal = itemprc * qt;
                                        txtproductttlprice.setText("" + finaltotal);
                                    }
                                }
                            }}catch(Exception ec){
                                // No need to do any thing
                            }
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });


            // OK parses all three fields. An empty field stays 0, and an unparsable one shows a
            // toast and also counts as 0. The checks then run in the order quantity, total, rate,
            // each needing a value above zero. The first failure shows its toast and returns,
            // leaving the dialog open and the list untouched. The total and rate are stored as
            // entered, with no check that quantity times rate equals the total.
            btnok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String strttlQty = txtproductttlqty.getText().toString().trim();
                    String strttlPrice = txtproductttlprice.getText().toString().trim();
                    String strperPrice = txtproductperprice.getText().toString().trim();
                    double ttlQty = 0, ttlPrice = 0, perPrice = 0;
                    if (strttlQty.length() > 0) {
                        try {
                            ttlQty = Double.parseDouble(strttlQty);
                        } catch (Exception e1) {
                            ttlQty = 0;
                            Toast.makeText(PurchaseActivity.cont, "You Enter Invalid Quantity!!!", Toast.LENGTH_LONG).show();
                        }
                    }
                    if (strttlPrice.length() > 0) {
                        try {
                            ttlPrice = Double.parseDouble(strttlPrice);
                        } catch (Exception e1) {
                            ttlPrice = 0;
                            Toast.makeText(PurchaseActivity.cont, "You Enter Invalid Quantity!!!", Toast.LENGTH_LONG).show();
                        }
                    }
                    if (strperPrice.length() > 0) {
                        try {
                            perPrice = Double.parseDouble(strperPrice);
                        } catch (Exception e1) {
                            perPrice = 0;
                            Toast.makeText(PurchaseActivity.cont, "You Enter Invalid Quantity!!!", Toast.LENGTH_LONG).show();
                        }
                    }

                    if (ttlQty > 0) {
                        if (ttlPrice > 0) {
                            if (perPrice > 0) {

                                // The tile is marked pressed before the list changes; the later
                                // notifyDataSetChanged rebinds it from the list in any case.
                                linlaymainqk2.setBackgroundResource(R.drawable.quickpressed);

                                if (PurchaseActivity.sbsidlistpp.size() > 0) {

                                    // An entry whose short name matches the tile label is updated
                                    // in place with the new quantity, total and rate. The list,
                                    // total and tiles then refresh, and the dialog closes at once.
                                    for (int jk = 0; jk < PurchaseActivity.sbsidlistpp.size(); jk++) {
                                        PurchaseActivity.sbsidpp = PurchaseActivity.sbsidlistpp.get(jk);

                                        if (PurchaseActivity.sbsidpp.getSbItemshortName().equalsIgnoreCase(btnname)) {
                                            PurchaseActivity.sbsidpp.setSbItemQty(ttlQty);
                                            PurchaseActivity.sbsidpp.setSbItemTotalPrice(ttlPrice);
                                            PurchaseActivity.sbsidpp.setSbItemPrice(perPrice);
                                            PurchaseActivity.loadListview();
                                            PurchaseActivity.refreshTotal();
                                            PurchaseActivity.quickadd1.notifyDataSetChanged();
                                            dialog.dismiss();
                                            return;
                                        }
                                    }
                                    // With no match, a new entry is built from the product (id,
                                    // names, base unit, and category when present) plus the
                                    // entered values, and appended to the shared list.
                                    // refreshTotal, the tile refresh and the dismissal follow
                                    // after the checks.
                                    PurchaseActivity.sbsidpp = new StockBeanPurchaseItemDetail();
                                    PurchaseActivity.sbsidpp.setSbItemQty(ttlQty);
                                    PurchaseActivity.sbsidpp.setSbbaseunit(prd2.getBaseUnitType().getBaseUnitName());
                                    PurchaseActivity.sbsidpp.setSbItemId((int) prd2.getId());
                                    PurchaseActivity.sbsidpp.setSbItemshortName(prd2.getPrdShortName());
                                    PurchaseActivity.sbsidpp.setSbItemLongName(prd2.getPrdLongName());
                                    if(prd2.getCategoryType() != null) {
                                        PurchaseActivity.sbsidpp.setCategoryName(prd2.getCategoryType().getCategoryName());
                                    }
                                    PurchaseActivity.sbsidpp.setSbItemPrice(perPrice);
                                    PurchaseActivity.sbsidpp.setSbItemTotalPrice(ttlPrice);
                                    PurchaseActivity.sbsidlistpp.add(PurchaseActivity.sbsidpp);
                                    PurchaseActivity.loadListview();
                                    PurchaseActivity.quickadd1.notifyDataSetChanged();
                                } else {
                                    // When the list is empty, the same new entry is built and
                                    // appended. The total, tile refresh and dismissal after the
                                    // checks complete it.
                                    PurchaseActivity.sbsidpp = new StockBeanPurchaseItemDetail();
                                    PurchaseActivity.sbsidpp.setSbItemQty(ttlQty);
                                    PurchaseActivity.sbsidpp.setSbbaseunit(prd2.getBaseUnitType().getBaseUnitName());
                                    PurchaseActivity.sbsidpp.setSbItemId((int) prd2.getId());
                                    PurchaseActivity.sbsidpp.setSbItemshortName(prd2.getPrdShortName());
                                    PurchaseActivity.sbsidpp.setSbItemLongName(prd2.getPrdLongName());
                                    if(prd2.getCategoryType() != null) {
                                        PurchaseActivity.sbsidpp.setCategoryName(prd2.getCategoryType().getCategoryName());
                                    }
                                    PurchaseActivity.sbsidpp.setSbItemPrice(perPrice);
                                    PurchaseActivity.sbsidpp.setSbItemTotalPrice(ttlPrice);
                                    PurchaseActivity.sbsidlistpp.add(PurchaseActivity.sbsidpp);
                                    PurchaseActivity.loadListview();
                                }
                            } else {
                                Toast.makeText(PurchaseActivity.cont, "You Enter Invalid Per Item Price!!!", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            Toast.makeText(PurchaseActivity.cont, "You Enter Invalid Total Price!!!", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        Toast.makeText(PurchaseActivity.cont, "You Enter Invalid Quantity!!!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Both append paths reach this point; the update path has already made the
                    // same calls and returned.
                    PurchaseActivity.refreshTotal();
                    PurchaseActivity.quickadd1.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });

            Button btnCancel = (Button) dialog.findViewById(R.id.btnpurchasecancel);
            // Cancel closes the dialog without touching the shared list, since only OK writes
            // entries.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }
}
