/*
 * Builds a counter sign-in dialog with two panels, chosen by whether a customer id and a company
 * id are both stored in the default SharedPreferences. show() must run first, because every other
 * method reads views from the dialog it creates. Signing in validates the fields, clears the
 * stored identity, and posts an email/password JSON body to the counter login URL on an AsyncTask.
 * The first object of the reply's data array is then saved to preferences and the account panel
 * replaces the form. Signing out clears the stored session after a confirmation and goes back to
 * the form.
 */
package com.selrolia.offlinefruitvegpos.feature.sell.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;
import com.selrolia.offlinefruitvegpos.feature.settings.url.UrlSettingActivity;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog to get counter as per provide username and password.
 */

public class LoginDialog {
    /**
     * Used for preferences, resources and view creation, and checked as an Activity before
     * showing.
     */
    private final Context context;
    /**
     * Created anew by each call to show(); header, showError, setBusy and the panel methods all
     * look up views in it.
     */
    private Dialog dialog;

    private EditText edtUser;
    private EditText edtPassword;
    /**
     * True while a request is running; signIn returns at once while it is set, so repeated taps
     * start no second request.
     */
    private boolean busy = false;

    public LoginDialog(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A missing key gives "", and trimming makes a value of only spaces count as empty too.
     */
    private String pref(String key) {
        String value = prefs().getString(key, "");
        return value == null ? "" : value.trim();
    }

    /**
     * Both ids must be non-empty. signIn blanks them before each request, so a failed attempt
     * leaves the counter signed out.
     */
    private boolean signedIn() {
        return pref(Apputil.CUSTID_PREF).length() > 0
                && pref(Apputil.COMPANYID_PREF).length() > 0;
    }

    public void show() {
        // A finishing Activity can no longer attach a dialog window, so nothing is built in that
        // case.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_login);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The width is the smaller of the screen width less ReportUi.dp(context, 32) and
        // ReportUi.dp(context, 440), so it shrinks on narrow screens and stops growing past the
        // second value.
        lp.width = Math.min(screenWidth - ReportUi.dp(context, 32), ReportUi.dp(context, 440));
        dialog.getWindow().setAttributes(lp);
        // Resize mode lets the soft keyboard shrink the window instead of covering the fields.
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        edtUser = dialog.findViewById(R.id.edtusername);
        edtPassword = dialog.findViewById(R.id.edtpassword);
        // Both fields are prefilled from what the last sign-in attempt stored; sign-out blanks the
        // password but keeps the username.
        edtUser.setText(pref(Apputil.USERNAME_PREF));
        edtPassword.setText(pref(Apputil.PASSWORD_PREF));

        final ImageView toggle = dialog.findViewById(R.id.btnTogglePassword);

        toggle.setOnClickListener(new View.OnClickListener() {
            // Per-listener flag; the first tap switches to visible text.
            boolean visible = false;

            public void onClick(View v) {
                visible = !visible;
                // TYPE_CLASS_TEXT is combined with the chosen variation, and the icon changes with
                // it.
                int type = InputType.TYPE_CLASS_TEXT | (visible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD);
                edtPassword.setInputType(type);
                toggle.setImageResource(visible ? R.drawable.ic_eye : R.drawable.ic_eye_off);
                // Places the cursor at the end of the text after the input type changes.
                edtPassword.setSelection(edtPassword.getText().length());
            }
        });

        TextView txtServer = dialog.findViewById(R.id.txtLiServer);
        txtServer.setText("Server: " + Apputil.baseUrl(context).replaceFirst("^https?://", ""));
        dialog.findViewById(R.id.btnLiServer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is closed before the settings screen opens, so a changed address
                // shows only when show() is called again.
                dialog.dismiss();
                context.startActivity(new Intent(context, UrlSettingActivity.class));
            }
        });

