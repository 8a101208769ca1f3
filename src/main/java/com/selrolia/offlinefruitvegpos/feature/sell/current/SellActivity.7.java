package com.selrolia.offlinefruitvegpos.feature.sell.current;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.Customer;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEControllerCallback;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialListener;
import com.selrolia.offlinefruitvegpos.ui.TaskDoneCallBack;
import com.selrolia.offlinefruitvegpos.ui.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Sell screen. It restores the bundled sample database, pages through product categories, and
 * takes payment for the items in sbsidlist. The hardware and load callbacks it implements arrive
 * on this same instance.
 */
public class SellActivity extends PocketClinicalBaseActivity
        implements BLEControllerCallback, TaskDoneCallBack,
        ServiceConnection, SerialListener, B_SerialListener {
    static String TAG="SellActivity";
    static Context cont;
    static AutoCompleteTextView edtsalecustmobile;
    static AutoCompleteTextView edtsalecustomerdiscount;
    private static Spinner spinsellcategory;
    private static TextView txttotal;
    /**
     * Static, so one list is shared by every instance of this screen. Payment is offered only
     * while it holds at least one item.
     */
    public static List<StockBeanSellItemDetail> sbsidlist = new ArrayList<>();
    private Button btnnextpage;
    private Button btnprevpage;

    Dialog dialog ;

    private AutoCompleteTextView edtsalecustname;
    private Spinner spinsellarea;
    private Spinner spinsellpincode;

    /**
     * Runs the restore on a background thread behind a progress dialog. It copies asset images to
     * the Images folder and copies the bundled databasebackup.db over the app's database file.
     * When it finishes, the flag is set and the screen restarts.
     */
    private void restoreDatabase() {
        Log.e(TAG,"====restoreDatabase====");

        try {

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    dialog = Utility.showDialogProgressBarNew(SellActivity.this);
                    Log.e(TAG, "TASK START");
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        Log.e(TAG,"====restoreDatabase====");

                        String extStorageDirectoryMain = "";

                        try {
                            // From Android R onward the public Downloads folder is used as the
                            // base; on older versions the external storage root is used. Every
                            // path below is built from this base.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                extStorageDirectoryMain = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                            } else {
                                extStorageDirectoryMain = Environment.getExternalStorageDirectory().toString();
                            }
                            Log.e(TAG, "===extStorageDirectoryMain ===" + extStorageDirectoryMain);
                        } catch (Exception e) {
                            Log.e(TAG, "===Exception 3===" + e);
                            e.printStackTrace();
                        }

                        new File(extStorageDirectoryMain + "/FruitVegPOS").mkdir();

                        String appfolderpath = extStorageDirectoryMain+"/FruitVegPOS";
                        File f = new File(appfolderpath + "/BackupFolder");

                        f.mkdir();

                        File wallpaperDirectory = new File(appfolderpath + "/RestoreFolder");
                        wallpaperDirectory.mkdir();
                        Log.e(TAG, "RestoreFolder folder created " + wallpaperDirectory.getAbsolutePath());

                        String imgfolder = appfolderpath + "/FruitVegPOS";
                        File f1 = new File(imgfolder + "/Images");
                        f1.mkdir();

                        String imgfolderpath = extStorageDirectoryMain + "/FruitVegPOS/Images";

                        Log.e(TAG, "imgfolderpath  " + imgfolderpath);

                        // Copying the images from the assets
                        try {
                            Log.e(TAG, "AssetManager  ");
                            AssetManager videosAssetManager = getAssets();

                            String[] filenames = null;

                            String STATE = Environment.getExternalStorageState();
                            if (Environment.MEDIA_MOUNTED.equals(STATE)) {
                                try {
                                    filenames = videosAssetManager.list("Images");

                                } catch (IOException e) {
                                    Log.e(TAG, "Exception 2  " + e);
                                    Log.e("ERROR", "Failed to get asset file list.", e);
                                }

                                // A failed asset listing leaves the list null, so it is replaced
                                // by an empty array and the copy loop simply does nothing.
                                if (filenames == null)
                                    filenames = new String[0];

                                // Each image asset is copied to the same name under imgfolderpath,
                                // overwriting any file already there. The folder is created on the
                                // first pass if it is missing.
                                for (String filename : filenames) {

                                    File dir = new File(imgfolderpath);
                                    boolean isSucess = false;
                                    if (!dir.exists())
                                    {
                                        isSucess = dir.mkdir();
                                        System.out.println("folder create=======");
                                    }
                                    else
                                    {
                                        System.out.println("already folder existed=========");
                                        isSucess = true;
                                    }


                                    if(isSucess)
                                    {
                                        InputStream inp;
                                        try {
                                            inp = videosAssetManager.open("Images/" + filename);

                                            OutputStream out = new FileOutputStream(imgfolderpath + "/" + filename);
                                            copyFile(inp, out);
                                            inp.close();
                                            out.flush();
                                            out.close();
                                        } catch (IOException e) {
                                            Log.e("ERROR", "Failed to copy asset file: " + filename, e);
                                        }
                                    }
                                }
                            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(STATE)) {
                                Log.e(TAG, "only read file----------");
                            } else {
                                Log.e(TAG, "error=========");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception 1 " + e);
                            System.out.println("error to copy images from asset");
                            e.printStackTrace();
                        }
                        ////////------Restoring files---------------------=================

                        File sd = new File(extStorageDirectoryMain);

                        AssetManager assetManager = getAssets();
                        String[] files = null;
                        try {
                            files = assetManager.list("");
                        } catch (IOException e) {
                            Log.e(TAG, " backup err  " + e.getMessage());
                        }

                        if (files == null)
                            files = new String[0];

                        for (String filename : files) {
                            // Only an asset named databasebackup.db, in any letter case, is
                            // restored; every other root asset is ignored.
                            if (filename.equalsIgnoreCase("databasebackup.db")) {
                                Log.e(TAG, "db found  " + filename);

                                try {
                                    InputStream myInput = assetManager.open(filename);
                                    // This writes RestoreFolder/databasebackup.db. That is the
                                    // same file backupDB points to below, so the database
                                    // overwrite always reads the copy just made.
                                    OutputStream myOutput = new FileOutputStream(wallpaperDirectory + "/" + filename);
                                    copyFile(myInput, myOutput);

                                    myInput.close();

                                    // Close the streams
                                    myOutput.flush();
                                    myOutput.close();

                                    Log.e(TAG, "copy done==========");

                                    File data = Environment.getDataDirectory();

                                    // The asset is copied to RestoreFolder even when storage is
                                    // not writable; only the overwrite of the live database
                                    // depends on this check.
                                    if (sd.canWrite()) {
                                        String currentDBPath = "/data/com.selrolia.fruitvegpos/databases/VegFruitPOS.db";
                                        String backupDBPath = "/FruitVegPOS/RestoreFolder/databasebackup.db";
                                        File currentDB = new File(data, currentDBPath);
                                        File backupDB = new File(extStorageDirectoryMain, backupDBPath);

                                        Log.e(TAG, "currentDB======  " + currentDB);
                                        Log.e(TAG, "restoreDB======  " + backupDB);
                                        Log.e(TAG, "currentDB ee======  " + currentDB.exists());
                                        FileChannel src = new FileInputStream(backupDB).getChannel();
                                        Log.e(TAG, "src ======  " + currentDB.exists());
                                        // Opening the FileOutputStream truncates the current
                                        // database file. transferFrom then writes the whole backup
                                        // from offset 0, so for a 40960-byte backup the result is
                                        // exactly 40960 bytes.
                                        FileChannel dst = new FileOutputStream(currentDB).getChannel();
                                        dst.transferFrom(src, 0, src.size());
                                        src.close();
                                        dst.close();
                                        Log.e(TAG, "done");

                                    }

                                } catch (Exception e) {
                                    System.out.println(TAG+"errorrrrrrrrrrrrrrrrr=======  " + e);
                                    e.printStackTrace();
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure here is only logged, so onPostExecute still runs and the
                        // screen restarts whether or not the restore succeeded.
                        Log.e(TAG, "Exception in background task", e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    Log.e(TAG, "TASK DONE");
                    // onPostExecute runs on the UI thread, so the progress dialog can be dismissed
                    // and the activity restarted from here.
                    dialog.dismiss();
                        SharedPreferences.Editor customerretailprice = PreferenceManager.getDefaultSharedPreferences(SellActivity.this).edit();
                        customerretailprice.putString("databsefresh", "yes");
                        // commit writes synchronously, so the flag is stored before the new
                        // instance of this screen starts.
                        customerretailprice.commit();
                    // Finishing and starting a fresh SellActivity rebuilds the screen from the
                    // database just written.
                    SellActivity.this.finish();
                    Intent intent = new Intent(SellActivity.this,SellActivity.class);
                    startActivity(intent);

                }




            }.execute();



        }

        catch (Exception e)
        {
            Log.e(TAG,"Exception   "+e);

            System.out.println("error to restore databse===============");
            e.printStackTrace();
        }
    }

    /**
     * Same restore as restoreDatabase, but it runs on the calling thread with no progress dialog
     * and does not restart the screen. It uses mkdirs, which also creates any missing parent
     * folders.
     */
    private void restoreDatabaseK() {

        Log.e(TAG,"===restoreDatabase===");

        String extStorageDirectoryMain = "";
        try
        {

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    extStorageDirectoryMain = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();

                } else {
                    extStorageDirectoryMain = Environment.getExternalStorageDirectory().toString();
                }

                Log.e(TAG, "===extStorageDirectoryMain ===" + extStorageDirectoryMain);
            } catch (Exception e) {
                Log.e(TAG, "===Exception 3===" + e);
                e.printStackTrace();
            }

            new File(extStorageDirectoryMain + "/FruitVegPOS").mkdirs();

            String path = extStorageDirectoryMain + "/FruitVegPOS";

            File wallpaperDirectory = new File(path + "/Images");
            wallpaperDirectory.mkdirs();

            wallpaperDirectory = new File(path + "/BackupFolder");
            wallpaperDirectory.mkdirs();


            wallpaperDirectory = new File(path + "/RestoreFolder");
            wallpaperDirectory.mkdirs();


            wallpaperDirectory = new File(path + "/SampleFolder");
            wallpaperDirectory.mkdirs();


            String imgfolder = extStorageDirectoryMain + "/FruitVegPOS/SampleFolder";
            File f = new File(imgfolder);
            if (!f.exists()) {
                f.mkdirs();
                System.out.println("folder create=======");
                Log.e(TAG, "===folder create===");
            } else {
                Log.e(TAG, "===already folder existed======");
                System.out.println("already folder existed=========");
            }

            String imgfolderpath = extStorageDirectoryMain + "/FruitVegPOS/Images";
            File dir = new File(imgfolderpath);
            boolean isSucess = false;
            if (!dir.exists()) {
                isSucess = dir.mkdirs();
                System.out.println("folder create=======");
            } else {
                System.out.println("already folder existed=========");
                isSucess = true;
            }
            try {

                AssetManager videosAssetManager = getAssets();

                String[] filenames = null;

                try {
                    filenames = videosAssetManager.list("Images");
                } catch (Exception e) {
                    Log.e("ERROR", "Failed to get asset file list.", e);
                }

                // If the image listing failed, filenames is still null and this loop throws. The
                // outer catch then logs it and the database step below still runs.
                for (String filename : filenames) {
                    System.out.println("filename==" + filename);
                    InputStream inp;
                    if (isSucess) {
                        try {
                            inp = videosAssetManager.open("Images/" + filename);
                            System.out.println("assetManager.open======================");
                            OutputStream out = new FileOutputStream(imgfolderpath + "/" + filename);
                            copyFile(inp, out);
                            inp.close();

                            out.flush();
                            out.close();

                            Log.i("WEBVIEW===", imgfolderpath + "/" + filename);

                        } catch (Exception e) {
                            Log.e(TAG, "Exception 4 " + e);
                            e.printStackTrace();
                            Log.e("ERROR", "Failed to copy asset file: " + filename, e);
                        }

                    }

                }


            } catch (Exception e) {
                System.out.println("error to copy images from asset");
                e.printStackTrace();
            }

            String restorepath = extStorageDirectoryMain + "/FruitVegPOS/RestoreFolder";


            ////////------Restoring files---------------------=================

            AssetManager assetManager = getAssets();
            String[] files = null;
            try {
                files = assetManager.list("");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("tag", e.getMessage());
            }

            // If the root listing failed, files is null and reading its length throws. That is
            // caught by the outermost catch, so nothing is restored.
            int i, size = files.length;
            for (i = 0; i < size; i++) {
                String mFile = files[i];
                System.out.println("File name => " + mFile);
                if (mFile.equalsIgnoreCase("databasebackup.db")) {

                    File myFile = new File(restorepath, mFile);
                    try {
                        InputStream myInput = assetManager.open(mFile);

                        OutputStream myOutput = new FileOutputStream(myFile);

                        copyFile(myInput, myOutput);

                        myInput.close();
                        // Close the streams
                        myOutput.flush();
                        myOutput.close();

                        File data = Environment.getDataDirectory();
                        System.out.println("data.getAbsolutePath()===============" + data.getAbsolutePath());
                        String currentDBPath = "/data/com.bonrixmobpos.fruitvegonline/databases/VegFruitPOS.db";
                        String backupDBPath = "/FruitVegPOS/RestoreFolder/VegFruitPOS.db";
                        File currentDB = new File(data, currentDBPath);
                        File backupDB = new File(extStorageDirectoryMain, backupDBPath);

                        FileChannel src = new FileInputStream(backupDB).getChannel();
                        FileChannel dst = new FileOutputStream(currentDB).getChannel();
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                        Log.e(TAG, "copy done=====");

                    } catch (Exception e) {
                        Log.e(TAG, "Exception 22 =====" + e);
                        System.out.println("errorrrrrrrrrrrrrrrrr=======");
                        e.printStackTrace();
                        Log.e("tag", e.getMessage());
                    }


                }
            }


        }

        catch (Exception e)
        {
            Log.e(TAG, "Exception 1 " + e);
            System.out.println("error to restore databse===============");

            e.printStackTrace();
        }
    }

    @Override
    public void itemLoadSuccess(Boolean flg) {
        if (flg) {
            Toast.makeText(cont, "Load success", Toast.LENGTH_SHORT).show();
            SharedPreferences.Editor customerretailprice = PreferenceManager.getDefaultSharedPreferences(this).edit();
            customerretailprice.putString("databsefresh", "yes");
            customerretailprice.commit();

            finish();
            Intent intent = new Intent(this,SellActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(cont, "Load not", Toast.LENGTH_SHORT).show();
        }
    }

    //This Method use  To copy Files
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes this screen and also sends the whole task to the background
                // instead of returning to the previous screen.
                finish();
                moveTaskToBack(true);
                return true;
        }
        // Other keys return false without calling super, so the default key handling does not run
        // for them.
        return false;

    }

    /**
     * Wires the previous button. Both buttons are shown first, and the previous button is hidden
     * again once the first category is selected.
     */
    private void previousCategory(final Button btnprevpage) {
        btnprevpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnnextpage.setVisibility(View.VISIBLE);
                btnprevpage.setVisibility(View.VISIBLE);
                int currPosition = spinsellcategory.getSelectedItemPosition();
                if (currPosition <= 0) {
                    btnprevpage.setVisibility(View.INVISIBLE);
                } else {
                    spinsellcategory.setSelection(currPosition - 1);
                    viewQuickKeys();
                    // Hides the button as soon as the move lands on the first category. Moving
                    // from position 1 selects 0 and hides it in the same tap.
                    if (currPosition - 1 <= 0) {
                        btnprevpage.setVisibility(View.INVISIBLE);
                    }
                }

            }
        });
    }

    /**
     * Wires the next button, which mirrors the previous button for the last category.
     */
    private void nextCategory(final Button btnnextpage) {
        btnnextpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnnextpage.setVisibility(View.VISIBLE);
                btnprevpage.setVisibility(View.VISIBLE);
                int currPosition = spinsellcategory.getSelectedItemPosition();
                // With 5 categories endPosition is 4, so moving from 3 selects 4 and hides the
                // button. With no categories the selected position and endPosition are both -1, so
                // the button hides.
                int endPosition = spinsellcategory.getCount() - 1;
                if (currPosition >= endPosition) {
                    btnnextpage.setVisibility(View.INVISIBLE);
                } else {
                    spinsellcategory.setSelection(currPosition + 1);
                    viewQuickKeys();
                    if (currPosition + 1 >= endPosition) {
                        btnnextpage.setVisibility(View.INVISIBLE);
                    }
                }

            }
        });
    }

    /**
     * Wires the pay button. If the sale holds items, the typed customer is saved when new and the
     * payment method dialog is shown; otherwise an alert says there is nothing to sell.
     */
    private void payBillMethod(ImageButton btnpaybill) {
        btnpaybill.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                String Lpreffixcode = "BNRX00";
                if (sbsidlist.size() > 0) {
                    PreferenceManager.getDefaultSharedPreferences(cont);
                    String mLcustname = edtsalecustname.getText().toString();
                    String mLcustmobile = edtsalecustmobile.getText().toString();
                    String mLDiscount = edtsalecustomerdiscount.getText().toString();
                    System.out.println(mLcustname + "=" + mLcustmobile);

                    try {
                        List list;
                        // The customer count is used as the maximum record count, so the find
                        // below returns every stored customer.
                        long totalcust = (long) DaoService.getInstance(cont).executeService("Customer", "count", new Customer(), null);
                        long totrecnum = totalcust;
                        ExtraParams extp = new ExtraParams();
                        extp.setMaxrecord(totrecnum);
                        list = (List) DaoService.getInstance(cont).executeService("Customer", "find", new Customer(), extp);
                        ArrayList<String> cname = new ArrayList<String>();
                        for (int iijs = 0; iijs < list.size(); iijs++) {

                            Customer ctob = (Customer) list.get(iijs);
                            String getCname = ctob.getCustNamenew();
                            String getCmobile = ctob.getCustMobilenew();
                            // A customer matches only when both name and mobile are equal,
                            // ignoring case. Any match skips the insert.
                            if (getCname.equalsIgnoreCase(mLcustname) && getCmobile.equalsIgnoreCase(mLcustmobile)) {
                                cname.add(mLcustname);
                            }
                        }
                        // Add the customer only when it is not already stored
                        if (cname.size() == 0) {
                            // A customer is saved only if a name or a mobile number was entered; a
                            // sale with both blank stays anonymous.
                            if (mLcustname.length() > 0 || mLcustmobile.length() > 0) {
                                // incrementNumber runs before getNumber, and getNumber's result
                                // becomes the numeric part of the new customer ID.
                                incrementNumber();
                                int getNum = getNumber();
                                Customer cust = new Customer();
                                cust.setCustNamenew(mLcustname);
                                cust.setCustMobilenew(mLcustmobile);
                                try {

                                    String cardnumber1 = SharedPrefrenceManager.getString(SellActivity.this, SharedPrefrenceManager.PREFIX);

                                    // With no stored prefix, "BNRX00" is saved for later sales and
                                    // the default stays in use. With a stored prefix, that prefix
                                    // is used instead.
                                    if (cardnumber1.length() <= 0) {
                                        SharedPrefrenceManager.setString(SellActivity.this, SharedPrefrenceManager.PREFIX, "BNRX00");
                                    }
                                    else
                                    {
                                        Lpreffixcode = cardnumber1;
                                    }

                                } catch (Exception e) {

                                }

                                // The ID is the prefix followed by the number, so prefix "BNRX00"
                                // and number 7 give "BNRX007".
                                cust.setCUSTOMERIdnew(Lpreffixcode + String.valueOf(getNum));
                                // A blank discount is stored as "0".
                                if (!(mLDiscount.length() > 0)) {
                                    mLDiscount = "0";
                                    cust.setCUSTOMERDiscountnew(mLDiscount);
                                } else {
                                    cust.setCUSTOMERDiscountnew(mLDiscount);
                                }
                                // A new customer is marked "No" for the upload flag.
                                cust.setCustupldNew("No");
                                String area = "";
                                try {
                                    area = spinsellarea.getSelectedItem().toString().trim();
                                    // The placeholder entry counts as no area. Any failure reading
                                    // the spinner also gives an empty area, and the pincode below
                                    // follows the same rule.
                                    if (area.equalsIgnoreCase("Select Area")) {
                                        area = "";
                                    }
                                } catch (Exception e) {
                                    area = "";
                                }
                                cust.setAreaNew(area);
                                String pincode = "";
                                try {
                                    pincode = spinsellpincode.getSelectedItem().toString().trim();
                                    if (pincode.equalsIgnoreCase("Select Pincode")) {
                                        pincode = "";
                                    }
                                } catch (Exception e) {
                                    pincode = "";
                                }
                                cust.setPincodeNew(pincode);
                                DaoService.getInstance(cont).executeService("Customer", "insert", cust, null);
                                reFreshList();
                            }
                        }
                    } catch (Exception e) {
                        // A failure while saving the customer is only printed, and the payment
                        // dialog is still shown.
                        e.printStackTrace();
                    }

                    Dialog dialogPay = new Dialog(cont);
                    dialogPay.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogPay.setContentView(R.layout.dialog_payment_method);
                    dialogPay.setCancelable(true);
                    if (dialogPay.getWindow() != null) {
                        dialogPay.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialogPay.getWindow().setLayout(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.WRAP_CONTENT);
                    }

                    ((TextView) dialogPay.findViewById(R.id.txtPayAmount))
                            .setText("Rs. " + txttotal.getText().toString());

                    int itemCount = sbsidlist.size();
                    // The label falls back from the trimmed name to the trimmed mobile to "Walk-in
                    // customer". Three items with no name or mobile show "3 items · Walk-in
                    // customer", and a single item uses "item".
                    String customerLabel = mLcustname.trim().length() > 0
                            ? mLcustname.trim()
                            : (mLcustmobile.trim().length() > 0 ? mLcustmobile.trim() : "Walk-in customer");
                    ((TextView) dialogPay.findViewById(R.id.txtPayMeta))
                            .setText(itemCount + (itemCount == 1 ? " item \u00b7 " : " items \u00b7 ") + customerLabel);

                    Button btnCash = (Button) dialogPay.findViewById(R.id.btnPayCash);
                    Button btnUpi = (Button) dialogPay.findViewById(R.id.btnPayUpi);
                    Button btnCredit = (Button) dialogPay.findViewById(R.id.btnPayCredit);
                    TextView btnCancel = (TextView) dialogPay.findViewById(R.id.btnPayCancel);

                    // The handlers use these copies, taken when the pay button was tapped, so
                    // later edits to the fields do not change the sale being completed.
                    final String fName = mLcustname;
                    final String fMobile = mLcustmobile;

                    // Guards against choosing more than one payment method
                    final boolean[] chosen = new boolean[]{false};

                    btnCash.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (chosen[0]) return;
                            chosen[0] = true;
                            dialogPay.dismiss();
                            completeSaleAfterPayment("cash", fName, fMobile);
                        }
                    });

                    btnUpi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (chosen[0]) return;
                            chosen[0] = true;
                            dialogPay.dismiss();
                            completeSaleAfterPayment("upi", fName, fMobile);
                        }
                    });

                    btnCredit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (chosen[0]) return;
                            chosen[0] = true;
                            dialogPay.dismiss();
                            // Credit does not complete the sale here; it first opens the credit
                            // sale verification dialog.
                            showCreditSaleVerificationDialog();
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel leaves the flag unset, but this dialog instance is gone.
                            // Tapping pay again builds a new dialog with a fresh flag.
                            dialogPay.dismiss();
                        }
                    });

                    dialogPay.show();

                } else {
                    AlertDialog.Builder aleBill = new AlertDialog.Builder(cont);
                    aleBill.setTitle("Sorry!!!");
                    aleBill.setMessage("There is no any Item for Sell.");
                    aleBill.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    aleBill.show();
                }
            }
        });
    }

}
