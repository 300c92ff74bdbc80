/*
 * Abstract activity that shows one piece of web content in a transparent WebView that is hardware
 * accelerated from API 16 on. Subclasses supply the content through getWebViewContent and the
 * title through getActivityTitle. The listener callbacks keep fixed defaults: nothing happens when
 * a page finishes, the branding footer stays visible, no header HTML is added and link clicks are
 * left unhandled.
 */
package com.caltelin.tabgame;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.caltelin.tabgame.system.WebViewUtil;

public abstract class BaseWebviewActivity extends DefaultBackgroundActivity implements WebViewUtil.OnWebViewListener {

    private static final String LOG_TAG = BaseWebviewActivity.class.getName();

    private WebView webView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is set before setContentView and only from API 16 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        setContentView(R.layout.activity_webview);

        webView = (WebView) findViewById(R.id.web_view);
        WebViewUtil.setUpWebViewWrapper(webView, this);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // getWebViewContent is called inside this onCreate, so a subclass must be able to answer
        // it before the rest of its own onCreate runs after super.
        WebViewUtil.fillWebViewWithUrl(this, webView, getWebViewContent());
    }

    @Override
    protected void onDestroy() {
        // The WebView is cleared before super.onDestroy runs.
        WebViewUtil.clearWebView(webView);
        super.onDestroy();
    }

    protected abstract String getWebViewContent();

    @Override
    protected abstract String getActivityTitle();

    @Override
    public void onPageFinished(final WebView view) {
        // do nothing
    }

    @Override
    public int getVisibilityOfFooterForDefaultBranding() {
        return View.VISIBLE;
    }

    @Override
    public String addToHtmlHeader() {
        return "";
    }

    @Override
    public boolean onLinkClicked(final String url) {
        return false;
    }
}
