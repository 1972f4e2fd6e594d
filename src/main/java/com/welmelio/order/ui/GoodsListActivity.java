/*
 * Shows a goods catalogue from the web service in one of three layouts (big-image grid, image list
 * or text grid), builds a cart from it, and either hands the cart to order submission or, when an
 * existing order is being modified, posts the changed menu list back. Loading runs getList, then
 * GetGoodsListTask, then parseJson, which refills goodsContainer and points the active adapter at
 * it. Adding a good goes through addGoodsForward, which caches the good's detail JSON and opens
 * GoodsAddActivity; its result comes back through onActivityResult into addToCart.
 * refreshGoodsCart then copies per-good quantities onto the listed goods and recomputes the total.
 * In modify mode, the first non-empty list load also loads the order's existing lines into the
 * cart and opens the cart screen. Every style-specific branch touches only the adapter for the
 * current listStyle, so that adapter must already exist, and parseJson is what creates it.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.welmelio.order.bean.Good;
import com.welmelio.order.bean.GoodsCart;
import com.welmelio.order.bean.GoodsMap;
import com.welmelio.order.bean.IdName;
import com.welmelio.order.bean.Order;
import com.welmelio.order.bean.Table;
import com.welmelio.order.loadimage.ImageLoader;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AppListView;
import com.welmelio.order.tool.AsyncNetworkTask;
import com.welmelio.order.tool.GoodsFilterAdapter;
import com.welmelio.order.util.AppUtil;
import com.welmelio.order.util.SpUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 商品列表界面
 */
public class GoodsListActivity extends Activity implements OnClickListener {

    /**
     * Read from the launching intent and passed unchanged to OrderSubmitActivity in submitOrder;
     * it is null if the extra was not supplied.
     */
    private Table kaitaiTable;
    /** 分类列表 */
    private List<IdName> categoryList;
    /** 当前分类 */
    private IdName category;
    /** 图片 */
    private ImageLoader imageLoader;
    /** 搜索菜单 */
    private View searchView;
    /** 菜单搜索文本框 */
    private AutoCompleteTextView searchET;
    /** 搜索过滤器 */
    private GoodsFilterAdapter<Good> searchFilter;
    /** 展示菜单的容器 */
    private GoodsMap goodsContainer = new GoodsMap();
    /** 购物车 */
    private List<GoodsCart> goodsCart = new ArrayList<GoodsCart>();
    /** 内置弹出窗口视图 */
    private AlertDialog aDialog;
    /** 商品详情临时数据 */
    private SparseArray<String> goodsDetailData = new SparseArray<String>();
    /** 是否修改订单 */
    private Boolean modifyMenus;
    /**
     * Set only in modify mode, and 0 when the extra is missing; it is sent to retrievOrderMenus,
     * embedded in the modify JSON, and put into the Order opened afterwards.
     */
    private Integer orderId;
    /**
     * Shows the cart total written by refreshGoodsCart; it is also one of the three views that
     * open the cart screen.
     */
    private TextView totalAmountView;
    /**
     * Pixel side of the square image in each cell. Style 0 uses half the screen width minus 10
     * each, style 1 uses a fixed 200, and style 2 leaves it null because the text adapter never
     * reads it.
     */
    private Integer imageWidth;
	/**
	 * 列表展示类型 0大图 1列表 2文字
	 */
	private int listStyle = 1;

	/**
	 * Only the view and adapter for the active style are ever assigned; the other two pairs stay
	 * null for the life of the activity, which is why every use is guarded by a listStyle check.
	 */
	private GridView mGridView;
	private AppListView goodsListView;
	private GridView goodsTextGridView;
	private GoodsGridAdapter goodsGridAdapter;
	private GoodsListAdapter goodsListAdapter;
	private GoodsTextGridAdapter goodsTextGridAdapter;
    /** 是否修改菜单权限 */
    private Boolean modifyMenuAccess;
    /** 是否已经初始化 */
    private Boolean initial;

    /** -----------------------------------------------------------------------------------------
	 * UI对象管理
     * -----------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each result code below is handled by onActivityResult.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.goods);

        // May be null; it is only carried through to OrderSubmitActivity.
        kaitaiTable = (Table)getIntent().getSerializableExtra(Constant.KEY_KAITAI_TABLE);

        // The three cart views below share one branch in onClick, and shopping_car_contain has its
        // own.
        findViewById(R.id.shopping_car_contain).setOnClickListener(this);

        findViewById(R.id._logo).setOnClickListener(this);
        findViewById(R.id.header_search).setOnClickListener(this);
        findViewById(R.id.header_menu).setOnClickListener(this);
        findViewById(R.id.generate_order).setOnClickListener(this);

        findViewById(R.id.search_clear).setOnClickListener(this);

        findViewById(R.id._shopping_car).setOnClickListener(this);
        findViewById(R.id.shopping_car_arrow).setOnClickListener(this);
        findViewById(R.id.shopping_car_amount).setOnClickListener(this);

        // The loader is cleared in onDestroy after the goods' bitmaps have been recycled.
        imageLoader = new ImageLoader(this);

        // Defaults to false, so a plain launch shows the normal ordering flow.
        modifyMenus = getIntent().getBooleanExtra(Constant.KEY_MODIFY_MENUS, false);
        // The permission check runs asynchronously and only ever affects modifyMenuAccess; the
        // list load below starts without waiting for it.
        if(modifyMenus) {
            orderId = getIntent().getIntExtra(Constant.KEY_ORDER_ID, 0);

            // 检查修改订单权限
            (new CheckAuthTask(this, "1-9")).execute();
        }

		// Any stored value other than 0, 1 or 2 matches no branch, so no list view is made visible
		// and no adapter is ever created.
		listStyle = SpUtils.getInteger(this, Constant.GOODS_LIST_STYLE, 0);
        // The style icon always gets the click listener, but it is shown only when not modifying
        // an order, so in modify mode the layout cannot be changed.
        if(listStyle == 0) {
			ImageView listStyleView = (ImageView) findViewById(R.id.header_list_style0);
			listStyleView.setOnClickListener(this);
            if(!modifyMenus) {
				listStyleView.setVisibility(View.VISIBLE);
            }

			mGridView = (GridView) findViewById(R.id.goods_grid_view);
			mGridView.setVisibility(View.VISIBLE);

            // Example: on a display 1080 pixels wide, each of the two grid columns gets an image
            // of (1080 - 20) / 2 = 530 pixels.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            imageWidth = (screenWidth - 20)/2;
        } else if(listStyle == 1) {
            ImageView listStyleView = (ImageView) findViewById(R.id.header_list_style1);
			listStyleView.setOnClickListener(this);
            if(!modifyMenus) {
                listStyleView.setVisibility(View.VISIBLE);
            }

            goodsListView = (AppListView) findViewById(R.id.goods_list_view);
            goodsListView.setVisibility(View.VISIBLE);
			// The list layout uses fixed 200-pixel square thumbnails regardless of screen size.
			imageWidth = 200;

        } else if(listStyle == 2) {
            ImageView listStyleView = (ImageView) findViewById(R.id.header_list_style2);
			listStyleView.setOnClickListener(this);
            if(!modifyMenus) {
                listStyleView.setVisibility(View.VISIBLE);
            }

            goodsTextGridView = (GridView) findViewById(R.id.goods_list_text_view);
            goodsTextGridView.setVisibility(View.VISIBLE);
        }
        // The initial getList(true) that follows shows a progress dialog; its result flows into
        // parseJson.
        totalAmountView = (TextView) findViewById(R.id.shopping_car_amount);

        // 获取商品列表
        getList(true);
    }

    /**
     * 加载商品详情
     * @param goodsId
     */
    private void addGoodsForward(int goodsId) {
        // On a cache miss, GetGoodsDetailTask fetches the detail, stores it in goodsDetailData and
        // calls this method again, which then takes the else branch. So a good's detail is fetched
        // at most once per activity instance, because entries are only ever added.
        String data = goodsDetailData.get(goodsId);
        if(AppUtil.isEmpty(data)) {
            GetGoodsDetailTask task = new GetGoodsDetailTask(GoodsListActivity.this, goodsId);
            task.showProgressDialog("正在加载...");
            task.execute();
        } else {
            // GoodsAddActivity answers with result code 2 or 3, carrying a GoodsCart under
            // "cartData", which onActivityResult merges into the cart.
            Intent intent = new Intent(GoodsListActivity.this, GoodsAddActivity.class);
            intent.putExtra("goodsData", data);
            startActivityForResult(intent, Constant.REQUEST_GOOD_MANAGE);
        }
    }

