/*
 * Turns a finished Sale into the server's invoice JSON, uploads it, reads the returned ids,
 * renders a one-page receipt PDF and uploads that PDF. It also formats customer-ledger rows. The
 * upload pieces fit together in order: the string from buildInvoiceDataJson goes to
 * postInvoiceData, and parseInvoiceDataResponse turns the reply into ids. Those ids go to
 * postInvoicePdf together with the file from createPrinterBillPdf. Both uploads share one private
 * post helper, which sends a bearer token when one is given and returns the body even for error
 * statuses. The ledger helpers expect rows ordered newest first.
 */
package com.selrolia.offlinefruitvegpos.online;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.data.model.SaleProduct;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Invoice upload to the company server (used by OfflineOrderSyncWorker) and the customer-ledger
 * helpers shared by the bill screens and the printed receipt.
 */
public class InvoiceApi {

    /** One customer ledger row as shown on a bill. Rows come newest first. */
    public static class LedgerEntry {
        /**
         * String fields start as "" so unset fields read as empty text rather than null.
         */
        public String transactionDate = "";
        public String entryType = "";
        public String transactionType = "";
        public String remark = "";
        public String saleId = "";
        public String paymentCollectionId = "";
        /**
         * amount is this row's movement. closingBalance is the running balance after it, positive
         * when the customer owes.
         */
        public double amount;
        public double closingBalance;
    }

    /** What the server answered for an uploaded invoice; missing fields are "". */
    public static class InvoiceDataResult {
        /**
         * Stays false unless the response parses and its status field is true.
         */
        public boolean status;
        public String msg = "";
        public String invoiceId = "";
        public String saleId = "";
        public String companyId = "";
        public String counterId = "";
    }

    // ── Ledger helpers ──

    /** A positive balance is owed by the customer (DEBIT); a negative one is held for them (CREDIT). */
    public static boolean isLedgerBalanceCredit(double closingBalance) {
        // Zero counts as DEBIT, so a settled account reads Rs.0.00 DR.
        return closingBalance < 0d;
    }

    /** "Rs.150.00 DR" / "Rs.20.00 CR". */
    public static String formatLedgerBalance(double balance) {
        // Math.abs drops the sign because the suffix carries it. The English locale keeps the
        // decimal separator a dot.
        return String.format(Locale.ENGLISH, "Rs.%.2f %s", Math.abs(balance),
                isLedgerBalanceCredit(balance) ? "CR" : "DR");
    }

    /** The amount with the entry's side: "150.00 DR" for a DEBIT, "150.00 CR" for a CREDIT. */
    public static String formatLedgerAmount(String entryType, double amount) {
        // The type is matched case-insensitively. A null or unknown type reads DR, and the
        // amount's own sign is discarded.
        return String.format(Locale.ENGLISH, "%.2f %s", Math.abs(amount),
                "CREDIT".equalsIgnoreCase(entryType) ? "CR" : "DR");
    }

    /** The balance after the newest row (rows come newest first); 0 for no rows. */
    public static double ledgerCurrentBalance(List<LedgerEntry> rows) {
        if (rows == null || rows.isEmpty()) return 0d;
        // Reads the first row, so the list must be ordered newest first.
        return rows.get(0).closingBalance;
    }

    /** The balance before the newest row: its closing balance with its own amount taken back. */
    public static double ledgerPreviousBalance(List<LedgerEntry> rows) {
        if (rows == null || rows.isEmpty()) return 0d;
        // Example: a newest DEBIT of 50 closing at 150 gives 100, and a newest CREDIT of 30
        // closing at 70 gives 100. The "CREDIT" match here is case-sensitive.
        LedgerEntry newest = rows.get(0);
        // CREDIT lowered the balance and any other entry raised it (CreditAccounts.addEntry).
        return "CREDIT".equals(newest.entryType)
                ? newest.closingBalance + newest.amount
                : newest.closingBalance - newest.amount;
    }

