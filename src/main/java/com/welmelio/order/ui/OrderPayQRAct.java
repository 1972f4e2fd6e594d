/*
 * Shows the server's QR payment page for the order in the intent inside a WebView and listens for
 * the page's result. JavaScript and DOM storage are enabled, and this activity is exposed to the
 * page as orderBrigde, so the page's script calls payCallback with a status code. That code is
 * passed to the UI thread and turned into an alert. A successful payment, or a back press with no
 * web history left, leads to OrderDetailActivity for the same order.
 */
package com.welmelio.order.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.bean.AppDialogWrap;
import com.welmelio.order.bean.Order;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AppWebChromeClient;
import com.welmelio.order.tool.AppWebViewClient;

public class OrderPayQRAct extends Activity {
    private Order order;
    private WebView webView;
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_pay_qr);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.requestFocus();
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new AppWebChromeClient());
        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true only for ACTION_MOVE swallows drags so the page cannot scroll,
                // while taps still reach it.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        webView.addJavascriptInterface(this, "orderBrigde");
        order = (Order) this.getIntent().getSerializableExtra(Constant.KEY_ORDER);
        // order must be in the intent, and its id is the only query parameter the page receives.
        webView.loadUrl(Constant.WEB_SITE + "/app/order/pay/qr.jhtml?id=" + order.getId());
    }
    
    /** called by the pay page's script, on the JavaBridge thread */
    @JavascriptInterface
    public void payCallback(final String status) {
        // Dialogs have to be built on the UI thread, so the status is posted there before anything
        // is shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPayResult(status);
            }
        });
    }

    private void showPayResult(String status) {
        // Comparing from the literal side means a null status cannot throw, and codes other than
        // 1, 2 or 3 show nothing. Only status 2 leaves the page, once the success alert is
        // confirmed.
        if ("1".equals(status)) {
            AppDialog.alert(this, "此订单无需支付或者已支付！");
        } else if ("2".equals(status)) {
            AppDialogWrap dialog = new AppDialogWrap() {
                @Override
                public void confirm() {
                    back();
                }
                public void cancel() {
                }
            };
            dialog.setMessage("支付成功！");
            AppDialog.alert(this, dialog);
        } else if ("3".equals(status)) {
            AppDialog.alert(this, "已通过其它方式生成订单，无法扫码支付！");
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                // Steps back through the page's own history by running script in it, rather than
                // calling WebView.goBack.
                webView.loadUrl("javascript:history.back();");
            } else {
                back();
            }
        }
        return false;
    }

    /**
     * Opens a fresh OrderDetailActivity with the same order and finishes, rather than returning a
     * result to whatever launched this screen.
     */
    private void back() {
        Intent intent = new Intent(OrderPayQRAct.this, OrderDetailActivity.class);
        intent.putExtra(Constant.KEY_ORDER, order);
        startActivity(intent);
        finish();
    }
}
