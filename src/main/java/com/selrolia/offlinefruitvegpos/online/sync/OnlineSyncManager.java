/*
 * Syncs the local product catalogue with a remote service and uploads current stock, as one of
 * four operations chosen by the OP_ constants. confirmAndRun checks three login preferences, shows
 * a confirmation dialog and then calls run, which dispatches to the matching method. Each method
 * fetches or posts JSON over HTTP off the main thread, then reads and writes rows through
 * DaoService in onPostExecute or on the calling thread. The full reload resets the product,
 * category and base-unit tables and chains three serial AsyncTasks, while the new-product and
 * price updates compare the server list against every stored product. Product images are fetched
 * by separate parallel tasks into a FruitVegPOS/Images folder under shared storage.
 */
package com.selrolia.offlinefruitvegpos.online.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.BaseUnit;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.OpenStock;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.online.CustomHttpClient;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every task below is an inner class, so each reaches this manager's host, context, callback and
 * shared formatter directly instead of receiving them as parameters.
 */
public class OnlineSyncManager {

    /**
     * These codes are accepted by confirmAndRun and run and are passed back through SyncCallback;
     * both methods do nothing for any other value.
     */
    public static final int OP_UPDATE_ALL      = 1;
    public static final int OP_UPDATE_NEW      = 2;
    public static final int OP_UPDATE_PRICE    = 3;
    public static final int OP_UPLOAD_STOCK    = 4;

    /**
     * The host is kept as an Activity because each ProgressDialog is built on it; con refers to
     * the same object and is used for preferences, toasts and DaoService.
     */
    private final Activity host;
    private final Context  con;
    /**
     * This is null when the one-argument constructor is used, which is why every callback goes
     * through notifyComplete or notifyError.
     */
    private final SyncCallback callback;

    /** Notifies the caller when an operation finishes or fails. */
    public interface SyncCallback {
        /**
         * Callers receive these on the main thread or on the thread that started the operation:
         * from onPostExecute, from the upload handler, or from the catch blocks of
         * updateAllProducts and uploadCurrentStock, never from doInBackground or the upload worker
         * thread.
         */
        void onSyncComplete(int operationType);
        void onSyncError(int operationType, String message);
    }

