/*
 * Tests submitting a new order from the cart screen. start passes the cart lines and an optional
 * table: no table gives a takeout order, a table gives an in-shop one. submit taps the button;
 * when the form's own checks pass and the confirmation question appears, it confirms and returns
 * the server's reply, otherwise the form's message. The tests then read the created order back
 * from the server and from the list and table screens.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;
import com.welmelio.order.bean.GoodsCart;
import com.welmelio.order.bean.Order;
import com.welmelio.order.bean.Table;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderSubmitActivityTest extends StandInTest {

	static OrderSubmitActivity start(Table table, GoodsCart... lines) {
		List<GoodsCart> cart = new ArrayList<>(java.util.Arrays.asList(lines));
		// The cast is needed because putExtra takes a Serializable, and the List type does not
		// declare it.
		Intent intent = new Intent().putExtra("key_selected_food", (Serializable) cart).putExtra("key_kaitai_table", table);
		OrderSubmitActivity a = Robolectric.buildActivity(OrderSubmitActivity.class, intent).setup().get();
		drain();
		return a;
	}

	static Table table(int id, String name) {
		Table t = new Table();
		t.setId(id);
		t.setNum(name);
		return t;
	}

	static void type(OrderSubmitActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}


	/** submits; the dialog that the form or the stand-in gives */
	static String submit(OrderSubmitActivity a) {
		a.findViewById(R.id.submit_btn).performClick();
		String message = dialogMessage();
		pressDialog(true);
		// Only the confirmation question leads on to the server's reply; any other first dialog is
		// a form error and is returned as is.
		if (!"确认提交订单吗？".equals(message)) {
			return message;
		}
		message = awaitDialog();
		pressDialog(true);
		return message;
	}

	@Test
	public void takeoutOrderWithItsFieldsCustomFieldsAndACustomerFoundByPhone() throws Exception {
		GoodsCart fish = new GoodsCart("鱼香肉丝", 2, 26, "份");
		fish.setCount(2);
		// Two portions at 26 give the ￥52.0 total, and the null table makes it a takeout order.
		OrderSubmitActivity a = start(null, fish);
		assertEquals("外送订单", text(a, R.id.order_type));
		assertEquals("联系人", text(a, R.id.customerName_tv));
		assertEquals("￥52.0", text(a, R.id.order_price));
		ListView fields = (ListView) a.findViewById(R.id.custom_field_lv);
		assertEquals("发票抬头|送达时间", items(fields, R.id.custom_fieldName_tv));
		((EditText) fields.getChildAt(0).findViewById(R.id.custom_field_value)).setText("示例公司");
		((android.widget.BaseAdapter) fields.getAdapter()).notifyDataSetChanged();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("请输入联系人", submit(a));

		// The phone lookup fills the name, address and phone from the matching customer.
		a.findViewById(R.id.customer_id).performClick();
		Dialog lookup = ShadowDialog.getLatestDialog();
		((EditText) lookup.findViewById(R.id.customer_id)).setText("13800000001");
		lookup.findViewById(R.id.confirmCustomerIdBtn).performClick();
		until(() -> text(a, R.id.order_out_name).equals("张三"));
		assertEquals("人民路8号", text(a, R.id.order_out_addr));
		assertEquals("13800000001", text(a, R.id.order_out_phone));
		assertEquals("送达时间为必填项", submit(a));

		// pick(1) is expected to choose 12:00 for the required delivery time, the value later read
		// from the stored order.
		fields.getChildAt(1).findViewById(R.id.custom_field_value).performClick();
		pick(1);
		assertEquals("订单提交成功！", submit(a));
		Order created = (Order) shadowOf(a).getNextStartedActivity().getSerializableExtra("key_order");
		// The new order takes id 9, one above the highest stored id, and the list shows it as
		// 1009, since its number is 1000 plus the id.
		assertEquals(9, created.getId());
		String detail = call("/app/order/detail.json?orderId=9");
		assertTrue(detail, detail.contains("\"name\":\"送达时间\",\"value\":\"12:00\"") && detail.contains("\"amount\":2"));
		assertTrue(detail, detail.contains("\"name\":\"发票抬头\",\"value\":\"示例公司\""));

		OrderListActivity list = OrderListActivityTest.start(null);
		assertTrue(rows(OrderListActivityTest.list(list), R.id.sheet_id).startsWith("1009号-外送下单|"));
	}

	@Test
	public void tableOrderOccupiesItsTableAndRefusals() throws Exception {
		OrderSubmitActivity a = start(table(3, "A3"), new GoodsCart("米饭", 4, 2, "碗"));
		assertEquals("店内订单", text(a, R.id.order_type));
		assertEquals("A3", text(a, R.id.order_table));
		assertEquals("请输入人数", submit(a));
		type(a, R.id.order_shop_count, "4");
		assertEquals("订单提交成功！", submit(a));
		// Submitting set table 3's order, so a second order on A3 is refused as taken (ret 2).
		assertEquals("A1* A2* A3* B1", KaitaiActivityTest.cells(KaitaiActivityTest.start(null)));

		OrderSubmitActivity occupied = start(table(3, "A3"), new GoodsCart("米饭", 4, 2, "碗"));
		type(occupied, R.id.order_shop_count, "2");
		assertEquals("当前桌号已被占用，请重新选择", submit(occupied));

		GoodsCart cola = new GoodsCart("可乐", 3, 5, "瓶");
		cola.setCount(4);
		OrderSubmitActivity shortOfStock = start(table(4, "B1"), cola);
		type(shortOfStock, R.id.order_shop_count, "2");
		// Four colas exceed the dish's stock, so the server refuses with the dish's name (ret 3)
		// before creating an order or taking any stock.
		assertEquals("可乐库存不够，请更换其它商品", submit(shortOfStock));
	}
}
