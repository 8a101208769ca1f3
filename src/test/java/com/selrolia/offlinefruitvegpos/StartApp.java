/*
 * Walks the app from its launcher activity and prints what the screen shows. Each started activity
 * is built and set up in turn, for at most 20 hops. The walk stops at the first screen that starts
 * nothing within about five seconds. The texts of its shown views, and of a showing dialog, are
 * then printed depth first.
 */
package com.selrolia.offlinefruitvegpos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a device does it: starts the launcher activity of the manifest, follows every
 * activity it opens, and prints the visible texts of the screen it rests on. Run by the README's
 * start command (left out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Runs before the first activity, so the start-up provider has run and binding to the
        // app's services returns their binders.
        AppTest.hostServices();
        Activity activity = open(intent);
        for (int i = 0; i < 20; i++) {
            Intent next = null;
            // Up to 50 polls 100 ms apart, about five seconds, with the main looper run before
            // each check.
            for (int t = 0; t < 50 && next == null; t++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) Thread.sleep(100);
            }
            // An intent without a component cannot be built here, so the walk ends.
            if (next == null || next.getComponent() == null) break;
            activity = open(next);
        }
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static Activity open(Intent intent) throws Exception {
        System.out.println("== Opens " + intent.getComponent().getClassName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void print(View view) {
        // Hidden views are skipped with all their children, and blank texts are not printed.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) System.out.println(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
