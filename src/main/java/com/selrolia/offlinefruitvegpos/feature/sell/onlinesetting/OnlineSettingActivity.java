/*
 * Binds the online-sync screen. onCreate inflates the layout into the base activity's
 * dataContainer, wires four rows to OnlineSyncManager.confirmAndRun, one row to the pending-sales
 * upload and a button to LoginDialog, and starts observing WorkManager for upload work. Sync
 * results reach this class only through the callback, which writes them to the default
 * SharedPreferences and then redraws. Each status on screen is read back from those preferences,
 * the login state, the pending-sales query and the latest WorkManager list, so refresh can run at
 * any time after onCreate.
 */
package com.selrolia.offlinefruitvegpos.feature.sell.onlinesetting;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.feature.sell.login.LoginDialog;
import com.selrolia.offlinefruitvegpos.online.sync.OfflineOrderSyncWorker;
import com.selrolia.offlinefruitvegpos.online.sync.OnlineSyncManager;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Online setting (Sell menu): the server sync actions of OnlineSyncManager, each with its last
 * result (stored as "ok|epochMs|" or "fail|epochMs|message" under "online_last_<op>", as the
 * product-sync dialog of VerifyScreen reads them), and the upload of pending sales.
 */
public class OnlineSettingActivity extends PocketClinicalBaseActivity {

    /**
     * Root of the inflated layout; every view lookup goes through it. It stays null until onCreate
     * inflates it, which showPendingSales guards against.
     */
    private View screen;
    private OnlineSyncManager syncManager;
    /**
     * The latest list delivered by the WorkManager LiveData. It is null until the first delivery,
     * and showPendingSales treats null as no upload running or queued.
     */
    private List<WorkInfo> uploadWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating against dataContainer with attachToRoot false gives the layout that parent's
        // layout params, and the next line adds it exactly once.
        screen = getLayoutInflater().inflate(R.layout.onlinesettings, dataContainer, false);
        dataContainer.addView(screen);

        // Each result is saved with the current time in milliseconds. A failure also stores its
        // message after the second bar, so an error "timeout" is saved as "fail|<ms>|timeout"
        // under "online_last_" followed by the int operation type.
        syncManager = new OnlineSyncManager(this, new OnlineSyncManager.SyncCallback() {
            @Override
            public void onSyncComplete(int operationType) {
                saveSyncResult(operationType, "ok|" + System.currentTimeMillis() + "|");
            }

            @Override
            public void onSyncError(int operationType, String message) {
                saveSyncResult(operationType, "fail|" + System.currentTimeMillis() + "|" + message);
            }
        });

        // Each row is bound to exactly one operation constant, and the same constants select the
        // status lines in refresh.
        action(R.id.linlayupdate, OnlineSyncManager.OP_UPDATE_ALL);
        action(R.id.linlaynewproduct, OnlineSyncManager.OP_UPDATE_NEW);
        action(R.id.linlayprice, OnlineSyncManager.OP_UPDATE_PRICE);
        action(R.id.linlayuploadstock, OnlineSyncManager.OP_UPLOAD_STOCK);

