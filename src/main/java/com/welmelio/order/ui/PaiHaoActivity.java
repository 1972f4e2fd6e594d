/*
 * Manages a paged list of queue numbers for one seat category, the number currently being called,
 * and calling the next one. On startup the seat categories load first; GetSeatTask picks the first
 * category as currentSeat and only then starts the list and current-number loads, so those
 * requests carry its id, or "" when no category is in use. pageNo and numberList are shared by
 * every loader: each fresh load sets pageNo to 1 so parseJson clears the list, and parseJson
 * advances pageNo after each non-empty page. The adapter holds the same list instance, so
 * parseJson only needs to notify it.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.api.WebService;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.bean.AppDialogWrap;
import com.welmelio.order.bean.IdName;
import com.welmelio.order.bean.QueueNumber;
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

public class PaiHaoActivity extends Activity implements View.OnClickListener{
	/**
	 * Created on the first parseJson call and reused after that; it reads numberList directly.
	 */
	NumbersAdapter adapter = null;
	WPullToRefreshAndLoadMoreListView mPullToRefreshView;
	/**
	 * The next page to request; 1 marks a fresh load and makes parseJson clear the list.
	 */
	int pageNo = 1;
	List<QueueNumber> numberList;
	String TAG="TAG";
	
	/**
	 * seatList stays null unless the server sends a non-empty seat list, and a null currentSeat
	 * makes every request send "" as the seat id.
	 */
	private List<IdName> seatList;
	private IdName currentSeat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paihao_list);
		// Shows the header_refresh view and makes it reload page one.
		initLogout();
		mPullToRefreshView = (WPullToRefreshAndLoadMoreListView) findViewById(R.id.shopping_sheet_lv);
		mPullToRefreshView.setPullToRefreshEnable(true);
		mPullToRefreshView.setPullToLoadMoreEnable(true);
		mPullToRefreshView.setOnLoadMoreListener(new OnLoadMore());
		mPullToRefreshView.setOnRefreshListener(new OnRefresh());
		mPullToRefreshView.setOnItemClickListener(new OnItemClick());
		
		// Seat categories load first; the list and current-number loads start from its
		// handleResult, after currentSeat has been set.
		GetSeatTask task = new GetSeatTask(this);
		task.showProgressDialog("正在加载...");
		task.execute();
		
		findViewById(R.id._logo).setOnClickListener(this);
		findViewById(R.id.queue_seat_layout).setOnClickListener(this);
		findViewById(R.id.callNumber).setOnClickListener(this);
	}
	private void initLogout(){
		View logout = findViewById(R.id.header_refresh);
		logout.setVisibility(View.VISIBLE);
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageNo = 1;
				GetNumbersTask task = new GetNumbersTask(PaiHaoActivity.this);
				task.showProgressDialog("正在刷新...");
				task.execute();
			}
		});
	}
	
    class GetSeatTask extends AsyncNetworkTask<String> {
		public GetSeatTask(Context context) {
			super(context);
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.queryQueueSeatList();
		}

		@Override
		protected void handleResult(String result) {
			// An empty reply returns here, so neither the queue list nor the current number is
			// loaded.
			if (AppUtil.isEmpty(result)) { return; }
			try {
				JSONObject obj = new JSONObject(result);
				int ret = obj.getInt("ret");
				
				if (ret == 0) {
					JSONObject data = obj.getJSONObject("data");
					// The seat selector appears only when "isNeedSeat" is "Y" and a non-empty
					// "seatList" is present. Otherwise currentSeat stays null and requests send ""
					// as the seat id.
					if (Constant.YES.equals(data.getString("isNeedSeat"))) {
						if (data.has("seatList") && data.getJSONArray("seatList").length() > 0) {
							RelativeLayout rl = (RelativeLayout) findViewById(R.id.current_queue_layout);
							rl.setBackgroundResource(R.drawable.preference_first_item);
							
							findViewById(R.id.queue_seat_layout).setVisibility(View.VISIBLE);
							
							JSONArray list = data.getJSONArray("seatList");
							seatList = new ArrayList<IdName>();
							for (int i = 0; i < list.length(); i++) {
								IdName seat = new IdName();
								seat.setId(list.getJSONObject(i).getInt("id"));
								seat.setName(list.getJSONObject(i).getString("name"));
								seatList.add(seat);
							}
							
							// The first category becomes the selection, so for a list whose first
							// entry has id 3, both later requests send "3".
							if(currentSeat == null){
								currentSeat = new IdName();
							}
							currentSeat.setId(seatList.get(0).getId());
							currentSeat.setName(seatList.get(0).getName());
							TextView sc = (TextView) findViewById(R.id.seat_category);
							sc.setText(currentSeat.getName());
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			pageNo = 1;
			GetNumbersTask task = new GetNumbersTask(PaiHaoActivity.this);
			task.showProgressDialog("正在加载...");
			task.execute();
			
			GetCurrentNumberTask task2 = new GetCurrentNumberTask(PaiHaoActivity.this);
			task2.showProgressDialog("正在加载...");
			task2.execute();
		}
	}
    
    /* 网络加载数据类 */
	class GetNumbersTask extends AsyncNetworkTask<String> {
		public GetNumbersTask(Context context) {
			super(context);
		}
		@Override
		protected String doNetworkTask() {
			return searchNumbers();
		}
		@Override
		protected void handleResult(String result) {
			// An empty reply leaves both the list and pageNo unchanged.
			if (!TextUtils.isEmpty(result) ) {
				parseJson(result);
			}
		}
	}
	
	 class GetCurrentNumberTask extends AsyncNetworkTask<String> {
		public GetCurrentNumberTask(Context context) {
			super(context);
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.queryQueueCurrentNumber(currentSeat == null ? "" : String.valueOf(currentSeat.getId()));
		}

		@Override
		protected void handleResult(String result) {
			if (AppUtil.isEmpty(result)) { return; }
			try {
				JSONObject obj = new JSONObject(result);
				if (obj.getInt("ret") == 0) {
					TextView tv = (TextView) findViewById(R.id.current_queue);
					// With a data object, the called number is shown and the button text changes
					// to the next-number label; without one, a no-queue message is shown. A
					// non-zero ret changes nothing.
					if (obj.has("data")) {
						String current = obj.getJSONObject("data").getString("current");
						tv.setText(current);
						
						Button btn = (Button) findViewById(R.id.callNumber);
						btn.setText("下一号");
					} else {
						tv.setText("暂无排号");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	

	private String searchNumbers(){
	    WebService ws = WebServiceFactory.getWebService();
	    // The arguments are the page number, a constant "0", and the seat id or "".
	    return ws.queryQueueNumberList( String.valueOf(pageNo), String.valueOf(0), currentSeat == null ? "" : String.valueOf(currentSeat.getId()));
	}

	/*添加排号信息*/
	private void parseJson(String result) {
		// numberList is created once and never replaced, because the adapter keeps a reference to
		// it.
		if(numberList==null){
			numberList = new ArrayList<QueueNumber>();
		}
		if(pageNo == 1){
			//如果是下啦刷新,先清空数据
			numberList.clear();
		}
		try {
			JSONObject ret = new JSONObject(result);
			int code = ret.getInt("ret");
			// ret 1 shows a no-shop alert; the adapter is still notified below, so a first-page
			// load then shows the cleared list.
			if(code==1){
				AppDialog.alert(this, "您还没有分配店铺，无法使用");
			}else if(code==0){
				JSONArray array = ret.getJSONArray("data");
				// An empty first page shows a no-data alert and leaves pageNo at 1.
				if(pageNo ==1 && array.length() <= 0){
					AppDialog.alert(this,"暂无数据");
				}else{
					for (int i = 0; i < array.length(); i++) {
						QueueNumber number = new QueueNumber();
						JSONObject obj = array.getJSONObject(i);
						number.setId(obj.getInt("id"));				
						// createdAt is parsed with the yyyy-MM-dd HH:mm:ss pattern and stored as
						// the text that AppUtil.getTimeDiff returns for that date.
						number.setCreatedAt(AppUtil.getTimeDiff( TimeUtils.getDate(obj.getString("createdAt"),"yyyy-MM-dd HH:mm:ss")));
						number.setCustomer(obj.getString("customer"));
						number.setNumber(obj.getString("number"));
						numberList.add(number);
					}
					// pageNo advances only after a non-empty page: a first page of 10 rows moves
					// it to 2, and a load-more that returns no rows keeps it at 2, so the next
					// load-more asks for page 2 again.
					if(array.length()>0){
						pageNo++;
					}
				}
			}
		} catch (JSONException e) {
			Toast.makeText(this, "数据解析异常", Toast.LENGTH_LONG).show();
			Log.d(TAG, "json error:"+e.getMessage());
			e.printStackTrace();
		}
		/* 这里通知adapter数据发生变化 */
        if(adapter == null){
        	adapter = new NumbersAdapter(this,numberList);
            mPullToRefreshView.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
	}
	//上啦刷新
	class OnLoadMore implements PullToRefreshAndLoadMoreListView.OnLoadMoreListener {
		@Override
		public Object onLoadingMore() {
			return searchNumbers();
		}
		@Override
		public void onLoadedMore(Object data) {
			if (null != data && !data.equals("") ) {
				parseJson((String)data);
			}
		}
	}
	//下啦刷新
	class OnRefresh implements PullToRefreshAndLoadMoreListView.OnRefreshListener {
        @Override
       public Object onRefreshing() {
        	// Resetting pageNo before the request makes parseJson clear the old rows when the
        	// reply arrives.
        	pageNo = 1;
        	//刷新 第一页数据
            return searchNumbers();
        }
        @Override
        public void onRefreshed(Object data) {
        	if (null != data && !data.equals("") ) {
				parseJson((String)data);
			}
        }
    }
	//列表点击详情
	 class OnItemClick implements AdapterView.OnItemClickListener{
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	Intent intent = new Intent(PaiHaoActivity.this, PaiHaoDetailActivity.class);
	        	// The clicked position is shifted down by one, so the row at position 1 maps to
	        	// numberList index 0. The detail screen receives that number's id under "id".
	        	intent.putExtra("id",numberList.get(position-1).getId());
	        	// Request code 1 is the code that onActivityResult checks before reloading the
	        	// list.
	        	startActivityForResult(intent, 1);
	        }
	   }
	/*排号列表 adapter*/
	class NumbersAdapter extends BaseAdapter{
		Context context;
		List<QueueNumber> numberList;
		
		public NumbersAdapter(Context context,List<QueueNumber> numberList){
			this.context=context;
			this.numberList=numberList;
		}

		@Override
		public int getCount() {
			return numberList.size();
		}

		@Override
		public Object getItem(int position) {
			return numberList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are plain positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 ViewHolder holder = null;
			 QueueNumber info = numberList.get(position);
	            // Rows are recycled: a new row is inflated and its three text views cached in a
	            // ViewHolder tag only when convertView is null.
	            if(convertView==null){
	                holder = new ViewHolder();
	                convertView = LayoutInflater.from(context).inflate(R.layout.queue_number_item, null);
	                holder.createdAt = (TextView) convertView.findViewById(R.id.number_createdAt);
	                holder.customer = (TextView) convertView.findViewById(R.id.queue_customer);
	                holder.number = (TextView) convertView.findViewById(R.id.queue_number);
	                convertView.setTag(holder);
	            }else{
	                holder = (ViewHolder) convertView.getTag();
	            }
	            holder.createdAt.setText(info.getCreatedAt());
	            holder.customer.setText(info.getCustomer());
	            holder.number.setText(info.getNumber());
			return convertView;
		}
		
		class ViewHolder{
			public TextView createdAt;
			public TextView customer;
			public TextView number;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id._logo:
			// CLEAR_TOP returns to an existing MainActivity in the task and removes the activities
			// above it.
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.queue_seat_layout:
			showSeatListDialog(seatList);
			break;
		case R.id.callNumber:
			// Calling the next number starts only after the user confirms this dialog.
			AppDialogWrap wrap = new AppDialogWrap() {
				@Override
				public void confirm() {
					GetNextNumbersTask task = new GetNextNumbersTask(PaiHaoActivity.this);
					task.showProgressDialog("正在叫号...");
					task.execute();
				}

				@Override
				public void cancel() { }
			};
			
			wrap.setMessage("确认开始叫下一号吗？");
			AppDialog.confirm(this, wrap);
			
			break;
		}
	}
	
	class GetNextNumbersTask extends AsyncNetworkTask<String> {
		public GetNextNumbersTask(Context context) {
			super(context);
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.queryNextQueueNumber(currentSeat == null ? "" : String.valueOf(currentSeat.getId()));
		}

		@Override
		protected void handleResult(String result) {
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject ret = new JSONObject(result);
					int code = ret.getInt("ret");
					// ret 1 means no one is waiting; confirming the alert sets the current-number
					// view to the no-queue text.
					if (code == 1) {
						AppDialogWrap wrap = new AppDialogWrap() {
			
							@Override
							public void confirm() {
								TextView tv = (TextView) findViewById(R.id.current_queue);
								tv.setText("暂无排号");
								
							}

							@Override
							public void cancel() {}
						};
						
						wrap.setMessage("暂无等待的排号！");
						AppDialog.alert(PaiHaoActivity.this, wrap);
					} else if (code == 0) {
						// ret 0 means data holds the newly called number. It is final so the
						// dialog callback can show it, and confirming also reloads page one of the
						// list.
						final String current = ret.getString("data");
						
					
						AppDialogWrap wrap = new AppDialogWrap() {
							@Override
							public void confirm() {
								TextView tv = (TextView) findViewById(R.id.current_queue);
								tv.setText(current);
								
								pageNo = 1;
								GetNumbersTask task = new GetNumbersTask(PaiHaoActivity.this);
								task.showProgressDialog("正在刷新...");
								task.execute();
							}

							@Override
							public void cancel() { }
						};
						
						wrap.setMessage("叫号成功，当前排号："+current);
						AppDialog.alert(PaiHaoActivity.this, wrap);
					}
				} catch (JSONException e) {
					// A malformed reply shows a retry alert, and an empty reply shows a
					// network-error alert in the branch below.
					AppDialog.alert(PaiHaoActivity.this, "数据异常，请重试");
				}
			} else {
				AppDialog.alert(PaiHaoActivity.this, "网络异常，请重试");
			}
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Reloads page one after the detail screen, opened with request code 1, returns RESULT_OK.
		if (resultCode == RESULT_OK && requestCode == 1) {
			pageNo = 1;
			GetNumbersTask task = new GetNumbersTask(this);
			task.showProgressDialog("正在刷新...");
			task.execute();
		}
	}
	
	private void showSeatListDialog(final List<IdName> itemsList) {
		final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);
		
		View content = LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);
		((TextView)content.findViewById(R.id.pop_dialog_title)).setText("座席类别");
		
		ListView popList = (ListView) content.findViewById(R.id.pop_list);
		
		// Names are copied in itemsList order, so a clicked position indexes itemsList directly.
		String[] items = new String[itemsList.size()];
		for (int i = 0; i < itemsList.size(); i++) {
			items[i] = itemsList.get(i).getName();
		}

		popList.setAdapter(new ArrayAdapter<String>(this, R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
				
		progressDialog.setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The dialog can be dismissed with back or an outside touch, which leaves the current
		// selection unchanged.
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setCancelable(true);
		
		popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				progressDialog.dismiss();
				
				// Picking a category replaces currentSeat's id and name, updates its label, and
				// reloads page one and the current number for that category.
				if(currentSeat == null){
					currentSeat = new IdName();
				}
				currentSeat.setId(itemsList.get(position).getId());
				currentSeat.setName(itemsList.get(position).getName());
				
				TextView sc = (TextView) findViewById(R.id.seat_category);
				sc.setText(currentSeat.getName());
			
				pageNo = 1;
				GetNumbersTask task1 = new GetNumbersTask(PaiHaoActivity.this);
				task1.showProgressDialog("正在加载...");
				task1.execute();
				
				GetCurrentNumberTask task2 = new GetCurrentNumberTask(PaiHaoActivity.this);
				task2.showProgressDialog("正在加载...");
				task2.execute();
			}
		});

		if (!progressDialog.isShowing()) {
			progressDialog.show();
		} else {
			progressDialog.dismiss();
		}
	}
}
