/*
 * Shows a bottom menu in a Dialog with up to three buttons and opens or closes it with a vertical
 * scale animation. Each set…Button call either closes the menu when it is showing, or builds a new
 * dialog and view, fills the requested buttons and opens it. The static dialog and view fields are
 * shared by every call, so one menu exists at a time. Closing runs the shrink animation first, and
 * dialog is dismissed and cleared only when it ends.
 */
package com.welmelio.order.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

import com.welmelio.order.R;

public class MenuUtils {

	/**
	 * Layout of the current menu, replaced by each initDialog; switchDialog animates its
	 * menu_items child.
	 */
	private static View view;

	public static Dialog dialog;

	/**
	 * Subclasses supply onButtonClick; onClick runs it first and then switchDialog, which closes
	 * the showing menu after every tap.
	 */
	public static abstract class OnClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			onButtonClick(v);
			switchDialog();
		}

		protected abstract void onButtonClick(View v);
	}

	/**
	 * Chooses the direction from dialog.isShowing(): a hidden dialog is shown and its items grow,
	 * while a showing one has its items shrink and is dismissed at the end.
	 */
	private static void switchDialog() {
		ScaleAnimation animation = null;
		if (!dialog.isShowing()) {
			dialog.show();
			// Y scales from 0 to 1 around a pivot at the view's bottom edge, so the items grow
			// upward from the bottom; X stays at 1.
			animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
		} else {
			animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			// Dismissal waits for the end of the animation so the shrink stays visible; clearing
			// dialog lets the next set…Button call build a new menu.
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					dialog.dismiss();
					dialog = null;
				}
			});
		}
		// 100 ms in each direction; with fillAfter false the view does not keep the animation's
		// final scale.
		animation.setDuration(100);
		animation.setFillAfter(false);
		view.findViewById(R.id.menu_items).startAnimation(animation);
	}

	private static void initDialog(Context context) {
		dialog = new Dialog(context, R.style.MenuDialogStyle);
		view = LayoutInflater.from(context).inflate(R.layout.bottom_menu, null);
		// A touch on the menus view toggles the menu, and returning true consumes the event.
		view.findViewById(R.id.menus).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						MenuUtils.switchDialog();
						return true;
					}
				});
		dialog.setContentView(view);
	}

	public static void setTwoButton(Context context, String btn_1_text,
			OnClickListener listener_1, String btn_2_text,
			OnClickListener listener_2) {
		// A call while the menu is showing only closes it; on a new menu, buttons not passed here
		// are left as the layout defines them.
		if (dialog != null && dialog.isShowing()) {
			MenuUtils.switchDialog();
		} else {
			initDialog(context);
			initButton(R.id.menu_item_one, btn_1_text, listener_1);
			initButton(R.id.menu_item_two, btn_2_text, listener_2);
			MenuUtils.switchDialog();
		}
	}

	public static void setLastButton(Context context, String btn_content,
			OnClickListener listener) {
		if (dialog != null && dialog.isShowing()) {
			MenuUtils.switchDialog();
		} else {
			initDialog(context);
			initButton(R.id.menu_item_last, btn_content, listener);
			MenuUtils.switchDialog();
		}
	}

	public static void setAllButton(Context context, String btn_1_text,
			OnClickListener listener_1, String btn_2_text,
			OnClickListener listener_2, String btn_3_text,
			OnClickListener listener_3) {
		if (dialog != null && dialog.isShowing()) {
			MenuUtils.switchDialog();
		} else {
			initDialog(context);
			initButton(R.id.menu_item_one, btn_1_text, listener_1);
			initButton(R.id.menu_item_two, btn_2_text, listener_2);
			initButton(R.id.menu_item_last, btn_3_text, listener_3);
			MenuUtils.switchDialog();
		}
	}

	/**
	 * Relies on view already having been set by initDialog.
	 */
	private static void initButton(int id, String text, OnClickListener listener) {
		Button button = (Button) view.findViewById(id);
		button.setVisibility(View.VISIBLE);
		button.setText(text);
		button.setOnClickListener(listener);
	}
}
