/*
 * Shows one product's detail page. onCreate reads the product id from the intent, and GetProduct
 * fetches the product as JSON and fills the shared product field. The Handler then writes the name
 * and attribute rows to the views. If the reply names images, LoadImgTask fetches the first one,
 * scales it to the screen width less 40 and hands it back through the same Handler. A menuDesc
 * value is opened in an embedded WebView. Select returns the product id as the result and closes
 * the page, while cancel only closes it.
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class GoodsDetailActivity extends Activity implements View.OnClickListener{
	String TAG = "TAG";
	
	ImageView imgIV, selectedIV;
	TextView nameTV;
	LinearLayout attrLL;
	int imgWidth;
	/**
	 * Set only by GetProduct.handleResult and read by the Handler, LoadImgTask and onClick; it
	 * stays null until a reply parses and is reset to null on a parse error.
	 */
	Good product;
	
	/**
	 * Message codes for mHandler: SET_TEXT writes the name and attribute rows, SET_IMG shows the
	 * bitmap already stored and scaled in product.
	 */
	final int	SET_TEXT = 0,
				SET_IMG	 = 1;
	
	/**
	 * Built as a field, so it is bound to the looper of the thread that constructs the activity;
	 * the tasks post here only after product holds the data each case reads.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SET_TEXT:
				nameTV.setText(product.getName());
				// Each call appends a new row, so a second SET_TEXT would repeat the rows; the
				// category row is added only when the joined category string is not empty.
				generateAttr("店铺", product.getShopName());
				generateAttr("价格", product.getPrice() + "元/" + product.getUnit());
				if(!AppUtil.isEmpty(product.getCategory())){
					generateAttr("分类", product.getCategory());
				}
				break;
			case SET_IMG:
				imgIV.setImageBitmap(product.getBitmap());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_detail);
		imgIV = (ImageView) findViewById(R.id.food_img);
		nameTV = (TextView) findViewById(R.id.food_name);
		attrLL = (LinearLayout) findViewById(R.id.food_attribute);
		// -1 marks a missing extra; any negative id ends the activity before a request is made.
		int id = getIntent().getIntExtra(Constant.KEY_GOOD_ID, -1);
		if(id < 0){
			finish();
			return;
		}
		GetProduct task = new GetProduct(this, id);
		task.showProgressDialog("正在加载");
		task.execute();
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Target width for the scaled image, e.g. a 720-pixel display gives 680; it is read only
		// when an image reply arrives.
		imgWidth = display.getWidth() - 40;
		
		findViewById(R.id.select_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebview(String content){
		findViewById(R.id.webview_layout).setVisibility(View.VISIBLE);
		WebView webView = (WebView) findViewById(R.id.webView1);
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.loadUrl(content);
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				GoodsDetailActivity.this.setTitle("页面加载中，请稍候..." + progress + "%");
				// Window progress runs from 0 to 10000, so the percentage is multiplied by 100,
				// e.g. 45 becomes 4500; at 100 the title goes back to the app name and the bar is
				// hidden.
				GoodsDetailActivity.this.setProgress(progress * 100);
				if (progress == 100) {
					GoodsDetailActivity.this.setTitle(R.string.app_name);
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}
	/**
	 * Appends one full-width row of the form 【key】: val, as tall as its text, to the end of
	 * attrLL.
	 */
	private void generateAttr(String key, String val){
		TextView attrTV = new TextView(this);
		attrTV.setText("【"+ key +"】: " + val);
		attrTV.setTextColor(Color.DKGRAY);
		attrTV.setTextSize(18);
		attrLL.addView(attrTV, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
			return ws.getProductDetail(id);
		}

		@Override
		protected void handleResult(String result) {
			// A null or empty reply leaves product null, so nothing is shown and select does
			// nothing.
			if(null == result || "".equals(result)){
				return;
			}
			Log.d(TAG, result);
			try{
				JSONObject object = new JSONObject(result);
				product = new Good();
				product.setId(object.getInt("id"));
				product.setName(object.getString("menuName"));
				product.setPrice(object.getString("price"));
				product.setUnit(object.getString("unit"));
				product.setShopName(object.getString("shopName"));
				// getJSONArray throws if categories is absent, which sends the whole reply to the
				// catch block.
				JSONArray categories = object.getJSONArray("categories");
				if(categories.length() > 0){
					String category = "";
					// A 、 follows every name and the last one is cut off, e.g. names A and B give
					// A、B、 and then A、B.
					for(int i = 0; i < categories.length(); i ++){
						category += categories.getJSONObject(i).getString("categoryName") + "、";
					}
					category = category.substring(0, category.length() - 1);
					product.setCategory(category);
				}
				if(object.has("menuLogo")){
					String menuLogo = object.getString("menuLogo");
					// Parts are comma-separated, e.g. ",/a.jpg,/b.jpg" skips the empty first part
					// and loads /a.jpg.
					String[] images = menuLogo.split(",");
					// only the first non-empty image is loaded
					for(String image : images){
						if(AppUtil.isEmpty(image)) continue;
						product.setPath(image);
						LoadImgTask imgTask = new LoadImgTask(GoodsDetailActivity.this, product.getPath());
						imgTask.execute();
						break;
					}
				}
				
				if(object.has("menuDesc")){
					String detailUrl = object.getString("menuDesc");
					initWebview(detailUrl);
				}
				// Posted last, after every field is set, so the Handler reads a complete product;
				// an exception before this point means no text is shown.
				mHandler.obtainMessage(SET_TEXT).sendToTarget();
				
			}catch(JSONException e){
				// A half-read product is dropped, so it cannot be selected.
				product = null;
				Toast.makeText(GoodsDetailActivity.this, "数据解析异常", Toast.LENGTH_LONG).show();
				Log.d(TAG, "json error:" + e.getMessage());
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Downloads the image at the fixed host plus the path, scales it to imgWidth and stores it in
	 * product before posting SET_IMG; a null bitmap leaves imgIV unchanged.
	 */
	class LoadImgTask extends AsyncNetworkTask<Bitmap> {
		String url;
		
		public LoadImgTask(Context context, String url) {
			super(context);
			this.url = url;
			Log.d(TAG, url);
		}

		@Override
		protected Bitmap doNetworkTask() {
			return NetworkUtils.getBitmap("http://img.res.orderhost.example" + url);
		}

		@Override
		protected void handleResult(Bitmap result) {
			if(null != result){
				product.setBitmap(ImagesUtils.compassBitmap(result, imgWidth));
				mHandler.obtainMessage(SET_IMG).sendToTarget();
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.select_btn:
			// Nothing to select until a reply has filled product.
			if(product == null) break;
			Intent intent = new Intent();
			intent.putExtra(Constant.KEY_GOOD_ID, product.getId());
			// The caller receives result code 1 with the product id under KEY_GOOD_ID.
			setResult(1, intent);
			// falls through: selecting also closes the page
		case R.id.cancel_btn:
			finish();
			break;
		}
	}
}
