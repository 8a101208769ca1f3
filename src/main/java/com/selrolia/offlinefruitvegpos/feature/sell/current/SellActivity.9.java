package com.selrolia.offlinefruitvegpos.feature.sell.current;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.CreditAccounts;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.BaseUnit;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.Ladger;
import com.selrolia.offlinefruitvegpos.data.model.OpenStock;
import com.selrolia.offlinefruitvegpos.data.model.PrintSettings;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.data.model.SaleProduct;
import com.selrolia.offlinefruitvegpos.data.model.StoreCustomer;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.feature.settings.product.ProductMain;
import com.selrolia.offlinefruitvegpos.hardware.printer.InbuiltPrinterActivity;
import com.selrolia.offlinefruitvegpos.hardware.printer.PrintUtil;
import com.selrolia.offlinefruitvegpos.hardware.printer.UsbAdmin;
import com.selrolia.offlinefruitvegpos.hardware.printer.UsbPrinterActivity;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEControllerCallback;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialListener;
import com.selrolia.offlinefruitvegpos.online.InvoiceApi;
import com.selrolia.offlinefruitvegpos.online.sync.OfflineOrderSyncLock;
import com.selrolia.offlinefruitvegpos.ui.Apputil;
import com.selrolia.offlinefruitvegpos.ui.TaskDoneCallBack;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Sale screen. The cart lines, the current line and the totals are static, so they are shared
 * across all instances of this activity.
 */
public class SellActivity extends PocketClinicalBaseActivity implements BLEControllerCallback,TaskDoneCallBack, ServiceConnection, SerialListener, B_SerialListener {
    protected static NumberFormat formatter = new DecimalFormat("#0.00");
    public static List<StockBeanSellItemDetail> sbsidlist = new ArrayList<>();
    public static StockBeanSellItemDetail sbsid = new StockBeanSellItemDetail();
    public static StockBeanTotal sbtot = new StockBeanTotal();
    protected SaleProduct saleProduct;
    protected Category catgry;
    static Context cont;
    public UsbAdmin mUsbAdmin = null;
    static AutoCompleteTextView edtsalecustmobile,edtsalecustomerdiscount;
    private AutoCompleteTextView edtsalecustname;
    private AutoCompleteTextView edtsalecustomerdId;
    private Spinner spinsellarea, spinsellpincode;
    private AppSetting generalSett;
    private Bitmap bitmap;
    ScrollView scroll;

