/*
 * Lets the user view and edit the weight scale's connection and reading settings, which are kept
 * as one WeightscaleSettings record with id 1. onCreate inflates the form into the base activity's
 * container and wires the save and cancel buttons. It then fills the fields through
 * loadSettingsFromDatabase, which also keeps the loaded record in printSett. The save handler
 * validates the fields, writes them onto that same record and updates it, so printSett must be
 * loaded before any save click. Save, cancel and back all finish this screen and bring
 * SellActivity to the front.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.scale;

import android.content.Context;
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
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.WeightscaleSettings;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;

public class SetupWeightScale extends PocketClinicalBaseActivity {
    private EditText edtipadd;
    private EditText edtport;
    private EditText edtreading;
    private EditText edtdigit;
    private Button btnsave;
    private Button btncancel;
    private LinearLayout setupPrinterMain;
    private Context cont;
    /**
     * Record loaded at startup and changed in place on save; the update call sends this same
     * object back, so it still carries id 1.
     */
    private WeightscaleSettings printSett;
    private RadioButton radioButtonServer1;
    private RadioButton radioButtonServer2;
    private RadioButton radioButtonServer3;
    private RadioButton radioButtonServer4;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permitting everything lifts StrictMode's thread checks for this thread, so the
        // synchronous DaoService reads and writes done on the UI thread here are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root's XML layout params are not applied; the
        // MATCH_PARENT params set next make the form fill dataContainer.
        setupPrinterMain = (LinearLayout) layoutInflater.inflate(R.layout.weightsetting_layout, null);
        LinearLayout.LayoutParams mainViewParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setupPrinterMain.setLayoutParams(mainViewParams);

        dataContainer.addView(setupPrinterMain);
        cont = this;
        DaoService.getInstance(cont);

        edtipadd = (EditText) setupPrinterMain.findViewById(R.id.edtipadd);
        edtport = (EditText) setupPrinterMain.findViewById(R.id.edtport);
        edtreading = (EditText) setupPrinterMain.findViewById(R.id.edtreading);
        edtdigit = (EditText) setupPrinterMain.findViewById(R.id.edtdigit);

        radioButtonServer1 = (RadioButton) setupPrinterMain.findViewById(R.id.radioButtonServer1);
        radioButtonServer2 = (RadioButton) setupPrinterMain.findViewById(R.id.radioButtonServer2);
        radioButtonServer3 = (RadioButton) setupPrinterMain.findViewById(R.id.radioButtonServer3);
        radioButtonServer4 = (RadioButton) setupPrinterMain.findViewById(R.id.radioButtonServer4);

        btnsave = (Button) setupPrinterMain.findViewById(R.id.btnsave);
        // The listener reads printSett only when clicked, and that can happen only after
        // loadSettingsFromDatabase below has set it.
        btnSaveSetting(btnsave);

        btncancel = (Button) setupPrinterMain.findViewById(R.id.btncancel);

        loadSettingsFromDatabase();

        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

                // CLEAR_TOP together with SINGLE_TOP reuses an existing SellActivity in the task,
                // removes the activities above it and delivers this intent to it instead of
                // creating a new instance.
                Intent homepage = new Intent(SetupWeightScale.this, SellActivity.class);
                homepage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(homepage);
            }
        });

    }

    private void loadSettingsFromDatabase(){
        // A record with id 1 must exist, because the result is dereferenced right away with no
        // null check.
        printSett = (WeightscaleSettings) DaoService.getInstance(cont).executeService("WeightscaleSettings", "get", new BaseEntity(1L), null);

        // Concatenating with an empty string turns the numeric getters' values into text for the
        // EditTexts.
        edtipadd.setText(""+printSett.getWeightip());
        edtport.setText(""+printSett.getWeightport());
        edtreading.setText(""+printSett.getReadingcount());
        edtdigit.setText(""+printSett.getReadingdigit());


        // Stored formats 0 to 3 map to radio buttons 1 to 4, so 2 checks the third button. Any
        // other value, negatives included, falls to the else branch and checks the first button,
        // which matches the save handler's default of 0.
        int readingformat = printSett.getReadingformat();
        if(readingformat == 3){
            radioButtonServer1.setChecked(false);
            radioButtonServer2.setChecked(false);
            radioButtonServer3.setChecked(false);
            radioButtonServer4.setChecked(true);

        }else if(readingformat == 2){
            radioButtonServer1.setChecked(false);
            radioButtonServer2.setChecked(false);
            radioButtonServer3.setChecked(true);
            radioButtonServer4.setChecked(false);

        }else if(readingformat == 1){
            radioButtonServer1.setChecked(false);
            radioButtonServer2.setChecked(true);
            radioButtonServer3.setChecked(false);
            radioButtonServer4.setChecked(false);

        }else{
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
                String weightip = edtipadd.getText().toString().trim();
                String weightport = edtport.getText().toString().trim();
                String readingcount = edtreading.getText().toString().trim();
                String readingdigit = edtdigit.getText().toString().trim();


                if (weightip.length() <= 5) {
                    Toast.makeText(SetupWeightScale.this, "Invalid IP Address.", Toast.LENGTH_LONG).show();
                } else if (weightport.length() <= 0) {

                    Toast.makeText(SetupWeightScale.this, "Invalid Port.", Toast.LENGTH_LONG).show();

                } else {

                    // An empty count defaults to 5. Non-numeric text such as "abc" makes parseInt
                    // throw, becomes 0 and is then rejected by the check below.
                    int counts = 0;
                    try {
                        if (readingcount.length() > 0 && readingcount != null) {
                            counts = Integer.parseInt(readingcount);
                        } else {
                            counts = 5;
                        }
                    } catch (Exception e) {
                        counts = 0;
                    }

                    // Three or more readings are accepted; "2" or "-1" shows the error and keeps
                    // the user on the form with nothing saved.
                    if (counts <= 2) {
                        Toast.makeText(SetupWeightScale.this, "Reading of weight should be more than 2.", Toast.LENGTH_LONG).show();
                    } else {

                        // Unlike the count, unparseable digit text such as "x" silently becomes 6,
                        // the same as an empty field. Only an explicit 0 or a negative number
                        // reaches the error below.
                        int digits = 0;
                        try {
                            if (readingdigit.length() > 0 && readingdigit != null) {
                                digits = Integer.parseInt(readingdigit);
                            } else {
                                digits = 6;
                            }
                        } catch (Exception e) {
                            digits = 6;
                        }

                        if (digits <= 0) {
                            Toast.makeText(SetupWeightScale.this, "Invalid Reading Digit.", Toast.LENGTH_LONG).show();
                        } else {
                            // This is the inverse of the mapping in loadSettingsFromDatabase; if
                            // no button is checked, formatno stays 0.
                            int formatno = 0;
                            if (radioButtonServer1.isChecked()) {
                                formatno = 0;

                            } else if (radioButtonServer2.isChecked()) {
                                formatno = 1;

                            } else if (radioButtonServer3.isChecked()) {
                                formatno = 2;

                            } else if (radioButtonServer4.isChecked()) {
                                formatno = 3;
                            }

                            printSett.setWeightip(weightip);
                            printSett.setWeightport(weightport);
                            printSett.setReadingcount(counts);
                            printSett.setReadingdigit(digits);
                            printSett.setReadingformat(formatno);
                            // Writes back the same record object fetched at startup, which still
                            // carries its id.
                            DaoService.getInstance(cont).executeService("WeightscaleSettings", "update", printSett, null);

                            Toast.makeText(cont, "Weight Scale Settings Successful Saved.", Toast.LENGTH_LONG).show();

                            // Finishing first removes this form, so returning to SellActivity
                            // never leaves it on the back stack.
                            finish();

                            Intent homepage = new Intent(SetupWeightScale.this, SellActivity.class);
                            homepage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(homepage);

                        }
                    }

                }


            }
        });
    }

    @Override
    public void onBackPressed() {
        // Returns to SellActivity the same way as the cancel and save paths do.
        super.onBackPressed();
        finish();

        Intent homepage = new Intent(SetupWeightScale.this, SellActivity.class);
        homepage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(homepage);
    }

}