    /** Payment method as printed on a receipt: Cash, UPI or Credit (anything else reads Cash). */
    public static String rcPaymentLabel(String paymentMethod) {
        // Null becomes empty, and the input is trimmed and lower-cased, so " UPI " reads UPI and
        // null reads Cash.
        String m = paymentMethod == null ? "" : paymentMethod.trim().toLowerCase(Locale.ENGLISH);
        if (m.equals("upi")) return "UPI";
        if (m.equals("credit")) return "Credit";
        return "Cash";
    }

    // ── Invoice upload ──

    public static String invoiceUrl(Context context) {
        return Apputil.resolve(context, "https://api.pos-sync.example/offlineinvoice");
    }

    public static String invoicePdfUrl(Context context) {
        return Apputil.resolve(context, "https://api.pos-sync.example/offlineinvoicepdf");
    }

    /** The bill as the server stores it: counter identity, totals and one row per sold item. */
    public static String buildInvoiceDataJson(Context context, Sale sale, String paymentMethod) throws Exception {
        // Counter, company and store ids come from the default shared preferences. A missing key
        // is sent as an empty string.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 24-hour pattern for invoice_date. A missing payment date is sent as "".
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        JSONObject json = new JSONObject();
        json.put("counter_id", prefs.getString(Apputil.CUSTID_PREF, ""));
        json.put("company_id", prefs.getString(Apputil.COMPANYID_PREF, ""));
        json.put("company_name", prefs.getString(Apputil.COMPANYNAME_PREF, ""));
        json.put("store_id", prefs.getString(Apputil.STOREID_PREF, ""));
        // bill_no is sent as a string whatever type the bill id has.
        json.put("bill_no", String.valueOf(sale.getBillid()));
        json.put("local_invoice_no", sale.getInvoiceId() == null ? "" : sale.getInvoiceId());
        json.put("invoice_name", sale.getInvoiceName() == null ? "" : sale.getInvoiceName());
        json.put("invoice_date", sale.getPaymentDate() == null ? "" : fmt.format(sale.getPaymentDate()));
        json.put("customer_name", sale.getCustName() == null ? "" : sale.getCustName());
        json.put("customer_mobile", sale.getCustMobile() == null ? "" : sale.getCustMobile());
        // The method is sent as given. Only the PDF converts it through rcPaymentLabel.
        json.put("payment_method", paymentMethod);
        json.put("sub_total", sale.getSubTotal());
        json.put("tax_total", sale.getTaxTotal());
        json.put("discount_total", sale.getDiscountTotal());
        json.put("grand_total", sale.getGrandTotal());
        JSONArray items = new JSONArray();
        // A sale with no product collection still sends an empty items array.
        if (sale.getSaleProductCollection() != null) {
            for (SaleProduct sp : sale.getSaleProductCollection()) {
                JSONObject item = new JSONObject();
                item.put("itemcode", sp.getItemId() == null ? "" : sp.getItemId());
                item.put("itemname", sp.getItemName() == null ? "" : sp.getItemName());
                item.put("longname", sp.getItemLongName() == null ? "" : sp.getItemLongName());
                item.put("categoryname", sp.getCategoryName() == null ? "" : sp.getCategoryName());
                item.put("baseunit", sp.getBaseunitName() == null ? "" : sp.getBaseunitName());
                item.put("qty", sp.getItemQty());
                // A null price, tax or line total becomes 0 so each item carries numbers. qty is
                // put exactly as returned.
                item.put("rate", sp.getItemPrice() == null ? 0d : sp.getItemPrice());
                item.put("tax", sp.getItemTaxTtl() == null ? 0d : sp.getItemTaxTtl());
                item.put("total", sp.getItemTtlPrice() == null ? 0d : sp.getItemTtlPrice());
                items.put(item);
            }
        }
        json.put("items", items);
        return json.toString();
    }

