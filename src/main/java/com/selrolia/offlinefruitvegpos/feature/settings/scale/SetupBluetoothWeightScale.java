/*
 * Screen for the scale reading settings plus a stored connected or disconnected flag, which also
 * makes sure Bluetooth exists and is switched on. onCreate shows the ONOFF and DEVICENAME
 * preferences on the on button, colour strip and previous-connection button. It binds the same
 * count, digit and format form as ScaleControlActivity and fills it from the settings row with id
 * 1. Next it requests coarse location on API 23 and above. It then either shows a message that
 * closes the screen when there is no adapter, or asks the system to enable Bluetooth and finishes
 * in onActivityResult if Bluetooth stays off.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.scale;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.WeightscaleSettings;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

/**
 * This activity is the click listener for on, aSwitch and previous; the onClick override at the
 * end tells them apart by view identity.
 */
public class SetupBluetoothWeightScale extends PocketClinicalBaseActivity implements View.OnClickListener {

    private LinearLayout setupPrinterMain;
    private Context cont;
    private WeightscaleSettings printSett;
    private Button btnsave, btncancel;
    private EditText edtreading, edtdigit;
    private RadioButton radioButtonServer1;
    private RadioButton radioButtonServer2;
    private RadioButton radioButtonServer3;
    private RadioButton radioButtonServer4;
    private TextView btncolor;
    private Button on;
    Button aSwitch;
    Button previous;

    boolean bScaleControlActivityIsLaunchedM = false;
    /**
     * Holds the saved device name when the DEVICENAME preference is non-empty; otherwise it stays
     * null.
     */
    String nameP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allows main-thread disk access so the preference and DaoService calls in onCreate and
        // the click handlers run directly.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);
        layoutInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setupPrinterMain = (LinearLayout) layoutInflater.inflate(
                R.layout.activity_setup_bluetooth_weight_scale, null);
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setupPrinterMain.setLayoutParams(localLayoutParams);
        dataContainer.addView(setupPrinterMain);
        cont = this;
        DaoService.getInstance(this);
        aSwitch = setupPrinterMain.findViewById(R.id.enableswitch);
        on = setupPrinterMain.findViewById(R.id.on);

        previous = setupPrinterMain.findViewById(R.id.previousconnection);
        btncolor = setupPrinterMain.findViewById(R.id.btncolor);

        // The match ignores case, so the "ON" and "OFF" written by onClick are read back
        // correctly.
        if (SharedPrefrenceManager.getString(this, SharedPrefrenceManager.ONOFF).equalsIgnoreCase("on")) {
            on.setText("Connected");
            btncolor.setBackground(getResources().getDrawable(R.color.green));
        } else {
            on.setText("Disconnected");
            btncolor.setBackground(getResources().getDrawable(R.color.red));
        }
        on.setOnClickListener(this);


        // The previous-connection button is shown only when a device name was stored; otherwise it
        // is GONE and takes no layout space.
        if (!SharedPrefrenceManager.getString(this, SharedPrefrenceManager.DEVICENAME).isEmpty()) {
            nameP = SharedPrefrenceManager.getString(this, SharedPrefrenceManager.DEVICENAME);
            previous.setVisibility(View.VISIBLE);
            previous.setText("Previously Connected to : \n" + nameP);
        } else {
            previous.setVisibility(View.GONE);
        }

        aSwitch.setOnClickListener(this);
        previous.setOnClickListener(this);


        edtreading = setupPrinterMain.findViewById(R.id.edtreading);
        edtdigit = setupPrinterMain.findViewById(R.id.edtdigit);
        radioButtonServer1 = setupPrinterMain.findViewById(R.id.radioButtonServer1);
        radioButtonServer2 = setupPrinterMain.findViewById(R.id.radioButtonServer2);
        radioButtonServer3 = setupPrinterMain.findViewById(R.id.radioButtonServer3);
        radioButtonServer4 = setupPrinterMain.findViewById(R.id.radioButtonServer4);
        btnsave = setupPrinterMain.findViewById(R.id.btnsave);
        btnSaveSetting(btnsave);
        btncancel = setupPrinterMain.findViewById(R.id.btncancel);


