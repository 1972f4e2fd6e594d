/*
 * Checks a password or a scanned QR code against the server and shows the outcome for one of three
 * kinds of record: plain orders, records handled by processTuanOrderCheck, and coupons. A typed
 * password goes through NianQuanTask, which dispatches on the "act" field of the response. A QR
 * payload arrives in the launch intent or from CaptureActivity and goes through OrderQRCheckTask,
 * which dispatches on the act value read from the QR itself. Each result handler builds an
 * AppDialogWrap whose callbacks open OrderDetailActivity, show a detail page in the hidden web
 * view, or start SetCouponTask to mark a coupon consumed.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.api.WebService;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.bean.AppDialogWrap;
import com.welmelio.order.bean.Order;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AppWebChromeClient;
import com.welmelio.order.tool.AppWebViewClient;
import com.welmelio.order.tool.AsyncNetworkTask;
import com.welmelio.order.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NianQuanActivity extends Activity implements View.OnClickListener {

	private EditText passwordET = null;
	
	private     WebView webView;
	
	/**
	 * Built without a looper argument, so it runs on the thread that created the activity. It only
	 * gets the delayed message sent from onCreate when the activity was not opened with a QR
	 * result. The message's what value is ignored.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg); 
			passwordET.requestFocus();
			passwordET.requestFocusFromTouch();
			 // 打开软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);//显示软键盘 
			// toggleSoftInput flips the keyboard state, so it shows the keyboard only if it is
			// hidden at that moment.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nianquan);
		
		findViewById(R.id.nianquan_btn).setOnClickListener(this);
		findViewById(R.id._logo).setOnClickListener(this);
		findViewById(R.id.reset_btn).setOnClickListener(this);
		findViewById(R.id.header_qr_scan).setOnClickListener(this);
		findViewById(R.id.header_qr_scan).setVisibility(View.VISIBLE);

		passwordET = (EditText) findViewById(R.id.password_et);
		
		webView = (WebView) findViewById(R.id.webView);
		
		WebSettings ws = webView.getSettings();

		// JavaScript and DOM storage are switched on for the detail pages that the result dialogs
		// later load into this view while its layout is hidden.
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		webView.setWebViewClient(new AppWebViewClient(this));
		webView.setWebChromeClient(new AppWebChromeClient());
		
		// The action "qr" means the caller already holds a scan result JSON in the "result" extra,
		// so it is checked at once. Otherwise the password field is focused 100 ms later through
		// the handler.
		String action = getIntent().getAction();
		if("qr".equals(action))
		{
			String result = getIntent().getStringExtra("result"); // JSON
			this.processQRResult(result);
		}
		else
		{
			handler.sendEmptyMessageDelayed(0, 100);
		}
		
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id._logo:
			// FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing MainActivity in
			// the task, including this one.
			Intent intent2 = new Intent(this, MainActivity.class);
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(intent2);
			
		    break;
		case R.id.header_qr_scan:
			Intent intent3 = new Intent(this, CaptureActivity.class);
			// onActivityResult checks neither this request code nor the result code, only that a
			// data intent came back.
			startActivityForResult(intent3, 1);
			break;
		
		case R.id.nianquan_btn: 
			String password = passwordET.getEditableText().toString();
			// An empty password stops here with a toast, and no request is sent.
			if(AppUtil.isEmpty(password)){
				this.showToast("请输入密码");
				return ;
			}
			
			// The progress dialog is shown before execute. handleResult then parses the response
			// and routes it to one of the process methods.
			NianQuanTask task = new NianQuanTask(this, password);
			task.showProgressDialog("正在验证，请稍后...");
			task.execute();
			break;
		
		case R.id.reset_btn:
			passwordET.setText("");
			break;
		}
	}
	
	private void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	// 处理团购券密码校验返回结果
	private void processTuanOrderCheck(String result) throws JSONException{
		JSONObject object = new JSONObject(result);
		int ret = object.getInt("ret");
		if(ret == 0){
			final int orderId = object.getInt("orderId");
			final String token = object.getString("token");
			String consumedDate = null;
			if(object.has("consumedDate")){
				consumedDate = object.getString("consumedDate");
			} 
			// Only the confirm button does anything: it reveals webViewLayout and loads the detail
			// page addressed by orderId and token. Cancel just closes the dialog.
			AppDialogWrap wrap = new AppDialogWrap(){
				@Override
				public void confirm() {
					findViewById(R.id.webViewLayout).setVisibility(View.VISIBLE);
					webView.loadUrl("http://app.ordering.example/app/tuan/detail.jhtml?id=" + orderId + "&token=" + token);
				}
				@Override
				public void cancel() {} 
				
			};
			wrap.setTitle(  "成功提示");
			if(AppUtil.isEmpty(consumedDate)){
				wrap.setMessage(  "密码验证成功");
			}else{
				wrap.setMessage("密码验证成功，此密码已在" + consumedDate + "验证过");
			}
			AppDialog.alert(this, wrap);
		}else if(ret == 1){
		    AppDialog.alert(this,   "验证失败，密码不存在");
		}else if(ret == 2){
		    AppDialog.alert(this,   "验证失败，密码已过期");
		}
	}
	
	// 处理优惠券密码校验返回结果
	private void processCouponCheck(String result) throws JSONException{
		JSONObject object = new JSONObject(result);
		int ret = object.getInt("ret");
		if(ret == 0){
			final int id = object.getInt("id");
			final String token = object.getString("token");
			
			AppDialogWrap wrap = new AppDialogWrap(){
				@Override
				public void confirm() {
					SetCouponTask task = new SetCouponTask(NianQuanActivity.this, id);
					task.showProgressDialog("正在操作，请稍后...");
					task.execute();
				}
				
				@Override
				public void cancel() {
					findViewById(R.id.webViewLayout).setVisibility(View.VISIBLE);
					webView.loadUrl("http://app.ordering.example/app/coupon/detail.jhtml?id=" + id + "&token=" + token);
				} 
				
			};
			wrap.setTitle(  "成功提示");
			wrap.setMessage("密码验证成功，是否需要设置此优惠券为已消费？");
			AppDialog.confirm(this, wrap);
		}else if(ret == 1){
		    AppDialog.alert(NianQuanActivity.this,   "验证失败，密码不存在");
		}else if(ret == 2){
			AppDialog.alert(this,   "验证失败，不是您的优惠券");
		}else if(ret == 3){
			AppDialog.alert(this,   "验证失败，优惠券已过期");
		}else if(ret == 4){
			AppDialog.alert(this,   "验证失败，优惠券已被使用");
		}
	}
	
	// 处理订单密码校验返回结果
	private void processOrderCheck(String result) throws JSONException {
		JSONObject object = new JSONObject(result);
		int ret = object.getInt("ret");
		if (ret == 0) {
			final int orderId = object.getInt("orderId");

			AppDialogWrap wrap = new AppDialogWrap() {
				@Override
				public void confirm() {
					Intent intent = new Intent(NianQuanActivity.this,
							OrderDetailActivity.class);
					// The Order put in the extra carries only the id taken from the response.
					Order o = new Order();
					o.setId(orderId);
					intent.putExtra(Constant.KEY_ORDER, o);
					startActivity(intent);
				}

				@Override
				public void cancel() {
				}

			};
			wrap.setTitle(  "成功提示");
			wrap.setMessage(  "密码验证成功，是否查看订单？");
			AppDialog.confirm(this, wrap);
		} else if (ret == 1) {
			AppDialog.alert(this,   "验证失败，密码不存在");
		} else if (ret == 2) {
			final int orderId = object.getInt("orderId");
			String consumedDate = object.getString("consumedDate");
			AppDialogWrap wrap = new AppDialogWrap() {
				@Override
				public void confirm() {
					Intent intent = new Intent(NianQuanActivity.this,
							OrderDetailActivity.class);
					Order o = new Order();
					o.setId(orderId);
					intent.putExtra(Constant.KEY_ORDER, o);
					startActivity(intent);
				}

				@Override
				public void cancel() {
				}

			};
			wrap.setTitle(  "成功提示");
			wrap.setMessage(  "验证成功，该密码已在" + consumedDate + "验证过，是否查看订单？");
			AppDialog.confirm(this, wrap);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A null data intent makes this a no-op. Otherwise the "data" extra is handed to
		// processQRResult as JSON.
		if(data != null){
			String result = data.getStringExtra("data"); // JSON
			processQRResult(result);
		}
		
	}

	/**
	 * The QR JSON must hold an int "id" plus "token" and "ret" strings. The "ret" value becomes
	 * the act used for dispatch: for example {"id":5,"token":"t","ret":"1"} starts
	 * OrderQRCheckTask(5, "t", "1"), whose result goes to processTuanOrderCheck. A parse failure
	 * or a missing key shows an alert quoting the raw content.
	 */
	private void processQRResult(String result){
		JSONObject ret;
		try {
			ret = new JSONObject(result);
			int id = ret.getInt("id");
			String token = ret.getString("token");
			String act = ret.getString("ret"); 
			
			OrderQRCheckTask task = new OrderQRCheckTask(this, id, token, act);
			task.showProgressDialog("正在验证，请稍后...");
			task.execute();
		} catch (JSONException e) {// 解析异常
			AppDialog.alert(this, "验证失败，请确认二维码是否正确。内容为：" + result);
		}
	}
	
	// 密码校验
	class NianQuanTask extends AsyncNetworkTask<String>
	{
		String password;
		public NianQuanTask(Context context, String password)
		{
			super(context);
			this.password = password;
		}
		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.nianquan(this.password);
		}

		@Override
		protected void handleResult(String result) {
			if(!TextUtils.isEmpty(result)){
				try {
					JSONObject ret = new JSONObject(result);
					if(ret.getInt("ret") == 1){
						AppDialog.alert(NianQuanActivity.this,   "验证失败，密码不存在");
					}else{
						String act = ret.getString("act");
						if("0".equals(act)){
							// 普通订单
							NianQuanActivity.this.processOrderCheck(result);
						} else if("1".equals(act)) {
							NianQuanActivity.this.processTuanOrderCheck(result);
						} else if("2".equals(act)) {
							NianQuanActivity.this.processCouponCheck(result);
						}
					}
				} catch (JSONException e) {
					NianQuanActivity.this.showToast("数据异常，请重试或重新登录");
				}
			}else{
				NianQuanActivity.this.showToast("网络异常");
			}
		}
	}
	
	// 二维码校验
	class OrderQRCheckTask extends AsyncNetworkTask<String>
	{
		int id;
		String token;
		String act;
		public OrderQRCheckTask(Context context, int id, String token, String act)
		{
			super(context);
			this.id = id;
			this.token = token;
			this.act = act;
		}
		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.checkOrderQR(id, token, act);
		}

		@Override
		protected void handleResult(String result) {
			if(!TextUtils.isEmpty(result)){
				try {
					// The response reaches the handler unparsed, so a ret 1 reply is reported by
					// that handler's own ret branches.
					if("0".equals(act)){
						// 普通订单
						NianQuanActivity.this.processOrderCheck(result);
					} else if("1".equals(act)) {
						NianQuanActivity.this.processTuanOrderCheck(result);
					} else if("2".equals(act)) {
						NianQuanActivity.this.processCouponCheck(result);
					}
				} catch (JSONException e) {
					NianQuanActivity.this.showToast("数据异常，请重试或重新登录");
				}
			}else{
				NianQuanActivity.this.showToast("网络异常");
			}
		}
	}

	// 设置优惠券已消费
	class SetCouponTask extends AsyncNetworkTask<String>
	{
		int id;
		public SetCouponTask(Context context, int id)
		{
			super(context);
			this.id = id;
		}
		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.setCouponConsumed(this.id);
		}

		@Override
		protected void handleResult(String result) {
			if(!TextUtils.isEmpty(result)){
				try {
					JSONObject ret = new JSONObject(result);
					if(ret.getInt("ret") == 1){
						AppDialog.alert(NianQuanActivity.this,   "验证失败，不是您的优惠券");
					}else{
						// These id and token come from this response and shadow the task's own id
						// field inside the dialog callbacks.
						final int id = ret.getInt("id");
						final String token = ret.getString("token");
						AppDialogWrap wrap = new AppDialogWrap(){
							@Override
							public void confirm() {
								findViewById(R.id.webViewLayout).setVisibility(View.VISIBLE);
								webView.loadUrl("http://app.ordering.example/app/coupon/detail.jhtml?id=" + id + "&token=" + token);
							}
							@Override
							public void cancel() {} 
							
						};
						wrap.setTitle(  "成功提示");
						wrap.setMessage("设置成功");
						AppDialog.alert(NianQuanActivity.this, wrap);
					}
				} catch (JSONException e) {
					NianQuanActivity.this.showToast("数据异常，请重试或重新登录");
				}
			}else{
				NianQuanActivity.this.showToast("网络异常");
			}
		}
	}
}
