/*
 * Runs the selling screen of a point-of-sale app. It reads weights from a USB serial, Bluetooth
 * serial or BLE scale, builds a cart of product lines from tile taps, name search, product ids and
 * weights, and turns the cart into a saved sale with stock, ledger and credit entries and a
 * printable receipt. The static cart list sbsidlist and the totals object sbtot are shared by the
 * add-item methods, refreshTotal, both discount dialogs and completeSaleAfterPayment, so each add
 * path edits one line and then calls refreshTotal, loadListview and the grid adapter. Scale data
 * flows from the serial services or the BLE controller through onSerialRead, b_receive or
 * NotificationReceived into WeightDisplayM, and getConnectedScaleWeight reads it back from that
 * text when an item is weighed. The saved connection type ("U", "BL", or anything else for
 * Bluetooth serial) decides which service onCreate binds and which branch every lifecycle and
 * reconnect method takes.
 */
package com.selrolia.offlinefruitvegpos.feature.sell.current;

import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import com.selrolia.offlinefruitvegpos.app.VerifyScreen;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.Customer;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.model.SaleProduct;
import com.selrolia.offlinefruitvegpos.data.model.WeightscaleSettings;
import com.selrolia.offlinefruitvegpos.data.prefs.PrefManager;
import com.selrolia.offlinefruitvegpos.feature.purchase.entry.PurchaseActivity;
import com.selrolia.offlinefruitvegpos.hardware.printer.UsbAdmin;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEController;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEControllerCallback;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialService;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialSocket;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.CustomProber;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialService;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialSocket;
import com.selrolia.offlinefruitvegpos.online.sync.OfflineOrderSyncWorker;
import com.selrolia.offlinefruitvegpos.ui.AutoCompleteProfessionalAdapter;
import com.selrolia.offlinefruitvegpos.ui.TaskDoneCallBack;
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.app.AlertDialog;
import android.content.DialogInterface;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import java.util.ArrayDeque;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.Toast;
import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.Area;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.Pincode;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.DeviceScanActivityNew;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.activity.BluetoothDeviceActivity;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.activity.DeviceActivity;
import com.selrolia.offlinefruitvegpos.ui.Apputil;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import java.util.Iterator;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.KeyEvent;
import com.selrolia.offlinefruitvegpos.ui.Utility;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.util.DisplayMetrics;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.selrolia.offlinefruitvegpos.data.db.CreditAccounts;
import com.selrolia.offlinefruitvegpos.data.model.CustomerLedger;
import com.selrolia.offlinefruitvegpos.data.model.StoreCustomer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import com.selrolia.offlinefruitvegpos.data.model.BaseUnit;
import com.selrolia.offlinefruitvegpos.data.model.Ladger;
import com.selrolia.offlinefruitvegpos.data.model.OpenStock;
import com.selrolia.offlinefruitvegpos.data.model.PrintSettings;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.feature.settings.product.ProductMain;
import com.selrolia.offlinefruitvegpos.hardware.printer.InbuiltPrinterActivity;
import com.selrolia.offlinefruitvegpos.hardware.printer.PrintUtil;
import com.selrolia.offlinefruitvegpos.hardware.printer.UsbPrinterActivity;
import com.selrolia.offlinefruitvegpos.online.InvoiceApi;
import com.selrolia.offlinefruitvegpos.online.sync.OfflineOrderSyncLock;
import java.text.ParseException;
import java.util.Calendar;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;
import java.io.UnsupportedEncodingException;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ToggleButton;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Sell screen: handles the scale connections (USB, Bluetooth and BLE), their reconnect
// logic, status display and lifecycle hooks.
@SuppressWarnings("unchecked")
public class SellActivity extends PocketClinicalBaseActivity implements BLEControllerCallback, TaskDoneCallBack, ServiceConnection, SerialListener, B_SerialListener {

    /**
     * Scale link state. Pending is set just before a USB or Bluetooth connect is tried. True is
     * set only by onSerialConnect, or when a bound service already reports an open link. The USB
     * retry runnable and ControlLines both check it before acting.
     */
    private enum Connected { False, Pending, True }

    /**
     * Extra that tells this screen the scale device was changed. onNewIntent checks for it by the
     * same literal text and then calls forceReconnectScale.
     */
    public static final String EXTRA_SCALE_DEVICE_CHANGED = "scale_device_changed";
    /**
     * Extra that scaleReturnTarget reads to send the user back to the purchase screen instead of
     * this one.
     */
    public static final String EXTRA_SCALE_RETURN_TO_PURCHASE = "scale_return_to_purchase";
    private static final int PRINTER_PDF_WIDTH_PX = 576;
    /**
     * Request code of the enable-Bluetooth prompt; onActivityResult matches it as the literal 1.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    static String TAG = "SellActivity";

    /**
     * The weight text view. It is static so that getConnectedScaleWeight, which is static, can
     * read the current weight as text. Every receive path writes a three-decimal string into it.
     */
    static TextView WeightDisplayM;
    static PrdSellListAdapter adapterprdsell;
    /**
     * Both context fields hold this activity. They are static so that the static helpers and the
     * adapters can reach it, and onCreate sets them again for each new instance.
     */
    static Context cont;
    static Context context;
    /**
     * 1 while a bill discount chosen in a discount dialog is in force, 0 otherwise. refreshTotal
     * uses the discount stored in sbtot only while this is 1, and otherwise takes the percentage
     * typed in the customer discount field.
     */
    public static int counter;
    /**
     * Static so that refreshTotal can match the typed mobile against customerList and
     * DashboardDetaiAdapter rows can fill it.
     */
    static AutoCompleteTextView edtsalecustmobile;
    static AutoCompleteTextView edtsalecustomerdiscount;
    private static GridView gridViewQuickKeys;
    private static ListView lvprdcurrentsell;
    /**
     * Products of the selected category, as loaded by viewQuickKeys. The exact-name search button
     * and the quick-key adapter both work on this list.
     */
    private static List<Product> products1;
    static QuickKeysAdapter quickadd;
    private static View rowSellTax;
    private static AutoCompleteTextView searchproduct;
    private static Spinner spinsellcategory;
    private static TableRow tableRowdiscount;
    private static TextView txtCartCount;
    private static TextView txtDis;
    private static TextView txtPrintLabel;
    private static TextView txtdiscount;
    private static TextView txtsubtotal;
    private static TextView txttax;
    private static TextView txttotal;
    public static String usbprintContent;
    static WeightscaleSettings weightsett;
    /**
     * Category name to entity, filled by loadCategory. viewQuickKeys looks up the spinner text
     * here to filter products. When two categories share a name, the one loaded last is kept.
     */
    public static Map<String, Category> categoryMap = new HashMap<>();
    /**
     * quicknames and quickimages are copies of prdtitles and prdImagePath handed to the grid
     * adapter. All four lists share one index per product.
     */
    static List<String> quicknames = new ArrayList<>();
    static List<String> quickimages = new ArrayList<>();
    static List<String> prdtitles = new ArrayList<>();
    static List<String> prdImagePath = new ArrayList<>();
    /**
     * Cart lines of the current sale. Each add path finds a line by short name, ignoring case, so
     * a product has at most one line. Only clearSellItem empties the list.
     */
    public static List<StockBeanSellItemDetail> sbsidlist = new ArrayList<>();
    /**
     * Scratch reference that the add paths and refreshTotal reuse as a loop cursor. After a loop
     * it points at the last line visited or at a newly built line.
     */
    public static StockBeanSellItemDetail sbsid = new StockBeanSellItemDetail();
    /**
     * Running totals and the chosen bill discount. refreshTotal replaces it with a new object on
     * each call, carrying over the discount type and value it read.
     */
    public static StockBeanTotal sbtot = new StockBeanTotal();
    static Socket socket = null;
    /**
     * All stored customers. refreshTotal scans it for the typed mobile, and reFreshList reloads it
     * after a new customer is saved.
     */
    static List<Customer> customerList = new ArrayList<>();
    /**
     * Short names of the loaded products, used as suggestions for the search field.
     */
    private static ArrayList<String> searching_pro = new ArrayList<>();
    View Display;
    AutoCompleteProfessionalAdapter adapter;
    private ArrayAdapter<String> adapterArea;
    private ArrayAdapter<String> adapterPincode;
    private DashboardDetaiAdapter adaptercust;
    private ArrayAdapter<String> adaptersellcategory;
    private B_SerialService b_service;
    private Bitmap bitmap;
    private BroadcastReceiver broadcastReceiver;
    private Button btn_Disconnect;
    private Button btn_Discount;
    private Button btn_connect;
    private Button btnaddsellarea;
    private Button btnaddsellpincode;
    private Button btnclearmobile;
    private Button btnnextpage;
    private Button btnprdidenter;
    private Button btnprevpage;
    private Button btnsearching;
    private ImageButton btnsellclear;
    private ImageButton btnsellpay;
    protected Category catgry;
    private ControlLines controlLines;
    Dialog dialog;
    private AutoCompleteTextView edtsalecustname;
    private AutoCompleteTextView edtsalecustomerdId;
    private AutoCompleteTextView edtsaleproductid;
    String fname;
    private AppSetting generalSett;
    LinearLayout gridpart;
    private ImageView imgDiscountIcon;
    private View layCartHeader;
    private LinearLayout linearLayoutUserProfile;
    private ListView lvcustomer;
    protected SaleProduct saleProduct;
    ScrollView scroll;
    private LinearLayout sellLayout;
    private SerialService service;
    private Spinner spinsellarea;
    private Spinner spinsellpincode;
    private UsbSerialPort usbSerialPort;
    LinearLayout viewchange;
    /**
     * Click count for the grid/cart toggle; its parity decides which view is shown.
     */
    int countbtn = 0;
    /**
     * Created by the receipt's print button when a USB printer is selected. conTest and PrintfData
     * call it without a null check.
     */
    public UsbAdmin mUsbAdmin = null;
    private boolean controlLinesEnabled = false;

    private TextView MuDisplayM;
    /**
     * Two-decimal formatter with US symbols, so amounts always use a dot. refreshTotal's rounding
     * relies on splitting its output at that dot.
     */
    protected static NumberFormat formatter = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
    public String CurrentDataFileNameM = "";
    /**
     * Last weight and unit parsed from a BLE frame. The silence watchdog clears the weight.
     */
    String LastWeightM = "";
    String LastMuM = "";
    /**
     * Time of the last BLE notification. CheckDateNotification compares it with the current time
     * to detect a scale that has gone quiet.
     */
    Date LastDateTimeM = new Date();
    /**
     * True between onResume and onPause. The BLE reconnect runnable and the Bluetooth retry
     * runnable return at once while it is false.
     */
    boolean ActivityIsActiveM = false;
    /**
     * Lets onServiceConnected connect only once per bind. forceReconnectScale sets it to true
     * again before binding a fresh service.
     */
    private boolean initialStart = true;
    private  Connected connected = Connected.False;
    /**
     * Built with no explicit looper, so it uses the looper of the thread that constructs the
     * activity, the main thread. BLE notifications posted here can therefore update views in
     * ProcessNotification, and the watchdog and retry runnables also run on it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_PROGRESS:
                    String progress = (String) msg.obj;
                     break;

                // Each notification resets the watchdog clock before its frame is parsed, so
                // CheckDateNotification sees the scale as alive even when the frame is then
                // dropped.
                case MSG_NOTIFICATION:
                    LastDateTimeM = new Date();
                         byte[] buffer = (byte[]) msg.obj;

                          ProcessNotification(buffer);

                    break;

            }
        }
    };

    // No BLE notification for more than 2 seconds: clear the display and start reconnecting
    private Runnable CheckDateNotification = new Runnable() {
        @Override
        public void run() {
            // Elapsed time is turned into seconds as a float. 2500 ms gives 2.5, which is over 2.0
            // and starts the reconnect. 1500 ms gives 1.5, and the check is posted again one
            // second later.
            if ((new Date().getTime() - LastDateTimeM.getTime()) / 1000.0F > 2.0F) {
                LastWeightM = "";
                UpdateWeight("-----");
                MuDisplayM.setText("--");
                // The link is dropped first so that ReconnectAttempt, three seconds later, starts
                // from a clean scan. The watchdog stops here and is posted again only by
                // OnBleScanComplete, onResume or onCreate.
                VerifyScreen.BLEControllerM.Disconnect();
                mHandler.postDelayed(ReconnectAttempt, 3000);
            } else {
                mHandler.postDelayed(CheckDateNotification, 1000);
            }
        }
    };

    /**
     * Scans for the BLE scale every three seconds until the controller reports a connection or the
     * screen leaves the foreground. Each scan result arrives in OnBleScanComplete, which connects
     * by the stored device name.
     */
    private Runnable ReconnectAttempt = new Runnable() {
        @Override
        public void run() {
            if (!ActivityIsActiveM) return;
            BLEController contr = VerifyScreen.BLEControllerM;
            if (contr.IsConnectedM) return;
            contr.StartScan(false, 2);
            mHandler.postDelayed(ReconnectAttempt, 3000);
        }
    };

