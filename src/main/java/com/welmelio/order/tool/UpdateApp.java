package com.welmelio.order.tool;

import android.content.Context;

import com.welmelio.order.R;
import com.welmelio.order.api.WebServiceFactory;

/**
 * 以R.string.app_id查询版本的更新检查
 */
public class UpdateApp extends UpdateManager {

	public UpdateApp(Context context) {
		super(context);
	}

	@Override
	protected String doNetworkTask() {
		return WebServiceFactory.getWebService().getCurrentVersion(context.getString(R.string.app_id));
	}
}
