/*
 * WebView calls onShowCustomView when a page's video enters full screen and onHideCustomView when
 * it leaves. The client keeps the shown video view, the group it was added to and WebView's
 * callback in fields, so the hide step can undo exactly what the show step did. Any of the
 * constructor's views may be null, but webView is needed when activityVideoView is null. A
 * callback set with setOnToggledFullscreen is told of each switch.
 */
package com.caltelin.tabgame.views;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a web page's video full screen: the page's layout is hidden and the video view is put
 * into the video layout (into the window's root view when there is none) until the video leaves
 * full screen.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    /**
     * Receives true after a video has been put full screen and false after it has been removed.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final View loadingView;
    private final VideoEnabledWebView webView;
    private ToggledFullscreenCallback toggledFullscreenCallback;
    /**
     * Non-null only while a video is shown; onHideCustomView checks it to know whether there is
     * anything to undo.
     */
    private View videoView;
    /**
     * Kept so the video is removed from the same group it was added to, including the root view
     * fallback.
     */
    private ViewGroup videoParent;
    private CustomViewCallback videoViewCallback;

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Clears any video still shown first, so a second show call never leaves two video views
        // in the layout.
        onHideCustomView();
        videoView = view;
        videoViewCallback = callback;
        videoParent = activityVideoView != null ? activityVideoView : (ViewGroup) webView.getRootView();
        if (activityNonVideoView != null) {
            activityNonVideoView.setVisibility(View.INVISIBLE);
        }
        videoParent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoParent.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (videoView == null) {
            return;
        }
        videoParent.removeView(videoView);
        // Only the video layout is hidden again; when the root view was used as the parent its
        // visibility is left as is.
        if (activityVideoView != null) {
            activityVideoView.setVisibility(View.INVISIBLE);
        }
        if (activityNonVideoView != null) {
            activityNonVideoView.setVisibility(View.VISIBLE);
        }
        if (videoViewCallback != null) {
            // Tells WebView the full-screen view is gone so the page can go on with the video
            // inline.
            videoViewCallback.onCustomViewHidden();
        }
        videoView = null;
        videoViewCallback = null;
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Falls back to WebChromeClient's own progress view when no loading view was given.
        return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
    }
}
