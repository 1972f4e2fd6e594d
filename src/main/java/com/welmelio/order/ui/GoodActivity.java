/*
 * Shows a grid of goods for a table, lets the user check goods into a cart, and then either starts
 * a new order or submits changes to an existing one. getList starts a GetGoodListTask, whose
 * result goes to parseJson; that fills imageList, marks goods already in the cart, and refreshes
 * the grid adapter and the cart badge. The list selected is shared by the grid, the cart drawer's
 * OrderAdapter and order submission, so every change to it is followed by refreshShoppingView and
 * the matching notifyDataSetChanged calls. Scroll callbacks record the visible range, and a
 * handler message then frees bitmaps outside it. Category filtering and the search box both feed
 * back into getList or narrow the grid's list.
 */
package com.welmelio.order.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.api.WebService;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.bean.AppDialogWrap;
import com.welmelio.order.bean.Good;
import com.welmelio.order.bean.IdName;
import com.welmelio.order.bean.Order;
import com.welmelio.order.bean.Table;
import com.welmelio.order.loadimage.ImageLoader;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AppListView;
import com.welmelio.order.tool.AsyncNetworkTask;
import com.welmelio.order.tool.GoodsFilterAdapter;
import com.welmelio.order.tool.PullToRefreshView;
import com.welmelio.order.tool.PullToRefreshView.OnFooterRefreshListener;
import com.welmelio.order.tool.PullToRefreshView.OnHeaderRefreshListener;
import com.welmelio.order.util.AppUtil;
import com.welmelio.order.util.SerializableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The activity itself handles grid scrolling, pull-to-refresh at both ends and the header button
 * clicks.
 */
