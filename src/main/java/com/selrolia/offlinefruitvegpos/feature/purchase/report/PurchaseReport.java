/*
 * Shows purchase bills as a filtered, day-grouped list with a bill count, a grand-total sum, a
 * vendor count and a per-bill details dialog. onCreate reads the purchases and the currency once,
 * builds the vendor spinner from those purchases and may preselect a vendor passed in the intent.
 * It then draws the period chips and runs the first filter. Each chip tap, picked date, spinner
 * change or debounced search edit calls applyFilter, which rebuilds filteredBills and the shared
 * rows list. PurchaseAdapter renders rows, and the export button writes whatever filteredBills
 * holds at click time.
 */
package com.selrolia.offlinefruitvegpos.feature.purchase.report;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.model.Purchase;
import com.selrolia.offlinefruitvegpos.data.model.PurchaseProduct;
import com.selrolia.offlinefruitvegpos.feature.purchase.entry.PurchaseActivity;
import com.selrolia.offlinefruitvegpos.feature.purchase.ledger.LadgerAllProductReport;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportExport;
import com.selrolia.offlinefruitvegpos.ui.GridImageCache;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Purchase report: filter chips (Today / 7 days / This month /
 * All / calendar-pick), vendor and bill-id filters, day headers,
 * count + total summary, and a details dialog that shows the bill's line
 * items (name, qty x price, line total).
 */
public class PurchaseReport extends PocketClinicalBaseActivity {

    /**
     * Chip labels indexed by the period value; inPeriod and onCreate test indexes 1, 2 and 3 by
     * number, so reordering this array changes which range each chip selects.
     */
    private static final String[] PERIODS = {"Today", "7 days", "This month", "All", "Pick"};
    /**
     * Index of the calendar chip; tapping it opens a date picker instead of setting period
     * directly.
     */
    private static final int PERIOD_PICK = 4;

    /**
     * First spinner entry; applyFilter compares the selected text with this string to skip vendor
     * filtering.
     */
    private static final String ALL_VENDORS = "All vendors";

    /** When present, the report opens pre-filtered to this vendor. */
    public static final String EXTRA_VENDOR_NAME = "purchase_report_vendor";

    private Context cont;
    private LinearLayout screen;
    private ListView lvPrPurchases;
    private TextView txtPrEmpty, txtPrCount, txtPrTotal, txtPrVendors;
    private Spinner spinPrVendor;
    private EditText edtPrSearch;
    private LinearLayout layPrPeriods;

    /**
     * Period codes match PERIODS indexes: 0 Today, 1 last 7 days, 2 this month, 3 all, 4 picked
     * day.
     */
    private int period = 2; // default This month
    /**
     * Holds the date chosen in the picker; it starts at the current time and serves both as the
     * dialog's initial date and as the single day used by the Pick range.
     */
    private final Calendar pickedDay = Calendar.getInstance();
    /**
     * formatter prints plain two-decimal numbers for quantities, line amounts and CSV totals,
     * while money adds grouping for displayed totals, so 1234.5 becomes "1234.50" and "1,234.50".
     */
    private final NumberFormat formatter = new DecimalFormat("#0.00");
    private final NumberFormat money = new DecimalFormat("#,##0.00");
    /**
     * Set once in onCreate; when empty, amount() prints the number with no prefix.
     */
    private String currency = "";

    /**
     * Kept sorted newest first by loadPurchases; applyFilter keeps this order, and the day headers
     * depend on it.
     */
    private List<Purchase> allPurchases = new ArrayList<Purchase>();
    /**
     * Replaced, not cleared, on every applyFilter, so the export click always reads the latest
     * result.
     */
    private List<Purchase> filteredBills = new ArrayList<Purchase>(); // filtered bills (export source)
    /**
     * Filled by loadPurchases so list rows show an item count without walking each bill's
     * collection on every bind.
     */
    private final Map<Long, Integer> itemCounts = new HashMap<Long, Integer>(); // purchase id -> item count

    private PurchaseAdapter adapter;
    // Mixed rows: a String is a day header, a Purchase is a bill row.
    private final List<Object> rows = new ArrayList<Object>();

