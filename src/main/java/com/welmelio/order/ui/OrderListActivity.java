/*
 * Shows a paged list of orders fetched from the web service, optionally filtered by an order
 * status picked from a popup. Several paths share the pageNo counter: the header refresh button,
 * pull-to-refresh, load-more, the status dialog and a RESULT_OK return from the detail screen. All
 * of them except load-more reset it to 1 before calling searchOrders. parseJson then clears the
 * list on page 1, appends the parsed orders and advances pageNo. Tapping a row opens the order
 * detail, or, when started with act "select_order", asks to assign the table passed in the extras
 * to that order.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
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
import com.welmelio.order.tool.PullToRefreshAndLoadMoreListView;
import com.welmelio.order.tool.WPullToRefreshAndLoadMoreListView;
import com.welmelio.order.util.AppUtil;
import com.welmelio.order.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends Activity implements View.OnClickListener {

	/**
	 * Item click positions from this view are one greater than the ordersList index, which is why
	 * every lookup uses position - 1.
	 */
	WPullToRefreshAndLoadMoreListView mPullToRefreshView;
	List<Order> ordersList;
	OrdersAdapter adapter = null;
	/**
	 * Next page to request. It is reset to 1 by refresh paths and incremented by parseJson only
	 * after a non-empty page. After pages 1 and 2 load it is 3, and an empty page 3 leaves it at
	 * 3.
	 */
	int pageNo = 1;
	String TAG = "TAG";
	/**
	 * Null until a status is chosen in showOrderStatusDialog. It is passed unchanged to getOrders
	 * and stays in force for later refreshes and load-more.
	 */
	private Integer orderStatus;
	/**
	 * The value "select_order" switches item clicks into table-assignment mode; it is only read
	 * when a row is clicked.
	 */
	String act;
	Table selectedTable;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens MainActivity instead of finishing, and returning true consumes the key, so
		// this activity is not finished here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(OrderListActivity.this, MainActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopping_sheet);

		initLogout();

		mPullToRefreshView = (WPullToRefreshAndLoadMoreListView) findViewById(R.id.shopping_sheet_lv);
		mPullToRefreshView.setPullToRefreshEnable(true);
		mPullToRefreshView.setPullToLoadMoreEnable(true);
		mPullToRefreshView.setOnLoadMoreListener(new OnLoadMore());
		mPullToRefreshView.setOnRefreshListener(new OnRefresh());
		mPullToRefreshView.setOnItemClickListener(new OnItemClick());

		// The first load runs with pageNo 1 and no status filter.
		GetOrdersTask task = new GetOrdersTask(this);
		task.showProgressDialog("正在加载...");
		task.execute();

		findViewById(R.id._logo).setOnClickListener(this);

		// Extras are read after the task starts, which works because act and selectedTable are
		// only used at item click time.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			act = bundle.getString("act");
			selectedTable = (Table) bundle.get(Constant.KEY_KAITAI_TABLE);
		}

	}

	private void initLogout() {
		View refresh = findViewById(R.id.header_refresh);
		refresh.setVisibility(View.VISIBLE);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resetting to page 1 makes parseJson replace the list rather than append to it.
				pageNo = 1;
				GetOrdersTask task = new GetOrdersTask(OrderListActivity.this);
				task.showProgressDialog("正在刷新...");
				task.execute();
			}
		});

		findViewById(R.id.header_menu).setOnClickListener(this);
	}

	private String searchOrders() {
		WebService ws = WebServiceFactory.getWebService();
		return ws.getOrders(pageNo, orderStatus);
	}

	/**
	 * The current pageNo decides whether the list is replaced or extended, so it must still name
	 * the page just fetched when this runs.
	 */
	private void parseJson(String returnInfo) {
		if (ordersList == null) {
			ordersList = new ArrayList<Order>();
		}

		// The list is cleared before parsing, so if a first page fails to parse, the list is left
		// holding only the rows read before the error.
		if (pageNo == 1) {
			ordersList.clear();
		}

		try {
			JSONArray result = new JSONArray(returnInfo);

			if (pageNo == 1) {
				// With an empty first page the list is already empty, so the user sees an empty
				// list plus a no-data alert.
				if (result.length() <= 0) {
					// the list was cleared above, so the adapter has to know
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					AppDialog.alert(OrderListActivity.this, "暂无数据");
					return;
				}
			}

			for (int i = 0; i < result.length(); i++) {
				Order order = new Order();
				JSONObject obj = result.getJSONObject(i);
				order.setId(obj.getInt("orderId"));
				order.setConsumeTime(obj.getString("orderDate"));
				order.setStatus(obj.getString("orderStatus"));
				order.setNum(obj.getString("orderNumber"));
				order.setType(obj.getString("orderType"));
				order.setName(obj.getString("customerName"));
				order.setDeliveryStatus(obj.getString("deliveryStatus"));
				ordersList.add(order);

			}

			// Advancing only on a non-empty page makes the next load-more ask for the same page
			// again.
			if (result.length() > 0) {
				pageNo++;
			}

		} catch (JSONException e) {
			Toast.makeText(OrderListActivity.this, "数据解析异常", Toast.LENGTH_LONG).show();
			Log.d(TAG, "json error:" + e.getMessage());
			e.printStackTrace();
		}

		// The adapter is created on the first parse and keeps this same list instance. ordersList
		// is never reassigned after that, so notifyDataSetChanged picks up every later change.
		if (adapter == null) {
			adapter = new OrdersAdapter(OrderListActivity.this, ordersList);
			mPullToRefreshView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches startActivityForResult in OnItemClick. The detail screen
		// returning RESULT_OK triggers a reload from the first page.
		if (resultCode == Activity.RESULT_OK && requestCode == Constant.REQUEST_ORDER_MANAGE) {
			pageNo = 1;
			GetOrdersTask task = new GetOrdersTask(this);
			task.showProgressDialog("正在刷新...");
			task.execute();
		}
	}

	/**
	 * Fetches the current page through searchOrders; a null or empty response is ignored without
	 * any message.
	 */
	class GetOrdersTask extends AsyncNetworkTask<String> {

		public GetOrdersTask(Context context) {
			super(context);
		}

		@Override
		protected String doNetworkTask() {
			return searchOrders();
		}

		@Override
		protected void handleResult(String result) {
			if (!TextUtils.isEmpty(result)) {
				parseJson(result);
			}
		}
	}

	class OrdersAdapter extends BaseAdapter {

		Context context;
		/**
		 * The same list object as the activity's ordersList, shared so that parseJson changes show
		 * without rebuilding the adapter.
		 */
		List<Order> ordersList;

		public OrdersAdapter(Context c, List<Order> l) {
			context = c;
			ordersList = l;
		}

		@Override
		public int getCount() {
			return this.ordersList.size();
		}

		@Override
		public Object getItem(int position) {
			return ordersList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Order info = this.ordersList.get(position);

			// A recycled row already carries its ViewHolder in its tag, so inflating and lookups
			// happen only for new rows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = (LayoutInflater.from(this.context)).inflate(R.layout.shopping_sheet_item, null);
				holder.consume_time = (TextView) convertView.findViewById(R.id.sheet_time);
				holder.status = (TextView) convertView.findViewById(R.id.sheet_status);
				holder.table = (TextView) convertView.findViewById(R.id.sheet_table);
				holder.id = (TextView) convertView.findViewById(R.id.sheet_id);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The order date string is parsed with this exact pattern before AppUtil.getTimeDiff
			// formats it.
			holder.consume_time.setText(AppUtil.getTimeDiff(TimeUtils.getDate(info.getConsumeTime(),
					"yyyy-MM-dd HH:mm:ss")));
			holder.status.setText(info.getStatus());
			holder.table.setText(info.getName());
			// For example, number "12" and type "A" display as "12号-A".
			holder.id.setText(info.getNum() + "号-" + info.getType());
			return convertView;
		}

		class ViewHolder {
			TextView consume_time;
			TextView status;
			TextView table;
			TextView id;
		}

	}

	/**
	 * Unlike the refresh paths, load-more keeps pageNo, so it fetches the next page and parseJson
	 * appends it.
	 */
	class OnLoadMore implements PullToRefreshAndLoadMoreListView.OnLoadMoreListener {

		@Override
		public Object onLoadingMore() {
			return searchOrders();
		}

		@Override
		public void onLoadedMore(Object result) {
			if (result != null && !result.equals("")) {
				parseJson((String) result);
			}
		}
	}

	class OnRefresh implements PullToRefreshAndLoadMoreListView.OnRefreshListener {

		@Override
		public Object onRefreshing() {
			// The reset happens before the fetch so the request and parseJson both see page 1.
			pageNo = 1;
			return searchOrders();
		}

		@Override
		public void onRefreshed(Object result) {
			if (result != null && !result.equals("")) {
				parseJson((String) result);
			}
		}
	}

	class OnItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// In select mode selectedTable must have been supplied in the extras, since its id is
			// read below without a check.
			if ("select_order".equals(act)) {

				final int orderId = ordersList.get(position - 1).getId();
				final int tableId = selectedTable.getId();

				AppDialogWrap confirm = new AppDialogWrap() {
					@Override
					public void confirm() {
						// The assignment request is sent only after the user confirms; cancel does
						// nothing.
						SetOrderTableTask task = new SetOrderTableTask(OrderListActivity.this, orderId, tableId);
						task.showProgressDialog("正在设置...");
						task.execute();
					}

					@Override
					public void cancel() {
					}
				};
				confirm.setMessage("确定要给此订单安排台号吗？");
				AppDialog.confirm(OrderListActivity.this, confirm);

			} else {
				// The detail screen is started for a result so that a RESULT_OK return reloads the
				// list from page 1 in onActivityResult.
				Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
				Log.d(TAG, (position - 1) + "," + "orderId=" + ordersList.get(position - 1).getId());
				intent.putExtra(Constant.KEY_ORDER, ordersList.get(position - 1));
				startActivityForResult(intent, Constant.REQUEST_ORDER_MANAGE);
			}
		}
	}

	private void showOrderStatusDialog() {

		final Dialog popDialog = new Dialog(OrderListActivity.this, R.style.MyDialogStyle);
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.pop_dialog, null);
		TextView title = (TextView) v.findViewById(R.id.pop_dialog_title);
		title.setText("订单状态");
		ListView list = (ListView) v.findViewById(R.id.pop_list);
		final String str[] = { "未确认", "已确认", "已无效", "配送中", "已完成" };
		// This array runs parallel to the labels: index i of the tapped label selects status[i],
		// so tapping "配送中" at index 3 sets orderStatus to 4.
		final Integer[] status = { 0, 1, 2, 4, 5 };
		list.setAdapter(new ArrayAdapter<String>(OrderListActivity.this, R.layout.pop_dialog_item,
				R.id.pop_dialog_item_tv, str));
		popDialog.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		popDialog.setCanceledOnTouchOutside(true);
		popDialog.setCancelable(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popDialog.dismiss();
				// A new filter restarts paging from page 1.
				orderStatus = status[position];
				pageNo = 1;
				GetOrdersTask task = new GetOrdersTask(OrderListActivity.this);
				task.showProgressDialog("正在加载...");
				task.execute();
			}
		});

		if (!popDialog.isShowing()) {
			popDialog.show();
		} else {
			popDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_menu:
			showOrderStatusDialog();
			break;
		case R.id._logo:
			// CLEAR_TOP removes activities stacked above an existing MainActivity in the task
			// instead of adding another copy.
			Intent intent = new Intent(OrderListActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 设置订单台号
	 */
	class SetOrderTableTask extends AsyncNetworkTask<String> {
		/**
		 * The ids are captured when the user confirms and sent with the request.
		 */
		private int orderId;
		private int tableId;

		public SetOrderTableTask(Context context, int orderId, int tableId) {
			super(context);
			this.orderId = orderId;
			this.tableId = tableId;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.setOrderTable(orderId, tableId);
		}

		@Override
		protected void handleResult(String result) {
			if (!TextUtils.isEmpty(result)) {
				try {
					// A reply without an integer "ret" throws JSONException and shows the retry
					// alert. ret 1 reports an order that is not in-store, ret 0 is success, and
					// any other value shows nothing.
					int ret = new JSONObject(result).getInt("ret");
					if (ret == 1) {
						AppDialog.alert(OrderListActivity.this, "此订单非店内订单，不支持安排台号");
					} else if (ret == 0) {

						// Confirming the success message opens the detail screen with an Order
						// that carries only the id. It is started without a result, so the list is
						// not reloaded afterwards.
						AppDialogWrap wrap = new AppDialogWrap() {

							@Override
							public void confirm() {
								Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
								Order o = new Order();
								o.setId(orderId);
								intent.putExtra(Constant.KEY_ORDER, o);
								OrderListActivity.this.startActivity(intent);
							}

							@Override
							public void cancel() {

							}
						};
						wrap.setMessage("台号设置成功！");
						AppDialog.alert(OrderListActivity.this, wrap);

					}
				} catch (JSONException e) {
					AppDialog.alert(OrderListActivity.this, "请求失败，请重试");
				}
			} else {
				AppDialog.alert(OrderListActivity.this, "请求失败，请重试");
			}
		}
	}

}
