/*
 * Shows saved customers with what each has spent, and lets the user search, sort, filter by
 * discount, open a customer's bills, edit a customer, set an ID prefix and export the visible
 * rows. onResume calls load. load reads every Customer and every Sale, links each bill to a
 * customer through a key index, fills a Stats entry per customer id and sets four KPI tiles.
 * applyFilter then rebuilds shown from allCustomers. The adapter, the item click, the bills dialog
 * and export all read shown and stats, so they depend on load having run first. Saving an edit
 * writes through DaoService and then calls load again.
 */
package com.selrolia.offlinefruitvegpos.feature.reports.customer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.Customer;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportExport;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Customer list report. Spend, last visit and the ordered bills all come from
 * one pass over the Sale rows, matched back to a customer by mobile (or, when
 * the bill has no mobile, by case-insensitive name).
 */
public class CustomerReport extends PocketClinicalBaseActivity {

    /**
     * Chip labels. The chosen index is stored in sort and read by the comparator in applyFilter: 0
     * sorts by spend, 1 by last visit, and any other value by name.
     */
    private static final String[] SORTS = {"Top spend", "Recent", "A to Z"};

    private View screen;

    private Context cont;
    private LinearLayout laySorts, layExtras;
    private EditText edtSearch;
    private TextView txtEmpty;
    private ListView listView;
    private CustomerAdapter adapter;

    /**
     * Index into SORTS; the screen starts on Top spend.
     */
    private int sort = 0;
    /**
     * Flipped by the single extra chip. When true, applyFilter drops customers whose discount
     * parses to zero or less.
     */
    private boolean discountOnly = false;

    /**
     * Holds every customer row from the last load. shown is the filtered, sorted subset, and list
     * positions from the adapter and item clicks index into shown.
     */
    private final List<Customer> allCustomers = new ArrayList<Customer>();
    private final List<Customer> shown = new ArrayList<Customer>();
    /**
     * Keyed by customer id. load puts an entry here for each loaded customer before linking bills,
     * so a customer with no bills still has a zeroed Stats.
     */
    private final Map<Long, Stats> stats = new HashMap<Long, Stats>();

