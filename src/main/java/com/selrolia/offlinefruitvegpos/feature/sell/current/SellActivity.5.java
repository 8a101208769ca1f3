package com.selrolia.offlinefruitvegpos.feature.sell.current;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEControllerCallback;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialListener;
import com.selrolia.offlinefruitvegpos.ui.TaskDoneCallBack;
import java.util.ArrayList;
import java.util.List;

/**
 * Sell screen. It builds the current sale from product taps, using a typed quantity, a scale
 * reading or the base quantity. It also takes the scale and service callbacks through the
 * listeners it implements.
 */
public class SellActivity extends PocketClinicalBaseActivity implements
        BLEControllerCallback, TaskDoneCallBack, ServiceConnection, SerialListener, B_SerialListener {
    /**
     * Static, so the adapter and context are shared by every instance of this activity. They are
     * read from dialog callbacks that run after this method returns.
     */
    static QuickKeysAdapter quickadd;
    static Context cont;
    /**
     * The current sale's lines, static so every instance of the activity sees the same list. Each
     * entry is one product, keyed by short name.
     */
    public static List<StockBeanSellItemDetail> sbsidlist = new ArrayList<>();
    public static StockBeanSellItemDetail sbsid = new StockBeanSellItemDetail();

    // weightAuto "2": quantity typed in a dialog, "1": weight read from the connected scale,
    // anything else: the product's base quantity.
    private void methodwithoutpriceedit22(final Product prd) {
        // getWeightAuto() must not be null. It is compared without regard to case, so only "1" and
        // "2" have a special meaning.
        String weightAuto = prd.getWeightAuto();
        System.out.println("weightauto==" + weightAuto);
        if (weightAuto.equalsIgnoreCase("2")) {
            // getBase() must parse as a number. Otherwise NumberFormatException is thrown here,
            // before the dialog is built.
            double baseQty = Double.parseDouble(prd.getBase());
            AlertDialog.Builder alert = new AlertDialog.Builder(cont);
            alert.setTitle("Add Item Quantity");
            final EditText input = new EditText(cont);
            alert.setView(input);
            input.setSelectAllOnFocus(true);
            input.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The field starts with the base quantity. Select-all on focus lets typing replace it
            // instead of appending to it.
            input.setText("" + baseQty);
            // Buttons set through the builder close the dialog once onClick returns. A blank, zero
            // or unparsable entry still closes it after its toast, and the product has to be
            // picked again.
            alert.setPositiveButton("Add",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = input.getText().toString().trim();
                            // Input is trimmed first, so an entry of only spaces counts as blank.
                            if (value.length() > 0) {
                                double inputKey_amt;
                                try {
                                    inputKey_amt = Double.parseDouble(value);
                                } catch (Exception e) {
                                    Toast.makeText(cont,
                                            "You Enter Invalid Formate!!!",
                                            Toast.LENGTH_LONG).show();
                                    // An unparsable entry becomes 0, so it also falls through to
                                    // the zero-quantity toast below and both messages show.
                                    inputKey_amt = 0;
                                }
                                // Only a strictly positive quantity is accepted. Zero and negative
                                // amounts go to the toast that points the user at the X button.
                                if (inputKey_amt > 0) {
                                    // Unit price is the retail price spread over the base
                                    // quantity: retail 120 on base 1000 gives 0.12 per unit. A
                                    // base of "0" makes this Infinity instead of throwing, since
                                    // the division is in double.
                                    double price1 = prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase());
                                    double pricemain = prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase());
                                    double ltotal = inputKey_amt * price1;
                                    // Tax is cut down, never rounded, to whole hundredths: rate 5
                                    // on a total of 12.34 gives floor(61.7) = 61, so 0.61.
                                    double prlTaxRatetotal = Math.floor(prd.getPrdTaxRate() * ltotal) / 100.0;
                                    // On an empty list no search is needed. The new line is added
                                    // directly, and refreshTotal() then runs for both the add
                                    // paths.
                                    if (sbsidlist.size() > 0) {
                                        for (int ab = 0; ab < sbsidlist.size(); ab++) {
                                            // This overwrites the shared static sbsid on every
                                            // pass. Other code that reads sbsid sees whichever
                                            // line was visited last.
                                            sbsid = sbsidlist.get(ab);
                                            // Lines are matched by short name, ignoring case. A
                                            // match has its quantity replaced by the new amount,
                                            // not added to it, and keeps the tax rate it was
                                            // created with.
                                            if (sbsid.getSbItemshortName().equalsIgnoreCase(prd.getPrdShortName())) {
                                                sbsid.setSbItemQty(inputKey_amt);
                                                sbsid.setSbItemTotalPrice(ltotal);
                                                sbsid.setSbItemPrice(price1);
                                                sbsid.setPricemain(pricemain);
                                                sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                                                loadListview();
                                                quickadd.notifyDataSetChanged();
                                                return;
                                            }
                                        }
                                        // Reached only when no existing line shares the short
                                        // name, so each short name appears at most once in the
                                        // list.
                                        sbsid = new StockBeanSellItemDetail();
                                        sbsid.setSbItemQty(inputKey_amt);
                                        sbsid.setSbItemshortName(prd.getPrdShortName());
                                        sbsid.setSbItemprid((int) prd.getId());
                                        sbsid.setSbItemLongName(prd.getPrdLongName());
                                        sbsid.setItemcode("" + prd.getIdprd());
                                        // Category and base-unit names are optional. When the
                                        // product has none they stay at the bean's defaults.
                                        if (prd.getCategoryType() != null) {
                                            sbsid.setCategoryName(prd.getCategoryType().getCategoryName());
                                        }
                                        if (prd.getBaseUnitType() != null) {
                                            sbsid.setBaseunitName(prd.getBaseUnitType().getBaseUnitName());
                                        }
                                        sbsid.setSbItemPrice(price1);
                                        sbsid.setPricemain(pricemain);
                                        sbsid.setSbItemTotalPrice(ltotal);
                                        // The tax rate is stored only when a line is created. The
                                        // update path above sets the tax total alone.
                                        sbsid.setSbItemTax(prd.getPrdTaxRate());
                                        sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                                        sbsidlist.add(sbsid);
                                        loadListview();
                                        quickadd.notifyDataSetChanged();
                                    } else {
                                        sbsid = new StockBeanSellItemDetail();
                                        sbsid.setSbItemQty(inputKey_amt);
                                        sbsid.setSbItemprid((int) prd.getId());
                                        sbsid.setSbItemshortName(prd.getPrdShortName());
                                        sbsid.setSbItemLongName(prd.getPrdLongName());
                                        sbsid.setItemcode("" + prd.getIdprd());
                                        if (prd.getCategoryType() != null) {
                                            sbsid.setCategoryName(prd.getCategoryType().getCategoryName());
                                        }
                                        if (prd.getBaseUnitType() != null) {
                                            sbsid.setBaseunitName(prd.getBaseUnitType().getBaseUnitName());
                                        }
                                        sbsid.setSbItemPrice(price1);
                                        sbsid.setPricemain(pricemain);
                                        sbsid.setSbItemTotalPrice(ltotal);
                                        sbsid.setSbItemTax(prd.getPrdTaxRate());
                                        sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                                        sbsidlist.add(sbsid);
                                        loadListview();
                                    }
                                    // refreshTotal() runs only after a new line is added. The
                                    // update path returns earlier.
                                    refreshTotal();
                                    quickadd.notifyDataSetChanged();
                                    dialog.dismiss();
                                    return;
                                }
                                Toast.makeText(
                                        cont,
                                        "Qantity can not be 0. You have to clear Item for 0 Qantity. Press X button to clear.",
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            Toast.makeText(cont,
                                    "Qantity Field can not be blank.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
            alert.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
            alert.show();
        } else if (weightAuto.equalsIgnoreCase("1")) {
            // A reading of 0 or below counts as no weight and falls to manual entry below.
            double wt = getConnectedScaleWeight();
            if (wt > 0) {
                double price1 = prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase());
                double pricemain = prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase());
                // The weight is priced per unit like a typed quantity: 250 on a unit price of 0.12
                // gives 30.00.
                double ltotal = wt * price1;
                double prlTaxRatetotal = Math.floor(prd.getPrdTaxRate() * ltotal) / 100.0;
                if (sbsidlist.size() > 0) {
                    for (int ab = 0; ab < sbsidlist.size(); ab++) {
                        sbsid = sbsidlist.get(ab);
                        if (sbsid.getSbItemshortName().equalsIgnoreCase(prd.getPrdShortName())) {
                            sbsid.setSbItemQty(wt);
                            sbsid.setSbItemTotalPrice(ltotal);
                            sbsid.setSbItemPrice(price1);
                            sbsid.setPricemain(pricemain);
                            sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                            loadListview();
                            quickadd.notifyDataSetChanged();
                            return;
                        }
                    }
                    sbsid = new StockBeanSellItemDetail();
                    sbsid.setSbItemQty(wt);
                    sbsid.setSbItemshortName(prd.getPrdShortName());
                    sbsid.setSbItemprid((int) prd.getId());
                    sbsid.setSbItemLongName(prd.getPrdLongName());
                    sbsid.setItemcode("" + prd.getIdprd());
                    if (prd.getCategoryType() != null) {
                        sbsid.setCategoryName(prd.getCategoryType().getCategoryName());
                    }
                    if (prd.getBaseUnitType() != null) {
                        sbsid.setBaseunitName(prd.getBaseUnitType().getBaseUnitName());
                    }
                    sbsid.setSbItemPrice(price1);
                    sbsid.setPricemain(pricemain);
                    sbsid.setSbItemTotalPrice(ltotal);
                    sbsid.setSbItemTax(prd.getPrdTaxRate());
                    sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                    sbsidlist.add(sbsid);
                    loadListview();
                    quickadd.notifyDataSetChanged();
                } else {
                    sbsid = new StockBeanSellItemDetail();
                    sbsid.setSbItemQty(wt);
                    sbsid.setSbItemprid((int) prd.getId());
                    sbsid.setSbItemshortName(prd.getPrdShortName());
                    sbsid.setSbItemLongName(prd.getPrdLongName());
                    sbsid.setItemcode("" + prd.getIdprd());
                    if (prd.getCategoryType() != null) {
                        sbsid.setCategoryName(prd.getCategoryType().getCategoryName());
                    }
                    if (prd.getBaseUnitType() != null) {
                        sbsid.setBaseunitName(prd.getBaseUnitType().getBaseUnitName());
                    }
                    sbsid.setSbItemPrice(price1);
                    sbsid.setPricemain(pricemain);
                    sbsid.setSbItemTotalPrice(ltotal);
                    sbsid.setSbItemTax(prd.getPrdTaxRate());
                    sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                    sbsidlist.add(sbsid);
                    loadListview();
                }
                refreshTotal();
                quickadd.notifyDataSetChanged();
            } else {
                // no weight from the scale: ask for it by hand
                manuallyaddweight22(prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase()),
                        prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase()), prd);
            }
        } else {
            // The base quantity is used as is, so the line total equals the retail price: base 1
            // and retail 2.50 give 1 × 2.50 = 2.50.
            double inputKey_amt = Double.parseDouble(prd.getBase());
            double price1 = prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase());
            double pricemain = prd.getPrdRetailPrice() * 1.0 / Double.parseDouble(prd.getBase());
            double ltotal = inputKey_amt * price1;
            double prlTaxRatetotal = Math.floor(prd.getPrdTaxRate() * ltotal) / 100.0;
            if (sbsidlist.size() > 0) {
                for (int ab = 0; ab < sbsidlist.size(); ab++) {
                    sbsid = sbsidlist.get(ab);
                    if (sbsid.getSbItemshortName().equalsIgnoreCase(prd.getPrdShortName())) {
                        sbsid.setSbItemQty(inputKey_amt);
                        sbsid.setSbItemTotalPrice(ltotal);
                        sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                        sbsid.setSbItemPrice(price1);
                        sbsid.setPricemain(pricemain);
                        loadListview();
                        quickadd.notifyDataSetChanged();
                        return;
                    }
                }
                sbsid = new StockBeanSellItemDetail();
                sbsid.setSbItemQty(inputKey_amt);
                sbsid.setSbItemprid((int) prd.getId());
                sbsid.setSbItemshortName(prd.getPrdShortName());
                sbsid.setSbItemLongName(prd.getPrdLongName());
                sbsid.setItemcode("" + prd.getIdprd());
                if (prd.getCategoryType() != null) {
                    sbsid.setCategoryName(prd.getCategoryType().getCategoryName());
                }
                if (prd.getBaseUnitType() != null) {
                    sbsid.setBaseunitName(prd.getBaseUnitType().getBaseUnitName());
                }
                sbsid.setSbItemPrice(price1);
                sbsid.setPricemain(pricemain);
                sbsid.setSbItemTotalPrice(ltotal);
                sbsid.setSbItemTax(prd.getPrdTaxRate());
                sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                sbsidlist.add(sbsid);
                loadListview();
                quickadd.notifyDataSetChanged();
            } else {
                sbsid = new StockBeanSellItemDetail();
                sbsid.setSbItemQty(inputKey_amt);
                sbsid.setSbItemprid((int) prd.getId());
                sbsid.setSbItemshortName(prd.getPrdShortName());
                sbsid.setSbItemLongName(prd.getPrdLongName());
                sbsid.setItemcode("" + prd.getIdprd());
                if (prd.getCategoryType() != null) {
                    sbsid.setCategoryName(prd.getCategoryType().getCategoryName());
                }
                if (prd.getBaseUnitType() != null) {
                    sbsid.setBaseunitName(prd.getBaseUnitType().getBaseUnitName());
                }
                sbsid.setSbItemPrice(price1);
                sbsid.setPricemain(pricemain);
                sbsid.setSbItemTotalPrice(ltotal);
                sbsid.setSbItemTax(prd.getPrdTaxRate());
                sbsid.setSbItemTaxTotal(prlTaxRatetotal);
                sbsidlist.add(sbsid);
                loadListview();
            }
            refreshTotal();
            quickadd.notifyDataSetChanged();
        }
    }

}