    /**
     * Picks the screen to return to after a scale device is chosen. It returns the purchase screen
     * when the intent carries EXTRA_SCALE_RETURN_TO_PURCHASE as true, and this screen otherwise,
     * including for a null intent.
     */
    public static Class<?> scaleReturnTarget(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_SCALE_RETURN_TO_PURCHASE, false)) {
            return PurchaseActivity.class;
        }
        return SellActivity.class;
    }

    public String GetCurrentDataFileName() {
        return CurrentDataFileNameM;
    }

    /**
     * Called when a BLE scan ends. It connects to the device named in ConnectedDeviceNameM. Only
     * if the controller reports a connection right after that call does it restart the watchdog,
     * five seconds out, to give the new link time to send data.
     */
    @Override
    public void OnBleScanComplete(HashMap<String, BluetoothDevice> devicemap) {
        Log.e("TAG", "==========OnBleScanComplete=========");
        BLEController contr = VerifyScreen.BLEControllerM;

        if (!contr.IsConnectedM) {
            contr.ConnectToDevice(ConnectedDeviceNameM, false);

            if (contr.IsConnectedM) {
                mHandler.postDelayed(CheckDateNotification, 5000);
            }
        }

    }

    /**
     * Disconnect and error callbacks only log. Recovery comes from the silence watchdog, which
     * notices that no data arrives.
     */
    @Override
    public void DeviceIsDisconnected() {
        Log.e("TAG", "======DeviceIsDisconnected=========");
    }

    @Override
    public void ErrorsOccured(String error) {
        Log.e("TAG", "======ErrorsOccured=========");

    }

    /**
     * Name of the BLE device, read from the controller in onCreate and used by OnBleScanComplete
     * to reconnect after a scan.
     */
    String ConnectedDeviceNameM;
    private static final int MSG_NOTIFICATION = 101;
    private static final int MSG_PROGRESS = 201;

    /**
     * Receives raw BLE bytes and logs them as hex. It then posts the buffer to mHandler, so
     * parsing and view updates run in handleMessage on the main thread and not on the caller's
     * thread.
     */
    @Override
    public void NotificationReceived(byte[] buffer) {
        Log.e(TAG,"NotificationReceived - CALLED! Activity: " + this.hashCode() + ", Data length: " + buffer.length);

        // Log raw bytes
        StringBuilder hex = new StringBuilder();
        for (byte b : buffer) {
            hex.append(String.format("%02X ", b));
        }
        Log.e(TAG,"NotificationReceived - Raw data: " + hex.toString());

        // Message.obtain takes a pooled message; the byte array travels as its obj.
        Message m = Message.obtain(null, MSG_NOTIFICATION, (Object)buffer);
        mHandler.sendMessage(m);
    }

    // Prefers the saved vendor/product id; otherwise falls back to the saved device id unless it is a printer
    private UsbDevice findSavedScaleDevice(UsbManager usbManager) {
        // A saved vendor id of 0 turns off the vendor/product match, so only the device-id
        // fallback can select a device.
        int savedVid = PrefManager.getINtPref(this, PrefManager.PREF_DEVICE_VID);
        int savedPid = PrefManager.getINtPref(this, PrefManager.PREF_DEVICE_PID);
        int savedDeviceId = PrefManager.getINtPref(this, PrefManager.PREF_DEVICE);
        UsbDevice fallback = null;
        // An exact vendor/product match returns at once. A device-id match is only remembered, so
        // a vendor/product match found later in the same pass still wins. Printers are never used
        // as the fallback.
        for (UsbDevice v : usbManager.getDeviceList().values()) {
            if (savedVid != 0 && v.getVendorId() == savedVid && v.getProductId() == savedPid) {
                return v;
            }
            if (v.getDeviceId() == savedDeviceId && !isUsbPrinter(v)) {
                fallback = v;
            }
        }
        return fallback;
    }

    /**
     * Returns true when any interface of the device has the USB printer class, so a receipt
     * printer on the same bus is not opened as a scale.
     */
    private boolean isUsbPrinter(UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }

    // permissionGranted == null means a first attempt: ask for USB permission if it is missing
    private void connect(Boolean permissionGranted) {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbDevice device = findSavedScaleDevice(usbManager);
        // Each early failure only shows status text and returns. These paths do not call
        // onSerialConnectError, so no retry is scheduled from here.
        if (device == null) {
            status("connection failed: device not found");
            return;
        }
        if (isUsbPrinter(device)) {
            status("connection failed: selected device is a printer");
            return;
        }
        // Probing tries the library's default table, then the app's custom prober. The last try
        // maps this exact vendor/product pair to the CDC-ACM driver, so an unknown device is still
        // opened as a CDC-ACM serial port.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            driver = CustomProber.getCustomProber().probeDevice(device);
        }
        if (driver == null) {
            ProbeTable probeTable = new ProbeTable();
            probeTable.addProduct(device.getVendorId(), device.getProductId(), CdcAcmSerialDriver.class);
            driver = new UsbSerialProber(probeTable).probeDevice(device);
        }
        if (driver == null) {
            status("connection failed: no driver for device");
            return;
        }
        // The saved port index must exist on the driver. With a one-port driver only index 0
        // passes, and a saved index of 1 gives "not enough ports".
        if (driver.getPorts().size() <= PrefManager.getINtPref(this, PrefManager.PREF_PORT).intValue()) {
            status("connection failed: not enough ports at device");
            return;
        }
        usbSerialPort = driver.getPorts().get(PrefManager.getINtPref(this, PrefManager.PREF_PORT));
        // openDevice gives null when the app may not open the device. The permission check below
        // tells that case apart from an open that fails for another reason.
        UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
        // Only a first attempt asks for permission. The answer comes back through the GRANT_USB
        // broadcast registered in onCreate, which calls connect(granted). A denial then reaches
        // the failure branch below instead of asking again.
        if (usbConnection == null && permissionGranted == null && !usbManager.hasPermission(driver.getDevice())) {
            // API 23 and later get an immutable PendingIntent; earlier versions use no flags.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent("com.selrolia.offlinefruitvegpos.GRANT_USB"), flags);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return;
        }
        if (usbConnection == null) {
            if (!usbManager.hasPermission(driver.getDevice())) {
                status("connection failed: permission denied");
            } else {
                status("connection failed: open failed");
            }
            return;
        }
        // Pending marks the attempt. onSerialConnect turns it to True. A thrown error goes to
        // onSerialConnectError, which disconnects and schedules the USB retry.
        connected = Connected.Pending;
        try {
            usbSerialPort.open(usbConnection);
            // The port runs at the saved baud rate with 8 data bits, 1 stop bit and no parity.
            usbSerialPort.setParameters(PrefManager.getINtPref(this, PrefManager.PREF_BAUD), UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            // The socket wraps the opened port and is handed to the bound service, which then
            // delivers reads to onSerialRead. Every caller reaches this with service set, either
            // from onServiceConnected or after a non-null check.
            SerialSocket socket = new SerialSocket(getApplicationContext(), usbConnection, usbSerialPort);
            service.connect(socket);
            onSerialConnect();
        } catch (Exception e) {
            Log.e("TAG", "eeeeeee: " + e);
            onSerialConnectError(e);
        }
    }

    private static final int PERMISSION_REQUEST_COARSE_LOCATION=1;

        /**
         * Upper bounds on automatic retries. The counters below reset on every successful
         * connection, and when onStart or forceReconnectScale starts a fresh attempt.
         */
        private static final int USB_MAX_RECONNECTS = 10;
        private static final int BT_MAX_RECONNECTS = 10;

        // Reconnect attempt counters
        private int btReconnectCount = 0;
        /**
         * Holds an unfinished Bluetooth line between reads until its line break arrives.
         */
        private final StringBuilder btDataBuffer = new StringBuilder();

        private int usbReconnectCount = 0;
        /**
         * Holds an unfinished USB line between reads. receive and receive1 share it, and
         * onSerialConnect empties it.
         */
        private final StringBuilder usbDataBuffer = new StringBuilder();

        /**
         * Retries the Bluetooth serial link. While the adapter is absent or off it only waits five
         * seconds and looks again, without using an attempt. Otherwise it spends one of ten
         * attempts on b_connect. Later retries are posted by scheduleBluetoothReconnect when that
         * attempt fails.
         */
        private Runnable btSerialReconnectRunnable = new Runnable() {
            @Override
            public void run() {
                if (!ActivityIsActiveM) return;
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    mHandler.postDelayed(this, 5000);
                    return;
                }
                if (btReconnectCount < BT_MAX_RECONNECTS) {
                    btReconnectCount++;
                    b_connect();
                }
            }
        };

        /**
         * Retries the USB link every three seconds, at most ten times, and only while USB is the
         * saved connection type. Failures inside connect that return early (no device, no driver,
         * no permission) post nothing, so this runnable's own repost is what keeps those attempts
         * going.
         */
        private Runnable usbSerialReconnectRunnable = new Runnable() {
            @Override
            public void run() {
                // The type is read on every run, so switching away from USB stops the chain at its
                // next step.
                String cType = PrefManager.getPref(SellActivity.this, PrefManager.PREF_CONNECTION_TYPE);
                if (!cType.equalsIgnoreCase("U")) return;
                if (connected == Connected.True) return;
                if (usbReconnectCount < USB_MAX_RECONNECTS) {
                    usbReconnectCount++;
                    connect();
                    if (connected != Connected.True) {
                        mHandler.postDelayed(this, 3000);
                    }
                }
            }
        };

        /**
         * Starts a Bluetooth serial connection to the saved address. The result comes back through
         * onSerialConnect or onSerialConnectError. An exception thrown here, for example from a
         * malformed address, goes to the same error path, which schedules a retry.
         */
        private void b_connect() {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(PrefManager.getPref(this, PrefManager.PREF_DEVICE_ADDRESS));
                status("connecting...");
                // Pending is set before the socket is made, so the state is already Pending when
                // the service reports back.
                connected = Connected.Pending;
                B_SerialSocket socket = new B_SerialSocket(getApplicationContext(), device);
                b_service.connect(socket);
            } catch (Exception e) {
                onSerialConnectError(e);
            }
        }

        /**
         * Takes the binder of whichever service matches the saved connection type. Both branches
         * attach this activity as the listener. On the first bind only, they either show an
         * already open link as connected or start a connect on the UI thread.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            String cType = PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE);

            if (cType.equalsIgnoreCase("U")) {
                service = ((SerialService.SerialBinder) binder).getService();
                service.attach(this);
                if (initialStart) {
                    initialStart = false;
                    if (service.isConnected()) {
                        connected = Connected.True;
                        runOnUiThread(() -> {
                            MuDisplayM.setTextColor(Color.parseColor("#18C9F4"));
                            MuDisplayM.setText("Kg");
                        });
                    } else {
                        // connect and b_connect write to views, so they are posted to the UI
                        // thread.
                        runOnUiThread(this::connect);
                    }
                }
            } else {
                // Bluetooth
                b_service = ((B_SerialService.SerialBinder) binder).getService();
                b_service.attach(this);
                if (initialStart) {
                    initialStart = false;
                    if (b_service.isConnected()) {
                        connected = Connected.True;
                        runOnUiThread(() -> {
                            MuDisplayM.setTextColor(Color.parseColor("#18C9F4"));
                            MuDisplayM.setText("Kg");
                        });
                    } else {
                        runOnUiThread(this::b_connect);
                    }
                }
            }
        }

        /**
         * Drops the service reference for the current type, so later calls see no bound service.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            String cType = PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE);
            if (cType.equalsIgnoreCase("U")) {
                service = null;
            } else {
                b_service = null;
            }
        }

        /**
         * Reattaches to a service still held after a stop. An open link only refreshes the status;
         * otherwise pending retries are cleared and one fresh connect is posted. With no service
         * held it only starts the service, and the connect then comes from onServiceConnected. BLE
         * reconnects by saved address, and any type other than "U" or "BL" takes the Bluetooth
         * serial path.
         */
        @Override
        public void onStart() {
            super.onStart();
            Log.e("TAG", "PREF_CONNECTION_TYPEEE  " + PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE));
            String cType = PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE);
            if (cType.equalsIgnoreCase("U")) {
                if (service != null) {
                    service.attach(this);
                    if (service.isConnected()) {
                        connected = Connected.True;
                        MuDisplayM.setTextColor(Color.parseColor("#18C9F4"));
                        MuDisplayM.setText("Kg");
                    } else {
                        // Clearing the runnable and zeroing the count gives this visit a full set
                        // of ten retries.
                        mHandler.removeCallbacks(usbSerialReconnectRunnable);
                        usbReconnectCount = 0;
                        connected = Connected.False;
                        mHandler.post(this::connect);
                    }
                } else {
                    // A started service keeps running after this activity unbinds, so the link can
                    // outlive one screen.
                    startService(new Intent(this, SerialService.class));
                }
            } else if (cType.equalsIgnoreCase("BL")) {

                if (VerifyScreen.BLEControllerM != null && !VerifyScreen.BLEControllerM.IsConnectedM) {
                    String savedAddress = PrefManager.getPref(this, PrefManager.PREF_BLE_DEVICE_ADDRESS);
                    if (savedAddress != null && savedAddress.length() > 0) {
                        VerifyScreen.BLEControllerM.ConnectToDeviceByAddress(savedAddress, false);
                    }
                }

            } else {
                if (b_service != null) {
                    b_service.attach(this);
                    if (b_service.isConnected()) {
                        connected = Connected.True;
                        MuDisplayM.setTextColor(Color.parseColor("#18C9F4"));
                        MuDisplayM.setText("Kg");
                    } else {
                        // Bluetooth reconnects only when an address was saved by the device
                        // picker.
                        String savedAddress = PrefManager.getPref(this, PrefManager.PREF_DEVICE_ADDRESS);
                        if (savedAddress != null && !savedAddress.isEmpty()) {
                            mHandler.removeCallbacks(btSerialReconnectRunnable);
                            btReconnectCount = 0;
                            connected = Connected.False;
                            mHandler.post(this::b_connect);
                        }
                    }
                } else {
                    startService(new Intent(this, B_SerialService.class));
                }
            }
        }

        /**
         * Marks the screen active so the retry runnables may run, and calls
         * OfflineOrderSyncWorker.cancel. finishOfflineSale enqueues that worker again after each
         * sale.
         */
        @Override
        protected void onResume() {
            super.onResume();
            // Activity is now in foreground; the reconnect runnables may run again
            ActivityIsActiveM = true;
            OfflineOrderSyncWorker.cancel(this);
            String cType = PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE);
            if(cType.equalsIgnoreCase("BL")){
                if(VerifyScreen.BLEControllerM!=null){
                    // The shared controller may still point at another screen, so context and
                    // callback are set to this instance before the watchdog restarts.
                    VerifyScreen.BLEControllerM.SetContext(this);
                    VerifyScreen.BLEControllerM.SetCallBack(this);
                    // The clock is reset first so that the first watchdog check, one second later,
                    // does not treat the pause as silence.
                    LastDateTimeM = new Date();
                    mHandler.removeCallbacks(CheckDateNotification);
                    mHandler.postDelayed(CheckDateNotification, 1000);
                }
            }
        }


        /**
         * Shows the connection state in the unit view and blanks the weight. Text with "connection
         * failed" or "connection lost" shows a red "Not Connected". Exactly "connected" shows a
         * blue "Connected". Any other text, such as "connecting...", is shown as it is in orange.
         */
        public void status(String str)
        {
            Log.e("TAG", "status: "+str );
               WeightDisplayM.setText("");
            if(str.contains("connection failed") || str.contains("connection lost")) {
                MuDisplayM.setText("Not Connected");
                MuDisplayM.setTextColor(Color.parseColor("#FF2148"));
            } else if(str.equals("connected")) {
                MuDisplayM.setText("Connected");
                MuDisplayM.setTextColor(Color.parseColor("#18C9F4"));
            } else {
                MuDisplayM.setText(str);
                MuDisplayM.setTextColor(Color.parseColor("#FFB74D"));
            }

        }

        /**
         * Returns whether the active network is connected; any exception counts as offline.
         */
        private boolean isOnline() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * First-attempt form of connect, used by the retry runnable and the lifecycle paths, so a
     * missing permission brings up the system prompt.
     */
    private void connect() {
        connect(null);
    }

    /**
     * Cancels the retry runnable for the current type and unregisters the USB permission receiver
     * registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        String cType = PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE);
        if (cType.equalsIgnoreCase("U")) {
            mHandler.removeCallbacks(usbSerialReconnectRunnable);
        } else {
            mHandler.removeCallbacks(btSerialReconnectRunnable);
        }
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Marks the Bluetooth link down and asks the service, if one is held, to close it.
     */
    private void b_disconnect() {
        connected = Connected.False;
        if (b_service != null)
            b_service.disconnect();
    }

    /**
     * Posts one retry three seconds out, replacing any pending one, but only when a device address
     * is stored. Without one nothing is retried and the failure text stays.
     */
    private void scheduleBluetoothReconnect() {
        String savedAddress = PrefManager.getPref(this, PrefManager.PREF_DEVICE_ADDRESS);
        if (savedAddress != null && !savedAddress.isEmpty()) {
            mHandler.removeCallbacks(btSerialReconnectRunnable);
            mHandler.postDelayed(btSerialReconnectRunnable, 3000);
            MuDisplayM.setTextColor(Color.parseColor("#FFB74D"));
            MuDisplayM.setText("Reconnecting...");
        }
    }


    /**
     * Replaces any pending USB retry with one three seconds out. The attempt count is not reset
     * here, so after ten failures the retries stop until a connection succeeds or onStart resets
     * the count.
     */
    private void scheduleUsbReconnect() {
        mHandler.removeCallbacks(usbSerialReconnectRunnable);
        mHandler.postDelayed(usbSerialReconnectRunnable, 3000L);
        MuDisplayM.setTextColor(Color.parseColor("#FFB74D")); // orange tint
        MuDisplayM.setText("Reconnecting...");
    }

    /**
     * Closes the USB link through the service and forgets the port. It calls the service without a
     * null check.
     */
    private void disconnect() {
        connected = Connected.False;
        service.disconnect();
        usbSerialPort = null;
    }
    /**
     * Stops USB retries and detaches the listener from the service in use. This is skipped during
     * a configuration change, when the same link keeps feeding the recreated screen.
     */
    @Override
    public void onStop() {
        if(PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE).equalsIgnoreCase("U")) {
            // ✅ Stop any pending reconnect attempts
            mHandler.removeCallbacks(usbSerialReconnectRunnable);

            if (service != null && !isChangingConfigurations()) {
                // ✅ Detach service listener only if not rotating
                service.detachIfAttached(this);
            }
        } else {
            if (b_service != null && !isChangingConfigurations()) {
                b_service.detachIfAttached(this);
            }
        }
        // ✅ Always close the parent activity lifecycle
        super.onStop();
    }

    /**
     * Runs once a link is up. It resets both retry counts, clears any unfinished USB text and any
     * pending retries, and shows "00000" until the first reading arrives.
     */
    @Override
    public void onSerialConnect() {
        status("connected");
        connected = SellActivity.Connected.True;
        // ✅ Reset reconnect counters
        btReconnectCount = 0;
        usbReconnectCount = 0;
        // ✅ Clear any leftover USB fragments
        usbDataBuffer.setLength(0);
        // ✅ Stop any pending reconnect attempts
        mHandler.removeCallbacks(btSerialReconnectRunnable);
        mHandler.removeCallbacks(usbSerialReconnectRunnable);
        // controlLinesEnabled starts false, so the control-line panel starts only if something
        // sets it first.
        if (controlLinesEnabled) controlLines.start();
        WeightDisplayM.setText("00000");
        MuDisplayM.setTextColor(Color.parseColor("#18C9F4"));
    }


    /**
     * Both failure callbacks close the link for the current type and schedule a retry three
     * seconds later.
     */
    @Override
    public void onSerialConnectError(Exception e) {
        status("connection failed: " + e.getMessage());

        if(PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE).equalsIgnoreCase("U")){
            disconnect();
            scheduleUsbReconnect();
        }else{
            b_disconnect();
            scheduleBluetoothReconnect();
        }

    }

    /**
     * When WEIGHT_READING_UNIT is "G", USB readings go through receive1, which divides by 1000.
     * Any other value treats the number as kilograms.
     */
    @Override
    public void onSerialRead(byte[] data) {
        if ("G".equals(SharedPref.getString(this, SharedPref.WEIGHT_READING_UNIT))) {
            receive1(data);
        }else{
            receive(data);
        }

    }

    /**
     * A lost link is handled like a failed connect: the status turns red, the link is closed and a
     * retry is scheduled.
     */
    @Override
    public void onSerialIoError(Exception e) {
        status("connection lost: " + e.getMessage());

        if(PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE).equalsIgnoreCase("U")){
            disconnect();
            scheduleUsbReconnect();
        }else{
            b_disconnect();
            scheduleBluetoothReconnect();
        }
    }

    /**
     * Parses USB text reported in grams. Chunks are joined in usbDataBuffer, complete lines are
     * taken off, and the digits and dots of each line become a weight in kilograms.
     */
    private void receive1(byte[] data) {
        usbDataBuffer.append(new String(data));
        // Caps the buffer. Over 256 characters, only the last 64 are kept, so a stream with no
        // line breaks cannot grow without bound; 300 characters lose their first 236.
        if (usbDataBuffer.length() > 256) {
            usbDataBuffer.delete(0, usbDataBuffer.length() - 64);
        }
        String full = usbDataBuffer.toString();
        // The -1 limit keeps a trailing empty piece. "1.234\r\n0.9" splits into "1.234" and "0.9";
        // "0.9" has no line break yet and is kept for the next read. "1.234\r\n" gives "1.234" and
        // an empty piece that is skipped.
        String[] lines = full.split("[\r\n]+", -1);
        // ✅ Check if last chunk ends with newline (safe check)
        boolean endsWithNewline = full.endsWith("\r") || full.endsWith("\n");
        // ✅ Reset buffer; an incomplete last fragment is kept below
        usbDataBuffer.setLength(0);

        // The last piece is parsed only when the text ended in a line break. Otherwise it is held
        // back as unfinished.
        int processLimit = endsWithNewline ? lines.length : lines.length - 1;
        if (!endsWithNewline && lines.length > 0) {
            usbDataBuffer.append(lines[lines.length - 1]); // keep last incomplete
        }
        for (int i = 0; i < processLimit; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            // ✅ Extract numeric weight
            String weight = line.replaceAll("[^0-9.]", "");
            // A line with only letters, or with a lone dot, carries no number and is skipped.
            if (weight.isEmpty() || weight.equals(".")) continue;
            try {
                // Convert grams → kg
                double kg = Double.parseDouble(weight) / 1000;

                // Format to 3 decimals → 15g → 0.015
                String finalWeight = String.format(Locale.US, "%.3f", kg);
                // Each complete line updates the display, so when one read holds several lines the
                // last one stays shown.
                runOnUiThread(() -> {
                    WeightDisplayM.setText(finalWeight);
                    MuDisplayM.setText("Kg");
                    MuDisplayM.setTextColor(Color.parseColor("#18C9F4"));
                });
            } catch (NumberFormatException e) {
                // ignore invalid numbers
            }
        }
    }
    /**
     * Same line handling as receive1, but the number is taken as kilograms as it stands. "  1.25
     * kg" shows as 1.250.
     */
    private void receive(byte[] data) {
        usbDataBuffer.append(new String(data));
        if (usbDataBuffer.length() > 256) {
            usbDataBuffer.delete(0, usbDataBuffer.length() - 64);
        }
        String full = usbDataBuffer.toString();
        String[] lines = full.split("[\r\n]+", -1);
        // ✅ Check if last chunk ends with newline (safe check)
        boolean endsWithNewline = full.endsWith("\r") || full.endsWith("\n");
        // ✅ Reset buffer; an incomplete last fragment is kept below
        usbDataBuffer.setLength(0);

        int processLimit = endsWithNewline ? lines.length : lines.length - 1;
        if (!endsWithNewline && lines.length > 0) {
            usbDataBuffer.append(lines[lines.length - 1]); // keep last incomplete
        }
        for (int i = 0; i < processLimit; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;

            // ✅ Extract numeric weight
            String weight = line.replaceAll("[^0-9.]", "");
            if (weight.isEmpty() || weight.equals(".")) continue;

            try {
                // A text with two dots, such as "1.2.3", fails to parse and its line is ignored.
                double kgWeight = Double.parseDouble(weight);
                String finalWeight = String.format(Locale.US, "%.3f", kgWeight); // show with 3 decimals

                runOnUiThread(() -> {
                    WeightDisplayM.setText(finalWeight);
                    MuDisplayM.setText("Kg");
                    MuDisplayM.setTextColor(Color.parseColor("#18C9F4"));
                });

            } catch (NumberFormatException ignored) {
            }
        }
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas) {
        b_receive(datas);
    }

    /**
     * Bluetooth version of the same parsing. All queued chunks are appended to btDataBuffer,
     * complete lines are parsed, and an unfinished last piece is kept. The gram setting is read
     * once per batch; it divides by 1000, so 750 shows as 0.750.
     */
    private void b_receive(ArrayDeque<byte[]> datas) {
        boolean isGram = "G".equals(SharedPref.getString(this, SharedPref.WEIGHT_READING_UNIT));

        for (byte[] data : datas) {
            btDataBuffer.append(new String(data));
        }
        String full = btDataBuffer.toString();
        String[] lines = full.split("[\r\n]+", -1);
        boolean endsWithNewline = full.endsWith("\r") || full.endsWith("\n");
        btDataBuffer.setLength(0);

        int processLimit = endsWithNewline ? lines.length : lines.length - 1;
        if (!endsWithNewline && lines.length > 0) {
            btDataBuffer.append(lines[lines.length - 1]);
        }
        for (int i = 0; i < processLimit; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            String weight = line.replaceAll("[^0-9.]", "");
            if (weight.isEmpty() || weight.equals(".")) continue;

            try {
                double finalWeight = Double.parseDouble(weight);
                // Unlike USB, where two methods handle the two units, the Bluetooth path applies
                // the unit setting per value in one place.
                if (isGram) {
                    finalWeight = finalWeight / 1000.0; // 🔥 gram → kg
                }

                String result = String.format(Locale.US, "%.3f", finalWeight);
                runOnUiThread(() -> {
                    WeightDisplayM.setText(result);
                    MuDisplayM.setText("Kg");
                    MuDisplayM.setTextColor(Color.parseColor("#18C9F4"));

                });
            } catch (NumberFormatException ignored) {
            }
        }
    }


    /**
     * Only the enable-Bluetooth request is handled. If Bluetooth is still off when the prompt
     * returns, this screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 1: enable Bluetooth
        if (requestCode == 1) {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) { // ensure BT is enabled
                finish(); // exit if not
            }
        }
    }

    /**
     * Parses one BLE frame. The bytes between the first '!' and the next '#' hold the weight,
     * which may be followed by a 4-byte unit and a control byte. For "!0.500 kg \r#" the inner
     * bytes are "0.500 kg \r". The last byte is a control byte and the second unit byte 'k' is
     * above '9', so the unit is " kg " (trimmed to "kg") and the weight is "0.500".
     */
    void ProcessNotification(byte[] value) {

        // A frame shorter than two bytes, or with no '!' or no '#' after it, is dropped without
        // touching the display.
        if (value.length < 2) {return;}
        int length = value.length;
        int begin = 0;

        while (value[begin] != '!') {
            begin++;
            if (begin >= length){return;}
        }

        int end = begin;
        // The search starts at the '!' itself, which is never '#', so the first '#' after it ends
        // the frame.
        while (value[end] != '#') {
            end++;
            if (end >= length) {return;}
        }

        // Counts the bytes strictly between the markers. '!' at 0 and '#' at 7 give 6. "!#" gives
        // 0 and is dropped.
        int bufferLength = end - begin - 1;
        if (bufferLength <= 0) {
            return;
        }
        byte[] myBuffer = new byte[bufferLength];

        System.arraycopy(value, begin + 1, myBuffer, 0, bufferLength);

        String mu = "";

        int weightLength = bufferLength;
        // A trailing control byte (<= 15) is not part of the weight
        if (myBuffer[bufferLength - 1] <= 15) {
            weightLength = bufferLength - 1;
            // With fewer than three bytes before the control byte, the frame is too short for a
            // weight and is dropped.
            if (weightLength < 3) {
                return;
            }
            // A non-digit here marks a 4-byte unit before the control byte
            if (bufferLength >= 5 && myBuffer[bufferLength - 4] > '9') {
                mu = new String(myBuffer, bufferLength - 5, 4);  //unit
                weightLength = bufferLength - 5;
            }
        }

        // Converts Bytes to Chars to String
        String result = new String(myBuffer, 0, weightLength);
        // The weight is shown as received, without reformatting, and LastWeightM keeps the same
        // text. A frame with no unit clears the unit view.
        UpdateWeight(result);

        MuDisplayM.setText(mu.trim());
        LastWeightM = result;
        LastMuM = mu.trim();
    }

    private void UpdateWeight(String rawResult) {
        WeightDisplayM.setText(rawResult);
    }

    /**
     * Returns the weight now shown, in kilograms. It returns 0 when no scale type is set, when the
     * text has no number (such as "-----" after a timeout), or when parsing fails. It reads the
     * view rather than a stored number, so it works the same way for all three link types.
     */
    static double getConnectedScaleWeight() {
        try {
            String btStatus = PrefManager.getPref(cont, PrefManager.PREF_CONNECTION_TYPE);
            if (btStatus != null && (btStatus.equalsIgnoreCase("U")
                    || btStatus.equalsIgnoreCase("B")
                    || btStatus.equalsIgnoreCase("BL"))) {
                String weightText = WeightDisplayM.getText().toString().trim();
                String cleanWeight = weightText.replaceAll("[^0-9.]", "");

                // "00000", shown right after connecting, cleans to a number equal to 0, and the
                // check below turns that into 0.0.
                if (cleanWeight.length() == 0 || cleanWeight.equals(".")) {
                    return 0.0;
                }

                double weight = Double.parseDouble(cleanWeight);
                return weight > 0 ? weight : 0.0;
            }
        } catch (Exception e) {
            Log.e(TAG, "getConnectedScaleWeight error " + e);
        }
        return 0.0;
    }

    /**
     * Shows a plain message with an OK button that only closes it.
     */
    private void ShowMessage(String Message) {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(Message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();

        dialog.show();


    }

	/**
	 * Builds the screen inside the base activity's container and binds or prepares the scale link
	 * for the saved type. It wires every control and loads categories, the cart and customers. On
	 * first launch it starts restoreDatabase, which restarts this activity when it is done.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate  ");
		context = this;

		// Allows disk and network calls on the main thread; the database and file work in this
		// screen runs there.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		System.out.println("on create");
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sellLayout = (LinearLayout) layoutInflater.inflate(R.layout.selllandscape, null);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		sellLayout.setLayoutParams(param);
		// dataContainer and layoutInflater come from the base activity; the whole sell layout is
		// added to that container.
		dataContainer.addView(sellLayout);
		cont = this;
		DaoService.getInstance(this);

		// These two views must be found before any service binds, because the connect callbacks
		// write to them.
		WeightDisplayM = sellLayout.findViewById(R.id.WtDisplay);
		MuDisplayM = sellLayout.findViewById(R.id.MuDisplay);
		// Receives the answer to the USB permission request made in connect, and passes the
		// granted flag on so that connect does not ask again.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e(TAG, "intent   " + intent.getAction());
				if ("com.selrolia.offlinefruitvegpos.GRANT_USB".equals(intent.getAction())) {
					Boolean granted = intent.getBooleanExtra("permission", false);
					connect(granted);
				}
			}
		};
		IntentFilter grantUsbFilter = new IntentFilter("com.selrolia.offlinefruitvegpos.GRANT_USB");
		// From API 33 the receiver is registered as not exported. The permission broadcast comes
		// from this app's own PendingIntent.
		if (Build.VERSION.SDK_INT >= 33) registerReceiver(broadcastReceiver, grantUsbFilter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(broadcastReceiver, grantUsbFilter);
		// Only the service for the saved type is bound. The BLE type uses the shared controller
		// instead of a service.
		if(PrefManager.getPref(SellActivity.this, PrefManager.PREF_CONNECTION_TYPE).equalsIgnoreCase("U"))
		{
			Intent intent = new Intent(this, SerialService.class);
			// BIND_AUTO_CREATE creates the service if needed; onServiceConnected is called later,
			// not during this call.
			bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		else if(PrefManager.getPref(SellActivity.this, PrefManager.PREF_CONNECTION_TYPE).equalsIgnoreCase("BL"))
		{
			// Initialize BLE controller
			Log.e(TAG, "onCreate - Setting up BLE connection");
			try {
				// The controller lives in a static field of VerifyScreen, so the same controller
				// and its link outlive this activity instance. A new one is made only when none
				// exists yet.
				BLEController blec = VerifyScreen.BLEControllerM;
				if (blec == null) {
					Log.e(TAG, "onCreate - BLEController is NULL! Creating new instance");
					blec = new BLEController();
					VerifyScreen.BLEControllerM = blec;
				}
				
				// Set context and callback
				blec.SetContext(SellActivity.this);
				blec.SetCallBack(SellActivity.this);
				Log.e(TAG, "onCreate - Callback set to Activity instance: " + SellActivity.this.hashCode());
				
				// Initialize BLE
				blec.Initialize();
				
				// If not already connected, try to connect to last saved device
				if (!blec.IsConnectedM) {
					// The last BLE address is saved by the device picker; an empty value means no
					// device was chosen.
					String lastAddr = PrefManager.getPref(SellActivity.this, PrefManager.PREF_BLE_DEVICE_ADDRESS);
					if (lastAddr != null && lastAddr.length() > 0) {
						Log.e(TAG, "onCreate - Reconnecting to saved BLE device: " + lastAddr);
						blec.ConnectToDeviceByAddress(lastAddr, false);
					}
				}
				
				ConnectedDeviceNameM = blec.getConnectedDeviceName();
				Log.e(TAG, "onCreate - Connected Device Name: " + ConnectedDeviceNameM);
				setTitle(ConnectedDeviceNameM);
				// Starts the silence watchdog one second after setup.
				mHandler.postDelayed(CheckDateNotification, 1000);
				Log.e(TAG, "onCreate - BLE setup complete");
			} catch (Exception e) {
				Log.e(TAG, "onCreate - BLE Setup Error: " + e.getMessage(), e);
				Toast.makeText(cont, "BLE Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			// Any type other than "U" and "BL", including an empty setting, binds the Bluetooth
			// serial service.
			Intent intent = new Intent(this, B_SerialService.class);
			bindService(intent, this, Context.BIND_AUTO_CREATE);
		}

		Display = sellLayout.findViewById(R.id.Display);
		linearLayoutUserProfile = (LinearLayout) sellLayout.findViewById(R.id.linearLayoutUserProfile);
		// This runs after Display and linearLayoutUserProfile are found, because it sets their
		// visibility.
		applyLayoutVisibilityPrefs();

		// Connect/Disconnect Buttons
		btn_connect = (Button) findViewById(R.id.btn_connect);
		btn_Disconnect = (Button) findViewById(R.id.btn_Disconnect);
		
		// Opens a chooser whose three buttons each open a device-selection screen, for USB,
		// Bluetooth serial or BLE. Cancel only closes the chooser.
		btn_connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show connection type chooser dialog
				final Dialog connectionDialog = new Dialog(cont);
				connectionDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				connectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				LayoutInflater inflater44 = (LayoutInflater) cont
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View viewlayout = inflater44.inflate(R.layout.weigh_scale_select_dialog, null);
				connectionDialog.setContentView(viewlayout);
				connectionDialog.setCancelable(true);
				connectionDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
				connectionDialog.show();

				Button btnUsb = (Button) connectionDialog.findViewById(R.id.btnUsb);
				Button btnBluetooth = (Button) connectionDialog.findViewById(R.id.btnBluetooth);
				Button btnBluetoothBle = (Button) connectionDialog.findViewById(R.id.btnBluetoothBle);
				Button btnCancel = (Button) connectionDialog.findViewById(R.id.btnWeighScaleCancel);
				
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						connectionDialog.dismiss();
					}
				});
				
				btnUsb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						connectionDialog.dismiss();
						startActivity(new Intent(SellActivity.this, DeviceActivity.class));
					}
				});
				
				btnBluetooth.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						connectionDialog.dismiss();
						startActivity(new Intent(SellActivity.this, BluetoothDeviceActivity.class));
					}
				});
				
				btnBluetoothBle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						connectionDialog.dismiss();
						Intent bleIntent = new Intent(SellActivity.this, DeviceScanActivityNew.class);
						startActivity(bleIntent);
					}
				});
			}
		});

		// Asks for confirmation, then shuts the link down. Pending retries are removed, and the
		// service is disconnected, unbound, stopped and released, so no automatic reconnect
		// follows from the retry runnables.
		btn_Disconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(SellActivity.this);

				alertDialogBuilder.setTitle("Confirm Disconnect...");
				alertDialogBuilder.setMessage("Are you sure you want disconnect Bluetooth?");
				alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						if (PrefManager.getPref(SellActivity.this, PrefManager.PREF_CONNECTION_TYPE).equalsIgnoreCase("U")) {

							mHandler.removeCallbacks(usbSerialReconnectRunnable);

							// unbindService throws when the activity holds no binding, so it runs
							// only when a service was received.
							if (service != null) {
								service.disconnect();
								// Unbound, so that a later bind calls onServiceConnected again.
								unbindService(SellActivity.this);
							}
							// Stop the service
							stopService(new Intent(SellActivity.this, SerialService.class));

							// With the reference cleared, the next onStart starts the service
							// again instead of reattaching.
							service = null;
							connected = Connected.False;
							MuDisplayM.setTextColor(Color.parseColor("#FF2148"));
							MuDisplayM.setText("Disconnected");

						} else {
							mHandler.removeCallbacks(btSerialReconnectRunnable);

							if (b_service != null) {
								b_service.disconnect();
								unbindService(SellActivity.this);
							}
							// Stop the service
							stopService(new Intent(SellActivity.this, B_SerialService.class));

							b_service = null;
							connected = Connected.False;
							MuDisplayM.setTextColor(Color.parseColor("#FF2148"));
							MuDisplayM.setText("Disconnected");
						}
					}
				});
				alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				alertDialogBuilder.show();
			}
		});
		SharedPrefrenceManager.getString(this, SharedPrefrenceManager.ONOFF);

		searchproduct = sellLayout.findViewById(R.id.searchproduct);
		btnsearching = sellLayout.findViewById(R.id.btnsearching);
		btn_Discount = sellLayout.findViewById(R.id.btn_Discount);
		spinsellcategory = sellLayout.findViewById(R.id.spinsellcategory);
		btnprevpage = sellLayout.findViewById(R.id.btnprevpage);
		previousCategory(btnprevpage);
		btnnextpage = sellLayout.findViewById(R.id.btnnextpage);
		nextCategory(btnnextpage);
		spinsellarea = sellLayout.findViewById(R.id.spinsellarea);
		spinsellpincode = sellLayout.findViewById(R.id.spinsellpincode);
		btnaddsellarea = sellLayout.findViewById(R.id.btnaddsellarea);
		btnaddsellpincode = sellLayout.findViewById(R.id.btnaddsellpincode);
		edtsalecustomerdId = sellLayout.findViewById(R.id.edtsalecustomerdId);
		edtsalecustname = sellLayout.findViewById(R.id.edtsalecustname);
		edtsalecustomerdiscount = sellLayout
				.findViewById(R.id.edtsalecustomerdiscount);
		edtsalecustmobile = sellLayout.findViewById(R.id.edtsalecustmobile);
		lvcustomer = sellLayout.findViewById(R.id.lvcustomer);
		btnclearmobile = sellLayout.findViewById(R.id.btnclearmobile);
		edtsaleproductid = sellLayout.findViewById(R.id.edtsaleproductid);
		btnprdidenter = sellLayout.findViewById(R.id.btnprdidenter);
		// The product-id suggestions use the id field found just above.
		loadProductIdSuggestions();
		loadArea(spinsellarea);
		loadPincode(spinsellpincode);
		// Position 0 is the "Select Area" entry added by loadArea. Only a real area is saved, and
		// loadArea selects it again next time.
		spinsellarea.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Remember the selected area, skipping the first entry
				if (pos != 0) {
					try {
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(cont);
						Editor edit = pref.edit();
						edit.putString(Apputil.AREA_PREF, spinsellarea.getSelectedItem().toString().trim());
						edit.commit();

					} catch (Exception e) {
					}

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Same as the area spinner: position 0 is "Select Pincode", and a real choice is saved for
		// loadPincode to select again.
		spinsellpincode.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Remember the selected pincode, skipping the first entry
				if (pos != 0) {
					try {
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(cont);
						Editor edit = pref.edit();
						edit.putString(Apputil.PINCODE_PREF, spinsellpincode.getSelectedItem().toString().trim());
						edit.commit();

					} catch (Exception e) {
					}

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Adds an area typed in a dialog, makes it the preferred area and reloads the spinner so
		// the new area shows selected. A blank name is refused with a message.
		btnaddsellarea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder alert = new AlertDialog.Builder(cont);

				alert.setTitle("Add New Area");

				final EditText input = new EditText(cont);

				input.setHint("Area Name");
				alert.setView(input);

				alert.setPositiveButton("Add Area", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Area eplist = new Area();
						String exptype = input.getText().toString().trim();

						if (exptype != null && exptype.length() > 0) {

							eplist.setAreaName(exptype);
							DaoService.getInstance(cont).executeService(
									"Area", "insert", eplist, null);

							dialog.dismiss();
							SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(cont);
							Editor edit = pref.edit();
							edit.putString(Apputil.AREA_PREF, exptype);
							edit.commit();
							// The preference is written before the reload, so loadArea finds and
							// selects the new area.
							loadArea(spinsellarea);
							Toast.makeText(
									cont,
									"Area Successful Added.",
									Toast.LENGTH_LONG).show();

						} else {
							dialog.dismiss();
							Toast.makeText(
									cont,
									"Area not saved!!!\n"
											+ "--------------------- \n"
											+ "Area Name Field is empty.",
									Toast.LENGTH_LONG)
									.show();

						}

					}
				});


				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

				alert.show();
			}
		});
		// Same flow for pincodes, with an input field that accepts numbers only.
		btnaddsellpincode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder alert = new AlertDialog.Builder(cont);

				alert.setTitle("Add New Pincode");

				final EditText input = new EditText(cont);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setHint("Pincode");
				alert.setView(input);

				alert.setPositiveButton("Add Pincode", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Pincode eplist = new Pincode();
						String exptype = input.getText().toString().trim();

						if (exptype != null && exptype.length() > 0) {

							eplist.setPincodeName(exptype);
							DaoService.getInstance(cont).executeService(
									"Pincode", "insert", eplist, null);

							dialog.dismiss();
							SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(cont);
							Editor edit = pref.edit();
							edit.putString(Apputil.PINCODE_PREF, exptype);
							edit.commit();
							loadPincode(spinsellpincode);
							Toast.makeText(
									cont,
									"Pincode Successful Added.",
									Toast.LENGTH_LONG).show();

						} else {
							dialog.dismiss();
							Toast.makeText(
									cont,
									"Pincode not saved!!!\n"
											+ "--------------------- \n"
											+ "Pincode Field is empty.",
									Toast.LENGTH_LONG)
									.show();

						}

					}
				});


				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

				alert.show();
			}
		});

		// Adds the product whose id leads the typed text, such as 104 from "104 - Tomato".
		btnprdidenter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String uid2 = edtsaleproductid.getText().toString();
				searchAndAddByProductId(uid2);
			}
		});

		// Picking a suggestion passes its whole "id - name" text; searchAndAddByProductId takes
		// the leading digits.
		edtsaleproductid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
									long id) {
				String pid1 = (parent.getItemAtPosition(position)).toString();
				searchAndAddByProductId(pid1);
			}
		});

		// Picking a name suggestion only hides the keyboard; the item is added by the search
		// button.
		searchproduct.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
									long id) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(searchproduct.getWindowToken(), 0);
				}

			}

		});


		// Adds every product in the current category whose short name equals the typed text,
		// ignoring case, and then clears the field. Empty input shows "Invalid". A name with no
		// match is cleared without a message.
		btnsearching.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String s = searchproduct.getText().toString().trim();
				if (s.length() > 0) {

					for (int i = 0; i < products1.size(); i++) {
						Product prt = products1.get(i);
						prt.getId();
						String prtname = "" + prt.getPrdShortName();
						if (s.equalsIgnoreCase(prtname)) {
							OnClickQuickKeys22(prtname, prt);

						}

					}
					searchproduct.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(searchproduct.getWindowToken(), 0);
					}

				} else {
					Toast.makeText(SellActivity.this, "Invalid", Toast.LENGTH_LONG).show();
				}
			}
		});
		// This discount button uses the simpler dialog set up by discountButton.
		discountButton((Button) sellLayout.findViewById(R.id.btnselldiscount));
		tableRowdiscount = sellLayout.findViewById(R.id.tableRowdiscount);
		// The discount row stays hidden until refreshTotal computes a discount above zero.
		tableRowdiscount.setVisibility(View.GONE);

		txtdiscount = sellLayout.findViewById(R.id.txtdiscount);
		// A new screen starts with no bill discount in force.
		counter = 0;
		btnsellpay = sellLayout.findViewById(R.id.btnsellpay);
		btnsellclear = sellLayout.findViewById(R.id.btnsellclear);
		gridViewQuickKeys = sellLayout.findViewById(R.id.gridViewQuickKeys);
		txtsubtotal = sellLayout.findViewById(R.id.txtsubtotal);
		txtPrintLabel = sellLayout.findViewById(R.id.txtPrintLabel);
		// Optional discount icon; may be absent from the layout
		imgDiscountIcon = sellLayout.findViewById(R.id.imgDiscountIcon);
		if (imgDiscountIcon != null) {
			imgDiscountIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openBillDiscountDialog();
				}
			});
		}
		txttax = sellLayout.findViewById(R.id.txttax);
		txtDis = sellLayout.findViewById(R.id.txtDis);
		txttotal = sellLayout.findViewById(R.id.txttotal);
		// setUpRedesign adds text watchers to the customer fields found above, so it must run
		// after them.
		setUpRedesign();
		loadCategory(spinsellcategory);

		// otherMethod sets the category listener after loadCategory has set the spinner's adapter.
		// From then on, each selection reloads the quick keys.
		otherMethod();
		lvprdcurrentsell = sellLayout.findViewById(R.id.lvprdcurrentsell);
		// Shows the cart lines that sbsidlist still holds; the list is static and survives a new
		// instance of this screen.
		loadListview();
		payBillMethod(btnsellpay);

		// Settings row 1 holds the store details used on receipts.
		generalSett = (AppSetting) DaoService.getInstance(cont)
				.executeService("AppSetting", "get", new BaseEntity(1L), null);

		Log.e("TAG", "store name1  " + generalSett.getStoreName());
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// "databsefresh" stays "no" until restoreDatabase or itemLoadSuccess stores "yes", so the
		// bundled data is restored on first launch only.
		String dbstatus = pref.getString("databsefresh", "no");
		String name = pref.getString(Apputil.PREF_CUST_NAME, "");
		String mobile = pref.getString(Apputil.PREF_CUST_MOBILE, "");
		String disc = pref.getString(Apputil.PREF_CUST_DISCOUNT, "");

		Log.e(TAG, "datastatus  " + dbstatus);

		if (dbstatus.equalsIgnoreCase("no")) {
			restoreDatabase();
		}

		// Fills the customer fields from the saved name, mobile and discount.
		edtsalecustname.setText("" + name);
		edtsalecustmobile.setText("" + mobile);
		edtsalecustomerdiscount.setText("" + disc);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		try {
			// The customer count is passed as the maximum record count of the find that follows,
			// so the find returns every customer.
			long xx = (Long) DaoService.getInstance(cont).executeService("Customer", "count",
					new Customer(), null);
			ExtraParams params = new ExtraParams();
			params.setMaxrecord(xx);
			customerList = (List<Customer>) DaoService.getInstance(cont).executeService(
					"Customer", "find", new Customer(), params);

			// The same list is passed as both the shown list and the full list; filtering later
			// replaces only the shown one.
			adaptercust = new DashboardDetaiAdapter(cont, customerList,
					customerList);
			lvcustomer.setAdapter(adaptercust);
			adaptercust.notifyDataSetChanged();
			lvcustomer.setVisibility(View.GONE);

			// One autocomplete adapter serves the name, mobile and id fields, so a match in any of
			// them can fill all four.
			adapter = new AutoCompleteProfessionalAdapter(this,
					R.layout.row_ac_professional, customerList);
			edtsalecustmobile.setAdapter(adapter);
			edtsalecustomerdId.setAdapter(adapter);
			edtsalecustname.setAdapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The clicked row is read from AutoCompleteProfessionalAdapter.dataList at the same
		// position, and its mobile, name, discount and id are copied into the four fields.
		edtsalecustname.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Customer co = (Customer) parent.getAdapter().getItem(position);
				Toast.makeText(context,
						AutoCompleteProfessionalAdapter.dataList.get(position).getCustNamenew(),
						Toast.LENGTH_SHORT).show();
				edtsalecustmobile
						.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
								.getCustMobilenew());
				edtsalecustname.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
						.getCustNamenew());

				edtsalecustomerdiscount.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERDiscountnew());

				edtsalecustomerdId.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERIdnew());

			}
		});
		edtsalecustomerdId.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Customer co = (Customer) parent.getAdapter().getItem(position);
				Toast.makeText(context,
						AutoCompleteProfessionalAdapter.dataList.get(position).getCustNamenew(),
						Toast.LENGTH_SHORT).show();
				edtsalecustmobile
						.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
								.getCustMobilenew());
				edtsalecustname.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
						.getCustNamenew());

				edtsalecustomerdiscount.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERDiscountnew());
				edtsalecustomerdId.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERIdnew());
			}
		});
		edtsalecustmobile.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Customer co = (Customer) parent.getAdapter().getItem(position);
				Toast.makeText(context,
						AutoCompleteProfessionalAdapter.dataList.get(position).getCustNamenew(),
						Toast.LENGTH_SHORT).show();
				edtsalecustmobile
						.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
								.getCustMobilenew());
				edtsalecustname.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
						.getCustNamenew());
				edtsalecustomerdiscount.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERDiscountnew());
				edtsalecustomerdId.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERIdnew());

			}
		});
		edtsalecustomerdId.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Customer co = (Customer) parent.getAdapter().getItem(position);
				Toast.makeText(context,
						AutoCompleteProfessionalAdapter.dataList.get(position).getCustNamenew(),
						Toast.LENGTH_SHORT).show();
				edtsalecustmobile
						.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
								.getCustMobilenew());
				edtsalecustname.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
						.getCustNamenew());

				edtsalecustomerdiscount.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERDiscountnew());
				edtsalecustomerdId.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERIdnew());
			}
		});

		// Each change to the customer discount field recomputes totals, so a typed percentage
		// takes effect at once while no bill discount is set.
		edtsalecustomerdiscount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				refreshTotal();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Clears the customer fields and the saved name and mobile, so the next sale starts as a
		// walk-in.
		btnclearmobile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String devicename = SharedPrefrenceManager.getString(SellActivity.this, SharedPrefrenceManager.DEVICENAME);

				Log.e("BONRIX", "DEvice name                " + devicename);

				edtsalecustname.setText("");
				edtsalecustmobile.setText("");
				edtsalecustomerdId.setText("");
				edtsalecustomerdiscount.setText("");
				lvcustomer.setVisibility(View.GONE);
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(cont);
				Editor edit = pref.edit();
				edit.putString(Apputil.PREF_CUST_MOBILE, "");
				edit.putString(Apputil.PREF_CUST_NAME, "");
				edit.commit();

			}
		});

		viewchange = (LinearLayout) sellLayout
				.findViewById(R.id.viewchange);
		gridpart = (LinearLayout) sellLayout
				.findViewById(R.id.gridpart);

		// Toggle between the quick-keys grid and the cart list
		viewchange.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The parity of the click count picks the view. The first click makes it odd and
				// shows the grid; the next shows the cart list. The cart header follows the list's
				// visibility.
				countbtn++;
				if (countbtn % 2 == 0) {
					gridpart.setVisibility(View.GONE);
					lvprdcurrentsell.setVisibility(View.VISIBLE);
					updateCartHeader();
				} else {
					gridpart.setVisibility(View.VISIBLE);
					lvprdcurrentsell.setVisibility(View.GONE);
					updateCartHeader();
				}
			}
		});

		// This button opens the full bill-discount dialog, which includes the new-subtotal mode.
		btn_Discount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openBillDiscountDialog();
			}
		});

	}

    /**
     * Wires the cart header, the back label and the customer strip. Back returns from the cart
     * list to the grid by clicking the toggle, the profile row opens the customer dialog, and each
     * customer field change refreshes the strip.
     */
    private void setUpRedesign() {
        rowSellTax = sellLayout.findViewById(R.id.rowSellTax);
        txtCartCount = sellLayout.findViewById(R.id.txtCartCount);
        layCartHeader = sellLayout.findViewById(R.id.layCartHeader);

        View back = sellLayout.findViewById(R.id.txtCartBack);
        if (back != null) back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                View h = sellLayout.findViewById(R.id.viewchange);
                // Clicks the toggle only while the cart list shows, so back never switches from
                // the grid to the cart.
                if (h != null && lvprdcurrentsell != null && lvprdcurrentsell.getVisibility() == View.VISIBLE) {
                    h.performClick();
                }
            }
        });

        View profile = sellLayout.findViewById(R.id.linearLayoutUserProfile);
        if (profile != null) profile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showCustomerDialog(); }
        });

        TextWatcher tw = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // The strip is refreshed after each edit, so it always matches the three fields.
            @Override public void afterTextChanged(Editable s) { updateCustomerStrip(); }
        };
        if (edtsalecustname != null) edtsalecustname.addTextChangedListener(tw);
        if (edtsalecustmobile != null) edtsalecustmobile.addTextChangedListener(tw);
        if (edtsalecustomerdiscount != null) edtsalecustomerdiscount.addTextChangedListener(tw);
        updateCustomerStrip();
        updateCartHeader();
    }

    /**
     * Shows the cart header exactly when the cart list is visible.
     */
    private void updateCartHeader() {
        if (layCartHeader != null && lvprdcurrentsell != null) {
            layCartHeader.setVisibility(lvprdcurrentsell.getVisibility());
        }
    }

    /**
     * Sums up the customer in the strip. Empty name and mobile show a walk-in label; otherwise the
     * name is shown (or the mobile when there is no name), with the mobile below. A discount of
     * "5" shows "Cust disc 5%" because a trailing ".00" is cut, while "7.5" shows "7.50%". Text
     * that does not parse hides the badge.
     */
    private void updateCustomerStrip() {
        TextView nm = sellLayout.findViewById(R.id.txtCustStripName);
        TextView sub = sellLayout.findViewById(R.id.txtCustStripSub);
        TextView disc = sellLayout.findViewById(R.id.txtCustStripDisc);
        // The strip views come from the layout; if any is not found, the strip is left as it is.
        if (nm == null || sub == null || disc == null) return;

        String cust = edtsalecustname == null ? "" : edtsalecustname.getText().toString().trim();
        String mob = edtsalecustmobile == null ? "" : edtsalecustmobile.getText().toString().trim();
        String dsc = edtsalecustomerdiscount == null ? "" : edtsalecustomerdiscount.getText().toString().trim();

        if (cust.length() == 0 && mob.length() == 0) {
            nm.setText("Walk-in customer");
            sub.setText("\u00b7 tap to add");
        } else {
            nm.setText(cust.length() > 0 ? cust : mob);
            sub.setText((cust.length() > 0 && mob.length() > 0) ? "\u00B7 " + mob : "");
        }

        double d = 0;
        try { d = Double.parseDouble(dsc); } catch (Exception e) { /* no discount */ }
        if (d > 0) {
            disc.setText("Cust disc " + formatter.format(d).replaceAll("\\.00$", "") + "%");
            disc.setVisibility(View.VISIBLE);
        } else {
            disc.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the inline customer fields in a dialog by moving the same panel view into it, so the
     * fields keep their adapters and listeners. A view can have only one parent, so the panel is
     * removed from its home first. On dismiss it goes back, hidden, to its old index, and the
     * strip and totals are refreshed.
     */
    private void showCustomerDialog() {
        View panel = sellLayout.findViewById(R.id.layCustomerFields);
        if (panel == null || !(panel.getParent() instanceof ViewGroup)) return;
        final ViewGroup home = (ViewGroup) panel.getParent();
        final int homeIndex = home.indexOfChild(panel);
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_sell_customer);
        d.setCancelable(true);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final ViewGroup body = d.findViewById(R.id.layCustDialogBody);
        home.removeView(panel);
        panel.setVisibility(View.VISIBLE);
        body.addView(panel, 0);
        d.findViewById(R.id.btnCustDialogClear).setOnClickListener(new View.OnClickListener() {
            // The dialog's Clear button reuses the screen's clear button, so both clear the same
            // fields and saved values.
            @Override public void onClick(View v) { if (btnclearmobile != null) btnclearmobile.performClick(); }
        });
        d.findViewById(R.id.btnCustDialogDone).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); }
        });
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                body.removeView(panel);
                panel.setVisibility(View.GONE);
                // Math.min keeps the index valid if the home layout has fewer children by then.
                home.addView(panel, Math.min(homeIndex, home.getChildCount()));
                updateCustomerStrip();
                refreshTotal();
            }
        });
        d.show();
    }

    /**
     * Full bill-discount dialog, offered only when the cart has items. It takes a percent of
     * subtotal plus tax, a flat amount, or a new subtotal. It previews the result and stores the
     * choice in sbtot, with counter set to 1 so that refreshTotal applies it.
     */
    private void openBillDiscountDialog() {

        if(sbsidlist.size()>0) {
            final Dialog dlg = new Dialog(this);
            dlg.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.discountdialog, null);
            dlg.setContentView(view);
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dlg.getWindow().setLayout(-1, -2);
            dlg.show();
            final RadioButton radiodiscpercent = (RadioButton) view.findViewById(R.id.radiodiscpercent);
            final RadioButton radiodiscamount = (RadioButton) view.findViewById(R.id.radiodiscamount);
            final RadioButton radiodiscsubtotal = (RadioButton) view.findViewById(R.id.radiodiscsubtotal);
            final EditText editTextdisc = (EditText) view.findViewById(R.id.editTextdisc);
            final TextView txtinfo = (TextView) view.findViewById(R.id.txtinfodiscount);
            final Button btnok = (Button) view.findViewById(R.id.btnok);
            Button btncancel = (Button) view.findViewById(R.id.btncancel);
            // The dialog opens on percent mode unless an amount discount is stored; a new-subtotal
            // choice was stored as an amount, so it reopens in amount mode.
            if (sbtot.getDisctype().equalsIgnoreCase("P")) {
                radiodiscpercent.setChecked(true);
                radiodiscamount.setChecked(false);
                radiodiscsubtotal.setChecked(false);
            } else {
                radiodiscpercent.setChecked(false);
                radiodiscamount.setChecked(true);
                radiodiscsubtotal.setChecked(false);
            }
            editTextdisc.setText(formatter.format(sbtot.getDisc()));
            editTextdisc.setHint("Discount %");
            // Percent discounts apply to subtotal plus tax, the same base refreshTotal uses.
            final double billBase = sbtot.getSubtot() + sbtot.getTaxtot();
            txtinfo.setText("Subtotal " + formatter.format(sbtot.getSubtot())
                    + (sbtot.getTaxtot() > 0 ? " + tax " + formatter.format(sbtot.getTaxtot()) : ""));

            final TextView txtPrevFrom = (TextView) view.findViewById(R.id.txtDiscPreviewFrom);
            final TextView txtPrevTo = (TextView) view.findViewById(R.id.txtDiscPreviewTo);
            // Preview example: base 250.00 at 10% gives floor(2500)/100 = 25.00 off, so 250.00
            // becomes 225.00. In new-subtotal mode, subtotal 200 and entry 180 give 20.00 off. A
            // negative discount is previewed as none.
            final Runnable preview = new Runnable() {
                @Override public void run() {
                    double v = 0;
                    try { v = Double.parseDouble(editTextdisc.getText().toString().trim()); } catch (Exception e) { }
                    double disc;
                    if (radiodiscpercent.isChecked()) disc = (double) Math.floor((billBase * v)) / 100;
                    else if (radiodiscsubtotal.isChecked()) disc = sbtot.getSubtot() - v;
                    else disc = v;
                    txtPrevFrom.setText(formatter.format(billBase));
                    txtPrevTo.setText(formatter.format(billBase - Math.max(disc, 0)));
                }
            };
            editTextdisc.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
                @Override public void afterTextChanged(Editable s) { preview.run(); }
            });

            // Switching to new-subtotal mode pre-fills the current subtotal, so the preview starts
            // at no discount.
            RadioGroup.OnCheckedChangeListener typeChanged = new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.radiodiscsubtotal) {
                        editTextdisc.setHint("New Subtotal (Rs.)");
                        editTextdisc.setText(formatter.format(sbtot.getSubtot()));
                    } else if (checkedId == R.id.radiodiscamount) {
                        editTextdisc.setHint("Discount Amount (Rs.)");
                    } else {
                        editTextdisc.setHint("Discount %");
                    }
                    preview.run();
                }
            };
            // Remove resets to no discount: percent type, value 0 and counter 0, so refreshTotal
            // goes back to the customer discount field.
            view.findViewById(R.id.btnDiscRemove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    counter = 0;
                    sbtot.setDisctot(0.00);
                    sbtot.setDisctype("P");
                    sbtot.setDisc(0.00);
                    refreshTotal();
                    dlg.dismiss();
                }
            });
            // The listener is set after the radios get their initial state, so opening the dialog
            // does not replace the stored value with the subtotal.
            preview.run();
            RadioGroup radioGroup1 = (RadioGroup) view.findViewById(R.id.radioGroup1);
            radioGroup1.setOnCheckedChangeListener(typeChanged);
            btnok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    String disc = editTextdisc.getText().toString().trim();
                    if (disc.length() > 0) {
                        Double disamt;
                        try {
                            disamt = Double.parseDouble(disc);
                        } catch (NumberFormatException e) {
                            Toast.makeText(SellActivity.this, "You Enter Invalid Formate!!!", Toast.LENGTH_LONG).show();
                            return;
                        }

                        String stype;
                        if (radiodiscpercent.isChecked() == true) {
                            stype = "P";
                            // A percent over 100 is refused; an amount has no upper check here.
                            if (disamt > 100) {
                                Toast.makeText(SellActivity.this, "Discount can not be > 100 %.", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (radiodiscsubtotal.isChecked() == true) {
                            stype = "R";
                            double curSub = sbtot.getSubtot();
                            if (disamt < 0) {
                                Toast.makeText(SellActivity.this, "New subtotal can not be negative.", Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (disamt > curSub) {
                                Toast.makeText(SellActivity.this, "New subtotal can not be greater than current subtotal.", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // A new subtotal is stored as an amount: subtotal 200 and entry 180
                            // store type "R" with 20.
                            disamt = curSub - disamt;
                        } else {
                            stype = "R";
                        }
                        counter = 1;
                        // disctot is cleared here; refreshTotal recomputes it from the type and
                        // value.
                        sbtot.setDisctot(0.00);
                        sbtot.setDisctype(stype);
                        sbtot.setDisc(disamt);
                        refreshTotal();
                        dlg.dismiss();
                    } else {
                        Toast.makeText(SellActivity.this, "Discount field can not be blank.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            });
            // Cancel leaves sbtot unchanged and sets counter from whether the field has text.
            // Totals change only at the next refreshTotal.
            btncancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    if (editTextdisc.getText().toString().trim().length() > 0) {
                        counter = 1;
                    } else {
                        counter = 0;
                    }
                    dlg.dismiss();
                }

            });

        }else {
            Toast.makeText(SellActivity.this, "You can not get discount!!!\n" +
                    "------------------------------------\n" +
                    "You do not have any items for Sale.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the spinner with "Select Area" and every stored area, then selects the preferred area.
     * A saved name not in the list gives -1 from getPosition.
     */
    private void loadArea(Spinner spnarambh) {
        Long countc = (Long) DaoService.getInstance(cont).executeService("Area", "count", new Area(), null);

        ExtraParams xparam = new ExtraParams();
        xparam.setMaxrecord(countc);

        List<Area> arambhlist = (List<Area>) DaoService.getInstance(cont).executeService("Area", "find", new Area(), xparam);

        List<String> list = new ArrayList<String>();

        if (!list.contains("Select Area"))
            list.add("Select Area");
        Iterator<Area> l_local = arambhlist.iterator();
        while (l_local.hasNext()) {
            Area brd = l_local.next();
            list.add(brd.getAreaName());
        }
        adapterArea = new ArrayAdapter<String>(cont, R.layout.custom_spinner_list, list);
        adapterArea.setDropDownViewResource(R.layout.customer_spinner);
        spnarambh.setAdapter(adapterArea);
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(cont);
        String strvalPrefer = pref.getString(
                Apputil.AREA_PREF, "");

        try {

            int index = adapterArea.getPosition(strvalPrefer);
            spinsellarea.setSelection(index);
        } catch (Exception e) {
            spinsellarea.setSelection(0);
        }
    }


    /**
     * Reloads all customers and gives the three autocomplete fields a new adapter, so a customer
     * added at payment can be found in the next sale.
     */
    private void reFreshList() {
        try {
            customerList.clear();
            Long countc = (Long) DaoService.getInstance(cont).executeService("Customer", "count", new Customer(), null);

            ExtraParams xparam = new ExtraParams();
            xparam.setMaxrecord(countc);
            customerList= (List<Customer>) DaoService.getInstance(cont).executeService("Customer", "find", new Customer(), xparam);

            AutoCompleteProfessionalAdapter adapter = new AutoCompleteProfessionalAdapter(this,
                    R.layout.row_ac_professional, customerList);
            edtsalecustmobile.setAdapter(adapter);
            edtsalecustomerdId.setAdapter(adapter);
            edtsalecustname.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }catch (Exception e){ e.printStackTrace();}
    }

    /**
     * Same as loadArea, for pincodes, with "Select Pincode" first.
     */
    private void loadPincode(Spinner spnarambh) {
        Long countc = (Long) DaoService.getInstance(cont).executeService("Pincode", "count", new Area(), null);

        ExtraParams xparam = new ExtraParams();
        xparam.setMaxrecord(countc);

        List<Pincode> arambhlist = (List<Pincode>) DaoService.getInstance(cont).executeService("Pincode", "find", new Pincode(), xparam);

        List<String> list = new ArrayList<String>();

        if (!list.contains("Select Pincode"))
            list.add("Select Pincode");
        Iterator<Pincode> l_local = arambhlist.iterator();
        while (l_local.hasNext()) {
            Pincode brd = l_local.next();
            list.add(brd.getPincodeName());
        }
        adapterPincode = new ArrayAdapter<String>(cont, R.layout.custom_spinner_list, list);
        adapterPincode.setDropDownViewResource(R.layout.customer_spinner);
        spnarambh.setAdapter(adapterPincode);
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(cont);
        String strvalPrefer = pref.getString(
                Apputil.PINCODE_PREF, "");

        try {

            int index = adapterPincode.getPosition(strvalPrefer);
            spinsellpincode.setSelection(index);
        } catch (Exception e) {
            spinsellpincode.setSelection(0);
        }
    }



    /**
     * Entry point for adding a product from a tile, the search or an id. Products flagged for
     * price edit go through methodwithpriceedit22 with a price; others go through
     * methodwithoutpriceedit22. The unit price is the retail price divided by the base quantity:
     * retail 20 with base "0.5" gives 40 per unit.
     */
    protected void OnClickQuickKeys22(String tag, Product mArrayListProduct2) {
        System.out.println("Click by OnClickQuickKeys22=========");

        final Product prd = mArrayListProduct2;
        String prcedt = prd.getPrdPriceEdit();
         System.out.println("prcedt=="+prcedt+",name=="+prd.getPrdShortName());


        // The flag is compared ignoring case; any value other than "yes" skips price editing.
        if (prcedt.equalsIgnoreCase("yes")) {
            int flg;
            double despri = 0.00;

            double pricemain;
            despri = ((prd.getPrdRetailPrice() * 1.0) / (Double.parseDouble(prd.getBase())));

            pricemain = ((prd.getPrdRetailPrice() * 1.0) / (Double.parseDouble(prd.getBase())));

            flg = 0;

            // the last cart line of the same item supplies the price
            if (sbsidlist.size() > 0) {

                for (int n = 0; n < sbsidlist.size(); n++) {

                    sbsid = sbsidlist.get(n);
                    // Every match overwrites the price, so the last cart line with this name sets
                    // it; one line per product is kept by the add paths.
                    if (sbsid.getSbItemshortName().equalsIgnoreCase(prd.getPrdShortName())) {

                        despri = sbsid.getSbItemPrice();

                        pricemain = sbsid.getSbItemPrice();

                        flg++;
                    }
                }
            }

            // For an item already in the cart, its line price is reused without asking. Otherwise
            // the price is asked for, starting from the catalogue unit price.
            if (flg > 0) {

                methodwithpriceedit22(despri, pricemain, mArrayListProduct2);


            } else {
                double despri1 = 0.00;

                final double pricemain1;
                despri1 = ((prd.getPrdRetailPrice() * 1.0) / (Double.parseDouble(prd.getBase())));

                pricemain1 = ((prd.getPrdRetailPrice() * 1.0) / (Double.parseDouble(prd.getBase())));

                AlertDialog.Builder alert = new AlertDialog.Builder(cont);

                alert.setTitle("Add Item Price");

                final EditText priceInput = new EditText(cont);
                alert.setView(priceInput);
                priceInput.setSelectAllOnFocus(true);
                priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                priceInput.setText("" + despri1);
                alert.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String str = priceInput.getText().toString().trim();
                        if (str != null && str.length() > 0) {

                            double despri2=0;
                            try {
                                despri2 = Double.parseDouble(str);
                            }catch (Exception e) { Toast.makeText(cont, "You Enter Invalid Formate!!!", Toast.LENGTH_LONG).show(); }
                            // Only a positive price is accepted. A value that fails to parse stays
                            // 0 and is refused as well.
                            if (despri2 > 0) {


                                methodwithpriceedit22(despri2, pricemain1, mArrayListProduct2);


                            } else {
                                Toast.makeText(cont, "Price can not be 0.", Toast.LENGTH_LONG).show();
                                return;
                            }

                        }
                        dialog.dismiss();
                    }
                });
                alert.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();

                            }
                        });
                alert.show();

            }
        } else {

            methodwithoutpriceedit22(mArrayListProduct2);

        }

    }

    // weightAuto "2": quantity typed in a dialog, "1": weight read from the connected scale,
    // anything else: the product's base quantity.
    private void methodwithoutpriceedit22(final Product prd) {
        // The weightAuto setting of the product picks the quantity source; the three branches
        // below mirror each other.
        String weightAuto = prd.getWeightAuto();
        System.out.println("weightauto==" + weightAuto);
        if (weightAuto.equalsIgnoreCase("2")) {
            double baseQty = Double.parseDouble(prd.getBase());
            AlertDialog.Builder alert = new AlertDialog.Builder(cont);
            alert.setTitle("Add Item Quantity");
            final EditText input = new EditText(cont);
            alert.setView(input);
            input.setSelectAllOnFocus(true);
            input.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setText("" + baseQty);
            alert.setPositiveButton("Add",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = input.getText().toString().trim();
                            if (value.length() > 0) {
                                double inputKey_amt;
                                try {
                                    inputKey_amt = Double.parseDouble(value);
                                } catch (Exception e) {
                                    Toast.makeText(cont,
                                            "You Enter Invalid Formate!!!",
                                            Toast.LENGTH_LONG).show();
                                    inputKey_amt = 0;
                                }
                                // In this mode the typed quantity replaces the quantity of a line
                                // already in the cart; it is not added. Example: retail 60, base 1
                                // and quantity 1.5 give 90.00, and a 5% rate gives floor(450)/100
                                // = 4.50 tax.
                                if (inputKey_amt > 0) {
                                    double price1 = prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase());
                                    double pricemain = prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase());
                                    double ltotal = inputKey_amt * price1;
                                    // Tax is rounded down to the hundredth: 33.33 at 5% gives
                                    // floor(166.65)/100 = 1.66.
                                    double prlTaxRatetotal = Math.floor(prd.getPrdTaxRate() * ltotal) / 100.0;
                                    if (sbsidlist.size() > 0) {
                                        // Lines are matched by short name, ignoring case. A match
                                        // is updated in place, and the method returns before the
                                        // shared refresh below.
                                        for (int ab = 0; ab < sbsidlist.size(); ab++) {
                                            sbsid = sbsidlist.get(ab);
                                            if (sbsid.getSbItemshortName().equalsIgnoreCase(prd.getPrdShortName())) {
                                                sbsid.setSbItemQty(inputKey_amt);
                                                sbsid.setSbItemTotalPrice(ltotal);
                                                sbsid.setSbItemPrice(price1);
                                                sbsid.setPricemain(pricemain);
                                                sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                                                refreshTotal();
                                                loadListview();
                                                quickadd.notifyDataSetChanged();
                                                return;
                                            }
                                        }
                                        // No match in a non-empty cart: a new line is added and
                                        // its tax rate kept for the receipt.
                                        sbsid = new StockBeanSellItemDetail();
                                        sbsid.setSbItemQty(inputKey_amt);
                                        sbsid.setSbItemshortName(prd.getPrdShortName());
                                        sbsid.setSbItemprid((int) prd.getId());
                                        sbsid.setSbItemLongName(prd.getPrdLongName());
                                        sbsid.setItemcode("" + prd.getIdprd());
                                        if (prd.getCategoryType() != null) {
                                            sbsid.setCategoryName(prd.getCategoryType().getCategoryName());
                                        }
                                        if (prd.getBaseUnitType() != null) {
                                            sbsid.setBaseunitName(prd.getBaseUnitType().getBaseUnitName());
                                        }
                                        sbsid.setSbItemPrice(price1);
                                        sbsid.setPricemain(pricemain);
                                        sbsid.setSbItemTotalPrice(ltotal);
                                        sbsid.setSbItemTax(prd.getPrdTaxRate());
                                        sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                                        sbsidlist.add(sbsid);
                                        loadListview();
                                        quickadd.notifyDataSetChanged();
                                    } else {
                                        sbsid = new StockBeanSellItemDetail();
                                        sbsid.setSbItemQty(inputKey_amt);
                                        sbsid.setSbItemprid((int) prd.getId());
                                        sbsid.setSbItemshortName(prd.getPrdShortName());
                                        sbsid.setSbItemLongName(prd.getPrdLongName());
                                        sbsid.setItemcode("" + prd.getIdprd());
                                        if (prd.getCategoryType() != null) {
                                            sbsid.setCategoryName(prd.getCategoryType().getCategoryName());
                                        }
                                        if (prd.getBaseUnitType() != null) {
                                            sbsid.setBaseunitName(prd.getBaseUnitType().getBaseUnitName());
                                        }
                                        sbsid.setSbItemPrice(price1);
                                        sbsid.setPricemain(pricemain);
                                        sbsid.setSbItemTotalPrice(ltotal);
                                        sbsid.setSbItemTax(prd.getPrdTaxRate());
                                        sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                                        sbsidlist.add(sbsid);
                                        loadListview();
                                    }
                                    // Here refreshTotal() runs after a new line is added. The
                                    // update path refreshes before it returns earlier.
                                    refreshTotal();
                                    quickadd.notifyDataSetChanged();
                                    dialog.dismiss();
                                    return;
                                }
                                Toast.makeText(
                                        cont,
                                        "Qantity can not be 0. You have to clear Item for 0 Qantity. Press X button to clear.",
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            Toast.makeText(cont,
                                    "Qantity Field can not be blank.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
            alert.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
            alert.show();
        } else if (weightAuto.equalsIgnoreCase("1")) {
            // The weight comes from the display text. Zero, or no reading, falls through to the
            // manual quantity dialog.
            double wt = getConnectedScaleWeight();
            if (wt > 0) {
                double price1 = prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase());
                double pricemain = prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase());
                double ltotal = wt * price1;
                double prlTaxRatetotal = Math.floor(prd.getPrdTaxRate() * ltotal) / 100.0;
                // A weighed item replaces the quantity of its existing line with the new reading.
                if (sbsidlist.size() > 0) {
                    for (int ab = 0; ab < sbsidlist.size(); ab++) {
                        sbsid = sbsidlist.get(ab);
                        if (sbsid.getSbItemshortName().equalsIgnoreCase(prd.getPrdShortName())) {
                            sbsid.setSbItemQty(wt);
                            sbsid.setSbItemTotalPrice(ltotal);
                            sbsid.setSbItemPrice(price1);
                            sbsid.setPricemain(pricemain);
                            sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                            refreshTotal();
                            loadListview();
                            quickadd.notifyDataSetChanged();
                            return;
                        }
                    }
                    sbsid = new StockBeanSellItemDetail();
                    sbsid.setSbItemQty(wt);
                    sbsid.setSbItemshortName(prd.getPrdShortName());
                    sbsid.setSbItemprid((int) prd.getId());
                    sbsid.setSbItemLongName(prd.getPrdLongName());
                    sbsid.setItemcode("" + prd.getIdprd());
                    if (prd.getCategoryType() != null) {
                        sbsid.setCategoryName(prd.getCategoryType().getCategoryName());
                    }
                    if (prd.getBaseUnitType() != null) {
                        sbsid.setBaseunitName(prd.getBaseUnitType().getBaseUnitName());
                    }
                    sbsid.setSbItemPrice(price1);
                    sbsid.setPricemain(pricemain);
                    sbsid.setSbItemTotalPrice(ltotal);
                    sbsid.setSbItemTax(prd.getPrdTaxRate());
                    sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                    sbsidlist.add(sbsid);
                    loadListview();
                    quickadd.notifyDataSetChanged();
                } else {
                    sbsid = new StockBeanSellItemDetail();
                    sbsid.setSbItemQty(wt);
                    sbsid.setSbItemprid((int) prd.getId());
                    sbsid.setSbItemshortName(prd.getPrdShortName());
                    sbsid.setSbItemLongName(prd.getPrdLongName());
                    sbsid.setItemcode("" + prd.getIdprd());
                    if (prd.getCategoryType() != null) {
                        sbsid.setCategoryName(prd.getCategoryType().getCategoryName());
                    }
                    if (prd.getBaseUnitType() != null) {
                        sbsid.setBaseunitName(prd.getBaseUnitType().getBaseUnitName());
                    }
                    sbsid.setSbItemPrice(price1);
                    sbsid.setPricemain(pricemain);
                    sbsid.setSbItemTotalPrice(ltotal);
                    sbsid.setSbItemTax(prd.getPrdTaxRate());
                    sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                    sbsidlist.add(sbsid);
                    loadListview();
                }
                refreshTotal();
                quickadd.notifyDataSetChanged();
            } else {
                // no weight from the scale: ask for it by hand
                manuallyaddweight22(prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase()),
                        prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase()), prd);
            }
        } else {
            // The base quantity is used as is, so the line total equals the retail price: base 1
            // and retail 2.50 give 1 × 2.50 = 2.50. A line already in the cart grows by it, as a
            // tile tap does.
            double inputKey_amt = Double.parseDouble(prd.getBase());
            double price1 = prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase());
            double pricemain = prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase());
            double ltotal = inputKey_amt * price1;
            double prlTaxRatetotal = Math.floor(prd.getPrdTaxRate() * ltotal) / 100.0;
            if (sbsidlist.size() > 0) {
                for (int ab = 0; ab < sbsidlist.size(); ab++) {
                    sbsid = sbsidlist.get(ab);
                    if (sbsid.getSbItemshortName().equalsIgnoreCase(prd.getPrdShortName())) {
                        // Example: a line of 2 with base 1 and unit price 2.50 becomes 3, with
                        // total 7.50 and tax recomputed from the new total.
                        double qty = sbsid.getSbItemQty() + inputKey_amt;
                        sbsid.setSbItemQty(qty);
                        sbsid.setSbItemTotalPrice(qty * price1);
                        sbsid.setSbItemTaxTotal(Math.floor(prd.getPrdTaxRate() * qty * price1) / 100.0);
                        sbsid.setSbItemPrice(price1);
                        sbsid.setPricemain(pricemain);
                        refreshTotal();
                        loadListview();
                        quickadd.notifyDataSetChanged();
                        return;
                    }
                }
                sbsid = new StockBeanSellItemDetail();
                sbsid.setSbItemQty(inputKey_amt);
                sbsid.setSbItemprid((int) prd.getId());
                sbsid.setSbItemshortName(prd.getPrdShortName());
                sbsid.setSbItemLongName(prd.getPrdLongName());
                sbsid.setItemcode("" + prd.getIdprd());
                if (prd.getCategoryType() != null) {
                    sbsid.setCategoryName(prd.getCategoryType().getCategoryName());
                }
                if (prd.getBaseUnitType() != null) {
                    sbsid.setBaseunitName(prd.getBaseUnitType().getBaseUnitName());
                }
                sbsid.setSbItemPrice(price1);
                sbsid.setPricemain(pricemain);
                sbsid.setSbItemTotalPrice(ltotal);
                sbsid.setSbItemTax(prd.getPrdTaxRate());
                sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                sbsidlist.add(sbsid);
                loadListview();
                quickadd.notifyDataSetChanged();
            } else {
                sbsid = new StockBeanSellItemDetail();
                sbsid.setSbItemQty(inputKey_amt);
                sbsid.setSbItemprid((int) prd.getId());
                sbsid.setSbItemshortName(prd.getPrdShortName());
                sbsid.setSbItemLongName(prd.getPrdLongName());
                sbsid.setItemcode("" + prd.getIdprd());
                if (prd.getCategoryType() != null) {
                    sbsid.setCategoryName(prd.getCategoryType().getCategoryName());
                }
                if (prd.getBaseUnitType() != null) {
                    sbsid.setBaseunitName(prd.getBaseUnitType().getBaseUnitName());
                }
                sbsid.setSbItemPrice(price1);
                sbsid.setPricemain(pricemain);
                sbsid.setSbItemTotalPrice(ltotal);
                sbsid.setSbItemTax(prd.getPrdTaxRate());
                sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                sbsidlist.add(sbsid);
                loadListview();
            }
            refreshTotal();
            quickadd.notifyDataSetChanged();
        }
    }

    /**
     * Adds a product at a given unit price; priceMain is kept on the line as pricemain. The
     * quantity comes from a dialog for weightAuto "2", from the scale for "1", or is the base
     * quantity otherwise. In each case an existing line gets the new quantity and total; they are
     * not added to.
     */
    private void methodwithpriceedit22(final double price, final double priceMain, Product currentprd) {
        String wtar = currentprd.getWeightAuto();
        System.out.println(wtar + "==" + price);
        if (wtar.equalsIgnoreCase("2")) {

            // The dialog starts at the base quantity; a base that does not parse throws here.
            double dd = Double.parseDouble(currentprd.getBase());

            AlertDialog.Builder alert = new AlertDialog.Builder(cont);

            alert.setTitle("Add Item Quantity");

            final EditText input = new EditText(cont);
            alert.setView(input);
            input.setSelectAllOnFocus(true);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            final Product currentprd2 = currentprd;
            input.setText(dd + "");

            alert.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    double qnty = 0;
                    final String qntytext = input.getText().toString().trim();
                    // Text that fails to parse leaves the quantity at 0, which is refused after
                    // the format message.
                    if (qntytext.length() > 0) {
                        try {
                            qnty = Double.parseDouble(qntytext);
                        } catch (Exception es) {
                            Toast.makeText(cont, "You Enter Invalid Formate!!!", Toast.LENGTH_LONG).show();
                        }
                        if (qnty > 0) {

                            double tot = qnty * price, taxtot = 0;
                            // Tax is rounded down to the hundredth: 90.00 at 5% gives
                            // floor(450)/100 = 4.50.
                            taxtot = Math.floor(tot * currentprd2.getPrdTaxRate()) / 100;

                            if (sbsidlist.size() > 0) {
                                int exist = 0;
                                // This loop only finds the line. The break leaves sbsid on it, so
                                // the update branch below edits that line.
                                for (int i = 0; i < sbsidlist.size(); i++) {
                                    sbsid = sbsidlist.get(i);
                                    if (sbsid.getSbItemshortName().equalsIgnoreCase(currentprd2.getPrdShortName())) {
                                        exist = 1;
                                        break;
                                    }
                                }
                                if (exist == 0) {
                                    sbsid = new StockBeanSellItemDetail();
                                    sbsid.setSbItemQty(qnty);
                                    sbsid.setSbItemprid((int) currentprd2.getId());
                                    sbsid.setSbItemshortName(currentprd2.getPrdShortName());
                                    sbsid.setSbItemLongName(currentprd2.getPrdLongName());
                                    sbsid.setItemcode("" + currentprd2.getIdprd());
                                    if (currentprd2.getCategoryType() != null) {
                                        sbsid.setCategoryName(currentprd2.getCategoryType().getCategoryName());
                                    }
                                    if (currentprd2.getBaseUnitType() != null) {
                                        sbsid.setBaseunitName(currentprd2.getBaseUnitType().getBaseUnitName());
                                    }

                                    sbsid.setSbItemPrice(price);
                                    sbsid.setPricemain(priceMain);
                                    sbsid.setSbItemTotalPrice(tot);
                                    sbsid.setSbItemTax(currentprd2.getPrdTaxRate());
                                    sbsid.setSbItemTaxTotal(taxtot);

                                    sbsidlist.add(sbsid);
                                    loadListview();
                                    quickadd.notifyDataSetChanged();
                                } else {
                                    sbsid.setSbItemQty(qnty);
                                    sbsid.setSbItemTotalPrice(tot);
                                    sbsid.setSbItemPrice(price);
                                    sbsid.setPricemain(priceMain);
                                    sbsid.setSbItemTaxTotal(taxtot);
                                    refreshTotal();
                                    loadListview();
                                    quickadd.notifyDataSetChanged();
                                    return;
                                }
                            } else {
                                sbsid = new StockBeanSellItemDetail();
                                sbsid.setSbItemQty(qnty);
                                sbsid.setSbItemprid((int) currentprd2.getId());
                                sbsid.setSbItemshortName(currentprd2.getPrdShortName());
                                sbsid.setSbItemLongName(currentprd2.getPrdLongName());
                                sbsid.setItemcode("" + currentprd2.getIdprd());
                                if (currentprd2.getCategoryType() != null) {
                                    sbsid.setCategoryName(currentprd2.getCategoryType().getCategoryName());
                                }
                                if (currentprd2.getBaseUnitType() != null) {
                                    sbsid.setBaseunitName(currentprd2.getBaseUnitType().getBaseUnitName());
                                }
                                sbsid.setSbItemPrice(price);
                                sbsid.setPricemain(priceMain);
                                sbsid.setSbItemTotalPrice(tot);
                                sbsid.setSbItemTax(currentprd2.getPrdTaxRate());
                                sbsid.setSbItemTaxTotal(taxtot);
                                sbsidlist.add(sbsid);
                                loadListview();
                            }
                            refreshTotal();
                            quickadd.notifyDataSetChanged();
                            dialog.dismiss();
                        } else {
                            Toast.makeText(cont, "Qantity can not be 0. You have to clear Item for 0 Qantity. Press X button to clear.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(cont, "Qantity Field can not be blank.", Toast.LENGTH_LONG).show();

                    }
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                    dialog.dismiss();
                }
            });
            alert.show();
        } else if (wtar.equalsIgnoreCase("1")) {

            // A zero scale reading hands over to the manual dialog with the same prices.
            double dd = getConnectedScaleWeight();
            if (dd > 0) {

                double tot = dd * price;
                double taxtot = 0;
                //apply tax
                taxtot = Math.floor(tot * currentprd.getPrdTaxRate()) / 100;

                if (sbsidlist.size() > 0) {
                    int exist = 0;
                    for (int i = 0; i < sbsidlist.size(); i++) {
                        sbsid = sbsidlist.get(i);
                        if (sbsid.getSbItemshortName().equalsIgnoreCase(currentprd.getPrdShortName())) {
                            exist = 1;
                            break;
                        }
                    }

                    if (exist == 0) {
                        sbsid = new StockBeanSellItemDetail();
                        sbsid.setSbItemQty(dd);
                        sbsid.setSbItemprid((int) currentprd.getId());
                        sbsid.setSbItemshortName(currentprd.getPrdShortName());
                        sbsid.setSbItemLongName(currentprd.getPrdLongName());
                        sbsid.setItemcode("" + currentprd.getIdprd());
                        if (currentprd.getCategoryType() != null) {
                            sbsid.setCategoryName(currentprd.getCategoryType().getCategoryName());
                        }
                        if (currentprd.getBaseUnitType() != null) {
                            sbsid.setBaseunitName(currentprd.getBaseUnitType().getBaseUnitName());
                        }

                        sbsid.setSbItemPrice(price);
                        sbsid.setPricemain(priceMain);
                        sbsid.setSbItemTotalPrice(tot);
                        sbsid.setSbItemTax(currentprd.getPrdTaxRate());
                        sbsid.setSbItemTaxTotal(taxtot);
                        sbsidlist.add(sbsid);
                        loadListview();
                        quickadd.notifyDataSetChanged();
                    } else {
                        sbsid.setSbItemQty(dd);
                        sbsid.setSbItemTotalPrice(tot);
                        sbsid.setSbItemPrice(price);
                        sbsid.setPricemain(priceMain);
                        sbsid.setSbItemTaxTotal(taxtot);
                        refreshTotal();
                        loadListview();
                        quickadd.notifyDataSetChanged();
                        return;
                    }


                } else {
                    sbsid = new StockBeanSellItemDetail();
                    sbsid.setSbItemQty(dd);
                    sbsid.setSbItemprid((int) currentprd.getId());
                    sbsid.setSbItemshortName(currentprd.getPrdShortName());
                    sbsid.setSbItemLongName(currentprd.getPrdLongName());
                    sbsid.setItemcode("" + currentprd.getIdprd());
                    if (currentprd.getCategoryType() != null) {
                        sbsid.setCategoryName(currentprd.getCategoryType().getCategoryName());
                    }
                    if (currentprd.getBaseUnitType() != null) {
                        sbsid.setBaseunitName(currentprd.getBaseUnitType().getBaseUnitName());
                    }

                    sbsid.setSbItemPrice(price);
                    sbsid.setPricemain(priceMain);
                    sbsid.setSbItemTotalPrice(tot);
                    sbsid.setSbItemTax(currentprd.getPrdTaxRate());
                    sbsid.setSbItemTaxTotal(taxtot);
                    sbsidlist.add(sbsid);
                    loadListview();
                }
                refreshTotal();
                quickadd.notifyDataSetChanged();
            } else {
                manuallyaddweight22(price, priceMain, currentprd);
            }
        } else {
            // In the base-quantity path, an existing line is set to one base quantity and keeps
            // the price it already has.
            double dd = Double.parseDouble(currentprd.getBase());

            double tot = dd * price;
            double taxtot = 0;
            //apply tax
            taxtot = Math.floor(tot * currentprd.getPrdTaxRate()) / 100;

            if (sbsidlist.size() > 0) {
                int exist = 0;
                for (int i = 0; i < sbsidlist.size(); i++) {
                    sbsid = sbsidlist.get(i);
                    if (sbsid.getSbItemshortName().equalsIgnoreCase(currentprd.getPrdShortName())) {
                        exist = 1;
                        break;
                    }
                }

                if (exist == 0) {
                    sbsid = new StockBeanSellItemDetail();
                    sbsid.setSbItemQty(dd);
                    sbsid.setSbItemprid((int) currentprd.getId());
                    sbsid.setSbItemshortName(currentprd.getPrdShortName());
                    sbsid.setSbItemLongName(currentprd.getPrdLongName());
                    sbsid.setItemcode("" + currentprd.getIdprd());
                    if (currentprd.getCategoryType() != null) {
                        sbsid.setCategoryName(currentprd.getCategoryType().getCategoryName());
                    }
                    if (currentprd.getBaseUnitType() != null) {
                        sbsid.setBaseunitName(currentprd.getBaseUnitType().getBaseUnitName());
                    }

                    sbsid.setSbItemPrice(price);
                    sbsid.setPricemain(priceMain);
                    sbsid.setSbItemTotalPrice(tot);
                    sbsid.setSbItemTax(currentprd.getPrdTaxRate());
                    sbsid.setSbItemTaxTotal(taxtot);
                    sbsidlist.add(sbsid);
                    loadListview();
                    quickadd.notifyDataSetChanged();
                } else {
                    sbsid.setSbItemQty(dd);
                    sbsid.setSbItemTotalPrice(tot);
                    sbsid.setSbItemTaxTotal(taxtot);
                    refreshTotal();
                    loadListview();
                    quickadd.notifyDataSetChanged();
                    return;
                }


            } else {
                sbsid = new StockBeanSellItemDetail();
                sbsid.setSbItemQty(dd);
                sbsid.setSbItemprid((int) currentprd.getId());
                sbsid.setSbItemshortName(currentprd.getPrdShortName());
                sbsid.setSbItemLongName(currentprd.getPrdLongName());
                sbsid.setItemcode("" + currentprd.getIdprd());
                if (currentprd.getCategoryType() != null) {
                    sbsid.setCategoryName(currentprd.getCategoryType().getCategoryName());
                }
                if (currentprd.getBaseUnitType() != null) {
                    sbsid.setBaseunitName(currentprd.getBaseUnitType().getBaseUnitName());
                }

                sbsid.setSbItemPrice(price);
                sbsid.setPricemain(priceMain);
                sbsid.setSbItemTotalPrice(tot);
                sbsid.setSbItemTax(currentprd.getPrdTaxRate());
                sbsid.setSbItemTaxTotal(taxtot);
                sbsidlist.add(sbsid);
                loadListview();
            }
            refreshTotal();
            quickadd.notifyDataSetChanged();
        }
    }


    /**
     * Asks for a quantity when no scale weight is available, starting from the base quantity (1 if
     * the base does not parse). A price of 0 or less falls back to the catalogue unit price. The
     * quantity then sets or creates the item's line, as in the other add paths.
     */
    private void manuallyaddweight22(final double price, final double pmr, final Product currentprd) {
        double dd = 1;
        try {
            dd = Double.parseDouble(currentprd.getBase());
        } catch (Exception es) {
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(cont);

        alert.setTitle("Add Item Quantity");

        final EditText input = new EditText(cont);
        alert.setView(input);
        input.setSelectAllOnFocus(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(dd + "");

        alert.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                double qnty = 0;
                final String qntytext = input.getText().toString().trim();
                if (qntytext.length() > 0) {
                    try {
                        qnty = Double.parseDouble(qntytext);
                    } catch (Exception es) {
                        Toast.makeText(cont, "You Enter Invalid Formate!!!", Toast.LENGTH_LONG).show();
                    }
                    if (qnty > 0) {

                        double rate = 0, d1 = 0;
                        rate = price;
                        d1 = pmr;

                        // no price given: fall back to retail price per base unit
                        if (rate <= 0) {
                            // d1 and rate both take the catalogue unit price, so the line's price
                            // and main price match in this case.
                            d1 = (currentprd.getPrdRetailPrice() * 1) / Double.parseDouble(currentprd.getBase());
                            rate = (currentprd.getPrdRetailPrice() * 1) / Double.parseDouble(currentprd.getBase());
                        }

                        // Example: 1.25 at 48.00 gives 60.00, and a 12% rate gives floor(720)/100
                        // = 7.20 tax.
                        double tot = qnty * rate, taxtot = 0;
                        taxtot = Math.floor(tot * currentprd.getPrdTaxRate()) / 100;

                        if (sbsidlist.size() > 0) {
                            int exist = 0;
                            for (int i = 0; i < sbsidlist.size(); i++) {
                                sbsid = sbsidlist.get(i);
                                if (sbsid.getSbItemshortName().equalsIgnoreCase(currentprd.getPrdShortName())) {
                                    exist = 1;
                                    break;
                                }
                            }

                            if (exist == 0) {
                                sbsid = new StockBeanSellItemDetail();
                                sbsid.setSbItemQty(qnty);
                                sbsid.setSbItemprid((int) currentprd.getId());
                                sbsid.setSbItemshortName(currentprd.getPrdShortName());
                                sbsid.setSbItemLongName(currentprd.getPrdLongName());
                                sbsid.setItemcode("" + currentprd.getIdprd());
                                if (currentprd.getCategoryType() != null) {
                                    sbsid.setCategoryName(currentprd.getCategoryType().getCategoryName());
                                }
                                if (currentprd.getBaseUnitType() != null) {
                                    sbsid.setBaseunitName(currentprd.getBaseUnitType().getBaseUnitName());
                                }

                                sbsid.setSbItemPrice(rate);
                                sbsid.setPricemain(d1);
                                sbsid.setSbItemTotalPrice(tot);
                                sbsid.setSbItemTax(currentprd.getPrdTaxRate());
                                sbsid.setSbItemTaxTotal(taxtot);

                                sbsidlist.add(sbsid);
                                loadListview();
                                quickadd.notifyDataSetChanged();
                            } else {
                                sbsid.setSbItemQty(qnty);
                                sbsid.setSbItemTotalPrice(tot);
                                sbsid.setSbItemPrice(rate);
                                sbsid.setPricemain(d1);
                                sbsid.setSbItemTaxTotal(taxtot);
                                refreshTotal();
                                loadListview();
                                quickadd.notifyDataSetChanged();
                                return;
                            }


                        } else {
                            sbsid = new StockBeanSellItemDetail();
                            sbsid.setSbItemQty(qnty);
                            sbsid.setSbItemprid((int) currentprd.getId());
                            sbsid.setSbItemshortName(currentprd.getPrdShortName());
                            sbsid.setSbItemLongName(currentprd.getPrdLongName());
                            sbsid.setItemcode("" + currentprd.getIdprd());
                            if (currentprd.getCategoryType() != null) {
                                sbsid.setCategoryName(currentprd.getCategoryType().getCategoryName());
                            }
                            if (currentprd.getBaseUnitType() != null) {
                                sbsid.setBaseunitName(currentprd.getBaseUnitType().getBaseUnitName());
                            }

                            sbsid.setSbItemPrice(rate);
                            sbsid.setPricemain(d1);
                            sbsid.setSbItemTotalPrice(tot);
                            sbsid.setSbItemTax(currentprd.getPrdTaxRate());
                            sbsid.setSbItemTaxTotal(taxtot);
                            sbsidlist.add(sbsid);
                            loadListview();
                        }

                        refreshTotal();
                        quickadd.notifyDataSetChanged();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(cont, "Qantity can not be 0. You have to clear Item for 0 Qantity. Press X button to clear.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(cont, "Qantity Field can not be blank.", Toast.LENGTH_LONG).show();

                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });
        alert.show();

    }

    /**
     * Simpler discount dialog for the discount button, with percent or amount only. The
     * new-subtotal option, the preview and Remove are hidden. OK stores the choice in sbtot and
     * sets counter to 1.
     */
    private void discountButton(Button btn2) {
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (sbsidlist.size() > 0) {
                    final Dialog dialog = new Dialog(SellActivity.this);
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View dialog_view = factory.inflate(R.layout.discountdialog, null);

                    dialog.setContentView(dialog_view);

                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.show();

                    final RadioButton radiodiscpercent = (RadioButton) dialog_view.findViewById(R.id.radiodiscpercent);
                    final RadioButton radiodiscamount = (RadioButton) dialog_view.findViewById(R.id.radiodiscamount);
                    final EditText editTextdisc = (EditText) dialog_view.findViewById(R.id.editTextdisc);
                    final TextView txtinfodiscount = (TextView) dialog_view.findViewById(R.id.txtinfodiscount);
                    final Button btnok = (Button) dialog_view.findViewById(R.id.btnok);
                    final Button btncancel = (Button) dialog_view.findViewById(R.id.btncancel);

                    // Preselects the stored type; a stored "R" from the full dialog shows here as
                    // an amount.
                    if (sbtot.getDisctype().equalsIgnoreCase("P")) {
                        radiodiscpercent.setChecked(true);
                        radiodiscamount.setChecked(false);
                    } else {
                        radiodiscpercent.setChecked(false);
                        radiodiscamount.setChecked(true);
                    }

                    editTextdisc.setText(formatter.format(sbtot.getDisc()));
                    txtinfodiscount.setVisibility(View.GONE);
                    // Only the Bill Disc. dialog handles the new subtotal, its preview and Remove.
                    dialog_view.findViewById(R.id.radiodiscsubtotal).setVisibility(View.GONE);
                    dialog_view.findViewById(R.id.layDiscPreview).setVisibility(View.GONE);
                    dialog_view.findViewById(R.id.btnDiscRemove).setVisibility(View.GONE);


                    btnok.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            String discamounttext = editTextdisc.getText().toString().trim();
                            if (discamounttext.length() > 0) {
                                // Input that is not a number, such as a lone ".", is refused.
                                double disc;
                                try {
                                    disc = Double.parseDouble(discamounttext);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(SellActivity.this, "You Enter Invalid Formate!!!", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                String discty = "R";
                                if (radiodiscpercent.isChecked()) {
                                    if (disc > 100) {
                                        Toast.makeText(SellActivity.this, "Discount can not be > 100 %.", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    discty = "P";
                                }

                                // disctot is cleared; refreshTotal computes it from the type and
                                // value set next.
                                counter =1;
                                sbtot.setDisctot(0);
                                sbtot.setDisctype(discty);
                                sbtot.setDisc(disc);
                                refreshTotal();
                                dialog.dismiss();

                            } else {
                                Toast.makeText(SellActivity.this, "Discount field can not be blank.", Toast.LENGTH_LONG).show();
                            }

                        }
                    });


                    btncancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // Cancel sets counter to 1 when the field has text and to 0 when it is
                            // empty, without touching sbtot.
                            int i = 1;
                            if (editTextdisc.getText().toString().trim().length() <= 0) {
                                i = 0;
                            }

                            counter =i;

                            dialog.dismiss();

                        }
                    });

                } else {
                    Toast.makeText(SellActivity.this, "You can not get discount!!!\n------------------------------------\nYou do not have any items for Sale.", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * First-launch restore, run in the background behind a progress dialog. It creates the app
     * folders under Downloads on Android 11 and later, or under the storage root before that. It
     * copies bundled images from assets/Images into FruitVegPOS/Images, then copies the bundled
     * databasebackup.db into RestoreFolder and from there over the app's database file. When done
     * it marks the restore as done and restarts this activity.
     */
    private void restoreDatabase() {
        Log.e(TAG,"====restoreDatabase====");

        try {

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The progress dialog is kept in the dialog field so onPostExecute can close
                    // it.
                    dialog = Utility.showDialogProgressBarNew(SellActivity.this);
                    Log.e(TAG, "TASK START");
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        Log.e(TAG,"====restoreDatabase====");

                        String extStorageDirectoryMain = "";

                        try {
                            // From Android 11 the files go under the public Downloads folder
                            // instead of the storage root.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                extStorageDirectoryMain = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                            } else {
                                extStorageDirectoryMain = Environment.getExternalStorageDirectory().toString();
                            }
                            Log.e(TAG, "===extStorageDirectoryMain ===" + extStorageDirectoryMain);
                        } catch (Exception e) {
                            Log.e(TAG, "===Exception 3===" + e);
                            e.printStackTrace();
                        }

                        // Each mkdir makes one level, so the app folder is made before its
                        // subfolders.
                        new File(extStorageDirectoryMain + "/FruitVegPOS").mkdir();

                        String appfolderpath = extStorageDirectoryMain+"/FruitVegPOS";
                        File f = new File(appfolderpath + "/BackupFolder");

                        f.mkdir();

                        File wallpaperDirectory = new File(appfolderpath + "/RestoreFolder");
                        wallpaperDirectory.mkdir();
                        Log.e(TAG, "RestoreFolder folder created " + wallpaperDirectory.getAbsolutePath());

                        String imgfolder = appfolderpath + "/FruitVegPOS";
                        File f1 = new File(imgfolder + "/Images");
                        f1.mkdir();

                        String imgfolderpath = extStorageDirectoryMain + "/FruitVegPOS/Images";

                        Log.e(TAG, "imgfolderpath  " + imgfolderpath);

                        // Copying the images from the assets
                        try {
                            Log.e(TAG, "AssetManager  ");
                            AssetManager videosAssetManager = getAssets();

                            String[] filenames = null;

                            String STATE = Environment.getExternalStorageState();
                            // Images are copied only when storage is mounted writable; read-only
                            // or absent storage is only logged.
                            if (Environment.MEDIA_MOUNTED.equals(STATE)) {
                                try {
                                    filenames = videosAssetManager.list("Images");

                                } catch (IOException e) {
                                    Log.e(TAG, "Exception 2  " + e);
                                    Log.e("ERROR", "Failed to get asset file list.", e);
                                }

                                if (filenames == null)
                                    filenames = new String[0];

                                for (String filename : filenames) {

                                    File dir = new File(imgfolderpath);
                                    boolean isSucess = false;
                                    if (!dir.exists())
                                    {
                                        isSucess = dir.mkdir();
                                        System.out.println("folder create=======");
                                    }
                                    else
                                    {
                                        System.out.println("already folder existed=========");
                                        isSucess = true;
                                    }


                                    if(isSucess)
                                    {
                                        InputStream inp;
                                        try {
                                            inp = videosAssetManager.open("Images/" + filename);

                                            // An existing image with the same name is overwritten.
                                            OutputStream out = new FileOutputStream(imgfolderpath + "/" + filename);
                                            copyFile(inp, out);
                                            inp.close();
                                            out.flush();
                                            out.close();
                                        } catch (IOException e) {
                                            Log.e("ERROR", "Failed to copy asset file: " + filename, e);
                                        }
                                    }
                                }
                            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(STATE)) {
                                Log.e(TAG, "only read file----------");
                            } else {
                                Log.e(TAG, "error=========");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception 1 " + e);
                            System.out.println("error to copy images from asset");
                            e.printStackTrace();
                        }
                        ////////------Restoring files---------------------=================

                        File sd = new File(extStorageDirectoryMain);

                        AssetManager assetManager = getAssets();
                        String[] files = null;
                        try {
                            files = assetManager.list("");
                        } catch (IOException e) {
                            Log.e(TAG, " backup err  " + e.getMessage());
                        }

                        if (files == null)
                            files = new String[0];

                        for (String filename : files) {
                            // Only the asset named databasebackup.db is restored; other assets are
                            // ignored.
                            if (filename.equalsIgnoreCase("databasebackup.db")) {
                                Log.e(TAG, "db found  " + filename);

                                try {
                                    InputStream myInput = assetManager.open(filename);
                                    OutputStream myOutput = new FileOutputStream(wallpaperDirectory + "/" + filename);
                                    copyFile(myInput, myOutput);

                                    myInput.close();

                                    // Close the streams
                                    myOutput.flush();
                                    myOutput.close();

                                    Log.e(TAG, "copy done==========");

                                    File data = Environment.getDataDirectory();

                                    // The database file is overwritten only when the storage root
                                    // is writable. The copy reads the RestoreFolder file written
                                    // just above.
                                    if (sd.canWrite()) {
                                        String currentDBPath = "/data/com.selrolia.offlinefruitvegpos/databases/VegFruitPOS.db";
                                        String backupDBPath = "/FruitVegPOS/RestoreFolder/databasebackup.db";
                                        File currentDB = new File(data, currentDBPath);
                                        File backupDB = new File(extStorageDirectoryMain, backupDBPath);

                                        Log.e(TAG, "currentDB======  " + currentDB);
                                        Log.e(TAG, "restoreDB======  " + backupDB);
                                        Log.e(TAG, "currentDB ee======  " + currentDB.exists());
                                        FileChannel src = new FileInputStream(backupDB).getChannel();
                                        Log.e(TAG, "src ======  " + currentDB.exists());
                                        FileChannel dst = new FileOutputStream(currentDB).getChannel();
                                        dst.transferFrom(src, 0, src.size());
                                        src.close();
                                        dst.close();
                                        Log.e(TAG, "done");

                                    }

                                } catch (Exception e) {
                                    System.out.println(TAG+"errorrrrrrrrrrrrrrrrr=======  " + e);
                                    e.printStackTrace();
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in background task", e);
                    }
                    return null;
                }

                // Runs on the main thread after the copy, whatever its result. It closes the
                // progress dialog, records "databsefresh" as "yes" so onCreate does not restore
                // again, and restarts the screen.
                @Override
                protected void onPostExecute(Void result) {
                    Log.e(TAG, "TASK DONE");
                    dialog.dismiss();
                        SharedPreferences.Editor customerretailprice = PreferenceManager.getDefaultSharedPreferences(SellActivity.this).edit();
                        customerretailprice.putString("databsefresh", "yes");
                        customerretailprice.commit();
                    SellActivity.this.finish();
                    Intent intent = new Intent(SellActivity.this,SellActivity.class);
                    startActivity(intent);

                }




            }.execute();



        }

        catch (Exception e)
        {
            Log.e(TAG,"Exception   "+e);

            System.out.println("error to restore databse===============");
            e.printStackTrace();
        }
    }

    /**
     * Synchronous variant of the restore. It makes the same folders, plus SampleFolder, with
     * mkdirs, and copies the bundled images and database file into RestoreFolder. It then copies a
     * database file from RestoreFolder over an app database path. Errors are logged and the method
     * returns normally.
     */
    private void restoreDatabaseK() {

        Log.e(TAG,"===restoreDatabase===");

        String extStorageDirectoryMain = "";
        try
        {

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    extStorageDirectoryMain = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();

                } else {
                    extStorageDirectoryMain = Environment.getExternalStorageDirectory().toString();
                }

                Log.e(TAG, "===extStorageDirectoryMain ===" + extStorageDirectoryMain);
            } catch (Exception e) {
                Log.e(TAG, "===Exception 3===" + e);
                e.printStackTrace();
            }

            // mkdirs also makes any absent parent folders, unlike mkdir in restoreDatabase.
            new File(extStorageDirectoryMain + "/FruitVegPOS").mkdirs();

            String path = extStorageDirectoryMain + "/FruitVegPOS";

            File wallpaperDirectory = new File(path + "/Images");
            wallpaperDirectory.mkdirs();

            wallpaperDirectory = new File(path + "/BackupFolder");
            wallpaperDirectory.mkdirs();


            wallpaperDirectory = new File(path + "/RestoreFolder");
            wallpaperDirectory.mkdirs();


            wallpaperDirectory = new File(path + "/SampleFolder");
            wallpaperDirectory.mkdirs();


            String imgfolder = extStorageDirectoryMain + "/FruitVegPOS/SampleFolder";
            File f = new File(imgfolder);
            if (!f.exists()) {
                f.mkdirs();
                System.out.println("folder create=======");
                Log.e(TAG, "===folder create===");
            } else {
                Log.e(TAG, "===already folder existed======");
                System.out.println("already folder existed=========");
            }

            String imgfolderpath = extStorageDirectoryMain + "/FruitVegPOS/Images";
            File dir = new File(imgfolderpath);
            boolean isSucess = false;
            if (!dir.exists()) {
                isSucess = dir.mkdirs();
                System.out.println("folder create=======");
            } else {
                System.out.println("already folder existed=========");
                isSucess = true;
            }
            try {

                AssetManager videosAssetManager = getAssets();

                String[] filenames = null;

                try {
                    filenames = videosAssetManager.list("Images");
                } catch (Exception e) {
                    Log.e("ERROR", "Failed to get asset file list.", e);
                }

                for (String filename : filenames) {
                    System.out.println("filename==" + filename);
                    InputStream inp;
                    if (isSucess) {
                        try {
                            inp = videosAssetManager.open("Images/" + filename);
                            System.out.println("assetManager.open======================");
                            OutputStream out = new FileOutputStream(imgfolderpath + "/" + filename);
                            copyFile(inp, out);
                            inp.close();

                            out.flush();
                            out.close();

                            Log.i("WEBVIEW===", imgfolderpath + "/" + filename);

                        } catch (Exception e) {
                            Log.e(TAG, "Exception 4 " + e);
                            e.printStackTrace();
                            Log.e("ERROR", "Failed to copy asset file: " + filename, e);
                        }

                    }

                }


            } catch (Exception e) {
                System.out.println("error to copy images from asset");
                e.printStackTrace();
            }

            String restorepath = extStorageDirectoryMain + "/FruitVegPOS/RestoreFolder";


            ////////------Restoring files---------------------=================

            AssetManager assetManager = getAssets();
            String[] files = null;
            try {
                files = assetManager.list("");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("tag", e.getMessage());
            }

            int i, size = files.length;
            for (i = 0; i < size; i++) {
                String mFile = files[i];
                System.out.println("File name => " + mFile);
                if (mFile.equalsIgnoreCase("databasebackup.db")) {

                    File myFile = new File(restorepath, mFile);
                    try {
                        InputStream myInput = assetManager.open(mFile);

                        OutputStream myOutput = new FileOutputStream(myFile);

                        copyFile(myInput, myOutput);

                        myInput.close();
                        // Close the streams
                        myOutput.flush();
                        myOutput.close();

                        File data = Environment.getDataDirectory();
                        System.out.println("data.getAbsolutePath()===============" + data.getAbsolutePath());
                        String currentDBPath = "/data/com.bonrixmobpos.fruitvegonline/databases/VegFruitPOS.db";
                        String backupDBPath = "/FruitVegPOS/RestoreFolder/VegFruitPOS.db";
                        File currentDB = new File(data, currentDBPath);
                        File backupDB = new File(extStorageDirectoryMain, backupDBPath);

                        FileChannel src = new FileInputStream(backupDB).getChannel();
                        FileChannel dst = new FileOutputStream(currentDB).getChannel();
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                        Log.e(TAG, "copy done=====");

                    } catch (Exception e) {
                        Log.e(TAG, "Exception 22 =====" + e);
                        System.out.println("errorrrrrrrrrrrrrrrrr=======");
                        e.printStackTrace();
                        Log.e("tag", e.getMessage());
                    }


                }
            }


        }

        catch (Exception e)
        {
            Log.e(TAG, "Exception 1 " + e);
            System.out.println("error to restore databse===============");

            e.printStackTrace();
        }
    }

    /**
     * Callback from a data-load task. On success it records the data as loaded, so onCreate skips
     * the restore, and restarts this screen. On failure it only shows a message.
     */
    @Override
    public void itemLoadSuccess(Boolean flg) {
        if (flg) {
            Toast.makeText(cont, "Load success", Toast.LENGTH_SHORT).show();
            SharedPreferences.Editor customerretailprice = PreferenceManager.getDefaultSharedPreferences(this).edit();
            customerretailprice.putString("databsefresh", "yes");
            customerretailprice.commit();

            finish();
            Intent intent = new Intent(this,SellActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(cont, "Load not", Toast.LENGTH_SHORT).show();
        }
    }

    //This Method use  To copy Files
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Copies in 1 KB blocks until read returns -1; the caller closes both streams.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Back closes this screen and also sends the whole task to the background.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                moveTaskToBack(true);
                return true;
        }
        return false;

    }

    /**
     * Steps the category spinner back by one and reloads the tiles, hiding this button at the
     * first category. From position 1 it moves to 0 and hides itself. Both buttons are shown
     * first, so the other button becomes usable again after any move.
     */
    private void previousCategory(final Button btnprevpage) {
        btnprevpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnnextpage.setVisibility(View.VISIBLE);
                btnprevpage.setVisibility(View.VISIBLE);
                int currPosition = spinsellcategory.getSelectedItemPosition();
                if (currPosition <= 0) {
                    btnprevpage.setVisibility(View.INVISIBLE);
                } else {
                    spinsellcategory.setSelection(currPosition - 1);
                    viewQuickKeys();
                    if (currPosition - 1 <= 0) {
                        btnprevpage.setVisibility(View.INVISIBLE);
                    }
                }

            }
        });
    }

    /**
     * Steps forward by one category. With 5 categories, from position 3 it moves to 4 and hides
     * itself, since 4 is the last index.
     */
    private void nextCategory(final Button btnnextpage) {
        btnnextpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnnextpage.setVisibility(View.VISIBLE);
                btnprevpage.setVisibility(View.VISIBLE);
                int currPosition = spinsellcategory.getSelectedItemPosition();
                int endPosition = spinsellcategory.getCount() - 1;
                if (currPosition >= endPosition) {
                    btnnextpage.setVisibility(View.INVISIBLE);
                } else {
                    spinsellcategory.setSelection(currPosition + 1);
                    viewQuickKeys();
                    if (currPosition + 1 >= endPosition) {
                        btnnextpage.setVisibility(View.INVISIBLE);
                    }
                }

            }
        });
    }

    /**
     * Pay button. With items in the cart, it stores a new customer when the typed name and mobile
     * pair is not found. It then opens the payment-method dialog with the shown total, the item
     * count and a customer label.
     */
    private void payBillMethod(ImageButton btnpaybill) {
        btnpaybill.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                String Lpreffixcode = "BNRX00";
                if (sbsidlist.size() > 0) {
                    PreferenceManager.getDefaultSharedPreferences(cont);
                    String mLcustname = edtsalecustname.getText().toString();
                    String mLcustmobile = edtsalecustmobile.getText().toString();
                    String mLDiscount = edtsalecustomerdiscount.getText().toString();
                    System.out.println(mLcustname + "=" + mLcustmobile);

                    try {
                        List list;
                        long totalcust = (long) DaoService.getInstance(cont).executeService("Customer", "count", new Customer(), null);
                        long totrecnum = totalcust;
                        ExtraParams extp = new ExtraParams();
                        extp.setMaxrecord(totrecnum);
                        list = (List) DaoService.getInstance(cont).executeService("Customer", "find", new Customer(), extp);
                        ArrayList<String> cname = new ArrayList<String>();
                        for (int iijs = 0; iijs < list.size(); iijs++) {

                            Customer ctob = (Customer) list.get(iijs);
                            String getCname = ctob.getCustNamenew();
                            String getCmobile = ctob.getCustMobilenew();
                            // Name and mobile must both match, ignoring case, for the customer to
                            // count as known.
                            if (getCname.equalsIgnoreCase(mLcustname) && getCmobile.equalsIgnoreCase(mLcustmobile)) {
                                cname.add(mLcustname);
                            }
                        }
                        // Add the customer only when it is not already stored
                        if (cname.size() == 0) {
                            // An anonymous sale, with no name and no mobile, stores no customer.
                            if (mLcustname.length() > 0 || mLcustmobile.length() > 0) {
                                // The id number is the saved counter after the increment. With
                                // nothing saved, incrementNumber stores 2 and getNumber returns 2,
                                // so the first new customer's id is the prefix followed by 2.
                                incrementNumber();
                                int getNum = getNumber();
                                Customer cust = new Customer();
                                cust.setCustNamenew(mLcustname);
                                cust.setCustMobilenew(mLcustmobile);
                                try {

                                    String cardnumber1 = SharedPrefrenceManager.getString(SellActivity.this, SharedPrefrenceManager.PREFIX);

                                    // An empty prefix setting is filled with the default, and this
                                    // customer also gets the default. A non-empty setting is used
                                    // as the prefix.
                                    if (cardnumber1.length() <= 0) {
                                        SharedPrefrenceManager.setString(SellActivity.this, SharedPrefrenceManager.PREFIX, "BNRX00");
                                    }
                                    else
                                    {
                                        Lpreffixcode = cardnumber1;
                                    }

                                } catch (Exception e) {

                                }

                                cust.setCUSTOMERIdnew(Lpreffixcode + String.valueOf(getNum));
                                // An empty discount field is stored as "0".
                                if (!(mLDiscount.length() > 0)) {
                                    mLDiscount = "0";
                                    cust.setCUSTOMERDiscountnew(mLDiscount);
                                } else {
                                    cust.setCUSTOMERDiscountnew(mLDiscount);
                                }
                                cust.setCustupldNew("No");
                                String area = "";
                                try {
                                    area = spinsellarea.getSelectedItem().toString().trim();
                                    // The spinner placeholders are stored as empty text.
                                    if (area.equalsIgnoreCase("Select Area")) {
                                        area = "";
                                    }
                                } catch (Exception e) {
                                    area = "";
                                }
                                cust.setAreaNew(area);
                                String pincode = "";
                                try {
                                    pincode = spinsellpincode.getSelectedItem().toString().trim();
                                    if (pincode.equalsIgnoreCase("Select Pincode")) {
                                        pincode = "";
                                    }
                                } catch (Exception e) {
                                    pincode = "";
                                }
                                cust.setPincodeNew(pincode);
                                DaoService.getInstance(cont).executeService("Customer", "insert", cust, null);
                                // Reloading right away lets the new customer appear in the
                                // autocomplete fields for the next sale.
                                reFreshList();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Dialog dialogPay = new Dialog(cont);
                    dialogPay.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogPay.setContentView(R.layout.dialog_payment_method);
                    dialogPay.setCancelable(true);
                    if (dialogPay.getWindow() != null) {
                        dialogPay.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialogPay.getWindow().setLayout(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.WRAP_CONTENT);
                    }

                    ((TextView) dialogPay.findViewById(R.id.txtPayAmount))
                            .setText("Rs. " + txttotal.getText().toString());

                    // The label uses the name, or the mobile when there is no name, or "Walk-in
                    // customer" when both are empty.
                    int itemCount = sbsidlist.size();
                    String customerLabel = mLcustname.trim().length() > 0
                            ? mLcustname.trim()
                            : (mLcustmobile.trim().length() > 0 ? mLcustmobile.trim() : "Walk-in customer");
                    ((TextView) dialogPay.findViewById(R.id.txtPayMeta))
                            .setText(itemCount + (itemCount == 1 ? " item \u00b7 " : " items \u00b7 ") + customerLabel);

                    Button btnCash = (Button) dialogPay.findViewById(R.id.btnPayCash);
                    Button btnUpi = (Button) dialogPay.findViewById(R.id.btnPayUpi);
                    Button btnCredit = (Button) dialogPay.findViewById(R.id.btnPayCredit);
                    TextView btnCancel = (TextView) dialogPay.findViewById(R.id.btnPayCancel);

                    final String fName = mLcustname;
                    final String fMobile = mLcustmobile;

                    // Guards against choosing more than one payment method
                    final boolean[] chosen = new boolean[]{false};

                    btnCash.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (chosen[0]) return;
                            chosen[0] = true;
                            dialogPay.dismiss();
                            completeSaleAfterPayment("cash", fName, fMobile);
                        }
                    });

                    btnUpi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (chosen[0]) return;
                            chosen[0] = true;
                            dialogPay.dismiss();
                            completeSaleAfterPayment("upi", fName, fMobile);
                        }
                    });

                    btnCredit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (chosen[0]) return;
                            chosen[0] = true;
                            dialogPay.dismiss();
                            // Credit does not complete at once; the verification dialog must first
                            // find or register the customer.
                            showCreditSaleVerificationDialog();
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogPay.dismiss();
                        }
                    });

                    dialogPay.show();

                } else {
                    AlertDialog.Builder aleBill = new AlertDialog.Builder(cont);
                    aleBill.setTitle("Sorry!!!");
                    aleBill.setMessage("There is no any Item for Sell.");
                    aleBill.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    aleBill.show();
                }
            }
        });
    }

    /**
     * Renders the receipt bitmap into a one-page PDF the size of the screen in pixels and saves it
     * under FruitVegPOS/Bill, named from the store name and settings id. It then opens the share
     * sheet for it. bitmap must be set first, which the share button does through downloadData.
     */
    private void createPdf(AppSetting appSetting) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float hight = displaymetrics.heightPixels;
        float width = displaymetrics.widthPixels;
        int convertHighet = (int) hight, convertWidth = (int) width;
        //Define PdfDocument Class object here
        PdfDocument pDfDocument = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(convertWidth, convertHighet, 1).create();
        PdfDocument.Page myPage = pDfDocument.startPage(pageInfo);
        Canvas canvas = myPage.getCanvas();
        Paint paint = new Paint();
        canvas.drawPaint(paint);
        // The receipt image is stretched to fill the page exactly.
        bitmap = Bitmap.createScaledBitmap(bitmap, convertWidth, convertHighet, true);
        paint.setColor(Color.BLUE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        pDfDocument.finishPage(myPage);
        //Defining the path storage location
        fname = appSetting.getStoreName() + "_" + appSetting.getId() + ".pdf";
        String baseDir;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            } else {
                baseDir = Environment.getExternalStorageDirectory().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            baseDir = "";
        }
        File folder = new File(baseDir + "/FruitVegPOS");
        folder.mkdirs();
        folder = new File(baseDir + "/FruitVegPOS/Bill");
        folder.mkdirs();
        String pdfPath = baseDir + "/FruitVegPOS/Bill/" + fname;
        File file = new File(pdfPath);
        try {
            pDfDocument.writeTo(new FileOutputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
        }
        // The document is closed even after a failed write, and the share step then finds no file.
        pDfDocument.close();
        Toast.makeText(this, "PDF is created!!!", Toast.LENGTH_SHORT).show();
        openGeneratedPDF(pdfPath);
    }

    /**
     * Shares a file that exists through the app's FileProvider, whose authority is the package
     * name plus ".provider". Nothing happens when the file does not exist or sharing fails.
     */
    private void openGeneratedPDF(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                File generatedFile = new File(file.toString());
                Uri shareUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", generatedFile);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "");
                shareIntent.setType("text/*");
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(shareIntent);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Draws the receipt's scroll content at twice its size onto a white bitmap, so a 300 by 800
     * view gives a 600 by 1600 image. scroll is set when the receipt dialog is built.
     */
    private Bitmap downloadData() {
        Bitmap b = Bitmap.createBitmap((scroll.getChildAt(0).getWidth() * 2), (scroll.getChildAt(0).getHeight() * 2),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.scale(2.0f, 2.0f);
        c.drawColor(getResources().getColor(R.color.white));
        scroll.getChildAt(0).draw(c);
        return b;
    }

    /**
     * Cash calculator dialog: shows the bill amount, lets the shopkeeper type
     * how much the customer gave and shows the amount to return (or how much
     * is short). Closing it only dismisses the dialog.
     */
    private void showCashCalculationDialog(double orderAmount) {
        Dialog dialog = new Dialog(cont);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cash_calculation);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        TextView txtOrderAmount = dialog.findViewById(R.id.txtCashCalcOrderAmount);
        final EditText edtGiven = dialog.findViewById(R.id.edtCashCalcGivenAmount);
        final TextView txtReturnAmount = dialog.findViewById(R.id.txtCashCalcReturnAmount);
        ImageButton btnClose = dialog.findViewById(R.id.btnCashCalcClose);
        Button btnClose2 = dialog.findViewById(R.id.btnCashCalcClose2);

        txtOrderAmount.setText("Rs. " + formatter.format(orderAmount));

        edtGiven.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                double given = 0;
                try {
                    given = Double.parseDouble(s.toString().trim());
                } catch (Exception e) {
                }
                // Example: for a bill of 245.00, giving 300 shows Rs. 55.00 to return, and giving
                // 200 shows short by Rs. 45.00. Empty or invalid input shows Rs. 0.00.
                double change = given - orderAmount;
                if (given <= 0) {
                    txtReturnAmount.setText("Rs. 0.00");
                    txtReturnAmount.setTextColor(Color.parseColor("#2E7D32"));
                } else if (change < 0) {
                    txtReturnAmount.setText("Short by Rs. " + formatter.format(Math.abs(change)));
                    txtReturnAmount.setTextColor(Color.parseColor("#C62828"));
                } else {
                    txtReturnAmount.setText("Rs. " + formatter.format(change));
                    txtReturnAmount.setTextColor(Color.parseColor("#2E7D32"));
                }
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        View.OnClickListener close = new View.OnClickListener() { @Override public void onClick(View v) { dialog.dismiss(); } };
        btnClose.setOnClickListener(close);
        btnClose2.setOnClickListener(close);
        dialog.show();
    }

    /**
     * Credit-sale dialog. The cashier enters a mobile, and Find locks it and looks up a registered
     * credit customer. A match shows the balances and enables the confirm button; no match opens a
     * registration form. Confirm closes the dialog, shows progress and completes the sale as
     * credit against the verified customer.
     */
    private void showCreditSaleVerificationDialog() {
        Dialog dialog = new Dialog(cont);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_credit_sale);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Width is the screen minus 32 dp, capped at 460 dp. At density 2 on a 1080 px screen that
        // is min(1016, 920) = 920 px.
        lp.width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(460));
        dialog.getWindow().setAttributes(lp);
        // Resize above the soft keyboard and show it when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // The bill amount is taken once, when the dialog opens.
        final StockBeanTotal sbtot = SellActivity.sbtot;
        double billAmount = sbtot == null ? 0 : sbtot.getTot();

        ((TextView) dialog.findViewById(R.id.txtCsAmount))
                .setText("Rs. " + String.format("%.2f", billAmount));

        final EditText edtMobile = dialog.findViewById(R.id.edtCsMobile);
        final TextView btnPrimary = dialog.findViewById(R.id.btnCsPrimary);
        // `verifiedCustomer` is what gets credited. Only a mobile that resolves to a registered
        // customer sets it. An unregistered number opens the new-customer form instead, and only
        // the Register tap turns that form into the customer.
        final StoreCustomer[] verifiedCustomer = new StoreCustomer[1];
        // Tells the primary button whether its next tap registers a customer or confirms the sale.
        final boolean[] inRegistrationMode = new boolean[1];

        // Show the mobile input again (used by "Change" and on first open).
        final Runnable showEdit = () -> {
            // Going back to editing forgets the found customer, so confirm stays blocked until the
            // next Find.
            verifiedCustomer[0] = null;
            inRegistrationMode[0] = false;
            dialog.findViewById(R.id.layCsMobileEdit).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.layCsMobileLocked).setVisibility(View.GONE);
            dialog.findViewById(R.id.layCsFound).setVisibility(View.GONE);
            dialog.findViewById(R.id.layCsRegister).setVisibility(View.GONE);
            btnPrimary.setText("Confirm credit sale");
            btnPrimary.setBackgroundResource(R.drawable.bg_cs_disabled_btn);
            edtMobile.requestFocus();
            edtMobile.setSelection(edtMobile.getText().length());
        };

        // The action sits in a one-element array because the lambdas that use it need a final
        // reference; findAction2 is that reference.
        final Runnable[] findAction = new Runnable[1];
        findAction[0] = () -> {
            String m = CreditAccounts.normalizeMobile(edtMobile.getText().toString());
            // The result of normalizeMobile must have at least 10 characters; shorter input stays
            // editable and shows an error.
            if (m.length() < 10) { edtMobile.setError("Enter a 10-digit mobile number"); return; }
            edtMobile.setText(m);
            dialog.findViewById(R.id.layCsMobileEdit).setVisibility(View.GONE);
            dialog.findViewById(R.id.layCsMobileLocked).setVisibility(View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.txtCsMobileLocked)).setText(m);

            // A registered credit customer is credited straight away; no form is shown.
            StoreCustomer sc = CreditAccounts.findByMobile(cont, m);
            if (sc != null) {
                // Registered — credit against them.
                showCreditCustomerFound(dialog, sc, billAmount);
                verifiedCustomer[0] = sc;
                inRegistrationMode[0] = false;
                btnPrimary.setText("Confirm credit sale");
                btnPrimary.setBackgroundResource(R.drawable.bg_cs_amber_btn);
                return;
            }

            // Not registered. Look the number up on the billing side to pre-fill the name; it
            // still needs an explicit Register tap before it becomes a credit customer.
            verifiedCustomer[0] = null;
            inRegistrationMode[0] = true;
            dialog.findViewById(R.id.layCsFound).setVisibility(View.GONE);
            dialog.findViewById(R.id.layCsRegister).setVisibility(View.VISIBLE);
            // The billing customer list is searched only to pre-fill the name, and a name already
            // typed is kept.
            Customer billing = CreditAccounts.findSellCustomer(cont, m);
            String prefill = billing == null || billing.getCustNamenew() == null
                    ? "" : billing.getCustNamenew().trim();
            EditText name = dialog.findViewById(R.id.edtCsName);
            if (prefill.length() > 0 && name.getText().toString().trim().length() == 0) {
                name.setText(prefill);
            }
            ((TextView) dialog.findViewById(R.id.txtCsNote)).setText(prefill.length() > 0
                    ? "Not a credit customer yet. Check the details and register:"
                    : "Customer not found. Add details to register:");
            btnPrimary.setText("Register & continue");
            btnPrimary.setBackgroundResource(R.drawable.bg_btn_blue_round);
            name.requestFocus();
        };

        // Recent chips: up to three recent credit customers; the row hides when there are none.
        final Runnable findAction2 = findAction[0];
        final Runnable showEdit2 = showEdit;
        LinearLayout recentRow = dialog.findViewById(R.id.layCsRecent);
        // Up to three recent credit customers become chips. Tapping one fills the mobile and runs
        // Find.
        List<StoreCustomer> recent = CreditAccounts.recent(cont, 3);
        if (recent.isEmpty()) {
            recentRow.setVisibility(View.GONE);
        } else {
            TextView rl = new TextView(cont);
            rl.setText("Recent:");
            rl.setTextColor(Color.parseColor("#5A6B85"));
            rl.setTextSize(12);
            recentRow.addView(rl);
            for (StoreCustomer r : recent) {
                TextView chip = new TextView(cont);
                chip.setText(r.getName());
                chip.setTextColor(ContextCompat.getColor(cont, R.color.colorPrimary));
                chip.setTextSize(12);
                chip.setSingleLine(true);
                chip.setBackgroundResource(R.drawable.bg_lg_chip_plus);
                chip.setPadding(dp(10), dp(4), dp(10), dp(4));
                LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpp.leftMargin = dp(6);
                recentRow.addView(chip, lpp);
                chip.setOnClickListener(v -> {
                    edtMobile.setText(r.getMobile());
                    findAction2.run();
                });
            }
        }

        dialog.findViewById(R.id.btnCsFind).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { findAction2.run(); } });
        // The keyboard's action key runs Find, just like the button.
        edtMobile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView tv, int actionId, KeyEvent ev) {
                findAction2.run(); return true;
            }
        });
        dialog.findViewById(R.id.btnCsChange).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showEdit2.run(); } });

        btnPrimary.setOnClickListener(view -> {
            // Registration mode: this tap only adds the customer and shows them; the next tap
            // confirms the credit sale.
            if (inRegistrationMode[0]) {
                // The mobile is normalized again, so the mobile used for registration matches the
                // one Find looked up.
                StoreCustomer sc = registerCreditCustomer(dialog, CreditAccounts.normalizeMobile(edtMobile.getText().toString()));
                if (sc != null) {
                    verifiedCustomer[0] = sc;
                    inRegistrationMode[0] = false;
                    dialog.findViewById(R.id.layCsRegister).setVisibility(View.GONE);
                    showCreditCustomerFound(dialog, sc, billAmount);
                    btnPrimary.setText("Confirm credit sale");
                    btnPrimary.setBackgroundResource(R.drawable.bg_cs_amber_btn);
                }
                return;
            }
            StoreCustomer sc = verifiedCustomer[0];
            // Without a found or registered customer, the tap only shows an error.
            if (sc == null) { edtMobile.setError("Find the customer first"); return; }
            dialog.dismiss();
            Dialog pd = buildProgressDialog("Processing Credit Sale", "Please wait…");
            pd.show();
            // The customer id goes to the sale as storeCustomerId; finishOfflineCreditSale parses
            // it to post the debit.
            completeSaleAfterPayment("credit", sc.getName(), sc.getMobile(), "" + sc.getId(), pd);
        });

        View.OnClickListener dismiss = new View.OnClickListener() { @Override public void onClick(View v) { dialog.dismiss(); } };
        dialog.findViewById(R.id.btnCsCancel).setOnClickListener(dismiss);
        dialog.findViewById(R.id.btnCsClose).setOnClickListener(dismiss);

        showEdit.run();   // mobile input first; find reveals the customer + confirm
        dialog.show();
    }

    /**
     * Converts dp to pixels with rounding: at density 1.5, 10 dp gives 15.5, which becomes 15.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /** Display text for a customer's balance. DR = customer owes the shop (red), CR = shop
     *  owes the customer — advance/overpayment (green), 0 = no dues (neutral). */
    private static String creditBalanceText(double b) {
        // Amounts within 0.004 of zero count as none. 0.003 shows no dues, 12.5 shows Rs. 12.50 DR
        // and -7 shows Rs. 7.00 CR.
        if (b > 0.004)  return "Rs. " + String.format("%.2f", b) + " DR";
        if (b < -0.004) return "Rs. " + String.format("%.2f", -b) + " CR";
        return "Rs. 0.00 · no dues";
    }

    /**
     * Same thresholds as creditBalanceText: red for dues, green for an advance, dark blue at zero.
     */
    private static int creditBalanceColor(double b) {
        return Color.parseColor(b > 0.004 ? "#A32D2D" : (b < -0.004 ? "#0F6E56" : "#0B2E5C"));
    }

    /**
     * Fills the found-customer card with initials, name, mobile with the latest ledger activity,
     * and the balance now and after this bill.
     */
    private void showCreditCustomerFound(Dialog dialog, StoreCustomer sc, double billAmount) {
        dialog.findViewById(R.id.layCsFound).setVisibility(View.VISIBLE);
        // Avatar initials from the name.
        StringBuilder ini = new StringBuilder();
        // Up to two initials from the first letter or digit of each word: "green leaf traders"
        // gives "GL". A name with none shows "?".
        for (String part : sc.getName().trim().split("\\s+")) {
            if (part.length() > 0 && Character.isLetterOrDigit(part.charAt(0)))
                ini.append(Character.toUpperCase(part.charAt(0)));
            if (ini.length() == 2) break;
        }
        ((TextView) dialog.findViewById(R.id.txtCsAvatar)).setText(ini.length() == 0 ? "?" : ini.toString());
        ((TextView) dialog.findViewById(R.id.txtCsName)).setText(sc.getName());

        // Meta: phone · last activity (own ledger's latest entry).
        String meta = sc.getMobile();
        // Only the newest ledger entry is read; with none, or with no date, only the mobile is
        // shown.
        List<CustomerLedger> last = CreditAccounts.entries(cont, sc.getId(), 1L);
        if (!last.isEmpty() && last.get(0).getDate() != null) {
            String verb;
            String typ = last.get(0).getTxnType();
            // The type of the latest entry names the activity: a payment, a sale, or otherwise the
            // account opening. Only day and month are shown.
            if ("Payment Collect".equals(typ)) verb = "last payment ";
            else if ("Sale".equals(typ)) verb = "last sale ";
            else verb = "opened ";
            meta += " · " + verb + new SimpleDateFormat("dd MMM", Locale.ENGLISH)
                    .format(last.get(0).getDate());
        }
        ((TextView) dialog.findViewById(R.id.txtCsMeta)).setText(meta);

        double balNow = sc.getBalance();
        // Example: an advance of -100 plus a 250 bill gives 150, shown as Rs. 150.00 DR.
        double balAfter = balNow + billAmount;       // balance after this sale
        TextView balNowV = dialog.findViewById(R.id.txtCsBalNow);
        balNowV.setText(creditBalanceText(balNow));
        balNowV.setTextColor(creditBalanceColor(balNow));
        dialog.findViewById(R.id.layCsBalNow).setBackgroundResource(
                balNow > 0.004 ? R.drawable.bg_ds_icon_red : (balNow < -0.004 ? R.drawable.bg_ds_icon_green : R.drawable.bg_ds_note));

        TextView balAfterV = dialog.findViewById(R.id.txtCsBalAfter);
        balAfterV.setText(creditBalanceText(balAfter));
        balAfterV.setTextColor(creditBalanceColor(balAfter));
    }

    /** Create the customer and return them so the flow can continue. Returns null on invalid
     *  input, duplicate mobile or a failed registration. */
    private StoreCustomer registerCreditCustomer(Dialog dialog, String mobile) {
        EditText name = dialog.findViewById(R.id.edtCsName);
        EditText opening = dialog.findViewById(R.id.edtCsOpening);
        String n = name.getText().toString().trim();
        if (n.length() == 0) { name.setError("Enter the customer's name"); return null; }
        // The mobile is looked up again right before creating, so an existing credit customer is
        // not registered a second time here.
        if (CreditAccounts.findByMobile(cont, mobile) != null) {
            Toast.makeText(cont, "A customer with this mobile number already exists.", Toast.LENGTH_LONG).show();
            return null;
        }
        double openAmt = 0;
        String o = opening.getText().toString().trim();
        // An empty opening amount counts as 0; text that does not parse stops registration with an
        // error on that field.
        if (o.length() > 0) {
            try { openAmt = Double.parseDouble(o); }
            catch (Exception e) { opening.setError("Enter a valid amount"); return null; }
        }
        // The advance option is passed to register together with the opening amount.
        boolean advance = ((RadioButton) dialog.findViewById(R.id.rbCsAdvance)).isChecked();
        StoreCustomer created = CreditAccounts.register(cont, n, mobile,
                ((EditText) dialog.findViewById(R.id.edtCsEmail)).getText().toString(),
                ((EditText) dialog.findViewById(R.id.edtCsNfc)).getText().toString(),
                openAmt, advance);
        if (created == null) {
            Toast.makeText(cont, "Couldn't register the customer.", Toast.LENGTH_LONG).show();
            return null;
        }
        Toast.makeText(cont, "Customer registered.", Toast.LENGTH_SHORT).show();
        return created;
    }

    /** Three-arg convenience: no customer id and no progress dialog. */
    private void completeSaleAfterPayment(String paymentMode, String name, String mobile) {
        completeSaleAfterPayment(paymentMode, name, mobile, "", null);
    }

    /** Four-arg convenience: with a customer id but no progress dialog. */
    private void completeSaleAfterPayment(String paymentMode, String name, String mobile, String customerId) {
        completeSaleAfterPayment(paymentMode, name, mobile, customerId, null);
    }

    /**
     * Saves the cart as a sale. It stamps a new invoice number and inserts the Sale and one
     * SaleProduct per line. It lowers open stock and adds a ledger row per line. It then reloads
     * the saved sale to build the receipt, hands over to the credit or plain finish step and
     * clears the cart. An empty cart only closes the progress dialog.
     */
    private void completeSaleAfterPayment(String paymentMethod,
                                          String custName,
                                          String custMobile,
                                          String storeCustomerId,
                                          Dialog paymentDialog) {
        if (sbsidlist.isEmpty()) {
            if (paymentDialog != null && paymentDialog.isShowing()) {
                paymentDialog.dismiss();
            }
            return;
        }


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(cont);
        Sale sale = new Sale();
        Date date = null;
        Calendar c = Calendar.getInstance();
        // Formatting and parsing back drops the seconds, so the stored payment date is exact to
        // the minute.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String formatedDate = df.format(c.getTime());
        try {
            date = df.parse(formatedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy_HH:mm:ss");

        try {
            if (sbtot.getDisctot() == 0) {
                sale.setDiscountTotal(0.00);
            } else if (sbtot.getDisctot() > 0) {
                sale.setDiscountTotal(sbtot.getDisctot());
            } else {
                sale.setDiscountTotal(0.00);
            }
        } catch (Exception e) {
            sale.setDiscountTotal(0.00);
        }

        // The invoice counter is committed before the sale is saved: a stored 41 makes this bill
        // 42.
        int invoiceNo = preferences.getInt(Apputil.PREF_INVOICE_NO, 0);
        invoiceNo = invoiceNo + 1;
        System.out.println("PREF_INVOICE_NO==" + invoiceNo);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(Apputil.PREF_INVOICE_NO, invoiceNo);
        editor.commit();

        // Colons in the time become dots, giving a name such as Invoice42_dd-MM-yy_HH.mm.ss.txt.
        String invoiceName = "Invoice" + invoiceNo + "_" + sdf.format(new Date()).replace(":", ".") + ".txt";
        sale.setBillid(invoiceNo);
        sale.setInvoiceName(invoiceName);
        sale.setCustName(custName);
        sale.setCustMobile(custMobile);
        sale.setSubTotal(sbtot.getSubtot());
        sale.setTaxTotal(sbtot.getTaxtot());
        sale.setGrandTotal(sbtot.getTot());
        sale.setDiscountTotal(sbtot.getDisctot());
        sale.setPaymentDate(date);
        sale.setUploadyesno("No");
        sale.setPaymentMethod(paymentMethod);
        // Empty for cash and UPI sales; a credit sale passes the verified customer's id.
        sale.setStoreCustomerId(storeCustomerId);

        if (spinsellarea != null) {
            if (spinsellarea.getSelectedItemPosition() == 0) {
                sale.setCustareaName("");
            } else {
                sale.setCustareaName("");
            }
        } else {
            sale.setCustareaName("");
        }
        if (spinsellpincode != null) {
            if (spinsellpincode.getSelectedItemPosition() == 0) {
                sale.setCustpincodeName("");
            } else {
                sale.setCustpincodeName("");
            }
        } else {
            sale.setCustpincodeName("");
        }
        // Live checkout is marked as begun before the insert and is ended in finishOfflineSale.
        OfflineOrderSyncLock.beginLiveCheckout();
        DaoService.getInstance(cont)
                .executeService("Sale",
                        "insert", sale, null);

        // The saved customer is cleared, so the next sale starts without one.
        SharedPreferences.Editor editorp = preferences.edit();
        editorp.putString(Apputil.PREF_CUST_NAME, "");
        editorp.putString(Apputil.PREF_CUST_MOBILE, "");
        editorp.commit();

        try {
            edtsalecustname.setText("");
            edtsalecustmobile.setText("");
            edtsalecustomerdiscount.setText("");
            edtsalecustomerdId.setText("");
        } catch (Exception e) {

        }

        int size = sbsidlist.size();
        for (int i = 0; i < size; i++) {
            saleProduct = new SaleProduct();
            sbsid = sbsidlist.get(i);

            // Reduce the open stock of the sold item and record the movement in the ledger
            try {
                // Stock rows are found by product id and name. A failure here skips only the stock
                // update for this line; the line is still saved below.
                long saleSize = (long) DaoService.getInstance(cont).executeService("OpenStock", "count", new OpenStock(), null);

                ExtraParams params;

                params = new ExtraParams();
                params.setMaxrecord(saleSize);

                OpenStock open = new OpenStock();
                open.setOsprid(sbsid.getSbItemprid());
                open.setOsprname(sbsid.getSbItemshortName());
                List<OpenStock> lists = (List<OpenStock>) DaoService.getInstance(cont)
                        .executeService("OpenStock",
                                "find", open, params);

                if (lists.size() > 0) {
                    for (int k = 0; k < lists.size(); k++) {
                        OpenStock list = lists.get(k);
                        double os = list.getOsclosebal();
                        // Only rows whose product id equals the line's are changed, even if the
                        // find returned more.
                        if (list.getOsprid() == sbsid.getSbItemprid()) {
                            BaseUnit bu = list.getOsproductForeign().getBaseUnitType();
                            // Example: a closing balance of 10 and a quantity of 2.5 leave 7.5.
                            // The ledger row records 10 opening, 2.5 out and 7.5 closing.
                            double balClose = os - sbsid.getSbItemQty();
                            list.setOsclosebal(balClose);
                            DaoService.getInstance(ProductMain.cont)
                                    .executeService("OpenStock",
                                            "update", list, null);

                            Ladger lad = new Ladger();
                            lad.setLadgerDate(date);
                            lad.setLadgertype("Sale");
                            lad.setLadgerprid(sbsid.getSbItemprid());
                            lad.setLadgerprname(sbsid.getSbItemshortName());
                            // The sale was inserted above, so its id here is the id of the stored
                            // row.
                            lad.setDocautono(sale.getId() + "");
                            lad.setDocno(invoiceNo + "");
                            lad.setQtyplus(0);
                            lad.setQtyminus(sbsid.getSbItemQty());
                            lad.setLdopenbal(os);
                            lad.setLdclosebal(balClose);
                            lad.setLbaseunitForeign(bu);

                            DaoService.getInstance(cont)
                                    .executeService("Ladger",
                                            "insert", lad, null);
                        }
                    }
                }

            } catch (Exception ignored) {
            }


            saleProduct.setItemName(sbsid.getSbItemshortName());
            saleProduct.setItemLongName(sbsid.getSbItemLongName());
            saleProduct.setItemQty(sbsid.getSbItemQty());
            saleProduct.setItemPrice(sbsid.getSbItemPrice());
            try {
                // If reading the main price fails, the line price is used in its place.
                saleProduct.setItemmainprice(sbsid.getPricemain());
            } catch (Exception e) {
                saleProduct.setItemmainprice(sbsid.getSbItemPrice());
            }
            saleProduct.setItemTaxTtl(sbsid.getSbItemTaxTotal());
            saleProduct.setItemTax(sbsid.getSbItemTax());
            saleProduct.setItemTtlPrice(sbsid.getSbItemTotalPrice());
            saleProduct.setSaleForeign(sale);

            final String categoryName = sbsid.getCategoryName();

            saleProduct.setCategoryName(categoryName);
            saleProduct.setItemCodenm(sbsid.getItemcode());
            saleProduct.setItemId(sbsid.getItemcode());
            saleProduct.setBaseunitName(sbsid.getBaseunitName());

            // A product with no category has a null name and skips the lookup, so its line keeps no
            // category rather than the previous line's. When several categories share a name, the
            // first match is used.
            catgry = null;
            if (categoryName != null && categoryName.length() > 0) {
                long catsize = (long) DaoService.getInstance(cont)
                        .executeService("Category",
                                "count", new Category(), null);
                ExtraParams params = new ExtraParams();
                params.setMaxrecord(catsize);

                catgry = new Category();
                catgry.setCategoryName(categoryName);
                List<Category> list = (List<Category>) DaoService.getInstance(cont)
                        .executeService("Category",
                                "find", catgry, params);
                // When several categories share the name, the first one found is linked.
                if (list.size() > 0) {
                    catgry = list.get(0);
                }
            }

            saleProduct.setCatForeign(catgry);
            DaoService.getInstance(cont)
                    .executeService("SaleProduct",
                            "insert", saleProduct, null);


        }

        // Print settings row 1 is read directly and passed to every print call.
        final PrintSettings setting = DaoService.dbHelper.queryById(1L, PrintSettings.class);
        long saleId = sale.getId();
        final int billId = sale.getBillid();
        // The receipt is built from the sale as read back from the database, with its saved
        // product lines. It is not built from the cart, which is cleared at the end of this
        // method.
        final Sale savedSale = (Sale) DaoService.getInstance(cont).executeService("Sale", "get", new BaseEntity(saleId), null);
        Toast.makeText(cont, "Invoice #" + " " + billId + " - Successfully Saved.", Toast.LENGTH_LONG).show();

        itemDescription itmDescroption = new itemDescription();
        ArrayList<itemDescription> listitem = new ArrayList<>();

        final Dialog fdiag = new Dialog(cont);
        fdiag.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        fdiag.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LayoutInflater inflator = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflator.inflate(R.layout.billreceipt, null);
        fdiag.setContentView(layout);

        fdiag.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The receipt can only be closed with its buttons.
        fdiag.setCancelable(false);


        final TextView cshopname = (TextView) layout.findViewById(R.id.billstorename);
        final TextView cshopaddr = (TextView) layout.findViewById(R.id.billstoreaddress);
        final TextView cshopphone = (TextView) layout.findViewById(R.id.billstorephone);
        final TextView cbillno = (TextView) layout.findViewById(R.id.billnumber);
        final TextView cbilldate = (TextView) layout.findViewById(R.id.billdatetime);
        final TextView csubtotal = (TextView) layout.findViewById(R.id.billsubtotal);
        final TextView ctaxtotal = (TextView) layout.findViewById(R.id.billtax);
        final TextView cdisctotal = (TextView) layout.findViewById(R.id.billdiscount);
        final TextView ctotalval = (TextView) layout.findViewById(R.id.billtotal);
        // The receipt's scroll view is kept so that downloadData can draw it for the PDF.
        scroll = (ScrollView) fdiag.findViewById(R.id.scrollView1);

        final TextView ccustname = (TextView) layout.findViewById(R.id.billcustname);
        final TextView ccustmobile = (TextView) layout.findViewById(R.id.billcustmobile);
        final Button bwhatsapp = (Button) layout.findViewById(R.id.billwhatsappbtnprint);
        final Button bprint = (Button) layout.findViewById(R.id.billbtnprint);
        final Button bcancel = (Button) layout.findViewById(R.id.billbtncancel);
        final Button bcashcalculate = (Button) layout.findViewById(R.id.billbtncashcalc);

        // The cash calculator appears only for cash sales with the setting on, and it starts from
        // the saved grand total.
        if ("cash".equalsIgnoreCase(paymentMethod) && SharedPrefrenceManager.getBool(cont, SharedPrefrenceManager.IS_CASH_CALCULATION_ENABLED)) {
            bcashcalculate.setVisibility(View.VISIBLE);
            bcashcalculate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCashCalculationDialog(savedSale.getGrandTotal());
                }
            });
        } else {
            bcashcalculate.setVisibility(View.GONE);
        }

        final LinearLayout itemsContainer = (LinearLayout) layout.findViewById(R.id.billitemscontainer);
        generalSett = (AppSetting) DaoService.getInstance(cont).executeService("AppSetting",
                "get",
                new BaseEntity(1L),
                null);
        Log.e("TAG", "store name  " + generalSett.getStoreName());
        cshopname.setText("" + generalSett.getStoreName());

        // The address is the street, suburb, city, postcode and state fields joined with spaces.
        String mstr1 = generalSett.getStreet1() + " " + generalSett.getStreet2();
        String mstr2 = generalSett.getSuburb() + " " + generalSett.getCity();
        String mstr3 = generalSett.getPostcode() + " " + generalSett.getState();
        String addr = mstr1 + " " + mstr2 + " " + mstr3;
        cshopaddr.setText("" + addr);
        cshopphone.setText("Contact No.: " + generalSett.getPhone());

        // Shows the bill number for now; finishOfflineSale replaces it with the local invoice id.
        cbillno.setText("Token No #: " + savedSale.getBillid());
        cbilldate.setText("Date : " + df.format(savedSale.getPaymentDate()));

        ccustname.setText(savedSale.getCustName());
        ccustmobile.setText(savedSale.getCustMobile());

        csubtotal.setText("" + formatter.format(savedSale.getSubTotal()));
        ctaxtotal.setText("" + formatter.format(savedSale.getTaxTotal()));
        cdisctotal.setText("" + formatter.format(savedSale.getDiscountTotal()));
        ctotalval.setText("" + formatter.format(savedSale.getGrandTotal()));

        itemsContainer.removeAllViews();
        // Each saved product line becomes one row with its display name, quantity, rate and value.
        Iterator<SaleProduct> iterator = savedSale.getSaleProductCollection().iterator();
        while (iterator.hasNext()) {
            saleProduct = iterator.next();
            View itemLayout = inflator.inflate(R.layout.billlistview, itemsContainer, false);
            ((TextView) itemLayout.findViewById(R.id.billtxtitem)).setText(resolveItemDisplayName(saleProduct));
            ((TextView) itemLayout.findViewById(R.id.billtxtqty)).setText(saleProduct.getItemQty() + "");
            ((TextView) itemLayout.findViewById(R.id.billtxtrate)).setText("" + formatter.format(saleProduct.getItemPrice()));
            ((TextView) itemLayout.findViewById(R.id.billtxtvalue)).setText("" + formatter.format(saleProduct.getItemTtlPrice()));
            itemsContainer.addView(itemLayout);
        }

        // Credit sales also post the ledger debit and show the ledger on the receipt. Other sales
        // only get their invoice id and payment label.
        if ("credit".equalsIgnoreCase(paymentMethod)) {
            finishOfflineCreditSale(savedSale, fdiag, layout, cbillno, paymentDialog);
        } else {
            finishOfflineSale(paymentMethod, savedSale, fdiag, layout, cbillno);
        }



        // Closing the receipt still calls PrintUtil.print, passing "No" as its last argument where
        // the print button passes "Yes".
        bcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fdiag.dismiss();
                PrintUtil.print(savedSale, setting, generalSett.getStoreName(), cont, "No");

            }
        });

        // Share closes the receipt, captures it as a bitmap and turns it into a PDF to share.
        bwhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fdiag.dismiss();
                bitmap = downloadData();
                createPdf(generalSett);
            }
        });
        // Credit sales may be printed twice (customer and store copy), others once
        final int[] nc = {0};
        bprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isCredit = "credit".equalsIgnoreCase(savedSale.getPaymentMethod());
                int maxPrints = isCredit ? 2 : 1;
                // Example: the first tap on a credit receipt prints and keeps the dialog open for
                // the second copy. The second tap prints and closes it, and later taps do nothing.
                if (nc[0] >= maxPrints) {
                    return;
                }
                nc[0] = nc[0] + 1;
                if (!isCredit || nc[0] >= 2) {
                    fdiag.dismiss();
                }
                // Credit receipts print the ledger rows that showCreditLedger stored on the
                // layout. Other receipts have no such tag and pass null.
                Object ledgerObject = layout.getTag(R.id.layoutBillLedger);
                List<InvoiceApi.LedgerEntry> ledgerEntries = ledgerObject instanceof List ? (List<InvoiceApi.LedgerEntry>) ledgerObject : null;
                PrintUtil.print(savedSale, setting, generalSett.getStoreName(), cont, "Yes", ledgerEntries);
                String check = SharedPref.getString(SellActivity.this, SharedPref.PRINTER);
                String checkValue = SharedPref.getString(SellActivity.this, SharedPref.VALUEPRINTING);
                String usbCheck = SharedPref.getString(SellActivity.this, SharedPref.USBPRINTER);
                String usbCheckvalue = SharedPref.getString(SellActivity.this, SharedPref.USBVALUEPRINTING);
                Log.e("TAG", "check  " + check);
                Log.e("TAG", "checkValue  " + checkValue);
                // After printing, the inbuilt printer screen opens when that printer is selected
                // and has print content set. Otherwise the USB printer screen opens under the same
                // rule.
                if (check.equalsIgnoreCase("1")) {
                    if (checkValue.isEmpty()) {

                    } else {
                        Intent nextScreen = new Intent(SellActivity.this, InbuiltPrinterActivity.class);

                        startActivity(nextScreen);
                    }

                } else if (usbCheck.equalsIgnoreCase("1")) {
                    mUsbAdmin = new UsbAdmin(SellActivity.this);
                    if (usbCheckvalue.isEmpty()) {

                    } else {
                        Intent nextScreen = new Intent(SellActivity.this, UsbPrinterActivity.class);
                        startActivity(nextScreen);
                    }

                }

            }
        });

        // The cart is cleared while the receipt is still showing; the receipt already holds its
        // own data.
        clearSellItem();
    }

    /**
     * Finishes the plain way first, so the sale has its invoice id before the ledger entry uses
     * it. It then closes the progress dialog, posts a debit of the grand total to the customer's
     * ledger and shows the last five entries.
     */
    private void finishOfflineCreditSale(Sale sale, Dialog billDialog, View billView, TextView billNumberText, Dialog paymentDialog) {
        // This step also hides the credit card and ledger; showCreditLedger below shows them
        // again.
        finishOfflineSale("credit", sale, billDialog, billView, billNumberText);
        if (paymentDialog != null && paymentDialog.isShowing()) {
            paymentDialog.dismiss();
        }
        List<InvoiceApi.LedgerEntry> ledgerEntries = new ArrayList<>();
        try {
            // The stored customer id is parsed as a number; an empty or invalid id falls into the
            // catch and leaves the ledger list empty.
            StoreCustomer customer = CreditAccounts.get(cont, Long.parseLong(sale.getStoreCustomerId()));
            if (customer != null) {
                CreditAccounts.addEntry(cont, customer, "Sale", "DEBIT", sale.getGrandTotal(),
                        sale.getInvoiceId(), "credit", "Credit sale");
                ledgerEntries = CreditAccounts.toLedgerEntries(CreditAccounts.entries(cont, customer.getId(), 5L));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        showCreditLedger(billView, sale, ledgerEntries);
    }

	/**
	 * Fills the receipt's credit card and ledger rows, and hides both when the list is empty. It
	 * stores the rows as a tag on the layout for printing, and the tag is set even when filling
	 * fails.
	 */
	private void showCreditLedger(View root, Sale sale, List<InvoiceApi.LedgerEntry> rows) {
		try {
			LinearLayout creditCard = root.findViewById(R.id.layoutBillCreditInfo);
			if (creditCard != null) {
				if (!rows.isEmpty()) {
					((TextView) root.findViewById(R.id.txtBillCreditCustomerName))
							.setText("Customer: " + sale.getCustName());
					((TextView) root.findViewById(R.id.txtBillCreditPrevBal))
							.setText(InvoiceApi.formatLedgerBalance(InvoiceApi.ledgerPreviousBalance(rows)));
					((TextView) root.findViewById(R.id.txtBillCreditCurrentBal))
							.setText(InvoiceApi.formatLedgerBalance(InvoiceApi.ledgerCurrentBalance(rows)));
					creditCard.setVisibility(View.VISIBLE);
				} else {
					creditCard.setVisibility(View.GONE);
				}
			}

			LinearLayout ledgerWrap = root.findViewById(R.id.layoutBillLedger);
			LinearLayout ledgerRows = root.findViewById(R.id.layoutLedgerRows);
			if (ledgerWrap != null && ledgerRows != null) {
				// Old rows are removed first, so the ledger list is rebuilt each time this runs.
				ledgerRows.removeAllViews();
				if (!rows.isEmpty()) {
					LayoutInflater inflater = LayoutInflater.from(cont);
					for (InvoiceApi.LedgerEntry e : rows) {
						View rowView = inflater.inflate(R.layout.ledger_transaction_row, ledgerRows, false);
						((TextView) rowView.findViewById(R.id.txtLedgerDate)).setText(e.transactionDate);
						((TextView) rowView.findViewById(R.id.txtLedgerAmount))
								.setText("Rs." + InvoiceApi.formatLedgerAmount(e.entryType, e.amount)
										+ (e.transactionType.length() > 0 ? "\n(" + e.transactionType + ")" : ""));
						TextView balView = rowView.findViewById(R.id.txtLedgerBalance);
						// Each row's closing balance is shown without its sign, with CREDIT in
						// green or DEBIT in red, as isLedgerBalanceCredit decides.
						boolean isCr = InvoiceApi.isLedgerBalanceCredit(e.closingBalance);
						balView.setText(String.format("Rs.%.2f\n(%s)",
								Math.abs(e.closingBalance),
								isCr ? "CREDIT" : "DEBIT"));
						balView.setTextColor(Color.parseColor(
								isCr ? "#2E7D32" : "#C62828"));
						ledgerRows.addView(rowView);
					}
					ledgerWrap.setVisibility(View.VISIBLE);
				} else {
					ledgerWrap.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		root.setTag(R.id.layoutBillLedger, rows);
	}

	/**
	 * Gives the sale its payment method and the next local invoice id and saves it. It ends live
	 * checkout and queues the offline sync worker. Then it updates the token number and payment
	 * label, hides the credit sections and shows the receipt.
	 */
	private void finishOfflineSale(String paymentMethod, Sale saleObj, Dialog dialog,
			View root, TextView txtinvoiceno) {
		try {
			saleObj.setPaymentMethod(paymentMethod);
			saleObj.setInvoiceId(String.valueOf(DaoService.dbHelper.getNextLocalInvoiceIdNumber()));
			DaoService.getInstance(cont).executeService("Sale", "update", saleObj, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs even when the update failed, so the checkout begun in completeSaleAfterPayment is
		// always ended.
		OfflineOrderSyncLock.endLiveCheckout();
		OfflineOrderSyncWorker.enqueue(cont);

		if (txtinvoiceno != null) {
			txtinvoiceno.setText("Token No #: " + saleObj.getInvoiceId());
		}
		TextView billpayment = root.findViewById(R.id.billpayment);
		if (billpayment != null) {
			billpayment.setText("Payment: " + InvoiceApi.rcPaymentLabel(paymentMethod));
		}
		View creditCard = root.findViewById(R.id.layoutBillCreditInfo);
		if (creditCard != null) {
			creditCard.setVisibility(View.GONE);
		}
		View ledgerWrap = root.findViewById(R.id.layoutBillLedger);
		if (ledgerWrap != null) {
			ledgerWrap.setVisibility(View.GONE);
		}

		try {
			// The dialog is shown only if it is not showing already, so a second call does not
			// stack it.
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Progress dialog that cannot be cancelled, with a title, a message and a spinner tinted in
	 * the primary colour. Views that are not found are skipped.
	 */
	private Dialog buildProgressDialog(String title, String message) {
		Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_progress);
		d.setCancelable(false);
		if (d.getWindow() != null) {
			d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		try {
			((TextView) d.findViewById(R.id.progressTitle)).setText(title);
			((TextView) d.findViewById(R.id.progressMessage)).setText(message);
		} catch (Exception ignored) { }
		try {
			ProgressBar pb = d.findViewById(R.id.progressSpinner);
			if (pb != null && pb.getIndeterminateDrawable() != null) {
				pb.getIndeterminateDrawable().setColorFilter(
						ContextCompat.getColor(this, R.color.colorPrimary),
						PorterDuff.Mode.SRC_IN);
			}
		} catch (Exception ignored) { }
		return d;
	}

	/**
	 * Adds one to the counter stored for this activity. With nothing stored it starts from 1, so
	 * the first call stores 2.
	 */
	public void incrementNumber() {
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		int count = settings.getInt("count_key", 1);

		count++;
		getPreferences(MODE_PRIVATE)
				.edit()
				.putInt("count_key", count)
				.commit();
	}

	/**
	 * Reads the counter with 0 as the default, so before any increment it returns 0.
	 */
	public int getNumber() {
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		int count = settings.getInt("count_key", 0);
		System.out.println("The count value is " + count);
		return count;
	}

	/**
	 * Prints the saved USB print text, encoded as GBK, through mUsbAdmin, which must already
	 * exist. When that first write succeeds it sends the feed-and-cut bytes.
	 */
	private void printdirect() {
		if ((conTest())) {
			try {
				usbprintContent = SharedPref.getString(this, SharedPref.USBVALUEPRINTING);
				if (usbprintContent == null || usbprintContent.length() == 0) {
					Toast.makeText(this, getString(R.string.empty), Toast.LENGTH_LONG).show();
				} else {
					boolean bprintok = PrintfData((usbprintContent + "\n" + "\n").getBytes("GBK"));
					if (bprintok) {
						// Feed two lines, then cut the paper
						byte[] cmd = new byte[5];
						cmd[0] = 0x0a;
						cmd[1] = 0x0a;
						cmd[2] = 0x1d;
						cmd[3] = 0x56;
						cmd[4] = 0x01;
						PrintfData(cmd);
					} else {
						Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Toast.makeText(this, "" + e.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Opens the USB printer and reports whether it is ready.
	 */
	public boolean conTest() {
		mUsbAdmin.Openusb();
		if (!mUsbAdmin.GetUsbStatus()) {
			return false;
		}
		return true;
	}

	public boolean PrintfData(byte[] probuf) {
		if (!mUsbAdmin.sendCommand(probuf)) {
			return false;
		}
		return true;
	}
	/**
	 * Wires the clear button and the category spinner; each new category reloads the quick keys.
	 */
	private void otherMethod() {
		btnsellclear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				clearSellItem();

			}
		});

		spinsellcategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				spinsellcategory.setSelection(position);
				viewQuickKeys();

				spinsellcategory.getCount();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
	
	/**
	 * Whole numbers print without decimals and others with three: 2.0 gives "2" and 2.5 gives
	 * "2.500".
	 */
	static String formatQty(double value) {
		if (value == Math.rint(value)) {
			return String.valueOf((long) value);
		}
		return new DecimalFormat("#0.000").format(value);
	}

	/**
	 * Recomputes and shows the totals from the cart. It sums positive line totals and taxes,
	 * applies a discount, rounds the total to a whole number and rebuilds sbtot. Adds, discount
	 * changes and edits to the customer discount field all call it.
	 */
	static void refreshTotal() {

		String discType = "P";

		// Cart badge / print button label: show "Pay (n)" with item count
		if (txtPrintLabel != null) {
			int n = sbsidlist.size();
			txtPrintLabel.setText(n == 0 ? "Pay" : ("Pay (" + n + ")"));
		}
		if (txtCartCount != null) {
			int n = sbsidlist.size();
			txtCartCount.setText(n + (n == 1 ? " item" : " items") + " in cart");
		}

		double type = 0;
		double tax_tot = 0, subTotal = 0;

		for (int i = 0; i < sbsidlist.size(); ++i) {
			sbsid = sbsidlist.get(i);
			type = sbsid.getSbItemTotalPrice();

			// Zero or negative line values are left out of the sums.
			if (0 < type) {
				subTotal = subTotal + type;
			}
			type = sbsid.getSbItemTaxTotal();
			if (0 < type) {
				tax_tot = tax_tot + type;
			}

		}


		double total = 0;
		total = subTotal + tax_tot;

		//-------discount calculation--------
		double	percent_val = sbtot.getDisc();
		double custDisc = 0.0;

		if(percent_val<=0) {

			for (Customer temp : customerList) {

				if (temp.getCustMobilenew().equalsIgnoreCase(edtsalecustmobile.getText().toString().trim())) {
					Log.e(TAG, "disc mattttttttttttttttttttttched................_ " + temp.getCUSTOMERDiscountnew());

					try {
						custDisc = Double.parseDouble(temp.getCUSTOMERDiscountnew());
					} catch (Exception e) {
					}
				}
			}
		}

		double discount = 0.0;

		try {

			// With no stored value, the typed customer discount is used as a percentage; empty or
			// invalid text leaves it at 0.
			if(percent_val<=0){
				discount = Double.parseDouble(edtsalecustomerdiscount.getText().toString());
			} else {
				discount = custDisc;
			}
		} catch (Exception e) {
		}

		double discval=0,disctot = 0;

		try {
			// With a bill discount set, type "P" takes that percent of subtotal plus tax, rounded
			// down to the hundredth, and "R" takes the value as an amount. Otherwise the customer
			// percentage is used. Example: 199.99 at 5% gives floor(999.95)/100 = 9.99.
			if(counter==1){
				discType = sbtot.getDisctype();
				Log.e(TAG,"disctp   "+discType);
				if(discType.equalsIgnoreCase("P"))
				{
					disctot = percent_val;
					disctot=(Math.floor(total * disctot) / 100);
					discval = Double.valueOf(disctot);
				}
				else
				{
					disctot = percent_val;
					discval = disctot;
				}
			}
			else
			{
				disctot=(Math.floor(total * discount) / 100);
				discval = Double.valueOf(disctot);
			}

		} catch (Exception e) {
			discval = 0.0;
		}

		// The discount comes off after tax, because the base already includes tax.
		total = total - discval;
		txtsubtotal.setText(formatter.format(subTotal));
		txttax.setText(formatter.format(tax_tot));
		if (rowSellTax != null) {
			rowSellTax.setVisibility(tax_tot > 0 ? View.VISIBLE : View.GONE);
		}

		txtdiscount.setText(formatter.format(discval));
		txtDis.setText(formatter.format(discval));

		// Round the total to a whole number: fractions up to 50 go down, above 50 go up
		String totaltn = formatter.format(total);
		if(totaltn.contains(".")){

			String a = totaltn.substring(0, totaltn.lastIndexOf("."));

			a=a.trim();
			String b = totaltn.substring(totaltn.lastIndexOf(".") + 1, totaltn.length());

			b = b.trim();

			try {

				double paseb = Double.parseDouble(b);
				double pasea = Double.parseDouble(a);

				if(paseb<=50) {

					total = pasea;
					txttotal.setText(formatter.format(total));
				}
				else {

					total = pasea;
					total=total+1;
					txttotal.setText(formatter.format(total));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				txttotal.setText(totaltn);
			}


		}
		else
		{
			txttotal.setText(totaltn);
		}

		//-------------discount memory------------
		sbtot = new StockBeanTotal();
		sbtot.setSubtot(subTotal);
		sbtot.setTaxtot(tax_tot);
		sbtot.setDisctot(discval);
		sbtot.setDisctype(discType);
		sbtot.setDisc(percent_val);
		sbtot.setTot(total);

		// The discount row shows only when some discount was applied.
		if(sbtot.getDisctot()>0)
			tableRowdiscount.setVisibility(View.VISIBLE);
		else
			tableRowdiscount.setVisibility(View.GONE);

	}

	/**
	 * Empties the cart and resets the totals and the bill discount. viewQuickKeys then reloads the
	 * tiles and, through refreshQuickKeysGrid, calls refreshTotal, which redraws the totals for
	 * the empty cart.
	 */
	protected void clearSellItem() {

		sbsidlist.clear();
		if (txtPrintLabel != null) txtPrintLabel.setText("Print");

		counter = 0;
		sbtot = new StockBeanTotal();
		sbtot.setSubtot(0.00);
		sbtot.setTaxtot(0.00);
		sbtot.setDisctot(0.00);
		sbtot.setDisc(0.00);
		sbtot.setDisctype("P");
		sbtot.setTot(0.00);

		viewQuickKeys();
	}

	/**
	 * Reloads categories, tiles, cart and panel visibility when the activity is brought back with
	 * a new intent. A scale-device change also forces a reconnect.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		loadCategory(spinsellcategory);
		viewQuickKeys();
		loadListview();
        applyLayoutVisibilityPrefs();
		/* Scale device changed: reconnect so the active port/profile is used */
		if (intent.getBooleanExtra("scale_device_changed", false)) {
			forceReconnectScale();
		}
	}

	/**
	 * Re‑read scale weight‑bar / user‑profile panel visibility from prefs so it
	 * always matches the current Scale Settings.
	 */
	private void applyLayoutVisibilityPrefs() {
		try {
			if (SharedPrefrenceManager.getBool(this, SharedPrefrenceManager.IS_WEIGHT_SCALE_LAYOUT)) {
                Display.setVisibility(View.VISIBLE);
			} else {
                Display.setVisibility(View.GONE);
			}
            if (SharedPrefrenceManager.getBool(this, SharedPrefrenceManager.IS_USER_PROFILE_LAYOUT)) {
                linearLayoutUserProfile.setVisibility(View.VISIBLE);
            } else {
                linearLayoutUserProfile.setVisibility(View.GONE);
            }
		}catch (Exception e)
		{
			Log.e("TAG","applyLayoutVisibilityPrefs Exception  " +e);
		}

	}

	/**
	 * Drops and rebuilds the USB or Bluetooth serial link after the device setting changed. With
	 * no service held, initialStart is set again so the bind callback does the connect. Bluetooth
	 * reconnects only when an address is stored.
	 */
	private void forceReconnectScale() {
		String type = PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE);

		if (type.equalsIgnoreCase("U")) {
			// Tear down existing USB connection
			try {
				// Only an open link is closed first; a dead one is simply replaced.
				if (service != null && service.isConnected()) {
					disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mHandler.removeCallbacks(usbSerialReconnectRunnable);
			usbReconnectCount = 0;
			connected = Connected.False;

			// Reconnect, binding the service first if needed
			if (service != null) {
				mHandler.post(this::connect);
			} else {
				// The bind callback connects only while initialStart is set.
				initialStart = true;
				bindService(new Intent(this, SerialService.class), this, Context.BIND_AUTO_CREATE);
			}

		} else if (type.equalsIgnoreCase("B")) {
			// Tear down existing BT connection
			try {
				if (b_service != null && b_service.isConnected()) {
					b_disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mHandler.removeCallbacks(btSerialReconnectRunnable);
			btReconnectCount = 0;
			connected = Connected.False;

			// Reconnect only when a device address is stored
			String address = PrefManager.getPref(this, PrefManager.PREF_DEVICE_ADDRESS);
			if (address != null && address.length() > 0) {
				if (b_service != null) {
					mHandler.post(this::b_connect);
				} else {
					initialStart = true;
					bindService(new Intent(this, B_SerialService.class), this, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Handles a configuration change in place. The layout is inflated again, the views used by the
	 * static helpers are looked up anew with their listeners, and the selected category is
	 * restored.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);

		// The category position is read before the new layout replaces the spinner reference.
		int pos = spinsellcategory.getSelectedItemPosition();

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sellLayout = (LinearLayout) layoutInflater.inflate(R.layout.selllandscape, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		sellLayout.setLayoutParams(params);
		dataContainer.addView(sellLayout);

		spinsellcategory = (Spinner) sellLayout.findViewById(R.id.spinsellcategory);
		btnprevpage = (Button) sellLayout.findViewById(R.id.btnprevpage);
		previousCategory(btnprevpage);
		btnnextpage = (Button) sellLayout.findViewById(R.id.btnnextpage);
		nextCategory(btnnextpage);
		btnsellpay = (ImageButton) sellLayout.findViewById(R.id.btnsellpay);
		btnsellclear = (ImageButton) sellLayout.findViewById(R.id.btnsellclear);
		gridViewQuickKeys = (GridView) sellLayout.findViewById(R.id.gridViewQuickKeys);

		txtsubtotal =  sellLayout.findViewById(R.id.txtsubtotal);
		txtPrintLabel =  sellLayout.findViewById(R.id.txtPrintLabel);
		imgDiscountIcon =  sellLayout.findViewById(R.id.imgDiscountIcon);
		if (imgDiscountIcon != null) {
			imgDiscountIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openBillDiscountDialog();
				}
			});
		}
		txttax =  sellLayout.findViewById(R.id.txttax);
		txttotal =  sellLayout.findViewById(R.id.txttotal);
		setUpRedesign();
		lvprdcurrentsell = (ListView) sellLayout.findViewById(R.id.lvprdcurrentsell);

		loadCategory(spinsellcategory);

		otherMethod();
		spinsellcategory.setSelection(pos);
		loadListview();

		payBillMethod(btnsellpay);
	}

	/**
	 * Builds a new adapter over the shared cart list on each call, so the list shows every change.
	 */
	static void loadListview() {
		adapterprdsell = new PrdSellListAdapter(cont, sbsidlist);
		lvprdcurrentsell.setAdapter(adapterprdsell);
		adapterprdsell.notifyDataSetChanged();
	}

	
	/**
	 * Marks the screen inactive, which stops the retry runnables at their next run, and stops the
	 * BLE watchdog.
	 */
	@Override
	public void onPause() {
		ActivityIsActiveM = false;
		mHandler.removeCallbacks(CheckDateNotification);
		super.onPause();
	}
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}



	/**
	 * @param name item display name from stock
	 * @param localName local-language name (may be empty)
	 * @param separator used in Both mode between the original and translated name
	 */
	private static String resolveItemDisplayName(String name, String localName, String separator) {
		// Modes: local shows the local name when there is one. Both joins the name and the local
		// name when they differ. Any other mode shows the name alone. In both mode "Apple" and
		// "Seb" give "Apple\nSeb" on tiles and "Apple - Seb" on receipts.
		String primary = name == null ? "" : name;
		String local = localName == null ? "" : localName.trim();
		String mode = SharedPrefrenceManager.getString(cont, SharedPrefrenceManager.ITEM_LANGUAGE_MODE);
		if (SharedPrefrenceManager.ITEM_LANGUAGE_LOCAL.equalsIgnoreCase(mode)) {
			return local.length() > 0 ? local : primary;
		}
		if (SharedPrefrenceManager.ITEM_LANGUAGE_BOTH.equalsIgnoreCase(mode) && local.length() > 0
				&& !local.equalsIgnoreCase(primary.trim())) {
			return primary + separator + local;
		}
		return primary;
	}

	/**
	 * Tiles use the product's long name as the local-language name.
	 */
	private static String resolveItemDisplayName(Product product) {
		return resolveItemDisplayName(product.getPrdShortName(), product.getPrdLongName(), "\n");
	}

	/**
	 * Receipt lines use the saved long name the same way, joined with " - " so the row stays on
	 * one line.
	 */
	private static String resolveItemDisplayName(SaleProduct saleProduct) {
		return resolveItemDisplayName(saleProduct.getItemName(), saleProduct.getItemLongName(), " - ");
	}

    /**
     * Customer list adapter. dashboardDetailItems is the list shown and dashboardDetailItems22 is
     * the full list that the filter searches.
     */
    public class DashboardDetaiAdapter extends BaseAdapter {
        Context context;
        List<Customer> dashboardDetailItems;
        List<Customer> dashboardDetailItems22;
        private Filter fRecords;
        LayoutInflater inflater;

        public DashboardDetaiAdapter(Context context, List<Customer> list, List<Customer> list2) {
            this.context = context;
            this.dashboardDetailItems = list;
            this.dashboardDetailItems22 = list2;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The filter is created on first use and reused afterwards.
         */
        public Filter getFilter() {
            if (this.fRecords == null) {
                this.fRecords = new RecordFilter();
            }
            return this.fRecords;
        }

        @Override
        public int getCount() {
            return this.dashboardDetailItems.size();
        }

        @Override
        public Object getItem(int i) {
            return this.dashboardDetailItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override // android.widget.Adapter
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each row shows id, name and mobile, then area and pincode. Tapping it fills name and
            // mobile, clears id and discount, hides the list and saves the customer.
            View inflate = this.inflater.inflate(R.layout.spinner, (ViewGroup) null);
            TextView textView = (TextView) inflate.findViewById(R.id.spinnerTarget);
            final Customer customer = this.dashboardDetailItems.get(i);
            textView.setText(customer.getId() + " " + customer.getCustNamenew() + " " + customer.getCustMobilenew() + "\n" + customer.getAreaNew() + "(" + customer.getPincodeNew() + ")");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    String custNamenew = customer.getCustNamenew();
                    String custMobilenew = customer.getCustMobilenew();
                    edtsalecustname.setText("" + custNamenew);
                    edtsalecustmobile.setText("" + custMobilenew);
                    edtsalecustomerdId.setText("");
                    edtsalecustomerdiscount.setText("");
                    lvcustomer.setVisibility(View.GONE);
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(SellActivity.cont).edit();
                    edit.putString(Apputil.PREF_CUST_NAME, "" + custNamenew);
                    edit.putString(Apputil.PREF_CUST_MOBILE, "" + custMobilenew);
                    edit.commit();
                }
            });
            return inflate;
        }

        private class RecordFilter extends Filter {

            /**
             * Empty text restores the full list. Otherwise a customer matches when the name or
             * mobile contains the text, ignoring case, or when the id equals it.
             */
            @Override // android.widget.Filter
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                Filter.FilterResults filterResults = new Filter.FilterResults();
                System.out.println("filter text====" + ((Object) charSequence));
                if (charSequence == null || charSequence.length() == 0) {
                    System.out.println("---------No need for filter--------");
                    List<Customer> list = DashboardDetaiAdapter.this.dashboardDetailItems22;
                    filterResults.values = list;
                    filterResults.count = list.size();
                } else {
                    ArrayList arrayList = new ArrayList();
                    for (Customer customer : DashboardDetaiAdapter.this.dashboardDetailItems22) {
                        if (customer.getCustNamenew().toUpperCase().contains(charSequence.toString().toUpperCase()) || (customer.getId() + "").equalsIgnoreCase(charSequence.toString()) || customer.getCustMobilenew().toUpperCase().contains(charSequence.toString().toUpperCase())) {
                            arrayList.add(customer);
                        }
                    }
                    filterResults.values = arrayList;
                    filterResults.count = arrayList.size();
                }
                return filterResults;
            }

            /**
             * In both branches the filtered list replaces the one shown.
             */
            @Override // android.widget.Filter
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                if (filterResults.count == 0) {
                    System.out.println("if results.count == 0");
                    DashboardDetaiAdapter.this.dashboardDetailItems = (List) filterResults.values;
                    DashboardDetaiAdapter.this.notifyDataSetChanged();
                    return;
                }
                System.out.println("else results.count == 0");
                DashboardDetaiAdapter.this.dashboardDetailItems = (List) filterResults.values;
                DashboardDetaiAdapter.this.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void ShowProgressMessage(String str) {
    }

    /**
     * Loads the products of the selected category ("All" loads every product). They are sorted by
     * short name when the SORTBY setting is "A" and by sequence otherwise. It refreshes the search
     * suggestions, resolves each tile's image path and rebuilds the grid. With no category
     * selected it shows a message and stops.
     */
    static void viewQuickKeys() {

        Log.e(TAG, "viewQuickKeys  ");
        prdtitles.clear();
        prdImagePath.clear();
        quicknames.clear();
        quickimages.clear();
        int i = 0;
        Object selectedItem = spinsellcategory.getSelectedItem();
        String trim = selectedItem == null ? "" : selectedItem.toString().trim();
        if (trim.length() <= 0) {
            Toast.makeText(cont, "Sorry!!!\n\nThere is no any Category selected.", Toast.LENGTH_LONG).show();
            return;
        }
        long longValue = ((Long) DaoService.getInstance(cont).executeService("Product", "count", new Product(), null)).longValue();
        ExtraParams extraParams = new ExtraParams();
        extraParams.setMaxrecord(longValue);
        Product product = new Product();
        String string = SharedPref.getString(cont, SharedPref.SORTBY);
        String str = "A".equalsIgnoreCase(string) ? "sortname" : "sequence";
        if (trim.equalsIgnoreCase("All")) {
            products1 = (List) DaoService.getInstance(cont).executeService("Product", str, product, extraParams);
        } else {
            product.setCategoryType(categoryMap.get(trim));
            products1 = (List) DaoService.getInstance(cont).executeService("Product", str, product, extraParams);
        }
        searching_pro.clear();
        while (true) {
            if (i >= products1.size()) {
                break;
            }
            searching_pro.add(products1.get(i).getPrdShortName());
            i++;
        }
        String file = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            } else {
                file = Environment.getExternalStorageDirectory().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new File(file + "/FruitVegPOS").mkdirs();
        new File(file + "/FruitVegPOS/Images").mkdirs();
        String str2 = file + "/FruitVegPOS/Images/";
        ArrayAdapter arrayAdapter = new ArrayAdapter(cont, R.layout.row_search_item, R.id.searchItemText, searching_pro);
        // Search suggestions appear after two typed characters.
        searchproduct.setThreshold(2);
        searchproduct.setAdapter(arrayAdapter);
        for (Product product2 : products1) {
            String prdImage = product2.getPrdImage();
            // A path containing "storage/" is taken as a full path. Any other non-empty name is
            // read from FruitVegPOS/Images, and an empty one becomes "No Image".
            if (prdImage.length() > 0) {
                // Paths already under storage are kept as they are; others are relative to the images folder
                if (prdImage.contains("storage/")) {
                    prdImagePath.add(prdImage);
                } else {
                    prdImagePath.add(str2 + prdImage);
                }
            } else {
                prdImagePath.add("No Image");
            }
            prdtitles.add(resolveItemDisplayName(product2));
        }
        refreshQuickKeysGrid();
    }

    /**
     * Pairs each title with its image, builds the grid adapter and sets the column count from the
     * STYLE setting. Empty or "1" gives 5, "8" gives 3, "2", "5", "6" or "7" give 4, and anything
     * else gives 3. It ends with refreshTotal.
     */
    private static void refreshQuickKeysGrid() {
        quicknames.clear();
        quickimages.clear();

        Log.e("Error", "prdtitles   " + prdtitles.size());
        try {
            for (int i = 0; i < prdtitles.size(); i++) {
                String str = prdtitles.get(i);
                String str2 = prdImagePath.get(i);
                quickimages.add(str2);
                quicknames.add(str);
            }
            quickadd = new QuickKeysAdapter(cont, quicknames, quickimages, products1);
            String string = SharedPref.getString(cont, SharedPref.STYLE);
            if (string != null && string.length() != 0 && !string.equalsIgnoreCase("1")) {
                if (string.equalsIgnoreCase("8")) {
                    gridViewQuickKeys.setNumColumns(3);
                } else {
                    boolean equalsIgnoreCase = string.equalsIgnoreCase("2") | string.equalsIgnoreCase("5");
                    boolean z = true;
                    boolean equalsIgnoreCase2 = equalsIgnoreCase | string.equalsIgnoreCase("6");
                    if (!string.equalsIgnoreCase("7") && !equalsIgnoreCase2) {
                        z = false;
                    }
                    if (z) {
                        gridViewQuickKeys.setNumColumns(4);
                    } else {
                        gridViewQuickKeys.setNumColumns(3);
                    }
                }
            } else {
                gridViewQuickKeys.setNumColumns(5);
            }
            gridViewQuickKeys.setAdapter(quickadd);
            quickadd.notifyDataSetChanged();
            refreshTotal();
        } catch (Exception e) {
            Log.e("Error", "Exception   " + e);
        }
    }

    /**
     * Suggests "id - name" entries for the product-id field from the first typed character.
     */
    private void loadProductIdSuggestions() {
        long longValue = ((Long) DaoService.getInstance(cont).executeService("Product", "count", new Product(), null)).longValue();
        ExtraParams extraParams = new ExtraParams();
        extraParams.setMaxrecord(longValue);
        List<?> serviceResult = (List<?>) DaoService.getInstance(cont).executeService("Product", "find", new Product(), extraParams);
        ArrayList arrayList = new ArrayList();
        if (serviceResult != null) {
            Iterator<?> it = serviceResult.iterator();
            while (it.hasNext()) {
                Product product = (Product) it.next();
                arrayList.add(product.getIdprd() + " - " + product.getPrdShortName());
            }
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter(cont, R.layout.row_search_item, R.id.searchItemText, arrayList);
        edtsaleproductid.setThreshold(1);
        edtsaleproductid.setAdapter(arrayAdapter);
    }

    /**
     * Takes the leading digits of the text, finds the products with that id and adds each match.
     * Text without leading digits, or an id too large for an int, shows "Invalid Product ID". The
     * field is then cleared and the keyboard hidden.
     */
    private void searchAndAddByProductId(String str) {
        String str2;
        String trim = str == null ? "" : str.trim();
        Matcher matcher = Pattern.compile("^(\\d+)").matcher(trim);
        if (matcher.find()) {
            str2 = matcher.group(1);
        } else {
            str2 = "";
        }
        if (str2.length() <= 0) {
            Toast.makeText(this, "Invalid Product ID.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            long longValue = ((Long) DaoService.getInstance(cont).executeService("Product", "count", new Product(), null)).longValue();
            ExtraParams extraParams = new ExtraParams();
            extraParams.setMaxrecord(longValue);
            Product product = new Product();
            product.setIdprd(Integer.parseInt(str2));
            List<?> serviceResult = (List<?>) DaoService.getInstance(cont).executeService("Product", "find", product, extraParams);
            boolean z = false;
            if (serviceResult != null) {
                Iterator<?> it = serviceResult.iterator();
                while (it.hasNext()) {
                    Product product2 = (Product) it.next();
                    // The id is compared as text, so only exact matches are added.
                    if (("" + product2.getIdprd()).equalsIgnoreCase(str2)) {
                        OnClickQuickKeys22("" + product2.getPrdShortName(), product2);
                        z = true;
                    }
                }
            }
            if (!z) {
                Toast.makeText(this, "No product found for this Item ID.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Invalid Product ID.", Toast.LENGTH_LONG).show();
        }
        edtsaleproductid.setText("");
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(edtsaleproductid.getWindowToken(), 0);
        }
    }

    /**
     * Fills the category spinner with every category name in load order and refreshes categoryMap.
     */
    private void loadCategory(Spinner spinner) {
        long longValue = ((Long) DaoService.getInstance(cont).executeService("Category", "count", new Category(), null)).longValue();
        ExtraParams extraParams = new ExtraParams();
        extraParams.setMaxrecord(longValue);
        List<?> serviceResult = (List<?>) DaoService.getInstance(cont).executeService("Category", "find", new Category(), extraParams);
        List arrayList2 = new ArrayList();
        Iterator<?> it = serviceResult.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Category next = (Category) it.next();
            arrayList2.add(next.getCategoryName());
            categoryMap.put(next.getCategoryName(), next);
        }
        this.adaptersellcategory = new ArrayAdapter<>(cont, R.layout.spinner_item_modern, arrayList2);
        this.adaptersellcategory.setDropDownViewResource(R.layout.spinner_dropdown_modern);
        spinner.setAdapter(this.adaptersellcategory);
        this.adaptersellcategory.notifyDataSetChanged();
    }

    /**
     * Back closes the screen and sends the task to the background, as onKeyDown does.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        moveTaskToBack(true);
    }

    /**
     * Serial control-line panel. The RTS and DTR toggles set those lines, and while running the
     * panel polls all six lines every 200 ms on the main looper.
     */
    class ControlLines {
        private static final int refreshInterval = 200;
        private final Runnable runnable = this::run;
        private final Handler mainLooper = new Handler(Looper.getMainLooper());
        private ToggleButton rtsBtn;
        private ToggleButton ctsBtn;
        private ToggleButton dtrBtn;
        private ToggleButton dsrBtn;
        private ToggleButton cdBtn;
        private ToggleButton riBtn;
        private LinearLayout frame;

        ControlLines(View view) {
            rtsBtn.setOnClickListener(this::toggle);
            dtrBtn.setOnClickListener(this::toggle);
        }

        /**
         * Reverts a toggle when no link is up. Otherwise it sets RTS or DTR to the button's state
         * and reports a failure in the status line.
         */
        private void toggle(View view) {
            ToggleButton btn = (ToggleButton) view;
            if (connected != Connected.True) {
                btn.setChecked(!btn.isChecked());
                Toast.makeText(SellActivity.this, "not connected", Toast.LENGTH_SHORT).show();
                return;
            }
            String ctrl = "";
            try {
                if (btn.equals(rtsBtn)) {
                    ctrl = "RTS";
                    usbSerialPort.setRTS(btn.isChecked());
                }
                if (btn.equals(dtrBtn)) {
                    ctrl = "DTR";
                    usbSerialPort.setDTR(btn.isChecked());
                }
            } catch (IOException e) {
                status("set" + ctrl + " failed: " + e.getMessage());
            }
        }

        /**
         * Shows the port's line states and schedules itself again; a read error stops the polling.
         */
        private void run() {
            if (connected != Connected.True)
                return;
            try {
                EnumSet<UsbSerialPort.ControlLine> controlLines = usbSerialPort.getControlLines();
                rtsBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.RTS));
                ctsBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.CTS));
                dtrBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.DTR));
                dsrBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.DSR));
                cdBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.CD));
                riBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.RI));
                mainLooper.postDelayed(runnable, refreshInterval);
            } catch (IOException e) {
                status("getControlLines() failed: " + e.getMessage() + " -> stopped control line refresh");
            }
        }

        /**
         * Shows the panel, hides the buttons for lines the port does not support and starts
         * polling, but only when connected.
         */
        void start() {
            frame.setVisibility(View.VISIBLE);
            if (connected != Connected.True)
                return;
            try {
                EnumSet<UsbSerialPort.ControlLine> controlLines = usbSerialPort.getSupportedControlLines();
                if (!controlLines.contains(UsbSerialPort.ControlLine.RTS))
                    rtsBtn.setVisibility(View.INVISIBLE);
                if (!controlLines.contains(UsbSerialPort.ControlLine.CTS))
                    ctsBtn.setVisibility(View.INVISIBLE);
                if (!controlLines.contains(UsbSerialPort.ControlLine.DTR))
                    dtrBtn.setVisibility(View.INVISIBLE);
                if (!controlLines.contains(UsbSerialPort.ControlLine.DSR))
                    dsrBtn.setVisibility(View.INVISIBLE);
                if (!controlLines.contains(UsbSerialPort.ControlLine.CD))
                    cdBtn.setVisibility(View.INVISIBLE);
                if (!controlLines.contains(UsbSerialPort.ControlLine.RI))
                    riBtn.setVisibility(View.INVISIBLE);
                run();
            } catch (IOException e) {
                Toast.makeText(SellActivity.this, "getSupportedControlLines() failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Hides the panel, stops polling and clears every button.
         */
        void stop() {
            frame.setVisibility(View.GONE);
            mainLooper.removeCallbacks(runnable);
            rtsBtn.setChecked(false);
            ctsBtn.setChecked(false);
            dtrBtn.setChecked(false);
            dsrBtn.setChecked(false);
            cdBtn.setChecked(false);
            riBtn.setChecked(false);
        }
    }
}
