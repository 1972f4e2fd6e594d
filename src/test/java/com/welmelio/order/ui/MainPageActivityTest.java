/*
 * Exercises MainPageActivity, the screen of buttons: the screen each button opens, logout,
 * back-to-exit, QR scan results and the update check. start sets the version the server reports
 * before building the activity, because the update check runs as the screen opens. It then drains,
 * so any update dialog is already showing. "1.0" gives no offer and "1.1" gives one.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Process;
import android.view.KeyEvent;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;
import com.welmelio.order.tool.UpdateApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

public class MainPageActivityTest extends StandInTest {

	private MainPageActivity start(String serverVersion) throws Exception {
		// The value is a URL-encoded JSON object holding the version string and a download url.
		call("/stub/set?key=version&value=%7B%22version%22:%22" + serverVersion
				+ "%22,%22url%22:%22http://app.ordering.example/app/download/order.apk%22%7D");
		MainPageActivity a = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		drain();
		return a;
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		MainPageActivity a = start("1.0");
		// With "1.0" no update dialog appears, so the buttons can be pressed at once.
		assertNull(dialogMessage());
		int[] buttons = { R.id.kaitai_btn, R.id.xiadan_btn, R.id.huantai_btn, R.id.nianquan_btn, R.id.paihao_btn,
				R.id.header_qr_scan };
		Class<?>[] screens = { KaitaiActivity.class, GoodsListActivity.class, HuanTaiActivity.class,
				NianQuanActivity.class, PaiHaoActivity.class, CaptureActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			// Each button's started screen is matched against the class at the same index in
			// screens.
			assertEquals(screens[i].getName(), started(a));
		}
		// Checkout is started for a result with key_huantai 3, the mode in which KaitaiActivity
		// lists only occupied tables.
		a.findViewById(R.id.jiezhang_btn).performClick();
		Intent checkout = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(3, checkout.getIntExtra("key_huantai", -1));
	}

	@Test
	public void logoutAsksThenSwitchesAccount() throws Exception {
		MainPageActivity a = start("1.0");
		a.findViewById(R.id.logo_out).performClick();
		assertEquals("确认要注销吗？", dialogMessage());
		// Confirming logout opens LoginActivity with key_switch_account, so the saved account is
		// refilled rather than logged in, and this screen finishes.
		pressDialog(true);
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("key_switch_account", false));
		assertTrue(a.isFinishing());
	}

	@Test
	public void backAsksThenExits() throws Exception {
		MainPageActivity a = start("1.0");
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确认退出？", dialogMessage());
		pressDialog(true);
		// Exiting starts the home screen and kills the process.
		assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void newerVersionIsOfferedAndHandedToTheInstaller() throws Exception {
		MainPageActivity a = start("1.1");
		assertEquals("发现新版本1.1，是否更新？", dialogMessage());
		pressDialog(true);
		drain();
		PackageInstaller installer = a.getPackageManager().getPackageInstaller();
		// Accepting the offer downloads the package and opens exactly one installer session.
		assertEquals(1, installer.getAllSessions().size());
		// the installer's answer: the screen that asks the user to confirm
		Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		// The status broadcast is limited to this package; the screen must start the intent it
		// carries so that the confirmation screen opens.
		a.sendBroadcast(new Intent("com.welmelio.order.INSTALL_STATUS").setPackage(a.getPackageName())
				.putExtra(Intent.EXTRA_INTENT, confirm));
		// The receiver runs on the main looper, so the looper is idled before the started activity
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void sameVersionOffersNothing() throws Exception {
		MainPageActivity a = start("1.0");
		// A check run again against the same version still offers nothing.
		new UpdateApp(a).execute();
		drain();
		assertNull(dialogMessage());
	}

	@Test
	public void scannedTextIsHandedOnOrShown() throws Exception {
		MainPageActivity a = start("1.0");
		// Scanned JSON with ret, id and token is handed to NianQuanActivity as action "qr" with
		// the raw text under result. Text that is not such JSON is only shown in a dialog.
		String qr = "{\"ret\":2,\"id\":1,\"token\":\"c1\"}";
		a.findViewById(R.id.header_qr_scan).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", qr));
		Intent verify = shadowOf(a).getNextStartedActivity();
		assertEquals(NianQuanActivity.class.getName(), verify.getComponent().getClassName());
		assertEquals("qr", verify.getAction());
		assertEquals(qr, verify.getStringExtra("result"));

		a.findViewById(R.id.header_qr_scan).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", "hello"));
		assertEquals("扫描成功，二维码内容为：hello", dialogMessage());
	}
}
