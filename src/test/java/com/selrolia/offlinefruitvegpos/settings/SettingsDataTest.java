/*
 * End-to-end checks of the data settings screens, each test starting from the demo and going
 * through a menu, or building a screen directly. Backups land in the app's folder on external
 * storage, sharing goes through a chooser with a FileProvider URI, and each restore or start-fresh
 * is followed by reopenDatabase so that later reads see the replaced database file. Reset, PIN
 * security and product editing use the PIN dialog and the typed-DELETE dialog, driven by enterPin
 * and typeDelete. The URL test checks that bad addresses are refused and that saved ones change
 * the addresses the app builds.
 */
package com.selrolia.offlinefruitvegpos.settings;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.db.CreditAccounts;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.DatabaseHelper;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.Customer;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.feature.settings.backup.DbBackupRestore;
import com.selrolia.offlinefruitvegpos.feature.settings.product.ProductMain;
import com.selrolia.offlinefruitvegpos.feature.settings.reset.Reset;
import com.selrolia.offlinefruitvegpos.feature.settings.security.PinSecurity;
import com.selrolia.offlinefruitvegpos.feature.settings.url.UrlSettingActivity;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backup and restore, reset, PIN security and the URL setting. */
public class SettingsDataTest extends SettingsBase {

    static File stored(String path) {
        return new File(Environment.getExternalStorageDirectory(), "FruitVegPOS/" + path);
    }

    /** The app after its restart: the database opened again from its file. */
    static void reopenDatabase() throws Exception {
        // The helper and both DaoService statics are nulled so that dao() in later checks does not
        // hand back objects created before the database file was replaced.
        setStatic(DatabaseHelper.class, "helper", null);
        setStatic(DaoService.class, "daoService", null);
        setStatic(DaoService.class, "dbHelper", null);
    }

    /** Taps the action button of card n of a data-settings screen. */
    static void action(LinearLayout body, int n) {
        // n is the child index of the card in the body: on the backup screen 0 makes a backup and
        // 2 starts fresh, while on the reset screen 1 clears products and 2 clears sales.
        tap(body.getChildAt(n), R.id.txtDsAction);
    }

    /**
     * The confirm field and its delete button are in the latest dialog; the tests show that
     * lowercase delete is accepted while DELET is refused with an error.
     */
    static void typeDelete(String typed) {
        type(latestDialog(), R.id.edtCdConfirm, typed);
        tap(latestDialog(), R.id.btnCdDelete);
    }

    /**
     * Types the PIN into the latest dialog and taps its open button; after a wrong PIN the same
     * dialog is still the latest.
     */
    static void enterPin(String pin) {
        type(latestDialog(), R.id.enterpin, pin);
        tap(latestDialog(), R.id.openpin);
    }

    @Test
    public void backUpShareRestoreAndStartFresh() throws Exception {
        SellActivity sell = startDemo();
        product("Apple", 100, null);
        menu(sell, R.id.tabSettings, "Backup and restore");
        LinearLayout body = follow(DbBackupRestore.class).findViewById(R.id.layDsBody);
        // Card 0 makes a backup once the alert is confirmed, leaving exactly one file in
        // BackupFolder.
        action(body, 0);
        ok();
        File[] saved = stored("BackupFolder").listFiles();
        assertEquals(1, saved.length);

        findText(body, "  Share last backup").performClick();
        // Sharing starts a chooser whose wrapped intent carries the backup as a content URI under
        // the app's FileProvider authority, with a path ending in the backup file name.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selrolia.offlinefruitvegpos.provider", stream.getAuthority());
        assertTrue(stream.toString(), stream.getPath().endsWith(saved[0].getName()));

        // What was added after the backup is gone once the chosen backup is restored.
        product("Banana", 40, null);
        findText(body, "Restore selected").performClick();
        // Restoring before any backup row is selected only shows a toast.
        assertEquals("Select a backup to restore.", ShadowToast.getTextOfLatestToast());
        ((View) findText(body, saved[0].getName()).getParent().getParent()).performClick();
        findText(body, "Restore selected").performClick();
        ok();
        assertEquals("Backup restored. The app will restart now.", text(latestDialog(), android.R.id.message));
        // The restore replaced the file, so the database is reopened: the product added after the
        // backup is gone and only the first one remains.
        reopenDatabase();
        assertEquals(1, products().size());
        assertEquals("Apple", products().get(0).getPrdShortName());

        // Start fresh, after typing DELETE: the bundled starter data and images.
        DbBackupRestore fresh = Robolectric.buildActivity(DbBackupRestore.class).setup().get();
        // On a freshly built screen, card 2 starts fresh after the typed confirmation; the bundled
        // database and placeholder image are copied to external storage.
        action(fresh.findViewById(R.id.layDsBody), 2);
        typeDelete("delete");
        assertTrue(stored("RestoreFolder/databasebackup.db").length() > 0);
        assertTrue(stored("Images/noimage.png").length() > 0);
        reopenDatabase();
        // After reopening, the starter data holds no products, and its settings row with id 1
        // names the sample store.
        assertEquals(0, products().size());
        assertEquals("Sample Store", ((AppSetting) dao().executeService("AppSetting", "get", new BaseEntity(1L), null)).getStoreName());
    }

