/*
 * Runs the checkout screen for one order. It loads the order's payable detail and lets the user
 * apply a coupon, stored balance, points and a discount. It shows the amount still to pay and then
 * submits the checkout. GetOrderDetailTask fills the views and stores the base amount and the
 * customer's options in view tags. The dialogs write user choices into more tags, and each change
 * calls updateRemainNeedPay, which recomputes the shown amount from all of them. checkout reads
 * the same tags and sends them in CheckOrderTask, whose success may lead to ReleaseTableTask and
 * then back to MainActivity.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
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
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AsyncNetworkTask;
import com.welmelio.order.util.AppUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Choices live in view tags rather than fields. coupon_tv holds the chosen coupon object, and
 * remainValue_tv and checkout_scorePayAmountt_tv hold the typed balance and points strings.
 * checkout_payAmount_tv holds the base amount string, and checkout_discount_tv holds keyed tags
 * for the discount type, raw value and computed amount.
 */
public class OrderCheckoutActivity extends Activity implements OnClickListener {
    /**
     * Order id taken from the starting intent; it is 0 when the extra is absent. Every order
     * request uses it.
     */
    private int orderId;
    /**
     * Stays null until a detail response carries tableId; after checkout it decides whether
     * releasing the table is offered.
     */
    private Integer tableId;
    /**
     * Money value of one point, as text from the detail response. updateRemainNeedPay multiplies
     * the typed points by it and ignores points while it is not numeric.
     */
    private String useScoreValueWhenConsume;
    /**
     * Part of the amount that a discount may not reduce; updateRemainNeedPay applies a discount
     * only to what lies above it.
     */
    private double cannotDiscountValue;
    /**
     * Only one input dialog is kept. Each opener dismisses a showing one before replacing it, and
     * the button handlers dismiss whatever this field holds at click time.
     */
    private android.app.AlertDialog aDialog;//输入框dialog
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		// The back key is sent to back() and reported as not handled, while other keys keep the
		// default handling.
		case KeyEvent.KEYCODE_BACK:
			ret = false;
			back();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
    
    /**
     * Casts without a check, so the id must name a TextView in the current layout.
     */
    private TextView findTextView(int id) {
        return (TextView) findViewById(id);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_checkout_detail);
        orderId = getIntent().getIntExtra(Constant.KEY_ORDER_ID, 0);
        // The views get their content only when the task's handleResult runs; the click listeners
        // below are attached before that.
        GetOrderDetailTask task = new GetOrderDetailTask(this, orderId);
        task.showProgressDialog("正在加载...");
        task.execute();
        
