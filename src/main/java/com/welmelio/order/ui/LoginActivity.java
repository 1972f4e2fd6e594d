/*
 * Runs the login screen: it restores saved credentials and checkbox states from SpUtils
 * preferences, validates the input and sends the login request through a LoginTask. The reply's
 * "ret" code decides between opening MainActivity and showing an error. The two checkboxes are
 * kept consistent both on screen and in preferences, so auto-login is never on while remember-me
 * is off. When auto-login is stored and the screen was not opened through the logout path
 * (KEY_SWITCH_ACCOUNT), onCreate logs in immediately with the restored fields.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.api.WebService;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AsyncNetworkTask;
import com.welmelio.order.util.SpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	String TAG = "TAG";
	EditText userET;
	EditText pwdET;
	/**
	 * The handler keeps this pair consistent: auto-login checked always implies remember-me
	 * checked.
	 */
	private CheckBox rememberMeCheckBox = null;
	private CheckBox autoLoginCheckBox = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		userET = (EditText) findViewById(R.id.user_et);
		pwdET = (EditText) findViewById(R.id.pwd_et);

		findViewById(R.id.login_btn).setOnClickListener(this);

		rememberMeCheckBox = (CheckBox) findViewById(R.id.remember_me_check_box);
		autoLoginCheckBox = (CheckBox) findViewById(R.id.auto_login_check_box);
		
		boolean isRememberMe = SpUtils.getBoolean(this, Constant.KEY_REMEMBER_ME, false);
		boolean isAutoLogin = SpUtils.getBoolean(this, Constant.KEY_AUTO_LOGIN, false);
		
		// Without remember-me, the stored user and password are wiped and auto-login is forced
		// off, even when KEY_AUTO_LOGIN was stored as true.
		if(isRememberMe){
			userET.setText(SpUtils.getString(this, Constant.KEY_USER, ""));
			pwdET.setText(SpUtils.getString(this, Constant.KEY_PWD, ""));
		} else {
			SpUtils.setString(this, Constant.KEY_USER, "");
			SpUtils.setString(this, Constant.KEY_PWD, "");
			isAutoLogin = false;
		}
		
		// Each box gets its state before its listener is attached, so restoring the saved state
		// does not trigger the cross-updates in CheckedChangeListener.
		rememberMeCheckBox.setChecked(isRememberMe);
		rememberMeCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());
		SpUtils.setBoolean(this, Constant.KEY_REMEMBER_ME, isRememberMe);
		
		autoLoginCheckBox.setChecked(isAutoLogin);
		autoLoginCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());
		SpUtils.setBoolean(this, Constant.KEY_AUTO_LOGIN, isAutoLogin);
		
		// MainPageActivity's logout sets this extra to true, so a logged-out user is not logged
		// straight back in by auto-login.
		boolean switchAccount = getIntent().getBooleanExtra(Constant.KEY_SWITCH_ACCOUNT, false);
		if(isAutoLogin && !switchAccount){
			login();
		}
	}

	/**
	 * Reads both fields, stops with a toast at the first empty one, and starts the network login
	 * only when both are non-empty.
	 */
	private void login() {
		String user = userET.getEditableText().toString();
		String pwd = pwdET.getEditableText().toString();
		if (TextUtils.isEmpty(user)) {
			Toast.makeText(LoginActivity.this, "请输入用户名",
					Toast.LENGTH_LONG).show();
			return;
		}

		if (TextUtils.isEmpty(pwd)) {
			Toast.makeText(LoginActivity.this, "请输入密码",
					Toast.LENGTH_LONG).show();
			return;
		}
		LoginTask task = new LoginTask(LoginActivity.this, user, pwd);
		task.showProgressDialog("正在登录");
		task.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			login();
			break;
		}
	}

	class LoginTask extends AsyncNetworkTask<String> {
		String user;
		String pwd;

		public LoginTask(Context context, String user, String pwd) {
			super(context);
			this.user = user;
			this.pwd = pwd;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.login(user, pwd);
		}

		@Override
		protected void handleResult(String result) {
			if (!TextUtils.isEmpty(result)) {
				Log.d(LoginActivity.this.TAG, result);
				try {
					JSONObject obj = new JSONObject(result);
					int flag = obj.getInt("ret");
					
					switch (flag) {
					case 0:
						SpUtils.setString(LoginActivity.this, Constant.KEY_USER, user);
						// 只有记住密码时才保存密码
						SpUtils.setString(LoginActivity.this, Constant.KEY_PWD, rememberMeCheckBox.isChecked() ? pwd : "");
						// Finishing after starting MainActivity removes the login screen, so Back
						// from the main screen does not return to it.
						Intent intent = new Intent(LoginActivity.this,
								MainActivity.class);
						LoginActivity.this.startActivity(intent);
						LoginActivity.this.finish();
						break;
					case 1:
						AppDialog.alert(LoginActivity.this, "用户不存在");
						break;
					case 2:
						AppDialog.alert(LoginActivity.this, "密码错误");
						break;
					case 3:
						AppDialog.alert(LoginActivity.this, "用户名已被禁用");
						break;
					case 4:
						AppDialog.alert(LoginActivity.this, "为了您更好的使用，请至官网下载最新版客户端");
						// Any other "ret" value gets no branch, so the user stays on this screen
						// with no message.
						break;
					}
					
				} catch (JSONException e) {
					// Also reached when the reply is JSON but has no integer "ret".
					Toast.makeText(LoginActivity.this, "登录失败",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(LoginActivity.this, "登录失败",
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * 监听器
	 *
	 */
	private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

		/**
		 * Unchecking remember-me unchecks auto-login, and checking auto-login checks remember-me.
		 * Each programmatic setChecked fires this listener again for the other box. That nested
		 * call only takes a path that leaves the first box alone, so it never loops. For example,
		 * unchecking remember-me calls the auto-login case with false, which only writes
		 * KEY_AUTO_LOGIN false.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id = buttonView.getId();
			switch (id) {
			case R.id.remember_me_check_box:
				if(!isChecked){//取消 记住密码，取消自动登录
					autoLoginCheckBox.setChecked(false);
					SpUtils.setBoolean(LoginActivity.this, Constant.KEY_AUTO_LOGIN, false);
				}
				SpUtils.setBoolean(LoginActivity.this, Constant.KEY_REMEMBER_ME, isChecked);
				break;
			case R.id.auto_login_check_box:
				if(isChecked){//勾选 自动登录，默认记住密码
					rememberMeCheckBox.setChecked(true);
					SpUtils.setBoolean(LoginActivity.this, Constant.KEY_REMEMBER_ME, true);
				} 
				SpUtils.setBoolean(LoginActivity.this, Constant.KEY_AUTO_LOGIN, isChecked);
				break;
			}
		}

	}
}