    /**
     * US symbols keep the decimal separator a dot, so the text it formats can be read back by
     * Double.parseDouble; under a locale that uses a comma, the parse step would throw and the
     * price would stay 0. For example, 9.999 formats to "10.00" and parses back to 10.0.
     */
    private final NumberFormat formatter = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));

    /** Constructor referencing the host activity and a completion callback. */
    public OnlineSyncManager(Activity host, SyncCallback callback) {
        this.host     = host;
        this.con      = host;
        this.callback = callback;
        // The returned instance is discarded; the call is made here, before any operation, and
        // every later use calls DaoService.getInstance(con) again.
        DaoService.getInstance(host);
    }

    /** Convenience constructor without callback. */
    public OnlineSyncManager(Activity host) {
        // Built this way the callback is null, so operations report results only through toasts.
        this(host, null);
    }

    /** Checks if user is logged in (returns false if required shared prefs are blank). */
    public static boolean isLoggedIn(Context ctx) {
        // Only the company id, customer id and company name are checked; the token preference is
        // not read, so all three being non-empty is enough to count as logged in.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        String companyId   = settings.getString(Apputil.COMPANYID_PREF, "");
        String cid         = settings.getString(Apputil.CUSTID_PREF, "");
        String companyName = settings.getString(Apputil.COMPANYNAME_PREF, "");
        return companyId.length() > 0 && cid.length() > 0 && companyName.length() > 0;
    }

    /**
     * The null check lets every task report its result without knowing whether a callback was
     * supplied.
     */
    private void notifyComplete(int op) {
        if (callback != null) callback.onSyncComplete(op);
    }

    /**
     * The message passed here is a fixed text per operation; the underlying exception is printed
     * or logged separately and never reaches the callback.
     */
    private void notifyError(int op, String msg) {
        if (callback != null) callback.onSyncError(op, msg);
    }

    /** Escapes a value for use inside a JSON string literal. */
    private static String jsonEscape(String value) {
        // A null value is returned as null, so callers passing it into String.replace would get a
        // NullPointerException.
        if (value == null) return null;
        // JSONObject.quote returns the escaped value wrapped in double quotes, so removing the
        // first and last characters leaves only the escaped body; for example a"b becomes "a\"b"
        // and then a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Shows a confirmation dialog then runs the operation.
     */
    public void confirmAndRun(final int operationType) {
        // The login check runs before the operation code is examined, so a logged-out user sees
        // this toast even for an unknown code.
        if (!isLoggedIn(con)) {
            Toast.makeText(con, "You do not Login. Please Login first then all function working.", Toast.LENGTH_LONG).show();
            return;
        }

        String msg, title, posBtn;
        // Only the dialog texts differ between operations; the positive button always leads to run
        // with the same code.
        switch (operationType) {
            case OP_UPDATE_ALL:
                title  = "Update All Products!!!";
                msg    = "Note:- If you Update all Products then all Sales Data will be clear. If you want your old Sales Data then first take a Backup of Database or Export all Sales Data.";
                posBtn = "Update";
                break;
            case OP_UPDATE_NEW:
                title  = "Update New Products!!!";
                msg    = "Are you sure want to Update New Products?";
                posBtn = "Update";
                break;
            case OP_UPDATE_PRICE:
                title  = "Update New Prices Of Products!!!";
                msg    = "Are you sure want to Update New Price Of Products?";
                posBtn = "Update";
                break;
            case OP_UPLOAD_STOCK:
                title  = "Upload Current Stock!!!";
                msg    = "Are you sure want to upload current stock?";
                posBtn = "Upload";
                break;
            // An unknown code returns here without showing any dialog.
            default:
                return;
        }

        AlertDialog.Builder ad = new AlertDialog.Builder(con);
        ad.setTitle(title);
        ad.setMessage(msg);
        ad.setPositiveButton(posBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed first, and run then starts the operation on the main
                // thread, where each task's progress dialog is shown.
                dialog.dismiss();
                run(operationType);
            }
        });
        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.show();
    }

    /** Routes to the correct sync function by operation type. */
    public void run(int operationType) {
        // Calling run directly bypasses both the login check and the confirmation dialog; an
        // unknown code falls through every case and nothing happens.
        switch (operationType) {
            case OP_UPDATE_ALL:   updateAllProducts();     break;
            case OP_UPDATE_NEW:   updateNewProductsOnly(); break;
            case OP_UPDATE_PRICE: updateAllProductPrices(); break;
            case OP_UPLOAD_STOCK: uploadCurrentStock();    break;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 1. Update All Products
    // ─────────────────────────────────────────────────────────────────────────
    public void updateAllProducts() {
        try {
            // The stored products, categories and base units are reset synchronously before
            // anything is fetched, so if a later download fails the tables stay as the reset left
            // them.
            DaoService.getInstance(con).executeService("Product", "reset", new Product(), null);
            DaoService.getInstance(con).executeService("Category", "reset", new Category(), null);
            DaoService.getInstance(con).executeService("BaseUnit", "reset", new BaseUnit(), null);
            // Folder preparation has its own catch that swallows every error, so a storage failure
            // never stops the database reload that follows.
            try {
                String ext;
                // From API level 30 the images live under the public Downloads directory; on
                // earlier versions they live under the external storage root. DownloadProduct,
                // updateNewProduct and DownloadImg repeat the same choice, so all of them resolve
                // the same folder.
                int storageVersion = Build.VERSION.SDK_INT;
                if (storageVersion >= 30) {
                    ext = (Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS)).toString();
                } else {
                    ext = (Environment.getExternalStorageDirectory()).toString();
                }
                File vegposdir = new File(ext + "/FruitVegPOS");
                // mkdir creates only one level, so the FruitVegPOS parent is created before its
                // Images child; its result is ignored because the folder may already exist.
                vegposdir.mkdir();
                File imgdir = new File(ext + "/FruitVegPOS/Images");
                imgdir.mkdir();
                ext = ext + "/FruitVegPOS/Images";
                File f = new File(ext);
                // The flag stays true when the folder already exists, and becomes false only when
                // this second mkdir attempt fails.
                boolean isfolderexist = true;
                if (!f.exists()) {
                    boolean success = f.mkdir();
                    isfolderexist = success;
                    System.out.println("folder create=======");
                }
                if (isfolderexist) {
                    String[] files = f.list();
                    // Every entry in the Images folder is deleted, so images from the previous
                    // catalogue do not remain beside the newly downloaded ones.
                    for (int i = 0; i < files.length; i++) {
                        File fdelete = new File(f, files[i]);
                        fdelete.delete();
                    }
                }
            } catch (Exception e) {}

            // The three tasks run one after another: base units, categories, then products.
            // DownloadProduct finds or inserts each item's base unit and category, while the other
            // two insert every name without looking, so products must come last.
            addBaseUnit();
            addCategory();
            addProduct();
        } catch (Exception e) {
            // This catch covers the resets and the starting of the three tasks; failures inside
            // the tasks are reported by the tasks themselves, and only DownloadProduct calls the
            // callback for OP_UPDATE_ALL.
            Log.e("TAG", "Exception: " + e);
            Toast.makeText(con, "Error to Update All Products. Please try later.", Toast.LENGTH_LONG).show();
            notifyError(OP_UPDATE_ALL, "Error to Update All Products.");
        }
    }

    /**
     * SERIAL_EXECUTOR runs each task's background work only after the previous one finishes, which
     * gives the base-unit, category, product order the reload relies on.
     */
    private void addBaseUnit() {
        DownloadBaseUnit db = new DownloadBaseUnit();
        db.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    private void addCategory() {
        DownloadCategory dc = new DownloadCategory();
        dc.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    private void addProduct() {
        DownloadProduct dp = new DownloadProduct();
        dp.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    /**
     * Fetches the company's base units and inserts one row per returned name; it shows only toasts
     * and never calls the callback.
     */
    public class DownloadBaseUnit extends AsyncTask<String, Void, String> {

        /**
         * The dialog is built when the task object is created on the calling thread, then shown in
         * onPreExecute and dismissed at the start of onPostExecute.
         */
        private ProgressDialog pd = new ProgressDialog(host);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Please Wait");
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Any exception while building the request or calling the server is swallowed, leaving
            // the empty string as the result, which onPostExecute treats as nothing to do.
            String line = "";
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
                String companyId = settings.getString(Apputil.COMPANYID_PREF, "");
                String token     = settings.getString(Apputil.TOKEN_PREF, "");

                // The URL template goes through Apputil.resolve first, and only then is the <cid>
                // placeholder replaced with the stored company id.
                String parameter = Apputil.resolve(con,
                    "https://api.pos-sync.example/companybaseunit?company_id=<cid>");
                parameter = (new String(parameter)).replaceAll("<cid>", companyId);
                Log.e("TAG", "base unit parameter:  " + parameter);

                // The stored token is passed with every GET; an empty token is sent as it stands.
                line = CustomHttpClient.executeHttpGet(parameter, token);
            } catch (Exception e) {}
            return line;
        }

        @Override
        protected void onPostExecute(String line) {
            // The dialog is dismissed before the response is examined, so it closes on every path,
            // including an empty response, which shows no toast at all.
            pd.dismiss();
            System.out.println("Line===>" + line);
            if (null != line && !line.equals("")) {
                try {
                    JSONObject jobj = new JSONObject(line);
                    // The response must be an object with a true status and a data array; a
                    // missing status counts as false and shows the error toast.
                    boolean flag = jobj.optBoolean("status", false);
                    if (flag) {
                        JSONArray jarr = jobj.optJSONArray("data");
                        if (jarr != null) {
                            // Each element must carry a base_unit string; names are trimmed and
                            // inserted without checking for duplicates, and if one element lacks
                            // the key the catch shows an error while the rows inserted before it
                            // remain.
                            for (int i = 0; i < jarr.length(); i++) {
                                JSONObject jsonobject = jarr.getJSONObject(i);
                                String bunt = jsonobject.getString("base_unit").trim();

                                BaseUnit b = new BaseUnit();
                                b.setBaseUnitName(bunt);
                                DaoService.getInstance(con).executeService("BaseUnit", "insert", b, null);
                            }
                        }
                        // The success toast is shown even when data is missing and nothing was
                        // inserted.
                        Toast.makeText(con, "Base Unit Successfully Added.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(con, "Error to Update Base Unit. Please try later.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Log.e("TAG", "Exception Baseunit:  " + ex);
                    ex.printStackTrace();
                    Toast.makeText(con, "Error to Update Base Unit. Please try later.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fetches the company's categories and inserts one row per returned categoryname, following
     * the same steps as DownloadBaseUnit, including its silent handling of an empty response.
     */
    public class DownloadCategory extends AsyncTask<String, Void, String> {

        private ProgressDialog pd = new ProgressDialog(host);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Please Wait");
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // A swallowed exception leaves this empty result, so the reload continues to the
            // product task with no categories inserted.
            String line = "";
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
                String companyId = settings.getString(Apputil.COMPANYID_PREF, "");
                String token     = settings.getString(Apputil.TOKEN_PREF, "");

                String parameter = Apputil.resolve(con,
                    "https://api.pos-sync.example/viewallcategory?company_id=<cid>");
                parameter = (new String(parameter)).replaceAll("<cid>", companyId);
                Log.e("SYNC_DEBUG", "Category api     " + parameter);
                line = CustomHttpClient.executeHttpGet(parameter, token);
            } catch (Exception e) {}
            return line;
        }

        @Override
        protected void onPostExecute(String line) {
            pd.dismiss();
            System.out.println("Line===>" + line);
            if (null != line && !line.equals("")) {
                try {
                    JSONObject jobj = new JSONObject(line);
                    boolean flag = jobj.optBoolean("status", false);
                    if (flag) {
                        JSONArray jarr = jobj.optJSONArray("data");
                        if (jarr != null) {
                            // Each trimmed name is inserted without a duplicate check; a malformed
                            // element stops the loop and leaves the earlier rows in place.
                            for (int i = 0; i < jarr.length(); i++) {
                                JSONObject jsonobject = jarr.getJSONObject(i);
                                String cat = jsonobject.getString("categoryname").trim();

                                Category c = new Category();
                                c.setCategoryName(cat);
                                DaoService.getInstance(con).executeService("Category", "insert", c, null);
                            }
                        }
                        Toast.makeText(con, "Category Successfully Added.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(con, "Error to Update Category. Please try later.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(con, "Error to Update Category. Please try later.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fetches every company item and inserts one product per item, looking up or creating its base
     * unit and category, and starts one image download per product; it is the only reload task
     * that reports OP_UPDATE_ALL to the callback.
     */
    public class DownloadProduct extends AsyncTask<String, Void, String> {

        private ProgressDialog pd = new ProgressDialog(host);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Please Wait\nUpdating Products and Images");
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // As in the other tasks, a failed request yields the empty string, which onPostExecute
            // reports as an error here.
            String line = "";
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
                String companyId = settings.getString(Apputil.COMPANYID_PREF, "");
                String token     = settings.getString(Apputil.TOKEN_PREF, "");

                String parameter = Apputil.resolve(con,
                    "https://api.pos-sync.example/viewcompanyitems?company_id=<cid>");
                parameter = (new String(parameter)).replaceAll("<cid>", companyId);
                Log.e("TAG", "product parameter: " + parameter);

                line = CustomHttpClient.executeHttpGet(parameter, token);
            } catch (Exception e) {}
            return line;
        }

        @Override
        protected void onPostExecute(String line) {
            // The image folder is resolved and created again here because onPostExecute runs later
            // than updateAllProducts, and the stored image paths must point at it.
            String ext;
            int storageVersion = Build.VERSION.SDK_INT;
            if (storageVersion >= 30) {
                ext = (Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS)).toString();
            } else {
                ext = (Environment.getExternalStorageDirectory()).toString();
            }

            File vegposdir = new File(ext + "/FruitVegPOS");
            vegposdir.mkdir();
            File imgdir = new File(ext + "/FruitVegPOS/Images");
            imgdir.mkdir();
            // The trailing slash lets the server's image file name be appended directly to form
            // each product's stored image path.
            String newfileext = ext + "/FruitVegPOS/Images/";

            System.out.println("Line===>" + line);
            if (null != line && !line.equals("")) {
                try {
                    JSONObject jobj = new JSONObject(line);
                    boolean flag = jobj.optBoolean("status", false);
                    if (flag) {
                        JSONArray jarr = jobj.optJSONArray("data");
                        if (jarr != null) {
                            for (int i = 0; i < jarr.length(); i++) {
                                JSONObject jsonobject = jarr.getJSONObject(i);
                                // The items value is read as a string and parsed again, so it may
                                // arrive either as a nested JSON array or as a string containing
                                // one.
                                line = jsonobject.getString("items").trim();
                                JSONArray jarr1 = new JSONArray(line);
                                for (int j = 0; j < jarr1.length(); j++) {
                                    JSONObject jsonicalc = jarr1.getJSONObject(j);

                                    // These keys are required, so a missing one throws and ends
                                    // the whole loop in the catch below; priceedit and weightauto
                                    // may be absent and then default to empty strings.
                                    String itemname = jsonicalc.getString("itemname").trim();
                                    String itemlongname = jsonicalc.getString("longname").trim();
                                    String itemimage = jsonicalc.getString("itemimage").trim();
                                    String itemmrp = jsonicalc.getString("itemprice").trim();
                                    String itmtaxrt = jsonicalc.getString("itemtaxrate").trim();
                                    String itempuom = jsonicalc.getString("baseqty").trim();
                                    String itemcategory = jsonicalc.getString("categoryname").trim();
                                    String itemcd = jsonicalc.getString("itemcode").trim();
                                    String itembaseuint = jsonicalc.getString("baseunit").trim();
                                    String itempriceedit = jsonicalc.optString("priceedit", "").trim();
                                    String weightauto = jsonicalc.optString("weightauto", "").trim();
                                    String seqid = jsonicalc.getString("seqid").trim();

                                    BaseUnit base = null;
                                    if (itembaseuint.length() > 0) {
                                        // The current base-unit count is passed through
                                        // setMaxrecord so the find is bounded by the number of
                                        // stored rows, and the first row whose name matches is
                                        // reused.
                                        long countCt = (Long) DaoService.getInstance(con).executeService("BaseUnit", "count", new BaseUnit(), null);
                                        ExtraParams ee = new ExtraParams();
                                        ee.setMaxrecord(countCt);

                                        BaseUnit base1 = new BaseUnit();
                                        base1.setBaseUnitName(itembaseuint);
                                        List<BaseUnit> li1 = (List<BaseUnit>) DaoService.getInstance(con).executeService("BaseUnit", "find", base1, ee);
                                        if (li1.size() > 0) {
                                            base = li1.get(0);
                                        } else {
                                            base = new BaseUnit();
                                            base.setBaseUnitName(itembaseuint);
                                            DaoService.getInstance(con).executeService("BaseUnit", "insert", base, null);
                                        }
                                    } else {
                                        // An empty base-unit name skips the lookup, and a row with
                                        // an empty name is inserted for this product.
                                        base = new BaseUnit();
                                        base.setBaseUnitName(itembaseuint);
                                        DaoService.getInstance(con).executeService("BaseUnit", "insert", base, null);
                                    }

                                    Category cat = null;
                                    // Categories follow the same rule as base units: a non-empty
                                    // name reuses the first match or inserts a new row, and an
                                    // empty name always inserts a new row.
                                    if (itemcategory.length() > 0) {
                                        long countCt = (Long) DaoService.getInstance(con).executeService("Category", "count", new Category(), null);
                                        ExtraParams ee = new ExtraParams();
                                        ee.setMaxrecord(countCt);

                                        Category categ = new Category();
                                        categ.setCategoryName(itemcategory);
                                        List<Category> li1 = (List<Category>) DaoService.getInstance(con).executeService("Category", "find", categ, ee);
                                        if (li1.size() > 0) {
                                            cat = li1.get(0);
                                        } else {
                                            cat = new Category();
                                            cat.setCategoryName(itemcategory);
                                            DaoService.getInstance(con).executeService("Category", "insert", cat, null);
                                        }
                                    } else {
                                        cat = new Category();
                                        cat.setCategoryName(itemcategory);
                                        DaoService.getInstance(con).executeService("Category", "insert", cat, null);
                                    }

                                    // Both values default to 0 and are rounded to two decimals by
                                    // formatting and parsing again; a price of "12.5" becomes
                                    // 12.5, and a text such as "n/a" leaves the price at 0 without
                                    // stopping the loop.
                                    double mrp = 0d, taxrate = 0d;
                                    try {
                                        double prc = Double.parseDouble(itemmrp);
                                        mrp = Double.parseDouble(formatter.format(prc));
                                    } catch (Exception ee) {}

                                    try {
                                        double prc = Double.parseDouble(itmtaxrt);
                                        taxrate = Double.parseDouble(formatter.format(prc));
                                    } catch (Exception ee) {}

                                    // Next free number, used when seqid or itemcode are not numeric
                                    long count = (Long) DaoService.getInstance(con).executeService("Product", "count", new Product(), null);
                                    // For example, with 5 products stored and an item whose
                                    // itemcode is "A12" and whose seqid is "3", idprd becomes 6
                                    // and prdseq becomes 3.
                                    int itemcde = (int) (count + 1);
                                    int newseq = itemcde;
                                    try {
                                        newseq = Integer.parseInt(seqid);
                                    } catch (Exception ee) {}

                                    try {
                                        itemcde = Integer.parseInt(itemcd);
                                    } catch (Exception ee) {}

                                    Product p = new Product();
                                    p.setPrdseq(newseq);
                                    p.setIdprd(itemcde);
                                    p.setPrdShortName(itemname);
                                    p.setPrdLongName(itemlongname);
                                    // The stored path is the Images folder plus the server file
                                    // name, the same name DownloadImg later writes into that
                                    // folder.
                                    p.setPrdImage(newfileext + itemimage);
                                    p.setPrdPriceEdit(itempriceedit);
                                    p.setWeightAuto(weightauto);
                                    p.setPrdRetailPrice(mrp);
                                    p.setPrdTaxRate(taxrate);
                                    p.setBase(itempuom);
                                    p.setBaseUnitType(base);
                                    p.setCategoryType(cat);
                                    // Each product is inserted on its own, so products inserted
                                    // before a failing item remain after the catch.
                                    DaoService.getInstance(con).executeService("Product", "insert", p, null);

                                    System.out.println("itemname==" + itemname);
                                    // The image download starts right after the insert and runs in
                                    // parallel, so the product row exists before its image file
                                    // does.
                                    downloadImagesNew(itemimage);
                                }
                            }
                        }
                        // The dialog is dismissed on every branch below, including the
                        // malformed-JSON catch and the empty response.
                        pd.dismiss();
                        Toast.makeText(con, "Products Successfully Added.", Toast.LENGTH_LONG).show();
                        notifyComplete(OP_UPDATE_ALL);
                    } else {
                        pd.dismiss();
                        Toast.makeText(con, "Error to Update Products. Please try later.", Toast.LENGTH_LONG).show();
                        notifyError(OP_UPDATE_ALL, "Error to Update Products.");
                    }
                } catch (Exception ex) {
                    pd.dismiss();
                    ex.printStackTrace();
                    Toast.makeText(con, "Error to Update Products. Please try later.", Toast.LENGTH_LONG).show();
                    notifyError(OP_UPDATE_ALL, "Error to Update Products.");
                }
            } else {
                // An empty or failed response is reported as an error.
                pd.dismiss();
                Toast.makeText(con, "Error to Update Products. Please try later.", Toast.LENGTH_LONG).show();
                notifyError(OP_UPDATE_ALL, "Error to Update Products.");
            }
        }
    }

    /**
     * Builds the image URL from the company name and image file name and starts a DownloadImg task
     * to save the file in the Images folder.
     */
    public void downloadImagesNew(String imagename) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
        String companyName = settings.getString(Apputil.COMPANYNAME_PREF, "");

        // The template goes through Apputil.resolveImage before its placeholders are replaced.
        String itmurl = "https://api.pos-sync.example/<cmpny>/<imgnm>";
        itmurl = Apputil.resolveImage(con, itmurl);
        // Both values are URL-encoded, so spaces or slashes in a company or image name stay within
        // their own path segment.
        itmurl = (new String(itmurl)).replace("<cmpny>", Uri.encode(companyName));
        itmurl = itmurl.replace("<imgnm>", Uri.encode(imagename));
        Log.e("TAG", "image url: " + itmurl);
        DownloadImg dimg = new DownloadImg();
        // THREAD_POOL_EXECUTOR lets image downloads run in parallel with each other and with the
        // serial product tasks, so they finish in no fixed order.
        dimg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itmurl, imagename);
    }

    /**
     * Downloads one image, shrinks it if needed, and writes it into the Images folder under its
     * server file name; every failure is printed and leaves no file.
     */
    public class DownloadImg extends AsyncTask<String, Void, Bitmap> {

        /**
         * Set in doInBackground and read in onPostExecute, so the file name travels with the task
         * rather than through the result.
         */
        String fname = "";

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                // The arguments must be the URL first and the file name second, as
                // downloadImagesNew passes them.
                fname = urls[1];
                System.out.println(fname + "==in download==" + urls[0]);
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    try {
                        // decodeStream returns null for data that is not an image, and
                        // onPostExecute then writes nothing.
                        Bitmap myBitmap = BitmapFactory.decodeStream(input);
                        return myBitmap;
                    } finally {
                        input.close();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                System.out.println("image call error");
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                try {
                    int width = result.getWidth();
                    int height = result.getHeight();
                    // Only images larger than 200 pixels on both sides are shrunk, always to
                    // exactly 200 by 200; a 400 by 300 image becomes 200 by 200, while 400 by 150
                    // is kept as it is.
                    if (width > 200 && height > 200) {
                        result = getResizedBitmap(result, 200, 200);
                    }

                    // The folder path is rebuilt with the same version rule as the product tasks
                    // so the file lands where the stored product path points.
                    String ext;
                    int storageVersion = Build.VERSION.SDK_INT;
                    if (storageVersion >= 30) {
                        ext = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)).toString();
                    } else {
                        ext = (Environment.getExternalStorageDirectory()).toString();
                    }
                    ext = ext + "/FruitVegPOS/Images";
                    File f = new File(ext);

                    Log.e("TAG", "folder path===" + ext);
                    File fn = new File(f, fname);
                    // A name that resolves outside the Images folder, such as ../x.png, is
                    // rejected before any file is opened.
                    if (!isInsideFolder(f, fn)) {
                        System.out.println("image name outside folder==" + fname);
                        return;
                    }

                    FileOutputStream fout = null;
                    try {
                        // A folder that could not be created makes opening the stream fail, and
                        // the task returns without writing.
                        fout = new FileOutputStream(fn);
                    } catch (Exception e) {
                        System.out.println("file output stream errooroooooooooo");
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // Names containing ".jpg" are saved as JPEG and all others as PNG; the
                        // match is case-sensitive, so ".JPG" is saved as PNG. Quality 100 has no
                        // effect on PNG output.
                        if (fname.contains(".jpg")) {
                            result.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                        } else {
                            result.compress(Bitmap.CompressFormat.PNG, 100, fout);
                        }
                    } catch (Exception e) {
                        // If the first compression throws, a JPEG write is tried once into the
                        // same stream before giving up.
                        try {
                            System.out.println("error compress image");
                            result.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                        } catch (Exception r) {
                            System.out.println("file output stream errooroooooooooo");
                            r.printStackTrace();
                            return;
                        }
                    }
                    try {
                        fout.flush();
                        fout.close();
                    } catch (Exception r) {
                        System.out.println("file output stream errooroooooooooo");
                        r.printStackTrace();
                    }
                } catch (Exception e) {
                    System.out.println("error main create folder=====");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both paths are made canonical, resolving dot segments and links, and the base gets a
     * trailing separator so that a sibling folder such as Images2 does not pass as being inside
     * Images; getCanonicalPath can throw IOException, which the caller's outer catch handles.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Each axis is scaled on its own, so the aspect ratio is not kept; a 400 by 300 bitmap gives
     * scales of 0.5 and about 0.667 and comes out 200 by 200. The height parameter comes before
     * the width.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 2. Update New Products Only
    // ─────────────────────────────────────────────────────────────────────────
    public void updateNewProductsOnly() {
        // Unlike the full reload, this task runs on the thread pool and is not ordered against
        // other tasks.
        updateNewProduct unw = new updateNewProduct();
        unw.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Fetches the same item list as the full reload and inserts only the items that match no
     * stored product, then reports the number added.
     */
    public class updateNewProduct extends AsyncTask<String, Void, String> {

        private ProgressDialog pd = new ProgressDialog(host);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Please Wait\nUpdating New Products and Images");
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // A swallowed exception leaves the empty string, which onPostExecute reports as an
            // error.
            String line = "";
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
                String companyId = settings.getString(Apputil.COMPANYID_PREF, "");
                String token     = settings.getString(Apputil.TOKEN_PREF, "");

                String parameter = Apputil.resolve(con,
                    "https://api.pos-sync.example/viewcompanyitems?company_id=<cid>");
                parameter = (new String(parameter)).replaceAll("<cid>", companyId);
                System.out.println(parameter);
                line = CustomHttpClient.executeHttpGet(parameter, token);
            } catch (Exception e) {}
            return line;
        }

        @Override
        protected void onPostExecute(String line) {
            // The Images folder is resolved and created as in DownloadProduct, since new products
            // store paths inside it.
            String ext;
            int storageVersion = Build.VERSION.SDK_INT;
            if (storageVersion >= 30) {
                ext = (Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS)).toString();
            } else {
                ext = (Environment.getExternalStorageDirectory()).toString();
            }
            File vegposdir = new File(ext + "/FruitVegPOS");
            vegposdir.mkdir();
            File imgdir = new File(ext + "/FruitVegPOS/Images");
            imgdir.mkdir();
            String newfileext = ext + "/FruitVegPOS/Images/";

            System.out.println("Line===>" + line);
            if (null != line && !line.equals("")) {
                try {
                    // Every stored product is loaded once up front, with the current count as the
                    // record bound, and the count is kept as the base for fallback ids.
                    long countCt = (Long) DaoService.getInstance(con).executeService("Product", "count", new Product(), null);
                    ExtraParams ee = new ExtraParams();
                    ee.setMaxrecord(countCt);
                    List<Product> li = (List<Product>) DaoService.getInstance(con).executeService("Product", "find", new Product(), ee);

                    JSONObject jobj = new JSONObject(line);
                    boolean flag = jobj.optBoolean("status", false);
                    if (flag) {
                        JSONArray jarr = jobj.optJSONArray("data");
                        // This counts the products inserted in this run and picks the final toast
                        // text.
                        int newaddprd = 0;

                        if (jarr != null) {
                            for (int i = 0; i < jarr.length(); i++) {
                                JSONObject jsonobject = jarr.getJSONObject(i);
                                line = jsonobject.getString("items").trim();
                                JSONArray jarr1 = new JSONArray(line);
                                for (int j = 0; j < jarr1.length(); j++) {
                                    JSONObject jsonicalc = jarr1.getJSONObject(j);

                                    String itemcd = jsonicalc.getString("itemcode").trim();
                                    System.out.println("online itmcd==" + itemcd);
                                    boolean ext1 = false;
                                    // Each server item is compared with every product in the list,
                                    // including products added earlier in this run, so the work
                                    // grows with both list sizes.
                                    for (int k = 0; k < li.size(); k++) {
                                        Product p = li.get(k);
                                        String idprd = "" + p.getIdprd();
                                        // Existing products are matched by the text form of their
                                        // numeric id, compared with the server item code ignoring
                                        // case. A code that is not a number was stored under the
                                        // next free number, so that product is matched by its short
                                        // name.
                                        if (idprd.equalsIgnoreCase(itemcd) || (!itemcd.matches("\\d+")
                                                && jsonicalc.getString("itemname").trim().equalsIgnoreCase(p.getPrdShortName()))) {
                                            System.out.println("exist already==" + idprd);
                                            ext1 = true;
                                            break;
                                        }
                                    }

                                    // Items with no match are built exactly as in DownloadProduct,
                                    // with the same required keys and the same base-unit and
                                    // category lookup.
                                    if (!ext1) {
                                        System.out.println("new itemcode=" + itemcd);
                                        String itemname = jsonicalc.getString("itemname").trim();
                                        String itemlongname = jsonicalc.getString("longname").trim();
                                        String itemimage = jsonicalc.getString("itemimage").trim();
                                        String itemmrp = jsonicalc.getString("itemprice").trim();
                                        String itmtaxrt = jsonicalc.getString("itemtaxrate").trim();
                                        String itempuom = jsonicalc.getString("baseqty").trim();
                                        String itemcategory = jsonicalc.getString("categoryname").trim();
                                        String itembaseuint = jsonicalc.getString("baseunit").trim();
                                        String itempriceedit = jsonicalc.optString("priceedit", "").trim();
                                        String weightauto = jsonicalc.optString("weightauto", "").trim();
                                        String seqid = jsonicalc.getString("seqid").trim();

                                        BaseUnit base = null;
                                        if (itembaseuint.length() > 0) {
                                            long countCtt = (Long) DaoService.getInstance(con).executeService("BaseUnit", "count", new BaseUnit(), null);
                                            ExtraParams eett = new ExtraParams();
                                            eett.setMaxrecord(countCtt);

                                            BaseUnit base1 = new BaseUnit();
                                            base1.setBaseUnitName(itembaseuint);
                                            List<BaseUnit> li12 = (List<BaseUnit>) DaoService.getInstance(con).executeService("BaseUnit", "find", base1, eett);
                                            if (li12.size() > 0) {
                                                base = li12.get(0);
                                            } else {
                                                base = new BaseUnit();
                                                base.setBaseUnitName(itembaseuint);
                                                DaoService.getInstance(con).executeService("BaseUnit", "insert", base, null);
                                            }
                                        } else {
                                            base = new BaseUnit();
                                            base.setBaseUnitName(itembaseuint);
                                            DaoService.getInstance(con).executeService("BaseUnit", "insert", base, null);
                                        }

                                        Category cat = null;
                                        if (itemcategory.length() > 0) {
                                            long countCtt = (Long) DaoService.getInstance(con).executeService("Category", "count", new Category(), null);
                                            ExtraParams eett = new ExtraParams();
                                            eett.setMaxrecord(countCtt);

                                            Category categ = new Category();
                                            categ.setCategoryName(itemcategory);
                                            List<Category> li13 = (List<Category>) DaoService.getInstance(con).executeService("Category", "find", categ, eett);
                                            if (li13.size() > 0) {
                                                cat = li13.get(0);
                                            } else {
                                                cat = new Category();
                                                cat.setCategoryName(itemcategory);
                                                DaoService.getInstance(con).executeService("Category", "insert", cat, null);
                                            }
                                        } else {
                                            cat = new Category();
                                            cat.setCategoryName(itemcategory);
                                            DaoService.getInstance(con).executeService("Category", "insert", cat, null);
                                        }

                                        double mrp = 0d, taxrate = 0d;
                                        try {
                                            double prc = Double.parseDouble(itemmrp);
                                            mrp = Double.parseDouble(formatter.format(prc));
                                        } catch (Exception e1) {}

                                        try {
                                            double prc = Double.parseDouble(itmtaxrt);
                                            taxrate = Double.parseDouble(formatter.format(prc));
                                        } catch (Exception e1) {}

                                        // Next free number, used when seqid or itemcode are not numeric
                                        countCt += 1L;
                                        int itemcde = (int) countCt;
                                        int newseq = itemcde;
                                        try {
                                            newseq = Integer.parseInt(seqid);
                                        } catch (Exception e1) {}

                                        try {
                                            itemcde = Integer.parseInt(itemcd);
                                        } catch (Exception e1) {}

                                        Product p = new Product();
                                        p.setPrdseq(newseq);
                                        p.setIdprd(itemcde);
                                        p.setPrdShortName(itemname);
                                        p.setPrdLongName(itemlongname);
                                        p.setPrdImage(newfileext + itemimage);
                                        p.setPrdPriceEdit(itempriceedit);
                                        p.setWeightAuto(weightauto);
                                        p.setPrdRetailPrice(mrp);
                                        p.setPrdTaxRate(taxrate);
                                        p.setBase(itempuom);
                                        p.setBaseUnitType(base);
                                        p.setCategoryType(cat);
                                        DaoService.getInstance(con).executeService("Product", "insert", p, null);
                                        // Adding the new product to the list lets a repeated item
                                        // code later in the same response be recognised as
                                        // existing.
                                        li.add(p);
                                        newaddprd++;
                                        downloadImagesNew(itemimage);
                                    }
                                }
                            }
                        }

                        pd.dismiss();
                        // A run that inserts nothing still counts as success and calls
                        // onSyncComplete.
                        if (newaddprd == 0) {
                            Toast.makeText(con, "No Any New Products Available.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(con, newaddprd + " New Products Successfully Added.", Toast.LENGTH_LONG).show();
                        }
                        notifyComplete(OP_UPDATE_NEW);
                    } else {
                        pd.dismiss();
                        Toast.makeText(con, "Error to Update Products. Please try later.", Toast.LENGTH_LONG).show();
                        notifyError(OP_UPDATE_NEW, "Error to Update Products.");
                    }
                } catch (Exception ex) {
                    pd.dismiss();
                    ex.printStackTrace();
                    Toast.makeText(con, "Error to Update Products. Please try later.", Toast.LENGTH_LONG).show();
                    notifyError(OP_UPDATE_NEW, "Error to Update Products.");
                }
            } else {
                pd.dismiss();
                Toast.makeText(con, "Error to Update Products. Please try later.", Toast.LENGTH_LONG).show();
                notifyError(OP_UPDATE_NEW, "Error to Update Products.");
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 3. Update All Product Prices
    // ─────────────────────────────────────────────────────────────────────────
    public void updateAllProductPrices() {
        // This also runs on the thread pool, so it is not ordered against a new-product update
        // started at the same time.
        updateNewProductPrice unp = new updateNewProductPrice();
        unp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Fetches item codes, names and prices and writes the new retail price onto matching stored
     * products, inserting nothing.
     */
    public class updateNewProductPrice extends AsyncTask<String, Void, String> {

        private ProgressDialog pd = new ProgressDialog(host);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Please Wait\nUpdating Price");
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // This task returns the empty string directly from its catch; either way,
            // onPostExecute reports an empty result as an error.
            String line = "";
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
                String companyId = settings.getString(Apputil.COMPANYID_PREF, "");
                String token     = settings.getString(Apputil.TOKEN_PREF, "");

                String parameter = Apputil.resolve(con,
                    "https://api.pos-sync.example/itemwithprice?company_id=<cid>");
                parameter = (new String(parameter)).replaceAll("<cid>", companyId);
                Log.e("TAG", "parameter price  " + parameter);

                line = CustomHttpClient.executeHttpGet(parameter, token);
                System.out.println("Line===>" + line);
            } catch (Exception e) {
                System.out.println("Line===>" + e.getMessage());
                return "";
            }
            return line;
        }

        @Override
        protected void onPostExecute(String line) {
            // An empty response dismisses the dialog and is reported as an error.
            if (null != line && !line.equals("")) {
                try {
                    // Every stored product is loaded once, and prices are set on these objects
                    // before each is saved with an update.
                    long countCt = (Long) DaoService.getInstance(con).executeService("Product", "count", new Product(), null);
                    ExtraParams ee = new ExtraParams();
                    ee.setMaxrecord(countCt);
                    List<Product> li = (List<Product>) DaoService.getInstance(con).executeService("Product", "find", new Product(), ee);

                    JSONObject jobj = new JSONObject(line);
                    boolean flag = jobj.optBoolean("status", false);
                    if (flag) {
                        JSONArray jarr = jobj.optJSONArray("data");
                        // A missing data array skips the loop, yet the operation still reports
                        // success.
                        for (int i = 0; jarr != null && i < jarr.length(); i++) {
                            JSONObject jsonobject = jarr.getJSONObject(i);
                            line = jsonobject.getString("itemcode").trim();
                            String itemnm = jsonobject.getString("itemname").trim();

                            for (int k = 0; k < li.size(); k++) {
                                Product p = li.get(k);
                                String idprd = "" + p.getIdprd();
                                String itemname = "" + p.getPrdShortName();
                                // A price is applied only when both the id and the short name
                                // match, ignoring case; an item code that is not a number was
                                // stored under another id, so its short name alone is matched. An
                                // item renamed on the server is left unchanged, and only the first
                                // match is updated.
                                if ((idprd.equalsIgnoreCase(line) || !line.matches("\\d+")) && itemname.equalsIgnoreCase(itemnm)) {
                                    try {
                                        // The price is rounded to two decimals as in the other
                                        // tasks; an unparseable price is saved as 0.
                                        String itemmrp = jsonobject.getString("itemprice").trim();
                                        double mrp = 0d;
                                        try {
                                            double prc = Double.parseDouble(itemmrp);
                                            mrp = Double.parseDouble(formatter.format(prc));
                                        } catch (Exception e2) {}
                                        p.setPrdRetailPrice(mrp);
                                        DaoService ds = DaoService.getInstance(con);
                                        ds.executeService("Product", "update", p, null);
                                        // The loop stops at the first updated product, and an
                                        // exception during the update also stops only the search
                                        // for this item.
                                        break;
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                        break;
                                    }
                                }
                            }
                        }

                        // Server items that match no stored product are skipped without any
                        // message.
                        pd.dismiss();
                        Toast.makeText(con, "New Price Successfully Changed.", Toast.LENGTH_LONG).show();
                        notifyComplete(OP_UPDATE_PRICE);
                    } else {
                        pd.dismiss();
                        Toast.makeText(con, "Error to Update Price. Please try later.", Toast.LENGTH_LONG).show();
                        notifyError(OP_UPDATE_PRICE, "Error to Update Price.");
                    }
                } catch (Exception ex) {
                    pd.dismiss();
                    ex.printStackTrace();
                    Toast.makeText(con, "Error to Update Price. Please try later.", Toast.LENGTH_LONG).show();
                    notifyError(OP_UPDATE_PRICE, "Error to Update Price.");
                }
            } else {
                pd.dismiss();
                Toast.makeText(con, "Error to Update Price. Please try later.", Toast.LENGTH_LONG).show();
                notifyError(OP_UPDATE_PRICE, "Error to Update Price.");
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 4. Upload Current Stock
    // ─────────────────────────────────────────────────────────────────────────
    public void uploadCurrentStock() {
        // The customer id and company details identify the counter in the payload, and the token,
        // if not empty, goes into the Authorization header.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
        String companyId   = settings.getString(Apputil.COMPANYID_PREF, "");
        String cid         = settings.getString(Apputil.CUSTID_PREF, "");
        String companyName = settings.getString(Apputil.COMPANYNAME_PREF, "");
        String token       = settings.getString(Apputil.TOKEN_PREF, "");

        try {
            // Every stock row is loaded, with the row count as the record bound, on the calling
            // thread before any dialog is shown.
            long countCt = (Long) DaoService.getInstance(con).executeService("OpenStock", "count", new OpenStock(), null);
            ExtraParams ee = new ExtraParams();
            ee.setMaxrecord(countCt);
            List<OpenStock> alco = (List<OpenStock>) DaoService.getInstance(con).executeService("OpenStock", "find", new OpenStock(), ee);

            List<String> objitm = new ArrayList<String>();
            for (int i = 0; i < alco.size(); i++) {
                OpenStock op = alco.get(i);
                // Each row becomes one JSON object built by placeholder replacement; every value
                // is escaped with jsonEscape and sent as a string, including the numeric stock and
                // id.
                String dd = "{\"itemcategory\":\"<itmcat>\",\"itemunit\":\"<itmbunt>\",\"itemcurrentstock\":\"<itmcurrstock>\",\"itemname\":\"<itmnm>\",\"itemcode\":\"<itmcd>\",\"itemlongname\":\"<itmlngnm>\"}";
                // The category name is the one value not joined with an empty string, so a null
                // name reaches String.replace as null, throws, and is reported by the outer catch.
                dd = dd.replace("<itmcat>", jsonEscape(op.getOsproductForeign().getCategoryType().getCategoryName()));
                dd = dd.replace("<itmbunt>", jsonEscape(op.getOsproductForeign().getBaseUnitType().getBaseUnitName() + ""));
                dd = dd.replace("<itmcurrstock>", jsonEscape(op.getOsclosebal() + ""));
                dd = dd.replace("<itmnm>", jsonEscape(op.getOsprname() + ""));
                dd = dd.replace("<itmcd>", jsonEscape(op.getOsproductForeign().getIdprd() + ""));
                dd = dd.replace("<itmlngnm>", jsonEscape(op.getOsproductForeign().getPrdLongName() + ""));
                objitm.add(dd);
            }

            // The items placeholder is not quoted, so it receives the raw array text built below.
            String ndata = "{\"counter_id\":\"<cid>\",\"company_id\":\"<comid>\",\"company_name\":\"<comname>\",\"items\":<listitem>}";
            ndata = ndata.replace("<cid>", jsonEscape(cid + ""));
            ndata = ndata.replace("<comid>", jsonEscape(companyId + ""));
            ndata = ndata.replace("<comname>", jsonEscape(companyName + ""));
            // List.toString joins the element texts as [a, b], which is a valid JSON array because
            // each element is already a JSON object; an empty stock list gives [].
            ndata = ndata.replace("<listitem>", objitm.toString() + "");
            System.out.println("stock=" + ndata);

            final String finalndata = ndata;
            final String finalToken = token;
            // The dialog is created and shown on the calling thread and dismissed only by the
            // handler below.
            ProgressDialog pd = new ProgressDialog(host);
            pd.setMessage("Please Wait...");
            pd.show();
            // An anonymous Thread carries the response text, a failure flag and the handler as its
            // own fields, so the worker sets them and the handler reads them after the message
            // arrives.
            new Thread() {
                public void run() {
                    try {
                        String murl = "https://api.pos-sync.example/counterwiseinventory";
                        murl = Apputil.resolve(con, murl);

                        HttpURLConnection con1 = (HttpURLConnection) (new URL(murl)).openConnection();
                        // Both timeouts are 60000 milliseconds, one minute each for connecting and
                        // reading.
                        con1.setReadTimeout(60000);
                        con1.setConnectTimeout(60000);
                        con1.setRequestMethod("POST");
                        con1.setDoInput(true);
                        con1.setDoOutput(true);
                        con1.setRequestProperty("Content-Type", "application/json");
                        // No Authorization header is sent when the token is empty.
                        if (finalToken != null && finalToken.length() > 0) {
                            con1.setRequestProperty("Authorization", "Bearer " + finalToken);
                        }

                        // The payload is written as UTF-8 and the streams are closed before the
                        // response code is read, which completes the request.
                        OutputStream os = con1.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(finalndata);
                        writer.flush();
                        writer.close();
                        os.close();

                        int responseCode = con1.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(con1.getInputStream()));
                            StringBuffer sb = new StringBuffer("");
                            String output;
                            // Only the first line of a successful response is read, and that text
                            // is what the success toast shows.
                            if ((output = in.readLine()) != null) {
                                sb.append(output);
                            }
                            in.close();
                            this.resp = sb.toString();
                        } else {
                            this.resp = "";
                            // Any status other than 200 counts as a failure even if the server
                            // sent a body.
                            this.failed = true;
                        }
                    } catch (Exception err) {
                        this.resp = "";
                        this.failed = true;
                        err.printStackTrace();
                    }
                    // The message is sent on every path, including non-200 answers and exceptions.
                    // The dialog is therefore always dismissed, and a failure is reported as an
                    // error.
                    Message msg = Message.obtain();
                    msg.what = 2;
                    Bundle b = new Bundle();
                    b.putString("text", "done");
                    msg.setData(b);
                    handler.sendMessage(msg);
                }

                // This stays empty when the server answers non-200 or the request throws.
                private String resp = "";

                private boolean failed = false;

                // This Handler is created by the no-argument constructor while the Thread object
                // is built on the calling thread, so it is bound to that thread's looper and
                // handleMessage runs there rather than on the worker.
                private Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // Only message code 2 is acted on; the bundle's text is never read.
                        if (msg.what == 2) {
                            pd.dismiss();
                            System.out.println("resp==" + resp);
                            if (failed) {
                                Toast.makeText(con, "Error to Upload Current Stock. Please try later.", Toast.LENGTH_LONG).show();
                                notifyError(OP_UPLOAD_STOCK, "Error to Upload Current Stock.");
                            } else {
                                // On success the server's first response line is shown as the
                                // toast; an empty line gives an empty toast.
                                Toast.makeText(con, resp, Toast.LENGTH_LONG).show();
                                notifyComplete(OP_UPLOAD_STOCK);
                            }
                        }
                    }
                };
            }.start();
        } catch (Exception e) {
            // This catch covers only reading the stock rows and building the payload. Network
            // failures happen inside the thread and are reported by the handler.
            Toast.makeText(con, "Error to Upload Current Stock. Please try later.", Toast.LENGTH_LONG).show();
            notifyError(OP_UPLOAD_STOCK, "Error to Upload Current Stock.");
        }
    }
}
