package com.selrolia.offlinefruitvegpos.feature.sell.current;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.Area;
import com.selrolia.offlinefruitvegpos.data.model.Customer;
import com.selrolia.offlinefruitvegpos.data.model.Pincode;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEControllerCallback;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialListener;
import com.selrolia.offlinefruitvegpos.ui.Apputil;
import com.selrolia.offlinefruitvegpos.ui.AutoCompleteProfessionalAdapter;
import com.selrolia.offlinefruitvegpos.ui.TaskDoneCallBack;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The sell screen handles the cart, customer details, bill discount and price entry, and receives
 * callbacks from BLE, Bluetooth serial and USB serial scales.
 */
public class SellActivity extends PocketClinicalBaseActivity  implements  BLEControllerCallback, TaskDoneCallBack, ServiceConnection, SerialListener , B_SerialListener {

    private static ListView lvprdcurrentsell;
    private static View rowSellTax;
    private static TextView txtCartCount;

    private View layCartHeader;

    private LinearLayout sellLayout;
    public static int counter=0;

    static AutoCompleteTextView edtsalecustomerdiscount;
    private Button btnclearmobile;
    static AutoCompleteTextView edtsalecustmobile;

    private AutoCompleteTextView edtsalecustomerdId;
    private AutoCompleteTextView edtsalecustname;


    private LinearLayout linearLayoutUserProfile;
    AutoCompleteProfessionalAdapter adapter;

    static Context cont;

    /**
     * The cart lines and totals are static, so they outlive this activity instance and are shared
     * with anything that reads these fields.
     */
    public static List<StockBeanSellItemDetail> sbsidlist=new ArrayList<>();
    public static StockBeanSellItemDetail sbsid=new StockBeanSellItemDetail();
    public static StockBeanTotal sbtot=new StockBeanTotal();

    static List<Customer> bydaylist55 = new ArrayList<>();


    /**
     * Amounts are shown with exactly two decimals, e.g. 12.5 as "12.50".
     */
    protected static NumberFormat formatter = new DecimalFormat("#0.00");

    Dialog dialog;

    LinearLayout viewchange;

    private Spinner spinsellarea;
    private ArrayAdapter<String> adapterArea;
    private Spinner spinsellpincode;
    private ArrayAdapter<String> adapterPincode;

