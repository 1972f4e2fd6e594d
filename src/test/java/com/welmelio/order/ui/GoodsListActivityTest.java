/*
 * Drives GoodsListActivity against the server's menu. It covers the three stored list styles,
 * category and search filtering, the detail screen, adding dishes through GoodsAddActivity with
 * the cart badges and total, and changing an existing order with a return reason. Robolectric does
 * not launch child screens, so the helpers build them from the recorded intent and feed their
 * results back by hand.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;
import com.welmelio.order.bean.GoodsCart;
import com.welmelio.order.util.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GoodsListActivityTest extends StandInTest {

	/**
	 * Indexed by the stored style: 0 is the grid, 1 the list and 2 the text list.
	 */
	static final int[] STYLE_VIEWS = { R.id.goods_grid_view, R.id.goods_list_view, R.id.goods_list_text_view };

	static ActivityController<GoodsListActivity> start(int style, Intent intent) {
		// Written before setup so that the activity sees the style when it is created.
		SpUtils.setInteger(RuntimeEnvironment.getApplication(), "goods_list_style", style);
		ActivityController<GoodsListActivity> c = Robolectric.buildActivity(GoodsListActivity.class, intent).setup();
		// The adapter appears once the menu has loaded; drain then lets queued background work
		// finish.
		until(() -> goods(c.get()).getAdapter() != null);
		drain();
		return c;
	}

	/** the goods view of the stored style */
	static AdapterView<?> goods(GoodsListActivity a) {
		for (int id : STYLE_VIEWS) {
			if (a.findViewById(id).getVisibility() == View.VISIBLE) {
				return (AdapterView<?>) a.findViewById(id);
			}
		}
		return null;
	}

	/**
	 * A freshly built row for the position, bound to the adapter's current data.
	 */
	static View item(GoodsListActivity a, int position) {
		return goods(a).getAdapter().getView(position, null, goods(a));
	}

	/** adds a dish as the "+" button does, through GoodsAddActivity, and hands its result back */
	static GoodsAddActivity add(GoodsListActivity a, int position) {
		item(a, position).findViewById(R.id.food_add_btn).performClick();
		until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		GoodsAddActivity add = Robolectric.buildActivity(GoodsAddActivity.class, asked.intent).setup().get();
		// A screen that finishes during setup has already answered, so its result goes straight
		// back; otherwise the screen is left open for the test to drive.
		if (add.isFinishing()) {
			shadowOf(a).receiveResult(asked.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		}
		return add;
	}

	static String total(GoodsListActivity a) {
		return ((TextView) a.findViewById(R.id.shopping_car_amount)).getText().toString();
	}

	@Test
	public void browsesEachListStyleAndByCategory() throws Exception {
		for (int style = 0; style < 3; style++) {
			GoodsListActivity a = start(style, null).get();
			assertEquals(STYLE_VIEWS[style], goods(a).getId());
			assertEquals("宫保鸡丁|鱼香肉丝|可乐|米饭", items(goods(a), R.id.food_name));
			assertEquals("￥28|￥26|￥5|￥2", items(goods(a), R.id.food_price));
			// Images are awaited in the grid and list styles only; the text style is not checked
			// for them.
			if (style < 2) {
				until(() -> ((ImageView) item(a, 3).findViewById(R.id.food_img)).getDrawable() != null);
			}
		}
		ActivityController<GoodsListActivity> c = start(2, null);
		GoodsListActivity a = c.get();
		a.findViewById(R.id.header_menu).performClick();
		pick(2);
		// Category entry 2 leaves only 可乐.
		until(() -> items(goods(a), R.id.food_name).equals("可乐"));
		a.findViewById(R.id.header_menu).performClick();
		pick(3);
		// Entry 3 is an empty category: the list empties and a no-data dialog shows.
		assertEquals("暂无数据", awaitDialog());
		assertEquals("", items(goods(a), R.id.food_name));
		pressDialog(true);

		a.findViewById(R.id.header_list_style2).performClick();
		pick(1);
		// Choosing style 1 recreates the activity, so the controller's instance changes and the
		// list view shows.
		until(() -> c.get() != a && goods(c.get()) != null && goods(c.get()).getAdapter() != null);
		assertEquals(R.id.goods_list_view, goods(c.get()).getId());
	}

	@Test
	public void searchSuggestsNamesAndAsksTheServer() throws Exception {
		GoodsListActivity a = start(0, null).get();
		a.findViewById(R.id.header_search).performClick();
		AutoCompleteTextView input = (AutoCompleteTextView) a.findViewById(R.id.input_et);
		input.setText("鸡");
		until(() -> input.getAdapter().getCount() == 1);
		assertEquals("宫保鸡丁", input.getAdapter().getItem(0).toString());
		TextView suggestion = new TextView(a);
		suggestion.setText("宫保鸡丁");
		// The listener is called by hand with a view that carries the suggestion text, since no
		// popup row is clicked.
		input.getOnItemClickListener().onItemClick(null, suggestion, 0, 0);
		assertEquals("宫保鸡丁", items(goods(a), R.id.food_name));

		input.setText("鱼");
		// The button search is awaited, unlike the suggestion click above.
		a.findViewById(R.id.search_button).performClick();
		until(() -> items(goods(a), R.id.food_name).equals("鱼香肉丝"));
	}

	@Test
	public void detailSelectsTheDishForAdding() throws Exception {
		GoodsListActivity a = start(0, null).get();
		item(a, 0).findViewById(R.id.detail_tv).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class, asked.intent).setup().get();
		// Details load in the background, so the test waits for the name.
		until(() -> ((TextView) detail.findViewById(R.id.food_name)).getText().length() > 0);
		assertEquals("宫保鸡丁", ((TextView) detail.findViewById(R.id.food_name)).getText().toString());
		View attributes = detail.findViewById(R.id.food_attribute);
		assertTrue(withText(attributes, "【店铺】: 示例餐厅") != null);
		assertTrue(withText(attributes, "【价格】: 28元/份") != null);
		assertTrue(withText(attributes, "【分类】: 热菜") != null);

		detail.findViewById(R.id.select_btn).performClick();
		assertEquals(1, shadowOf(detail).getResultCode());
		// Handing code 1 back makes the list open GoodsAddActivity with that dish's details.
		shadowOf(a).receiveResult(asked.intent, 1, shadowOf(detail).getResultIntent());
		until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(GoodsAddActivity.class.getName(), add.getComponent().getClassName());
		assertTrue(((String) add.getSerializableExtra("goodsData")).contains("宫保鸡丁"));

		// With unknown id 999, select does nothing after loading and the screen stays open.
		GoodsDetailActivity missing = Robolectric.buildActivity(GoodsDetailActivity.class, new Intent().putExtra("key_good_id", 999)).setup().get();
		drain();
		missing.findViewById(R.id.select_btn).performClick();
		assertEquals(false, missing.isFinishing());
	}

	@Test
	public void plainDishGoesStraightToTheCartAndTheBadgesFollow() throws Exception {
		GoodsListActivity a = start(0, null).get();
		// Positions follow the menu order: 1 is 鱼香肉丝 at ￥26 and 3 is 米饭 at ￥2, so two of the first
		// and one of the second total ￥54.0.
		add(a, 1);
		add(a, 1);
		add(a, 3);
		assertEquals("2", ((TextView) item(a, 1).findViewById(R.id.food_count)).getText().toString());
		assertEquals("￥54.0", total(a));
		// One fewer 鱼香肉丝 gives 26 + 2 = ￥28.0.
		item(a, 1).findViewById(R.id.food_cut_btn).performClick();
		assertEquals("￥28.0", total(a));
		// 米饭 is at a count of 1, so minus asks before removing it, which leaves ￥26.0 and hides
		// its badge.
		item(a, 3).findViewById(R.id.food_cut_btn).performClick();
		assertEquals("确定要将此商品从购物车移除吗？", dialogMessage());
		pressDialog(true);
		assertEquals("￥26.0", total(a));
		assertEquals(View.GONE, item(a, 3).findViewById(R.id.food_count).getVisibility());

		a.findViewById(R.id.generate_order).performClick();
		Intent submit = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderSubmitActivity.class.getName(), submit.getComponent().getClassName());
		// Only 鱼香肉丝 is left, as a single entry.
		assertEquals(1, ((List<?>) submit.getSerializableExtra("key_selected_food")).size());
	}

	@Test
	public void changesAnOrderAndRecordsTheReturnReason() throws Exception {
		login("waiter");
		// In modify mode, the list first opens the cart with the order's current dishes.
		GoodsListActivity a = start(0, new Intent().putExtra("key_modify_menus", true).putExtra("key_order_id", 1)).get();
		until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(GoodsCartActivity.class.getName(), asked.intent.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		List<GoodsCart> cart = new ArrayList<>((List<GoodsCart>) asked.intent.getSerializableExtra("cartData"));
		assertEquals("宫保鸡丁 x2, 可乐 x1", cart.get(0).getFinalName() + " x" + cart.get(0).getCount() + ", "
				+ cart.get(1).getFinalName() + " x" + cart.get(1).getCount());
		cart.remove(1);
		// Returning code 4 without 可乐 replaces the cart, and adding 米饭 then gives 2 × 28 + 2 =
		// ￥58.0.
		shadowOf(a).receiveResult(asked.intent, 4, new Intent().putExtra("cartData", (Serializable) cart));
		add(a, 3);
		assertEquals("￥58.0", total(a));

		a.findViewById(R.id.generate_order).performClick();
		assertEquals("确定提交订单吗？", dialogMessage());
		pressDialog(true);
		// After the change is saved, the app offers to record a reason; an empty reason is refused
		// before anything is sent.
		assertEquals("订单修改成功， 是否需要记录退单原因？", awaitDialog());
		pressDialog(true);
		android.app.Dialog reason = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		reason.findViewById(R.id.confirmBackOrderBtn).performClick();
		assertEquals("请输入原因", dialogMessage());
		pressDialog(true);
		((TextView) reason.findViewById(R.id.back_order_reason)).setText("客人不要了");
		reason.findViewById(R.id.confirmBackOrderBtn).performClick();
		assertEquals("提交成功！", awaitDialog());
		pressDialog(true);
		assertEquals(OrderDetailActivity.class.getName(), started(a));

		OrderDetailActivity detail = OrderDetailActivityTest.start(1);
		// The first row read is a column title, so it is a data row of the adapter rather than a
		// header view.
		assertEquals("商品名称|宫保鸡丁|米饭", rows((android.widget.ListView) detail.findViewById(R.id.menu_lv), R.id.menu_name));
		assertTrue(call("/app/order/menu/list.json?orderId=1").contains("米饭"));

		// Order 7 opens in modify mode with a total of ￥30.0 already set.
		GoodsListActivity options = start(0, new Intent().putExtra("key_modify_menus", true).putExtra("key_order_id", 7)).get();
		assertEquals("￥30.0", total(options));
	}
}
