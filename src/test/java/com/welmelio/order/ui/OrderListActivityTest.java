/*
 * Exercises the order list screen: paging through the load-more footer, pull-to-refresh, the
 * status filter in the header menu, the return from the detail screen, and the select mode that
 * seats an order at a table. start builds the activity and waits for its adapter. pull feeds a
 * synthetic drag of touch events, and loadMore taps the footer view the adapter gives for its last
 * position. Rows are read as texts of one view id joined with '|', highest order id first.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;
import com.welmelio.order.bean.Order;
import com.welmelio.order.bean.Table;
import com.welmelio.order.tool.LoadMoreView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class OrderListActivityTest extends StandInTest {

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.shopping_sheet_lv);
	}

	static OrderListActivity start(Intent intent) {
		OrderListActivity a = Robolectric.buildActivity(OrderListActivity.class, intent).setup().get();
		until(() -> list(a).getAdapter() != null);
		return a;
	}

	/** pulls the list down by the given distance, as a finger would */
	static void pull(ListView list, float distance) {
		// All events of one gesture share the down time t; the moves follow 10 ms apart, and the
		// up comes 20 ms after the last move.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The drag is split into ten equal moves, so a distance of 400 steps y by 40 from 10 to
		// 410, which the list sees as a pull and not a jump.
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, 10 + distance * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
	}

	/** taps the load-more footer */
	static void loadMore(ListView list) {
		// The footer is taken to be the adapter's last item, a LoadMoreView; passing null as the
		// convert view asks for a view without reusing one.
		int last = list.getAdapter().getCount() - 1;
		((LoadMoreView) list.getAdapter().getView(last, null, list)).getClickToLoadMoreTextView().performClick();
	}

	@Test
	public void listsByStatusRefreshesAndLoadsTheNextPage() throws Exception {
		OrderListActivity a = start(null);
		assertEquals("1008号-店内下单|1007号-店用预定|1006号-外送预定|1005号-店内下单|1004号-外送下单", rows(list(a), R.id.sheet_id));
		assertEquals("已确认|未确认|已无效|已完成|已确认", rows(list(a), R.id.sheet_status));

		// The second page adds three orders, for eight in all. The third page starts at index 10,
		// past the end, so another tap adds nothing.
		loadMore(list(a));
		until(() -> rows(list(a), R.id.sheet_id).split("\\|").length == 8);
		loadMore(list(a));
		drain();
		assertEquals(8, rows(list(a), R.id.sheet_id).split("\\|").length);

		// Confirming order 7 turns it from status 0 to 1 before the pull, which reloads the first
		// page only, five rows.
		call("/app/order/status/update.json?orderId=7&action=confirm");
		pull(list(a), 400);
		until(() -> rows(list(a), R.id.sheet_status).startsWith("已确认|已确认|"));
		assertEquals(5, rows(list(a), R.id.sheet_id).split("\\|").length);

		a.findViewById(R.id.header_menu).performClick();
		pick(1);
		until(() -> rows(list(a), R.id.sheet_status).equals("已确认|已确认|已确认|已确认"));
		a.findViewById(R.id.header_menu).performClick();
		pick(4);
		until(() -> rows(list(a), R.id.sheet_id).equals("1005号-店内下单"));
	}

	@Test
	public void changedOrderShowsItsNewStatusWhenTheListIsBack() throws Exception {
		login("waiter");
		OrderListActivity list = start(null);
		list(list).performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult toDetail = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(8, ((Order) toDetail.intent.getSerializableExtra("key_order")).getId());

		// Robolectric records started activities without running them. The detail and operation
		// screens are therefore built from the recorded intents, and their results are handed back
		// with receiveResult.
		OrderDetailActivity detail = OrderDetailActivityTest.start(8);
		detail.findViewById(R.id.order_operate_btn).performClick();
		ShadowActivity.IntentForResult toOperation = shadowOf(detail).getNextStartedActivityForResult();
		OrderOperationActivity operation = Robolectric.buildActivity(OrderOperationActivity.class, toOperation.intent).setup().get();
		operation.findViewById(R.id.completeOrderBtn).performClick();
		pressDialog(true);
		assertEquals("操作成功", awaitDialog());
		pressDialog(true);
		shadowOf(detail).receiveResult(toOperation.intent, shadowOf(operation).getResultCode(), null);
		until(() -> OrderDetailActivityTest.text(detail, R.id.status_tv).equals("已完成"));

		shadowOf(list).receiveResult(toDetail.intent, shadowOf(detail).getResultCode(), null);
		until(() -> rows(list(list), R.id.sheet_status).startsWith("已完成|未确认|"));
		assertEquals(5, rows(list(list), R.id.sheet_id).split("\\|").length);
	}

	@Test
	public void selectModePutsThePickedOrderOnTheTable() throws Exception {
		Table table = new Table();
		table.setId(3);
		table.setNum("A3");
		OrderListActivity a = start(new Intent().putExtra("act", "select_order").putExtra("key_kaitai_table", table));
		list(a).performItemClick(null, 1, 1);
		assertEquals("确定要给此订单安排台号吗？", dialogMessage());
		pressDialog(true);
		assertEquals("台号设置成功！", awaitDialog());
		pressDialog(true);
		assertEquals(OrderDetailActivity.class.getName(), started(a));
		// Seating the order is expected to mark A3 on the table screen the way A1 and A2 already
		// are.
		assertEquals("A1* A2* A3* B1", KaitaiActivityTest.cells(KaitaiActivityTest.start(null)));
	}
}