        findViewById(R.id.confirm_checkout_btn).setOnClickListener(this);
        findViewById(R.id.cancel_checkout_btn).setOnClickListener(this);
        findViewById(R.id.checkout_discount_tv).setOnClickListener(this);
    }
    
    /**
     * checkoutType is the position picked in the payment-way list, or null when none was chosen.
     * With validateMoney set, a positive remaining amount first asks the user. Confirm opens the
     * payment-way list, whose pick calls back here without validation, and cancel checks out at
     * once with no type. Example: remaining 12.5 shows the prompt, while remaining 0 goes straight
     * to the request.
     */
    private void checkout(boolean validateMoney, Integer checkoutType) throws JSONException {
    	if (validateMoney) {
    		double remainNeedPay = updateRemainNeedPay();
    		if (remainNeedPay > 0) {
            	AppDialog.confirm(this, new AppDialogWrap("还有剩余" + remainNeedPay + "元需要线下支付，您可选择结账方式，系统将会记录到后台", "好的，去选择", "直接结账") {
            		public void confirm() {
            			showCheckOutOptionDialog();
            		}
            		
            		public void cancel() {
            			try {
							checkout(false, null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
            		}
            	});
            	// Checkout continues only from one of the dialog callbacks above.
            	return ;
        	}
    	}
    	
    	// Everything sent is read back from the view tags. Balance and points are the raw strings
    	// as typed, and the discount is the amount last computed by updateRemainNeedPay, null when
    	// no discount is set.
    	JSONObject coupon = (JSONObject) findTextView(R.id.coupon_tv).getTag();
    	String couponId = null;
    	if (coupon != null) {
    		couponId = coupon.getString("id");
    	}
    	String remainValue = (String) findTextView(R.id.remainValue_tv).getTag();
    	String remainScore = (String) findTextView(R.id.checkout_scorePayAmountt_tv).getTag();
    	Double discountValue = (Double) findTextView(R.id.checkout_discount_tv).getTag(R.id.discount_final_value);
    	CheckOrderTask task = new CheckOrderTask(this, orderId, couponId, remainValue, remainScore, discountValue, checkoutType);
        task.showProgressDialog("正在结账...");
        task.execute();
    }
    
    private void back() {
    	// Opens MainActivity with the radio_button1 tab selected.
    	Intent intent = new Intent(this, MainActivity.class);
    	intent.putExtra(Constant.MAIN_PAGE_TAB, R.id.radio_button1);
		startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.confirm_checkout_btn:
			try {
				// If reading the coupon id fails, the error is ignored and no request is sent.
				checkout(true, null);
			} catch (JSONException e) {
			}
            break;
        case R.id.cancel_checkout_btn:
            back();
            break;
        case R.id.checkout_discount_tv:
        	showDiscountOption();
        	break;
        }
    }

    /**
     * Lists the coupons by name. Picking one stores the whole coupon object as the tag of
     * coupon_tv, so updateRemainNeedPay can read its value and checkout its id, and then the
     * amount is recomputed.
     */
    private void showCouponListDialog(final JSONArray datas) throws JSONException {
    	final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);
    	View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);
    	ListView popList = (ListView) view.findViewById(R.id.pop_list);
    	//准备数据
    	String[] items = new String[datas.length()];
    	for (int i = 0; i < datas.length(); i++) {
    		items[i] = datas.getJSONObject(i).getString("name");
    	}
    	popList.setAdapter(new ArrayAdapter<String>(this, R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
    	progressDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	progressDialog.setCanceledOnTouchOutside(true);
    	progressDialog.setCancelable(true);
    	//处理点击
    	popList.setOnItemClickListener(new OnItemClickListener() {
    		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    			progressDialog.dismiss();
    			TextView coupon = findTextView(R.id.coupon_tv);
				try {
					coupon.setText(datas.getJSONObject(arg2).getString("name"));
					coupon.setTag(datas.getJSONObject(arg2));
					updateRemainNeedPay();
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    	});
    	
    	if (!progressDialog.isShowing()){ 
    		progressDialog.show();
    	} else{ 
	    	progressDialog.dismiss();
    	}
    }
    
    /**
     * Offers four payment ways. The picked position, 0 to 3, is passed as checkoutType to a
     * checkout that skips the remaining-amount check.
     */
    private void showCheckOutOptionDialog() {
    	final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);
    	View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);
    	ListView popList = (ListView) view.findViewById(R.id.pop_list);
    	//准备数据
    	String[] items = new String[] {
    		"现金", "刷卡", "挂账", "其它"
    	};
    	popList.setAdapter(new ArrayAdapter<String>(this, R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
    	progressDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	progressDialog.setCanceledOnTouchOutside(true);
    	progressDialog.setCancelable(true);
    	//处理点击
    	popList.setOnItemClickListener(new OnItemClickListener() {
    		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    			progressDialog.dismiss();
    			try {
					checkout(false, arg2);
				} catch (JSONException e) {
				}
    		}
    	});
    	
    	if (!progressDialog.isShowing()){ 
    		progressDialog.show();
    	} else{ 
	    	progressDialog.dismiss();
    	}
    }
    

    /**
     * The position picked here, 0 to 2, becomes the discount type handed to
     * showDiscountValueDialog.
     */
    private void showDiscountOption() {
    	final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);
    	View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);
    	ListView popList = (ListView) view.findViewById(R.id.pop_list);
    	//准备数据
    	String[] items = new String[] {
    		"不打折", "直接减额", "直接打折"
    	};
    	popList.setAdapter(new ArrayAdapter<String>(this, R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
    	progressDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	progressDialog.setCanceledOnTouchOutside(true);
    	progressDialog.setCancelable(true);
    	//处理点击
    	popList.setOnItemClickListener(new OnItemClickListener() {
    		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    			progressDialog.dismiss();
    			showDiscountValueDialog(arg2);
    		}
    	});
    	
    	if (!progressDialog.isShowing()){ 
    		progressDialog.show();
    	} else{ 
	    	progressDialog.dismiss();
    	}
    }
    
    /**
     * Shared input for balance (type 1) and points (type 2). parent is the view whose text and tag
     * receive the typed string.
     */
    private void showRemainScoreValue(final TextView parent, final int type) {
		View view = LayoutInflater.from(this).inflate(R.layout.remain_pay_dialog, null);
		Button btn = (Button) view.findViewById(R.id.confirmCustomerIdBtn);
		final EditText CustomerEditor = (EditText) view.findViewById(R.id.remainValueEditText);
		if (type == 1) {
			CustomerEditor.setHint("请输入支付余额");
		} else if (type == 2) {
			CustomerEditor.setHint("请输入支付积分");
		}

		btn.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// The string is stored without any check, even when empty; updateRemainNeedPay
				// skips values that are not numeric.
				String value = CustomerEditor.getEditableText().toString();
				parent.setText(value);
				parent.setTag(value);
				updateRemainNeedPay();
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(CustomerEditor.getWindowToken(), 0);
				aDialog.dismiss();
			}
		});

		if (aDialog != null && aDialog.isShowing()) {
			aDialog.dismiss();
		}
		aDialog = new android.app.AlertDialog.Builder(this).create();
		// The dialog is shown before its content is set. The focus flags are cleared so the
		// EditText can take the keyboard, which is then toggled open.
		aDialog.show();
		aDialog.getWindow().setContentView(view);
		aDialog.setCancelable(true);
		aDialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		aDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
				.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
    
    /**
     * 显示打折方式区
     * @param type 0：不打折，1：直接减额，2：直接打折
     */
    private void showDiscountValueDialog(final int type) {
    	// Type 0 clears all three discount tags, so updateRemainNeedPay applies no discount and
    	// checkout sends a null discount. GetOrderDetailTask also calls this with 0 to reset the
    	// discount.
    	if (type == 0) {
    		TextView d = findTextView(R.id.checkout_discount_tv);
			d.setText("不打折");
			d.setTag(R.id.discount_type, null);
			d.setTag(R.id.discount_value, null);
			d.setTag(R.id.discount_final_value, null);
			updateRemainNeedPay();
    	} else {
    		View view = LayoutInflater.from(this).inflate(R.layout.remain_pay_dialog, null);
    		Button btn = (Button) view.findViewById(R.id.confirmCustomerIdBtn);
    		final EditText CustomerEditor = (EditText) view.findViewById(R.id.remainValueEditText);
    		if (type == 1) {
    			CustomerEditor.setHint("如：8代表立减8元");
    		} else if (type == 2) {
    			CustomerEditor.setHint("如：0.8代表打8折");
    		}
    		
    		btn.setOnClickListener(new OnClickListener() {
    			
    			public void onClick(View arg0) {
    				String value = CustomerEditor.getEditableText().toString();
    				// Empty or non-numeric input keeps the dialog open and leaves the current
    				// discount unchanged.
    				if (AppUtil.isNumeric(value)) {
    					TextView d = findTextView(R.id.checkout_discount_tv);
						if (type == 1) {
							d.setText("减" + value + "元");
						} else if (type == 2) {
	    					// The label shows the value times ten, so 0.8 shows as 8.0, while the
	    					// tag keeps the raw 0.8.
	    					d.setText("打" + Double.parseDouble(value) * 10 + "折");
						}
						// The type and raw value are kept as separate tags. updateRemainNeedPay
						// reads both.
						d.setTag(R.id.discount_type, type);
						d.setTag(R.id.discount_value, value);
						updateRemainNeedPay();
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(CustomerEditor.getWindowToken(), 0);
						aDialog.dismiss();
    				}
    			}
    		});
    		
    		if(aDialog != null && aDialog.isShowing())
    			aDialog.dismiss();
    		aDialog = new android.app.AlertDialog.Builder(this).create();
    		aDialog.show();
    		aDialog.getWindow().setContentView(view);
    		aDialog.setCancelable(true);
    		aDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    		aDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    		((InputMethodManager)getSystemService(this.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    }

    /**
     * Starts from the base amount tagged on checkout_payAmount_tv and subtracts, in order, the
     * coupon value, the typed balance, points times the point rate and then the discount. It
     * clamps the result at 0 and shows it. Example: base 100, coupon 10, balance 20 and 50 points
     * at 0.1 leave 65. With 15 not discountable, 50 may be discounted, so type 2 with 0.8 takes 10
     * (result 55) and type 1 with 8 takes 8 (result 57).
     */
    private double updateRemainNeedPay() {
    	double payAmount = 0;
    	try {
	    	JSONObject coupon = (JSONObject) findTextView(R.id.coupon_tv).getTag();
	    	String couponValue = null;
	    	if (coupon != null) {
	    		couponValue = coupon.getString("value");
	    	}
	    	String remainValue = (String) findTextView(R.id.remainValue_tv).getTag();
	    	String scorePay = (String) findTextView(R.id.checkout_scorePayAmountt_tv).getTag();
	    	Integer discountType = (Integer) findTextView(R.id.checkout_discount_tv).getTag(R.id.discount_type);
	    	String discountValue = (String) findTextView(R.id.checkout_discount_tv).getTag(R.id.discount_value);
	    	
	    	// Only the displayed text changes while this tag keeps the base, so repeated calls
	    	// never subtract the same choice twice.
	    	String basePayAmount = (String) findTextView(R.id.checkout_payAmount_tv).getTag();
	    	payAmount = Double.parseDouble(basePayAmount);
	    	if (AppUtil.isNumeric(couponValue)) {
	    		payAmount -= Double.parseDouble(couponValue);
	    	}
	    	if (AppUtil.isNumeric(remainValue)) {
	    		payAmount -= Double.parseDouble(remainValue);
	    	}
	    	// Points count only when both the typed points and the point rate are numeric, and the
	    	// points are parsed as a whole number.
	    	if (AppUtil.isNumeric(scorePay) && AppUtil.isNumeric(this.useScoreValueWhenConsume)) {
	    		payAmount -= Integer.parseInt(scorePay) * Double.parseDouble(this.useScoreValueWhenConsume);
	    	}
	    	if (discountType != null && AppUtil.isNumeric(discountValue)) {
	    		// Negative room becomes 0, so a type 1 amount is capped at the room and a type 2
	    		// discount then yields 0.
	    		double canDiscountAmount = payAmount - cannotDiscountValue;
	    		canDiscountAmount = canDiscountAmount >= 0 ? canDiscountAmount : 0;
	    		double discountAmount = 0;
	    		if (discountType == 1) {
	    			discountAmount = Double.parseDouble(discountValue);
	    			discountAmount = discountAmount <= canDiscountAmount ? discountAmount : canDiscountAmount;
	    		} else if (discountType == 2) {
	    			// Type 2 removes the share not paid: a value of 0.8 keeps 80 percent, so 20
	    			// percent of the discountable room is taken off.
	    			discountAmount = (1 - Double.parseDouble(discountValue)) * canDiscountAmount;
	    		}
    			payAmount -= discountAmount;
    			// checkout sends this computed amount, not the typed value. It is refreshed only
    			// while a discount is set, and type 0 clears it.
    			findTextView(R.id.checkout_discount_tv).setTag(R.id.discount_final_value, discountAmount);
	    	}
	    	payAmount = payAmount < 0 ? 0 : payAmount;
	    	findTextView(R.id.checkout_payAmount_tv).setText(String.valueOf(payAmount) + "元");
    	} catch (Exception e) {
    		payAmount = 0;
    	}
    	return payAmount;
    }
    
    /**
     * Asks for another customer id. Only numeric input starts GetCustomerTask, and the dialog
     * closes either way.
     */
    private void openCustomerIdDialog() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.customer_id_dialog, null);
		Button btn = (Button) view.findViewById(R.id.confirmCustomerIdBtn);
		final EditText et = (EditText) view.findViewById(R.id.customer_id);
		TextView title = (TextView) view.findViewById(R.id.dialogWindowTitle);
		title.setText("输入其它顾客ID");

		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				String customerId = et.getEditableText().toString();
				if (AppUtil.isNumeric(customerId)) {
					GetCustomerTask task = new GetCustomerTask(
							OrderCheckoutActivity.this, customerId);
					task.showProgressDialog("正在加载...");
					task.execute();
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				aDialog.dismiss();
			}
		});

		if (aDialog != null && aDialog.isShowing()) {
			aDialog.dismiss();
		}
		aDialog = new android.app.AlertDialog.Builder(this).create();
		aDialog.show();
		aDialog.getWindow().setContentView(view);
		aDialog.setCancelable(true);
		aDialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		aDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
    
    /**
     * Lets the user pick among several matching customers, each listed as id-name; the pick goes
     * to setCustomerData for confirmation.
     */
    private void showCustomerDataDialog(final JSONArray datas) throws JSONException {
    	final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);
    	View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);
    	ListView popList = (ListView) view.findViewById(R.id.pop_list);
    	//准备数据
    	String[] items = new String[datas.length()];
    	for (int i = 0; i < datas.length(); i++) {
    		items[i] = datas.getJSONObject(i).getString("id") 
    			+ "-" + datas.getJSONObject(i).getString("name");
    	}
    	popList.setAdapter(new ArrayAdapter<String>(this, R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
    	progressDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	progressDialog.setCanceledOnTouchOutside(true);
    	progressDialog.setCancelable(true);
    	//处理点击
    	popList.setOnItemClickListener(new OnItemClickListener() {
    		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    			progressDialog.dismiss();
    			try {
					setCustomerData(datas.getJSONObject(arg2));
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    	});
    	
    	if (!progressDialog.isShowing()){ 
    		progressDialog.show();
    	} else{ 
	    	progressDialog.dismiss();
    	}
    }
    
    /**
     * Asks the user to confirm the customer's id. Confirming sends UpdateOrderCustomerTask with
     * the id parsed as an int, while cancel does nothing.
     */
    private void setCustomerData(final JSONObject data) throws JSONException {
    	final String customerId = data.getString("id");
    	AppDialogWrap wrap = new AppDialogWrap() {
			public void confirm() {
				UpdateOrderCustomerTask task = new UpdateOrderCustomerTask(
						OrderCheckoutActivity.this, orderId,
						Integer.parseInt(customerId));
				task.showProgressDialog("正在加载...");
				task.execute();
			}

			public void cancel() {
			}
		};
		wrap.setMessage("确定使用" + customerId + "这个ID进行结账吗？");
		AppDialog.confirm(OrderCheckoutActivity.this, wrap);
    }
    
    /**
     * Looks up customers by the typed id and hands the matches to the confirmation or choice
     * dialogs.
     */
    class GetCustomerTask extends AsyncNetworkTask<String> {
    	private String customerId;
    	public GetCustomerTask(Context context, String customerId) {
    		super(context);
    		this.customerId = customerId;
    	}
    	
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.retrievCustomer(customerId);
		}

		protected void handleResult(String result) {
			if (!AppUtil.isEmpty(result)) {
            	try {
					JSONObject o = new JSONObject(result);
					JSONArray datas = o.getJSONArray("data");
					// Zero matches show an alert, one match goes straight to confirmation, and
					// several open a choice list.
					if (datas.length() == 0) {
						AppDialog.alert(OrderCheckoutActivity.this, "您输入的顾客ID/手机号不正确");
					} else if (datas.length() == 1) {
						setCustomerData(datas.getJSONObject(0));
					} else if (datas.length() > 1) {
						showCustomerDataDialog(datas);
					}
				} catch (JSONException e) {
				}
        	} else {
				AppDialog.alert(OrderCheckoutActivity.this, "您输入的顾客ID/手机号不正确");
			}
		}
    	
    }
    
    /**
     * Frees the order's table after checkout. Only ret 0 shows a success alert, whose confirm
     * returns to MainActivity; any other reply shows nothing.
     */
    class ReleaseTableTask extends AsyncNetworkTask<String> {
    	int tableId;
    	public ReleaseTableTask(Context context, int tableId) {
    		super(context);
    		this.tableId = tableId;
    	}
    	
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
	    	return ws.releaseTable(tableId);
		}

		protected void handleResult(String result) {
			if (result == null || result.equals("")) {
            	return ;
            }
            JSONObject o ;
            try {
                o = new JSONObject(result);
                int status = o.getInt("ret");
                if (status == 0){
                	AppDialogWrap wrap = new AppDialogWrap() {

						public void confirm() {
							back();
						}

						public void cancel() {
						}
					};
					wrap.setMessage("设置成功！");
					AppDialog.alert(OrderCheckoutActivity.this, wrap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
    }
    
    /**
     * Submits the checkout with the values gathered by checkout, including the optional payment
     * way.
     */
    class CheckOrderTask extends AsyncNetworkTask<String> {
    	private int orderId;
    	private String couponId;
    	private String remainValue;
    	private String remainScore;
    	private Double discountValue;
    	private Integer checkoutType;
    	
    	public CheckOrderTask(Context context, int orderId, String couponId, String remainValue, String remainScore, Double discountValue, Integer checkoutType) {
    		super(context);
    		this.orderId = orderId;
    		this.couponId = couponId;
    		this.remainValue = remainValue;
    		this.remainScore = remainScore;
    		this.discountValue = discountValue;
    		this.checkoutType = checkoutType;
    	}
    	
    	protected String doNetworkTask() {
    		WebService ws = WebServiceFactory.getWebService();
        	return ws.checkoutOrder(orderId, couponId, remainValue, remainScore, discountValue, checkoutType);
    	}

    	protected void handleResult(String result) {
    		if (result == null || result.equals("")) {
            	Toast.makeText(OrderCheckoutActivity.this, "数据异常，请重新进入", Toast.LENGTH_LONG).show();
            	return ;
            }
            JSONObject o ;
            try {
                o = new JSONObject(result);
                int status = o.getInt("ret");
                if (status == 0){
                	// On success, an order without a table shows an alert and returns on confirm.
                	// With a table the user is asked: confirm releases it through
                	// ReleaseTableTask, and cancel goes back directly.
                	AppDialogWrap wrap = new AppDialogWrap() {

						public void confirm() {
							if (tableId == null) {
								back();
							} else {
								ReleaseTableTask task = new ReleaseTableTask(OrderCheckoutActivity.this, tableId);
				                task.showProgressDialog("正在加载...");
				                task.execute();
							}
						}

						public void cancel() {
							back();
						}
					};
					if (tableId == null) {
						wrap.setMessage("结账成功！");
						AppDialog.alert(OrderCheckoutActivity.this, wrap);
					} else {
						wrap.setMessage("结账成功，是否需要空出此台号？");
						AppDialog.confirm(OrderCheckoutActivity.this, wrap);
					}
                } else if (status == 11) {
                	AppDialog.alert(OrderCheckoutActivity.this, "余额不足，请重新输入");
                } else if (status == 12) {
                	AppDialog.alert(OrderCheckoutActivity.this, "积分不足，请重新输入");
                } else if (status == 13) {
                	AppDialog.alert(OrderCheckoutActivity.this, "该优惠券为达到最低消费额，无法使用");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
    }
    
    /**
     * Moves the order to the chosen customer, then reloads the detail when ret is 0.
     */
    class UpdateOrderCustomerTask extends AsyncNetworkTask<String> {
    	int orderId;
    	int customerId;
    	public UpdateOrderCustomerTask(Context context, int orderId, int customerId) {
    		super(context);
    		this.orderId = orderId;
    		this.customerId = customerId;
    	}
    	
    	protected String doNetworkTask() {
    		WebService ws = WebServiceFactory.getWebService();
        	return ws.changeOrderCustomer(orderId, customerId);
    	}

    	protected void handleResult(String result) {
    		if (result == null || result.equals("")) {
            	Toast.makeText(OrderCheckoutActivity.this, "数据异常，请重新进入", Toast.LENGTH_LONG).show();
            	return ;
            }
            JSONObject o ;
            try {
                o = new JSONObject(result);
                String status = o.getString("ret");
                // ret is read as text, so 0 and "0" both count. Other values leave the screen as
                // it is. On success the detail is reloaded to show the new customer's data.
                if ("0".equals(status)){
                	GetOrderDetailTask task = new GetOrderDetailTask(OrderCheckoutActivity.this, orderId);
    	            task.showProgressDialog("正在加载...");
    	            task.execute();
                }
            } catch (JSONException e) {
            }
		}
    }
    
    /**
     * Loads the order detail. On success it rewrites the screen for the current customer and
     * resets every choice, which is why the same task serves as the reload after a customer
     * change.
     */
    class GetOrderDetailTask extends AsyncNetworkTask<String> {
    	int orderId;
    	public GetOrderDetailTask(Context context, int orderId) {
    		super(context);
    		this.orderId = orderId;
    	}
    	
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
	    	return ws.getOrderCheckoutDetail(orderId);
		}

		protected void handleResult(String result) {
			if (result == null || result.equals("")) {
            	Toast.makeText(OrderCheckoutActivity.this, "数据异常，请重新进入", Toast.LENGTH_LONG).show();
            	return ;
            }
            JSONObject o ;
            try {
                o = new JSONObject(result);
                JSONObject ret = o.getJSONObject("data");
                String totalAmount = ret.getString("totalAmount") + "元";
                String payAmount = ret.getString("payAmount");
                String orderNumber = ret.getString("orderNumber");
                String orderDate = ret.getString("orderDate");
                String customerId = ret.getString("customerId");
                
                findTextView(R.id.checkout_order_number_tv).setText(orderNumber);
                findTextView(R.id.checkout_time_tv).setText(orderDate);
                findTextView(R.id.checkout_totalAmount_tv).setText(totalAmount);
                findTextView(R.id.checkout_payAmount_tv).setText(payAmount + "元");
                // The tag keeps the bare base amount that updateRemainNeedPay starts from, while
                // the text gains a unit suffix.
                findTextView(R.id.checkout_payAmount_tv).setTag(payAmount);
                // After a customer change nothing of the previous customer's stays chosen or clickable.
                for (int id : new int[] {R.id.coupon_tv, R.id.remainValue_tv, R.id.checkout_scorePayAmountt_tv}) {
                	findTextView(id).setTag(null);
                	findTextView(id).setOnClickListener(null);
                }
                // Clears the discount and recomputes. The other choice tags are already empty at
                // this point, so the shown amount equals the base.
                showDiscountValueDialog(0);
                TextView customerIdTv = findTextView(R.id.checkout_customer_id_tv);
                customerIdTv.setText(customerId + " 切换");
                // Tapping the customer id opens the dialog for switching customer.
                customerIdTv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						openCustomerIdDialog();
					}
                	
                });
                
                boolean haveCoupon = false;
                // The coupon view becomes clickable only when the list is present and non-empty;
                // its listener keeps this response's list.
                if (ret.has("couponList")) {
                	final JSONArray datas = ret.getJSONArray("couponList");
                	if (datas.length() > 0) {
                		haveCoupon = true;
                		findTextView(R.id.coupon_tv).setOnClickListener(new OnClickListener() {

        					public void onClick(View arg0) {
        						try {
        							showCouponListDialog(datas);
        						} catch (JSONException e) {
        							e.printStackTrace();
        						}
        						
        					}
        					
        				});
                	}
                }
                if (!haveCoupon) {
                	findTextView(R.id.coupon_tv).setText("暂无优惠券");
                } else {
                	findTextView(R.id.coupon_tv).setText("选择优惠券");
                }
                
                boolean haveRemainValue = false;
                // remainValue, and remainScore below, are required keys. A missing one ends
                // parsing through the ignored exception and leaves the later fields unset.
                double remainValue = ret.getDouble("remainValue");
                if (remainValue > 0) {
                	haveRemainValue = true;
                	findTextView(R.id.remainValue_tv).setOnClickListener(new OnClickListener() {

    					public void onClick(View arg0) {
    						showRemainScoreValue(findTextView(R.id.remainValue_tv), 1);
    						
    					}
                	});
                }
                
                if (!haveRemainValue) {
                	findTextView(R.id.remainValue_tv).setText("暂无余额");
                } else {
                	findTextView(R.id.remainValue_tv).setText("当前余额：" + remainValue);
                }
                
                boolean haveScoreValue = false;
                int remainScore = ret.getInt("remainScore");
                if (remainScore > 0) {
                	haveScoreValue = true;
                	findTextView(R.id.checkout_scorePayAmountt_tv).setOnClickListener(new OnClickListener() {

    					public void onClick(View arg0) {
    						showRemainScoreValue(findTextView(R.id.checkout_scorePayAmountt_tv), 2);
    						
    					}
                	});
                }
                
                if (!haveScoreValue) {
                	findTextView(R.id.checkout_scorePayAmountt_tv).setText("暂无积分");
                } else {
                	findTextView(R.id.checkout_scorePayAmountt_tv).setText("积分余额：" + remainScore);
                }
                
                // These values are refreshed on every successful load. tableId is overwritten only
                // when the key is present, so a reply without it keeps the earlier value.
                useScoreValueWhenConsume = ret.getString("useScoreValueWhenConsume");
                cannotDiscountValue = ret.getDouble("cannotDiscountValue");
                if (ret.has("tableId")) {
                	tableId = ret.getInt("tableId");
                }
            } catch (JSONException e) {
            }
		}
    }
}
