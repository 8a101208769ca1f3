/*
 * Groups the sales in the chosen date range by the calendar day of their payment date and totals
 * each day by payment method. It shows the days in a list under four summary cards, opens a detail
 * dialog when a day is tapped, and exports the days as a table. The period chips call load()
 * through their listener whenever the range changes, and onResume() calls it too, which also gives
 * the first fill. load() rebuilds the shared days list, and the adapter, the click handler and
 * export() all read that same list by position.
 */
package com.selrolia.offlinefruitvegpos.feature.reports.bydate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportData;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportExport;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportPeriod;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SalesByDate extends PocketClinicalBaseActivity {

    /**
     * Running totals for one group of sales, used both for a single day and for the whole period.
     * Each sale goes into exactly one of the cash, UPI or credit buckets, so cash + upi + credit
     * equals grand and the three bucket counts add up to count.
     */
    private static class DayTotals {
        String label = "";
        String exportDate = "";
        int count; double sub, tax, discount, grand;
        double cash, upi, credit;
        int cashCount, upiCount, creditCount;

        void add(Sale s) {
            // ReportData.method only returns "upi", "credit" or "cash", so the else branch is the
            // cash bucket, and it also takes blank or unknown methods.
            String m = ReportData.method(s);
            // The buckets add the grand total, after tax and discount, not the subtotal.
            double t = s.getGrandTotal();
            if (m.equals("upi")) {upi += t; upiCount++;}
            else if (m.equals("credit")) {credit += t; creditCount++;}
            else {cash += t; cashCount++;}
            sub += s.getSubTotal();
            tax += s.getTaxTotal();
            discount += s.getDiscountTotal();
            grand += t;
            count++;
        }
    }

    /**
     * One entry per day, newest first, in the order load() put them in; the adapter, the click
     * listener and export() all index it by the same positions.
     */
    private final List<DayTotals> days = new ArrayList<>();
    private ListView listView;
    private TextView txtEmpty;
    private ReportPeriod period;
    private DayAdapter adapter;
    private Context cont;
    private View screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself serves as the context for queries, dialogs and the period picker.
        cont = this;
        // layoutInflater and dataContainer are inherited fields; the report layout is inflated
        // into the base activity's container to fill it.
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        screen = layoutInflater.inflate(R.layout.activity_sales_by_date, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        dataContainer.addView(screen);
        ReportUi.header(screen, R.drawable.ic_rp_calendar_stats,
                "Sales totals by date", "Daily totals by payment");

        listView = (ListView) screen.findViewById(R.id.lvRpRows);
        txtEmpty = (TextView) screen.findViewById(R.id.txtRpEmpty);
        adapter = new DayAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The list has no header rows, so the clicked position indexes days directly.
                showDetail(days.get(position));
            }
        });

        // Opens on the last seven days. Building the period does not call the listener, so the
        // first load comes from onResume().
        period = new ReportPeriod(cont, (LinearLayout) screen.findViewById(R.id.layRpPeriods), ReportPeriod.WEEK,
                new ReportPeriod.Listener() {
                    @Override
                    public void onPeriodChanged() { load(); }
                });
        screen.findViewById(R.id.btnRpExport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { export(); }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up sales recorded while another screen was in front.
        load();
    }

    private void load() {
        // The yyyy-MM-dd key groups sales by local calendar day, so sales at 09:00 and 18:30 on
        // the same date fall into one DayTotals.
        SimpleDateFormat keyFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat labelFmt = new SimpleDateFormat("EEE dd MMM", Locale.ENGLISH);
        SimpleDateFormat exportFmt = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

        // Whole-period totals that feed the four summary cards, kept apart from the per-day
        // entries.
        DayTotals totals = new DayTotals();
        // A LinkedHashMap keeps days in first-seen order, and because sales arrive newest first,
        // the list comes out newest day first. Each day's label and export date come from its
        // first sale.
        Map<String, DayTotals> map = new LinkedHashMap<>();
        for (Sale s : ReportData.sales(cont, period.from(), period.to())) {
            String key = keyFmt.format(s.getPaymentDate());
            DayTotals d = map.get(key);
            if (d == null) {
                d = new DayTotals();
                d.label = labelFmt.format(s.getPaymentDate());
                d.exportDate = exportFmt.format(s.getPaymentDate());
                map.put(key, d);
            }
            d.add(s);
            totals.add(s);
        }

        // The list is refilled in place rather than replaced, because the adapter and the
        // listeners read this final field.
        days.clear();
        days.addAll(map.values());

        // The card slots 0 to 3 are total, cash, UPI and credit, and each bucket card shows its
        // bill count.
        ReportUi.kpi(screen, 0, "Total · " + period.label(), ReportUi.money(totals.grand));
        ReportUi.kpi(screen, 1, "Cash · " + totals.cashCount + " bills", ReportUi.money(totals.cash));
        ReportUi.kpi(screen, 2, "UPI · " + totals.upiCount + " bills", ReportUi.money(totals.upi));
        ReportUi.kpi(screen, 3, "Credit · " + totals.creditCount + " bills", ReportUi.money(totals.credit));

        adapter.notifyDataSetChanged();
        // Shows the empty message when no sales fall in the range; otherwise the list is visible.
        txtEmpty.setVisibility(days.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(days.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the detail dialog from one day's totals, with the counts turned into text through
     * string concatenation.
     */
    private void showDetail(DayTotals d) {
        View v = layoutInflater.inflate(R.layout.salesbydatedetaildialog, null);
        ((TextView) v.findViewById(R.id.detailDate)).setText(d.exportDate);

        ((TextView) v.findViewById(R.id.detailCash)).setText(ReportUi.money(d.cash));
        ((TextView) v.findViewById(R.id.detailCashCount)).setText("" + d.cashCount);

        ((TextView) v.findViewById(R.id.detailUpi)).setText(ReportUi.money(d.upi));
        ((TextView) v.findViewById(R.id.detailUpiCount)).setText("" + d.upiCount);

        ((TextView) v.findViewById(R.id.detailCredit)).setText(ReportUi.money(d.credit));
        ((TextView) v.findViewById(R.id.detailCreditCount)).setText("" + d.creditCount);

        ((TextView) v.findViewById(R.id.detailSubTotal)).setText(ReportUi.money(d.sub));
        ((TextView) v.findViewById(R.id.detailTaxTotal)).setText(ReportUi.money(d.tax));
        ((TextView) v.findViewById(R.id.detailDiscountTotal)).setText(ReportUi.money(d.discount));
        ((TextView) v.findViewById(R.id.detailTotalCount)).setText("" + d.count);
        ((TextView) v.findViewById(R.id.detailGrandTotal)).setText(ReportUi.money(d.grand));

        // The dialog is final so the close button's listener can dismiss it; tapping outside also
        // cancels it.
        final AlertDialog dialog = new AlertDialog.Builder(cont).setView(v).setCancelable(true).create();
        v.findViewById(R.id.btnCloseSalesByDateDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { dialog.dismiss(); }
        });
        dialog.show();
    }

    /**
     * One row per day, in list order. The cells must stay in step with the twelve headers below,
     * and discount sits in the last column even though it is shown elsewhere on screen.
     * ReportExport shows a message instead of a file when days is empty.
     */
    private void export() {
        List<List<String>> rows = new ArrayList<>();
        for (DayTotals d : days) {
            rows.add(Arrays.asList(
                    d.exportDate,
                    ReportUi.plain(d.cash), "" + d.cashCount,
                    ReportUi.plain(d.upi), "" + d.upiCount,
                    ReportUi.plain(d.credit), "" + d.creditCount,
                    ReportUi.plain(d.sub), ReportUi.plain(d.tax),
                    ReportUi.plain(d.grand), "" + d.count,
                    ReportUi.plain(d.discount)
            ));
        }
        ReportExport.export(cont, "salesbydate",
                Arrays.asList("Date", "Cash", "Cash Invoice Count", "UPI", "UPI Invoice Count",
                        "Credit", "Credit Invoice Count", "Sub Total", "Tax Total",
                        "Grand Total", "Total Invoice Count", "Discount Total"), rows);
    }

    /**
     * After the default back handling, the sell screen is started with CLEAR_TOP and SINGLE_TOP,
     * so an existing instance comes to the front instead of a new one being stacked.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        Intent intent = new Intent(this, SellActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Draws one row per entry in days and reuses convertView when the list hands one back.
     */
    private class DayAdapter extends BaseAdapter {
        @Override
        public int getCount() { return days.size(); }

        @Override
        public Object getItem(int position) { return days.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null)
                row = layoutInflater.inflate(R.layout.item_sales_day, parent, false);
            DayTotals d = days.get(position);
            ((TextView) row.findViewById(R.id.txtRdDate)).setText(d.label);
            ((TextView) row.findViewById(R.id.txtRdBills)).setText(d.count + (d.count == 1 ? " bill" : " bills"));
            // Each bar view gets its method's amount, so the three bars reflect that day's split.
            ReportUi.weight(row.findViewById(R.id.viewRdCash), d.cash);
            ReportUi.weight(row.findViewById(R.id.viewRdUpi), d.upi);
            ReportUi.weight(row.findViewById(R.id.viewRdCredit), d.credit);

            String split = "Cash " + ReportUi.plain(d.cash) + " · UPI " + ReportUi.plain(d.upi)
                    + " · Credit " + ReportUi.plain(d.credit);
            // The discount is appended only when it is positive, which keeps rows without discount
            // shorter.
            if (d.discount > 0) split += " · Disc " + ReportUi.plain(d.discount);
            ((TextView) row.findViewById(R.id.txtRdSplit)).setText(split);

            ((TextView) row.findViewById(R.id.txtRdTotal)).setText(ReportUi.money(d.grand));
            return row;
        }
    }
}
