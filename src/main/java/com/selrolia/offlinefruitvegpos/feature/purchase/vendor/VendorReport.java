/*
 * Runs the vendor list screen. It loads every vendor and every purchase, builds per-vendor
 * purchase figures and this month's totals, and lists the vendors that pass a search filter.
 * reload is the one refresh path: it queries again, rebuilds stats and the three summary cards,
 * then calls applyFilter. applyFilter rebuilds shownVendors from allVendors and tells
 * VendorAdapter to redraw. Search typing reaches applyFilter after a delay through searchHandler,
 * and both add and edit open VendorDialog and reload on save. Each row reads shownVendors and
 * stats, links to PurchaseReport by vendor name, and can open the dialer.
 */
package com.selrolia.offlinefruitvegpos.feature.purchase.vendor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.Purchase;
import com.selrolia.offlinefruitvegpos.data.model.Vendor;
import com.selrolia.offlinefruitvegpos.feature.purchase.report.PurchaseReport;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportExport;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VendorReport extends PocketClinicalBaseActivity {

    /**
     * The activity itself, used as the Context inside listeners and for VendorDialog.
     */
    private Context cont;
    private LinearLayout screen;
    /**
     * Sorted full list from the last reload; shownVendors is the search subset that the adapter
     * and export read. Both lists are replaced, not changed in place, on each refresh.
     */
    private List<Vendor> allVendors = new ArrayList<Vendor>();
    private List<Vendor> shownVendors = new ArrayList<Vendor>();

    private EditText edtVdSearch;
    private ListView lvVendors;
    private TextView txtVdEmpty;
    private VendorAdapter adapter;

    // vendor id -> purchase summary (count, total, last date), rebuilt on every reload
    private final Map<Long, VendorStats> stats = new HashMap<Long, VendorStats>();

    /**
     * Two decimals with grouping, using the default locale's symbols; in an English locale 12345.5
     * gives 12,345.50.
     */
    private final NumberFormat money = new DecimalFormat("#,##0.00");
    /**
     * Trimmed currency from app settings. It is empty when no currency is set or the settings
     * can't be read.
     */
    private String currency = "";

    // debounces search keystrokes - a tap shouldn't rebuild the whole list on every letter
    private final Handler searchHandler = new Handler();
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            applyFilter();
        }
    };

    /**
     * Running totals for one vendor id, filled while reload scans purchases. last stays null if
     * none of that vendor's purchases has a payment date.
     */
    static class VendorStats {
        int count;
        double total;
        Date last;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Allows every thread operation, so the synchronous DAO queries that run on the main
        // thread here don't trigger StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // layoutInflater and dataContainer come from the base activity; this screen is inflated
        // into that container, and the adapter later reuses the same inflater for rows.
        layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        screen = (LinearLayout) layoutInflater.inflate(R.layout.activity_vendor_list, null, false);
        screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dataContainer.addView(screen);
        cont = this;
        DaoService dataSource = DaoService.getInstance(this);

        lvVendors = (ListView) screen.findViewById(R.id.lvVendors);
        txtVdEmpty = (TextView) screen.findViewById(R.id.txtVdEmpty);
        edtVdSearch = (EditText) screen.findViewById(R.id.edtVdSearch);

        // Must be set before reload, because applyFilter calls notifyDataSetChanged on the adapter
        // and reads the search field.
        adapter = new VendorAdapter();
        lvVendors.setAdapter(adapter);

        // The export reads shownVendors, the filtered list, so the CSV holds only the vendors
        // currently shown.
        exportSaleByCatCSV(screen.findViewById(R.id.btnLgExport));

        screen.findViewById(R.id.btnVdAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VendorDialog.show(cont, null, new VendorDialog.OnVendorSaved() {
                    @Override
                    public void onSaved(Vendor vendor) {
                        reload();
                    }
                });
            }
        });

        edtVdSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                searchHandler.removeCallbacks(searchRunnable);
                // Each edit cancels the pending run and schedules a new one, so filtering runs
                // once, 300 ms after the last keystroke.
                searchHandler.postDelayed(searchRunnable, 300);
            }
        });

        try {
            // Reads the settings row with id 1. A missing row, a null currency or any exception
            // all leave currency empty.
            AppSetting as = (AppSetting) dataSource.executeService("AppSetting", "get", new BaseEntity(1L), null);
            currency = (as != null && as.getCurrency() != null) ? as.getCurrency().trim() : "";
        } catch (Exception ignored) {
            currency = "";
        }

        // Placed after the views, adapter and currency are ready, because reload writes the cards
        // and calls applyFilter.
        reload();

    }

    @Override
    protected void onDestroy() {
        // Drops a pending filter run so it can't fire after the activity is destroyed.
        searchHandler.removeCallbacks(searchRunnable);
        super.onDestroy();
    }

    private String amount(double v) {
        // With currency Rs, 1500 gives Rs 1,500.00; with an empty currency it gives 1,500.00.
        return (currency.length() > 0 ? currency + " " : "") + money.format(v);
    }

    // re-queries everything: the vendor list, every purchase (for per-vendor stats), and the
    // stats cards.
    private void reload() {

        DaoService dataSource = DaoService.getInstance(cont);

        // vendors, alphabetical
        allVendors = VendorDialog.allVendors(cont);
        // Sorts null names as empty, so they come ahead of any named vendor; case is ignored.
        Collections.sort(allVendors, new Comparator<Vendor>() {
            @Override
            public int compare(Vendor a, Vendor b) {
                String an = a.getVendNamenew() == null ? "" : a.getVendNamenew();
                String bn = b.getVendNamenew() == null ? "" : b.getVendNamenew();
                return an.compareToIgnoreCase(bn);
            }
        });

        // every purchase, for per-vendor stats + this month's total
        long total = (Long) dataSource.executeService("Purchase", "count", new Purchase(), null);
        ExtraParams ep = new ExtraParams();
        // Same count-then-find pattern as VendorDialog.allVendors, so every purchase is fetched.
        ep.setMaxrecord(total);
        List<Purchase> purchases = (List<Purchase>) dataSource.executeService("Purchase", "find", new Purchase(), ep);

        // Start of the current month at local midnight: any moment on the 17th gives the 1st at
        // 00:00:00.000 in the device time zone.
        Calendar som = Calendar.getInstance();
        som.set(Calendar.DAY_OF_MONTH, 1);
        som.set(Calendar.HOUR_OF_DAY, 0);
        som.set(Calendar.MINUTE, 0);
        som.set(Calendar.SECOND, 0);
        som.set(Calendar.MILLISECOND, 0);

        // Cleared first so a vendor whose purchases are gone doesn't keep old figures.
        stats.clear();
        double monthTotal = 0;
        Set<Long> activeThisMonth = new HashSet<Long>();
        for (Purchase p : purchases) {
            // A purchase without a vendor is left out of the per-vendor stats, the month total and
            // the active count.
            if (p.getVendorForeignp() == null) continue;
            long vid = p.getVendorForeignp().getId();
            VendorStats s = stats.get(vid);
            if (s == null) {
                s = new VendorStats();
                stats.put(vid, s);
            }
            s.count++;
            // total and count include every purchase of the vendor, whatever its date and even
            // with no payment date.
            s.total = s.total + p.getGrandTotalp();
            Date pd = p.getPaymentDatep();
            // Keeps the latest payment date; an undated purchase still counts but leaves last
            // unchanged.
            if (pd != null && (s.last == null || pd.after(s.last))) s.last = pd;

            // Not before the month start means on or after it, so a payment at exactly 00:00 on
            // the 1st counts, and so do later dates.
            if (pd != null && !pd.before(som.getTime())) {
                monthTotal = monthTotal + p.getGrandTotalp();
                activeThisMonth.add(vid);
            }
        }

        // stats cards
        ((TextView) screen.findViewById(R.id.txtVdCount)).setText("" + allVendors.size());
        ((TextView) screen.findViewById(R.id.txtVdActive)).setText("" + activeThisMonth.size());
        ((TextView) screen.findViewById(R.id.txtVdMonthTotal)).setText(amount(monthTotal));

        // Applies the current search text to the new list, so the filter holds across a reload.
        applyFilter();
    }

    private void applyFilter() {
        // Empty query shows every vendor. Names match ignoring case; mobiles match as plain
        // substrings, so 987 matches any mobile that contains 987.
        String q = edtVdSearch.getText().toString().trim().toLowerCase();
        shownVendors = new ArrayList<Vendor>();
        for (Vendor v : allVendors) {
            String name = (v.getVendNamenew() == null) ? "" : v.getVendNamenew().toLowerCase();
            String mob = (v.getVendMobilenew() == null) ? "" : v.getVendMobilenew();
            if (q.length() == 0 || name.contains(q) || mob.contains(q)) shownVendors.add(v);
        }
        adapter.notifyDataSetChanged();

        boolean empty = shownVendors.isEmpty();
        lvVendors.setVisibility(empty ? View.GONE : View.VISIBLE);
        txtVdEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The message says why the list is empty: there are no vendors at all, or none match the
        // query.
        txtVdEmpty.setText(allVendors.isEmpty() ? "No vendors yet. Tap Add to create one." : "No vendors match your search.");
    }

    /**
     * First letters of the first two whitespace-separated words: green valley farms gives GV,
     * mango gives M, and null or blank gives ?.
     */
    private static String initials(String name) {
        if (name == null || name.trim().length() == 0) return "?";
        String[] parts = name.trim().split("\\s+");
        String a = parts[0].substring(0, 1);
        String b = parts.length > 1 ? parts[1].substring(0, 1) : "";
        return (a + b).toUpperCase(Locale.ENGLISH);
    }

    class VendorAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shownVendors.size();
        }

        @Override
        public Object getItem(int position) {
            return shownVendors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as the id, not the vendor id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows, so every text, visibility and listener below is set on each
            // call to keep a reused row from showing the previous vendor's state.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_vendor, parent, false);
            }
            final Vendor v = shownVendors.get(position);
            final String name = v.getVendNamenew();
            final String mobile = v.getVendMobilenew() == null ? "" : v.getVendMobilenew();

            ((TextView) convertView.findViewById(R.id.txtVdInitials)).setText(initials(name));
            ((TextView) convertView.findViewById(R.id.txtVdName)).setText(name);
            ((TextView) convertView.findViewById(R.id.txtVdMobile)).setText(mobile.length() > 0 ? mobile : "No mobile");
            String addr = v.getVendaddressnew();
            ((TextView) convertView.findViewById(R.id.txtVdAddress)).setText(addr == null ? "NA" : addr);

            VendorStats s = stats.get(v.getId());
            TextView txtStats = (TextView) convertView.findViewById(R.id.txtVdStats);
            View linkArrow = convertView.findViewById(R.id.imgVdStatsArrow);
            View layStats = convertView.findViewById(R.id.layVdStats);

            // A vendor with no purchases has no stats entry, so null is the usual case here. The
            // click listener is cleared because a recycled row may still hold one.
            if (s == null || s.count == 0) {
                txtStats.setText("No purchases yet");
                linkArrow.setVisibility(View.GONE);
                layStats.setOnClickListener(null);
                layStats.setClickable(false);
            } else {
                String lastStr = (s.last == null) ? "-" : new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(s.last);
                // With 3 purchases worth 1500 and a last payment on 5 March, this shows 3
                // purchases · 1,500.00 total · Last 05 Mar, with the currency added when set. A
                // single purchase uses the singular form.
                txtStats.setText(s.count + (s.count == 1 ? " purchase \u00b7 " : " purchases \u00b7 ") + amount(s.total) + " total \u00b7 Last " + lastStr);
                linkArrow.setVisibility(View.VISIBLE);
                layStats.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // jump straight into this vendor's purchase history
                        Intent i = new Intent(cont, PurchaseReport.class);
                        // PurchaseReport gets the vendor's name under this extra key, not its id.
                        i.putExtra("purchase_report_vendor", name);
                        startActivity(i);
                    }
                });
            }

            convertView.findViewById(R.id.btnVdCall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping Call does nothing for a vendor without a mobile.
                    if (mobile.length() == 0) return;
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in but doesn't place
                        // the call. The catch covers a device with no app that can handle it.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile)));
                    } catch (Exception e) {
                        Toast.makeText(cont, "No phone app found.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            convertView.findViewById(R.id.btnVdEdit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes this row's vendor instance for editing; a successful save reloads the
                    // whole screen, which replaces allVendors with newly loaded objects.
                    VendorDialog.show(cont, v, new VendorDialog.OnVendorSaved() {
                        @Override
                        public void onSaved(Vendor vendor) {
                            reload();
                        }
                    });
                }
            });

            return convertView;
        }
    }

    /**
     * Rows are built when the button is tapped, in list order as id, name, mobile and address, and
     * a null mobile or address is written as an empty cell.
     */
    private void exportSaleByCatCSV(View csvbutton) {
        csvbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                List<List<String>> csvProd = new ArrayList<List<String>>();
                for (Vendor v2 : shownVendors)
                    csvProd.add(Arrays.asList(v2.getId() + "", v2.getVendNamenew() + "", v2.getVendMobilenew() == null ? "" : v2.getVendMobilenew(), v2.getVendaddressnew() == null ? "" : v2.getVendaddressnew()));
                ReportExport.export(cont, "vendors", Arrays.asList("Vendor ID", "Vendor Name", "Vendor Mobile No", "Vendor Address"), csvProd);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, it finishes this screen and opens SellActivity.
        // CLEAR_TOP with SINGLE_TOP reuses a SellActivity already in the task and closes the
        // activities above it, instead of stacking a new one.
        super.onBackPressed();
        finish();
        Intent fb = new Intent(this, SellActivity.class);
        fb.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(fb);
    }
}
