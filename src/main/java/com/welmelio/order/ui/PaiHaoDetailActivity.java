/*
 * Shows the detail of one queue number and lets the user change its status. onCreate reads the
 * number's id from the launching intent and starts GetQueueTask, whose response text goes to
 * parseOrderData to fill the text views and reveal optional rows and action buttons. The disable
 * and delete buttons each ask for confirmation and then run UpdateQueueTask with a status value.
 * When the server answers ret 0, confirming the alert returns RESULT_OK and finishes the activity.
 * The id field is set once in onCreate and reused by the refresh, disable and delete paths.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.order.R;
import com.welmelio.order.api.WebService;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.bean.AppDialogWrap;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AsyncNetworkTask;
import com.welmelio.order.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PaiHaoDetailActivity extends Activity implements View.OnClickListener {
	/**
	 * Id of the queue number being shown; it is assigned in onCreate and read by every later
	 * request from this screen.
	 */
	private int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.queue_number_detail);
		findViewById(R.id._logo).setOnClickListener(this);
		findViewById(R.id.header_refresh).setOnClickListener(this);
		findViewById(R.id.number_disable_btn).setOnClickListener(this);
		findViewById(R.id.number_delete_btn).setOnClickListener(this);

		// The header refresh button is made visible on this screen so that onClick can reload the
		// detail.
		findViewById(R.id.header_refresh).setVisibility(View.VISIBLE);
		// The caller must put an Integer under the "id" extra; the cast and unboxing turn it into
		// the int used for all requests.
		id = (Integer) getIntent().getSerializableExtra("id");

		// Loading starts at once, behind a progress dialog, and the screen stays unfilled until
		// handleResult runs.
		GetQueueTask task = new GetQueueTask(this, id);
		task.showProgressDialog("正在加载...");
		task.execute();
	}

	/**
	 * Fetches the detail text for its own copy of the id; handleResult treats a null or empty
	 * reply as a data error and otherwise passes it to parseOrderData.
	 */
	class GetQueueTask extends AsyncNetworkTask<String> {
		int id;

		public GetQueueTask(Context context, int id) {
			super(context);
			this.id = id;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.queryQueueNumberDetail(id);
		}

		@Override
		protected void handleResult(String result) {
			if (result == null || result.equals("")) {
				Toast.makeText(PaiHaoDetailActivity.this, "数据异常",
						Toast.LENGTH_LONG).show();
			} else {
				parseOrderData(result);
			}
		}
	}

	/**
	 * Sends a new status for a queue number; this screen uses 2 for the disable button and 3 for
	 * the delete button.
	 */
	class UpdateQueueTask extends AsyncNetworkTask<String> {
		int id;
		int status;

		public UpdateQueueTask(Context context, int id, int status) {
			super(context);
			this.id = id;
			this.status = status;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.updateQueueNumberStatus(id, status);
		}

		@Override
		protected void handleResult(String result) {
			if (result == null || result.equals("")) {
				Toast.makeText(PaiHaoDetailActivity.this, "数据异常",
						Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// A reply without an integer "ret" throws JSONException, which the catch below
					// turns into the parse-error toast.
					int ret = jsonObj.getInt("ret");
					// Only ret 0 shows the success alert; any other value ends here with no
					// message to the user.
					if (ret == 0) { // 确定成功
						AppDialogWrap dialogWrap = new AppDialogWrap() {

							@Override
							public void confirm() {
								// RESULT_OK goes to the activity that started this one for a
								// result, and the screen closes only after the user confirms the
								// alert.
								PaiHaoDetailActivity.this.setResult(RESULT_OK);
								finish();
							}

							@Override
							public void cancel() {
							}
						};
						dialogWrap.setMessage("处理成功");
						AppDialog.alert(PaiHaoDetailActivity.this, dialogWrap);
					}
				} catch (JSONException e) {
					Toast.makeText(PaiHaoDetailActivity.this, "数据解析异常",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every field is read before any view is touched, so a reply missing any of the nine keys
	 * throws JSONException and leaves the whole screen unchanged.
	 */
	private void parseOrderData(String data) {
		try {
			JSONObject jsonObj = new JSONObject(data);

			int ret = jsonObj.getInt("ret");
			// When ret is not 0, nothing on screen changes and no message is shown.
			if (ret == 0) {
				JSONObject detailJson = jsonObj.getJSONObject("data");
				String shopName = detailJson.getString("shopName");
				String customerId = detailJson.getString("customerId");
				String seatName = detailJson.getString("seat");
				String customerName = detailJson.getString("name");
				String peopleCount = detailJson.getString("peopleCount");
				// Declared final because the call dialog created in the click listener below
				// captures it.
				final String telephone = detailJson.getString("telephone");
				String queueNum = detailJson.getString("number");
				String status = detailJson.getString("status");
				String createdAt = detailJson.getString("createdAt");

				// The disable and delete buttons are made visible here only when status is exactly
				// the string "0".
				if ("0".equals(status)) {
					findViewById(R.id.number_disable_btn).setVisibility(
							View.VISIBLE);
					findViewById(R.id.number_delete_btn).setVisibility(
							View.VISIBLE);
				}

				TextView tv = (TextView) findViewById(R.id.shop_name_tv);
				tv.setText(shopName);

				tv = (TextView) findViewById(R.id.customerId_tv);
				tv.setText(customerId);

				// Each optional row is made visible only when its value is not empty as
				// AppUtil.isEmpty judges it.
				if (!AppUtil.isEmpty(seatName)) {
					RelativeLayout layout = (RelativeLayout) findViewById(R.id.seatName_layout);
					layout.setVisibility(View.VISIBLE);
					tv = (TextView) findViewById(R.id.seatName_tv);
					tv.setText(seatName);
				}

				if (!AppUtil.isEmpty(customerName)) {
					RelativeLayout layout = (RelativeLayout) findViewById(R.id.customerName_layout);
					layout.setVisibility(View.VISIBLE);
					tv = (TextView) findViewById(R.id.customerName_tv);
					tv.setText(customerName);
				}

				if (!AppUtil.isEmpty(peopleCount)) {
					RelativeLayout layout = (RelativeLayout) findViewById(R.id.peopleCount_layout);
					layout.setVisibility(View.VISIBLE);
					tv = (TextView) findViewById(R.id.peopleCount_tv);
					tv.setText(peopleCount);
				}

				// Tapping the phone row opens a confirm dialog, and only its confirm starts a CALL
				// intent whose URI is "tel:" followed by the raw telephone string.
				if (!AppUtil.isEmpty(telephone)) {
					RelativeLayout layout = (RelativeLayout) findViewById(R.id.telephone_layout);
					layout.setVisibility(View.VISIBLE);
					layout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AppDialogWrap dialogWrap = new AppDialogWrap() {

								@Override
								public void confirm() {
									Intent phoneIntent = new Intent(
											"android.intent.action.CALL", Uri
													.parse("tel:" + telephone));
									startActivity(phoneIntent);
								}

								@Override
								public void cancel() {
								}
							};
							dialogWrap.setTitle("拨打电话");
							dialogWrap.setMessage("确定要拨打" + telephone + "吗？");
							AppDialog.confirm(PaiHaoDetailActivity.this,
									dialogWrap);
						}
					});
					tv = (TextView) findViewById(R.id.telephone_tv);
					tv.setText(telephone);
				}

				// The queue number and creation time are written unconditionally, as received.
				tv = (TextView) findViewById(R.id.number_tv);
				tv.setText(queueNum);

				tv = (TextView) findViewById(R.id.createdat_tv);
				tv.setText(createdAt);
			}

		} catch (JSONException e) {
			Toast.makeText(this, "数据解析异常", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the ids of the four views registered in onCreate; any other id is ignored.
		switch (view.getId()) {
		case R.id._logo:
			Intent intentHome = new Intent(this, MainActivity.class);
			// With CLEAR_TOP, when MainActivity is already in the task, the activities above it,
			// this one included, are removed.
			intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentHome);
			break;
		case R.id.header_refresh:
			// A refresh runs the same fetch with the stored id, and parseOrderData overwrites the
			// text views with the new values.
			GetQueueTask task = new GetQueueTask(this, id);
			task.showProgressDialog("正在刷新...");
			task.execute();
			break;
		case R.id.number_disable_btn:
			// The update runs only from confirm; cancel leaves everything as it is.
			AppDialogWrap dialogWrap_disable = new AppDialogWrap() {

				@Override
				public void confirm() {
					UpdateQueueTask updateQueueTask = new UpdateQueueTask(
							PaiHaoDetailActivity.this, id, 2);
					updateQueueTask.showProgressDialog("正在处理...");
					updateQueueTask.execute();
				}

				@Override
				public void cancel() {
				}
			};
			dialogWrap_disable.setMessage("确认要设置此排号无效吗？");
			AppDialog.confirm(this, dialogWrap_disable);
			break;
		case R.id.number_delete_btn:
			// Same confirm-then-update flow as disable, but it sends status 3.
			AppDialogWrap dialogWrap_delete = new AppDialogWrap() {

				@Override
				public void confirm() {
					UpdateQueueTask updateQueueTask = new UpdateQueueTask(
							PaiHaoDetailActivity.this, id, 3);
					updateQueueTask.showProgressDialog("正在处理...");
					updateQueueTask.execute();
				}

				@Override
				public void cancel() {
				}
			};
			dialogWrap_delete.setMessage("确认删除此排号吗？");
			AppDialog.confirm(this, dialogWrap_delete);
			break;
		default:
			break;
		}
	}
}
