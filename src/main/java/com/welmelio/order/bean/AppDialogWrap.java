package com.welmelio.order.bean;

/**
 * AppDialog的内容与按钮回调
 */
public abstract class AppDialogWrap {
	String title = "提示";
	String message = "";
	String confirmBtn = "确定";
	String cancelBtn = "取消";
	boolean confirmDialog;

	public AppDialogWrap() {
	}

	public AppDialogWrap(String message) {
		this.message = message;
	}

	public AppDialogWrap(String message, String confirmBtn, String cancelBtn) {
		this.message = message;
		this.confirmBtn = confirmBtn;
		this.cancelBtn = cancelBtn;
	}

	public abstract void confirm();

	public abstract void cancel();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getConfirmBtn() {
		return confirmBtn;
	}

	public String getCancelBtn() {
		return cancelBtn;
	}

	public boolean isConfirmDialog() {
		return confirmDialog;
	}

	public void setConfirmDialog(boolean confirmDialog) {
		this.confirmDialog = confirmDialog;
	}
}
