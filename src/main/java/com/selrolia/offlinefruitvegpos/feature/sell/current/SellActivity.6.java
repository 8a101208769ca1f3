package com.selrolia.offlinefruitvegpos.feature.sell.current;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEControllerCallback;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialListener;
import com.selrolia.offlinefruitvegpos.ui.TaskDoneCallBack;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Sale screen that builds the cart and total. It also listens for scale input over BLE, USB serial
 * and Bluetooth serial, and for service connection events.
 */
public class SellActivity extends PocketClinicalBaseActivity implements BLEControllerCallback, TaskDoneCallBack, ServiceConnection, SerialListener, B_SerialListener {
    public static int counter = 0;
    static QuickKeysAdapter quickadd;
    static Context cont;
    /**
     * Two decimal places are always shown, with at least one digit before the point. For example,
     * 0.5 formats as "0.50" and 12 as "12.00".
     */
    protected static NumberFormat formatter = new DecimalFormat("#0.00");
    /**
     * This cart is static, so it outlives a single activity instance and is shared by every caller
     * in the process.
     */
    public static List<StockBeanSellItemDetail> sbsidlist = new ArrayList<StockBeanSellItemDetail>();

    /**
     * This is the current line, shared across calls. The lookup loops reassign it to the last line
     * they inspect.
     */
    public static StockBeanSellItemDetail sbsid = new StockBeanSellItemDetail();
    public static StockBeanTotal sbtot = new StockBeanTotal();

