/*
 * Acts as the process-wide entry point to the local database and to receipt output. getInstance
 * must run before the static dbHelper and context can be used, and calls after the first reuse the
 * first instance and its Context. executeService is a string-driven dispatcher: it loads a model
 * class by name from the model package, then picks a DatabaseHelper operation from the prefix of
 * the method word. It returns entities, lists, counts or small JSON status strings. The static
 * output methods either write receipt text into a watched folder under Downloads or talk directly
 * to a USB Star printer, using the stored Context.
 */
package com.selrolia.offlinefruitvegpos.data.db;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.hardware.printer.MyDirObserver;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Main Dao Service Class which performs all the database operations
 */

public class DaoService {
    /**
     * Stays null until getInstance has run once. getPendingSales and CreditAccounts read it
     * directly.
     */
    public static DatabaseHelper dbHelper;

    private static DaoService daoService;
    /**
     * Holds the Context from the first getInstance call, which the Star printer methods pass to
     * StarIOPort.getPort.
     */
    private static Context context;
    private static final String METHOD_GET = "get";
    private static final String METHOD_INSERT = "insert";
    private static final String METHOD_UPDATE = "update";
    private static final String METHOD_DELETE = "delete";
    private static final String METHOD_DELETE_ALL = "deleteall";
    private static final String METHOD_RESET = "reset";
    private static final String METHOD_CLEAR = "clear";
    private static final String METHOD_FIND = "find";
    private static final String METHOD_SEQ = "sequence";
    private static final String METHOD_SORTNAME = "sortname";
    private static final String METHOD_SALEBYDATE = "salebydate";

    private static final String METHOD_GETTABLEITEMCOUNT = "count";

    private static final String MODEL_PATH = "com.selrolia.offlinefruitvegpos.data.model.";
    /**
     * Passed negated, as -5, to the find, sequence, sortname and salebydate helper calls.
     */
    private static final long ROW_PER_PAGE = 5;


    private DaoService(Context context) {
        // Both fields are static, so building the singleton sets up the state that every static
        // method here depends on.
        this.dbHelper = DatabaseHelper.getHelper(context);
        this.context = context;
    }

    /**
     * Works only after getInstance has run, because it reads the static dbHelper directly.
     */
    public static List<Sale> getPendingSales(){
        return dbHelper.getPendingSales();
    }

    /**
     * Lazy singleton guarded by the class lock. Any Context passed after the first call is
     * ignored.
     */
    public static synchronized DaoService getInstance(Context context) {
        if (daoService == null) {
            daoService = new DaoService(context);
        }
        return daoService;
    }

