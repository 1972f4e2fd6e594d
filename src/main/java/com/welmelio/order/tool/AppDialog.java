/*
 * Shows a single app-wide dialog built from the app_dialog layout and an AppDialogWrap, routing
 * the left button to confirm and the right button to cancel. The views and the dialog are static,
 * so each new call dismisses any dialog still showing and takes over these fields.
 */
package com.welmelio.order.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmelio.order.R;
import com.welmelio.order.bean.AppDialogWrap;

public class AppDialog {
	private static TextView confirmWindowTitle, confirmWindowMessageContent;
	private static Button leftButton, rightButton;
	public static AlertDialog aDialog;

	public static void confirm(Context ctx, AppDialogWrap wrap) {
		// Marking the wrap as a confirm dialog is what makes alert set the right button visible.
		wrap.setConfirmDialog(true);
		alert(ctx, wrap);
	}

	public static void alert(Context ctx, String message) {
		// Plain message dialog whose button callbacks do nothing.
		AppDialogWrap wrap = new AppDialogWrap() {

			@Override
			public void confirm() {
				
			}

			@Override
			public void cancel() {
				
			}
		};
		wrap.setMessage(message);
		alert(ctx, wrap);
	}

	public static void alert(Context ctx, AppDialogWrap wrap) {

		View view = LayoutInflater.from(ctx).inflate(R.layout.app_dialog, null);

		leftButton = (Button) view.findViewById(R.id.dialogWindowLeftBtn);
		rightButton = (Button) view.findViewById(R.id.dialogWindowRightBtn);

		leftButton.setText(wrap.getConfirmBtn());
		rightButton.setText(wrap.getCancelBtn());

		if (wrap.isConfirmDialog())
			rightButton.setVisibility(View.VISIBLE);

		confirmWindowTitle = (TextView) view.findViewById(R.id.dialogWindowTitle);
		confirmWindowTitle.setText(wrap.getTitle());

		confirmWindowMessageContent = (TextView) view.findViewById(R.id.dialogWindowMessageContent);
		confirmWindowMessageContent.setText(wrap.getMessage());

		if(aDialog != null && aDialog.isShowing()){
			aDialog.dismiss();
		}
		aDialog = new AlertDialog.Builder(ctx).create();
		
		// Show comes first because AlertDialog installs its own content when first shown, which
		// would replace a view set earlier.
		aDialog.show();
		aDialog.getWindow().setContentView(view);

		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Both buttons dismiss before running the callback, so a callback that opens
				// another dialog is not closed by this dismiss.
				aDialog.dismiss();
				wrap.confirm();
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				aDialog.dismiss();
				wrap.cancel();
			}
		});

		aDialog.setCancelable(true);

	}

}