    // Debounce the search box: the filter is applied 300 ms after the last keystroke.
    private final Handler searchHandler = new Handler();
    /**
     * Posted by the search watcher and removed on every keystroke and in onDestroy, so the filter
     * runs only once typing pauses.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            applyFilter();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts StrictMode thread checks because the DaoService queries below, and the one in
        // showDetails, run on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // layoutInflater and dataContainer come from the base activity; the report layout is
        // inflated into that container at full size.
        layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        screen = (LinearLayout) layoutInflater.inflate(R.layout.activity_purchase_report, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dataContainer.addView(screen);
        cont = this;
        DaoService.getInstance(cont);

        lvPrPurchases = (ListView) screen.findViewById(R.id.lvPrPurchases);
        txtPrEmpty = (TextView) screen.findViewById(R.id.txtPrEmpty);
        txtPrCount = (TextView) screen.findViewById(R.id.txtPrCount);
        txtPrTotal = (TextView) screen.findViewById(R.id.txtPrTotal);
        txtPrVendors = (TextView) screen.findViewById(R.id.txtPrVendors);
        spinPrVendor = (Spinner) screen.findViewById(R.id.spinPrVendor);
        edtPrSearch = (EditText) screen.findViewById(R.id.edtPrSearch);
        layPrPeriods = (LinearLayout) screen.findViewById(R.id.layPrPeriods);

        adapter = new PurchaseAdapter();
        lvPrPurchases.setAdapter(adapter);
        // Wires the export button now; the handler reads filteredBills only when clicked.
        exportSaleByCatCSV(screen.findViewById(R.id.btnLgExport));

        try {
            // Reads the settings record with id 1; a missing record, a null currency or any
            // exception leaves the prefix empty.
            AppSetting s = (AppSetting) DaoService.getInstance(cont)
                    .executeService("AppSetting", "get", new BaseEntity(1L), null);
            currency = (s != null && s.getCurrency() != null) ? s.getCurrency().trim() : "";
        } catch (Exception e) { currency = ""; }

        // loadPurchases must run before loadVendors because the vendor list is built from
        // allPurchases, and both must run before the vendor preselect below.
        loadPurchases();
        loadVendors();

        // Opened for a single vendor: pre-filter to it.
        String targetVendor = getIntent().getStringExtra(EXTRA_VENDOR_NAME);
        // Without this extra the report keeps the default This month period and all vendors.
        if (targetVendor != null) {
            period = 3; // All period, otherwise older bills would be hidden
            // If no spinner entry equals the name, the selection stays on All vendors while the
            // period is still switched to All.
            for (int i = 0; i < spinPrVendor.getCount(); i++) {
                if (targetVendor.equals(spinPrVendor.getItemAtPosition(i).toString())) {
                    spinPrVendor.setSelection(i);
                }
            }
        }
        // Built after the period may have changed to 3, so the All chip shows as selected.
        buildPeriods();

        edtPrSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Restart the 300 ms timer on every keystroke.
                searchHandler.removeCallbacks(searchRunnable);
                // Typing "123" quickly schedules one filter run 300 ms after the last digit, not
                // three runs.
                searchHandler.postDelayed(searchRunnable, 300);
            }
        });

        // Initial fill; the spinner's own selection callback may call applyFilter again once it is
        // laid out.
        applyFilter();
    }

    @Override protected void onDestroy() {
        // Drops a pending search run so applyFilter does not touch views after the activity is
        // destroyed.
        searchHandler.removeCallbacks(searchRunnable);
        super.onDestroy();
    }

    /* ------------------------------------------------------------------ */

    private String amount(double v) {
        // With currency "$" and 1500, the result is "$ 1,500.00"; with an empty currency it is
        // "1,500.00".
        return (currency.length() > 0 ? currency + " " : "") + money.format(v);
    }

