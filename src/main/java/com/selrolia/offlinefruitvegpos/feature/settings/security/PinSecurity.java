/*
 * Shows whether the PIN lock is on and lets the user set, change or turn off the PIN, keeping the
 * state in default SharedPreferences under "apppin" (the PIN) and "saveapppin" ("yes"/"no").
 * build() redraws the whole screen from that state: the header status, the set/change card, the
 * list of guarded actions, and a turn-off row only when the lock is on. Each successful change
 * commits the preferences and calls build() again, so the "on" flag captured by the listeners
 * matches the state as of the last redraw. askTurnOff verifies the current PIN in a dialog before
 * it clears both keys.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.feature.settings.common.DsUi;

// Settings > Security. The 4-digit edit/delete PIN.
public class PinSecurity extends PocketClinicalBaseActivity {

    private Context con;
    private View screen;
    private LinearLayout body;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        con = this;
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        body = DsUi.screen(this, dataContainer, R.drawable.ic_ds_lock,
                "PIN security", "Protect edit and delete actions");
        // Takes the last child of dataContainer, added just before by DsUi.screen, as the header
        // that build() looks up views in.
        screen = dataContainer.getChildAt(dataContainer.getChildCount() - 1);
        build();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(con);
    }

    /**
     * The lock counts as on only if the flag is "yes" and the stored PIN is exactly 4 characters,
     * so "yes" with an empty PIN reads as off.
     */
    private boolean pinOn() {
        return "yes".equals(prefs().getString("saveapppin", "no"))
                && prefs().getString("apppin", "").length() == 4;
    }

    private int dp(int n) {
        // Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating:
        // 20 dp at density 1.5 gives 30 + 0.5, which becomes 30, and 6 dp at density 2.75 gives
        // 16.5 + 0.5 = 17.
        return (int) (n * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void build() {
        // Clearing first lets build() run again after a change without stacking duplicate cards.
        body.removeAllViews();
        final boolean on = pinOn();

        // Status row in the screen header.
        TextView status = screen.findViewById(R.id.txtRpSecondary);
        screen.findViewById(R.id.btnRpSecondary).setVisibility(View.VISIBLE);
        // The status pill is shown but not clickable; its background switches between the on and
        // off styles.
        screen.findViewById(R.id.btnRpSecondary).setClickable(false);
        screen.findViewById(R.id.btnRpSecondary).setBackgroundResource(
                on ? R.drawable.bg_ds_status_on : R.drawable.bg_ds_status_off);
        ((ImageView) screen.findViewById(R.id.imgRpSecondary))
                .setImageResource(R.drawable.ic_ds_lock_primary);
        status.setText(on ? "PIN is on" : "PIN is off");

        // Set / change, in one card.
        final View pinCard = layoutInflater.inflate(R.layout.card_pin, body, false);
        body.addView(pinCard);
        final EditText current = pinCard.findViewById(R.id.edtPinCurrent);
        final EditText fresh = pinCard.findViewById(R.id.edtPinNew);
        ((TextView) pinCard.findViewById(R.id.txtPinTitle)).setText(on ? "Change PIN" : "Set a PIN");
        ((TextView) pinCard.findViewById(R.id.txtPinNote)).setText(on
                ? "Enter your current PIN, then the new 4-digit PIN."
                : "Choose a 4-digit PIN to lock edit and delete actions.");
        // The current-PIN field appears only when a PIN is on, because setting a first PIN has
        // nothing to verify.
        pinCard.findViewById(R.id.lblEdtPinCurrent).setVisibility(on ? View.VISIBLE : View.GONE);
        current.setVisibility(on ? View.VISIBLE : View.GONE);
        ((TextView) pinCard.findViewById(R.id.lblEdtPinNew)).setText(on ? "New PIN" : "PIN");

        pinCard.findViewById(R.id.btnPinSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String stored = prefs().getString("apppin", "");
                String next = fresh.getText().toString().trim();
                // When the lock is on, the entry must equal the stored PIN after trimming; a
                // mismatch returns before the new PIN is even checked.
                if (on && !stored.equals(current.getText().toString().trim())) {
                    current.setError("Wrong PIN");
                    return;
                }
                // Only the length is checked here, and it must be exactly 4 characters.
                if (next.length() != 4) {
                    fresh.setError("Enter 4 digits");
                    return;
                }
                // commit() writes synchronously, so the build() call below already sees the new
                // values through pinOn().
                prefs().edit().putString("apppin", next).putString("saveapppin", "yes").commit();
                Toast.makeText(con, on ? "PIN changed." : "PIN is on.", Toast.LENGTH_SHORT).show();
                build();
            }
        });

        // What the PIN locks.
        LinearLayout card = DsUi.card(this, body);
        TextView caption = new TextView(this);
        caption.setText("PIN is asked for");
        caption.setTextColor(0xFF5A6B85);
        caption.setTextSize(12);
        card.addView(caption);
        String[] what = {"Edit and delete products", "Change prices and weight type", "Reset data"};
        // These rows are static labels with no listeners.
        for (final String item : what) {
            TextView t = new TextView(this);
            t.setText(item);
            t.setTextColor(getResources().getColor(R.color.colorTextDark));
            t.setTextSize(13);
            t.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ds_check, 0, 0, 0);
            t.setCompoundDrawablePadding(dp(6));
            t.setGravity(Gravity.CENTER_VERTICAL);
            t.setPadding(0, dp(6), 0, 0);
            card.addView(t);
        }

        // The turn-off row exists only while the lock is on, so askTurnOff is never offered when
        // there is no PIN to verify.
        if (on) {
            DsUi.row(this, DsUi.card(this, body),
                    R.drawable.ic_ds_lock_primary, R.drawable.bg_pm_thumb,
                    "Turn off PIN", "Needs the current PIN", "Turn off", 1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            askTurnOff();
                        }
                    });
        }
    }

    // Asks for the current PIN before turning the lock off.
    private void askTurnOff() {
        final EditText current = new EditText(this);
        current.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        current.setHint("Current PIN");
        current.setGravity(Gravity.CENTER);
        FrameLayout wrap = new FrameLayout(this);
        wrap.setPadding(dp(20), dp(8), dp(20), 0);
        wrap.addView(current);
        new AlertDialog.Builder(con)
                .setTitle("Turn off PIN?")
                .setMessage("Edit and delete actions won't ask for a PIN.")
                .setView(wrap)
                .setPositiveButton("Turn off", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // The entry is compared with the stored PIN when Turn off is pressed. A
                        // wrong entry only shows a toast, the dialog still closes on the button
                        // press, and the lock stays on.
                        if (!prefs().getString("apppin", "").equals(current.getText().toString().trim())) {
                            Toast.makeText(con, "Wrong PIN. PIN is still on.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Clearing both keys makes pinOn() false, so the next build() shows "Set a
                        // PIN" without a current-PIN field.
                        prefs().edit().putString("saveapppin", "no").putString("apppin", "").commit();
                        Toast.makeText(con, "PIN is off.", Toast.LENGTH_SHORT).show();
                        build();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Returns to SellActivity the same way the weight scale screen does, reusing an existing
        // instance in the task.
        super.onBackPressed();
        finish();
        Intent homepage = new Intent(PinSecurity.this, SellActivity.class);
        homepage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(homepage);
    }
}
