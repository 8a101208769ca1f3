/*
 * Formats money and quantities as text, converts dp to pixels, and fills in report screens:
 * header, KPI cards, chip rows, payment pills and bar weights. Every method is static. The only
 * shared state is the two formatters. The view helpers look up fixed view ids, so the root they
 * receive must contain those ids. Clicking a chip does not move the highlight; the new selection
 * shows only when the caller runs chips() again.
 */
package com.selrolia.offlinefruitvegpos.feature.reports.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selrolia.offlinefruitvegpos.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/** Shared report formatting and UI helpers. */
public final class ReportUi {

    public interface ChipListener {
        void onChip(int index);
    }

    /**
     * MONEY always shows two decimals with grouping, so 1250.5 becomes "1,250.50". QTY drops
     * trailing zeros up to three decimals, so 2.50 becomes "2.5". Both use the default locale's
     * separators. DecimalFormat is not synchronized, so these shared instances are meant for one
     * thread at a time.
     */
    private static final NumberFormat MONEY = new DecimalFormat("#,##0.00");
    private static final NumberFormat QTY = new DecimalFormat("#,##0.###");

    /**
     * Private so the class cannot be instantiated.
     */
    private ReportUi() {}

    /** Rs-prefixed money, e.g. "Rs. 1,250.50". */
    public static String money(double v) {
        return "Rs. " + MONEY.format(v);
    }

    /** Plain number without currency symbol. */
    public static String plain(double v) {
        // Uses the same two-decimal grouping as money(), without the prefix.
        return MONEY.format(v);
    }

    public static String qty(double v) {
        return QTY.format(v);
    }

    /** dp -> px on this device. */
    public static int dp(Context c, int dp) {
        float density = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds non-negative results to the nearest pixel. For
        // example, 6dp at density 2.75 gives 16.5 + 0.5, which truncates to 17.
        return (int) (dp * density + 0.5f);
    }

    /** Binds the report header (icon, title, subtitle). */
    public static void header(View root, int iconRes, String title, String subtitle) {
        // Each lookup assumes the id exists under root. If it does not, the call fails with a
        // NullPointerException.
        ImageView icon = root.findViewById(R.id.imgRpIcon);
        icon.setImageResource(iconRes);
        ((TextView) root.findViewById(R.id.txtRpTitle)).setText(title);
        ((TextView) root.findViewById(R.id.txtRpSubtitle)).setText(subtitle);
    }

    /** Sets KPI card i (0..3) with its caption and pre-formatted value. */
    public static void kpi(View root, int i, String label, String value) {
        // The two arrays are parallel, so index i selects the same card in both. An i outside 0..3
        // throws ArrayIndexOutOfBoundsException.
        int[] labels = {R.id.txtRpKpiLabel1, R.id.txtRpKpiLabel2,
                R.id.txtRpKpiLabel3, R.id.txtRpKpiLabel4};
        int[] values = {R.id.txtRpKpiValue1, R.id.txtRpKpiValue2,
                R.id.txtRpKpiValue3, R.id.txtRpKpiValue4};
        ((TextView) root.findViewById(labels[i])).setText(label);
        ((TextView) root.findViewById(values[i])).setText(value);
    }

    /**
     * Builds a row of selectable chips into {@code container}.
     * The selected chip is filled primary; clicking any chip reports its index.
     *
     * @param container   LinearLayout to receive chips
     * @param labels      chip labels in display order
     * @param selected    index currently selected
     * @param plusIndex   index of the chip that gets a leading icon
     * @param plusIconRes drawable for that leading icon, or 0 for none
     * @param listener    notified when a chip is clicked
     */
    public static void chips(Context c, LinearLayout container, String[] labels,
                             int selected, int plusIndex, int plusIconRes, ChipListener listener) {
        // Clearing first means a repeated call replaces the chips instead of appending to them.
        container.removeAllViews();
        for (int i = 0; i < labels.length; i++) {
            // Captures a per-iteration copy of the index for the click listener.
            final int idx = i;
            boolean sel = (i == selected);
            TextView chip = new TextView(c);
            chip.setText(labels[i]);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setBackgroundResource(sel ? R.drawable.bg_lg_chip_selected : R.drawable.bg_lg_chip_plus);
            chip.setTextColor(sel ? 0xFFFFFFFF
                    : ContextCompat.getColor(c, R.color.colorPrimary));
            // The leading icon is tinted to match the chip's text color.
            if (i == plusIndex && plusIconRes != 0) {
                int tint = sel ? 0xFFFFFFFF : ContextCompat.getColor(c, R.color.colorPrimary);
                // The icon goes in the start slot, which is index 0 of getCompoundDrawables().
                chip.setCompoundDrawablesWithIntrinsicBounds(plusIconRes, 0, 0, 0);
                chip.setCompoundDrawablePadding(dp(c, 4));
                if (chip.getCompoundDrawables()[0] != null) {
                    // mutate() keeps this tint from spreading to other users of the same drawable
                    // resource.
                    chip.getCompoundDrawables()[0].mutate()
                            .setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                }
            }
            chip.setPadding(dp(c, 12), dp(c, 6), dp(c, 12), dp(c, 6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margin goes after every chip, including the last one.
            lp.rightMargin = dp(c, 6);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { listener.onChip(idx); }
            });
            container.addView(chip, lp);
        }
    }

    /** Tints a TextView pill as CASH / UPI / CREDIT based on the payment method string. */
    public static void paymentPill(TextView pill, String method) {
        // Matching ignores case and surrounding spaces, so " UPI " selects UPI. Null or any other
        // value falls through to Cash.
        String m = method == null ? "" : method.trim().toLowerCase();
        if (m.equals("upi")) {
            pill.setText("UPI");
            pill.setBackgroundResource(R.drawable.bg_rp_pill_upi);
            pill.setTextColor(Color.parseColor("#0C447C"));
        } else if (m.equals("credit")) {
            pill.setText("Credit");
            pill.setBackgroundResource(R.drawable.bg_rp_pill_credit);
            pill.setTextColor(Color.parseColor("#633806"));
        } else {
            pill.setText("Cash");
            pill.setBackgroundResource(R.drawable.bg_rp_pill_cash);
            pill.setTextColor(Color.parseColor("#085041"));
        }
    }


    /** Sets a view's LinearLayout weight, clamped at zero. */
    public static void weight(View view, double w) {
        // The cast requires that the view's layout params are LinearLayout params.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        // Negative weights become 0, so -3.2 gives 0. Setting the params again triggers a
        // relayout.
        lp.weight = (float) Math.max(0.0, w);
        view.setLayoutParams(lp);
    }
}