    /**
     * Any exception while reading the vendor, as well as a null or empty name, yields "Unknown
     * vendor", so all such bills share one spinner entry and count as one vendor.
     */
    private String vendorName(Purchase p) {
        try {
            String n = p.getVendorForeignp().getVendNamenew();
            return (n == null || n.length() == 0) ? "Unknown vendor" : n;
        } catch (Exception e) { return "Unknown vendor"; }
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, dp(12) is 31.5 + 0.5, which truncates to 32.
     */
    private int dp(int d) { return (int) (d * getResources().getDisplayMetrics().density + 0.5f); }

    private void loadPurchases() {
        // Load every purchase, ordered newest first (date, then id).
        long totalpurchase = (Long) DaoService.getInstance(cont)
                .executeService("Purchase", "count", new Purchase(), null);
        // Passes the purchase count as the maximum record setting for the find call that follows.
        ExtraParams params = new ExtraParams();
        params.setMaxrecord(totalpurchase);
        allPurchases = (List<Purchase>) DaoService.getInstance(cont)
                .executeService("Purchase", "find", new Purchase(), params);
        // Sorts newest payment date first; bills with equal dates are ordered by the higher id
        // first.
        Collections.sort(allPurchases, new Comparator<Purchase>() {
            @Override
            public int compare(Purchase a, Purchase b) {
                int cmp = b.getPaymentDatep().compareTo(a.getPaymentDatep());
                return cmp != 0 ? cmp : Long.compare(b.getId(), a.getId());
            }
        });
        // Rebuilt on each load; a bill whose product collection cannot be read is counted as 0
        // items.
        itemCounts.clear();
        for (Purchase p : allPurchases) {
            int n = 0;
            try { n = p.getPurchaseProductCollection().size(); } catch (Exception e) { n = 0; }
            itemCounts.put(p.getId(), n);
        }
    }

    /**
     * Vendor names are added in first-seen order over the sorted purchases, so the vendor with the
     * most recent bill comes right after All vendors; duplicates are skipped.
     */
    private void loadVendors() {
        List<String> vendors = new ArrayList<String>();
        vendors.add(ALL_VENDORS);
        for (Purchase p : allPurchases) {
            String n = vendorName(p);
            if (!vendors.contains(n)) vendors.add(n);
        }
        ArrayAdapter<String> vadapter = new ArrayAdapter<String>(cont,
                R.layout.spinner_item_modern, vendors);
        vadapter.setDropDownViewResource(R.layout.spinner_dropdown_modern);
        spinPrVendor.setAdapter(vadapter);
        // A selection change re-runs the filter with the new vendor text.
        spinPrVendor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                applyFilter();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /* ---------------- period chips + calendar pick ---------------------- */

    private void buildPeriods() {
        // Removes and recreates every chip on each call, so the highlight and the Pick label
        // always match the current period.
        layPrPeriods.removeAllViews();
        for (int i = 0; i < PERIODS.length; i++) {
            final int index = i;
            TextView chip = new TextView(this);
            String label = PERIODS[i];
            // The Pick chip shows the chosen day, for example "05 Mar", only while Pick is the
            // active period; otherwise it reads "Pick".
            if (i == PERIOD_PICK && period == PERIOD_PICK) {
                label = new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(pickedDay.getTime());
            }
            chip.setText(label);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            boolean on = (i == period);
            int chipBg = on ? R.drawable.bg_lg_chip_selected : R.drawable.bg_lg_chip_plus;
            chip.setBackgroundResource(chipBg);
            chip.setTextColor(ContextCompat.getColor(this, on ? R.color.white : R.color.colorPrimary));
            if (i == PERIOD_PICK) {
                chip.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lg_calendar, 0, 0, 0);
                chip.setCompoundDrawablePadding(dp(4));
                // mutate() gives this chip its own drawable state, so the white or primary tint is
                // not shared with other users of the calendar icon.
                Drawable[] dr = chip.getCompoundDrawables();
                if (dr[0] != null) {
                    dr[0].mutate().setColorFilter(
                            on ? 0xffffffff : ContextCompat.getColor(this, R.color.colorPrimary),
                            PorterDuff.Mode.SRC_IN);
                }
            }
            chip.setGravity(android.view.Gravity.CENTER_VERTICAL);
            chip.setPadding(dp(12), dp(6), dp(12), dp(6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(6);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Tapping Pick changes nothing until a date is set; cancelling the picker
                    // keeps the previous period.
                    if (index == PERIOD_PICK) {
                        pickDay();
                    } else {
                        period = index;
                        buildPeriods();
                        applyFilter();
                    }
                }
            });
            layPrPeriods.addView(chip, lp);
        }
    }

