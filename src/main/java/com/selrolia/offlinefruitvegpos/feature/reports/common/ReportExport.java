/*
 * Writes a report given as header names and string rows to a file on external storage, after the
 * user picks CSV, Excel (.xls through Apache POI HSSF) or plain text in a dialog. export() checks
 * for data and mounted storage, shows the format choice, writes the file, and then shows a saved
 * dialog that can share it through a FileProvider, or shows the failed message. Each export reuses
 * the file name baseName plus the extension, so a new export overwrites the previous file of that
 * format.
 */
package com.selrolia.offlinefruitvegpos.feature.reports.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Shared export for report screens.
 */
public final class ReportExport {

    private ReportExport() {
    }

    public static void export(final Context context, final String baseName,
                              final List<String> headers, final List<List<String>> rows) {
        // Checked before storage, so an empty report never creates the folder or opens the format
        // dialog.
        if (rows.isEmpty()) {
            Toast.makeText(context, "There are no records to export.", Toast.LENGTH_LONG).show();
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(context, "Storage is not available.", Toast.LENGTH_LONG).show();
            return;
        }
        // The result of mkdirs() is ignored; if the folder cannot be made, the write that follows
        // throws and the user sees "Export failed."
        final File folder = new File(Environment.getExternalStorageDirectory(), "FruitVegPOS/ReportFolder");
        folder.mkdirs();

        new AlertDialog.Builder(context)
                .setTitle("Export as")
                .setItems(new CharSequence[]{"CSV", "Excel", "Text"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            File file;
                            // The which index follows the item order: 0 is CSV, 1 is Excel and 2
                            // is Text. Text goes through the same CSV writer and differs only in
                            // its extension.
                            if (which == 1) {
                                file = new File(folder, baseName + ".xls");
                                writeExcel(file, headers, rows);
                            } else {
                                file = new File(folder, baseName + (which == 0 ? ".csv" : ".txt"));
                                writeCsv(file, headers, rows);
                            }
                            saved(context, file);
                        } catch (Exception e) {
                            e.printStackTrace();
                            failed(context);
                        }
                    }
                })
                .show();
    }

    /**
     * Quotes a CSV field only when it contains a comma, a double quote or a newline, doubling any
     * inner quotes: a"b,c becomes "a""b,c". A null field becomes an empty one.
     */
    public static String cell(String text) {
        if (text == null) text = "";
        if (text.contains(",") || text.contains("\"") || text.contains("\n")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    /** Tells the user that the export file could not be saved. */
    public static void failed(Context context) {
        Toast.makeText(context, "Export failed.", Toast.LENGTH_LONG).show();
    }

    /**
     * The writer is closed in the finally block even when a write throws, and the exception still
     * reaches export()'s handler.
     */
    private static void writeCsv(File file, List<String> headers, List<List<String>> rows) throws Exception {
        FileWriter writer = new FileWriter(file);
        try {
            writeLine(writer, headers);
            for (List<String> row : rows) writeLine(writer, row);
            writer.flush();
        } finally {
            writer.close();
        }
    }

    /**
     * Separates cells with commas and ends each record with a single '\n'.
     */
    private static void writeLine(FileWriter writer, List<String> cells) throws Exception {
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) writer.append(',');
            writer.append(cell(cells.get(i)));
        }
        writer.append('\n');
    }

    private static void writeExcel(File file, List<String> headers, List<List<String>> rows) throws Exception {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("Report");
        HSSFRow headerRow = sheet.createRow(0);
        // The headers go in sheet row 0, and data row r is written to sheet row r + 1. Every cell
        // is stored as a text value, so the amounts appear as text in the sheet.
        for (short i = 0; i < headers.size(); i++) {
            headerRow.createCell(i).setCellValue(headers.get(i));
        }
        for (int r = 0; r < rows.size(); r++) {
            HSSFRow row = sheet.createRow(r + 1);
            List<String> cells = rows.get(r);
            for (short i = 0; i < cells.size(); i++) {
                row.createCell(i).setCellValue(cells.get(i));
            }
        }
        // The stream is closed in the finally block whether or not the workbook write succeeds.
        FileOutputStream stream = new FileOutputStream(file);
        try {
            workbook.write(stream);
        } finally {
            stream.close();
        }
    }

    /**
     * Shows the saved path, with Close as the positive button and Share as the negative one.
     */
    private static void saved(final Context context, final File file) {
        new AlertDialog.Builder(context)
                .setTitle("File saved")
                .setMessage(file.getAbsolutePath())
                .setPositiveButton("Close", null)
                .setNegativeButton("Share", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The authority must match a FileProvider declared under the package
                            // name plus ".provider", or getUriForFile throws and the share-failed
                            // message is shown.
                            Uri uri = FileProvider.getUriForFile(context,
                                    context.getPackageName() + ".provider", file);
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.setType(file.getName().endsWith(".xls") ? "application/vnd.ms-excel" : "text/*");
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(Intent.createChooser(share, "Share report via"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Couldn't share the file.", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .show();
    }
}
