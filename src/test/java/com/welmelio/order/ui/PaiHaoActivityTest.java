/*
 * Tests the queue screen, which lists waiting numbers by seat category, shows the number last
 * called and calls the next one. start waits for both the list adapter and the current number;
 * numbers reads the list's numbers joined with '|'. The second test opens a number's detail
 * screen, marks the number invalid or deletes it, and hands the result back so the list drops it.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PaiHaoActivityTest extends StandInTest {

	static PaiHaoActivity start() {
		PaiHaoActivity a = Robolectric.buildActivity(PaiHaoActivity.class).setup().get();
		until(() -> list(a).getAdapter() != null && text(a, R.id.current_queue).length() > 0);
		return a;
	}

	static ListView list(PaiHaoActivity a) {
		return (ListView) a.findViewById(R.id.shopping_sheet_lv);
	}


	static String numbers(PaiHaoActivity a) {
		return rows(list(a), R.id.queue_number);
	}

	@Test
	public void waitingNumbersPerSeatCurrentNumberAndCallingTheNext() throws Exception {
		PaiHaoActivity a = start();
		assertEquals(View.VISIBLE, a.findViewById(R.id.queue_seat_layout).getVisibility());
		assertEquals("小桌", text(a, R.id.seat_category));
		// A000 is shown before any call; the first page holds five numbers, and the footer loads
		// A006 and A007.
		assertEquals("A000", text(a, R.id.current_queue));
		assertEquals("A001|A002|A003|A004|A005", numbers(a));
		assertEquals("顾客1", rows(list(a), R.id.queue_customer).split("\\|")[0]);
		OrderListActivityTest.loadMore(list(a));
		until(() -> numbers(a).endsWith("A006|A007"));

		// Calling takes the seat's first waiting number, A001, marks it called and makes it
		// current, so the reloaded list starts at A002.
		a.findViewById(R.id.callNumber).performClick();
		assertEquals("确认开始叫下一号吗？", dialogMessage());
		pressDialog(true);
		assertEquals("叫号成功，当前排号：A001", awaitDialog());
		pressDialog(true);
		assertEquals("A001", text(a, R.id.current_queue));
		until(() -> numbers(a).equals("A002|A003|A004|A005|A006"));

		a.findViewById(R.id.header_refresh).performClick();
		drain();
		assertEquals("A002|A003|A004|A005|A006", numbers(a));

		// The second seat category has no waiting numbers: the empty list gives the no-data
		// dialog, and calling finds no number to call.
		a.findViewById(R.id.queue_seat_layout).performClick();
		pick(1);
		assertEquals("暂无数据", awaitDialog());
		pressDialog(true);
		assertEquals("大桌", text(a, R.id.seat_category));
		assertEquals("", numbers(a));
		a.findViewById(R.id.callNumber).performClick();
		pressDialog(true);
		assertEquals("暂无等待的排号！", awaitDialog());
		pressDialog(true);
		assertEquals("暂无排号", text(a, R.id.current_queue));

		// An empty seat list, the URL-encoded [], hides the seat picker.
		call("/stub/set?key=seats&value=%5B%5D");
		PaiHaoActivity noSeats = start();
		assertEquals(View.GONE, noSeats.findViewById(R.id.queue_seat_layout).getVisibility());
	}

	@Test
	public void aNumbersDetailMarkedInvalidOrDeletedLeavesTheList() throws Exception {
		PaiHaoActivity a = start();
		for (int i = 0; i < 2; i++) {
			// Position 1 is the first waiting number in each round, since the number handled in
			// the round before has left the list.
			list(a).performItemClick(null, 1, 1);
			ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
			PaiHaoDetailActivity detail = Robolectric.buildActivity(PaiHaoDetailActivity.class, asked.intent).setup().get();
			until(() -> text(detail, R.id.number_tv).length() > 0);
			assertEquals("A00" + (i + 1), text(detail, R.id.number_tv));
			assertEquals("顾客" + (i + 1), text(detail, R.id.customerName_tv));
			assertEquals("小桌", text(detail, R.id.seatName_tv));
			assertEquals(View.VISIBLE, detail.findViewById(R.id.telephone_layout).getVisibility());
			detail.findViewById(i == 0 ? R.id.number_disable_btn : R.id.number_delete_btn).performClick();
			assertEquals(i == 0 ? "确认要设置此排号无效吗？" : "确认删除此排号吗？", dialogMessage());
			pressDialog(true);
			assertEquals("处理成功", awaitDialog());
			pressDialog(true);
			assertEquals(true, detail.isFinishing());
			// The result is handed back by hand, as Robolectric does not deliver it; gone is a
			// final copy of i for the lambda.
			shadowOf(a).receiveResult(asked.intent, shadowOf(detail).getResultCode(), null);
			final int gone = i + 1;
			until(() -> !numbers(a).contains("A00" + gone));
		}
		assertEquals("A003|A004|A005|A006|A007", numbers(a));
	}
}
