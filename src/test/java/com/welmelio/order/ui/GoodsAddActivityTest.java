/*
 * Drives GoodsAddActivity with dish details fetched from the server, covering the property choices
 * and their limits, the quantity buttons and the result codes handed back.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;
import com.welmelio.order.bean.GoodsCart;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class GoodsAddActivityTest extends StandInTest {

	static GoodsAddActivity start(int menuId) throws Exception {
		// The screen takes the data part of the detail response as a JSON string extra; drain then
		// waits for the loading it starts.
		String detail = new JSONObject(call("/app/menu/detail.json?id=" + menuId)).getString("data");
		GoodsAddActivity a = Robolectric.buildActivity(GoodsAddActivity.class, new Intent().putExtra("goodsData", detail)).setup().get();
		drain();
		return a;
	}

	private void choose(GoodsAddActivity a, String value) {
		withText(a.getWindow().getDecorView(), value).performClick();
	}

	/**
	 * Returns the dialog message raised by the add and dismisses it, or returns null when no
	 * dialog appeared.
	 */
	private String addToCart(GoodsAddActivity a) {
		a.findViewById(R.id.addToCart).performClick();
		String message = dialogMessage();
		if (message != null) {
			pressDialog(true);
		}
		return message;
	}

	@Test
	public void requiredPropertiesAreAskedForAndThePriceFollowsTheValues() throws Exception {
		GoodsAddActivity a = start(1);
		assertEquals("￥28", ((TextView) a.findViewById(R.id.goods_price)).getText().toString());
		assertEquals("请选择辣度", addToCart(a));
		choose(a, "微辣");
		// Each tap toggles a value, so tapping 微辣 again below leaves only 特辣 chosen.
		choose(a, "特辣");
		assertEquals("辣度只能选择1项", addToCart(a));
		choose(a, "微辣");
		choose(a, "花生");
		choose(a, "黄瓜");
		choose(a, "葱");
		assertEquals("￥32.0", ((TextView) a.findViewById(R.id.goods_price)).getText().toString());
		assertEquals("加料最多只能选2项", addToCart(a));
		// Dropping 葱 leaves two extras, which is within the limit.
		choose(a, "葱");

		// The count starts at 1, so cutting raises a dialog instead of going to 0; two adds then
		// give 3, and one cut gives 2.
		a.findViewById(R.id.goods_cut_btn).performClick();
		assertEquals("请必须选择一份！", dialogMessage());
		pressDialog(true);
		a.findViewById(R.id.goods_add_btn).performClick();
		a.findViewById(R.id.goods_add_btn).performClick();
		assertEquals("3", ((TextView) a.findViewById(R.id.goods_count)).getText().toString());
		a.findViewById(R.id.goods_cut_btn).performClick();
		assertNull(addToCart(a));
		// Code 2 together with the cart entry means the dish was added to the cart; the order-now
		// button in the next test returns 3 instead.
		assertEquals(2, shadowOf(a).getResultCode());
		GoodsCart cart = (GoodsCart) shadowOf(a).getResultIntent().getSerializableExtra("cartData");
		assertEquals(2, cart.getCount());
		assertEquals(32.0, cart.getTotalPrice(), 0.001);
		assertEquals("宫保鸡丁(特辣,花生,黄瓜)", cart.getFinalName());
	}

	@Test
	public void orderNowReturnsTheDishToSubmit() throws Exception {
		GoodsAddActivity a = start(1);
		choose(a, "微辣");
		a.findViewById(R.id.nowBuyBtn).performClick();
		assertEquals(3, shadowOf(a).getResultCode());

		// Dish 2 finishes during setup with code 2, without any choice being made.
		GoodsAddActivity plain = start(2);
		assertEquals(true, plain.isFinishing());
		assertEquals(2, shadowOf(plain).getResultCode());

		// Detail JSON with only an id fails to load; after that, the add buttons must not crash,
		// and close still finishes the screen.
		GoodsAddActivity broken = Robolectric.buildActivity(GoodsAddActivity.class, new Intent().putExtra("goodsData", "{\"id\":1}")).setup().get();
		assertEquals("加载失败，请重试！", dialogMessage());
		pressDialog(true);
		broken.findViewById(R.id.goods_add_btn).performClick();
		broken.findViewById(R.id.addToCart).performClick();
		broken.findViewById(R.id.goods_add_close).performClick();
		assertEquals(true, broken.isFinishing());
	}
}
