/*
 * Lists money received from credit customers in the chosen report period, narrowed by a
 * payment-mode chip and a search box, with four KPI totals and rows grouped under day headers.
 * load() rebuilds the customer map and the raw payment list from CreditAccounts, then calls
 * applyFilter(). applyFilter() derives the shown list, the per-day totals and the KPIs from those
 * lists. The adapter, the row click handler and export() all read the shown list, so they always
 * reflect the current filters. load() runs on resume, on a period change and whenever
 * CreditDialogs invokes its refresh callback.
 */
package com.selrolia.offlinefruitvegpos.feature.stock.payment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.CreditAccounts;
import com.selrolia.offlinefruitvegpos.data.model.CustomerLedger;
import com.selrolia.offlinefruitvegpos.data.model.StoreCustomer;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportExport;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportPeriod;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;
import com.selrolia.offlinefruitvegpos.feature.stock.customer.CreditDialogs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Payment collections: money received from credit customers over the period,
 * with mode (Cash / UPI / Cheque / Card), day grouping and the balance left per row.
 * Rows open the customer's ledger.
 */
public class PaymentCollectionsActivity extends PocketClinicalBaseActivity {

    /**
     * MODES and MODE_KEYS are parallel by index: a chip index picks the key to match against
     * modeOf(). The empty key at index 0 is never compared, because index 0 means no mode filter.
     */
    private static final String[] MODES = {"All", "Cash", "UPI", "Cheque", "Card"};
    private static final String[] MODE_KEYS = {"", "cash", "upi", "cheque", "card"};
    /**
     * Rows hide this remark so that only custom notes appear in the meta line; export still writes
     * it in full.
     */
    private static final String DEFAULT_REMARK = "Payment collected from customer";

    private View screen;
    private EditText edtSearch;
    private LinearLayout layModes;
    private ListView listView;
    private TextView txtEmpty;
    private PaymentAdapter adapter;
    private CreditDialogs dialogs;
    private ReportPeriod period;
    private Context con;