    /**
     * 解析商品JSON
     * @param json
     */
    private void parseJson(String json) {
        // Cleared first so that a reload replaces the goods instead of appending to them. If
        // parsing fails partway, the goods read before the failure stay in the container and are
        // still handed to the adapter below.
        goodsContainer.clear();
        try {
            JSONArray array = new JSONArray(json);
            // An empty array still goes on to the adapters below, so the emptied list is shown.
            if(array.length() <= 0) {
                // The alert only informs the user; processing continues.
                AppDialog.alert(GoodsListActivity.this, "暂无数据");
            }

            for(int i = 0; i < array.length(); i++) {
                Good product = new Good();
                JSONObject obj = array.getJSONObject(i);
                // getInt and getString throw when a key is missing or has the wrong type, which
                // stops the loop at that item and jumps to the catch.
                product.setId(obj.getInt("id"));
                product.setPath(obj.getString("menuImage"));
                product.setName(obj.getString("menuName"));
                product.setPrice(obj.getString("menuPrice"));
                product.setUnit(obj.getString("menuUnit"));

                goodsContainer.put(product);
            }

            // Built only on the first parse that gets here without an exception; later reloads
            // refill the list it holds and do not create a new filter.
            if(searchFilter == null) {
                searchFilter = new GoodsFilterAdapter<Good>(this, android.R.layout.simple_dropdown_item_1line, goodsContainer.values());
            }

        } catch (JSONException e) {
            showError("数据解析异常");
            e.printStackTrace();
        }
		// 列表模式
		if(listStyle == 0) { // 大图
            if(goodsGridAdapter == null) {
                goodsGridAdapter = new GoodsGridAdapter(GoodsListActivity.this, goodsContainer.values());
                mGridView.setAdapter(goodsGridAdapter);
            } else {
                goodsGridAdapter.goodsList = goodsContainer.values();
                goodsGridAdapter.notifyDataSetChanged();
            }
        } else if(listStyle == 1) { // 列表

            if(goodsListAdapter == null) {
                goodsListAdapter = new GoodsListAdapter(GoodsListActivity.this, goodsContainer.values());
                goodsListView.setAdapter(goodsListAdapter);
            } else {
                goodsListAdapter.goodsList = goodsContainer.values();
                goodsListAdapter.notifyDataSetChanged();
            }

        } else if(listStyle == 2) { // 文字

            if(goodsTextGridAdapter == null) {
                goodsTextGridAdapter = new GoodsTextGridAdapter(GoodsListActivity.this, goodsContainer.values());
                goodsTextGridView.setAdapter(goodsTextGridAdapter);
            } else {
                goodsTextGridAdapter.goodsList = goodsContainer.values();
                goodsTextGridAdapter.notifyDataSetChanged();
            }
        }

        // The freshly built Good objects carry no cart quantities, so the current cart counts are
        // copied back onto them.
        if(goodsCart.size() > 0) {
            refreshGoodsCart();
        }
    }

    /**
     * 获取分类
     */
    private void getCategories() {
        // Categories are fetched once and then reused. Because parseCategoryJson always inserts
        // the -1 entry, even an empty server array yields a non-empty cached list, and there is no
        // further fetch.
        if(categoryList == null || categoryList.size() == 0) {
            GetCategoriesTask task = new GetCategoriesTask(this);
            task.showProgressDialog("正在获取分类");
            task.execute();
        } else {
            showCategoryDialog(categoryList);
        }
    }

    /**
     * 解析分类JSON
     * @param json
     */
    private void parseCategoryJson(String json) {
        try {
            JSONArray array = new JSONArray(json);
            categoryList = new ArrayList<IdName>();
            // Id -1 is the same value getList sends when no category is chosen, so picking this
            // entry removes the category filter.
            categoryList.add(new IdName(-1, "不限"));
            for(int i = 0; i < array.length(); i++) {
                IdName category = new IdName();
                JSONObject obj = array.getJSONObject(i);
                category.setId(obj.getInt("id"));
                category.setName(obj.getString("name"));
                categoryList.add(category);
            }

            if(categoryList.size() > 0) {
                showCategoryDialog(categoryList);
            }

        } catch (JSONException e) {
            showError("数据解析异常");
            e.printStackTrace();
        }
    }

