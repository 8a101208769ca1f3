/*
 * Two view helpers. One shows a progress dialog that the caller must keep and dismiss. The other
 * sets a ListView's height to the measured height of all its rows and dividers.
 */
package com.selrolia.offlinefruitvegpos.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;

public class Utility {

    /** Shows a progress dialog that stays until the caller dismisses it, and returns it. */
    public static Dialog showDialogProgressBarNew(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_progress);
        // Back and outside taps cannot close it, so the dialog stays on screen until the returned
        // reference is dismissed.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ((TextView) dialog.findViewById(R.id.progressTitle)).setText("Please wait");
        ((TextView) dialog.findViewById(R.id.progressMessage)).setText("Loading...");
        dialog.show();
        return dialog;
    }

    /** Sets the list's height to the sum of its rows and dividers, so it needs no scrolling of its own. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed back as the recycled view, so an adapter that reuses
            // convertView measures one view repeatedly.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                // Only the first row is given wrap-content layout params; reused rows keep them.
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers fall only between rows: three rows of 48 px with 2 px dividers give 148, and an
        // empty adapter gives 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
