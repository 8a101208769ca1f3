/*
 * Holds the date range a report shows and draws its chips: Today, Yesterday, the last seven days,
 * this month, or a custom range picked in two date dialogs. A chip tap updates selected, redraws
 * the chips and calls the listener. Custom instead runs the From picker and then the To picker,
 * and commits only when both are set and in order. from() and to() work out the range each time
 * they are called, from the current clock or the stored custom dates, so a preset such as Today
 * follows the date at the time of the query.
 */
package com.selrolia.offlinefruitvegpos.feature.reports.common;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date range used by report screens: Today, Yesterday, 7 days, This month, Custom.
 */
public class ReportPeriod {

    /**
     * These values double as indexes into LABELS and as chip positions, so their order must match.
     */
    public static final int TODAY = 0;
    public static final int YESTERDAY = 1;
    public static final int WEEK = 2;
    public static final int MONTH = 3;
    public static final int CUSTOM = 4;

    private static final String[] LABELS = {"Today", "Yesterday", "7 days", "This month", "Custom"};

    public interface Listener {
        void onPeriodChanged();
    }

    private final Context context;
    private final LinearLayout container;
    private final Listener listener;
    private int selected;
    /**
     * The custom dates default to the current time until the user picks a range.
     */
    private final Calendar customFrom = Calendar.getInstance();
    private final Calendar customTo = Calendar.getInstance();
    /**
     * Holds the From date between the two pickers, so cancelling or rejecting the To date leaves
     * the committed custom range unchanged.
     */
    private final Calendar pendingFrom = (Calendar) customFrom.clone();

    public ReportPeriod(Context context, LinearLayout container, int initial, Listener listener) {
        this.context = context;
        this.container = container;
        this.listener = listener;
        this.selected = initial;
        build();
    }

    public int selected() {
        return selected;
    }

    /**
     * Redraws the whole chip row each time; when Custom is selected, its chip shows the range,
     * such as "03 Mar – 09 Mar".
     */
    private void build() {
        String[] labels = LABELS.clone();
        if (selected == CUSTOM) {
            SimpleDateFormat fmt = new SimpleDateFormat("dd MMM", Locale.ENGLISH);
            labels[CUSTOM] = fmt.format(customFrom.getTime()) + " – " + fmt.format(customTo.getTime());
        }
        ReportUi.chips(context, container, labels, selected, CUSTOM, R.drawable.ic_lg_calendar,
                new ReportUi.ChipListener() {
                    @Override
                    public void onChip(int which) {
                        // Tapping Custom changes nothing yet; the selection switches only after
                        // pickTo() accepts a valid range.
                        if (which == CUSTOM) {
                            pickFrom();
                        } else {
                            selected = which;
                            build();
                            listener.onPeriodChanged();
                        }
                    }
                });
    }

    private void pickFrom() {
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                pendingFrom.set(year, month, day);
                pickTo();
            }
        }, customFrom.get(Calendar.YEAR), customFrom.get(Calendar.MONTH), customFrom.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle("From date");
        dialog.show();
    }

    private void pickTo() {
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Works on a clone, so a rejected pick does not disturb customTo.
                Calendar to = (Calendar) customTo.clone();
                to.set(year, month, day);
                if (to.before(pendingFrom)) {
                    Toast.makeText(context, "To date is before From date.", Toast.LENGTH_LONG).show();
                    // Returns without committing or notifying, and the user has to tap Custom
                    // again.
                    return;
                }
                customFrom.setTimeInMillis(pendingFrom.getTimeInMillis());
                customTo.setTimeInMillis(to.getTimeInMillis());
                selected = CUSTOM;
                build();
                listener.onPeriodChanged();
            }
        }, customTo.get(Calendar.YEAR), customTo.get(Calendar.MONTH), customTo.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle("To date");
        dialog.show();
    }

    /**
     * Returns a copy set to midnight and leaves the given calendar untouched.
     */
    private static Calendar startOfDay(Calendar c) {
        Calendar r = (Calendar) c.clone();
        r.set(Calendar.HOUR_OF_DAY, 0);
        r.set(Calendar.MINUTE, 0);
        r.set(Calendar.SECOND, 0);
        r.set(Calendar.MILLISECOND, 0);
        return r;
    }

    /**
     * On the 10th, WEEK starts on the 4th at 00:00 and, with to() ending the 10th at 23:59:59.999,
     * covers seven days including today. MONTH starts on the 1st, and TODAY keeps today's
     * midnight.
     */
    public Date from() {
        Calendar c = startOfDay(selected == CUSTOM ? customFrom : Calendar.getInstance());
        if (selected == YESTERDAY) c.add(Calendar.DAY_OF_MONTH, -1);
        else if (selected == WEEK) c.add(Calendar.DAY_OF_MONTH, -6);
        else if (selected == MONTH) c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public Date to() {
        Calendar c = startOfDay(selected == CUSTOM ? customTo : Calendar.getInstance());
        if (selected == YESTERDAY) c.add(Calendar.DAY_OF_MONTH, -1);
        // The end is the next midnight minus one millisecond, so the inclusive query covers the
        // whole last day; Yesterday moves back a day first.
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    /**
     * Gives the same text as the selected chip, which SalesByDate uses in its Total card.
     */
    public String label() {
        if (selected == CUSTOM) {
            SimpleDateFormat fmt = new SimpleDateFormat("dd MMM", Locale.ENGLISH);
            return fmt.format(customFrom.getTime()) + " – " + fmt.format(customTo.getTime());
        }
        return LABELS[selected];
    }
}
