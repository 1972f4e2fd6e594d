/*
 * Verifies passwords and QR codes in NianQuanActivity. verify types a password, taps the button
 * and returns the dialog the reply brings; page checks that the web view layout is visible and
 * returns the url it last loaded. The password picks what is checked: 111111 an order, 222222 and
 * 222223 a group-buy, and 4444xx coupons. A first verification marks the item, so the same
 * password gets a different reply the second time.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;
import com.welmelio.order.bean.Order;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NianQuanActivityTest extends StandInTest {

	static NianQuanActivity start(Intent intent) {
		return Robolectric.buildActivity(NianQuanActivity.class, intent).setup().get();
	}

	static String verify(NianQuanActivity a, String password) {
		((EditText) a.findViewById(R.id.password_et)).setText(password);
		a.findViewById(R.id.nianquan_btn).performClick();
		// The reply arrives after the request, so the dialog is awaited rather than read at once.
		return awaitDialog();
	}

	static String page(NianQuanActivity a) {
		assertEquals(View.VISIBLE, a.findViewById(R.id.webViewLayout).getVisibility());
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void orderPasswordFoundFoundAgainAndNotFound() throws Exception {
		NianQuanActivity a = start(null);
		assertEquals("密码验证成功，是否查看订单？", verify(a, "111111"));
		pressDialog(true);
		// Confirming opens the order screen with the Order whose id is 1.
		assertEquals(1, ((Order) shadowOf(a).getNextStartedActivity().getSerializableExtra("key_order")).getId());
		String again = verify(a, "111111");
		// The second reply includes the time of the first verification, so only its shape is
		// matched. The message is passed as the assertion text so that it shows on failure.
		assertTrue(again, again.matches("验证成功，该密码已在2026-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d验证过，是否查看订单？"));
		pressDialog(false);
		assertEquals("验证失败，密码不存在", verify(a, "999999"));
		pressDialog(true);

		((EditText) a.findViewById(R.id.password_et)).setText("");
		// An empty password gives a toast and no request, and reset clears the field.
		a.findViewById(R.id.nianquan_btn).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.password_et)).setText("123");
		a.findViewById(R.id.reset_btn).performClick();
		assertEquals("", ((EditText) a.findViewById(R.id.password_et)).getText().toString());
	}

	@Test
	public void groupBuyPasswordFoundExpiredAndItsPage() throws Exception {
		NianQuanActivity a = start(null);
		assertEquals("密码验证成功", verify(a, "222222"));
		pressDialog(true);
		// After confirming, the group-buy detail loads in the web view; fetching its path directly
		// shows that the page has content.
		String url = page(a);
		assertEquals("http://app.ordering.example/app/tuan/detail.jhtml?id=5&token=t1", url);
		// The host is cut off so that call gets only the path.
		assertTrue(call(url.substring("http://app.ordering.example".length())).contains("双人套餐"));
		assertTrue(verify(a, "222222").startsWith("密码验证成功，此密码已在"));
		pressDialog(true);
		// 222223 is reported as expired.
		assertEquals("验证失败，密码已过期", verify(a, "222223"));
	}

	@Test
	public void couponFoundSetConsumedThenUsedAndItsRefusals() throws Exception {
		NianQuanActivity a = start(null);
		// A valid coupon asks whether to mark it consumed. Yes reports success and shows its page,
		// after which the same coupon is refused as used.
		assertEquals("密码验证成功，是否需要设置此优惠券为已消费？", verify(a, "444444"));
		pressDialog(true);
		assertEquals("设置成功", awaitDialog());
		pressDialog(true);
		assertEquals("http://app.ordering.example/app/coupon/detail.jhtml?id=1&token=cp1", page(a));
		assertEquals("验证失败，优惠券已被使用", verify(a, "444444"));
		pressDialog(true);
		assertEquals("验证失败，不是您的优惠券", verify(a, "444446"));
		pressDialog(true);
		assertEquals("验证失败，优惠券已过期", verify(a, "444447"));
		pressDialog(true);
		// Declining the consume question still shows coupon 2's page.
		verify(a, "444445");
		pressDialog(false);
		assertEquals("http://app.ordering.example/app/coupon/detail.jhtml?id=2&token=cp2", page(a));
	}

	@Test
	public void qrCodesAreCheckedForTheirKind() throws Exception {
		// An intent with action "qr" and a result starts verification as the screen opens, without
		// a tap.
		NianQuanActivity handed = start(new Intent("qr").putExtra("result", "{\"ret\":1,\"id\":1,\"token\":\"t1\"}"));
		assertEquals("密码验证成功", awaitDialog());
		pressDialog(true);

		NianQuanActivity a = start(null);
		a.findViewById(R.id.header_qr_scan).performClick();
		Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// ret 0 gives the order question, as password 111111 does. A wrong token is refused like
		// an unknown password, and text that is not such JSON is shown with its content.
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", "{\"ret\":0,\"id\":1,\"token\":\"o1\"}"));
		assertEquals("密码验证成功，是否查看订单？", awaitDialog());
		pressDialog(false);
		// The same scan intent is answered again, as if the scan were repeated.
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", "{\"ret\":2,\"id\":2,\"token\":\"wrong\"}"));
		assertEquals("验证失败，密码不存在", awaitDialog());
		pressDialog(true);
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", "hello"));
		assertEquals("验证失败，请确认二维码是否正确。内容为：hello", dialogMessage());
	}
}
