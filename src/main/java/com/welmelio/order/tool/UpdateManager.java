package com.welmelio.order.tool;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.text.TextUtils;

import com.welmelio.order.R;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.bean.AppDialogWrap;
import com.welmelio.order.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;

/**
 * 检查版本更新：服务器上的版本比R.string.app_version新时询问，确定后下载安装包并交给安装程序。
 * 回复：{"ret":0,"data":{"version":"1.1","url":"安装包地址"}}
 */
public class UpdateManager extends AsyncNetworkTask<String> {

	public UpdateManager(Context context) {
		super(context);
	}

	@Override
	protected String doNetworkTask() {
		return WebServiceFactory.getWebService().getCurrentVersion();
	}

	@Override
	protected void handleResult(String result) {
		if (TextUtils.isEmpty(result)) {
			return;
		}
		try {
			JSONObject data = new JSONObject(result).getJSONObject("data");
			final String version = data.getString("version");
			final String url = data.getString("url");
			if (compare(version, context.getString(R.string.app_version)) <= 0) {
				return;
			}
			AppDialogWrap wrap = new AppDialogWrap("发现新版本" + version + "，是否更新？", "更新", "以后再说") {
				@Override
				public void confirm() {
					DownloadTask task = new DownloadTask(context, url);
					task.showProgressDialog("正在下载...");
					task.execute();
				}

				@Override
				public void cancel() {
				}
			};
			AppDialog.confirm(context, wrap);
		} catch (JSONException e) {
			// 没有版本信息
		}
	}

	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	static class DownloadTask extends AsyncNetworkTask<byte[]> {
		static final String INSTALL_STATUS = "com.welmelio.order.INSTALL_STATUS";
		String url;

		DownloadTask(Context context, String url) {
			super(context);
			this.url = url;
		}

		@Override
		protected byte[] doNetworkTask() {
			return NetworkUtils.getBytes(url);
		}

		@Override
		protected void handleResult(byte[] apk) {
			if (apk == null) {
				AppDialog.alert(context, "下载失败");
				return;
			}
			try {
				PackageInstaller installer = context.getPackageManager().getPackageInstaller();
				int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
				PackageInstaller.Session session = installer.openSession(id);
				OutputStream out = session.openWrite("update.apk", 0, apk.length);
				out.write(apk);
				session.fsync(out);
				out.close();
				// the installer answers here, with the screen that asks the user to confirm
				context.registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context c, Intent status) {
						Intent confirm = status.getParcelableExtra(Intent.EXTRA_INTENT);
						if (confirm != null) {
							c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
					}
				}, new IntentFilter(INSTALL_STATUS), Context.RECEIVER_NOT_EXPORTED);
				session.commit(PendingIntent.getBroadcast(context, id, new Intent(INSTALL_STATUS).setPackage(context.getPackageName()),
						PendingIntent.FLAG_MUTABLE).getIntentSender());
			} catch (Exception e) {
				AppDialog.alert(context, "安装失败");
			}
		}
	}
}
