/*
 * Uploads sales still marked pending to the server in the background under WorkManager, one bill
 * at a time, and flags each confirmed bill as uploaded. enqueue registers a one-shot and a
 * 15-minute periodic request under fixed unique names. Each doWork run keeps pulling the pending
 * list, skips ids it already tried in that run, and for each bill claims it through
 * OfflineOrderSyncLock, reloads it, uploads it and releases it. An upload posts the invoice first
 * and the PDF second, and only the invoice decides success. Progress shows as a foreground
 * notification, and a summary is posted when anything was uploaded.
 */
package com.selrolia.offlinefruitvegpos.online.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.online.InvoiceApi;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Background worker that uploads pending (not yet uploaded) sales to the server,
 * one bill at a time, and marks each uploaded row with {@code uploadyesno=Yes}.
 *
 * <p>```
 * OfflineOrderSyncWorker.enqueue(context);
 * OfflineOrderSyncWorker.cancel(context);
 * ```
 */
public class OfflineOrderSyncWorker extends Worker {

    private static final String TAG = "OFFLINE_SYNC";
    /**
     * enqueue and cancel must use this same pair of names; two different names let the one-shot
     * and periodic requests exist side by side.
     */
    private static final String UNIQUE_WORK = "offline_order_sync";
    private static final String UNIQUE_PERIODIC_WORK = "offline_order_sync_periodic";
    /**
     * One channel carries both the progress and the result notifications.
     */
    private static final String CHANNEL_ID = "offline_order_sync";
    /**
     * The progress and result ids differ, so cancelling progress at the end of a run leaves the
     * summary on screen.
     */
    private static final int PROGRESS_NOTIFICATION_ID = 4101;
    private static final int RESULT_NOTIFICATION_ID = 4102;
    /**
     * The number of runs allowed before doWork gives up with failure; see the final return of
     * doWork.
     */
    private static final int MAX_ATTEMPTS = 10;

    public OfflineOrderSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Schedules a one-shot sync and a periodic sync, both requiring a network connection. */
    public static void enqueue(Context context) {
        // Any exception while scheduling is logged and swallowed, so callers never see a failure
        // from this method.
        try {
            Context app = context.getApplicationContext();
            // Both requests share this constraint, so neither starts until the device reports a
            // connected network.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            // One-shot run with exponential backoff on retry.
            OneTimeWorkRequest once = new OneTimeWorkRequest.Builder(OfflineOrderSyncWorker.class)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build();
            // Periodic sweep so rows that failed still get retried later.
            PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(
                    OfflineOrderSyncWorker.class, 15, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .build();
            WorkManager wm = WorkManager.getInstance(app);
            // KEEP = work that is already scheduled or running is left as it is.
            wm.enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.KEEP, once);
            // Because the one-shot and periodic requests have different names, both can run at
            // once; claimForBackgroundSync refuses a bill the other already holds, so they never
            // post the same bill together.
            wm.enqueueUniquePeriodicWork(UNIQUE_PERIODIC_WORK,
                    ExistingPeriodicWorkPolicy.KEEP, periodic);
        } catch (Exception e) {
            Log.e(TAG, "enqueue failed: " + e.getMessage());
        }
    }