public class GoodActivity extends Activity implements OnScrollListener,
		OnHeaderRefreshListener, OnFooterRefreshListener, OnClickListener {
	private GridView mGridView;
	/**
	 * Every loaded good. MyAdapter may temporarily point at a narrower search result list instead,
	 * so code that must see everything uses this field.
	 */
	private List<Good> imageList = new ArrayList<Good>();
	/**
	 * The visible range from onScroll, read later by releseImage to decide which bitmaps to free.
	 */
	private int firstVisibleItem;
	private int lastVisibleItem;
	private int totalItemCount;
	/**
	 * Width of one square grid image, half the screen less 20 px; on a 1080 px screen this gives
	 * (1080 - 20) / 2 = 530.
	 */
	private int imageWidth;
	private int screenWidth;
	private MyAdapter myAdapter;
	ImageLoader imageLoader;
	/**
	 * Set true when the scroll state changes and false by each onScroll, so a queued UPDATE frees
	 * images only if no scroll came in between.
	 */
	boolean isScrollDone = true;
	private final int UPDATE = 0;
	PullToRefreshView mPullToRefreshView;
	/**
	 * The cart. It holds the same Good objects as imageList, so a good's checked flag and amount
	 * are seen by both the grid and the cart.
	 */
	private ArrayList<Good> selected = new ArrayList<Good>();
	float selected_sum = 0;
	String[] colums = { Media.DATA };
	File file;
	Table kaitaiTable;
	TextView shoppingCar;
	TextView shoppingCarAmount;
	String TAG = "TAG";
	/**
	 * Next page to request: reset to 1 for a fresh load, advanced by parseJson after each
	 * non-empty page.
	 */
	int pageNo = 1;
	private GoodsFilterAdapter<Good> searchFilter;
	OrderAdapter adapter = null;
	private SlidingDrawer cartSilding;
	private ImageView cartArrow;
	AppListView cartGoodsList;
	boolean initial = true; // 首次加载商品列表前为true

	List<IdName> categoryList;

	/**
	 * Current category filter; null means no filter and is sent as id -1.
	 */
	IdName category;

	/**
	 * Handles the UPDATE message posted by onScrollStateChanged, freeing off-screen images once
	 * scrolling has settled.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE:
				if (isScrollDone) {
					releseImage();
				}
				break;

			}
		}

	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods);

		// The table is only passed on to OrderGenerateActivity when a new order is made.
		kaitaiTable = (Table) getIntent().getSerializableExtra(
				Constant.KEY_KAITAI_TABLE);
		shoppingCar = (TextView) findViewById(R.id.shopping_car);
		shoppingCarAmount = (TextView) findViewById(R.id.shopping_car_amount);
		findViewById(R.id.shopping_car_contain).setOnClickListener(this);
		findViewById(R.id._logo).setOnClickListener(this);
		findViewById(R.id.header_search).setOnClickListener(this);
		findViewById(R.id.header_menu).setOnClickListener(this);
		findViewById(R.id.generate_order).setOnClickListener(this);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		// Leaves 20 px of the screen width for spacing between and around the two columns.
		imageWidth = (screenWidth - 20) / 2;
		imageLoader = new ImageLoader(this);
		mGridView = (GridView) findViewById(R.id.grid_view);
		mGridView.setOnScrollListener(this);
		myAdapter = new MyAdapter(this, imageList);
		mGridView.setAdapter(myAdapter);
		mGridView.setOnItemClickListener(new OnItemClick());
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		findViewById(R.id.search_clear).setOnClickListener(
				new OnClickListener() {
					public void onClick(View arg0) {
						searchET.setText("");
					}
				});
		// The load started here reaches parseJson, which reads modifyMenus and needToModifyGoods;
		// both are assigned at the end of onCreate.
		getList(true);

		cartSilding = (SlidingDrawer) findViewById(R.id.cartSilding);
		cartArrow = (ImageView) findViewById(R.id.shopping_car_arrow);
		cartSilding.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			public void onDrawerClosed() {
				// The drawer is hidden while closed and made visible again only just before
				// animateOpen.
				cartSilding.setVisibility(View.GONE);
				cartArrow.setImageResource(R.drawable.cart_arrow_up);
			}
		});

		cartSilding.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			public void onDrawerOpened() {
				cartArrow.setImageResource(R.drawable.cart_arrow_down);
			}
		});

		cartGoodsList = (AppListView) findViewById(R.id.cartGoodsList);
		// The cart adapter wraps the selected list itself, so it needs notifyDataSetChanged after
		// any add or remove.
		adapter = new OrderAdapter(this, selected);
		cartGoodsList.setAdapter(adapter);

		// In modify mode the order id is kept for submission, and the order's goods arrive as a
		// map from good id to amount.
		modifyMenus = getIntent().getBooleanExtra(Constant.KEY_MODIFY_MENUS, false);
		if (modifyMenus) {
			orderId = getIntent().getIntExtra(Constant.KEY_ORDER_ID, 0);
			needToModifyGoods = ((SerializableMap) getIntent()
					.getSerializableExtra("key_order_menus")).getMap();
		}
	}

	Boolean modifyMenus;
	Integer orderId;

	private void showToast(String msg) {
		Toast.makeText(GoodActivity.this, msg, Toast.LENGTH_LONG).show();
	}

	private Map<Object, Object> needToModifyGoods; // 订单修改进来的时候产生的商品列表

	/**
	 * Parses one page of goods into imageList; page 1 first empties the list. Each good is checked
	 * either from the order being modified (first load only) or by whether the cart already holds
	 * an equal Good. A non-empty page advances pageNo, the search suggestions are built once, the
	 * cart badge is redrawn and, on the first load in modify mode, the cart drawer opens. If
	 * parsing fails part way, a toast is shown, but the grid is still refreshed with the goods
	 * added so far.
	 */
	private void parseJson(String result) {
		if (imageList == null)
			imageList = new ArrayList<Good>();
		if (pageNo == 1)
			imageList.clear();
		try {
			JSONArray array = new JSONArray(result);
			// An empty first page returns here, after telling the grid that its list is now empty.
			if (pageNo == 1 && array.length() <= 0) {
				AppDialog.alert(this, "暂无数据");
				myAdapter.notifyDataSetChanged();
				return;
			}
			for (int i = 0; i < array.length(); i++) {
				Good product = new Good();
				JSONObject obj = array.getJSONObject(i);
				product.setId(obj.getInt("id"));
				product.setPath(obj.getString("menuImage"));
				product.setName(obj.getString("menuName"));
				product.setPrice(obj.getString("menuPrice"));
				product.setUnit(obj.getString("menuUnit"));
				if (modifyMenus && initial) {
					// On the first load the goods of the order being modified are checked and
					// added to the cart; later loads mark from selected, as outside modify mode.
					if (needToModifyGoods.containsKey(product.getId())) {
						product.setChecked(true);
						product.setAmount((Integer) needToModifyGoods
								.get(product.getId()));
						selected.add(product);
					}
				} else {
					// The parsed Good is a new object, so this match depends on how Good defines
					// equality.
					if (selected.contains(product)) {
						product.setChecked(true);
					}
				}
				imageList.add(product);
			}
			// Only a non-empty page moves pageNo on; an empty later page just shows a toast.
			if (array.length() > 0) {
				pageNo = pageNo + 1;
			} else {
				showError("暂无数据");
			}
			// The suggestion adapter is created once, over the imageList object that later loads
			// clear and refill.
			if (searchFilter == null)
				searchFilter = new GoodsFilterAdapter<Good>(GoodActivity.this,
						android.R.layout.simple_dropdown_item_1line, imageList);

			refreshShoppingView();

			// Clearing initial here means goods from needToModifyGoods are added to the cart only
			// once, even if the list is reloaded.
			if (initial) {
				initial = false;
				if (modifyMenus) {
					adapter.notifyDataSetChanged();
					cartSilding.setVisibility(View.VISIBLE);
					cartSilding.animateOpen();
				}
			}
		} catch (JSONException e) {
			Toast.makeText(this, "数据解析异常", Toast.LENGTH_LONG).show();
			Log.d(TAG, "json error:" + e.getMessage());
			e.printStackTrace();
		}
		// Points the grid back at the full imageList, which also undoes any narrowing done by a
		// search pick.
		if (myAdapter == null) {
			myAdapter = new MyAdapter(this, imageList);
			mGridView.setAdapter(myAdapter);
		} else {
			myAdapter.imageList = imageList;
			myAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Categories are fetched once and then reused from categoryList. An empty list triggers a new
	 * fetch.
	 */
	private void getCategories() {
		if (categoryList == null || categoryList.size() == 0) {
			GetCategoriesTask task = new GetCategoriesTask(this);
			task.showProgressDialog("正在获取分类");
			task.execute();
		} else {
			showCategoryDialog(categoryList);
		}
	}

	/**
	 * Builds categoryList with an extra first entry whose id is -1, the same id getList sends when
	 * there is no filter. Choosing it therefore lists every category. The dialog then opens with
	 * all entries.
	 */
	void parseCategoryJson(String result) {
		try {
			JSONArray array = new JSONArray(result);
			categoryList = new ArrayList<IdName>();
			categoryList.add(new IdName(-1, "不限"));
			for (int i = 0; i < array.length(); i++) {
				IdName category = new IdName();
				JSONObject obj = array.getJSONObject(i);
				category.setId(obj.getInt("id"));
				category.setName(obj.getString("name"));
				categoryList.add(category);
			}
			if (categoryList.size() > 0) {
				showCategoryDialog(categoryList);
			}
		} catch (JSONException e) {
			showError("数据解析异常");
			Log.d(TAG, "json error:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the category list off the main thread and passes the JSON to parseCategoryJson.
	 */
	class GetCategoriesTask extends AsyncNetworkTask<String> {

		public GetCategoriesTask(Context context) {
			super(context);
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getProductType();
		}

		@Override
		protected void handleResult(String result) {
			// A null or empty reply only shows a toast, so categoryList stays unset and the next
			// menu tap fetches again.
			if (result == null || result.equals("")) {
				showError("暂无分类");
			} else {
				parseCategoryJson(result);
			}
		}

	}

	private void showError(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Toggles a good in or out of the cart on a tap. The position indexes myAdapter.imageList,
	 * which may be the narrowed search list rather than imageList. The tapped cell's check mark is
	 * updated directly, and the cart list is then refreshed.
	 */
	private class OnItemClick implements OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Good item = myAdapter.imageList.get(position);
			Boolean checked = item.getChecked();

			item.setChecked(!checked);
			View checkedView = view.findViewById(R.id.selected);
			if (checked) {
				selected.remove(item);
				selected_sum -= Float.parseFloat(item.getPrice());
				checkedView.setVisibility(View.GONE);
			} else {
				selected.add(item);
				selected_sum += Float.parseFloat(item.getPrice());
				Log.d(TAG, "checked!!!");
				checkedView.setVisibility(View.VISIBLE);
			}

			refreshShoppingView();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hides the badge and total when the cart is empty. Otherwise it shows the item count and the
	 * sum of price × amount, first setting any amount of 0 to 1. For example, goods priced "12.5"
	 * with amount 2 and "3" with amount 1 give 28.0, shown with two decimals as 28.00.
	 */
	void refreshShoppingView() {
		if (selected == null || selected.size() <= 0) {
			shoppingCar.setText("");
			shoppingCar.setVisibility(View.GONE);
			shoppingCarAmount.setVisibility(View.GONE);
		} else {
			shoppingCar.setVisibility(View.VISIBLE);
			shoppingCar.setText("" + selected.size());
			shoppingCarAmount.setVisibility(View.VISIBLE);
			double total = 0;
			for (Good good : selected) {
				if (good.getAmount() == 0)
					good.setAmount(1);
				total += (Double.parseDouble(good.getPrice()) * good
						.getAmount());
			}
			shoppingCarAmount.setText("总计：￥"
					+ String.format("%.2f", total));
		}
	}

	/**
	 * Grid adapter; its imageList field is swapped by the search code and by parseJson, so it
	 * always reads through that field.
	 */
	class MyAdapter extends BaseAdapter {

		Context context;
		List<Good> imageList;

		public MyAdapter(Context context, List<Good> list) {
			this.context = context;
			this.imageList = list;
		}

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses cell views through a ViewHolder tag and binds name, price per unit, the check
		 * mark and the image. Any detail tap opens GoodDetailActivity for this position.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			final Good bean = imageList.get(position);
			Bitmap bitmap = bean.getBitmap();
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.good_list_item,
						null);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.food_img);
				holder.detail = convertView.findViewById(R.id.detail_tv);
				holder.name = (TextView) convertView.findViewById(R.id.food_name);
				holder.price = (TextView) convertView
						.findViewById(R.id.food_price);
				holder.checked = convertView.findViewById(R.id.selected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The position tag lets the image loader tell which position a reused ImageView now
			// shows.
			holder.iv.setTag(position);
			ViewGroup.LayoutParams params = holder.iv.getLayoutParams();
			// Forces each image to a square of imageWidth in both directions.
			params.height = params.width = imageWidth;
			if (bean.getChecked())
				holder.checked.setVisibility(View.VISIBLE);
			else
				holder.checked.setVisibility(View.GONE);
			holder.name.setText(bean.getName());
			holder.price.setText(bean.getPrice() + "元/" + bean.getUnit());

			// Clears the image first so a reused cell does not show the previous good's bitmap
			// while the new one loads.
			holder.iv.setImageBitmap(null);
			if (bitmap == null) {
				// Without a cached bitmap, the image is fetched through ImageLoader by appending
				// the good's path to a fixed base address; goods with no path stay blank.
				if (!TextUtils.isEmpty(bean.getPath())) {
					imageLoader.DisplayImage("http://img.res.example"
							+ bean.getPath(), bean, holder.iv, false,
							imageWidth);
				}
			} else {
				holder.iv.setImageBitmap(bitmap);
			}

			// The index sent here comes back in onActivityResult and is used to mark this good as
			// checked.
			holder.detail.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(GoodActivity.this,
							GoodDetailActivity.class);
					intent.putExtra(Constant.KEY_GOOD_ID, bean.getId());
					intent.putExtra("key_good_checked", bean.getChecked());
					intent.putExtra("key_good_index", position);
					startActivityForResult(intent, Constant.REQUEST_GOOD_MANAGE);
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView iv; // 商品图片
			View detail; // 查看商品详情的图标
			TextView price; // 价格
			TextView name;
			View checked; // 是否选择
		}

	}

	/**
	 * Cart list adapter over selected. getView inflates a new row every time, so each row gets its
	 * own fresh watchers and delete listener.
	 */
	class OrderAdapter extends BaseAdapter {
		Context context;
		List<Good> list;

		public OrderAdapter(Context context, List<Good> list) {

			if (list == null) {
				list = new ArrayList<Good>();
			}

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
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Good item = list.get(position);
			View view = LayoutInflater.from(context).inflate(
					R.layout.cart_list_item, null);
			final ViewHolder holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.order_item_name);
			holder.num = (EditText) view.findViewById(R.id.order_item_num);
			holder.price = (TextView) view.findViewById(R.id.order_item_price);
			holder.total = (EditText) view.findViewById(R.id.order_item_total);
			holder.del = (ImageButton) view.findViewById(R.id.cartDeleteGoods);
			holder.name.setText(item.getName());
			// An amount of 0 shows as 1, matching what refreshShoppingView counts.
			if (item.getAmount() == 0)
				item.setAmount(1);
			holder.num.setText(String.valueOf(item.getAmount()));
			holder.total.setText(String.valueOf(Double.parseDouble(item
					.getPrice()) * item.getAmount()));

			holder.num.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				// Reads the typed quantity, stores it on the good and shows the line total. For
				// example, price "8" and typed "3" give "24.00". If the text is not a whole
				// number, num becomes 0 and the total shows "0.00". The amount is also written to
				// every cart entry with the same id before the cart total is redrawn.
				public void afterTextChanged(Editable s) {
					int num = 0;
					float price = 0;
					try {
						num = Integer.parseInt(holder.num.getEditableText()
								.toString());
						item.setAmount(num);
						price = Float.parseFloat(item.getPrice());
						Log.d(TAG, "num=" + num + ",price=" + item.getPrice());
					} catch (Exception e) {
						num = 0;
					} finally {
						holder.total.setText(String
								.format("%.2f", num * price));
						for (Good g : selected) {
							if (item.getId() == g.getId())
								g.setAmount(num);
						}
					}

					refreshShoppingView();
				}
			});
			holder.price.setText(item.getPrice());
			// Any change to the line total redraws the cart badge and total.
			holder.total.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					refreshShoppingView();
				}

				public void afterTextChanged(Editable s) {
					refreshShoppingView();
				}
			});
			// Asks for confirmation before removing the good from the cart. On confirm, it
			// unchecks the good, refreshes both lists, closes the drawer when the cart becomes
			// empty and redraws the total.
			holder.del.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					AppDialogWrap wrap = new AppDialogWrap() {

						public void confirm() {

							selected.remove(item);
							selected_sum -= Float.parseFloat(item.getPrice());

							item.setChecked(false);
							adapter.notifyDataSetChanged();
							myAdapter.notifyDataSetChanged();

							if (selected.size() == 0) {
								cartSilding.animateClose();
							}

							refreshShoppingView();
						}

						public void cancel() {
						}
					};
					wrap.setMessage("确认要将此商品从购物车删除吗？");
					AppDialog.confirm(GoodActivity.this, wrap);
				}
			});
			return view;
		}

		class ViewHolder {
			TextView name; // 名称
			EditText num; // 数量
			TextView price; // 价格
			EditText total; // 总计
			ImageButton del;
		}

	}

	/**
	 * Records the visible window for releseImage and marks scrolling as still in progress.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.totalItemCount = totalItemCount;
		this.lastVisibleItem = firstVisibleItem + visibleItemCount;
		isScrollDone = false;
	}

	// 回收可见范围以外的图片
	private void releseImage() {
		for (int i = firstVisibleItem - 2; i >= 0; i--) {
			Good bean = imageList.get(i);
			if (bean.getBitmap() != null) {
				Log.d("TAG", "release:" + bean.getPath());
				Bitmap mBitmap = bean.getBitmap();
				bean.setBitmap(null);
				mBitmap.recycle();
			}
		}
		for (int i = lastVisibleItem + 2; i < totalItemCount; i++) {
			Good bean = imageList.get(i);
			if (bean.getBitmap() != null) {
				Log.d("TAG", "release:" + bean.getPath());
				Bitmap mBitmap = bean.getBitmap();
				bean.setBitmap(null);
				mBitmap.recycle();
			}
		}
	}

	/**
	 * Handles the detail screen's result. When it returns OK with an index, that good in the
	 * grid's current list is checked, added to the cart and marked on screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			int index = data.getIntExtra("key_good_index", -1);
			if (index >= 0) {
				Good bean = myAdapter.imageList.get(index);
				bean.setChecked(true);
				selected.add(bean);
				selected_sum += Float.parseFloat(bean.getPrice());
				Log.d(TAG, index + " checked!!!");
				Log.d(TAG, "child=" + mGridView.getChildCount());
				// Grid children are indexed from the first visible item; for example, index 12
				// with firstVisibleItem 10 is child 2.
				View childView = mGridView.getChildAt(index - firstVisibleItem);
				View selectView = childView.findViewById(R.id.selected);
				selectView.setVisibility(View.VISIBLE);
				refreshShoppingView();
			}
		}
	}

	/**
	 * Sets isScrollDone before posting UPDATE; a scroll event arriving before the message is
	 * handled cancels the release.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动状态变化时释放不可见的图片
		isScrollDone = true;
		handler.sendEmptyMessage(UPDATE);
	}

	@Override
	protected void onDestroy() {
		// Making firstVisibleItem the list size makes the first loop in releseImage walk back from
		// near the end of the list to position 0.
		firstVisibleItem = imageList.size();
		releseImage();
		if (imageLoader != null) {
			imageLoader.clearCache();
		}
		super.onDestroy();
	}

	/**
	 * After a one-second delay, it loads the next page with pageNo unchanged and then closes the
	 * footer spinner.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				getList(false);
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	/**
	 * Starts a goods load for the current category (-1 when none) and search text ("" before the
	 * search box exists). Only a first load resets pageNo to 1 and shows a progress dialog.
	 * onHeaderRefresh resets pageNo itself and loads without the dialog.
	 */
	private void getList(boolean first) {

		int categoryId;
		if (category == null)
			categoryId = -1;
		else
			categoryId = category.getId();

		String s = (searchET == null ? "" : searchET.getEditableText()
				.toString());

		GetGoodListTask task = new GetGoodListTask(this, categoryId, s);
		if (first) {
			pageNo = 1;
			task.showProgressDialog("正在获取数据...");
		}
		task.execute();
	}

	/**
	 * Loads goods for a category and search key. pageNo is read when the network call runs, not
	 * when the task is built.
	 */
	class GetGoodListTask extends AsyncNetworkTask<String> {
		int categoryId;
		String key;

		public GetGoodListTask(Context context, int categoryId, String key) {
			super(context);
			this.categoryId = categoryId;
			this.key = key;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();

			// The list comes whole (pageSize=9999), so any later page is empty.
			return pageNo == 1 ? ws.getFoodList(categoryId, key) : "[]";
		}

		@Override
		protected void handleResult(String result) {
			// An empty or null reply is ignored, leaving the current grid as it is.
			if (!TextUtils.isEmpty(result)) {
				Log.d(TAG, result);
				parseJson(result);
			}
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageNo = 1;
				getList(false);
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	/**
	 * Hands the cart and the table to OrderGenerateActivity; the cart is passed as a parcelable
	 * list of Good objects.
	 */
	private void generateOrder() {
		Intent intent = new Intent(GoodActivity.this,
				OrderGenerateActivity.class);
		intent.putParcelableArrayListExtra(Constant.KEY_SELECTED_FOOD, selected);
		intent.putExtra(Constant.KEY_KAITAI_TABLE, kaitaiTable);
		startActivity(intent);
	}

	/**
	 * Builds the modify request as {"orderId": id, "orderGoods": "[{\"amount\":n,\"id\":m},...]"}.
	 * orderGoods is the array's JSON text stored as a string, not a nested array. Any amount of 0
	 * or less is sent as 1.
	 */
	private void submitOrderModify() {
		try {
			JSONStringer order = new JSONStringer(); // 整个订单
			order.object();
			order.key("orderId").value(orderId);
			JSONStringer goodList = new JSONStringer(); // 订单商品列表
			goodList.array();

			for (Good good : selected) {
				goodList.object();
				goodList.key("amount").value(
						good.getAmount() <= 0 ? 1 : good.getAmount());
				goodList.key("id").value(good.getId());
				goodList.endObject();
			}
			goodList.endArray();
			order.key("orderGoods").value(goodList.toString());
			order.endObject();

			SubmitOrderModifyTask task = new SubmitOrderModifyTask(this,
					order.toString());
			task.showProgressDialog("正在提交,请稍后...");
			task.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the modified order. A reply whose ret is 0 shows a success dialog that opens the
	 * order's detail screen; any other ret, unreadable JSON or an empty reply shows a failure
	 * message.
	 */
	class SubmitOrderModifyTask extends AsyncNetworkTask<String> {
		private String order;

		public SubmitOrderModifyTask(Context context, String order) {
			super(context);
			this.order = order;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.submitOrderModify(order);
		}

		@Override
		protected void handleResult(String result) {
			if (!TextUtils.isEmpty(result)) {
				Log.d(TAG, result);
				try {
					JSONObject obj = new JSONObject(result);
					int ret = obj.getInt("ret");
					if (ret == 0) {
						AppDialogWrap wrap = new AppDialogWrap() {
							public void confirm() {
								Intent intent = new Intent(GoodActivity.this,
										ShoppingSheetDetailActivity.class);
								Order o = new Order();
								o.setId(orderId);
								intent.putExtra(Constant.KEY_ORDER, o);
								startActivity(intent);
							}

							public void cancel() {
							}
						};
						wrap.setMessage("订单修改成功");
						AppDialog.alert(GoodActivity.this, wrap);
					} else {
						AppDialog.alert(GoodActivity.this, "提交失败，请重试！");
					}
				} catch (JSONException e) {
					GoodActivity.this.showToast("数据异常");
					Log.d(TAG, "error" + e.getMessage());
					e.printStackTrace();
				}
			} else {
				GoodActivity.this.showToast("网络异常");
			}
		}
	}

	View searchView;

	AutoCompleteTextView searchET;

	/**
	 * Sets up the search box on its first call, then toggles it each time: showing it focuses the
	 * field and raises the keyboard, hiding it drops the keyboard. Suggestions come from
	 * searchFilter as it was when the box was first set up.
	 */
	private void getSearchView() {
		if (searchView == null) {
			searchView = findViewById(R.id.search_view);
			searchET = (AutoCompleteTextView) findViewById(R.id.input_et);

			findViewById(R.id.search_button).setOnClickListener(this);

			searchET.setAdapter(searchFilter);
			searchET.setFocusable(true);
			searchET.setFocusableInTouchMode(true);
			searchET.setDropDownVerticalOffset(1);

			// Picking a suggestion narrows the grid to the first good whose name matches exactly,
			// keeping its checked state in line with the cart.
			searchET.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					TextView t = (TextView) view;
					String goodsName = t.getText().toString();
					List<Good> filterList = new ArrayList<Good>();
					for (Good g : imageList) {
						if (g.getName().equals(goodsName)) {
							if (selected.contains(g))
								g.setChecked(true);
							filterList.add(g);
							break;
						}
					}
					myAdapter.imageList = filterList;
					myAdapter.notifyDataSetChanged();

					InputMethodManager imm = (InputMethodManager) GoodActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0); // 强制隐藏键盘
				}
			});

			searchET.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Emptying the box puts the full imageList back in the grid.
					if (AppUtil.isEmpty(searchET.getText().toString())) {
						// 在输入框中没有文字时恢复成所有商品
						myAdapter.imageList = imageList;
						myAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}

		if (searchView.getVisibility() == View.GONE) {
			searchView.setVisibility(View.VISIBLE);
			searchET.requestFocus();
			searchET.requestFocusFromTouch();
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); // 弹出软键盘
		} else {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0); // 强制隐藏键盘
			searchView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the categories in a cancelable dialog, listed by name. Picking one copies its id and
	 * name into category and reloads from page 1, so later getList calls keep that filter.
	 */
	private void showCategoryDialog(final List<IdName> itemsList) {
		final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);
		View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog,
				null);
		TextView title = (TextView) view.findViewById(R.id.pop_dialog_title);
		title.setText("商品分类");
		ListView popList = (ListView) view.findViewById(R.id.pop_list);

		String[] items = new String[itemsList.size()];
		for (int i = 0; i < itemsList.size(); i++) {
			items[i] = itemsList.get(i).getName();
		}

		popList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
		progressDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setCancelable(true);

		popList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				// Copies the chosen entry into category and reloads from page 1.
				progressDialog.dismiss();
				if (category == null)
					category = new IdName();
				category.setId(itemsList.get(pos).getId());
				category.setName(itemsList.get(pos).getName());
				getList(true);
			}
		});

		if (!progressDialog.isShowing())
			progressDialog.show();
		else
			progressDialog.dismiss();
	}

	/**
	 * Routes the header, search, cart and order buttons. The logo returns to MainActivity with
	 * lower activities cleared. The search button toggles the box and reloads with the typed key.
	 * Making an order requires a non-empty cart: modify mode confirms before submitting, otherwise
	 * a new order starts. Tapping the cart toggles the drawer only while the cart holds goods.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id._logo:
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.header_menu:
			getCategories();
			break;
		case R.id.header_search:
			getSearchView();
			break;
		case R.id.search_button:
			getSearchView();
			getList(true);
			break;
		case R.id.generate_order:
			if (selected.size() <= 0) {
				Toast
						.makeText(GoodActivity.this, "请先选择商品",
								Toast.LENGTH_LONG).show();
			} else {
				if (modifyMenus) {
					AppDialogWrap wrap = new AppDialogWrap() {
						public void confirm() {
							submitOrderModify();
						}

						public void cancel() {
						}
					};
					wrap.setMessage("确认提交吗？");
					AppDialog.confirm(GoodActivity.this, wrap);
				} else {
					generateOrder();
				}
			}
			break;
		case R.id.shopping_car_contain:
			if (selected.size() > 0) {
				if (cartSilding.isOpened()) {
					cartSilding.animateClose();
				} else {
					adapter.notifyDataSetChanged();
					cartSilding.setVisibility(View.VISIBLE);
					cartSilding.animateOpen();
				}
			}
			break;
		default:
			break;
		}
	}

}
