/*
 * Covers the shopping-sheet list and detail, the GoodActivity menu grid used to change an order,
 * and the OrderGenerateActivity form, driving each through its views with server data changed via
 * call. The list hands an Order to the detail screen, which hands it on to OrderOperationActivity
 * or GoodActivity. Each result is passed back by hand with receiveResult, so a change shows only
 * after the receiving screen reloads. Helpers from OrderListActivityTest,
 * OrderOperationActivityTest and OrderCheckoutActivityTest load more, pull, operate and open
 * checkout.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;
import com.welmelio.order.bean.Good;
import com.welmelio.order.bean.Order;
import com.welmelio.order.tool.PullToRefreshView;
import com.welmelio.order.util.SerializableMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The screens of the older version: shopping sheets, the old menu grid and order form. */
public class OlderScreensTest extends StandInTest {


	/**
	 * sheet builds the detail screen for an Order and waits until the order number is shown, then
	 * drains pending work before the test reads the menu list.
	 */
	static ShoppingSheetDetailActivity sheet(Order order) {
		ShoppingSheetDetailActivity a = Robolectric.buildActivity(ShoppingSheetDetailActivity.class,
				new Intent().putExtra("key_order", order)).setup().get();
		until(() -> text(a, R.id.order_id_tv).length() > 0);
		drain();
		return a;
	}

	@Test
	public void shoppingSheetsListRefreshLoadMoreOpenAndShowAnOperation() throws Exception {
		login("waiter");
		ShoppingSheetActivity a = Robolectric.buildActivity(ShoppingSheetActivity.class).setup().get();
		ListView list = OrderListActivityTest.list(a);
		until(() -> list.getAdapter() != null);
		// The first page has five sheets, highest number first, each shown as number and kind.
		assertEquals("1008号-店内下单|1007号-店用预定|1006号-外送预定|1005号-店内下单|1004号-外送下单", rows(list, R.id.sheet_id));
		// Loading more appends three, a header refresh goes back to the first five, and a
		// 400-pixel pull keeps five.
		OrderListActivityTest.loadMore(list);
		until(() -> rows(list, R.id.sheet_id).split("\\|").length == 8);
		a.findViewById(R.id.header_refresh).performClick();
		until(() -> rows(list, R.id.sheet_id).split("\\|").length == 5);
		OrderListActivityTest.pull(list, 400);
		drain();
		assertEquals(5, rows(list, R.id.sheet_id).split("\\|").length);

		// Position 1 opens 1008, the first sheet, because position 0 is a header.
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ShoppingSheetDetailActivity.class.getName(), open.getComponent().getClassName());
		// a copy, as the extra would be on a device, so that only the list's reload shows the change
		ShoppingSheetDetailActivity sheet = sheet(idOnly(((Order) open.getSerializableExtra("key_order")).getId()));
		assertEquals("1008号订单", text(sheet, R.id.order_id_tv));
		sheet.findViewById(R.id.order_operate_btn).performClick();
		Intent operate = shadowOf(sheet).getNextStartedActivityForResult().intent;
		OrderOperationActivity operation = Robolectric.buildActivity(OrderOperationActivity.class, operate).setup().get();
		// Completing the order and passing the operation screen's result code to the sheet makes
		// the sheet reload and show the completed status. Passing the sheet's result to the list
		// then reloads the list.
		assertEquals("操作成功", OrderOperationActivityTest.operate(operation, R.id.completeOrderBtn));
		shadowOf(sheet).receiveResult(operate, shadowOf(operation).getResultCode(), null);
		until(() -> text(sheet, R.id.status_tv).equals("已完成"));
		shadowOf(a).receiveResult(open, shadowOf(sheet).getResultCode(), null);
		until(() -> rows(list, R.id.sheet_status).startsWith("已完成|"));

