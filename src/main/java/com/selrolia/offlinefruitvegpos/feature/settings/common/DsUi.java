/*
 * Builds the shared views for settings screens. screen inflates the frame and returns its body,
 * card appends padded panels to that body, and row inflates a list row into any parent and styles
 * its optional action button by one of the ACTION_ constants. setSub applies the same rule for
 * hiding the subtitle when a row is first built and when it is updated later. confirmDelete shows
 * a modal dialog that runs its callback only after the user types DELETE, and it passes the state
 * of an optional switch.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;

/**
 * Shared visual toolkit for the settings screens. Builds frames around
 * {@link ReportUi#header} and adds the icon row + the type-DELETE
 * confirmation dialog.
 *
 * <p>A screen inflates {@code R.layout.activity_ds_screen} into its content
 * host via {@link #screen}, then fills the returned body with its own content.
 */
public final class DsUi {

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private DsUi() {}

    /** Inflate activity_ds_screen into content and return its body (empty). */
    public static LinearLayout screen(Activity a, ViewGroup content, int iconRes, String title, String sub) {
        // Inflating with a null parent drops the root layout params from the XML, so the next line
        // sets MATCH_PARENT in both directions explicitly.
        View root = LayoutInflater.from(a).inflate(R.layout.activity_ds_screen, null);
        root.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(root);
        ReportUi.header(root, iconRes, title, sub);
        root.findViewById(R.id.btnRpExport).setVisibility(View.GONE);   // no export in Settings
        return (LinearLayout) root.findViewById(R.id.layDsBody);
    }

    /** Card panel (bg_as_card) added to body with 8dp spacing from the previous card. */
    public static LinearLayout card(Activity a, LinearLayout body) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.bg_as_card);
        // ReportUi.dp converts 12dp to pixels, and the same value is used on all four sides.
        int p = ReportUi.dp(a, 12);
        c.setPadding(p, p, p, p);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // Only cards after the first get the gap: the first card added to an empty body has a top
        // margin of 0, and every later card gets 8dp.
        if (body.getChildCount() > 0) lp.topMargin = ReportUi.dp(a, 8);
        body.addView(c, lp);
        return c;
    }

    /**
     * Adds an item_ds_row (icon / title / sub / optional action button) to parent.
     * The action button is hidden when action is null.
     */
    public static View row(Activity a, ViewGroup parent, int iconRes, int iconBgRes,
                            String title, String sub, String action, int actionStyle,
                            View.OnClickListener onAction) {
        // Passing parent with attachToRoot false gives the row layout params that fit the parent's
        // type, and addView at the end attaches it.
        View r = LayoutInflater.from(a).inflate(R.layout.item_ds_row, parent, false);
        ((ImageView) r.findViewById(R.id.imgDsIcon)).setImageResource(iconRes);
        r.findViewById(R.id.frmDsIcon).setBackgroundResource(iconBgRes);
        ((TextView) r.findViewById(R.id.txtDsTitle)).setText(title);
        setSub(r, sub);
        TextView btn = (TextView) r.findViewById(R.id.txtDsAction);
        if (action == null) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setText(action);
            // Any actionStyle other than DANGER or OUTLINE, including unknown values, falls
            // through to the filled primary style.
            if (actionStyle == ACTION_DANGER) {
                btn.setBackgroundResource(R.drawable.bg_btn_outline_danger_sm);
                btn.setTextColor(0xFFA32D2D);
            } else if (actionStyle == ACTION_OUTLINE) {
                btn.setBackgroundResource(R.drawable.bg_btn_outline_primary);
                btn.setTextColor(ContextCompat.getColor(a, R.color.colorPrimary));
            } else {
                btn.setBackgroundResource(R.drawable.bg_btn_blue_round);
                btn.setTextColor(0xFFFFFFFF);
            }
            btn.setOnClickListener(onAction);
        }
        parent.addView(r);
        return r;
    }

    public static final int ACTION_PRIMARY = 0;
    public static final int ACTION_DANGER  = 1;
    public static final int ACTION_OUTLINE = 2;

    /**
     * The text is cleared to an empty string rather than left stale, so a row reused with a null
     * or empty sub shows no old text while its view is hidden.
     */
    public static void setSub(View row, String sub) {
        TextView t = (TextView) row.findViewById(R.id.txtDsSub);
        t.setText(sub == null ? "" : sub);
        t.setVisibility(sub == null || sub.length() == 0 ? View.GONE : View.VISIBLE);
    }

    // ═════════════════════════════════════════════════════════════════════
    // Type-DELETE confirmation (dialog_confirm_delete). onConfirm receives
    // the option switch state (the option row is shown only when optionText
    // is not null).
    // ═════════════════════════════════════════════════════════════════════
    public interface ConfirmCallback { void onConfirm(boolean optionChecked); }

    public static void confirmDelete(Activity a, String title, String msg,
                                      String optionText, ConfirmCallback cb) {
        final Dialog d = new Dialog(a);
        // Android requires window features to be requested before setContentView, so these two
        // calls must stay in this order.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_confirm_delete);
        // A transparent window background lets the layout's own drawable define the dialog's
        // shape.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = d.getWindow().getAttributes();
        int sw = a.getResources().getDisplayMetrics().widthPixels;
        // The width is the screen minus 32dp, capped at 440dp. For example, a 1080px screen at
        // density 3 gives min(984, 1320) = 984px, and a 2560px screen at density 2 gives min(2496,
        // 880) = 880px.
        lp.width = Math.min(sw - ReportUi.dp(a, 32), ReportUi.dp(a, 440));
        d.getWindow().setAttributes(lp);

        ((TextView) d.findViewById(R.id.txtCdTitle)).setText(title);
        ((TextView) d.findViewById(R.id.txtCdMessage)).setText(msg);
        // The switch is read even when its row stays hidden, so with a null optionText the
        // callback gets the switch's state from the layout.
        final Switch swOpt = (Switch) d.findViewById(R.id.swCdOption);
        if (optionText != null) {
            d.findViewById(R.id.rowCdOption).setVisibility(View.VISIBLE);
            ((TextView) d.findViewById(R.id.txtCdOption)).setText(optionText);
            // Tapping anywhere on the row toggles the switch, not only the switch itself.
            d.findViewById(R.id.rowCdOption).setOnClickListener(
                    new View.OnClickListener() { public void onClick(View v) { swOpt.setChecked(!swOpt.isChecked()); } });
        }
        final EditText et = (EditText) d.findViewById(R.id.edtCdConfirm);
        final TextView btnDel = (TextView) d.findViewById(R.id.btnCdDelete);
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int x, int y, int z) {}
            public void onTextChanged(CharSequence s, int x, int y, int z) {}
            public void afterTextChanged(Editable s) {
                // Dimming is only visual and the button stays clickable. The check trims and
                // upper-cases the text, so " delete " also lights the button.
                btnDel.setAlpha("DELETE".equals(s.toString().trim().toUpperCase()) ? 1f : 0.4f);
            }
        });
        d.findViewById(R.id.btnCdCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { d.dismiss(); } });
        btnDel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This repeats the watcher's test, so the two comparisons must stay identical or
                // the button's look and its behaviour will disagree.
                if (!"DELETE".equals(et.getText().toString().trim().toUpperCase())) {
                    et.setError("Type DELETE");
                    return;
                }
                // The dialog closes before the callback runs, and cb must be non-null here. Cancel
                // only dismisses and never calls cb.
                d.dismiss();
                cb.onConfirm(swOpt.isChecked());
            } });
        // show returns at once, and the result arrives later only through the callback.
        d.show();
    }
}
