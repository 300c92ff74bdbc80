/*
 * Shows a web page in a full-screen activity with a small toolbar for closing, bookmarking and
 * back/forward navigation. The page URL comes from the launching intent's data string, and an
 * optional "hideToolbar" extra selects a transparent layout. onCreate reads the intent and the
 * controller's last context id, inflates the layout, wires the toolbar, then creates the
 * VDARWebView and loads the URL. While the activity is in the foreground, it asks the controller
 * to prevent notifications and forces the beacon manager into background mode; onPause restores
 * the earlier mode. The inner chrome client drives the progress bar and the back/forward button
 * dimming, and swaps the whole content view for full-screen custom views such as video.
 */
package com.ixtanix.android.vdarsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.ixtanix.android.vdarsdk.bookmark.BookmarkManager;
import com.ixtanix.vidibeacon.BeaconManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**The activity used to display a webview inside VidiCore.
 */
@TargetApi(12)
public class VDARModalWebView extends Activity {
	
	private final static String TAG = "VDARModalWebView";

	private VDARWebView mWebView;

	private VDARChromeClient chromeClient;
	private FrameLayout contentView;
	private View mBackImageView; 
	private View mForwardImageView; 
	private ProgressBar mProgress;
	private String url = null;
	private Boolean hideToolbar = false;
	private String mContextId = null;
	/**
	 * Beacon manager background mode captured in onResume, so that onPause can put it back after
	 * this activity forced it on.
	 */
	private boolean isScanningInBackground;

