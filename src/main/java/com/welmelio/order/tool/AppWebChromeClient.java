package com.welmelio.order.tool;

import android.webkit.WebChromeClient;

public class AppWebChromeClient extends WebChromeClient {
}
