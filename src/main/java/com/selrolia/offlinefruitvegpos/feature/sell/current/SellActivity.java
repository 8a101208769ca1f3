package com.selrolia.offlinefruitvegpos.feature.sell.current;

import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Sell screen: handles the scale connections (USB, Bluetooth and BLE), their reconnect
// logic, status display and lifecycle hooks.
public class SellActivity extends PocketClinicalBaseActivity implements BLEControllerCallback, TaskDoneCallBack, ServiceConnection, SerialListener, B_SerialListener {

    /**
     * Pending covers the time from the start of an open or connect attempt until its outcome is
     * known.
     */
    private enum Connected { False, Pending, True }

    public static final String EXTRA_SCALE_DEVICE_CHANGED = "scale_device_changed";
    public static final String EXTRA_SCALE_RETURN_TO_PURCHASE = "scale_return_to_purchase";
    private static final int PRINTER_PDF_WIDTH_PX = 576;
    private static final int REQUEST_ENABLE_BT = 1;
    static String TAG = "SellActivity";

    static TextView WeightDisplayM;
    static PrdSellListAdapter adapterprdsell;
    static Context cont;
    static Context context;
    public static int counter;
    static AutoCompleteTextView edtsalecustmobile;
    static AutoCompleteTextView edtsalecustomerdiscount;
    private static GridView gridViewQuickKeys;
    private static ListView lvprdcurrentsell;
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
    public static Map<String, Category> categoryMap = new HashMap<>();
    static List<String> quicknames = new ArrayList<>();
    static List<String> quickimages = new ArrayList<>();
    static List<String> prdtitles = new ArrayList<>();
    static List<String> prdImagePath = new ArrayList<>();
    public static List<StockBeanSellItemDetail> sbsidlist = new ArrayList<>();
    public static StockBeanSellItemDetail sbsid = new StockBeanSellItemDetail();
    public static StockBeanTotal sbtot = new StockBeanTotal();
    static Socket socket = null;
    static List<Customer> bydaylist55 = new ArrayList<>();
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
    int countbtn = 0;
    public UsbAdmin mUsbAdmin = null;
    private boolean controlLinesEnabled = false;

