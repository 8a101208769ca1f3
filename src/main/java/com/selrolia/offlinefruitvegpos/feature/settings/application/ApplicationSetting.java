/*
 * Settings screen that shows the store details, the next bill number and the sell-screen options
 * in one form, and writes them back when saved. In onCreate the layout is built, then load() fills
 * every field from the AppSetting record (fetched with new BaseEntity(1L)) and from shared
 * preferences, and then watch() attaches listeners. The listeners route each edit through
 * changed() into setDirty(), which shows the unsaved marker. save() checks the bill number first,
 * then writes the preferences and updates the record. leave(), used by the Cancel button and the
 * back key, asks before discarding edits and then returns to SellActivity.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.application;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.Constants;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

public class ApplicationSetting extends PocketClinicalBaseActivity {

    /**
     * Record read in load() and changed and written back in save(), so save() relies on load()
     * having already run.
     */
    private AppSetting appSett;
    private Context cont;
    /**
     * Entries for the item-language spinner. The selected entry's text is stored as
     * ITEM_LANGUAGE_MODE, and load() finds the saved value again by matching that text with
     * getPosition.
     */
    private final String[] itemLanguageOptions = {
            SharedPrefrenceManager.ITEM_LANGUAGE_DEFAULT,
            SharedPrefrenceManager.ITEM_LANGUAGE_LOCAL,
            SharedPrefrenceManager.ITEM_LANGUAGE_BOTH};
    private EditText edtStoreName, edtContactName, edtPhone, edtInvoiceNo;
    private EditText edtStreet1, edtStreet2, edtArea, edtCity, edtState, edtPostcode;
    private Spinner spinCurrency, spinCountry, spinLanguage;
    private Switch swWeight, swCustomer, swCash;
    private TextView txtNextBill, txtUnsaved;
    private View screen, dotUnsaved;
    private ArrayAdapter<String> currencyAdapter, countryAdapter, languageAdapter;
    /**
     * loading starts true so that listener callbacks fired while the form is being filled are not
     * counted as edits. dirty decides whether leave() asks for confirmation, and it is kept across
     * configuration changes.
     */
    private boolean loading = true, dirty = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cont = this;
        DaoService.getInstance(this);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        screen = layoutInflater.inflate(R.layout.activity_app_settings, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dataContainer.addView(screen);

        ReportUi.header(screen, R.drawable.ic_as_settings, "Application settings",
                "Store details, bill and sell screen options");
        // The shared report header has an export button, which this screen hides.
        screen.findViewById(R.id.btnRpExport).setVisibility(View.GONE);

        // single column on narrow screens
        if (getResources().getConfiguration().screenWidthDp < 600) {
            ((LinearLayout) screen.findViewById(R.id.layAsColumns)).setOrientation(
                    LinearLayout.VERTICAL);
            // Below 600dp width the right column is stacked under the left one with a 10dp top
            // gap, and both columns span the full width with wrapped height.
            View right = screen.findViewById(R.id.colAsRight);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.topMargin = ReportUi.dp(cont, 10);
            right.setLayoutParams(rp);
            screen.findViewById(R.id.colAsLeft).setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        edtStoreName = (EditText) screen.findViewById(R.id.edtasstorename);
        edtContactName = (EditText) screen.findViewById(R.id.edtascontactname);
        edtPhone = (EditText) screen.findViewById(R.id.edtasphone);
        edtInvoiceNo = (EditText) screen.findViewById(R.id.edtinvoiceno);
        edtStreet1 = (EditText) screen.findViewById(R.id.edtasstreet1);
        edtStreet2 = (EditText) screen.findViewById(R.id.edtasstreet2);
        edtArea = (EditText) screen.findViewById(R.id.edtassuburb);
        edtCity = (EditText) screen.findViewById(R.id.edtascity);
        edtState = (EditText) screen.findViewById(R.id.edtasstate);
        edtPostcode = (EditText) screen.findViewById(R.id.edtaspostcode);
        spinCurrency = (Spinner) screen.findViewById(R.id.spinascurrency);
        spinCountry = (Spinner) screen.findViewById(R.id.spinascountry);
        spinLanguage = (Spinner) screen.findViewById(R.id.spinitemlanguage);
        swWeight = (Switch) screen.findViewById(R.id.swAsWeight);
        swCustomer = (Switch) screen.findViewById(R.id.swAsCustomer);
        swCash = (Switch) screen.findViewById(R.id.swAsCash);
        txtNextBill = (TextView) screen.findViewById(R.id.txtAsNextBill);
        txtUnsaved = (TextView) screen.findViewById(R.id.txtAsUnsaved);
        dotUnsaved = screen.findViewById(R.id.dotAsUnsaved);

        currencyAdapter = adapter(Constants.currency);
        spinCurrency.setAdapter(currencyAdapter);
        countryAdapter = adapter(Constants.COUNTRIES);
        spinCountry.setAdapter(countryAdapter);
        languageAdapter = adapter(itemLanguageOptions);
        spinLanguage.setAdapter(languageAdapter);

        // load() runs before watch(), so the setText calls inside load() reach no text watchers.
        // Spinner selection callbacks can still arrive later, and the position tags and the
        // loading flag handle those.
        load();

        watch();

        // Edits restored after a configuration change arrive while loading, so keep the flag.
        if (savedInstanceState != null && savedInstanceState.getBoolean("dirty")) setDirty(true);

        // Save keeps the user on this screen, while Cancel goes through the same discard check as
        // the back key.
        screen.findViewById(R.id.btnassave).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                save();
            }
        });
        screen.findViewById(R.id.btnascancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                leave();
            }
        });

    }

    /**
     * Builds a spinner adapter that uses the app's own item and drop-down layouts.
     */
    private ArrayAdapter<String> adapter(String[] items) {
        ArrayAdapter<String> a = new ArrayAdapter<>(cont, R.layout.spinner_item_modern, items);
        a.setDropDownViewResource(R.layout.spinner_dropdown_modern);
        return a;
    }

    /**
     * Maps null and the literal text "null" to an empty field, so a stored "null" appears as a
     * blank box, not as the word.
     */
    private static String text(String s) {
        return s == null || s.equals("null") ? "" : s;
    }

    private void load() {
        loading = true;
        appSett = (AppSetting) DaoService.getInstance(cont).executeService(
                "AppSetting", "get", new BaseEntity(1L), null);

        edtStoreName.setText(text(appSett.getStoreName()));
        // getPosition returns -1 for a value that is not in the list, and Math.max turns that into
        // the first entry. A stored currency missing from Constants.currency therefore shows, and
        // is saved as, the first currency.
        spinCurrency.setSelection(Math.max(0, currencyAdapter.getPosition(appSett.getCurrency())));
        edtContactName.setText(text(appSett.getContactName()));
        edtPhone.setText(text(appSett.getPhone()));
        edtStreet1.setText(text(appSett.getStreet1()));
        edtStreet2.setText(text(appSett.getStreet2()));
        edtArea.setText(text(appSett.getSuburb()));
        edtCity.setText(text(appSett.getCity()));
        edtPostcode.setText(text(appSett.getPostcode()));
        edtState.setText(text(appSett.getState()));
        spinCountry.setSelection(Math.max(0, countryAdapter.getPosition(appSett.getCountry())));

        String mode = SharedPrefrenceManager.getString(this,
                SharedPrefrenceManager.ITEM_LANGUAGE_MODE);
        spinLanguage.setSelection(Math.max(0, languageAdapter.getPosition(mode)));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cont);
        // When no bill number has been saved yet, the default 0 shows as "0", and the preview
        // reads "Next bill will be #1".
        edtInvoiceNo.setText(sp.getInt(Apputil.PREF_INVOICE_NO, 0) + "");

        swCustomer.setChecked(SharedPrefrenceManager.getBool(this,
                SharedPrefrenceManager.IS_USER_PROFILE_LAYOUT));
        swWeight.setChecked(SharedPrefrenceManager.getBool(this,
                SharedPrefrenceManager.IS_WEIGHT_SCALE_LAYOUT));
        swCash.setChecked(SharedPrefrenceManager.getBool(this,
                SharedPrefrenceManager.IS_CASH_CALCULATION_ENABLED));

        // clean baseline; programmatic setup can't mark the form dirty
        spinCurrency.setTag(spinCurrency.getSelectedItemPosition());
        spinCountry.setTag(spinCountry.getSelectedItemPosition());
        spinLanguage.setTag(spinLanguage.getSelectedItemPosition());
        // refreshPreview() does not touch the dirty flag, and setDirty(false) then resets the
        // marker to "All changes saved".
        refreshPreview();
        setDirty(false);
        // loading is cleared in a posted runnable, which runs after callbacks already queued on
        // the main thread, such as the spinners' first onItemSelected. Those callbacks therefore
        // still see loading as true.
        screen.post(new Runnable() {
            @Override public void run() {
                loading = false;
            }
        });
    }

    /**
     * Connects every input to changed(). Text fields also refresh the preview. Each spinner
     * compares the selected position with its baseline tag, and each switch row is made clickable.
     */
    private void watch() {
        TextWatcher tw = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
            }
            // Runs for each text change, so the preview updates as the user types.
            @Override public void afterTextChanged(Editable s) {
                refreshPreview();
                changed();
            }
        };
        for (EditText e : new EditText[]{edtStoreName, edtContactName, edtPhone, edtInvoiceNo,
                edtStreet1, edtStreet2, edtArea, edtCity, edtState, edtPostcode}) {
            e.addTextChangedListener(tw);
        }
        AdapterView.OnItemSelectedListener sl = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                Object tag = p.getTag();
                // The first callback that reports the baseline position from load() is ignored.
                // After any other selection the tag is cleared, so choosing the original value
                // again later still counts as a change.
                if (tag instanceof Integer && (Integer) tag == pos) return; // initial
                p.setTag(null);
                changed();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {
            }
        };
        spinCurrency.setOnItemSelectedListener(sl);
        spinCountry.setOnItemSelectedListener(sl);
        spinLanguage.setOnItemSelectedListener(sl);
        CompoundButton.OnCheckedChangeListener cl = new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                changed();
            }
        };
        for (final Switch sw : new Switch[]{swWeight, swCustomer, swCash}) {
            sw.setOnCheckedChangeListener(cl);
            // The nested conditional pairs each switch with its row. A tap anywhere on the row
            // flips the switch, which fires the checked listener and so changed().
            screen.findViewById(sw == swWeight ? R.id.rowSwAsWeight
                    : sw == swCustomer ? R.id.rowSwAsCustomer : R.id.rowSwAsCash)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            sw.setChecked(!sw.isChecked());
                        }
                    });
        }
    }

    /**
     * Edits count as changes only after load() has finished.
     */
    private void changed() {
        if (!loading) setDirty(true);
    }

    /**
     * Keeps the flag, the dot and the status text in step. Every change to the dirty state should
     * go through here.
     */
    private void setDirty(boolean d) {
        dirty = d;
        dotUnsaved.setVisibility(d ? View.VISIBLE : View.GONE);
        txtUnsaved.setText(d ? "Unsaved changes" : "All changes saved");
    }

    /**
     * Builds the live preview. The store name falls back to "Store name". Non-blank address parts
     * are joined with single spaces in the order street1, street2, area, city, postcode, state, so
     * "12 Main St", "", "North", "Town" gives "12 Main St North Town", and an address with no
     * parts is hidden.
     */
    private void refreshPreview() {
        String name = edtStoreName.getText().toString().trim();
        ((TextView) screen.findViewById(R.id.txtAsPrevName))
                .setText(name.length() > 0 ? name : "Store name");
        StringBuilder addr = new StringBuilder();
        for (EditText e : new EditText[]{edtStreet1, edtStreet2, edtArea,
                edtCity, edtPostcode, edtState}) {
            String t = e.getText().toString().trim();
            if (t.length() > 0) addr.append(addr.length() > 0 ? " " : "").append(t);
        }
        TextView tv = (TextView) screen.findViewById(R.id.txtAsPrevAddress);
        tv.setText(addr.toString());
        tv.setVisibility(addr.length() > 0 ? View.VISIBLE : View.GONE);
        ((TextView) screen.findViewById(R.id.txtAsPrevPhone))
                .setText("Contact No.: " + edtPhone.getText().toString().trim());
        // Text that is empty, not a number, or outside int range fails to parse and becomes -1.
        // "41" shows "Next bill will be #42", and "-1", "abc" or "" shows the prompt for a number
        // of 0 or more.
        int n;
        try {
            n = Integer.parseInt(edtInvoiceNo.getText().toString().trim());
        } catch (Exception e) {
            n = -1;
        }
        txtNextBill.setText(n >= 0 ? "Next bill will be #" + (n + 1)
                : "Enter a number (0 or more)");
    }

    /**
     * An empty, non-numeric or negative bill number stops the save before anything is written. "5"
     * is accepted, while "-3" or "x" shows the field error and a toast. On success the preferences
     * are written before the AppSetting record is updated.
     */
    private void save() {
        String invoice = edtInvoiceNo.getText().toString().trim();
        int invoiceNo = -1;
        try {
            invoiceNo = Integer.parseInt(invoice);
        } catch (Exception ignored) {
        }
        if (invoice.length() == 0 || invoiceNo < 0) {
            edtInvoiceNo.setError("Enter a valid bill number");
            Toast.makeText(cont, "Enter a valid bill number.", Toast.LENGTH_LONG).show();
            return;
        }
        SharedPrefrenceManager.setBool(this,
                SharedPrefrenceManager.IS_WEIGHT_SCALE_LAYOUT, swWeight.isChecked());
        SharedPrefrenceManager.setBool(this,
                SharedPrefrenceManager.IS_USER_PROFILE_LAYOUT, swCustomer.isChecked());
        SharedPrefrenceManager.setBool(this,
                SharedPrefrenceManager.IS_CASH_CALCULATION_ENABLED, swCash.isChecked());
        // If no language is selected, the default mode is stored.
        Object sel = spinLanguage.getSelectedItem();
        SharedPrefrenceManager.setString(this,
                SharedPrefrenceManager.ITEM_LANGUAGE_MODE,
                sel == null ? SharedPrefrenceManager.ITEM_LANGUAGE_DEFAULT : sel.toString());
        // synchronous commit
        PreferenceManager.getDefaultSharedPreferences(cont).edit()
                .putInt(Apputil.PREF_INVOICE_NO, invoiceNo).commit();

        // Text fields are trimmed before they are stored, so leading and trailing spaces are never
        // saved.
        appSett.setStoreName(edtStoreName.getText().toString().trim());
        appSett.setCurrency(spinCurrency.getSelectedItem().toString().trim());
        appSett.setContactName(edtContactName.getText().toString().trim());
        appSett.setPhone(edtPhone.getText().toString().trim());
        appSett.setStreet1(edtStreet1.getText().toString().trim());
        appSett.setStreet2(edtStreet2.getText().toString().trim());
        appSett.setSuburb(edtArea.getText().toString().trim());
        appSett.setCity(edtCity.getText().toString().trim());
        appSett.setPostcode(edtPostcode.getText().toString().trim());
        appSett.setState(edtState.getText().toString().trim());
        appSett.setCountry(spinCountry.getSelectedItem().toString().trim());

        // The record is updated in place, and only then is the form marked clean.
        DaoService.getInstance(cont).executeService("AppSetting", "update", appSett, null);
        setDirty(false);
        Toast.makeText(cont, "Settings saved.", Toast.LENGTH_SHORT).show();
    }

    /**
     * This activity is closed and SellActivity is started with CLEAR_TOP and SINGLE_TOP. If
     * SellActivity is already in the task, the activities above it are removed and the existing
     * instance receives the intent, so no new copy is created.
     */
    private void goToSell() {
        finish();
        Intent intent = new Intent(cont, SellActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * With no unsaved edits it leaves at once. Otherwise "Discard" leaves without saving, and
     * "Keep editing" has no listener, so it only closes the dialog.
     */
    private void leave() {
        if (!dirty) {
            goToSell();
            return;
        }
        new AlertDialog.Builder(cont)
                .setTitle("Discard changes?")
                .setMessage("Your changes to the settings haven't been saved.")
                .setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        goToSell();
                    }
                })
                .setNegativeButton("Keep editing", null)
                .show();
    }

    /**
     * The dirty flag is stored here and restored in onCreate, because the views' own state
     * restoration arrives while loading is still true and would not mark the form dirty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("dirty", dirty);
    }

    /**
     * The back key goes through leave(), so it also asks about unsaved edits and ends on
     * SellActivity instead of simply going back.
     */
    @Override
    public void onBackPressed() {
        leave();
    }
}