    /**
     * Adds the product to the shared static cart sbsidlist, or updates its existing line. Each
     * line's total is quantity times price, and its tax comes from the product's tax rate. Because
     * the cart and the current line are static, they are shared by every instance of this
     * activity.
     */
    private void methodwithpriceedit22(final double price, final double priceMain, Product currentprd) {
        String wtar = currentprd.getWeightAuto();
        System.out.println(wtar + "==" + price);
        // The getWeightAuto() value picks how quantity is obtained. "2" asks the user, prefilled
        // with the base. "1" reads the connected scale and falls back to manual entry when no
        // weight is read. Any other value uses the base quantity directly with no prompt. A null
        // value throws here.
        if (wtar.equalsIgnoreCase("2")) {

            // getBase() must hold a number here. A value that does not parse throws before the
            // dialog opens, unlike manuallyaddweight22, which falls back to 1.
            double dd = Double.parseDouble(currentprd.getBase());

            AlertDialog.Builder alert = new AlertDialog.Builder(cont);

            alert.setTitle("Add Item Quantity");

            final EditText input = new EditText(cont);
            alert.setView(input);
            input.setSelectAllOnFocus(true);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            final Product currentprd2 = currentprd;
            // The quantity box starts with the product's base amount. The "select all on focus"
            // setting lets typing replace it.
            input.setText(dd + "");

            alert.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    double qnty = 0;
                    final String qntytext = input.getText().toString().trim();
                    if (qntytext.length() > 0) {
                        try {
                            qnty = Double.parseDouble(qntytext);
                        } catch (Exception es) {
                            Toast.makeText(cont, "You Enter Invalid Formate!!!", Toast.LENGTH_LONG).show();
                        }
                        if (qnty > 0) {

                            double tot = qnty * price, taxtot = 0;
                            // The tax rate is treated as a percentage and the tax is cut down to
                            // whole hundredths, not rounded. For example, a total of 12.345 at
                            // rate 5 gives floor(61.725) = 61, so the tax is 0.61.
                            taxtot = Math.floor(tot * currentprd2.getPrdTaxRate()) / 100;

                            if (sbsidlist.size() > 0) {
                                int exist = 0;
                                // Matching uses the short name, ignoring case, so two products
                                // that share a short name end up on one sale line. The loop leaves
                                // the static sbsid pointing at the matched line, and the update
                                // branch below depends on that.
                                for (int i = 0; i < sbsidlist.size(); i++) {
                                    sbsid = sbsidlist.get(i);
                                    if (sbsid.getSbItemshortName().equalsIgnoreCase(currentprd2.getPrdShortName())) {
                                        exist = 1;
                                        break;
                                    }
                                }
                                if (exist == 0) {
                                    sbsid = new StockBeanSellItemDetail();
                                    sbsid.setSbItemQty(qnty);
                                    sbsid.setSbItemprid((int) currentprd2.getId());
                                    sbsid.setSbItemshortName(currentprd2.getPrdShortName());
                                    sbsid.setSbItemLongName(currentprd2.getPrdLongName());
                                    sbsid.setItemcode("" + currentprd2.getIdprd());
                                    if (currentprd2.getCategoryType() != null) {
                                        sbsid.setCategoryName(currentprd2.getCategoryType().getCategoryName());
                                    }
                                    if (currentprd2.getBaseUnitType() != null) {
                                        sbsid.setBaseunitName(currentprd2.getBaseUnitType().getBaseUnitName());
                                    }

                                    sbsid.setSbItemPrice(price);
                                    sbsid.setPricemain(priceMain);
                                    sbsid.setSbItemTotalPrice(tot);
                                    sbsid.setSbItemTax(currentprd2.getPrdTaxRate());
                                    sbsid.setSbItemTaxTotal(taxtot);

                                    sbsidlist.add(sbsid);
                                    loadListview();
                                    quickadd.notifyDataSetChanged();
                                } else {
                                    // A repeated add overwrites the line's quantity, price and tax
                                    // with the new entry instead of adding to them.
                                    sbsid.setSbItemQty(qnty);
                                    sbsid.setSbItemTotalPrice(tot);
                                    sbsid.setSbItemPrice(price);
                                    sbsid.setPricemain(priceMain);
                                    sbsid.setSbItemTaxTotal(taxtot);
                                    loadListview();
                                    quickadd.notifyDataSetChanged();
                                    return;
                                }
                            } else {
                                sbsid = new StockBeanSellItemDetail();
                                sbsid.setSbItemQty(qnty);
                                sbsid.setSbItemprid((int) currentprd2.getId());
                                sbsid.setSbItemshortName(currentprd2.getPrdShortName());
                                sbsid.setSbItemLongName(currentprd2.getPrdLongName());
                                sbsid.setItemcode("" + currentprd2.getIdprd());
                                if (currentprd2.getCategoryType() != null) {
                                    sbsid.setCategoryName(currentprd2.getCategoryType().getCategoryName());
                                }
                                if (currentprd2.getBaseUnitType() != null) {
                                    sbsid.setBaseunitName(currentprd2.getBaseUnitType().getBaseUnitName());
                                }
                                sbsid.setSbItemPrice(price);
                                sbsid.setPricemain(priceMain);
                                sbsid.setSbItemTotalPrice(tot);
                                sbsid.setSbItemTax(currentprd2.getPrdTaxRate());
                                sbsid.setSbItemTaxTotal(taxtot);
                                sbsidlist.add(sbsid);
                                loadListview();
                            }
                            refreshTotal();
                            quickadd.notifyDataSetChanged();
                            dialog.dismiss();
                        } else {
                            // A quantity of 0 or less is rejected, so removing a line has to go
                            // through the X button, not through this dialog.
                            Toast.makeText(cont, "Qantity can not be 0. You have to clear Item for 0 Qantity. Press X button to clear.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(cont, "Qantity Field can not be blank.", Toast.LENGTH_LONG).show();

                    }
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                    dialog.dismiss();
                }
            });
            alert.show();
        } else if (wtar.equalsIgnoreCase("1")) {

            // Any reading of 0 or less, including no scale at all, goes to the manual quantity
            // dialog with the same price arguments.
            double dd = getConnectedScaleWeight();
            if (dd > 0) {

                // For example, 1.25 on the scale at a price of 4.00 gives a total of 5.00. At tax
                // rate 5, that is floor(25.0)/100 = 0.25 tax.
                double tot = dd * price;
                double taxtot = 0;
                //apply tax
                taxtot = Math.floor(tot * currentprd.getPrdTaxRate()) / 100;

                if (sbsidlist.size() > 0) {
                    int exist = 0;
                    for (int i = 0; i < sbsidlist.size(); i++) {
                        sbsid = sbsidlist.get(i);
                        if (sbsid.getSbItemshortName().equalsIgnoreCase(currentprd.getPrdShortName())) {
                            exist = 1;
                            break;
                        }
                    }

                    if (exist == 0) {
                        sbsid = new StockBeanSellItemDetail();
                        sbsid.setSbItemQty(dd);
                        sbsid.setSbItemprid((int) currentprd.getId());
                        sbsid.setSbItemshortName(currentprd.getPrdShortName());
                        sbsid.setSbItemLongName(currentprd.getPrdLongName());
                        sbsid.setItemcode("" + currentprd.getIdprd());
                        if (currentprd.getCategoryType() != null) {
                            sbsid.setCategoryName(currentprd.getCategoryType().getCategoryName());
                        }
                        if (currentprd.getBaseUnitType() != null) {
                            sbsid.setBaseunitName(currentprd.getBaseUnitType().getBaseUnitName());
                        }

                        sbsid.setSbItemPrice(price);
                        sbsid.setPricemain(priceMain);
                        sbsid.setSbItemTotalPrice(tot);
                        sbsid.setSbItemTax(currentprd.getPrdTaxRate());
                        sbsid.setSbItemTaxTotal(taxtot);
                        sbsidlist.add(sbsid);
                        loadListview();
                        quickadd.notifyDataSetChanged();
                    } else {
                        sbsid.setSbItemQty(dd);
                        sbsid.setSbItemTotalPrice(tot);
                        sbsid.setSbItemPrice(price);
                        sbsid.setPricemain(priceMain);
                        sbsid.setSbItemTaxTotal(taxtot);
                        loadListview();
                        quickadd.notifyDataSetChanged();
                        return;
                    }


                } else {
                    sbsid = new StockBeanSellItemDetail();
                    sbsid.setSbItemQty(dd);
                    sbsid.setSbItemprid((int) currentprd.getId());
                    sbsid.setSbItemshortName(currentprd.getPrdShortName());
                    sbsid.setSbItemLongName(currentprd.getPrdLongName());
                    sbsid.setItemcode("" + currentprd.getIdprd());
                    if (currentprd.getCategoryType() != null) {
                        sbsid.setCategoryName(currentprd.getCategoryType().getCategoryName());
                    }
                    if (currentprd.getBaseUnitType() != null) {
                        sbsid.setBaseunitName(currentprd.getBaseUnitType().getBaseUnitName());
                    }

                    sbsid.setSbItemPrice(price);
                    sbsid.setPricemain(priceMain);
                    sbsid.setSbItemTotalPrice(tot);
                    sbsid.setSbItemTax(currentprd.getPrdTaxRate());
                    sbsid.setSbItemTaxTotal(taxtot);
                    sbsidlist.add(sbsid);
                    loadListview();
                }
                refreshTotal();
                quickadd.notifyDataSetChanged();
            } else {
                manuallyaddweight22(price, priceMain, currentprd);
            }
        } else {
            // This path uses the product's base amount as the quantity without asking. getBase()
            // must parse, or this throws.
            double dd = Double.parseDouble(currentprd.getBase());

            double tot = dd * price;
            double taxtot = 0;
            //apply tax
            taxtot = Math.floor(tot * currentprd.getPrdTaxRate()) / 100;

            if (sbsidlist.size() > 0) {
                int exist = 0;
                for (int i = 0; i < sbsidlist.size(); i++) {
                    sbsid = sbsidlist.get(i);
                    if (sbsid.getSbItemshortName().equalsIgnoreCase(currentprd.getPrdShortName())) {
                        exist = 1;
                        break;
                    }
                }

                if (exist == 0) {
                    sbsid = new StockBeanSellItemDetail();
                    sbsid.setSbItemQty(dd);
                    sbsid.setSbItemprid((int) currentprd.getId());
                    sbsid.setSbItemshortName(currentprd.getPrdShortName());
                    sbsid.setSbItemLongName(currentprd.getPrdLongName());
                    sbsid.setItemcode("" + currentprd.getIdprd());
                    if (currentprd.getCategoryType() != null) {
                        sbsid.setCategoryName(currentprd.getCategoryType().getCategoryName());
                    }
                    if (currentprd.getBaseUnitType() != null) {
                        sbsid.setBaseunitName(currentprd.getBaseUnitType().getBaseUnitName());
                    }

                    sbsid.setSbItemPrice(price);
                    sbsid.setPricemain(priceMain);
                    sbsid.setSbItemTotalPrice(tot);
                    sbsid.setSbItemTax(currentprd.getPrdTaxRate());
                    sbsid.setSbItemTaxTotal(taxtot);
                    sbsidlist.add(sbsid);
                    loadListview();
                    quickadd.notifyDataSetChanged();
                } else {
                    // In this branch only quantity, total and tax are replaced, so the line keeps
                    // the price and pricemain it was first added with.
                    sbsid.setSbItemQty(dd);
                    sbsid.setSbItemTotalPrice(tot);
                    sbsid.setSbItemTaxTotal(taxtot);
                    loadListview();
                    quickadd.notifyDataSetChanged();
                    return;
                }


            } else {
                sbsid = new StockBeanSellItemDetail();
                sbsid.setSbItemQty(dd);
                sbsid.setSbItemprid((int) currentprd.getId());
                sbsid.setSbItemshortName(currentprd.getPrdShortName());
                sbsid.setSbItemLongName(currentprd.getPrdLongName());
                sbsid.setItemcode("" + currentprd.getIdprd());
                if (currentprd.getCategoryType() != null) {
                    sbsid.setCategoryName(currentprd.getCategoryType().getCategoryName());
                }
                if (currentprd.getBaseUnitType() != null) {
                    sbsid.setBaseunitName(currentprd.getBaseUnitType().getBaseUnitName());
                }

                sbsid.setSbItemPrice(price);
                sbsid.setPricemain(priceMain);
                sbsid.setSbItemTotalPrice(tot);
                sbsid.setSbItemTax(currentprd.getPrdTaxRate());
                sbsid.setSbItemTaxTotal(taxtot);
                sbsidlist.add(sbsid);
                loadListview();
            }
            refreshTotal();
            quickadd.notifyDataSetChanged();
        }
    }


    /**
     * Manual quantity entry, used when the scale gives no weight. A price of 0 or less is replaced
     * by the retail price per base unit.
     */
    private void manuallyaddweight22(final double price, final double pmr, final Product currentprd) {
        // The prefill defaults to 1 when the base does not parse. This default affects only the
        // text shown in the box.
        double dd = 1;
        try {
            dd = Double.parseDouble(currentprd.getBase());
        } catch (Exception es) {
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(cont);

        alert.setTitle("Add Item Quantity");

        final EditText input = new EditText(cont);
        alert.setView(input);
        input.setSelectAllOnFocus(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(dd + "");

        alert.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                double qnty = 0;
                final String qntytext = input.getText().toString().trim();
                if (qntytext.length() > 0) {
                    try {
                        qnty = Double.parseDouble(qntytext);
                    } catch (Exception es) {
                        Toast.makeText(cont, "You Enter Invalid Formate!!!", Toast.LENGTH_LONG).show();
                    }
                    if (qnty > 0) {

                        // rate and d1 stay equal to the passed price and pricemain unless the
                        // fallback below replaces both with the same value.
                        double rate = 0, d1 = 0;
                        rate = price;
                        d1 = pmr;

                        // no price given: fall back to retail price per base unit
                        if (rate <= 0) {
                            // For example, a retail price of 3.00 with base 0.5 gives a rate of
                            // 6.00 per unit. The base is parsed again here without a fallback, so
                            // a base that does not parse throws. A base of 0 gives an infinite
                            // rate, because double division does not throw.
                            d1 = (currentprd.getPrdRetailPrice() * 1) / Double.parseDouble(currentprd.getBase());
                            rate = (currentprd.getPrdRetailPrice() * 1) / Double.parseDouble(currentprd.getBase());
                        }

                        double tot = qnty * rate, taxtot = 0;
                        taxtot = Math.floor(tot * currentprd.getPrdTaxRate()) / 100;

                        if (sbsidlist.size() > 0) {
                            int exist = 0;
                            for (int i = 0; i < sbsidlist.size(); i++) {
                                sbsid = sbsidlist.get(i);
                                if (sbsid.getSbItemshortName().equalsIgnoreCase(currentprd.getPrdShortName())) {
                                    exist = 1;
                                    break;
                                }
                            }

                            if (exist == 0) {
                                sbsid = new StockBeanSellItemDetail();
                                sbsid.setSbItemQty(qnty);
                                sbsid.setSbItemprid((int) currentprd.getId());
                                sbsid.setSbItemshortName(currentprd.getPrdShortName());
                                sbsid.setSbItemLongName(currentprd.getPrdLongName());
                                sbsid.setItemcode("" + currentprd.getIdprd());
                                if (currentprd.getCategoryType() != null) {
                                    sbsid.setCategoryName(currentprd.getCategoryType().getCategoryName());
                                }
                                if (currentprd.getBaseUnitType() != null) {
                                    sbsid.setBaseunitName(currentprd.getBaseUnitType().getBaseUnitName());
                                }

                                sbsid.setSbItemPrice(rate);
                                sbsid.setPricemain(d1);
                                sbsid.setSbItemTotalPrice(tot);
                                sbsid.setSbItemTax(currentprd.getPrdTaxRate());
                                sbsid.setSbItemTaxTotal(taxtot);

                                sbsidlist.add(sbsid);
                                loadListview();
                                quickadd.notifyDataSetChanged();
                            } else {
                                sbsid.setSbItemQty(qnty);
                                sbsid.setSbItemTotalPrice(tot);
                                sbsid.setSbItemPrice(rate);
                                sbsid.setPricemain(d1);
                                sbsid.setSbItemTaxTotal(taxtot);
                                loadListview();
                                quickadd.notifyDataSetChanged();
                                return;
                            }


                        } else {
                            sbsid = new StockBeanSellItemDetail();
                            sbsid.setSbItemQty(qnty);
                            sbsid.setSbItemprid((int) currentprd.getId());
                            sbsid.setSbItemshortName(currentprd.getPrdShortName());
                            sbsid.setSbItemLongName(currentprd.getPrdLongName());
                            sbsid.setItemcode("" + currentprd.getIdprd());
                            if (currentprd.getCategoryType() != null) {
                                sbsid.setCategoryName(currentprd.getCategoryType().getCategoryName());
                            }
                            if (currentprd.getBaseUnitType() != null) {
                                sbsid.setBaseunitName(currentprd.getBaseUnitType().getBaseUnitName());
                            }

                            sbsid.setSbItemPrice(rate);
                            sbsid.setPricemain(d1);
                            sbsid.setSbItemTotalPrice(tot);
                            sbsid.setSbItemTax(currentprd.getPrdTaxRate());
                            sbsid.setSbItemTaxTotal(taxtot);
                            sbsidlist.add(sbsid);
                            loadListview();
                        }

                        refreshTotal();
                        quickadd.notifyDataSetChanged();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(cont, "Qantity can not be 0. You have to clear Item for 0 Qantity. Press X button to clear.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(cont, "Qantity Field can not be blank.", Toast.LENGTH_LONG).show();

                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });
        alert.show();

    }

    /**
     * Attaches the cart-level discount dialog to the given button. The discount is stored on the
     * static total sbtot, not on individual lines.
     */
    private void discountButton(Button btn2) {
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The discount dialog opens only when the cart has at least one line.
                if (sbsidlist.size() > 0) {
                    final Dialog dialog = new Dialog(SellActivity.this);
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    // requestWindowFeature must run before setContentView. Android rejects window
                    // features requested after content has been added.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View dialog_view = factory.inflate(R.layout.discountdialog, null);

                    dialog.setContentView(dialog_view);

                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.show();

                    final RadioButton radiodiscpercent = (RadioButton) dialog_view.findViewById(R.id.radiodiscpercent);
                    final RadioButton radiodiscamount = (RadioButton) dialog_view.findViewById(R.id.radiodiscamount);
                    final EditText editTextdisc = (EditText) dialog_view.findViewById(R.id.editTextdisc);
                    final TextView txtinfodiscount = (TextView) dialog_view.findViewById(R.id.txtinfodiscount);
                    final Button btnok = (Button) dialog_view.findViewById(R.id.btnok);
                    final Button btncancel = (Button) dialog_view.findViewById(R.id.btncancel);

                    // Disctype "P" means a percentage. Every other value, including the "R"
                    // written below, is treated as a fixed amount. A null disctype throws here.
                    if (sbtot.getDisctype().equalsIgnoreCase("P")) {
                        radiodiscpercent.setChecked(true);
                        radiodiscamount.setChecked(false);
                    } else {
                        radiodiscpercent.setChecked(false);
                        radiodiscamount.setChecked(true);
                    }

                    // The current discount is shown with two decimals, so 5 appears as "5.00" and
                    // 0.5 as "0.50".
                    editTextdisc.setText(formatter.format(sbtot.getDisc()));
                    txtinfodiscount.setVisibility(View.GONE);


                    btnok.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            String discamounttext = editTextdisc.getText().toString().trim();
                            if (discamounttext.length() > 0) {
                                // Input that is not a number, such as a lone ".", throws here.
                                // Only blank input is caught above.
                                double disc = Double.parseDouble(discamounttext);
                                String discty = "R";
                                if (radiodiscpercent.isChecked()) {
                                    // Only percentage discounts are capped at 100. A fixed amount
                                    // has no upper limit here.
                                    if (disc > 100) {
                                        Toast.makeText(SellActivity.this, "Discount can not be > 100 %.", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    discty = "P";
                                }

                                // counter is set to 1 whenever a discount is applied.
                                counter =1;
                                // The previous discount total is cleared before the new type and
                                // value are stored, and then refreshTotal() works from these
                                // fields.
                                sbtot.setDisctot(0);
                                sbtot.setDisctype(discty);
                                sbtot.setDisc(disc);
                                refreshTotal();
                                dialog.dismiss();

                            } else {
                                Toast.makeText(SellActivity.this, "Discount field can not be blank.", Toast.LENGTH_LONG).show();
                            }

                        }
                    });


                    btncancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // Cancel still sets counter to 1 if the box holds any text, and to 0
                            // only when it is empty. The stored discount itself is left unchanged.
                            int i = 1;
                            if (editTextdisc.getText().toString().trim().length() <= 0) {
                                i = 0;
                            }

                            counter =i;

                            dialog.dismiss();

                        }
                    });

                } else {
                    Toast.makeText(SellActivity.this, "You can not get discount!!!\n------------------------------------\nYou do not have any items for Sale.", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

}
