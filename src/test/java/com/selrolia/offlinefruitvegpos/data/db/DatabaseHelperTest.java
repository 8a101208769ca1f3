/*
 * Checks under Robolectric that the helper returned by DatabaseHelper.getHelper starts out with
 * rows already present. It reads row 1 of the app, print and weight-scale settings tables, then
 * the base units in the order getAll returns them.
 */
package com.selrolia.offlinefruitvegpos.data.db;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.BaseUnit;
import com.selrolia.offlinefruitvegpos.data.model.PrintSettings;
import com.selrolia.offlinefruitvegpos.data.model.WeightscaleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void freshDatabaseGetsTheDefaultRows() {
        DatabaseHelper db = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
        assertEquals("Sample Store", db.queryById(1, AppSetting.class).getStoreName());
        assertEquals("ESC/POS - Epson", db.queryById(1, PrintSettings.class).getPrintMethod());
        assertEquals(5, db.queryById(1, WeightscaleSettings.class).getReadingcount());
        List<String> units = new ArrayList<>();
        // getAll hands back plain objects, so each one is cast to BaseUnit. Comparing the list's
        // toString checks every name and the order in a single assertion.
        for (Object u : db.getAll(BaseUnit.class)) units.add(((BaseUnit) u).getBaseUnitName());
        assertEquals("[Qty, gm, Kg, Ltr, Small, Med, Large]", units.toString());
    }
}
