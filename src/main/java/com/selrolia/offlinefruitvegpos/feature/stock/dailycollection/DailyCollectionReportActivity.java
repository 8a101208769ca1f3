/*
 * Builds a day-by-day report of money received in the selected period, with counter sales split
 * into cash and UPI, credit sales kept out of the collected figure, and credit repayments listed
 * separately. load() pulls sales and repayments, sorts each into a Day bucket keyed by calendar
 * date, and keeps a running totals Day for the KPI tiles and the credit strip. The shared days
 * list, sorted newest first, feeds the list adapter, the tap-to-open breakdown dialog and the
 * CSV-style export. The customers map is filled by load() and read later by showDay() to name
 * payers. load() runs from onResume and again whenever the period selector changes.
 */
package com.selrolia.offlinefruitvegpos.feature.stock.dailycollection;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.CreditAccounts;
import com.selrolia.offlinefruitvegpos.data.model.CustomerLedger;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.data.model.StoreCustomer;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportData;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportExport;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportPeriod;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;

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
 * What actually came in, by date and by how it arrived.
 *
 * Bills paid at the counter are split into Cash and UPI collections; credit
 * sales are shown apart as not collected yet. Credit repayments are listed
 * separately and bucketed by the day they were taken, not by the bill they
 * belong to.
 */
public class DailyCollectionReportActivity extends PocketClinicalBaseActivity {
    /**
     * Activity context, kept for the data and export calls made from listeners and load().
     */
    private Context con;
    /**
     * Inflated report layout; KPI, header and export calls look up their views inside it.
     */
    private View screen;
    /**
     * Period selector; load() reads its from/to range and label on every run.
     */
    private ReportPeriod period;

    private DayAdapter adapter;
    /**
     * Buckets from the last load(), newest first; the adapter, item clicks and export() all read
     * this list, so it is cleared and refilled in place rather than replaced.
     */
    private final List<Day> days = new ArrayList<>();

    private ListView listView;
    private TextView txtEmpty;
    private TextView strip;

    /**
     * Customer id to customer, rebuilt on each load() so showDay() can put a name on each
     * repayment.
     */
    private final Map<Long, StoreCustomer> customers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        con = this;

