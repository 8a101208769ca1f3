package com.selrolia.offlinefruitvegpos.scale;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.AppTest;
import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.VerifyScreen;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.BaseUnit;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.prefs.PrefManager;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import com.selrolia.offlinefruitvegpos.feature.purchase.entry.PurchaseActivity;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.DeviceScanActivityNew;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.activity.BluetoothDeviceActivity;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.activity.DeviceActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pick a weight scale, connect, read its weight into the screens, disconnect. */
public class ScaleTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        VerifyScreen.BLEControllerM = null;
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
    }

    private BluetoothDevice scale(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Scale " + address.substring(0, 2));
        return device;
    }

    /** The scale sending bytes over its Bluetooth serial link (the one socket Robolectric gives every device). */
    private static void send(BluetoothDevice scale, String bytes) throws Exception {
        OutputStream out = shadowOf(scale.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        out.write(bytes.getBytes("ISO-8859-1"));
        out.flush();
    }

    /** Runs the main looper until the view shows the text (reader threads deliver a little later). */
    private static void await(TextView view, String text) throws Exception {
        for (int i = 0; i < 100 && !text.contentEquals(view.getText()); i++) {
            idle();
            Thread.sleep(30);
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void theConnectButtonOpensTheUsbAndBlePickersAndABleScaleIsSaved() throws Exception {
        SellActivity sell = startDemo();
        sell.findViewById(R.id.btn_connect).performClick();
        latestDialog().findViewById(R.id.btnUsb).performClick();
        DeviceActivity usb = follow(DeviceActivity.class);
        assertEquals("No USB device found. Plug in the scale and tap Refresh.",
                ((TextView) usb.findViewById(R.id.txtScaleStatus)).getText().toString());
        assertEquals(0, ((ListView) usb.findViewById(R.id.listScaleDevices)).getCount());

        sell.findViewById(R.id.btn_connect).performClick();
        latestDialog().findViewById(R.id.btnBluetoothBle).performClick();
        DeviceScanActivityNew ble = follow(DeviceScanActivityNew.class);
        BluetoothDevice device = scale("11:22:33:44:55:66");
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ListView list = ble.findViewById(R.id.listScaleDevices);
        assertEquals("Tap the scale to use it", ((TextView) ble.findViewById(R.id.txtScaleStatus)).getText().toString());
        shadowOf(list).performItemClick(0);
        assertEquals("BL", PrefManager.getPref(app, PrefManager.PREF_CONNECTION_TYPE));
        assertEquals("11:22:33:44:55:66", PrefManager.getPref(app, PrefManager.PREF_BLE_DEVICE_ADDRESS));
        Intent back = nextStarted(1000);
        assertEquals(SellActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("scale_device_changed", false));
        assertTrue(ble.isFinishing());
    }

    @Test
    public void aPairedBluetoothScaleIsPickedItsReadingWeighsAnItemThenItDisconnects() throws Exception {
        BluetoothDevice device = scale("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        SellActivity sell = startDemo();
        DaoService ds = DaoService.getInstance(sell);
        Category cat = new Category();
        cat.setCategoryName("Fruit");
        ds.executeService("Category", "insert", cat, null);
        Product p = new Product();
        p.setIdprd(1); p.setPrdShortName("Apple"); p.setPrdLongName("Apple"); p.setPrdRetailPrice(40.0);
        p.setBase("1"); p.setWeightAuto("1"); p.setPrdPriceEdit("no"); p.setPrdTaxRate(0.0); p.setPrdImage("");
        p.setCategoryType(((List<Category>) ds.executeService("Category", "find", new Category(), null)).get(0));
        p.setBaseUnitType(((List<BaseUnit>) ds.executeService("BaseUnit", "find", new BaseUnit(), null)).get(0));
        ds.executeService("Product", "insert", p, null);

        sell.findViewById(R.id.btn_connect).performClick();
        latestDialog().findViewById(R.id.btnBluetooth).performClick();
        BluetoothDeviceActivity picker = follow(BluetoothDeviceActivity.class);
        shadowOf((ListView) picker.findViewById(R.id.listScaleDevices)).performItemClick(0);
        assertEquals("B", PrefManager.getPref(app, PrefManager.PREF_CONNECTION_TYPE));
        assertEquals("00:11:22:33:44:55", PrefManager.getPref(app, PrefManager.PREF_DEVICE_ADDRESS));
        sell = follow(SellActivity.class);
        TextView weight = sell.findViewById(R.id.WtDisplay);
        TextView unit = sell.findViewById(R.id.MuDisplay);
        await(weight, "00000");

        send(device, "ST,GS,+  1.250kg\r\n");
        await(weight, "1.250");
        assertEquals("Kg", unit.getText().toString());
        ((EditText) sell.findViewById(R.id.edtsaleproductid)).setText("1");
        sell.findViewById(R.id.btnprdidenter).performClick();
        idle();
        assertEquals(1.25, SellActivity.sbsidlist.get(0).getSbItemQty(), 1e-9);
        assertEquals("50.00", ((TextView) sell.findViewById(R.id.txttotal)).getText().toString());

        sell.findViewById(R.id.btn_Disconnect).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Disconnected", unit.getText().toString());

        // Picked again, the scale reconnects to the sell screen in front (single top), on a new socket
        // (Robolectric keeps the one it closed).
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        sell.findViewById(R.id.btn_connect).performClick();
        latestDialog().findViewById(R.id.btnBluetooth).performClick();
        picker = follow(BluetoothDeviceActivity.class);
        shadowOf((ListView) picker.findViewById(R.id.listScaleDevices)).performItemClick(0);
        ReflectionHelpers.callInstanceMethod(sell, "onNewIntent", ClassParameter.from(Intent.class, nextStarted(1000)));
        send(device, "ST,GS,+  2.000kg\r\n");
        await(weight, "2.000");
    }

    /** The serial readers (WeightScaleLink, as purchase and opening stock use it) read whole lines. */
    @Test
    public void serialReadingsAreWholeLinesAndGramsBecomeKilograms() throws Exception {
        BluetoothDevice device = scale("00:11:22:33:44:55");
        PrefManager.savePref(app, PrefManager.PREF_CONNECTION_TYPE, "B");
        PrefManager.savePref(app, PrefManager.PREF_DEVICE_ADDRESS, device.getAddress());
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        TextView weight = purchase.findViewById(R.id.WtDisplay);
        await(weight, "00000");

        send(device, "  0.5");                 // a line is shown only once it ends
        for (int i = 0; i < 10; i++) { idle(); Thread.sleep(20); }
        assertEquals("00000", weight.getText().toString());
        send(device, "00 kg\r\n");
        await(weight, "0.500");
        send(device, "1.100\r\n1.200\n");      // the last complete line wins
        await(weight, "1.200");
        send(device, "ERR\r\n--\r\n");         // lines without a number are skipped
        for (int i = 0; i < 10; i++) { idle(); Thread.sleep(20); }
        assertEquals("1.200", weight.getText().toString());
        SharedPref.setString(app, SharedPref.WEIGHT_READING_UNIT, "G");
        send(device, "1250 g\r\n");
        await(weight, "1.250");
    }

    /** BLE scales send frames !weight[unit of 4 + control byte]#. */
    @Test
    public void bleFramesGiveTheWeightAndUnitAndBrokenFramesAreIgnored() throws Exception {
        BluetoothDevice device = scale("11:22:33:44:55:66");
        PrefManager.savePref(app, PrefManager.PREF_CONNECTION_TYPE, "BL");
        PrefManager.savePref(app, PrefManager.PREF_BLE_DEVICE_ADDRESS, device.getAddress());
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        TextView weight = purchase.findViewById(R.id.WtDisplay);
        TextView unit = purchase.findViewById(R.id.MuDisplay);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

        String[][] frames = {
                {"xx!1.250kg  \u0001#yy", "1.250", "kg"},
                {"!0.500#", "0.500", ""},
                {"!2.000", "0.500", ""},        // no end mark
                {"2.000#", "0.500", ""},        // no start mark
                {"!#", "0.500", ""},            // empty
                {"!2.\u0001#", "0.500", ""},    // too short before the control byte
        };
        for (String[] f : frames) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, f[0].getBytes("ISO-8859-1"));
            idle();
            assertEquals(f[0], f[1], weight.getText().toString());
            assertEquals(f[0], f[2], unit.getText().toString());
        }
    }
}
