package com.selrolia.offlinefruitvegpos.app;

import com.selrolia.offlinefruitvegpos.AppTest;
import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.feature.purchase.vendor.VendorReport;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

import org.junit.Test;

import androidx.work.WorkManager;

import static org.junit.Assert.assertNotNull;

public class MenuTest extends AppTest {

    @Test
    public void aTabOpensItsMenuAndARowOpensItsScreen() throws Exception {
        SellActivity sell = startDemo();
        menu(sell, R.id.tabPurchase, "Vendors");
        assertNotNull(follow(VendorReport.class));
        assertNotNull(WorkManager.getInstance(sell));
    }
}