		// An empty orders array makes a refresh report no data, leaving only header and footer
		// rows.
		call("/stub/set?key=orders&value=%5B%5D");
		a.findViewById(R.id.header_refresh).performClick();
		assertEquals("暂无数据", awaitDialog());
		assertEquals(list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getCount());
	}

	@Test
	public void shoppingSheetShowsAnOrderAndOpensItsScreens() throws Exception {
		login("waiter");
		Order order = new Order();
		order.setId(1);
		ShoppingSheetDetailActivity a = sheet(order);
		// Order 1 shows as 1001, with two dishes under the header row.
		assertEquals("1001号订单", text(a, R.id.order_id_tv));
		assertEquals("商品名称|宫保鸡丁|可乐", rows((ListView) a.findViewById(R.id.menu_lv), R.id.menu_name));

		a.findViewById(R.id.order_operate_btn).performClick();
		Intent operate = shadowOf(a).getNextStartedActivityForResult().intent;
		OrderOperationActivity operation = Robolectric.buildActivity(OrderOperationActivity.class, operate).setup().get();
		// buttons gives the names of the four operations offered for this order.
		assertEquals("disable dispatch complete delete", OrderOperationActivityTest.buttons(operation));

		a.findViewById(R.id.header_checkout).performClick();
		Intent checkout = shadowOf(a).getNextStartedActivity();
		// The checkout button passes the order id, and a checkout screen opened with it shows
		// 1001.
		assertEquals("1001", text(OrderCheckoutActivityTest.start(checkout.getIntExtra("key_order_id", 0)), R.id.checkout_order_number_tv));

		a.findViewById(R.id.print_btn).performClick();
		// Choice 1 of the print menu opens the pay QR screen with the same order.
		pick(1);
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderWechatPayQRAct.class.getName(), pay.getComponent().getClassName());
		assertEquals(1, ((Order) pay.getSerializableExtra("key_order")).getId());

		a.findViewById(R.id.header_modify_order).performClick();
		Intent modify = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodActivity.class.getName(), modify.getComponent().getClassName());
		// Changing dishes opens GoodActivity with a map from dish id to amount: dish 1 twice and
		// dish 3 once.
		Map<Object, Object> dishes = ((SerializableMap) modify.getSerializableExtra("key_order_menus")).getMap();
		assertEquals(2, dishes.get(1));
		assertEquals(1, dishes.get(3));

		// For a trainee, returning RESULT_OK from the operation screen leaves refresh visible but
		// hides checkout.
		login("trainee");
		ShoppingSheetDetailActivity refused = sheet(order);
		refused.findViewById(R.id.order_operate_btn).performClick();
		shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		drain();
		assertEquals(View.VISIBLE, refused.findViewById(R.id.header_refresh).getVisibility());
		assertEquals(View.GONE, refused.findViewById(R.id.header_checkout).getVisibility());
	}

	@Test
	public void oldMenuGridChangesAnOrder() throws Exception {
		// The id-to-amount map selects the dishes the grid starts with; key_modify_menus with
		// key_order_id 1 makes submitting change order 1.
		Map<Object, Object> dishes = new HashMap<>();
		dishes.put(1, 2);
		dishes.put(3, 1);
		SerializableMap map = new SerializableMap();
		map.setMap(dishes);
		GoodActivity a = Robolectric.buildActivity(GoodActivity.class, new Intent().putExtra("key_modify_menus", true)
				.putExtra("key_order_id", 1).putExtra("key_order_menus", map)).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.grid_view);
		until(() -> grid.getAdapter() != null);
		// Idling a second lets the posted grid and cart updates run.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("宫保鸡丁|鱼香肉丝|可乐|米饭", items(grid, R.id.food_name));
		assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.selected).getVisibility());
		// The total counts dish 1 twice and dish 3 once, and the cart drawer opens listing both.
		assertEquals("总计：￥61.00", text(a, R.id.shopping_car_amount));
		assertTrue(((SlidingDrawer) a.findViewById(R.id.cartSilding)).isOpened());
		assertEquals("宫保鸡丁|可乐", items((ListView) a.findViewById(R.id.cartGoodsList), R.id.order_item_name));

		// shopping_car counts the chosen dishes, and tapping a chosen one drops it, so dropping
		// the cola at position 2 leaves 1.
		a.findViewById(R.id.shopping_car_contain).performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals("1", text(a, R.id.shopping_car));

		PullToRefreshView pull = (PullToRefreshView) a.findViewById(R.id.main_pull_refresh_view);
		// Ten moves of 40 pixels up and a release far above pull past the grid's end to load more.
		// The reply is no data, so a toast shows and the four dishes stay.
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		for (int i = 1; i <= 10; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, 100 - 40 * i, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10, -300, 0));
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		drain();
		assertEquals("暂无数据", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals("宫保鸡丁|鱼香肉丝|可乐|米饭", items(grid, R.id.food_name));

		// Item 3's detail link opens GoodDetailActivity for a result; choosing there and returning
		// its result adds rice, giving 2.
		grid.getAdapter().getView(3, null, grid).findViewById(R.id.detail_tv).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		GoodDetailActivity detail = Robolectric.buildActivity(GoodDetailActivity.class, asked.intent).setup().get();
		until(() -> text(detail, R.id.food_name).equals("米饭"));
		detail.findViewById(R.id.select_btn).performClick();
		shadowOf(a).receiveResult(asked.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals("2", text(a, R.id.shopping_car));

		// Picking a suggestion puts that dish at position 0, and tapping it adds it back, giving
		// 3.
		a.findViewById(R.id.header_search).performClick();
		TextView suggestion = new TextView(a);
		suggestion.setText("可乐");
		((AutoCompleteTextView) a.findViewById(R.id.input_et)).getOnItemClickListener().onItemClick(null, suggestion, 0, 0);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("3", text(a, R.id.shopping_car));
		// After the category menu picks 2 and then 0, a tap at position 3 drops a chosen dish,
		// giving 2.
		for (int category : new int[] { 2, 0 }) {
			a.findViewById(R.id.header_menu).performClick();
			pick(category);
			drain();
		}
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		assertEquals("2", text(a, R.id.shopping_car));

		// Submitting asks for confirmation, reports the change and opens the sheet. The cart ends
		// with dish 1 and the cola again, so the reloaded sheet lists the same two dishes.
		a.findViewById(R.id.generate_order).performClick();
		assertEquals("确认提交吗？", dialogMessage());
		pressDialog(true);
		assertEquals("订单修改成功", awaitDialog());
		pressDialog(true);
		assertEquals(ShoppingSheetDetailActivity.class.getName(), started(a));
		assertEquals("商品名称|宫保鸡丁|可乐", rows((ListView) sheet(idOnly(1)).findViewById(R.id.menu_lv), R.id.menu_name));

		((TextView) a.findViewById(R.id.input_et)).setText("没有的菜");
		// A search with no match reports no data and empties the grid.
		a.findViewById(R.id.search_button).performClick();
		assertEquals("暂无数据", awaitDialog());
		assertEquals(0, grid.getCount());
	}

	/**
	 * idOnly gives an Order carrying only an id, so a screen given it must load the rest itself.
	 */
	static Order idOnly(int id) {
		Order o = new Order();
		o.setId(id);
		return o;
	}

	@Test
	public void oldOrderFormSubmitsChosenDishes() throws Exception {
		// One dish, id 4 with amount 3, is handed in as the chosen food. The form opens as a
		// delivery order, so the name, address and phone fields are filled.
		ArrayList<Good> chosen = new ArrayList<>();
		Good rice = new Good();
		rice.setId(4);
		rice.setName("米饭");
		rice.setPrice("2");
		rice.setAmount(3);
		chosen.add(rice);
		OrderGenerateActivity a = Robolectric.buildActivity(OrderGenerateActivity.class,
				new Intent().putParcelableArrayListExtra("key_selected_food", chosen)).setup().get();
		drain();
		assertEquals("外送订单", text(a, R.id.order_type));
		assertEquals("送餐地址", text(a, R.id.customerAddress_tv));
		assertEquals("米饭", items((ListView) a.findViewById(R.id.order_lv), R.id.order_item_name));
		((EditText) a.findViewById(R.id.order_out_name)).setText("王女士");
		((EditText) a.findViewById(R.id.order_out_addr)).setText("幸福路1号");
		((EditText) a.findViewById(R.id.order_out_phone)).setText("13800000009");
		ListView fields = (ListView) a.findViewById(R.id.custom_field_lv);
		// Row 1 of the custom fields opens a choice, and its first item is taken.
		fields.getChildAt(1).findViewById(R.id.custom_field_value).performClick();
		pick(0);
		a.findViewById(R.id.submit_btn).performClick();
		pressDialog(true);
		assertEquals("订单提交成功！", awaitDialog());
		pressDialog(true);
		assertEquals(MainActivity.class.getName(), started(a));
		// The submitted order is stored as id 9, with amount 3 and the typed name.
		String stored = call("/app/order/detail.json?orderId=9");
		assertTrue(stored, stored.contains("\"amount\":3") && stored.contains("王女士"));
	}
}