    private void pickDay() {
        DatePickerDialog dlg = new DatePickerDialog(cont, new DatePickerDialog.OnDateSetListener() {
            @Override public void onDateSet(DatePicker view, int year, int month, int day) {
                // The picker's month is zero-based, like Calendar's, so it is stored as given.
                pickedDay.set(year, month, day);
                period = PERIOD_PICK;
                buildPeriods();
                applyFilter();
            }
        }, pickedDay.get(Calendar.YEAR), pickedDay.get(Calendar.MONTH), pickedDay.get(Calendar.DAY_OF_MONTH));
        dlg.show();
    }

    /**
     * Builds a half-open range: start is midnight of today, or of the picked day, and end is the
     * next midnight. Last 7 days then moves start back six days, and This month moves it to day 1.
     * For a day in mid-month, 7 days covers that day and the six days before it, up to the next
     * midnight.
     */
    private boolean inPeriod(Purchase p) {
        if (period == 3) return true; // All
        Calendar start = Calendar.getInstance();
        if (period == PERIOD_PICK) start.setTime(pickedDay.getTime());
        start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        if (period == 1) start.add(Calendar.DAY_OF_MONTH, -6);        // last 7 days
        else if (period == 2) start.set(Calendar.DAY_OF_MONTH, 1);    // this month
        // Bills are compared by payment date in milliseconds; the end bound is exclusive.
        long time = p.getPaymentDatep().getTime();
        return time >= start.getTimeInMillis() && time < end.getTimeInMillis();
    }

    private void applyFilter() {
        // A missing selection is treated as All vendors.
        String vendorSel = (spinPrVendor.getSelectedItem() == null) ? ALL_VENDORS
                : spinPrVendor.getSelectedItem().toString();
        String query = edtPrSearch.getText().toString().trim();

        filteredBills = new ArrayList<Purchase>();
        Set<String> vendorSet = new HashSet<String>();
        double sum = 0;
        for (Purchase p : allPurchases) {
            if (!inPeriod(p)) continue;
            if (!ALL_VENDORS.equals(vendorSel) && !vendorSel.equals(vendorName(p))) continue;
            // The search is a substring match on the bill id's digits, so "12" matches bills 12,
            // 120 and 312.
            if (query.length() > 0
                    && !String.valueOf(p.getBillidp()).contains(query)) continue;
            filteredBills.add(p);
            vendorSet.add(vendorName(p));
            // The total sums grand totals of the bills that passed all three filters.
            sum += p.getGrandTotalp();
        }
        txtPrCount.setText("" + filteredBills.size());
        txtPrTotal.setText(amount(sum));
        txtPrVendors.setText("" + vendorSet.size());

        // Build mixed rows (day headers + bills).
        rows.clear();
        // Because filteredBills stays newest first, a header is inserted only when dayLabel's text
        // differs from the previous bill's, so bills that share a label sit under one header.
        Calendar cal = Calendar.getInstance();
        String lastHeader = null;
        for (Purchase p : filteredBills) {
            cal.setTime(p.getPaymentDatep());
            String header = LadgerAllProductReport.dayLabel(cal);
            if (!header.equals(lastHeader)) { rows.add(header); lastHeader = header; }
            rows.add(p);
        }
        // The adapter reads rows directly, so this notify must follow the rebuild.
        adapter.notifyDataSetChanged();
        boolean empty = filteredBills.isEmpty();
        lvPrPurchases.setVisibility(empty ? View.GONE : View.VISIBLE);
        txtPrEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        // Tells an empty database apart from filters that exclude every bill.
        txtPrEmpty.setText(allPurchases.isEmpty()
                ? "No purchases yet." : "No purchases match these filters.");
    }

    /* ------------------- bill details (line items) ---------------------- */

