/*
 * Drives OrderCheckoutActivity for one order id, then checks the outcome through the checkout
 * detail JSON the server returns. start waits for the order number, which comes from a load after
 * setup. enter fills whichever input dialog is showing and confirms it. checkout taps the checkout
 * button, answers the remainder question if asked, and returns the reply's dialog. Order 1 has a
 * customer with coupons, balance and points, while order 2 has none until one is chosen. Payments
 * change server state, so later reads see earlier spending.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class OrderCheckoutActivityTest extends StandInTest {

	static OrderCheckoutActivity start(int orderId) {
		OrderCheckoutActivity a = Robolectric.buildActivity(OrderCheckoutActivity.class,
				new Intent().putExtra("key_order_id", orderId)).setup().get();
		until(() -> text(a, R.id.checkout_order_number_tv).length() > 0);
		return a;
	}


	/** types into the input dialog on screen and confirms it */
	static void enter(String value) {
		// Dialogs that have remainValueEditText take the value there; otherwise it goes into
		// customer_id.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(d.findViewById(R.id.remainValueEditText) != null ? R.id.remainValueEditText : R.id.customer_id)).setText(value);
		d.findViewById(R.id.confirmCustomerIdBtn).performClick();
	}

	/** taps checkout and answers the remainder question with "好的，去选择" (true) or "直接结账"; the reply's dialog */
	static String checkout(OrderCheckoutActivity a, Boolean chooseType) {
		a.findViewById(R.id.confirm_checkout_btn).performClick();
		// null means no remainder question is expected, as when the reply is a refusal, so nothing
		// is pressed; true goes on to pick the first payment type.
		if (chooseType != null) {
			pressDialog(chooseType);
			if (chooseType) {
				pick(0);
			}
		}
		return awaitDialog();
	}

	static JSONObject detail(int orderId) throws Exception {
		// Reads the data object of the order's checkout detail straight from the server.
		return new JSONObject(call("/app/order/checkout/detail.json?id=" + orderId)).getJSONObject("data");
	}

	@Test
	public void withoutACustomerByDiscountThenTheTableIsFreed() throws Exception {
		OrderCheckoutActivity a = start(2);
		assertEquals("1002", text(a, R.id.checkout_order_number_tv));
		assertEquals("6.0元", text(a, R.id.checkout_payAmount_tv));
		assertEquals("暂无优惠券", text(a, R.id.coupon_tv));
		assertEquals("暂无余额", text(a, R.id.remainValue_tv));
		assertEquals("暂无积分", text(a, R.id.checkout_scorePayAmountt_tv));

		a.findViewById(R.id.checkout_discount_tv).performClick();
		// Discount choice 1 subtracts an amount: 1 lowers 6.0 to 5.0. Choice 2 rejects "." and
		// keeps the earlier label. Then 0.5 gives 3.0, which is half of 6.0, not of 5.0, so this
		// choice is a rate on the full amount that replaces the subtraction.
		pick(1);
		enter("1");
		assertEquals("减1元", text(a, R.id.checkout_discount_tv));
		assertEquals("5.0元", text(a, R.id.checkout_payAmount_tv));
		a.findViewById(R.id.checkout_discount_tv).performClick();
		pick(2);
		enter(".");
		assertEquals("减1元", text(a, R.id.checkout_discount_tv));
		enter("0.5");
		assertEquals("3.0元", text(a, R.id.checkout_payAmount_tv));

		// With 3.0 left and nothing else to cover it, the screen asks how the remainder is paid
		// offline. The first type completes checkout and offers to free the table.
		a.findViewById(R.id.confirm_checkout_btn).performClick();
		assertEquals("还有剩余3.0元需要线下支付，您可选择结账方式，系统将会记录到后台", dialogMessage());
		pressDialog(true);
		pick(0);
		assertEquals("结账成功，是否需要空出此台号？", awaitDialog());
		pressDialog(true);
		assertEquals("设置成功！", awaitDialog());
		pressDialog(true);
		assertEquals(MainActivity.class.getName(), started(a));
		// The stored pay amount is 3.0, the order status becomes "5", and freeing the table clears
		// A2's mark.
		assertEquals(3.0, detail(2).getDouble("payAmount"), 0.001);
		assertTrue(call("/app/order/detail.json?orderId=2").contains("\"orderStatus\":\"5\""));
		assertEquals("A1* A2 A3 B1", KaitaiActivityTest.cells(KaitaiActivityTest.start(null)));
	}

	@Test
	public void withACustomerCouponBalanceAndPointsWithinWhatTheyHave() throws Exception {
		OrderCheckoutActivity a = start(1);
		// Order 1's customer is 1, with a balance of 100.0 and 500 points.
		assertEquals("1 切换", text(a, R.id.checkout_customer_id_tv));
		assertEquals("当前余额：100.0", text(a, R.id.remainValue_tv));
		assertEquals("积分余额：500", text(a, R.id.checkout_scorePayAmountt_tv));

		a.findViewById(R.id.coupon_tv).performClick();
		pick(1);
		// Coupon 1 is refused at checkout because the order is below its minimum spend.
		assertEquals("该优惠券为达到最低消费额，无法使用", checkout(a, false));
		pressDialog(true);
		a.findViewById(R.id.coupon_tv).performClick();
		pick(0);
		// Coupon 0 takes 10 off 50. A balance payment of 200 exceeds 100 and 600 points exceed
		// 500; both are refused at checkout, while 20 and 100 are kept.
		assertEquals("满50减10", text(a, R.id.coupon_tv));
		a.findViewById(R.id.remainValue_tv).performClick();
		enter("200");
		assertEquals("余额不足，请重新输入", checkout(a, null));
		pressDialog(true);
		a.findViewById(R.id.remainValue_tv).performClick();
		enter("20");
		a.findViewById(R.id.checkout_scorePayAmountt_tv).performClick();
		enter("600");
		assertEquals("积分不足，请重新输入", checkout(a, null));
		pressDialog(true);
		a.findViewById(R.id.checkout_scorePayAmountt_tv).performClick();
		enter("100");
		// The order totals 61.0, as the last test shows: 61.0 − 10 coupon − 20 balance = 31.0, and
		// 100 points take off another 10, giving 21.0.
		assertEquals("21.0元", text(a, R.id.checkout_payAmount_tv));
		// false answers the remainder question with direct checkout.
		assertEquals("结账成功，是否需要空出此台号？", checkout(a, false));
		pressDialog(false);

		// The server now shows 80 balance, 400 points and only the unused coupon.
		JSONObject after = detail(1);
		assertEquals(80.0, after.getDouble("remainValue"), 0.001);
		assertEquals(400, after.getInt("remainScore"));
		assertEquals("[{\"id\":2,\"name\":\"满100减30\",\"value\":\"30\"}]", after.getJSONArray("couponList").toString());
	}

	@Test
	public void changesTheOrdersCustomer() throws Exception {
		// Order 2 has no customer, and the unknown id 99 is refused.
		OrderCheckoutActivity a = start(2);
		a.findViewById(R.id.checkout_customer_id_tv).performClick();
		assertEquals("输入其它顾客ID", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogWindowTitle)).getText().toString());
		enter("99");
		assertEquals("您输入的顾客ID/手机号不正确", awaitDialog());
		pressDialog(true);

		a.findViewById(R.id.checkout_customer_id_tv).performClick();
		// This phone number lists several customers. Choice 1 is customer 3, and after confirming,
		// the order's customer is 3.
		enter("13800000002");
		pick(1);
		assertEquals("确定使用3这个ID进行结账吗？", dialogMessage());
		pressDialog(true);
		until(() -> text(a, R.id.checkout_customer_id_tv).equals("3 切换"));
		assertEquals(3, detail(2).getInt("customerId"));
	}

	@Test
	public void aCustomerChangeDropsThePreviousCustomersChoices() throws Exception {
		// A coupon and 20 balance for customer 1 bring 61.0 to 31.0. Switching to customer 2 drops
		// both, back to 61.0, and leaves the coupon field with no click handler.
		OrderCheckoutActivity a = start(1);
		a.findViewById(R.id.coupon_tv).performClick();
		pick(0);
		a.findViewById(R.id.remainValue_tv).performClick();
		enter("20");
		assertEquals("31.0元", text(a, R.id.checkout_payAmount_tv));
		a.findViewById(R.id.checkout_customer_id_tv).performClick();
		enter("13800000002");
		pick(0);
		pressDialog(true);
		until(() -> text(a, R.id.checkout_customer_id_tv).equals("2 切换"));
		assertEquals("61.0元", text(a, R.id.checkout_payAmount_tv));
		assertFalse(a.findViewById(R.id.coupon_tv).performClick());

		// Paying 5 from customer 2's balance gives 56.0, and the order's customer then has 15.0
		// left.
		a.findViewById(R.id.remainValue_tv).performClick();
		enter("5");
		assertEquals("56.0元", text(a, R.id.checkout_payAmount_tv));
		assertEquals("结账成功，是否需要空出此台号？", checkout(a, false));
		assertEquals(15.0, detail(1).getDouble("remainValue"), 0.001);
		// Switching the order back to customer 1 shows both coupons and the full 100.0, so nothing
		// was taken from customer 1.
		call("/app/order/customer/change.json?id=1&customerId=1");
		assertEquals(2, detail(1).getJSONArray("couponList").length());
		assertEquals(100.0, detail(1).getDouble("remainValue"), 0.001);
	}
}
