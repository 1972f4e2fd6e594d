/*
 * Collects the ordering details for a cart of goods, checks them and sends them to the web service
 * as one JSON order. onCreate reads the cart and an optional table from the launching Intent, and
 * the table decides whether the screen starts as a shop or a takeout order. The order type, held
 * in typeId, decides which input block is shown, which settings QueryOrderSettingTask fetches and
 * which customer object submit builds. The settings reply hides or relabels inputs and fills the
 * custom-field list, and submit then checks only the inputs still visible, asks for confirmation
 * and hands the JSON to SubmitOrderTask. OrderAdapter and refreshCart share the goodsCart list, so
 * a quantity change updates the total at once, and GetCustomerTask can prefill the customer fields
 * and customerId from a lookup.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.api.WebService;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.bean.AppDialogWrap;
import com.welmelio.order.bean.GoodsCart;
import com.welmelio.order.bean.GoodsCart.GoodsProperty;
import com.welmelio.order.bean.Order;
import com.welmelio.order.bean.Table;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AppListView;
import com.welmelio.order.tool.AsyncNetworkTask;
import com.welmelio.order.util.AppUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 订单提交界面.
 * 
 */
public class OrderSubmitActivity extends Activity implements
		OnClickListener{

	/**
	 * Cart taken from the Intent and changed in place by the row plus and minus buttons;
	 * OrderAdapter, refreshCart and submit all read this same list, so it must be non-null before
	 * refreshCart first runs.
	 */
	private List<GoodsCart> goodsCart;
	/**
	 * Null when the screen was opened without a table; it sets the starting order type and is the
	 * only source of the tableId sent with shop orders.
	 */
	private Table kaitaiTable;
	private TextView tableTV,priceTV,typeTV;
	/**
	 * customFieldListView stays null until the first settings reply has been handled, and submit
	 * leaves out "customFields" while it is null.
	 */
	private AppListView listView,customFieldListView;
	private OrderAdapter orderAdapter;
	private CustomFieldAdapter customFieldAdapter;
	
	/**
	 * -1 means no order type chosen yet; onClick refuses to call submit while it is negative. Both
	 * the settings request and submit read the current value.
	 */
	int typeId = -1;
	
	/**
	 * Views must be bound before the extras are handled, because the type branch writes into
	 * typeTV and tableTV.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_generate);
		initViews();
		Intent intent = getIntent();
		// The cast is unchecked; the extra is expected to be the selected goods list, and a
		// missing extra leaves goodsCart null, which fails in refreshCart below.
		goodsCart = (List<GoodsCart>) intent.getSerializableExtra(Constant.KEY_SELECTED_FOOD);
		kaitaiTable = (Table) intent.getSerializableExtra(Constant.KEY_KAITAI_TABLE);

		// A table in the extras means a shop order for that table; without one the screen starts
		// as a takeout order and the table row stays in its layout state.
		if(kaitaiTable != null){
			typeId = Constant.ORDER_TYPE_SHOP;
			typeTV.setText("店内订单");
			findViewById(R.id.order_table_view).setVisibility(View.VISIBLE);
			tableTV.setText(kaitaiTable.getNum());
		}else{
			typeId = Constant.ORDER_TYPE_TAKEOUT;
			typeTV.setText("外送订单");
		}
		showOperation(typeId);
		orderAdapter = new OrderAdapter();
		listView.setAdapter(orderAdapter);
		findViewById(R.id._logo).setOnClickListener(this);
		
		findViewById(R.id.customer_id).setOnClickListener(this);
		
		
		// Started only after typeId is set, since the task sends typeId with the request and picks
		// the reply branch from it.
		QueryOrderSettingTask task = new QueryOrderSettingTask(this);
		task.showProgressDialog("正在加载...");
		task.execute();
		
		// Must follow the adapter creation, because refreshCart calls
		// orderAdapter.notifyDataSetChanged on a non-empty cart.
		refreshCart();
	}
	
	/**
	 * Copies a customer record into both the takeout and the shop inputs, so switching type later
	 * keeps the prefilled name and phone. Each getString throws when its key is missing, and the
	 * exception goes to the caller, which leaves the earlier fields filled and orderCustomerId
	 * unchanged.
	 */
	private void setCustomerData(JSONObject data) throws JSONException{
		String name = data.getString("name");
		if(!AppUtil.isEmpty(name)){
			EditText contactName = (EditText) findViewById(R.id.order_out_name);
			contactName.setText(name);
			EditText shopOrderName = (EditText) findViewById(R.id.order_shop_name);
			shopOrderName.setText(name);
		}
		
		String telephone = data.getString("telephone");
		if(!AppUtil.isEmpty(telephone)){
			EditText contactPhone = (EditText) findViewById(R.id.order_out_phone);
			contactPhone.setText(telephone);
			EditText shopTelephone = (EditText) findViewById(R.id.order_shop_phone);
			shopTelephone.setText(telephone);
		}
		
		String address = data.getString("address");
		if(!AppUtil.isEmpty(address)){
			EditText addr = (EditText) findViewById(R.id.order_out_addr);
			addr.setText(address);
		}
		
		// Set last, so the id is only replaced once every key above was read; submit sends it as
		// "customerId".
		orderCustomerId = data.getInt("id");
	}
	
	/**
	 * Held so that a second tap on the customer field can dismiss the previous dialog before a new
	 * one is built.
	 */
	private AlertDialog aDialog;
	/**
	 * Stays null until a lookup result is applied; submit adds "customerId" only when it is
	 * non-null.
	 */
	private Integer orderCustomerId;
	/**
	 * Shows a one-field dialog for a customer id. A numeric entry is copied back to the screen
	 * field and starts GetCustomerTask; any other entry just closes the dialog without a lookup.
	 */
	private void openCustomerIdDialog() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.customer_id_dialog, null);
		final Button btn = (Button) view.findViewById(R.id.confirmCustomerIdBtn);
		// Looked up in the inflated dialog view, while the next lookup uses the activity, so the
		// two EditTexts share an id but are different widgets.
		final EditText et = (EditText) view.findViewById(R.id.customer_id);
		
		final EditText CustomerEditor = (EditText) findViewById(R.id.customer_id);
		String existsCustomerId = CustomerEditor.getText().toString();
		// Prefills the dialog only when the screen field already holds a numeric value, for
		// example "1024".
		if(AppUtil.isNumeric(existsCustomerId)){
			et.setText(existsCustomerId);
		}
		
		
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				String customerId = et.getEditableText().toString();
				// Non-numeric input, including an empty string, skips the lookup but still reaches
				// the keyboard and dismiss code below.
				if(AppUtil.isNumeric(customerId)){
					CustomerEditor.setText(customerId);
					
					GetCustomerTask task = new GetCustomerTask(OrderSubmitActivity.this,customerId);
					task.showProgressDialog("正在加载...");
					task.execute();
					
				}
						
				// Hides the keyboard through the dialog field's window token before dismissing, so
				// it does not stay open over the activity.
				InputMethodManager imm = (InputMethodManager) getSystemService(
						   Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				aDialog.dismiss();
			}
		});

		// Only the latest dialog is tracked in aDialog, so an open one is closed before the field
		// is overwritten.
		if (aDialog != null && aDialog.isShowing()) {
			aDialog.dismiss();
		}
		// show runs before the window content is set, because AlertDialog installs its own layout
		// when shown and the custom view has to replace it afterwards.
		aDialog = new AlertDialog.Builder(this).create();
		aDialog.show();
		aDialog.getWindow().setContentView(view);
		aDialog.setCancelable(true);
		// Clearing these flags lets the EditText in the custom view take focus and receive the
		// soft keyboard.
		aDialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		aDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		 InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		 // Toggles the soft keyboard so that it appears for the freshly shown dialog.
		 m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
	}
	
	
	/**
	 * Binds the views whose fields are used across the class and wires the submit, cancel and type
	 * buttons to onClick.
	 */
	private void initViews() {
		tableTV = (TextView) findViewById(R.id.order_table);
		priceTV = (TextView) findViewById(R.id.order_price);
		typeTV = (TextView) findViewById(R.id.order_type);
		listView = (AppListView) findViewById(R.id.order_lv);
		findViewById(R.id.submit_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		typeTV.setOnClickListener(this);
	}

	/**
	 * Builds a fresh pop-up list each time it is called. The tapped position is also stored as
	 * typeId and passed to showOperation, so the order of items given by showType has to match the
	 * order-type constants, or neither input block changes and submit builds no customer object.
	 */
	private void showDialog(final String[] items, final TextView parent) {
		final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle); //创建自定义样式dialog
		View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);
		ListView popList = (ListView) view.findViewById(R.id.pop_list);
		popList.setAdapter(new ArrayAdapter<String>(this, R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
		progressDialog.setContentView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setCancelable(true);
		popList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				
				// Position 1 is the shop order, which needs a table first.
				if(position == 1){ //店内订单
					
					// Without a table the user is asked whether to open one first; the type popup
					// stays open while that question is shown.
					if(kaitaiTable == null){
						
						AppDialogWrap dialogWrap = new AppDialogWrap(){

							@Override
							public void confirm() {
								// Starts the table activity without changing the type or closing
								// the popup; kaitaiTable is only set in onCreate, so it stays null
								// here.
								Intent intent = new Intent(OrderSubmitActivity.this, KaitaiActivity.class);
								startActivity(intent);
							}

							@Override
							public void cancel() {
								// Declining still switches to a shop order, but with the table row
								// hidden, so submit sends no "tableId".
								progressDialog.dismiss();
								parent.setText(items[position]);
								showOperation(position);
								typeId = position;
								findViewById(R.id.order_table_view).setVisibility(View.GONE);
								
								QueryOrderSettingTask task = new QueryOrderSettingTask(OrderSubmitActivity.this);
								task.showProgressDialog("正在加载...");
								task.execute();
								
							}
						};
						dialogWrap.setMessage("您还没有开台，是否需要先开台？");
						AppDialog.confirm(OrderSubmitActivity.this, dialogWrap);
						
					}else{
						
						// With a table the row is shown again, since an earlier takeout choice may
						// have hidden it.
						findViewById(R.id.order_table_view).setVisibility(View.VISIBLE);
						tableTV.setText(kaitaiTable.getNum());
						
						progressDialog.dismiss();
						parent.setText(items[position]);
						showOperation(position);
						typeId = position;
						
						// Settings are queried again because each order type has its own field
						// labels, hints and custom fields.
						QueryOrderSettingTask task = new QueryOrderSettingTask(OrderSubmitActivity.this);
						task.showProgressDialog("正在加载...");
						task.execute();
						
					}
					
				}else if(position == 0){
					// Position 0 is the takeout order; it never needs a table, so the table row is
					// hidden.
					progressDialog.dismiss();
					parent.setText(items[position]);
					showOperation(position);
					typeId = position;
					
					
					findViewById(R.id.order_table_view).setVisibility(View.GONE);
					
					QueryOrderSettingTask task = new QueryOrderSettingTask(OrderSubmitActivity.this);
					task.showProgressDialog("正在加载...");
					task.execute();
				}
				
			}
		});
	
		if(!progressDialog.isShowing()){
			progressDialog.show();
		}else{
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Pick-list for a custom field that has fixed values; the tapped text is written into that
	 * field's EditText.
	 */
	private void showCustomValuesDialog(final String[] items, final EditText parent) {
		final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle); //创建自定义样式dialog
		View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);
		ListView popList = (ListView) view.findViewById(R.id.pop_list);
		popList.setAdapter(new ArrayAdapter<String>(this, R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
		progressDialog.setContentView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setCancelable(true);
		popList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				progressDialog.dismiss();
				parent.setText(items[position]);
			}});
	
		if(!progressDialog.isShowing()){
			progressDialog.show();
		}else{
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Lets the user pick one of several customers returned by a lookup. Each row reads as id-name,
	 * for example "12-Wang", and the tapped index selects the matching object in the same array
	 * for setCustomerData.
	 */
	private void showCustomerDataDialog(final JSONArray datas) throws JSONException {
		final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle); //创建自定义样式dialog
		View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);
		ListView popList = (ListView) view.findViewById(R.id.pop_list);
		
		String[] items = new String[datas.length()];
		for(int i=0;i<datas.length();i++){
			JSONObject data = datas.getJSONObject(i);
			// getString throws on a record missing "id" or "name", and the dialog is then never
			// shown.
			items[i] = data.getString("id") + "-" + data.getString("name");
		}
		popList.setAdapter(new ArrayAdapter<String>(this, R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
		progressDialog.setContentView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setCancelable(true);
		popList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				progressDialog.dismiss();
				
				try {
					// A record with missing keys leaves the fields partly filled; the error is
					// only logged.
					setCustomerData(datas.getJSONObject(position));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}});
	
		if(!progressDialog.isShowing()){
			progressDialog.show();
		}else{
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Shows the coupon names and writes the chosen one into the given EditText. The coupon id goes
	 * into the view tag, where submit reads it back as an Integer.
	 */
	private void showCouponDialog(final JSONArray coupons, final EditText parent) throws JSONException {
		final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle); //创建自定义样式dialog
		View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);
		ListView popList = (ListView) view.findViewById(R.id.pop_list);
		
		final String[] items = new String[coupons.length()];
		for(int i=0;i<coupons.length();i++){
			JSONObject data = coupons.getJSONObject(i);
			items[i] = data.getString("name");
		}
		popList.setAdapter(new ArrayAdapter<String>(this, R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
		progressDialog.setContentView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setCancelable(true);
		popList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				progressDialog.dismiss();
				parent.setText(items[position]);
				
				try {
					int id = coupons.getJSONObject(position).getInt("id");
					// If the record has no integer "id", the tag keeps whatever it held before.
					parent.setTag(id);
				} catch (JSONException e) {
				}
				
			}});
	
		if(!progressDialog.isShowing()){
			progressDialog.show();
		}else{
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Shows the takeout or the shop input block for the given type; any other value leaves both
	 * blocks as they are.
	 */
	private void showOperation(int typeId){
		switch(typeId){
		case Constant.ORDER_TYPE_TAKEOUT: //外送
			findViewById(R.id.out_view).setVisibility(View.VISIBLE);
			findViewById(R.id.shop_view).setVisibility(View.GONE);
			break;
		case Constant.ORDER_TYPE_SHOP: //店内
			findViewById(R.id.shop_view).setVisibility(View.VISIBLE);
			findViewById(R.id.out_view).setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Builds the order JSON, checks the inputs and asks for confirmation before anything is sent.
	 * Each failed check shows an alert and returns, so nothing is submitted and later fields are
	 * not checked. Any JSONException while building shows a toast instead.
	 */
	private void submit(){
		try {
			final JSONStringer stringer = new JSONStringer();
			stringer.object();
			JSONStringer customer = new JSONStringer();
			customer.object();
			// Only the two known types add a customer object; for any other value the order
			// carries goods, custom fields and the type only.
			switch(this.typeId){
			case Constant.ORDER_TYPE_TAKEOUT: //外送
				
				// A layout hidden by the settings reply is neither checked nor sent, so the server
				// settings decide which keys the customer object holds.
				if(findViewById(R.id.customerName_layout).getVisibility() != View.GONE){
					EditText contactName = (EditText) findViewById(R.id.order_out_name);
					if (TextUtils.isEmpty(contactName.getEditableText().toString())) {
						TextView name = (TextView) findViewById(R.id.customerName_tv);
						AppDialog.alert(this, "请输入" + name.getText());
						return;
					} else {
						customer.key("contactName").value(contactName.getEditableText().toString());
					}
				}
				
				if(findViewById(R.id.customerAddress_layout).getVisibility() != View.GONE){
					
					EditText addr = (EditText) findViewById(R.id.order_out_addr);
					if (TextUtils.isEmpty(addr.getEditableText().toString())) {
						TextView name = (TextView) findViewById(R.id.customerAddress_tv);
						AppDialog.alert(this, "请输入" + name.getText());
						return;
					} else {
						customer.key("address").value(addr.getEditableText().toString());
					}
				}
				
				// Phone input must be non-empty and pass isMobileNO, and each case has its own
				// alert.
				if(findViewById(R.id.customerTelephone_layout).getVisibility() != View.GONE){
					EditText contactPhone = (EditText) findViewById(R.id.order_out_phone);
					TextView name = (TextView) findViewById(R.id.customerTelephone_tv);
					if(TextUtils.isEmpty(contactPhone.getEditableText().toString())){
						AppDialog.alert(this, "请输入" + name.getText());
						return;
					}else if(!isMobileNO(contactPhone.getEditableText().toString())){
						AppDialog.alert(this, name.getText() + "输入错误");
						return;
					}else{
						customer.key("contactPhone").value(contactPhone.getEditableText().toString());
					}
				}
				
				String outRemark = ((EditText)findViewById(R.id.order_remark)).getEditableText().toString();
				// The remark is always sent, even when empty, and endObject closes the customer
				// object before it is serialised.
				customer.key("remark").value(outRemark).endObject();
				// The customer object is added as a string value, so the request holds escaped
				// JSON text inside JSON, for example "customer":"{\"remark\":\"\"}".
				stringer.key("customer").value(customer.toString());
				
				break;
			case Constant.ORDER_TYPE_SHOP: //店内
				
				// The table id is sent only when a table was passed in.
				if(kaitaiTable != null){
					customer.key("tableId").value(kaitaiTable.getId());
				}
				
				// Here "count" is sent as the raw text of the field, not as a number.
				if(findViewById(R.id.shopCustomerCount_layout).getVisibility() != View.GONE){
					EditText count = (EditText) findViewById(R.id.order_shop_count);
					if (TextUtils.isEmpty(count
							.getEditableText().toString())) {
						TextView textView = (TextView) findViewById(R.id.shopCustomerCount_tv);
						AppDialog.alert(this, "请输入" + textView.getText());
						return;
					} else {
						customer.key("count").value(count
								.getEditableText().toString());
					}
					
				}
				
				if(findViewById(R.id.shopCustomerName_layout).getVisibility() != View.GONE){
					EditText name = (EditText) findViewById(R.id.order_shop_name);
					if (TextUtils.isEmpty(name
							.getEditableText().toString())) {
						TextView textView = (TextView) findViewById(R.id.shopCustomerName_tv);
						AppDialog.alert(this, "请输入" + textView.getText());
						return;
					} else {
						customer.key("name").value(name
								.getEditableText().toString());
					}
				}
				
				if(findViewById(R.id.shopCustomerTelephone_layout).getVisibility() != View.GONE){
					EditText phone = (EditText) findViewById(R.id.order_shop_phone);
					TextView textView = (TextView) findViewById(R.id.shopCustomerTelephone_tv);
					if(TextUtils.isEmpty(phone
							.getEditableText()
							.toString())){
						AppDialog.alert(this, "请输入" + textView.getText());
						return;
					}else if(!isMobileNO(phone
							.getEditableText()
							.toString())){
						AppDialog.alert(this, textView.getText() + "输入错误");
						return;
					}else{
						customer.key("phone").value(phone.getEditableText().toString());
					}
				}
				
				String remark = ((EditText)findViewById(R.id.order_remark)).getEditableText().toString();
				customer.key("remark").value(remark).endObject();
				stringer.key("shopCustomer").value(customer.toString());
				break;
			}
			
			// Each cart entry becomes an object with "amount" from its count and "id", and the
			// whole array is later added as a string under "orderGoods".
			JSONStringer goodListStringer = new JSONStringer();
			goodListStringer.array();
			for(GoodsCart good : goodsCart){
				goodListStringer.object().key("amount").value(good.getCount()).key("id").value(good.getId());
				
				// "properties" is added only for entries with selected properties, as another
				// serialised array of price, name and value.
				if(!AppUtil.isEmpty(good.getSelectedProperties())){ //如果存在选中的属性则组织此参数
					JSONStringer propertyStringer = new JSONStringer();
					propertyStringer.array();
					for(int i=0;i<good.getSelectedProperties().size();i++){
						GoodsProperty p = (GoodsProperty) good.getSelectedProperties().get(i);
						propertyStringer.object()
								.key("price").value(p.getPrice())
								.key("name").value(p.getName())
								.key("value").value(p.getValue())
								.endObject();
					}
					propertyStringer.endArray();
					goodListStringer.key("properties").value(propertyStringer.toString());
				}
				
				goodListStringer.endObject();
				
			}
			goodListStringer.endArray();
			
			// Custom fields are sent only after a settings reply has created the list.
			if(customFieldListView != null){
				JSONStringer customFieldStringer = new JSONStringer();
				customFieldStringer.array();
				for(int i=0;i<customFieldListView.getCount();i++){
					View item = customFieldListView.getChildAt(i);
					EditText valueET = (EditText)item.findViewById(R.id.custom_field_value);
					// The tag is the field JSON that CustomFieldAdapter.getView stored, and it
					// supplies the "notNull" flag, the label and the "id" to send.
					JSONObject field = (JSONObject) valueET.getTag();
					
					String notNull = field.getString("notNull");
					String fieldName = field.getString("fieldName");
					
					String value = valueET.getEditableText().toString();
					
					// A field flagged with Constant.YES must have a value; the first empty one
					// stops the submit with an alert that names it.
					if(Constant.YES.equals(notNull) && AppUtil.isEmpty(value)){
						AppDialog.alert(this, fieldName + "为必填项");
						return;
					}else{
						customFieldStringer.object()
						.key("id").value(field.get("id"))
						.key("value").value(value)
						.endObject();
					}
					
				}
				customFieldStringer.endArray();
				stringer.key("customFields").value(customFieldStringer.toString());
				
			}
			
			// The goods array and the current typeId are always sent, whatever the type.
			stringer.key("orderGoods").value(goodListStringer.toString())
					.key("orderType").value(typeId);
			
			if(this.orderCustomerId != null){
				stringer.key("customerId").value(orderCustomerId);
			}
			
			// The coupon is sent only while its wrapper is visible and a coupon was picked, which
			// leaves an Integer tag on the field.
			if(findViewById(R.id.coupon_id_wrap).getVisibility() == View.VISIBLE){
				EditText couponET = (EditText) findViewById(R.id.coupon_id);
				Integer couponId = (Integer) couponET.getTag();
				if(couponId != null){
					stringer.key("couponId").value(couponId);
				}
			}
			
			stringer.endObject();
			
			// stringer is final so the confirm callback can serialise it later; declining does
			// nothing and leaves the screen as it was.
			AppDialogWrap wrap = new AppDialogWrap(){

				@Override
				public void confirm() {
					SubmitOrderTask task = new SubmitOrderTask(OrderSubmitActivity.this,stringer.toString());
					task.showProgressDialog("正在提交...");
					task.execute();
				}

				@Override
				public void cancel() {
					
				}};
			wrap.setMessage("确认提交订单吗？");
			AppDialog.confirm(this, wrap);
			
		} catch (JSONException e) {
			showToast("数据异常");
			e.printStackTrace();
		}
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Sends the prepared order string and turns the server reply into a dialog or a toast.
	 */
	class SubmitOrderTask extends AsyncNetworkTask<String> {

		String order;
		public SubmitOrderTask(Context context,String order) {
			super(context);
			this.order = order;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			// The order string was fully built and closed by submit before this task was created.
			return ws.submitOrder(order);
		}

		@Override
		protected void handleResult(String result) {
			// An empty reply counts as a network failure; a reply that is not JSON, or that lacks
			// the keys read below, ends in the data error toast.
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject object = new JSONObject(result);
					// "ret" 0 means success, and the reply must also carry data.orderId; 1, 2 and
					// 3 map to the three alerts below.
					if (object.getInt("ret") == 0) {
						final int orderId = object.getJSONObject("data").getInt("orderId");
						// Only the confirm button of the success dialog opens the order details,
						// with an Order that carries just the new id.
						AppDialogWrap wrap = new AppDialogWrap(){

							@Override
							public void confirm() {
								Intent intent = new Intent(OrderSubmitActivity.this, OrderDetailActivity.class);
								Order o = new Order();
								o.setId(orderId);
								intent.putExtra(Constant.KEY_ORDER, o);
								startActivity(intent);
							}

							@Override
							public void cancel() {
								
							}
							
						};
						wrap.setMessage("订单提交成功！");
						AppDialog.alert(OrderSubmitActivity.this, wrap);
					}else if(object.getInt("ret") == 1){
						AppDialog.alert(OrderSubmitActivity.this, "您当前的套餐不支持客户端下单");
					}else if(object.getInt("ret") == 2){
						AppDialog.alert(OrderSubmitActivity.this, "当前桌号已被占用，请重新选择");		
					}else if(object.getInt("ret") == 3){
						// With code 3 the reply names the goods in "goods", and that text opens
						// the message.
						AppDialog.alert(OrderSubmitActivity.this, object.getString("goods") + "库存不够，请更换其它商品");		
					}else{
						// Every other "ret" value is reported as a generic failure.
						showToast("下单失败");
					}
				} catch (JSONException e) {
					showToast("数据异常");
					e.printStackTrace();
				}
			} else {
				showToast("网络异常");
			}
		}

	}

	/**
	 * Matches an 11-digit number that starts with 13 and any digit, 15 and a digit other than 4,
	 * or 18 and any digit, for example 13812345678; anything else fails, including spaces or a
	 * leading plus sign.
	 */
	boolean isMobileNO(String mobiles) {
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	
	
	
	// 显示订单类型的dialog
	private void showType() {
		// The item positions double as order-type ids in showDialog, so this order is what links
		// the two.
		String[] types = new String[] { "外送订单", "店内订单" };
		showDialog(types,typeTV);
	}

	/**
	 * Central click handler for the logo, the customer field, cancel, the type label and submit.
	 */
	@Override
	public void onClick(View arg0) {
		Intent intent = null;
		switch (arg0.getId()) {
		case R.id._logo :
			intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity and removes the screens above it, this
			// one included.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.customer_id :
			openCustomerIdDialog();
			break;
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.order_type:
			showType();
			break;
		case R.id.submit_btn:
			// Blocks submit until typeId holds a chosen type.
			if(typeId < 0){
				Toast.makeText(this, "请选择订单类型", Toast.LENGTH_LONG).show();
			}else{
				submit();
			}
			break;
		}
	
	}

	/**
	 * Lists the cart entries with their price and count; the plus and minus buttons change
	 * goodsCart directly and call refreshCart to redraw the list and the total.
	 */
	class OrderAdapter extends BaseAdapter {


		@Override
		public int getCount() {
			return goodsCart.size();
		}

		@Override
		public Object getItem(int position) {
			return goodsCart.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder{
			TextView name,price,total;
			EditText num;
		}
		
		/**
		 * Recycled rows are reused as they are, and every bind sets fresh texts and new listeners,
		 * so a row never keeps the entry it showed before.
		 */
		@Override
		public View getView(final int position, View contentView, ViewGroup arg2) {
			View view = null;
			if(contentView == null){
				view = LayoutInflater.from(OrderSubmitActivity.this).inflate(R.layout.cart_list_item, null);
			}else{
				view = contentView;
			}
			// item is captured by both listeners; they look the entry up again by getDataId and
			// change the first match in the list.
			final GoodsCart item = goodsCart.get(position);
			TextView name = (TextView) view.findViewById(R.id.cart_goods_item_name);
			TextView price = (TextView) view.findViewById(R.id.cart_goods_item_price);
			ImageView addBtn = (ImageView) view.findViewById(R.id.cart_add_btn);
			final TextView count = (TextView) view.findViewById(R.id.cart_count);
			ImageView cutBtn = (ImageView) view.findViewById(R.id.cart_cut_btn);
			name.setText(item.getFinalName());
			// Shows the entry's getTotalPrice unmultiplied; refreshCart multiplies it by the count
			// for the order total.
			price.setText("￥" + String.valueOf(item.getTotalPrice()));
			count.setText(String.valueOf(item.getCount()));
			
			addBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only the first entry with the same data id is incremented, and the loop
					// stops there.
					for(GoodsCart cart : goodsCart){
						if(cart.getDataId() == item.getDataId()){
							cart.setCount(cart.getCount() + 1);
							refreshCart();
							break;
						}
					}
					
				}
			});
			
			cutBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for(final GoodsCart cart : goodsCart){ 
						if(cart.getDataId() == item.getDataId()){
							// Counts above 1 are simply decreased; at 1 the user must confirm
							// removal, so the count never drops to zero here.
							if(cart.getCount() > 1){
								cart.setCount(cart.getCount() - 1);
								refreshCart();
							}else{
								AppDialogWrap dialogWrap = new AppDialogWrap(){

									@Override
									public void confirm() {
										// Removing the last entry empties goodsCart, and
										// refreshCart then opens the goods list.
										goodsCart.remove(cart);
										refreshCart();
									}

									@Override
									public void cancel() {
										
									}
									
								};
								dialogWrap.setMessage("确定要将此商品从购物车移除吗？");
								AppDialog.confirm(OrderSubmitActivity.this, dialogWrap);
							}
							break;
						}
					}
				}
			});
			return view;
		}
	}
	
	/**
	 * Redraws the cart after any change. An empty cart opens the goods list screen without
	 * finishing this one; otherwise the total is recomputed and shown.
	 */
	private void refreshCart() {
		if (goodsCart.size() == 0) {
			Intent intent = new Intent();
			intent.setClass(this, GoodsListActivity.class);
			startActivity(intent);
		} else {
			// The total is the sum of getTotalPrice times count over all entries; entries of 12.5
			// with count 2 and 8.0 with count 1 give 33.0.
			double totalPrice = 0;
			for (GoodsCart cart : goodsCart) {
				totalPrice = totalPrice + cart.getTotalPrice()
						* cart.getCount();
			}
			orderAdapter.notifyDataSetChanged();
			// Rounded through AppUtil.formatterDouble before being shown after the ￥ sign.
			totalPrice = AppUtil.formatterDouble(totalPrice);
			priceTV.setText("￥" + String.valueOf(totalPrice));
		}
	}
	
	/**
	 * Renders the custom fields from the settings reply; QueryOrderSettingTask swaps customFields
	 * and calls notifyDataSetChanged instead of building a new adapter.
	 */
	class CustomFieldAdapter extends BaseAdapter{
		
		JSONArray customFields;
		
		public CustomFieldAdapter(JSONArray customFields){
			this.customFields = customFields;
		}
		
		@Override
		public int getCount() {
			return customFields.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the index cannot be read as an object.
			JSONObject jsonObject = null;
			try {
				jsonObject = customFields.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each row gets the field name as its label and the field JSON as the EditText tag, which
		 * submit later reads. A JSONException is only logged, and the row is returned as it
		 * stands.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			try {
				
				final JSONObject field = customFields.getJSONObject(position);
				
				if(convertView == null){
					view = LayoutInflater.from(OrderSubmitActivity.this).inflate(R.layout.custom_field_view, null);
				}else{
					view = convertView;
				}
				TextView nameTV = (TextView) view.findViewById(R.id.custom_fieldName_tv);
				final EditText valueET = (EditText) view.findViewById(R.id.custom_field_value);
				
				String fieldName = field.getString("fieldName");
				String tipMessage = field.optString("tipMessage");
				nameTV.setText(fieldName);
				// The hint uses tipMessage when it is non-empty and falls back to the field name
				// otherwise, also when the tipMessage key is missing.
				fieldName = AppUtil.isEmpty(tipMessage) ? fieldName : tipMessage;
				valueET.setHint(fieldName);

				// The tag is compared by identity, so a new reply with equal content still counts
				// as a different field and its free-text row is cleared.
				boolean sameField = valueET.getTag() == field;
				valueET.setTag(field);
				
				// A field with "values" is pick-only: the EditText cannot take focus and a tap
				// opens the choice dialog with each value's "content".
				if(field.has("values")){
					
					JSONArray values = field.getJSONArray("values"); 
					
					valueET.setFocusable(false);
					valueET.setFocusableInTouchMode(false);
					final String[] items = new String[values.length()];
					for(int i=0;i<values.length();i++){
						JSONObject value = values.getJSONObject(i);
						items[i] = value.getString("content");
					}
					
					valueET.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							showCustomValuesDialog(items,valueET);
						}
					});
					
				}else{
					// A recycled row may come from a pick-list field, so focus and the click
					// listener are reset here. Only this free-text branch clears the text of
					// another field; a row rebound to its own field keeps what was typed.
					valueET.setFocusable(true);
					valueET.setFocusableInTouchMode(true);
					valueET.setOnClickListener(null);
					if(!sameField){
						valueET.setText("");
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return view;
		}
		
	}
	
	/**
	 * Loads the settings for the current order type and applies them to the inputs and the
	 * custom-field list. An empty reply changes nothing.
	 */
	class QueryOrderSettingTask extends AsyncNetworkTask<String>{

		public QueryOrderSettingTask(Context context) {
			super(context);
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			// typeId is read when the request runs, so a type switch made before that point
			// decides which settings are fetched.
			return ws.queryOrderSetting(typeId);
		}

		@Override
		protected void handleResult(String result) {
			if(!TextUtils.isEmpty(result)){
				
				try {
					JSONObject data = new JSONObject(result);
					
					// The reply is applied according to typeId at the time it arrives, not the
					// type the request was made for.
					switch(typeId){
					case Constant.ORDER_TYPE_TAKEOUT: //外送订单
						// A missing flag counts as Constant.YES, so a field is hidden only when
						// the reply says Constant.NO explicitly.
						String needCustomerNameField = data.has("needCustomerNameField") ?
								data.getString("needCustomerNameField") : Constant.YES;
						String needCustomerAddressField = data.has("needCustomerAddressField") ?
								data.getString("needCustomerAddressField") : Constant.YES;
						String needCustomerTelephoneField = data.has("needCustomerTelephoneField") ?
								data.getString("needCustomerTelephoneField") : Constant.YES;
						
						// This code only ever hides; a layout hidden by an earlier reply is not
						// shown again here.
						if(Constant.NO.equals(needCustomerNameField)){
							findViewById(R.id.customerName_layout).setVisibility(View.GONE);
						}
						
						if(Constant.NO.equals(needCustomerAddressField)){
							findViewById(R.id.customerAddress_layout).setVisibility(View.GONE);
						}
						
						if(Constant.NO.equals(needCustomerTelephoneField)){
							findViewById(R.id.customerTelephone_layout).setVisibility(View.GONE);
						}
						
						// Labels are replaced only by non-empty values, and the validation alerts
						// in submit reuse these label texts.
						String customerNameField = data.has("customerNameField") ?
								data.getString("customerNameField") : null;
						String customerAddressField = data.has("customerAddressField") ?
								data.getString("customerAddressField") : null;
						String customerTelephoneField = data.has("customerTelephoneField") ?
								data.getString("customerTelephoneField") : null;
								
						
						
						if(!AppUtil.isEmpty(customerNameField)){
							TextView name = (TextView) findViewById(R.id.customerName_tv);
							name.setText(customerNameField);
						}
						
						if(!AppUtil.isEmpty(customerAddressField)){
							TextView name = (TextView) findViewById(R.id.customerAddress_tv);
							name.setText(customerAddressField);
						}
						
						if(!AppUtil.isEmpty(customerTelephoneField)){
							TextView name = (TextView) findViewById(R.id.customerTelephone_tv);
							name.setText(customerTelephoneField);
						}
						
						// Hints are likewise replaced only when the reply gives a non-empty tip.
						String customerNameFieldTip = data.has("customerNameFieldTip") ? 
								data.getString("customerNameFieldTip") : null;
						String customerAddressFieldTip = data.has("customerAddressFieldTip") ? 
								data.getString("customerAddressFieldTip") : null;
						String customerTelephoneFieldTip = data.has("customerTelephoneFieldTip") ? 
								data.getString("customerTelephoneFieldTip") : null;		
						
						
						if(!AppUtil.isEmpty(customerNameFieldTip)){
							EditText name = (EditText) findViewById(R.id.order_out_name);
							name.setHint(customerNameFieldTip);
						}
						if(!AppUtil.isEmpty(customerAddressFieldTip)){
							EditText name = (EditText) findViewById(R.id.order_out_addr);
							name.setHint(customerAddressFieldTip);
						}
						if(!AppUtil.isEmpty(customerTelephoneFieldTip)){
							EditText name = (EditText) findViewById(R.id.order_out_phone);
							name.setHint(customerTelephoneFieldTip);
						}
						
						break;
					case Constant.ORDER_TYPE_SHOP: //店内订单
						// The shop flags work like the takeout ones: a missing key keeps the
						// field, and only Constant.NO hides it and removes it from submit.
						String maandatoryPeopleCount = data.has("maandatoryPeopleCount") ?
								data.getString("maandatoryPeopleCount") : Constant.YES;
						String maandatoryName = data.has("maandatoryName") ?
								data.getString("maandatoryName") : Constant.YES;
						String mandatoryTelephone = data.has("mandatoryTelephone") ?
								data.getString("mandatoryTelephone") : Constant.YES;
								
						if(Constant.NO.equals(maandatoryPeopleCount)){
							findViewById(R.id.shopCustomerCount_layout).setVisibility(View.GONE);
						}
						
						if(Constant.NO.equals(maandatoryName)){
							findViewById(R.id.shopCustomerName_layout).setVisibility(View.GONE);
						}
						
						if(Constant.NO.equals(mandatoryTelephone)){
							findViewById(R.id.shopCustomerTelephone_layout).setVisibility(View.GONE);
						}
								
						String shopPeopleCountField = data.has("shopPeopleCountField") ?
								data.getString("shopPeopleCountField") : null;
						String shopCustomerNameField = data.has("shopCustomerNameField") ?
								data.getString("shopCustomerNameField") : null;
						String shopCustomerTelephoneField = data.has("shopCustomerTelephoneField") ?
								data.getString("shopCustomerTelephoneField") : null;
						
						if(!AppUtil.isEmpty(shopPeopleCountField)){
							TextView name = (TextView) findViewById(R.id.shopCustomerCount_tv);
							name.setText(shopPeopleCountField);
						}
						
						if(!AppUtil.isEmpty(shopCustomerNameField)){
							TextView name = (TextView) findViewById(R.id.shopCustomerName_tv);
							name.setText(shopCustomerNameField);
						}
						
						if(!AppUtil.isEmpty(shopCustomerTelephoneField)){
							TextView name = (TextView) findViewById(R.id.shopCustomerTelephone_tv);
							name.setText(shopCustomerTelephoneField);
						}
						
						String shopPeopleCountFieldTip = data.has("shopPeopleCountFieldTip") ? 
								data.getString("shopPeopleCountFieldTip") : null;		
						String shopCustomerNameFieldTip = data.has("shopCustomerNameFieldTip") ? 
								data.getString("shopCustomerNameFieldTip") : null;		
						String shopCustomerTelephoneFieldTip = data.has("shopCustomerTelephoneFieldTip") ? 
								data.getString("shopCustomerTelephoneFieldTip") : null;		
						
						if(!AppUtil.isEmpty(shopPeopleCountFieldTip)){
							EditText name = (EditText) findViewById(R.id.order_shop_count);
							name.setHint(shopPeopleCountFieldTip);
						}
						if(!AppUtil.isEmpty(shopCustomerNameFieldTip)){
							EditText name = (EditText) findViewById(R.id.order_shop_name);
							name.setHint(shopCustomerNameFieldTip);
						}
						if(!AppUtil.isEmpty(shopCustomerTelephoneFieldTip)){
							EditText name = (EditText) findViewById(R.id.order_shop_phone);
							name.setHint(shopCustomerTelephoneFieldTip);
						}
						
						break;
					}
					
					// getJSONArray throws when "customFields" is missing, and the empty catch
					// below then leaves the list and customFieldListView as they were.
					JSONArray customFields = data.getJSONArray("customFields");
					
					customFieldListView = (AppListView) findViewById(R.id.custom_field_lv);
					// The first reply creates the adapter; later replies keep it and only swap its
					// array.
					if(customFieldAdapter == null){
						customFieldAdapter = new CustomFieldAdapter(customFields);
						customFieldListView.setAdapter(customFieldAdapter);
					}else{
						customFieldAdapter.customFields = customFields;
						customFieldAdapter.notifyDataSetChanged();
					}
					
					
				} catch (JSONException e) {
					
				} 
				
				
			}

		}

		
	}
	
	/**
	 * Looks up customers by the entered id and either fills the form, offers a choice, or reports
	 * no match.
	 */
	class GetCustomerTask extends AsyncNetworkTask<String>{

		private String customerId;
		public GetCustomerTask(Context context,String customerId) {
			super(context);
			this.customerId = customerId;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			// customerId is the numeric string accepted in openCustomerIdDialog.
			return ws.retrievCustomer(customerId);
		}

		@Override
		protected void handleResult(String result) {
			if(!AppUtil.isEmpty(result)){
				try {
					JSONObject r = new JSONObject(result);
					JSONArray data = r.getJSONArray("data");
					// Zero matches alert, one match fills the inputs straight away, and several
					// matches open the pick dialog.
					if(data.length() == 0){
						AppDialog.alert(OrderSubmitActivity.this, "您输入的顾客ID/手机号不正确");
					}else if(data.length() == 1){
						setCustomerData(data.getJSONObject(0));
					}else if(data.length() > 1){
						showCustomerDataDialog(data);
					}
					
				} catch (JSONException e) {
					showToast("数据解析异常");
				}
			}else{
				// An empty reply is reported with the same message as a lookup with no matches.
				AppDialog.alert(OrderSubmitActivity.this, "您输入的顾客ID/手机号不正确");
			}
		}
		
	}
	
}
