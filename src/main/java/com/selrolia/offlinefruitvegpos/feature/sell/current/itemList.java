/*
 * Adapter that turns a list of bill lines into rows of the billlistview layout, each showing item,
 * quantity, rate and value. The list passed to the constructor is stored as given, not copied, so
 * the row count and contents follow that same list object. getView inflates a row only when the
 * list view has no recycled one, and keeps its four text views in a ViewHolder on the row's tag.
 */
package com.selrolia.offlinefruitvegpos.feature.sell.current;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;

import java.util.List;

class itemList extends BaseAdapter {
    private List<itemDescription> salepaidlist12;
    private Context cont;
    public itemList(Context context123, List<itemDescription> salepaidlist121) {
        cont = context123;
        salepaidlist12 = salepaidlist121;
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
        // A recycled convertView already carries its ViewHolder in its tag, so findViewById runs
        // only once per inflated row, not on every scroll.
        ViewHolder viewHolder = null;
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(cont);
            convertView = li.inflate(R.layout.billlistview, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.billtxtitem = (TextView) convertView.findViewById(R.id.billtxtitem);
            viewHolder.billtxtqty = (TextView) convertView.findViewById(R.id.billtxtqty);
            viewHolder.billtxtrate = (TextView) convertView.findViewById(R.id.billtxtrate);
            viewHolder.billtxtvalue = (TextView) convertView.findViewById(R.id.billtxtvalue);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The value is always shown with exactly three decimals and at least one integer digit,
        // e.g. 12.5 becomes "12.500" and 0.25 becomes "0.250"; quantity and rate are shown through
        // plain string conversion.
        java.text.NumberFormat formatter = new java.text.DecimalFormat("#0.000");
        final itemDescription vb = salepaidlist12.get(position);
        viewHolder.billtxtitem.setText(""+vb.getItem());
        viewHolder.billtxtqty.setText(""+vb.getQty());
        viewHolder.billtxtrate.setText(""+vb.getRate());
        viewHolder.billtxtvalue.setText(""+ formatter.format(vb.getValue()));

        return convertView;
    }

    /**
     * Holds the four text views of one inflated row and is stored as the row view's tag.
     */
    public class ViewHolder {

        private TextView billtxtitem;
        private TextView billtxtqty;
        private TextView billtxtrate;
        private TextView billtxtvalue;

    }
}