    /** Cancels both the one-shot and the periodic sync work. */
    public static void cancel(Context context) {
        // Cancels by unique name, so it reaches whatever enqueue registered, and a run already in
        // progress sees isStopped() return true.
        try {
            WorkManager wm = WorkManager.getInstance(context.getApplicationContext());
            wm.cancelUniqueWork(UNIQUE_WORK);
            wm.cancelUniqueWork(UNIQUE_PERIODIC_WORK);
        } catch (Exception e) {
            Log.e(TAG, "cancel failed: " + e.getMessage());
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String custId = prefs.getString(Apputil.CUSTID_PREF, "");
        String companyId = prefs.getString(Apputil.COMPANYID_PREF, "");
        String token = prefs.getString(Apputil.TOKEN_PREF, "");
        // If any of the three values is empty, the run ends as success, so no backoff retry is
        // scheduled; the periodic request checks again on its next run.
        if (custId.length() == 0 || companyId.length() == 0 || token.length() == 0) {
            return Result.success(); // nothing to upload against
        }

        // Ids already attempted this run, so a row that keeps failing can't spin the loop.
        Set<Long> attempted = new HashSet<>();
        // uploaded counts confirmed invoices, and pending counts bills refused by the lock plus
        // failed uploads; done and total only drive the progress text.
        int uploaded = 0;
        int pending = 0;
        boolean foregroundStarted = false;
        int done = 0;
        int total = 0;
        // The finally below removes the progress notification on every exit, including the early
        // retry return.
        try {
            // Batches are fetched again because sales can turn pending during the run; since every
            // processed id enters attempted, the loop ends once a query yields only ids already
            // seen.
            while (!isStopped()) {
                List<Sale> next = nextBatch(context, attempted);
                if (next == null) {
                    return Result.retry(); // pending query failed — WorkManager backs off and retries
                }
                if (next.isEmpty()) {
                    break; // queue drained for now
                }
                // total grows with each batch; e.g. a batch of 3 and then 1 new row shows
                // "Uploading order 4 of 4" for the last bill.
                total += next.size();

                // Foreground starts only on the first non-empty batch, so a run with nothing
                // pending never posts a notification.
                if (!foregroundStarted) {
                    // Run in the foreground with a progress notification.
                    startForeground(context, 0, total);
                    foregroundStarted = true;
                }

                for (Sale sale : next) {
                    if (isStopped()) {
                        break;
                    }
                    long id = sale.getId();
                    // The id is recorded before the claim, so a bill that is refused or fails is
                    // not tried again until a later run.
                    attempted.add(id);
                    done++;
                    showProgress(context, done, total);
                    // On refusal the bill was never owned, so this continue sits before the try
                    // and release is not called for it.
                    if (!OfflineOrderSyncLock.claimForBackgroundSync(id)) {
                        // A live checkout is running or the bill is already claimed —
                        // leave it pending for a later sweep.
                        pending++;
                        continue;
                    }
                    // Once the claim has succeeded, the finally releases it on every path,
                    // including the skip below and any exception.
                    try {
                        // The batch was read before the claim; re-reading the row now picks up an
                        // upload that finished in the meantime, so the bill is not posted twice.
                        Sale fresh = reload(context, id);
                        // A reload that failed also returns null and lands here, so it is skipped
                        // without being counted as pending.
                        if (fresh == null || "Yes".equalsIgnoreCase(fresh.getUploadyesno())) {
                            // Missing or already uploaded — skip.
                            continue;
                        }
                        if (uploadOrder(context, fresh, token)) {
                            uploaded++;
                        } else {
                            pending++;
                        }
                    } finally {
                        OfflineOrderSyncLock.release(id);
                    }
                }
            }
        } finally {
            if (foregroundStarted) {
                cancelProgress(context);
            }
        }
        Log.e(TAG, "run finished: uploaded=" + uploaded + " remaining=" + pending);
        // The summary appears only when at least one bill went up; a run with failures alone shows
        // nothing.
        if (uploaded > 0) {
            showResult(context, uploaded, pending);
        }
        // Success needs nothing left pending and no stop request; a stopped run falls through to
        // the retry logic even when pending is 0.
        if (pending <= 0 && !isStopped()) {
            return Result.success();
        }
        // Retry with backoff, and give up after MAX_ATTEMPTS runs.
        return getRunAttemptCount() + 1 >= MAX_ATTEMPTS ? Result.failure() : Result.retry();
    }

    /** Pending bills not already attempted this run, sorted by ascending id. */
    private List<Sale> nextBatch(Context context, Set<Long> attempted) {
        // Any exception from the data layer returns null, which doWork turns into retry; a null
        // list from getPendingSales is treated as empty.
        try {
            DaoService daoService = DaoService.getInstance(context);
            List<Sale> all = daoService.getPendingSales();
            List<Sale> out = new ArrayList<>();
            if (all != null) {
                for (Sale sale : all) {
                    if (!attempted.contains(sale.getId())) {
                        out.add(sale);
                    }
                }
            }
            // The lowest id is processed first; comparing as Long avoids the overflow that
            // subtracting ids could cause.
            Collections.sort(out, new Comparator<Sale>() {
                @Override
                public int compare(Sale a, Sale b) {
                    return Long.valueOf(a.getId()).compareTo(b.getId());
                }
            });
            return out;
        } catch (Exception e) {
            Log.e(TAG, "pending query failed: " + e.getMessage());
            return null;
        }
    }

    private Sale reload(Context context, long saleId) {
        try {
            // Fetches the row through the generic service call with an entity that carries only
            // the id; any exception yields null.
            return (Sale) DaoService.getInstance(context).executeService("Sale", "get",
                    new BaseEntity(saleId), null);
        } catch (Exception e) {
            Log.e(TAG, "reload failed for sale " + saleId + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Uploads one order: posts the invoice data, then renders the bill PDF with the returned
     * invoice id and posts it. The row is flipped to {@code uploadyesno=Yes} once the invoice
     * is confirmed; a PDF failure after that is only logged and still counts as uploaded.
     */
    private boolean uploadOrder(Context context, Sale sale, String token) {
        // Any exception before the invoice is confirmed lands in the outer catch and returns
        // false, leaving the row pending.
        try {
            String paymentMethod = sale.getPaymentMethod();
            // A null or empty method becomes "cash", and that value feeds both the invoice JSON
            // and the PDF.
            if (paymentMethod == null || paymentMethod.length() == 0) {
                paymentMethod = "cash";
            }
            String response = InvoiceApi.postInvoiceData(context,
                    InvoiceApi.buildInvoiceDataJson(context, sale, paymentMethod), token);
            InvoiceApi.InvoiceDataResult result = InvoiceApi.parseInvoiceDataResponse(response);
            Log.e(TAG, "bill " + sale.getBillid() + " -> invoice_id=" + result.invoiceId);
            if (result.invoiceId.length() == 0) {
                // Server did not confirm the order — keep it pending for a retry.
                return false;
            }

            // Invoice confirmed — do not resend it later.
            sale.setInvoiceId(result.invoiceId);
            // The row is saved as uploaded before the PDF step, so the reload check in doWork
            // skips it on later runs even if the PDF fails.
            sale.setUploadyesno("Yes");
            DaoService.getInstance(context).executeService("Sale", "update", sale, null);

            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Ids returned by the server take priority; otherwise the stored preferences are
                // used, and the counter id falls back to the customer id preference.
                String companyId = result.companyId.length() > 0
                        ? result.companyId : prefs.getString(Apputil.COMPANYID_PREF, "");
                String counterId = result.counterId.length() > 0
                        ? result.counterId : prefs.getString(Apputil.CUSTID_PREF, "");
                String pdfResponse = InvoiceApi.postInvoicePdf(context,
                        InvoiceApi.createPrinterBillPdf(context, sale, paymentMethod,
                                result.invoiceId, result),
                        result.saleId, result.invoiceId, companyId, counterId, token);
                Log.e(TAG, "bill " + sale.getBillid() + " -> pdf upload response: " + pdfResponse);
            } catch (Exception e) {
                // The invoice itself is on the server; a missing PDF must not make
                // the worker re-post the order.
                Log.e(TAG, "pdf upload failed for bill " + sale.getBillid() + ": " + e.getMessage());
            }
            // true means the invoice was confirmed, whatever happened to the PDF.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "upload failed for bill " + sale.getBillid() + ": " + e.getMessage());
            return false;
        }
    }

    // ── Progress / result notifications ──

    private void startForeground(Context context, int done, int total) {
        // The channel must exist before the first notification is built on Android O and later.
        ensureChannel(context);
        Notification notification = progressNotification(context, done, total);
        try {
            ForegroundInfo info;
            // The ForegroundInfo constructor that takes a service type exists from Android Q
            // onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                info = new ForegroundInfo(PROGRESS_NOTIFICATION_ID, notification, 1 /* dataSync */);
            } else {
                info = new ForegroundInfo(PROGRESS_NOTIFICATION_ID, notification);
            }
            // get() blocks until the foreground request completes, so a refusal arrives as an
            // exception and is caught below.
            setForegroundAsync(info).get();
        } catch (Exception e) {
            // Not allowed to run in the foreground right now — the worker still
            // runs in the background.
            Log.e(TAG, "foreground not allowed, continuing in background: " + e.getMessage());
        }
    }

    private void showProgress(Context context, int done, int total) {
        // Reusing the progress id replaces the notification in place, and setOnlyAlertOnce keeps
        // each update silent.
        notifySafely(context, PROGRESS_NOTIFICATION_ID,
                progressNotification(context, done, total));
    }

    private void cancelProgress(Context context) {
        // Any failure is only logged, so cleanup never changes the run's result.
        try {
            NotificationManagerCompat.from(context).cancel(PROGRESS_NOTIFICATION_ID);
        } catch (Exception e) {
            Log.e(TAG, "cancel notification failed: " + e.getMessage());
        }
    }

    private void showResult(Context context, int uploaded, int remaining) {
        ensureChannel(context);
        // e.g. uploaded 3 and remaining 2 gives "3 offline order(s) uploaded to the server. 2
        // still pending, will retry automatically."
        String text = uploaded + " offline order(s) uploaded to the server.";
        if (remaining > 0) {
            text += " " + remaining + " still pending, will retry automatically.";
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle("Offline orders synced")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        PendingIntent intent = openAppIntent(context);
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        notifySafely(context, RESULT_NOTIFICATION_ID, builder.build());
    }

    private Notification progressNotification(Context context, int done, int total) {
        // With total 0 the text is "Preparing…" and the bar is indeterminate; with done 2 and
        // total 5 it reads "Uploading order 2 of 5" with the bar at 2/5.
        String text = total > 0
                ? "Uploading order " + done + " of " + total
                : "Preparing…";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("Syncing offline orders")
                .setContentText(text)
                .setProgress(total, done, total == 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        PendingIntent intent = openAppIntent(context);
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        return builder.build();
    }

    private PendingIntent openAppIntent(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A null launch intent means the package has no launchable activity, so callers post the
        // notification without a tap action.
        if (launch == null) {
            return null;
        }
        // FLAG_IMMUTABLE is used from API 23; both notifications use request code 0, so they share
        // and update one PendingIntent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getActivity(context, 0, launch, flags);
    }

    private void notifySafely(Context context, int id, Notification notification) {
        // Only SecurityException is caught; any other error from notify propagates to the caller.
        try {
            NotificationManagerCompat.from(context).notify(id, notification);
        } catch (SecurityException e) {
            // Notification permission not granted — sync itself still proceeds.
            Log.e(TAG, "notification permission not granted");
        }
    }

    private static void ensureChannel(Context context) {
        // Notification channels exist only from Android O; before that the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created once at low importance, and later calls find it by id and leave
        // it unchanged.
        if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Offline order sync", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Uploads orders that were placed without internet");
            manager.createNotificationChannel(channel);
        }
    }
}
