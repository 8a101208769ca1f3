/*
 * Offers customer suggestions to an autocomplete text box. The filter matches the typed text
 * against a private copy of all customers, then publishes the matches into the shared dataList.
 * The count, item and row methods all read from that list. Each row is inflated from the given
 * layout and shows name, mobile and customer id.
 */
package com.selrolia.offlinefruitvegpos.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.model.Customer;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests customers whose name, mobile or customer id contains the typed text. dataList holds the
 * rows currently suggested, in the order shown, so a click position indexes it.
 */
public class AutoCompleteProfessionalAdapter extends ArrayAdapter<Customer> {

    /**
     * Static, so every instance of this adapter reads and replaces the same list; each published
     * filter result replaces it wholesale rather than editing it.
     */
    public static List<Customer> dataList = new ArrayList<Customer>();

    private final List<Customer> allCustomers;
    private final int resource;

    public AutoCompleteProfessionalAdapter(Context context, int resource, List<Customer> customers) {
        // The superclass gets an empty list of its own; the overrides below read dataList instead.
        super(context, resource, new ArrayList<Customer>());
        this.resource = resource;
        // Copied, so later changes to the caller's list do not reach the suggestions; a null list
        // gives no suggestions.
        this.allCustomers = customers == null ? new ArrayList<Customer>() : new ArrayList<Customer>(customers);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Customer getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        Customer c = dataList.get(position);
        ((TextView) view.findViewById(R.id.text1)).setText(c.getCustNamenew());
        ((TextView) view.findViewById(R.id.text2)).setText(c.getCustMobilenew());
        ((TextView) view.findViewById(R.id.text3)).setText(c.getCUSTOMERIdnew());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Customer> found = new ArrayList<Customer>();
                // A null constraint yields an empty result. A blank one trims to "" and matches
                // every customer with at least one non-null field, since every string contains "".
                if (constraint != null) {
                    // Lowercased here and in contains, so matching ignores case: "AS" finds "Fresh
                    // Basket", and "98" finds the mobile 9876543210.
                    String q = constraint.toString().trim().toLowerCase();
                    for (Customer c : allCustomers) {
                        if (contains(c.getCustNamenew(), q) || contains(c.getCustMobilenew(), q)
                                || contains(c.getCUSTOMERIdnew(), q)) {
                            found.add(c);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter publishes on the UI thread, so dataList is swapped only there; a missing
                // result becomes an empty list.
                dataList = results != null && results.values != null
                        ? (List<Customer>) results.values : new ArrayList<Customer>();
                if (dataList.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    // With no matches, the views are told the data is no longer valid, rather than
                    // merely changed.
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Picking a suggestion puts the customer's name in the box, even when the mobile
                // or id was what matched.
                return ((Customer) resultValue).getCustNamenew();
            }
        };
    }

    private static boolean contains(String value, String q) {
        return value != null && value.toLowerCase().contains(q);
    }
}
