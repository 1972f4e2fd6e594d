/*
 * Hosts child activities inside one window through the LocalActivityManager and keeps a stack of
 * their decor views. The static group field lets child screens push a new screen with replaceView,
 * and Back pops the stack with back().
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public class MainPageActivityGroup extends ActivityGroup {
	private ArrayList<View> history;
	String TAG = "TAG";
	/**
	 * Set in onCreate; onKeyDown and any caller use it, so it refers to the most recently created
	 * group.
	 */
	public static MainPageActivityGroup group;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			group.back();
			break;
		default:
			b = super.onKeyDown(keyCode, event);
			break;
		}
		return b;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		group = this;
		replaceView(this, MainPageActivity.class);
	}

	public void replaceView(Context context, Class<?> activity) {
		if (history == null)
			history = new ArrayList<View>();

		Intent intent = new Intent(context, activity);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		String className = activity.getName();
		Log.d(TAG, className + " started..");

		// Every activity is started under its class name as id, with FLAG_ACTIVITY_CLEAR_TOP.
		Window window = getLocalActivityManager().startActivity(
				className, intent);
		View view = null;
		if (window != null)
			view = window.getDecorView();
		// The view is pushed even when the window is null.
		history.add(view);
		setContentView(view);
	}

	public void back() {
		// Pops the top view and shows the one below it, telling that activity it has regained
		// focus. When only the root remains, Back finishes the whole group instead.
		if (history.size() > 1) {
			history.remove(history.size() - 1);
			View view = history.get(history.size() - 1);
			Activity temp = (Activity) view.getContext();
			temp.onWindowFocusChanged(true);
			setContentView(view);
		} else {
			finish();
		}
	}
}
