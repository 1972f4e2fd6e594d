/*
 * Shows the shop's tables as a grid and acts on a tapped table according to the mode integer
 * passed in the intent under KEY_HUANTAI. onCreate reads that mode. In modes that can check out,
 * it first fires CheckAuthTask to fill checkOutAccess. It then starts GetTableListTask, whose
 * reply parseJson filters into the list shown by GridViewAdapter. The item listener reads that
 * same list and flag: picking modes return the table as the result, checkout mode confirms and
 * runs GetOrderTask, order-placing mode runs SetOrderTableTask, and the default mode opens an
 * option dialog for a free or occupied table. Each server call is an AsyncNetworkTask subclass
 * that fetches a JSON string in doNetworkTask and reacts to it in handleResult.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.api.WebService;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.bean.AppDialogWrap;
import com.welmelio.order.bean.Order;
import com.welmelio.order.bean.Table;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AsyncNetworkTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KaitaiActivity extends Activity implements OnClickListener {
	/**
	 * Log tag used only when the raw table-list reply is logged.
	 */
	String TAG="TAG";
	
	GridView gridView;
	/**
	 * Rebuilt by each parseJson that gets a JSON array, and null before that; the item listener
	 * indexes it by grid position.
	 */
	List<Table> list;
	/**
	 * Read with -1 as the fallback; a value matching no mode constant takes the default branches
	 * in both switches.
	 */
	int flag;//0：退菜标识，1：换台标识，2：开台标识，3：结账标识，4：选择安排订单的台号
	/**
	 * Starts false and becomes true only when CheckAuthTask gets a parseable reply with accessable
	 * true. Null, empty or malformed replies leave checkout refused.
	 */
	Boolean checkOutAccess = false;
	/**
	 * Read only in SET_TABLE mode, where a missing extra gives 0; in the other modes it stays null
	 * and the branch that reads it is never reached.
	 */
	Integer orderId = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kaitai);
		
		flag = getIntent().getIntExtra(Constant.KEY_HUANTAI, -1);
		
		gridView = (GridView) findViewById(R.id.grid_view);
		gridView.setOnItemClickListener(listener);
		
		// The permission check runs in the modes that offer checkout (3 and the default). It is
		// queued before the table list request, so its reply is in before a table can be tapped.
		if(flag != Constant.PRE_TABLE && flag != Constant.NEW_TABLE && flag != Constant.SET_TABLE){
			// The id is sent as-is to checkAccountAuth, and handleResult only acts when it equals
			// this same literal.
			new CheckAuthTask(KaitaiActivity.this, "3-6-4").execute();
		}else if(flag == Constant.SET_TABLE){
			orderId = getIntent().getIntExtra(Constant.KEY_ORDER_ID, 0);
		}
		
		// The table list is fetched in every mode; the progress text is set before execute is
		// called.
		GetTableListTask task = new GetTableListTask(KaitaiActivity.this);
		task.showProgressDialog("正在获取...");
		task.execute();
		findViewById(R.id._logo).setOnClickListener(this);
	}
	
	/**
	 * Asks the server whether the account holds the given auth id; the reply is read as a JSON
	 * object with a boolean accessable.
	 */
	class CheckAuthTask extends AsyncNetworkTask<String>{
		private String authId = null;
		public CheckAuthTask(Context context, String authId) {
			super(context);
			this.authId = authId;
		}

		@Override
		protected String doNetworkTask() {
			WebService service = WebServiceFactory.getWebService();
			return service.checkAccountAuth(authId);
		}

		@Override
		protected void handleResult(String result) {
			// Only the "3-6-4" id changes state here. A JSONException is ignored, so access stays
			// as it was. The refusal is told on opening only in checkout mode.
			if(result != null && !result.equals("")){
				try {
					JSONObject json = new JSONObject(result);
					boolean hasAuth = json.getBoolean("accessable");
					if("3-6-4".equals(authId)){
						checkOutAccess = hasAuth;
						if(!hasAuth && flag == Constant.JIEZHANG_TABLE){
							AppDialog.alert(KaitaiActivity.this, "您没有结账权限");
						}
					}
				} catch (JSONException e) {
				}
			}
		}
		
	}

	OnItemClickListener listener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// pos indexes list directly, which matches the grid because the adapter was built on
			// this same list and getItemId returns the position.
			final Table selectedTable = list.get(pos);
			switch (flag) {
			// No break: flag 0 falls through to the flag-1 branch, so both picking modes hand the
			// tapped table back as the KEY_HUANTAI result and close.
			case Constant.PRE_TABLE://flag=0退菜
				
			case Constant.NEW_TABLE://flag=1换台
				Intent data = new Intent();
				data.putExtra(Constant.KEY_HUANTAI, selectedTable);
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
			case Constant.JIEZHANG_TABLE:
				
				// Checked again at tap time because the opening alert is only a notice; a missing,
				// failed or unparsed auth reply leaves this false and blocks checkout.
				if(!checkOutAccess){
					AppDialog.alert(KaitaiActivity.this, "您没有结账权限");
					break;
				}
				
				AppDialogWrap act = new AppDialogWrap(){

					@Override
					public void confirm() {
						// act 0 makes GetOrderTask open OrderCheckoutActivity for the table's
						// current order.
						GetOrderTask task = new GetOrderTask(KaitaiActivity.this, selectedTable.getId(), 0);
						task.showProgressDialog("正在加载...");
						task.execute();
					}

					@Override
					public void cancel() {
					}};
					
				act.setMessage("确定此台号需要结账吗？");
				AppDialog.confirm(KaitaiActivity.this, act);
				break;
			case Constant.SET_TABLE:
				AppDialogWrap confirmDialog = new AppDialogWrap(){

					@Override
					public void confirm() {
						// orderId is the Integer field, unboxed here; in this mode onCreate has
						// already set it.
						SetOrderTableTask task = new SetOrderTableTask(KaitaiActivity.this, orderId, selectedTable.getId());
						task.showProgressDialog("正在设置...");
						task.execute();
					}

					@Override
					public void cancel() {
					}
					
				};
				confirmDialog.setMessage("确认要将订单安排到此台号吗？");
				AppDialog.confirm(KaitaiActivity.this, confirmDialog);
				
				break;
			default:
				// Default mode lists every table: free ones offer ordering or attaching an order,
				// occupied ones offer checkout, editing goods and release.
				if(!selectedTable.isInUse())//台桌未使用
					showTableCreateOption(selectedTable);
				else//台桌已使用
					showTableOption(selectedTable);
				break;
			}

		}
	};
	
	/**
	 * Attaches an order to a table on the server. ret 1 means the order is not an in-store order.
	 * ret 0 shows a success alert whose confirm opens OrderDetailActivity with an Order carrying
	 * only the id. Other ret values show nothing.
	 */
	class SetOrderTableTask extends AsyncNetworkTask<String>{

		private int orderId;
		private int tableId;
		
		public SetOrderTableTask(Context context, int orderId, int tableId) {
			super(context);
			this.orderId = orderId;
			this.tableId = tableId;
		}

		@Override
		protected String doNetworkTask() {
			WebService service = WebServiceFactory.getWebService();
			return service.setOrderTable(orderId, tableId);
		}

		@Override
		protected void handleResult(String result) {
			if(!TextUtils.isEmpty(result)){
				try {
					JSONObject json = new JSONObject(result);
					int ret = json.getInt("ret");
					if(ret == 1){
						AppDialog.alert(KaitaiActivity.this, "此订单非店内订单，不支持安排台号");
					}else if(ret == 0){
						AppDialogWrap wrap = new AppDialogWrap(){

							@Override
							public void confirm() {
								Intent i = new Intent(KaitaiActivity.this, OrderDetailActivity.class);
								Order order = new Order();
								order.setId(SetOrderTableTask.this.orderId);
								i.putExtra(Constant.KEY_ORDER, order);
								startActivity(i);
							}

							@Override
							public void cancel() {
							}
							
						};
						wrap.setMessage("台号设置成功！");
						AppDialog.alert(KaitaiActivity.this, wrap);
					}
				} catch (JSONException e) {
					// A reply that is not JSON or lacks ret gets the same retry alert as an empty
					// reply.
					AppDialog.alert(KaitaiActivity.this, "请求失败，请重试");
				}
			}else{
				AppDialog.alert(KaitaiActivity.this, "请求失败，请重试");
			}
		}
		
	}
	
	/**
	 * Looks up the open order of a table and opens the next screen. act 0 opens checkout; act 1
	 * opens GoodsListActivity with KEY_MODIFY_MENUS true to edit the goods; any other act does
	 * nothing.
	 */
	class GetOrderTask extends AsyncNetworkTask<String> {
		int tableId, act;
		public GetOrderTask(Context context, int tableId, int act) {
			super(context);
			this.tableId = tableId;
			this.act = act;
		}
		@Override
		protected String doNetworkTask() {
			WebService service = WebServiceFactory.getWebService();
			return service.getTableOrder(tableId);
		}

		@Override
		protected void handleResult(String result) {
			if(result != null && !result.equals("")){
				try {
					JSONObject json = new JSONObject(result);
					// ret 1 means the table was already settled, so the user is asked to refresh.
					// JSON errors are only printed, so a bad reply shows nothing.
					if(json.getInt("ret") == 1){
						AppDialog.alert(KaitaiActivity.this, "此桌已被结账，请刷新重试");
					}else if(json.getInt("ret") == 0){
						int orderId = json.getJSONObject("data").getInt("orderId");
						if(act == 0){
							Intent intent = new Intent(KaitaiActivity.this, OrderCheckoutActivity.class);
							intent.putExtra(Constant.KEY_ORDER_ID, orderId);
							startActivity(intent);
						}else if(act == 1){
							Intent intent = new Intent(KaitaiActivity.this, GoodsListActivity.class);
							intent.putExtra(Constant.KEY_MODIFY_MENUS, true);
							intent.putExtra(Constant.KEY_ORDER_ID, orderId);
							startActivity(intent);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Expects a JSON array of objects with id, name and status; status equal to Constant.YES marks
	 * a table occupied. Each mode keeps only the tables it can act on: occupied ones for 0 and
	 * checkout, free ones for 1 and order placing, all otherwise. Example: with two occupied
	 * tables and one free table, checkout mode shows two cells plus the toast, while mode 1 shows
	 * one cell.
	 */
	private void parseJson(String result) {
		
		try {
			JSONArray arr = new JSONArray(result);
			list = new ArrayList<Table>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				Table t = new Table();
				// A missing key or wrong type throws JSONException, which aborts the whole parse
				// with the data-error toast even after earlier tables were read.
				t.setId(o.getInt("id"));
				t.setNum(o.getString("name"));
				if (o.getString("status").equals(Constant.YES)) {//此台有客人
					t.setInUse(true);
				} else {//此台未使用
					t.setInUse(false);
				}
				switch (flag) {
				case Constant.PRE_TABLE:
					if(t.isInUse())//如果此台有客人，则加入list
						list.add(t);
					break;
				case Constant.NEW_TABLE:
					if(!t.isInUse())//如果此台空闲，则加入list
						list.add(t);
					break;
				case Constant.JIEZHANG_TABLE:
					if(t.isInUse())//如果此台有客人，则加入list
						list.add(t);
					break;
				case Constant.SET_TABLE:
					if(!t.isInUse())//如果此台空闲，则加入list
						list.add(t);
					break;
				default:
					list.add(t);
					break;
				}
				
			}
			// An empty filtered list leaves the grid adapter unchanged and shows a no-data alert
			// instead.
			if(list.size() > 0){
				gridView.setAdapter(new GridViewAdapter(KaitaiActivity.this, list));
				if(flag == Constant.JIEZHANG_TABLE){//结账模式下加此提示
					showToast("请选择需要结账的台号");
				}
			}
			else
				AppDialog.alert(this, "暂无数据");
		} catch (JSONException e) {
			showToast("数据异常");
			e.printStackTrace();
		}

	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Cells reuse the recycled view with a ViewHolder tag, so findViewById runs only when a cell
	 * is first inflated.
	 */
	class GridViewAdapter extends BaseAdapter {
		List<Table> list;
		Context context;

		public GridViewAdapter(Context context, List<Table> list) {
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
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View cell, ViewGroup arg2) {
			final Table bean = list.get(pos);
			ViewHolder holder;
			if (cell == null) {
				holder = new ViewHolder();
				cell = View.inflate(context, R.layout.grid_item, null);
				holder.iv = (ImageView) cell.findViewById(R.id.grid_bg);
				holder.tv = (TextView) cell.findViewById(R.id.grid_text);
				cell.setTag(holder);
			} else {
				holder = (ViewHolder) cell.getTag();
			}
			// Both backgrounds are set on every bind because a recycled cell may still carry the
			// other table's state; occupied tables get grid_item_invalid.
			if (bean.isInUse()) {//在使用中
				holder.iv.setImageResource(R.drawable.grid_item_invalid);
			} else {
				holder.iv.setImageResource(R.drawable.grid_item);
			}
			holder.tv.setText(bean.getNum());

			return cell;
		}

		class ViewHolder {
			ImageView iv;
			TextView tv;
		}
	}

	/**
	 * Fetches the table list. A null or empty reply gives a network-error toast; anything else
	 * goes to parseJson. Also reused to refresh the grid after a release.
	 */
	class GetTableListTask extends AsyncNetworkTask<String> {

		public GetTableListTask(Context context) {
			super(context);
		}

		@Override
		protected String doNetworkTask() {
			WebService service = WebServiceFactory.getWebService();
			return service.getTableList();
		}

		@Override
		protected void handleResult(String result) {
			if (!TextUtils.isEmpty(result)) {
				Log.d(TAG, result);
				parseJson(result);
			}else{
				showToast("网络异常");
			}

		}

	}
	
	/**
	 * Frees an occupied table. ret 0 shows a success alert whose confirm reloads the table list;
	 * ret 1 means the order on it is not paid yet. Other ret values and bad JSON show nothing.
	 */
	class ReleaseTableTask extends AsyncNetworkTask<String>{
		int tableId;
		public ReleaseTableTask(Context context, int tableId) {
			super(context);
			this.tableId = tableId;
		}

		@Override
		protected String doNetworkTask() {
			WebService service = WebServiceFactory.getWebService();
			return service.releaseTable(tableId);
		}

		@Override
		protected void handleResult(String result) {
			if(result != null && !result.equals("")){
				try {
					JSONObject json = new JSONObject(result);
					if(json.getInt("ret") == 0){//台号释放成功
						AppDialogWrap act = new AppDialogWrap(){

							@Override
							public void confirm() {
								GetTableListTask task = new GetTableListTask(KaitaiActivity.this);
								task.showProgressDialog("正在刷新...");
								task.execute();
							}

							@Override
							public void cancel() {
							}};
						act.setMessage("设置成功！");
						AppDialog.alert(KaitaiActivity.this, act);
					}else if(json.getInt("ret") ==	1){//订单未结账，不能空出
						AppDialog.alert(KaitaiActivity.this, "此订单还没有结账，不能空出");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Builds a three-row dialog for an occupied table. Row positions follow the strings array: 0
	 * is checkout, guarded by checkOutAccess and confirmed; 1 is editing goods via GetOrderTask
	 * act 1; 2 is release after confirmation.
	 */
	private void showTableOption(final Table selectedTable){
		final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);
		
		View v = LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);
		
		TextView tv_title = (TextView) v.findViewById(R.id.pop_dialog_title);
		tv_title.setText("台已占用，选择其它操作");
		
		ListView lv = (ListView) v.findViewById(R.id.pop_list);
		
		String[] strings = new String[]{"订单结账","修改商品","空出台号"};
				
		ArrayAdapter adapter = new ArrayAdapter(KaitaiActivity.this,
				R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, strings);
		lv.setAdapter(adapter);
		
		progressDialog.setContentView(v, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setCancelable(true);
		
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Dismissed first so that the follow-up alert or confirm dialog appears on its
				// own.
				progressDialog.dismiss();
				if (position == 0) {//orderCheckout
					if(!checkOutAccess){
						AppDialog.alert(KaitaiActivity.this, "您没有结账权限");
						return;
					}
					AppDialogWrap act = new AppDialogWrap() {

						@Override
						public void confirm() {
							GetOrderTask task = new GetOrderTask(KaitaiActivity.this, selectedTable.getId(), 0);
							task.showProgressDialog("正在加载...");
							task.execute();
						}

						@Override
						public void cancel() {
						}
					};
					act.setMessage("确定此台号需要结账吗？");
					AppDialog.confirm(KaitaiActivity.this, act);
				}else if(position == 1){//换菜
					GetOrderTask task = new GetOrderTask(KaitaiActivity.this, selectedTable.getId(), 1);
					task.showProgressDialog("正在加载...");
					task.execute();
				}else if(position == 2){//清台
					AppDialogWrap act = new AppDialogWrap(){

						@Override
						public void confirm() {
							ReleaseTableTask task = new ReleaseTableTask(KaitaiActivity.this, selectedTable.getId());
							task.showProgressDialog("正在加载...");
							task.execute();
						}

						@Override
						public void cancel() {
						}};
					act.setMessage("确定将此台号设置成空闲吗？");
					AppDialog.confirm(KaitaiActivity.this, act);
				}
			}
		
		});
		// The dialog was created in this call and has not been shown yet, so this branch shows it.
		if(!progressDialog.isShowing())
			progressDialog.show();
		else
			progressDialog.dismiss();
	}
	
	/**
	 * Builds a two-row dialog for a free table. Row 0 opens GoodsListActivity to order for it. Row
	 * 1 opens OrderListActivity with act select_order to pick an existing order. Both pass the
	 * table under KEY_KAITAI_TABLE.
	 */
	private void showTableCreateOption(final Table selectedTable) {
		final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);
		
		View v = LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);
		
		
		TextView tv_title = (TextView) v.findViewById(R.id.pop_dialog_title);
		tv_title.setText("开台选择");
		
		ListView lv = (ListView) v.findViewById(R.id.pop_list);
		
		
		String[] strings = new String[]{"立即下单","选择订单"};
				
		ArrayAdapter adapter = new ArrayAdapter(KaitaiActivity.this,
				R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, strings);
		lv.setAdapter(adapter);
		
		progressDialog.setContentView(v, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setCancelable(true);
		
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				progressDialog.dismiss();
				if (position == 0) {
					Intent in = new Intent(KaitaiActivity.this, GoodsListActivity.class);
					in.putExtra(Constant.KEY_KAITAI_TABLE, selectedTable);
					startActivity(in);
				}else if(position == 1){
					Intent in = new Intent(KaitaiActivity.this, OrderListActivity.class);
					in.putExtra(Constant.KEY_KAITAI_TABLE, selectedTable);
					in.putExtra("act", "select_order");
					startActivity(in);
				}
			}
		
		});
		if(!progressDialog.isShowing())
			progressDialog.show();
		else
			progressDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id._logo:
			Intent intent = new Intent(KaitaiActivity.this, MainActivity.class);
			// With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the activities
			// above it, including this one, are closed rather than a new copy being stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		default:
			break;
		}
		
	}

}
