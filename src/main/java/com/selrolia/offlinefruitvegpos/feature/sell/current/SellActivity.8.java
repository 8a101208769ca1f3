package com.selrolia.offlinefruitvegpos.feature.sell.current;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.CreditAccounts;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.Customer;
import com.selrolia.offlinefruitvegpos.data.model.CustomerLedger;
import com.selrolia.offlinefruitvegpos.data.model.StoreCustomer;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEControllerCallback;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialListener;
import com.selrolia.offlinefruitvegpos.ui.TaskDoneCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class SellActivity extends PocketClinicalBaseActivity implements BLEControllerCallback, TaskDoneCallBack, ServiceConnection, SerialListener, B_SerialListener {
    static Context cont;
    public static StockBeanTotal sbtot = new StockBeanTotal();
    private Bitmap bitmap;
    String fname;
    ScrollView scroll;
    /**
     * Shared money format with two decimals and at least one integer digit, so 5 shows as "5.00"
     * and 0.5 as "0.50".
     */
    protected static NumberFormat formatter = new DecimalFormat("#0.00");

    /**
     * Writes the captured bill bitmap as a one-page PDF and opens the share sheet for it. The
     * bitmap field must already hold the capture, because it is rescaled here.
     */
    private void createPdf(AppSetting appSetting) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float hight = displaymetrics.heightPixels;
        float width = displaymetrics.widthPixels;
        int convertHighet = (int) hight, convertWidth = (int) width;
        //Define PdfDocument Class object here
        PdfDocument pDfDocument = new PdfDocument();
        // The page is sized to the display in pixels, and the bitmap is stretched to fill the
        // whole page.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(convertWidth, convertHighet, 1).create();
        PdfDocument.Page myPage = pDfDocument.startPage(pageInfo);
        Canvas canvas = myPage.getCanvas();
        Paint paint = new Paint();
        canvas.drawPaint(paint);
        bitmap = Bitmap.createScaledBitmap(bitmap, convertWidth, convertHighet, true);
        paint.setColor(Color.BLUE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        pDfDocument.finishPage(myPage);
        //Defining the path storage location
        fname = appSetting.getStoreName() + "_" + appSetting.getId() + ".pdf";
        String baseDir;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            } else {
                baseDir = Environment.getExternalStorageDirectory().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            baseDir = "";
        }
        File folder = new File(baseDir + "/FruitVegPOS");
        // mkdirs returns false when the folder already exists, so the result is ignored.
        folder.mkdirs();
        folder = new File(baseDir + "/FruitVegPOS/Bill");
        folder.mkdirs();
        String pdfPath = baseDir + "/FruitVegPOS/Bill/" + fname;
        File file = new File(pdfPath);
        try {
            pDfDocument.writeTo(new FileOutputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
        }
        pDfDocument.close();
        Toast.makeText(this, "PDF is created!!!", Toast.LENGTH_SHORT).show();
        openGeneratedPDF(pdfPath);
    }

    private void openGeneratedPDF(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                File generatedFile = new File(file.toString());
                // The authority must match the FileProvider declared for this package, or
                // getUriForFile throws and nothing is shared.
                Uri shareUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", generatedFile);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "");
                shareIntent.setType("text/*");
                // Any failure to build the URI or start the chooser is swallowed, so the user sees
                // nothing.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(shareIntent);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Renders the scroll view's content at twice its size for a sharper image. A 540x2000 child
     * gives a 1080x4000 bitmap.
     */
    private Bitmap downloadData() {
        Bitmap b = Bitmap.createBitmap((scroll.getChildAt(0).getWidth() * 2), (scroll.getChildAt(0).getHeight() * 2),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.scale(2.0f, 2.0f);
        // An ARGB_8888 bitmap starts fully transparent, so it is filled white before the view
        // draws over it.
        c.drawColor(getResources().getColor(R.color.white));
        scroll.getChildAt(0).draw(c);
        return b;
    }

    /**
     * Cash calculator dialog: shows the bill amount, lets the shopkeeper type
     * how much the customer gave and shows the amount to return (or how much
     * is short). Closing it only dismisses the dialog.
     */
    private void showCashCalculationDialog(double orderAmount) {
        Dialog dialog = new Dialog(cont);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cash_calculation);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        TextView txtOrderAmount = dialog.findViewById(R.id.txtCashCalcOrderAmount);
        final EditText edtGiven = dialog.findViewById(R.id.edtCashCalcGivenAmount);
        final TextView txtReturnAmount = dialog.findViewById(R.id.txtCashCalcReturnAmount);
        ImageButton btnClose = dialog.findViewById(R.id.btnCashCalcClose);
        Button btnClose2 = dialog.findViewById(R.id.btnCashCalcClose2);

        txtOrderAmount.setText("Rs. " + formatter.format(orderAmount));

        edtGiven.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Empty or unparseable input leaves given at 0, which shows "Rs. 0.00" and not a
                // shortfall.
                double given = 0;
                try {
                    given = Double.parseDouble(s.toString().trim());
                } catch (Exception e) {
                }
                // With a bill of 245.50, a given amount of 500 shows 254.50 to return in green,
                // and 200 shows "Short by Rs. 45.50" in red. An exact amount shows Rs. 0.00.
                double change = given - orderAmount;
                if (given <= 0) {
                    txtReturnAmount.setText("Rs. 0.00");
                    txtReturnAmount.setTextColor(Color.parseColor("#2E7D32"));
                } else if (change < 0) {
                    txtReturnAmount.setText("Short by Rs. " + formatter.format(Math.abs(change)));
                    txtReturnAmount.setTextColor(Color.parseColor("#C62828"));
                } else {
                    txtReturnAmount.setText("Rs. " + formatter.format(change));
                    txtReturnAmount.setTextColor(Color.parseColor("#2E7D32"));
                }
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        View.OnClickListener close = new View.OnClickListener() { @Override public void onClick(View v) { dialog.dismiss(); } };
        btnClose.setOnClickListener(close);
        btnClose2.setOnClickListener(close);
        dialog.show();
    }

    private void showCreditSaleVerificationDialog() {
        Dialog dialog = new Dialog(cont);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_credit_sale);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The dialog is the screen width less 16dp on each side, capped at 460dp. At density 2.75
        // on a 1080px screen that is min(992, 1265) = 992px.
        lp.width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(460));
        dialog.getWindow().setAttributes(lp);
        // Resize above the soft keyboard and show it when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final StockBeanTotal sbtot = SellActivity.sbtot;
        // The bill total is read once when the dialog opens. Later changes to sbtot do not reach
        // this dialog.
        double billAmount = sbtot == null ? 0 : sbtot.getTot();

        ((TextView) dialog.findViewById(R.id.txtCsAmount))
                .setText("Rs. " + String.format("%.2f", billAmount));

        final EditText edtMobile = dialog.findViewById(R.id.edtCsMobile);
        final TextView btnPrimary = dialog.findViewById(R.id.btnCsPrimary);
        // `verifiedCustomer` is what gets credited. Only a mobile that resolves to a registered
        // customer sets it. An unregistered number opens the new-customer form instead, and only
        // the Register tap turns that form into the customer.
        final StoreCustomer[] verifiedCustomer = new StoreCustomer[1];
        // One-element arrays hold state that the lambdas below change, because captured locals
        // must be effectively final.
        final boolean[] inRegistrationMode = new boolean[1];

        // Show the mobile input again (used by "Change" and on first open).
        final Runnable showEdit = () -> {
            verifiedCustomer[0] = null;
            inRegistrationMode[0] = false;
            dialog.findViewById(R.id.layCsMobileEdit).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.layCsMobileLocked).setVisibility(View.GONE);
            dialog.findViewById(R.id.layCsFound).setVisibility(View.GONE);
            dialog.findViewById(R.id.layCsRegister).setVisibility(View.GONE);
            btnPrimary.setText("Confirm credit sale");
            btnPrimary.setBackgroundResource(R.drawable.bg_cs_disabled_btn);
            edtMobile.requestFocus();
            edtMobile.setSelection(edtMobile.getText().length());
        };

        // The array lets the lambda be created first and then copied into a final local for the
        // listeners.
        final Runnable[] findAction = new Runnable[1];
        findAction[0] = () -> {
            String m = CreditAccounts.normalizeMobile(edtMobile.getText().toString());
            // Only lengths under 10 are rejected, so a longer normalized number is accepted as it
            // is.
            if (m.length() < 10) { edtMobile.setError("Enter a 10-digit mobile number"); return; }
            // The normalized number is written back so that later reads, including registration,
            // use the same form.
            edtMobile.setText(m);
            dialog.findViewById(R.id.layCsMobileEdit).setVisibility(View.GONE);
            dialog.findViewById(R.id.layCsMobileLocked).setVisibility(View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.txtCsMobileLocked)).setText(m);

            StoreCustomer sc = CreditAccounts.findByMobile(cont, m);
            if (sc != null) {
                // Registered — credit against them.
                showCreditCustomerFound(dialog, sc, billAmount);
                verifiedCustomer[0] = sc;
                inRegistrationMode[0] = false;
                btnPrimary.setText("Confirm credit sale");
                btnPrimary.setBackgroundResource(R.drawable.bg_cs_amber_btn);
                return;
            }

            // Not registered. Look the number up on the billing side to pre-fill the name; it
            // still needs an explicit Register tap before it becomes a credit customer.
            verifiedCustomer[0] = null;
            inRegistrationMode[0] = true;
            dialog.findViewById(R.id.layCsFound).setVisibility(View.GONE);
            dialog.findViewById(R.id.layCsRegister).setVisibility(View.VISIBLE);
            Customer billing = CreditAccounts.findSellCustomer(cont, m);
            String prefill = billing == null || billing.getCustNamenew() == null
                    ? "" : billing.getCustNamenew().trim();
            EditText name = dialog.findViewById(R.id.edtCsName);
            // An existing name is never overwritten, so a name typed before running Find again is
            // kept.
            if (prefill.length() > 0 && name.getText().toString().trim().length() == 0) {
                name.setText(prefill);
            }
            ((TextView) dialog.findViewById(R.id.txtCsNote)).setText(prefill.length() > 0
                    ? "Not a credit customer yet. Check the details and register:"
                    : "Customer not found. Add details to register:");
            btnPrimary.setText("Register & continue");
            btnPrimary.setBackgroundResource(R.drawable.bg_btn_blue_round);
            name.requestFocus();
        };

        // Recent chips: up to three recent credit customers; the row hides when there are none.
        final Runnable findAction2 = findAction[0];
        final Runnable showEdit2 = showEdit;
        LinearLayout recentRow = dialog.findViewById(R.id.layCsRecent);
        List<StoreCustomer> recent = CreditAccounts.recent(cont, 3);
        if (recent.isEmpty()) {
            recentRow.setVisibility(View.GONE);
        } else {
            TextView rl = new TextView(cont);
            rl.setText("Recent:");
            rl.setTextColor(Color.parseColor("#5A6B85"));
            rl.setTextSize(12);
            recentRow.addView(rl);
            for (StoreCustomer r : recent) {
                TextView chip = new TextView(cont);
                chip.setText(r.getName());
                chip.setTextColor(ContextCompat.getColor(cont, R.color.colorPrimary));
                chip.setTextSize(12);
                chip.setSingleLine(true);
                chip.setBackgroundResource(R.drawable.bg_lg_chip_plus);
                chip.setPadding(dp(10), dp(4), dp(10), dp(4));
                LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpp.leftMargin = dp(6);
                recentRow.addView(chip, lpp);
                // Tapping a chip fills in its mobile and runs the same lookup as the Find button.
                chip.setOnClickListener(v -> {
                    edtMobile.setText(r.getMobile());
                    findAction2.run();
                });
            }
        }

        dialog.findViewById(R.id.btnCsFind).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { findAction2.run(); } });
        edtMobile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView tv, int actionId, KeyEvent ev) {
                // Returning true consumes every IME action on the mobile field, not just Done.
                findAction2.run(); return true;
            }
        });
        dialog.findViewById(R.id.btnCsChange).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showEdit2.run(); } });

        btnPrimary.setOnClickListener(view -> {
            // Registration mode: this tap only adds the customer and shows them; the next tap
            // confirms the credit sale.
            if (inRegistrationMode[0]) {
                StoreCustomer sc = registerCreditCustomer(dialog, CreditAccounts.normalizeMobile(edtMobile.getText().toString()));
                // On failure the dialog stays in registration mode, so the user can correct the
                // form and tap again.
                if (sc != null) {
                    verifiedCustomer[0] = sc;
                    inRegistrationMode[0] = false;
                    dialog.findViewById(R.id.layCsRegister).setVisibility(View.GONE);
                    showCreditCustomerFound(dialog, sc, billAmount);
                    btnPrimary.setText("Confirm credit sale");
                    btnPrimary.setBackgroundResource(R.drawable.bg_cs_amber_btn);
                }
                return;
            }
            StoreCustomer sc = verifiedCustomer[0];
            if (sc == null) { edtMobile.setError("Find the customer first"); return; }
            // The credit dialog is dismissed before the progress dialog opens. The customer id is
            // passed as a string.
            dialog.dismiss();
            Dialog pd = buildProgressDialog("Processing Credit Sale", "Please wait…");
            pd.show();
            completeSaleAfterPayment("credit", sc.getName(), sc.getMobile(), "" + sc.getId(), pd);
        });

        View.OnClickListener dismiss = new View.OnClickListener() { @Override public void onClick(View v) { dialog.dismiss(); } };
        dialog.findViewById(R.id.btnCsCancel).setOnClickListener(dismiss);
        dialog.findViewById(R.id.btnCsClose).setOnClickListener(dismiss);

        // Resets the state and shows the mobile input before the dialog appears.
        showEdit.run();   // mobile input first; find reveals the customer + confirm
        dialog.show();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, 10dp gives 27.5 +
     * 0.5, which becomes 28px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /** Display text for a customer's balance. DR = customer owes the shop (red), CR = shop
     *  owes the customer — advance/overpayment (green), 0 = no dues (neutral). */
    private static String creditBalanceText(double b) {
        // Amounts within ±0.004 count as zero, so 0.003 shows "no dues". 0.005 shows "Rs. 0.01 DR"
        // because %.2f rounds it.
        if (b > 0.004)  return "Rs. " + String.format("%.2f", b) + " DR";
        if (b < -0.004) return "Rs. " + String.format("%.2f", -b) + " CR";
        return "Rs. 0.00 · no dues";
    }

    private static int creditBalanceColor(double b) {
        // These thresholds must stay the same as in creditBalanceText and the background choice in
        // showCreditCustomerFound, or the colour and text can disagree.
        return Color.parseColor(b > 0.004 ? "#A32D2D" : (b < -0.004 ? "#0F6E56" : "#0B2E5C"));
    }

    private void showCreditCustomerFound(Dialog dialog, StoreCustomer sc, double billAmount) {
        dialog.findViewById(R.id.layCsFound).setVisibility(View.VISIBLE);
        // Avatar initials from the name.
        StringBuilder ini = new StringBuilder();
        // At most two initials, taken from words that start with a letter or digit. "ravi kumar
        // singh" gives "RK". A name with none of these gives "?".
        for (String part : sc.getName().trim().split("\\s+")) {
            if (part.length() > 0 && Character.isLetterOrDigit(part.charAt(0)))
                ini.append(Character.toUpperCase(part.charAt(0)));
            if (ini.length() == 2) break;
        }
        ((TextView) dialog.findViewById(R.id.txtCsAvatar)).setText(ini.length() == 0 ? "?" : ini.toString());
        ((TextView) dialog.findViewById(R.id.txtCsName)).setText(sc.getName());

        // Meta: phone · last activity (own ledger's latest entry).
        String meta = sc.getMobile();
        List<CustomerLedger> last = CreditAccounts.entries(cont, sc.getId(), 1L);
        if (!last.isEmpty() && last.get(0).getDate() != null) {
            String verb;
            String typ = last.get(0).getTxnType();
            // Any ledger type other than these two is shown as "opened".
            if ("Payment Collect".equals(typ)) verb = "last payment ";
            else if ("Sale".equals(typ)) verb = "last sale ";
            else verb = "opened ";
            meta += " · " + verb + new SimpleDateFormat("dd MMM", Locale.ENGLISH)
                    .format(last.get(0).getDate());
        }
        ((TextView) dialog.findViewById(R.id.txtCsMeta)).setText(meta);

        double balNow = sc.getBalance();
        // A positive bill adds to what the customer owes. An advance of -200 with a bill of 150
        // gives -50, shown as "Rs. 50.00 CR".
        double balAfter = balNow + billAmount;       // balance after this sale
        TextView balNowV = dialog.findViewById(R.id.txtCsBalNow);
        balNowV.setText(creditBalanceText(balNow));
        balNowV.setTextColor(creditBalanceColor(balNow));
        dialog.findViewById(R.id.layCsBalNow).setBackgroundResource(
                balNow > 0.004 ? R.drawable.bg_ds_icon_red : (balNow < -0.004 ? R.drawable.bg_ds_icon_green : R.drawable.bg_ds_note));

        TextView balAfterV = dialog.findViewById(R.id.txtCsBalAfter);
        balAfterV.setText(creditBalanceText(balAfter));
        balAfterV.setTextColor(creditBalanceColor(balAfter));
    }

    /** Create the customer and return them so the flow can continue. Returns null on invalid
     *  input, duplicate mobile or a failed registration. */
    private StoreCustomer registerCreditCustomer(Dialog dialog, String mobile) {
        EditText name = dialog.findViewById(R.id.edtCsName);
        EditText opening = dialog.findViewById(R.id.edtCsOpening);
        String n = name.getText().toString().trim();
        if (n.length() == 0) { name.setError("Enter the customer's name"); return null; }
        // The number is checked again here, because the customer may have been registered since
        // the Find step.
        if (CreditAccounts.findByMobile(cont, mobile) != null) {
            Toast.makeText(cont, "A customer with this mobile number already exists.", Toast.LENGTH_LONG).show();
            return null;
        }
        double openAmt = 0;
        String o = opening.getText().toString().trim();
        // A blank opening amount means 0. Text that does not parse stops registration with a field
        // error.
        if (o.length() > 0) {
            try { openAmt = Double.parseDouble(o); }
            catch (Exception e) { opening.setError("Enter a valid amount"); return null; }
        }
        // The radio choice tells register whether the opening amount is an advance.
        boolean advance = ((RadioButton) dialog.findViewById(R.id.rbCsAdvance)).isChecked();
        StoreCustomer created = CreditAccounts.register(cont, n, mobile,
                ((EditText) dialog.findViewById(R.id.edtCsEmail)).getText().toString(),
                ((EditText) dialog.findViewById(R.id.edtCsNfc)).getText().toString(),
                openAmt, advance);
        if (created == null) {
            Toast.makeText(cont, "Couldn't register the customer.", Toast.LENGTH_LONG).show();
            return null;
        }
        Toast.makeText(cont, "Customer registered.", Toast.LENGTH_SHORT).show();
        return created;
    }

    /** Three-arg convenience: no customer id and no progress dialog. */
    private void completeSaleAfterPayment(String paymentMode, String name, String mobile) {
        // Passes an empty customer id and no progress dialog.
        completeSaleAfterPayment(paymentMode, name, mobile, "", null);
    }

    /** Four-arg convenience: with a customer id but no progress dialog. */
    private void completeSaleAfterPayment(String paymentMode, String name, String mobile, String customerId) {
        // Passes no progress dialog.
        completeSaleAfterPayment(paymentMode, name, mobile, customerId, null);
    }

}
