/*
 * Tests the operation sheet the detail screen opens for an order. start builds it from an Order
 * with a given id, status and type, with every access extra set true. buttons names the visible
 * buttons in a fixed order, and operate taps one, confirms it and returns the reply's message. The
 * tests walk the status codes, then dispatch and print, and finally hand a table change to the
 * table screen.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;
import com.welmelio.order.bean.Order;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OrderOperationActivityTest extends StandInTest {

	/** the operation sheet for an order in a status, opened as the detail screen opens it */
	static OrderOperationActivity start(int orderId, String status, String type) {
		Order order = new Order();
		order.setId(orderId);
		order.setStatus(status);
		order.setType(type);
		// Only type "1", the in-shop order, gets showTable, and every access extra is true, so the
		// visible buttons depend on status and type alone.
		Intent intent = new Intent().putExtra("key_order", order).putExtra("showTable", "1".equals(type));
		for (String access : new String[] { "deleteOrderAccess", "disableOrderAccess", "confirmOrderAccess",
				"deliveryOrderAccess", "completeOrderAccess" }) {
			intent.putExtra(access, Boolean.TRUE);
		}
		return Robolectric.buildActivity(OrderOperationActivity.class, intent).setup().get();
	}

	static String buttons(Activity a) {
		StringBuilder sb = new StringBuilder();
		// ids and names are parallel arrays: a button added to one needs its name at the same
		// index in the other.
		int[] ids = { R.id.confirmOrderBtn, R.id.disableOrderBtn, R.id.dispatchOrderBtn, R.id.completeOrderBtn,
				R.id.revertOrderBtn, R.id.deleteOrderBtn, R.id.showTableBtn };
		String[] names = { "confirm", "disable", "dispatch", "complete", "revert", "delete", "table" };
		for (int i = 0; i < ids.length; i++) {
			if (a.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
				sb.append(names[i]).append(' ');
			}
		}
		// trim drops the space after the last name; when no button is visible the result is an
		// empty string.
		return sb.toString().trim();
	}

	/** taps an operation, confirms it and returns the reply's dialog */
	static String operate(Activity a, int button) {
		a.findViewById(button).performClick();
		// The first press confirms the question and the second closes the reply, so the message
		// returned is the reply's.
		pressDialog(true);
		String message = awaitDialog();
		pressDialog(true);
		return message;
	}

	@Test
	public void eachStatusOffersItsOperationsAndTheStandInFollows() throws Exception {
		login("waiter");
		OrderOperationActivity a = start(3, "0", "0");
		assertEquals("confirm disable delete", buttons(a));
		assertEquals("操作成功", operate(a, R.id.confirmOrderBtn));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Each operate acts on order 3 as the server holds it, whatever status the sheet was
		// started with. confirm took it from 0 to 1; disable needs 0 or 1 and gives 2; revert
		// needs 2 or 3 and gives 1; delete then gives 3, which is read back at the end as deleted.
		assertEquals("disable dispatch complete delete", buttons(start(3, "1", "0")));
		assertEquals("操作成功", operate(start(3, "1", "0"), R.id.disableOrderBtn));
		assertEquals("revert delete", buttons(start(3, "2", "0")));
		assertEquals("操作成功", operate(start(3, "2", "0"), R.id.revertOrderBtn));
		assertEquals("操作成功", operate(start(3, "1", "0"), R.id.deleteOrderBtn));
		assertEquals("revert", buttons(start(3, "3", "0")));
		assertEquals("complete delete", buttons(start(3, "4", "0")));
		assertEquals("delete table", buttons(start(5, "5", "1")));
		assertEquals("已删除", OrderDetailActivityTest.text(OrderDetailActivityTest.start(3), R.id.status_tv));
	}

	@Test
	public void dispatchesToADeliveryManAndPrints() throws Exception {
		login("waiter");
		OrderOperationActivity a = start(4, "1", "0");
		a.findViewById(R.id.dispatchOrderBtn).performClick();
		pick(1);
		assertEquals("确定赵六配送此订单？", dialogMessage());
		pressDialog(true);
		assertEquals("配送成功", awaitDialog());
		pressDialog(true);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Dispatch took order 4 from confirmed (1) to delivering (4).
		assertEquals("配送中", OrderDetailActivityTest.text(OrderDetailActivityTest.start(4), R.id.status_tv));

		OrderOperationActivity print = start(4, "4", "0");
		assertEquals("打印请求发送成功", operate(print, R.id.scanOrder));
		// With the shop's wirelessPrint set false, the same print tap gets the refusal message.
		call("/stub/set?key=shop.wirelessPrint&value=false");
		assertEquals("你没有开启无线打印", operate(print, R.id.scanOrder));
	}

	@Test
	public void setsTheTableThroughTheTableScreen() throws Exception {
		OrderOperationActivity a = start(8, "1", "1");
		a.findViewById(R.id.showTableBtn).performClick();
		Intent tables = shadowOf(a).getNextStartedActivity();
		assertEquals(KaitaiActivity.class.getName(), tables.getComponent().getClassName());
		assertEquals(4, tables.getIntExtra("key_huantai", -1));
		assertEquals(8, tables.getIntExtra("key_order_id", 0));
	}
}
