/*
 * Runs the first screen of the app: it fills a stable device identifier, asks for runtime
 * permissions, starts the Bluetooth controller and lets the user either enter demo mode or send
 * name, mobile and email for licence verification. Verification runs an HTTP GET on a worker
 * thread and passes the reply back to the UI thread, where it is sorted into pending, approved or
 * failed. Verified details and the approval flag are kept in default shared preferences, and
 * onResume reads them back, so an approved device skips straight ahead. Before opening the sales
 * screen, a signed-in user is offered a product sync whose last result is saved per option and
 * shown the next time.
 */
package com.selrolia.offlinefruitvegpos.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEController;
import com.selrolia.offlinefruitvegpos.online.CustomHttpClient;
import com.selrolia.offlinefruitvegpos.online.sync.OnlineSyncManager;
import com.selrolia.offlinefruitvegpos.ui.Apputil;
import com.selrolia.offlinefruitvegpos.ui.DeviceIdentifierUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyScreen extends Activity {
    /**
     * Public and static so code outside this activity can reach the scale controller; it is
     * replaced each time initializeBluetooth succeeds.
     */
    public static BLEController BLEControllerM;
    /**
     * Distinct request codes let onRequestPermissionsResult route each reply to its own handler.
     */
    private static final int PERMISSION_ALL = 5;
    private static final int PERMISSION_REQUEST_BLUETOOTH = 4;
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 2;
    private static final int PERMISSION_REQUEST_MEDIA = 3;

    /**
     * Needed on every API level; getAllRequiredPermissions adds the version-specific storage,
     * media and Bluetooth groups to these.
     */
    private static final String[] BASE_PERMISSIONS = {
        android.Manifest.permission.ACCESS_NETWORK_STATE,
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static final String[] STORAGE_PERMISSIONS_LEGACY = {
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        android.Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private static final String[] MEDIA_PERMISSIONS_NEW = {
        android.Manifest.permission.READ_MEDIA_IMAGES
    };
    private static final String[] BLUETOOTH_PERMISSIONS_LEGACY = {
        android.Manifest.permission.BLUETOOTH_ADMIN,
        android.Manifest.permission.BLUETOOTH
    };
    private static final String[] BLUETOOTH_PERMISSIONS_NEW = {
        android.Manifest.permission.BLUETOOTH_SCAN,
        android.Manifest.permission.BLUETOOTH_CONNECT
    };
    private EditText txtUserId, txtPassword, txtUrl;
    /**
     * The imei value is a fixed fallback until handleImeiGeneration replaces it with the stored or
     * device value.
     */
    private String TAG = "VerifyScreen", imei = "1234567890";
    /**
     * The sync dialog now on screen, kept so proceedToSellActivity does not open a second one.
     */
    private Dialog syncDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A permit-all thread policy turns off StrictMode checks, so disk or network work on the
        // UI thread is not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.verify);

        // Views are bound first because showAppVersion, setupButtonListeners and onResume all use
        // them.
        initializeViews();
        handleImeiGeneration();
        showAppVersion();
        requestAllPermissions();
        checkOverlayPermission();
        setupButtonListeners();
        // Runs last; on a device without Bluetooth it shows a message whose Ok button closes this
        // activity.
        initializeBluetooth();
    }

    private void initializeViews() {
        txtUserId = (EditText) findViewById(R.id.txtUserId);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtUrl = (EditText) findViewById(R.id.txtUrl);

        // Cap the card width on wide screens.
        View card = findViewById(R.id.layVfCard);
        // Both widths are in pixels: e.g. density 2 gives a 920 px cap, and a 1200 px screen minus
        // 80 px of margin leaves 1120 px, so the card is set to 920 px.
        final float dp = getResources().getDisplayMetrics().density;
        int maxWidth = (int) (460 * dp);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int availableWidth = screenWidth - (int) (40 * dp);
        // On narrower screens the layout's own width is kept.
        if (availableWidth > maxWidth) {
            ViewGroup.LayoutParams lp = card.getLayoutParams();
            lp.width = maxWidth;
        }
    }

    private void showAppVersion() {
        String versionName = "";
        try {
            // A missing package or null versionName just leaves the label reading "App version "
            // with nothing after it.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            versionName = "";
        }
        ((TextView) findViewById(R.id.txtVfDevice)).setText("App version " + versionName);

        // Tapping the call button dials the support number.
        TextView callText = (TextView) findViewById(R.id.txtVfCall);
        // The underline flag is OR-ed in so the view's other paint flags stay set.
        callText.setPaintFlags(callText.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        findViewById(R.id.btnVfCall).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in; it places no
                    // call, so no call permission is needed.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+915550100000")));
                } catch (Exception e) {
                    Toast.makeText(VerifyScreen.this, "No phone app found.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void handleImeiGeneration() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VerifyScreen.this);
        String storedImei = prefs.getString(Apputil.PREF_IMEI, "");
        // Anything under 8 characters, including the empty default, counts as not yet stored and
        // triggers a fresh lookup.
        if (storedImei.length() < 8) {
            try {
                imei = DeviceIdentifierUtil.getSerialNumber(this);
            } catch (Exception ignored) {
                imei = "1234567890";
            }
            // A thrown, null or short serial all end in the same fixed ten-digit value, so the
            // saved value is never shorter than 8.
            if (imei == null || imei.length() < 8) {
                imei = "1234567890";
            }
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(VerifyScreen.this).edit();
            prefsEditor.putString(Apputil.PREF_IMEI, imei);
            // commit writes synchronously, so the value is on disk before onCreate goes on.
            prefsEditor.commit();
        } else {
            imei = storedImei;
        }
        System.out.println("imei==" + imei);
    }

    private void setupButtonListeners() {
        View btnOk = findViewById(R.id.btnLoginOK);
        View btnDemo = findViewById(R.id.btnLogindemo);
        btnDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Demo skips verification and goes through the same sync-or-skip path as an
                // approved licence.
                proceedToSellActivity();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleLoginVerification();
            }
        });
    }

    private String[] getAllRequiredPermissions() {
        // The list size varies by API level: 6 entries on 33 and above, 7 on 31 and 32, 7 on 23 to
        // 30 and 5 below 23.
        List<String> permissions = new ArrayList<>();
        permissions.addAll(Arrays.asList(BASE_PERMISSIONS));
        // From API 33 image reading uses READ_MEDIA_IMAGES; 23 to 32 use the storage pair; below
        // 23 nothing is added because permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.addAll(Arrays.asList(MEDIA_PERMISSIONS_NEW));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions.addAll(Arrays.asList(STORAGE_PERMISSIONS_LEGACY));
        }
        // From API 31 Bluetooth needs SCAN and CONNECT at runtime; older levels use the BLUETOOTH
        // and BLUETOOTH_ADMIN pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.addAll(Arrays.asList(BLUETOOTH_PERMISSIONS_NEW));
        } else {
            permissions.addAll(Arrays.asList(BLUETOOTH_PERMISSIONS_LEGACY));
        }
        return permissions.toArray(new String[0]);
    }

    private boolean hasAllPermissions() {
        // Returns false at the first missing permission, so a single denial triggers a request for
        // the whole list.
        String[] permissions = getAllRequiredPermissions();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean hasMediaPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        // Below API 23 runtime permissions do not exist, so access is reported as granted.
        return true;
    }

    private boolean hasBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void requestAllPermissions() {
        // The whole list is sent in one request; the system shows prompts only for those not yet
        // granted.
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions(this, getAllRequiredPermissions(), PERMISSION_ALL);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks separately under its own request code, whose reply is handled by
            // handleLocationPermissionResult.
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_ALL: {
                handleAllPermissionsResult(permissions, grantResults);
                break;
            }
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                handleLocationPermissionResult(grantResults);
                break;
            }
            case PERMISSION_REQUEST_MEDIA: {
                handleMediaPermissionResult(grantResults);
                break;
            }
            case PERMISSION_REQUEST_BLUETOOTH: {
                handleBluetoothPermissionResult(grantResults);
                break;
            }
        }
    }

    private void handleAllPermissionsResult(String[] permissions, int[] grantResults) {
        List<String> deniedPermissions = new ArrayList<>();
        // permissions and grantResults are parallel arrays, so index i pairs a permission name
        // with its result.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }
        if (!deniedPermissions.isEmpty()) {
            StringBuilder message = new StringBuilder("The following permissions are required:\n");
            for (String permission : deniedPermissions) {
                message.append("- ").append(getPermissionDisplayName(permission)).append("\n");
            }
            message.append("\nPlease grant these permissions to use all features.");
            // A single toast lists every denied permission by display name, one per line.
            Toast.makeText(this, message.toString(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "All permissions granted successfully!", Toast.LENGTH_SHORT).show();
        }
    }

    private void handleLocationPermissionResult(int[] grantResults) {
        // A zero-length result array counts as denied, the same as an explicit refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Location permission granted");
        } else {
            Toast.makeText(this, "Location permission is required for Bluetooth functionality", Toast.LENGTH_LONG).show();
        }
    }

    private void handleMediaPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Media access granted", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Media permission is required to access images", Toast.LENGTH_LONG).show();
        }
    }

    private void handleBluetoothPermissionResult(int[] grantResults) {
        boolean allGranted = true;
        // Stops at the first non-granted result; Bluetooth is started only when every requested
        // permission was granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            initializeBluetooth();
        } else {
            Toast.makeText(this, "Bluetooth permissions are required for printing functionality", Toast.LENGTH_LONG).show();
        }
    }

    private String getPermissionDisplayName(String permission) {
        switch (permission) {
            case android.Manifest.permission.ACCESS_COARSE_LOCATION: return "Coarse Location";
            case android.Manifest.permission.ACCESS_FINE_LOCATION: return "Fine Location";
            case android.Manifest.permission.READ_MEDIA_IMAGES: return "Read Media Images";
            case android.Manifest.permission.READ_EXTERNAL_STORAGE: return "Read External Storage";
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE: return "Write External Storage";
            case android.Manifest.permission.BLUETOOTH_SCAN: return "Bluetooth Scan";
            case android.Manifest.permission.BLUETOOTH_CONNECT: return "Bluetooth Connect";
            // Unlisted names fall back to the text after the last dot, e.g.
            // "android.permission.BLUETOOTH_ADMIN" becomes "BLUETOOTH_ADMIN".
            default: return permission.substring(permission.lastIndexOf('.') + 1);
        }
    }


    /**
     * Validates the three fields in order and stops at the first failure, putting the error and
     * focus on that field. The mobile field only has to be exactly 10 characters after trimming,
     * and email needs at least 5 characters with an "@".
     */
    private void handleLoginVerification() {
        final String userName = txtUserId.getText().toString().trim();
        final String mobile = txtPassword.getText().toString().trim();
        final String email = txtUrl.getText().toString().trim();
        if (userName.length() <= 1) {
            txtUserId.setError("Enter your name");
            txtUserId.requestFocus();
            return;
        }
        if (mobile.length() != 10) {
            txtPassword.setError("Enter a 10-digit mobile number");
            txtPassword.requestFocus();
            return;
        }
        if (email.length() <= 4 || !email.contains("@")) {
            txtUrl.setError("Enter a valid email");
            txtUrl.requestFocus();
            return;
        }
        // The progress dialog is passed to handleVerificationResponse, which dismisses it on every
        // branch.
        final ProgressDialog progressDialog = ProgressDialog.show(VerifyScreen.this, "Verifying Application!!!", "Please Wait...");
        Thread grpthread = new Thread() {
            // "done" works as the failure marker: it stays if the request throws, and
            // handleVerificationResponse treats it like a null reply.
            String grptext = "done";

            @Override
            public void run() {
                Message grpmsg = Message.obtain();
                grpmsg.what = 2;
                try {
                    // Each placeholder in the resolved template is replaced with its URL-encoded
                    // value, so spaces or "@" in the inputs cannot break the query string.
                    String txtwurl = Apputil.resolve(VerifyScreen.this, Apputil.Varified_Url1);
                    String wrepImei = txtwurl.replaceAll("<imei>", URLEncoder.encode(imei));
                    String wrepname = wrepImei.replaceAll("<name>", URLEncoder.encode(userName));
                    String wrepmob = wrepname.replaceAll("<mob>", URLEncoder.encode(mobile));
                    String wrepstartingurl = wrepmob.replaceAll("<email>", URLEncoder.encode(email));
                    System.out.println("url=" + wrepstartingurl);
                    // Blocking network call; it runs here on the worker thread rather than on the
                    // UI thread.
                    grptext = CustomHttpClient.executeHttpGet(wrepstartingurl, null);
                    System.out.println("resp=" + grptext);
                } catch (Exception ex) {
                    grptext = "done";
                    ex.printStackTrace();
                }
                Bundle grpbnd = new Bundle();
                grpbnd.putString("text", grptext);
                grpmsg.setData(grpbnd);
                // The handler reads grptext from this thread object directly; the bundle copy is
                // not read by it.
                grpmessageHandler2.sendMessage(grpmsg);
            }

            // Created on the UI thread, so the response is handled there.
            private Handler grpmessageHandler2 = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 2) {
                        // Runs on the UI thread, so the dialogs and toasts started from the
                        // response are shown safely.
                        handleVerificationResponse(progressDialog, grptext, userName, mobile, email);
                    }
                }

            };

        };
        grpthread.start();
    }

    /**
     * Sorts the server reply by content. A reply containing the insert-success text is a new
     * pending request; one containing "[" is parsed as a JSON status array; anything else, null or
     * "done" gets the connection-failure message. Each branch dismisses the progress dialog first.
     */
    private void handleVerificationResponse(ProgressDialog progressDialog, String ttext, String userName, String mobile, String email) {
        if (ttext != null && !ttext.equalsIgnoreCase("done")) {
            progressDialog.dismiss();
            if (ttext.contains("Information inserted sucessfully")) {
                // A newly inserted request is stored with approved false, so onResume fills in the
                // fields but does not skip ahead.
                saveUserInfo(userName, mobile, email, false);
                getinfoDialog("Thank you for your interest! Your license activation request has been sent to the Admin for approval. Activation request will be processed after your payment confirmation. Please contact +91-55501-00000 for any business inquiry.\n\nTo be more familiar with this app, Please click on 'Use Demo' button and access full functional demo of this tablet based POS App.");
            } else if (ttext.contains("[")) {
                try {
                    handleJsonResponse(ttext, userName, mobile, email);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("error to json parsing verification=====");
                    getinfoDialog("Thank you for your interest! Your license activation request has been sent to the Admin for approval. Activation request will be processed after your payment confirmation. Please contact +91-55501-00000 for any business inquiry.\n\nTo be more familiar with this app, Please click on 'Use Demo' button and access full functional demo of this tablet based POS App.");
                }
            } else {
                getinfoDialog("Check Internet Connection. Verification not done successfully. Till you can use Demo Mode.");
            }
        } else {
            progressDialog.dismiss();
            getinfoDialog("Check Internet Connection. Verification not done successfully. Till you can use Demo Mode.");
        }
    }

    private void handleJsonResponse(String ttext, String userName, String mobile, String email) throws Exception {
        // Each element must be an object with a boolean approved_status, or an exception reaches
        // handleVerificationResponse.
        JSONArray array = new JSONArray(ttext);
        boolean approved = false;
        // Each pass overwrites approved, so only the last entry decides; an empty array leaves it
        // false.
        for (int i = 0; i < array.length(); i++) {
            JSONObject ob = (JSONObject) array.get(i);
            approved = ob.getBoolean("approved_status");
        }
        if (approved) {
            saveUserInfo(userName, mobile, email, approved);
            // Duration 1 equals Toast.LENGTH_LONG.
            Toast.makeText(VerifyScreen.this, "Verification approved successfully.", 1).show();
            proceedToSellActivity();
        } else {
            // The user's details are saved in both outcomes; only the flag differs, and it decides
            // whether onResume goes straight to sales.
            saveUserInfo(userName, mobile, email, approved);
            getinfoDialog("Verification sent successfully. After approving by Admin your Application will verify. Till you can use Demo Mode.");
        }

    }

    private void saveUserInfo(String userName, String mobile, String email, boolean approved) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(VerifyScreen.this).edit();
        editor.putString(Apputil.PREF_LICENCE_NAME1, userName);
        editor.putString(Apputil.PREF_LICENCE_MOBILE1, mobile);
        editor.putString(Apputil.PREF_LICENCE_EMAIL1, email);
        editor.putBoolean(Apputil.PREF_LICENCE1, approved);
        // commit is synchronous, so onResume finds the new values at once.
        editor.commit();
    }

    /**
     * Users not signed in to online sync go straight to sales. Others get a dialog with three sync
     * options and a skip link; choosing a sync dismisses the dialog and runs the matching
     * OnlineSyncManager call, and its callback then saves the result and opens sales.
     */
    private void proceedToSellActivity() {
        if (!OnlineSyncManager.isLoggedIn(VerifyScreen.this)) {
            goToSellActivity();
            return;
        }
        // Guards against a second dialog when this runs twice, e.g. from onResume and a button
        // tap.
        if (syncDialog != null && syncDialog.isShowing()) return;
        final Dialog dialog = new Dialog(VerifyScreen.this);
        syncDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_product_sync);
        // Not cancelable, so back or an outside tap cannot close it; the user must pick an option
        // or skip.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        OnlineSyncManager syncManager = new OnlineSyncManager(this, new OnlineSyncManager.SyncCallback() {
            // Ensures only one navigation even if both onSyncComplete and onSyncError fire.
            private boolean navigated = false;

            @Override
            public void onSyncComplete(int operationType) {
                // Stored as "ok|<epoch ms>|"; failures add the error message as a third field,
                // which showSyncStatus splits back apart.
                saveSyncResult(operationType, "ok|" + System.currentTimeMillis() + "|");
                goToSell();
            }

            @Override
            public void onSyncError(int operationType, String message) {
                saveSyncResult(operationType, "fail|" + System.currentTimeMillis() + "|" + message);
                goToSell();
            }

            private void goToSell() {
                if (navigated) return;
                navigated = true;
                goToSellActivity();
            }
        });

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        final float dp = getResources().getDisplayMetrics().density;
        int sw = getResources().getDisplayMetrics().widthPixels;
        int desired = (int) (460 * dp);
        // Width is the smaller of 460 dp and the screen minus 32 dp: at density 2 on an 800 px
        // screen, 800 − 64 = 736 beats 920, so the dialog is 736 px.
        lp.width = Math.min(sw - (int) (32 * dp), desired);
        dialog.getWindow().setAttributes(lp);

        // Shows the signed-in counter name, if any.
        SharedPreferences shop = PreferenceManager.getDefaultSharedPreferences(VerifyScreen.this);
        String who = shop.getString(Apputil.COUNTERNAME_PREF, "");
        TextView txtWho = (TextView) dialog.findViewById(R.id.txtSyncWho);
        // A null, empty or blank name shows just "Signed in".
        txtWho.setText(who == null || who.trim().length() == 0 ? "Signed in" : "Signed in \u00b7 " + who.trim());

        // Last-run status of the price-only (3) and new-only (2) options.
        showSyncStatus(dialog, 3, R.id.imgtxtSyncPriceLast, R.id.txtSyncPriceLast);
        showSyncStatus(dialog, 2, R.id.imgtxtSyncNewLast, R.id.txtSyncNewLast);

        LinearLayout optSyncAll = (LinearLayout) dialog.findViewById(R.id.optSyncAll);
        LinearLayout optSyncNew = (LinearLayout) dialog.findViewById(R.id.optSyncNew);
        LinearLayout optSyncPrice = (LinearLayout) dialog.findViewById(R.id.optSyncPrice);
        TextView optSyncSkip = (TextView) dialog.findViewById(R.id.optSyncSkip);

        optSyncAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                syncManager.updateAllProducts();
            }
        });
        optSyncNew.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                syncManager.updateNewProductsOnly();
            }
        });
        optSyncPrice.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                syncManager.updateAllProductPrices();
            }
        });
        optSyncSkip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                // Skip opens sales without running or recording a sync.
                goToSellActivity();
            }
        });
        dialog.show();
    }

    /** Stores the last result of a sync option. */
    private void saveSyncResult(int type, String message) {
        // Keyed by operation type, e.g. "online_last_3", so each option keeps only its latest
        // result.
        PreferenceManager.getDefaultSharedPreferences(VerifyScreen.this).edit()
                .putString("online_last_" + type, message).commit();
    }

    /** Shows whether a sync option last succeeded and when (today, yesterday or a date). Stored as "ok|<epochMs>|...". */
    private void showSyncStatus(Dialog dialog, int type, int imgId, int txtId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(VerifyScreen.this);
        String stored = sp.getString("online_last_" + type, "");
        // The limit of 3 keeps any "|" in the error message inside the third part. An empty stored
        // value splits to one element and is shown as not done yet.
        String[] parts = stored == null ? new String[0] : stored.split("\\|", 3);
        ImageView img = (ImageView) dialog.findViewById(imgId);
        TextView txt = (TextView) dialog.findViewById(txtId);

        if (parts.length < 2) {
            img.setImageResource(R.drawable.ic_ol_clock);
            txt.setText("Not done yet");
            txt.setTextColor(Color.parseColor("#5A6B85"));
            return;
        }
        String when = "";
        try {
            // A non-numeric time stamp throws here and leaves the time text empty, but the ok or
            // failed state is still shown.
            Date d = new Date(Long.parseLong(parts[1]));
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            Calendar now = Calendar.getInstance();
            String hhmm = new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(d);
            boolean today = cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
            // The day before now is found with add, so a timestamp from the last day of the
            // previous year still counts as yesterday.
            Calendar yest = Calendar.getInstance();
            yest.add(Calendar.DAY_OF_YEAR, -1);
            boolean yesterday = cal.get(Calendar.YEAR) == yest.get(Calendar.YEAR)
                    && cal.get(Calendar.DAY_OF_YEAR) == yest.get(Calendar.DAY_OF_YEAR);
            if (today) when = "today, " + hhmm;
            else if (yesterday) when = "yesterday, " + hhmm;
            else when = new SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH).format(d);
        } catch (Exception e) {
            when = "";
        }
        // Any status other than exactly "ok" counts as a failure, e.g. "fail|<ms>|timeout" shows
        // "Failed " plus the time.
        boolean ok = "ok".equals(parts[0]);
        img.setImageResource(ok ? R.drawable.ic_li_check : R.drawable.ic_ol_fail);
        txt.setText((ok ? "Last done " : "Failed ") + when);
        txt.setTextColor(Color.parseColor(ok ? "#0F6E56" : "#A32D2D"));
    }

    private void goToSellActivity() {
        // finish only marks this activity to close; the startActivity call below still runs.
        finish();
        Intent intent = new Intent(VerifyScreen.this, SellActivity.class);
        // If SellActivity is already in the task, the activities above it are cleared and the
        // running instance is reused instead of a new one being made.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void checkOverlayPermission() {
        // This function will check whether this app comes under "Draw over other
        // apps" category
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // If api is >= 23
            // Opens the system overlay settings each time onCreate runs while the permission is
            // missing; it does not wait for a result.
            if (!Settings.canDrawOverlays(this)) {
                Intent myIntent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                startActivity(myIntent);
            }
        }
    }


    public void statusCheck() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Logs whether GPS is on before acting on it; only a disabled GPS provider opens the
        // prompt.
        Log.e(TAG, "manager  " + manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Opens the location settings screen but does not check afterwards whether
                        // GPS was turned on.
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Declining closes this activity.
                        finish();

                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    //BLE STARTS HERE

    private void initializeBluetooth() {
        // A null default adapter means the hardware has no Bluetooth, so no controller is made and
        // BLEControllerM keeps its previous value.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            ShowMessage("There is no Bluetooth support on this device");
            return;
        }
        BLEControllerM = new BLEController();
        // The context is set before Initialize is called.
        BLEControllerM.SetContext(this);
        BLEControllerM.Initialize();
    }

    public void ShowMessage(String Message) {
        AlertDialog.Builder AlertBox;
        AlertBox = new AlertDialog.Builder(this);
        AlertBox.setMessage(Message);
        AlertBox.setTitle("Message");
        AlertBox.setPositiveButton("OK", null);
        AlertBox.setCancelable(true);
        // This later setPositiveButton call replaces the "OK" button set above, so tapping Ok
        // closes the activity.
        AlertBox.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        AlertBox.create().show();
    }

    String GenerateRandomNumber(int charLength) {
        // Gives a number with exactly charLength digits, except the largest: for 4 it is
        // nextInt(8999) + 1000, so 1000 to 9998. A charLength below 1 gives "0".
        return String.valueOf(charLength >= 1 ? new Random().nextInt((9 * (int) Math.pow(10, charLength - 1)) - 1)
                + (int) Math.pow(10, charLength - 1) : 0);
    }

    private void getinfoDialog(String messageinfo) {
        final Dialog infoDialog = new Dialog(VerifyScreen.this);
        // Window flags and the no-title feature are set before setContentView, which Android
        // requires for requestWindowFeature.
        infoDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater)VerifyScreen.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View viewFtpIng =  inflater.inflate(R.layout.getinfodialog, null);
        infoDialog.setContentView(viewFtpIng);
        infoDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Shown before the labels are filled; the views already exist because the layout was
        // inflated above.
        infoDialog.show();

        TextView title = (TextView)viewFtpIng.findViewById(R.id.txttitle);
        TextView message = (TextView)viewFtpIng.findViewById(R.id.txtinfo);
        Button ok = (Button)viewFtpIng.findViewById(R.id.btnok);
        Button cancel = (Button)viewFtpIng.findViewById(R.id.btncancel);
        title.setText("Info");
        message.setText(messageinfo);
        // OK and cancel both just dismiss the dialog; neither acts on the message.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoDialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoDialog.dismiss();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(VerifyScreen.this);
        // Reads back what saveUserInfo stored, so the form is filled in every time this screen
        // returns to the foreground.
        final boolean activated = prefs.getBoolean(Apputil.PREF_LICENCE1, false);
        final String name = prefs.getString(Apputil.PREF_LICENCE_NAME1, "");
        final String mobile = prefs.getString(Apputil.PREF_LICENCE_MOBILE1, "");
        final String url = prefs.getString(Apputil.PREF_LICENCE_EMAIL1, "");
        txtUserId.setText(name);
        txtPassword.setText(mobile);
        txtUrl.setText(url);
        // An approved licence skips the form and goes to the sync or sales step; the guard in
        // proceedToSellActivity stops a repeated dialog.
        if (activated) {
            proceedToSellActivity();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home are both consumed here and do the same thing, so the default back
        // behaviour never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showdialog();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            showdialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
    void showdialog(){
        // Closes this activity and sends the whole task to the background.
        finish();
        moveTaskToBack(true);
    }
}