    /**
     * Index of the selected mode chip into MODES and MODE_KEYS; 0 shows every mode.
     */
    private int mode = 0;
    private final List<CustomerLedger> allPayments = new ArrayList<>();
    private final List<CustomerLedger> shown = new ArrayList<>();
    /**
     * Keyed by customer id and rebuilt on each load. Payments whose customer is absent here render
     * as "Deleted customer" and export with an empty name and mobile.
     */
    private final Map<Long, StoreCustomer> customers = new HashMap<>();
    /**
     * Keyed by the yyyy-MM-dd day of each payment that passed the filters, so a day header shows
     * the filtered sum rather than the whole day's takings.
     */
    private final Map<String, Double> dayTotals = new HashMap<>();
    private final SimpleDateFormat dayKey = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        con = this;
        layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Reuses the shared report layout, so every view below is found by the generic report ids.
        screen = layoutInflater.inflate(R.layout.activity_sales_summary, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dataContainer.addView(screen);

        ReportUi.header(screen, R.drawable.ic_cc_cash, "Payment collections", "Money received from credit customers");
        screen.findViewById(R.id.btnRpExport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export();
            }
        });

        // Only the first KPI tile is tinted; the other tiles keep the layout's default look.
        screen.findViewById(R.id.layRpKpi1).setBackgroundResource(R.drawable.bg_ds_icon_green);
        ((TextView) screen.findViewById(R.id.txtRpKpiValue1)).setTextColor(Color.parseColor("#0F6E56"));

        edtSearch = screen.findViewById(R.id.edtRpSearch);
        edtSearch.setHint("Search customer or mobile");
        layModes = screen.findViewById(R.id.layRpExtras);
        listView = screen.findViewById(R.id.lvRpRows);
        listView.setDividerHeight(ReportUi.dp(this, 4));
        txtEmpty = screen.findViewById(R.id.txtRpEmpty);
        txtEmpty.setText("No payments in this period.");

        adapter = new PaymentAdapter();
        listView.setAdapter(adapter);
        // The Runnable passed here calls load(), so each time CreditDialogs runs it the customers
        // and payments are re-read for the current period.
        dialogs = new CreditDialogs(this, new Runnable() {
            @Override
            public void run() {
                load();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Looks the customer up afresh from CreditAccounts rather than from the cached
                // map. When that returns null, tapping the row does nothing.
                StoreCustomer customer = CreditAccounts.get(con, shown.get(position).getCustomerId());
                if (customer != null) {
                    dialogs.showLedger(customer);
                }
            }
        });

        // Starts on period index 0. A period change only needs load(), because the payments query
        // depends on period.from() and period.to().
        period = new ReportPeriod(this, screen.findViewById(R.id.layRpPeriods), 0, new ReportPeriod.Listener() {
            @Override
            public void onPeriodChanged() {
                load();
            }
        });
        // Chips are built after the period row; the first data load happens in onResume, not here.
        buildModes();
        // Searching filters in memory through applyFilter() and does not query storage again.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                applyFilter();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate means the list is also refreshed each time the
        // screen returns to the foreground.
        load();
    }

    private void buildModes() {
        // Rebuilds the chip row with the current index highlighted. On a tap the index is stored,
        // the chips are redrawn so the highlight moves, and then the list is refiltered.
        ReportUi.chips(this, layModes, MODES, mode, -1, 0, new ReportUi.ChipListener() {
            @Override
            public void onChip(int index) {
                mode = index;
                buildModes();
                applyFilter();
            }
        });
    }

    /**
     * Normalises the stored mode to one of four keys. Any value other than upi, cheque or card
     * counts as cash, in any letter case: "UPI" gives "upi", while "Cash" or an unknown value
     * gives "cash".
     */
    private static String modeOf(CustomerLedger payment) {
        String mode = payment.getPaymentMode().toLowerCase(Locale.ENGLISH);
        return mode.equals("upi") || mode.equals("cheque") || mode.equals("card") ? mode : "cash";
    }

    private void load() {
        // The map is cleared before refilling so that removed customers do not linger from an
        // earlier load.
        customers.clear();
        for (StoreCustomer customer : CreditAccounts.all(con)) {
            customers.put(customer.getId(), customer);
        }
        allPayments.clear();
        allPayments.addAll(CreditAccounts.payments(con, period.from(), period.to()));
        applyFilter();
    }

    /**
     * Applies the mode filter first and the search second, then adds each surviving payment to the
     * count, the total, one mode bucket and its day total. Example: payments of 100 cash, 50 UPI
     * and 30 card with no filters give a total of 180, cash 100, UPI 50 and cheque plus card 30.
     */
    private void applyFilter() {
        String query = edtSearch.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        shown.clear();
        dayTotals.clear();
        double total = 0;
        double cash = 0;
        double upi = 0;
        double other = 0;
        for (CustomerLedger payment : allPayments) {
            String mode = modeOf(payment);
            // The local mode holds the payment's key, while this.mode is the selected chip index.
            if (this.mode > 0 && !MODE_KEYS[this.mode].equals(mode)) {
                continue;
            }
            StoreCustomer customer = customers.get(payment.getCustomerId());
            // An empty query keeps every payment. A non-empty query drops payments with an unknown
            // customer, because the empty haystack cannot contain it.
            if (query.length() > 0) {
                String haystack = customer == null ? "" : (customer.getName() + " " + customer.getMobile()).toLowerCase(Locale.ENGLISH);
                if (!haystack.contains(query)) {
                    continue;
                }
            }
            shown.add(payment);
            total += payment.getAmount();
            // Cheque and card share the "other" bucket, which feeds the "Cheque + card" KPI.
            if (mode.equals("cash")) {
                cash += payment.getAmount();
            } else if (mode.equals("upi")) {
                upi += payment.getAmount();
            } else {
                other += payment.getAmount();
            }
            // Undated payments still count in the KPIs but add no day total and get no day header.
            if (payment.getDate() != null) {
                String key = dayKey.format(payment.getDate());
                Double existing = dayTotals.get(key);
                dayTotals.put(key, (existing == null ? 0.0 : existing) + payment.getAmount());
            }
        }
        // The count uses the singular form only for exactly one payment.
        ReportUi.kpi(screen, 0, "Collected \u00b7 " + shown.size() + (shown.size() == 1 ? " payment" : " payments"), ReportUi.money(total));
        ReportUi.kpi(screen, 1, "Cash", ReportUi.money(cash));
        ReportUi.kpi(screen, 2, "UPI", ReportUi.money(upi));
        ReportUi.kpi(screen, 3, "Cheque + card", ReportUi.money(other));
        adapter.notifyDataSetChanged();
        // Exactly one of the empty message and the list is visible at a time.
        txtEmpty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Compares year and day-of-year with the current date. Yesterday is found by stepping the
     * calendar back one day, so 31 Dec still reads as "Yesterday" on 1 Jan. Any other date gets a
     * weekday prefix, for example "Mon, 03 Jun".
     */
    private static String dayLabel(Date date) {
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        Calendar today = Calendar.getInstance();
        String shortDate = new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(date);
        if (target.get(Calendar.YEAR) == today.get(Calendar.YEAR) && target.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return "Today, " + shortDate;
        }
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (target.get(Calendar.YEAR) == today.get(Calendar.YEAR) && target.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return "Yesterday, " + shortDate;
        }
        return new SimpleDateFormat("EEE, dd MMM", Locale.ENGLISH).format(date);
    }

    /**
     * Exports only the shown rows, so the current period, mode and search all apply. Mode is
     * written in upper case and amounts use ReportUi.plain rather than the on-screen money format.
     */
    private void export() {
        SimpleDateFormat full = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH);
        List<List<String>> rows = new ArrayList<>();
        for (CustomerLedger payment : shown) {
            StoreCustomer customer = customers.get(payment.getCustomerId());
            rows.add(Arrays.asList(
                    payment.getDate() == null ? "" : full.format(payment.getDate()),
                    customer == null ? "" : customer.getName(),
                    customer == null ? "" : customer.getMobile(),
                    modeOf(payment).toUpperCase(Locale.ENGLISH),
                    ReportUi.plain(payment.getAmount()),
                    payment.getRemark()));
        }
        ReportExport.export(con, "paymentcollections",
                Arrays.asList("Date", "Customer", "Mobile", "Mode", "Amount", "Remark"), rows);
    }

    /**
     * Adapts the shown list; item ids are simply positions.
     */
    private class PaymentAdapter extends BaseAdapter {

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
            if (view == null) {
                // Views are recycled. Every visible field is set on each call, and the day header
                // text is only skipped when that header is hidden.
                view = layoutInflater.inflate(R.layout.item_payment_row, parent, false);
            }
            CustomerLedger payment = shown.get(position);

            // A header appears only when the previous row has a different day key or no date.
            // Grouping therefore depends on payments of one day being adjacent in the shown list.
            String day = payment.getDate() == null ? "" : dayKey.format(payment.getDate());
            boolean sameAsPrevious = position != 0
                    && shown.get(position - 1).getDate() != null
                    && dayKey.format(shown.get(position - 1).getDate()).equals(day);
            // Undated payments never get a header.
            view.findViewById(R.id.layPcDay).setVisibility(sameAsPrevious || payment.getDate() == null ? View.GONE : View.VISIBLE);
            if (!sameAsPrevious && payment.getDate() != null) {
                ((TextView) view.findViewById(R.id.txtPcDay)).setText(dayLabel(payment.getDate()));
                Double total = dayTotals.get(day);
                ((TextView) view.findViewById(R.id.txtPcDayTotal)).setText(ReportUi.money(total == null ? 0 : total));
            }

            // Chooses the icon, the icon background, the pill drawable, the pill text colour and
            // the label per mode. Anything modeOf() maps to cash takes the last branch.
            String mode = modeOf(payment);
            int icon;
            int iconBack;
            int pill;
            String pillColor;
            String label;
            if (mode.equals("upi")) {
                icon = R.drawable.ic_pc_upi;
                iconBack = R.drawable.bg_pc_upi;
                pill = R.drawable.bg_rp_pill_upi;
                pillColor = "#0C447C";
                label = "UPI";
            } else if (mode.equals("cheque")) {
                icon = R.drawable.ic_pc_cheque;
                iconBack = R.drawable.bg_ds_icon_amber;
                pill = R.drawable.bg_rp_pill_credit;
                pillColor = "#633806";
                label = "Cheque";
            } else if (mode.equals("card")) {
                icon = R.drawable.ic_pc_card;
                iconBack = R.drawable.bg_pc_card;
                pill = R.drawable.bg_pc_pill_card;
                pillColor = "#3C3489";
                label = "Card";
            } else {
                icon = R.drawable.ic_pc_cash;
                iconBack = R.drawable.bg_ds_icon_green;
                pill = R.drawable.bg_rp_pill_cash;
                pillColor = "#085041";
                label = "Cash";
            }
            ((ImageView) view.findViewById(R.id.imgPcIcon)).setImageResource(icon);
            view.findViewById(R.id.frmPcIcon).setBackgroundResource(iconBack);
            TextView modeText = view.findViewById(R.id.txtPcMode);
            modeText.setText(label);
            modeText.setBackgroundResource(pill);
            modeText.setTextColor(Color.parseColor(pillColor));

            StoreCustomer customer = customers.get(payment.getCustomerId());
            ((TextView) view.findViewById(R.id.txtPcName))
                    .setText(customer == null ? "Deleted customer" : customer.getName());
            StringBuilder meta = new StringBuilder();
            if (customer != null && customer.getMobile().length() > 0) {
                meta.append(customer.getMobile());
            }
            if (payment.getDate() != null) {
                if (meta.length() > 0) {
                    meta.append(" \u00b7 ");
                }
                meta.append(timeFmt.format(payment.getDate()));
            }
            String remark = payment.getRemark();
            // An empty remark or the default remark adds nothing to the meta line.
            if (remark.length() > 0 && !remark.equals(DEFAULT_REMARK)) {
                meta.append(" \u00b7 ").append(remark);
            }
            ((TextView) view.findViewById(R.id.txtPcMeta)).setText(meta.toString());
            ((TextView) view.findViewById(R.id.txtPcAmount)).setText("+" + ReportUi.money(payment.getAmount()));

            // Balances within ±0.004 read as settled, which absorbs floating-point leftovers. For
            // example 0.003 shows "settled", 12.5 shows "due left" with that amount, and -20 shows
            // "advance" with 20.
            double left = payment.getClosingBalance();
            String leftText;
            if (left > 0.004) {
                leftText = "due left " + ReportUi.money(left);
            } else if (left < -0.004) {
                leftText = "advance " + ReportUi.money(-left);
            } else {
                leftText = "settled";
            }
            ((TextView) view.findViewById(R.id.txtPcLeft)).setText(leftText);
            return view;
        }
    }
}
