/*
 * Runs an action directly when the saved PIN setting is off, or only after the stored PIN is
 * entered in a dialog when it is on. Callers pass the protected work as a Runnable: in the first
 * case it runs inside run, in the second from the dialog's button click.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.product;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;

/** Asks for the app PIN, when one is set, before running an action. */
public final class ProductPin {

    /**
     * Only the static run method is used; no instances are made.
     */
    private ProductPin() {
    }

    public static void run(final Context context, final Runnable action) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final String pin = sp.getString("apppin", "");
        // Only the exact value "yes" turns the check on; a missing setting reads as "no".
        if (!"yes".equals(sp.getString("saveapppin", "no"))) {
            action.run();
            return;
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.apppinopen);
        // Cancelling the dialog closes it without running the action.
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        final EditText enter = (EditText) dialog.findViewById(R.id.enterpin);
        Button open = (Button) dialog.findViewById(R.id.openpin);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String entered = enter.getText().toString().trim();
                // The input is trimmed and compared ignoring case; a wrong PIN leaves the dialog
                // open for another try.
                if (!pin.equalsIgnoreCase(entered)) {
                    Toast.makeText(context, "PIN doesn't match. Enter the correct PIN.", Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.dismiss();
                action.run();
            }
        });
        dialog.show();
    }
}