    /**
     * Saves the cart as a Sale plus one SaleProduct per line. It lowers open stock and writes a
     * ledger row per line, shows the receipt dialog, and clears the cart. With an empty cart it
     * only closes the payment dialog, and no invoice number is used.
     */
    private void completeSaleAfterPayment(String paymentMethod,
                                          String custName,
                                          String custMobile,
                                          String storeCustomerId,
                                          Dialog paymentDialog) {
        if (sbsidlist.isEmpty()) {
            if (paymentDialog != null && paymentDialog.isShowing()) {
                paymentDialog.dismiss();
            }
            return;
        }


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(cont);
        Sale sale = new Sale();
        Date date = null;
        Calendar c = Calendar.getInstance();
        // Formatting and parsing back drops the seconds and milliseconds, so 14:05:37.512 is
        // stored as 14:05:00. If parsing fails, date stays null and both the sale and its ledger
        // rows get a null date.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String formatedDate = df.format(c.getTime());
        try {
            date = df.parse(formatedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy_HH:mm:ss");

        try {
            if (sbtot.getDisctot() == 0) {
                sale.setDiscountTotal(0.00);
            } else if (sbtot.getDisctot() > 0) {
                sale.setDiscountTotal(sbtot.getDisctot());
            } else {
                sale.setDiscountTotal(0.00);
            }
        } catch (Exception e) {
            sale.setDiscountTotal(0.00);
        }

        // The counter is bumped and committed before the sale is inserted. An unset counter gives
        // invoice 1, and a number is used up even if a later step throws.
        int invoiceNo = preferences.getInt(Apputil.PREF_INVOICE_NO, 0);
        invoiceNo = invoiceNo + 1;
        System.out.println("PREF_INVOICE_NO==" + invoiceNo);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(Apputil.PREF_INVOICE_NO, invoiceNo);
        editor.commit();

        // Colons in the time are swapped for dots, giving a name shaped like
        // Invoice7_dd-MM-yy_HH.mm.ss.txt.
        String invoiceName = "Invoice" + invoiceNo + "_" + sdf.format(new Date()).replace(":", ".") + ".txt";
        sale.setBillid(invoiceNo);
        sale.setInvoiceName(invoiceName);
        sale.setCustName(custName);
        sale.setCustMobile(custMobile);
        sale.setSubTotal(sbtot.getSubtot());
        sale.setTaxTotal(sbtot.getTaxtot());
        sale.setGrandTotal(sbtot.getTot());
        sale.setDiscountTotal(sbtot.getDisctot());
        sale.setPaymentDate(date);
        sale.setUploadyesno("No");
        sale.setPaymentMethod(paymentMethod);
        sale.setStoreCustomerId(storeCustomerId);

        if (spinsellarea != null) {
            if (spinsellarea.getSelectedItemPosition() == 0) {
                sale.setCustareaName("");
            } else {
                sale.setCustareaName("");
            }
        } else {
            sale.setCustareaName("");
        }
        if (spinsellpincode != null) {
            if (spinsellpincode.getSelectedItemPosition() == 0) {
                sale.setCustpincodeName("");
            } else {
                sale.setCustpincodeName("");
            }
        } else {
            sale.setCustpincodeName("");
        }
        OfflineOrderSyncLock.beginLiveCheckout();
        DaoService.getInstance(cont)
                .executeService("Sale",
                        "insert", sale, null);

        // The stored customer name and mobile are blanked so the next sale starts without them.
        SharedPreferences.Editor editorp = preferences.edit();
        editorp.putString(Apputil.PREF_CUST_NAME, "");
        editorp.putString(Apputil.PREF_CUST_MOBILE, "");
        editorp.commit();

        // Errors while clearing the input fields are ignored so they cannot stop the item lines
        // from being saved.
        try {
            edtsalecustname.setText("");
            edtsalecustmobile.setText("");
            edtsalecustomerdiscount.setText("");
            edtsalecustomerdId.setText("");
        } catch (Exception e) {

        }

        int size = sbsidlist.size();
        for (int i = 0; i < size; i++) {
            saleProduct = new SaleProduct();
            sbsid = sbsidlist.get(i);

            // Reduce the open stock of the sold item and record the movement in the ledger
            try {
                // Any exception in this block is swallowed. A stock or ledger failure never stops
                // the SaleProduct below from being saved. The full row count is passed as the
                // record limit so the find is not cut short.
                long saleSize = (long) DaoService.getInstance(cont).executeService("OpenStock", "count", new OpenStock(), null);

                ExtraParams params;

                params = new ExtraParams();
                params.setMaxrecord(saleSize);

                OpenStock open = new OpenStock();
                open.setOsprid(sbsid.getSbItemprid());
                open.setOsprname(sbsid.getSbItemshortName());
                List<OpenStock> lists = (List<OpenStock>) DaoService.getInstance(cont)
                        .executeService("OpenStock",
                                "find", open, params);

                if (lists.size() > 0) {
                    for (int k = 0; k < lists.size(); k++) {
                        OpenStock list = lists.get(k);
                        double os = list.getOsclosebal();
                        // Only rows whose product id matches are changed. Nothing stops the
                        // balance from going negative. A closing balance of 10 with qty 2.5
                        // becomes 7.5, and the ledger records open 10, minus 2.5, close 7.5.
                        if (list.getOsprid() == sbsid.getSbItemprid()) {
                            BaseUnit bu = list.getOsproductForeign().getBaseUnitType();
                            double balClose = os - sbsid.getSbItemQty();
                            list.setOsclosebal(balClose);
                            DaoService.getInstance(ProductMain.cont)
                                    .executeService("OpenStock",
                                            "update", list, null);

                            Ladger lad = new Ladger();
                            lad.setLadgerDate(date);
                            lad.setLadgertype("Sale");
                            lad.setLadgerprid(sbsid.getSbItemprid());
                            lad.setLadgerprname(sbsid.getSbItemshortName());
                            // This reads the id that the Sale insert above left on the object. The
                            // receipt reload further down depends on the same id.
                            lad.setDocautono(sale.getId() + "");
                            lad.setDocno(invoiceNo + "");
                            lad.setQtyplus(0);
                            lad.setQtyminus(sbsid.getSbItemQty());
                            lad.setLdopenbal(os);
                            lad.setLdclosebal(balClose);
                            lad.setLbaseunitForeign(bu);

                            DaoService.getInstance(cont)
                                    .executeService("Ladger",
                                            "insert", lad, null);
                        }
                    }
                }

            } catch (Exception ignored) {
            }


            saleProduct.setItemName(sbsid.getSbItemshortName());
            saleProduct.setItemLongName(sbsid.getSbItemLongName());
            saleProduct.setItemQty(sbsid.getSbItemQty());
            saleProduct.setItemPrice(sbsid.getSbItemPrice());
            // If reading the main price throws, the selling price is stored in its place.
            try {
                saleProduct.setItemmainprice(sbsid.getPricemain());
            } catch (Exception e) {
                saleProduct.setItemmainprice(sbsid.getSbItemPrice());
            }
            saleProduct.setItemTaxTtl(sbsid.getSbItemTaxTotal());
            saleProduct.setItemTax(sbsid.getSbItemTax());
            saleProduct.setItemTtlPrice(sbsid.getSbItemTotalPrice());
            saleProduct.setSaleForeign(sale);

            final String categoryName = sbsid.getCategoryName();

            saleProduct.setCategoryName(categoryName);
            saleProduct.setItemCodenm(sbsid.getItemcode());
            saleProduct.setItemId(sbsid.getItemcode());
            saleProduct.setBaseunitName(sbsid.getBaseunitName());

            // A null category name would throw here, outside any catch. When several categories
            // share a name, the first match is used.
            if (categoryName.length() > 0) {
                long catsize = (long) DaoService.getInstance(cont)
                        .executeService("Category",
                                "count", new Category(), null);
                ExtraParams params = new ExtraParams();
                params.setMaxrecord(catsize);

                catgry = new Category();
                catgry.setCategoryName(categoryName);
                List<Category> list = (List<Category>) DaoService.getInstance(cont)
                        .executeService("Category",
                                "find", catgry, params);
                if (list.size() > 0) {
                    catgry = list.get(0);
                }
            }

            saleProduct.setCatForeign(catgry);
            DaoService.getInstance(cont)
                    .executeService("SaleProduct",
                            "insert", saleProduct, null);


        }

        // Print settings and app settings are both read from the row with id 1.
        final PrintSettings setting = DaoService.dbHelper.queryById(1L, PrintSettings.class);
        long saleId = sale.getId();
        final int billId = sale.getBillid();
        // The sale is reloaded from the database so the receipt shows the stored totals and the
        // SaleProduct rows just inserted.
        final Sale savedSale = (Sale) DaoService.getInstance(cont).executeService("Sale", "get", new BaseEntity(saleId), null);
        Toast.makeText(cont, "Invoice #" + " " + billId + " - Successfully Saved.", Toast.LENGTH_LONG).show();

        itemDescription itmDescroption = new itemDescription();
        ArrayList<itemDescription> listitem = new ArrayList<>();

        final Dialog fdiag = new Dialog(cont);
        fdiag.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        fdiag.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LayoutInflater inflator = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflator.inflate(R.layout.billreceipt, null);
        fdiag.setContentView(layout);

        fdiag.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Only the dialog's buttons can close it. Back and outside taps are ignored.
        fdiag.setCancelable(false);


        final TextView cshopname = (TextView) layout.findViewById(R.id.billstorename);
        final TextView cshopaddr = (TextView) layout.findViewById(R.id.billstoreaddress);
        final TextView cshopphone = (TextView) layout.findViewById(R.id.billstorephone);
        final TextView cbillno = (TextView) layout.findViewById(R.id.billnumber);
        final TextView cbilldate = (TextView) layout.findViewById(R.id.billdatetime);
        final TextView csubtotal = (TextView) layout.findViewById(R.id.billsubtotal);
        final TextView ctaxtotal = (TextView) layout.findViewById(R.id.billtax);
        final TextView cdisctotal = (TextView) layout.findViewById(R.id.billdiscount);
        final TextView ctotalval = (TextView) layout.findViewById(R.id.billtotal);
        scroll = (ScrollView) fdiag.findViewById(R.id.scrollView1);

        final TextView ccustname = (TextView) layout.findViewById(R.id.billcustname);
        final TextView ccustmobile = (TextView) layout.findViewById(R.id.billcustmobile);
        final Button bwhatsapp = (Button) layout.findViewById(R.id.billwhatsappbtnprint);
        final Button bprint = (Button) layout.findViewById(R.id.billbtnprint);
        final Button bcancel = (Button) layout.findViewById(R.id.billbtncancel);
        final Button bcashcalculate = (Button) layout.findViewById(R.id.billbtncashcalc);

        // The cash calculator button appears only for cash sales, and only when that option is
        // turned on.
        if ("cash".equalsIgnoreCase(paymentMethod) && SharedPrefrenceManager.getBool(cont, SharedPrefrenceManager.IS_CASH_CALCULATION_ENABLED)) {
            bcashcalculate.setVisibility(View.VISIBLE);
            bcashcalculate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCashCalculationDialog(savedSale.getGrandTotal());
                }
            });
        } else {
            bcashcalculate.setVisibility(View.GONE);
        }

