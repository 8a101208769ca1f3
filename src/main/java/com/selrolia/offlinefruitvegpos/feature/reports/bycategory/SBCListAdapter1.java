/*
 * Feeds a ListView with one row per product. prdlist, catlist and the catprice rows are matched by
 * position, and prdlist alone sets the row count.
 */
package com.selrolia.offlinefruitvegpos.feature.reports.bycategory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;

import java.util.ArrayList;

/**
 * Rows of SalesByCategoryPrd: one product per row with its quantity, category and grand, sub, tax and
 * item discount totals. The sub and tax columns are hidden, like their headings, when their
 * checkbox is off.
 */
public class SBCListAdapter1 extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<String> prdlist;
    /**
     * Must have an entry for every index of prdlist, because getCount looks only at prdlist.
     */
    private final ArrayList<String> catlist;
    // per product: [0] sub total, [1] tax total, [2] grand total, [3] qty, [4] item discount total
    private final double[][] catprice;
    /**
     * Fixed at construction, so toggling a column needs a new adapter.
     */
    private final boolean showSub, showTax;

    /**
     * The lists and the array are kept, not copied. Each catprice row needs five numbers, one more
     * than in SBCListAdapter, because the quantity sits at index 3 and the discount moves to index
     * 4.
     */
    public SBCListAdapter1(Context context, ArrayList<String> prdlist, ArrayList<String> catlist, double[][] catprice,
            boolean showSub, boolean showTax) {
        this.inflater = LayoutInflater.from(context);
        this.prdlist = prdlist;
        this.catlist = catlist;
        this.catprice = catprice;
        this.showSub = showSub;
        this.showTax = showTax;
    }

    @Override
    public int getCount() {
        return prdlist.size();
    }

    @Override
    public Object getItem(int position) {
        return prdlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position and changes when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every view below is rewritten on each call, so a recycled row shows only this position's
        // values.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.categoryhorizontallistprd, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txtprod)).setText("" + prdlist.get(position));
        ((TextView) convertView.findViewById(R.id.txttotalqty)).setText(number(catprice[position][3]));
        ((TextView) convertView.findViewById(R.id.catName)).setText("" + catlist.get(position));
        ((TextView) convertView.findViewById(R.id.txttotalaa)).setText(money(catprice[position][2]));
        TextView sub = (TextView) convertView.findViewById(R.id.txtsubtotalaa);
        sub.setText(money(catprice[position][0]));
        // INVISIBLE keeps the column's space, so the other columns stay aligned with their
        // headings.
        sub.setVisibility(showSub ? View.VISIBLE : View.INVISIBLE);
        TextView tax = (TextView) convertView.findViewById(R.id.txttaxaa);
        tax.setText(money(catprice[position][1]));
        tax.setVisibility(showTax ? View.VISIBLE : View.INVISIBLE);
        ((TextView) convertView.findViewById(R.id.txtinfodiscount)).setText(money(catprice[position][4]));
        return convertView;
    }

    /**
     * The quantity column uses this directly, without a currency symbol.
     */
    protected String number(double value) {
        return SalesByCategoryPrd.formatter.format(value);
    }

    /**
     * Built on number, so a subclass that overrides number also changes the figures here, while
     * the symbol still comes from this method.
     */
    protected String money(double value) {
        return SalesByCategoryPrd.currencysymbol + number(value);
    }
}