    private void showDetails(final Purchase p) {
        // Copies the bill's items; if reading the collection fails midway, the partial list is
        // cleared and the dialog shows zero items.
        final List<PurchaseProduct> items = new ArrayList<PurchaseProduct>();
        try {
            for (PurchaseProduct it : p.getPurchaseProductCollection()) items.add(it);
        } catch (Exception e) { items.clear(); }

        // Product images for items that link to a real product (ppitmidd).
        final Map<Integer, String> images = new HashMap<Integer, String>();
        // Maps every product id, narrowed to int, to its stored image string; any failure leaves
        // the map empty, and all rows fall back to the placeholder.
        try {
            long totalproduct = (Long) DaoService.getInstance(cont)
                    .executeService("Product", "count", new Product(), null);
            ExtraParams params = new ExtraParams();
            params.setMaxrecord(totalproduct);
            List<Product> products = (List<Product>) DaoService.getInstance(cont)
                    .executeService("Product", "find", new Product(), params);
            for (Product product : products) {
                images.put((int) product.getId(), product.getPrdImage());
            }
        } catch (Exception e) { images.clear(); }

        // The transparent window background lets the layout's own background show, and the width
        // is stretched to the screen.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_purchase_details);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        String billTime = invoiceLabel(p) + " · "
                + new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.ENGLISH).format(p.getPaymentDatep());
        ((TextView) dialog.findViewById(R.id.txtPdVendor)).setText(vendorName(p));
        ((TextView) dialog.findViewById(R.id.txtPdMeta)).setText(billTime);
        // Quantities are summed across units: items of 1.5 and 3 give "2 items · 4.50 qty".
        double qtyTotal = 0;
        for (PurchaseProduct it : items) qtyTotal += it.getPitemQty();
        ((TextView) dialog.findViewById(R.id.txtPdSummary)).setText(
                items.size() + (items.size() == 1 ? " item" : " items")
                        + " · " + formatter.format(qtyTotal) + " qty");
        ((TextView) dialog.findViewById(R.id.txtPdTotal)).setText(amount(p.getGrandTotalp()));

