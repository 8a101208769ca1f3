package com.selrolia.offlinefruitvegpos.feature.sell.current;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.VerifyScreen;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.Area;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.Customer;
import com.selrolia.offlinefruitvegpos.data.model.Pincode;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.prefs.PrefManager;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEController;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.BLEControllerCallback;
import com.selrolia.offlinefruitvegpos.hardware.scale.ble.DeviceScanActivityNew;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.activity.BluetoothDeviceActivity;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.bt.service.B_SerialService;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.activity.DeviceActivity;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialListener;
import com.selrolia.offlinefruitvegpos.hardware.scale.usb.service.SerialService;
import com.selrolia.offlinefruitvegpos.ui.Apputil;
import com.selrolia.offlinefruitvegpos.ui.AutoCompleteProfessionalAdapter;
import com.selrolia.offlinefruitvegpos.ui.TaskDoneCallBack;
import java.util.ArrayList;
import java.util.List;

/**
 * Sell screen that also receives weighing-scale events. It implements the BLE controller callback,
 * USB serial and Bluetooth serial listeners, and ServiceConnection so it can bind to either serial
 * service.
 */
@SuppressWarnings("unchecked")
public class SellActivity extends PocketClinicalBaseActivity implements
        BLEControllerCallback, TaskDoneCallBack, ServiceConnection, SerialListener, B_SerialListener {
	/**
	 * These views and contexts are static, so they outlive any single instance. Each onCreate
	 * overwrites them with the newest activity's views.
	 */
	static TextView WeightDisplayM;
	static String TAG = "SellActivity";
	private static List<Product> products1;
	static Context cont;
	static Context context;
	private static AutoCompleteTextView searchproduct;
	private static TableRow tableRowdiscount;
	private static ListView lvprdcurrentsell;
	private static TextView txtDis;
	private static TextView txtsubtotal;
	private static TextView txttax;
	private static TextView txttotal;
	private static Spinner spinsellcategory;
	private static TextView txtdiscount;
	private static TextView txtPrintLabel;
	static List<Customer> bydaylist55 = new ArrayList<>();
	static AutoCompleteTextView edtsalecustmobile;
	static AutoCompleteTextView edtsalecustomerdiscount;
	private static GridView gridViewQuickKeys;
	/**
	 * Public and static, and reset to 0 in every onCreate.
	 */
	public static int counter;

	String ConnectedDeviceNameM;
	private TextView MuDisplayM;
	private Button btnaddsellarea;
	private Button btnaddsellpincode;
	private Button btnprdidenter;
	private AutoCompleteTextView edtsalecustname;
	private AutoCompleteTextView edtsalecustomerdId;
	private ImageButton btnsellclear;
	private ImageButton btnsellpay;
	private ListView lvcustomer;
	private Button btnclearmobile;
	AutoCompleteProfessionalAdapter adapter;
	private AutoCompleteTextView edtsaleproductid;
	private Spinner spinsellarea;
	private Spinner spinsellpincode;
	private ImageView imgDiscountIcon;
	private AppSetting generalSett;
	private LinearLayout linearLayoutUserProfile;
	private LinearLayout sellLayout;
	private Button btnsearching;
	LinearLayout gridpart;
	LinearLayout viewchange;
	int countbtn = 0;


	private B_SerialService b_service;
	private SerialService service;
	/**
	 * Scale link state: False when idle, Pending while connecting, True once the link is up.
	 */
	private enum Connected {False, Pending, True}

	private Connected connected = Connected.False;
	private Button btn_connect;
	private Button btn_Disconnect;


	private DashboardDetaiAdapter adaptercust;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate  ");
		context = this;

		// Lifts all StrictMode thread checks for the UI thread, so disk or network work done
		// synchronously here, such as the DaoService calls below, is not reported or penalized.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		System.out.println("on create");
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sellLayout = (LinearLayout) layoutInflater.inflate(R.layout.selllandscape, null);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		sellLayout.setLayoutParams(param);
		// The sell layout fills the container provided by the base activity.
		dataContainer.addView(sellLayout);
		cont = this;
		// The returned instance is not kept; later calls fetch it again through cont.
		DaoService.getInstance(this);

		WeightDisplayM = sellLayout.findViewById(R.id.WtDisplay);
		MuDisplayM = sellLayout.findViewById(R.id.MuDisplay);
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e(TAG, "intent   " + intent.getAction());
				// Only this action is handled. A missing "permission" extra counts as denied and
				// is passed to connect as false.
				if ("com.selrolia.offlinefruitvegpos.GRANT_USB".equals(intent.getAction())) {
					Boolean granted = intent.getBooleanExtra("permission", false);
					connect(granted);
				}
			}
		};
		// The connection type is compared case-insensitively. "U" binds the USB serial service,
		// "BL" uses the shared BLE controller, and any other value binds the Bluetooth serial
		// service.
		if(PrefManager.getPref(SellActivity.this, PrefManager.PREF_CONNECTION_TYPE).equalsIgnoreCase("U"))
		{
			Intent intent = new Intent(this, SerialService.class);
			// With BIND_AUTO_CREATE the service is created if needed. This activity is the
			// ServiceConnection, so its connect callbacks arrive later, not inside onCreate.
			bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		else if(PrefManager.getPref(SellActivity.this, PrefManager.PREF_CONNECTION_TYPE).equalsIgnoreCase("BL"))
		{
			// Initialize BLE controller
			Log.e(TAG, "onCreate - Setting up BLE connection");
			try {
				// One BLE controller is shared through VerifyScreen. If it is absent, a new one is
				// created and stored back so other screens reuse it.
				BLEController blec = VerifyScreen.BLEControllerM;
				if (blec == null) {
					Log.e(TAG, "onCreate - BLEController is NULL! Creating new instance");
					blec = new BLEController();
					VerifyScreen.BLEControllerM = blec;
				}
				
				// Set context and callback
				blec.SetContext(SellActivity.this);
				// The context and callback are set before Initialize and before any reconnect,
				// pointing the shared controller at this activity.
				blec.SetCallBack(SellActivity.this);
				Log.e(TAG, "onCreate - Callback set to Activity instance: " + SellActivity.this.hashCode());
				
				// Initialize BLE
				blec.Initialize();
				
				// If not already connected, try to connect to last saved device
				if (!blec.IsConnectedM) {
					String lastAddr = PrefManager.getPref(SellActivity.this, PrefManager.PREF_BLE_DEVICE_ADDRESS);
					if (lastAddr != null && lastAddr.length() > 0) {
						Log.e(TAG, "onCreate - Reconnecting to saved BLE device: " + lastAddr);
						blec.ConnectToDeviceByAddress(lastAddr, false);
					}
				}
				
				ConnectedDeviceNameM = blec.getConnectedDeviceName();
				Log.e(TAG, "onCreate - Connected Device Name: " + ConnectedDeviceNameM);
				setTitle(ConnectedDeviceNameM);
				// The date check runs 1 s later, and only on the BLE path.
				mHandler.postDelayed(CheckDateNotification, 1000);
				Log.e(TAG, "onCreate - BLE setup complete");
			} catch (Exception e) {
				Log.e(TAG, "onCreate - BLE Setup Error: " + e.getMessage(), e);
				Toast.makeText(cont, "BLE Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Intent intent = new Intent(this, B_SerialService.class);
			bindService(intent, this, Context.BIND_AUTO_CREATE);
		}

		Display = sellLayout.findViewById(R.id.Display);
		linearLayoutUserProfile = (LinearLayout) sellLayout.findViewById(R.id.linearLayoutUserProfile);
		applyLayoutVisibilityPrefs();

		// Connect/Disconnect Buttons
		btn_connect = (Button) findViewById(R.id.btn_connect);
		// Both buttons are looked up in the whole activity view tree, not in sellLayout.
		btn_Disconnect = (Button) findViewById(R.id.btn_Disconnect);
		
		// The chooser only opens the setup activity for the chosen link type. Each choice
		// dismisses the dialog first, and Cancel just closes it.
		btn_connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show connection type chooser dialog
				final Dialog viewDialogftp44 = new Dialog(cont);
				viewDialogftp44.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				viewDialogftp44.requestWindowFeature(Window.FEATURE_NO_TITLE);
				LayoutInflater inflater44 = (LayoutInflater) cont
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View viewlayout = inflater44.inflate(R.layout.weigh_scale_select_dialog, null);
				viewDialogftp44.setContentView(viewlayout);
				viewDialogftp44.setCancelable(true);
				viewDialogftp44.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
				viewDialogftp44.show();

				Button btnUsb = (Button) viewDialogftp44.findViewById(R.id.btnUsb);
				Button btnBluetooth = (Button) viewDialogftp44.findViewById(R.id.btnBluetooth);
				Button btnBluetoothBle = (Button) viewDialogftp44.findViewById(R.id.btnBluetoothBle);
				Button btnCancel = (Button) viewDialogftp44.findViewById(R.id.btnWeighScaleCancel);
				
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewDialogftp44.dismiss();
					}
				});
				
				btnUsb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewDialogftp44.dismiss();
						startActivity(new Intent(SellActivity.this, DeviceActivity.class));
					}
				});
				
				btnBluetooth.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewDialogftp44.dismiss();
						startActivity(new Intent(SellActivity.this, BluetoothDeviceActivity.class));
					}
				});
				
				btnBluetoothBle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewDialogftp44.dismiss();
						Intent bleIntent = new Intent(SellActivity.this, DeviceScanActivityNew.class);
						startActivity(bleIntent);
					}
				});
			}
		});

		btn_Disconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(SellActivity.this);

				alertDialogBuilder.setTitle("Confirm Disconnect...");
				alertDialogBuilder.setMessage("Are you sure you want disconnect Bluetooth?");
				alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// Every connection type other than "U", including "BL", takes the second
						// branch and acts on the Bluetooth serial service.
						if (PrefManager.getPref(SellActivity.this, PrefManager.PREF_CONNECTION_TYPE).equalsIgnoreCase("U")) {

							// The pending reconnect task is removed before disconnecting, so a
							// queued retry cannot reopen the link the user just closed.
							mHandler.removeCallbacks(usbSerialReconnectRunnable);

							if (service != null) {
								service.disconnect();
							}
							// Stop the service
							stopService(new Intent(SellActivity.this, SerialService.class));

							// The reference is cleared after stopping the service, so later null
							// checks treat the scale as unbound.
							service = null;
							connected = Connected.False;
							MuDisplayM.setTextColor(Color.parseColor("#FF2148"));
							MuDisplayM.setText("Disconnected");

						} else {
							mHandler.removeCallbacks(btSerialReconnectRunnable);

							if (b_service != null) {
								b_service.disconnect();
							}
							// Stop the service
							stopService(new Intent(SellActivity.this, B_SerialService.class));

							b_service = null;
							connected = Connected.False;
							MuDisplayM.setTextColor(Color.parseColor("#FF2148"));
							MuDisplayM.setText("Disconnected");
						}
					}
				});
				alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				alertDialogBuilder.show();
			}
		});
		SharedPrefrenceManager.getString(this, SharedPrefrenceManager.ONOFF);

		searchproduct = sellLayout.findViewById(R.id.searchproduct);
		btnsearching = sellLayout.findViewById(R.id.btnsearching);
		btn_Discount = sellLayout.findViewById(R.id.btn_Discount);
		spinsellcategory = sellLayout.findViewById(R.id.spinsellcategory);
		btnprevpage = sellLayout.findViewById(R.id.btnprevpage);
		// The page buttons get their handlers right after lookup, before the category spinner is
		// loaded.
		previousCategory(btnprevpage);
		btnnextpage = sellLayout.findViewById(R.id.btnnextpage);
		nextCategory(btnnextpage);
		spinsellarea = sellLayout.findViewById(R.id.spinsellarea);
		spinsellpincode = sellLayout.findViewById(R.id.spinsellpincode);
		btnaddsellarea = sellLayout.findViewById(R.id.btnaddsellarea);
		btnaddsellpincode = sellLayout.findViewById(R.id.btnaddsellpincode);
		edtsalecustomerdId = sellLayout.findViewById(R.id.edtsalecustomerdId);
		edtsalecustname = sellLayout.findViewById(R.id.edtsalecustname);
		edtsalecustomerdiscount = sellLayout
				.findViewById(R.id.edtsalecustomerdiscount);
		edtsalecustmobile = sellLayout.findViewById(R.id.edtsalecustmobile);
		lvcustomer = sellLayout.findViewById(R.id.lvcustomer);
		btnclearmobile = sellLayout.findViewById(R.id.btnclearmobile);
		edtsaleproductid = sellLayout.findViewById(R.id.edtsaleproductid);
		btnprdidenter = sellLayout.findViewById(R.id.btnprdidenter);
		loadProductIdSuggestions();
		loadArea(spinsellarea);
		loadPincode(spinsellpincode);
		spinsellarea.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Remember the selected area, skipping the first entry
				if (pos != 0) {
					// Failures while saving are ignored. The selection is then simply not
					// remembered.
					try {
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(cont);
						Editor edit = pref.edit();
						edit.putString(Apputil.AREA_PREF, spinsellarea.getSelectedItem().toString().trim());
						edit.commit();

					} catch (Exception e) {
					}

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinsellpincode.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Remember the selected pincode, skipping the first entry
				if (pos != 0) {
					try {
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(cont);
						Editor edit = pref.edit();
						edit.putString(Apputil.PINCODE_PREF, spinsellpincode.getSelectedItem().toString().trim());
						edit.commit();

					} catch (Exception e) {
					}

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		btnaddsellarea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder alert = new AlertDialog.Builder(cont);

				alert.setTitle("Add New Area");

				final EditText input = new EditText(cont);

				input.setHint("Area Name");
				alert.setView(input);

				alert.setPositiveButton("Add Area", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Area eplist = new Area();
						// Input is trimmed, so whitespace-only names are rejected like empty ones.
						String exptype = input.getText().toString().trim();

						if (exptype != null && exptype.length() > 0) {

							eplist.setAreaName(exptype);
							DaoService.getInstance(cont).executeService(
									"Area", "insert", eplist, null);

							dialog.dismiss();
							SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(cont);
							Editor edit = pref.edit();
							// The new area is stored as the preferred area before the spinner is
							// reloaded.
							edit.putString(Apputil.AREA_PREF, exptype);
							edit.commit();
							loadArea(spinsellarea);
							Toast.makeText(
									cont,
									"Area Successful Added.",
									Toast.LENGTH_LONG).show();

						} else {
							dialog.dismiss();
							Toast.makeText(
									cont,
									"Area not saved!!!\n"
											+ "--------------------- \n"
											+ "Area Name Field is empty.",
									Toast.LENGTH_LONG)
									.show();

						}

					}
				});


				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

				alert.show();
			}
		});
		btnaddsellpincode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder alert = new AlertDialog.Builder(cont);

				alert.setTitle("Add New Pincode");

				final EditText input = new EditText(cont);
				// Numeric keyboard only. Leading zeros survive because the value is kept as text.
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setHint("Pincode");
				alert.setView(input);

				alert.setPositiveButton("Add Pincode", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Pincode eplist = new Pincode();
						// Input is trimmed, so a blank entry is refused.
						String exptype = input.getText().toString().trim();

						if (exptype != null && exptype.length() > 0) {

							eplist.setPincodeName(exptype);
							DaoService.getInstance(cont).executeService(
									"Pincode", "insert", eplist, null);

							dialog.dismiss();
							SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(cont);
							Editor edit = pref.edit();
							edit.putString(Apputil.PINCODE_PREF, exptype);
							edit.commit();
							loadPincode(spinsellpincode);
							Toast.makeText(
									cont,
									"Pincode Successful Added.",
									Toast.LENGTH_LONG).show();

						} else {
							dialog.dismiss();
							Toast.makeText(
									cont,
									"Pincode not saved!!!\n"
											+ "--------------------- \n"
											+ "Pincode Field is empty.",
									Toast.LENGTH_LONG)
									.show();

						}

					}
				});


				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

				alert.show();
			}
		});

		btnprdidenter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The raw text is passed untrimmed.
				String uid2 = edtsaleproductid.getText().toString();
				searchAndAddByProductId(uid2);
			}
		});

		edtsaleproductid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
									long id) {
				// The suggestion's toString is used as the product id.
				String pid1 = (parent.getItemAtPosition(position)).toString();
				searchAndAddByProductId(pid1);
			}
		});

		searchproduct.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
									long id) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(searchproduct.getWindowToken(), 0);
				}

			}

		});


		btnsearching.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The search is an exact, case-insensitive match on the short name. Every matching
				// product is added, so duplicate names add several lines. With no match the field
				// is still cleared and no message is shown.
				String s = searchproduct.getText().toString().trim();
				if (s.length() > 0) {

					for (int i = 0; i < products1.size(); i++) {
						Product prt = products1.get(i);
						prt.getId();
						// Prefixing "" turns a null short name into "null", so typing "null"
						// matches such products.
						String prtname = "" + prt.getPrdShortName();
						if (s.equalsIgnoreCase(prtname)) {
							OnClickQuickKeys22(prtname, prt);

						}

					}
					searchproduct.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(searchproduct.getWindowToken(), 0);
					}

				} else {
					Toast.makeText(SellActivity.this, "Invalid", Toast.LENGTH_LONG).show();
				}
			}
		});
		discountButton((Button) sellLayout.findViewById(R.id.btnselldiscount));
		tableRowdiscount = sellLayout.findViewById(R.id.tableRowdiscount);
		// The discount row starts hidden.
		tableRowdiscount.setVisibility(View.GONE);

		txtdiscount = sellLayout.findViewById(R.id.txtdiscount);
		counter = 0;
		btnsellpay = sellLayout.findViewById(R.id.btnsellpay);
		btnsellclear = sellLayout.findViewById(R.id.btnsellclear);
		gridViewQuickKeys = sellLayout.findViewById(R.id.gridViewQuickKeys);
		txtsubtotal = sellLayout.findViewById(R.id.txtsubtotal);
		txtPrintLabel = sellLayout.findViewById(R.id.txtPrintLabel);
		// Optional discount icon; may be absent from the layout
		imgDiscountIcon = sellLayout.findViewById(R.id.imgDiscountIcon);
		if (imgDiscountIcon != null) {
			imgDiscountIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openBillDiscountDialog();
				}
			});
		}
		txttax = sellLayout.findViewById(R.id.txttax);
		txtDis = sellLayout.findViewById(R.id.txtDis);
		txttotal = sellLayout.findViewById(R.id.txttotal);
		setUpRedesign();
		loadCategory(spinsellcategory);

		otherMethod();
		lvprdcurrentsell = sellLayout.findViewById(R.id.lvprdcurrentsell);
		loadListview();
		payBillMethod(btnsellpay);

		// Settings are read from the AppSetting row with id 1, and the store name is dereferenced
		// right away.
		generalSett = (AppSetting) DaoService.getInstance(cont)
				.executeService("AppSetting", "get", new BaseEntity(1L), null);

		Log.e("TAG", "store name1  " + generalSett.getStoreName());
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The flag defaults to "no", so restoreDatabase runs whenever the key has never been
		// written.
		String dbstatus = pref.getString("databsefresh", "no");
		String name = pref.getString(Apputil.PREF_CUST_NAME, "");
		String mobile = pref.getString(Apputil.PREF_CUST_MOBILE, "");
		String disc = pref.getString(Apputil.PREF_CUST_DISCOUNT, "");

		Log.e(TAG, "datastatus  " + dbstatus);

		if (dbstatus.equalsIgnoreCase("no")) {
			restoreDatabase();
		}

		// Saved customer values default to "", so the fields start empty on first use.
		edtsalecustname.setText("" + name);
		edtsalecustmobile.setText("" + mobile);
		edtsalecustomerdiscount.setText("" + disc);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		try {
			// The customer count is used as the maximum record count, so the find call loads every
			// customer at once. If either call fails, the exception is printed and no adapters are
			// attached.
			long xx = (Long) DaoService.getInstance(cont).executeService("Customer", "count",
					new Customer(), null);
			ExtraParams params = new ExtraParams();
			params.setMaxrecord(xx);
			bydaylist55 = (List<Customer>) DaoService.getInstance(cont).executeService(
					"Customer", "find", new Customer(), params);

			adaptercust = new DashboardDetaiAdapter(cont, bydaylist55,
					bydaylist55);
			lvcustomer.setAdapter(adaptercust);
			adaptercust.notifyDataSetChanged();
			lvcustomer.setVisibility(View.GONE);

			// One adapter serves all three fields. Picking a customer in any of them fills name,
			// mobile, discount and id.
			adapter = new AutoCompleteProfessionalAdapter(this,
					R.layout.row_ac_professional, bydaylist55);
			edtsalecustmobile.setAdapter(adapter);
			edtsalecustomerdId.setAdapter(adapter);
			edtsalecustname.setAdapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
		}

		edtsalecustname.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// The field values come from the adapter's static dataList at the clicked
				// position, not from co.
				Customer co = (Customer) parent.getAdapter().getItem(position);
				Toast.makeText(context,
						AutoCompleteProfessionalAdapter.dataList.get(position).getCustNamenew(),
						Toast.LENGTH_SHORT).show();
				edtsalecustmobile
						.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
								.getCustMobilenew());
				edtsalecustname.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
						.getCustNamenew());

				edtsalecustomerdiscount.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERDiscountnew());

				edtsalecustomerdId.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERIdnew());

			}
		});
		edtsalecustomerdId.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Customer co = (Customer) parent.getAdapter().getItem(position);
				Toast.makeText(context,
						AutoCompleteProfessionalAdapter.dataList.get(position).getCustNamenew(),
						Toast.LENGTH_SHORT).show();
				edtsalecustmobile
						.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
								.getCustMobilenew());
				edtsalecustname.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
						.getCustNamenew());

				edtsalecustomerdiscount.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERDiscountnew());
				edtsalecustomerdId.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERIdnew());
			}
		});
		edtsalecustmobile.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Customer co = (Customer) parent.getAdapter().getItem(position);
				Toast.makeText(context,
						AutoCompleteProfessionalAdapter.dataList.get(position).getCustNamenew(),
						Toast.LENGTH_SHORT).show();
				edtsalecustmobile
						.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
								.getCustMobilenew());
				edtsalecustname.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
						.getCustNamenew());
				edtsalecustomerdiscount.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERDiscountnew());
				edtsalecustomerdId.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERIdnew());

			}
		});
		// This replaces the listener set earlier on this field, because only the last listener set
		// is kept.
		edtsalecustomerdId.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Customer co = (Customer) parent.getAdapter().getItem(position);
				Toast.makeText(context,
						AutoCompleteProfessionalAdapter.dataList.get(position).getCustNamenew(),
						Toast.LENGTH_SHORT).show();
				edtsalecustmobile
						.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
								.getCustMobilenew());
				edtsalecustname.setText(AutoCompleteProfessionalAdapter.dataList.get(position)
						.getCustNamenew());

				edtsalecustomerdiscount.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERDiscountnew());
				edtsalecustomerdId.setText(AutoCompleteProfessionalAdapter.dataList.get(
						position).getCUSTOMERIdnew());
			}
		});

		// This watcher is added after the saved discount is restored, so that restore does not
		// call refreshTotal. Every later edit, including clearing the field, does.
		edtsalecustomerdiscount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				refreshTotal();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		btnclearmobile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The device name is only logged.
				String devicename = SharedPrefrenceManager.getString(SellActivity.this, SharedPrefrenceManager.DEVICENAME);

				Log.e("BONRIX", "DEvice name                " + devicename);

				edtsalecustname.setText("");
				edtsalecustmobile.setText("");
				edtsalecustomerdId.setText("");
				edtsalecustomerdiscount.setText("");
				lvcustomer.setVisibility(View.GONE);
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(cont);
				Editor edit = pref.edit();
				// Only mobile and name are cleared from preferences. The saved discount and
				// customer id entries are left as they are.
				edit.putString(Apputil.PREF_CUST_MOBILE, "");
				edit.putString(Apputil.PREF_CUST_NAME, "");
				edit.commit();

			}
		});

		viewchange = (LinearLayout) sellLayout
				.findViewById(R.id.viewchange);
		gridpart = (LinearLayout) sellLayout
				.findViewById(R.id.gridpart);

		// Toggle between the quick-keys grid and the cart list
		viewchange.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Odd counts show the quick-keys grid and even counts show the cart. countbtn
				// starts at 0, so the first tap makes it 1 and shows the grid.
				countbtn++;
				if (countbtn % 2 == 0) {
					gridpart.setVisibility(View.GONE);
					lvprdcurrentsell.setVisibility(View.VISIBLE);
					updateCartHeader();
				} else {
					gridpart.setVisibility(View.VISIBLE);
					lvprdcurrentsell.setVisibility(View.GONE);
					updateCartHeader();
				}
			}
		});

		btn_Discount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openBillDiscountDialog();
			}
		});

	}

	private Button btn_Discount;

	View Display;
	private Button btnnextpage, btnprevpage;
	private BroadcastReceiver broadcastReceiver;

}