        dialog.findViewById(R.id.btnlogincancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btnloginok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signIn();
            }
        });

        dialog.findViewById(R.id.btnLiDone).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Only the panel changes. The stored session stays until a new sign-in blanks it, so the
        // clearing happens at that point.
        dialog.findViewById(R.id.btnLiSwitch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                edtPassword.setText("");
                showSignIn();
                edtPassword.requestFocus();
            }
        });
        dialog.findViewById(R.id.btnLiSignOut).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmSignOut();
            }
        });

        // The panel is chosen from stored preferences, so a stored session opens straight on the
        // account panel.
        if (signedIn()) {
            showAccount();
        } else {
            showSignIn();
        }

        // If the window token is no longer valid, the exception is only logged and the dialog
        // stays hidden.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /** Header/body state: signed OUT shows the sign-in panel, signed IN shows the account panel. */
    private void header(boolean signedIn) {
        dialog.findViewById(R.id.frmLiLogo).setBackgroundResource(
                signedIn ? R.drawable.bg_li_logo_ok : R.drawable.bg_li_logo);
        ((ImageView) dialog.findViewById(R.id.imgLiLogo)).setImageResource(
                signedIn ? R.drawable.ic_li_check : R.drawable.ic_li_store_white);
        // The chip and the account panel appear only when signed in; the sign-in panel appears
        // only when signed out.
        dialog.findViewById(R.id.txtLiChip).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.layLiSignIn).setVisibility(signedIn ? View.GONE : View.VISIBLE);
        dialog.findViewById(R.id.layLiAccount).setVisibility(signedIn ? View.VISIBLE : View.GONE);
    }

    private void showSignIn() {
        header(false);
        ((TextView) dialog.findViewById(R.id.txtLiTitle)).setText("Sign in to your counter");
        ((TextView) dialog.findViewById(R.id.txtLiSub)).setText("Use the email and password from your store account");
        // Passing null hides any error left from an earlier attempt.
        showError(null);
    }

    private void showAccount() {
        header(true);

        // With no counter name, the title falls back to "Signed in".
        String counter = pref(Apputil.COUNTERNAME_PREF);
        String store = pref(Apputil.STORENAME_PREF);

        ((TextView) dialog.findViewById(R.id.txtLiTitle)).setText(counter.length() > 0 ? counter : "Signed in");
        ((TextView) dialog.findViewById(R.id.txtLiSub)).setText(store);

        LinearLayout card = dialog.findViewById(R.id.layLiDetails);
        // showAccount runs again after each successful sign-in, so old rows are removed first to
        // avoid duplicates.
        card.removeAllViews();

        String contactPerson = pref(Apputil.CONTACTPERSON_PREF);
        String mobile = pref(Apputil.MOBILENO_PREF);
        // The separator appears only when both parts exist: person P with mobile M gives "P · M",
        // only M gives "M", and neither gives "", which detail skips.
        String contact = (contactPerson + (contactPerson.length() > 0 && mobile.length() > 0 ? " · " : "") + mobile).trim();
        String email = pref(Apputil.EMAIL_PREF);

        detail(card, R.drawable.ic_li_building, "Company", pref(Apputil.COMPANYNAME_PREF));
        detail(card, R.drawable.ic_li_store, "Store", store);
        // Without a stored email, the row shows the username entered at sign-in.
        detail(card, R.drawable.ic_li_mail, "Email", email.length() > 0 ? email : pref(Apputil.USERNAME_PREF));
        detail(card, R.drawable.ic_li_user, "Contact", contact);
    }

    private void detail(LinearLayout card, int iconRes, String label, String value) {
        // Rows with a null or empty value are skipped, so the card lists only known fields.
        if (value == null || value.length() == 0) {
            return;
        }
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int vPad = ReportUi.dp(context, 8);
        row.setPadding(0, vPad, 0, vPad);

        // A one-pixel divider goes before every row except the first, so dividers only ever sit
        // between rows.
        if (card.getChildCount() > 0) {
            View divider = new View(context);
            divider.setBackgroundColor(Color.parseColor("#EEF2F7"));
            card.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        row.addView(icon, new LinearLayout.LayoutParams(ReportUi.dp(context, 16), ReportUi.dp(context, 16)));

        TextView key = new TextView(context);
        key.setText(label);
        key.setTextColor(Color.parseColor("#5A6B85"));
        key.setTextSize(13);
        key.setPadding(ReportUi.dp(context, 8), 0, 0, 0);
        row.addView(key, new LinearLayout.LayoutParams(ReportUi.dp(context, 96), ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView val = new TextView(context);
        val.setText(value);
        val.setTextColor(Color.parseColor("#0B2E5C"));
        val.setTextSize(13);
        val.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 makes the value take all width left after the icon and the
        // fixed-width label.
        row.addView(val, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        card.addView(row);
    }

    /**
     * null hides the error panel; any other message shows it with that text.
     */
    private void showError(String message) {
        dialog.findViewById(R.id.layLiError).setVisibility(message == null ? View.GONE : View.VISIBLE);
        if (message != null) {
            ((TextView) dialog.findViewById(R.id.txtLiError)).setText(message);
        }
    }

    /**
     * While busy, fields are disabled and the dialog can't be cancelled, so it stays open until
     * onPostExecute clears the flag.
     */
    private void setBusy(boolean busy) {
        this.busy = busy;
        dialog.findViewById(R.id.prgLiSignIn).setVisibility(busy ? View.VISIBLE : View.GONE);
        ((TextView) dialog.findViewById(R.id.txtLiSignIn)).setText(busy ? "Signing in…" : "Sign in");
        dialog.findViewById(R.id.btnloginok).setAlpha(busy ? 0.8f : 1f);
        edtUser.setEnabled(!busy);
        edtPassword.setEnabled(!busy);
        dialog.setCancelable(!busy);
    }

    /**
     * Only the session fields and the password are blanked; the username stays, so the form is
     * prefilled next time.
     */
    private void confirmSignOut() {
        new AlertDialog.Builder(context)
                .setTitle("Sign out?")
                .setMessage("This counter will be signed out. Your sales, products and other data stay on this device.")
                .setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        // commit writes at once, so signedIn reads false when showSignIn runs
                        // below.
                        prefs().edit()
                                .putString(Apputil.CUSTID_PREF, "").putString(Apputil.COMPANYID_PREF, "")
                                .putString(Apputil.COMPANYNAME_PREF, "").putString(Apputil.STORENAME_PREF, "")
                                .putString(Apputil.STOREID_PREF, "").putString(Apputil.COUNTERNAME_PREF, "")
                                .putString(Apputil.EMAIL_PREF, "").putString(Apputil.TOKEN_PREF, "")
                                .putString(Apputil.CONTACTPERSON_PREF, "").putString(Apputil.MOBILENO_PREF, "")
                                .putString(Apputil.PASSWORD_PREF, "")
                                .putString(Apputil.STATUS_PREF, "").commit();
                        Toast.makeText(context, "Signed out.", Toast.LENGTH_SHORT).show();
                        // Clears the field, which still holds the password that was just removed
                        // from preferences.
                        edtPassword.setText("");
                        showSignIn();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Validation stops at the first problem: empty username, then empty password. Both are
     * trimmed, so spaces alone count as empty.
     */
    private void signIn() {
        if (busy) {
            return;
        }
        final String username = edtUser.getText().toString().trim();
        final String password = edtPassword.getText().toString().trim();

        if (username.length() == 0) {
            showError("Enter your email or user name.");
            return;
        }
        if (password.length() == 0) {
            showError("Enter your password.");
            return;
        }
        showError(null);

        // The request body is {email, password}: the username field is sent as the email.
        // Drop the previous session's identity before signing in.
        prefs().edit()
                .putString(Apputil.CUSTID_PREF, "")
                .putString(Apputil.COMPANYID_PREF, "")
                .putString(Apputil.COMPANYNAME_PREF, "")
                .putString(Apputil.USERNAME_PREF, username)
                .putString(Apputil.PASSWORD_PREF, password)
                .commit();

        // Set before the task starts, so a tap during the request is ignored by the busy check.
        setBusy(true);

        // doInBackground runs the HTTP call off the main thread; onPostExecute then updates views
        // on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String response = "";
                HttpURLConnection connection = null;
                try {
                    JSONObject json = new JSONObject();
                    json.put("email", username);
                    json.put("password", password);

                    String urlStr = Apputil.counterLoginSessionUrl(context);
                    Log.e("LOGIN_API", "URL: " + urlStr);

                    URL url = new URL(urlStr);
                    connection = (HttpURLConnection) url.openConnection();
                    // Connecting and reading each allow 60 seconds before failing into the catch
                    // below.
                    connection.setConnectTimeout(60 * 1000);
                    connection.setReadTimeout(60 * 1000);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");

                    OutputStream outputStream = connection.getOutputStream();
                    // The body is UTF-8 JSON of the form {"email":username,"password":password}.
                    outputStream.write(json.toString().getBytes("UTF-8"));
                    outputStream.flush();
                    outputStream.close();

                    // Statuses 200 to 399 read the normal stream; any other status reads the error
                    // stream, so server messages on failure still reach the user.
                    int status = connection.getResponseCode();
                    Log.e("LOGIN_API", "HTTP status: " + status);

                    // Read the body on success and on an error status alike.
                    InputStream is = (status >= 200 && status < 400)
                            ? connection.getInputStream()
                            : connection.getErrorStream();
                    // The chosen stream can be null, which leaves the response empty.
                    if (is != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so lines are joined without separators. That
                        // is harmless for JSON.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        response = sb.toString();
                    }
                } catch (Exception e) {
                    // Any failure, such as a timeout or an I/O error, leaves the response "",
                    // which onPostExecute reports as unreachable.
                    e.printStackTrace();
                    Log.e("LOGIN_API", "request failed: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                Log.e("LOGIN_API", "response length: " + response.length());
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                // The dialog may have been closed while the request was in flight; the result still applies.
                setBusy(false);

                String msg = "";
                boolean ok = false;
                JSONObject data = null;
                try {
                    // An empty reply, including an error status with no body, is treated as no
                    // connection.
                    if (result == null || result.trim().length() == 0) {
                        showError("Can't reach the server. Check the internet connection and server address.");
                        return;
                    }
                    // A reply like {"status":true,"msg":"Welcome","data":[{...}]} gives ok true,
                    // msg "Welcome" and data as the first element; a missing "status" counts as
                    // false.
                    JSONObject time = new JSONObject(result.trim());
                    ok = time.optBoolean("status", false);
                    msg = time.optString("msg", "");
                    JSONArray dataArray = time.optJSONArray("data");
                    if (dataArray != null && dataArray.length() > 0) {
                        data = dataArray.optJSONObject(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Text that is not a JSON object lands here instead of crashing.
                    showError("The server sent an unexpected response. Try again later.");
                    return;
                }

                // Both checks are needed: status true with a missing or empty data array shows the
                // error branch.
                if (ok && data != null) {
                    // Persist the signed-in session.
                    prefs().edit()
                            .putString(Apputil.CUSTID_PREF, data.optString("counter_id", ""))
                            .putString(Apputil.COMPANYNAME_PREF, data.optString("companyname", ""))
                            .putString(Apputil.COMPANYID_PREF, data.optString("company_id", ""))
                            .putString(Apputil.STORENAME_PREF, data.optString("storename", ""))
                            .putString(Apputil.STOREID_PREF, data.optString("store_id", ""))
                            .putString(Apputil.COUNTERNAME_PREF, data.optString("countername", ""))
                            .putString(Apputil.EMAIL_PREF, data.optString("email", ""))
                            .putString(Apputil.TOKEN_PREF, data.optString("token", ""))
                            .putString(Apputil.CONTACTPERSON_PREF, data.optString("contactperson", ""))
                            .putString(Apputil.MOBILENO_PREF, data.optString("mobileno", ""))
                            .putString(Apputil.LOGINPASSWORD_PREF, "")
                            .putString(Apputil.STATUS_PREF, data.optString("status", "")).commit();
                    // The server's msg is preferred; "Signed in." is used only when msg is empty.
                    Toast.makeText(context, msg.length() > 0 ? msg : "Signed in.", Toast.LENGTH_SHORT).show();
                    showAccount();
                } else {
                    // A rejected sign-in leaves the ids blank, as signIn set them, so the counter
                    // stays signed out.
                    showError(msg.length() > 0 ? msg : "Wrong email or password. Check and try again.");
                }
            }
        }.execute();
    }

}
