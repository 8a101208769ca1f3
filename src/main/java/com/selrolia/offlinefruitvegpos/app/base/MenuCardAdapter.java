/*
 * Turns a fixed Row array into a ListView of section headers and icon cards, with one array per
 * menu tab. Each card carries its own dispatch index, and headers are disabled and carry index -1.
 * mapClicksToOriginalIndex wraps a list's existing click listener so that the listener receives
 * that index instead of the list position. It reads both the adapter and the listener from the
 * list, so it has to run after both are set.
 */
package com.selrolia.offlinefruitvegpos.app.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;

/**
 * Adapter for the main-menu card list: section headers and cards with an icon,
 * a title and a subtitle.
 * <p>
 * The clickable entries and their dispatch indices are defined here, once —
 * only a click on a real entry reaches the listener, so headers can never shift the dispatch.
 */
public class MenuCardAdapter extends BaseAdapter {

    /** One row — either a section header or a clickable card. */
    static final class Row {
        /**
         * This field alone decides the row kind, because getItemViewType, isEnabled and getView
         * all test it for null.
         */
        final String header;   // non-null for section-header rows
        final int index;       // original index handed to the click listener for card rows
        final int icon;        // drawable res for card rows
        final String title;
        final String subtitle;

        /**
         * Header rows get index -1, which originalIndex returns and the click wrapper filters out.
         */
        Row(String header) {
            this.header = header;
            this.index = -1;
            this.icon = 0;
            this.title = null;
            this.subtitle = null;
        }

