/*
 * Builds and submits an order for the goods passed in by the previous screen, as either a takeout
 * or an in-shop order. Whether a table arrives in the intent decides the starting type. The choice
 * is held in typeId and decides which form section is visible. QueryOrderSettingTask asks the
 * server for the settings of the current typeId. Its response hides optional fields, relabels
 * fields and fills the custom-field list. The customer lookup (GetCustomerTask) can prefill the
 * contact fields and record orderCustomerId. Submitting checks the visible fields, serialises the
 * form and the shared goods list into one JSON object, and posts it through SubmitOrderTask, whose
 * reply decides the message shown.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.api.WebService;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.bean.AppDialogWrap;
import com.welmelio.order.bean.Good;
import com.welmelio.order.bean.Order;
import com.welmelio.order.bean.Table;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AppListView;
import com.welmelio.order.tool.AsyncNetworkTask;
import com.welmelio.order.util.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Fields hold state shared between the lifecycle, the click handlers and the inner tasks and
 * adapters. typeId must be assigned before any QueryOrderSettingTask runs, because its network
 * step reads the field at that moment.
 */
public class OrderGenerateActivity extends Activity implements OnClickListener {

	String TAG = "TAG";
	AppListView listView;
	AppListView customFieldListView;
	TextView tableTV;
	/**
	 * The table handed over in the intent; when non-null, its id is sent as tableId for in-shop
	 * orders.
	 */
	Table kaitaiTable;
	TextView typeTV;
	TextView priceTV;
	/**
	 * The same list object is given to OrderAdapter, so quantity edits made in the rows change the
	 * amounts read by refreshTotalAmount and submit.
	 */
	ArrayList<Good> seleted;
	CustomFieldAdapter customFieldAdapter;
	/**
	 * Stays -1 until onCreate picks a type; the submit button refuses to proceed while it is
	 * negative.
	 */
	int typeId = -1;
	/**
	 * Kept so that opening the customer-ID dialog again can dismiss a dialog that is still
	 * showing.
	 */
	AlertDialog aDialog;
	/**
	 * Null until a customer lookup fills the form; only then is customerId added to the submitted
	 * order.
	 */
	Integer orderCustomerId;
	Order order;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are looked up in initViews, so the layout must be set first and initViews must run
		// before the intent branch below writes to typeTV and tableTV.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.order_generate);
		initViews();
		Intent intent = getIntent();
		// The goods come as a parcelable list and the table as a serializable extra; the presence
		// of the table alone chooses the initial order type.
		seleted = intent.getParcelableArrayListExtra(Constant.KEY_SELECTED_FOOD);
		kaitaiTable = ((Table) intent.getSerializableExtra(Constant.KEY_KAITAI_TABLE));
		if (null != kaitaiTable) {
			typeId = Constant.ORDER_TYPE_SHOP;
			typeTV.setText("店内订单");
			findViewById(R.id.order_table_view).setVisibility(View.VISIBLE);
			tableTV.setText(kaitaiTable.getNum());
		}else {
			typeId = Constant.ORDER_TYPE_TAKEOUT;
			typeTV.setText("外送订单");
		}
		// Shows the section that matches the chosen type before the settings request starts, so
		// the response edits fields that are already on screen.
		showOperation(typeId);	
		OrderAdapter adapter = new OrderAdapter(OrderGenerateActivity.this,seleted);		
		listView.setAdapter(adapter);
		findViewById(R.id._logo).setOnClickListener(this);
		findViewById(R.id.customer_id).setOnClickListener(this);
		// Runs after typeId is set, because doNetworkTask passes typeId to queryOrderSetting.
		QueryOrderSettingTask querySettingTask = new QueryOrderSettingTask(this);
		querySettingTask.showProgressDialog("正在加载...");
		querySettingTask.execute();
		// Fills the grand total at once; as a side effect, any good whose amount is 0 is set to 1.
		refreshTotalAmount();
	}
	
	/**
	 * Copies a customer record into the form. Name and telephone go into both the takeout and the
	 * in-shop fields, so either visible section shows them; the address only goes to the takeout
	 * section. getString throws when a key is absent, so a record lacking name, telephone or
	 * address leaves orderCustomerId unchanged, although fields read before the missing key are
	 * already filled. An empty value skips only its own field.
	 */
	private void setCustomerData(JSONObject obj) throws JSONException {
		String name = obj.getString("name");
		if(!AppUtil.isEmpty(name)){
			EditText contactName = (EditText)findViewById(R.id.order_out_name);
			contactName.setText(name);
			EditText shopOrderName = (EditText)findViewById(R.id.order_shop_name);
			shopOrderName.setText(name);
		}
		String telephone = obj.getString("telephone");
		if(!AppUtil.isEmpty(telephone)){
			EditText contactPhone = (EditText)findViewById(R.id.order_out_phone);
			contactPhone.setText(telephone);
			EditText shopTelephone = (EditText)findViewById(R.id.order_shop_phone);
			shopTelephone.setText(telephone);
		}
		String address = obj.getString("address");
		if(!AppUtil.isEmpty(address)){
			EditText addr = (EditText)findViewById(R.id.order_out_addr);
			addr.setText(address);
		}
		// Set last, so it is recorded only when all three text keys were present.
		orderCustomerId = obj.getInt("id");
		
	}
	
	/**
	 * Opens a small input dialog for a customer ID. It is prefilled from the activity's
	 * customer_id field when that holds a number. The dialog's own customer_id view is looked up
	 * in the inflated view, not in the activity.
	 */
	private void openCustomerIdDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.customer_id_dialog, null);
		Button btn = (Button) view.findViewById(R.id.confirmCustomerIdBtn);
		final EditText et = (EditText) view.findViewById(R.id.customer_id);
		final EditText CustomerEditor = (EditText) findViewById(R.id.customer_id);
		String existsCustomerId = CustomerEditor.getText().toString();
		if(AppUtil.isNumeric(existsCustomerId)){
			et.setText(existsCustomerId);
		}
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only numeric input starts a lookup; anything else just closes the dialog without
				// changing the activity field.
				String customerId = et.getEditableText().toString();
				if(AppUtil.isNumeric(customerId)){
					CustomerEditor.setText(customerId);
					GetCustomerTask getCustomerTask = new GetCustomerTask(OrderGenerateActivity.this,customerId);
					getCustomerTask.showProgressDialog("正在加载...");
					getCustomerTask.execute();
				}
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
				// The keyboard is hidden through the dialog field's window token before the dialog
				// is dismissed.
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				aDialog.dismiss();
			}
		});
		
		// aDialog is about to be replaced, so a dialog still showing under the old reference is
		// closed first.
		if(null!=aDialog&&aDialog.isShowing()){
			aDialog.dismiss();
		}
		
		aDialog = (new AlertDialog.Builder(this)).create();
		aDialog.show();
		// The custom view is put on the window after show(), replacing the content the AlertDialog
		// created while showing.
		aDialog.getWindow().setContentView(view);
		aDialog.setCancelable(true);
		// AlertDialog windows block the input method unless these flags are cleared; clearing them
		// lets the EditText in the custom view get the soft keyboard.
		aDialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_ALT_FOCUSABLE_IM); 
		aDialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE); 

		// show the soft keyboard together with the dialog
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);


	}

	private void initViews() {
		tableTV = (TextView)findViewById(R.id.order_table);
		priceTV = (TextView)findViewById(R.id.order_price);
		typeTV = (TextView)findViewById(R.id.order_type);
		listView = (AppListView)findViewById(R.id.order_lv);
		findViewById(R.id.submit_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		typeTV.setOnClickListener(this);
	}
	
	/**
	 * Offers the order types in a pop-up list and applies the choice. typeId takes the list
	 * position itself, so the order of the array passed by showType decides which type each row
	 * means. Every accepted choice re-runs the settings query so the fields match the new type.
	 */
	private void showDialog(final String[] items,final TextView parent) {
		final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);  
		View view =LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);  
		ListView popList = (ListView)view.findViewById(R.id.pop_list);
		ArrayAdapter<String> popAdapter = new ArrayAdapter<String>(this, R.layout.pop_dialog_item,R.id.pop_dialog_item_tv,items);
		popList.setAdapter(popAdapter);
		progressDialog.setContentView(view, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setCancelable(true);
		popList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				
				// Position 1 needs an open table. Without one, a confirm dialog asks first.
				// Confirming starts KaitaiActivity and leaves the picker open. Cancelling still
				// switches to position 1, with the table row hidden.
				if(position==1){
					if(kaitaiTable==null){
						AppDialogWrap diaWrap = new AppDialogWrap() {
							@Override
							public void confirm() {
								Intent intent = new Intent(OrderGenerateActivity.this, KaitaiActivity.class);
								startActivity(intent);
							}
							@Override
							public void cancel() {
								progressDialog.dismiss();
								parent.setText(items[position]);
								// showOperation gets the position, and typeId is updated before
								// execute, because the query reads typeId when it runs.
								showOperation(position);
								typeId = position;
								findViewById(R.id.order_table_view).setVisibility(View.GONE);
								QueryOrderSettingTask querySettingTask = new QueryOrderSettingTask(OrderGenerateActivity.this);
								querySettingTask.showProgressDialog("正在加载...");
								querySettingTask.execute();
							}
						};
						diaWrap.setMessage("您还没有开台，是否需要先开台？");
						AppDialog.confirm(OrderGenerateActivity.this, diaWrap);
					}else {
						// With a table already present, the table row is shown again with its
						// number, since choosing position 0 earlier hid it.
						findViewById(R.id.order_table_view).setVisibility(View.VISIBLE);
						tableTV.setText(kaitaiTable.getNum());
						progressDialog.dismiss();
						parent.setText(items[position]);
						showOperation(position);
						typeId = position;
						QueryOrderSettingTask querySettingTask = new QueryOrderSettingTask(OrderGenerateActivity.this);
						querySettingTask.showProgressDialog("正在加载...");
						querySettingTask.execute();
					}
				}else if(position==0){
					// Position 0 needs no table, so the table row is hidden and the settings for
					// this type are requested at once.
					progressDialog.dismiss();
					parent.setText(items[position]);
					showOperation(position);
					typeId = position;
					findViewById(R.id.order_table_view).setVisibility(View.GONE);
					QueryOrderSettingTask querySettingTask = new QueryOrderSettingTask(OrderGenerateActivity.this);
					querySettingTask.showProgressDialog("正在加载...");
					querySettingTask.execute();
				}
			}
		});
		if(!progressDialog.isShowing()){
			progressDialog.show();  
		}else {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Pick-list used by custom fields that have fixed values; the chosen text is written into the
	 * field's EditText, which is where submit reads the value.
	 */
	private void showCustomValuesDialog(final String[] items,final EditText parent) {
		final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);  
		View view =LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);  
		ListView popList = (ListView)view.findViewById(R.id.pop_list);
		ArrayAdapter<String> popAdapter = new ArrayAdapter<String>(this, R.layout.pop_dialog_item,R.id.pop_dialog_item_tv,items);
		popList.setAdapter(popAdapter);
		progressDialog.setContentView(view, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setCancelable(true);
		popList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				progressDialog.dismiss();
				parent.setText(items[position]);
			}
		});
		if(!progressDialog.isShowing()){
			progressDialog.show();  
		}else {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Lets the user pick one of several customer records returned by a lookup. Each entry is
	 * labelled as id, a hyphen, then name; for example id 12 and name A shows as 12-A. The chosen
	 * record is passed to setCustomerData by its list position.
	 */
	private void showCustomerDataDialog(final JSONArray datas) throws JSONException {
		final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);  
		View view =LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);  
		ListView popList = (ListView)view.findViewById(R.id.pop_list);
		String[] items = new String[datas.length()];
		int i = 0;
		while(i<datas.length()){
			items[i] = datas.getJSONObject(i).getString("id")+"-"+datas.getJSONObject(i).getString("name");
			i++;
		}
		ArrayAdapter<String> popAdapter = new ArrayAdapter<String>(this, R.layout.pop_dialog_item,R.id.pop_dialog_item_tv,items);
		popList.setAdapter(popAdapter);
		progressDialog.setContentView(view, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setCancelable(true);
		popList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				progressDialog.dismiss();
				try {
					setCustomerData(datas.getJSONObject(position));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		if(!progressDialog.isShowing()){
			progressDialog.show();  
		}else {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Lists coupon names. On a pick, the name goes into the EditText and the coupon id is stored
	 * as an Integer tag, which submit reads.
	 */
	private void showCouponDialog(final JSONArray coupons,final EditText parent) throws JSONException {
		final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);  
		View view =LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);  
		ListView popList = (ListView)view.findViewById(R.id.pop_list);
		final String[] items = new String[coupons.length()];
		int i = 0;
		while(i<coupons.length()){
			items[i] = coupons.getJSONObject(i).getString("name");
			i++;
		}
		ArrayAdapter<String> popAdapter = new ArrayAdapter<String>(this, R.layout.pop_dialog_item,R.id.pop_dialog_item_tv,items);
		popList.setAdapter(popAdapter);
		progressDialog.setContentView(view, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setCancelable(true);
		popList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				progressDialog.dismiss();
				parent.setText(items[position]);
				try {
					// The text is set before the id is read, so a coupon without a numeric id
					// shows its name but keeps the previous tag, or none.
					int couponId = coupons.getJSONObject(position).getInt("id");
					parent.setTag(couponId);
				} catch (JSONException e) {

				}
			}
		});
		if(!progressDialog.isShowing()){
			progressDialog.show();  
		}else {
			progressDialog.dismiss();
		}
	}
	

	/**
	 * Only the two known order types change visibility; any other value leaves both sections as
	 * they are.
	 */
	private void showOperation(int typeId) {
		switch (typeId) {
		case Constant.ORDER_TYPE_TAKEOUT:
			findViewById(R.id.out_view).setVisibility(View.VISIBLE);
			findViewById(R.id.shop_view).setVisibility(View.GONE);
			break;
		case Constant.ORDER_TYPE_SHOP:
			findViewById(R.id.shop_view).setVisibility(View.VISIBLE);
			findViewById(R.id.out_view).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Collects the form into one JSON object and starts the upload. The customer details, the
	 * goods list and the custom fields are each serialised separately and stored as string values,
	 * not nested objects. Each failed check shows an alert and returns before SubmitOrderTask is
	 * created, so nothing is sent.
	 */
	private void submit()  {
		try {
			JSONStringer stringer = new JSONStringer();
			stringer.object();
			JSONStringer customer = new JSONStringer();
			customer.object();
			
			switch (typeId) {
			case Constant.ORDER_TYPE_TAKEOUT://外卖
							
				// A layout is GONE only when the settings response marked it N; every field still
				// shown is required and is sent.
				if (findViewById(R.id.customerName_layout).getVisibility()!=View.GONE) {
					EditText contactName = (EditText)findViewById(R.id.order_out_name);
					if (TextUtils.isEmpty(contactName.getEditableText().toString())) {
						TextView name = ((TextView)findViewById(R.id.customerName_tv));
						AppDialog.alert(this,"请输入"+name.getText());
						return;
					}
					customer.key("contactName").value(contactName.getEditableText().toString());
				}
				if (findViewById(R.id.customerAddress_layout).getVisibility()!=View.GONE) {
					EditText addr = (EditText)findViewById(R.id.order_out_addr);
					if (TextUtils.isEmpty(addr.getEditableText().toString())) {
						TextView name = ((TextView)findViewById(R.id.customerAddress_tv));
						AppDialog.alert(this,"请输入"+name.getText());
						return;
					}
					customer.key("address").value(addr.getEditableText().toString());
				}
				if (findViewById(R.id.customerTelephone_layout).getVisibility()!=View.GONE) {
					EditText contactPhone = (EditText)findViewById(R.id.order_out_phone);
					TextView name = ((TextView)findViewById(R.id.customerTelephone_tv));
					if (TextUtils.isEmpty(contactPhone.getEditableText().toString())) {
						AppDialog.alert(this,"请输入"+name.getText());
						return;
					}
					// A telephone must be non-empty and must also pass isMobileNO; each failure
					// has its own alert.
					if (!isMobileNO(contactPhone.getEditableText().toString())) {
						AppDialog.alert(this,name.getText()+"输入错误");
						return;
					}
					customer.key("contactPhone").value(contactPhone.getEditableText().toString());
				}
				
				String outRemark = ((EditText)findViewById(R.id.order_remark)).getEditableText().toString();	
				// The remark is always included, even when empty, and endObject closes the
				// customer object here, before it is turned into a string.
				customer.key("remark").value(outRemark).endObject();
				// Stores the customer object as a JSON string under "customer"; the in-shop branch
				// uses "shopCustomer" instead.
				stringer.key("customer").value(customer.toString());
				break;
				
			case Constant.ORDER_TYPE_SHOP://店内
				// An in-shop order chosen without a table, through the cancel path of the type
				// picker, is sent without tableId.
				if (kaitaiTable != null) {
					
					customer.key("tableId").value(kaitaiTable.getId());				
				}
				if (findViewById(R.id.shopCustomerCount_layout).getVisibility()!=View.GONE) {
					EditText count = (EditText)findViewById(R.id.order_shop_count);
					if (TextUtils.isEmpty(count.getEditableText().toString())) {
						TextView textView = (TextView)findViewById(R.id.shopCustomerCount_tv);
						AppDialog.alert(this,"请输入"+textView.getText());
						return;
					}
					customer.key("count").value(count.getEditableText().toString());
				}
				if (findViewById(R.id.shopCustomerName_layout).getVisibility()!=View.GONE) {
					EditText name = (EditText)findViewById(R.id.order_shop_name);
					if (TextUtils.isEmpty(name.getEditableText().toString())) {
						TextView textView = (TextView)findViewById(R.id.shopCustomerName_tv);
						AppDialog.alert(this,"请输入"+textView.getText());
						return;
					}
					customer.key("name").value(name.getEditableText().toString());
				}
				if (findViewById(R.id.shopCustomerTelephone_layout).getVisibility()!=View.GONE) {
					
					EditText phone = (EditText)findViewById(R.id.order_shop_phone);
					TextView textView = (TextView)findViewById(R.id.shopCustomerTelephone_tv);
					if (TextUtils.isEmpty(phone.getEditableText().toString())) {
						AppDialog.alert(this,"请输入"+textView.getText());
						return;
					}
					if (!isMobileNO(phone.getEditableText().toString())) {
						AppDialog.alert(this,textView.getText()+"输入错误");
						return;
					}
					customer.key("phone").value(phone.getEditableText().toString());
				}
				
				
				String remark = ((EditText)findViewById(R.id.order_remark)).getEditableText().toString();	
				customer.key("remark").value(remark).endObject();
				stringer.key("shopCustomer").value(customer.toString());
				break;
				
			default:
				break;
			}
			JSONStringer goodListStringer = new JSONStringer();
			goodListStringer.array();
			
			// A non-positive amount is sent as 1; for example, an amount of 0 or -2 becomes 1 in
			// the payload.
			for (Good g : seleted) {
				goodListStringer.object().key("amount").value(g.getAmount()<=0?1:g.getAmount()).key("id").value(g.getId()).endObject();
			}
			goodListStringer.endArray();
			
			// The list view is assigned by the first settings response, so custom fields are only
			// included once settings have loaded.
			if (customFieldListView != null) {

				
				JSONStringer customFieldStringer = new JSONStringer();
				customFieldStringer.array();


				// Each row's EditText carries its field definition as a tag, set in
				// CustomFieldAdapter.getView. A field whose notNull equals Constant.YES must have
				// a non-empty value.
				for (int i=0;i<customFieldListView.getCount();i++) {
					View childView = customFieldListView.getChildAt(i);
					EditText valueET = (EditText) childView.findViewById(R.id.custom_field_value);
					JSONObject field = (JSONObject) valueET.getTag();
					String notNull = field.getString("notNull");
					String fieldName = field.getString("fieldName");
					String value = valueET.getEditableText().toString();
					if (Constant.YES.equals(notNull)) {
						if (AppUtil.isEmpty(value)) {
							AppDialog.alert(OrderGenerateActivity.this,fieldName+"为必填项");
							return;
						}
					}

					// The id is copied as whatever JSON type the settings used, paired with the
					// raw text of the field.
					customFieldStringer.object().key("id").value(field.get("id")).key("value").value(value).endObject();
				}

				customFieldStringer.endArray();
				stringer.key("customFields").value(customFieldStringer.toString());
			}

			// orderType carries typeId as a number, and orderGoods holds the serialised goods
			// array as a string.
			stringer.key("orderGoods").value(goodListStringer.toString()).key("orderType").value(typeId);
			if (orderCustomerId != null) {
				stringer.key("customerId").value(orderCustomerId);
			}
			// The coupon is sent only when its row is visible and a coupon id tag has been stored
			// by showCouponDialog.
			if (findViewById(R.id.coupon_id_wrap).getVisibility() == View.VISIBLE) {
				EditText couponET = (EditText) findViewById(R.id.coupon_id);
				Integer couponId = (Integer) couponET.getTag();
				if (couponId != null) {
					stringer.key("couponId").value(couponId);
				}
			}
			stringer.endObject();
			Log.d(TAG, stringer.toString());
			SubmitOrderTask submitTask = new SubmitOrderTask(this,stringer.toString());
			submitTask.showProgressDialog("正在提交...");
            submitTask.execute();
		} catch (JSONException e) {
			showToast("数据异常");
			Log.d(TAG, "error:"+e.getMessage());
			e.printStackTrace();
		}
		
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	// 11-digit mobile number starting with 13x, 15x (except 154) or 18x
	boolean isMobileNO(String mobiles){  
		// The class [^4,\D] excludes 4, a comma and every non-digit, leaving 0-3 and 5-9. For
		// example, 15912345678 matches and 15412345678 does not.
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");  
		Matcher m = p.matcher(mobiles);  
		return m.matches();  
	}
	
	/**
	 * The array order is what gives positions 0 and 1 their meaning in showDialog.
	 */
	private void showType() {
		final String[] types = {"外送订单","店内订单"};
		showDialog(types, typeTV);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id._logo:
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;	
		
		case R.id.customer_id:
			openCustomerIdDialog();
			break;
			
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.order_type:
			showType();			
			break;
		case R.id.submit_btn:
			if (typeId<0) {
				Toast.makeText(this, "请选择订单类型", Toast.LENGTH_LONG).show();
				break;
			}
			AppDialogWrap dialogWrap = new AppDialogWrap() {
				@Override
				public void confirm() {
					submit();
				}
				@Override
				public void cancel() {
				}
			};
			dialogWrap.setMessage("确认提交订单吗？");
			AppDialog.confirm(this, dialogWrap);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Row adapter for the selected goods. Every getView inflates a new row and attaches new
	 * watchers, so no row is recycled. A quantity edit writes straight into the Good objects, and
	 * the total watcher then refreshes the grand total.
	 */
	class OrderAdapter extends BaseAdapter {
		Context context;
		List<Good> list;
		public OrderAdapter(Context context,List<Good> list){
			// A null list becomes an empty one, so getCount returns 0 instead of failing.
			list = list==null?new ArrayList<Good>():list;
			this.context = context;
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

			final Good item = list.get(position);
			View view =LayoutInflater.from(context).inflate(R.layout.order_list_item, null);
			final ViewHolder holder = new ViewHolder();
			holder.name = (TextView)view.findViewById(R.id.order_item_name);
			holder.num = (EditText)view.findViewById(R.id.order_item_num);
			holder.price = (TextView)view.findViewById(R.id.order_item_price);
			holder.total = (EditText)view.findViewById(R.id.order_item_total);
			
			
			
			
			holder.name.setText(item.getName());
			// A zero amount is shown and stored as 1, so every listed good starts with a quantity
			// of at least one.
			if (item.getAmount()==0) {
				item.setAmount(1);
			}
			holder.num.setText(String.valueOf(item.getAmount()));
			// The first row total uses Double's own string form; for example, price 12.5 with
			// amount 2 shows 25.0, while later edits format with two decimals.
			holder.total.setText(String.valueOf(Double.parseDouble(item.getPrice())*item.getAmount()));
			holder.num.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
					// If the quantity text does not parse, num falls back to 0, price is never
					// parsed and stays 0, and the row total shows 0.00.
					int num = 0;
					float price = 0;
					try{
						num = Integer.parseInt(holder.num.getEditableText().toString());
						item.setAmount(num);
						price = Float.parseFloat(item.getPrice());
						Log.d(TAG,"num="+num+",price="+item.getPrice());
					}catch(Exception e){
						num = 0;
					}finally{
						// Runs even after a parse failure. Writing the total fires the total
						// watcher, and every good in seleted with the same id gets the new amount.
						// For example, quantity 3 at price 8 shows 24.00.
						holder.total.setText(String.format("%.2f", num*price));
						for (Good g: seleted) {
							if (item.getId() == g.getId()) {
								g.setAmount(num);
							}
						}
					}
				}
			});
			holder.price.setText(item.getPrice());
			// Any change to the row total, which the quantity watcher causes, recalculates the
			// grand total at the top of the screen.
			holder.total.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					refreshTotalAmount();
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					refreshTotalAmount();
				}
			});
			return view;
		}
		
		class ViewHolder {
			TextView name;
			EditText num;
			TextView price;
			EditText total;
		}
		
		
	}
	/**
	 * Sums price times amount over the shared list and shows the result with two decimals. Any
	 * amount of 0 is set to 1 before it is added. For example, prices 8 and 12.5 with amounts 2
	 * and 0 give 16 + 12.5 = 28.50. Each price string must parse as a double.
	 */
	private void refreshTotalAmount() {

		double totalAmount = 0;
		for (Good goods : seleted) {
			if (goods.getAmount()==0) {
				goods.setAmount(1);
			}
			totalAmount += Double.parseDouble(goods.getPrice())*goods.getAmount();
		}
		priceTV.setText(String.format("%.2f", totalAmount));

	}
	
	
	/**
	 * Looks up customers by the ID the user entered. Zero matches raise the not-found alert, one
	 * match fills the form directly, and several matches open showCustomerDataDialog.
	 */
	class GetCustomerTask extends AsyncNetworkTask<String> {

		private String customerId;

		public GetCustomerTask(Context context,String customerId) {
			super(context);
			this.customerId = customerId;

		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.retrievCustomer(customerId);
		}

		@Override
		protected void handleResult(String result) {
			// An empty response and an empty data array get the same "not found" alert. A
			// malformed response gets a toast.
			if(!AppUtil.isEmpty(result)) 
			try {
				JSONObject data = new JSONObject(result);
				JSONArray array = data.getJSONArray("data");


				if (array.length()==0) {
					AppDialog.alert(OrderGenerateActivity.this, "您输入的顾客ID/手机号不正确");
				}else if (array.length()==1) {

					setCustomerData(array.getJSONObject(0));

				}else if (array.length()>1) {
					showCustomerDataDialog(array);
				}
			} catch (JSONException e) {
				showToast("数据解析异常");
			}else {
				AppDialog.alert(OrderGenerateActivity.this, "您输入的顾客ID/手机号不正确");
			}
		}
	}

	/**
	 * Fetches the form settings for the current typeId and applies them to the visible section.
	 * Only the keys for that type are read. A missing "need" or "mandatory" key counts as
	 * Constant.YES, and only an explicit Constant.NO hides a field. Layouts are only hidden here,
	 * so a field hidden by one response stays hidden after later ones. Labels and hints are
	 * replaced only when the response gives a non-empty value; otherwise the layout text stays.
	 */
	class QueryOrderSettingTask extends AsyncNetworkTask<String> {

		public QueryOrderSettingTask(Context context) {
			super(context);
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.queryOrderSetting(typeId);
		}

		@Override
		protected void handleResult(String result) {
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject object = new JSONObject(result);
					String outMandatoryCustomerName = null; //外送顾客姓名是否必填，是否显示是否需要显示：Y,N
					String outMandatoryCustomerAddress = null; //外送顾客地址是否必填，是否显示是否需要显示：Y,N
					String outMandatoryCustomerTelephone = null; //外送顾客电话是否必填，是否显示是否需要显示：Y,N

					String outCustomerNameField = null; //外送顾客姓名输入框名称
					String outCustomerAddressField = null; //外送顾客地址输入框名称
					String outCustomerTelephoneField = null; //外送顾客电话输入框名称

					String outCustomerNameHintField = null; //外送顾客姓名输入框提示
					String outCustomerAddressHintField = null; //外送顾客地址输入框提示
					String outCustomerTelephoneHintField = null; //外送顾客电话输入框提示

					String shopMandatoryCustomerName = null; //顾客姓名是否必填，是否显示是否需要显示：Y,N
					String shopMandatoryCustomerTelephone = null; //顾客电话是否必填，是否显示是否需要显示：Y,N
					String shopMandatoryCustomerCount = null; //所坐桌台人数是否必填，是否显示是否需要显示：Y,N

					String shopCustomerCountField = null; //所坐桌台人数输入框名称
					String shopCustomerNameField = null; //顾客姓名输入框名称
					String shopCustomerTelephoneField = null; //顾客电话输入框名称

					String shopCustomerCountHintField = null; //所坐桌台人数输入框提示
					String shopCustomerNameHintField = null; //顾客姓名输入框提示
					String shopCustomerTelephoneHintField = null; //顾客电话输入框提示
					
					switch (typeId) {
					case Constant.ORDER_TYPE_TAKEOUT:
						if (object.has("needCustomerNameField")) {
							outMandatoryCustomerName = object.getString("needCustomerNameField");
						}else {
							outMandatoryCustomerName = Constant.YES;
						}
						if (object.has("needCustomerAddressField")) {
							outMandatoryCustomerAddress = object.getString("needCustomerAddressField");
						}else {
							outMandatoryCustomerAddress = Constant.YES;
						}
						if (object.has("needCustomerTelephoneField")) {
							outMandatoryCustomerTelephone = object.getString("needCustomerTelephoneField");
						}else{
							outMandatoryCustomerTelephone = Constant.YES;
						}

						if (Constant.NO.equals(outMandatoryCustomerName)) {
							findViewById(R.id.customerName_layout).setVisibility(View.GONE);						
						}

						if (Constant.NO.equals(outMandatoryCustomerAddress)) {
							findViewById(R.id.customerAddress_layout).setVisibility(View.GONE);					
						}

						if (Constant.NO.equals(outMandatoryCustomerTelephone)) {
							findViewById(R.id.customerTelephone_layout).setVisibility(View.GONE);								
						}

						if (object.has("customerNameField")) {
							outCustomerNameField = object.getString("customerNameField");
						}
						if (object.has("customerAddressField")) {
							outCustomerAddressField = object.getString("customerAddressField");
						}
						if (object.has("customerTelephoneField")) {
							outCustomerTelephoneField = object.getString("customerTelephoneField");
						}
						if (!AppUtil.isEmpty(outCustomerNameField)) {
							TextView name = ((TextView)findViewById(R.id.customerName_tv));	
							name.setText(outCustomerNameField);
						}
						if (!AppUtil.isEmpty(outCustomerAddressField)) {
							TextView name = ((TextView)findViewById(R.id.customerAddress_tv));
							name.setText(outCustomerAddressField);
						}
						if (!AppUtil.isEmpty(outCustomerTelephoneField)) {
							TextView name = ((TextView)findViewById(R.id.customerTelephone_tv));
							name.setText(outCustomerTelephoneField);
						}
						if (object.has("customerNameFieldTip")) {
							outCustomerNameHintField = object.getString("customerNameFieldTip");
						}
						if (object.has("customerAddressFieldTip")) {
							outCustomerAddressHintField = object.getString("customerAddressFieldTip");
						}
						if (object.has("customerTelephoneFieldTip")) {
							outCustomerTelephoneHintField = object.getString("customerTelephoneFieldTip");
						}

						if (!AppUtil.isEmpty(outCustomerNameHintField)) {
							EditText name = ((EditText)findViewById(R.id.order_out_name));	
							name.setHint(outCustomerNameHintField);
						}
						if (!AppUtil.isEmpty(outCustomerAddressHintField)) {
							EditText name = ((EditText)findViewById(R.id.order_out_addr));	
							name.setHint(outCustomerAddressHintField);
						}
						if (!AppUtil.isEmpty(outCustomerTelephoneHintField)) {
							EditText name = ((EditText)findViewById(R.id.order_out_phone));	
							name.setHint(outCustomerTelephoneHintField);
						}
						break;
					case Constant.ORDER_TYPE_SHOP:
						if (object.has("maandatoryPeopleCount")) {
							shopMandatoryCustomerCount = object.getString("maandatoryPeopleCount");
						}else{
							shopMandatoryCustomerCount = Constant.YES;
						}
						if (object.has("maandatoryName")) {
							shopMandatoryCustomerName = object.getString("maandatoryName");
						}else{
							shopMandatoryCustomerName = Constant.YES;
						}
						if (object.has("mandatoryTelephone")) {
							shopMandatoryCustomerTelephone = object.getString("mandatoryTelephone");
						}else{
							shopMandatoryCustomerTelephone = Constant.YES;
						}

						if (Constant.NO.equals(shopMandatoryCustomerCount)) {
							findViewById(R.id.shopCustomerCount_layout).setVisibility(View.GONE);
						}
						if (Constant.NO.equals(shopMandatoryCustomerName)) {
							findViewById(R.id.shopCustomerName_layout).setVisibility(View.GONE);	
						}
						if (Constant.NO.equals(shopMandatoryCustomerTelephone)) {
							findViewById(R.id.shopCustomerTelephone_layout).setVisibility(View.GONE);						
						}

						if (object.has("shopPeopleCountField")) {
							shopCustomerCountField = object.getString("shopPeopleCountField");
						}
						if (object.has("shopCustomerNameField")) {
							shopCustomerNameField = object.getString("shopCustomerNameField");
						}
						if (object.has("shopCustomerTelephoneField")) {
							shopCustomerTelephoneField = object.getString("shopCustomerTelephoneField");
						}
						if (!AppUtil.isEmpty(shopCustomerCountField)) {
							TextView name = ((TextView)findViewById(R.id.shopCustomerCount_tv));	
							name.setText(shopCustomerCountField);
						}
						if (!AppUtil.isEmpty(shopCustomerNameField)) {
							TextView name = ((TextView)findViewById(R.id.shopCustomerName_tv));	
							name.setText(shopCustomerNameField);
						}
						if (!AppUtil.isEmpty(shopCustomerTelephoneField)) {
							TextView name = ((TextView)findViewById(R.id.shopCustomerTelephone_tv));	
							name.setText(shopCustomerTelephoneField);
						}
						if (object.has("shopPeopleCountFieldTip")) {
							shopCustomerCountHintField = object.getString("shopPeopleCountFieldTip");
						}
						if (object.has("shopCustomerNameFieldTip")) {
							shopCustomerNameHintField = object.getString("shopCustomerNameFieldTip");
						}
						if (object.has("shopCustomerTelephoneFieldTip")) {
							shopCustomerTelephoneHintField = object.getString("shopCustomerTelephoneFieldTip");
						}
						if (!AppUtil.isEmpty(shopCustomerCountHintField)) {
							EditText name = ((EditText)findViewById(R.id.order_shop_count));	
							name.setHint(shopCustomerCountHintField);
						}
						if (!AppUtil.isEmpty(shopCustomerNameHintField)) {
							EditText name = ((EditText)findViewById(R.id.order_shop_name));	
							name.setHint(shopCustomerNameHintField);
						}
						if (!AppUtil.isEmpty(shopCustomerTelephoneHintField)) {
							EditText name = ((EditText)findViewById(R.id.order_shop_phone));	
							name.setHint(shopCustomerTelephoneHintField);
						}
						break;

					default:
						break;
					}
					
					// "customFields" must be present, or getJSONArray throws. The empty catch then
					// skips the list, but keeps the visibility and label changes already made.
					JSONArray customFields = object.getJSONArray("customFields");
					customFieldListView = (AppListView) findViewById(R.id.custom_field_lv);
					// The first response creates the adapter; later responses swap its array and
					// notify, so the same list view is reused when the type changes.
					if (customFieldAdapter == null) {
						customFieldAdapter = new CustomFieldAdapter(customFields);
						customFieldListView.setAdapter(customFieldAdapter);
					}else {
						customFieldAdapter.customFields = customFields;
						customFieldAdapter.notifyDataSetChanged();
					}
				}catch (JSONException e) {}
			}
		}
	}

	/**
	 * Shows one row per custom field. It stores the field's JSON object as the tag of its
	 * EditText, and submit reads that tag to find the id and the notNull rule. Rows come back
	 * through convertView, so state from another field has to be reset.
	 */
	class CustomFieldAdapter extends BaseAdapter {
		JSONArray customFields;

		public CustomFieldAdapter(JSONArray customFields) {
			this.customFields = customFields;
		}

		@Override
		public int getCount() {
			return customFields.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the entry at the position is not a JSON object.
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

		@Override
		public View getView(int position, View convertView, ViewGroup adapter) {
			try {
				final JSONObject field = customFields.getJSONObject(position);
				if (convertView == null) {
					convertView = LayoutInflater.from(OrderGenerateActivity.this).inflate(R.layout.custom_field_view, null);
				}
				TextView nameTV = (TextView) convertView.findViewById(R.id.custom_fieldName_tv);
				final EditText valueET = (EditText) convertView.findViewById(R.id.custom_field_value);
				String fieldName = field.getString("fieldName");
				// An absent tipMessage reads as "", so the hint falls back to the field name.
				String tipMessage = field.optString("tipMessage");
				nameTV.setText(fieldName);
				if(!AppUtil.isEmpty(tipMessage)) fieldName = tipMessage;
				valueET.setHint(fieldName);
				// Compared before the tag is overwritten, to tell a row rebound to the same field
				// object from one recycled from another field.
				boolean sameField = valueET.getTag() == field;
				valueET.setTag(field);
				// A field with "values" becomes read-only: focus is disabled, and a tap opens a
				// pick-list built from each value's "content".
				if (field.has("values")) {
					final JSONArray values = field.getJSONArray("values");
					valueET.setFocusable(false);
					valueET.setFocusableInTouchMode(false);
					final String[] items = new String[values.length()];
					for (int i=0;i<values.length();i++) {
						JSONObject valueObj = values.getJSONObject(i);
						items[i] = valueObj.getString("content");
					}
					valueET.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showCustomValuesDialog(items, valueET);
						}
					});
				}else {
					// Rows may be recycled from a pick-list field, so focus is restored, the click
					// handler removed and another field's text cleared; a rebound row keeps its own.
					valueET.setFocusable(true);
					valueET.setFocusableInTouchMode(true);
					valueET.setOnClickListener(null);
					if(!sameField) valueET.setText("");

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Posts the serialised order. The reply's ret code chooses the result: 0 shows a success
	 * dialog whose confirm returns to MainActivity with CLEAR_TOP. Codes 1 and 2 get specific
	 * alerts, and any other code gets a failure toast. An empty reply shows a network toast, and
	 * an unparsable one a data toast.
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
			return ws.submitOrder(order);
		}

		@Override
		protected void handleResult(String result) {
			if(!TextUtils.isEmpty(result)){
				
				Log.d(TAG, result);
				try {
					JSONObject object = new JSONObject(result);
					if (object.getInt("ret")==0) {
						AppDialogWrap dialogWrap = new AppDialogWrap() {
							
							@Override
							public void confirm() {
								Intent intent = new Intent(OrderGenerateActivity.this, MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
							
							@Override
							public void cancel() {
								
							}
						};
						
						dialogWrap.setMessage("订单提交成功！");
						AppDialog.alert(OrderGenerateActivity.this, dialogWrap);
					}else if(object.getInt("ret")==1) {
						AppDialog.alert(OrderGenerateActivity.this, "您当前的套餐不支持客户端下单");
					}else if(object.getInt("ret")==2) {
						AppDialog.alert(OrderGenerateActivity.this, "当前桌号已被占用，请重新选择");
					}else {
						showToast("下单失败");
					}
				} catch (JSONException e) {
					showToast("数据异常");
					Log.d(TAG, "error"+e.getMessage());
					e.printStackTrace();
				}
			}
			else {
				showToast("网络异常");
			}
		}
	}
}
