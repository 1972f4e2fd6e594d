/*
 * Drives the order detail screen under Robolectric and checks what it shows for a takeout and an
 * in-shop order, and how its header buttons and operation sheet follow the logged-in user's
 * permissions. start builds the activity from an Order holding only an id, waits until the order
 * number is filled in, and lets pending work run. Every other field the tests read must therefore
 * come from the order detail the screen loads.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;
import com.welmelio.order.bean.Order;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OrderDetailActivityTest extends StandInTest {

	/**
	 * Other test classes reuse start to read an order's status back after they have changed it.
	 */
	static OrderDetailActivity start(int orderId) {
		Order order = new Order();
		order.setId(orderId);
		OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent().putExtra("key_order", order)).setup().get();
		until(() -> text(a, R.id.order_id_tv).length() > 0);
		drain();
		return a;
	}


	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void showsDishesCustomerAmountsAndStatus() throws Exception {
		login("waiter");
		OrderDetailActivity a = start(3);
		assertEquals("1003号订单", text(a, R.id.order_id_tv));
		assertEquals("外送下单", text(a, R.id.type_tv));
		assertEquals("未确认", text(a, R.id.status_tv));
		assertEquals("28元", text(a, R.id.total_tv));
		assertEquals("王女士", text(a, R.id.name_tv));
		assertEquals("13800000009", text(a, R.id.phone_tv));
		assertEquals("幸福路1号", text(a, R.id.addr_tv));
		assertEquals("商品名称|鱼香肉丝|米饭", rows((ListView) a.findViewById(R.id.menu_lv), R.id.menu_name));
		assertEquals("数量|1份|1碗", rows((ListView) a.findViewById(R.id.menu_lv), R.id.menu_count));
		// A takeout order is expected to show no people count.
		assertEquals(false, shown(a, R.id.peopleCount_layout));

		// Order 1 is an in-shop order: its address field is expected to hold the table name A1,
		// and it carries a remark and a pay amount.
		OrderDetailActivity shop = start(1);
		assertEquals("A1", text(shop, R.id.addr_tv));
		assertEquals("少辣", text(shop, R.id.remark_tv));
		assertEquals("61元", text(shop, R.id.pay_amount_tv));
	}

	@Test
	public void headerButtonsFollowThePermissions() throws Exception {
		login("waiter");
		OrderDetailActivity a = start(1);
		assertEquals(true, shown(a, R.id.header_checkout));
		assertEquals(true, shown(a, R.id.header_modify_order));
		a.findViewById(R.id.header_checkout).performClick();
		assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("key_order_id", 0));
		a.findViewById(R.id.header_modify_order).performClick();
		Intent modify = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodsListActivity.class.getName(), modify.getComponent().getClassName());
		assertEquals(true, modify.getBooleanExtra("key_modify_menus", false));

		login("trainee");
		OrderDetailActivity refused = start(1);
		// As trainee the checkout button is hidden, and the operation sheet is expected to get
		// completeOrderAccess false; showTable stays true because order 1 is in-shop.
		assertEquals(false, shown(refused, R.id.header_checkout));
		refused.findViewById(R.id.order_operate_btn).performClick();
		Intent operate = shadowOf(refused).getNextStartedActivity();
		assertEquals(false, operate.getSerializableExtra("completeOrderAccess"));
		assertEquals(true, operate.getSerializableExtra("showTable"));
	}
}
