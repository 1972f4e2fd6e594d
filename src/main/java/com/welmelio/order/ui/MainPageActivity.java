/*
 * Runs the home tab: six function buttons each open their own screen, and the header holds a
 * QR-scan button and a logout button. On creation it starts an update check, choosing UpdateApp or
 * UpdateManager by whether the app_id string is numeric. Back and logout both go through confirm
 * dialogs built from AppDialogWrap callbacks. Logout returns to LoginActivity with the
 * switch-account flag set so auto-login is skipped. Scan results come back through
 * onActivityResult, which routes recognized JSON to NianQuanActivity and shows anything else as
 * plain text.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.bean.AppDialogWrap;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.UpdateApp;
import com.welmelio.order.tool.UpdateManager;
import com.welmelio.order.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPageActivity extends Activity implements View.OnClickListener {
	String TAG = "TAG";

	/**
	 * Back never goes to the default handling; it only opens the exit dialog, and every other key
	 * is passed to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			confirmExit();
			break;
		default:
			b = super.onKeyDown(keyCode, event);
			break;
		}
		return b;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_page);

		findViewById(R.id.kaitai_btn).setOnClickListener(this);
		findViewById(R.id.xiadan_btn).setOnClickListener(this);
		findViewById(R.id.huantai_btn).setOnClickListener(this);
		findViewById(R.id.jiezhang_btn).setOnClickListener(this);
		findViewById(R.id.nianquan_btn).setOnClickListener(this);
		findViewById(R.id.paihao_btn).setOnClickListener(this);
		
		initLogout();
		
		String appId = getString(R.string.app_id);
		// A numeric app_id selects UpdateApp and any other value selects UpdateManager; both are
		// started as soon as the page is created.
		if (AppUtil.isNumeric(appId)) {// 检查版本更新
			UpdateApp updateApp = new UpdateApp(this);
			updateApp.execute();
		} else {// 检查版本更新
			UpdateManager manager = new UpdateManager(this);
			manager.execute();
		}
	}
	
	private void initLogout() {
		View scanView = findViewById(R.id.header_qr_scan);
		scanView.setOnClickListener(this);
		scanView.setVisibility(View.VISIBLE);
		
		View logoutView = findViewById(R.id.logo_out);
		logoutView.setVisibility(View.VISIBLE);
		logoutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppDialogWrap wrap = new AppDialogWrap() {
					@Override
					public void confirm() {
						Intent intent = new Intent(MainPageActivity.this, LoginActivity.class);
						// LoginActivity reads this flag and skips auto-login, so the user can
						// enter other credentials.
						intent.putExtra(Constant.KEY_SWITCH_ACCOUNT, true);
						MainPageActivity.this.startActivity(intent);
						MainPageActivity.this.finish();
					}
					@Override
					public void cancel() {
					}
				};
				wrap.setTitle("确认注销");
				wrap.setMessage("确认要注销吗？");
				AppDialog.confirm(MainPageActivity.this, wrap);
			}
		});
	}
	
	/**
	 * On confirm, it brings up the launcher home screen and then kills this process outright, so
	 * the app does not just move to the background.
	 */
	private void confirmExit() {
		AppDialogWrap wrap = new AppDialogWrap() {
			@Override
			public void confirm() {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainPageActivity.this.startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			@Override
			public void cancel() {
			}
		};
		wrap.setMessage("确认退出？");
		AppDialog.confirm(this, wrap);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.header_qr_scan:
			intent.setClass(this, CaptureActivity.class);
			// Request code 1 is not checked later, because onActivityResult handles every result
			// the same way.
			startActivityForResult(intent, 1);
			break;
		case R.id.huantai_btn:
			intent.setClass(this, HuanTaiActivity.class);
			startActivity(intent);
			break;
		case R.id.kaitai_btn:
			intent.setClass(this, KaitaiActivity.class);
			startActivity(intent);
			break;
		case R.id.xiadan_btn:
			intent.setClass(this, GoodsListActivity.class);
			startActivity(intent);
			break;
		case R.id.jiezhang_btn:
			// Reuses KaitaiActivity with KEY_HUANTAI set to JIEZHANG_TABLE, and starts it for a
			// result under REQUEST_JIEZHANG_TABLE.
			intent = new Intent(this, KaitaiActivity.class);
			intent.putExtra(Constant.KEY_HUANTAI, Constant.JIEZHANG_TABLE);
			startActivityForResult(intent, Constant.REQUEST_JIEZHANG_TABLE);
			break;
		case R.id.nianquan_btn:
			intent.setClass(this, NianQuanActivity.class);
			startActivity(intent);
			break;
		case R.id.paihao_btn:
			intent.setClass(this, PaiHaoActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Ignores requestCode and resultCode; any returned Intent is treated as carrying a scan result
	 * in its "data" extra.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null){
			String result = data.getStringExtra("data");
			try {
				JSONObject obj = new JSONObject(result);
				// A "ret" of 0, 1 or 2 sends the raw JSON string on to NianQuanActivity with
				// action "qr". For example, {"ret":1} goes there, while {"ret":5} falls through to
				// the alert below.
				switch (obj.getInt("ret")) {
				case 0:
				case 1:
				case 2:
					Intent intent = new Intent();
					intent.setClass(this, NianQuanActivity.class);
					intent.setAction("qr");
					intent.putExtra("result", result);
					startActivity(intent);
					return;
				}
			} catch (JSONException e) {
			}
			// Reached for unparsable content, JSON without an integer "ret", or a "ret" outside 0
			// to 2; the raw text is shown after a "scan succeeded" prefix.
			result = "扫描成功，二维码内容为：" + result;
			AppDialog.alert(this, result);
		}
	}
	
}
