/*
 * Tests the two payment screens. OrderPayQRAct loads the server's pay page in a WebView, which
 * runs no page script under Robolectric. answer therefore fetches the same page and passes the
 * status in its payCallback call to the activity by hand. OrderWechatPayQRAct draws the server's
 * code_url as a QR image, which the test decodes with ZXing to compare the text.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welmelio.order.R;
import com.welmelio.order.StandInTest;
import com.welmelio.order.bean.Order;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrderPayActivitiesTest extends StandInTest {

	static Intent forOrder(int id) {
		Order order = new Order();
		order.setId(id);
		return new Intent().putExtra("key_order", order);
	}

	/** hands what the pay page tells the app's bridge to the screen, as its script does on a device */
	static void answer(OrderPayQRAct a, String page) {
		// Only the digit inside payCallback("N") is taken; a page still waiting for payment has no
		// script, so nothing is passed.
		Matcher m = Pattern.compile("payCallback\\(\"(\\d)\"\\)").matcher(page);
		if (m.find()) {
			a.payCallback(m.group(1));
		}
	}

	@Test
	public void payPageLoadsAndItsAnswersGiveTheirDialogs() throws Exception {
		OrderPayQRAct a = Robolectric.buildActivity(OrderPayQRAct.class, forOrder(2)).setup().get();
		String url = shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals("http://app.shop.example/app/order/pay/qr.jhtml?id=2", url);

		answer(a, call("/app/order/pay/qr.jhtml?id=2"));
		assertNull(dialogMessage());
		call("/stub/pay?orderId=2");
		// Once the order is paid, the page with waiting=1 answers 2: the success dialog, which
		// opens the detail screen and finishes this one. Without waiting, a paid order answers 1.
		answer(a, call("/app/order/pay/qr.jhtml?id=2&waiting=1"));
		assertEquals("支付成功！", dialogMessage());
		pressDialog(true);
		assertEquals(OrderDetailActivity.class.getName(), started(a));
		assertTrue(a.isFinishing());
		answer(a, call("/app/order/pay/qr.jhtml?id=2"));
		assertEquals("此订单无需支付或者已支付！", dialogMessage());
		pressDialog(true);

		// Order 8, completed but unpaid, makes the page answer 3.
		call("/app/order/status/update.json?orderId=8&action=complete");
		answer(a, call("/app/order/pay/qr.jhtml?id=8"));
		assertEquals("已通过其它方式生成订单，无法扫码支付！", dialogMessage());
	}

	@Test
	public void wechatPayShowsTheCodeUrlAsQr() throws Exception {
		OrderWechatPayQRAct a = Robolectric.buildActivity(OrderWechatPayQRAct.class, forOrder(1)).setup().get();
		ImageView qr = (ImageView) a.findViewById(R.id.qr_image);
		until(() -> qr.getDrawable() != null);
		Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// Pixels are copied row by row, with a stride of one width, into the luminance source that
		// ZXing decodes.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		assertEquals("weixin://wxpay/bizpayurl?pr=order1", text);

		// The wechat route answers ret 1 for an order that is paid or has nothing left to pay,
		// which gives this dialog.
		OrderWechatPayQRAct paid = Robolectric.buildActivity(OrderWechatPayQRAct.class, forOrder(5)).setup().get();
		assertEquals("此订单已支付", awaitDialog());
		pressDialog(true);
		assertEquals(OrderDetailActivity.class.getName(), started(paid));
		assertTrue(paid.isFinishing());
		// With wechatPay off the route answers ret 2. It checks payment first, so order 1 must
		// still be unpaid to reach that branch.
		call("/stub/set?key=shop.wechatPay&value=false");
		Robolectric.buildActivity(OrderWechatPayQRAct.class, forOrder(1)).setup();
		assertEquals("商户没有配置微信支付，无法支付", awaitDialog());
	}
}