        Row(int index, int icon, String title, String subtitle) {
            this.header = null;
            this.index = index;
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    // Each tab's entries carry their original index, which the click listener receives.
    static final Row[] SELL = new Row[]{
            header("SELL"),
            item(0, R.drawable.ic_lg_cart, "Current sell", "Open the billing screen"),
            header("ACCOUNT"),
            item(1, R.drawable.ic_mn_key, "Login", "Sign this counter in"),
            item(2, R.drawable.ic_mn_sync, "Online setting", "Server and sync options")
    };
    /**
     * Positions and indices differ here: position 0 is a header, position 2 carries index 3
     * ("Purchase report") and position 5 carries index 1 ("Opening stock").
     */
    static final Row[] PURCHASE = new Row[]{
            header("PURCHASE"),
            item(0, R.drawable.ic_lg_truck, "New purchase", "Add stock from a vendor"),
            item(3, R.drawable.ic_mn_receipt, "Purchase report", "Invoices by period and vendor"),
            item(4, R.drawable.ic_mn_people, "Vendors", "Contacts and purchase totals"),
            header("STOCK RECORDS"),
            item(1, R.drawable.ic_tab_stock, "Opening stock", "Starting stock, adjust, wastage"),
            item(2, R.drawable.ic_os_ledger, "Ledger report", "Daily stock in and out")
    };
    static final Row[] STOCK = new Row[]{
            header("STOCK"),
            item(0, R.drawable.ic_tab_stock, "Current stock", "Stock on hand by product"),
            header("CUSTOMERS AND PAYMENTS"),
            item(2, R.drawable.ic_mn_people, "Customer list", "Store customers and balances"),
            item(3, R.drawable.ic_mn_wallet, "Payment collections", "Payments received from customers"),
            item(1, R.drawable.ic_mn_money, "Daily collection report", "Collections day by day")
    };
    static final Row[] REPORTS = new Row[]{
            header("SALES"),
            item(0, R.drawable.ic_mn_receipt, "Sales summary", "Every bill, with reprint"),
            item(1, R.drawable.ic_lg_calendar, "Sales totals by date", "Daily sales totals"),
            header("TODAY"),
            item(2, R.drawable.ic_mn_category, "Today by category", "Today's sales per category"),
            item(3, R.drawable.ic_mn_basket, "Today by product", "Today's sales per product"),
            header("ALL SALES"),
            item(4, R.drawable.ic_mn_category, "Sales by category", "Sales per category"),
            item(5, R.drawable.ic_mn_basket, "Sales by product", "Sales per product"),
            header("CUSTOMERS"),
            item(6, R.drawable.ic_mn_person, "Customer list", "Customers from the sell screen")
    };
    /**
     * Indices here skip 11 and are listed out of order; the listener receives them exactly
     * as written.
     */
    static final Row[] SETTINGS = new Row[]{
            header("PRODUCTS"),
            item(0, R.drawable.ic_mn_basket, "Products", "Add and edit products and prices"),
            item(1, R.drawable.ic_mn_sort, "Product sequence", "Order of products in the grid"),
            item(12, R.drawable.ic_mn_sort, "Sort by", "A to Z or by sequence"),
            header("APP"),
            item(2, R.drawable.ic_mn_settings, "Application settings", "Store details and app options"),
            item(9, R.drawable.ic_mn_layout, "Select layout (left)", "Choose the screen layout"),
            item(10, R.drawable.ic_mn_palette, "Select style (right)", "Choose the product tile style"),
            header("DEVICES"),
            item(3, R.drawable.ic_mn_print, "Printer settings", "Printer type and receipt size"),
            item(4, R.drawable.ic_os_scale, "Weight scale settings", "USB weight scale"),
            item(5, R.drawable.ic_ps_bluetooth, "Bluetooth weight scale settings", "Bluetooth weight scale"),
            item(13, R.drawable.ic_os_scale, "Weight scale reading", "Grams or kilograms from the scale"),
            header("DATA AND SECURITY"),
            item(7, R.drawable.ic_mn_backup, "Backup and restore", "Backup, restore or start fresh"),
            item(6, R.drawable.ic_mn_reset, "Reset data", "Clear saved data"),
            item(8, R.drawable.ic_mn_lock, "PIN security", "Lock the app with a PIN")
    };

    static Row header(String title) {
        return new Row(title);
    }

    static Row item(int index, int icon, String title, String subtitle) {
        return new Row(index, icon, title, subtitle);
    }

    /**
     * This is the caller's array itself, and the adapter never changes it; every position-based
     * method indexes straight into it, so valid positions run from 0 to rows.length - 1.
     */
    private final Row[] rows;
    private final LayoutInflater inflater;

    public MenuCardAdapter(Context context, Row[] rows) {
        this.inflater = LayoutInflater.from(context);
        this.rows = rows;
    }

    /** Original index of the row at {@code position}, or -1 for a section header. */
    public int originalIndex(int position) {
        // For STOCK, position 5 returns 1 ("Daily collection report"), while position 2 returns -1
        // because it is a header.
        return rows[position].index;
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public Object getItem(int position) {
        return rows[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so after the click translation the listener's index and id can
        // disagree, for example index 3 with id 2 for "Purchase report".
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is for headers and type 1 for cards, matching the two types declared above, so
        // the ListView only hands getView a recycled view of the same kind and the casts there
        // hold.
        return rows[position].header != null ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // This must be false whenever any row is disabled, so that the list consults isEnabled for
        // each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled header rows cannot be clicked or selected, which keeps them away from the click
        // listener.
        return rows[position].header == null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = rows[position];
        if (row.header != null) {
            if (convertView == null) {
                // The header layout's root must be the TextView itself, as the cast below
                // requires.
                convertView = inflater.inflate(R.layout.item_menu_header, parent, false);
            }
            ((TextView) convertView).setText(row.header);
            return convertView;
        }
        if (convertView == null) {
            // A recycled card view already holds the three child views, so only their contents are
            // reset below.
            convertView = inflater.inflate(R.layout.item_menu_card, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.imgMenuIcon)).setImageResource(row.icon);
        ((TextView) convertView.findViewById(R.id.txtMenuTitle)).setText(row.title);
        ((TextView) convertView.findViewById(R.id.txtMenuSubtitle)).setText(row.subtitle);
        return convertView;
    }

    /**
     * Translates adapter positions back to the original index before the
     * caller's click listener runs, so the listener keeps receiving the original index.
     * If the list holds another adapter (not a MenuCardAdapter) it is left untouched.
     */
    public static void mapClicksToOriginalIndex(final ListView lv) {
        final ListAdapter adapter = lv.getAdapter();
        final AdapterView.OnItemClickListener original = lv.getOnItemClickListener();
        // With no listener there is nothing to wrap, and another adapter type has no original
        // indices, so the list is left as it is.
        if (!(adapter instanceof MenuCardAdapter) || original == null) {
            return;
        }
        final MenuCardAdapter menu = (MenuCardAdapter) adapter;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is still the adapter position here; originalIndex turns it into the
                // card's own index.
                int orig = menu.originalIndex(position);
                // A header position gives -1 and is dropped, so the listener never sees a header.
                if (orig >= 0) {
                    // parent, view and id pass through unchanged; only the position argument is
                    // replaced.
                    original.onItemClick(parent, view, orig, id);
                }
            }
        });
    }
}
