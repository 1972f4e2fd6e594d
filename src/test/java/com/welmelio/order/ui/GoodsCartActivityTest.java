/*
 * Drives GoodsCartActivity over a two-dish cart passed as an extra, covering the quantity buttons,
 * removal with confirmation, the refusal when modify access is false, and the result codes for
 * closing and ordering.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;
import com.welmelio.order.bean.GoodsCart;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GoodsCartActivityTest extends StandInTest {

	static GoodsCartActivity start(Boolean modifyAccess) {
		List<GoodsCart> cart = new ArrayList<>();
		// The second constructor argument is not the count: 米饭 is built with 4 yet shows a count
		// of 1.
		GoodsCart chicken = new GoodsCart("宫保鸡丁", 1, 28, "份");
		chicken.addProperty(12, "辣度", "特辣", 2);
		cart.add(chicken);
		cart.add(new GoodsCart("米饭", 4, 2, "碗"));
		// Passing null still puts the key, with no value.
		Intent intent = new Intent().putExtra("cartData", (Serializable) cart).putExtra("modifyMenuAccess", modifyAccess);
		return Robolectric.buildActivity(GoodsCartActivity.class, intent).setup().get();
	}

	static ListView list(GoodsCartActivity a) {
		return (ListView) a.findViewById(R.id.goods_cart_list);
	}

	@SuppressWarnings("unchecked")
	static List<GoodsCart> result(GoodsCartActivity a) {
		return (List<GoodsCart>) shadowOf(a).getResultIntent().getSerializableExtra("cartData");
	}

	@Test
	public void plusMinusAndRemoveThenCloseKeepsTheChanges() {
		GoodsCartActivity a = start(null);
		assertEquals("宫保鸡丁(特辣)|米饭", items(list(a), R.id.cart_goods_item_name));
		// The chicken's ￥30.0 is its ￥28 plus the ￥2 of its 特辣 property.
		assertEquals("￥30.0|￥2.0", items(list(a), R.id.cart_goods_item_price));
		// A row built by the adapter without a recycled view still acts on the adapter's data.
		list(a).getAdapter().getView(0, null, list(a)).findViewById(R.id.cart_add_btn).performClick();
		assertEquals("2|1", items(list(a), R.id.cart_count));
		// 62.0 = 2 × 30 + 1 × 2.
		assertEquals("￥合计：62.0", ((TextView) a.findViewById(R.id.cart_goods_item_total)).getText().toString());
		// At a count of 1, the minus button asks to remove the row instead.
		list(a).getAdapter().getView(1, null, list(a)).findViewById(R.id.cart_cut_btn).performClick();
		assertEquals("确定要将此商品从购物车移除吗？", dialogMessage());
		pressDialog(true);
		assertEquals("宫保鸡丁(特辣)", items(list(a), R.id.cart_goods_item_name));

		// Back returns code 4 with the edited cart.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(4, shadowOf(a).getResultCode());
		assertEquals(2, result(a).get(0).getCount());
		assertEquals(1, result(a).size());
	}

	@Test
	public void submitGoesOnToTheOrderAndReturnsNeedThePermission() {
		GoodsCartActivity refused = start(false);
		list(refused).getAdapter().getView(1, null, list(refused)).findViewById(R.id.cart_cut_btn).performClick();
		assertEquals("抱歉，您没有退单权限！", dialogMessage());
		pressDialog(true);
		refused.findViewById(R.id.nowBuyBtn).performClick();
		// Ordering returns code 5, and both entries remain because removal was refused.
		assertEquals(5, shadowOf(refused).getResultCode());
		assertEquals(2, result(refused).size());
	}
}