        final LinearLayout itemsContainer = (LinearLayout) layout.findViewById(R.id.billitemscontainer);
        generalSett = (AppSetting) DaoService.getInstance(cont).executeService("AppSetting",
                "get",
                new BaseEntity(1L),
                null);
        Log.e("TAG", "store name  " + generalSett.getStoreName());
        cshopname.setText("" + generalSett.getStoreName());

        String mstr1 = generalSett.getStreet1() + " " + generalSett.getStreet2();
        String mstr2 = generalSett.getSuburb() + " " + generalSett.getCity();
        String mstr3 = generalSett.getPostcode() + " " + generalSett.getState();
        String addr = mstr1 + " " + mstr2 + " " + mstr3;
        cshopaddr.setText("" + addr);
        cshopphone.setText("Contact No.: " + generalSett.getPhone());

        cbillno.setText("Token No #: " + savedSale.getBillid());
        // The bill time is shown to the minute, the same as the stored date.
        cbilldate.setText("Date : " + df.format(savedSale.getPaymentDate()));

        ccustname.setText(savedSale.getCustName());
        ccustmobile.setText(savedSale.getCustMobile());

        csubtotal.setText("" + formatter.format(savedSale.getSubTotal()));
        ctaxtotal.setText("" + formatter.format(savedSale.getTaxTotal()));
        cdisctotal.setText("" + formatter.format(savedSale.getDiscountTotal()));
        ctotalval.setText("" + formatter.format(savedSale.getGrandTotal()));

