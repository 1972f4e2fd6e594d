package com.welmelio.order.tool;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * 网络任务：doNetworkTask在后台线程执行，handleResult在UI线程处理结果；可带自己的进度框
 */
public abstract class AsyncNetworkTask<T> extends AsyncTask<Void, Void, T> {
	protected Context context;
	private ProgressDialog progressDialog;

	public AsyncNetworkTask(Context context) {
		this.context = context;
	}

	public void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected T doInBackground(Void... params) {
		return doNetworkTask();
	}

	@Override
	protected void onPostExecute(T result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		handleResult(result);
	}

	protected abstract T doNetworkTask();

	protected abstract void handleResult(T result);
}
