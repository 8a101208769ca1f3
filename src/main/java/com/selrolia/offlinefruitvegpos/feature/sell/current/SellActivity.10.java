package com.selrolia.offlinefruitvegpos.feature.sell.current;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.Customer;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.data.model.SaleProduct;
import com.selrolia.offlinefruitvegpos.data.prefs.PrefManager;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.hardware.printer.UsbAdmin;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEControllerCallback;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialService;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialService;
import com.selrolia.offlinefruitvegpos.online.InvoiceApi;
import com.selrolia.offlinefruitvegpos.online.sync.OfflineOrderSyncLock;
import com.selrolia.offlinefruitvegpos.ui.TaskDoneCallBack;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class SellActivity extends PocketClinicalBaseActivity
		implements BLEControllerCallback, TaskDoneCallBack, ServiceConnection, SerialListener, B_SerialListener {

	static String TAG = "SellActivity";

	/**
	 * A value of 1 makes refreshTotal reuse the discount stored in sbtot, and any other value
	 * reads the discount field. clearSellItem resets it to 0.
	 */
	public static int counter = 0;
	private ImageButton btnsellclear;
	private LinearLayout linearLayoutUserProfile, sellLayout;
	protected static NumberFormat formatter = new DecimalFormat("#0.00");

	private static TextView txtsubtotal;
	private static TextView txtdiscount, txtDis;
	private static TextView txttax;
	private static View rowSellTax;
	private static TextView txttotal;
	private static TextView txtPrintLabel;
	private static TextView txtCartCount;
	private static Spinner spinsellcategory;

	boolean ActivityIsActiveM = false;

	public static List<StockBeanSellItemDetail> sbsidlist = new ArrayList<>();
	public static StockBeanSellItemDetail sbsid = new StockBeanSellItemDetail();
	public static StockBeanTotal sbtot = new StockBeanTotal();

	static List<Customer> bydaylist55 = new ArrayList<>();

	static PrdSellListAdapter adapterprdsell;
	static Context cont;
	View Display;
	private static ListView lvprdcurrentsell;
	static AutoCompleteTextView edtsalecustomerdiscount;
	private static GridView gridViewQuickKeys;
	private Button btnprevpage, btnnextpage;

	private static TableRow tableRowdiscount;
	static AutoCompleteTextView edtsalecustmobile;
	private ImageButton btnsellpay;
	private SerialService service;
	private B_SerialService b_service;
	// Reconnect attempt counters
	private int btReconnectCount = 0;
	private int usbReconnectCount = 0;

	public  static String usbprintContent;
	public UsbAdmin mUsbAdmin = null;

	private ImageView imgDiscountIcon;

	private enum Connected { False, Pending, True }
	private Connected connected = Connected.False;

	private void showCreditLedger(View root, Sale sale, List<InvoiceApi.LedgerEntry> rows) {
		try {
			LinearLayout creditCard = root.findViewById(R.id.layoutBillCreditInfo);
			if (creditCard != null) {
				if (!rows.isEmpty()) {
					((TextView) root.findViewById(R.id.txtBillCreditCustomerName))
							.setText("Customer: " + sale.getCustName());
					((TextView) root.findViewById(R.id.txtBillCreditPrevBal))
							.setText(InvoiceApi.formatLedgerBalance(InvoiceApi.ledgerPreviousBalance(rows)));
					((TextView) root.findViewById(R.id.txtBillCreditCurrentBal))
							.setText(InvoiceApi.formatLedgerBalance(InvoiceApi.ledgerCurrentBalance(rows)));
					creditCard.setVisibility(View.VISIBLE);
				} else {
					creditCard.setVisibility(View.GONE);
				}
			}

			LinearLayout ledgerWrap = root.findViewById(R.id.layoutBillLedger);
			LinearLayout ledgerRows = root.findViewById(R.id.layoutLedgerRows);
			if (ledgerWrap != null && ledgerRows != null) {
				// Cleared first so that showing the ledger again does not stack duplicate rows.
				ledgerRows.removeAllViews();
				if (!rows.isEmpty()) {
					LayoutInflater inflater = LayoutInflater.from(cont);
					for (InvoiceApi.LedgerEntry e : rows) {
						View rowView = inflater.inflate(R.layout.ledger_transaction_row, ledgerRows, false);
						((TextView) rowView.findViewById(R.id.txtLedgerDate)).setText(e.transactionDate);
						((TextView) rowView.findViewById(R.id.txtLedgerAmount))
								.setText("Rs." + InvoiceApi.formatLedgerAmount(e.entryType, e.amount)
										+ (e.transactionType.length() > 0 ? "\n(" + e.transactionType + ")" : ""));
						TextView balView = rowView.findViewById(R.id.txtLedgerBalance);
						// The closing balance is shown as an absolute value with a CREDIT or DEBIT
						// label, in green or red respectively. String.format uses the default
						// locale.
						boolean isCr = InvoiceApi.isLedgerBalanceCredit(e.closingBalance);
						balView.setText(String.format("Rs.%.2f\n(%s)",
								Math.abs(e.closingBalance),
								isCr ? "CREDIT" : "DEBIT"));
						balView.setTextColor(Color.parseColor(
								isCr ? "#2E7D32" : "#C62828"));
						ledgerRows.addView(rowView);
					}
					ledgerWrap.setVisibility(View.VISIBLE);
				} else {
					ledgerWrap.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The rows are stored on the root as a tag even when filling the views threw, so later
		// readers of this tag get the same list that was passed in.
		root.setTag(R.id.layoutBillLedger, rows);
	}

	private void finishOfflineSale(String paymentMethod, Sale saleObj, Dialog dialog,
			View root, TextView txtinvoiceno) {
		try {
			saleObj.setPaymentMethod(paymentMethod);
			// The invoice id comes from the next local number. If this or the update throws, the
			// error is only logged, and the bill still shows whatever id the sale holds.
			saleObj.setInvoiceId(String.valueOf(DaoService.dbHelper.getNextLocalInvoiceIdNumber()));
			DaoService.getInstance(cont).executeService("Sale", "update", saleObj, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs whether or not the sale update succeeded, so the live checkout is always ended
		// here.
		OfflineOrderSyncLock.endLiveCheckout();

		if (txtinvoiceno != null) {
			txtinvoiceno.setText("Token No #: " + saleObj.getInvoiceId());
		}
		TextView billpayment = root.findViewById(R.id.billpayment);
		if (billpayment != null) {
			billpayment.setText("Payment: " + InvoiceApi.rcPaymentLabel(paymentMethod));
		}
		// The offline bill shows no credit or ledger data, so both panels are hidden even if an
		// earlier bill had shown them.
		View creditCard = root.findViewById(R.id.layoutBillCreditInfo);
		if (creditCard != null) {
			creditCard.setVisibility(View.GONE);
		}
		View ledgerWrap = root.findViewById(R.id.layoutBillLedger);
		if (ledgerWrap != null) {
			ledgerWrap.setVisibility(View.GONE);
		}

		try {
			// Shown only when not already on screen. A failing show is only logged and does not
			// undo the steps above.
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private Dialog buildProgressDialog(String title, String message) {
		Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_progress);
		// Not cancellable, so it stays until code dismisses it. The transparent window lets the
		// layout's own background show.
		d.setCancelable(false);
		if (d.getWindow() != null) {
			d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		try {
			((TextView) d.findViewById(R.id.progressTitle)).setText(title);
			((TextView) d.findViewById(R.id.progressMessage)).setText(message);
		} catch (Exception ignored) { }
		try {
			ProgressBar pb = d.findViewById(R.id.progressSpinner);
			if (pb != null && pb.getIndeterminateDrawable() != null) {
				pb.getIndeterminateDrawable().setColorFilter(
						ContextCompat.getColor(this, R.color.colorPrimary),
						PorterDuff.Mode.SRC_IN);
			}
		} catch (Exception ignored) { }
		return d;
	}

	public void incrementNumber() {
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		// The defaults differ: the first increment reads 1 and stores 2, while getNumber returns 0
		// until something is stored. commit writes synchronously.
		int count = settings.getInt("count_key", 1);

		count++;
		getPreferences(MODE_PRIVATE)
				.edit()
				.putInt("count_key", count)
				.commit();
	}

	public int getNumber() {
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		int count = settings.getInt("count_key", 0);
		System.out.println("The count value is " + count);
		return count;
	}

	private void printdirect() {
		if ((conTest())) {
			try {
				usbprintContent = SharedPref.getString(this, SharedPref.USBVALUEPRINTING);
				if (usbprintContent == null || usbprintContent.length() == 0) {
					Toast.makeText(this, getString(R.string.empty), Toast.LENGTH_LONG).show();
				} else {
					// The receipt text is sent as GBK bytes with two trailing newlines. The
					// feed-and-cut command goes out only if that send succeeded.
					boolean bprintok = PrintfData((usbprintContent + "\n" + "\n").getBytes("GBK"));
					if (bprintok) {
						// Feed two lines, then cut the paper
						byte[] cmd = new byte[5];
						cmd[0] = 0x0a;
						cmd[1] = 0x0a;
						cmd[2] = 0x1d;
						cmd[3] = 0x56;
						cmd[4] = 0x01;
						PrintfData(cmd);
					} else {
						Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Toast.makeText(this, "" + e.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public boolean conTest() {
		// Opens the USB printer on every check before asking for its status.
		mUsbAdmin.Openusb();
		if (!mUsbAdmin.GetUsbStatus()) {
			return false;
		}
		return true;
	}

	public boolean PrintfData(byte[] probuf) {
		if (!mUsbAdmin.sendCommand(probuf)) {
			return false;
		}
		return true;
	}
	private void otherMethod() {
		btnsellclear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				clearSellItem();

			}
		});

		spinsellcategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				spinsellcategory.setSelection(position);
				viewQuickKeys();

				spinsellcategory.getCount();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
	
	/**
	 * Whole quantities print without decimals and others with three, so 2.0 gives "2" and 1.25
	 * gives "1.250".
	 */
	static String formatQty(double value) {
		if (value == Math.rint(value)) {
			return String.valueOf((long) value);
		}
		return new DecimalFormat("#0.000").format(value);
	}

	/**
	 * Reads and writes static views and cart state. The subtotal, tax, discount, total and
	 * discount-row views are used without null checks, so this must run only after the sell
	 * layout's views are bound.
	 */
	static void refreshTotal() {

		String discType = "P";

		// Cart badge / print button label: show "Pay (n)" with item count
		if (txtPrintLabel != null) {
			int n = sbsidlist.size();
			txtPrintLabel.setText(n == 0 ? "Pay" : ("Pay (" + n + ")"));
		}
		if (txtCartCount != null) {
			int n = sbsidlist.size();
			txtCartCount.setText(n + (n == 1 ? " item" : " items") + " in cart");
		}

		double type = 0;
		double tax_tot = 0, subTotal = 0;

		// Only positive line totals and taxes are summed, so zero or negative lines add nothing.
		// The loop also leaves the shared sbsid pointing at the last cart item.
		for (int i = 0; i < sbsidlist.size(); ++i) {
			sbsid = sbsidlist.get(i);
			type = sbsid.getSbItemTotalPrice();

			if (0 < type) {
				subTotal = subTotal + type;
			}
			type = sbsid.getSbItemTaxTotal();
			if (0 < type) {
				tax_tot = tax_tot + type;
			}

		}


		double total = 0;
		total = subTotal + tax_tot;

		//-------discount calculation--------
		double	percent_val = sbtot.getDisc();
		double custDisc = 0.0;

		if(percent_val<=0) {

			for (Customer temp : bydaylist55) {

				if (temp.getCustMobilenew().equalsIgnoreCase(edtsalecustmobile.getText().toString().trim())) {
					Log.e(TAG, "disc mattttttttttttttttttttttched................_ " + temp.getCUSTOMERDiscountnew());

					try {
						custDisc = Double.parseDouble(temp.getCUSTOMERDiscountnew());
					} catch (Exception e) {
					}
				}
			}
		}

		double discount = 0.0;

		// An empty or non-numeric discount field leaves the discount at 0.
		try {

			if(percent_val<=0){
				discount = Double.parseDouble(edtsalecustomerdiscount.getText().toString());
			} else {
				discount = custDisc;
			}
		} catch (Exception e) {
		}

		double discval=0,disctot = 0;

		try {
			// When counter is 1, the discount stored in sbtot is reused. Type "P" takes that
			// percent of subtotal plus tax, floored to the cent, so 10 on 257.456 gives
			// floor(2574.56)/100 = 25.74. Any other type is subtracted as a flat amount. A null
			// type throws, and the discount falls back to 0.
			if(counter==1){
				discType = sbtot.getDisctype();
				Log.e(TAG,"disctp   "+discType);
				if(discType.equalsIgnoreCase("P"))
				{
					disctot = percent_val;
					disctot=(Math.floor(total * disctot) / 100);
					discval = Double.valueOf(disctot);
				}
				else
				{
					disctot = percent_val;
					discval = disctot;
				}
			}
			else
			{
				// Otherwise the percentage comes from the discount field and is applied the same
				// floored way to subtotal plus tax.
				disctot=(Math.floor(total * discount) / 100);
				discval = Double.valueOf(disctot);
			}

		} catch (Exception e) {
			discval = 0.0;
		}

		total = total - discval;
		txtsubtotal.setText(formatter.format(subTotal));
		txttax.setText(formatter.format(tax_tot));
		if (rowSellTax != null) {
			rowSellTax.setVisibility(tax_tot > 0 ? View.VISIBLE : View.GONE);
		}

		txtdiscount.setText(formatter.format(discval));
		txtDis.setText(formatter.format(discval));

		// Round the total to a whole number: fractions up to 50 go down, above 50 go up
		String totaltn = formatter.format(total);
		if(totaltn.contains(".")){

			String a = totaltn.substring(0, totaltn.lastIndexOf("."));

			a=a.trim();
			String b = totaltn.substring(totaltn.lastIndexOf(".") + 1, totaltn.length());

			b = b.trim();

			try {

				double paseb = Double.parseDouble(b);
				double pasea = Double.parseDouble(a);

				if(paseb<=50) {

					total = pasea;
					txttotal.setText(formatter.format(total));
				}
				else {

					total = pasea;
					total=total+1;
					txttotal.setText(formatter.format(total));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				txttotal.setText(totaltn);
			}


		}
		else
		{
			txttotal.setText(totaltn);
		}

		//-------------discount memory------------
		sbtot = new StockBeanTotal();
		sbtot.setSubtot(subTotal);
		sbtot.setTaxtot(tax_tot);
		sbtot.setDisctot(discval);
		sbtot.setDisctype(discType);
		sbtot.setDisc(percent_val);
		sbtot.setTot(total);

		if(sbtot.getDisctot()>0)
			tableRowdiscount.setVisibility(View.VISIBLE);
		else
			tableRowdiscount.setVisibility(View.GONE);

	}

	protected void clearSellItem() {

		sbsidlist.clear();
		if (txtPrintLabel != null) txtPrintLabel.setText("Print");

		counter = 0;
		sbtot = new StockBeanTotal();
		sbtot.setSubtot(0.00);
		sbtot.setTaxtot(0.00);
		sbtot.setDisctot(0.00);
		sbtot.setDisc(0.00);
		sbtot.setDisctype("P");
		sbtot.setTot(0.00);

		viewQuickKeys();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that later getIntent calls see this intent rather than the one that first
		// started the activity.
		setIntent(intent);
		loadCategory(spinsellcategory);
		viewQuickKeys();
		loadListview();
        applyLayoutVisibilityPrefs();
		/* Scale device changed: reconnect so the active port/profile is used */
		if (intent.getBooleanExtra("scale_device_changed", false)) {
			forceReconnectScale();
		}
	}

	/**
	 * Re‑read scale weight‑bar / user‑profile panel visibility from prefs so it
	 * always matches the current Scale Settings.
	 */
	private void applyLayoutVisibilityPrefs() {
		try {
			if (SharedPrefrenceManager.getBool(this, SharedPrefrenceManager.IS_WEIGHT_SCALE_LAYOUT)) {
                Display.setVisibility(View.VISIBLE);
			} else {
                Display.setVisibility(View.GONE);
			}
            if (SharedPrefrenceManager.getBool(this, SharedPrefrenceManager.IS_USER_PROFILE_LAYOUT)) {
                linearLayoutUserProfile.setVisibility(View.VISIBLE);
            } else {
                linearLayoutUserProfile.setVisibility(View.GONE);
            }
		}catch (Exception e)
		{
			Log.e("TAG","applyLayoutVisibilityPrefs Exception  " +e);
		}

	}

	private void forceReconnectScale() {
		String type = PrefManager.getPref(this, PrefManager.PREF_CONNECTION_TYPE);

		if (type.equalsIgnoreCase("U")) {
			// Tear down existing USB connection
			try {
				if (service != null && service.isConnected()) {
					disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Pending retries are cancelled and the counter is reset before reconnecting, so a
			// queued retry from the old connection does not also run.
			mHandler.removeCallbacks(usbSerialReconnectRunnable);
			usbReconnectCount = 0;
			connected = Connected.False;

			// Reconnect, binding the service first if needed
			if (service != null) {
				// Deferred through the handler. When the service is not yet bound, only the bind
				// is started here.
				mHandler.post(this::connect);
			} else {
				bindService(new Intent(this, SerialService.class), this, Context.BIND_AUTO_CREATE);
			}

		} else if (type.equalsIgnoreCase("B")) {
			// Tear down existing BT connection
			try {
				if (b_service != null && b_service.isConnected()) {
					b_disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mHandler.removeCallbacks(btSerialReconnectRunnable);
			btReconnectCount = 0;
			connected = Connected.False;

			// Reconnect only when a device address is stored
			String address = PrefManager.getPref(this, PrefManager.PREF_DEVICE_ADDRESS);
			// Without a stored address there is nothing to connect to, so the Bluetooth side stays
			// disconnected.
			if (address != null && address.length() > 0) {
				if (b_service != null) {
					mHandler.post(this::b_connect);
				} else {
					bindService(new Intent(this, B_SerialService.class), this, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);

		// The category position is read before the views are replaced, and it is restored after
		// loadCategory refills the new spinner.
		int pos = spinsellcategory.getSelectedItemPosition();

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sellLayout = (LinearLayout) layoutInflater.inflate(R.layout.selllandscape, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		sellLayout.setLayoutParams(params);
		// Each call inflates the landscape layout and rebinds the static view fields and
		// listeners, because the new views replace the old references.
		dataContainer.addView(sellLayout);

		spinsellcategory = (Spinner) sellLayout.findViewById(R.id.spinsellcategory);
		btnprevpage = (Button) sellLayout.findViewById(R.id.btnprevpage);
		previousCategory(btnprevpage);
		btnnextpage = (Button) sellLayout.findViewById(R.id.btnnextpage);
		nextCategory(btnnextpage);
		btnsellpay = (ImageButton) sellLayout.findViewById(R.id.btnsellpay);
		btnsellclear = (ImageButton) sellLayout.findViewById(R.id.btnsellclear);
		gridViewQuickKeys = (GridView) sellLayout.findViewById(R.id.gridViewQuickKeys);

		txtsubtotal =  sellLayout.findViewById(R.id.txtsubtotal);
		txtPrintLabel =  sellLayout.findViewById(R.id.txtPrintLabel);
		imgDiscountIcon =  sellLayout.findViewById(R.id.imgDiscountIcon);
		if (imgDiscountIcon != null) {
			imgDiscountIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openBillDiscountDialog();
				}
			});
		}
		txttax =  sellLayout.findViewById(R.id.txttax);
		txttotal =  sellLayout.findViewById(R.id.txttotal);
		setUpRedesign();
		lvprdcurrentsell = (ListView) sellLayout.findViewById(R.id.lvprdcurrentsell);

		loadCategory(spinsellcategory);

		otherMethod();
		spinsellcategory.setSelection(pos);
		loadListview();

		payBillMethod(btnsellpay);
	}

	static void loadListview() {
		// Each call builds a new adapter over the shared static cart list.
		adapterprdsell = new PrdSellListAdapter(cont, sbsidlist);
		lvprdcurrentsell.setAdapter(adapterprdsell);
		adapterprdsell.notifyDataSetChanged();
	}

	
	@Override
	public void onPause() {
		ActivityIsActiveM = false;
		// Stops the date notification check while the activity is not in the foreground.
		mHandler.removeCallbacks(CheckDateNotification);
		super.onPause();
	}
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}



	/**
	 * @param name item display name from stock
	 * @param localName local-language name (may be empty)
	 * @param separator used in Both mode between the original and translated name
	 */
	private static String resolveItemDisplayName(String name, String localName, String separator) {
		String primary = name == null ? "" : name;
		String local = localName == null ? "" : localName.trim();
		String mode = SharedPrefrenceManager.getString(cont, SharedPrefrenceManager.ITEM_LANGUAGE_MODE);
		// LOCAL mode falls back to the primary name when no local name exists. BOTH joins the two
		// only when the local name is non-empty and differs ignoring case, so "Tomato" with
		// "TOMATO" gives just "Tomato".
		if (SharedPrefrenceManager.ITEM_LANGUAGE_LOCAL.equalsIgnoreCase(mode)) {
			return local.length() > 0 ? local : primary;
		}
		if (SharedPrefrenceManager.ITEM_LANGUAGE_BOTH.equalsIgnoreCase(mode) && local.length() > 0
				&& !local.equalsIgnoreCase(primary.trim())) {
			return primary + separator + local;
		}
		return primary;
	}

	private static String resolveItemDisplayName(Product product) {
		// Products put the short and long names on separate lines, while sold items below join
		// them with " - " on one line.
		return resolveItemDisplayName(product.getPrdShortName(), product.getPrdLongName(), "\n");
	}

	private static String resolveItemDisplayName(SaleProduct saleProduct) {
		return resolveItemDisplayName(saleProduct.getItemName(), saleProduct.getItemLongName(), " - ");
	}

}
