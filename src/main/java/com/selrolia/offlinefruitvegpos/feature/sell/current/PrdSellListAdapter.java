/*
 * Binds each line of the current sale ticket to a row view and hosts that row's editing actions: a
 * discount dialog, delete, a quantity dialog and ±1 steppers. getView fills a recycled ViewHolder,
 * calls bindLineExtras for the chip, strikethrough and steppers, and wires click listeners that
 * change the StockBeanSellItemDetail objects in the list in place. Every edit recomputes the line
 * total as quantity times unit price and the tax total as a percentage truncated to cents. It then
 * calls back into SellActivity statics (refreshTotal, viewQuickKeys, and either a notify or
 * loadListview) so the bill and list redraw. The adapter keeps the caller's list reference, so its
 * edits are seen by whoever else holds that list.
 */
package com.selrolia.offlinefruitvegpos.feature.sell.current;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;

import java.util.List;

/**
 * Per-line adapter for the ticket. Besides binding the line data, it shows quick ±1 steppers on
 * count/piece items, a discount chip and a strikethrough original total on a discounted line,
 * the unit label, and a per-line discount dialog. The layout is picked at runtime from the
 * layout preference ("1".."4"); views missing from a variant are skipped.
 */
class PrdSellListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * The ticket lines, held by reference; delete and both discount actions modify this same list,
     * and getCount follows its size.
     */
    private List<StockBeanSellItemDetail> data2;

    // Weight / measured units that take the weigh-in entry path (Edit Item Quantity). Anything
    // not in this set is treated as a count/piece unit and gets the quick ±1 steppers.
    private static final String[] WEIGHT_UNITS = {
            "kg", "kgs", "g", "gm", "gms", "gram", "grams", "ltr", "l", "ml", "litre", "liter"
    };

    // True when this line is sold by count/piece (so it gets the quick ±1 steppers). A blank/unknown
    // unit falls to the weigh-in path, as does any weight unit.
    private static boolean soldByCount(String u) {
        if (u == null) return false;
        // Normalising first means " KG " matches "kg"; an unlisted unit such as "pcs" falls
        // through to true.
        String x = u.trim().toLowerCase();
        if (x.length() == 0) return false;
        for (String w : WEIGHT_UNITS) if (x.equals(w)) return false;
        return true;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later additions by the activity show
     * up on the next redraw.
     */
    public PrdSellListAdapter(Context context, List<StockBeanSellItemDetail> data1) {
        inflater = LayoutInflater.from(context);
        data2 = data1;
    }

    @Override
    public int getCount() {
        return data2.size();
    }

    @Override
    public String getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The stepper and unit/discount views may be absent from some layout variants, so they
        // can stay null and are guarded where they are used.
        View view2;

        ViewHolder cache;
        // Only a newly inflated row reads the layout preference and looks up its views; a recycled
        // row reuses the ViewHolder in its tag and keeps the variant it was first inflated with.
        if (convertView == null) {
            String layout = SharedPref.getString(SellActivity.cont, SharedPref.LAYOUT);
            // "1" maps to currentsellprdlist, "2" to currentsellprdlist1, "3" to
            // currentsellprdlist2 and "4" to currentsellprdlist3; null or any other value falls
            // back to currentsellprdlist.
            if (layout != null) {
                if (layout.equalsIgnoreCase("1"))
                    view2 = inflater.inflate(R.layout.currentsellprdlist, null);
                else if (layout.equalsIgnoreCase("2"))
                    view2 = inflater.inflate(R.layout.currentsellprdlist1, null);
                else if (layout.equalsIgnoreCase("3"))
                    view2 = inflater.inflate(R.layout.currentsellprdlist2, null);
                else if (layout.equalsIgnoreCase("4"))
                    view2 = inflater.inflate(R.layout.currentsellprdlist3, null);
                else
                    view2 = inflater.inflate(R.layout.currentsellprdlist, null);
            } else {
                view2 = inflater.inflate(R.layout.currentsellprdlist, null);
            }
            cache = new ViewHolder();
            cache.buttonslsdiscbtn = (Button) view2.findViewById(R.id.buttonslsdiscbtn);

            cache.textslsitemname = (TextView) view2.findViewById(R.id.textslsitemname);
            cache.textslssingleprice = (TextView) view2.findViewById(R.id.textslssingleprice);
            cache.textslsqty = (TextView) view2.findViewById(R.id.textslsqty);

            cache.textslstotalprice = (TextView) view2.findViewById(R.id.textslstotalprice);

            cache.text1 = (TextView) view2.findViewById(R.id.text1);
            cache.text2 = (TextView) view2.findViewById(R.id.text2);
            cache.text3 = (TextView) view2.findViewById(R.id.text3);

            cache.buttonslsdelete = (Button) view2.findViewById(R.id.buttonslsdelete);
            cache.linlayeditqty = (LinearLayout) view2.findViewById(R.id.linlayeditqty);


            // These lookups return null when the chosen layout lacks the view; bindLineExtras
            // checks each one before use.
            cache.txtLineDiscChip = (TextView) view2.findViewById(R.id.txtLineDiscChip);
            cache.txtLineOrigTotal = (TextView) view2.findViewById(R.id.txtLineOrigTotal);
            cache.txtLineUnit     = (TextView) view2.findViewById(R.id.txtLineUnit);
            cache.btnQtyMinus     = (TextView) view2.findViewById(R.id.btnQtyMinus);
            cache.btnQtyPlus      = (TextView) view2.findViewById(R.id.btnQtyPlus);
            view2.setTag(cache);

        } else {

            view2 = convertView;
            cache = (ViewHolder) convertView.getTag();
        }

        final ViewHolder holder = cache;
        // Also publishes the line to the static SellActivity.sbsid, which each getView call
        // overwrites, and the values below are read through it.
        SellActivity.sbsid = data2.get(position);
        // The discount dialog handlers close over these finals, so they work from the line as it
        // was when this row was bound, not as it is at click time.
        final double pricemain = SellActivity.sbsid.getPricemain();
        final double priceitem = SellActivity.sbsid.getSbItemPrice();

        final double qtyttl = SellActivity.sbsid.getSbItemQty();

        final double subttlprc = SellActivity.sbsid.getSbItemTotalPrice();
        final double tax = SellActivity.sbsid.getSbItemTax();
        final String shnm = SellActivity.sbsid.getSbItemshortName();

        holder.textslsitemname.setText("" + SellActivity.sbsid.getSbItemshortName());

        holder.textslssingleprice.setText(SellActivity.formatter.format(SellActivity.sbsid.getSbItemPrice()));

        holder.textslsqty.setText("" + SellActivity.sbsid.getSbItemQty());
        holder.textslstotalprice.setText(SellActivity.formatter.format(SellActivity.sbsid.getSbItemTotalPrice()));

        // Same object as sbsid; the quantity dialog and steppers use this reference and reread its
        // price when clicked.
        final StockBeanSellItemDetail item = data2.get(position);
        bindLineExtras(holder, item);

        holder.buttonslsdiscbtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // A new dialog is built on every tap, full width and with a transparent window
                // background so the inflated layout draws its own frame.
                final Dialog discountDialog = new Dialog(SellActivity.cont);
                discountDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                discountDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater inflater = (LayoutInflater) SellActivity.cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View discdialogview = inflater.inflate(R.layout.discountonitemdialog, null);
                discountDialog.setContentView(discdialogview);

                discountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                discountDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                discountDialog.show();
                final RadioButton radiodiscpercent = (RadioButton) discdialogview.findViewById(R.id.radiodiscpercent);
                final RadioButton radiodiscamount = (RadioButton) discdialogview.findViewById(R.id.radiodiscamount);
                RadioButton radiodiscprice = (RadioButton) discdialogview.findViewById(R.id.radiodiscprice);
                final EditText editTextdisc = (EditText) discdialogview.findViewById(R.id.editTextdisc);
                final TextView infoText = (TextView) discdialogview.findViewById(R.id.txtinfodiscount);
                Button btnok = (Button) discdialogview.findViewById(R.id.btnok);
                Button btncancel = (Button) discdialogview.findViewById(R.id.btncancel);
                editTextdisc.setText("");
                ((TextView) discdialogview.findViewById(R.id.txttitle)).setText("Item discount · " + shnm);
                // Summary such as 2 × 5.00 = 10.00; the original-price suffix appears only when
                // pricemain is above the current unit price.
                infoText.setText(SellActivity.formatQty(qtyttl) + " × " + SellActivity.formatter.format(priceitem)
                        + " = " + SellActivity.formatter.format(subttlprc)
                        + (pricemain > priceitem ? "   (original price " + SellActivity.formatter.format(pricemain) + ")" : ""));

                // Live "From X → To Y" preview so a % / amount is visibly applied before Apply.
                final TextView txtPreviewFrom = (TextView) discdialogview.findViewById(R.id.txtDiscPreviewFrom);
                final TextView txtPreviewTo = (TextView) discdialogview.findViewById(R.id.txtDiscPreviewTo);
                // Mirrors the Apply arithmetic: percent subtracts floor(total×pct)/100, amount
                // subtracts the entry, and price mode shows qty × entry. Blank or unparsable text
                // leaves av at -1 and shows the total unchanged. E.g. total 12.50 at 10 gives
                // floor(125)/100 = 1.25 off, so 11.25.
                final Runnable itemPreview = new Runnable() {
                    public void run() {
                        double av = -1;
                        try { av = Double.parseDouble(editTextdisc.getText().toString().trim()); } catch (Exception e) { }
                        double to = subttlprc;
                        if (av >= 0)
                            to = radiodiscpercent.isChecked() ? subttlprc - Math.floor(subttlprc * av) / 100.0
                                    : (radiodiscamount.isChecked() ? subttlprc - av : qtyttl * av);
                        txtPreviewFrom.setText(SellActivity.formatter.format(subttlprc));
                        txtPreviewTo.setText(SellActivity.formatter.format(to));
                    }
                };
                // Rerunning the preview on every text change and radio switch keeps From/To in
                // step with the input.
                editTextdisc.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int a, int c, int b) { }
                    public void onTextChanged(CharSequence s, int a, int c, int b) { }
                    public void afterTextChanged(Editable s) { itemPreview.run(); }
                });
                ((RadioGroup) discdialogview.findViewById(R.id.radioGroup1)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) { itemPreview.run(); }
                });
                // Fills the preview once on open, before any input.
                itemPreview.run();

                // Remove this line's discount: restore the original price (pricemain) as the unit
                // price and recompute the line total and tax.
                discdialogview.findViewById(R.id.btnDiscRemove).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View vv) {
                        // Falls back to the current price when no original is stored (pricemain
                        // 0). E.g. qty 2 at pricemain 5.00 with tax 5 gives total 10.00 and tax
                        // floor(50)/100 = 0.50.
                        double origUnit = pricemain > 0 ? pricemain : priceitem;
                        double newTotal = qtyttl * origUnit;
                        double newTaxTtl = Math.floor(tax * newTotal) / 100.0;
                        // Matches lines by short name ignoring case, so every line sharing that
                        // name is reset, not only this position.
                        for (int i = 0; i < data2.size(); i++) {
                            if (shnm.equalsIgnoreCase(data2.get(i).getSbItemshortName())) {
                                data2.get(i).setSbItemTotalPrice(newTotal);
                                data2.get(i).setSbItemPrice(origUnit);
                                data2.get(i).setSbItemTaxTotal(newTaxTtl);
                            }
                        }
                        discountDialog.dismiss();
                        // The data is changed first, then the list, bill total, quick keys and
                        // quick-add adapter are redrawn from it.
                        SellActivity.adapterprdsell.notifyDataSetChanged();
                        SellActivity.refreshTotal();
                        SellActivity.viewQuickKeys();
                        SellActivity.quickadd.notifyDataSetChanged();
                    }
                });

                View.OnClickListener okL = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String stotal = editTextdisc.getText().toString().trim();
                        // Blank input shows a toast and leaves the dialog open, as does a parse
                        // failure below.
                        if (stotal.length() > 0) {

                            double priceAfterDis;
                            try {
                                priceAfterDis = Double.parseDouble(stotal);
                            } catch (NumberFormatException e) {
                                Toast.makeText(SellActivity.cont, "You Enter Invalid Formate!!!", Toast.LENGTH_LONG).show();
                                return;
                            }
                            double disamount = 0.0;
                            double chanagablePrice = 0.0;
                            // Each mode ends in a new unit price: percent and amount work from the
                            // bound line total and divide back by qty, while price mode takes the
                            // entry as the unit price directly.
                            if (radiodiscpercent.isChecked()) {
                                // Discount percentage
                                if (priceAfterDis > 100) {
                                    Toast.makeText(SellActivity.cont, "Discount can not be > 100 %.", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // E.g. qty 2 at 5.00 (total 10.00) and 15: floor(150)/100 = 1.50
                                // off, 8.50 left, unit 4.25.
                                disamount = Math.floor(subttlprc * (priceAfterDis)) / 100.0;
                                double priceAfterDiscount = subttlprc - disamount;

                                chanagablePrice = priceAfterDiscount / qtyttl;
                            } else if (radiodiscamount.isChecked()) {
                                // An amount above the line total is refused; 3.00 off a 10.00
                                // total at qty 2 gives unit 3.50.
                                if (priceAfterDis > subttlprc) {
                                    Toast.makeText(SellActivity.cont, "Discount can not be > item total.", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                double priceAfterDiscount = subttlprc - priceAfterDis;

                                chanagablePrice = priceAfterDiscount / qtyttl;
                            } else {
                                // change price
                                chanagablePrice = priceAfterDis;
                            }
                            System.out.println("changableprice===" + chanagablePrice);
                            // Tax total is the rate as a percent truncated to whole cents: 8.50 at
                            // rate 5 gives floor(42.5)/100 = 0.42.
                            double newTotal = qtyttl * chanagablePrice;
                            double newTaxTtl = Math.floor(tax * newTotal) / 100.0;

                            // Same case-insensitive short-name match as remove; qty is rewritten
                            // with its bound value.
                            for (int i = 0; i < data2.size(); i++) {
                                if (shnm.equalsIgnoreCase(data2.get(i).getSbItemshortName())) {
                                    data2.get(i).setSbItemQty(qtyttl);
                                    data2.get(i).setSbItemTotalPrice(newTotal);
                                    data2.get(i).setSbItemPrice(chanagablePrice);
                                    // keep the un-discounted price so the line can show the original
                                    data2.get(i).setPricemain(pricemain);
                                    data2.get(i).setSbItemTaxTotal(newTaxTtl);
                                }
                            }

                            discountDialog.dismiss();
                            SellActivity.adapterprdsell.notifyDataSetChanged();
                            SellActivity.refreshTotal();
                            SellActivity.viewQuickKeys();
                            SellActivity.quickadd.notifyDataSetChanged();
                        } else {
                            Toast.makeText(SellActivity.cont, "Field can not be blank.", Toast.LENGTH_LONG).show();
                        }
                    }
                };
                btnok.setOnClickListener(okL);
                // Cancel only dismisses; no line data is touched.
                btncancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        discountDialog.dismiss();

                    }
                });

            }
        });

        // ✕ Delete = remove the whole line.
        holder.buttonslsdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by the position captured when this row was bound, then redraws; once the
                // ticket is empty SellActivity.sbsidlist is cleared too, before totals and quick
                // keys refresh.
                data2.remove(position);
                notifyDataSetChanged();
                if (data2.isEmpty()) {
                    data2.clear();
                    SellActivity.sbsidlist.clear();
                }
                SellActivity.refreshTotal();
                SellActivity.viewQuickKeys();
            }
        });

        // Edit qty: dialog to enter a new quantity for this line.
        holder.linlayeditqty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the quantity back from the row text that getView set from getSbItemQty;
                // the dialog opens only when that value is above zero.
                String curqty = holder.textslsqty.getText().toString().trim();
                if (Double.parseDouble(curqty) > 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SellActivity.cont);
                    alert.setTitle("Edit Item Quantity");
                    final EditText input = new EditText(SellActivity.cont);
                    alert.setView(input);
                    input.setSelectAllOnFocus(true);
                    // Decimal input lets weigh-in lines take fractional amounts such as 0.75.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    input.setText("" + curqty);

                    alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        private double ttl = 0.0;
                        private double qty = 0.0;

                        public void onClick(DialogInterface dialog, int whichButton) {
                            String stotal = input.getText().toString().trim();
                            // Reread at save time, so a discount applied since binding is kept:
                            // 0.75 at unit 4.00 gives total 3.00.
                            final double priceUnit = item.getSbItemPrice();

                            if (stotal.length() > 0) {
                                try {
                                    qty = Double.parseDouble(stotal);
                                } catch (Exception e) {
                                    Toast.makeText(SellActivity.cont, "You Enter Invalid Formate!!!", Toast.LENGTH_LONG).show();
                                }
                                // Zero or negative quantities are refused with a toast; removing a
                                // line is left to the delete button.
                                if (qty > 0) {
                                    ttl = qty * priceUnit;
                                    double taxPer = item.getSbItemTax();
                                    double newTaxTtl = Math.floor(ttl * taxPer) / 100.0;
                                    // Save the chosen weight/qty (incl. decimals for weigh-in items).
                                    if (qty > 0) item.setSbItemQty(qty);
                                    item.setSbItemTotalPrice(ttl);
                                    item.setSbItemTaxTotal(newTaxTtl);
                                    SellActivity.refreshTotal();
                                    // Reloads through the activity instead of notifying this
                                    // adapter directly.
                                    SellActivity.loadListview();
                                    SellActivity.viewQuickKeys();
                                } else {
                                    Toast.makeText(SellActivity.cont, "Qantity can not be 0. You have to clear Item for 0 Qantity. Press X button to clear.", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(SellActivity.cont, "Qantity Field can not be blank.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            }
        });

        return view2;
    }

    /**
     * Renders the line-level extras:
     * <ul>
     *   <li>Unit label.</li>
     *   <li>An "−NN%" discount chip and the strikethrough original line total whenever the unit
     *       price was discounted (pricemain &gt; currently-billed price).</li>
     *   <li>Quantity stepper (− / +) only on count/piece items.</li>
     *   <li>Active background on the discount button of a discounted line.</li>
     * </ul>
     * Views missing from the current layout variant are null-guarded and skipped.
     */
    private void bindLineExtras(ViewHolder h, final StockBeanSellItemDetail item) {
        final double currentPrice = item.getSbItemPrice();      // amount actually being charged
        final double originalUnit = item.getPricemain();        // pre-discount original
        final double qty = item.getSbItemQty();
        // The 1e-4 margin stops near-equal doubles from counting as a discount, and a pricemain of
        // 0 means none is recorded. E.g. original 5.00 and current 4.25 give round(100 × 0.15) =
        // 15, shown as −15%.
        final boolean discounted = originalUnit > 0 && currentPrice < originalUnit - 1e-4;

        if (h.txtLineUnit != null) {
            // A null unit name shows as an empty label instead of the text "null".
            String unitName = item.getBaseunitName() == null ? "" : item.getBaseunitName();
            h.txtLineUnit.setText(unitName);
        }

        // Discount % applied to this line
        if (h.txtLineDiscChip != null) {
            if (discounted) {
                long pct = Math.round(100.0 * (1.0 - (currentPrice / originalUnit)));
                h.txtLineDiscChip.setText("−" + pct + "%");
                h.txtLineDiscChip.setVisibility(View.VISIBLE);
            } else {
                h.txtLineDiscChip.setVisibility(View.GONE);
            }
        }

        // Strikethrough original line total
        if (h.txtLineOrigTotal != null) {
            if (discounted) {
                // The original total uses the current quantity, e.g. 2 × 5.00 shows a
                // struck-through 10.00 beside the discounted line total.
                double origTotal = qty * originalUnit;
                h.txtLineOrigTotal.setText(SellActivity.formatter.format(origTotal));
                h.txtLineOrigTotal.setPaintFlags(h.txtLineOrigTotal.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                h.txtLineOrigTotal.setVisibility(View.VISIBLE);
            } else {
                h.txtLineOrigTotal.setVisibility(View.GONE);
            }
            // The per-item discount button gets its active background when this line is discounted.
            h.buttonslsdiscbtn.setBackgroundResource(discounted
                    ? R.drawable.bg_disc_btn_item_active : R.drawable.bg_disc_btn_item);
        }

        // Qty stepper: show for count items, hide for weight items. Only when the stepper views exist.
        if (h.btnQtyMinus != null && h.btnQtyPlus != null) {
            // Weight and blank units hide both steppers; their listeners are still attached either
            // way.
            boolean countItem = soldByCount(item.getBaseunitName());
            h.btnQtyMinus.setVisibility(countItem ? View.VISIBLE : View.GONE);
            h.btnQtyPlus.setVisibility(countItem ? View.VISIBLE : View.GONE);

            h.btnQtyMinus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    double q = item.getSbItemQty();
                    // Stepping down never reaches zero: at 1 or below it only shows a hint, so a
                    // line of 2 steps to 1 and stops there.
                    if (q <= 1) {
                        // Don't auto-delete; the explicit ✕ handles removal.
                        Toast.makeText(SellActivity.cont, "Tap ✕ to remove the item.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    changeLineQty(item, q - 1);
                }
            });
            h.btnQtyPlus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // No upper bound; each tap adds one at the current unit price.
                    changeLineQty(item, item.getSbItemQty() + 1);
                }
            });
        }
    }

    /** Update a count-item's quantity (±1) and recompute its total and the running bill. */
    private void changeLineQty(StockBeanSellItemDetail item, double newQty) {
        // Uses the current unit price, so a discounted line keeps its discount: qty 3 at 2.00 with
        // tax 5 gives 6.00 and floor(30)/100 = 0.30.
        double unitPrice = item.getSbItemPrice();
        double newTotal = newQty * unitPrice;
        double taxRate = item.getSbItemTax();

        item.setSbItemQty(newQty);
        item.setSbItemTotalPrice(newTotal);
        item.setSbItemTaxTotal(Math.floor(newTotal * taxRate) / 100.0);
        // The bill is recomputed from the updated item before the list reloads and the quick keys
        // redraw.
        SellActivity.refreshTotal();
        SellActivity.loadListview();
        SellActivity.viewQuickKeys();
    }

    /**
     * One per inflated row, stored as the row's tag so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        public Button buttonslsdelete, buttonslsdiscbtn;
        public TextView textslsitemname, textslssingleprice, textslsqty, textslstotalprice;
        public TextView text1, text2, text3;
        public LinearLayout linlayeditqty;
        public TextView txtLineDiscChip, txtLineOrigTotal, txtLineUnit;
        public TextView btnQtyMinus, btnQtyPlus;
    }
}