        ListView lv = (ListView) dialog.findViewById(R.id.lvPdItems);
        // More than five items caps the list at 300 dp; five or fewer keep the layout's height.
        if (items.size() > 5) {
            lv.getLayoutParams().height = dp(300);
        }
        lv.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int position) { return items.get(position); }
            @Override public long getItemId(int position) { return position; }
            // Recycled row views are reused, so every field, including image visibility, is set on
            // each bind.
            @Override public View getView(int pos, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.item_purchase_detail, parent, false);
                }
                PurchaseProduct it = items.get(pos);
                ((TextView) convertView.findViewById(R.id.txtPdName)).setText(it.getPitemName());
                ((TextView) convertView.findViewById(R.id.txtPdLine)).setText(itemLine(it));
                ((TextView) convertView.findViewById(R.id.txtPdAmount)).setText(
                        formatter.format(it.getPitemTtlPrice() == null ? 0 : it.getPitemTtlPrice()));
                // Product image when the line links to a stored product,
                // otherwise the placeholder.
                ImageView img = (ImageView) convertView.findViewById(R.id.imgPdThumb);
                // Only image strings longer than 10 characters are loaded, at size 96; shorter
                // strings, a missing product or a failed load leave bm null.
                String ims = images.get(it.getPpitmidd());
                Bitmap bm = null;
                if (ims != null && ims.length() > 10) {
                    try { bm = GridImageCache.load(ims, 96); } catch (Exception e) { bm = null; }
                }
                // Image and placeholder visibility are both set each time because a recycled row
                // may have shown the other one before.
                img.setImageBitmap(bm);
                img.setVisibility(bm != null ? View.VISIBLE : View.GONE);
                convertView.findViewById(R.id.imgPdPlaceholder)
                        .setVisibility(bm != null ? View.GONE : View.VISIBLE);
                return convertView;
            }
        });

        // The X button and the Close button share one dismiss listener.
        View.OnClickListener close = new View.OnClickListener() {
            @Override public void onClick(View v) { dialog.dismiss(); }
        };
        dialog.findViewById(R.id.btnPdX).setOnClickListener(close);
        dialog.findViewById(R.id.btnPdClose).setOnClickListener(close);
        dialog.findViewById(R.id.btnPdShare).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Builds plain text with one line per item, such as "Apples  2.00 kg @ 50.00 =
                // 100.00", followed by the bill total.
                StringBuilder sb = new StringBuilder();
                sb.append("Purchase - ").append(vendorName(p)).append('\n').append(billTime).append("\n\n");
                for (PurchaseProduct it : items) {
                    sb.append(it.getPitemName()).append("  ")
                            .append(formatter.format(it.getPitemQty())).append(' ')
                            .append(it.getPitmbaseunt() == null ? "" : it.getPitmbaseunt())
                            .append(" @ ").append(formatter.format(
                                    it.getPitemPrice() == null ? 0 : it.getPitemPrice()))
                            .append(" = ").append(formatter.format(
                                    it.getPitemTtlPrice() == null ? 0 : it.getPitemTtlPrice()))
                            .append('\n');
                }
                sb.append("\nTotal: ").append(amount(p.getGrandTotalp()));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, sb.toString());
                // The chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(share, "Share purchase"));
            }
        });
        dialog.show();
    }

    private String invoiceLabel(Purchase p) {
        // A bill id of 0 or below is shown as "No invoice no" rather than "Inv 0".
        return p.getBillidp() > 0 ? "Inv " + p.getBillidp() : "No invoice no";
    }

    /**
     * For category "Fruit", qty 2, unit "kg" and price 50 it returns "Fruit · 2.00 kg @ 50.00";
     * without a category only the part after the dot is returned.
     */
    private String itemLine(PurchaseProduct it) {
        String cat = "";
        try {
            cat = it.getPcatForeign().getCategoryName();
        } catch (Exception e) { cat = ""; }
        String unit = it.getPitmbaseunt() == null ? "" : it.getPitmbaseunt();
        String qty = formatter.format(it.getPitemQty()) + (unit.length() > 0 ? " " + unit : "")
                + " @ " + formatter.format(it.getPitemPrice() == null ? 0 : it.getPitemPrice());
        return (cat != null && cat.length() != 0) ? cat + " · " + qty : qty;
    }

    /* ---------------------------- export -------------------------------- */

    private void exportSaleByCatCSV(View btnLgExport) {
        btnLgExport.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // This local formatter shadows the field of the same name, which is why the total
                // below uses PurchaseReport.this.formatter; the date pattern uses the default
                // locale.
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                List<List<String>> rla = new ArrayList<List<String>>();
                for (Purchase p : filteredBills) {
                    rla.add(Arrays.asList(formatter.format(p.getPaymentDatep()),
                            p.getBillidp() + "", PurchaseReport.this.formatter.format(p.getGrandTotalp()),
                            vendorName(p)));
                }
                // Rows are written in filteredBills order under the four column titles.
                ReportExport.export(cont, "purchasereport",
                        Arrays.asList("Purchase Date", "Purchase Bill-ID", "Purchase Total", "Vendor Name"), rla);
            }
        });
    }

    /* ---------------------------- adapter ------------------------------- */

    class PurchaseAdapter extends BaseAdapter {

        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        /**
         * Two view types keep header views and bill views in separate recycle pools, which the
         * casts in getView depend on.
         */
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int position) {
            // Strings are day headers (type 0) and anything else is a bill (type 1).
            return rows.get(position) instanceof String ? 0 : 1;
        }
        /**
         * Rows are never enabled, so the list's own item clicks and selection are off; bill rows
         * take taps through the listener set in getView.
         */
        @Override public boolean isEnabled(int position) { return false; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            Object row = rows.get(pos);
            if (row instanceof String) {
                if (convertView == null) {
                    // The header layout's root is cast straight to TextView, so it must be one.
                    convertView = layoutInflater.inflate(R.layout.item_ledger_day, parent, false);
                }
                ((TextView) convertView).setText((String) row);
                return convertView;
            }
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_purchase_report, parent, false);
            }
            final Purchase p = (Purchase) row;
            // A bill missing from the cache shows 0 items.
            Integer cnt = itemCounts.get(p.getId());
            int itemCount = cnt == null ? 0 : cnt;
            ((TextView) convertView.findViewById(R.id.txtPrVendor)).setText(vendorName(p));
            ((TextView) convertView.findViewById(R.id.txtPrMeta)).setText(
                    invoiceLabel(p) + " · "
                            + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(p.getPaymentDatep())
                            + " · " + itemCount + (itemCount == 1 ? " item" : " items"));
            ((TextView) convertView.findViewById(R.id.txtPrAmount)).setText(amount(p.getGrandTotalp()));
            // Set on every bind so a recycled view opens the bill it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showDetails(p);
                }
            });
            return convertView;
        }
    }

    @Override
    public void onBackPressed() { // Move to parent Activity
        // The base call closes this screen; a report opened for one vendor stops there, and any
        // other opening also starts PurchaseActivity.
        super.onBackPressed();
        finish();
        if (getIntent().getStringExtra(EXTRA_VENDOR_NAME) != null) return;
        Intent intent = new Intent(this, PurchaseActivity.class);
        startActivity(intent);
    }
}