    /** POSTs the invoice JSON and returns the response body (error bodies too). */
    public static String postInvoiceData(Context context, String invoiceJson, String token) throws Exception {
        // Encoded as UTF-8 so names outside ASCII keep their characters.
        byte[] body = invoiceJson.getBytes("UTF-8");
        return post(invoiceUrl(context), "application/json", body, token);
    }

    /** Reads {"status":true,"msg":..,"data":{"invoice_id","sale_id","company_id","counter_id"}}. */
    public static InvoiceDataResult parseInvoiceDataResponse(String response) {
        InvoiceDataResult r = new InvoiceDataResult();
        try {
            // A null response becomes "", which fails to parse and lands in the catch, so the
            // defaults are returned.
            JSONObject obj = new JSONObject(response == null ? "" : response.trim());
            r.status = obj.optBoolean("status", false);
            r.msg = obj.optString("msg", "");
            JSONObject data = obj.optJSONObject("data");
            // data may be an object or an array. For an array the first element is used, and an
            // empty array leaves data null.
            if (data == null) {
                JSONArray arr = obj.optJSONArray("data");
                data = arr != null && arr.length() > 0 ? arr.optJSONObject(0) : null;
            }
            // Ids are filled only when status is true. Otherwise they stay "" even if data is
            // present.
            if (r.status && data != null) {
                r.invoiceId = data.optString("invoice_id", "").trim();
                r.saleId = data.optString("sale_id", "").trim();
                r.companyId = data.optString("company_id", "").trim();
                r.counterId = data.optString("counter_id", "").trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    /** Draws the bill (store, invoice id, items, totals) on one PDF page in FruitVegPOS/Bill. */
    public static File createPrinterBillPdf(Context context, Sale sale, String paymentMethod,
                                            String invoiceId, InvoiceDataResult result) throws Exception {
        // Store settings come from the record with id 1. When it is null, the store name line is
        // empty.
        AppSetting store = (AppSetting) DaoService.getInstance(context)
                .executeService("AppSetting", "get", new BaseEntity(1L), null);
        DecimalFormat df = new DecimalFormat("#0.00");
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);

        // Each entry is {left, right}. Left text is drawn at the margin and right text is
        // right-aligned. A null right means a single-column line.
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[]{store == null ? "" : store.getStoreName(), null});
        lines.add(new String[]{"Invoice #: " + invoiceId, null});
        lines.add(new String[]{"Bill no: " + sale.getBillid(), null});
        lines.add(new String[]{"Date: " + (sale.getPaymentDate() == null ? "" : fmt.format(sale.getPaymentDate())), null});
        if (sale.getCustName() != null && sale.getCustName().length() > 0) {
            lines.add(new String[]{"Customer: " + sale.getCustName() + " " + (sale.getCustMobile() == null ? "" : sale.getCustMobile()), null});
        }
        lines.add(new String[]{"--------------------------------", null});
        if (sale.getSaleProductCollection() != null) {
            for (SaleProduct sp : sale.getSaleProductCollection()) {
                lines.add(new String[]{sp.getItemName(), null});
                lines.add(new String[]{"  " + sp.getItemQty() + " x " + df.format(sp.getItemPrice() == null ? 0d : sp.getItemPrice()),
                        df.format(sp.getItemTtlPrice() == null ? 0d : sp.getItemTtlPrice())});
            }
        }
        lines.add(new String[]{"--------------------------------", null});
        lines.add(new String[]{"Sub Total", df.format(sale.getSubTotal())});
        lines.add(new String[]{"Tax", df.format(sale.getTaxTotal())});
        lines.add(new String[]{"Discount", df.format(sale.getDiscountTotal())});
        lines.add(new String[]{"Payment", rcPaymentLabel(paymentMethod)});
        lines.add(new String[]{"Total", df.format(sale.getGrandTotal())});
        lines.add(new String[]{"Thanks for shopping.", null});

        // Page height grows with the line count: 15 lines give 10*2 + 14*15 = 230 points on a
        // 226-point-wide page.
        int width = 226, lineH = 14, margin = 10;
        int height = margin * 2 + lineH * lines.size();
        PdfDocument doc = new PdfDocument();
        PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(width, height, 1).create());
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(9f);
        paint.setTypeface(Typeface.MONOSPACE);
        // The first baseline sits one line below the top margin because drawText places text by
        // its baseline.
        int y = margin + lineH;
        for (String[] line : lines) {
            canvas.drawText(line[0] == null ? "" : line[0], margin, y, paint);
            if (line[1] != null) {
                // measureText gives the string's width so the text ends at the right margin. For
                // example, text 40 points wide starts at 226 - 10 - 40 = 176.
                canvas.drawText(line[1], width - margin - paint.measureText(line[1]), y, paint);
            }
            y += lineH;
        }
        doc.finishPage(page);

        // API 30 and up write under the public Downloads directory; older versions write under the
        // external storage root.
        String baseDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
                : Environment.getExternalStorageDirectory().toString();
        File folder = new File(baseDir + "/FruitVegPOS/Bill");
        // Creates any missing parent folders; an existing folder is left as it is.
        folder.mkdirs();
        // Characters other than letters, digits, _ and - become _, so id A/7 B gives
        // Invoice_A_7_B.pdf. Writing the same id again replaces the earlier file.
        File file = new File(folder, "Invoice_" + invoiceId.replaceAll("[^A-Za-z0-9_-]", "_") + ".pdf");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                doc.writeTo(out);
            } finally {
                out.close();
            }
        } finally {
            // Closing the document in finally frees it even when writing fails.
            doc.close();
        }
        return file;
    }

    /** POSTs the bill PDF (body application/pdf; ids in the query) and returns the response body. */
    public static String postInvoicePdf(Context context, File pdf, String saleId, String invoiceId,
                                        String companyId, String counterId, String token) throws Exception {
        // The ids travel as encoded query parameters because the body holds only PDF bytes. Null
        // ids other than invoiceId become empty values.
        String url = invoicePdfUrl(context)
                + "?sale_id=" + Uri.encode(saleId == null ? "" : saleId)
                + "&invoice_id=" + Uri.encode(invoiceId)
                + "&company_id=" + Uri.encode(companyId == null ? "" : companyId)
                + "&counter_id=" + Uri.encode(counterId == null ? "" : counterId);
        // The whole file is read into memory. The loop repeats short reads until the array is full
        // or the stream ends.
        byte[] body = new byte[(int) pdf.length()];
        FileInputStream in = new FileInputStream(pdf);
        try {
            int off = 0, n;
            while (off < body.length && (n = in.read(body, off, body.length - off)) > 0) off += n;
        } finally {
            in.close();
        }
        return post(url, "application/pdf", body, token);
    }

    private static String post(String url, String contentType, byte[] body, String token) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect and read each time out after 60 seconds.
            con.setConnectTimeout(60000);
            con.setReadTimeout(60000);
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);
            // The Authorization header is added only for a non-empty token.
            if (token != null && token.length() > 0) {
                con.setRequestProperty("Authorization", "Bearer " + token);
            }
            OutputStream os = con.getOutputStream();
            os.write(body);
            os.flush();
            os.close();
            int status = con.getResponseCode();
            // 2xx and 3xx statuses read the normal stream, and other statuses read the error
            // stream, so callers also get the server's error body. A null stream gives "".
            InputStream is = status >= 200 && status < 400 ? con.getInputStream() : con.getErrorStream();
            if (is == null) return "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            // Lines are appended without separators, which a single JSON reply tolerates.
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            return sb.toString();
        } finally {
            // The connection is released in finally, even when writing or reading throws.
            con.disconnect();
        }
    }
}
