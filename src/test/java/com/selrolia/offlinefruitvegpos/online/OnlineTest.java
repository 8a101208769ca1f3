/*
 * Drives the app's online features end to end under Robolectric against a local CompanyServer
 * listening on a free port. The features are sign-in, the online setting actions, product sync
 * into the sell grid, the background upload of offline bills, and InvoiceApi's ledger helpers.
 * Most tests start the server with a data file and save its URL into the default preferences, or
 * type the URL through the URL screen. They then sign in through the dialog helper and tap views,
 * waiting with waitFor, which calls idle between polls. Setup clears WorkManager's statics so each
 * test gets its own WorkManager, and teardown drains that WorkManager's executor before stopping
 * the servers.
 */
package com.selrolia.offlinefruitvegpos.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.AppTest;
import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.ShadowPdfDocument;
import com.selrolia.offlinefruitvegpos.app.VerifyScreen;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.BaseUnit;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.OpenStock;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.feature.sell.login.LoginDialog;
import com.selrolia.offlinefruitvegpos.feature.sell.onlinesetting.OnlineSettingActivity;
import com.selrolia.offlinefruitvegpos.feature.settings.url.UrlSettingActivity;
import com.selrolia.offlinefruitvegpos.online.InvoiceApi.LedgerEntry;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import server.CompanyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, the online setting screen, product sync and the background upload of sales, against the company-server stand-in. */
@Config(shadows = ShadowPdfDocument.class)
public class OnlineTest extends AppTest {

    /**
     * Resolved against the working directory. The price test copies and edits this text into a
     * temporary file instead of changing the file itself.
     */
    private static final File DATA = new File("stubs/server/data.properties");
    /**
     * Null until startServer runs, and set back to null by a test that stops it early, so teardown
     * skips it.
     */
    private CompanyServer server;
    /**
     * Only productsAnsweredFirst creates this forwarding server. In every other test it stays
     * null.
     */
    private HttpServer front;
    /**
     * The port the CompanyServer actually bound. It is used to build its base URL and as the
     * forwarding target.
     */
    private int port;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds the base URL, the saved sign-in identity and the per-action last-run keys. The tests
     * read and write these directly to set up and check state.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Holds the fake external storage root and the edited data file, and is removed after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void device() throws Exception {
        // The device's storage path: the sell screen keeps product image paths that contain "storage/" as they are.
        Path storage = tmp.getRoot().toPath().resolve("storage/emulated/0");
        // Both the storage directory and the public directory point at the same temporary folder.
        // Downloads, including the synced product images and the Downloads tree, therefore land
        // inside it.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // WorkManager, its constraint trackers and the start-up runner keep the class's first test's instances
        // (its context, its network) in statics: clear them so the start-up provider makes a fresh WorkManager.
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(Trackers.class, "sInstance", null);
        setStatic(AppInitializer.class, "sInstance", null);
        hostServices();
    }