	@Override
	protected void onDestroy(){
	    // Fields are cleared after destroy so the toolbar click handlers, which check mWebView for
	    // null, do nothing afterwards.
	    if (mWebView != null) {
	        mWebView.destroy();
	        mWebView = null;
	        contentView = null;
	    }
	    super.onDestroy();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		if(VDARSDKController.getInstance() != null)
			VDARSDKController.getInstance().setPreventNotification(false);
		
		BeaconManager bm = BeaconManager.getInstanceForApplication(this);
        if(bm != null)	
        	bm.setBackgroundMode(isScanningInBackground);

        // WebView.onPause is called by reflection; any lookup or invocation failure is ignored so
        // the rest of the pause still completes.
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebView, (Object[]) null);
       	} catch(ClassNotFoundException cnfe) { /* Nothing to do */ }
       	catch(NoSuchMethodException nsme) { /* Nothing to do */ }
       	catch(InvocationTargetException ite) { /* Nothing to do */ }
       	catch(IllegalAccessException iae) { /* Nothing to do */ }
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		if(VDARSDKController.getInstance() != null)
			VDARSDKController.getInstance().setPreventNotification(true);
		
		BeaconManager bm = BeaconManager.getInstanceForApplication(this);
        if(bm != null) {
        	// The current mode must be read before it is forced to true, otherwise onPause would
        	// always restore background mode.
        	isScanningInBackground = bm.isBackgroundMode();
        	bm.setBackgroundMode(true);
        }

        try {
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(mWebView, (Object[]) null);
       	} catch(ClassNotFoundException cnfe) { /* Nothing to do */ }
       	catch(NoSuchMethodException nsme) { /* Nothing to do */ }
       	catch(InvocationTargetException ite) { /* Nothing to do */ }
       	catch(IllegalAccessException iae) { /* Nothing to do */ }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Turn on hardware acceleration for this activity via reflection
		try {
			// The flag is looked up by name; passing its value as both flags and mask sets only
			// that bit.
			Field f = WindowManager.LayoutParams.class.getDeclaredField("FLAG_HARDWARE_ACCELERATED");
			getWindow().setFlags(f.getInt(null), f.getInt(null));
		} catch (Exception e) {
			// If an exception occurred, no harm is done as hardware acceleration
			// simply won't be activated
		}
      
        // Get the bundle with our target activity + parameters
        Intent intent = getIntent();
        if(intent != null){            
            url = intent.getDataString();
            
            Bundle b = intent.getExtras();
            if (b!=null) {
            	// Bundle.getBoolean yields false when the key is absent, so the toolbar stays
            	// visible by default.
            	hideToolbar = b.getBoolean("hideToolbar");
            }
        }
        
        // Read before initToolbar, which uses mContextId to decide whether the bookmark icon is
        // shown and filled.
        if(VDARSDKController.getInstance() != null)
	        mContextId = VDARSDKController.getInstance().getLastContextId();
        
        if (hideToolbar) {
        	setContentView(R.layout.activity_modal_web_view_transparent);
        } else {
        	setContentView(R.layout.activity_modal_web_view);
        }
        
        // Must follow setContentView, because it finds the toolbar views by id in the inflated
        // layout.
        this.initToolbar();
        
        FrameLayout content = (FrameLayout) findViewById(R.id.frameLayout);
        
        // Create the WebView
        mWebView = new VDARWebView(intent, this);
        chromeClient = new VDARChromeClient();
        mWebView.setWebChromeClient(chromeClient);
        mWebView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (hideToolbar) {
            // Opaque black (alpha 0xFF), used only with the transparent, toolbar-less layout.
            mWebView.setBackgroundColor(0xFF000000);
    		
        }
        content.addView(mWebView);
		mProgress = (ProgressBar) findViewById(R.id.progressBar);

        // Kept so the chrome client can hide and later restore this frame around a custom view.
        contentView = content;
        
        if(url != null && mWebView != null){

        	mWebView.checkUpdateURLAndLayout(url, true);

            // A plain WebViewClient makes the WebView load followed links itself instead of
            // passing them to another app.
            mWebView.setWebViewClient(new WebViewClient());
        }
    }

    
    private void initToolbar() {
        findViewById(R.id.closeImageView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
        
    	final ImageView bookmarkImageView = (ImageView) findViewById(R.id.bookmarkImageView);
    	// The icon is made visible only when a controller exists, bookmark support is enabled and
    	// a context id was captured; it shows the filled heart when that context is already
    	// bookmarked.
    	if((VDARSDKController.getInstance() != null) && VDARSDKController.getInstance().isBookmarkSupportEnabled() && mContextId != null) {
        	bookmarkImageView.setVisibility(View.VISIBLE);
        	if(BookmarkManager.isBookmarked(mContextId)) {
        		bookmarkImageView.setImageResource(R.drawable.ic_favorite_black_32dp);
        	}
    	}
    	bookmarkImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Each click toggles the bookmark: a bookmarked context is removed and gets the
            	// outline icon, otherwise it is added and gets the filled icon.
            	if(mContextId != null) {
            		if(BookmarkManager.isBookmarked(mContextId)) {
                		BookmarkManager.removeBookmark(mContextId);
                		bookmarkImageView.setImageResource(R.drawable.ic_favorite_border_black_32dp);
                	} else {
                		BookmarkManager.addBookmark(mContextId);
                		bookmarkImageView.setImageResource(R.drawable.ic_favorite_black_32dp);
                	}
            	}
            }
        });
        
    	// This check reads the controller's current last context id again and hides the icon when
    	// it is null, overriding the visibility set above.
    	if((VDARSDKController.getInstance() != null) && (VDARSDKController.getInstance().getLastContextId() == null)) {
        	bookmarkImageView.setVisibility(View.GONE);
    	}
    	
        mBackImageView = findViewById(R.id.backImageView);
        mBackImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mWebView != null){
                	mWebView.goBack();
                }
            }
        });

        mForwardImageView = findViewById(R.id.forwardImageView);
        mForwardImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mWebView != null){
                	mWebView.goForward();
                }
            }
        });
    }
    
    @Override
    public void onBackPressed() {
    	// Back first closes a full-screen custom view, then steps back in page history, and only
    	// finishes the activity when neither applies.
    	if (chromeClient.isCustomViewShown()) {
    		chromeClient.onHideCustomView();
    		return;
    	}
    	else if(mWebView.canGoBack()) {
    		mWebView.goBack();
    		return;
    	}
		super.onBackPressed();
    }
    
    
    @TargetApi(12)
	private class VDARChromeClient extends WebChromeClient
	implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener{

		/**
		 * Non-null exactly while a custom view is shown; isCustomViewShown relies on this.
		 */
		private View mCustomViewContainer = null;
		private CustomViewCallback mCustomViewCallback = null;
		private VideoView mCustomVideoView = null;
		private FrameLayout mContentView;
		
		@TargetApi(13)
		public void onCompletion(MediaPlayer mp){
			// When the video ends, the player is stopped and the normal page content is restored.
			mp.stop();
			mCustomViewContainer.setVisibility(View.GONE);
	 	   	onHideCustomView();
		}
		

		@Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            // The bar is shown again whenever progress drops below 100 after being hidden, and is
            // hidden once it reaches 100. For example, 30 shows it at 30, and 100 sets it full and
            // then hides it.
            if (progress < 100 && mProgress.getVisibility() == ProgressBar.GONE) {
            	mProgress.setVisibility(View.VISIBLE);
            }
            mProgress.setProgress(progress);
            if (progress == 100) {
            	mProgress.setVisibility(View.GONE);
            }
            updateBackForwardButtons();
        }
		
		/**
		 * Buttons are fully opaque when navigation is possible and half transparent otherwise;
		 * this is skipped when the toolbar is hidden or its views are not set yet.
		 */
		private void updateBackForwardButtons() {
			if (hideToolbar) {
				return;
			}
			if (mWebView == null || mBackImageView == null || mForwardImageView == null) {
				return;
			}
			if (mWebView.canGoBack()) {
	            mBackImageView.setAlpha(1);
	        } else {
	            mBackImageView.setAlpha((float) 0.5);
	        }
			
			if (mWebView.canGoForward()) {
	        	mForwardImageView.setAlpha(1);
	        } else {
	        	mForwardImageView.setAlpha((float) 0.5);
	        }
		}
		
		private boolean isCustomViewShown() {
			return mCustomViewContainer != null;
		}

		@TargetApi(13)
		public boolean onError(MediaPlayer mp, int what, int extra){
	        onHideCustomView();
			return true;
		}
		
		@TargetApi(13)
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// The custom view becomes the activity's whole content, and the page frame is hidden.
			// If the view's focused child is a VideoView, it is started here, with this client as
			// its completion and error listener.
			mCustomViewContainer = view;
			mCustomViewCallback = callback;
	        mContentView = contentView;
	        mContentView.setVisibility(View.GONE);
			mCustomViewContainer.setVisibility(View.VISIBLE);
			VDARModalWebView.this
			.setContentView(mCustomViewContainer);
	
			if ((mCustomViewContainer instanceof FrameLayout) && 
		    (((FrameLayout) mCustomViewContainer).getFocusedChild() instanceof VideoView)) {
			    // Play the video ourselves and get notified of its end or failure
			    mCustomVideoView=(VideoView)((FrameLayout) mCustomViewContainer).getFocusedChild();
			    mCustomVideoView.setOnCompletionListener(this);
			    mCustomVideoView.setOnErrorListener(this);
			    mCustomVideoView.start();
			}
		}
		
		@TargetApi(13)
		public void onHideCustomView() {
		
			// Returns at once when nothing is shown, so completion, error and back handling can
			// all call it without checking first.
			if (mCustomViewContainer == null){
	            return;
			}
	        if (mCustomVideoView != null) {
	        	mCustomVideoView.stopPlayback();
	        	mCustomVideoView = null;
	        }
			mCustomViewContainer.setVisibility(View.GONE);
			VDARModalWebView.this
			.setContentView(mContentView);
	    	mContentView.setVisibility(View.VISIBLE);
	    	// WebView is told the view is gone before the fields are cleared, which makes
	    	// isCustomViewShown false again.
	    	mCustomViewCallback.onCustomViewHidden();
	    	mCustomViewContainer = null;
	    	mCustomViewCallback = null;
		}
		
		@Override
		public View getVideoLoadingProgressView() {
			// The loading view is an indeterminate spinner centred in a frame that fills its
			// parent.
			FrameLayout progressFrame = new FrameLayout(VDARModalWebView.this);
			ProgressBar progress = new ProgressBar(progressFrame.getContext());
			progress.setIndeterminate(true); 
			progress.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			progressFrame.addView(progress);
			progressFrame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			return progressFrame;
			
		}

		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			// Page console messages are logged at error level with their source and line.
			VDARSDKController.log(Log.ERROR, TAG, "JS ["+sourceID+":"+lineNumber+"+] " + message);
		}

    }
    
}
