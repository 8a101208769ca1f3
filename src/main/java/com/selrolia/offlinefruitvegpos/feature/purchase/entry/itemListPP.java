/*
 * Turns a list of itemDescriptionPP records into list-view rows built from the billlistview
 * layout, each showing item, quantity, rate and value. getCount sets how many rows are asked for,
 * and getView fills one row per position, reusing recycled row views through a ViewHolder kept in
 * the view's tag. The list is held by reference, not copied.
 */
package com.selrolia.offlinefruitvegpos.feature.purchase.entry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

class itemListPP extends BaseAdapter {
    private List<itemDescriptionPP> salepaidlist12;
    private Context cont;

    public itemListPP(Context cont, List<itemDescriptionPP> salepaidlist12) {
        this.cont = cont;
        this.salepaidlist12 = salepaidlist12;
    }

    @Override
    public int getCount() {
        return salepaidlist12.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view; attachToRoot is false because
        // the list view attaches the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(cont).inflate(R.layout.billlistview,
                    parent, false);
            holder = new ViewHolder();

            holder.billtxtitem = (TextView) convertView
                    .findViewById(R.id.billtxtitem);

            holder.billtxtqty = (TextView) convertView
                    .findViewById(R.id.billtxtqty);

            holder.billtxtrate = (TextView) convertView
                    .findViewById(R.id.billtxtrate);

            holder.billtxtvalue = (TextView) convertView
                    .findViewById(R.id.billtxtvalue);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder set in its tag when it was first inflated,
            // so the four view lookups run once per inflated row.
            holder = (ViewHolder) convertView.getTag();
        }
        // Only the value is formatted, to two decimals with at least one integer digit, so 12.5
        // shows as "12.50" and 0.456 as "0.46"; item, quantity and rate show their default string
        // form.
        NumberFormat formatter10 = new DecimalFormat("#0.00");
        itemDescriptionPP model = salepaidlist12.get(position);

        holder.billtxtitem.setText(model.getItem() + "");
        holder.billtxtqty.setText(model.getQty() + "");
        holder.billtxtrate.setText(model.getRate() + "");
        holder.billtxtvalue.setText(formatter10.format(model.getValue()) + "");

        return convertView;
    }

    /**
     * Caches the four text views of one row so they are not looked up again on every bind.
     */
    public class ViewHolder {
        private TextView billtxtitem;
        private TextView billtxtqty;
        private TextView billtxtrate;
        private TextView billtxtvalue;


    }
}
