/*
 * Feeds a ListView with one row per category name. Each row reads its totals from the matching row
 * of the catprice array and formats money through the overridable money method.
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
 * Rows of SalesByCategory: one category per row with its grand, sub, tax and item discount totals.
 * The sub and tax columns are hidden, like their headings, when their checkbox is off.
 */
public class SBCListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<String> catlist;
    // per category: [0] sub total, [1] tax total, [2] grand total, [3] item discount total
    private final double[][] catprice;
    /**
     * Fixed at construction, so switching a column on or off needs a new adapter.
     */
    private final boolean showSub, showTax;

    /**
     * catlist and catprice are kept, not copied. catprice needs a row of at least four numbers for
     * every index of catlist, or getView throws ArrayIndexOutOfBoundsException.
     */
    public SBCListAdapter(Context context, ArrayList<String> catlist, double[][] catprice, boolean showSub, boolean showTax) {
        this.inflater = LayoutInflater.from(context);
        this.catlist = catlist;
        this.catprice = catprice;
        this.showSub = showSub;
        this.showTax = showTax;
    }

    @Override
    public int getCount() {
        return catlist.size();
    }

    @Override
    public Object getItem(int position) {
        return catlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id changes when rows are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Every text and visibility below is set on each call,
        // so no value from the row's earlier use remains. A null name shows as "null" through the
        // string concatenation.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.categoryhorizontallist, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txtprod)).setText("" + catlist.get(position));
        ((TextView) convertView.findViewById(R.id.txttotal)).setText(money(catprice[position][2]));
        TextView sub = (TextView) convertView.findViewById(R.id.txtsubtotal);
        sub.setText(money(catprice[position][0]));
        // INVISIBLE, not GONE, keeps the column's width, so the other columns stay under their
        // headings.
        sub.setVisibility(showSub ? View.VISIBLE : View.INVISIBLE);
        TextView tax = (TextView) convertView.findViewById(R.id.txttax);
        tax.setText(money(catprice[position][1]));
        tax.setVisibility(showTax ? View.VISIBLE : View.INVISIBLE);
        ((TextView) convertView.findViewById(R.id.txtdiscount)).setText(money(catprice[position][3]));
        return convertView;
    }

    /**
     * Reads SalesByCategory's static currency symbol and formatter on each call, so both must be
     * set before rows are drawn. Subclasses override this method to use another screen's format.
     */
    protected String money(double value) {
        return SalesByCategory.currencysymbol + SalesByCategory.formatter.format(value);
    }
}