    /** Per-customer derived totals + the bills themselves. */
    private static class Stats {
        int bills;
        double spent;
        Date last;
        /**
         * Filled in the order bills are linked. load queries newest payment date first, so
         * showBills lists them newest first.
         */
        final List<Sale> sales = new ArrayList<Sale>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cont = this;
        DaoService.getInstance(this);
        layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Reuses the sales summary layout. Its header, secondary and export buttons, search box,
        // chip rows, KPI tiles and list are all set up below for customers.
        screen = layoutInflater.inflate(R.layout.activity_sales_summary, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dataContainer.addView(screen);

        ReportUi.header(screen, R.drawable.ic_rp_users, "Customer list", "Customers saved from the sell screen");

        // Secondary button opens the ID-prefix setting.
        View secBtn = screen.findViewById(R.id.btnRpSecondary);
        secBtn.setVisibility(View.VISIBLE);
        ((ImageView) screen.findViewById(R.id.imgRpSecondary)).setImageResource(R.drawable.ic_rp_id);
        ((TextView) screen.findViewById(R.id.txtRpSecondary)).setText("ID prefix");
        secBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrefixDialog();
            }
        });
        screen.findViewById(R.id.btnRpExport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export();
            }
        });

        edtSearch = (EditText) screen.findViewById(R.id.edtRpSearch);
        edtSearch.setHint("Search name, mobile, area or customer ID");
        txtEmpty = (TextView) screen.findViewById(R.id.txtRpEmpty);
        txtEmpty.setText("No customers found.");
        listView = (ListView) screen.findViewById(R.id.lvRpRows);
        adapter = new CustomerAdapter();
        listView.setAdapter(adapter);

        // position indexes into shown. applyFilter rebuilds shown and notifies the adapter in the
        // same call, so the two stay in step.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                showBills(shown.get(position));
            }
        });

        // The shared layout's period chip row holds the sort chips on this screen.
        laySorts = (LinearLayout) screen.findViewById(R.id.layRpPeriods);
        layExtras = (LinearLayout) screen.findViewById(R.id.layRpExtras);
        buildChips();

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refilters the in-memory allCustomers; nothing is reread from the
                // database.
                applyFilter();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate picks up customers and bills changed on other
        // screens whenever this screen returns to the front.
        load();
    }

    /**
     * Redraws both chip rows from the current state. Each listener first updates state, then
     * rebuilds the chips so the highlight matches, then refilters. The discount chip is passed
     * index 0 when discountOnly is on and -1 when off. Its listener ignores selected and simply
     * flips the flag.
     */
    private void buildChips() {
        ReportUi.chips(cont, laySorts, SORTS, sort, -1, 0, new ReportUi.ChipListener() {
            @Override
            public void onChip(int selected) {
                sort = selected;
                buildChips();
                applyFilter();
            }
        });
        ReportUi.chips(cont, layExtras, new String[]{"With discount"},
                discountOnly ? 0 : -1, -1, 0, new ReportUi.ChipListener() {
            @Override
            public void onChip(int selected) {
                discountOnly = !discountOnly;
                buildChips();
                applyFilter();
            }
        });
    }

    /**
     * Null-safe trim used for every customer and bill text field, so null and blank values both
     * compare and display as "".
     */
    private static String text(String s) {
        return s == null ? "" : s.trim();
    }

    /** Identity key from the digits of a mobile number; empty when there are none. */
    private static String mobileKey(String mobile) {
        // Example: "+1 555-0100" keeps only the digits, giving "m:15550100". The prefix keeps
        // mobile keys apart from name keys in the one shared index.
        String d = text(mobile).replaceAll("[^0-9]", "");
        return d.length() == 0 ? "" : "m:" + d;
    }

    private static String nameKey(String name) {
        // The English locale keeps lowercasing stable. For example, "Ravi " and "ravi" both give
        // "n:ravi"; a blank name gives "", which load never indexes.
        String n = text(name).toLowerCase(Locale.ENGLISH);
        return n.length() == 0 ? "" : "n:" + n;
    }

    /** Discount % as a number — 0 when the field isn't a number (e.g. "none"). */
    private static double discountOf(Customer customer) {
        try {
            // Example: " 12.5 " gives 12.5 after the trim, while null, "" or any non-number throws
            // and falls back to 0.
            return Double.parseDouble(text(customer.getCUSTOMERDiscountnew()));
        } catch (Exception ignored) {
            return 0d;
        }
    }

    /**
     * Rebuilds allCustomers, stats and the KPI tiles from the database, then refilters. The whole
     * pass runs on the calling thread each time it is called.
     */
    private void load() {
        allCustomers.clear();
        try {
            // The count is read first so the find can be given it as its max record value. When
            // the count is 0 the find is skipped. If either call throws, the rest of load
            // continues with whatever was added.
            long count = (Long) DaoService.getInstance(cont).executeService(
                    "Customer", "count", new Customer(), null);
            if (count > 0) {
                ExtraParams extp = new ExtraParams();
                extp.setMaxrecord(count);
                List<?> list = (List<?>) DaoService.getInstance(cont).executeService(
                        "Customer", "find", new Customer(), extp);
                allCustomers.addAll((List<Customer>) list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each key maps to the first customer that holds it. A later customer with the same mobile
        // digits or the same name never replaces that entry, so shared keys send their bills to
        // the first customer.
        Map<String, Customer> index = new HashMap<String, Customer>();
        stats.clear();
        for (Customer c : allCustomers) {
            // Every loaded customer gets an entry, even one with no mobile and no name, so
            // stats.get never misses for a customer in allCustomers.
            stats.put(c.getId(), new Stats());
            String m = mobileKey(c.getCustMobilenew());
            if (m.length() > 0 && !index.containsKey(m)) index.put(m, c);
            String n = nameKey(c.getCustNamenew());
            if (n.length() > 0 && !index.containsKey(n)) index.put(n, c);
        }

        // Link every bill to a customer (by mobile, or by name when the bill has
        // no mobile) and accumulate spend / count / last visit; bills arrive newest-first.
        Calendar monthStart = Calendar.getInstance();
        // Moves the current local time back to day 1 of this month at 00:00:00.000, the lower
        // bound for the month KPIs.
        monthStart.set(Calendar.DAY_OF_MONTH, 1);
        monthStart.set(Calendar.HOUR_OF_DAY, 0);
        monthStart.set(Calendar.MINUTE, 0);
        monthStart.set(Calendar.SECOND, 0);
        monthStart.set(Calendar.MILLISECOND, 0);
        int billsThisMonth = 0;
        double salesThisMonth = 0;
        List<Sale> sales = new ArrayList<Sale>();
        // If the query throws, sales stays empty. Every Stats then stays at zero and both month
        // tiles show zero.
        try {
            sales = DaoService.dbHelper.getDaoEx(Sale.class).queryBuilder()
                    .orderBy("payment_date", false).query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (Sale s : sales) {
            // A bill with no payment date is left out of everything, including spend, counts and
            // month totals.
            if (s.getPaymentDate() == null) continue;
            Customer c = null;
            String mk = mobileKey(s.getCustMobile());
            if (mk.length() > 0) c = index.get(mk);
            // Names are tried only when the bill's mobile has no digits at all. A bill whose
            // mobile matches no customer is dropped, even if its name would match.
            if (c == null && mk.length() == 0) {
                String nk = nameKey(s.getCustName());
                if (nk.length() > 0) c = index.get(nk);
            }
            // Unlinked bills count nowhere, so the month tiles cover only bills tied to a saved
            // customer.
            if (c == null) continue;
            Stats st = stats.get(c.getId());
            st.spent += s.getGrandTotal();
            st.bills++;
            st.sales.add(s);
            // With newest-first input, the first linked bill sets last. The after check still
            // keeps the latest date whatever the input order.
            if (st.last == null || s.getPaymentDate().after(st.last)) st.last = s.getPaymentDate();
            // Using !before includes a bill stamped exactly at monthStart, and also any bill dated
            // later than now.
            if (!s.getPaymentDate().before(monthStart.getTime())) {
                billsThisMonth++;
                salesThisMonth += s.getGrandTotal();
            }
        }

        // Counted over allCustomers, so this tile ignores the search text and the discount chip.
        int withDiscount = 0;
        for (Customer c : allCustomers) if (discountOf(c) > 0) withDiscount++;
        ReportUi.kpi(screen, 0, "Customers", String.valueOf(allCustomers.size()));
        ReportUi.kpi(screen, 1, "With discount", String.valueOf(withDiscount));
        ReportUi.kpi(screen, 2, "Bills · this month", String.valueOf(billsThisMonth));
        ReportUi.kpi(screen, 3, "Sales · this month", ReportUi.money(salesThisMonth));

        // Refiltering last lets the current search, chips and sort apply to the fresh data.
        applyFilter();
    }

    private void applyFilter() {
        // The query and the blob are both lowercased with the English locale, so the match is a
        // case-insensitive substring test.
        String query = edtSearch.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        shown.clear();
        for (Customer c : allCustomers) {
            if (discountOnly && discountOf(c) <= 0) continue;
            if (query.length() > 0) {
                // Fields are joined with single spaces, so a query can span two of them. For
                // example, "ravi 98" matches a name "Ravi" followed by a mobile starting with 98.
                String blob = (text(c.getCustNamenew()) + " " + text(c.getCustMobilenew())
                        + " " + text(c.getAreaNew()) + " " + text(c.getPincodeNew())
                        + " " + text(c.getCUSTOMERIdnew()))
                        .toLowerCase(Locale.ENGLISH);
                if (!blob.contains(query)) continue;
            }
            shown.add(c);
        }
        // Collections.sort is stable, so ties keep allCustomers order. For Recent, a customer with
        // no bills gets time 0 and sinks below everyone with a visit.
        Collections.sort(shown, new Comparator<Customer>() {
            @Override
            public int compare(Customer a, Customer b) {
                Stats sa = stats.get(a.getId());
                Stats sb = stats.get(b.getId());
                if (sort == 0) return Double.compare(sb.spent, sa.spent);   // biggest first
                if (sort == 1) {                                            // most recent first
                    long ta = sa.last == null ? 0 : sa.last.getTime();
                    long tb = sb.last == null ? 0 : sb.last.getTime();
                    return ta == tb ? 0 : (tb > ta ? 1 : -1);
                }
                // A to Z ignores case, and a blank name is "" so it sorts first.
                return text(a.getCustNamenew()).compareToIgnoreCase(text(b.getCustNamenew()));
            }
        });

        // The empty text and the list swap visibility so exactly one of them shows.
        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads shown and stats directly. getItemId returns the row position, not the customer id.
     */
    private class CustomerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused. Every text, visibility and listener below is set on each
            // bind, so a reused row never keeps another customer's values.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.item_report_customer, parent, false);
            }
            final Customer c = shown.get(position);
            Stats st = stats.get(c.getId());
            String name = text(c.getCustNamenew());
            ((TextView) view.findViewById(R.id.txtRuAvatar)).setText(initials(name));
            ((TextView) view.findViewById(R.id.txtRuName)).setText(name.length() > 0 ? name : "No name");

            TextView txtRuCustId = (TextView) view.findViewById(R.id.txtRuCustId);
            txtRuCustId.setText(text(c.getCUSTOMERIdnew()));
            // The customer ID label is hidden when blank, so the name line stays clean for
            // customers without one.
            txtRuCustId.setVisibility(text(c.getCUSTOMERIdnew()).length() > 0 ? View.VISIBLE : View.GONE);

            TextView txtRuDisc = (TextView) view.findViewById(R.id.txtRuDisc);
            boolean hasDiscount = discountOf(c) > 0;
            txtRuDisc.setVisibility(hasDiscount ? View.VISIBLE : View.GONE);
            // The text is set even while the label is hidden; only visibility depends on the
            // parsed value.
            txtRuDisc.setText(formatDiscount(c));

            // Builds the meta line from mobile, area and pincode, skipping blank parts and joining
            // the rest with " · ". Example: no mobile, area "North", pincode "600001" gives "North
            // · 600001". The bills line then reads, for instance, "3 bills · yesterday".
            StringBuilder meta = new StringBuilder(text(c.getCustMobilenew()));
            for (String part : new String[]{text(c.getAreaNew()), text(c.getPincodeNew())}) {
                if (part.length() > 0) {
                    meta.append(meta.length() > 0 ? " · " : "").append(part);
                }
            }
            ((TextView) view.findViewById(R.id.txtRuMeta)).setText(meta.toString());
            ((TextView) view.findViewById(R.id.txtRuSpent)).setText(ReportUi.money(st.spent));
            ((TextView) view.findViewById(R.id.txtRuBills))
                    .setText(st.bills == 0 ? "No bills yet"
                            : st.bills + (st.bills == 1 ? " bill · " : " bills · ") + lastVisit(st.last));

            // Set again on every bind so a recycled row edits the customer it currently shows.
            view.findViewById(R.id.btnRuEdit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(c);
                }
            });
            return view;
        }
    }

    /**
     * Takes the first character of whitespace-separated words, only when it is a letter or digit,
     * upper-cased, and stops after two. A word starting with a symbol is skipped and later words
     * are still tried. Example: "& co ltd" gives "CL", while "-" gives "?".
     */
    private static String initials(String name) {
        StringBuilder sb = new StringBuilder();
        for (String part : text(name).split("\\s+")) {
            if (part.length() > 0 && Character.isLetterOrDigit(part.charAt(0))) {
                sb.append(Character.toUpperCase(part.charAt(0)));
            }
            if (sb.length() == 2) break;
        }
        return sb.length() == 0 ? "?" : sb.toString();
    }

    /**
     * Compares local calendar days. Anything at or after today's midnight is "today"; a one-day
     * gap gives "yesterday"; two to thirty days gives "N days ago"; anything older shows as a
     * date. Math.round absorbs a daylight-saving hour, so a 23-hour or 25-hour gap between
     * midnights still counts as one day.
     */
    private static String lastVisit(Date date) {
        if (date == null) return "";
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        if (!date.before(today.getTime())) return "today";
        Calendar d = Calendar.getInstance();
        d.setTime(date);
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        long days = Math.round((today.getTimeInMillis() - d.getTimeInMillis()) / (24.0 * 60.0 * 60.0 * 1000.0));
        if (days <= 1) return "yesterday";
        if (days <= 30) return days + " days ago";
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(date);
    }

    /** "10% off" — integer when the value is whole. */
    private String formatDiscount(Customer c) {
        double d = discountOf(c);
        // Example: 10.0 gives "10% off" and 12.5 gives "12.5% off". A non-numeric field gives "0%
        // off", but that label is hidden.
        String num = d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
        return num + "% off";
    }

    // ── dialogs ───────────────────────────────────────────────────────────

    private Dialog newDialog(int layoutId) {
        // Builds a titleless dialog with a transparent window background. Its width is the screen
        // width less ReportUi.dp(cont, 32), capped at ReportUi.dp(cont, 520), and its height wraps
        // the content.
        final Dialog dialog = new Dialog(cont);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        int sw = getResources().getDisplayMetrics().widthPixels;
        params.width = Math.min(sw - ReportUi.dp(cont, 32), ReportUi.dp(cont, 520));
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
        return dialog;
    }

    /**
     * The three tiles show total spent, bill count and average per bill. The average is forced to
     * 0 when there are no bills, since 0.0 / 0 on doubles would give NaN.
     */
    private void showBills(final Customer customer) {
        final Dialog dialog = newDialog(R.layout.dialog_customer_bills);
        Stats st = stats.get(customer.getId());

        String name = text(customer.getCustNamenew());
        ((TextView) dialog.findViewById(R.id.txtCbAvatar)).setText(initials(name));
        ((TextView) dialog.findViewById(R.id.txtCbName)).setText(name.length() > 0 ? name : "No name");
        String metaLine = text(customer.getCustMobilenew());
        if (text(customer.getCUSTOMERIdnew()).length() > 0) {
            metaLine = metaLine + (metaLine.length() > 0 ? " · " : "") + text(customer.getCUSTOMERIdnew());
        }
        ((TextView) dialog.findViewById(R.id.txtCbMeta)).setText(metaLine);

        ((TextView) dialog.findViewById(R.id.txtCbTile1)).setText(ReportUi.money(st.spent));
        ((TextView) dialog.findViewById(R.id.txtCbTile2)).setText(String.valueOf(st.bills));
        ((TextView) dialog.findViewById(R.id.txtCbTile3))
                .setText(ReportUi.money(st.bills == 0 ? 0 : st.spent / st.bills));

        LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.layCbRows);
        // "hh:mm a" gives a 12-hour time with an AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH);
        for (int i = 0; i < st.sales.size(); i++) {
            Sale s = st.sales.get(i);
            View row = layoutInflater.inflate(R.layout.item_customer_bill_row, rows, false);
            // A 1-pixel divider goes before every row except the first, so dividers sit only
            // between bills.
            if (i > 0) {
                View div = new View(cont);
                div.setBackgroundColor(Color.parseColor("#EEF2F7"));
                rows.addView(div, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            ((TextView) row.findViewById(R.id.txtCrBill))
                    .setText("#" + Apputil.displayInvoiceId(cont, s) + " · " + sdf.format(s.getPaymentDate()));
            ReportUi.paymentPill((TextView) row.findViewById(R.id.txtCrPayment), s.getPaymentMethod());
            ((TextView) row.findViewById(R.id.txtCrAmount)).setText(ReportUi.money(s.getGrandTotal()));
            rows.addView(row);
        }
        // With no bills, the rows' parent container is hidden and only the empty text shows.
        dialog.findViewById(R.id.txtCbEmpty).setVisibility(st.sales.isEmpty() ? View.VISIBLE : View.GONE);
        ((View) rows.getParent()).setVisibility(st.sales.isEmpty() ? View.GONE : View.VISIBLE);

        dialog.findViewById(R.id.btnCbClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Prefills every field with trimmed stored values. Save requires a non-blank name; every other
     * field is stored trimmed and may be blank. The discount is stored as typed, and discountOf
     * later reads any non-number as 0.
     */
    private void showEditDialog(final Customer customer) {
        final Dialog dialog = newDialog(R.layout.dialog_customer_edit);
        final EditText name = (EditText) dialog.findViewById(R.id.edtCeName);
        final EditText mobile = (EditText) dialog.findViewById(R.id.edtCeMobile);
        final EditText custId = (EditText) dialog.findViewById(R.id.edtCeCustId);
        final EditText area = (EditText) dialog.findViewById(R.id.edtCeArea);
        final EditText pincode = (EditText) dialog.findViewById(R.id.edtCePincode);
        final EditText discount = (EditText) dialog.findViewById(R.id.edtCeDiscount);

        name.setText(text(customer.getCustNamenew()));
        mobile.setText(text(customer.getCustMobilenew()));
        custId.setText(text(customer.getCUSTOMERIdnew()));
        area.setText(text(customer.getAreaNew()));
        pincode.setText(text(customer.getPincodeNew()));
        discount.setText(text(customer.getCUSTOMERDiscountnew()));

        dialog.findViewById(R.id.btnCeCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnCeSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (name.getText().toString().trim().length() == 0) {
                    Toast.makeText(cont, "Enter the customer's name.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The setters change the same Customer object the list holds, before the update
                // call. If update throws, that object already carries the edits until load runs.
                customer.setCustNamenew(name.getText().toString().trim());
                customer.setCustMobilenew(mobile.getText().toString().trim());
                customer.setCUSTOMERIdnew(custId.getText().toString().trim());
                customer.setAreaNew(area.getText().toString().trim());
                customer.setPincodeNew(pincode.getText().toString().trim());
                customer.setCUSTOMERDiscountnew(discount.getText().toString().trim());
                try {
                    DaoService.getInstance(cont).executeService(
                            "Customer", "update", customer, null);
                    Toast.makeText(cont, "Customer updated.", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    // Recomputing stats here means a changed mobile or name immediately re-links
                    // bills to this customer, or away from it.
                    load();                       // refresh the list and totals
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(cont, "Couldn't update the customer. Try again.", Toast.LENGTH_SHORT).show();
                    load();                       // reread the stored values into the list
                }
            }
        });
        dialog.show();
    }

    // ── ID prefix ─────────────────────────────────────────────────────────

    private void showPrefixDialog() {
        final Dialog dialog = new Dialog(cont);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ciddialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        final EditText edt = (EditText) dialog.findViewById(R.id.editTextdisc);
        try {
            edt.setText(SharedPrefrenceManager.getString(CustomerReport.this, SharedPrefrenceManager.PREFIX));
        } catch (Exception e) {
            edt.setText("BNRX00");
        }

        ((Button) dialog.findViewById(R.id.btncancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((Button) dialog.findViewById(R.id.btnok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edt.getText().toString().trim().length() == 0) {
                    Toast.makeText(cont, "Enter a prefix.", Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPrefrenceManager.setString(CustomerReport.this,
                        SharedPrefrenceManager.PREFIX, edt.getText().toString().trim());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Exports only shown, in its current filter and sort order. Last visit is written as
     * dd/MM/yyyy, spend goes through ReportUi.plain, and the discount is the raw stored text. Each
     * row has ten values, in the same order as the header list.
     */
    private void export() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        List<List<String>> rows = new ArrayList<List<String>>();
        for (Customer c : shown) {
            Stats st = stats.get(c.getId());
            rows.add(Arrays.asList(
                    String.valueOf(c.getId()),
                    text(c.getCUSTOMERIdnew()),
                    text(c.getCustNamenew()),
                    text(c.getCustMobilenew()),
                    text(c.getAreaNew()),
                    text(c.getPincodeNew()),
                    text(c.getCUSTOMERDiscountnew()),
                    String.valueOf(st.bills),
                    ReportUi.plain(st.spent),
                    st.last == null ? "" : sdf.format(st.last)));
        }
        ReportExport.export(cont, "customerlist",
                Arrays.asList("ID", "Customer ID", "Name", "Mobile", "Area", "Pincode",
                        "Discount %", "Bills", "Total spent", "Last visit"),
                rows);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // After finishing, opens SellActivity with CLEAR_TOP and SINGLE_TOP. An existing
        // SellActivity instance comes to the front instead of a new one stacking on top.
        Intent intent = new Intent(this, SellActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
