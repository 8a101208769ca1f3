/*
 * Shows the current purchase lines as a list, one row per StockBeanPurchaseItemDetail taken from
 * the caller's own list. getView binds the short name, unit price, quantity and line total,
 * formatting prices with PurchaseActivity.formatter, and stores each bound item in the static
 * PurchaseActivity.sbsidpp. Each row's delete button removes its item from the shared list,
 * redraws the list, then calls PurchaseActivity.refreshTotal and viewQuickKeys so totals and quick
 * keys follow the change.
 */
package com.selrolia.offlinefruitvegpos.feature.purchase.entry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;

import java.util.List;

class PrdPurchaseListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * The list object passed to the constructor, so removals made here are visible to whoever else
     * holds it.
     */
    private List<StockBeanPurchaseItemDetail> data2;


    public PrdPurchaseListAdapter(Context con, List<StockBeanPurchaseItemDetail> listValue) {
        inflater = LayoutInflater.from(con);
        this.data2 = listValue;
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
        // A row's id is its position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row reuses the views cached in its tag; only a new row is inflated and
        // searched with findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.currentpurchaseprdlist, null);
            holder = new ViewHolder();
            holder.textslsitemname = (TextView) convertView.findViewById(R.id.textslsitemname);
            holder.textslssingleprice = (TextView) convertView.findViewById(R.id.textslssingleprice);
            holder.textslsqty = (TextView) convertView.findViewById(R.id.textslsqty);
            holder.textslstotalprice = (TextView) convertView.findViewById(R.id.textslstotalprice);
            holder.text1 = (TextView) convertView.findViewById(R.id.text1);
            holder.text2 = (TextView) convertView.findViewById(R.id.text2);
            holder.text3 = (TextView) convertView.findViewById(R.id.text3);
            holder.buttonslsdelete = (Button) convertView.findViewById(R.id.buttonslsdelete);
            holder.linlayeditqty=(LinearLayout)convertView.findViewById(R.id.linlayeditqty);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // After a full pass this static field refers to whichever row was bound last, not to a
        // chosen row.
        PurchaseActivity.sbsidpp = data2.get(position);
        PurchaseActivity.sbsidpp.getSbItemPrice();
        PurchaseActivity.sbsidpp.getSbItemQty();
        PurchaseActivity.sbsidpp.getSbItemTotalPrice();
        PurchaseActivity.sbsidpp.getSbItemshortName();
        holder.textslsitemname.setText(""+PurchaseActivity.sbsidpp.getSbItemshortName());
        holder.textslssingleprice.setText(PurchaseActivity.formatter.format(PurchaseActivity.sbsidpp.getSbItemPrice()));
        // Concatenating with "" turns the quantity into text, so setText gets a string rather than
        // a resource id.
        holder.textslsqty.setText(""+PurchaseActivity.sbsidpp.getSbItemQty());
        holder.textslstotalprice.setText(PurchaseActivity.formatter.format(PurchaseActivity.sbsidpp.getSbItemTotalPrice()));
        // The listener is replaced on each bind, so a recycled button always deletes the position
        // it was last bound to.
        holder.buttonslsdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged rebinds every visible row, which gives each delete button
                // its new position after the shift.
                data2.remove(position);
                notifyDataSetChanged();
                // When the last row is removed, PurchaseActivity.sbsidlistpp is cleared as well,
                // so no purchase lines remain there.
                if (data2.isEmpty()) {
                    data2.clear();
                    PurchaseActivity.sbsidlistpp.clear();

                }
                // Totals and quick keys are redrawn after every removal, including the one that
                // empties the list.
                PurchaseActivity.refreshTotal();
                PurchaseActivity.viewQuickKeys();
            }
        });
        return convertView;
    }

    /**
     * Static nested class, so a holder keeps no reference to the adapter.
     */
    static class ViewHolder {
        public TextView textslsitemname,textslssingleprice,textslsqty,textslstotalprice,text1,text2,text3;
        public Button buttonslsdelete;
        public LinearLayout linlayeditqty;


    }
}
