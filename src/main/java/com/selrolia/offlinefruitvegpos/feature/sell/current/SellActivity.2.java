package com.selrolia.offlinefruitvegpos.feature.sell.current;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.prefs.PrefManager;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEControllerCallback;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialService;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialService;
import com.selrolia.offlinefruitvegpos.ui.TaskDoneCallBack;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import java.util.ArrayDeque;

/**
 * Sale screen that takes scale weights from USB serial, Bluetooth serial or BLE notifications and
 * shows them in kilograms.
 */
public class SellActivity extends PocketClinicalBaseActivity
        implements BLEControllerCallback,
        TaskDoneCallBack,
        ServiceConnection,
        SerialListener,
        B_SerialListener {


    static String TAG = "SellActivity";
    String LastWeightM = "";
    String LastMuM = "";
    /**
     * Static so the static getConnectedScaleWeight can read the last shown weight without an
     * instance.
     */
    static TextView WeightDisplayM;
    private TextView MuDisplayM;

    static Context cont;

    private B_SerialService b_service;
    private UsbSerialPort usbSerialPort;
    private SerialService service;

    private int btReconnectCount = 0;

    private final StringBuilder btDataBuffer = new StringBuilder();
    private int usbReconnectCount = 0;
    private final StringBuilder usbDataBuffer = new StringBuilder();
    private Connected connected = Connected.False;
    private boolean controlLinesEnabled = false;
    private enum Connected {False, Pending, True}
    private ControlLines controlLines;


    private void scheduleUsbReconnect() {
        // Removing first keeps at most one pending attempt, so repeated errors do not stack
        // retries. The next attempt runs 3 s after the latest error.
        mHandler.removeCallbacks(usbSerialReconnectRunnable);
        mHandler.postDelayed(usbSerialReconnectRunnable, 3000L);
        MuDisplayM.setTextColor(Color.parseColor("#FFB74D")); // orange tint
        MuDisplayM.setText("Reconnecting...");
    }

    private void disconnect() {
        connected = Connected.False;
        service.disconnect();
        usbSerialPort = null;
    }
    @Override
    public void onStop() {
        if(PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE).equalsIgnoreCase("U")) {
            // ✅ Stop any pending reconnect attempts
            mHandler.removeCallbacks(usbSerialReconnectRunnable);

            // During a configuration change the listener stays attached; it is detached only on a
            // real stop.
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
        if (controlLinesEnabled) controlLines.start();
        // Placeholder value until the first reading arrives. getConnectedScaleWeight reads it as
        // 0.0.
        WeightDisplayM.setText("00000");
        MuDisplayM.setTextColor(Color.parseColor("#18C9F4"));
    }


    @Override
    public void onSerialConnectError(Exception e) {
        status("connection failed: " + e.getMessage());

        // "U" selects the USB path; any other connection type is treated as Bluetooth. Either way
        // the link is torn down before a retry is scheduled.
        if(PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE).equalsIgnoreCase("U")){
            disconnect();
            scheduleUsbReconnect();
        }else{
            b_disconnect();
            scheduleBluetoothReconnect();
        }

    }

    @Override
    public void onSerialRead(byte[] data) {
        // The unit setting is read on every chunk. "G" means the scale sends grams; anything else
        // is shown as kilograms unchanged.
        if ("G".equals(SharedPref.getString(this, SharedPref.WEIGHT_READING_UNIT))) {
            receive1(data);
        }else{
            receive(data);
        }

    }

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

    private void receive1(byte[] data) {
        usbDataBuffer.append(new String(data));
        // Caps the carry-over when no line break arrives. Example: 300 buffered chars drop the
        // first 236, keeping the newest 64.
        if (usbDataBuffer.length() > 256) {
            usbDataBuffer.delete(0, usbDataBuffer.length() - 64);
        }
        String full = usbDataBuffer.toString();
        // With limit -1 a trailing empty element is kept, so the last element is always the text
        // after the final line break. Example: "1.250\n1.3" splits to ["1.250", "1.3"]; only
        // "1.250" is shown and "1.3" waits for the next chunk.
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
                // Convert grams → kg
                double kg = Double.parseDouble(weight) / 1000;

                // Format to 3 decimals → 15g → 0.015
                String finalWeight = String.format("%.3f", kg);
                // Each complete line posts its own update, so the last complete line in a chunk is
                // what stays on screen.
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
                double kgWeight = Double.parseDouble(weight);
                String finalWeight = String.format("%.3f", kgWeight); // show with 3 decimals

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

    private void b_receive(ArrayDeque<byte[]> datas) {
        // Read once per batch, so every line in this batch uses the same unit.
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
                if (isGram) {
                    finalWeight = finalWeight / 1000.0; // 🔥 gram → kg
                }

                String result = String.format("%.3f", finalWeight);
                runOnUiThread(() -> {
                    WeightDisplayM.setText(result);
                    MuDisplayM.setText("Kg");
                    MuDisplayM.setTextColor(Color.parseColor("#18C9F4"));

                });
            } catch (NumberFormatException ignored) {
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 1: enable Bluetooth
        if (requestCode == 1) {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) { // ensure BT is enabled
                finish(); // exit if not
            }
        }
    }

    void ProcessNotification(byte[] value) {

        if (value.length < 2) {return;}
        int length = value.length;
        int begin = 0;

        // A frame is the bytes between the first '!' and the next '#'. Without both markers,
        // nothing is updated.
        while (value[begin] != '!') {
            begin++;
            if (begin >= length){return;}
        }

        int end = begin;
        while (value[end] != '#') {
            end++;
            if (end >= length) {return;}
        }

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
            // A payload with fewer than 3 weight bytes before the control byte is dropped and the
            // display is left as it was.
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
        UpdateWeight(result);

        MuDisplayM.setText(mu.trim());
        LastWeightM = result;
        LastMuM = mu.trim();
    }

    private void UpdateWeight(String rawResult) {
        WeightDisplayM.setText(rawResult);
    }

    /**
     * Reads the weight back from the on-screen text, so it returns whatever was last displayed.
     * This only works for connection types U, B or BL; for any other type, blank text or a parse
     * error the result is 0.0. Negative or zero values are also returned as 0.0. Example: "00000"
     * gives 0.0.
     */
    static double getConnectedScaleWeight() {
        try {
            String btStatus = PrefManager.getPref(cont, PrefManager.PREF_CONNECTION_TYPE);
            if (btStatus != null && (btStatus.equalsIgnoreCase("U")
                    || btStatus.equalsIgnoreCase("B")
                    || btStatus.equalsIgnoreCase("BL"))) {
                String weightText = WeightDisplayM.getText().toString().trim();
                String cleanWeight = weightText.replaceAll("[^0-9.]", "");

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


}
