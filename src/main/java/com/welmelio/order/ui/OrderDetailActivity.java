/*
 * Shows one order's full detail and sends the operator on to the screens that act on it. onCreate
 * takes the Order from the launching intent and starts GetOrderTask to fetch the detail. It also
 * starts six CheckAuthTask requests, each of which may clear one permission flag. parseOrderData
 * fills the Order and the two list adapters from the JSON, then posts message 0 so the handler
 * fills the text views and calls initRightTop for the header buttons. The permission flags are
 * shared state read later: onClick passes them to the operation screen, and initRightTop reads
 * checkoutAccess. An OK result from the operation screen triggers a fresh fetch.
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
import android.os.Message;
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
import com.welmelio.order.util.SpUtils;
import com.welmelio.order.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends Activity implements OnClickListener {
	TextView remarkTV,timeTV,totalTV,payAmountTv,orderIdTV,_addrTV,_phoneTV,phoneTV,typeTV,statusTV,addrTV,_name_tv;
	TextView nameTV,shopNameTV,peopleCountTV;
	TextView payTypeTV;
	View remarkLay,addrLay,nameLay,phoneLay,bookDateLay,peopleCountLay;
	View printBtn, operateOrderBtn;
	ListView menuList, menuInfoList;
	TextView bookDateTV;
	ImageView customerTelphoneIco;
	Order order ;
	MenuAdapter adapter;
	String TAG = "TAG";
	/**
	 * Only parseOrderData writes these, and only when the key is present, so a refresh whose reply
	 * lacks a key keeps the value from the earlier reply.
	 */
	int extraAmount = 0,discountAmount = 0,remainPayAmount = 0,couponAmount = 0,scorePayAmount = 0;
	int takeoutFee = 0;
	Boolean refresh = false;
	/** the checkout permission, so that a detail loaded after its check still hides checkout */
	boolean checkoutAccess = true;
	/**
	 * Every flag starts true, so an action stays permitted until a CheckAuthTask reply says
	 * otherwise. An empty reply or one that fails to parse leaves its flag true.
	 */
	Boolean deleteOrderAccess = true, disableOrderAccess = true,confirmOrderAccess = true,deliveryOrderAccess = true, completeOrderAccess = true;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not reach the superclass. Instead of the default handling it opens
		// MainActivity through back(); every other key goes to the default handling.
		boolean k = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}else{
			k = super.onKeyDown(keyCode, event);
		}
		return k;
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.shopping_sheet_detail);
		
		// Without this extra the order is null: no fetch or permission check starts, the buttons
		// are not enabled here, and the handler never fills the screen.
		order = (Order) getIntent().getSerializableExtra(Constant.KEY_ORDER);
		
		initViews();
		
		if(order != null){
			operateOrderBtn.setEnabled(true);
			printBtn.setEnabled(true);
			
			GetOrderTask gtask = new GetOrderTask(this, order.getId());
			gtask.showProgressDialog("正在加载...");
			gtask.execute();
			
			// The six checks run alongside the detail fetch and may finish in any order relative
			// to it, which is why CheckAuthTask stores results in fields that later steps read.
			new CheckAuthTask(this,"1-5-1").execute(); // delete
			new CheckAuthTask(this,"1-5-3").execute(); // disable
			new CheckAuthTask(this,"3-6-4").execute(); // checkout
			new CheckAuthTask(this,"1-5-5").execute(); // confirm
			new CheckAuthTask(this,"1-5-6").execute(); // completed
			new CheckAuthTask(this,"1-5-7").execute(); // delivery
		}
		
		findViewById(R.id._logo).setOnClickListener(this);
	}

	/**
	 * Posting message 0 defers filling the views to a later pass of the Handler's message loop,
	 * after parseOrderData has set the adapters. Messages with any other what are ignored.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				// 填充名字，电话
				if(order.getTypeInt()==Constant.ORDER_TYPE_TAKEOUT || order.getTypeInt() == Constant.ORDER_TYPE_TAKEOUT_BOOK){
					if(!order.getAddr().equals("") && Constant.YES.equals(order.getNeedAddrField())){
						addrLay.setVisibility(View.VISIBLE);
						_addrTV.setText(order.getAddrFieldName());
						addrTV.setText(order.getAddr());
					}
					if(!order.getName().equals("") && Constant.YES.equals(order.getNeedNameField())){
						nameLay.setVisibility(View.VISIBLE);
						nameTV.setText(order.getName());
						_name_tv.setText(order.getNameFieldName());
					}
					if(!order.getPhone().equals("") && Constant.YES.equals(order.getNeedPhoneField())){
						phoneLay.setVisibility(View.VISIBLE);
						_phoneTV.setText(order.getPhoneFieldName());
						phoneTV.setText(order.getPhone());
						customerTelphoneIco.setVisibility(View.VISIBLE);
						
						// Tapping the number asks for confirmation first. Only on confirm does it
						// fire ACTION_CALL, which places the call directly and needs the
						// platform's call-phone permission.
						phoneTV.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								AppDialogWrap adw = new AppDialogWrap() {
									@Override
									public void confirm() {
										Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ order.getPhone()));
										startActivity(phoneIntent);
									}
									@Override
									public void cancel() {}
								};
								adw.setTitle("拨打电话");
								adw.setMessage("确定要拨打"+order.getPhone()+"吗？");
								AppDialog.confirm(OrderDetailActivity.this, adw);
							}
						}); 
					}
				}
			
				if(order.getTypeInt()==Constant.ORDER_TYPE_TAKEOUT_BOOK||order.getTypeInt()==Constant.ORDER_TYPE_SHOP_BOOK){
					bookDateTV.setText(order.getPreserveTime());
					bookDateLay.setVisibility(View.VISIBLE);
				}
				
				// Dine-in orders use fixed labels and show any non-empty field, with no server
				// need-flags. The seat is shown in the address row.
				if(order.getTypeInt()==Constant.ORDER_TYPE_SHOP||order.getTypeInt()==Constant.ORDER_TYPE_SHOP_BOOK){
					// 座位
					if(!order.getAddr().equals("")){
						addrLay.setVisibility(View.VISIBLE);
						_addrTV.setText("座号");
						addrTV.setText(order.getAddr());
					}
					if(!order.getName().equals("")){
						nameLay.setVisibility(View.VISIBLE);
						nameTV.setText(order.getName());
						_name_tv.setText("姓名");
					}
					if(!order.getPhone().equals("")){
						phoneLay.setVisibility(View.VISIBLE);
						_phoneTV.setText("电话");
						phoneTV.setText(order.getPhone());
						phoneTV.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								AppDialogWrap adw = new AppDialogWrap() {
									@Override
									public void confirm() {
										Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ order.getPhone()));
										startActivity(phoneIntent);
									}
									@Override
									public void cancel() {}
								};
								adw.setTitle("拨打电话");
								adw.setMessage("确定要拨打"+order.getPhone()+"吗？");
								AppDialog.confirm(OrderDetailActivity.this, adw);
							}
						}); 
					}
					if(!AppUtil.isEmpty(order.getPeopleCount())){
						peopleCountLay.setVisibility(View.VISIBLE);
						peopleCountTV.setText(order.getPeopleCount());
					}
				}
				
				// These fields are set on every message, whatever the order type.
				orderIdTV.setText(order.getNum()+"号订单");
				timeTV.setText(TimeUtils.formatTime(order.getConsumeTime()));
				typeTV.setText(order.getType());
				statusTV.setText(order.getStatus());
				
				if(!AppUtil.isEmpty(order.getComments())){
					remarkLay.setVisibility(View.VISIBLE);
					remarkTV.setText(order.getComments());
				}
				
				totalTV.setText(order.getTotalAmount() + "元");
				payAmountTv.setText(order.getPayAmount() + "元");
				shopNameTV.setText(order.getShopName());
				payTypeTV.setText(order.getPayType());
				
				// Runs last because the header buttons depend on the status and type just parsed.
				initRightTop();
			}
		}
	};
	
	/**
	 * Any required key missing from the reply throws JSONException. The catch shows a toast and
	 * skips the handler message, so the views keep their earlier content and, on a first load, no
	 * adapter is set.
	 */
	private void parseOrderData(String result){
		try {
			JSONObject object = new JSONObject(result);
			
			JSONArray menuArr = object.getJSONArray("orderMenus");
			List<Menu> menus = new ArrayList<Menu>();
			// 放一个头部到列表中
			menus.add(new Menu("商品名称", "单价(元)", "数量"));
			for (int i = 0; i < menuArr.length(); i++) {
				JSONObject jo = menuArr.getJSONObject(i);
				JSONObject joo = jo.getJSONObject("menu");
				Menu menu = new Menu();
				menu.setMenuName(joo.getString("menuName"));
				int amount = jo.getInt("amount");
				menu.setAmount(amount+"");
				double price = joo.getDouble("menuPrice");
				// The price goes through double-to-string, so a reply price of 12 is shown as
				// "12.0".
				menu.setMenuPrice(price+"");
				menu.setMenuUnit(joo.getString("menuUnit"));
				// omId keys the per-item marker in shared preferences, so every item lacking omId
				// shares the key ending in "0".
				menu.setOmId(joo.has("omId")?joo.getString("omId"):"0");
				menus.add(menu);
			}
			
			// 填充订单
			order.setStatus(object.getString("orderStatus"));
			order.setShopName(object.getString("shopName"));
			order.setComments(object.getString("comment"));
			order.setNum(object.getString("orderNumber"));
			order.setTotalAmount(object.getString("totalAmount"));
			order.setPayAmount(object.getString("payAmount"));
			order.setType(object.getString("orderType"));
			order.setConsumeTime(object.getString("orderDate"));
			order.setPayType(object.getString("payType"));
			
			// getTypeInt is read after setType above, and a booked takeout order goes through both
			// this branch and the booking branch below.
			if(order.getTypeInt()==Constant.ORDER_TYPE_TAKEOUT || order.getTypeInt()==Constant.ORDER_TYPE_TAKEOUT_BOOK){ // 外卖/预定
				// 顾客
				JSONObject customer = object.getJSONObject("customer");
				order.setName(customer.getString("name"));
				order.setPhone(customer.getString("telephone"));
				order.setAddr(customer.getString("address"));
				order.setNeedAddrField(customer.getString("needCustomerAddressField"));
				order.setNeedNameField(customer.getString("needCustomerNameField"));
				order.setNeedPhoneField(customer.getString("needCustomerTelephoneField"));
				order.setNameFieldName(customer.getString("customerNameField"));
				order.setAddrFieldName(customer.getString("customerAddressField"));
				order.setPhoneFieldName(customer.getString("customerTelephoneField"));
			}
			if(order.getTypeInt()==Constant.ORDER_TYPE_TAKEOUT_BOOK||order.getTypeInt()==Constant.ORDER_TYPE_SHOP_BOOK){ // 预订
				order.setPreserveTime(object.getString("bookOrderDate"));
			}
			
			if(order.getTypeInt()==Constant.ORDER_TYPE_SHOP||order.getTypeInt()==Constant.ORDER_TYPE_SHOP_BOOK){ // 堂食
				JSONObject shopCustomer = object.getJSONObject("shopCustomer");
				order.setName(shopCustomer.getString("name"));
				order.setPeopleCount(shopCustomer.getString("peopleCount"));
				order.setPhone(shopCustomer.getString("telephone"));
				order.setAddr(shopCustomer.getString("seat"));
			}
			
			// 商品附加信息部分
			if(object.has("extraAmount"))
				extraAmount = object.getInt("extraAmount");
			if(object.has("discountAmount"))
				discountAmount = object.getInt("discountAmount");
			if(object.has("remainPayAmount"))
				remainPayAmount = object.getInt("remainPayAmount");
			if(object.has("couponAmount"))
				couponAmount = object.getInt("couponAmount");
			if(object.has("scorePayAmount"))
				scorePayAmount = object.getInt("scorePayAmount");
			// When takeoutFee is present, takeoutFeeName must be present too, or the whole parse
			// fails.
			if(object.has("takeoutFee")){
				order.setTakeoutFeeName(object.getString("takeoutFeeName"));
				takeoutFee = object.getInt("takeoutFee");
			}
			
			if(object.has("orderCustomInfos")){
				JSONArray menuInfoArr = object.getJSONArray("orderCustomInfos");
				List<MenuInfo> menuInfos = new ArrayList<MenuInfo>();
				for (int i = 0; i < menuInfoArr.length(); i++) {
					MenuInfo minfo = new MenuInfo();
					JSONObject info = menuInfoArr.getJSONObject(i);
					minfo.name = info.getString("name");
					minfo.value = info.getString("value");
					menuInfos.add(minfo);
				}
				// Custom info is shown for every type except ORDER_TYPE_SHOP (so booked dine-in
				// orders show it), and only when at least one entry exists.
				if(order.getTypeInt() != Constant.ORDER_TYPE_SHOP && menuInfos.size() > 0){ // 如果是堂食的，就不需要展现
					menuInfoList.setVisibility(View.VISIBLE);
					MenuInfoAdapter menuinfoAda = new MenuInfoAdapter(menuInfos);
					menuInfoList.setAdapter(menuinfoAda);
				}
			}
			
			// A new adapter is built on every parse, so a refresh replaces the whole item list
			// rather than appending to it.
			adapter = new MenuAdapter(menus);
			menuList.setAdapter(adapter);
			
			handler.obtainMessage(0).sendToTarget();
		} catch (JSONException e) {
			Toast.makeText(this, "数据解析异常", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			Log.d(TAG, "json error:"+e.getMessage());
			
		}
	}
	
	/**
	 * Must run before any fetch result arrives, since parseOrderData and the handler write to
	 * these fields. The header buttons are looked up later in initRightTop.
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
	 * 标记/取消标记订单的餐品
	 * 数据存储到shareperference，根据orderMenu的id存储。
	 * @param menu
	 */
	private void confirmMarkerOrderMenu(final Menu menu){
		// The mark state is read when the dialog opens and its negation is written on confirm. For
		// example, omId "42" stored as false becomes true under KEY_ORDER_MARKER + "42". The mark
		// persists across screens because it lives in preferences.
		final boolean isMarked = SpUtils.getBoolean(this, Constant.KEY_ORDER_MARKER + menu.getOmId(), false);
		
		AppDialogWrap adw = new AppDialogWrap() {
			
			@Override
			public void confirm() {
				SpUtils.setBoolean(OrderDetailActivity.this, Constant.KEY_ORDER_MARKER + menu.getOmId(), !isMarked);
				// Redrawing is enough to update the icon, because getView rereads the preference
				// on every bind.
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void cancel() {
				
			}
		};
		if(isMarked){
			adw.setMessage("确定需要取消此商品标记？");
		}else{
			adw.setMessage("确定需要标记此商品吗？");
		}
		AppDialog.confirm(this, adw);
	}
	
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id._logo:
			intent = new Intent(this,MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.order_operate_btn:
			intent = new Intent(this, OrderOperationActivity.class);
			// The flags are copied as they stand at the moment of the tap, so a permission reply
			// that arrives afterwards does not reach a screen that is already open.
			intent.putExtra(Constant.KEY_ORDER, order);
			intent.putExtra("deleteOrderAccess", deleteOrderAccess);
			intent.putExtra("disableOrderAccess", disableOrderAccess);
			intent.putExtra("confirmOrderAccess", confirmOrderAccess);
			intent.putExtra("deliveryOrderAccess", deliveryOrderAccess);
			intent.putExtra("completeOrderAccess", completeOrderAccess);
			
			// For example, a dine-in order that is not complete gets true; a takeout order or a
			// completed order gets false.
			boolean showTable = false;
			// 堂食类订单才能转台
			if((order.getTypeInt() == Constant.ORDER_TYPE_SHOP || order.getTypeInt() == Constant.ORDER_TYPE_SHOP_BOOK) && order.getStatusInt() != Constant.STATUS_COMPLETE){
				showTable = true;
			}
			intent.putExtra("showTable", showTable);
			
			// The outcome returns through onActivityResult, which refetches the order when the
			// result is OK.
			startActivityForResult(intent, Constant.REQUEST_ORDER_MANAGE);
			break;
			
		case R.id.print_btn:
			showPayOptionDialog();
			break;
		}
	}
	
	private void showPayOptionDialog(){
		final Dialog pd = new Dialog(this, R.style.MyDialogStyle);
		LayoutInflater inflater = LayoutInflater.from(this); 
		View view = inflater.inflate(R.layout.pop_dialog, null);
		TextView tv = (TextView) view.findViewById(R.id.pop_dialog_title);
		tv.setText("支付方式");
		
		ListView popList = (ListView) view.findViewById(R.id.pop_list);
		// The position handled in onItemClick matches this array's order: 0 opens OrderPayQRAct
		// and 1 opens OrderWechatPayQRAct. Reordering the items means changing both places.
		String[] items = new String[]{"支付宝","微信支付"};
		popList.setAdapter(new ArrayAdapter<String>(this, R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
		pd.setContentView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		pd.setCanceledOnTouchOutside(true);
		pd.setCancelable(true);
		
		popList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pd.dismiss();
				if(position == 0){
					Intent intent = new Intent(OrderDetailActivity.this, OrderPayQRAct.class);
					intent.putExtra(Constant.KEY_ORDER, order);
					startActivity(intent);
				}else if(position == 1){
					Intent intent = new Intent(OrderDetailActivity.this, OrderWechatPayQRAct.class);
					intent.putExtra(Constant.KEY_ORDER, order);
					startActivity(intent);
				}
			}
		});
		
		// pd is created just above, so on this path it is shown.
		if(!pd.isShowing()){
			pd.show();
		}else{
			pd.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// requestCode is not checked, so any result of RESULT_OK triggers the refetch. Here only
		// the order-operation screen is started for a result.
		if(resultCode == RESULT_OK){
			// the operation changed the order: show it anew, and let the list know
			setResult(RESULT_OK);
			GetOrderTask gtask = new GetOrderTask(this, order.getId());
			gtask.showProgressDialog("正在刷新...");
			gtask.execute();
		}
	}
	
	/**
	 * Binds the item rows produced by parseOrderData, with the header row at position 0.
	 */
	class MenuAdapter extends BaseAdapter{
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Menu menu = list.get(position);
			if(convertView == null){
				convertView = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.menu_item, null);
			}
			TextView nameTV = (TextView)convertView.findViewById(R.id.menu_name);
			TextView countTV = (TextView)convertView.findViewById(R.id.menu_count);
			TextView priceTV = (TextView)convertView.findViewById(R.id.menu_price);
			TextView markerTV = (TextView)convertView.findViewById(R.id.mark_order_goods_title);
			ImageView markerImageTv = (ImageView)convertView.findViewById(R.id.mark_order_goods);
			// Rows are recycled between the header and item positions, so each branch sets color,
			// size and visibility explicitly. Otherwise a reused view would keep the other kind's
			// style.
			if(position == 0){
				nameTV.setTextColor(Color.BLACK);
				countTV.setTextColor(Color.BLACK);
				priceTV.setTextColor(Color.BLACK);
				
				nameTV.setTextSize(19);
				countTV.setTextSize(19);
				priceTV.setTextSize(19);
				
				markerTV.setVisibility(View.VISIBLE);
				markerImageTv.setVisibility(View.GONE);
			}else{
				nameTV.setTextColor(Color.parseColor("#000000"));
				countTV.setTextColor(Color.parseColor("#000000"));
				priceTV.setTextColor(Color.parseColor("#000000"));
				
				nameTV.setTextSize(18);
				countTV.setTextSize(18);
				priceTV.setTextSize(18);
				
				markerTV.setVisibility(View.GONE);
				markerImageTv.setVisibility(View.VISIBLE);
				
				boolean isMarked = SpUtils.getBoolean(OrderDetailActivity.this, Constant.KEY_ORDER_MARKER+menu.getOmId(), false);
				if(isMarked){
					markerImageTv.setImageResource(R.drawable.marked_order_menu);
				}else{
					markerImageTv.setImageResource(R.drawable.mark_order_menu);
				}
				
				// The listener is rebound on every bind so that it captures this row's menu, even
				// when the view was recycled from another row.
				markerImageTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						confirmMarkerOrderMenu(menu);
					}
				});
			}
			nameTV.setText(menu.getMenuName());
			// Amount and unit are joined with no separator; for example, "2" and a unit string
			// give "2" followed directly by that unit.
			countTV.setText(menu.getAmount()+menu.getMenuUnit());
			priceTV.setText(menu.getMenuPrice());
			
			return convertView;
		}
	}
	
	/**
	 * Holds one name and value pair from orderCustomInfos.
	 */
	class MenuInfo{
		String name;
		String value;
	}
	
	class MenuInfoAdapter extends BaseAdapter{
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			MenuInfo menu = list.get(position);
			if(convertView == null){
				convertView = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.menu_info_item, null);
			}
			TextView nameTV = (TextView)convertView.findViewById(R.id.info_name);
			TextView valueTV = (TextView)convertView.findViewById(R.id.info_value);
			
			// The background is picked from the row's place in the list: a single row gets the
			// single style; with three rows they get first, middle and last.
			if(list.size() == 1){
				convertView.setBackgroundResource(R.drawable.preference_single_item);
			}else if(position==0){
				convertView.setBackgroundResource(R.drawable.preference_first_item);
			}else if(position == list.size()-1){
				convertView.setBackgroundResource(R.drawable.preference_last_item);
			}else{
				convertView.setBackgroundResource(R.drawable.preference_item);
			}
			
			nameTV.setText(menu.name);
			valueTV.setText(menu.value);
			
			return convertView;
		}
	}
	
	
	/**
	 * Fetches one order's detail by id. A non-empty reply goes to parseOrderData; a null or empty
	 * reply only shows a toast, leaving the screen as it was.
	 */
	class GetOrderTask extends AsyncNetworkTask<String>{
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
			if(result != null && !result.equals("")){
				parseOrderData(result);
			}else{
				Toast.makeText(OrderDetailActivity.this, "数据异常", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Sends a status change for one order through manageOrder. When the reply has ret 0 and
	 * errorCode 0, an alert is shown whose confirm returns to MainActivity, clearing the
	 * activities above it. Any other reply, and any JSON error, shows nothing.
	 */
	class UpdateOrderStatusTask extends AsyncNetworkTask<String>{
		int orderId ;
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
			if(result != null && !result.equals("")){
				try {
					JSONObject object = new JSONObject(result);
					int ret = object.getInt("ret");
					if(ret == 0){
						int errorCode = object.getInt("errorCode");
						if(errorCode == 0){
							AppDialogWrap adw = new AppDialogWrap() {
								@Override
								public void confirm() {
									Intent intent = new Intent(OrderDetailActivity.this, MainActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
								@Override
								public void cancel() {}
							};
							adw.setMessage("结账成功");
							AppDialog.alert(OrderDetailActivity.this, adw);
						}
					}
				} catch (JSONException e) {
				}
				
			}else{
				Toast.makeText(OrderDetailActivity.this, "数据异常", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Runs after every successful parse. Buttons are only ever made visible here, so a button
	 * shown once stays shown after a refresh, except checkout, which CheckAuthTask may hide.
	 */
	private void initRightTop(){
		// 如果不是已结账的订单，就显示 修改订单
		if(order.getStatusInt() != Constant.STATUS_COMPLETE){
			View btn = findViewById(R.id.header_modify_order);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OrderDetailActivity.this, GoodsListActivity.class);
					intent.putExtra(Constant.KEY_MODIFY_MENUS, true);
					intent.putExtra(Constant.KEY_ORDER_ID, order.getId());
					startActivity(intent);
				}
			});
		}
		// 如果是堂食的订单
		if(order.getTypeInt() == Constant.ORDER_TYPE_SHOP && order.getStatusInt() != Constant.STATUS_COMPLETE && checkoutAccess){
			View btn = findViewById(R.id.header_checkout);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 预结账
					Intent intent = new Intent(OrderDetailActivity.this, OrderCheckoutActivity.class);
					intent.putExtra(Constant.KEY_ORDER_ID, order.getId());
					startActivity(intent);
				}
			});
		}else{
			View btn = findViewById(R.id.header_refresh);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					GetOrderTask gtask = new GetOrderTask(OrderDetailActivity.this, order.getId());
					gtask.showProgressDialog("正在刷新...");
					gtask.execute();
				}
			});
			
		}
	}
	
	/**
	 * Starts MainActivity on the tab given by radio_button1. This activity is not finished here.
	 */
	private void back(){
		Intent intent = new Intent(this,MainActivity.class);
		intent.putExtra(Constant.MAIN_PAGE_TAB, R.id.radio_button1);
		startActivity(intent);
	}
	
	
	/**
	 * Asks whether the account holds one permission id and clears the matching flag when the reply
	 * says it does not.
	 */
	class CheckAuthTask extends AsyncNetworkTask<String>{
		private String authId = null;
		
		public CheckAuthTask(Context context,String authId) {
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
			// A null or empty reply returns early, and a reply without "accessable" throws into
			// the empty catch; either way the flag keeps its default true.
			if(result == null || result.equals(""))
				return;
			try {
				JSONObject object = new JSONObject(result);
				Boolean accessable = object.getBoolean("accessable");
				if(!accessable){ // 无权限时关闭对应的操作
					if("1-5-1".equals(authId)){
						deleteOrderAccess = false;
					}else if("1-5-3".equals(authId)){
						disableOrderAccess = false;
					}else if("3-6-4".equals(authId)){
						checkoutAccess = false;
						// Hiding the view covers a detail that loaded first and already showed the
						// button.
						findViewById(R.id.header_checkout).setVisibility(View.GONE);
					}else if("1-5-5".equals(authId)){
						confirmOrderAccess = false;
					}else if("1-5-6".equals(authId)){
						completeOrderAccess = false;
					}else if("1-5-7".equals(authId)){
						deliveryOrderAccess = false;
					}
				}
			} catch (JSONException e) {
			}
		}
	}
}
