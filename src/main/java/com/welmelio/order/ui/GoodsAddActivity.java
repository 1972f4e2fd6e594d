/*
 * Shows one goods item passed in as JSON text and lets the user pick a quantity and property
 * values before handing a GoodsCart back to the caller as the activity result. updateView parses
 * the JSON and builds the shared cart. An item with no properties is returned at once. Otherwise
 * it fills in the name, price and image and builds a property list whose value buttons add or
 * remove entries on the cart. A PropertiesValidator checks the selection rules before addToCart
 * returns result code 2 or nowBuyBtn returns result code 3.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.bean.GoodsCart;
import com.welmelio.order.bean.GoodsCart.GoodsProperty;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AppListView;
import com.welmelio.order.tool.AsyncNetworkTask;
import com.welmelio.order.util.AppUtil;
import com.welmelio.order.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsAddActivity extends Activity implements OnClickListener{
	
	private TextView count;
	private TextView countEdit;
	/**
	 * Built by updateView. Every click handler except close reads it, so those handlers are
	 * attached only after it exists.
	 */
	private GoodsCart cart = null;
	private AppListView goodsPropertyList;
	/**
	 * Left null when the item has no properties, and the buy handlers then skip validation.
	 */
	private PropertiesValidator validator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_add);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// The JSON text arrives as a Serializable extra and is cast to String.
		String data = (String) getIntent().getSerializableExtra("goodsData");
		findView(R.id.goods_add_close).setOnClickListener(this);

		try {
			this.updateView(data);
		} catch (Exception e) {
			// Without a cart only the close button works.
			AppDialog.alert(this, "加载失败，请重试！");
			return;
		}
		
		// Reached only when updateView returned normally, so cart is non-null for every handler
		// attached here.
		findView(R.id.goods_add_btn).setOnClickListener(this);
		findView(R.id.goods_cut_btn).setOnClickListener(this);
		findView(R.id.addToCart).setOnClickListener(this);
		findView(R.id.nowBuyBtn).setOnClickListener(this);
		
		// Looked up after the listeners are set, but only updateCount uses them, and it runs only
		// from a click.
		count = (TextView) findView(R.id.goods_count);
		countEdit = (TextView) findView(R.id.goods_count_edit);
	}
	
	private View  findView(int id){
		return findViewById(id);
	}
	
	private void updateView(String data) throws JSONException {
		
		JSONObject dat = new JSONObject(data);
		// A missing menuName, id, price or unit throws JSONException, which onCreate turns into
		// the load-failure alert.
		cart  = new GoodsCart(dat.getString("menuName"), dat.getInt("id"), dat.getDouble("price"), dat.getString("unit"));
		// 检查此商品是否含有属性
		if(dat.has("properties") && dat.getJSONArray("properties").length() > 0){
			TextView goodsName = (TextView)findView(R.id.goods_name);
			TextView goodsPrice = (TextView)findView(R.id.goods_price);
			goodsName.setText(dat.getString("menuName"));
			goodsPrice.setText("￥" + dat.getString("price"));
			
			String goodsImage = null;
			
			if(dat.has("menuLogo")) {
				// The last non-empty entry wins: for "a.png,,b.png" goodsImage ends as "b.png".
				String[] images = dat.getString("menuLogo").split(",");
				for(String image : images) {
					if(!AppUtil.isEmpty(image)) {
						goodsImage = image;
					}
				}
			}
			
			// A relative path, like the menuLogo entries, because LoadImgTask prefixes the image
			// host.
			if(AppUtil.isEmpty(goodsImage)) {
				goodsImage = "/template/images/noimg.png";
			}
			
			
			// Loads off the UI thread; the ImageView is filled later in handleResult, and only if
			// a bitmap came back.
			new LoadImgTask(this, goodsImage).execute();
			
			goodsPropertyList = (AppListView)findView(R.id.goodsPropertyList);
			goodsPropertyList.setAdapter(new GoodsPropertyListAdapter(dat.getJSONArray("properties")));
			
			validator = new PropertiesValidator(dat.getJSONArray("properties"));
			
		}else{
			// 没有属性的直接加入购物车
			Intent intent = new Intent();
			intent.putExtra("cartData", cart);
			// Uses the same result code 2 as addToCart, so the caller handles it like a normal
			// add.
			setResult(2, intent);
			finish();
		}
	}
	
	private void refreshGoodsPrice(){
		TextView goodsPrice = (TextView)findView(R.id.goods_price);
		// Called after every value toggle, so the label follows the cart's current total rather
		// than the base price.
		goodsPrice.setText("￥" + cart.getTotalPrice());
	}
	
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.goods_add_close:
			finish();
			break;
		case R.id.goods_add_btn:
			// No upper limit on the count.
			cart.setCount(cart.getCount() + 1);
			updateCount();
			break;
		case R.id.goods_cut_btn:
			// Keeps the count at 1 or more.
			if(cart.getCount() <=1 ) {
				AppDialog.alert(this, "请必须选择一份！");
			}else {
				 cart.setCount(cart.getCount() - 1);
				 updateCount();
			}
			
			break;
		case R.id.addToCart:
			
			// On failure validate has already shown its own alert, and the activity stays open.
			if(validator == null || validator.validate()){
				Intent intent = new Intent();
				intent.putExtra("cartData", cart);
				setResult(2, intent);
				finish();
			}
			
			break;
		case R.id.nowBuyBtn:
			// Same check as addToCart, but returns result code 3 so the caller can go straight to
			// buying.
			if(validator == null || validator.validate()){
				Intent intent = new Intent();
				intent.putExtra("cartData", cart);
				setResult(3, intent);
				finish();
			}
			break;
		}
	}
	
	private void updateCount() {
		count.setText(String.valueOf(cart.getCount()));
		countEdit.setText(String.valueOf(cart.getCount()));
	}
	
	/**
	 * Shows one row per property, with that property's values as toggle buttons wrapped across
	 * horizontal lines.
	 */
	private class GoodsPropertyListAdapter extends BaseAdapter{
		
		private JSONArray properties;
		
		public GoodsPropertyListAdapter(JSONArray properties){
			this.properties = properties;
		}

		public int getCount() {
			return properties.length();
		}

		/**
		 * Returns null if the entry is not a JSON object.
		 */
		public Object getItem(int position) {
			JSONObject object = null;
			try {
				object = properties.getJSONObject(position);
			} catch (JSONException e) {
				
			}
			return object;
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Each call appends a new full-width horizontal line under the property and returns it for
		 * filling.
		 */
		private LinearLayout createValueLayout(LinearLayout valuesLayoutContainer){
			LinearLayout valuesLayout = new LinearLayout(GoodsAddActivity.this);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			valuesLayout.setOrientation(LinearLayout.HORIZONTAL);
			valuesLayout.setLayoutParams(layoutParams);
			valuesLayoutContainer.addView(valuesLayout);
			return valuesLayout;
		}
		
		private View createValueView(final JSONObject property, final JSONObject item) throws JSONException{
			View valueView = LayoutInflater.from(GoodsAddActivity.this).inflate(R.layout.property_value_item, null);
			Button valueName = (Button)valueView.findViewById(R.id.property_value_name);
			valueName.setText(item.getString("valueName"));
			// Padding is set again after each background change because setBackgroundResource can
			// replace it with the drawable's own padding.
			valueName.setPadding(20, 10, 20, 10);
			
			valueName.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					try {
						int valueId = item.getInt("valueId");
						Button btn = (Button)v;
						// The tag holds the selection state: null means unselected, and a valueId
						// means this value is currently in the cart.
						Integer id = (Integer) v.getTag();
						if(id == null){
							v.setTag(valueId);
							String name = item.getString("valueName");
							double price = item.getDouble("valuePrice");
							String propertyName = property.getString("propertyName");
							// Selected values are stored on the cart under propertyName, which is
							// how PropertiesValidator later finds them.
							cart.addProperty(valueId, propertyName, name, price);
							btn.setBackgroundResource(R.drawable.property_value_selected);
						}else{
							v.setTag(null);
							cart.removeProperty(valueId);
							btn.setBackgroundResource(R.drawable.property_value_style);
						}
						btn.setPadding(20, 10, 20, 10);
						refreshGoodsPrice();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			});
			
			return valueView;
		}

		public View getView(int position, View contentView, ViewGroup parent) {
			
			// Inflates a fresh row on every call instead of reusing contentView, so the button
			// tags start out null each time.
			View view = LayoutInflater.from(GoodsAddActivity.this).inflate(R.layout.property_list_item, null);
			
			try {
				final JSONObject property = properties.getJSONObject(position);
				TextView propertyName = (TextView)view.findViewById(R.id.property_item_name);
				propertyName.setText(property.getString("propertyName"));
				
				DisplayMetrics dm = new DisplayMetrics();  
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The full screen width is the budget for each line of value buttons.
				final int screenWidth = dm.widthPixels;
				
				int remaindWidth = screenWidth;
				LinearLayout valuesLayout = null;
				LinearLayout valuesLayoutContainer = (LinearLayout)view.findViewById(R.id.property_value_layout);
				JSONArray values = property.getJSONArray("propertyValues");
				
				for(int i = 0; i < values.length(); i++) {
					
					// The first line is created only when a value exists, so a property with no
					// values gets no lines.
					if(i == 0) {
						valuesLayout = this.createValueLayout(valuesLayoutContainer);
					}
					
					View valueView = this.createValueView(property, values.getJSONObject(i));
					// measure(0, 0) asks with UNSPECIFIED specs, giving the button's natural width
					// before layout.
					valueView.measure(0, 0);
					int width = valueView.getMeasuredWidth();
					
					// With width 1080 and buttons 400 wide: 680 remains, then 280, then 280 − 400
					// ≤ 0, so the third button starts a new line with 680 left.
					if((remaindWidth - width) <= 0) {
						valuesLayout = this.createValueLayout(valuesLayoutContainer);
						remaindWidth = screenWidth;
						remaindWidth -= width;
					}else {
						remaindWidth -= width;
					}
					
					valuesLayout.addView(valueView);
					

				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return view;
		}

		
		
	}
	
	private class PropertiesValidator{
		
		/**
		 * Keyed by propertyId, so a duplicate id keeps the later entry. Entries that fail to parse
		 * are left out.
		 */
		private Map<String, JSONObject> data = new HashMap<String, JSONObject>();
		
		private PropertiesValidator(final JSONArray properties){
			
			for(int i = 0; i < properties.length(); i++) {
				try {
					JSONObject d = properties.getJSONObject(i);
					this.data.put(d.getString("propertyId"), d);
				}catch(JSONException e) {
					
				}
			}
			
		}
		
		@SuppressWarnings("unchecked")
		private boolean validate() {
			
			try {
				// HashMap order is unspecified, so when several properties fail, which alert
				// appears is not fixed.
				Iterator<String> iterator = (Iterator<String>) data.keySet().iterator();
				
				while(iterator.hasNext()) {
					
					String propertyId = iterator.next();
					JSONObject d = data.get(propertyId);
					
					String notNull = d.getString("notNull");
					String selectType = d.getString("selectType");
					String needSelectCount = d.getString("needSelectCount");
					String propertyName = d.getString("propertyName");
					
					List<GoodsProperty> selectedProperties = new ArrayList<GoodsProperty>();
					
					// Selections are matched to this property by name, not by id.
					if(!AppUtil.isEmpty(cart.getSelectedProperties())){
						for(GoodsProperty p : cart.getSelectedProperties()) {
							if(p.getName().equals(propertyName)) {
								selectedProperties.add(p);
							}
						}
					}
					
					// A property marked notNull needs at least one selected value.
					if(Constant.YES.equals(notNull) && AppUtil.isEmpty(selectedProperties)) {
						AppDialog.alert(GoodsAddActivity.this, "请选择" + propertyName);
						return false;
					};
					
					// selectType "1" requires exactly needSelectCount values, compared as text:
					// "2" passes only with 2 selected.
					if("1".equals(selectType)) {
						if(AppUtil.isEmpty(selectedProperties)) {
							AppDialog.alert(GoodsAddActivity.this, propertyName + "必须选择" + needSelectCount + "项");
							return false;
						}
						
						if(!needSelectCount.equals(String.valueOf(selectedProperties.size())) ) {
							AppDialog.alert(GoodsAddActivity.this, propertyName + "只能选择" + needSelectCount + "项");
							return false;
						}
						
					}else if("2".equals(selectType)) {
						if(!AppUtil.isEmpty(selectedProperties)) {
							if(selectedProperties.size() > Integer.parseInt(needSelectCount)) {
								AppDialog.alert(GoodsAddActivity.this, propertyName + "最多只能选" + needSelectCount + "项");
								return false;
							}
						}
					}
					
				}
			}catch(JSONException e) {
				return true;
			}
			
			return true;
		}
		
	}
	
	class LoadImgTask extends AsyncNetworkTask<Bitmap> {

		String url;

		public LoadImgTask(Context context, String url) {
			super(context);
			this.url = url;
		}

		@Override
		protected Bitmap doNetworkTask() {
			// The host is joined directly to the path, which starts with "/".
			return NetworkUtils.getBitmap("http://img.res.example" + url);
		}

		@Override
		protected void handleResult(Bitmap result) {
			if (result != null) {
				ImageView goodsImage = (ImageView) findView(R.id.goods_image);
				goodsImage.setImageBitmap(result);
			}
		}

	}

}