    private TextView MuDisplayM;
    protected static NumberFormat formatter = new DecimalFormat("#0.00");
    public String CurrentDataFileNameM = "";
    String LastWeightM = "";
    String LastMuM = "";
    Date LastDateTimeM = new Date();
    boolean ActivityIsActiveM = false;
    private boolean initialStart = true;
    private  Connected connected = Connected.False;
    /**
     * NotificationReceived posts raw bytes here, so ProcessNotification and the LastDateTimeM
     * update run on the thread that built this handler, not on the caller's thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_PROGRESS:
                    String progress = (String) msg.obj;
                     break;

                case MSG_NOTIFICATION:
                    // Every notification refreshes this timestamp, and CheckDateNotification
                    // compares against it.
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
            // Elapsed milliseconds are converted to seconds. For example, 2500 ms gives 2.5, which
            // is over 2 and triggers the reset, while 1800 ms gives 1.8 and the check runs again
            // in 1 s.
            if ((new Date().getTime() - LastDateTimeM.getTime()) / 1000.0F > 2.0F) {
                LastWeightM = "";
                UpdateWeight("-----");
                MuDisplayM.setText("--");
                VerifyScreen.BLEControllerM.Disconnect();
                // Once the data is stale the watchdog stops rescheduling itself and
                // ReconnectAttempt takes over every 3 s. The watchdog restarts only from
                // OnBleScanComplete after a connect, or from onResume.
                mHandler.postDelayed(ReconnectAttempt, 3000);
            } else {
                mHandler.postDelayed(CheckDateNotification, 1000);
            }
        }
    };

    private Runnable ReconnectAttempt = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop, both when the activity is inactive and
            // once the controller reports a connection.
            if (!ActivityIsActiveM) return;
            BLEController contr = VerifyScreen.BLEControllerM;
            if (contr.IsConnectedM) return;
            contr.StartScan(false, 2);
            mHandler.postDelayed(ReconnectAttempt, 3000);
        }
    };

    /**
     * A null intent or an absent extra returns SellActivity.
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

    @Override
    public void OnBleScanComplete(HashMap<String, BluetoothDevice> devicemap) {
        Log.e("TAG", "==========OnBleScanComplete=========");
        BLEController contr = VerifyScreen.BLEControllerM;

        if (!contr.IsConnectedM) {
            // The watchdog starts only if IsConnectedM is already true when ConnectToDevice
            // returns. The 5 s delay gives the first notification time to arrive before silence is
            // judged.
            contr.ConnectToDevice(ConnectedDeviceNameM, false);

            if (contr.IsConnectedM) {
                mHandler.postDelayed(CheckDateNotification, 5000);
            }
        }

    }

    @Override
    public void DeviceIsDisconnected() {
        Log.e("TAG", "======DeviceIsDisconnected=========");
    }

    @Override
    public void ErrorsOccured(String error) {
        Log.e("TAG", "======ErrorsOccured=========");

    }

    String ConnectedDeviceNameM;
    private static final int MSG_NOTIFICATION = 101;
    private static final int MSG_PROGRESS = 201;

    @Override
    public void NotificationReceived(byte[] buffer) {
        // buffer must be non-null, since its length is read before anything else.
        Log.e(TAG,"NotificationReceived - CALLED! Activity: " + this.hashCode() + ", Data length: " + buffer.length);

        // Log raw bytes
        StringBuilder hex = new StringBuilder();
        for (byte b : buffer) {
            hex.append(String.format("%02X ", b));
        }
        Log.e(TAG,"NotificationReceived - Raw data: " + hex.toString());

        // The same array object is handed to ProcessNotification on the handler's thread, not a
        // copy.
        Message m = Message.obtain(null, MSG_NOTIFICATION, (Object)buffer);
        mHandler.sendMessage(m);
    }

    // Prefers the saved vendor/product id; otherwise falls back to the saved device id unless it is a printer
    private UsbDevice findSavedScaleDevice(UsbManager usbManager) {
        int savedVid = PrefManager.getINtPref(this, PrefManager.PREF_DEVICE_VID);
        int savedPid = PrefManager.getINtPref(this, PrefManager.PREF_DEVICE_PID);
        int savedDeviceId = PrefManager.getINtPref(this, PrefManager.PREF_DEVICE);
        UsbDevice fallback = null;
        for (UsbDevice v : usbManager.getDeviceList().values()) {
            // A savedVid of 0 skips the vendor/product match. A match returns at once, even after
            // a fallback was found. USB device ids are assigned per attachment and can change
            // after a replug, which is why they serve only as the fallback.
            if (savedVid != 0 && v.getVendorId() == savedVid && v.getProductId() == savedPid) {
                return v;
            }
            // The fallback is the last device with the saved id that has no printer interface.
            if (v.getDeviceId() == savedDeviceId && !isUsbPrinter(v)) {
                fallback = v;
            }
        }
        return fallback;
    }

    /**
     * A composite device counts as a printer if any one of its interfaces has the printer class.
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
        if (device == null) {
            status("connection failed: device not found");
            return;
        }
        // This check is repeated because the vendor/product match in findSavedScaleDevice does not
        // exclude printers.
        if (isUsbPrinter(device)) {
            status("connection failed: selected device is a printer");
            return;
        }
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            driver = CustomProber.getCustomProber().probeDevice(device);
        }
        // As a last resort the device is forced to the CDC-ACM driver for its own vendor/product
        // pair, so unknown devices are still tried as CDC-ACM.
        if (driver == null) {
            ProbeTable probeTable = new ProbeTable();
            probeTable.addProduct(device.getVendorId(), device.getProductId(), CdcAcmSerialDriver.class);
            driver = new UsbSerialProber(probeTable).probeDevice(device);
        }
        if (driver == null) {
            status("connection failed: no driver for device");
            return;
        }
        // PREF_PORT is a zero-based index, so a driver with 1 port and PREF_PORT 1 fails here.
        if (driver.getPorts().size() <= PrefManager.getINtPref(this, PrefManager.PREF_PORT).intValue()) {
            status("connection failed: not enough ports at device");
            return;
        }
        usbSerialPort = driver.getPorts().get(PrefManager.getINtPref(this, PrefManager.PREF_PORT));
        UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
        // Permission is requested only when permissionGranted is null. Any retry that passes a
        // Boolean gets a status message instead of a second prompt, so a denial cannot loop.
        // FLAG_IMMUTABLE exists only from Android M, so older versions pass 0.
        if (usbConnection == null && permissionGranted == null && !usbManager.hasPermission(driver.getDevice())) {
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
        // Pending is set before the port is opened, so any exception below reaches
        // onSerialConnectError with the state already past False. service.connect is treated as
        // complete once it returns, and onSerialConnect follows straight away.
        connected = Connected.Pending;
        try {
            usbSerialPort.open(usbConnection);
            // The frame is fixed at 8 data bits, 1 stop bit, no parity; only the baud rate comes
            // from prefs.
            usbSerialPort.setParameters(PrefManager.getINtPref(this, PrefManager.PREF_BAUD), UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            SerialSocket socket = new SerialSocket(getApplicationContext(), usbConnection, usbSerialPort);
            service.connect(socket);
            onSerialConnect();
        } catch (Exception e) {
            Log.e("TAG", "eeeeeee: " + e);
            onSerialConnectError(e);
        }
    }

    private static final int PERMISSION_REQUEST_COARSE_LOCATION=1;

        private static final int USB_MAX_RECONNECTS = 10;
        private static final int BT_MAX_RECONNECTS = 10;

        private int btReconnectCount = 0;
        private final StringBuilder btDataBuffer = new StringBuilder();

        private int usbReconnectCount = 0;
        private final StringBuilder usbDataBuffer = new StringBuilder();

        /**
         * This runnable does not repost itself after b_connect. A further attempt needs
         * scheduleBluetoothReconnect. While the adapter is missing or off it polls every 5 s
         * without using up an attempt.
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
                // After 10 attempts nothing more is tried until onStart resets btReconnectCount.
                if (btReconnectCount < BT_MAX_RECONNECTS) {
                    btReconnectCount++;
                    b_connect();
                }
            }
        };

        /**
         * This loop stops when the connection type is no longer "U", when connected is True, or
         * after 10 tries 3 s apart, which is about 30 s.
         */
        private Runnable usbSerialReconnectRunnable = new Runnable() {
            @Override
            public void run() {
                String cType = PrefManager.getPref(SellActivity.this, PrefManager.PREF_CONNECTION_TYPE);
                if (!cType.equalsIgnoreCase("U")) return;
                if (connected == Connected.True) return;
                if (usbReconnectCount < USB_MAX_RECONNECTS) {
                    usbReconnectCount++;
                    connect();
                    // This relies on connect() leaving connected at True on success. Failure paths
                    // that return early leave it unchanged, so another try is queued.
                    if (connected != Connected.True) {
                        mHandler.postDelayed(this, 3000);
                    }
                }
            }
        };