    @Test
    public void resetDeletesEachKindBehindThePinAndTypedDelete() throws Exception {
        SellActivity sell = startDemo();
        product("Apple", 100, null);
        // Sets up something of each kind reset can delete: two sales, a customer, a credit
        // account, a bill PDF in Downloads and a saved PIN of 1234.
        for (int i = 0; i < 2; i++) {
            Sale s = new Sale();
            s.setPaymentDate(new Date());
            dao().executeService("Sale", "insert", s, null);
        }
        dao().executeService("Customer", "insert", new Customer(), null);
        assertNotNull(CreditAccounts.register(sell, "Ravi", "9876543210", "", "", 100, false));
        File bill = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FruitVegPOS/Bill/1.pdf");
        bill.getParentFile().mkdirs();
        assertTrue(bill.createNewFile());
        PreferenceManager.getDefaultSharedPreferences(sell).edit().putString("apppin", "1234").putString("saveapppin", "yes").commit();

        menu(sell, R.id.tabSettings, "Reset data");
        LinearLayout body = follow(Reset.class).findViewById(R.id.layDsBody);
        action(body, 1);
        enterPin("1234");
        // A partial word is refused with an error on the confirm field, and the product survives.
        typeDelete("DELET");
        assertEquals("Type DELETE", error(latestDialog(), R.id.edtCdConfirm));
        assertEquals(1, products().size());
        typeDelete("DELETE");
        assertEquals(0, products().size());
        assertNotNull(findText(body, "0 products · categories kept"));

        // Sales, with the bill record numbers restarted from 1.
        action(body, 2);
        enterPin("1234");
        // The option row in the confirm dialog restarts bill numbering, so the next sale inserted
        // gets id 1.
        tap(latestDialog(), R.id.rowCdOption);
        typeDelete("delete");
        assertEquals(0L, (long) (Long) dao().executeService("Sale", "count", new Sale(), null));
        Sale next = new Sale();
        next.setPaymentDate(new Date());
        dao().executeService("Sale", "insert", next, null);
        assertEquals(1L, next.getId());

        // Cards 3 to 5 between them clear the customers, the credit accounts and the saved bill,
        // each behind the PIN and the typed DELETE.
        for (int card = 3; card <= 5; card++) {
            action(body, card);
            enterPin("1234");
            typeDelete("DELETE");
        }
        assertEquals(0L, (long) (Long) dao().executeService("Customer", "count", new Customer(), null));
        assertEquals(0, CreditAccounts.all(sell).size());
        assertFalse(bill.exists());
    }