        // Earlier rows are removed before the sale lines are added.
        itemsContainer.removeAllViews();
        Iterator<SaleProduct> iterator = savedSale.getSaleProductCollection().iterator();
        while (iterator.hasNext()) {
            saleProduct = iterator.next();
            View itemLayout = inflator.inflate(R.layout.billlistview, itemsContainer, false);
            ((TextView) itemLayout.findViewById(R.id.billtxtitem)).setText(resolveItemDisplayName(saleProduct));
            ((TextView) itemLayout.findViewById(R.id.billtxtqty)).setText(saleProduct.getItemQty() + "");
            ((TextView) itemLayout.findViewById(R.id.billtxtrate)).setText("" + formatter.format(saleProduct.getItemPrice()));
            ((TextView) itemLayout.findViewById(R.id.billtxtvalue)).setText("" + formatter.format(saleProduct.getItemTtlPrice()));
            itemsContainer.addView(itemLayout);
        }

        if ("credit".equalsIgnoreCase(paymentMethod)) {
            finishOfflineCreditSale(savedSale, fdiag, layout, cbillno, paymentDialog);
        } else {
            finishOfflineSale(paymentMethod, savedSale, fdiag, layout, cbillno);
        }



        bcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fdiag.dismiss();
                // Cancel still calls PrintUtil.print, passing "No" where the print button passes
                // "Yes".
                PrintUtil.print(savedSale, setting, generalSett.getStoreName(), cont, "No");

            }
        });

        bwhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fdiag.dismiss();
                bitmap = downloadData();
                createPdf(generalSett);
            }
        });
        // Credit sales may be printed twice (customer and store copy), others once
        final int[] nc = {0};
        // The count sits in a one-element array so the listener can change it.
        bprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isCredit = "credit".equalsIgnoreCase(savedSale.getPaymentMethod());
                int maxPrints = isCredit ? 2 : 1;
                // Taps beyond the allowed count do nothing.
                if (nc[0] >= maxPrints) {
                    return;
                }
                nc[0] = nc[0] + 1;
                // A credit bill stays open after the first print so a second copy can be taken. It
                // closes on the second print. Other bills close on the first.
                if (!isCredit || nc[0] >= 2) {
                    fdiag.dismiss();
                }
                // showCreditLedger stores the ledger entries on this tag. For other sales the tag
                // is not a List, so null is passed.
                Object ledgerObject = layout.getTag(R.id.layoutBillLedger);
                List<InvoiceApi.LedgerEntry> ledgerEntries = ledgerObject instanceof List ? (List<InvoiceApi.LedgerEntry>) ledgerObject : null;
                PrintUtil.print(savedSale, setting, generalSett.getStoreName(), cont, "Yes", ledgerEntries);
                String check = SharedPref.getString(SellActivity.this, SharedPref.PRINTER);
                String checkValue = SharedPref.getString(SellActivity.this, SharedPref.VALUEPRINTING);
                String usbCheck = SharedPref.getString(SellActivity.this, SharedPref.USBPRINTER);
                String usbCheckvalue = SharedPref.getString(SellActivity.this, SharedPref.USBVALUEPRINTING);
                Log.e("TAG", "check  " + check);
                Log.e("TAG", "checkValue  " + checkValue);
                // The built-in printer setting is checked before the USB one. An empty value for
                // either one means no printer screen is opened.
                if (check.equalsIgnoreCase("1")) {
                    if (checkValue.isEmpty()) {

                    } else {
                        Intent nextScreen = new Intent(SellActivity.this, InbuiltPrinterActivity.class);

                        startActivity(nextScreen);
                    }

                } else if (usbCheck.equalsIgnoreCase("1")) {
                    mUsbAdmin = new UsbAdmin(SellActivity.this);
                    if (usbCheckvalue.isEmpty()) {

                    } else {
                        Intent nextScreen = new Intent(SellActivity.this, UsbPrinterActivity.class);
                        startActivity(nextScreen);
                    }

                }

            }
        });

        // The cart is cleared while the receipt dialog is still open. Everything after this point
        // reads savedSale, not the static cart.
        clearSellItem();
    }

    /**
     * Runs the common finishing steps and closes the payment dialog. It then writes a DEBIT of the
     * grand total against the store customer and shows that customer's recent ledger on the bill.
     */
    private void finishOfflineCreditSale(Sale sale, Dialog billDialog, View billView, TextView billNumberText, Dialog paymentDialog) {
        finishOfflineSale("credit", sale, billDialog, billView, billNumberText);
        if (paymentDialog != null && paymentDialog.isShowing()) {
            paymentDialog.dismiss();
        }
        List<InvoiceApi.LedgerEntry> ledgerEntries = new ArrayList<>();
        try {
            // A null or non-numeric customer id throws here. No debit is then written, and the
            // bill shows an empty ledger.
            StoreCustomer customer = CreditAccounts.get(cont, Long.parseLong(sale.getStoreCustomerId()));
            if (customer != null) {
                CreditAccounts.addEntry(cont, customer, "Sale", "DEBIT", sale.getGrandTotal(),
                        sale.getInvoiceId(), "credit", "Credit sale");
                ledgerEntries = CreditAccounts.toLedgerEntries(CreditAccounts.entries(cont, customer.getId(), 5L));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This always runs, even when the ledger list is empty.
        showCreditLedger(billView, sale, ledgerEntries);
    }
}
