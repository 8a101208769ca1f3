/*
 * Lists the sales bills of the chosen report period, narrows them by a payment chip and a search
 * box, totals what remains, and lets each bill be viewed, reprinted or exported. onResume and
 * every period change call load, which fetches the period's sales through ReportData and caches an
 * item count per sale, then calls applyFilter. applyFilter rebuilds the shown list, which
 * BillAdapter, the row click handler and export all read, so they always agree on what is visible.
 * A row tap opens showBill as a dialog, while a row's print button runs showBill in print mode;
 * both reload the sale by id and attach credit ledger rows for credit sales before printing.
 */
package com.selrolia.offlinefruitvegpos.feature.reports.summary;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.CreditAccounts;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.CustomerLedger;
import com.selrolia.offlinefruitvegpos.data.model.PrintSettings;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.data.model.SaleProduct;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportData;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportExport;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportPeriod;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.hardware.printer.InbuiltPrinterActivity;
import com.selrolia.offlinefruitvegpos.hardware.printer.PrintUtil;
import com.selrolia.offlinefruitvegpos.hardware.printer.UsbAdmin;
import com.selrolia.offlinefruitvegpos.hardware.printer.UsbPrinterActivity;
import com.selrolia.offlinefruitvegpos.online.InvoiceApi;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sales summary — every bill, newest first; search/filter, export, reprint.
 */
public class SalesHistory extends PocketClinicalBaseActivity {

    /**
     * Chip labels, indexed in step with PAYMENT_KEYS so chip index n filters on PAYMENT_KEYS[n].
     */
    private static final String[] PAYMENTS = {"All", "Cash", "UPI", "Credit"};
    /**
     * Keys compared with ReportData.method(sale); index 0 is never compared because applyFilter
     * only checks keys when payment is above 0.
     */
    private static final String[] PAYMENT_KEYS = {"", "cash", "upi", "credit"};

    private View screen;
    private ListView listView;
    private TextView txtEmpty;
    private ReportPeriod period;
    private LinearLayout layPayments;
    private EditText edtSearch;
    private Context cont;

    /**
     * Selected chip index into PAYMENTS and PAYMENT_KEYS; 0 means all payment methods.
     */
    private int payment = 0;
    /**
     * Every sale of the current period as fetched by load; applyFilter only reads it, never
     * refetches.
     */
    private final List<Sale> allSales = new ArrayList<>();
    /**
     * Filtered subset in display order; list positions, adapter rows and export rows all index
     * this list.
     */
    private final List<Sale> shown = new ArrayList<>();
    /**
     * Product counts keyed by sale id, filled in load so getView reads a cached number instead of
     * the sale's product collection on every bind.
     */
    private final Map<Long, Integer> itemCounts = new HashMap<>();
    private BillAdapter adapter;
    /**
     * Time-only format used by the adapter for the first two periods; dayTimeFmt is used for the
     * rest.
     */
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    private final SimpleDateFormat dayTimeFmt = new SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cont = this;

