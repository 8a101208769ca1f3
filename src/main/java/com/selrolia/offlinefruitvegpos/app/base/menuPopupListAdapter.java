/*
 * Shows a list of strings, one list_group row per entry, and caches each row's text view in a
 * ViewHolder tag so that recycled rows skip the lookup.
 */
package com.selrolia.offlinefruitvegpos.app.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;

import java.util.ArrayList;

class menuPopupListAdapter extends BaseAdapter {
    /**
     * This is the caller's list itself, so changes to that list are read on the next getCount and
     * getView.
     */
    private ArrayList<String> group;
    private LayoutInflater inflater1;

    public menuPopupListAdapter(Context context, ArrayList<String> group) {
        this.group = group;
        this.inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return group.size();
    }

    @Override
    public String getItem(int position) {
        return group.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, so the layout params set on the row's root in the XML are
            // dropped.
            convertView = inflater1.inflate(R.layout.list_group, null);

            holder = new ViewHolder();
            holder.textqckcustgrpname = (TextView) convertView.findViewById(R.id.group_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The string concatenation turns a null entry into the text "null".
        holder.textqckcustgrpname.setText("" + getItem(position));
        return convertView;
    }

    static class ViewHolder {
        TextView textqckcustgrpname;
    }


}
