/*
 * Checks the tab menus on the demo sell screen: a menu row opens its screen, and after going back
 * the menus act on the screen in front.
 */
package com.selrolia.offlinefruitvegpos.app;

import android.app.Instrumentation;

import com.selrolia.offlinefruitvegpos.AppTest;
import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.feature.purchase.vendor.VendorReport;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

import org.junit.Test;

import androidx.work.WorkManager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MenuTest extends AppTest {

    @Test
    public void aTabOpensItsMenuAndARowOpensItsScreen() throws Exception {
        SellActivity sell = startDemo();
        menu(sell, R.id.tabPurchase, "Vendors");
        assertNotNull(follow(VendorReport.class));
        // WorkManager is available because hostServices ran the start-up provider.
        assertNotNull(WorkManager.getInstance(sell));
    }

    @Test
    public void afterBackTheMenusUseTheScreenInFront() throws Exception {
        SellActivity sell = startDemo();
        menu(sell, R.id.tabPurchase, "Vendors");
        follow(VendorReport.class).finish(); // Back
        // Robolectric does not resume the earlier activity by itself, so the resume that Back
        // gives on a device is called here.
        new Instrumentation().callActivityOnResume(sell);
        menu(sell, R.id.tabSettings, "Sort by");
        assertTrue(latestDialog().isShowing());
        assertNotNull(latestDialog().findViewById(R.id.optSortAlpha));
    }
}
