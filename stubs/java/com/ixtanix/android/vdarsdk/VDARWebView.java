// Stand-in for the AR SDK's VDARWebView (its closed native engine is not here): a WebView for HTML annotations and the modal browser, with the SDK's JavaScript interface.
package com.ixtanix.android.vdarsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "ViewConstructor"})
public class VDARWebView extends WebView {
    private VDARHTMLAnnotation annotation;
    private Activity activity;

    public VDARWebView(Context context, VDARHTMLAnnotation annotation) {
        super(context);
        this.annotation = annotation;
        init();
    }

    public VDARWebView(Intent intent, Activity activity) {
        super(activity);
        this.activity = activity;
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new VDARJavascriptInterface(this), "VDARJavascriptInterface");
    }

    /** Loads the page; the layout follows the WebView's own. */
    public void checkUpdateURLAndLayout(String url, boolean firstLoad) { loadUrl(url); }

    public void executeJS(final String js) {
        post(new Runnable() { @Override public void run() { evaluateJavascript(js, null); } });
    }

    public void playMovie(String path) {
        if (annotation != null) annotation.playMovie(path); else PlatformHelper.playMovie(path, "", true, 0d);
    }

    public void evalAnnotationJS(String js) { if (annotation != null) annotation.evalAnnotationJS(js); }

    public void closeBrowser() { if (activity != null) activity.finish(); }

    public void openInternalURL(final String url) {
        if (annotation != null) annotation.openInternalURL(url);
        else post(new Runnable() { @Override public void run() { loadUrl(url); } });
    }
}
