package com.selrolia.offlinefruitvegpos.printer;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.AppTest;
import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.BaseUnit;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.feature.settings.printer.SetupPrinter;
import com.selrolia.offlinefruitvegpos.hardware.printer.SampleCodeforEpsonComActivity;
import com.selrolia.offlinefruitvegpos.hardware.printer.UsbPrinterActivity;
import com.selrolia.offlinefruitvegpos.hardware.printer.WifiActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receipt of a cash sale reaches the printer chosen in Printer settings. */
public class PrintTest extends AppTest {

    /**
     * Bound only in openPrinter. Closing it in teardown makes accept throw, which ends the reader
     * thread.
     */
    private ServerSocket printer;
    /**
     * Collects the bytes of every connection. The reader thread writes and printed reads, both
     * while holding its lock.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @After
    public void closePrinter() throws Exception {
        if (printer != null) printer.close();
    }

    /** A network printer on this machine at the port the print helpers use (9100). */
    private void openPrinter() throws Exception {
        printer = new ServerSocket();
        // Address reuse lets a later test bind 9100 again soon after the previous test closed it.
        printer.setReuseAddress(true);
        try {
            // A busy port fails the test at once with the reason, instead of waiting for receipt
            // text that can never arrive.
            printer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 9100));
        } catch (Exception e) {
            throw new AssertionError("port 9100 on 127.0.0.1 cannot be bound: " + e);
        }
        // A background reader so that the print code, running on other threads, can connect while
        // the test goes on.
        Thread t = new Thread(() -> {
            try {
                // Accepts connections one after another, so several print jobs append in order.
                while (true) {
                    try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                        byte[] b = new byte[4096];
                        // Reads each connection until read returns -1 at end of stream or 0,
                        // appending under the lock.
                        for (int n; (n = in.read(b)) > 0; ) synchronized (received) { received.write(b, 0, n); }
                    }
                }
            } catch (Exception closed) {
            }
        });
        // A daemon thread never keeps the JVM alive. Any exception, most often from closing the
        // socket, ends the loop silently.
        t.setDaemon(true);
        t.start();
    }

    private String printed(String last) throws Exception {
        // Up to 100 polls, 50 ms apart, about 5 s, until the marker text appears. On timeout it
        // returns whatever arrived so the assertions fail showing that text.
        for (int i = 0; i < 100; i++) {
            String text;
            // ISO-8859-1 maps every byte to one character, so the printer control bytes never
            // break decoding.
            synchronized (received) { text = new String(received.toByteArray(), StandardCharsets.ISO_8859_1); }
            if (text.contains(last)) return text;
            Thread.sleep(50);
        }
        synchronized (received) { return new String(received.toByteArray(), StandardCharsets.ISO_8859_1); }
    }

    /**
     * A new user's path: demo start, one product, Printer settings with this printer, a cash sale of
     * two apples, Print on the receipt. Returns the sale's invoice name.
     */
    private String cashSalePrinted(String method) throws Exception {
        // Starts in demo mode on the sell screen.
        SellActivity sell = startDemo();
        DaoService ds = DaoService.getInstance(sell);
        Category cat = new Category();
        cat.setCategoryName("Fruit");
        // The category is inserted and then read back with find, so the product links to the
        // stored row.
        ds.executeService("Category", "insert", cat, null);
        Product p = new Product();
        p.setIdprd(1); p.setPrdShortName("Apple"); p.setPrdLongName("Apple"); p.setPrdRetailPrice(40.0);
        // Price 40, base 1, weight auto "0", price editing off and zero tax.
        p.setBase("1"); p.setWeightAuto("0"); p.setPrdPriceEdit("no"); p.setPrdTaxRate(0.0); p.setPrdImage("");
        p.setCategoryType(((List<Category>) ds.executeService("Category", "find", new Category(), null)).get(0));
        p.setBaseUnitType(((List<BaseUnit>) ds.executeService("BaseUnit", "find", new BaseUnit(), null)).get(0));
        ds.executeService("Product", "insert", p, null);

        menu(sell, R.id.tabSettings, "Printer settings");
        SetupPrinter setup = follow(SetupPrinter.class);
        // Picks the option whose tag equals the method name passed in.
        setup.getWindow().getDecorView().findViewWithTag(method).performClick();
        ((EditText) setup.findViewById(R.id.edtprintipadd)).setText("127.0.0.1");
        setup.findViewById(R.id.btnprintersettingsave).performClick();
        assertEquals("Printer settings saved.", ShadowToast.getTextOfLatestToast());
        // Cancel leaves settings, and follow waits for the sell screen that comes back.
        setup.findViewById(R.id.btnprintersettingcancel).performClick();
        sell = follow(SellActivity.class);

        GridView grid = sell.findViewById(R.id.gridViewQuickKeys);
        // Two taps on the first tile make a line of two apples at 40.
        for (int i = 0; i < 2; i++) {
            grid.getAdapter().getView(0, null, grid).findViewById(R.id.linlaymainqk).performClick();
            idle();
        }
        sell.findViewById(R.id.btnsellpay).performClick();
        idle();
        latestDialog().findViewById(R.id.btnPayCash).performClick();
        idle();
        // Print on the receipt dialog starts the chosen method.
        latestDialog().findViewById(R.id.billbtnprint).performClick();
        // The demo holds this one sale, and its invoice name is also the name of the dropped print
        // file.
        return ((List<Sale>) ds.executeService("Sale", "find", new Sale(), null)).get(0).getInvoiceName();
    }

    /** Lets the print folder's watcher see the file and settle, as time passes on a device. */
    private static Intent printerScreenStarted() throws Exception {
        // Up to 30 rounds advance the main looper by 200 ms each. It returns the first started
        // intent that names a component, or null if none came.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;  // not the system's overlay setting
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * 2.0 is the quantity and 80.00 is 2 × 40.00. The other strings are the receipt's header and
     * closing line.
     */
    private static void assertReceipt(String text) {
        assertTrue(text, text.contains("Mobile POS Software - DEMO VERS"));
        assertTrue(text, text.contains("Apple"));
        assertTrue(text, text.contains("2.0"));
        assertTrue(text, text.contains("80.00"));
        assertTrue(text, text.contains("Thanks for shopping."));
    }

    @Test
    public void hprtWifiPrintsTheReceiptOnTheNetworkPrinter() throws Exception {
        // The printer must be listening before the sale, since the screen connects as soon as it
        // starts.
        openPrinter();
        cashSalePrinted("HPRT Wifi");
        Intent next = printerScreenStarted();
        assertNotNull("no printer screen opened", next);
        // Robolectric only records the start, so the activity is built from the captured intent.
        WifiActivity wifi = Robolectric.buildActivity(WifiActivity.class, next).setup().get();
        assertTrue(((TextView) wifi.findViewById(R.id.txtTips)).getText().toString(),
                ((TextView) wifi.findViewById(R.id.txtTips)).getText().toString().contains(wifi.getString(R.string.activity_main_connected)));
        // Printing is a separate tap on this screen, unlike the Epson path.
        wifi.findViewById(R.id.btn_print).performClick();
        assertReceipt(printed("Thanks for shopping."));
    }

    /** Also pins the mended slip: the Epson path dials the saved IP, not 192.168.1.111. */
    @Test
    public void epsonPrintsTheReceiptOnTheSavedIpAndCloses() throws Exception {
        openPrinter();
        cashSalePrinted("ESC/POS - Epson");
        Intent next = printerScreenStarted();
        assertNotNull("no printer screen opened", next);
        // Building the activity alone sends the receipt. No tap is needed.
        Activity epson = Robolectric.buildActivity(SampleCodeforEpsonComActivity.class, next).setup().get();
        assertReceipt(printed("Thanks for shopping."));
        // The screen finishes itself after printing.
        assertTrue(epson.isFinishing());
    }

    @Test
    public void escPosUsbWithoutAPrinterSaysSo() throws Exception {
        // No USB device is added, so this method finds no printer.
        cashSalePrinted("ESC/POS USB");
        // No printer screen opens. The user only gets a toast.
        assertNull(printerScreenStarted());
        assertEquals("No USB printer found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dropToDirectoryLeavesTheReceiptFile() throws Exception {
        String invoice = cashSalePrinted("Drop To Directory");
        // This method opens no printer screen and only writes a file.
        assertNull(printerScreenStarted());
        // The file is named after the invoice inside Downloads/FruitVegPOS/Print.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "FruitVegPOS/Print/" + invoice);
        assertReceipt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Pins the mended slip: X Printer USB encodes with "GBK" (it called getBytes(""), which always threw). */
    @Test
    public void xPrinterUsbSendsTheStoredReceiptToTheUsbPrinter() throws Exception {
        // UsbDevice has no public constructor. A shadow instance gets its name and one interface
        // with one endpoint set through reflection.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/003");
        UsbInterface intf = new UsbInterface(0, 0, "printer", 7, 1, 2);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 64, 0)});
        ReflectionHelpers.setField(device, "mInterfaces", new UsbInterface[]{intf});
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.USB_SERVICE);
        // Registers the device with permission already granted, so the activity can open it
        // without a prompt.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        // The activity prints this stored receipt text rather than building a new one.
        SharedPref.setString(RuntimeEnvironment.getApplication(), SharedPref.USBVALUEPRINTING, "Apple   2.0   40.00   80.00");

        UsbPrinterActivity x = Robolectric.buildActivity(UsbPrinterActivity.class).setup().get();
        // Reads the private connection held by the activity's mUsbAdmin, then takes the bytes the
        // shadow recorded as sent out.
        UsbDeviceConnection conn = ReflectionHelpers.getField(x.mUsbAdmin, "mConnection");
        InputStream out = shadowOf(conn).getOutgoingDataStream();
        // Everything available is read in one go, which is enough because the activity has already
        // finished sending.
        byte[] got = new byte[out.available()];
        out.read(got);
        // The stored text arrives followed by two newlines. Plain ASCII has the same bytes in GBK,
        // so decoding gives the text back unchanged.
        assertEquals("Apple   2.0   40.00   80.00\n\n", new String(got, "GBK"));
        // The activity finishes itself after sending.
        assertTrue(x.isFinishing());
    }
}
