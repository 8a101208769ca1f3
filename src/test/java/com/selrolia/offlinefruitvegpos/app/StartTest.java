/*
 * Tests how the app starts. The splash screen shows its version, and a tap skips its wait. Licence
 * activation is refused by a local company server, and Use Demo leads to the sell screen.
 */
package com.selrolia.offlinefruitvegpos.app;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.AppTest;
import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import server.CompanyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void splashShowsVersionThenOpensTheLicenceScreen() throws Exception {
        Activity splash = launch();
        assertTrue(splash instanceof SplashScreen);
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.tvappversion)).getText().toString());
        assertNotNull(follow(VerifyScreen.class));

        // A tap skips the wait; the saved settings stay.
        SharedPrefrenceManager.setBool(splash, SharedPrefrenceManager.IS_WEIGHT_SCALE_LAYOUT, true);
        // Drops any intents still queued from the first launch, so follow sees only the one the
        // tap starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        splash = launch();
        splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertNotNull(follow(VerifyScreen.class));
        assertTrue(SharedPrefrenceManager.getBool(splash, SharedPrefrenceManager.IS_WEIGHT_SCALE_LAYOUT));
    }

    @Test
    public void activationIsRefusedByTheLicenceServerAndTheAppStaysUnlicensed() throws Exception {
        CompanyServer server = new CompanyServer(new File("stubs/server/data.properties"), null);
        // Port 0 asks for any free port; the returned port is used below.
        int port = server.start(0);
        try {
            // With offline mode on and this base URL, Apputil.baseUrl returns the local server, so
            // the licence request goes there.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("offlinemodepref", true).putString("baseurlpref", "http://127.0.0.1:" + port).commit();
            launch();
            VerifyScreen verify = follow(VerifyScreen.class);
            ((EditText) verify.findViewById(R.id.txtUserId)).setText("Asha");
            ((EditText) verify.findViewById(R.id.txtPassword)).setText("98765");
            ((EditText) verify.findViewById(R.id.txtUrl)).setText("asha@shop.test");
            verify.findViewById(R.id.btnLoginOK).performClick();
            // The five-digit mobile is rejected with an error on the mobile field.
            assertEquals("Enter a 10-digit mobile number", ((EditText) verify.findViewById(R.id.txtPassword)).getError().toString());

            ((EditText) verify.findViewById(R.id.txtPassword)).setText("9876543210");
            verify.findViewById(R.id.btnLoginOK).performClick();
            Dialog info = null;
            // Polls up to 100 times at 50 ms, about five seconds, running the main looper until a
            // dialog with the info text appears.
            for (int i = 0; i < 100 && (info == null || info.findViewById(R.id.txtinfo) == null); i++) {
                Thread.sleep(50);
                idle();
                info = latestDialog();
            }
            String message = ((TextView) info.findViewById(R.id.txtinfo)).getText().toString();
            assertTrue(message, message.startsWith("Verification sent successfully. After approving by Admin"));
            // The default is true, so the check fails when the key is missing as well as when it
            // is true.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(verify).getBoolean(Apputil.PREF_LICENCE1, true));
        } finally {
            // Stopped even when an assertion fails, so the server does not outlive the test.
            server.stop();
        }
    }

    @Test
    public void useDemoOpensTheSellScreen() throws Exception {
        launch();
        VerifyScreen verify = follow(VerifyScreen.class);
        verify.findViewById(R.id.btnLogindemo).performClick();
        // follow consumes each started intent, so two calls are needed to reach the second sell
        // screen.
        SellActivity sell = follow(SellActivity.class);
        // The first start restores the bundled database, then opens the sell screen again.
        assertNotNull(follow(SellActivity.class));
    }
}