        DaoService.getInstance(this);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so full-size layout params are set explicitly before adding
        // it to the inherited dataContainer.
        screen = layoutInflater.inflate(R.layout.activity_sales_summary, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dataContainer.addView(screen);

        ReportUi.header(screen, R.drawable.ic_rp_receipt, "Sales summary", "Every bill, newest first");

        listView = screen.findViewById(R.id.lvRpRows);
        txtEmpty = screen.findViewById(R.id.txtRpEmpty);
        edtSearch = screen.findViewById(R.id.edtRpSearch);

        adapter = new BillAdapter();
        listView.setAdapter(adapter);
        // The position indexes shown, matching the adapter's getCount; false makes showBill open
        // the receipt dialog rather than print.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showBill(shown.get(position), false);
            }
        });

        // The listener reloads from the database on each period change, since a new range needs a
        // new fetch, not just a refilter.
        period = new ReportPeriod(cont, (LinearLayout) screen.findViewById(R.id.layRpPeriods),
                0, new ReportPeriod.Listener() {
            @Override
            public void onPeriodChanged() {
                load();
            }
        });

        layPayments = (LinearLayout) screen.findViewById(R.id.layRpExtras);
        // Chips are drawn once here so they exist before the first load in onResume.
        buildPayments();

        // Every edit refilters the cached allSales in memory; no database query runs while typing.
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

        screen.findViewById(R.id.btnRpExport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the bills each time the screen returns to
        // the front; onResume also follows onCreate, so the first load happens here.
        load();
    }

    private void buildPayments() {
        // The chip listener calls buildPayments again so the highlighted chip follows the new
        // payment index, then refilters.
        ReportUi.chips(cont, layPayments, PAYMENTS, payment, -1, 0, new ReportUi.ChipListener() {
            @Override
            public void onChip(int index) {
                payment = index;
                buildPayments();
                applyFilter();
            }
        });
    }

    /**
     * Replaces both caches for the period from period.from() to period.to(), then refilters so the
     * current search text and chip still apply to the new data.
     */
    private void load() {
        allSales.clear();
        allSales.addAll(ReportData.sales(cont, period.from(), period.to()));
        itemCounts.clear();
        for (Sale sale : allSales) {
            int count = 0;
            // A failure reading the product collection counts as zero items, so one unreadable
            // sale does not stop the whole load.
            try {
                count = sale.getSaleProductCollection().size();
            } catch (Exception e) {
            }
            itemCounts.put(sale.getId(), count);
        }
        applyFilter();
    }
    /**
     * Shared by the list, the search and the export so the bill number looks the same everywhere.
     */
    private String billNo(Sale sale) {
        return Apputil.displayInvoiceId(cont, sale);
    }

    /**
     * Keeps a sale when its payment key matches (or All is chosen) and, if the query is non-empty,
     * the lowercased query occurs in the name, mobile or bill text; totals and the four KPI tiles
     * cover only kept sales.
     */
    private void applyFilter() {
        String q = edtSearch.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        shown.clear();
        double total = 0, discount = 0, tax = 0;
        for (Sale s : allSales) {
            // Example: payment 2 keeps only sales whose ReportData.method is "upi".
            if (payment > 0 && !PAYMENT_KEYS[payment].equals(ReportData.method(s))) continue;
            if (q.length() > 0) {
                String cust = s.getCustName() == null ? "" : s.getCustName().toLowerCase(Locale.ENGLISH);
                // The mobile is matched as stored, without lowercasing, so digit queries such as
                // "98" match "9876…".
                String mob = s.getCustMobile() == null ? "" : s.getCustMobile();
                // The display number and raw bill id are joined, so a query can match either form
                // of the bill number.
                String bill = (billNo(s).toLowerCase(Locale.ENGLISH) + " " + s.getBillid());
                if (!cust.contains(q) && !mob.contains(q) && !bill.contains(q)) continue;
            }
            shown.add(s);
            total += s.getGrandTotal();
            discount += s.getDiscountTotal();
            tax += s.getTaxTotal();
        }
        ReportUi.kpi(screen, 0, "Grand total", ReportUi.money(total));
        ReportUi.kpi(screen, 1, "Bills", String.valueOf(shown.size()));
        ReportUi.kpi(screen, 2, "Discount", ReportUi.money(discount));
        ReportUi.kpi(screen, 3, "Tax", ReportUi.money(tax));
        // The adapter is notified before the empty-state swap so the list shows the new rows when
        // it becomes visible.
        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Exports shown rather than allSales, so the file holds exactly the filtered and searched
     * bills on screen.
     */
    private void export() {
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
        List<List<String>> rows = new ArrayList<>();
        for (Sale s : shown) {
            String cust = s.getCustName() == null ? "" : s.getCustName();
            String mob = s.getCustMobile() == null ? "" : s.getCustMobile();
            // Column order must match the header list passed to ReportExport below.
            rows.add(Arrays.asList(
                    fmt.format(s.getPaymentDate()),
                    billNo(s),
                    ReportUi.plain(s.getGrandTotal()),
                    ReportUi.plain(s.getSubTotal()),
                    ReportUi.plain(s.getTaxTotal()),
                    ReportUi.plain(s.getDiscountTotal()),
                    InvoiceApi.rcPaymentLabel(s.getPaymentMethod()),
                    (cust + " " + mob).trim()));
        }
        ReportExport.export(cont, "salessummary",
                Arrays.asList("Date / Time", "Bill no", "Grand total", "Sub total", "Tax total", "Discount total", "Payment", "Customer"),
                rows);
    }

    /**
     * Returns ledger rows only for credit sales (case-insensitive), starting at the first "Sale"
     * entry whose saleRef equals the invoice id and taking at most five rows; e.g. a 12-row ledger
     * matched at index 9 gives rows 9 to 11.
     */
    private List<InvoiceApi.LedgerEntry> creditLedger(Sale sale) {
        ArrayList<InvoiceApi.LedgerEntry> empty = new ArrayList<InvoiceApi.LedgerEntry>();
        if (!"credit".equalsIgnoreCase(sale.getPaymentMethod())) return empty;
        try {
            // A missing or non-numeric store customer id throws here and ends in the catch, giving
            // an empty list and a receipt with no credit section.
            long customerId = Long.parseLong(sale.getStoreCustomerId());
            List<CustomerLedger> ledger =
                    CreditAccounts.entries(cont, customerId, 0L);
            for (int i = 0; i < ledger.size(); i++) {
                CustomerLedger row = ledger.get(i);
                if ("Sale".equals(row.getTxnType())
                        && row.getSaleRef().equals(sale.getInvoiceId())) {
                    return CreditAccounts.toLedgerEntries(
                            ledger.subList(i, Math.min(ledger.size(), i + 5)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return empty;
    }

    private void showBill(Sale listed, boolean print) {
        // Re-loaded fresh from the database by id
        final NumberFormat df = new DecimalFormat("#0.00");
        final SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
        // Print settings are read from the row with id 1, as the shared settings row.
        PrintSettings printSett = DaoService.dbHelper.queryById(1L, PrintSettings.class);
        // The sale passed in comes from the list; this fresh copy supplies products and totals for
        // the receipt and print.
        final Sale sale = (Sale) DaoService.getInstance(cont).executeService("Sale", "get", new BaseEntity(listed.getId()), null);
        final AppSetting generalSett = (AppSetting) DaoService.getInstance(cont).executeService("AppSetting", "get", new BaseEntity(1L), null);
        // Fetched before the print branch so direct printing and the dialog's print button both
        // pass the same ledger rows.
        final List<InvoiceApi.LedgerEntry> ledgerRows = creditLedger(sale);

        if (print) {
            print(sale, printSett, generalSett, ledgerRows);
            return;
        }

        final Dialog dialog = new Dialog(cont);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // 1 is Window.FEATURE_NO_TITLE; it must be requested before setContentView or the window
        // rejects it.
        dialog.requestWindowFeature(1);
        View root = layoutInflater.inflate(R.layout.billreceipt, null);
        dialog.setContentView(root);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ((TextView) root.findViewById(R.id.billstorename)).setText("" + generalSett.getStoreName());
        String address = generalSett.getStreet1() + " " + generalSett.getStreet2() + " " + generalSett.getSuburb() + " " + generalSett.getCity() + " " + generalSett.getPostcode() + " " + generalSett.getState();
        ((TextView) root.findViewById(R.id.billstoreaddress)).setText(address);
        ((TextView) root.findViewById(R.id.billstorephone)).setText("Contact No.: " + generalSett.getPhone());
        ((TextView) root.findViewById(R.id.billnumber)).setText("Invoice #: " + sale.getBillid());
        ((TextView) root.findViewById(R.id.billdatetime)).setText("Date : " + fmt.format(sale.getPaymentDate()));
        ((TextView) root.findViewById(R.id.billcustname)).setText(sale.getCustName());
        ((TextView) root.findViewById(R.id.billcustmobile)).setText(sale.getCustMobile());
        ((TextView) root.findViewById(R.id.billsubtotal)).setText(df.format(sale.getSubTotal()));
        ((TextView) root.findViewById(R.id.billtax)).setText(df.format(sale.getTaxTotal()));
        ((TextView) root.findViewById(R.id.billdiscount)).setText(df.format(sale.getDiscountTotal()));
        ((TextView) root.findViewById(R.id.billtotal)).setText(df.format(sale.getGrandTotal()));
        // The payment line is optional in the receipt layout, so it is filled only when the view
        // exists.
        TextView buid_payment = root.findViewById(R.id.billpayment);
        if (buid_payment != null) {
            buid_payment.setText("Payment: " + InvoiceApi.rcPaymentLabel(sale.getPaymentMethod()));
        }

        LinearLayout container = (LinearLayout) root.findViewById(R.id.billitemscontainer);
        // Clears the container so only this sale's products appear as rows.
        container.removeAllViews();
        for (SaleProduct item : sale.getSaleProductCollection()) {
            View row = layoutInflater.inflate(R.layout.billlistview, container, false);
            ((TextView) row.findViewById(R.id.billtxtitem)).setText("" + item.getItemName());
            ((TextView) row.findViewById(R.id.billtxtqty)).setText("" + item.getItemQty());
            ((TextView) row.findViewById(R.id.billtxtrate)).setText(df.format(item.getItemPrice()));
            ((TextView) row.findViewById(R.id.billtxtvalue)).setText(df.format(item.getItemTtlPrice()));
            container.addView(row);
        }

        // Copies captured by the print button listener below.
        final PrintSettings ps = printSett;
        final AppSetting sett = generalSett;
        LinearLayout layoutBillCreditInfo = root.findViewById(R.id.layoutBillCreditInfo);
        LinearLayout layoutBillLedger = root.findViewById(R.id.layoutBillLedger);
        LinearLayout layoutLedgerRows = root.findViewById(R.id.layoutLedgerRows);
        // Credit sections appear only when creditLedger found rows; their views are null-checked
        // because the receipt layout may lack them.
        if (!ledgerRows.isEmpty()) {
            if (layoutBillCreditInfo != null) {
                ((TextView) root.findViewById(R.id.txtBillCreditCustomerName))
                        .setText("Customer: " + sale.getCustName());
                ((TextView) root.findViewById(R.id.txtBillCreditPrevBal))
                        .setText(InvoiceApi.formatLedgerBalance(InvoiceApi.ledgerPreviousBalance(ledgerRows)));
                ((TextView) root.findViewById(R.id.txtBillCreditCurrentBal))
                        .setText(InvoiceApi.formatLedgerBalance(InvoiceApi.ledgerCurrentBalance(ledgerRows)));
                layoutBillCreditInfo.setVisibility(View.VISIBLE);
            }
            if (layoutBillLedger != null && layoutLedgerRows != null) {
                layoutLedgerRows.removeAllViews();
                for (InvoiceApi.LedgerEntry entry : ledgerRows) {
                    View row = layoutInflater.inflate(R.layout.ledger_transaction_row, layoutLedgerRows, false);
                    ((TextView) row.findViewById(R.id.txtLedgerDate)).setText(entry.transactionDate);
                    // Amount on the first line, with the transaction type added on a second line
                    // only when it is non-empty.
                    String amountText = "Rs."
                            + InvoiceApi.formatLedgerAmount(entry.entryType, entry.amount);
                    if (entry.transactionType.length() > 0) {
                        amountText += "\n(" + entry.transactionType + ")";
                    }
                    ((TextView) row.findViewById(R.id.txtLedgerAmount)).setText(amountText);
                    TextView txtLedgerBalance = (TextView) row.findViewById(R.id.txtLedgerBalance);
                    // The sign test is left to isLedgerBalanceCredit; the text shows the absolute
                    // value, e.g. 250.5 prints "Rs.250.50" with CREDIT in green or DEBIT in red.
                    boolean creditBalance = InvoiceApi.isLedgerBalanceCredit(entry.closingBalance);
                    txtLedgerBalance.setText(String.format("Rs.%.2f\n(%s)",
                            Math.abs(entry.closingBalance), creditBalance ? "CREDIT" : "DEBIT"));
                    txtLedgerBalance.setTextColor(Color.parseColor(creditBalance ? "#2E7D32" : "#C62828"));
                    layoutLedgerRows.addView(row);
                }
                layoutBillLedger.setVisibility(View.VISIBLE);
            }
        } else {
            if (layoutBillCreditInfo != null) layoutBillCreditInfo.setVisibility(View.GONE);
            if (layoutBillLedger != null) layoutBillLedger.setVisibility(View.GONE);
        }

        // Share PDF and Cash Calc work only on the sell screen's receipt.
        root.findViewById(R.id.billwhatsappbtnprint).setVisibility(View.GONE);
        root.findViewById(R.id.billbtncashcalc).setVisibility(View.GONE);
        ((Button) root.findViewById(R.id.billbtncancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((Button) root.findViewById(R.id.billbtnprint)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first so the receipt dialog is not left open behind any printer
                // activity started by print.
                dialog.dismiss();
                print(sale, ps, sett, ledgerRows);
            }
        });
        dialog.show();
    }

    /**
     * Builds the print job through PrintUtil, passing null instead of an empty ledger list, then
     * starts a printer activity based on saved preferences.
     */
    private void print(Sale sale, PrintSettings printSett, AppSetting generalSett, List<InvoiceApi.LedgerEntry> ledgerRows) {
        PrintUtil.print(sale, printSett, generalSett.getStoreName(), cont, "Yes", ledgerRows.isEmpty() ? null : ledgerRows);
        String btprinter = SharedPref.getString(cont, SharedPref.PRINTER);
        String btprintervalueprint = SharedPref.getString(cont, SharedPref.VALUEPRINTING);
        String usbprinter = SharedPref.getString(cont, SharedPref.USBPRINTER);
        String usbprintervalueprint = SharedPref.getString(cont, SharedPref.USBVALUEPRINTING);

        // A PRINTER value of "1" wins: the USB branch is checked only when it is not "1", and each
        // activity starts only when its VALUEPRINTING preference is non-empty.
        if (btprinter.equalsIgnoreCase("1")) {
            if (!btprintervalueprint.isEmpty()) {
                startActivity(new Intent(cont, InbuiltPrinterActivity.class));
            }
        } else {
            if (usbprinter.equalsIgnoreCase("1")) {
                // UsbAdmin is constructed whenever the USB preference is "1", even if no USB
                // printer activity is then started.
                new UsbAdmin(cont);
                if (!usbprintervalueprint.isEmpty()) {
                    startActivity(new Intent(cont, UsbPrinterActivity.class));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        Intent intent = new Intent(this, SellActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * One row = one bill: no, time, customer, items, method, total, reprint
     */
    private class BillAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int i) {
            return shown.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are list positions, not sale ids; the click handler relies only on position.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Rows are recycled, so every text, visibility and listener below is set on each bind
            // to drop the previous sale's values.
            View view = convertView != null ? convertView : layoutInflater.inflate(R.layout.item_sales_bill, parent, false);
            final Sale sale = shown.get(i);

            ((TextView) view.findViewById(R.id.txtRbBillNo)).setText("#" + billNo(sale));

            // The first two periods show the time only; the others also say which day
            boolean todayOnly = period.selected() == 0
                    || period.selected() == 1;
            ((TextView) view.findViewById(R.id.txtRbTime))
                    .setText((todayOnly ? timeFmt : dayTimeFmt).format(sale.getPaymentDate()));

            String cust = sale.getCustName() == null ? "" : sale.getCustName().trim();
            String mobile = sale.getCustMobile() == null ? "" : sale.getCustMobile().trim();
            ((TextView) view.findViewById(R.id.txtRbCustomer))
                    .setText(cust.length() > 0 ? cust : "Walk-in");
            Integer count = itemCounts.get(sale.getId());
            // A sale missing from itemCounts shows 0 items; the label is singular only for exactly
            // one.
            int items = count == null ? 0 : count;
            String itemsText = items + (items == 1 ? " item" : " items");
            ((TextView) view.findViewById(R.id.txtRbMeta))
                    .setText(mobile.length() > 0 ? mobile + " · " + itemsText : itemsText);

            ReportUi.paymentPill((TextView) view.findViewById(R.id.txtRbPayment), sale.getPaymentMethod());
            ((TextView) view.findViewById(R.id.txtRbTotal)).setText(ReportUi.money(sale.getGrandTotal()));

            TextView original = (TextView) view.findViewById(R.id.txtRbOriginal);
            // The struck-through amount is the pre-discount price, e.g. grand total 90 with
            // discount 10 shows 100; with no discount the view is hidden.
            if (sale.getDiscountTotal() > 0) {
                original.setText(ReportUi.plain(sale.getGrandTotal() + sale.getDiscountTotal()));
                original.setPaintFlags(original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                original.setVisibility(View.VISIBLE);
            } else {
                original.setVisibility(View.GONE);
            }

            // Set on each bind so a recycled row prints the sale it now shows; true skips the
            // dialog and prints at once.
            view.findViewById(R.id.btnRbPrint).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBill(sale, true);
                }
            });
            return view;
        }
    }
}
