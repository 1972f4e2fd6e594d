/*
 * Changes a current table to another one. Tapping either table row starts KaitaiActivity for a
 * result, and onActivityResult stores the returned Table in from or to and shows its number. The
 * change button checks that both numbers are shown. HuantaiTask then sends the two table ids and
 * maps the reply's ret code to a message, returning to MainActivity on success. The logo also
 * jumps back to MainActivity.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.api.WebService;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.bean.Table;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AsyncNetworkTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HuanTaiActivity extends Activity implements View.OnClickListener{
	TextView preTable, newTable;
	/**
	 * Set only in onActivityResult together with the matching TextView.
	 */
	Table from, to;
	String TAG;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huantai);
		preTable = (TextView) findViewById(R.id.previous_table);
		newTable = (TextView) findViewById(R.id.new_table);
		
		findViewById(R.id.previous_table_view).setOnClickListener(this);
		findViewById(R.id.new_table_view).setOnClickListener(this);
		findViewById(R.id.huantai_btn).setOnClickListener(this);
		findViewById(R.id._logo).setOnClickListener(this);
	}

	private void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK replies are used, so a cancelled pick keeps the earlier choice; the
		// request code tells which side the Table belongs to.
		if(resultCode == RESULT_OK){
			Table table = (Table) data.getSerializableExtra(Constant.KEY_HUANTAI);
			switch(requestCode){
			case Constant.REQUEST_PRE_TABLE:
				from = table;
				preTable.setText(table.getNum());
				break;
			case Constant.REQUEST_NEW_TABLE:
				to = table;
				newTable.setText(table.getNum());
				break;
			}
		}
	}
	
	/**
	 * The check reads the shown numbers and relies on from and to having been set in the same step
	 * as those texts.
	 */
	void huantai(){
		String preT = preTable.getText().toString();
		String newT = newTable.getText().toString();
		if(TextUtils.isEmpty(preT)){
			AppDialog.alert(this, "请选择当前台");
		}else if(TextUtils.isEmpty(newT)){
			AppDialog.alert(this, "请选择更换台");
		}else{
			HuantaiTask task = new HuantaiTask(this, from.getId(), to.getId());
			task.showProgressDialog("正在换台...");
			task.execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id._logo:
			Intent mainIntent = new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes the activities above an existing MainActivity in the task, so
			// this screen closes as well.
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
			break;
		case R.id.previous_table_view:
			Intent intent = new Intent(this, KaitaiActivity.class);
			// The extra tells KaitaiActivity which side is being picked, and the request code
			// routes its reply in onActivityResult.
			intent.putExtra(Constant.KEY_HUANTAI, Constant.PRE_TABLE);
			startActivityForResult(intent, Constant.REQUEST_PRE_TABLE);
			break;
		case R.id.new_table_view:
			intent = new Intent(this, KaitaiActivity.class);
			intent.putExtra(Constant.KEY_HUANTAI, Constant.NEW_TABLE);
			startActivityForResult(intent, Constant.REQUEST_NEW_TABLE);
			break;
		case R.id.huantai_btn:
			huantai();
			break;
		}
	}

	/**
	 * Sends the two table ids and returns the raw reply string.
	 */
	class HuantaiTask extends AsyncNetworkTask<String>{
		int from, to;
		
		public HuantaiTask(Context context, int from, int to) {
			super(context);
			this.from = from;
			this.to = to;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.huantai(from, to);
		}

		@Override
		protected void handleResult(String result) {
			// A null or empty reply is treated as a network failure.
			if(!TextUtils.isEmpty(result)){
				Log.d(TAG, result);
				try {
					JSONObject object = new JSONObject(result);
					// ret 0 means success, 1 that the new table is taken and 2 that the current
					// table is not in use; any other value shows a generic failure toast.
					if(object.getInt("ret") == 0){
						AppDialog.alert(HuanTaiActivity.this, "换台成功");
						Intent intent = new Intent(HuanTaiActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}else if(object.getInt("ret") == 1){
						AppDialog.alert(HuanTaiActivity.this, "更换台已经被占用，请选择其它台");
					}else if(object.getInt("ret") == 2){
						AppDialog.alert(HuanTaiActivity.this, "当前台未被使用，无法更换");
					}else{
						showToast("换台失败");
					}
					
				} catch (JSONException e) {
					showToast("数据异常");
					Log.d(TAG, "error" + e.getMessage());
					e.printStackTrace();
				}
			}else{
				showToast("网络异常");
			}
		}

	}
	
}