    @Test
    public void pinIsSetChangedAndTurnedOffAndGuardsProductEditing() throws Exception {
        SellActivity sell = startDemo();
        product("Apple", 100, null);
        menu(sell, R.id.tabSettings, "PIN security");
        PinSecurity ps = follow(PinSecurity.class);
        assertEquals("PIN is off", text(ps, R.id.txtRpSecondary));
        // A two-digit PIN is refused; four digits turn the PIN on.
        type(ps, R.id.edtPinNew, "12");
        tap(ps, R.id.btnPinSave);
        assertEquals("Enter 4 digits", error(ps, R.id.edtPinNew));
        type(ps, R.id.edtPinNew, "1234");
        tap(ps, R.id.btnPinSave);
        assertEquals("PIN is on", text(ps, R.id.txtRpSecondary));

        // Changing the PIN needs the current one: 0000 is refused, and 1234 saves 5678 under the
        // apppin preference.
        type(ps, R.id.edtPinCurrent, "0000");
        type(ps, R.id.edtPinNew, "5678");
        tap(ps, R.id.btnPinSave);
        assertEquals("Wrong PIN", error(ps, R.id.edtPinCurrent));
        type(ps, R.id.edtPinCurrent, "1234");
        tap(ps, R.id.btnPinSave);
        assertEquals("5678", PreferenceManager.getDefaultSharedPreferences(ps).getString("apppin", ""));

        // Editing a product now asks for the PIN; a wrong one opens nothing.
        ProductMain pm = Robolectric.buildActivity(ProductMain.class).setup().get();
        ListView list = pm.findViewById(R.id.lvRpRows);
        // A row view is built from the adapter so that its edit button can be clicked without
        // laying out the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnPmEdit).performClick();
        Dialog pin = latestDialog();
        enterPin("1234");
        // The old PIN 1234 no longer matches, so the same PIN dialog stays on top; 5678 then opens
        // the form filled with the product.
        assertSame(pin, latestDialog());
        enterPin("5678");
        assertEquals("Apple", text(latestDialog(), R.id.edtPfShort));

        // Turning it off needs the PIN too; then editing opens at once.
        View body = ps.findViewById(R.id.layDsBody);
        findText(body, "Turn off").performClick();
        // The turn-off dialog's box is found as the first EditText in its window; the old PIN is
        // rejected with a toast and the PIN stays on.
        input(latestDialog().getWindow().getDecorView()).setText("1234");
        ok();
        assertEquals("Wrong PIN. PIN is still on.", ShadowToast.getTextOfLatestToast());
        findText(body, "Turn off").performClick();
        input(latestDialog().getWindow().getDecorView()).setText("5678");
        ok();
        assertEquals("PIN is off", text(ps, R.id.txtRpSecondary));
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnPmEdit).performClick();
        assertEquals("Apple", text(latestDialog(), R.id.edtPfShort));
    }

    @Test
    public void urlSettingChecksSavesAndResetsTheAddressesTheAppUses() throws Exception {
        // The URL screen is reached from the Login dialog's server button on the Sell tab.
        menu(startDemo(), R.id.tabSell, "Login");
        tap(latestDialog(), R.id.btnLiServer);
        UrlSettingActivity url = follow(UrlSettingActivity.class);
        tap(url, R.id.rowUrlCustom);
        type(url, R.id.editBaseUrl, "127.0.0.1:8080");
        tap(url, R.id.btnSaveUrl);
        assertEquals("Start with http:// or https://", error(url, R.id.editBaseUrl));
        type(url, R.id.editBaseUrl, "http://127.0.0.1:8080/");
        // A valid API address paired with an ftp image address is refused as a whole, so the API
        // base stays at the default.
        type(url, R.id.editImageBaseUrl, "ftp://127.0.0.1");
        tap(url, R.id.btnSaveUrl);
        assertEquals("Start with http:// or https://", error(url, R.id.editImageBaseUrl));
        assertEquals(Apputil.DEFAULT_BASE_URL, Apputil.baseUrl(url));

        type(url, R.id.editImageBaseUrl, "http://127.0.0.1:8081");
        tap(url, R.id.btnSaveUrl);
        // The saved API address loses its trailing slash, as the effective-address summary and
        // baseUrl both show.
        assertEquals("API     http://127.0.0.1:8080\nImages  http://127.0.0.1:8081", text(url, R.id.txtEffective));
        assertEquals("http://127.0.0.1:8080", Apputil.baseUrl(url));
        // resolve builds the verify address on the custom base, and resolveImage swaps the default
        // base prefix of an image address for the custom image base.
        assertTrue(Apputil.resolve(url, Apputil.Varified_Url1).startsWith("http://127.0.0.1:8080/verifyapp?imei="));
        assertEquals("http://127.0.0.1:8081/i.png", Apputil.resolveImage(url, Apputil.DEFAULT_BASE_URL + "/i.png"));

        // Reset goes back to the default, and image addresses are then left as given.
        tap(url, R.id.btnResetUrl);
        assertEquals(Apputil.DEFAULT_BASE_URL, Apputil.baseUrl(url));
        assertEquals(Apputil.DEFAULT_BASE_URL + "/i.png", Apputil.resolveImage(url, Apputil.DEFAULT_BASE_URL + "/i.png"));
    }
}
