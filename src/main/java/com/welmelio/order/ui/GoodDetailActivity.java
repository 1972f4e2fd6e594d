/*
 * Shows the details of one good, picked by the id passed in the launching Intent, and lets the
 * user select or cancel it. onCreate starts GetProduct, which parses the returned JSON into the
 * shared product field. GetProduct then starts LoadImgTask for the first image path, sets up the
 * WebView when the description is a network URL, and posts SET_TEXT. The handler fills the name
 * and attribute rows on SET_TEXT and the picture on SET_IMG, so both messages assume product is
 * already built. The select button hands back the good's list index only when it was not already
 * checked.
 */
package com.welmelio.order.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.api.WebService;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.bean.Good;
import com.welmelio.order.tool.AsyncNetworkTask;
import com.welmelio.order.util.AppUtil;
import com.welmelio.order.util.ImagesUtils;
import com.welmelio.order.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodDetailActivity extends Activity implements View.OnClickListener
			{
	/**
	 * Null until GetProduct parses a response; the handler and LoadImgTask both read it
	 * afterwards.
	 */
	Good product;
	String TAG = "TAG";
	ImageView imgIV, selectedIV;
	TextView nameTV;
	LinearLayout attrLL;
	/**
	 * imgWidth is set in onCreate just after GetProduct starts, and LoadImgTask reads it only
	 * after GetProduct has returned. goodIndex is echoed back to the caller unchanged.
	 */
	int imgWidth, goodIndex;
	/**
	 * When true, the select button closes the screen without setting a result.
	 */
	boolean checked;

	final int SET_TEXT = 0;
	final int SET_IMG = 1;
	/**
	 * Each SET_TEXT appends new rows to attrLL, so handling it twice would duplicate the attribute
	 * rows.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg)
			{
				switch (msg.what)
					{
					case SET_TEXT:
						nameTV.setText(product.getName());
						generateAttr("店铺", product.getShopName() );
						// Price "12" with unit "份" shows as "12元/份".
						generateAttr("价格", product.getPrice() + "元/" + product.getUnit() );
						// The category row appears only when the response had at least one
						// category.
						if(!AppUtil.isEmpty(product.getCategory()))
							generateAttr("分类", product.getCategory() );
						break;
					case SET_IMG:
						imgIV.setImageBitmap( product.getBitmap() );
						break;
					}
			}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.good_detail);
			imgIV = (ImageView) findViewById(R.id.food_img);
			nameTV = (TextView) findViewById(R.id.food_name);
			attrLL = (LinearLayout) findViewById(R.id.food_attribute);

			Intent intent = getIntent();
			// The default of -1 marks a missing id, which closes the screen before any request is
			// made.
			int id = intent.getIntExtra(Constant.KEY_GOOD_ID, -1);
			goodIndex = intent.getIntExtra("key_good_index", -1);
			checked = intent.getBooleanExtra("key_good_checked", false); Log.d(TAG, "goodIndex=" + goodIndex + ",checked=" + checked  );
			if (id < 0) {
				finish();
				return;
			}
			GetProduct task = new GetProduct(this, id);
			task.showProgressDialog("正在加载");
			task.execute();

			Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			// Leaves a 40 px margin, so a 720 px display gives 680.
			imgWidth = display.getWidth() - 40;

			findViewById(R.id.select_btn).setOnClickListener(this);
			findViewById(R.id.cancel_btn).setOnClickListener(this);

		}

	class GetProduct extends AsyncNetworkTask<String>{
		int id;
		public GetProduct(Context context, int id) {
			super(context);
			this.id = id;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			
			return ws.getProductDetail( id );
		}

		@Override
		protected void handleResult(String result) {
			// On an empty response nothing is parsed and no message is sent, so the screen stays
			// blank.
			if(result == null || "".equals(result))
				return;
			Log.d(TAG, result);
			JSONObject object;
			try {
				object = new JSONObject(result);
				product = new Good();
				product.setId( object.getInt("id") );
				product.setName( object.getString("menuName") );
				product.setPrice(object.getString("price"));
				product.setUnit(object.getString("unit"));
				product.setShopName(object.getString("shopName"));
				JSONArray categories = object.getJSONArray("categories");
				if(categories.length() > 0 ){
					String category = "";
					// Joins the names with "、" and then drops the trailing separator, so "A" and
					// "B" give "A、B、" and then "A、B". The length check keeps substring from
					// getting a negative end.
					for(int j=0; j<categories.length(); j++){
						category += categories.getJSONObject(j).getString("categoryName") + "、";
					}	
					category = category.substring(0, category.length() - 1);
					product.setCategory( category );
				}
				if(object.has("menuLogo")){
					// Only the first non-empty entry is loaded, so ",a.jpg,b.jpg" loads "a.jpg".
					String[] images = object.getString("menuLogo").split(",");
					for(String image: images){
						if(!AppUtil.isEmpty(image)){
							product.setPath( image );
							new LoadImgTask(GoodDetailActivity.this, product.getPath()).execute();
							break;
						}
					}
				}
				if(object.has("menuDesc")){
					String menuDesc = object.getString("menuDesc");
					initWebview(menuDesc);

				}
				
				// Sent only after every field is set; a missing key throws before this point, so
				// no text is shown.
				mHandler.obtainMessage(SET_TEXT).sendToTarget();

			} catch (JSONException e) {
				Log.d(TAG,"json error:"+e.getMessage());
				e.printStackTrace();
			} 

		}
	}
	
	class LoadImgTask extends AsyncNetworkTask<Bitmap>{
		String url;
		public LoadImgTask(Context context, String url) {
			super(context);
			this.url = url;
			Log.d(TAG, url);
		}

		@Override
		protected Bitmap doNetworkTask() {
			// The stored path is concatenated directly onto a fixed base URL string.
			return NetworkUtils.getBitmap("http://img.res.example" + url);
		}

		@Override
		protected void handleResult(Bitmap result) {
			if (result != null) {
				// Only a successful download updates product and posts SET_IMG; a null bitmap
				// leaves the image view unchanged.
				product.setBitmap( ImagesUtils.compassBitmap(result, imgWidth) );
				mHandler.obtainMessage(SET_IMG).sendToTarget();
			}
		}
		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebview(String content){
		// A description that is not an http or https URL shows nothing, and the web layout keeps
		// its layout visibility.
		if (!URLUtil.isNetworkUrl(content)) {
			return;
		}
		findViewById(R.id.webview_layout).setVisibility(View.VISIBLE);
		
		WebView webView = (WebView) findViewById(R.id.webView1);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		
         // 支持JavaScript
		 webView.getSettings().setJavaScriptEnabled(true);
         // 支持缩放
		 webView.getSettings().setSupportZoom(true);
         // 显示缩放工具
		 webView.getSettings().setBuiltInZoomControls(true);
         // 设置支持的编码
		 webView.getSettings().setDefaultTextEncodingName("utf-8");
		 webView.getSettings().setAllowFileAccess(false);
         // 加载指定页面
		 webView.loadUrl(content);
         // 覆盖网络内部连接，而不是打开另一个浏览器
		 webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (URLUtil.isNetworkUrl(url)) {
							view.loadUrl(url);
						}
						// Always returns true, so links stay in this WebView and non-network URLs
						// are simply not loaded.
						return true;
					}
				});
         // 进度条
		 webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						setTitle("页面加载中，请稍候..." + newProgress + "%");
						// Activity.setProgress uses a 0 to 10000 scale, so 50% becomes 5000.
						GoodDetailActivity.this.setProgress(newProgress * 100);
						if (newProgress == 100) {
							setTitle(R.string.app_name);
							progressBar.setVisibility(View.GONE);
						}
					}
				});
	}
	
	private void generateAttr(String key, String val){
		TextView attrTV = new TextView(this);
		attrTV.setText("【" + key + "】" +": " + val );
		attrTV.setTextColor(Color.DKGRAY);
		attrTV.setTextSize(18);
		// Rows are appended in call order, so the shop, price and category rows appear in that
		// order.
		attrLL.addView(attrTV, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
	}

	@Override
	public void onClick(View v)
		{
			switch (v.getId())
				{
				// There is no break here: select falls through into cancel, so both buttons finish
				// the activity.
				case R.id.select_btn:
					if( !checked ){
						Intent intent = new Intent();
						intent.putExtra("key_good_index", goodIndex);
						setResult(Activity.RESULT_OK, intent);
					}
				case R.id.cancel_btn:
					finish();
					break;
				}
		}

	

}
