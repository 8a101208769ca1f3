/*
 * Shared helpers for the settings tests, run under Robolectric. Products are read and added
 * through the app's DAO, and the view helpers find a view by id in an activity, a dialog or a
 * plain view, then type into it, tap it or read it. tap, ok and open call idle() after acting
 * while type does not, so typed text can be checked at once but clicked results only after those
 * helpers return. product() depends on products() returning every stored row, because it takes the
 * next id and sequence from that count.
 */
package com.selrolia.offlinefruitvegpos.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.AppTest;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.Product;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Helpers of the settings tests. */
abstract class SettingsBase extends AppTest {

    static DaoService dao() {
        return DaoService.getInstance(RuntimeEnvironment.getApplication());
    }

    /** All products in sequence order. */
    @SuppressWarnings("unchecked")
    static List<Product> products() {
        // The count is passed as the record limit so the sequence query can return every stored
        // product; the count service hands back a Long, hence the cast.
        ExtraParams ep = new ExtraParams();
        ep.setMaxrecord((Long) dao().executeService("Product", "count", new Product(), null));
        return (List<Product>) dao().executeService("Product", "sequence", new Product(), ep);
    }

    /** A product saved with sequence and id = count + 1. */
    static Product product(String name, double price, Category c) {
        Product p = new Product();
        p.setPrdShortName(name); p.setPrdLongName(name); p.setPrdRetailPrice(price); p.setPrdTaxRate(0d);
        p.setBase("1"); p.setWeightAuto("0"); p.setPrdPriceEdit("no"); p.setPrdImage(""); p.setCategoryType(c);
        // The count is read before the insert: with two products stored, the new one gets 3 as
        // both its id and its sequence.
        int n = products().size() + 1;
        p.setPrdseq(n); p.setIdprd(n);
        dao().executeService("Product", "insert", p, null);
        return p;
    }

    static View v(Object in, int id) {
        // Activity and Dialog are tried first; any other argument is cast to View, so an object of
        // another type fails with a ClassCastException.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        // Fails at once, naming the missing id, instead of with a NullPointerException at the
        // caller's cast.
        if (v == null) throw new AssertionError("no view " + id);
        return v;
    }

    static void type(Object in, int id, String text) {
        ((EditText) v(in, id)).setText(text);
    }

    static void tap(Object in, int id) {
        v(in, id).performClick();
        idle();
    }

    static String text(Object in, int id) {
        return ((TextView) v(in, id)).getText().toString();
    }

    static String error(Object in, int id) {
        CharSequence e = ((TextView) v(in, id)).getError();
        return e == null ? null : e.toString();
    }

    /** Taps the positive button of the latest (alert) dialog. */
    static void ok() {
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first EditText of a dialog (the box of the app's small input dialogs). */
    static EditText input(View v) {
        if (v instanceof EditText) return (EditText) v;
        // Searches depth-first in child order and returns the first EditText found; a child that
        // is neither an EditText nor a ViewGroup gives null and the search moves on to the next
        // child.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = input(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Builds the activity of this class the app started, passing over others (e.g. "turn Bluetooth on"). */
    static <T extends Activity> T open(Class<T> cls) throws Exception {
        // The first wait is 10000 and each later one 1000; the loop ends when nextStarted returns
        // null, and intents for other activities are skipped.
        for (Intent next = nextStarted(10000); next != null; next = nextStarted(1000)) {
            // An implicit intent has no component, so null is compared with the class name and
            // never matches.
            if (cls.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                // The started intent is passed in so the activity receives its extras.
                T a = Robolectric.buildActivity(cls, next).setup().get();
                idle();
                return a;
            }
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }
}
