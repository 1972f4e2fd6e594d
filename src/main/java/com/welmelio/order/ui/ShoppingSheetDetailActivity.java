/*
 * Shows one order's full detail to the merchant and opens the follow-up screens for it. onCreate
 * takes the Order from the intent and fetches its detail JSON with GetOrderTask. parseOrderData
 * copies that JSON into the same Order, fills both item lists and posts message 0 to handler.
 * handler writes the text views and then calls initRightTop to pick the header buttons. At the
 * same time, six CheckAuthTask calls clear the access flags that the operate button passes on and
 * that decide whether checkout shows; the fetch and the checks may finish in any order.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.api.WebService;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.bean.AppDialogWrap;
import com.welmelio.order.bean.Menu;
import com.welmelio.order.bean.Order;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AsyncNetworkTask;
import com.welmelio.order.util.AppUtil;
import com.welmelio.order.util.SerializableMap;
import com.welmelio.order.util.SpUtils;
import com.welmelio.order.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//typeInt 0 外卖 1 堂食 2 预约单（外卖）3 包座预约（堂食）
public class ShoppingSheetDetailActivity extends Activity implements
		OnClickListener {

	/**
	 * Log tag, used only when the detail JSON fails to parse.
	 */
	String TAG = "TAG";
	/**
	 * Comes from the intent and is filled in place by parseOrderData, so the operation, payment
	 * and QR screens all receive the loaded detail. Loading starts only when it is non-null.
	 */
	Order order;
	TextView orderIdTV, timeTV, typeTV, statusTV, shopNameTV, totalTV,
			payAmountTv, addrTV, payTypeTV, phoneTV;
	TextView bookDateTV;
	TextView peopleCountTV;

	// 统计信息
	int extraAmount = 0; // 其他费用
	int discountAmount = 0; // 优惠金额
	/**
	 * Filled by parseOrderData but not shown by any view in this class.
	 */
	int remainPayAmount = 0; // 剩余支付
	int couponAmount = 0; // 优惠券金额
	int scorePayAmount = 0;
	int takeoutFee = 0; // 外卖费用

	/**
	 * menuList holds the ordered items under a header row. menuInfoList holds the custom
	 * name/value pairs and is made visible only when parseOrderData finds at least one.
	 */
	ListView menuInfoList, menuList;
	MenuAdapter adapter;

	/**
	 * Views whose names start with an underscore hold the row captions; the others hold the
	 * values.
	 */
	TextView nameTV, _name_tv;
	TextView remarkTV;
	ImageView customerTelphoneIco;
	TextView _phoneTV;

	TextView _addrTV;

	/**
	 * Rows keep the visibility the layout gives them, and this class only ever switches them to
	 * VISIBLE, each once its value is known to be non-empty.
	 */
	View nameLay, phoneLay, addrLay, remarkLay, bookDateLay, peopleCountLay;
	View operateOrderBtn;
	View printBtn;

	/**
	 * Maps menu id (an Integer) to ordered amount. It is rebuilt on every successful parse and
	 * handed to GoodActivity when modifying the order; it is null until the first load succeeds.
	 */
	Map<Object, Object> orderMenus;

	/** the checkout permission, so that a detail loaded after its check still hides checkout */
	boolean checkoutAccess = true;
	/**
	 * Every access flag starts true and only CheckAuthTask clears it, on an explicit denial. If
	 * the operate button is pressed before the replies arrive, full access is passed on.
	 */
	Boolean deleteOrderAccess = true;
	Boolean disableOrderAccess = true;
	Boolean confirmOrderAccess = true;
	Boolean deliveryOrderAccess = true;
	Boolean completeOrderAccess = true;

	/**
	 * Back goes to back(), which opens the main screen rather than finishing this one; other keys
	 * get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shopping_sheet_detail);
		order = (Order) getIntent().getSerializableExtra(Constant.KEY_ORDER);

		// Views must be bound before any load starts, because parseOrderData and handler write
		// into them.
		initViews();

		// With no order in the intent nothing is fetched and no permission is checked, so the
		// screen keeps its bare layout.
		if (order != null) {
			operateOrderBtn.setEnabled(true);
			printBtn.setEnabled(true);

			// The same task is run again on refresh and after a child screen returns RESULT_OK;
			// each run re-parses the whole detail.
			GetOrderTask task = new GetOrderTask(this, order.getId());
			task.showProgressDialog("\u6b63\u5728\u52a0\u8f7d...");
			task.execute();

			// Each id maps to one flag in CheckAuthTask.handleResult. A check that fails or
			// returns an empty reply leaves its flag true.
			new CheckAuthTask(this, "1-5-1").execute();
			new CheckAuthTask(this, "1-5-3").execute();
			new CheckAuthTask(this, "3-6-4").execute();
			new CheckAuthTask(this, "1-5-5").execute();
			new CheckAuthTask(this, "1-5-6").execute();
			new CheckAuthTask(this, "1-5-7").execute();
		}

		// Logo returns to MainActivity with CLEAR_TOP, handled in onClick.
		findViewById(R.id._logo).setOnClickListener(this);
	}

	/**
	 * Handles message 0, which parseOrderData posts after the Order is filled, and writes the
	 * Order into the views. It is created when the activity is constructed, so it runs on that
	 * thread's looper.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {

				// For both takeout types, a contact row appears only when its value is non-empty
				// and the server's need flag equals Constant.YES. Its caption is the field name
				// the server sent, not a fixed string.
				if (order.getTypeInt() == Constant.ORDER_TYPE_TAKEOUT || order.getTypeInt() == Constant.ORDER_TYPE_TAKEOUT_BOOK) {
					if (!order.getAddr().equals("")
							&& Constant.YES.equals(order.getNeedAddrField())) {
						addrLay.setVisibility(View.VISIBLE);
						_addrTV.setText(order.getAddrFieldName());
						addrTV.setText(order.getAddr());
					}

					if (!order.getName().equals("")
							&& Constant.YES.equals(order.getNeedNameField())) {
						nameLay.setVisibility(View.VISIBLE);
						nameTV.setText(order.getName());
						_name_tv.setText(order.getNameFieldName());
					}

					if (!order.getPhone().equals("")
							&& Constant.YES.equals(order.getNeedPhoneField())) {
						phoneLay.setVisibility(View.VISIBLE);
						_phoneTV.setText(order.getPhoneFieldName());
						phoneTV.setText(order.getPhone());

						// Only the takeout branch shows the phone icon; the dine-in branch below
						// makes the number tappable without it.
						customerTelphoneIco.setVisibility(View.VISIBLE);
						// Tapping the number first asks for confirmation. Confirm starts
						// ACTION_CALL with "tel:" plus the phone, which on Android needs the
						// CALL_PHONE permission to place the call.
						phoneTV.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								AppDialogWrap dialogWarp = new AppDialogWrap() {

									@Override
									public void cancel() {

									}

									@Override
									public void confirm() {
										Intent intent = new Intent(
												Intent.ACTION_CALL, Uri
														.parse("tel:"
																+ order.getPhone()));
										startActivity(intent);
									}
								};
								dialogWarp.setTitle("\u62e8\u6253\u7535\u8bdd");
								dialogWarp
										.setMessage("\u786e\u5b9a\u8981\u62e8\u6253" + order.getPhone() + "\u5417\uff1f");
								AppDialog.confirm(
										ShoppingSheetDetailActivity.this,
										dialogWarp);
							}
						});
					}
				}

				// Only the two booked types carry a reservation time, matching parseOrderData,
				// which reads bookOrderDate only for them.
				if (order.getTypeInt() == Constant.ORDER_TYPE_TAKEOUT_BOOK || order.getTypeInt() == Constant.ORDER_TYPE_SHOP_BOOK) { // 预约
					bookDateTV.setText(order.getPreserveTime());
					bookDateLay.setVisibility(View.VISIBLE);
				}

				// 堂食
				if (order.getTypeInt() == Constant.ORDER_TYPE_SHOP || order.getTypeInt() == Constant.ORDER_TYPE_SHOP_BOOK) {
					// Dine-in rows ignore the server's need flags and use fixed captions, and the
					// seat number is shown in the address row.
					if (!order.getAddr().equals("")) {// 座号
						addrLay.setVisibility(View.VISIBLE);
						_addrTV.setText("\u5ea7\u53f7");
						addrTV.setText(order.getAddr());
					}

					if (!order.getName().equals("")) {
						nameLay.setVisibility(View.VISIBLE);
						nameTV.setText(order.getName());
						_name_tv.setText("\u59d3\u540d");
					}

					if (!order.getPhone().equals("")) {
						phoneLay.setVisibility(View.VISIBLE);
						_phoneTV.setText("\u7535\u8bdd");
						phoneTV.setText(order.getPhone());
						phoneTV.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								AppDialogWrap dialogWarp = new AppDialogWrap() {

									@Override
									public void cancel() {

									}

									@Override
									public void confirm() {
										Intent intent = new Intent(
												Intent.ACTION_CALL, Uri
														.parse("tel:"
																+ order.getPhone()));
										startActivity(intent);
									}
								};
								dialogWarp.setTitle("\u62e8\u6253\u7535\u8bdd");
								dialogWarp
										.setMessage("\u786e\u5b9a\u8981\u62e8\u6253" + order.getPhone() + "\u5417\uff1f");
								AppDialog.confirm(
										ShoppingSheetDetailActivity.this,
										dialogWarp);
							}
						});
					}

					// The people count is tested with AppUtil.isEmpty, while the fields above are
					// compared with "" directly.
					if (!AppUtil.isEmpty(order.getPeopleCount())) {
						peopleCountLay.setVisibility(View.VISIBLE);
						peopleCountTV.setText(order.getPeopleCount());
					}
				}

				orderIdTV.setText(order.getNum() + "\u53f7\u8ba2\u5355");
				// The time is the orderDate string from the JSON, formatted by TimeUtils.
				timeTV.setText(TimeUtils.formatTime(order.getConsumeTime()));
				typeTV.setText(order.getType());
				statusTV.setText(order.getStatus());
				if (!AppUtil.isEmpty(order.getComments())) {
					remarkLay.setVisibility(View.VISIBLE);
					remarkTV.setText(order.getComments());
				}
				// Both amounts are the server's strings with a fixed unit suffix appended; no
				// rounding or arithmetic happens here.
				totalTV.setText(new StringBuilder()
						.append(order.getTotalAmount()).append("\u5143").toString());
				payAmountTv.setText(new StringBuilder()
						.append(order.getPayAmount()).append("\u5143").toString());
				shopNameTV.setText(order.getShopName());
				payTypeTV.setText(order.getPayType());

				// The header buttons depend on the parsed status and type, so they are chosen only
				// after the detail has been written.
				initRightTop();

			}
		};
	};

	/**
	 * Expects an object with an orderMenus array whose entries hold a menu object and an amount,
	 * plus the order fields and one customer block that depends on the type. Any missing required
	 * key throws JSONException: the error toast is shown, handler is never signalled, and the
	 * views keep whatever they showed before.
	 */
	private void parseOrderData(String data) {
		try {
			JSONObject object = new JSONObject(data);
			JSONArray jsonArray = object.getJSONArray("orderMenus");
			List<Menu> menus = new ArrayList<Menu>();
			orderMenus = new HashMap<Object, Object>();
			// The first row is a header built from three fixed labels. MenuAdapter styles position
			// 0 as that header and gives it no marker.
			menus.add(new Menu("\u5546\u54c1\u540d\u79f0", "\u5355\u4ef7(\u5143)", "\u6570\u91cf"));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				JSONObject o = jsonObject.getJSONObject("menu");
				Menu m = new Menu();
				m.setMenuName(o.getString("menuName"));
				int amount = jsonObject.getInt("amount");
				m.setAmount(String.valueOf(amount));
				// The price is read as a double, so a JSON 12 is shown as "12.0" and 8.5 as "8.5".
				double price = o.getDouble("menuPrice");
				m.setMenuPrice(String.valueOf(price));
				m.setMenuUnit(o.getString("menuUnit"));
				// Items with no omId all get "0", so they share one marker key and are marked or
				// unmarked together.
				m.setOmId(o.has("omId") ? o.getString("omId") : "0");
				menus.add(m);
				// If a menu id appears twice, the map keeps only the later amount, while both rows
				// stay in the list.
				orderMenus.put(o.getInt("id"), jsonObject.getInt("amount"));
			}

			// These overwrite the Order passed in, so a refresh replaces the values the earlier
			// screen supplied.
			order.setStatus(object.getString("orderStatus"));
			order.setShopName(object.getString("shopName"));
			order.setComments(object.getString("comment"));
			order.setNum(object.getString("orderNumber"));
			order.setTotalAmount(object.getString("totalAmount"));
			order.setPayAmount(object.getString("payAmount"));
			order.setType(object.getString("orderType"));
			order.setConsumeTime(object.getString("orderDate"));
			order.setPayType(object.getString("payType"));

			// Takeout customers also carry the need flags and captions that handler uses to decide
			// which rows to show.
			if (order.getTypeInt() == Constant.ORDER_TYPE_TAKEOUT || order.getTypeInt() == Constant.ORDER_TYPE_TAKEOUT_BOOK) { // 外卖
				JSONObject customerObj = object.getJSONObject("customer");
				order.setName(customerObj.getString("name"));
				order.setPhone(customerObj.getString("telephone"));
				order.setAddr(customerObj.getString("address"));
				order.setNeedAddrField(customerObj
						.getString("needCustomerAddressField"));
				order.setNeedNameField(customerObj
						.getString("needCustomerNameField"));
				order.setNeedPhoneField(customerObj
						.getString("needCustomerTelephoneField"));
				order.setNameFieldName(customerObj.getString("customerNameField"));
				order.setAddrFieldName(customerObj
						.getString("customerAddressField"));
				order.setPhoneFieldName(customerObj
						.getString("customerTelephoneField"));
			}

			if (order.getTypeInt() == Constant.ORDER_TYPE_TAKEOUT_BOOK || order.getTypeInt() == Constant.ORDER_TYPE_SHOP_BOOK) {
				order.setPreserveTime(object.getString("bookOrderDate"));
			}

			// Dine-in customers have a people count and a seat, stored in the same name, phone and
			// addr fields that takeout uses.
			if (order.getTypeInt() == Constant.ORDER_TYPE_SHOP || order.getTypeInt() == Constant.ORDER_TYPE_SHOP_BOOK) { // 堂食
				JSONObject customerObj = object.getJSONObject("shopCustomer");
				order.setName(customerObj.getString("name"));
				order.setPeopleCount(customerObj.getString("peopleCount"));
				order.setPhone(customerObj.getString("telephone"));
				order.setAddr(customerObj.getString("seat"));
			}

			// Each amount is overwritten only when its key is present. If the first load had
			// discountAmount 5 and a refresh omits it, the field stays 5.
			if (object.has("extraAmount")) {
				extraAmount = object.getInt("extraAmount");
			}

			if (object.has("discountAmount")) {
				discountAmount = object.getInt("discountAmount");
			}

			if (object.has("remainPayAmount")) {
				remainPayAmount = object.getInt("remainPayAmount");
			}

			if (object.has("couponAmount")) {
				couponAmount = object.getInt("couponAmount");
			}

			if (object.has("scorePayAmount")) {
				scorePayAmount = object.getInt("scorePayAmount");
			}

			// takeoutFeeName is read whenever takeoutFee is present, so a reply with the fee but
			// not the name throws and aborts the whole parse.
			if (object.has("takeoutFee")) {
				order.setTakeoutFeeName(object.getString("takeoutFeeName"));
				takeoutFee = object.getInt("takeoutFee");
			}

			if (object.has("orderCustomInfos")) {
				JSONArray customArray = object.getJSONArray("orderCustomInfos");
				List<MenuInfo> menuInfos = new ArrayList<MenuInfo>();
				for (int i = 0; i < customArray.length(); i++) {
					MenuInfo menuInfo = new MenuInfo();
					JSONObject customObj = customArray.getJSONObject(i);
					menuInfo.name = customObj.getString("name");
					menuInfo.value = customObj.getString("value");
					menuInfos.add(menuInfo);
				}
				// Custom infos are parsed for every type but listed for every type except plain
				// dine-in.
				if (order.getTypeInt() != Constant.ORDER_TYPE_SHOP) { // 非堂食
					if (menuInfos.size() > 0) {
						menuInfoList.setVisibility(View.VISIBLE);
						MenuInfoAdapter infoAdapter = new MenuInfoAdapter(
								menuInfos);
						menuInfoList.setAdapter(infoAdapter);
					}
				}
			}

			// A new adapter is made on each load; confirmMarkerOrderMenu refreshes whichever one
			// is current.
			adapter = new MenuAdapter(menus);
			menuList.setAdapter(adapter);

			// The view text is written only after this point, once the lists and the Order fields
			// are complete.
			handler.obtainMessage(0).sendToTarget();
		} catch (JSONException e) {
			Toast.makeText(this, "\u6570\u636e\u89e3\u6790\u5f02\u5e38", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			Log.d(TAG, "json error:" + e.getMessage());
		}
	}

	/**
	 * Binds every view id and makes this activity the click listener for the operate and print
	 * buttons; onCreate calls it before any load.
	 */
	private void initViews() {
		payTypeTV = (TextView) findViewById(R.id.payType_tv);
		nameLay = findViewById(R.id.name_layout);
		phoneLay = findViewById(R.id.phone_layout);
		addrLay = findViewById(R.id.addr_layout);
		remarkLay = findViewById(R.id.remark_layout);
		bookDateLay = findViewById(R.id.order_book_time_layout);
		peopleCountLay = findViewById(R.id.peopleCount_layout);

		orderIdTV = (TextView) findViewById(R.id.order_id_tv);
		timeTV = (TextView) findViewById(R.id.time_tv);
		typeTV = (TextView) findViewById(R.id.type_tv);
		statusTV = (TextView) findViewById(R.id.status_tv);

		shopNameTV = (TextView) findViewById(R.id.order_shop_name);
		totalTV = (TextView) findViewById(R.id.total_tv);
		payAmountTv = (TextView) findViewById(R.id.pay_amount_tv);
		bookDateTV = (TextView) findViewById(R.id.book_date_tv);
		peopleCountTV = (TextView) findViewById(R.id.peopleCount_tv);

		menuList = (ListView) findViewById(R.id.menu_lv);
		menuInfoList = (ListView) findViewById(R.id.menu_info_lv);
		remarkTV = (TextView) findViewById(R.id.remark_tv);

		nameTV = (TextView) findViewById(R.id.name_tv);
		_name_tv = (TextView) findViewById(R.id._name_tv);
		phoneTV = (TextView) findViewById(R.id.phone_tv);

		customerTelphoneIco = (ImageView) findViewById(R.id.customerTelphone_ico);

		_phoneTV = (TextView) findViewById(R.id._phone_tv);
		addrTV = (TextView) findViewById(R.id.addr_tv);
		_addrTV = (TextView) findViewById(R.id._addr_tv);
		operateOrderBtn = findViewById(R.id.order_operate_btn);
		printBtn = findViewById(R.id.print_btn);

		operateOrderBtn.setOnClickListener(this);
		printBtn.setOnClickListener(this);
	}

	/**
	 * Reads the stored marker once, when the dialog opens. Confirm writes the opposite value under
	 * the same key, then rebinds the list so getView picks up the new icon.
	 */
	private void confirmMarkerOrderMenu(final Menu menu) {

		final boolean isMarked = SpUtils.getBoolean(this,
				Constant.KEY_ORDER_MARKER + menu.getOmId(), false);

		AppDialogWrap dialog = new AppDialogWrap() {

			@Override
			public void cancel() {

			}

			@Override
			public void confirm() {
				SpUtils.setBoolean(ShoppingSheetDetailActivity.this,
						Constant.KEY_ORDER_MARKER + menu.getOmId(), !isMarked);
				adapter.notifyDataSetChanged();
			}
		};

		if (isMarked) {
			dialog.setMessage("\u786e\u5b9a\u9700\u8981\u53d6\u6d88\u6b64\u5546\u54c1\u6807\u8bb0\uff1f");
		} else {
			dialog.setMessage("\u786e\u5b9a\u9700\u8981\u6807\u8bb0\u6b64\u5546\u54c1\u5417\uff1f");
		}

		AppDialog.confirm(this, dialog);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id. The logo and the two buttons are the only views that register
		// this listener.
		switch (v.getId()) {
		case R.id._logo:
			Intent intent2 = new Intent(this, MainActivity.class);
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			break;
		case R.id.order_operate_btn: // 订单操作
			// The order and the five access flags go to the operation screen. showTable is always
			// false from here.
			Intent intent = new Intent(this, OrderOperationActivity.class);
			intent.putExtra(Constant.KEY_ORDER, order);
			intent.putExtra("deleteOrderAccess", deleteOrderAccess);
			intent.putExtra("disableOrderAccess", disableOrderAccess);
			intent.putExtra("confirmOrderAccess", confirmOrderAccess);
			intent.putExtra("deliveryOrderAccess", deliveryOrderAccess);
			intent.putExtra("completeOrderAccess", completeOrderAccess);
			intent.putExtra("showTable", false);
			// When this returns RESULT_OK, onActivityResult reloads the detail.
			startActivityForResult(intent, Constant.REQUEST_ORDER_MANAGE);
			break;
		case R.id.print_btn:
			showPayOptionDialog();
			break;

		default:
			break;
		}

	}

	// 支付选项
	private void showPayOptionDialog() {

		// A new dialog is built on every call, listing two payment choices in a fixed order that
		// onItemClick relies on.
		final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.pop_dialog, null);
		TextView titleTv = ((TextView) contentView
				.findViewById(R.id.pop_dialog_title));
		titleTv.setText("\u652f\u4ed8\u65b9\u5f0f");
		ListView popList = (ListView) contentView.findViewById(R.id.pop_list);
		String[] array = { "\u652f\u4ed8\u5b9d", "\u5fae\u4fe1\u652f\u4ed8" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, array);
		popList.setAdapter(adapter);

		progressDialog.setContentView(contentView, new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setCancelable(true);

		popList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The dialog closes before the chosen screen opens. Position 0 opens OrderPayQRAct
				// and position 1 opens OrderWechatPayQRAct, and both receive the loaded order.
				progressDialog.dismiss();
				if (position == 0) {
					Intent intent = new Intent(
							ShoppingSheetDetailActivity.this,
							OrderPayQRAct.class);
					intent.putExtra(Constant.KEY_ORDER, order);
					startActivity(intent);
				} else if (position == 1) {
					Intent intent = new Intent(
							ShoppingSheetDetailActivity.this,
							OrderWechatPayQRAct.class);
					intent.putExtra(Constant.KEY_ORDER, order);
					startActivity(intent);
				}
			}
		});

		if (!progressDialog.isShowing()) {
			progressDialog.show();
		} else {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so RESULT_OK from any screen started for a result triggers
		// the reload.
		if (resultCode == Activity.RESULT_OK) {
			// the operation changed the order: show it anew, and let the list know
			setResult(RESULT_OK);
			GetOrderTask task = new GetOrderTask(this, order.getId());
			task.showProgressDialog("\u6b63\u5728\u5237\u65b0...");
			task.execute();
		}
	}

	/**
	 * Chooses the header buttons from the loaded status and type. The modify button appears for
	 * any order not yet complete. For the right slot, checkout and refresh exclude each other.
	 */
	private void initRightTop() {

		if (order.getStatusInt() != Constant.STATUS_COMPLETE) {

			View modifyView = findViewById(R.id.header_modify_order);
			modifyView.setVisibility(View.VISIBLE);
			modifyView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							ShoppingSheetDetailActivity.this, GoodActivity.class);
					intent.putExtra(Constant.KEY_MODIFY_MENUS, true);
					intent.putExtra(Constant.KEY_ORDER_ID,
							order.getId());

					// The Map field is wrapped in SerializableMap so it can travel as an intent
					// extra under "key_order_menus".
					SerializableMap map = new SerializableMap();
					map.setMap(orderMenus);

					intent.putExtra("key_order_menus", map);
					startActivity(intent);
				}
			});
		}

		// Checkout needs plain dine-in (ORDER_TYPE_SHOP, not the booked dine-in type), an order
		// that is not complete, and checkoutAccess. An incomplete dine-in order with access denied
		// therefore shows refresh instead.
		if (order.getTypeInt() == Constant.ORDER_TYPE_SHOP
				&& order.getStatusInt() != Constant.STATUS_COMPLETE && checkoutAccess) {
			View checkoutView = findViewById(R.id.header_checkout);
			checkoutView.setVisibility(View.VISIBLE);
			checkoutView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							ShoppingSheetDetailActivity.this,
							OrderCheckoutActivity.class);
					intent.putExtra(Constant.KEY_ORDER_ID, order.getId());
					startActivity(intent);
				}
			});
		} else {
			// Refresh re-runs GetOrderTask for the same id.
			View refreshView = findViewById(R.id.header_refresh);
			refreshView.setVisibility(View.VISIBLE);
			refreshView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					GetOrderTask task = new GetOrderTask(
							ShoppingSheetDetailActivity.this, order.getId());
					task.showProgressDialog("\u6b63\u5728\u5237\u65b0...");
					task.execute();
				}
			});
		}
	}

	/**
	 * Opens MainActivity with MAIN_PAGE_TAB set to the id of radio_button1. This activity stays on
	 * the back stack.
	 */
	private void back() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(Constant.MAIN_PAGE_TAB, R.id.radio_button1);
		startActivity(intent);
	}

	/**
	 * Lists the ordered items. Position 0 is the header row added by parseOrderData; every other
	 * row shows a marker icon backed by shared preferences.
	 */
	class MenuAdapter extends BaseAdapter {

		List<Menu> list;

		public MenuAdapter(List<Menu> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Menu menu = list.get(position);

			// Rows are recycled, which is why both branches below set every colour, size and
			// visibility explicitly.
			if (convertView == null) {
				convertView = LayoutInflater.from(
						ShoppingSheetDetailActivity.this).inflate(
						R.layout.menu_item, null);

			}

			TextView nameTV = (TextView) convertView
					.findViewById(R.id.menu_name);
			TextView countTV = (TextView) convertView
					.findViewById(R.id.menu_count);
			TextView priceTV = (TextView) convertView
					.findViewById(R.id.menu_price);

			TextView markerTV = (TextView) convertView
					.findViewById(R.id.mark_order_goods_title);

			ImageView markerImageTv = (ImageView) convertView
					.findViewById(R.id.mark_order_goods);

			// Position 0 gets the larger text and the marker caption instead of the marker icon.
			if (position == 0) {
				nameTV.setTextColor(Color.BLACK);
				countTV.setTextColor(Color.BLACK);
				priceTV.setTextColor(Color.BLACK);

				nameTV.setTextSize(19f);
				countTV.setTextSize(19f);
				priceTV.setTextSize(19f);

				markerTV.setVisibility(View.VISIBLE);
				markerImageTv.setVisibility(View.GONE);
			} else {
				nameTV.setTextColor(Color.parseColor("#000000"));
				countTV.setTextColor(Color.parseColor("#000000"));
				priceTV.setTextColor(Color.parseColor("#000000"));

				nameTV.setTextSize(18f);
				countTV.setTextSize(18f);
				priceTV.setTextSize(18f);

				markerTV.setVisibility(View.GONE);
				markerImageTv.setVisibility(View.VISIBLE);

				// The marker is read on every bind, so notifyDataSetChanged after a toggle shows
				// the new icon.
				final boolean isMarked = SpUtils.getBoolean(
						ShoppingSheetDetailActivity.this,
						Constant.KEY_ORDER_MARKER + menu.getOmId(), false);

				if (isMarked) {
					markerImageTv
							.setImageResource(R.drawable.marked_order_menu);
				} else {
					markerImageTv.setImageResource(R.drawable.mark_order_menu);
				}

				markerImageTv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						confirmMarkerOrderMenu(menu);
					}
				});

			}

			nameTV.setText(menu.getMenuName());
			// The unit is appended directly to the amount string; an amount of 2 is shown as "2"
			// followed by the unit.
			countTV.setText(menu.getAmount() + menu.getMenuUnit());
			priceTV.setText(menu.getMenuPrice());

			return convertView;
		}

	}

	/**
	 * Lists the custom name/value pairs and picks each row's background by its place in the list.
	 */
	class MenuInfoAdapter extends BaseAdapter {
		List<MenuInfo> list;

		public MenuInfoAdapter(List<MenuInfo> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final MenuInfo menu = list.get(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(
						ShoppingSheetDetailActivity.this).inflate(
						R.layout.menu_info_item, null);

			}

			TextView nameTV = (TextView) convertView
					.findViewById(R.id.info_name);
			TextView valueTV = (TextView) convertView
					.findViewById(R.id.info_value);

			// With three entries, the rows get first, middle and last backgrounds; a single entry
			// gets the single-item background.
			if (list.size() == 1) {
				convertView
						.setBackgroundResource(R.drawable.preference_single_item);
			} else if (position == 0) {
				convertView
						.setBackgroundResource(R.drawable.preference_first_item);
			} else if (position == list.size() - 1) {
				convertView
						.setBackgroundResource(R.drawable.preference_last_item);
			} else {
				convertView.setBackgroundResource(R.drawable.preference_item);
			}

			nameTV.setText(menu.name);
			valueTV.setText(menu.value);

			return convertView;
		}

	}

	/**
	 * Fetches the detail JSON for one order id through WebService.getOrderDetail and passes any
	 * non-empty reply to parseOrderData.
	 */
	class GetOrderTask extends AsyncNetworkTask<String> {

		int orderId;

		public GetOrderTask(Context context, int orderId) {
			super(context);
			this.orderId = orderId;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getOrderDetail(orderId);
		}

		@Override
		protected void handleResult(String result) {

			// A null or empty reply shows the error toast, and the screen keeps its previous
			// content.
			if (result != null && !result.equals("")) {
				parseOrderData(result);
			} else {
				Toast.makeText(ShoppingSheetDetailActivity.this, "\u6570\u636e\u5f02\u5e38",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * One custom name/value pair from orderCustomInfos.
	 */
	class MenuInfo {
		String name;
		String value;
	}

	/**
	 * Sends a status for one order id through WebService.manageOrder. Only ret 0 with errorCode 0
	 * shows an alert, whose confirm returns to MainActivity with CLEAR_TOP; any other reply or a
	 * JSON error shows nothing.
	 */
	class UpdateOrderStatusTask extends AsyncNetworkTask<String> {

		int orderId;
		String status;

		public UpdateOrderStatusTask(Context context, int orderId, String status) {
			super(context);
			this.orderId = orderId;
			this.status = status;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.manageOrder(orderId, status);
		}

		@Override
		protected void handleResult(String result) {

			if (result != null && !result.equals("")) {
				try {
					JSONObject object = new JSONObject(result);
					int ret = object.getInt("ret");
					if (ret == 0) {
						int errorCode = object.getInt("errorCode");
						if (errorCode == 0) {
							AppDialogWrap wrap = new AppDialogWrap() {

								@Override
								public void confirm() {
									Intent i = new Intent(
											ShoppingSheetDetailActivity.this,
											MainActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
								}

								@Override
								public void cancel() {

								}
							};

							wrap.setMessage("\u7ed3\u8d26\u6210\u529f");
							AppDialog.alert(ShoppingSheetDetailActivity.this,
									wrap);
						}
					}
				} catch (JSONException e) {

				}
			} else {
				Toast.makeText(ShoppingSheetDetailActivity.this, "\u6570\u636e\u5f02\u5e38",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Asks the server whether the account holds one permission id. Only an explicit "accessable"
	 * false changes anything here.
	 */
	class CheckAuthTask extends AsyncNetworkTask<String> {
		private String authId = null;

		public CheckAuthTask(Context context, String authId) {
			super(context);
			this.authId = authId;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.checkAccountAuth(authId);
		}

		@Override
		protected void handleResult(String result) {

			// An empty reply or a parse failure is ignored, so that permission stays granted.
			if (result != null && !result.equals("")) {
				try {
					JSONObject object = new JSONObject(result);
					boolean permit = object.getBoolean("accessable");
					if (!permit) { // 没有权限
						if ("1-5-1".equals(authId)) { // 删除订单
							deleteOrderAccess = false;
						} else if ("1-5-3"
								.equals(authId)) { // 作废订单
							disableOrderAccess = false;
						} else if ("3-6-4".equals(authId)) { // 结账
							// Hides the checkout button at once, in case initRightTop has already
							// shown it.
							checkoutAccess = false;
							findViewById(R.id.header_checkout).setVisibility(
									View.GONE);
						} else if ("1-5-5"
								.equals(authId)) { // 确认订单
							confirmOrderAccess = false;
						} else if ("1-5-6"
								.equals(authId)) { // 完成订单
							completeOrderAccess = false;
						} else if ("1-5-7"
								.equals(authId)) { // 送出订单
							deliveryOrderAccess = false;
						}
					}
				} catch (JSONException e) {

				}
			}
		}
	}
}
