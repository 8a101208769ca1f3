package com.selrolia.offlinefruitvegpos.feature.sell.current;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.Customer;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEControllerCallback;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialListener;
import com.selrolia.offlinefruitvegpos.ui.Apputil;
import com.selrolia.offlinefruitvegpos.ui.AutoCompleteProfessionalAdapter;
import com.selrolia.offlinefruitvegpos.ui.TaskDoneCallBack;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SellActivity extends PocketClinicalBaseActivity implements BLEControllerCallback, TaskDoneCallBack, ServiceConnection, SerialListener, B_SerialListener {

    /**
     * Backs the customer suggestion list. dashboardDetailItems is what the list shows;
     * dashboardDetailItems22 is the full source that every filter pass starts from, so filtering
     * never narrows an already filtered list.
     */
    public class DashboardDetaiAdapter extends BaseAdapter {
        Context context;
        List<Customer> dashboardDetailItems;
        List<Customer> dashboardDetailItems22;
        private Filter fRecords;
        LayoutInflater inflater;

        public DashboardDetaiAdapter(Context context, List<Customer> list, List<Customer> list2) {
            this.context = context;
            this.dashboardDetailItems = list;
            this.dashboardDetailItems22 = list2;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Created on first use and reused afterwards, so all filter requests go through the same
         * RecordFilter.
         */
        public Filter getFilter() {
            if (this.fRecords == null) {
                this.fRecords = new RecordFilter();
            }
            return this.fRecords;
        }

        @Override
        public int getCount() {
            return this.dashboardDetailItems.size();
        }

        @Override
        public Object getItem(int i) {
            return this.dashboardDetailItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override // android.widget.Adapter
        public View getView(int i, View view, ViewGroup viewGroup) {
            View inflate = this.inflater.inflate(R.layout.spinner, (ViewGroup) null);
            TextView textView = (TextView) inflate.findViewById(R.id.spinnerTarget);
            final Customer customer = this.dashboardDetailItems.get(i);
            // Two lines per row: id, name and mobile, then area with the pincode in brackets.
            textView.setText(customer.getId() + " " + customer.getCustNamenew() + " " + customer.getCustMobilenew() + "\n" + customer.getAreaNew() + "(" + customer.getPincodeNew() + ")");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    String custNamenew = customer.getCustNamenew();
                    String custMobilenew = customer.getCustMobilenew();
                    // Picking a row copies only name and mobile. Id and discount are cleared so
                    // values from an earlier customer are not kept.
                    edtsalecustname.setText("" + custNamenew);
                    edtsalecustmobile.setText("" + custMobilenew);
                    edtsalecustomerdId.setText("");
                    edtsalecustomerdiscount.setText("");
                    lvcustomer.setVisibility(View.GONE);
                    // The chosen customer is also saved to default preferences. commit() writes
                    // before returning.
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(SellActivity.cont).edit();
                    edit.putString(Apputil.PREF_CUST_NAME, "" + custNamenew);
                    edit.putString(Apputil.PREF_CUST_MOBILE, "" + custMobilenew);
                    edit.commit();
                }
            });
            return inflate;
        }

        private class RecordFilter extends Filter {

            @Override // android.widget.Filter
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                Filter.FilterResults filterResults = new Filter.FilterResults();
                System.out.println("filter text====" + ((Object) charSequence));
                // An empty or null query restores the full source list.
                if (charSequence == null || charSequence.length() == 0) {
                    System.out.println("---------No need for filter--------");
                    List<Customer> list = DashboardDetaiAdapter.this.dashboardDetailItems22;
                    filterResults.values = list;
                    filterResults.count = list.size();
                } else {
                    ArrayList arrayList = new ArrayList();
                    for (Customer customer : DashboardDetaiAdapter.this.dashboardDetailItems22) {
                        // Name and mobile match as case-insensitive substrings. The id must match
                        // the whole query, so "1" finds customer 1 but not 12.
                        if (customer.getCustNamenew().toUpperCase().contains(charSequence.toString().toUpperCase()) || (customer.getId() + "").equalsIgnoreCase(charSequence.toString()) || customer.getCustMobilenew().toUpperCase().contains(charSequence.toString().toUpperCase())) {
                            arrayList.add(customer);
                        }
                    }
                    filterResults.values = arrayList;
                    filterResults.count = arrayList.size();
                }
                return filterResults;
            }

            @Override // android.widget.Filter
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                // An empty result still replaces the shown list, so no rows are shown until the
                // query changes.
                if (filterResults.count == 0) {
                    System.out.println("if results.count == 0");
                    DashboardDetaiAdapter.this.dashboardDetailItems = (List) filterResults.values;
                    DashboardDetaiAdapter.this.notifyDataSetChanged();
                    return;
                }
                System.out.println("else results.count == 0");
                DashboardDetaiAdapter.this.dashboardDetailItems = (List) filterResults.values;
                DashboardDetaiAdapter.this.notifyDataSetChanged();
            }
        }
    }

    private static AutoCompleteTextView searchproduct;

    private static Spinner spinsellcategory;
    static AutoCompleteTextView edtsalecustmobile;
    static AutoCompleteTextView edtsalecustomerdiscount;
    private AutoCompleteTextView edtsalecustname;
    private AutoCompleteTextView edtsalecustomerdId;
    private AutoCompleteTextView edtsaleproductid;
    private ListView lvcustomer;
    private ArrayAdapter<String> adaptersellcategory;

    static QuickKeysAdapter quickadd;
    private static GridView gridViewQuickKeys;
    private static List<Product> products1;
    public static Map<String, Category> categoryMap = new HashMap<String, Category>();
    AutoCompleteProfessionalAdapter adapter;
    static List<String> quicknames = new ArrayList<String>();
    static List<String> quickimages = new ArrayList<String>();
    static List<String> prdtitles = new ArrayList<String>();
    static List<String> prdImagePath = new ArrayList<String>();
    private static ArrayList<String> searching_pro = new ArrayList<String>();
    private UsbSerialPort usbSerialPort;
    private SellActivity.Connected connected = Connected.False;
    static Context context;
    static Context cont;
    static String TAG = "SellActivity";
    private ControlLines controlLines;


    private enum Connected {
        False,
        Pending,
        True
    }


    @Override
    public void ShowProgressMessage(String str) {
    }

    /**
     * Rebuilds the quick-key grid and the product search suggestions for the selected category.
     * Relies on cont, spinsellcategory, searchproduct and gridViewQuickKeys being set first, since
     * it is static.
     */
    static void viewQuickKeys() {

        Log.e(TAG, "viewQuickKeys  ");
        prdtitles.clear();
        prdImagePath.clear();
        quicknames.clear();
        quickimages.clear();
        int i = 0;
        Object selectedItem = spinsellcategory.getSelectedItem();
        String trim = selectedItem == null ? "" : selectedItem.toString().trim();
        if (trim.length() <= 0) {
            Toast.makeText(cont, "Sorry!!!\n\nThere is no any Category selected.", Toast.LENGTH_LONG).show();
            return;
        }
        // The product count is used as the record limit so the query returns every product rather
        // than a default page.
        long longValue = ((Long) DaoService.getInstance(cont).executeService("Product", "count", new Product(), null)).longValue();
        ExtraParams extraParams = new ExtraParams();
        extraParams.setMaxrecord(longValue);
        Product product = new Product();
        String string = SharedPref.getString(cont, SharedPref.SORTBY);
        // The SORTBY preference "A" sorts by name. Any other value, including none, sorts by
        // sequence.
        String str = "A".equalsIgnoreCase(string) ? "sortname" : "sequence";
        // "All" queries with no category set. Other names are looked up in categoryMap, keyed by
        // the exact category name filled in by loadCategory.
        if (trim.equalsIgnoreCase("All")) {
            products1 = (List) DaoService.getInstance(cont).executeService("Product", str, product, extraParams);
        } else {
            product.setCategoryType(categoryMap.get(trim));
            products1 = (List) DaoService.getInstance(cont).executeService("Product", str, product, extraParams);
        }
        searching_pro.clear();
        while (true) {
            if (i >= products1.size()) {
                break;
            }
            searching_pro.add(products1.get(i).getPrdShortName());
            i++;
        }
        String file = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            } else {
                file = Environment.getExternalStorageDirectory().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new File(file + "/FruitVegPOS").mkdirs();
        new File(file + "/FruitVegPOS/Images").mkdirs();
        String str2 = file + "/FruitVegPOS/Images/";
        ArrayAdapter arrayAdapter = new ArrayAdapter(cont, R.layout.row_search_item, R.id.searchItemText, searching_pro);
        // Suggestions start after two typed characters.
        searchproduct.setThreshold(2);
        searchproduct.setAdapter(arrayAdapter);
        // prdImagePath and prdtitles are filled together, one entry per product, so index i refers
        // to products1.get(i) in both lists. refreshQuickKeysGrid depends on that pairing.
        for (Product product2 : products1) {
            String prdImage = product2.getPrdImage();
            if (prdImage.length() > 0) {
                // Paths already under storage are kept as they are; others are relative to the images folder
                if (prdImage.contains("storage/")) {
                    prdImagePath.add(prdImage);
                } else {
                    prdImagePath.add(str2 + prdImage);
                }
            } else {
                // "No Image" keeps the index in step when a product has no image.
                prdImagePath.add("No Image");
            }
            prdtitles.add(resolveItemDisplayName(product2));
        }
        refreshQuickKeysGrid();
    }

    /**
     * Copies the title and image lists into the adapter lists and picks the column count from the
     * STYLE preference.
     */
    private static void refreshQuickKeysGrid() {
        quicknames.clear();
        quickimages.clear();

        Log.e("Error", "prdtitles   " + prdtitles.size());
        try {
            for (int i = 0; i < prdtitles.size(); i++) {
                String str = prdtitles.get(i);
                String str2 = prdImagePath.get(i);
                quickimages.add(str2);
                quicknames.add(str);
            }
            quickadd = new QuickKeysAdapter(cont, quicknames, quickimages, products1);
            String string = SharedPref.getString(cont, SharedPref.STYLE);
            // Style unset, empty or "1" gives 5 columns. "8" gives 3. "2", "5", "6" and "7" give
            // 4. Any other value gives 3.
            if (string != null && string.length() != 0 && !string.equalsIgnoreCase("1")) {
                if (string.equalsIgnoreCase("8")) {
                    gridViewQuickKeys.setNumColumns(3);
                } else {
                    boolean equalsIgnoreCase = string.equalsIgnoreCase("2") | string.equalsIgnoreCase("5");
                    boolean z = true;
                    boolean equalsIgnoreCase2 = equalsIgnoreCase | string.equalsIgnoreCase("6");
                    if (!string.equalsIgnoreCase("7") && !equalsIgnoreCase2) {
                        z = false;
                    }
                    if (z) {
                        gridViewQuickKeys.setNumColumns(4);
                    } else {
                        gridViewQuickKeys.setNumColumns(3);
                    }
                }
            } else {
                gridViewQuickKeys.setNumColumns(5);
            }
            gridViewQuickKeys.setAdapter(quickadd);
            quickadd.notifyDataSetChanged();
            refreshTotal();
        } catch (Exception e) {
            Log.e("Error", "Exception   " + e);
        }
    }

    /**
     * Suggestions read "id - name", for example "42 - Apple". searchAndAddByProductId accepts this
     * format by reading the leading digits.
     */
    private void loadProductIdSuggestions() {
        long longValue = ((Long) DaoService.getInstance(cont).executeService("Product", "count", new Product(), null)).longValue();
        ExtraParams extraParams = new ExtraParams();
        extraParams.setMaxrecord(longValue);
        List<?> serviceResult = (List<?>) DaoService.getInstance(cont).executeService("Product", "find", new Product(), extraParams);
        ArrayList arrayList = new ArrayList();
        if (serviceResult != null) {
            Iterator<?> it = serviceResult.iterator();
            while (it.hasNext()) {
                Product product = (Product) it.next();
                arrayList.add(product.getIdprd() + " - " + product.getPrdShortName());
            }
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter(cont, R.layout.row_search_item, R.id.searchItemText, arrayList);
        // Suggestions appear from the first typed character.
        edtsaleproductid.setThreshold(1);
        edtsaleproductid.setAdapter(arrayAdapter);
    }

    /**
     * Adds every product whose id equals the leading digits of the input. For "42 - Apple" the id
     * is 42.
     */
    private void searchAndAddByProductId(String str) {
        String str2;
        String trim = str == null ? "" : str.trim();
        Matcher matcher = Pattern.compile("^(\\d+)").matcher(trim);
        if (matcher.find()) {
            str2 = matcher.group(1);
        } else {
            str2 = "";
        }
        // Input with no leading digits stops here, before the field is cleared, so the user can
        // correct it.
        if (str2.length() <= 0) {
            Toast.makeText(this, "Invalid Product ID.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            long longValue = ((Long) DaoService.getInstance(cont).executeService("Product", "count", new Product(), null)).longValue();
            ExtraParams extraParams = new ExtraParams();
            extraParams.setMaxrecord(longValue);
            Product product = new Product();
            // Digit strings beyond int range make parseInt throw. The catch below reports that as
            // an invalid id.
            product.setIdprd(Integer.parseInt(str2));
            List<?> serviceResult = (List<?>) DaoService.getInstance(cont).executeService("Product", "find", product, extraParams);
            boolean z = false;
            if (serviceResult != null) {
                Iterator<?> it = serviceResult.iterator();
                while (it.hasNext()) {
                    Product product2 = (Product) it.next();
                    // The id is compared again as text, so only exact id matches are added,
                    // whatever find returns.
                    if (("" + product2.getIdprd()).equalsIgnoreCase(str2)) {
                        OnClickQuickKeys22("" + product2.getPrdShortName(), product2);
                        z = true;
                    }
                }
            }
            if (!z) {
                Toast.makeText(this, "No product found for this Item ID.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Invalid Product ID.", Toast.LENGTH_LONG).show();
        }
        // Runs after a match, no match or an error, so the field is always emptied and the
        // keyboard hidden.
        edtsaleproductid.setText("");
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(edtsaleproductid.getWindowToken(), 0);
        }
    }

    /**
     * Fills the category spinner and categoryMap from every stored category.
     */
    private void loadCategory(Spinner spinner) {
        long longValue = ((Long) DaoService.getInstance(cont).executeService("Category", "count", new Category(), null)).longValue();
        ExtraParams extraParams = new ExtraParams();
        extraParams.setMaxrecord(longValue);
        List<?> serviceResult = (List<?>) DaoService.getInstance(cont).executeService("Category", "find", new Category(), extraParams);
        List arrayList2 = new ArrayList();
        Iterator<?> it = serviceResult.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Category next = (Category) it.next();
            arrayList2.add(next.getCategoryName());
            // categoryMap is static and never cleared here. Reloading overwrites entries with the
            // same name, and a later category with a duplicate name replaces the earlier one.
            categoryMap.put(next.getCategoryName(), next);
        }
        this.adaptersellcategory = new ArrayAdapter<>(cont, R.layout.spinner_item_modern, arrayList2);
        this.adaptersellcategory.setDropDownViewResource(R.layout.spinner_dropdown_modern);
        spinner.setAdapter(this.adaptersellcategory);
        this.adaptersellcategory.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The activity is finished and its task is also sent to the background.
        finish();
        moveTaskToBack(true);
    }

    /**
     * Mirrors the USB serial control lines (RTS, CTS, DTR, DSR, CD, RI) in toggle buttons. Only
     * RTS and DTR can be set by the user.
     */
    class ControlLines {
        /**
         * Polling period in milliseconds for run().
         */
        private static final int refreshInterval = 200;
        private final Runnable runnable = this::run;
        private final Handler mainLooper = new Handler(Looper.getMainLooper());
        private ToggleButton rtsBtn;
        private ToggleButton ctsBtn;
        private ToggleButton dtrBtn;
        private ToggleButton dsrBtn;
        private ToggleButton cdBtn;
        private ToggleButton riBtn;
        private LinearLayout frame;

        ControlLines(View view) {
            rtsBtn.setOnClickListener(this::toggle);
            dtrBtn.setOnClickListener(this::toggle);
        }

        private void toggle(View view) {
            ToggleButton btn = (ToggleButton) view;
            // While not connected, the tap is undone so the button keeps showing the last known
            // line state.
            if (connected != Connected.True) {
                btn.setChecked(!btn.isChecked());
                Toast.makeText(SellActivity.this, "not connected", Toast.LENGTH_SHORT).show();
                return;
            }
            String ctrl = "";
            try {
                if (btn.equals(rtsBtn)) {
                    ctrl = "RTS";
                    usbSerialPort.setRTS(btn.isChecked());
                }
                if (btn.equals(dtrBtn)) {
                    ctrl = "DTR";
                    usbSerialPort.setDTR(btn.isChecked());
                }
            } catch (IOException e) {
                status("set" + ctrl + " failed: " + e.getMessage());
            }
        }

        /**
         * Polls the line states and schedules itself again. After an IOException it does not
         * reschedule, so polling stops until start() is called again.
         */
        private void run() {
            if (connected != Connected.True)
                return;
            try {
                EnumSet<UsbSerialPort.ControlLine> controlLines = usbSerialPort.getControlLines();
                rtsBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.RTS));
                ctsBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.CTS));
                dtrBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.DTR));
                dsrBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.DSR));
                cdBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.CD));
                riBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.RI));
                mainLooper.postDelayed(runnable, refreshInterval);
            } catch (IOException e) {
                status("getControlLines() failed: " + e.getMessage() + " -> stopped control line refresh");
            }
        }

        /**
         * The panel is shown even when not connected. Polling starts only when connected.
         */
        void start() {
            frame.setVisibility(View.VISIBLE);
            if (connected != Connected.True)
                return;
            try {
                EnumSet<UsbSerialPort.ControlLine> controlLines = usbSerialPort.getSupportedControlLines();
                // INVISIBLE rather than GONE keeps the other buttons in place when a line is not
                // supported.
                if (!controlLines.contains(UsbSerialPort.ControlLine.RTS))
                    rtsBtn.setVisibility(View.INVISIBLE);
                if (!controlLines.contains(UsbSerialPort.ControlLine.CTS))
                    ctsBtn.setVisibility(View.INVISIBLE);
                if (!controlLines.contains(UsbSerialPort.ControlLine.DTR))
                    dtrBtn.setVisibility(View.INVISIBLE);
                if (!controlLines.contains(UsbSerialPort.ControlLine.DSR))
                    dsrBtn.setVisibility(View.INVISIBLE);
                if (!controlLines.contains(UsbSerialPort.ControlLine.CD))
                    cdBtn.setVisibility(View.INVISIBLE);
                if (!controlLines.contains(UsbSerialPort.ControlLine.RI))
                    riBtn.setVisibility(View.INVISIBLE);
                run();
            } catch (IOException e) {
                Toast.makeText(SellActivity.this, "getSupportedControlLines() failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Removes any pending poll before clearing the buttons, so a late run() cannot set them
         * again.
         */
        void stop() {
            frame.setVisibility(View.GONE);
            mainLooper.removeCallbacks(runnable);
            rtsBtn.setChecked(false);
            ctsBtn.setChecked(false);
            dtrBtn.setChecked(false);
            dsrBtn.setChecked(false);
            cdBtn.setChecked(false);
            riBtn.setChecked(false);
        }
    }
}
