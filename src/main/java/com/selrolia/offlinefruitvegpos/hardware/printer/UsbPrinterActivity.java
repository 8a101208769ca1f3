/*
 * Prints the text stored in SharedPref under USBVALUEPRINTING through UsbAdmin as soon as the
 * activity is created, then closes itself. fastprint calls Openusb through conTest and checks the
 * status. If the status is good it encodes the text as GBK and sends it. If not, it calls Openusb
 * again and tries once more after 1.5 seconds via printdirect. Each send is followed by an empty
 * byte array, and the activity finishes whatever the outcome. btnclick repeats the same send,
 * without the two extra newlines.
 */
package com.selrolia.offlinefruitvegpos.hardware.printer;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class UsbPrinterActivity extends AppCompatActivity {
    /**
     * Created in onCreate before fastprint runs, since every send and status check goes through
     * it.
     */
    public UsbAdmin mUsbAdmin = null;

    Button btn;
    /**
     * Static, so it is shared by all instances; each print path reads it from SharedPref again
     * before use.
     */
    public static String printContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_printer);
        Toast.makeText(this, "usbprinter activity", Toast.LENGTH_SHORT).show();
        btn = findViewById(R.id.btn);
        mUsbAdmin = new UsbAdmin(this);
        fastprint();
    }


    private void fastprint() {
        if(conTest()) {
            try {
                // An empty or missing value shows a toast and finishes without sending anything.
                printContent = SharedPref.getString(UsbPrinterActivity.this, SharedPref.USBVALUEPRINTING);
                if (printContent == null || printContent.length() == 0) {
                    Toast.makeText(UsbPrinterActivity.this, getString(R.string.empty), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // Two newlines are appended before encoding. getBytes("GBK") throws
                    // UnsupportedEncodingException if the platform lacks that charset, which the
                    // catch below handles by finishing.
                    boolean i = PrintfData((printContent + "\n" + "\n").getBytes("GBK"));
                    if (i) {
                        // After a successful send, an empty array is sent as a second command.
                        // Both of its outcomes finish the activity.
                        boolean j = PrintfData(new byte[]{});
                        if (j) {
                            finish();
                        } else {
                            finish();
                        }
                    } else {
                        Toast.makeText(UsbPrinterActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Toast.makeText(this,""+e.toString(),Toast.LENGTH_SHORT).show();

                finish();


            }
        }else {
            // Second open attempt. No status check follows; printdirect sends regardless.
            mUsbAdmin.Openusb();
            // Give the USB connection time to come up before printing
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's own thread, so the work is posted back to
                    // the main thread, where the toasts and finish are shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            printdirect();
                        }
                    });
                }
            },1500);

        }
    }

    /**
     * The same steps as the connected branch of fastprint, run 1500 ms after the retry with no
     * further connection check.
     */
    private void printdirect() {
        try {
            printContent = SharedPref.getString(UsbPrinterActivity.this, SharedPref.USBVALUEPRINTING);
            if (printContent == null || printContent.length() == 0) {
                Toast.makeText(UsbPrinterActivity.this, getString(R.string.empty), Toast.LENGTH_LONG).show();
                finish();
            } else {
                boolean i = PrintfData((printContent + "\n" + "\n").getBytes("GBK"));
                if (i) {
                    boolean j = PrintfData(new byte[]{});
                    if (j) {
                        finish();
                    } else {
                        finish();
                    }
                } else {
                    Toast.makeText(UsbPrinterActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(this,""+e.toString(),Toast.LENGTH_SHORT).show();

            finish();


        }
    }


    /**
     * Calls Openusb on every call, so the result reflects the status after this open attempt.
     */
    public boolean conTest() {
        mUsbAdmin.Openusb();

        if (!mUsbAdmin.GetUsbStatus()) {
            return false;
        }
        return true;
    }

    /**
     * Passes through the result of sendCommand: true when UsbAdmin reports the bytes were sent.
     */
    public boolean PrintfData(byte content[]) {
        if (!mUsbAdmin.sendCommand(content)) {
            return false;
        }
        return true;

    }

    public void btnclick(View view) {

        // The button label changes before anything is sent, whatever the result.
        btn.setText("Connection Established");
        try {
            printContent = SharedPref.getString(UsbPrinterActivity.this, SharedPref.USBVALUEPRINTING);
            if (printContent == null || printContent.length() == 0) {
                Toast.makeText(UsbPrinterActivity.this, getString(R.string.empty), Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Unlike fastprint and printdirect, no trailing newlines are added here.
                boolean i = PrintfData(printContent.getBytes("GBK"));
                if (i) {
                    boolean j = PrintfData(new byte[]{});
                    if (j) {
                        finish();
                    } else {
                        finish();
                    }
                } else {
                    Toast.makeText(UsbPrinterActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(this,""+e.toString(),Toast.LENGTH_SHORT).show();

            finish();


        }
    }
}