    /**
     * 提示错误
     * @param text
     */
    private void showError(String text) {
        // Used for parse failures and missing data; it is a long toast, not a blocking dialog.
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * 清除所有图片
     */
    private void releseImage() {
        // The Good's reference is cleared before its bitmap is recycled, so an adapter binding
        // afterwards takes the reload path instead of drawing a recycled bitmap.
        for(Good bean : goodsContainer.values()) {
            if(bean.getBitmap() != null) {
                Log.d("TAG", "release:" + bean.getPath());
                Bitmap mBitmap = bean.getBitmap();
                bean.setBitmap(null);
                mBitmap.recycle();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatch is on resultCode alone. GoodsDetailActivity, GoodsAddActivity and
        // GoodsCartActivity are all started with the same request code, and each uses its own
        // result codes: 1 carries a goods id, 2 and 3 carry one cart entry, and 4 and 5 carry the
        // whole cart. Any other code, including a cancelled result, does nothing.
        if(resultCode == 1) { // 添加菜品
            // Code 1 asks to add the good, which goes through addGoodsForward, so the detail cache
            // and GoodsAddActivity are used.
            int goodsId = data.getIntExtra(Constant.KEY_GOOD_ID, 0);
            addGoodsForward(goodsId);
        } else if(resultCode == 2) { // 添加菜品 直接返回
            GoodsCart cart = (GoodsCart)data.getSerializableExtra("cartData");
            addToCart(cart);
        } else if(resultCode == 3) { // 添加菜品 直接提交
            GoodsCart cart = (GoodsCart)data.getSerializableExtra("cartData");
            addToCart(cart);
            submitOrder();
        } else if(resultCode == 4) { // 购物车修改后返回
            // The whole cart list is replaced by the edited list returned from GoodsCartActivity,
            // and refreshGoodsCart then recomputes amounts and the total from it.
            goodsCart = (List<GoodsCart>)data.getSerializableExtra("cartData");
            refreshGoodsCart();
        } else if(resultCode == 5) { // 购物车修改后提交
            goodsCart = (List<GoodsCart>)data.getSerializableExtra("cartData");
            refreshGoodsCart();
            submitOrder();
        }
    }

    /**
     * 添加到购物车
     * @param cart
     */
    private void addToCart(GoodsCart cart) {
        // The scan compares dataKey rather than goods id, so the same good with a different key
        // becomes a separate entry. If several entries match, the last one wins.
        GoodsCart exists = null;
        for(GoodsCart c : goodsCart) {
            if(c.getDataKey().equals(cart.getDataKey())) {
                exists = c;
            }
        }

        if(exists == null) {
            goodsCart.add(cart);
        } else {
            // A matching entry absorbs the incoming quantity. For example, an existing count of 2
            // plus an incoming count of 1 gives 3, and the incoming object itself is discarded.
            exists.setCount(exists.getCount() + cart.getCount());
        }

        refreshGoodsCart();
    }

    @Override
    protected void onDestroy() {
        // Bitmaps are recycled before the loader cache is cleared and before the activity is torn
        // down.
        releseImage();
        if(imageLoader != null) {
            imageLoader.clearCache();
        }
        super.onDestroy();
    }

    /**
     * 获取商品列表
     * @param showProgress
     */
    private void getList(boolean showProgress) {
        // With no category chosen, -1 is sent. The search text is empty until the search view has
        // been opened once. For example, category 5 with the typed text "x" yields
        // GetGoodsListTask(5, "x").
        int categoryId = category == null ? -1 : category.getId();
        String s = (searchET == null ? "" : searchET.getEditableText().toString());
        GetGoodsListTask task = new GetGoodsListTask(this, categoryId, s);
        if(showProgress) {
            task.showProgressDialog("正在获取数据...");
        }
        task.execute();
    }

    /**
     * 提交修改订单
     * @throws JSONException
     */
    private void submitOrderModify() throws JSONException {
        // Builds a JSON array with one object per cart entry, holding amount and id plus the
        // optional omId and properties keys.
        JSONStringer goodListStringer = new JSONStringer();
        goodListStringer.array();
        for(GoodsCart good : goodsCart) {
            goodListStringer.object().key("amount").value(good.getCount()).key("id").value(good.getId());
            // omId is set by GetdOrderMenusTask on lines loaded from the existing order; entries
            // whose omId is null leave the key out.
            if(good.getOmId() != null) {
                goodListStringer.key("omId").value(good.getOmId());
            }
            if(!AppUtil.isEmpty(good.getSelectedProperties())) {
                // properties
                JSONStringer propertyStringer = new JSONStringer();
                propertyStringer.array();

                // Each selected property becomes an object with price, name and value; property
                // ids are not included.
                for(int i = 0; i < good.getSelectedProperties().size(); i++) {
                    GoodsCart.GoodsProperty p = good.getSelectedProperties().get(i);
                    propertyStringer.object().key("price").value(p.getPrice()).key("name").value(p.getName())
                            .key("value").value(p.getValue()).endObject();
                }

                propertyStringer.endArray();

                // The properties array is added as a string value, so it arrives as quoted JSON
                // text inside the line object rather than as a nested array.
                goodListStringer.key("properties").value(propertyStringer.toString());
            }

            goodListStringer.endObject();
        }

        goodListStringer.endArray();

        JSONStringer order = new JSONStringer();
        // orderMenus is likewise the serialized array text. For example, the result looks like
        // {"orderId":12,"orderMenus":"[{\"amount\":2,\"id\":7}]"}.
        order.object().key("orderId").value(orderId).key("orderMenus").value(goodListStringer.toString())
                .endObject();

        // The server's reply is interpreted by SubmitOrderModifyTask.handleResult.
        SubmitOrderModifyTask task = new SubmitOrderModifyTask(this, order.toString());
        task.showProgressDialog("正在提交修改...");
        task.execute();

    }

    /**
     * 添加好了菜品
     */
    private void submitOrder() {
        // An empty cart only raises an alert; nothing is sent and no screen is opened.
        if(goodsCart.size() == 0) {
            AppDialog.alert(GoodsListActivity.this, "请先选择商品！");
        } else {
            // In modify mode the changes are posted only after the user confirms. Otherwise the
            // cart and the table are handed to OrderSubmitActivity, which takes over submission.
            if(modifyMenus) { // 修改订单
                AppDialogWrap wrap = new AppDialogWrap() {
                    @Override
                    public void confirm() {
                        try {
                            submitOrderModify();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void cancel() {

                    }
                };
                wrap.setMessage("确定提交订单吗？");
                AppDialog.confirm(GoodsListActivity.this, wrap);
            } else {
                Intent intent = new Intent(GoodsListActivity.this, OrderSubmitActivity.class);
                intent.putExtra(Constant.KEY_SELECTED_FOOD, (Serializable) goodsCart);
                intent.putExtra(Constant.KEY_KAITAI_TABLE, kaitaiTable);
                startActivity(intent);
            }
        }
    }

    /**
     * 切换搜索框
     */
    private void toggleSearchView() {
        // Views and listeners are set up on the first toggle; searchET stays null until then,
        // which getList and showCategoryDialog check for.
        if(searchView == null) {
            // These views and listeners are created once; later calls only toggle visibility.
            searchView = findViewById(R.id.search_view);
            searchET = (AutoCompleteTextView) findViewById(R.id.input_et);
            findViewById(R.id.search_button).setOnClickListener(GoodsListActivity.this);

            // The dropdown suggestions come from searchFilter, which parseJson builds from the
            // goods list.
            searchET.setAdapter(searchFilter);
            searchET.setFocusable(true);
            searchET.setFocusableInTouchMode(true);
            searchET.setDropDownVerticalOffset(1);
            // Picking a suggestion narrows the visible list to the first good whose name equals
            // the picked text, so goods that share a name show only once. The full list comes back
            // when the field is emptied, as handled in onTextChanged.
            searchET.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TextView t = (TextView)view;
                    String goodsName = t.getText().toString();
                    List<Good> filterList = new ArrayList<Good>();
                    for(Good g : goodsContainer.values()) {
                        if(g.getName().equals(goodsName)) {
                            filterList.add(g);
                            break;
                        }
                    }

					// The filtered list is swapped into whichever adapter the current style uses;
					// that adapter exists once parseJson has run.
					if(listStyle == 0) {
						goodsGridAdapter.goodsList = filterList;
						goodsGridAdapter.notifyDataSetChanged();
					} else if(listStyle == 1) {
						goodsListAdapter.goodsList = filterList;
						goodsListAdapter.notifyDataSetChanged();
					} else if(listStyle == 2) {
						goodsTextGridAdapter.goodsList = filterList;
						goodsTextGridAdapter.notifyDataSetChanged();
					}

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchET.getWindowToken(),0);
                }
            });

            searchET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Only an emptied field restores the full list. Typing by itself never narrows
                    // the list, because narrowing happens on suggestion pick or through the search
                    // button reload.
                    if(AppUtil.isEmpty(searchET.getText().toString())) {
						if(listStyle == 0) {
							goodsGridAdapter.goodsList = goodsContainer.values();
							goodsGridAdapter.notifyDataSetChanged();
						} else if(listStyle == 1) {
							goodsListAdapter.goodsList = goodsContainer.values();
							goodsListAdapter.notifyDataSetChanged();
						} else if(listStyle == 2) {
							goodsTextGridAdapter.goodsList = goodsContainer.values();
							goodsTextGridAdapter.notifyDataSetChanged();
						}

                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // Showing the view focuses the field and toggles the soft keyboard on; hiding it closes
        // the keyboard first, while the field still has its window token.
        if(searchView.getVisibility() == View.GONE) {
            searchView.setVisibility(View.VISIBLE);
            searchET.requestFocus();
            searchET.requestFocusFromTouch();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchET.getWindowToken(),0);
            searchView.setVisibility(View.GONE);
        }
    }

    /**
     * 切换分类
     */
    private void showCategoryDialog(final List<IdName> itemsList) {
        // A new dialog is built on every call, and its list maps positions back to itemsList by
        // index.
        final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);

        // 获取Dialog布局
        View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog,null);
        ((TextView)view.findViewById(R.id.pop_dialog_title)).setText("商品分类");
        ListView popList = (ListView) view.findViewById(R.id.pop_list);

        // items[i] is the name of itemsList.get(i), so the clicked position indexes both arrays
        // alike.
        String[] items = new String[itemsList.size()];
        for(int i = 0; i < itemsList.size(); i++) {
            items[i] = itemsList.get(i).getName();
        }
        popList.setAdapter(new ArrayAdapter<String>(this, R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));

        // 设置Content前设定
        progressDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setCancelable(true);

        popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                progressDialog.dismiss();
                // The chosen id and name are copied into a separate IdName, so later changes to
                // category never alter the cached categoryList entries.
                if(category == null) {
                    category = new IdName();
                }
                category.setId(itemsList.get(position).getId());
                category.setName(itemsList.get(position).getName());

                // Clearing the text makes the reload below send an empty key; it also restores the
                // full list through the TextWatcher before the new data arrives.
                if(searchET != null) {
                    searchET.setText("");
                }

                getList(true);
            }
        });

        // 显示
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

	/**
	 * 显示商品列表展示方式选择对话框
	 */
	private void showListStyleDialog() {
		final Dialog progressDialog = new Dialog(this, R.style.MyDialogStyle);

		// 获取Dialog布局
		View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog,null);
		((TextView)view.findViewById(R.id.pop_dialog_title)).setText("展示形式");
		ListView popList = (ListView) view.findViewById(R.id.pop_list);

		// The positions 0, 1 and 2 are stored as the listStyle value that onCreate reads.
		String[] items = new String[]{"大图模式", "列表模式", "文字模式"};
		popList.setAdapter(new ArrayAdapter<String>(this, R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));

		// 设置Content前设定
		progressDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setCancelable(true);

		popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				progressDialog.dismiss();
				// The new style is saved and the activity restarted, because the views and
				// adapters are chosen only in onCreate.
				SpUtils.setInteger(GoodsListActivity.this, Constant.GOODS_LIST_STYLE, position);
				AppUtil.restartActivity(GoodsListActivity.this);
			}
		});

		// 显示
		if(!progressDialog.isShowing()) {
			progressDialog.show();
		} else {
			progressDialog.dismiss();
		}
	}

	/**
     * ----------------------------------------
     * 界面控件点击事件
     * ----------------------------------------
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id._logo : // 打开主界面
                Intent intent = new Intent(GoodsListActivity.this, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity and finishes the activities above
                // it, including this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
			// All three style icons open the same chooser; only the icon for the current style is
			// ever visible.
			case R.id.header_list_style0 : // 大图模式
				showListStyleDialog();
				break;
			case R.id.header_list_style1 : // 列表模式
				showListStyleDialog();
				break;
			case R.id.header_list_style2 : // 文字模式
				showListStyleDialog();
				break;
            case R.id.header_menu : // 切换分类
                getCategories();
                break;
            case R.id.header_search : // 搜索菜单
                toggleSearchView();
                break;
            case R.id.search_button : // 搜索提交
                // A keyword search drops the category filter, hides the search view and reloads
                // from the server using the typed text.
                category = null;
                toggleSearchView();
                getList(true);
                break;
            case R.id.search_clear : // 清除搜索内容
                // Emptying the field fires the TextWatcher, which puts the full list back into the
                // adapter.
                searchET.setText("");
                break;
            case R.id.generate_order : // 提交订单
                submitOrder();
                break;
            case R.id.shopping_car_contain : // 购物车
                if(goodsCart.size() > 0) {
                }

                break;
            case R.id.shopping_car_arrow :
            case R.id._shopping_car :
            case R.id.shopping_car_amount : // 购物车
                // The cart screen opens only when the cart has entries; its result returns as code
                // 4 or 5.
                if(goodsCart.size() > 0) {
                    Intent intent2 = new Intent(GoodsListActivity.this, GoodsCartActivity.class);
                    intent2.putExtra("cartData", (Serializable) goodsCart);
                    intent2.putExtra("modifyMenuAccess", modifyMenuAccess);
                    startActivityForResult(intent2, Constant.REQUEST_GOOD_MANAGE);
                }
                break;
        }
    }

    /**
     * 刷新列表的商品数量显示
     */
    private void refreshGoodsCart() {
        // Works in two passes. It first sums quantities per goods id across cart entries, since
        // one good can have several entries, and accumulates the price. It then writes each sum
        // onto the goods the current adapter shows.
        double totalPrice = 0.0;
        SparseIntArray cartCount = new SparseIntArray();
        for(GoodsCart cart : goodsCart) {
            // SparseIntArray.get returns 0 for a missing id, so each entry's count is added to the
            // running sum for its id. For example, entries (id 7, count 2) and (id 7, count 1)
            // give 3 for id 7.
            Integer count = cartCount.get(cart.getId());
            if(count == null) {
                cartCount.put(cart.getId(), cart.getCount());
            } else {
                cartCount.put(cart.getId(), (count + cart.getCount()));
            }

            // Each entry adds its getTotalPrice times its count. For example, 12.5 × 2 plus 8.0 ×
            // 1 gives a total of 33.0.
            totalPrice += (cart.getTotalPrice() * cart.getCount());
        }

		// Only goods in the adapter's current list are updated, so after a search pick just that
		// one good gets its amount. Resetting to 0 first clears the badge of any good that has
		// left the cart.
		if(listStyle == 0) { // 大图
			Good g;
			int count = goodsGridAdapter.getCount();
			for(int i = 0; i < count; i++) {
				g = (Good)goodsGridAdapter.getItem(i);
                g.setAmount(0);
				Integer existsCount = cartCount.get(g.getId());
				if(existsCount != null) {
					g.setAmount(existsCount);
				}
			}

			goodsGridAdapter.notifyDataSetChanged();
        } else if(listStyle == 1) { // 列表
            Good g;
            int count = goodsListAdapter.getCount();
            for(int i = 0; i < count; i++) {
                g = (Good)goodsListAdapter.getItem(i);
                g.setAmount(0);
                Integer existsCount = cartCount.get(g.getId());
                if(existsCount != null) {
                    g.setAmount(existsCount);
                }
            }

            goodsListAdapter.notifyDataSetChanged();
        } else if(listStyle == 2) { // 文字
            Good g;
            int count = goodsTextGridAdapter.getCount();
            for(int i = 0; i < count; i++) {
                g = (Good)goodsTextGridAdapter.getItem(i);
                g.setAmount(0);
                Integer existsCount = cartCount.get(g.getId());
                if(existsCount != null) {
                    g.setAmount(existsCount);
                }
            }

            goodsTextGridAdapter.notifyDataSetChanged();
        }

        // The total is passed through AppUtil.formatterDouble before it is shown after the yuan
        // sign.
        totalPrice = AppUtil.formatterDouble(totalPrice);
        totalAmountView.setText("￥" + String.valueOf(totalPrice));
    }

	/** -----------------------------------------------------------------------------------------
	 * 异步任务定义
	 * -----------------------------------------------------------------------------------------*/

	/**
     * 获取商品
     */
    private class GetGoodsListTask extends AsyncNetworkTask<String> {

        /**
         * Both values are captured when the task is built, so later changes to the category or the
         * search text do not affect a request already running.
         */
        int categoryId; // 分类id
        String key; // 搜索词语

        public GetGoodsListTask(Context context, int categoryId, String key) {
            super(context);
            this.categoryId = categoryId;
            this.key = key;
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.getFoodList(categoryId, key);
        }

        @Override
        protected void handleResult(String result) {
            // A null or empty response leaves the current list untouched and does not start the
            // order-menu load.
            if(!TextUtils.isEmpty(result)) {
                parseJson(result);

                // initial is set before the follow-up task starts, so any later reload in modify
                // mode skips this block.
                if(modifyMenus && initial == null) {
                    initial = false;

                    GetdOrderMenusTask task = new GetdOrderMenusTask(GoodsListActivity.this);
                    task.showProgressDialog("正在加载...");
                    task.execute();
                }
            }
        }
    }

    /**
     * 获取分类
     */
    private class GetCategoriesTask extends AsyncNetworkTask<String> {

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
            // An empty response gives a toast; the cached categoryList stays null, so the next tap
            // fetches again.
            if(result != null && !result.equals("")) {
                parseCategoryJson(result);
            } else {
                showError("暂无分类");
            }
        }
    }

    /**
     * 获取商品详情
     */
    class GetGoodsDetailTask extends AsyncNetworkTask<String> {

        private int goodsId;

        public GetGoodsDetailTask(Context context, int goodsId) {
            super(context);
            this.goodsId = goodsId;
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.getProductDetail(goodsId);
        }

        @Override
        protected void handleResult(String result) {
            // A failed fetch caches nothing, so the next tap on add retries the request.
            if(AppUtil.isEmpty(result)) {
                AppDialog.alert(GoodsListActivity.this, "加载失败，请重试！");
                return;
            }

            try {
                // The response is cached before addGoodsForward is re-entered; that call finds the
                // cached value and opens GoodsAddActivity.
                goodsDetailData.put(goodsId, result);
                addGoodsForward(goodsId);
            } catch (Exception e) {
                AppDialog.alert(GoodsListActivity.this, "加载失败，请重试！");
            }
        }
    }

    /**
     * 获取订单已点菜品
     */
    private class GetdOrderMenusTask extends AsyncNetworkTask<String> {

        public GetdOrderMenusTask(Context context) {
            super(context);
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            // Uses the orderId read in onCreate.
            return ws.retrievOrderMenus(orderId);
        }

        @Override
        protected void handleResult(String result) {
            if(!TextUtils.isEmpty(result)) {
                try {
                    // Expects a response shaped like {"data":{"orderMenus":[...]}}; any other
                    // shape throws and lands in the catch.
                    JSONObject r = new JSONObject(result);
                    JSONArray orderMenus = r.getJSONObject("data").getJSONArray("orderMenus");
                    for(int i = 0; i < orderMenus.length(); i++) {
                        JSONObject menu = orderMenus.getJSONObject(i);
                        // Each order line becomes a GoodsCart built from goodsName, id, price and
                        // unit, with its count and omId set from the same object.
                        GoodsCart cart = new GoodsCart(menu.getString("goodsName"), menu.getInt("id"),
                                menu.getDouble("price"), menu.getString("unit"));
                        cart.setCount(menu.getInt("count"));
                        cart.setOmId(menu.getInt("omId"));

                        // The properties key is optional; when it is present, each entry is added
                        // with its id, name, value and price.
                        if(menu.has("properties")) {
                            JSONArray properties = menu.getJSONArray("properties");
                            for(int j = 0; j < properties.length(); j++) {
                                JSONObject property = properties.getJSONObject(j);
                                cart.addProperty(property.getInt("id"), property.getString("name"), property.getString("value"),
                                        property.getDouble("price"));
                            }
                        }
                        // Lines are appended, so anything already in the cart stays alongside
                        // them.
                        goodsCart.add(cart);
                    }

                    // After the quantities are shown, the cart screen opens automatically so the
                    // loaded order can be edited right away.
                    refreshGoodsCart();

                    Intent intent2 = new Intent(GoodsListActivity.this, GoodsCartActivity.class);
                    intent2.putExtra("cartData", (Serializable) goodsCart);
                    intent2.putExtra("modifyMenuAccess", modifyMenuAccess);
                    startActivityForResult(intent2, Constant.REQUEST_GOOD_MANAGE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 提交订单修改
     */
    class SubmitOrderModifyTask extends AsyncNetworkTask<String> {

        /**
         * The JSON text built by submitOrderModify, sent as-is.
         */
        String order;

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
            if(!TextUtils.isEmpty(result)) {
                try {
                    JSONObject object = new JSONObject(result);
                    // 订单修改成功，打开订单详情
                    if(object.getInt("ret") == 0) {
                        AppDialogWrap wrap = new AppDialogWrap() {
                            @Override
                            public void confirm() {
                                Intent intent = new Intent(GoodsListActivity.this, OrderDetailActivity.class);
                                Order o = new Order();
                                // The Order carries only its id; OrderDetailActivity receives it
                                // under KEY_ORDER.
                                o.setId(orderId);
                                intent.putExtra(Constant.KEY_ORDER, o);
                                startActivity(intent);
                            }

                            @Override
                            public void cancel() {

                            }
                        };
                        wrap.setMessage("订单修改成功！");

                        AppDialog.alert(GoodsListActivity.this, wrap);
                    } // 库存不足
                    else if(object.getInt("ret") == 1) {
                        // The goods field is shown in front of the stock message; the cart is left
                        // unchanged so the user can edit it.
                        AppDialog.alert(GoodsListActivity.this, object.getString("goods") + "库存不够，请更换其它商品");
                    } // 应该记录退单原因
                    else if(object.getInt("ret") == 2) {
                        // backId is passed on to openBackOrderTextDialog and then to
                        // SaveReasonTask.
                        final String backId = object.getString("backId");
                        // Confirming opens the reason input, and declining goes straight to the
                        // order detail.
                        AppDialog.confirm(GoodsListActivity.this, new AppDialogWrap("订单修改成功， 是否需要记录退单原因？", "好的，去记录", "不记录") {

                            @Override
                            public void confirm() {
                                openBackOrderTextDialog(backId);
                            }

                            @Override
                            public void cancel() {
                                Intent intent = new Intent(GoodsListActivity.this, OrderDetailActivity.class);
                                Order o = new Order();
                                o.setId(orderId);
                                intent.putExtra(Constant.KEY_ORDER, o);
                                startActivity(intent);
                            }
                        });

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存退单原因
     */
    class SaveReasonTask extends AsyncNetworkTask<String> {

        /**
         * Both values are fixed at construction and sent by saveBackOrderReason.
         */
        private String backId = null;
        private String reason = null;

        public SaveReasonTask(Context context, String backId, String reason) {
            super(context);

            this.backId = backId;
            this.reason = reason;
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.saveBackOrderReason(backId, reason);
        }

        @Override
        protected void handleResult(String result) {
            if(result != null && !result.equals("")) {
                try {
                    JSONObject o = new JSONObject(result);
                    // ret is read as a string and compared with "0". Only success opens a dialog;
                    // any other value, or a parse error, ends silently.
                    if("0".equals(o.getString("ret"))) {
                        // 提交成功
                        AppDialog.alert(GoodsListActivity.this, new AppDialogWrap("提交成功！") {

                            @Override
                            public void confirm() {
                                Intent intent = new Intent(GoodsListActivity.this, OrderDetailActivity.class);
                                Order o = new Order();
                                o.setId(orderId);
                                intent.putExtra(Constant.KEY_ORDER, o);
                                startActivity(intent);
                            }

                            @Override
                            public void cancel() {

                            }
                        });
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * 验证权限
     */
    class CheckAuthTask extends AsyncNetworkTask<String> {

        /**
         * Sent to checkAccountAuth and compared in handleResult.
         */
        private String authId = null;

        public CheckAuthTask(Context context, String authId) {
            super(context);
            this.authId = authId;
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.checkAccountAuth(authId);
        }

        @Override
        protected void handleResult(String result) {
            if(result != null && !result.equals("")) {
                try {
                    JSONObject r = new JSONObject(result);

                    // getBoolean throws when accessable is missing, and the exception is
                    // swallowed, which leaves modifyMenuAccess unchanged.
                    boolean accessable = r.getBoolean("accessable");
                    // Only a denial for this id writes anything, so a granted check leaves
                    // modifyMenuAccess null.
                    if(!accessable && "1-9".equals(authId)) {
                        modifyMenuAccess = false;
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

	/** -----------------------------------------------------------------------------------------
	 * 帮助方法
	 * -----------------------------------------------------------------------------------------*/
    /**
     * 打开记录原因对话框
     * @param backId
     */
    private void openBackOrderTextDialog(final String backId) {

        // The layout and its button listener are set up before the dialog exists; the listener
        // dismisses aDialog at click time, and by then aDialog holds the dialog created below.
        View view = LayoutInflater.from(GoodsListActivity.this).inflate(R.layout.back_order_dialog, null);
        Button btn = (Button) view.findViewById(R.id.confirmBackOrderBtn);
        final EditText et = (EditText) view.findViewById(R.id.back_order_reason);

        ((TextView)view.findViewById(R.id.dialogWindowTitle)).setText("输入退单原因");

        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String reason = et.getEditableText().toString();
                // An empty reason only raises an alert and the input dialog stays open; otherwise
                // the save starts, the keyboard closes and the dialog is dismissed.
                if (AppUtil.isEmpty(reason)) {
                    AppDialog.alert(GoodsListActivity.this, "请输入原因");
                } else {
                    SaveReasonTask task = new SaveReasonTask(GoodsListActivity.this, backId, reason);
                    task.showProgressDialog("正在提交...");
                    task.execute();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et.getWindowToken(),0);

                    aDialog.dismiss();
                }
            }
        });

        // A previous reason dialog that is still showing is closed before it is replaced.
        if(aDialog != null && aDialog.isShowing()) {
            aDialog.dismiss();
        }

        aDialog = new AlertDialog.Builder(GoodsListActivity.this).create();
        // The dialog is shown first and its window content is set afterwards, directly on the
        // dialog's window.
        aDialog.show();
        aDialog.getWindow().setContentView(view);
        aDialog.setCancelable(true);
        // Clearing these window flags lets the EditText inside the dialog take focus and the soft
        // keyboard, and the keyboard is then requested to appear.
        aDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        aDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
    }

	/** -----------------------------------------------------------------------------------------
	 * GridView Adapter
	 * -----------------------------------------------------------------------------------------*/
	private class GoodsGridAdapter extends BaseAdapter {

		Context context;
		/**
		 * Replaced directly by parseJson, the search handlers and refreshGoodsCart's callers,
		 * followed by notifyDataSetChanged.
		 */
		List<Good> goodsList;

		public GoodsGridAdapter(Context context, List<Good> goodsList) {
			this.context = context;
			this.goodsList = goodsList;
		}

		@Override
		public int getCount() {
			return goodsList.size();
		}

		@Override
		public Object getItem(int position) {
			return goodsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id; goods ids are read from the Good itself.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The Good is declared final so the click listeners below can capture it.
			final Good bean = goodsList.get(position);
			final Bitmap bitmap = bean.getBitmap();

			GridViewHolder holder;

			// Rows are inflated once and their child views cached in a holder tag; recycled rows
			// only get rebound.
			if(convertView == null) {
				holder = new GridViewHolder();

				convertView = View.inflate(context, R.layout.good_grid_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.food_img);
				holder.detail = convertView.findViewById(R.id.detail_tv);
				holder.addBtn = (ImageView) convertView.findViewById(R.id.food_add_btn);
				holder.cutBtn = (ImageView) convertView.findViewById(R.id.food_cut_btn);
				holder.name = (TextView) convertView.findViewById(R.id.food_name);
				holder.price = (TextView) convertView.findViewById(R.id.food_price);
				holder.count = (TextView) convertView.findViewById(R.id.food_count);

				convertView.setTag(holder);
			} else {
				holder = (GridViewHolder) convertView.getTag();
			}

			// The image is forced square at imageWidth on every bind, which also covers recycled
			// cells.
			ViewGroup.LayoutParams params = holder.iv.getLayoutParams();
			params.height = params.width = imageWidth;

			holder.name.setText(bean.getName());
			holder.price.setText("￥" + bean.getPrice());

			// The minus button and the count badge appear only when refreshGoodsCart has given
			// this good a positive amount.
			if(bean.getAmount() <= 0) {
				holder.cutBtn.setVisibility(View.GONE);
				holder.count.setVisibility(View.GONE);
			} else {
				holder.cutBtn.setVisibility(View.VISIBLE);
				holder.count.setVisibility(View.VISIBLE);
				holder.count.setText(String.valueOf(bean.getAmount()));
			}

			// Without a cached bitmap, the image is requested from the loader by the good's path
			// joined to a fixed base address; goods with an empty path get no image request.
			if(bitmap == null) {
				if(!TextUtils.isEmpty(bean.getPath())) {
					imageLoader.DisplayImage("http://img.example" + bean.getPath(), bean, holder.iv, false, imageWidth);
				}
			} else {
				holder.iv.setImageBitmap(bitmap);
			}

			// Listeners are recreated on every bind so that a recycled cell acts on the good it
			// now shows.
			holder.detail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GoodsListActivity.this, GoodsDetailActivity.class);
					intent.putExtra(Constant.KEY_GOOD_ID, bean.getId());
					startActivityForResult(intent, Constant.REQUEST_GOOD_MANAGE);
				}
			});

			holder.addBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					addGoodsForward(bean.getId());
				}
			});

			holder.cutBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The first cart entry with this goods id is acted on, so when one good has
					// several entries (different dataKey) only that first entry changes.
					for(final GoodsCart cart : goodsCart) {
						if(cart.getId() == bean.getId()) {
							// Above 1 the count just drops by one; at 1, removal waits for the
							// user's confirmation.
							if(cart.getCount() > 1) {
								cart.setCount(cart.getCount() - 1);
								refreshGoodsCart();
							} else {
								AppDialogWrap wrap = new AppDialogWrap() {
									@Override
									public void confirm() {
										// The removal runs later in the dialog callback, after the
										// loop has already ended at the break, so the list is not
										// changed while it is being iterated.
										goodsCart.remove(cart);
										refreshGoodsCart();
									}

									@Override
									public void cancel() {

									}
								};
								wrap.setMessage("确定要将此商品从购物车移除吗？");
								AppDialog.confirm(GoodsListActivity.this, wrap);
							}

							break;
						}
					}
				}
			});

			return convertView;
		}

		class GridViewHolder {
			ImageView iv; // 图像
			View detail; // 详情
			TextView name; // 名称
			TextView price; // 价格
			ImageView addBtn; // 添加
			ImageView cutBtn; // 减少
			TextView count; // 值
		}
	}

	/** -----------------------------------------------------------------------------------------
	 * ListView Adapter
	 * -----------------------------------------------------------------------------------------*/
    private class GoodsListAdapter extends BaseAdapter {

        Context context;
        List<Good> goodsList;

        public GoodsListAdapter(Context context, List<Good> goodsList) {
            this.context = context;
            this.goodsList = goodsList;
        }

        @Override
        public int getCount() {
            return goodsList.size();
        }

        @Override
        public Object getItem(int position) {
            return goodsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Good bean = goodsList.get(position);
            final Bitmap bitmap = bean.getBitmap();

            ListViewHolder holder;

            if(convertView == null) {
                holder = new ListViewHolder();

                convertView = View.inflate(context, R.layout.good_list_item, null);

                // The first and last backgrounds are chosen only when a row is inflated, from its
                // position at that moment; a recycled row keeps the background it was created
                // with.
                if(position == 0) {
                    convertView.setBackgroundResource(R.drawable.bg_good_list_first);
                } else if(position == goodsList.size() - 1) {
                    convertView.setBackgroundResource(R.drawable.bg_good_list_last);
                }

                holder.iv = (ImageView) convertView.findViewById(R.id.food_img);
                holder.addBtn = (ImageView) convertView.findViewById(R.id.food_add_btn);
                holder.cutBtn = (ImageView) convertView.findViewById(R.id.food_cut_btn);
                holder.name = (TextView) convertView.findViewById(R.id.food_name);
                holder.price = (TextView) convertView.findViewById(R.id.food_price);
                holder.count = (TextView) convertView.findViewById(R.id.food_count);

                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            ViewGroup.LayoutParams params = holder.iv.getLayoutParams();
            params.height = params.width = imageWidth;

            holder.name.setText(bean.getName());
            holder.price.setText("￥" + bean.getPrice());

            if(bean.getAmount() <= 0) {
                holder.cutBtn.setVisibility(View.GONE);
                holder.count.setVisibility(View.GONE);
            } else {
                holder.cutBtn.setVisibility(View.VISIBLE);
                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(String.valueOf(bean.getAmount()));
            }

            if(bitmap == null) {
                if(!TextUtils.isEmpty(bean.getPath())) {
                    // Same image rule as the grid adapter, using the fixed list thumbnail size.
                    imageLoader.DisplayImage("http://img.example" + bean.getPath(), bean, holder.iv, false, imageWidth);
                }
            } else {
                holder.iv.setImageBitmap(bitmap);
            }

            // The list row has no separate detail view, so the name, price and image all open the
            // detail screen.
            OnClickListener detailClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GoodsListActivity.this, GoodsDetailActivity.class);
                    intent.putExtra(Constant.KEY_GOOD_ID, bean.getId());
                    startActivityForResult(intent, Constant.REQUEST_GOOD_MANAGE);
                }
            };

            holder.name.setOnClickListener(detailClick);
            holder.price.setOnClickListener(detailClick);
            holder.iv.setOnClickListener(detailClick);

            holder.addBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    addGoodsForward(bean.getId());
                }
            });

            holder.cutBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same decrement-or-confirm rule as the grid adapter, acting on the first cart
                    // entry with this goods id.
                    for(final GoodsCart cart : goodsCart) {
                        if(cart.getId() == bean.getId()) {
                            if(cart.getCount() > 1) {
                                cart.setCount(cart.getCount() - 1);
                                refreshGoodsCart();
                            } else {
                                AppDialogWrap wrap = new AppDialogWrap() {
                                    @Override
                                    public void confirm() {
                                        goodsCart.remove(cart);
                                        refreshGoodsCart();
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                };
                                wrap.setMessage("确定要将此商品从购物车移除吗？");
                                AppDialog.confirm(GoodsListActivity.this, wrap);
                            }

                            break;
                        }
                    }
                }
            });

            return convertView;
        }

        class ListViewHolder {
            ImageView iv;
            TextView name;
            TextView price;
            ImageView addBtn;
            ImageView cutBtn;
            TextView count;
        }
    }

	/** -----------------------------------------------------------------------------------------
	 * TextGridView Adapter
	 * -----------------------------------------------------------------------------------------*/
    private class GoodsTextGridAdapter extends BaseAdapter {

        Context context;
        List<Good> goodsList;

        public GoodsTextGridAdapter(Context context, List<Good> goodsList) {
            this.context = context;
            this.goodsList = goodsList;
        }

        @Override
        public int getCount() {
            return goodsList.size();
        }

        @Override
        public Object getItem(int position) {
            return goodsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The text layout has no image, so neither bitmaps nor imageWidth are used here.
            final Good bean = goodsList.get(position);

            ListViewHolder holder;

            if(convertView == null) {
                holder = new ListViewHolder();

                convertView = View.inflate(context, R.layout.good_text_list_item, null);

                holder.addBtn = (ImageView) convertView.findViewById(R.id.food_add_btn);
                holder.cutBtn = (ImageView) convertView.findViewById(R.id.food_cut_btn);
                holder.name = (TextView) convertView.findViewById(R.id.food_name);
                holder.price = (TextView) convertView.findViewById(R.id.food_price);
                holder.count = (TextView) convertView.findViewById(R.id.food_count);

                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            holder.name.setText(bean.getName());
            holder.price.setText("￥" + bean.getPrice());

            if(bean.getAmount() <= 0) {
                holder.cutBtn.setVisibility(View.GONE);
                holder.count.setVisibility(View.GONE);
            } else {
                holder.cutBtn.setVisibility(View.VISIBLE);
                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(String.valueOf(bean.getAmount()));
            }

            OnClickListener detailClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GoodsListActivity.this, GoodsDetailActivity.class);
                    intent.putExtra(Constant.KEY_GOOD_ID, bean.getId());
                    startActivityForResult(intent, Constant.REQUEST_GOOD_MANAGE);
                }
            };

            // Only the name and price open the detail screen, because this layout has no image.
            holder.name.setOnClickListener(detailClick);
            holder.price.setOnClickListener(detailClick);

            holder.addBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    addGoodsForward(bean.getId());
                }
            });

            holder.cutBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same decrement-or-confirm rule as the other adapters.
                    for(final GoodsCart cart : goodsCart) {
                        if(cart.getId() == bean.getId()) {
                            if(cart.getCount() > 1) {
                                cart.setCount(cart.getCount() - 1);
                                refreshGoodsCart();
                            } else {
                                AppDialogWrap wrap = new AppDialogWrap() {
                                    @Override
                                    public void confirm() {
                                        goodsCart.remove(cart);
                                        refreshGoodsCart();
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                };
                                wrap.setMessage("确定要将此商品从购物车移除吗？");
                                AppDialog.confirm(GoodsListActivity.this, wrap);
                            }

                            break;
                        }
                    }
                }
            });

            return convertView;
        }

        /**
         * This holder is separate from GoodsListAdapter's and has no image field.
         */
        class ListViewHolder {
            TextView name;
            TextView price;
            ImageView addBtn;
            ImageView cutBtn;
            TextView count;
        }
    }
}