        // Upload does not go through OnlineSyncManager; it queues OfflineOrderSyncWorker directly.
        screen.findViewById(R.id.linlayuploadsales).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPendingSales();
            }
        });
        screen.findViewById(R.id.btnOlLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoginDialog(OnlineSettingActivity.this).show();
            }
        });

        // Work requests carry their worker's class name as a tag, so both the one-shot and the
        // periodic upload show up here.
        try {
            // observe(this, ...) ties the observer to this activity's lifecycle, so onChanged
            // fires only while the screen is started and stops on destroy. If getInstance throws,
            // the exception is printed, uploadWork stays null and the rest of the screen still
            // works.
            WorkManager.getInstance(getApplicationContext())
                    .getWorkInfosByTagLiveData(OfflineOrderSyncWorker.class.getName())
                    .observe(this, new Observer<List<WorkInfo>>() {
                        @Override
                        public void onChanged(List<WorkInfo> infos) {
                            // Kept so that later redraws from refresh or uploadPendingSales use
                            // the newest work states too.
                            uploadWork = infos;
                            showPendingSales();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on each resume picks up logins and sync results saved while another screen was
        // in front.
        refresh();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The sign-in dialog closing gives the focus back; the account line follows it.
        if (hasFocus) showAccount();
    }

    /**
     * operationType is final because the anonymous listener captures it.
     */
    private void action(int rowId, final int operationType) {
        screen.findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncManager.confirmAndRun(operationType);
            }
        });
    }

    /**
     * Overwrites the earlier result of the same type, so only the latest outcome per operation is
     * kept. The full refresh then shows it.
     */
    private void saveSyncResult(int type, String message) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("online_last_" + type, message).commit();
        refresh();
    }

    private void refresh() {
        showAccount();
        showSyncStatus(OnlineSyncManager.OP_UPDATE_ALL, R.id.imgOlLastAll, R.id.txtOlLastAll);
        showSyncStatus(OnlineSyncManager.OP_UPDATE_NEW, R.id.imgOlLastNew, R.id.txtOlLastNew);
        showSyncStatus(OnlineSyncManager.OP_UPDATE_PRICE, R.id.imgOlLastPrice, R.id.txtOlLastPrice);
        showSyncStatus(OnlineSyncManager.OP_UPLOAD_STOCK, R.id.imgOlLastStock, R.id.txtOlLastStock);
        showPendingSales();
    }

    /**
     * The counter name is shown only when it is non-empty, followed by a middle dot. With counter
     * "Front" and company "Shop" the line reads "Signed in: Front · Shop"; with an empty counter
     * it reads "Signed in: Shop".
     */
    private void showAccount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        TextView account = (TextView) screen.findViewById(R.id.txtOlAccount);
        if (OnlineSyncManager.isLoggedIn(this)) {
            String counter = sp.getString(Apputil.COUNTERNAME_PREF, "");
            account.setText("Signed in: " + (counter.length() > 0 ? counter + " \u00b7 " : "")
                    + sp.getString(Apputil.COMPANYNAME_PREF, ""));
            account.setTextColor(Color.parseColor("#0F6E56"));
            ((TextView) screen.findViewById(R.id.btnOlLogin)).setText("Account");
        } else {
            account.setText("Not signed in. Sign in to use the online functions.");
            account.setTextColor(Color.parseColor("#A32D2D"));
            ((TextView) screen.findViewById(R.id.btnOlLogin)).setText("Sign in");
        }
        ((TextView) screen.findViewById(R.id.txtOlServer)).setText("Server: " + Apputil.baseUrl(this));
    }

    /** "Last done today, 10:15 AM" / "Failed ..." / "Not done yet", as in the product-sync dialog. */
    private void showSyncStatus(int type, int imgId, int txtId) {
        String stored = PreferenceManager.getDefaultSharedPreferences(this).getString("online_last_" + type, "");
        // The limit of 3 keeps any bar inside the error message in parts[2]: "fail|123|bad|x"
        // splits into "fail", "123" and "bad|x". An empty string splits into one empty part, which
        // the next check treats as never done.
        String[] parts = stored == null ? new String[0] : stored.split("\\|", 3);
        ImageView img = (ImageView) screen.findViewById(imgId);
        TextView txt = (TextView) screen.findViewById(txtId);
        if (parts.length < 2) {
            img.setImageResource(R.drawable.ic_ol_clock);
            txt.setText("Not done yet");
            txt.setTextColor(Color.parseColor("#5A6B85"));
            return;
        }
        String when = "";
        // If the time part does not parse, the time is left empty but the outcome is still shown.
        try {
            when = new SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH).format(new Date(Long.parseLong(parts[1])));
        } catch (Exception e) {
            when = "";
        }
        // Any first part other than "ok" counts as a failure.
        boolean ok = "ok".equals(parts[0]);
        img.setImageResource(ok ? R.drawable.ic_li_check : R.drawable.ic_ol_fail);
        // The stored message is added in brackets only for a failure with a non-empty message; a
        // success shows just the time.
        txt.setText((ok ? "Last done " : "Failed ") + when
                + (!ok && parts.length > 2 && parts[2].length() > 0 ? " (" + parts[2] + ")" : ""));
        txt.setTextColor(Color.parseColor(ok ? "#0F6E56" : "#A32D2D"));
    }

    /**
     * Checks the login first, then the pending count, so a signed-out user never triggers the
     * pending-sales query from this button.
     */
    private void uploadPendingSales() {
        if (!OnlineSyncManager.isLoggedIn(this)) {
            Toast.makeText(this, "You do not Login. Please Login first then all function working.", Toast.LENGTH_LONG).show();
            return;
        }
        int pending = pendingCount();
        if (pending == 0) {
            Toast.makeText(this, "No pending sales to upload.", Toast.LENGTH_LONG).show();
            return;
        }
        // Queues the upload; the count in the toast is the count found before queuing.
        OfflineOrderSyncWorker.enqueue(this);
        Toast.makeText(this, pending + " pending sale(s) queued for upload.", Toast.LENGTH_LONG).show();
        // Redraws at once. The WorkManager observer redraws again as the work moves through its
        // states.
        showPendingSales();
    }

    /**
     * getInstance is called for its effect before the static getPendingSales. Any exception is
     * logged and counted as zero pending, and a null list also counts as zero.
     */
    private int pendingCount() {
        try {
            DaoService.getInstance(this);
            List<?> pending = DaoService.getPendingSales();
            return pending == null ? 0 : pending.size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Running work takes priority over everything else. Queued is reported only while sales are
     * pending, and pending sales with no running or enqueued work show "Not queued".
     */
    private void showPendingSales() {
        if (screen == null) return;
        int pending = pendingCount();
        ((TextView) screen.findViewById(R.id.txtOlPending)).setText(pending == 0
                ? "All sales are on the server." : pending + " sale(s) not yet uploaded");
        // One RUNNING or ENQUEUED entry among all tagged work, whether one-shot or periodic, is
        // enough to set its flag.
        boolean running = false, queued = false;
        if (uploadWork != null) {
            for (WorkInfo info : uploadWork) {
                if (info.getState() == WorkInfo.State.RUNNING) running = true;
                if (info.getState() == WorkInfo.State.ENQUEUED) queued = true;
            }
        }
        ImageView img = (ImageView) screen.findViewById(R.id.imgOlLastSales);
        TextView txt = (TextView) screen.findViewById(R.id.txtOlLastSales);
        if (running) {
            img.setImageResource(R.drawable.ic_ol_clock);
            txt.setText("Uploading\u2026");
        } else if (pending > 0 && queued) {
            img.setImageResource(R.drawable.ic_ol_clock);
            txt.setText("Queued: uploads when the network is up (retries every 15 min)");
        } else if (pending > 0) {
            img.setImageResource(R.drawable.ic_ol_clock);
            txt.setText("Not queued");
        } else {
            img.setImageResource(R.drawable.ic_li_check);
            txt.setText("Nothing pending");
        }
    }
}
