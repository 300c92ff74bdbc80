package com.caltelin.tabgame.views.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Plays a YouTube video in YouTube's embedded player page, the way WebViewUtil embeds YouTube
 * iframes (the YouTube app is not used).
 */
public class PlayerYouTubeFrag extends Fragment {

    private static final String ARG_VIDEO_ID = "videoId";
    private WebView webView;

    /**
     * @param videoId  the video id, as WebViewUtil.findYoutubeLink gives it
     * @param activity the screen that will hold the player (the fragment takes its host once added)
     */
    public static PlayerYouTubeFrag newInstance(String videoId, Activity activity) {
        PlayerYouTubeFrag frag = new PlayerYouTubeFrag();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_ID, videoId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("https://www.youtube.com/embed/" + getArguments().getString(ARG_VIDEO_ID) + "?enablejsapi=1");
        return webView;
    }

    /**
     * Stops the video before the fragment is removed.
     */
    public void clear() {
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
    }
}
