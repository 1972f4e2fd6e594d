/*
 * Shows a WeChat Pay QR code for one order. onCreate reads the Order from the intent and starts
 * WechatPayTask with its id, and handleResult branches on the ret code in the reply. On ret 0
 * createImage draws code_url into qr_image; on ret 1, 2 or 3 an alert is shown whose confirm calls
 * back(), which the back key also reaches.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.api.WebService;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.bean.AppDialogWrap;
import com.welmelio.order.bean.Order;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AsyncNetworkTask;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderWechatPayQRAct extends Activity {
	private ImageView qrImage;
	private Order order;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_wechat_pay_qr);

        // The launching intent must carry a serialized Order under KEY_ORDER, since order.getId()
        // is called right after and back() passes the same object on.
        order = (Order) getIntent().getSerializableExtra(Constant.KEY_ORDER);
        
        qrImage = (ImageView) findViewById(R.id.qr_image);
        
        WechatPayTask task = new WechatPayTask(this, order.getId());
		task.showProgressDialog("正在加载...");
		task.execute();
	}
	
	private void createImage(String url) {
		try {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// The code is square and sized to the display width less 100 pixels, so a
			// 1080-pixel-wide display gives 980 by 980.
			int QR_WIDTH = wm.getDefaultDisplay().getWidth() - 100;  
			int QR_HEIGHT = QR_WIDTH;  

			// 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败  
			BitMatrix matrix;
			
			Hashtable<EncodeHintType, String> hints=new Hashtable<EncodeHintType, String>();  
			// UTF-8 is given as the character set hint, so any non-ASCII characters in the payload
			// are encoded in that charset.
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");  
			
			matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);  

			// 二维矩阵转为一维像素数组,也就是一直横着排了  
			int[] pixels = new int[QR_WIDTH * QR_HEIGHT];  

			// Pixels are laid out row by row, so module (x, y) goes to index y * width + x; with
			// width 980, module (3, 2) lands at 1963. Set modules become opaque black and unset
			// ones opaque white.
			for (int y = 0; y < QR_HEIGHT; y++) {  
			for (int x = 0; x < QR_WIDTH; x++) {  
			if (matrix.get(x, y)) {  
			pixels[y * QR_WIDTH + x] = 0xff000000;  
			} else {
			pixels[y * QR_WIDTH + x] = 0xffffffff;  
			}  
			}  
			}  

			// The stride passed to setPixels equals QR_WIDTH, which matches the row-major layout
			// of the pixel array.
			Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,  
			Bitmap.Config.ARGB_8888);  
			// 通过像素数组生成bitmap,具体参考api  
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT); 			
			qrImage.setImageBitmap(bitmap);
		} catch (WriterException e) {
			// If encoding fails, only the stack trace is printed and qr_image is left unchanged.
			e.printStackTrace();	
		}	
	}
	
	class WechatPayTask extends AsyncNetworkTask<String> {
		int orderId;

		public WechatPayTask(Context context, int orderId) {
			super(context);
			this.orderId = orderId;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.retrieveWechatPayQr(orderId);
		}

		@Override
		protected void handleResult(String result) {
	        // A null or empty reply shows a long toast instead of any dialog.
	        if (result != null && !result.equals("") ) {
		    	try {
		    		JSONObject object = new JSONObject(result);
		    		int ret = object.getInt("ret");
		    		if (ret == 0) {
		    			String url = object.getString("code_url");
		    			createImage(url);
		    		} else if (ret == 1) {
		    			// ret 1 means the order is already paid; confirming the alert leaves
		    			// through back(), and cancel does nothing.
		    			AppDialogWrap wrap = new AppDialogWrap() {
							@Override
							public void confirm() {
								back();
							}

							@Override
							public void cancel() { }
		    			};
		    			
		    			wrap.setMessage("此订单已支付");
						AppDialog.alert(OrderWechatPayQRAct.this, wrap);
		    		} else if (ret == 2) {
		    			AppDialogWrap wrap = new AppDialogWrap() {
							@Override
							public void confirm() {
								back();
							}

							@Override
							public void cancel() { }
		    			};
		    			
		    			wrap.setMessage("商户没有配置微信支付，无法支付");
						AppDialog.alert(OrderWechatPayQRAct.this, wrap);
		    		} else if (ret == 3) {
		    			AppDialogWrap wrap = new AppDialogWrap() {
							@Override
							public void confirm() {
								back();
							}

							@Override
							public void cancel() { }
		    			};
		    			
		    			// ret 3 shows the server's own error text. A missing field here or above
		    			// lands in the JSONException branch, and any other ret value shows
		    			// nothing.
		    			wrap.setMessage(object.getString("error"));
						AppDialog.alert(OrderWechatPayQRAct.this, wrap);
		    		}
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    		
		    		Toast.makeText(OrderWechatPayQRAct.this, "数据解析异常", Toast.LENGTH_LONG).show();
		    	}
	        } else {
	    		Toast.makeText(OrderWechatPayQRAct.this, "数据异常", Toast.LENGTH_LONG).show();
	        }
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key triggers back(); false is returned for every key, and super.onKeyDown is
		// not called.
		if (keyCode == KeyEvent.KEYCODE_BACK) {  
			back();
	    }
		
		return false;
        
	}
	
	/**
	 * Opens a new OrderDetailActivity carrying the same order and finishes this screen.
	 */
	private void back() {
		Intent intent = new Intent(this, OrderDetailActivity.class);
		intent.putExtra(Constant.KEY_ORDER, order);
		startActivity(intent);
		finish();
	}
}
