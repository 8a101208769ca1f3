/*
 * Shows the store's credit customers as a list the user can search, filter and sort, with summary
 * figures, and lets staff add accounts, open ledgers, collect payments and export the rows. Each
 * resume calls load, which rereads every account through CreditAccounts and caches each customer's
 * latest ledger entry. It then tallies owing, advance and settled accounts, sums this month's
 * payments, and fills the header, KPIs and chips before calling applyFilter. applyFilter narrows
 * allCustomers into shown using the filter chip and search text, sorts by the current mode and
 * refreshes the adapter, which the export also reads. The dialogs helper calls load after it
 * changes data.
 */
package com.selrolia.offlinefruitvegpos.feature.stock.customer;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.CreditAccounts;
import com.selrolia.offlinefruitvegpos.data.model.CustomerLedger;
import com.selrolia.offlinefruitvegpos.data.model.StoreCustomer;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportExport;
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

/** Customer list: the credit accounts, with owing customers sorted to the top by default. */
public class StoreCustomerListActivity extends PocketClinicalBaseActivity {

    /**
     * These values double as chip positions in the filter row, so a tapped chip index is stored
     * straight into filter. stateOf returns only OWES, ADVANCE or SETTLED, so ALL matches nothing
     * and is handled separately.
     */
    private static final int FILTER_ALL = 0, FILTER_OWES = 1, FILTER_ADVANCE = 2, FILTER_SETTLED = 3;
    /**
     * The index into this array is the sort field. The comparator treats 1 as recent, 2 as A to Z
     * and anything else as highest due, and tapping the chip cycles through the array's length.
     */
    private static final String[] SORTS = {"Sort: highest due", "Sort: recent", "Sort: A to Z"};
    private Context con;

    private View screen;
    private EditText edtSearch;
    private LinearLayout layFilters, laySort;
    private ListView listView;
    private TextView txtEmpty;
    private CustomerAdapter adapter;
    private CreditDialogs dialogs;

