/*
 * Fills LoginActivity's user and password fields, taps login and checks the outcome. On success
 * the main screen starts and the activity finishes; empty fields show toasts, and server refusals
 * show dialogs. The remember-me and auto-login boxes keep the account between activities, so the
 * last test depends on the order of its three starts. The first login saves the account, a
 * switch-account start only refills the fields, and a plain start then logs in by itself.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welmelio.order.R;
import com.welmelio.order.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends StandInTest {

	private LoginActivity start(Intent intent) {
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private void type(LoginActivity a, String user, String pwd) {
		((EditText) a.findViewById(R.id.user_et)).setText(user);
		((EditText) a.findViewById(R.id.pwd_et)).setText(pwd);
		// The fields are set before the click because login reads them when the button is pressed.
		a.findViewById(R.id.login_btn).performClick();
	}

	@Test
	public void rightPasswordOpensMainScreen() {
		LoginActivity a = start(null);
		type(a, "waiter", "123456");
		until(a::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// A session id is kept after login, and this login leaves no password stored under
		// key_pwd.
		assertNotNull(com.welmelio.order.util.NetworkUtils.JSESSIONID);
		assertEquals("", com.welmelio.order.util.SpUtils.getString(a, "key_pwd", null));

		LoginActivity signs = start(null);
		// The password holds a space, "&", "+" and "%", which mean something in a form or query
		// string, and it must still log in.
		type(signs, "cashier", "my pass&1+2%");
		until(signs::isFinishing);
	}

	@Test
	public void emptyFieldsAndRefusalsAreShown() {
		LoginActivity a = start(null);
		// Each empty field is reported by a toast before any request is made.
		type(a, "", "x");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		type(a, "waiter", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(a, "waiter", "wrong");
		assertEquals("密码错误", awaitDialog());
		pressDialog(true);
		type(a, "nobody", "123456");
		assertEquals("用户不存在", awaitDialog());
		pressDialog(true);
		type(a, "left", "123456");
		// None of the refusals finishes the activity.
		assertEquals("用户名已被禁用", awaitDialog());
		assertFalse(a.isFinishing());
	}

	@Test
	public void rememberedUserIsFilledAndLoggedInUnlessSwitching() {
		LoginActivity a = start(null);
		((CheckBox) a.findViewById(R.id.auto_login_check_box)).setChecked(true);
		// Ticking auto-login ticks remember-me too, so the next start finds a saved account.
		assertTrue(((CheckBox) a.findViewById(R.id.remember_me_check_box)).isChecked());
		type(a, "waiter", "123456");
		until(a::isFinishing);
		shadowOf(a).getNextStartedActivity();

		// key_switch_account refills the saved user and password but neither logs in nor starts
		// anything.
		LoginActivity switching = start(new Intent().putExtra("key_switch_account", true));
		assertEquals("waiter", ((EditText) switching.findViewById(R.id.user_et)).getText().toString());
		assertEquals("123456", ((EditText) switching.findViewById(R.id.pwd_et)).getText().toString());
		assertFalse(switching.isFinishing());
		assertNull(shadowOf(switching).getNextStartedActivity());

		LoginActivity again = start(null);
		// Without the extra, the saved account logs in automatically and the main screen starts.
		until(again::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
