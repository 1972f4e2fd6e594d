/*
 * Checks that MainActivity's tab host follows its radio buttons. Clicking radio_button0 or
 * radio_button1 selects the order or consume tab and turns that tab's label orange. A
 * main_page_tab extra holding a radio button id selects its tab at start.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends StandInTest {

	private void assertTab(MainActivity a, int tag, int selectedText) {
		assertEquals(a.getString(tag), ((TabHost) a.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		// Only the selected tab's label colour is checked; the other label is not asserted.
		int orange = a.getColor(R.color.orange);
		assertEquals(orange, ((TextView) a.findViewById(selectedText)).getCurrentTextColor());
	}

	@Test
	public void tabsFollowTheRadioButtonsAndTheExtra() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTab(a, R.string.order, R.id.tab_tv0);
		a.findViewById(R.id.radio_button1).performClick();
		assertTab(a, R.string.consume, R.id.tab_tv1);
		a.findViewById(R.id.radio_button0).performClick();
		assertTab(a, R.string.order, R.id.tab_tv0);

		// The extra holds the radio button's view id, not a tab index.
		Intent orders = new Intent().putExtra("main_page_tab", R.id.radio_button1);
		assertTab(Robolectric.buildActivity(MainActivity.class, orders).setup().get(), R.string.consume, R.id.tab_tv1);
	}
}
