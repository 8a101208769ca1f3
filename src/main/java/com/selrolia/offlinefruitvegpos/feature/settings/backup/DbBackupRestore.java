/*
 * Backs up, lists, shares and restores the app's SQLite database file from a settings screen, and
 * can replace it with starter data bundled in the app's assets. onCreate builds the cards and
 * wires the buttons to backup, shareLatest, confirmRestore and startFresh. refresh then scans
 * BackupFolder and RestoreFolder on external storage into the shared backups list and rebuilds the
 * file rows. Tapping a row stores it in selected and calls refresh again to redraw the highlight.
 * Backup checkpoints the write-ahead log before copying the live file out. Restore and start fresh
 * close the database helper, overwrite the file through replaceDatabase, then restart the process
 * so the next launch opens the new data.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.feature.settings.common.DsUi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DbBackupRestore extends PocketClinicalBaseActivity {

    /**
     * File name passed to getDatabasePath, so dbFile resolves to the same file that DaoService's
     * helper opens only if that helper uses this exact name.
     */
    private static final String DATABASE_NAME = "VegFruitPOS.db";

    private Context con;

    private View backupRow;
    private LinearLayout fileList;
    private TextView txtNoFiles;

    /**
     * Holds the files from both folders, newest first, and is rebuilt on every refresh. selected
     * must be one of these entries or null.
     */
    private final List<File> backups = new ArrayList<>();
    private File selected;
    /**
     * Used for the row subtitles; backup file names use a separate pattern without colons.
     */
    private final SimpleDateFormat whenFmt = new SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as the Context for toasts and dialogs created inside anonymous listeners.
        con = this;
        DaoService.getInstance(DbBackupRestore.this);

        layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout body = DsUi.screen(this, dataContainer, R.drawable.ic_ds_database,
                "Backup and restore", "Keep a copy of all your data");

        LinearLayout card = DsUi.card(this, body);
        // backupRow is kept so refresh can later rewrite its subtitle with the date and size of
        // the latest backup.
        backupRow = DsUi.row(this, card, R.drawable.ic_ds_upload, R.drawable.bg_ds_icon_green,
                "Back up now", "", "Back up", 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backup();
                    }
                });

        TextView btnShare = new TextView(this);
        btnShare.setText("  Share last backup");
        btnShare.setTextColor(getResources().getColor(R.color.colorPrimary));
        btnShare.setTextSize(13);
        btnShare.setBackgroundResource(R.drawable.bg_btn_outline_primary);
        btnShare.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ds_share, 0, 0, 0);
        btnShare.setCompoundDrawablePadding(0);
        btnShare.setGravity(Gravity.CENTER_VERTICAL);
        btnShare.setPadding(dp(10), dp(6), dp(14), dp(6));
        LinearLayout.LayoutParams pbs = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pbs.topMargin = dp(10);
        // The left margin is 46 dp, which lines the button up under the row text rather than under
        // the row icon.
        pbs.leftMargin = dp(46);
        card.addView(btnShare, pbs);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLatest();
            }
        });

        LinearLayout restoreCard = DsUi.card(this, body);
        DsUi.row(this, restoreCard, R.drawable.ic_ds_history, R.drawable.bg_pm_thumb,
                "Restore a backup", "Replaces current data with the backup", null, 0, null);

        fileList = new LinearLayout(this);
        fileList.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.topMargin = dp(4);
        restoreCard.addView(fileList, llp);

        txtNoFiles = new TextView(this);
        txtNoFiles.setText("No backups yet. Backups are saved in FruitVegPOS/BackupFolder; files copied to FruitVegPOS/RestoreFolder also show here.");
        txtNoFiles.setTextColor(0xFF5A6B85);
        txtNoFiles.setTextSize(12);
        txtNoFiles.setPadding(0, dp(8), 0, 0);
        restoreCard.addView(txtNoFiles);

        TextView btnRestore = new TextView(this);
        btnRestore.setText("Restore selected");
        btnRestore.setTextColor(0xFFFFFFFF);
        btnRestore.setTextSize(13);
        btnRestore.setTypeface(null, Typeface.BOLD);
        btnRestore.setBackgroundResource(R.drawable.bg_btn_blue_round);
        btnRestore.setGravity(Gravity.CENTER);
        btnRestore.setPadding(dp(16), 0, dp(16), 0);
        LinearLayout.LayoutParams rbs = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(38));
        rbs.topMargin = dp(10);
        rbs.gravity = Gravity.RIGHT;
        restoreCard.addView(btnRestore, rbs);
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRestore();
            }
        });

        LinearLayout dangerCard = DsUi.card(this, body);
        DsUi.row(this, dangerCard, R.drawable.ic_ds_refresh, R.drawable.bg_ds_icon_red,
                "Start fresh", "Wipes everything and loads the starter data. Can't be undone.",
                "Start fresh", 1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback runs startFresh without checking its boolean argument.
                        DsUi.confirmDelete(DbBackupRestore.this, "Start fresh?",
                                "All products, sales, customers and settings data will be replaced with the starter data.",
                                null, new DsUi.ConfirmCallback() {
                                    @Override
                                    public void onConfirm(boolean ok) {
                                        startFresh();
                                    }
                                });
                    }
                });

        // Must run last, because it uses backupRow, fileList and txtNoFiles, which are all
        // assigned above.
        refresh();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 10 dp at density 2.75
     * gives 27.5 + 0.5 = 28.0, which casts to 28 px.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (v * d + 0.5f);
    }

    private boolean hasStorage() {
        // Shows the toast itself, so callers only need to return when this gives false.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(con, "Storage is not available.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Creates the folder under external storage on demand. A failed mkdirs is ignored and shows up
     * later as listFiles returning null.
     */
    private File folder(String name) {
        File root = new File(Environment.getExternalStorageDirectory(), "FruitVegPOS/" + name);
        root.mkdirs();
        return root;
    }

    private File dbFile() {
        return getDatabasePath(DATABASE_NAME);
    }

    /**
     * Switches to MB at 1048576 bytes. For example, 2621440 bytes gives "2.5 MB". Smaller sizes
     * use whole KB and never show less than 1: 500 bytes gives 0, which is raised to "1 KB", and
     * 1048575 bytes gives "1023 KB".
     */
    private static String size(long bytes) {
        if (bytes >= 1048576) {
            return String.format(Locale.ENGLISH, "%.1f MB", bytes / 1048576.0);
        }
        return Math.max(1, bytes / 1024) + " KB";
    }

    /**
     * Rebuilds the list state and every row view from disk, so it is called after any change:
     * startup, backup and row taps.
     */
    private void refresh() {
        backups.clear();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String[] dirs = {"BackupFolder", "RestoreFolder"};
            for (String name : dirs) {
                File[] files = folder(name).listFiles();
                // listFiles returns null when the directory is missing or cannot be read, so that
                // folder is skipped rather than failing.
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    // Zero-length files are left out of the restore list, because restoring one
                    // would leave an empty database.
                    if (file.isFile() && file.length() > 0) {
                        backups.add(file);
                    }
                }
            }
        }
        // Newest first
        File[] sorted = backups.toArray(new File[0]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                // The arguments are reversed (right before left) so the larger timestamp sorts
                // first, putting the newest file at the top.
                return Long.compare(right.lastModified(), left.lastModified());
            }
        });
        backups.clear();
        backups.addAll(Arrays.asList(sorted));

        // The subtitle only ever reflects BackupFolder, even though the list below also shows
        // files from RestoreFolder.
        File latest = latestBackup();
        DsUi.setSub(backupRow, latest == null ? "No backup yet"
                : "Last backup: " + whenFmt.format(new Date(latest.lastModified())) + " · " + size(latest.length()));

        // File.equals compares paths, so a selection survives a refresh as long as a file with the
        // same path is still listed. If the file was deleted, the selection is dropped so a
        // vanished file cannot be restored.
        if (selected != null && !backups.contains(selected)) {
            selected = null;
        }

        fileList.removeAllViews();
        for (final File file : backups) {
            // Rows are inflated with the container as parent but not attached, so the layout
            // params resolve against fileList before addView.
            View row = layoutInflater.inflate(R.layout.item_ds_file, fileList, false);
            // The selected row gets the coloured icon, a visible check mark and the selected
            // background. The check is made INVISIBLE, not GONE, on other rows so every row keeps
            // the same layout width.
            boolean isSel = file.equals(selected);
            ((TextView) row.findViewById(R.id.txtDfName)).setText(file.getName());
            ((TextView) row.findViewById(R.id.txtDfMeta)).setText(
                    whenFmt.format(new Date(file.lastModified())) + " · " + size(file.length())
                            + " · " + file.getParentFile().getName());
            ((ImageView) row.findViewById(R.id.imgDfIcon)).setImageResource(isSel ? R.drawable.ic_ds_file : R.drawable.ic_ds_file_gray);
            row.findViewById(R.id.chkDf).setVisibility(isSel ? View.VISIBLE : View.INVISIBLE);
            row.setBackgroundResource(isSel ? R.drawable.bg_pm_selected : R.drawable.bg_ds_file);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the field changes here; refresh redraws every row so the previous
                    // highlight is cleared.
                    selected = file;
                    refresh();
                }
            });
            fileList.addView(row);
        }
        // The hint shows only when neither folder has a usable file.
        txtNoFiles.setVisibility(backups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Scans only BackupFolder, so shareLatest never shares a file from RestoreFolder. Unlike
     * refresh, files of any length count here.
     */
    private File latestBackup() {
        File latest = null;
        File[] files = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? folder("BackupFolder").listFiles() : null;
        if (files == null) {
            return null;
        }
        for (File file : files) {
            // Keeps the file with the greatest lastModified; on a tie, the first one listed wins.
            if (file.isFile() && (latest == null || file.lastModified() > latest.lastModified())) {
                latest = file;
            }
        }
        return latest;
    }

    /**
     * Copies in 8 KB chunks and closes both streams whatever happens. The nested finally closes
     * out even when in.close throws, so callers hand over ownership of both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    // Flushes the write-ahead log into the main database file before it is copied.
    private void checkpoint() {
        try {
            SQLiteDatabase db = DaoService.dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            // rawQuery does not run the statement until the cursor is stepped, so moveToFirst is
            // what actually performs the checkpoint. A failure is only logged, and the backup
            // still goes ahead.
            cursor.moveToFirst();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void backup() {
        if (!hasStorage()) {
            return;
        }
        try {
            // Without the checkpoint, recent commits may sit only in the -wal side file, and the
            // copy of the main file alone would miss them.
            checkpoint();
            // The pattern uses hyphens instead of colons and has minute resolution. Two backups in
            // the same minute get the same name, so the second overwrites the first.
            SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yy hh-mma", Locale.ENGLISH);
            String stamp = fmt.format(new Date());
            File output = new File(folder("BackupFolder"), "VegFruitPOS " + stamp + ".db");
            copy(new FileInputStream(dbFile()), new FileOutputStream(output));
            // The list is refreshed before the dialog so the new file already shows and is counted
            // by latestBackup if the user taps Share.
            refresh();
            new AlertDialog.Builder(con)
                    .setTitle("Backup saved")
                    .setMessage(output.getAbsolutePath())
                    .setPositiveButton("OK", null)
                    .setNegativeButton("Share", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            shareLatest();
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(con, "Backup failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void shareLatest() {
        File file = latestBackup();
        if (file == null) {
            Toast.makeText(con, "Back up first, then share.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The authority must match a FileProvider declared for the app with a path that covers
            // this folder. Otherwise getUriForFile throws and the catch below shows the toast.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Database Backup");
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Share backup via"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(con, "Couldn't share the backup.", Toast.LENGTH_LONG).show();
        }
    }

    private void confirmRestore() {
        if (selected == null) {
            Toast.makeText(con, "Select a backup to restore.", Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(con)
                .setTitle("Restore this backup?")
                .setMessage(selected.getName() + "\n\nCurrent data will be replaced. The app will restart after restoring.")
                .setPositiveButton("Restore", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        try {
                            // The copy runs on the main thread inside the dialog callback. If it
                            // throws partway, the database file may already be partly overwritten
                            // and the helper is already closed.
                            replaceDatabase(new FileInputStream(selected));
                            restartDialog("Backup restored. The app will restart now.");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(con, "Restore failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    // Overwrites the database file and removes stale WAL/journal side files.
    private void replaceDatabase(InputStream in) throws IOException {
        try {
            // Closing the helper first releases open connections, so the file is not replaced
            // under a live handle.
            DaoService.dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        File target = dbFile();
        copy(in, new FileOutputStream(target));
        // The side files belong to the old database. Left behind, SQLite could replay the old log
        // into the new file on the next open. delete's result is ignored, since a missing side
        // file is normal.
        for (String suffix : new String[]{"-wal", "-shm", "-journal"}) {
            new File(target.getPath() + suffix).delete();
        }
    }

    private void startFresh() {
        if (!hasStorage()) {
            return;
        }
        try {
            AssetManager assets = getAssets();
            // Starter images are copied one by one, and a failure on one image is logged and
            // skipped so the rest still copy.
            File imageFolder = folder("Images");
            String[] names = assets.list("Images");
            if (names != null) {
                for (String name : names) {
                    try {
                        copy(assets.open("Images/" + name),
                                new FileOutputStream(new File(imageFolder, name)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Keeps a copy of the starter database in RestoreFolder so it appears in the restore
            // list. A second asset stream is opened for replaceDatabase because copy closes the
            // first one.
            copy(assets.open("databasebackup.db"),
                    new FileOutputStream(new File(folder("RestoreFolder"), "databasebackup.db")));
            replaceDatabase(assets.open("databasebackup.db"));
            // commit writes synchronously. That matters because the restart ends the process with
            // exit(0), and a pending apply could be lost.
            PreferenceManager.getDefaultSharedPreferences(con)
                    .edit().putString("databsefresh", "yes").commit();
            restartDialog("Starter data loaded. The app will restart now.");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(con, "Couldn't start fresh: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Relaunches the app in a new task and kills the current process.
    private void restartDialog(String message) {
        new AlertDialog.Builder(con)
                .setTitle("Done")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        if (intent != null) {
                            // CLEAR_TASK with NEW_TASK starts the launcher activity in a fresh
                            // task instead of on top of this screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        finishAffinity();
                        // Ending the process discards static state such as DaoService.dbHelper, so
                        // the relaunched app reopens the replaced file from scratch.
                        Runtime.getRuntime().exit(0);
                    }
                }).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling finishes this screen, SellActivity is brought forward.
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance and removes activities above it
        // instead of stacking a new copy.
        finish();
        Intent intent = new Intent(this, SellActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
