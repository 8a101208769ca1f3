/*
 * Builds a settings screen with one delete row each for products, sales, saved customers, credit
 * accounts and receipt files, each row showing a live count. A tap on a row goes through
 * ProductPin.run, then DsUi.confirmDelete, and only the confirm callback runs the DaoService reset
 * or clear, or deletes files from the device. done then shows a message and refreshes every row's
 * count. Back leaves for SellActivity.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.reset;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.CreditAccounts;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.Customer;
import com.selrolia.offlinefruitvegpos.data.model.CustomerLedger;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.data.model.SaleProduct;
import com.selrolia.offlinefruitvegpos.data.model.StoreCustomer;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.feature.settings.backup.DbBackupRestore;
import com.selrolia.offlinefruitvegpos.feature.settings.common.DsUi;
import com.selrolia.offlinefruitvegpos.feature.settings.product.ProductPin;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Reset data — one screen to delete products, sales, customers, credit accounts
 * or bill files, each behind a PIN check (if set) and a delete confirmation.
 */
public class Reset extends PocketClinicalBaseActivity {

    private Context con;
    private LinearLayout body;
    /**
     * Row views are kept so refreshCounts can rewrite their subtitles after each delete.
     */
    private View productsRow;
    private View salesRow;
    private View customersRow;
    private View creditRow;
    private View billsRow;

    /**
     * Grouped thousands, e.g. 1234 shows as "1,234".
     */
    private final DecimalFormat countFmt = new DecimalFormat("#,##0");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        con = this;
        DaoService.getInstance(this);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // body is the container for the warning, the cards and the note, which are added to it in
        // that order.
        body = DsUi.screen(this, dataContainer, R.drawable.ic_ds_trash, "Reset data",
                "Delete one kind of data at a time");

        // Added first so the warning sits above the delete rows.
        addWarning();

        productsRow = action(R.drawable.ic_ds_basket, "Products", new Runnable() {
            @Override
            public void run() {
                // No option text is passed, so the callback ignores its boolean.
                DsUi.confirmDelete(Reset.this, "Delete all products?",
                        "Every product is removed. Categories and base units are kept.", null,
                        new DsUi.ConfirmCallback() {
                            @Override
                            public void onConfirm(boolean cleared) {
                                DaoService.getInstance(con).executeService("Product", "reset", new Product(), null);
                                done("Products deleted.");
                            }
                        });
            }
        });
        salesRow = action(R.drawable.ic_ds_receipt, "Sales", new Runnable() {
            @Override
            public void run() {
                DsUi.confirmDelete(Reset.this, "Delete all sales?",
                        "Every bill and its items are removed. Reports will be empty.",
                        "Restart bill record numbers from 1", new DsUi.ConfirmCallback() {
                            @Override
                            public void onConfirm(boolean restartNumbering) {
                                // The confirm option picks the mode: ticked runs "reset" to
                                // restart record numbers, unticked runs "clear".
                                String mode = restartNumbering ? "reset" : "clear";
                                // Bill items are removed before the bills, both with the same
                                // mode.
                                DaoService.getInstance(con).executeService("SaleProduct", mode, new SaleProduct(), null);
                                DaoService.getInstance(con).executeService("Sale", mode, new Sale(), null);
                                done("Sales deleted.");
                            }
                        });
            }
        });
        customersRow = action(R.drawable.ic_ds_users, "Customers", new Runnable() {
            @Override
            public void run() {
                DsUi.confirmDelete(Reset.this, "Delete all customers?",
                        "Customers saved from the sell screen are removed. Their past bills stay.", null,
                        new DsUi.ConfirmCallback() {
                            @Override
                            public void onConfirm(boolean cleared) {
                                DaoService.getInstance(con).executeService("Customer", "reset", new Customer(), null);
                                done("Customers deleted.");
                            }
                        });
            }
        });
        creditRow = action(R.drawable.ic_ds_wallet, "Credit accounts", new Runnable() {
            @Override
            public void run() {
                DsUi.confirmDelete(Reset.this, "Delete all credit accounts?",
                        "Credit customers, their balances, payments and ledger are removed. Credit bills stay in sales.", null,
                        new DsUi.ConfirmCallback() {
                            @Override
                            public void onConfirm(boolean cleared) {
                                // Ledger entries are removed first, then the store customers.
                                DaoService.getInstance(con).executeService("CustomerLedger", "reset", new CustomerLedger(), null);
                                DaoService.getInstance(con).executeService("StoreCustomer", "reset", new StoreCustomer(), null);
                                done("Credit accounts deleted.");
                            }
                        });
            }
        });
        billsRow = action(R.drawable.ic_ds_doc, "Bill files", new Runnable() {
            @Override
            public void run() {
                DsUi.confirmDelete(Reset.this, "Delete bill files?",
                        "Saved receipt text and PDF files are removed from the device. Sales records are not touched.", null,
                        new DsUi.ConfirmCallback() {
                            @Override
                            public void onConfirm(boolean cleared) {
                                // The message reports files actually deleted, not files found.
                                int removed = deleteAllBillFiles();
                                done(removed + (removed == 1 ? " bill file deleted." : " bill files deleted."));
                            }
                        });
            }
        });