        private void b_connect() {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A missing or malformed saved address makes getRemoteDevice throw, and the catch
                // routes that to onSerialConnectError.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(PrefManager.getPref(this, PrefManager.PREF_DEVICE_ADDRESS));
                status("connecting...");
                connected = Connected.Pending;
                B_SerialSocket socket = new B_SerialSocket(getApplicationContext(), device);
                b_service.connect(socket);
            } catch (Exception e) {
                onSerialConnectError(e);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            String cType = PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE);

            if (cType.equalsIgnoreCase("U")) {
                service = ((SerialService.SerialBinder) binder).getService();
                service.attach(this);
                // Only the first binding of this instance starts a connection. Later starts go
                // through onStart. runOnUiThread is used because connecting updates views.
                if (initialStart) {
                    initialStart = false;
                    if (service.isConnected()) {
                        connected = Connected.True;
                        runOnUiThread(() -> {
                            MuDisplayM.setTextColor(Color.parseColor("#18C9F4"));
                            MuDisplayM.setText("Kg");
                        });
                    } else {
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
         * Only the reference for the currently saved connection type is cleared.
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
                        // The pending retry is dropped and the counter zeroed, so each return to
                        // the screen gets a fresh budget of 10 retries.
                        mHandler.removeCallbacks(usbSerialReconnectRunnable);
                        usbReconnectCount = 0;
                        connected = Connected.False;
                        // This is posted rather than called, so the connection attempt runs after
                        // onStart returns.
                        mHandler.post(this::connect);
                    }
                } else {
                    // service stays null until onServiceConnected, so here the service is only
                    // started.
                    startService(new Intent(this, SerialService.class));
                }
            } else if (cType.equalsIgnoreCase("BL")) {

                if (VerifyScreen.BLEControllerM != null && !VerifyScreen.BLEControllerM.IsConnectedM) {
                    String savedAddress = PrefManager.getPref(this, PrefManager.PREF_BLE_DEVICE_ADDRESS);
                    // BLE reconnects only when a controller exists, is not connected, and an
                    // address is saved. An empty address skips the attempt.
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
                        String savedAddress = PrefManager.getPref(this, PrefManager.PREF_DEVICE_ADDRESS);
                        // With no saved address the serial Bluetooth path makes no attempt and
                        // leaves the display as it is.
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

        @Override
        protected void onResume() {
            super.onResume();
            // Activity is now in foreground; the reconnect runnables may run again
            ActivityIsActiveM = true;
            OfflineOrderSyncWorker.cancel(this);
            String cType = PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE);
            if(cType.equalsIgnoreCase("BL")){
                if(VerifyScreen.BLEControllerM!=null){
                    // BLEControllerM is shared through VerifyScreen, so each resume points its
                    // context and callbacks at this instance.
                    VerifyScreen.BLEControllerM.SetContext(this);
                    VerifyScreen.BLEControllerM.SetCallBack(this);
                    LastDateTimeM = new Date();
                    // Removing first keeps a single watchdog chain alive across repeated resumes.
                    // Resetting LastDateTimeM just before means the time spent paused is not
                    // counted as silence.
                    mHandler.removeCallbacks(CheckDateNotification);
                    mHandler.postDelayed(CheckDateNotification, 1000);
                }
            }
        }


        /**
         * Every call clears the weight. Any text containing "connection failed" or "connection
         * lost" shows red "Not Connected", which covers all failures reported by connect(). Only
         * the exact text "connected" shows blue. Anything else is shown as given, in orange.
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
         * Any exception while querying connectivity is reported as offline.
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

    private void connect() {
        connect(null);
    }

    @Override
    protected void onDestroy() {
        // Only the reconnect loop for the saved connection type is removed before teardown.
        String cType = PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE);
        if (cType.equalsIgnoreCase("U")) {
            mHandler.removeCallbacks(usbSerialReconnectRunnable);
        } else {
            mHandler.removeCallbacks(btSerialReconnectRunnable);
        }
        super.onDestroy();
    }

    private void b_disconnect() {
        // The state is set to False before the service is told to disconnect. A null b_service is
        // tolerated.
        connected = Connected.False;
        if (b_service != null)
            b_service.disconnect();
    }

    private void scheduleBluetoothReconnect() {
        String savedAddress = PrefManager.getPref(this, PrefManager.PREF_DEVICE_ADDRESS);
        if (savedAddress != null && !savedAddress.isEmpty()) {
            // Removing first keeps at most one pending attempt. This does not reset
            // btReconnectCount, so these calls share the limit of 10.
            mHandler.removeCallbacks(btSerialReconnectRunnable);
            mHandler.postDelayed(btSerialReconnectRunnable, 3000);
            MuDisplayM.setTextColor(Color.parseColor("#FFB74D"));
            MuDisplayM.setText("Reconnecting...");
        }
    }

}