        // Must run after the edit texts and radio buttons are bound above, since it writes
        // straight into them.
        loadSettingsFromDatabase();


        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears back to an existing SellActivity rather than starting a second one on top
                // of the stack.
                finish();
                Intent intent = new Intent(SetupBluetoothWeightScale.this, SellActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

            }
        });

        {
            //check permission if API level>=23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSION_REQUEST_COARSE_LOCATION);

        }
        // The permission request above returns at once and its answer arrives later, so the
        // Bluetooth checks run whether or not it is granted.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // On devices with no adapter, the dialog's Ok button finishes this screen.
            ShowMessage("There is no Bluetooth support on this device");

        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The system enable prompt reports back through onActivityResult under
                // REQUEST_ENABLE_BT.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        boolean BluetoothEnabled = false;

        if (requestCode == REQUEST_ENABLE_BT) {

            // The decision uses the adapter's live state instead of resultCode, so Bluetooth that
            // is on by any route counts as enabled.
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                BluetoothEnabled = true;
            }


            // If Bluetooth is still off, the screen closes and the user does not reach
            // SellActivity from here.
            if (!BluetoothEnabled) {
                finish();
            }
        }
    }

    public void ShowMessage(String Message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Message);
        builder.setTitle("Message");
        builder.setPositiveButton("OK", null);
        builder.setCancelable(true);


        // A second setPositiveButton call replaces the first, so the dialog has one "Ok" button,
        // and pressing it finishes the activity.
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });


        AlertDialog ad = builder.create();
        ad.show();
    }

    private void loadSettingsFromDatabase() {
        printSett = (WeightscaleSettings) DaoService.getInstance(cont).executeService("WeightscaleSettings", "get", new BaseEntity(1L), null);
        edtreading.setText(printSett.getReadingcount() + "");
        edtdigit.setText(printSett.getReadingdigit() + "");

        // Stored format codes 0 to 3 check the first to fourth radio buttons in turn; any other
        // value checks the first.
        int sctatus = printSett.getReadingformat();

        if (sctatus == 3) {
            radioButtonServer1.setChecked(false);
            radioButtonServer2.setChecked(false);
            radioButtonServer3.setChecked(false);
            radioButtonServer4.setChecked(true);
        } else if (sctatus == 2) {
            radioButtonServer1.setChecked(false);
            radioButtonServer2.setChecked(false);
            radioButtonServer3.setChecked(true);
            radioButtonServer4.setChecked(false);
        } else if (sctatus == 1) {
            radioButtonServer1.setChecked(false);
            radioButtonServer2.setChecked(true);
            radioButtonServer3.setChecked(false);
            radioButtonServer4.setChecked(false);
        } else {
            radioButtonServer1.setChecked(true);
            radioButtonServer2.setChecked(false);
            radioButtonServer3.setChecked(false);
            radioButtonServer4.setChecked(false);
        }

    }

    private void btnSaveSetting(Button btnsave) {
        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String readingcount = edtreading.getText().toString().trim();
                String readingdigit = edtdigit.getText().toString().trim();
                int readingc = 0;
                try {
                    // An empty field gives 5 readings; text that does not parse leaves readingc at
                    // 0, which the next check rejects.
                    if (readingcount.length() <= 0 || readingcount == null) {
                        readingc = 5;
                    } else {
                        readingc = Integer.parseInt(readingcount);
                    }
                } catch (Exception e) {

                }
                if (readingc <= 2) {
                    Toast.makeText(SetupBluetoothWeightScale.this, "Reading of weight should be more than 2.", Toast.LENGTH_LONG).show();
                    return;
                }
                // An empty or non-numeric digit field keeps the default of 6; only zero or
                // negative values are refused.
                int readingd = 6;
                try {
                    if (readingdigit.length() <= 0 || readingdigit == null) {
                        readingd = 6;
                    } else {
                        readingd = Integer.parseInt(readingdigit);
                    }
                } catch (Exception e) {

                }
                if (readingd <= 0) {
                    Toast.makeText(SetupBluetoothWeightScale.this, "Invalid Reading Digit.", Toast.LENGTH_LONG).show();
                    return;
                }

                // The first button, or no checked button, saves format 0; the second, third and
                // fourth save 1, 2 and 3, matching loadSettingsFromDatabase.
                int radioclicked = 0;

                if (!radioButtonServer1.isChecked())// is_checked==false
                {
                    if (radioButtonServer2.isChecked())// is_checked==true
                    {
                        radioclicked = 1;

                    } else if (radioButtonServer3.isChecked()) {
                        radioclicked = 2;

                    } else if (radioButtonServer4.isChecked()) {
                        radioclicked = 3;

                    }
                }
                // Changes the entity loaded at startup in place, so fields not edited here go back
                // unchanged in the update.
                printSett.setReadingcount(readingc);
                printSett.setReadingdigit(readingd);
                printSett.setReadingformat(radioclicked);
                DaoService.getInstance(cont).executeService("WeightscaleSettings", "update", printSett, null);
                Toast.makeText(cont, "Bluetooth Weight Scale Settings Successful Saved.", Toast.LENGTH_LONG).show();
                finish();
                Intent intent = new Intent(SetupBluetoothWeightScale.this, SellActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this screen; the intent then brings SellActivity
        // forward with the stack above it cleared.
        super.onBackPressed();
        finish();
        Intent intent = new Intent(SetupBluetoothWeightScale.this, SellActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Both request codes are 1; onActivityResult checks only REQUEST_ENABLE_BT.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    @Override
    public void onClick(View v) {
        // The on button toggles the connected flag; aSwitch opens the scale control screen;
        // clicks on previous reach this method and change nothing.
        if (v == aSwitch) {
            bScaleControlActivityIsLaunchedM = true;
            startActivity(new Intent(this, ScaleControlActivity.class));
        } else if (v == on) {
            // The toggle follows the button's current text, not the stored preference, so the
            // label and the ONOFF value are always updated together.
            if (on.getText().toString().equalsIgnoreCase("Connected")) {
                SharedPrefrenceManager.setString(this, SharedPrefrenceManager.ONOFF, "OFF");
                on.setText("Disconnected");
                btncolor.setBackground(getResources().getDrawable(R.color.red));
            } else {
                SharedPrefrenceManager.setString(this, SharedPrefrenceManager.ONOFF, "ON");
                on.setText("Connected");
                btncolor.setBackground(getResources().getDrawable(R.color.green));
            }
        }
    }
}