        // layoutInflater and dataContainer are not declared here, so they come from the base
        // activity; the screen is added into that container.
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        screen = layoutInflater.inflate(R.layout.activity_sales_summary, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dataContainer.addView(screen);

        ReportUi.header(screen, R.drawable.ic_dc_report, "Daily collection", "Money actually received, day by day");
        // The search box's parent is hidden, so the whole search row goes, not just the field,
        // since this report has nothing to filter by text.
        View search = (View) screen.findViewById(R.id.edtRpSearch).getParent();
        search.setVisibility(View.GONE);

        // Only the first KPI tile is recoloured green, marking it as the headline collected
        // figure.
        screen.findViewById(R.id.layRpKpi1).setBackgroundResource(R.drawable.bg_ds_icon_green);
        ((TextView) screen.findViewById(R.id.txtRpKpiValue1)).setTextColor(Color.parseColor("#0F6E56"));

        screen.findViewById(R.id.btnRpExport).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                export();
            }
        });

        listView = (ListView) screen.findViewById(R.id.lvRpRows);
        txtEmpty = (TextView) screen.findViewById(R.id.txtRpEmpty);
        txtEmpty.setText("No sales or payments in this period.");

        // Header strip above the day list: what was given on credit and so
        // is not part of the collection.
        strip = new TextView(this);
        strip.setTextColor(Color.parseColor("#854F0B"));
        strip.setTextSize(12);
        strip.setPadding(ReportUi.dp(this, 4), 0, 0, ReportUi.dp(this, 4));
        strip.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dc_clock, 0, 0, 0);
        strip.setCompoundDrawablePadding(ReportUi.dp(this, 6));
        strip.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // The header is added before setAdapter, as ListView expects, and is passed as not
        // selectable so taps on it are not treated as a day.
        listView.addHeaderView(strip, null, false);
        listView.setAdapter(adapter = new DayAdapter());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include the header strip.
                int i = position - listView.getHeaderViewsCount();
                if (i < 0 || i >= days.size()) return;
                showDay(days.get(i));
            }
        });

        // Each period change reruns load() in full, so all buckets, KPIs and the strip are rebuilt
        // from scratch.
        period = new ReportPeriod(this, (LinearLayout) screen.findViewById(R.id.layRpPeriods),
                2, new ReportPeriod.Listener() {
                    public void onPeriodChanged() {
                        load();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so this is also the first load; it also refreshes figures
        // after returning from another screen.
        load();
    }

    /** One day's collections, broken down by how they arrived. */
    private static class Day {
        String key;        // yyyy-MM-dd, stable sort + map key
        Date date;

        double cash;       int cashBills;     // paid at the counter
        double upi;        int upiBills;
        double credit;     int creditBills;   // left in tabs, NOT collected yet
        double paid;       int payments;      // credit repayments, by date taken
        double discount;

        // Every payment received this day, so the sheet can name who paid.
        final List<CustomerLedger> paymentRows = new ArrayList<>();

        /** What actually entered the till. Credit sales are not included. */
        double collected() {
            return cash + upi + paid;
        }
    }

    /**
     * Returns the bucket for the calendar day of when, creating and storing it on first use, so
     * all events on one day share one Day.
     */
    private Day day(Map<String, Day> map, Date when, SimpleDateFormat keyFormat) {
        // The yyyy-MM-dd key is zero-padded and ordered year, month, day, so comparing keys as
        // strings matches date order.
        String key = keyFormat.format(when);
        Day d = map.get(key);
        if (d == null) {
            d = new Day();
            d.key = key;
            // Normalise to midnight so every event of the day lands on one
            // bucket and prints one label.
            Calendar c = Calendar.getInstance();
            c.setTime(when);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            d.date = c.getTime();
            map.put(key, d);
        }
        return d;
    }

    private void load() {
        // Cleared first so customers removed since the last load are not left behind.
        customers.clear();
        for (StoreCustomer c : CreditAccounts.all(con)) {
            customers.put(c.getId(), c);
        }

        final SimpleDateFormat keyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        final Map<String, Day> byDay = new HashMap<>();
        // Accumulates the same figures as the day buckets but is never put in byDay, so it feeds
        // only the KPIs and strip and never appears as a row.
        Day totals = new Day();

        List<Sale> sales = ReportData.sales(con, period.from(), period.to());
        for (Sale s : sales) {
            // Sales are bucketed by their payment date.
            Day d = day(byDay, s.getPaymentDate(), keyFormat);
            String method = ReportData.method(s);
            double rs = s.getGrandTotal();

            // Each sale updates both its day and the totals through one branch, keeping per-day
            // and overall figures consistent. For example, a UPI bill of 500 with 20 discount adds
            // 500 to upi, 1 to upiBills and 20 to discount in both.
            for (Day target : new Day[] { d, totals }) {
                target.discount += s.getDiscountTotal();
                if (method.equals("upi")) {
                    target.upi += rs;
                    target.upiBills++;
                } else if (method.equals("credit")) {
                    target.credit += rs;
                    target.creditBills++;
                } else {
                    target.cash += rs;
                    target.cashBills++;
                }
            }
        }

        // Bucketed by when the money arrived, not when the bill was raised.
        for (CustomerLedger l : CreditAccounts.payments(con, period.from(), period.to())) {
            // Repayments without a date cannot be placed on a day, so they are skipped and appear
            // in neither a bucket nor the totals.
            if (l.getDate() == null) continue;
            Day d = day(byDay, l.getDate(), keyFormat);
            d.paid += l.getAmount();
            d.payments++;
            // Rows are kept only on the day bucket; totals needs just the sum and count.
            d.paymentRows.add(l);

            totals.paid += l.getAmount();
            totals.payments++;
        }

        days.clear();
        days.addAll(byDay.values());
        Collections.sort(days, new Comparator<Day>() {
            public int compare(Day a, Day b) {
                // Reversed key comparison puts the latest date first.
                return b.key.compareTo(a.key); // newest first
            }
        });

        // Collected is cash plus UPI plus repayments. For example, cash 1200, UPI 800, repayments
        // 300 and credit 450 give 2300, since credit is excluded.
        ReportUi.kpi(screen, 0, "Collected · " + period.label(), ReportUi.money(totals.collected()));
        ReportUi.kpi(screen, 1, "Cash sales · " + totals.cashBills
                + (totals.cashBills == 1 ? " bill" : " bills"), ReportUi.money(totals.cash));
        ReportUi.kpi(screen, 2, "UPI sales · " + totals.upiBills
                + (totals.upiBills == 1 ? " bill" : " bills"), ReportUi.money(totals.upi));
        ReportUi.kpi(screen, 3, "Credit payments · " + totals.payments, ReportUi.money(totals.paid));

        strip.setText("Given on credit (not collected yet): "
                + ReportUi.money(totals.credit) + " · " + totals.creditBills
                + (totals.creditBills != 1 ? " bills" : " bill"));
        // The strip stays in the list as a header but is hidden when no bill in the period went on
        // credit.
        strip.setVisibility(totals.creditBills > 0 ? View.VISIBLE : View.GONE);

        adapter.notifyDataSetChanged();
        // The empty message and the list swap visibility so exactly one of them shows.
        txtEmpty.setVisibility(days.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(days.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private class DayAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return days.size();
        }

        @Override
        public Object getItem(int position) {
            return days.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Rows are recycled, so every view below is set on every call; the credit section's
            // visibility is set both ways so a reused row does not keep an earlier day's credit
            // line.
            if (row == null) {
                row = layoutInflater.inflate(R.layout.item_collection_day, parent, false);
            }
            Day d = days.get(position);

            ((TextView) row.findViewById(R.id.txtDcDate)).setText(dayLabel(d.date));

            // The bill count includes credit bills even though the total beside it only counts
            // money collected.
            int bills = d.cashBills + d.upiBills + d.creditBills;
            ((TextView) row.findViewById(R.id.txtDcCounts)).setText(count(bills, "bill", "bills")
                    + " · " + count(d.payments, "payment", "payments"));

            ((TextView) row.findViewById(R.id.txtDcTotal)).setText(ReportUi.money(d.collected()));

            // Bar segments weighted by each stream's amount.
            ReportUi.weight(row.findViewById(R.id.viewDcCash), d.cash);
            // Credit sales get no bar segment; the bar shows only the three streams that make up
            // collected().
            ReportUi.weight(row.findViewById(R.id.viewDcUpi), d.upi);
            ReportUi.weight(row.findViewById(R.id.viewDcPaid), d.paid);

            ((TextView) row.findViewById(R.id.txtDcLegend)).setText(Html.fromHtml(
                    "<font color='#1D9E75'>&#9632;</font> Cash " + ReportUi.plain(d.cash)
                    + " &nbsp; <font color='#378ADD'>&#9632;</font> UPI " + ReportUi.plain(d.upi)
                    + " &nbsp; <font color='#7F77DD'>&#9632;</font> Credit paid " + ReportUi.plain(d.paid)));

            // The dashed divider and credit line appear only on days with at least one credit
            // bill.
            boolean hasCredit = d.creditBills > 0;
            row.findViewById(R.id.viewDcDash).setVisibility(hasCredit ? View.VISIBLE : View.GONE);
            row.findViewById(R.id.layDcCredit).setVisibility(hasCredit ? View.VISIBLE : View.GONE);
            ((TextView) row.findViewById(R.id.txtDcCredit)).setText(
                    ReportUi.money(d.credit) + " · " + count(d.creditBills, "bill", "bills"));

            return row;
        }
    }

    /** Today / Yesterday / a bare date. */
    private static String dayLabel(Date d) {
        // Today and Yesterday are matched on both year and day of year, so the same day number in
        // another year does not match.
        Calendar then = Calendar.getInstance();
        then.setTime(d);
        Calendar now = Calendar.getInstance();

        SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM", Locale.ENGLISH);
        String date = format.format(d);

        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            return "Today, " + date;
        }
        Calendar yesterday = Calendar.getInstance();
        // Subtracting a day from the current date rolls across month and year ends, so on the
        // first day of a year it still finds the last day of the previous one.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return "Yesterday, " + date;
        }
        return date;
    }

    /** Number plus the right word for it, inflected by the number. */
    private static String count(int n, String singular, String plural) {
        // Only exactly 1 takes the singular; 0 gives "0 bills".
        return n + " " + (n == 1 ? singular : plural);
    }

    // ######### SECTION: THE DAY'S BREAKDOWN #########

    private void section(LinearLayout parent, String title) {
        // Bold grey caption with extra space above, used to separate the groups in the breakdown
        // dialog.
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(Color.parseColor("#5A6B85"));
        t.setTextSize(12);
        t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, ReportUi.dp(this, 14), 0, ReportUi.dp(this, 4));
        parent.addView(t);
    }

    /** "Label ... amount" rows with the amount right-aligned. */
    private void line(LinearLayout parent, String label, String amount, String hex) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, ReportUi.dp(this, 5), 0, ReportUi.dp(this, 5));

        TextView l = new TextView(this);
        l.setText(label);
        l.setTextColor(Color.parseColor("#0B2E5C"));
        l.setTextSize(13);
        // Width 0 with weight 1 lets the label take all spare space, which pushes the amount view
        // to the right edge.
        row.addView(l, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView a = new TextView(this);
        a.setText(amount);
        a.setTextColor(Color.parseColor(hex));
        a.setTextSize(13);
        a.setTypeface(null, Typeface.BOLD);
        row.addView(a);

        parent.addView(row);
    }

    /**
     * Builds the breakdown dialog for one day from the bucket's figures and its stored repayment
     * rows.
     */
    private void showDay(final Day d) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_day_breakdown);
        // The window background is made transparent so only the dialog layout's own background
        // shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Width is the screen width less 32dp, capped at 440dp; a 360dp-wide phone gives 328dp,
        // while a wide tablet gets 440dp.
        lp.width = Math.min(getResources().getDisplayMetrics().widthPixels - ReportUi.dp(this, 32),
                ReportUi.dp(this, 440));
        dialog.getWindow().setAttributes(lp);

        ((TextView) dialog.findViewById(R.id.txtDbTitle)).setText(dayLabel(d.date));
        ((TextView) dialog.findViewById(R.id.txtDbTotal)).setText("Collected " + ReportUi.money(d.collected()));

        LinearLayout body = (LinearLayout) dialog.findViewById(R.id.layDbBody);

        // ---- Sale collections by method ----------------------------------

        section(body, "SALES COLLECTED");
        line(body, "Cash · " + count(d.cashBills, "bill", "bills"), ReportUi.money(d.cash), "#0B2E5C");
        line(body, "UPI · " + count(d.upiBills, "bill", "bills"), ReportUi.money(d.upi), "#0B2E5C");
        // The discount line is shown only when the day had some discount.
        if (d.discount > 0) line(body, "Discount given", ReportUi.money(d.discount), "#5A6B85");

        // ---- Who paid their tab down -------------------------------------

        section(body, "CREDIT PAYMENTS RECEIVED");
        if (d.paymentRows.isEmpty()) {
            // A placeholder row keeps the section from looking empty on days with no repayments.
            line(body, "None", "", "#5A6B85");
        }
        SimpleDateFormat clock = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        for (CustomerLedger l : d.paymentRows) {
            // Uses the map filled by load(); an id not found there is shown as "Customer".
            StoreCustomer c = customers.get(l.getCustomerId());
            line(body, (c == null ? "Customer" : c.getName())
                            + " · " + l.getPaymentMode().toUpperCase(Locale.ENGLISH)
                            + " · " + clock.format(l.getDate()),
                    ReportUi.money(l.getAmount()), "#0F6E56");
        }

        // ---- What didn't come in -----------------------------------------

        section(body, "GIVEN ON CREDIT (NOT COLLECTED)");
        // This line is always added, showing "0 bills" on days without credit, unlike the list
        // row, which hides its credit section.
        line(body, count(d.creditBills, "bill", "bills"), ReportUi.money(d.credit), "#854F0B");

        dialog.findViewById(R.id.btnDbClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Writes one row per day in the list's current order, newest first, with the same figures as
     * the screen; the period totals are not written as a row.
     */
    private void export() {
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        List<String> header = Arrays.asList("Date", "Cash sales", "Cash bills", "UPI sales", "UPI bills",
                "Credit payments", "Payments", "Collected", "Given on credit", "Credit bills", "Discount");
        List<List<String>> rows = new ArrayList<>();
        for (Day d : days) {
            // Values follow the header's eleven columns in order; amounts go through
            // ReportUi.plain rather than money, and dates use dd/MM/yyyy instead of the on-screen
            // labels.
            rows.add(Arrays.asList(fmt.format(d.date), ReportUi.plain(d.cash), "" + d.cashBills,
                    ReportUi.plain(d.upi), "" + d.upiBills, ReportUi.plain(d.paid), "" + d.payments,
                    ReportUi.plain(d.collected()), ReportUi.plain(d.credit), "" + d.creditBills,
                    ReportUi.plain(d.discount)));
        }
        ReportExport.export(con, "dailycollection", header, rows);
    }
}