        // Added last so the note sits under all the rows.
        TextView note = new TextView(this);
        note.setText("Each delete asks for your PIN (if set) and for DELETE to be typed.");
        note.setTextColor(0xFF5A6B85);
        note.setTextSize(12);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, dp(12), 0, 0);
        body.addView(note);

        // Fills in the row subtitles, which action creates empty.
        refreshCounts();
    }

    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounding to nearest, e.g. 10 dp at density 2.625 is 26.25 + 0.5,
        // truncated to 26 px.
        return (int) (v * d + 0.5f);
    }

    private void addWarning() {
        LinearLayout warn = new LinearLayout(this);
        warn.setBackgroundResource(R.drawable.bg_ds_warn);
        warn.setGravity(Gravity.CENTER_VERTICAL);
        warn.setPadding(dp(10), dp(8), dp(8), dp(8));

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_ds_alert);
        warn.addView(icon, new LinearLayout.LayoutParams(dp(18), dp(18)));

        TextView text = new TextView(this);
        text.setText("No undo. Take a backup first.");
        text.setTextColor(0xFF791F1F);
        text.setTextSize(13);
        text.setPadding(dp(8), 0, 0, 0);
        // Width 0 with weight 1 lets the text fill the space between the icon and the button.
        warn.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView backup = new TextView(this);
        backup.setText("Back up");
        backup.setTextColor(getResources().getColor(R.color.colorPrimary));
        backup.setTextSize(12);
        backup.setTypeface(null, Typeface.BOLD);
        backup.setBackgroundResource(R.drawable.bg_btn_outline_primary);
        backup.setGravity(Gravity.CENTER);
        backup.setPadding(dp(12), 0, dp(12), 0);
        warn.addView(backup, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));
        backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the backup screen without finishing this one.
                startActivity(new Intent(Reset.this, DbBackupRestore.class));
            }
        });
        body.addView(warn);
    }

    private View action(int iconRes, String title, final Runnable onClick) {
        // Each row sits in its own card; a tap goes through the PIN check first, and onClick,
        // which opens the confirmation, runs only after it passes.
        final View row = DsUi.row(this, DsUi.card(this, body), iconRes, R.drawable.bg_ds_icon_amber,
                title, "", "Delete", 1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProductPin.run(con, onClick);
                    }
                });
        return row;
    }

    // --- counting ---

    private long count(String table, BaseEntity entity) {
        try {
            // Any DAO failure shows as a count of 0 instead of stopping the screen.
            return (Long) DaoService.getInstance(con).executeService(table, "count", entity, null);
        } catch (Exception e) {
            return 0;
        }
    }

    private String plural(long n, String one, String many) {
        // Only exactly 1 takes the singular, so 0 gives "0 products".
        return countFmt.format(n) + " " + (n == 1 ? one : many);
    }

    private void refreshCounts() {
        DsUi.setSub(productsRow, plural(count("Product", new Product()), "product", "products") + " · categories kept");
        DsUi.setSub(salesRow, plural(count("Sale", new Sale()), "bill", "bills") + " and their items");
        DsUi.setSub(customersRow, plural(count("Customer", new Customer()), "saved customer", "saved customers"));
        // Credit accounts are counted by listing them through CreditAccounts rather than by a DAO
        // count.
        DsUi.setSub(creditRow, plural(CreditAccounts.all(con).size(), "account", "accounts") + ", balances and ledger");
        DsUi.setSub(billsRow, plural(billFileCount(), "saved receipt file", "saved receipt files"));
    }

    private void done(String message) {
        Toast.makeText(con, message, Toast.LENGTH_LONG).show();
        // Counts are read again after every delete so each row shows what is left.
        refreshCounts();
    }

    // --- bill files ---

    private File[] billDirs() {
        // Printed receipts are always looked for under the public Downloads folder; bill files are
        // under Downloads on Android 11 (API 30) and up, and under the external storage root below
        // that.
        File printDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FruitVegPOS/Print");
        String root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
                : Environment.getExternalStorageDirectory().toString();
        File billDir = new File(root + "/FruitVegPOS/Bill");
        return new File[]{printDir, billDir};
    }

    private int billFileCount() {
        int count = 0;
        for (File dir : billDirs()) {
            // A missing folder, a path that is not a folder, or a listing that fails gives null,
            // and that folder is skipped.
            File[] files = dir.isDirectory() ? dir.listFiles() : null;
            if (files == null) {
                continue;
            }
            // Only plain files directly in each folder are counted; subfolders and their contents
            // are not.
            for (File f : files) {
                if (f.isFile()) {
                    count++;
                }
            }
        }
        return count;
    }

    private int deleteAllBillFiles() {
        int deleted = 0;
        for (File dir : billDirs()) {
            File[] files = dir.isDirectory() ? dir.listFiles() : null;
            if (files == null) {
                continue;
            }
            for (File f : files) {
                // Deletion is tried only on plain files, and only successful deletes are counted;
                // the folders themselves stay.
                if (f.isFile() && f.delete()) {
                    deleted++;
                }
            }
        }
        return deleted;
    }

    @Override
    public void onBackPressed() {
        // After the default back handling this screen is finished and SellActivity is started;
        // CLEAR_TOP with SINGLE_TOP reuses an existing SellActivity instance and drops the screens
        // above it.
        super.onBackPressed();
        finish();
        Intent i = new Intent(this, SellActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }
}
