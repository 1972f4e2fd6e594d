package com.welmelio.order.tool;

import android.content.Context;
import android.webkit.WebViewClient;

/**
 * 页面中的链接在WebView内打开，保留其浏览历史
 */
public class AppWebViewClient extends WebViewClient {
	protected Context context;

	public AppWebViewClient(Context context) {
		this.context = context;
	}
}
