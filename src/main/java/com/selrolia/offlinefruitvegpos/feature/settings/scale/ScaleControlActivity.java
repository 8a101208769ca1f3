/*
 * Shows and edits the stored weight scale reading settings, and draws one weight frame from a
 * scale onto a display with status indicators. onCreate inflates the layout into the base
 * activity's dataContainer and binds the views. It then wires the save and cancel buttons and
 * fills the form from the settings row with id 1 through DaoService. Saving checks the two number
 * fields, maps the checked radio button to a format code from 0 to 3, writes the entity back and
 * returns to SellActivity, as cancel and back also do. ProcessNotification splits a byte frame
 * into weight, unit and status bits and pushes them to the text views and LED views.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.scale;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

public class ScaleControlActivity extends PocketClinicalBaseActivity {
    private LinearLayout setupPrinterMain;
    private String TAG = "ScaleControlActivity";
    private Context cont;
    /**
     * Settings entity loaded by loadSettingsFromDatabase and changed in place by the save handler,
     * so it must be loaded before the save button can be pressed.
     */
    private WeightscaleSettings printSett;
    private Button btnsave, btncancel;
    private EditText edtreading, edtdigit;
    private RadioButton radioButtonServer1;
    private RadioButton radioButtonServer2;
    private RadioButton radioButtonServer3;
    private RadioButton radioButtonServer4;

    private TextView WeightDisplayM;
    private TextView MuDisplayM;

    View TareLEDM;
    View ZeroLEDM;
    View MRLEDM;
    View BattLEDM;
    View ACLEDM;

    TextView TareTextM;
    TextView ZeroTextM;
    TextView MRTextM;
    TextView BattTextM;
    TextView ACTextM;

    /**
     * Weight text and trimmed unit text from the latest frame handled by ProcessNotification; both
     * stay empty until a frame is parsed.
     */
    String LastWeightM = "";
    String LastMuM = "";

    public String GetCurrentDataFileName() {
        return CurrentDataFileNameM;
    }

    public String CurrentDataFileNameM = "";
    /**
     * True between onResume and onPause; it is set before the super call in onResume and cleared
     * before the super call in onPause.
     */
    boolean ActivityIsActiveM = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allows disk and network access on the main thread, so the DaoService reads and writes
        // below can run directly in onCreate and in click handlers without StrictMode violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);
        layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and given MATCH_PARENT params by hand, because it is added to
        // the dataContainer from the base activity rather than set as the content view.
        setupPrinterMain = (LinearLayout) layoutInflater.inflate(R.layout.activity_scale_control, null);
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setupPrinterMain.setLayoutParams(localLayoutParams);
        dataContainer.addView(setupPrinterMain);
        cont = this;
        // Gets the DaoService instance with this activity's context before
        // loadSettingsFromDatabase queries it through cont.
        DaoService.getInstance(this);
        WeightDisplayM = setupPrinterMain.findViewById(R.id.WtDisplay);
        MuDisplayM = setupPrinterMain.findViewById(R.id.MuDisplay);

        TareLEDM = setupPrinterMain.findViewById(R.id.TareLED);
        ZeroLEDM = setupPrinterMain.findViewById(R.id.ZeroLED);
        MRLEDM = setupPrinterMain.findViewById(R.id.MRLED);
        BattLEDM = setupPrinterMain.findViewById(R.id.BATTLED);
        ACLEDM = setupPrinterMain.findViewById(R.id.ACLED);


        TareTextM = setupPrinterMain.findViewById(R.id.TareText);
        ZeroTextM = setupPrinterMain.findViewById(R.id.ZeroText);
        MRTextM = setupPrinterMain.findViewById(R.id.MRText);
        BattTextM = setupPrinterMain.findViewById(R.id.BATTText);
        ACTextM = setupPrinterMain.findViewById(R.id.ACText);


        edtreading = setupPrinterMain.findViewById(R.id.edtreading);
        edtdigit = setupPrinterMain.findViewById(R.id.edtdigit);
        radioButtonServer1 = setupPrinterMain.findViewById(R.id.radioButtonServer1);
        radioButtonServer2 = setupPrinterMain.findViewById(R.id.radioButtonServer2);
        radioButtonServer3 = setupPrinterMain.findViewById(R.id.radioButtonServer3);
        radioButtonServer4 = setupPrinterMain.findViewById(R.id.radioButtonServer4);
        btnsave = setupPrinterMain.findViewById(R.id.btnsave);
        // The save listener reads the fields and printSett only at click time, so wiring it before
        // loadSettingsFromDatabase runs is harmless.
        btnSaveSetting(btnsave);
        btncancel = setupPrinterMain.findViewById(R.id.btncancel);


        loadSettingsFromDatabase();


        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP with SINGLE_TOP returns to an existing SellActivity in the task,
                // removing the screens above it, instead of stacking a new copy.
                finish();
                Intent intent = new Intent(ScaleControlActivity.this, SellActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

            }
        });
    }


    @Override
    public void onResume() {
        ActivityIsActiveM = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        ActivityIsActiveM = false;
        super.onPause();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    private void loadSettingsFromDatabase() {
        // Reads the settings row with id 1 and casts the result to WeightscaleSettings; count and
        // digit are shown as plain decimal text.
        printSett = (WeightscaleSettings) DaoService.getInstance(cont).executeService("WeightscaleSettings", "get", new BaseEntity(1L), null);
        edtreading.setText(printSett.getReadingcount() + "");
        edtdigit.setText(printSett.getReadingdigit() + "");

        // Format codes map to the radio buttons in order: 0 to the first, 1 to the second, 2 to
        // the third, 3 to the fourth; any other stored value falls into the final branch and
        // checks the first.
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
                    // An empty count field defaults to 5 readings.
                    if (readingcount.length() <= 0 || readingcount == null) {
                        readingc = 5;
                    } else {
                        // If the text is not a number, parseInt throws, the catch leaves readingc
                        // at 0, and the check below rejects it.
                        readingc = Integer.parseInt(readingcount);
                    }
                } catch (Exception e) {

                }
                // Accepts 3 or more; for example "2" and "abc" both show the toast and nothing is
                // saved.
                if (readingc <= 2) {
                    Toast.makeText(ScaleControlActivity.this, "Reading of weight should be more than 2.", Toast.LENGTH_LONG).show();
                    return;
                }
                // An empty digit field, or text that does not parse, leaves readingd at its
                // default of 6, so only zero or negative numbers are rejected.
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
                    Toast.makeText(ScaleControlActivity.this, "Invalid Reading Digit.", Toast.LENGTH_LONG).show();
                    return;
                }

                // Inverse of the mapping in loadSettingsFromDatabase: the first button, or no
                // button checked, gives 0, and the second to fourth give 1 to 3.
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
                // The values are written into the entity loaded at startup, so any fields this
                // screen does not edit keep their stored values in the update.
                printSett.setReadingcount(readingc);
                printSett.setReadingdigit(readingd);
                printSett.setReadingformat(radioclicked);
                DaoService.getInstance(cont).executeService("WeightscaleSettings", "update", printSett, null);
                Toast.makeText(cont, "Bluetooth Weight Scale Settings Successful Saved.", Toast.LENGTH_LONG).show();
                finish();
                Intent intent = new Intent(ScaleControlActivity.this, SellActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity; the explicit finish and the flagged
        // intent then bring SellActivity to the front.
        super.onBackPressed();
        finish();
        Intent intent = new Intent(ScaleControlActivity.this, SellActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private static final int MSG_NOTIFICATION = 101;
    private static final int MSG_PROGRESS = 200 + 1;

    /**
     * Takes the bytes between the first '!' and the next '#' as the payload. For "!0.500 kg \x05#"
     * the payload is ten bytes, and the last byte 0x05 is a status byte. Index 6 is 'k', above
     * '9', so the unit is bytes 5 to 8, " kg ", trimmed to "kg". The weight is the first five
     * bytes, "0.500". Status 0x05 lights Tare and MR and, with bit 0x08 clear, AC.
     */
    void ProcessNotification(byte[] bp) {
        String Weight = "";
        String Mu = "";
        int i = 0;
        int j = 0;
        int temp;
        // Frames shorter than two bytes are ignored, and so are frames with no '!' or no '#' after
        // it; in those cases nothing on screen changes.
        if (bp.length < 2)
            return;
        int len = bp.length;
        while (bp[i] != '!') {
            i++;
            if (i >= len)
                return;
        }
        j = i;
        while (bp[j] != '#') {
            j++;
            if (j >= len)
                return;
        }
        if (j - i - 1 <= 0)
            return;
        byte[] PayLoad = new byte[j - i - 1];
        System.arraycopy(bp, i + 1, PayLoad, 0, j - i - 1);

        boolean HasStatus = false;
        // A final payload byte of 0x0F or less is taken as a status byte; Java bytes are signed,
        // so values from 0x80 up also pass this test.
        if (PayLoad[j - i - 2] <= 0x0F) {
            HasStatus = true;
            temp = j - i - 2;
            // temp is the payload length minus one; with fewer than three bytes before the status
            // byte, the frame is dropped.
            if (temp < 3)
                return;
            int AdjLen = 2;
            if (j - i - 1 >= 5 && PayLoad[j - i - 5] > '9') { // Mu is present.
                Mu = new String(PayLoad, j - i - 6, 4);
                AdjLen = 6;
            }
            // With AdjLen 2 the weight is every byte but the status byte; with AdjLen 6 it also
            // leaves out the four unit bytes.
            Weight = new String(PayLoad, 0, j - i - AdjLen);
        } else {
            // With no status byte, the whole payload is the weight and the unit text stays empty.
            Weight = new String(PayLoad, 0, j - i - 1);

        }
        UpdateWeight(Weight);
        MuDisplayM.setText(Mu.trim());
        LastWeightM = Weight;
        LastMuM = Mu.trim();


        if (HasStatus) {
            Byte WeightStatus;

            WeightStatus = PayLoad[j - i - 2];

            UpdateLEDStatus(WeightStatus);

        }
    }

    private void UpdateWeight(String Weight) {
        WeightDisplayM.setText(Weight);
    }

    private void ShowMessage(String TextMsg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(TextMsg);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Bit 0x01 is tare, 0x02 zero, 0x04 MR and 0x08 battery low; AC is the inverse of battery low,
     * so exactly one of the BATT and AC indicators is visible.
     */
    private void UpdateLEDStatus(Byte aStatus){
        boolean TareBit=(aStatus & 0x01) != 0;
        boolean ZeroBit=(aStatus & 0x02) != 0;
        boolean MRBit=(aStatus & 0x04) != 0;
        boolean BatLowBit=(aStatus & 0x08) != 0;
        boolean ACBit=!BatLowBit ;


        TareLEDM.setVisibility(TareBit? View.VISIBLE:View.INVISIBLE);
        ZeroLEDM.setVisibility(ZeroBit? View.VISIBLE:View.INVISIBLE);
        MRLEDM.setVisibility(MRBit? View.VISIBLE:View.INVISIBLE);
        BattLEDM.setVisibility(BatLowBit? View.VISIBLE:View.INVISIBLE);
        ACLEDM.setVisibility(ACBit? View.VISIBLE:View.INVISIBLE);

// Set color of text.
        int ForeColor=getResources().getColor(R.color.InactiveLedText);
        int BackColor=getResources().getColor(R.color.ActiveLedText);

        // Labels whose bit is set use the ActiveLedText colour held in BackColor; the others use
        // InactiveLedText.
        TareTextM.setTextColor(TareBit?BackColor:ForeColor);
        ZeroTextM.setTextColor(ZeroBit?BackColor:ForeColor);
        MRTextM.setTextColor(MRBit?BackColor:ForeColor);
        BattTextM.setTextColor(BatLowBit?BackColor:ForeColor);
        ACTextM.setTextColor(ACBit?BackColor:ForeColor);
    }
}