    private void setUpRedesign() {
        rowSellTax = sellLayout.findViewById(R.id.rowSellTax);
        txtCartCount = sellLayout.findViewById(R.id.txtCartCount);
        layCartHeader = sellLayout.findViewById(R.id.layCartHeader);

        View back = sellLayout.findViewById(R.id.txtCartBack);
        if (back != null) back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                View h = sellLayout.findViewById(R.id.viewchange);
                // Back only acts while the cart list is visible. It reuses the toggle's own click
                // handler rather than switching views here.
                if (h != null && lvprdcurrentsell != null && lvprdcurrentsell.getVisibility() == View.VISIBLE) {
                    h.performClick();
                }
            }
        });

        View profile = sellLayout.findViewById(R.id.linearLayoutUserProfile);
        if (profile != null) profile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showCustomerDialog(); }
        });

        // One watcher is shared by name, mobile and discount, so any edit refreshes the strip.
        TextWatcher tw = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { updateCustomerStrip(); }
        };
        if (edtsalecustname != null) edtsalecustname.addTextChangedListener(tw);
        if (edtsalecustmobile != null) edtsalecustmobile.addTextChangedListener(tw);
        if (edtsalecustomerdiscount != null) edtsalecustomerdiscount.addTextChangedListener(tw);
        updateCustomerStrip();
        updateCartHeader();
    }

    private void updateCartHeader() {
        if (layCartHeader != null && lvprdcurrentsell != null) {
            // The cart header mirrors the list's visibility and has to be called again whenever
            // the list is shown or hidden.
            layCartHeader.setVisibility(lvprdcurrentsell.getVisibility());
        }
    }

    private void updateCustomerStrip() {
        TextView nm = sellLayout.findViewById(R.id.txtCustStripName);
        TextView sub = sellLayout.findViewById(R.id.txtCustStripSub);
        TextView disc = sellLayout.findViewById(R.id.txtCustStripDisc);
        if (nm == null || sub == null || disc == null) return;

        String cust = edtsalecustname == null ? "" : edtsalecustname.getText().toString().trim();
        String mob = edtsalecustmobile == null ? "" : edtsalecustmobile.getText().toString().trim();
        String dsc = edtsalecustomerdiscount == null ? "" : edtsalecustomerdiscount.getText().toString().trim();

        // With neither name nor mobile the strip reads as a walk-in. The name takes priority, and
        // the mobile shows as a second line only when both are present.
        if (cust.length() == 0 && mob.length() == 0) {
            nm.setText("Walk-in customer");
            sub.setText("\u00b7 tap to add");
        } else {
            nm.setText(cust.length() > 0 ? cust : mob);
            sub.setText((cust.length() > 0 && mob.length() > 0) ? "\u00B7 " + mob : "");
        }

        double d = 0;
        // Empty or non-numeric text counts as no discount, and the badge is hidden.
        try { d = Double.parseDouble(dsc); } catch (Exception e) { /* no discount */ }
        if (d > 0) {
            // A trailing ".00" is dropped, so 5 shows as "5%" while 2.5 shows as "2.50%".
            disc.setText("Cust disc " + formatter.format(d).replaceAll("\\.00$", "") + "%");
            disc.setVisibility(View.VISIBLE);
        } else {
            disc.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if the customer panel is missing or has no parent view group to return to.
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
        // A view can have only one parent, so the customer fields are detached from their screen
        // position before being placed in the dialog body; the same panel object moves, so entered
        // text stays with it.
        home.removeView(panel);
        panel.setVisibility(View.VISIBLE);
        body.addView(panel, 0);
        d.findViewById(R.id.btnCustDialogClear).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (btnclearmobile != null) btnclearmobile.performClick(); }
        });
        d.findViewById(R.id.btnCustDialogDone).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); }
        });
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                body.removeView(panel);
                // Hidden again once back on the screen; the summary strip stands in for it there.
                panel.setVisibility(View.GONE);
                // Put back at the remembered index, clamped to the current child count so the
                // insert cannot go past the end if the parent lost children meanwhile.
                home.addView(panel, Math.min(homeIndex, home.getChildCount()));
                // The strip and the totals are recomputed on every dismiss, whether the dialog was
                // closed by Done, by back or by tapping outside.
                updateCustomerStrip();
                refreshTotal();
            }
        });
        d.show();
    }

    /**
     * Applies a bill-level discount as a percent, as an amount, or as a new target subtotal.
     */
    private void openBillDiscountDialog() {

        // A discount can only be opened while the cart has at least one line.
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
            // Any stored type other than "P" opens in amount mode; the new-subtotal option is
            // never preselected.
            if (sbtot.getDisctype().equalsIgnoreCase("P")) {
                radiodiscpercent.setChecked(true);
                radiodiscamount.setChecked(false);
                radiodiscsubtotal.setChecked(false);
            } else {
                radiodiscpercent.setChecked(false);
                radiodiscamount.setChecked(true);
                radiodiscsubtotal.setChecked(false);
            }
            // This is set before the text watcher is attached, so the preview is run by hand
            // further down.
            editTextdisc.setText(formatter.format(sbtot.getDisc()));
            editTextdisc.setHint("Discount %");
            final double billBase = sbtot.getSubtot() + sbtot.getTaxtot();
            txtinfo.setText("Subtotal " + formatter.format(sbtot.getSubtot())
                    + (sbtot.getTaxtot() > 0 ? " + tax " + formatter.format(sbtot.getTaxtot()) : ""));

            final TextView txtPrevFrom = (TextView) view.findViewById(R.id.txtDiscPreviewFrom);
            final TextView txtPrevTo = (TextView) view.findViewById(R.id.txtDiscPreviewTo);
            final Runnable preview = new Runnable() {
                @Override public void run() {
                    double v = 0;
                    try { v = Double.parseDouble(editTextdisc.getText().toString().trim()); } catch (Exception e) { }
                    double disc;
                    // Percent mode rounds the discount down to whole paise, e.g. base 123.45 at
                    // 10% gives floor(1234.5) / 100 = 12.34. The base here includes tax.
                    if (radiodiscpercent.isChecked()) disc = (double) Math.floor((billBase * v)) / 100;
                    else if (radiodiscsubtotal.isChecked()) disc = sbtot.getSubtot() - v;
                    else disc = v;
                    txtPrevFrom.setText(formatter.format(billBase));
                    // The discount is clamped at zero, so the preview never shows a total above
                    // the base.
                    txtPrevTo.setText(formatter.format(billBase - Math.max(disc, 0)));
                }
            };
            editTextdisc.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
                @Override public void afterTextChanged(Editable s) { preview.run(); }
            });

            RadioGroup.OnCheckedChangeListener typeChanged = new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.radiodiscsubtotal) {
                        editTextdisc.setHint("New Subtotal (Rs.)");
                        // Switching to new-subtotal mode replaces the field with the current
                        // subtotal, so editing starts from "no discount".
                        editTextdisc.setText(formatter.format(sbtot.getSubtot()));
                    } else if (checkedId == R.id.radiodiscamount) {
                        editTextdisc.setHint("Discount Amount (Rs.)");
                    } else {
                        editTextdisc.setHint("Discount %");
                    }
                    preview.run();
                }
            };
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
            // The first preview is needed because neither listener has fired yet.
            preview.run();
            RadioGroup radioGroup1 = (RadioGroup) view.findViewById(R.id.radioGroup1);
            // The listener is attached after the radios were preset above, so that preset does not
            // overwrite the field with the subtotal.
            radioGroup1.setOnCheckedChangeListener(typeChanged);
            btnok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    String disc = editTextdisc.getText().toString().trim();
                    if (disc.length() > 0) {
                        Double disamt = Double.parseDouble(disc);

                        String stype;
                        if (radiodiscpercent.isChecked() == true) {
                            stype = "P";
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
                            // Converted to a plain amount, e.g. subtotal 500 with new subtotal 450
                            // stores 50 as type "R". Reopening the dialog therefore shows it in
                            // amount mode.
                            disamt = curSub - disamt;
                        } else {
                            stype = "R";
                        }
                        // counter is 1 while a bill discount is set; the remove button sets it
                        // back to 0.
                        counter = 1;
                        // Only type and value are stored here; the total discount is reset to 0
                        // and refreshTotal runs after both are set.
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
            btncancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // counter follows whether the field holds text; sbtot is left unchanged on
                    // cancel.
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

    private void loadArea(Spinner spnarambh) {
        // The row count is read first and used as the record limit, so the find call returns every
        // area.
        Long countc = (Long) DaoService.getInstance(cont).executeService("Area", "count", new Area(), null);

        ExtraParams xparam = new ExtraParams();
        xparam.setMaxrecord(countc);

        List<Area> arambhlist = (List<Area>) DaoService.getInstance(cont).executeService("Area", "find", new Area(), xparam);

        List<String> list = new ArrayList<String>();

        // Position 0 is always the placeholder, so real areas start at 1.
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

            // A saved area that is not in the list gives -1 here. The catch selects the
            // placeholder only if setSelection throws.
            int index = adapterArea.getPosition(strvalPrefer);
            spinsellarea.setSelection(index);
        } catch (Exception e) {
            spinsellarea.setSelection(0);
        }
    }


    private void reFreshList() {
        try {
            bydaylist55.clear();
            Long countc = (Long) DaoService.getInstance(cont).executeService("Customer", "count", new Customer(), null);

            ExtraParams xparam = new ExtraParams();
            xparam.setMaxrecord(countc);
            // The field is replaced by the returned list. The clear above only empties the
            // previous list.
            bydaylist55= (List<Customer>) DaoService.getInstance(cont).executeService("Customer", "find", new Customer(), xparam);

            // One adapter backs the mobile, id and name fields, so a match can be picked from any
            // of them.
            AutoCompleteProfessionalAdapter adapter = new AutoCompleteProfessionalAdapter(this,
                    R.layout.row_ac_professional, bydaylist55);
            edtsalecustmobile.setAdapter(adapter);
            edtsalecustomerdId.setAdapter(adapter);
            edtsalecustname.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }catch (Exception e){ e.printStackTrace();}
    }

    private void loadPincode(Spinner spnarambh) {
        // The same count-then-find pattern as for areas, so every pincode is listed.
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
     * Price-edit products either reuse the price of their cart line or ask for one. Other products
     * go straight to the fixed-price path.
     */
    protected void OnClickQuickKeys22(String tag, Product mArrayListProduct2) {
        System.out.println("Click by OnClickQuickKeys22=========");

        final Product prd = mArrayListProduct2;
        String prcedt = prd.getPrdPriceEdit();
         System.out.println("prcedt=="+prcedt+",name=="+prd.getPrdShortName());


        if (prcedt.equalsIgnoreCase("yes")) {
            int flg;
            double despri = 0.00;

            double pricemain;
            // The unit price is retail price divided by the product's base, e.g. retail 60 with
            // base "1000" gives 0.06. The base is parsed from text on every click.
            despri = ((prd.getPrdRetailPrice() * 1.0) / (Double.parseDouble(prd.getBase())));

            pricemain = ((prd.getPrdRetailPrice() * 1.0) / (Double.parseDouble(prd.getBase())));

            flg = 0;

            // the last cart line of the same item supplies the price
            if (sbsidlist.size() > 0) {

                for (int n = 0; n < sbsidlist.size(); n++) {

                    // The loop reuses the shared sbsid field, so afterwards it refers to the last
                    // cart line looked at, not a new item.
                    sbsid = sbsidlist.get(n);
                    if (sbsid.getSbItemshortName().equalsIgnoreCase(prd.getPrdShortName())) {

                        despri = sbsid.getSbItemPrice();

                        pricemain = sbsid.getSbItemPrice();

                        flg++;
                    }
                }
            }

            // A product already in the cart reuses that line's price without prompting. Only a
            // first add asks for a price.
            if (flg > 0) {

                methodwithpriceedit22(despri, pricemain, mArrayListProduct2);


            } else {
                double despri1 = 0.00;

                final double pricemain1;
                despri1 = ((prd.getPrdRetailPrice() * 1.0) / (Double.parseDouble(prd.getBase())));

                pricemain1 = ((prd.getPrdRetailPrice() * 1.0) / (Double.parseDouble(prd.getBase())));

                AlertDialog.Builder alert = new AlertDialog.Builder(cont);

                alert.setTitle("Add Item Price");

                final EditText input77 = new EditText(cont);
                alert.setView(input77);
                input77.setSelectAllOnFocus(true);
                input77.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // The prompt is prefilled with the computed unit price, with no rounding.
                input77.setText("" + despri1);
                alert.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String str = input77.getText().toString().trim();
                        if (str != null && str.length() > 0) {

                            double despri2=0;
                            try {
                                despri2 = Double.parseDouble(str);
                            }catch (Exception e) { Toast.makeText(cont, "You Enter Invalid Formate!!!", Toast.LENGTH_LONG).show(); }
                            // Text that fails to parse leaves the value at 0, so it is refused
                            // here along with zero and negative prices.
                            if (despri2 > 0) {


                                // The typed price goes in as the selling price, and the computed
                                // unit price goes in as the reference.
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
}