    /** Host's part: the system reports a validated network (Robolectric's is not), as WorkManager's CONNECTED needs. */
    private void networkComesBack() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network to code that reads the older NetworkInfo API.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A fresh capabilities object carrying only INTERNET and VALIDATED, the pair that marks a
        // network as usable.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attaches the capabilities to the active network so that later queries return them.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Changing the shadow's state notifies no one, so each registered callback is called by
        // hand. Otherwise listeners such as WorkManager's network tracker would not see the change
        // and the queued upload would not start.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
    }

    @After
    public void stopServer() throws Exception {
        // A worker still running would reach the next test's database through the app's statics: it ends first.
        ExecutorService workers = (ExecutorService) WorkManagerImpl.getInstance(app).getConfiguration().getExecutor();
        workers.shutdown();
        workers.awaitTermination(60, TimeUnit.SECONDS);
        // Either server may never have been started, so both are null-checked. front.stop(0)
        // closes it without a grace period.
        if (server != null) server.stop();
        if (front != null) front.stop(0);
    }

    private void startServer(File data, boolean setUrl) throws Exception {
        // The second constructor argument is passed as null.
        server = new CompanyServer(data, null);
        // Passing 0 lets the system pick any free port. The port actually bound is returned and
        // kept for every URL below.
        port = server.start(0);
        // What the URL setting saves.
        if (setUrl) prefs.edit().putBoolean("offlinemodepref", true).putString("baseurlpref", "http://127.0.0.1:" + port).commit();
    }

    /**
     * Points the app at a front for the server that holds the base-unit and category answers until the products
     * are stored (at most 1 s each), as a server that answers the product list first does.
     */
    private void productsAnsweredFirst() throws Exception {
        front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a held request sleep while the product request passes through on
        // another thread. With the default executor, every exchange would run on the dispatcher
        // thread and the product list would queue behind the held call.
        front.setExecutor(Executors.newCachedThreadPool());
        front.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                boolean held = path.equals("/companybaseunit") || path.equals("/viewallcategory");
                // Only the base-unit and category paths are held. They are polled at most 20
                // times, 50 ms apart, which is at most 1 s, while the Product table is still
                // empty. Every other path passes straight through because held is false.
                for (int i = 0; held && i < 20 && DaoService.dbHelper.getDaoEx(Product.class).countOf() == 0; i++) Thread.sleep(50);
                // Forwards the same path and query to the real server, with GET as
                // HttpURLConnection's default method.
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + ex.getRequestURI()).openConnection();
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                // Copies the bearer header when there is one, so the server sees the signed-in
                // token as if the app had called it directly.
                if (auth != null) c.setRequestProperty("Authorization", auth);
                int status = c.getResponseCode();
                // getInputStream throws for error statuses, so those bodies come from the error
                // stream. The status and body are relayed unchanged.
                byte[] body = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
                ex.sendResponseHeaders(status, body.length);
                ex.getResponseBody().write(body);
            } catch (Exception e) {
                // A forwarding failure is only printed. The test then fails on its own assertions
                // about what was stored.
                e.printStackTrace();
            } finally {
                // Closing in finally ends every exchange, even a failed one, so the app's request
                // does not hang waiting for a reply.
                ex.close();
            }
        });
        front.start();
        // Only baseurlpref is replaced, with the front's own bound port. The saved sign-in stays,
        // and later requests go through the front.
        prefs.edit().putString("baseurlpref", "http://127.0.0.1:" + front.getAddress().getPort()).commit();
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Up to 300 rounds with a 50 ms sleep each, about 15 s plus idling time, before failing
        // with the given label.
        for (int i = 0; i < 300; i++) {
            idle();
            // The condition is checked after idling, so results posted back to the main thread are
            // seen in the same round.
            if (done.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static String text(Object in, int id) {
        // Accepts a Dialog or an Activity. Anything else fails the cast, and the found view must
        // be a TextView.
        View v = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Types the counter account into the open sign-in dialog and taps Sign in; returns the dialog once it answered. */
    private static Dialog signIn(String password) throws Exception {
        // Works on latestDialog, so a sign-in dialog must already be showing when this is called.
        final Dialog d = latestDialog();
        ((EditText) d.findViewById(R.id.edtusername)).setText("counter1@greenbasket.test");
        ((EditText) d.findViewById(R.id.edtpassword)).setText(password);
        // The tap only starts the request. The answer arrives later, hence the wait below.
        d.findViewById(R.id.btnloginok).performClick();
        // The wait ends when either the error row or the account view is visible. The same helper
        // therefore serves a refused and an accepted password, and the caller checks which one
        // happened.
        waitFor("the sign-in answer", () -> d.findViewById(R.id.layLiError).getVisibility() == View.VISIBLE
                || d.findViewById(R.id.layLiAccount).getVisibility() == View.VISIBLE);
        return d;
    }

    private void confirm(String pref) throws Exception {
        // Idles first so the confirmation alert exists before it is fetched and its positive
        // button tapped.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the action's last-run key is non-empty. A caller repeating an action removes
        // the key first, or this wait would end at once on the old value.
        waitFor(pref, () -> prefs.getString(pref, "").length() > 0);
    }

    /**
     * Each call inserts another category named Fruits, then a product in it that uses the first
     * base unit find returns. The product's id is filled by the insert and read by callers.
     */
    private static Product product(int code, String name, double price) {
        DaoService ds = DaoService.getInstance(RuntimeEnvironment.getApplication());
        Category cat = new Category();
        cat.setCategoryName("Fruits");
        // The category is inserted before the product so the product links to a stored row.
        ds.executeService("Category", "insert", cat, null);
        Product p = new Product();
        p.setIdprd(code); p.setPrdShortName(name); p.setPrdLongName(name); p.setPrdRetailPrice(price);
        // Fixes the fields the sell screen reads: base 1, no automatic weight, price editing off,
        // zero tax and no image.
        p.setBase("1"); p.setWeightAuto(""); p.setPrdPriceEdit("no"); p.setPrdTaxRate(0d); p.setPrdImage("");
        p.setCategoryType(cat);
        p.setBaseUnitType(((List<BaseUnit>) ds.executeService("BaseUnit", "find", new BaseUnit(), null)).get(0));
        ds.executeService("Product", "insert", p, null);
        return p;
    }

    // URL setting from the sign-in dialog, a wrong password refused, sign in, account view, switch, sign out.
    @Test
    public void counterSignsInFromTheSellMenu() throws Exception {
        // false leaves the preferences empty, so this test enters the URL through the URL screen
        // the way a user would.
        startServer(DATA, false);
        SellActivity sell = startDemo();
        menu(sell, R.id.tabSell, "Login");
        // The server button inside the sign-in dialog opens URL settings.
        latestDialog().findViewById(R.id.btnLiServer).performClick();
        UrlSettingActivity url = follow(UrlSettingActivity.class);
        url.findViewById(R.id.rowUrlCustom).performClick();
        ((EditText) url.findViewById(R.id.editBaseUrl)).setText("http://127.0.0.1:" + port + "/");
        url.findViewById(R.id.btnSaveUrl).performClick();

        // Opening Login again shows the dialog with the newly saved server.
        menu(url, R.id.tabSell, "Login");
        assertEquals("Server: 127.0.0.1:" + port, text(latestDialog(), R.id.txtLiServer));
        Dialog d = signIn("wrong");
        // A refused password shows the server's error text and saves no token.
        assertEquals("Invalid email or password", text(d, R.id.txtLiError));
        assertEquals("", prefs.getString(Apputil.TOKEN_PREF, ""));

        d = signIn("demo123");
        assertEquals("Counter 1", text(d, R.id.txtLiTitle));
        assertEquals("GreenBasket Main Street", text(d, R.id.txtLiSub));
        assertNotNull(findText(d.findViewById(R.id.layLiDetails), "Asha Rao \u00b7 9876543210"));
        // The company and customer ids from the sign-in answer are saved as strings.
        assertEquals("101", prefs.getString(Apputil.COMPANYID_PREF, ""));
        assertEquals("7", prefs.getString(Apputil.CUSTID_PREF, ""));

        // Switch returns to the sign-in form with the password field cleared.
        d.findViewById(R.id.btnLiSwitch).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.layLiSignIn).getVisibility());
        assertEquals("", text(d, R.id.edtpassword));
        // Cancelling closes the dialog without signing out.
        d.findViewById(R.id.btnlogincancel).performClick();

        // The identity stays saved: the next opening shows the account, from which the counter signs out.
        menu(url, R.id.tabSell, "Login");
        d = latestDialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.layLiAccount).getVisibility());
        d.findViewById(R.id.btnLiSignOut).performClick();
        // Signing out asks for confirmation first. The positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, d.findViewById(R.id.layLiSignIn).getVisibility());
        // Concatenating the two values checks that both are empty in a single assertion.
        assertEquals("", prefs.getString(Apputil.CUSTID_PREF, "") + prefs.getString(Apputil.TOKEN_PREF, ""));
    }

    // The actions refuse until signed in; prices changed on the server arrive; current stock reaches the server.
    @Test
    public void onlineSettingUpdatesPricesAndUploadsStock() throws Exception {
        // Reads the shipped data and writes an edited copy. Apple's server price goes from 180 to
        // 199, and an item with code KW1 at 90 is appended.
        String data = new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8);
        File changed = tmp.newFile("data.properties");
        Files.write(changed.toPath(), (data.replace("Apple|Apple Shimla|Fruits|Kg|1|180|", "Apple|Apple Shimla|Fruits|Kg|1|199|")
                + "item.KW1=Kiwi|Kiwi Green|Fruits|Kg|1|90|0|1|no|10|kiwi.png\n").getBytes(StandardCharsets.UTF_8));
        // true saves the base URL directly, skipping the URL screen.
        startServer(changed, true);
        // The local Apple, code 1001, at the old price of 180, so the price update must change it.
        Product apple = product(1001, "Apple", 180d);
        OpenStock stock = new OpenStock();
        // An opening-stock row of 12.5 for Apple, linked to the stored product, which the stock
        // upload sends later.
        stock.setOsprid((int) apple.getId()); stock.setOsprname("Apple"); stock.setOsclosebal(12.5); stock.setOsproductForeign(apple);
        DaoService.getInstance(app).executeService("OpenStock", "insert", stock, null);

        OnlineSettingActivity a = Robolectric.buildActivity(OnlineSettingActivity.class).setup().get();
        a.findViewById(R.id.linlayprice).performClick();
        // Before sign-in, both the price and upload actions stop with the same toast.
        assertEquals("You do not Login. Please Login first then all function working.", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.linlayuploadsales).performClick();
        assertEquals("You do not Login. Please Login first then all function working.", ShadowToast.getTextOfLatestToast());

        // The screen's own login button opens the sign-in dialog that signIn then fills.
        a.findViewById(R.id.btnOlLogin).performClick();
        signIn("demo123").findViewById(R.id.btnLiDone).performClick();
        a.findViewById(R.id.linlayuploadsales).performClick();
        // Signed in with no sales recorded, the upload finds nothing to send.
        assertEquals("No pending sales to upload.", ShadowToast.getTextOfLatestToast());

        // An item whose code is not a number is added once however often new products are fetched,
        // and its price follows the server's.
        a.findViewById(R.id.linlaynewproduct).performClick();
        // Each action writes its last-run key online_last_N when it ends. Here 2 is new products,
        // 3 is prices, 4 is stock and 1 is update all.
        confirm("online_last_2");
        // The key is removed so the second confirm waits for the second fetch instead of returning
        // at once.
        prefs.edit().remove("online_last_2").commit();
        a.findViewById(R.id.linlaynewproduct).performClick();
        confirm("online_last_2");
        List<Product> kiwis = DaoService.dbHelper.getDaoEx(Product.class).queryForEq("prdShortName", "Kiwi");
        // Two fetches leave a single Kiwi, so a code that is not a number still finds its existing
        // row.
        assertEquals(1, kiwis.size());
        // The local Kiwi price is set to 80, so the price update must bring it back to the
        // server's 90.
        kiwis.get(0).setPrdRetailPrice(80d);
        DaoService.dbHelper.getDaoEx(Product.class).update(kiwis.get(0));

        // Before any price run, the last-run label reads Not done yet.
        assertEquals("Not done yet", text(a, R.id.txtOlLastPrice));
        a.findViewById(R.id.linlayprice).performClick();
        confirm("online_last_3");
        Product now = (Product) DaoService.dbHelper.getDaoEx(Product.class).queryForId(apple.getId());
        // Apple now has the server's 199, replacing the local 180.
        assertEquals(199d, now.getPrdRetailPrice(), 0.001);
        now = (Product) DaoService.dbHelper.getDaoEx(Product.class).queryForId(kiwis.get(0).getId());
        assertEquals(90d, now.getPrdRetailPrice(), 0.001);
        assertTrue(text(a, R.id.txtOlLastPrice), text(a, R.id.txtOlLastPrice).startsWith("Last done "));

        a.findViewById(R.id.linlayuploadstock).performClick();
        confirm("online_last_4");
        // The toast names the signed-in counter and lists each item with its stock. Here that is
        // one item, Apple at 12.5.
        assertEquals("Current stock saved for Counter 1: 1 item(s) (Apple 12.5)", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.inventoryUploads().size());
        // The uploaded JSON carries the product code as a string, not a number.
        assertTrue(server.inventoryUploads().get(0).contains("\"itemcode\":\"1001\""));

        server.stop(); // the server can't be reached: both end as failures
        // Cleared so teardown does not stop the server a second time.
        server = null;
        // Removed so the failed run's key is the one confirm waits for.
        prefs.edit().remove("online_last_4").commit();
        a.findViewById(R.id.linlayuploadstock).performClick();
        confirm("online_last_4");
        // A failed run still writes its key, which confirm relies on, and its label starts with
        // Failed.
        assertTrue(text(a, R.id.txtOlLastStock), text(a, R.id.txtOlLastStock).startsWith("Failed "));
        a.findViewById(R.id.linlayupdate).performClick();
        confirm("online_last_1");
        // Update all fails the same way when the server cannot be reached.
        assertTrue(text(a, R.id.txtOlLastAll), text(a, R.id.txtOlLastAll).startsWith("Failed "));
    }

    // Sync all products; the sell grid shows them with their images, and each category and base unit is
    // stored once even when the server answers the product list first.
    @Test
    public void syncAllFillsTheSellGridWithImages() throws Exception {
        startServer(DATA, true);
        SellActivity sell = startDemo();
        // Reaches the online setting screen from the sell menu, as a user does.
        menu(sell, R.id.tabSell, "Online setting");
        OnlineSettingActivity a = follow(OnlineSettingActivity.class);
        a.findViewById(R.id.btnOlLogin).performClick();
        signIn("demo123").findViewById(R.id.btnLiDone).performClick();
        // Installed after sign-in, so only the sync requests go through the front and are held.
        productsAnsweredFirst();
        a.findViewById(R.id.linlayupdate).performClick();
        confirm("online_last_1");
        // The images folder sits under the public Downloads directory, which setup placed in the
        // temporary folder.
        final File images = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FruitVegPOS/Images");
        // list() returns null until the folder exists. The wait ends only when 9 image files and
        // both success toasts are present.
        waitFor("9 images and all three lists", () -> images.list() != null && images.list().length == 9
                && ShadowToast.showedToast("Base Unit Successfully Added.") && ShadowToast.showedToast("Category Successfully Added."));
        // Each category and base unit is stored once.
        List<String> stored = new ArrayList<>();
        for (Category c : (List<Category>) DaoService.dbHelper.getDaoEx(Category.class).queryForAll()) stored.add(c.getCategoryName());
        // Exactly three names and no repeats, even though the category answer was held until
        // products were stored.
        assertEquals(Arrays.asList("Fruits", "Vegetables", "Leafy Greens"), stored);
        stored.clear();
        for (BaseUnit b : (List<BaseUnit>) DaoService.dbHelper.getDaoEx(BaseUnit.class).queryForAll()) stored.add(b.getBaseUnitName());
        // Four base units, each stored once.
        assertEquals(Arrays.asList("Kg", "gm", "Qty", "Ltr"), stored);

        List<Product> products = (List<Product>) DaoService.dbHelper.getDaoEx(Product.class).queryForAll();
        assertEquals(9, products.size());
        HashSet<String> cats = new HashSet<>();
        // Every product links to one of the three stored categories.
        for (Product p : products) cats.add(p.getCategoryType().getCategoryName());
        assertEquals(new HashSet<>(Arrays.asList("Fruits", "Vegetables", "Leafy Greens")), cats);

        // Going back to the sell screen rebuilds the grid from the synced data.
        menu(a, R.id.tabSell, "Current sell");
        SellActivity grid = follow(SellActivity.class);
        GridView g = grid.findViewById(R.id.gridViewQuickKeys);
        // The first category's page: Fruits.
        assertEquals(4, g.getAdapter().getCount());
        // Asks the adapter for the first tile directly, without laying out the grid.
        View tile = g.getAdapter().getView(0, null, g);
        assertEquals("Apple", ((TextView) tile.findViewById(R.id.txtTitle)).getText().toString());
        ImageView img = tile.findViewById(R.id.imgGrid);
        assertEquals(View.VISIBLE, img.getVisibility());
        // A drawable on a visible image view shows that the downloaded image file was loaded.
        assertNotNull(img.getDrawable());
    }

    // Two bills sold at the counter while offline are uploaded in the background once the network is back,
    // each once, with the invoice id the server gave and its PDF.
    @Test
    public void billsSoldOfflineAreUploadedWithInvoiceIds() throws Exception {
        startServer(DATA, true);
        SellActivity sell = startDemo();
        menu(sell, R.id.tabSell, "Login");
        // Done now closes the dialog after an accepted sign-in.
        signIn("demo123").findViewById(R.id.btnLiDone).performClick();
        // Inserted after sign-in and before the sell screen opens, so the grid includes it.
        product(1004, "Mango", 75d);
        menu(sell, R.id.tabSell, "Current sell");
        sell = follow(SellActivity.class);
        GridView g = sell.findViewById(R.id.gridViewQuickKeys);
        // Bill 1 is one tap paid in cash, and bill 2 is two taps paid by UPI.
        int[] taps = {1, 2};
        int[] pay = {R.id.btnPayCash, R.id.btnPayUpi};
        for (int b = 0; b < 2; b++) {
            for (int t = 0; t < taps[b]; t++) {
                // The first tile's main area adds one unit per tap.
                g.getAdapter().getView(0, null, g).findViewById(R.id.linlaymainqk).performClick();
                idle();
            }
            sell.findViewById(R.id.btnsellpay).performClick();
            idle();
            // The pay dialog is the latest dialog. Its receipt dialog is then dismissed so the
            // next bill starts on the sell screen.
            latestDialog().findViewById(pay[b]).performClick();
            idle();
            latestDialog().dismiss();
        }

        // Sold without a network: both wait; the upload starts when the network comes back.
        assertEquals(2, DaoService.getPendingSales().size());
        networkComesBack();
        // Waits on the server side until two invoice PDFs have arrived.
        waitFor("both bills uploaded", () -> server.invoicePdfs().size() == 2);
        List<Sale> sales = (List<Sale>) DaoService.dbHelper.getDaoEx(Sale.class).queryForAll();
        assertEquals(2, sales.size());
        // The server numbered the invoices 1 and 2, each stored once.
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), server.invoicePdfs().keySet());
        for (Sale s : sales) {
            // Each local sale is marked uploaded and carries the invoice id the server returned.
            assertEquals("Yes", s.getUploadyesno());
            String json = server.invoices().get(s.getInvoiceId());
            // The server's JSON for each invoice carries the local bill id as bill_no.
            assertTrue(json, json.contains("\"bill_no\":\"" + s.getBillid() + "\""));
        }
        String second = server.invoices().get(sales.get(1).getInvoiceId());
        // The UPI bill had two taps on a 75 product, giving a grand total of 150.
        assertTrue(second, second.contains("\"payment_method\":\"upi\"") && second.contains("\"grand_total\":150"));
        // The next bill is numbered on from the id the server gave the newest one.
        g.getAdapter().getView(0, null, g).findViewById(R.id.linlaymainqk).performClick();
        sell.findViewById(R.id.btnsellpay).performClick();
        idle();
        latestDialog().findViewById(R.id.btnPayCash).performClick();
        idle();
        // The expected token is the newest invoice id plus one. For example, id 2 gives "Token No
        // #: 3".
        assertEquals("Token No #: " + (Integer.parseInt(sales.get(1).getInvoiceId()) + 1), text(latestDialog(), R.id.billnumber));
    }

    // VerifyScreen's sync dialog ("Use Demo" when signed in) records the last-sync result it then shows.
    @Test
    public void demoSyncDialogRecordsTheLastSync() throws Exception {
        startServer(DATA, true);
        // launch opens the app at its entry screen, and follow then waits for VerifyScreen.
        launch();
        VerifyScreen verify = follow(VerifyScreen.class);
        // The sign-in dialog is opened directly on VerifyScreen, before the demo button is
        // pressed.
        new LoginDialog(verify).show();
        signIn("demo123").findViewById(R.id.btnLiDone).performClick();
        verify.findViewById(R.id.btnLogindemo).performClick();
        Dialog sync = latestDialog();
        // The dialog names the signed-in counter, and the price row has not run yet.
        assertEquals("Signed in \u00b7 Counter 1", text(sync, R.id.txtSyncWho));
        assertEquals("Not done yet", text(sync, R.id.txtSyncPriceLast));
        // Choosing the price sync records its result, and the app then moves on to the sell
        // screen.
        sync.findViewById(R.id.optSyncPrice).performClick();
        Intent next;
        // Intents without a component, such as permission requests, are skipped until a screen
        // start or null is returned.
        do next = nextStarted(10000); while (next != null && next.getComponent() == null); // skips permission requests
        assertEquals(SellActivity.class.getName(), next.getComponent().getClassName());

        // A second launch reads the saved result. The price row shows today's run while the
        // new-products row has still not run.
        launch();
        follow(VerifyScreen.class).findViewById(R.id.btnLogindemo).performClick();
        sync = latestDialog();
        assertTrue(text(sync, R.id.txtSyncPriceLast), text(sync, R.id.txtSyncPriceLast).startsWith("Last done today, "));
        assertEquals("Not done yet", text(sync, R.id.txtSyncNewLast));
    }

    // The ledger helpers of the bill and receipt: balance side, previous/current balance, payment label.
    @Test
    public void ledgerHelperRules() {
        // A positive balance is DR and a negative one is CR with the sign dropped. Zero counts as
        // DR, and amounts use two decimals.
        assertEquals("Rs.150.00 DR", InvoiceApi.formatLedgerBalance(150));
        assertEquals("Rs.20.50 CR", InvoiceApi.formatLedgerBalance(-20.5));
        assertEquals("Rs.0.00 DR", InvoiceApi.formatLedgerBalance(0));
        assertFalse(InvoiceApi.isLedgerBalanceCredit(0));
        // The side comes from the entry type regardless of case, and the amount's sign is dropped.
        // So credit with -40 gives "40.00 CR".
        assertEquals("40.00 CR", InvoiceApi.formatLedgerAmount("credit", -40));
        assertEquals("40.00 DR", InvoiceApi.formatLedgerAmount("DEBIT", 40));

        // A null list and an empty list both give 0.
        assertEquals(0d, InvoiceApi.ledgerCurrentBalance(null), 0);
        assertEquals(0d, InvoiceApi.ledgerPreviousBalance(Arrays.<LedgerEntry>asList()), 0);
        // Arguments are type, amount and closing balance. sale is a debit of 100 closing at 250.
        LedgerEntry sale = entry("DEBIT", 100, 250), older = entry("DEBIT", 150, 150), paid = entry("CREDIT", 50, 200);
        // 250 is the first entry's closing balance.
        assertEquals(250d, InvoiceApi.ledgerCurrentBalance(Arrays.asList(sale, older)), 0);
        // 150 is the first entry's closing balance with its debit taken back, 250 - 100. In this
        // list that also equals the next entry's closing.
        assertEquals(150d, InvoiceApi.ledgerPreviousBalance(Arrays.asList(sale, older)), 0);
        // With a credit first, the amount is added back, 200 + 50 = 250, which again equals the
        // next entry's closing.
        assertEquals(250d, InvoiceApi.ledgerPreviousBalance(Arrays.asList(paid, sale)), 0);

        // Labels are trimmed and compared regardless of case. Only UPI and Credit are recognised,
        // and null or anything else, such as card, falls back to Cash.
        assertEquals("UPI", InvoiceApi.rcPaymentLabel(" Upi "));
        assertEquals("Credit", InvoiceApi.rcPaymentLabel("CREDIT"));
        assertEquals("Cash", InvoiceApi.rcPaymentLabel(null));
        assertEquals("Cash", InvoiceApi.rcPaymentLabel("card"));
    }

    /**
     * Fills only the type, amount and closing balance fields. Every other field keeps its default.
     */
    private static LedgerEntry entry(String type, double amount, double closing) {
        LedgerEntry e = new LedgerEntry();
        e.entryType = type;
        e.amount = amount;
        e.closingBalance = closing;
        return e;
    }
}
