/*
 * A WebView that keeps one kind of child surface from drawing on top of other windows, switching
 * it off as that child is added.
 */
package com.caltelin.tabgame.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

/**
 * Eigene WebView Klasse, die Flash-Zeichenflächen nicht über anderen Fenstern anzeigt
 */
public class MadWebView extends WebView {

	private static final String LOG_TAG = "TabGame.MadWebView.java";

	public MadWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MadWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MadWebView(Context context) {
		super(context);
	}

	@Override
	public void addView(View child, int index) {
		// The match is by exact class name, so subclasses are not caught.
		if (child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")) {
			((SurfaceView) child).setZOrderOnTop(false);
		}
		super.addView(child, index);
	}

}
