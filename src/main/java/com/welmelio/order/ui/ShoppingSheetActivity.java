/*
 * Lists orders page by page, with pull-to-refresh and load-more. pageNo is shared state: the
 * header button, a pull refresh and an OK result from the order detail screen each reset it to 1,
 * and a non-empty page advances it. Every fetch path sends its JSON string to parseJson. parseJson
 * clears the list on page 1, appends the parsed orders, builds the adapter once and only notifies
 * it afterwards. Tapping an order opens its detail screen for a result, and the back key opens
 * MainActivity instead of closing this screen.
 */
package com.welmelio.order.ui;

import android.app.Activity;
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
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.api.WebService;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.bean.Order;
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

public class ShoppingSheetActivity extends Activity implements View.OnClickListener{

	WPullToRefreshAndLoadMoreListView mPullToRefreshView; 
	OrdersAdapter adapter = null;
	List<Order> ordersList;
	/**
	 * The page the next request will ask for; it starts at 1.
	 */
	int pageNo = 1;

	String TAG = "TAG";

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// The back key is consumed and opens MainActivity, and this activity is not finished.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			Intent intent = new Intent(ShoppingSheetActivity.this, MainActivity.class);
			startActivity(intent);
			return true;   
		}    
		return super.onKeyDown(keyCode, event);   
	} 


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.shopping_sheet);
		initLogout();
		mPullToRefreshView = (WPullToRefreshAndLoadMoreListView) findViewById(R.id.shopping_sheet_lv);
		mPullToRefreshView.setPullToRefreshEnable(true);
        mPullToRefreshView.setPullToLoadMoreEnable(true);
        mPullToRefreshView.setOnLoadMoreListener(new OnLoadMore());
        mPullToRefreshView.setOnRefreshListener(new OnRefresh());
        mPullToRefreshView.setOnItemClickListener(new OnItemClick());

		GetOrdersTask task = new GetOrdersTask(this);
		task.showProgressDialog("正在加载...");
		task.execute();

		findViewById(R.id._logo).setOnClickListener(this);
	}

	private void initLogout(){
		// Shows the header refresh view and makes it reload from page 1 with a progress dialog.
		View view = findViewById(R.id.header_refresh);
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pageNo = 1;
				GetOrdersTask task = new GetOrdersTask(ShoppingSheetActivity.this);
				task.showProgressDialog("正在刷新...");
				task.execute();
			}
		});
	}

	private String searchOrders(){
		WebService ws = WebServiceFactory.getWebService();

		// Reads pageNo at call time, so callers must set it before calling.
		return ws.getOrders( pageNo, null );
	}

	class GetOrdersTask extends AsyncNetworkTask<String>{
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


	private void parseJson(String json) {
		// The list is created on the first parse, before the adapter that shares it.
		if(ordersList == null)
			ordersList = new ArrayList<Order>();
		
		// A first-page result replaces the list instead of appending to it.
		if(pageNo == 1)
			ordersList.clear();
		
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(json);
			// Only an empty first page triggers the alert, and it returns once the adapter knows the
			// list is empty. An empty later page simply adds nothing.
			if( pageNo == 1 && jsonArray.length() <= 0  ){
				AppDialog.alert(ShoppingSheetActivity.this, "暂无数据");
				if (this.adapter != null) {
					this.adapter.notifyDataSetChanged();
				}
				return;
			}
			
			
			// A missing key throws and stops the loop. Orders already added stay in the list,
			// pageNo does not advance, a toast is shown, and the adapter is still updated below.
			for (int i = 0, size = jsonArray.length(); i < size; i++) {
				Order order = new Order();
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				order.setId( jsonObj.getInt("orderId") );
				order.setConsumeTime( jsonObj.getString("orderDate") );
				order.setStatus( jsonObj.getString("orderStatus") );
				order.setNum( jsonObj.getString("orderNumber") );
				order.setType( jsonObj.getString("orderType") );
				order.setName( jsonObj.getString("customerName") );
				order.setDeliveryStatus( jsonObj.getString("deliveryStatus") );

				ordersList.add(order);
			}
			
			// Only a non-empty page advances the counter: 10 orders on page 2 make the next
			// request page 3, and an empty page 3 leaves it at 3.
			if( jsonArray.length() > 0 )
				pageNo++;
			
		} catch (JSONException e) {
			Toast.makeText(this, "数据解析异常", Toast.LENGTH_LONG).show();
			Log.d(TAG,"json error:"+e.getMessage());
			e.printStackTrace();
		} 

		// The adapter holds the same list object, so later clears and appends show up after
		// notifyDataSetChanged.
		if (this.adapter == null) {
			this.adapter = new OrdersAdapter(this, ordersList);
			mPullToRefreshView.setAdapter(adapter);
		} else {
			this.adapter.notifyDataSetChanged();
		}
	}


	class OnRefresh implements PullToRefreshAndLoadMoreListView.OnRefreshListener {

		@Override
		public Object onRefreshing() {
			// Reset before fetching so that parseJson treats the result as page 1 and clears the
			// list.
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

	class OnLoadMore implements PullToRefreshAndLoadMoreListView.OnLoadMoreListener {

		@Override
		public Object onLoadingMore() {
			// Uses the current pageNo, which points just past the last non-empty page loaded.
			return searchOrders();
		}

		@Override
		public void onLoadedMore(Object result) {
			if (result != null && !result.equals("")) {
				parseJson((String) result);
			}
		}
	}
	
	class OnItemClick implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(ShoppingSheetActivity.this,
					ShoppingSheetDetailActivity.class);
			//最上面的header布局算在第0个布局里，所以算出的index为-1
			Log.d(TAG, (position-1)+",orderId="+ordersList.get(position-1).getId() );
			// Tapping the first order gives position 1, which is list index 0.
			intent.putExtra(Constant.KEY_ORDER, ordersList.get(position - 1));
			startActivityForResult(intent, Constant.REQUEST_ORDER_MANAGE);			
		}
		
	}

	class OrdersAdapter extends BaseAdapter {
		Context context;
		List<Order> ordersList;

		public OrdersAdapter(Context context, List<Order> ordersList) {
			this.context = context;
			this.ordersList = ordersList;
		}

		@Override
		public int getCount() {
			return ordersList.size();
		}

		@Override
		public Object getItem(int position) {
			return ordersList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is just the row position.
			return position;
		}

		class ViewHolder {
			TextView consume_time, status, table, id;
		}

		@Override
		public View getView(int position, View convertView,  ViewGroup parent) {
			Order info = ordersList.get(position);
			ViewHolder holder;

			// A new row view is inflated only when none is recycled; recycled views carry their
			// ViewHolder in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(this.context).inflate(
						R.layout.shopping_sheet_item, null);

				holder.consume_time = (TextView) convertView
						.findViewById(R.id.sheet_time);
				holder.status = (TextView) convertView.findViewById(R.id.sheet_status);
				holder.table = (TextView) convertView.findViewById(R.id.sheet_table);
				holder.id = (TextView) convertView.findViewById(R.id.sheet_id);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The stored time is parsed with the pattern yyyy-MM-dd HH:mm:ss and shown as a time
			// difference.
			holder.consume_time.setText( AppUtil.getTimeDiff(TimeUtils.getDate(info.getConsumeTime(), "yyyy-MM-dd HH:mm:ss") ) );
			holder.status.setText(info.getStatus());
			holder.table.setText(info.getName());
			// Number 12 with type X shows as "12号-X".
			holder.id.setText( info.getNum() +"号-" + info.getType() );

			return convertView;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the order detail screen reloads the list from page 1.
		if( resultCode == Activity.RESULT_OK ){
			if( requestCode == Constant.REQUEST_ORDER_MANAGE ){//需要重新加载订单列表	
				pageNo = 1;
				GetOrdersTask task = new GetOrdersTask(this);
				task.showProgressDialog("正在刷新...");
				task.execute();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id._logo:
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP reuses an existing MainActivity in the task and removes the activities
			// above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}		

	}

}
