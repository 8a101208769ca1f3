/*
 * Builds two modal dialogs for a store customer's credit account. One records a payment against
 * the customer's balance. The other lists the ledger entries with running balances and can export
 * them as a shared text file. Both dialogs come from newDialog, and closeOn wires their dismiss
 * buttons. A positive balance means money owed and a negative one an advance, and both balance
 * helpers treat anything within 0.004 of zero as settled. A saved payment runs onChanged, and the
 * ledger's Collect button closes the ledger and opens the payment dialog for the same customer.
 */
package com.selrolia.offlinefruitvegpos.feature.stock.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.db.CreditAccounts;
import com.selrolia.offlinefruitvegpos.data.model.CustomerLedger;
import com.selrolia.offlinefruitvegpos.data.model.StoreCustomer;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The customer credit dialogs — collect a payment and a full ledger statement with an
 * advance-aware balance trail. Entries are saved through {@link CreditAccounts}.
 */
public class CreditDialogs {

    /**
     * Host activity that supplies the dialogs' context, view inflation, resources and toasts, and
     * starts the share chooser.
     */
    private final Activity con;
    /** Fired after any change so the caller can refresh the card list. */
    private final Runnable onChanged;

    /**
     * Internal classification codes used only inside balanceInto to pick the colour and status
     * word together.
     */
    private static final int DUE = 1, ADVANCE = 2, SETTLED = 3;

    public CreditDialogs(Activity con, Runnable onChanged) {
        this.con = con;
        this.onChanged = onChanged;
    }

    /** Paints a signed running balance as its money amount + a "Due"/"Advance"/"Settled" word. */
    public static void balanceInto(double balance, TextView txt, TextView status) {
        // The 0.004 tolerance absorbs floating-point residue below half of a two-decimal unit,
        // e.g. 0.003 is SETTLED while -12.5 is ADVANCE.
        int kind = balance > 0.004 ? DUE : (balance < -0.004 ? ADVANCE : SETTLED);
        // Only the magnitude is shown; the sign is carried by the colour and the status word
        // instead, so -12.5 prints as 12.5 in green.
        txt.setText(ReportUi.money(Math.abs(balance)));
        txt.setTextColor(Color.parseColor(kind == DUE ? "#A32D2D" : (kind == ADVANCE ? "#0F6E56" : "#0B2E5C")));
        // The status view is optional; showLedger passes null because it only needs the coloured
        // amount.
        if (status != null) status.setText(kind == DUE ? "Due" : (kind == ADVANCE ? "Advance" : "Settled"));
    }

    /** Plain-words balance. */
    public static String balanceWords(double balance) {
        // Uses the same 0.004 tolerance as balanceInto so both helpers always agree on the
        // category.
        if (balance > 0.004) return ReportUi.money(balance) + " due";
        // Negated so an advance prints as a positive amount, e.g. -250 becomes money(250) followed
        // by " advance".
        if (balance < -0.004) return ReportUi.money(-balance) + " advance";
        return "settled";
    }

    /** Centered, full-width-on-phone credit dialog (transparent window, resizes for the soft keyboard). */
    private Dialog newDialog(int layout) {
        // Builds the shared frame for both dialogs; callers still wire buttons and must call show
        // themselves.
        final Dialog d = new Dialog(con);
        // Android requires requestWindowFeature before setContentView, otherwise it throws, so
        // this order must stay.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(layout);
        // A transparent window background lets the layout's own rounded background show instead of
        // the default dialog frame.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        WindowManager.LayoutParams p = d.getWindow().getAttributes();
        int screenW = con.getResources().getDisplayMetrics().widthPixels;
        // Width is the smaller of screen minus a 32dp margin and 460dp, e.g. a 360dp phone gets
        // 328dp while a 800dp tablet is capped at 460dp.
        p.width = Math.min(screenW - ReportUi.dp(con, 32), ReportUi.dp(con, 460));
        d.getWindow().setAttributes(p);
        // Resizes the window when the keyboard opens so the amount field and Confirm button stay
        // reachable.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return d;
    }