    /**
     * Read methods return the helper's result, write methods return a JSON status string, and an
     * insert that does not report exactly one created row returns an empty string.
     */
    public Object executeService(String objName, String method, BaseEntity entity, ExtraParams extra) {

        Log.e("POS_DEBUG", "\n" + objName + "\n" + method + "\n" + entity + "\n" + extra);

        String invalidParam = "{\"result\":\"Parameter invalid.\"}";
        String otherError = "{\"result\":\"error\"}";
        String success = "{\"result\":\"success\"}";

        // Rejects the call only when all three of name, method and entity are blank. If just one
        // of them is null, a later dereference throws and the catch returns the generic error
        // string.
        if (((objName == null) || objName.equals("") || objName.equals("null"))
                && ((method == null) || method.equals("") || method.equals("null"))
                && ((entity == null) || entity.equals("") || entity.equals("null"))) {
            return invalidParam;
        }

        try {
            method = method.toLowerCase();
            long id = entity.getId();
            // Defaults to 5 rows unless extra supplies a positive maxrecord.
            long maxrecord = 5;
            if ((extra != null) && (extra.getMaxrecord() > 0)) {
                maxrecord = extra.getMaxrecord();
            }
            // objName must be a simple class name inside the model package. An unknown name throws
            // ClassNotFoundException and yields the error string.
            Class cls = Class.forName(MODEL_PATH + objName);
            // Branches test prefixes in this order, and the first match wins, so "getById" is
            // handled as get and any word beginning with "count" returns the table's row count.
            if (method.startsWith(METHOD_GET)) {
                return dbHelper.queryById(id, cls);
            } else if (method.startsWith(METHOD_INSERT)) {
                if (dbHelper.create(entity, cls) == 1) {
                    return success;
                }
            } else if (method.startsWith(METHOD_UPDATE)) {
                dbHelper.update(entity, cls);
                return success;
            } else if (method.startsWith(METHOD_DELETE)) {
                dbHelper.deleteById(id, cls);
                return success;
            } else if (method.startsWith(METHOD_RESET)) {
                dbHelper.resetTables(cls);
                return success;
            } else if (method.startsWith(METHOD_CLEAR)) {
                dbHelper.clearTables(cls);
                return success;
            } else if (method.startsWith(METHOD_DELETE_ALL)) {
                dbHelper.deleteById(id, cls);
                return success;
            } else if (method.startsWith(METHOD_FIND)) {
                // The find, sequence, sortname and salebydate branches all pass -5 and maxrecord,
                // and only salebydate also forwards extra.
                return dbHelper.find(entity, cls, ROW_PER_PAGE * -1, maxrecord);
            } else if (method.startsWith(METHOD_SEQ)) {
                return dbHelper.findsequence(entity, cls, ROW_PER_PAGE * -1, maxrecord);
            } else if (method.startsWith(METHOD_SORTNAME)) {
                return dbHelper.findsortbyname(entity, cls, ROW_PER_PAGE * -1, maxrecord);
            } else if (method.startsWith(METHOD_SALEBYDATE)) {
                return dbHelper.salebydate(entity, cls, ROW_PER_PAGE * -1, maxrecord, extra);
            } else if (method.startsWith(METHOD_GETTABLEITEMCOUNT)) {
                return dbHelper.getRecordCount(cls);
            } else {
                return "{\"result\":\"No method found with name " + method + "\"}";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return otherError;
        }
        // insert that did not create exactly one row
        return "";
    }

    /**
     * Relative folder appended to the public Downloads directory. MyDirObserver is created on it.
     */
    private static final String PRINT_FILE_PATH = "/FruitVegPOS/Print/";
    private static MyDirObserver myDirObserver;

    /**
     * Uses date_time as the file name, and FileWriter truncates, so a repeated value overwrites
     * the earlier file. The observer is created and started once, before the first file is
     * written, and later calls only update its print flag. Nothing is written while external
     * storage is not mounted.
     */
    public static void writeFile(String data, String date_time, String Printyesno) {
        String dir;
        Log.e("TAG(DAOSERVICE)", "\n\nwriteFile         " + data + "\ndate        " + date_time + "\nprintyesno                " + Printyesno);
        System.out.println("enter in writefile===========");
        // Checks if external storage is available for read and write
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.i("file-write", "External SD card not mounted");
        } else {

            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile() + PRINT_FILE_PATH;
            File path = new File(dir);
            path.mkdirs();
            if (myDirObserver == null) {
                System.out.println("start mydirectory observation=========== ");
                myDirObserver = new MyDirObserver(dir, Printyesno);
                myDirObserver.startWatching();
            } else {
                myDirObserver.setPrintYesNo(Printyesno);
            }

            FileWriter writer = null;
            try {
                Log.i("path", dir);
                File printFilePath = new File(path, date_time);
                System.out.println("printFilePath==" + dir + "/" + date_time);
                // create print file in print folder
                if (!printFilePath.exists()) {
                    System.out.println("File Doesn't Exists!------");
                    printFilePath.createNewFile();
                } else {
                    System.out.println("File Exists!------");
                }
                // Open a stream for writing text
                writer = new FileWriter(printFilePath);
                // Write all 'text'
                writer.append(data);
                // The writer is closed in finally whether or not the write failed, and a failing
                // close is only logged.
                writer.flush();
            } catch (IOException ioe) {
                Log.w("file", "Unable to write", ioe);
                ioe.printStackTrace();
            } catch (Exception e) {
                Log.w("file", "error", e);
                e.printStackTrace();
            } finally {
                try {
                    if (writer != null)
                        writer.close();
                } catch (IOException e) {
                    Log.w("file", "Exception closing file", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the USB Star port with a 10000 ms timeout and sends the text as bytes in the platform
     * default charset. It then sends the three-byte command with its last byte set to 0x32. The
     * port is released in finally even after an error, and errors are only printed, so callers get
     * no failure signal.
     */
    public static void printToStar(String stringToPrint) {
        StarIOPort port = null;
        try {
            byte[] data = stringToPrint.getBytes();
            port = StarIOPort.getPort("USB:", "mini", 10000, context);
            port.writePort(data, 0, data.length);
            byte[] commands = new byte[]{0x1b, 0x64, 0x00}; // Feed after printing
            commands[2] = (byte) 0x32;
            port.writePort(commands, 0, commands.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (port != null) {
                    StarIOPort.releasePort(port);
                }
            } catch (StarIOPortException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the default message if the port cannot be opened or the status read fails, because
     * StarIOPortException is swallowed. It waits 500 ms between opening the port and reading
     * status. Paper-empty and cover-open are added only when the printer reports offline.
     */
    public static String getStarPrinterStatus() {
        String message = "Failed to connect to printer";
        StarIOPort port = null;
        try {
            port = StarIOPort.getPort("USB:", "mini", 10000, context);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            StarPrinterStatus status = port.retreiveStatus();
            message = "Printer is Online";
            if (status.offline) {
                message = "Printer is offline";
                if (status.receiptPaperEmpty)
                    message += "\nPaper is Empty";
                if (status.coverOpen)
                    message += "\nCover is Open";
            }
        } catch (StarIOPortException e) {
        } finally {
            try {
                if (port != null) {
                    StarIOPort.releasePort(port);
                }
            } catch (StarIOPortException e) {
            }
        }
        return message;
    }

}