    /**
     * The full set from the last load. It is cleared and refilled on every load, so it never mixes
     * old and new rows.
     */
    private final List<StoreCustomer> allCustomers = new ArrayList<>();
    /**
     * The filtered, sorted subset that the adapter and export both read. It is rebuilt by
     * applyFilter only.
     */
    private final List<StoreCustomer> shown = new ArrayList<>();
    /**
     * Keyed by customer id. A customer with no ledger entries has no key, which lastTime and
     * activityText read as no activity.
     */
    private final Map<Long, CustomerLedger> lastEntry = new HashMap<>();
    /**
     * Both persist across reloads, so returning to the screen keeps the chosen chip and sort.
     */
    private int filter = FILTER_ALL, sort = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        con = this;
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Reuses the sales summary report layout. Its secondary button becomes Add customer, its
        // periods row holds the filter chips and its extras row holds the sort chip.
        screen = layoutInflater.inflate(R.layout.activity_sales_summary, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        // dataContainer and layoutInflater are not declared here, so they come from the base
        // activity.
        dataContainer.addView(screen);

        View btnAdd = screen.findViewById(R.id.btnRpSecondary);
        btnAdd.setVisibility(View.VISIBLE);
        ((ImageView) screen.findViewById(R.id.imgRpSecondary)).setImageResource(R.drawable.ic_cc_user_plus);
        ((TextView) screen.findViewById(R.id.txtRpSecondary)).setText("Add customer");
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        screen.findViewById(R.id.btnRpExport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export();
            }
        });
        screen.findViewById(R.id.layRpKpi2).setBackgroundResource(R.drawable.bg_ds_icon_red);
        screen.findViewById(R.id.layRpKpi3).setBackgroundResource(R.drawable.bg_ds_icon_green);
        ((TextView) screen.findViewById(R.id.txtRpKpiValue2)).setTextColor(Color.parseColor("#A32D2D"));
        ((TextView) screen.findViewById(R.id.txtRpKpiValue3)).setTextColor(Color.parseColor("#0F6E56"));

        edtSearch = (EditText) screen.findViewById(R.id.edtRpSearch);
        edtSearch.setHint("Search name or mobile");
        layFilters = (LinearLayout) screen.findViewById(R.id.layRpPeriods);
        laySort = (LinearLayout) screen.findViewById(R.id.layRpExtras);
        listView = (ListView) screen.findViewById(R.id.lvRpRows);
        txtEmpty = (TextView) screen.findViewById(R.id.txtRpEmpty);
        txtEmpty.setText("No credit customers yet. Tap Add customer.");
        adapter = new CustomerAdapter();
        listView.setAdapter(adapter);

        // Passing load as the callback means a collection or ledger change made in a dialog
        // refreshes the list, the totals and the chip counts.
        dialogs = new CreditDialogs(this, new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
        // Each edit only refilters the cached allCustomers and does not reread storage.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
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
        // onCreate never loads, so the first fill happens here. Doing it on every resume also
        // picks up changes made on other screens.
        load();
    }

    private static int stateOf(StoreCustomer c) {
        // Rounding to cents before the sign test stops floating residue from counting as a
        // balance. For example, 0.004 rounds to 0.0 and counts as settled, while 0.006 becomes
        // 0.01 and counts as owes. Likewise, -0.004 counts as settled.
        double due = Math.round(c.getBalance() * 100.0) / 100.0;
        return due > 0 ? FILTER_OWES : (due < 0 ? FILTER_ADVANCE : FILTER_SETTLED);
    }

    private void load() {
        allCustomers.clear();
        allCustomers.addAll(CreditAccounts.all(con));
        lastEntry.clear();
        int owes = 0, settled = 0, advance = 0;
        double due = 0, advanceHeld = 0;
        for (StoreCustomer c : allCustomers) {
            // Runs one ledger query per customer, asking with an argument of 1 and keeping the
            // first entry returned as that customer's last activity.
            List<CustomerLedger> top = CreditAccounts.entries(con, c.getId(), 1L);
            if (!top.isEmpty()) {
                lastEntry.put(c.getId(), top.get(0));
            }
            int state = stateOf(c);
            if (state == FILTER_OWES) {
                owes++;
                // The totals add the unrounded balances. Advance balances are negative, so
                // subtracting them makes advanceHeld positive. For balances 120.5, -30 and 0, due
                // is 120.5, advanceHeld is 30 and each count is 1.
                due += c.getBalance();
            } else if (state == FILTER_ADVANCE) {
                advance++;
                advanceHeld -= c.getBalance();
            } else {
                settled++;
            }
        }
        // Midnight on the first of the current month in local time. Payments from then until now
        // make up the collected figure.
        Calendar mtd = Calendar.getInstance();
        mtd.set(Calendar.DAY_OF_MONTH, 1);
        mtd.set(Calendar.HOUR_OF_DAY, 0);
        mtd.set(Calendar.MINUTE, 0);
        mtd.set(Calendar.SECOND, 0);
        mtd.set(Calendar.MILLISECOND, 0);
        double collected = 0;
        for (CustomerLedger p : CreditAccounts.payments(con, mtd.getTime(), new Date())) {
            collected += p.getAmount();
        }

        // Uses the singular word when there is exactly one account.
        ReportUi.header(screen, R.drawable.ic_cc_wallet_white, "Customer list",
                allCustomers.size() + (allCustomers.size() == 1 ? " credit account \u00B7 " : " credit accounts \u00B7 ")
                        + ReportUi.money(due) + " due");
        ReportUi.kpi(screen, 0, "Accounts", allCustomers.size() + "");
        ReportUi.kpi(screen, 1, "Total due", ReportUi.money(due));
        ReportUi.kpi(screen, 2, "Advance held", ReportUi.money(advanceHeld));
        ReportUi.kpi(screen, 3, "Collected \u00B7 this month", ReportUi.money(collected));

        // Chips are rebuilt before filtering so their counts match the fresh data. The counts
        // always cover all accounts, whatever the search text.
        buildChips(owes, advance, settled);
        applyFilter();
    }

    /**
     * Rebuilds both chip rows. A tap updates filter or sort and calls this again with the same
     * captured counts, so the counts stay as the last load left them until the next load.
     */
    private void buildChips(final int owes, final int advance, final int settled) {
        ReportUi.chips(con, layFilters, new String[]{
                "All " + allCustomers.size(), "Owes " + owes, "Advance " + advance, "Settled " + settled}, filter, -1, 0,
                new ReportUi.ChipListener() {
                    @Override
                    public void onChip(int i) {
                        filter = i;
                        buildChips(owes, advance, settled);
                        applyFilter();
                    }
                });
        // The Owes and Advance chips get red and green styling only when they are not selected,
        // leaving the selected look to ReportUi. This relies on each chip's child index equalling
        // its filter constant.
        if (filter != FILTER_OWES) {
            ((TextView) layFilters.getChildAt(FILTER_OWES)).setBackgroundResource(R.drawable.bg_ds_icon_red);
            ((TextView) layFilters.getChildAt(FILTER_OWES)).setTextColor(Color.parseColor("#791F1F"));
        }
        if (filter != FILTER_ADVANCE) {
            ((TextView) layFilters.getChildAt(FILTER_ADVANCE)).setBackgroundResource(R.drawable.bg_ds_icon_green);
            ((TextView) layFilters.getChildAt(FILTER_ADVANCE)).setTextColor(Color.parseColor("#085041"));
        }
        // The sort chip cycles on tap.
        ReportUi.chips(con, laySort, new String[]{SORTS[sort]}, -1, 0, R.drawable.ic_mn_sort,
                new ReportUi.ChipListener() {
                    @Override
                    public void onChip(int index) {
                        // Advances the sort through 0, 1, 2 and back to 0, then redraws the single
                        // sort chip with the new label.
                        sort = (sort + 1) % SORTS.length;
                        buildChips(owes, advance, settled);
                        applyFilter();
                    }
                });
    }

    private long lastTime(StoreCustomer c) {
        CustomerLedger e = lastEntry.get(c.getId());
        // Returns 0 for no activity, so the recent sort places such customers last.
        return e == null || e.getDate() == null ? 0 : e.getDate().getTime();
    }

    private void applyFilter() {
        // Name matching ignores case using English rules. Mobile numbers are matched as a plain
        // substring of the typed text. A customer is dropped only when both the name and the
        // mobile fail to match.
        String q = edtSearch.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        shown.clear();
        for (StoreCustomer c : allCustomers) {
            // The state filter is applied before the search text. Any non-ALL filter keeps only
            // customers whose rounded state equals it.
            if (filter != FILTER_ALL && stateOf(c) != filter) {
                continue;
            }
            if (q.length() > 0 && !c.getName().toLowerCase(Locale.ENGLISH).contains(q)
                    && !c.getMobile().contains(q)) {
                continue;
            }
            shown.add(c);
        }
        // Collections.sort is stable, so ties keep the order returned by CreditAccounts.all.
        Collections.sort(shown, new Comparator<StoreCustomer>() {
            @Override
            public int compare(StoreCustomer a, StoreCustomer b) {
                if (sort == 1) {
                    // Arguments are reversed so the newest activity comes first.
                    return Long.compare(lastTime(b), lastTime(a));
                }
                if (sort == 2) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
                // Default: highest due first.
                return Double.compare(b.getBalance(), a.getBalance());
            }
        });
        adapter.notifyDataSetChanged();
        // These two toggles make exactly one of the empty message or the list visible.
        txtEmpty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Takes the first character of up to two words, upper-cased, skipping words that start with
     * anything other than a letter or digit. For example, "fresh green market" gives "FG" and
     * "(new) shop" gives "S". It returns "?" when nothing qualifies.
     */
    private static String initials(String name) {
        StringBuilder s = new StringBuilder();
        for (String w : name.trim().split("\\s+")) {
            if (w.length() > 0 && Character.isLetterOrDigit(w.charAt(0))) {
                s.append(Character.toUpperCase(w.charAt(0)));
            }
            if (s.length() == 2) {
                break;
            }
        }
        return s.length() == 0 ? "?" : s.toString();
    }

    private static String ago(Date d) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Any time from midnight today onward, including a future date, reads as today.
        if (!d.before(today.getTime())) {
            return "today";
        }
        Calendar day = Calendar.getInstance();
        day.setTime(d);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Both ends are set to midnight, and the rounding absorbs a 23-hour or 25-hour day around
        // a clock change. For example, a span of 2 days and 1 hour still rounds to 2 days.
        long days = Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000.0);
        if (days == 1) {
            return "yesterday";
        }
        if (days <= 30) {
            return days + " days ago";
        }
        // Anything older than 30 days shows an absolute date instead of a count.
        return "on " + new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(d);
    }

    private String activityText(StoreCustomer c) {
        CustomerLedger e = lastEntry.get(c.getId());
        if (e == null || e.getDate() == null) {
            return "no activity yet";
        }
        // Only these two type strings are recognised. Any other type, such as an opening entry,
        // reads as opened.
        String verb = "Payment Collect".equals(e.getTxnType()) ? "last payment"
                : ("Sale".equals(e.getTxnType()) ? "last sale" : "opened");
        return verb + " " + ago(e.getDate());
    }

    /** One credit account: avatar, name, mobile + last-activity line, due/advance chip, the two actions. */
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
            // The position is used as the id, so ids are not stable across refiltering.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field and listener is rebound below for the
            // current customer.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_credit_customer, parent, false);
            }
            final StoreCustomer c = shown.get(position);
            ((TextView) convertView.findViewById(R.id.txtCcAvatar)).setText(initials(c.getName()));
            ((TextView) convertView.findViewById(R.id.txtCcName)).setText(c.getName());
            ((TextView) convertView.findViewById(R.id.txtCcMeta)).setText(
                    (c.getMobile().length() > 0 ? c.getMobile() + " \u00B7 " : "") + activityText(c));
            // The shared helper writes both the amount and the due/advance label, keeping this
            // list consistent with the dialogs.
            CreditDialogs.balanceInto(c.getBalance(),
                    (TextView) convertView.findViewById(R.id.txtCcBalance),
                    (TextView) convertView.findViewById(R.id.txtCcState));
            convertView.findViewById(R.id.btnCcLedger).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogs.showLedger(c);
                }
            });
            convertView.findViewById(R.id.btnCcCollect).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogs.showCollect(c);
                }
            });
            // Tapping anywhere on the row opens the same ledger as the ledger button.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogs.showLedger(c);
                }
            });
            return convertView;
        }
    }

    // DIALOG SHELL

    private Dialog newDialog(int layout) {
        // Creates an untitled dialog with a transparent window so the layout's own background
        // shows.
        Dialog dialog = new Dialog(con);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The width is the screen width less 32dp, capped at 460dp. For example, a 360dp phone
        // gives 328dp and a wide tablet gives 460dp.
        lp.width = Math.min(getResources().getDisplayMetrics().widthPixels - ReportUi.dp(con, 32), ReportUi.dp(con, 460));
        dialog.getWindow().setAttributes(lp);
        // Resizing for the keyboard keeps the lower fields reachable while typing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    /**
     * Each id must exist in the dialog's layout, because the listener is set directly on the
     * result of findViewById.
     */
    private void closeOn(final Dialog dialog, int... ids) {
        for (int id : ids) {
            dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    private static double parse(String s) {
        try {
            // Unparsable text returns 0 instead of throwing, so non-numeric opening text is saved
            // as an opening of 0.
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // ADD ACCOUNT

    private void showAddDialog() {
        // Validates fields in order, stopping at the first error shown on the field, and closes
        // the dialog only after a successful register.
        final Dialog dialog = newDialog(R.layout.dialog_add_credit_customer);
        ((TextView) dialog.findViewById(R.id.txtAcTitle)).setText("Add customer");
        final EditText name = (EditText) dialog.findViewById(R.id.edtAcName);
        final EditText mobile = (EditText) dialog.findViewById(R.id.edtAcMobile);
        final EditText email = (EditText) dialog.findViewById(R.id.edtAcEmail);
        final EditText nfcId = (EditText) dialog.findViewById(R.id.edtAcNfc);
        final EditText opening = (EditText) dialog.findViewById(R.id.edtAcOpening);
        final RadioButton advanceNow = (RadioButton) dialog.findViewById(R.id.rbAcAdvance);
        closeOn(dialog, R.id.btnAcClose, R.id.btnAcCancel);
        dialog.findViewById(R.id.btnAcSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nm = name.getText().toString().trim();
                String mob = mobile.getText().toString().trim();
                if (nm.length() == 0) {
                    name.setError("Enter the name");
                    return;
                }
                if (mob.length() == 0) {
                    mobile.setError("Enter the mobile number");
                    return;
                }
                // A duplicate is checked against the trimmed mobile text before any record is
                // created.
                if (CreditAccounts.findByMobile(con, mob) != null) {
                    mobile.setError("Already registered");
                    return;
                }
                // An empty opening box means an opening amount of zero.
                String opText = opening.getText().toString().trim();
                double openingAmount = 0;
                if (opText.length() > 0) {
                    openingAmount = parse(opText);
                    // Only the sign is checked here. Whether the opening amount is a due or an
                    // advance comes from the radio button.
                    if (openingAmount < 0) {
                        opening.setError("Enter 0 or more");
                        return;
                    }
                }
                // Email and NFC id are passed untrimmed and may be empty. A null result leaves the
                // dialog open so the user can retry.
                StoreCustomer created = CreditAccounts.register(con, nm, mob, email.getText().toString(),
                        nfcId.getText().toString(), openingAmount, advanceNow.isChecked());
                if (created == null) {
                    Toast.makeText(con, "Couldn't add the customer.", Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.dismiss();
                Toast.makeText(con, "Customer added.", Toast.LENGTH_SHORT).show();
                // Reloads so the new account, the counts and the totals appear at once.
                load();
            }
        });
        dialog.show();
    }

    private void export() {
        // Exports shown, so the current filter, search and sort apply. Balance is written as an
        // absolute amount, with Status carrying its direction, and Last activity is blank when
        // there is none.
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        List<List<String>> rows = new ArrayList<>();
        for (StoreCustomer c : shown) {
            CustomerLedger e = lastEntry.get(c.getId());
            int st = stateOf(c);
            rows.add(Arrays.asList(c.getName(), c.getMobile(), ReportUi.plain(Math.abs(c.getBalance())),
                    st == FILTER_OWES ? "Due" : (st == FILTER_ADVANCE ? "Advance" : "Settled"),
                    e == null || e.getDate() == null ? "" : f.format(e.getDate())));
        }
        ReportExport.export(con, "creditcustomers",
                Arrays.asList("Name", "Mobile", "Balance", "Status", "Last activity"), rows);
    }
}