    /**
     * Every id must exist in the dialog's layout, since findViewById returns null for a missing
     * one and the listener call would then throw.
     */
    private void closeOn(final Dialog d, int... ids) {
        for (int id : ids) d.findViewById(id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { d.dismiss(); }
        });
    }

    // ---------------- Collect payment ----------------

    /**
     * Collect money against a due. Records a {@code Payment Collect} {@code CREDIT} entry.
     */
    public void showCollect(final StoreCustomer c) {
        final Dialog d = newDialog(R.layout.dialog_collect_credit);
        // The balance is captured once when the dialog opens; the quick chips and the "balance
        // after" line all use this snapshot.
        final double due = c.getBalance();
        ((TextView) d.findViewById(R.id.txtCpTitle)).setText("Collect payment");
        // The due reads straight on the header, red.
        ((TextView) d.findViewById(R.id.txtCpDue)).setText(Html.fromHtml(TextUtils.htmlEncode(c.getName()) + " · "
                + (due > 0.004 ? "due <font color='#A32D2D'><b>" + ReportUi.money(due) + "</b></font>" : balanceWords(due))));

        final EditText amount = (EditText) d.findViewById(R.id.edtCpAmount);
        final EditText remark = (EditText) d.findViewById(R.id.edtCpRemark);
        final RadioGroup mode = (RadioGroup) d.findViewById(R.id.rgCpMode);
        final TextView after = (TextView) d.findViewById(R.id.txtCpAfter);
        final TextView confirm = (TextView) d.findViewById(R.id.btnCpConfirm);
        final LinearLayout quick = (LinearLayout) d.findViewById(R.id.layCpQuick);

        // Quick amounts: Full due first, then round numbers.
        List<String> labels = new ArrayList<String>();
        // Parallel to labels: index i of each list describes the same chip.
        final List<Double> values = new ArrayList<Double>();
        // The Full due chip appears only when something is owed, rounded to two decimals, e.g.
        // 1234.567 becomes 1234.57.
        if (due > 0.004) { labels.add("Full due"); values.add(Math.round(due * 100) / 100.0); }
        // The three round amounts are always offered, even when they exceed the due, which would
        // leave an advance.
        for (double v : new double[]{500, 1000, 2000}) { labels.add(ReportUi.qty(v)); values.add(v); }
        for (int i = 0; i < labels.size(); i++) {
            // Copied into a final local so each click listener captures its own chip's amount.
            final double v = values.get(i);
            TextView chip = new TextView(con);
            chip.setText(labels.get(i));
            chip.setTextColor(con.getResources().getColor(R.color.colorPrimary));
            chip.setTextSize(12);
            chip.setBackgroundResource(R.drawable.bg_cc_quick);
            chip.setPadding(ReportUi.dp(con, 10), ReportUi.dp(con, 4), ReportUi.dp(con, 10), ReportUi.dp(con, 4));
            LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            chipLp.rightMargin = ReportUi.dp(con, 6);
            quick.addView(chip, chipLp);
            chip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Grouping commas are stripped because Double.parseDouble rejects them, so
                    // parse would otherwise read the chip amount as 0.
                    amount.setText(ReportUi.plain(v).replace(",", ""));
                    // Moves the cursor to the end so further typing appends to the chip amount.
                    amount.setSelection(amount.getText().length());
                }
            });
        }

        TextWatcher tw = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int cc) {}
            public void onTextChanged(CharSequence s, int a, int b, int cc) {}
            public void afterTextChanged(Editable s) {
                // Empty or unreadable text parses as 0, so the line then simply shows the current
                // due.
                double paid = parse(s.toString());
                // Overpaying is allowed and shows as an advance, e.g. due 1500 with 2000 typed
                // gives -500, read as "500 advance".
                after.setText("Balance after: " + balanceWords(due - paid));
                confirm.setText(paid > 0 ? "Collect " + ReportUi.money(paid) : "Collect");
            }
        };
        amount.addTextChangedListener(tw);
        // Calling the watcher once by hand fills the "balance after" line and button label before
        // the user types anything.
        tw.afterTextChanged(amount.getText()); // seed the "balance after" line

        closeOn(d, R.id.btnCpClose, R.id.btnCpCancel);
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                double paid = parse(amount.getText().toString());
                // Rejects zero, negative and unreadable input alike, since parse maps unreadable
                // text to 0.
                if (paid <= 0) { amount.setError("Enter an amount above 0"); return; }
                int id = mode.getCheckedRadioButtonId();
                // Maps the checked radio button to a mode string; any other id, including -1 when
                // nothing is checked, falls back to cash.
                String m = id == R.id.rbCpUpi ? "upi" : (id == R.id.rbCpCheque ? "cheque"
                        : (id == R.id.rbCpCard ? "card" : "cash"));
                String rem = remark.getText().toString().trim();
                // A blank remark is replaced by a fixed default text, which showLedger compares
                // against to hide it, so changing one string means changing the other.
                CustomerLedger entry = CreditAccounts.addEntry(con, c, "Payment Collect", "CREDIT",
                        paid, "", m, rem.length() > 0 ? rem : "Payment collected from customer");
                // A null entry is treated as a failed save; the dialog stays open so the user can
                // retry.
                if (entry == null) {
                    Toast.makeText(con, "Couldn't save the payment.", Toast.LENGTH_LONG).show();
                    return;
                }
                d.dismiss();
                Toast.makeText(con, ReportUi.money(paid) + " collected.", Toast.LENGTH_SHORT).show();
                // The callback runs only after a successful save and after the dialog is closed.
                onChanged.run();
            }
        });
        d.show();
    }

    private static double parse(String s) {
        // Any failure, including a NumberFormatException or a null string throwing inside the try,
        // yields 0, which the callers treat as "no amount".
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
    }

    // ---------------- Ledger statement ----------------

    /** Human title for a ledger entry, e.g. "Sale #ref", "Payment · UPI". */
    private String entryTitle(CustomerLedger e) {
        // Calls length() on the sale ref, payment mode and type, so the model getters must return
        // non-null strings.
        if ("Sale".equals(e.getTxnType()))
            return e.getSaleRef().length() > 0 ? "Sale #" + e.getSaleRef() : "Sale";
        if ("Payment Collect".equals(e.getTxnType()))
            return "Payment" + (e.getPaymentMode().length() > 0
                    ? " · " + e.getPaymentMode().toUpperCase(Locale.ENGLISH) : "");
        // Any other type shows its raw name, or "Entry" when the type is empty.
        return e.getTxnType().length() > 0 ? e.getTxnType() : "Entry";
    }

    /**
     * The account's full statement with each row's running balance — including which
     * side of zero it lands, since an advance turns the balance green.
     */
    public void showLedger(final StoreCustomer c) {
        final Dialog d = newDialog(R.layout.dialog_credit_ledger);
        ((TextView) d.findViewById(R.id.txtClTitle)).setText(c.getName());

        // Rows are displayed in the order this list returns them; shareStatement writes the same
        // list back to front.
        final List<CustomerLedger> entries = CreditAccounts.entries(con, c.getId(), 0L);

        // Only Sale and Payment Collect amounts count toward the totals; entries of other types
        // are still listed but add to neither figure.
        double sales = 0, paid = 0;
        for (CustomerLedger e : entries) {
            if ("Sale".equals(e.getTxnType())) sales += e.getAmount();
            else if ("Payment Collect".equals(e.getTxnType())) paid += e.getAmount();
        }
        TextView due = (TextView) d.findViewById(R.id.txtClDue);
        // The header uses the customer's stored balance rather than a figure recomputed from the
        // entries.
        balanceInto(c.getBalance(), due, null);
        if (c.getBalance() < -0.004) // an advance — colour the card green
            d.findViewById(R.id.laytxtClDue).setBackgroundResource(R.drawable.bg_ds_icon_green);
        ((TextView) d.findViewById(R.id.txtClSales)).setText(ReportUi.money(sales));
        TextView collected = (TextView) d.findViewById(R.id.txtClPaid);
        collected.setText(ReportUi.money(paid));
        collected.setTextColor(Color.parseColor("#0F6E56"));

        LinearLayout rows = (LinearLayout) d.findViewById(R.id.layClRows);
        // Created once outside the loop and reused for every row's timestamp.
        SimpleDateFormat df = new SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH);
        for (CustomerLedger e : entries) {
            // CREDIT entries show a minus in green and every other entry type a plus in red.
            boolean isCredit = "CREDIT".equals(e.getEntryType());
            String dot;
            if ("Sale".equals(e.getTxnType())) dot = "#E24B4A";
            else if ("Payment Collect".equals(e.getTxnType())) dot = "#1D9E75";
            else dot = "#378ADD";

            LinearLayout row = new LinearLayout(con);
            row.setPadding(0, ReportUi.dp(con, 8), 0, ReportUi.dp(con, 8));
            // Hairline divider between rows, skipped above the first.
            if (rows.getChildCount() > 0) {
                View div = new View(con);
                div.setBackgroundColor(Color.parseColor("#EEF2F7"));
                rows.addView(div, new LinearLayout.LayoutParams(-1, 1));
            }
            // The shared drawable is mutated before recolouring so each bullet gets its own colour
            // instead of all dots sharing the last one set.
            View bullet = new View(con);
            bullet.setBackgroundResource(R.drawable.bg_cc_dot);
            ((GradientDrawable) bullet.getBackground().mutate())
                    .setColor(Color.parseColor(dot));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ReportUi.dp(con, 9), ReportUi.dp(con, 9));
            blp.topMargin = ReportUi.dp(con, 5);
            blp.rightMargin = ReportUi.dp(con, 10);
            row.addView(bullet, blp);

            LinearLayout mid = new LinearLayout(con);
            mid.setOrientation(LinearLayout.VERTICAL);
            TextView desc = new TextView(con);
            desc.setText(entryTitle(e));
            desc.setTextColor(Color.parseColor("#0B2E5C"));
            desc.setTextSize(13);
            mid.addView(desc);
            TextView meta = new TextView(con);
            // A null date leaves the timestamp blank; a remark is appended only for payments whose
            // remark differs from the default text.
            meta.setText((e.getDate() == null ? "" : df.format(e.getDate()))
                    + (("Payment Collect".equals(e.getTxnType()) && e.getRemark().length() > 0
                    && !e.getRemark().equals("Payment collected from customer"))
                    ? " · " + e.getRemark() : ""));
            meta.setTextColor(Color.parseColor("#5A6B85"));
            meta.setTextSize(11);
            mid.addView(meta);
            // Zero width with weight 1 makes the middle column take the leftover space, pushing
            // the amount column to the right edge.
            row.addView(mid, new LinearLayout.LayoutParams(0, -2, 1.0f));

            LinearLayout right = new LinearLayout(con);
            right.setOrientation(LinearLayout.VERTICAL);
            right.setGravity(Gravity.RIGHT);
            TextView amt = new TextView(con);
            // The screen uses the Unicode minus sign, while the shared file uses an ASCII hyphen.
            amt.setText((isCredit ? "−" : "+") + ReportUi.plain(e.getAmount()));
            amt.setTextColor(Color.parseColor(isCredit ? "#0F6E56" : "#A32D2D"));
            amt.setTextSize(13);
            amt.setTypeface(null, Typeface.BOLD);
            right.addView(amt);
            TextView balance = new TextView(con);
            // Drops a "Rs. " prefix from the money text to keep the narrow balance column short;
            // other text passes through unchanged.
            balance.setText("bal " + balanceWords(e.getClosingBalance()).replace("Rs. ", ""));
            balance.setTextColor(Color.parseColor("#5A6B85"));
            balance.setTextSize(11);
            right.addView(balance);
            row.addView(right);
            rows.addView(row);
        }
        // Shows the empty message and hides the scroll list together, so exactly one of them is
        // visible.
        d.findViewById(R.id.txtClEmpty).setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        d.findViewById(R.id.scrClRows).setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);

        closeOn(d, R.id.btnClClose);
        d.findViewById(R.id.btnClCollect).setOnClickListener(new View.OnClickListener() {
            // The ledger is closed before the payment dialog opens and is not reopened after the
            // payment is saved.
            public void onClick(View v) { d.dismiss(); showCollect(c); }
        });
        d.findViewById(R.id.btnClShare).setOnClickListener(new View.OnClickListener() {
            // Shares the entries loaded when this dialog opened, not a fresh read.
            public void onClick(View v) { shareStatement(c, entries); }
        });
        d.show();
    }

    /** Writes a plain-text statement to the store's report folder and opens the share sheet. */
    private void shareStatement(StoreCustomer c, List<CustomerLedger> entries) {
        try {
            // The folder sits under the external storage root; the mkdirs result is ignored, so a
            // failure only surfaces when FileWriter throws.
            File folder = new File(Environment.getExternalStorageDirectory(), "FruitVegPOS/ReportFolder");
            folder.mkdirs();
            // Every non-alphanumeric character becomes an underscore, e.g. "A&B Stores" becomes
            // "A_B_Stores"; the same name overwrites its earlier statement file.
            String safe = c.getName().replaceAll("[^A-Za-z0-9]", "_");
            File file = new File(folder, "statement_" + safe + ".txt");
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH);
            StringBuilder sb = new StringBuilder();
            sb.append("Statement: ").append(c.getName()).append('\n');
            if (c.getMobile().length() > 0) sb.append("Mobile: ").append(c.getMobile()).append('\n');
            sb.append("Balance: ").append(balanceWords(c.getBalance())).append("\n\n");
            // Iterates from the last entry to the first, the reverse of the on-screen order.
            for (int i = entries.size() - 1; i >= 0; i--) { // entries are written in reverse order
                CustomerLedger e = entries.get(i);
                boolean isCredit = "CREDIT".equals(e.getEntryType());
                sb.append(e.getDate() == null ? "" : df.format(e.getDate())).append("  ")
                        .append(entryTitle(e)).append("  ")
                        .append(isCredit ? "-" : "+").append(ReportUi.plain(e.getAmount()))
                        .append("  bal ").append(balanceWords(e.getClosingBalance())).append('\n');
            }
            // The finally block closes the writer even when the write throws.
            FileWriter w = new FileWriter(file);
            try { w.write(sb.toString()); }
            finally { w.close(); }
            // getUriForFile throws IllegalArgumentException unless a FileProvider with this
            // package-plus-".provider" authority covers the file.
            Uri uri = FileProvider.getUriForFile(con, con.getPackageName() + ".provider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, "Statement - " + c.getName());
            // Grants the receiving app temporary read access to the content URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            con.startActivity(Intent.createChooser(share, "Share statement via"));
        } catch (Exception e) {
            // Any failure while writing the file or launching the share sheet ends here with a
            // toast, and no file is guaranteed to exist.
            e.printStackTrace();
            Toast.makeText(con, "Couldn't share the statement.", Toast.LENGTH_LONG).show();
        }
    }
}
