/*
 * Drives HuanTaiActivity, which moves an order from one table to another. Tables are picked either
 * through KaitaiActivity or by handing a Table back directly, and the server's answer decides
 * which message is shown.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;
import com.welmelio.order.bean.Table;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class HuanTaiActivityTest extends StandInTest {

	/** picks a table through KaitaiActivity, as the screen asks for it, and hands it back */
	private void choose(HuanTaiActivity a, int row, int position) throws Exception {
		a.findViewById(row).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		KaitaiActivity kaitai = KaitaiActivityTest.start(asked.intent);
		KaitaiActivityTest.tap(kaitai, position);
		shadowOf(a).receiveResult(asked.intent, shadowOf(kaitai).getResultCode(), shadowOf(kaitai).getResultIntent());
	}

	/**
	 * Skips the picker and returns a Table under key_huantai with RESULT_OK, so any table can be
	 * tried.
	 */
	private void give(HuanTaiActivity a, int row, int tableId, String name) {
		a.findViewById(row).performClick();
		Table t = new Table();
		t.setId(tableId);
		t.setNum(name);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("key_huantai", t));
	}

	@Test
	public void movesTheOrderToTheChosenFreeTable() throws Exception {
		login("waiter");
		HuanTaiActivity a = Robolectric.buildActivity(HuanTaiActivity.class).setup().get();
		choose(a, R.id.previous_table_view, 1);
		// Position 1 gives A2 for the current table but B1 for the new one, so the picker offers
		// different tables for each row.
		choose(a, R.id.new_table_view, 1);
		assertEquals("A2", ((TextView) a.findViewById(R.id.previous_table)).getText().toString());
		assertEquals("B1", ((TextView) a.findViewById(R.id.new_table)).getText().toString());
		a.findViewById(R.id.huantai_btn).performClick();
		assertEquals("换台成功", awaitDialog());
		assertEquals(MainActivity.class.getName(), started(a));
		// Afterwards, A2 has lost its mark and B1 has gained one.
		assertEquals("A1* A2 A3 B1*", KaitaiActivityTest.cells(KaitaiActivityTest.start(null)));
	}

	@Test
	public void refusesWhatTheStandInRefuses() throws Exception {
		login("waiter");
		HuanTaiActivity a = Robolectric.buildActivity(HuanTaiActivity.class).setup().get();
		// Missing tables are refused on screen before any request is made, with the current table
		// checked first.
		a.findViewById(R.id.huantai_btn).performClick();
		assertEquals("请选择当前台", dialogMessage());
		pressDialog(true);
		give(a, R.id.previous_table_view, 1, "A1");
		a.findViewById(R.id.huantai_btn).performClick();
		assertEquals("请选择更换台", dialogMessage());
		pressDialog(true);

		give(a, R.id.new_table_view, 2, "A2");
		a.findViewById(R.id.huantai_btn).performClick();
		// Moving A1 to A2 fails because the target table is taken.
		assertEquals("更换台已经被占用，请选择其它台", awaitDialog());
		pressDialog(true);

		give(a, R.id.previous_table_view, 3, "A3");
		give(a, R.id.new_table_view, 4, "B1");
		a.findViewById(R.id.huantai_btn).performClick();
		// Moving A3 to B1 fails because the current table is not in use.
		assertEquals("当前台未被使用，无法更换", awaitDialog());
	}
}
