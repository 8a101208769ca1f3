/*
 * Records a stock purchase from a vendor. Products are picked from a quick-key grid, filtered
 * either by the selected category or by a free-text search, and each added line is held in the
 * shared static list sbsidlistpp, which drives the running totals. Saving inserts a Purchase, then
 * for each line raises the matching OpenStock closing balance, writes a ledger entry and inserts a
 * PurchaseProduct row. Views, the context and the item lists are static so that the static helpers
 * can refresh the grid, list and totals, which means onCreate must assign them before any helper
 * runs. The weight-scale link follows the activity lifecycle.
 */
package com.selrolia.offlinefruitvegpos.feature.purchase.entry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.BaseUnit;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.Ladger;
import com.selrolia.offlinefruitvegpos.data.model.OpenStock;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.model.Purchase;
import com.selrolia.offlinefruitvegpos.data.model.PurchaseProduct;
import com.selrolia.offlinefruitvegpos.data.model.Vendor;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.feature.purchase.vendor.VendorDialog;
import com.selrolia.offlinefruitvegpos.hardware.scale.WeightScaleLink;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.DeviceScanActivityNew;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.activity.BluetoothDeviceActivity;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.activity.DeviceActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PurchaseActivity
        extends PocketClinicalBaseActivity {
    private ImageButton btnaddvendor;

    // layout
    private LinearLayout sellLayout;
    /**
     * Tapping this toggles between the quick-key grid and the list of current items; exactly one
     * of the two is visible after each tap.
     */
    private LinearLayout viewchange;

    // Category
    public static Map<String, Category> categoryMap = new HashMap<>();
    protected Category catgry;

    //Vendor
    private static Spinner spinvendor;
    /**
     * Rebuilt on every loadVendor call; its positions line up with vendname, so a spinner index is
     * also a vendname index.
     */
    private ArrayAdapter<String> adaptervendor;
    /**
     * Vendor display names in the same order as the spinner, cleared and refilled by loadVendor
     * and searched by name after a vendor is added.
     */
    private List<String> vendname = new ArrayList<>();
    /**
     * Vendor attached to the purchase being saved; it is replaced on each save by the first stored
     * vendor whose name matches the spinner text.
     */
    protected Vendor vendpp;

    /**
     * Optional bill number typed by the user; non-numeric text is stored as 0.
     */
    private EditText edtpurbillno;
    // PAY
    private ImageButton btnsellpay;

    // -- sell screen
    private static Spinner spinsellcategory;
    private ImageButton btnsellclear;
    private ArrayAdapter<String> adaptersellcategory;
    private static ListView lvprdcurrentsell;
    private static TextView txttotal;
    private static TextView txttotalqty;
    private static TextView txtitemcount;
    private static TextView txtSaveLabel;
    private static GridView gridViewQuickKeys;
    /**
     * Products behind the quick-key grid, in the same order as prdtitles1 and prdImagePath1, so
     * grid position i maps to products1 index i.
     */
    private static List<Product> products1;
    private static EditText searchproduct;
    private LinearLayout gridpart;
    // quick sell
    static QuickKeysAdapterPP quickadd1;
    /**
     * Set to the activity in onCreate; every static helper passes it to DaoService and to
     * adapters, so none of them can run before onCreate.
     */
    static Context cont;
    /**
     * Static so the lifecycle callbacks can reach it; each callback checks for null before use.
     */
    static WeightScaleLink scaleLink;

    /**
     * Grid labels and image paths, rebuilt from prdtitles1 and prdImagePath1 by
     * refreshQuickKeysGrid.
     */
    static List<String> quicknames1 = new ArrayList<String>();
    static List<String> quickimages1 = new ArrayList<String>();

    /**
     * Parallel lists filled by viewQuickKeys: a title and an image path, or the text "No Image",
     * for each product in products1.
     */
    static List<String> prdtitles1 = new ArrayList<String>();
    static List<String> prdImagePath1 = new ArrayList<String>();

    /**
     * The fixed US symbols keep a dot as the decimal separator whatever the device locale; the
     * pattern always gives two decimals and at least one integer digit, so 0.5 prints as "0.50".
     */
    protected static NumberFormat formatter = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
    // product selected items data
    static List<StockBeanPurchaseItemDetail> sbsidlistpp = new ArrayList<StockBeanPurchaseItemDetail>();
    /**
     * Cursor into sbsidlistpp; refreshTotal and the save loop reassign it while walking the list,
     * so after either it points at the last item visited.
     */
    public static StockBeanPurchaseItemDetail sbsidpp = new StockBeanPurchaseItemDetail();
    /**
     * Carries the grand total that the save handler writes to the Purchase; refreshTotal and
     * clearSellItem replace it with a new object rather than changing it in place.
     */
    public static StockBeanTotalPP sbtotpp = new StockBeanTotalPP();
    private static PrdPurchaseListAdapter adapterprdsellpp;
    /**
     * Reset to 0 in onCreate and in clearSellItem.
     */
    public static int counter;
    protected PurchaseProduct purchaseProduct;
    /**
     * Debounces the search box: each text change cancels the pending run and schedules a new one,
     * so quickly typing "app" triggers only one product query, 300 ms after the last key.
     */
    private final Handler searchHandler = new Handler();
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            viewQuickKeys();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("on create");
        // Permits all operations on the UI thread, where every DaoService query in this screen
        // runs.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build();
        StrictMode.setThreadPolicy(threadPolicy);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The purchase screen is inflated and added to dataContainer, which the base activity
        // supplies, rather than set as the content view.
        sellLayout = (LinearLayout) layoutInflater.inflate(R.layout.purchaselandscape, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        sellLayout.setLayoutParams(layoutParams);

        // Add layout to data container
        dataContainer.addView(sellLayout);
        // cont must be set before the loaders below, because they pass it to DaoService and the
        // adapters.
        cont = this;
        DaoService.getInstance(this);
        spinvendor = (Spinner) sellLayout.findViewById(R.id.spinvendor);
        btnaddvendor = (ImageButton) sellLayout.findViewById(R.id.btnaddvendor);
        edtpurbillno = (EditText) sellLayout.findViewById(R.id.edtpurbillno);
        spinsellcategory = (Spinner) sellLayout.findViewById(R.id.spinsellcategory);

        counter = 0;

        btnsellpay = (ImageButton) sellLayout.findViewById(R.id.btnsellpay);
        btnsellclear = (ImageButton) sellLayout.findViewById(R.id.btnsellclear);

        gridViewQuickKeys = (GridView) sellLayout.findViewById(R.id.gridViewQuickKeys);

        txttotal = (TextView) sellLayout.findViewById(R.id.txttotal);
        txtitemcount = (TextView) sellLayout.findViewById(R.id.txtitemcount);
        txttotalqty = (TextView) sellLayout.findViewById(R.id.txttotalqty);
        txtSaveLabel = (TextView) sellLayout.findViewById(R.id.txtSaveLabel);

        searchproduct = (EditText) sellLayout.findViewById(R.id.searchproduct);

        viewchange = (LinearLayout) sellLayout.findViewById(R.id.viewchange);
        gridpart = (LinearLayout) sellLayout.findViewById(R.id.gridpart);
        // Order matters here: the scale link is created first, categories and vendors are loaded,
        // and then the category listener is attached in otherMethod. The list view is looked up
        // before loadListview uses it.
        setUpWeightScale();
        loadCategory(spinsellcategory);
        loadVendor(spinvendor);
        otherMethod();

        lvprdcurrentsell = (ListView) sellLayout.findViewById(R.id.lvprdcurrentsell);
        loadListview();

        payBillMethod(btnsellpay);

        viewchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isAppLayout = gridpart.getVisibility() == View.VISIBLE;
                if (isAppLayout) {
                    gridpart.setVisibility(View.GONE);
                    lvprdcurrentsell.setVisibility(View.VISIBLE);
                } else {
                    gridpart.setVisibility(View.VISIBLE);
                    lvprdcurrentsell.setVisibility(View.GONE);

                }
            }
        });

        searchproduct.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Drops any query still pending from an earlier keystroke before scheduling a new
                // one.
                searchHandler.removeCallbacks(searchRunnable);
                searchHandler.postDelayed(searchRunnable, 300);
            }
        });

        // Keeps the soft keyboard hidden when the screen opens, even though the search box is
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        btnaddvendor.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // After a new vendor is saved, the spinner is reloaded from the database and the
                // new name selected; indexOf returns the first match, so with duplicate names the
                // earliest one is chosen, and if the name is absent the selection stays unchanged.
                VendorDialog.show(PurchaseActivity.this, null, new VendorDialog.OnVendorSaved() {
                    @Override
                    public void onSaved(Vendor vendor) {
                        loadVendor(spinvendor);
                        int i = vendname.indexOf(vendor.getVendNamenew());
                        if (i >= 0) spinvendor.setSelection(i);
                    }
                });
            }
        });
    }

    /**
     * The weight-scale preference only controls whether the display block is visible; the scale
     * link and the connect and disconnect buttons are set up either way.
     */
    private void setUpWeightScale() {
        boolean weightLayout = SharedPrefrenceManager.getBool(
                this,
                SharedPrefrenceManager.IS_WEIGHT_SCALE_LAYOUT);
        View displayBlock = sellLayout.findViewById(R.id.Display);
        displayBlock.setVisibility(weightLayout ? View.VISIBLE : View.GONE);

        scaleLink = new WeightScaleLink(
                this,
                (TextView) sellLayout.findViewById(R.id.WtDisplay),
                (TextView) sellLayout.findViewById(R.id.MuDisplay)
        );
        scaleLink.onCreate();

        sellLayout.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScaleTypeDialog();
            }
        });

        sellLayout.findViewById(R.id.btn_Disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(PurchaseActivity.this)
                        .setTitle("Disconnect scale")
                        .setMessage("Disconnect the weight scale?")
                        .setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                scaleLink.disconnectByUser();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });
    }

    /**
     * Lets the user choose USB, classic Bluetooth or Bluetooth LE; each choice closes the dialog
     * before opening the matching device picker.
     */
    private void showScaleTypeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.weigh_scale_select_dialog);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        dialog.findViewById(R.id.btnWeighScaleCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnUsb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openScalePicker(DeviceActivity.class);
            }
        });
        dialog.findViewById(R.id.btnBluetooth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openScalePicker(BluetoothDeviceActivity.class);
            }
        });
        dialog.findViewById(R.id.btnBluetoothBle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openScalePicker(DeviceScanActivityNew.class);
            }
        });

        dialog.show();
    }

    /**
     * The extra flag is passed so that the picker can tell it was opened from this purchase
     * screen.
     */
    private void openScalePicker(Class<?> activity) {
        Intent scanIntent = new Intent(this, activity);
        scanIntent.putExtra("scale_return_to_purchase", true);
        startActivity(scanIntent);
    }

    /**
     * A picker reports a new device by re-delivering an intent to this activity with
     * scale_device_changed set; only then is the scale reconnected. setIntent makes later
     * getIntent calls see this intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("scale_device_changed", false)
                && scaleLink != null) {
            scaleLink.reconnectAfterDeviceChange();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (scaleLink != null) scaleLink.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scaleLink != null) scaleLink.onResume();
    }

    /**
     * The scale link is paused and stopped before the superclass call, mirroring start and resume,
     * where it runs after the superclass.
     */
    @Override
    protected void onPause() {
        if (scaleLink != null) scaleLink.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (scaleLink != null) scaleLink.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending debounced search so it cannot query or touch views after the activity
        // is gone.
        searchHandler.removeCallbacks(searchRunnable);
        if (scaleLink != null) scaleLink.onDestroy();
        super.onDestroy();
    }

    /** Last recorded purchase price for an item (0 if never purchased). */
    static double lastPurchaseRate(int itemId, String itemName) {
        try {
            // Newest row first by descending id, ignoring zero or negative prices. If no row
            // matches the item id, it tries again by item name through a SelectArg, and if that
            // also finds nothing or an exception is thrown, the result is 0.
            Dao<PurchaseProduct, Long> ppSd = DaoService.dbHelper.getDaoEx(PurchaseProduct.class);
            QueryBuilder<PurchaseProduct, Long> qb = ppSd.queryBuilder();
            qb.orderBy("id", false);
            qb.where().eq("pitmid", itemId).and().gt("pitem_price", 0);
            PurchaseProduct prts = qb.queryForFirst();
            if (prts == null && itemName != null) {
                qb = ppSd.queryBuilder();
                qb.orderBy("id", false);
                qb.where().eq("pitem_name", new SelectArg(itemName)).and().gt("pitem_price", 0);
                prts = qb.queryForFirst();
            }
            return (prts == null || prts.getPitemPrice() == null) ? 0d : prts.getPitemPrice();
        } catch (Exception e) {
            return 0d;
        }
    }

    /** Current closing stock for an item (0 if unknown). */
    static double currentStock(int itemId) {
        try {
            // The probe carries only the item id. The total OpenStock row count is used as the
            // record limit so the find is not capped, and the loop then adds closing balances only
            // from rows whose id equals itemId; for example, rows of 4 and 6 give 10. Any failure
            // gives 0.
            OpenStock stob = new OpenStock();
            stob.setOsprid(itemId);
            long osCount = (long) DaoService.getInstance(cont).executeService("OpenStock", "count", new OpenStock(), null);
            ExtraParams osexp = new ExtraParams();
            osexp.setMaxrecord(osCount);
            List<OpenStock> stockList = (List<OpenStock>) DaoService.getInstance(cont).executeService("OpenStock", "find", stob, osexp);
            Iterator<OpenStock> iterator = stockList.iterator();
            double tot = 0d;
            while (iterator.hasNext()) {
                OpenStock nwsb = iterator.next();
                if (nwsb.getOsprid() == itemId) {
                    tot += nwsb.getOsclosebal();
                }
            }
            return tot;
        } catch (Exception e) {
            return 0d;
        }
    }

    /**
     * Loads every vendor by first counting them and using the count as the record limit, then
     * refills the shared vendname list and attaches a fresh adapter.
     */
    private void loadVendor(Spinner sp) {
        long Vcounter = (long) DaoService.getInstance(cont).executeService("Vendor", "count", new Vendor(), null);
        ExtraParams Vexp = new ExtraParams();
        Vexp.setMaxrecord(Vcounter);

        List<Vendor> vndrlst = (List<Vendor>) DaoService.getInstance(cont).executeService("Vendor", "find", new Vendor(), Vexp);
        vendname.clear();
        for (Vendor vndr : vndrlst) {
            vendname.add(vndr.getVendNamenew());
        }
        adaptervendor = new ArrayAdapter<String>(cont, R.layout.spinner_item_modern,
                vendname);
        adaptervendor.setDropDownViewResource(R.layout.spinner_dropdown_modern);
        sp.setAdapter(adaptervendor);
        adaptervendor.notifyDataSetChanged();
    }

    /**
     * Back closes this screen and moves the task behind other apps; every other key returns false
     * without going to the superclass, so this method does not consume it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Go back to launcher
            finish();
            moveTaskToBack(true);
            return true;
        }
        return false;
    }

    private void payBillMethod(View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no items, only an information dialog is shown. With items but no vendor
                // selected, the save stops with a toast before anything is written.
                try {
                    if (sbsidlistpp.size() > 0) {
                        if (spinvendor.getSelectedItem() == null) {
                            Toast.makeText(cont, "Add a vendor first.", Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        Purchase purch = new Purchase();
                        Calendar c = Calendar.getInstance();
                        // Formatting and then parsing the current time drops the seconds and
                        // milliseconds, so 14:05:37.412 is stored as 14:05:00.000; if the parse
                        // fails, the date stays null.
                        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        String formattedDate = df.format(c.getTime());
                        Date parsdte = null;
                        try {
                            parsdte = df.parse(formattedDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        int billnop = 0;
                        String snop = edtpurbillno.getText().toString().trim();
                        // Blank or non-numeric bill text leaves billnop at 0; for example, "12A"
                        // saves as 0.
                        if (snop.length() > 0) {
                            try {
                                billnop = Integer.parseInt(snop);
                            } catch (Exception e) {
                            }
                        }

                        purch.setBillidp(billnop);
                        // The grand total comes from sbtotpp, which refreshTotal last set, rather
                        // than being summed again here.
                        purch.setGrandTotalp(sbtotpp.getTot());
                        purch.setPaymentDatep(parsdte);

                        String vendtitle = spinvendor.getSelectedItem().toString();
                        if (vendtitle.length() > 0) {
                            long vndCounter = (long) DaoService.getInstance(cont).executeService("Vendor", "count", new Vendor(), null);
                            ExtraParams vndexp = new ExtraParams();
                            vndexp.setMaxrecord(vndCounter);
                            vendpp = new Vendor();
                            vendpp.setVendNamenew(vendtitle);

                            // Looks vendors up by name and takes the first match; with no match,
                            // vendpp stays the probe object holding only the name.
                            List<Vendor> vndlst = (List<Vendor>) DaoService.getInstance(cont).executeService("Vendor", "find", vendpp, vndexp);
                            if (vndlst.size() > 0) {
                                vendpp = vndlst.get(0);
                            }
                        }
                        purch.setVendorForeignp(vendpp);

                        // The purchase is inserted before any line items, so each PurchaseProduct,
                        // and each ledger entry's id reference, can point at it.
                        DaoService.getInstance(cont).executeService("Purchase", "insert", purch, null);

                        for (int i = 0; i < sbsidlistpp.size(); i++) {
                            purchaseProduct = new PurchaseProduct();
                            sbsidpp = sbsidlistpp.get(i);

                            try {
                                // Stock rows are searched by both id and short name, and only rows
                                // whose id equals the line's item id are updated. If no row
                                // matches, stock and the ledger are left unchanged, but the
                                // purchase line is still saved.
                                long dsCount = (long) DaoService.getInstance(cont).executeService("OpenStock", "count", new OpenStock(), null);
                                ExtraParams dsexp = new ExtraParams();
                                dsexp.setMaxrecord(dsCount);
                                OpenStock stob = new OpenStock();
                                stob.setOsprid(sbsidpp.getSbItemId());
                                stob.setOsprname(sbsidpp.getSbItemshortName());
                                List<OpenStock> stocklst = (List<OpenStock>) DaoService.getInstance(cont).executeService("OpenStock", "find", stob, dsexp);
                                if (stocklst.size() > 0) {
                                    for (int s = 0; s < stocklst.size(); s++) {
                                        OpenStock stockob = stocklst.get(s);
                                        double opclsbal = stockob.getOsclosebal();
                                        if (stockob.getOsprid() == sbsidpp.getSbItemId()) {
                                            // Update current stock balance
                                            BaseUnit bassUnt = stockob.getOsproductForeign().getBaseUnitType();
                                            // Purchases add stock: an opening 10 with a line
                                            // quantity of 2.5 gives 12.5, recorded in the ledger
                                            // as qtyplus 2.5, open 10 and close 12.5.
                                            double newbal = opclsbal + sbsidpp.getSbItemQty();
                                            stockob.setOsclosebal(newbal);
                                            DaoService.getInstance(cont).executeService("OpenStock", "update", stockob, null);

                                            // Ledger entry
                                            Ladger lgb = new Ladger();
                                            lgb.setLadgerDate(parsdte);
                                            lgb.setLadgertype("Purchase");
                                            lgb.setLadgerprid(sbsidpp.getSbItemId());
                                            lgb.setLadgerprname(sbsidpp.getSbItemshortName());
                                            // Document numbers are stored as text: the purchase id
                                            // read after the insert, and the bill number, which
                                            // may be 0.
                                            lgb.setDocautono("" + purch.getId());
                                            lgb.setDocno("" + billnop);
                                            lgb.setQtyplus(sbsidpp.getSbItemQty());
                                            lgb.setQtyminus(0.0);
                                            lgb.setLdopenbal(opclsbal);
                                            lgb.setLdclosebal(newbal);
                                            lgb.setLbaseunitForeign(bassUnt);

                                            DaoService.getInstance(cont).executeService("Ladger", "insert", lgb, null);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            purchaseProduct.setPpitmidd(sbsidpp.getSbItemId());
                            purchaseProduct.setPitmbaseunt(sbsidpp.getSbbaseunit());
                            purchaseProduct.setPitemName(sbsidpp.getSbItemshortName());
                            purchaseProduct.setPitemLongName(sbsidpp.getSbItemLongName());
                            purchaseProduct.setPitemQty(sbsidpp.getSbItemQty());
                            purchaseProduct.setPitemPrice(sbsidpp.getSbItemPrice());
                            purchaseProduct.setPitemTtlPrice(sbsidpp.getSbItemTotalPrice());
                            purchaseProduct.setPurchaseForeign(purch);
                            purchaseProduct.setPvendorForeign(vendpp);

                            // The category is resolved by name to the first stored match. A
                            // missing or empty name saves the line with a null category, and a
                            // name with no stored match keeps a probe category holding only the
                            // name.
                            String catgrytyp = sbsidpp.getCategoryName();
                            catgry = null;
                            if (catgrytyp != null && catgrytyp.length() > 0) {
                                long catCounter = (long) DaoService.getInstance(cont).executeService("Category", "count", new Category(), null);
                                ExtraParams catexp = new ExtraParams();
                                catexp.setMaxrecord(catCounter);
                                catgry = new Category();
                                catgry.setCategoryName(catgrytyp);

                                List<Category> catlst = (List<Category>) DaoService.getInstance(cont).executeService("Category", "find", catgry, catexp);
                                if (catlst.size() > 0) {
                                    catgry = catlst.get(0);
                                }
                            }
                            purchaseProduct.setPcatForeign(catgry);
                            DaoService.getInstance(cont).executeService("PurchaseProduct", "insert", purchaseProduct, null);
                        }
                        Toast.makeText(cont, "Purchase saved.", Toast.LENGTH_LONG)
                                .show();

                        // After a save, the bill number and all lines are cleared; clearSellItem
                        // also rebuilds the list and grid and sets the totals back to zero.
                        edtpurbillno.setText("");
                        clearSellItem();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(cont);
                        builder.setTitle("No items");
                        builder.setMessage("Add at least one item to the purchase.");
                        builder.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wires the clear button and the category spinner; choosing a category reloads the quick keys,
     * but while search text is present viewQuickKeys ignores the category.
     */
    private void otherMethod() {
        btnsellclear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSellItem();
            }
        });

        spinsellcategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                viewQuickKeys();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    /**
     * Only positive line totals are added to the money total, while quantities are always added.
     * For example, lines of 50.00 with quantity 2 and 0 with quantity 1 show a total of 50.00, a
     * quantity of 3.00, a count of 2 and "Save (2)". The money total is then stored in sbtotpp for
     * the save handler.
     */
    static void refreshTotal() {
        double total = 0;
        double qtstot = 0;
        for (int i = 0; i < sbsidlistpp.size(); i++) {
            sbsidpp = sbsidlistpp.get(i);
            double itmPrice = 0.00;
            itmPrice = sbsidpp.getSbItemTotalPrice();
            if (itmPrice > 0) total += itmPrice;
            qtstot += sbsidpp.getSbItemQty();
        }
        int count = sbsidlistpp.size();
        txttotal.setText(formatter.format(total));
        txtitemcount.setText("" + count);
        txttotalqty.setText(formatter.format(qtstot));
        txtSaveLabel.setText(count == 0 ? "Save" : "Save (" + count + ")");
        sbtotpp = new StockBeanTotalPP();
        sbtotpp.setTot(total);
    }

    /**
     * Empties the shared item list and resets the counter and total, then rebuilds the list view
     * and quick keys; refreshTotal runs again through viewQuickKeys.
     */
    protected void clearSellItem() {
        sbsidlistpp.clear();
        counter = 0;
        sbtotpp = new StockBeanTotalPP();
        sbtotpp.setTot(0);
        loadListview();
        viewQuickKeys();
    }

    /**
     * Whole quantities print without decimals and others print with two: 3.0 gives "3" and 2.5
     * gives "2.50". Math.rint makes the whole-number test exact for values like 3.0.
     */
    static String formatQty(double qty) {
        if (qty == Math.rint(qty)) {
            return String.valueOf((long) qty);
        }
        return formatter.format(qty);
    }

    /**
     * A new adapter is built each time over the same shared list, so the list view always shows
     * sbsidlistpp as it is now.
     */
    static void loadListview() {
        adapterprdsellpp = new PrdPurchaseListAdapter(cont, sbsidlistpp);
        lvprdcurrentsell.setAdapter(adapterprdsellpp);
        adapterprdsellpp.notifyDataSetChanged();
    }

    /**
     * Clears all four parallel lists first so that no stale titles or images remain if a branch
     * returns early.
     */
    static void viewQuickKeys() {
        List<Product> prodlist;
        prdtitles1.clear();
        prdImagePath1.clear();
        quicknames1.clear();
        quickimages1.clear();

        String search = (searchproduct == null) ? "" : searchproduct.getText().toString().trim().toLowerCase();
        // Search takes priority over the category: every product is loaded, and a product matches
        // if its lowercased short or long name contains the text or its id equals the text
        // exactly. For example, "12" matches product id 12 and any name containing "12".
        if (search.length() > 0) {
            long prd1Counter = (long) DaoService.getInstance(cont).executeService("Product", "count", new Product(), null);

            ExtraParams prd1exp = new ExtraParams();
            prd1exp.setMaxrecord(prd1Counter);

            @SuppressWarnings("unchecked") List<Product> allProds = (List<Product>) DaoService.getInstance(cont).executeService("Product", "find", new Product(), prd1exp);
            products1 = new ArrayList<>();
            for (Product p : allProds) {
                String nm = p.getPrdShortName() == null ? "" : p.getPrdShortName().toLowerCase();
                String ln = p.getPrdLongName() == null ? "" : p.getPrdLongName().toLowerCase();
                if (nm.contains(search) || ln.contains(search) || String.valueOf(p.getId()).equals(search)) {
                    products1.add(p);
                    String img = p.getPrdImage();
                    prdImagePath1.add((img != null && img.length() > 0) ? img : "No Image");
                    prdtitles1.add(p.getPrdShortName());
                }
            }
            refreshQuickKeysGrid();
            return;
        }

        // With no category selected, nothing is loaded and the grid keeps its old adapter; a blank
        // category title shows a toast instead.
        if (spinsellcategory.getSelectedItem() == null) return;
        String catTitle = spinsellcategory.getSelectedItem().toString().trim();
        if (catTitle.length() <= 0) {
            Toast.makeText(cont, "Sorry!!!\n\nThere is no any Category selected.", Toast.LENGTH_LONG).show();
            return;
        }
        long prdCounter = (long) DaoService.getInstance(cont).executeService("Product", "count", new Product(), null);

        ExtraParams prdexp = new ExtraParams();
        prdexp.setMaxrecord(prdCounter);
        Product prdt = new Product();
        // Filters products by the Category object that loadCategory stored under this title.
        prdt.setCategoryType(categoryMap.get(catTitle));

        prodlist = (List<Product>) DaoService.getInstance(cont).executeService("Product", "find", prdt, prdexp);
        products1 = prodlist;
        for (Product prd : prodlist) {
            String img = prd.getPrdImage();
            if (img != null && img.length() > 0) {
                prdImagePath1.add(img);
            } else {
                prdImagePath1.add("No Image");
            }
            prdtitles1.add(prd.getPrdShortName());
        }
        refreshQuickKeysGrid();
    }

    /**
     * Copies the titles and image paths into the grid lists, builds a new adapter over them and
     * the products, and then refreshes the totals; any exception leaves the grid as it was.
     */
    private static void refreshQuickKeysGrid() {
        quicknames1.clear();
        quickimages1.clear();
        try {
            for (int i = 0; i < prdtitles1.size(); i++) {
                String t = prdtitles1.get(i);
                String p = prdImagePath1.get(i);
                quickimages1.add(p);
                quicknames1.add(t);
            }
            quickadd1 = new QuickKeysAdapterPP(cont, quicknames1, quickimages1, products1);
            gridViewQuickKeys.setAdapter(quickadd1);
            quickadd1.notifyDataSetChanged();
            refreshTotal();
        } catch (Exception e) {
        }
    }

    /**
     * Fills categoryMap with each category name mapped to its Category object, which viewQuickKeys
     * uses to turn the spinner text back into an object. If two categories share a name, the later
     * one replaces the earlier one in the map while both stay in the spinner.
     */
    private void loadCategory(Spinner sp) {
        long Ccounter = (long) DaoService.getInstance(cont).executeService("Category", "count", new Category(), null);
        ExtraParams Cexp = new ExtraParams();
        Cexp.setMaxrecord(Ccounter);

        List<Category> vndrlst = (List<Category>) DaoService.getInstance(cont).executeService("Category", "find", new Category(), Cexp);
        List<String> catname = new ArrayList<String>();
        for (Category Cleb : vndrlst) {
            catname.add(Cleb.getCategoryName());
            categoryMap.put(Cleb.getCategoryName(), Cleb);
        }
        adaptersellcategory = new ArrayAdapter<String>(cont, R.layout.spinner_item_modern,
                catname);
        adaptersellcategory.setDropDownViewResource(R.layout.spinner_dropdown_modern);
        sp.setAdapter(adaptersellcategory);
        adaptersellcategory.notifyDataSetChanged();

    }

    /**
     * Besides the default back handling, this finishes the activity and moves the task to the
     * background, as onKeyDown does.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        moveTaskToBack(true);
    }

}
