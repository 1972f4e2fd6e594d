/*
 * Drives KaitaiActivity, the table grid, under Robolectric and reads each cell's label and
 * background to tell free tables from occupied ones. start builds the activity and holds until the
 * grid has an adapter, because the cells are filled only after the table list arrives.
 * OrderCheckoutActivityTest reuses cells, grid and tap. Each test logs in first, because the
 * permission checks depend on the user. The checkout and freeing test changes order state, so
 * after paying it starts a fresh activity to read the new table list.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;
import com.welmelio.order.bean.Order;
import com.welmelio.order.bean.Table;

import org.junit.Test;
import org.robolectric.Robolectric;

public class KaitaiActivityTest extends StandInTest {

	static KaitaiActivity start(Intent intent) throws Exception {
		KaitaiActivity a = Robolectric.buildActivity(KaitaiActivity.class, intent).setup().get();
		// Returning before the adapter is set would make cells() and tap() work on a grid with no
		// adapter.
		until(() -> ((GridView) a.findViewById(R.id.grid_view)).getAdapter() != null);
		return a;
	}

	static GridView grid(KaitaiActivity a) {
		return (GridView) a.findViewById(R.id.grid_view);
	}

	/** the names of the cells, each with "*" when it shows as occupied */
	static String cells(KaitaiActivity a) {
		StringBuilder sb = new StringBuilder();
		GridView grid = grid(a);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// A null convertView asks the adapter for a fresh cell each time, so the result
			// doesn't depend on which views the grid has laid out.
			android.view.View cell = grid.getAdapter().getView(i, null, grid);
			// The resource the background was created from marks occupancy: grid_item_invalid
			// means occupied. For example, "A1* A2* A3 B1" means positions 0 and 1 are occupied.
			int image = shadowOf(((ImageView) cell.findViewById(R.id.grid_bg)).getDrawable()).getCreatedFromResId();
			sb.append(((TextView) cell.findViewById(R.id.grid_text)).getText()).append(image == R.drawable.grid_item_invalid ? "*" : "").append(' ');
		}
		// trim drops the space appended after the last cell.
		return sb.toString().trim();
	}

	static void tap(KaitaiActivity a, int position) {
		// The listener gets no view, only the position, which is also passed as the id.
		grid(a).performItemClick(null, position, position);
	}

	@Test
	public void freeTableOrdersNowOrChoosesAnOrder() throws Exception {
		login("waiter");
		KaitaiActivity a = start(null);
		// Positions 2 and 3 (A3, B1) are free and positions 0 and 1 are occupied.
		assertEquals("A1* A2* A3 B1", cells(a));
		for (int table : new int[] { 2, 3 }) {
			tap(a, table);
			// On a free table, choice 0 opens GoodsListActivity to order now and choice 1 opens
			// OrderListActivity in select_order mode. Both carry the Table whose id is position +
			// 1, so position 2 gives table 3.
			pick(0);
			Intent order = shadowOf(a).getNextStartedActivity();
			assertEquals(GoodsListActivity.class.getName(), order.getComponent().getClassName());
			assertEquals(table + 1, ((Table) order.getSerializableExtra("key_kaitai_table")).getId());
			tap(a, table);
			pick(1);
			Intent choose = shadowOf(a).getNextStartedActivity();
			assertEquals(OrderListActivity.class.getName(), choose.getComponent().getClassName());
			assertEquals("select_order", choose.getStringExtra("act"));
			assertEquals(table + 1, ((Table) choose.getSerializableExtra("key_kaitai_table")).getId());
		}
	}

	@Test
	public void occupiedTableChecksOutChangesDishesOrIsFreedOncePaid() throws Exception {
		login("waiter");
		KaitaiActivity a = start(null);
		for (int table : new int[] { 0, 1 }) {
			tap(a, table);
			pick(0);
			assertEquals("确定此台号需要结账吗？", dialogMessage());
			pressDialog(true);
			// The checkout choice starts its screen only after the reply arrives, so the test
			// waits for a started intent before taking it.
			until(() -> shadowOf(a).peekNextStartedActivity() != null);
			Intent checkout = shadowOf(a).getNextStartedActivity();
			assertEquals(OrderCheckoutActivity.class.getName(), checkout.getComponent().getClassName());
			// The occupied table at position p holds order p + 1, which is passed as key_order_id.
			assertEquals(table + 1, checkout.getIntExtra("key_order_id", 0));

			tap(a, table);
			pick(1);
			until(() -> shadowOf(a).peekNextStartedActivity() != null);
			Intent modify = shadowOf(a).getNextStartedActivity();
			assertEquals(GoodsListActivity.class.getName(), modify.getComponent().getClassName());
			assertTrue(modify.getBooleanExtra("key_modify_menus", false));
			assertEquals(table + 1, modify.getIntExtra("key_order_id", 0));
		}

		// Freeing A1 while order 1 is unpaid is refused with "not checked out yet, can't be
		// freed".
		tap(a, 0);
		pick(2);
		assertEquals("确定将此台号设置成空闲吗？", dialogMessage());
		pressDialog(true);
		assertEquals("此订单还没有结账，不能空出", awaitDialog());
		pressDialog(true);
		// This marks order 1 paid, then a new activity reloads the grid. A1 is still occupied, so
		// paying alone does not free a table.
		call("/stub/pay?orderId=1");
		KaitaiActivity paid = start(null);
		assertEquals("A1* A2* A3 B1", cells(paid));
		tap(paid, 0);
		pick(0);
		// Checking out an order that is already paid is refused with "already checked out, please
		// refresh".
		pressDialog(true);
		assertEquals("此桌已被结账，请刷新重试", awaitDialog());
		pressDialog(true);
		tap(paid, 0);
		pick(2);
		pressDialog(true);
		assertEquals("设置成功！", awaitDialog());
		pressDialog(true);
		// After freeing, only A1 loses its mark; the grid reloads later, so the test polls cells.
		until(() -> cells(paid).equals("A1 A2* A3 B1"));
	}

	@Test
	public void checkoutModeShowsOccupiedTablesAndEveryModeNeedsThePermission() throws Exception {
		login("waiter");
		// key_huantai 3 is checkout mode: only occupied tables are listed, and a tap goes straight
		// to the checkout question without a choice list.
		KaitaiActivity a = start(new Intent().putExtra("key_huantai", 3));
		assertEquals("A1* A2*", cells(a));
		tap(a, 1);
		assertEquals("确定此台号需要结账吗？", dialogMessage());
		pressDialog(false);

		// A trainee is refused checkout both in checkout mode and through the normal mode's
		// checkout choice.
		login("trainee");
		KaitaiActivity refused = start(new Intent().putExtra("key_huantai", 3));
		tap(refused, 0);
		assertEquals("您没有结账权限", dialogMessage());
		pressDialog(true);

		KaitaiActivity plain = start(null);
		tap(plain, 0);
		pick(0);
		assertEquals("您没有结账权限", dialogMessage());
	}

	@Test
	public void orderIsPutOnAFreeTableUnlessItIsTakeout() throws Exception {
		login("waiter");
		// key_huantai 4 with an order id is assignment mode: only the free tables A3 and B1 are
		// listed, and a tap asks to put the order on that table.
		KaitaiActivity a = start(new Intent().putExtra("key_huantai", 4).putExtra("key_order_id", 8));
		assertEquals("A3 B1", cells(a));
		tap(a, 1);
		assertEquals("确认要将订单安排到此台号吗？", dialogMessage());
		pressDialog(true);
		assertEquals("台号设置成功！", awaitDialog());
		pressDialog(true);
		// After success the order screen gets an Order with id 8, and a reload shows B1 occupied.
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(8, ((Order) detail.getSerializableExtra("key_order")).getId());
		assertEquals("A1* A2* A3 B1*", cells(start(null)));

		// Order 4 is refused as not an in-store order; only free tables are listed, so position 0
		// is A3.
		KaitaiActivity takeout = start(new Intent().putExtra("key_huantai", 4).putExtra("key_order_id", 4));
		tap(takeout, 0);
		pressDialog(true);
		assertEquals("此订单非店内订单，不支持安排台号", awaitDialog());
	}
}
