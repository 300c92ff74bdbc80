package com.ixtanix.android.vdarsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ixtanix.android.vdarsdk.jni.EventType;
import com.ixtanix.android.vdarsdk.jni.Point;
import com.ixtanix.android.vdarsdk.jni.SceneNode;
import com.ixtanix.android.vdarsdk.jni.VDARHTMLAnnotationInternal;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 *<p>Represents an HTML image annotation in the viewfinder.</p>
 **/
@SuppressLint("NewApi")
public class VDARHTMLAnnotation {

	/** Tag for logging. */
	private static final String TAG = "VDARHTMLAnnotation";
	
	/** Number of milliseconds to wait between two rendering of the WebView for live WebView texturing. */
	private static final int HTML_RENDERING_FRAMERATE = 80;

	/**
	 * The URL associated to the annotation.
	 */
	private URL urlObj = null;

	/**
	 * The web view.
	 */
	private InternalWebView webView = null;

	/**
	 * Disable the scrolling in the WebView.
	 */
	private boolean disableScrolling = false;

	/**
	 * True if the current annotation is a fullscreen annotation.
	 */
	private boolean isFullscreen = false;

	/**
	 * True once the initial HTML page has been loaded. Used to know when to call the show event on JavaScript
	 */
	private boolean initialPageLoaded = false;

	/**
	 * The surface texture hosting the WebView.
	 */
	private SurfaceTexture texture = null;
	
	/**
	 * The Surface object containing the drawing canvas from the WebView.
	 */
	private Surface surface = null;
	
	/**
	 * Temporary float buffer to get the transform matrix from the surface texture.
	 */
	private float [] floatBuffer = new float[16];
	
	/**
	 * The JNI instance.
	 */
	private VDARHTMLAnnotationInternal jniAnnotation = null;
	
	/**
	 * The ID of the OpenGL texture used for rendering the WebView canvas.
	 */
	private int textureID = 0;
	
	/**
	 * A timer to periodically repaint the HTML annotation in a live scenario (i.e. with playing animation or video within the page).
	 */
	private Timer renderingTimer = null;
	
	/**
	 * The URL string can be either a full URL or a path relative to the model path.
	 */
	public VDARHTMLAnnotation(VDARHTMLAnnotationInternal annotation, String urlRequested, String modelPath){
		this.jniAnnotation = annotation;
		if(urlRequested.matches("\\w+://.+")){
			try {
				urlObj = new URL(urlRequested);
			} catch (MalformedURLException e) {
				VDARSDKController.log(Log.ERROR, TAG,"Unable to create the URL for video annotation: ");
				VDARSDKController.log(Log.ERROR, TAG,Log.getStackTraceString(e));
			}
		}
		else{
			if(new File(modelPath+"/"+urlRequested).exists()){
				try {
					urlObj = new URL("file://"+modelPath+"/"+urlRequested);
				} catch (MalformedURLException e) {
					VDARSDKController.log(Log.ERROR, TAG,"Unable to create the URL for video annotation: ");
					VDARSDKController.log(Log.ERROR, TAG,Log.getStackTraceString(e));
				}
			}
			else{
				VDARSDKController.log(Log.ERROR, TAG,"Unable to load file for video annotation: "+modelPath+"/"+urlRequested);
			}
		}
	}
	
	/**
	 * Render the webview into the OpenGL texture. This method has to be called in the rendering thread 
	 * for thread sensitive operations like {@link SurfaceTexture#updateTexImage()}.
	 * @param timestamp Current timestamp.
	 * @param shaderUniformHandle Handle of the shader uniform receiving the texture transform matrix.
	 */
	public void render(double timestamp, int shaderUniformHandle){
		synchronized (this) {
			if(webView==null || isFullscreen){
				return;
			}
			try{
				texture.updateTexImage();
				texture.getTransformMatrix(floatBuffer);
			}catch (Exception e) {
				VDARSDKController.log(Log.ERROR, TAG,"Unable to update texture image.");
				VDARSDKController.log(Log.ERROR, TAG,Log.getStackTraceString(e));
			}
		}
		GLES20.glUniformMatrix4fv(shaderUniformHandle, 1, false, floatBuffer, 0);
	}
	
	/**
	 * Force a redraw of the web view in the surface.
	 */
	private void forceRedraw(Rect invalidRectangle){
		synchronized (this) {
			if(surface==null || webView==null || isFullscreen){
				return;
			}
			Canvas canvas = null;
			try{
				canvas = surface.lockCanvas(invalidRectangle);
				if(invalidRectangle!=null){
					canvas.clipRect(invalidRectangle, Region.Op.REPLACE);
				}
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);
				webView.draw(canvas);
			}catch(IllegalArgumentException e){
				VDARSDKController.log(Log.ERROR, TAG,Log.getStackTraceString(e));
			}catch (Surface.OutOfResourcesException e) {
				VDARSDKController.log(Log.ERROR, TAG,Log.getStackTraceString(e));
			}finally{
				if(canvas!=null){
					surface.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
	
	/**
	 * Execute a JavaScript code on the HTML page.
	 * 
	 * @param js JS query to execute
	 * @return JS result
	 */
	public String callJS (final String js){
		if(webView!=null){
			VDARSDKController.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(webView!=null){
						webView.callJS(js);
					}
				}
			});
		}else{
			return null;
		}
		return "";
	}

	public void setFullscreen(boolean value) {
		this.isFullscreen = value;
	}

	/**
	 * Show the current annotation in the view-finder. If necessary, create the Android view.
	 * 
	 * @return true if the show was successful.
	 */
	public boolean show() {
		VDARSDKController.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (VDARHTMLAnnotation.this) {
					if(isFullscreen && webView!=null && jniAnnotation!=null){
						VDARAnnotationView annotationView = VDARSDKController.getInstance().getCurrentAnnotationView();
						if(annotationView!=null && webView.getParent()==null){
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) jniAnnotation.getWidth(), (int) jniAnnotation.getHeight());
							Point pos = jniAnnotation.getPosition();
							float x = pos.getX();
							float y = pos.getY();
							SceneNode parent = jniAnnotation.getParentNode();
							if(parent!=null){
								x = x-jniAnnotation.getWidth()/2+parent.getWidth()/2;
								y = y-jniAnnotation.getHeight()/2+parent.getHeight()/2;
							}
							params.leftMargin = (int) x;
							params.topMargin = (int) y;
							params.gravity = Gravity.NO_GRAVITY;
							
							webView.setLayoutParams(params);
							annotationView.addView(webView);
						}
					}else if(webView!=null && jniAnnotation!=null && Build.VERSION.SDK_INT >= 19)
					{
						// HTML annotation is not in a native fullscreen so start a rendering timer
						runRenderingThread ();
					}
				}
			}
		});
		return true;
	}

	/**
	 * Hide the current annotation.
	 * 
	 * @return true if successful
	 */
	public boolean hide() {
		
		cancelRenderingTimer();
	
		VDARSDKController.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				cancelRenderingTimer();
				if(isFullscreen && webView!=null){
					VDARAnnotationView annotationView = VDARSDKController.getInstance().getCurrentAnnotationView();
					if(annotationView!=null && webView.getParent()!=null){
						annotationView.removeView(webView);
					}
				}
			}
		});

		return true;
	}

	/**
	 * Cancel the live rendering timer if it is running.
	 */
	private void cancelRenderingTimer() {
		synchronized (this) {
			if (renderingTimer != null)
			{
				renderingTimer.cancel();
				renderingTimer = null;
			}
		}
	}

	/**
	 * Load the HTML page of the annotation and prepare its rendering surface.
	 * 
	 * @return true if successful
	 */
	public boolean load() {
		if(urlObj==null || jniAnnotation==null) return false;
		
		// If the surface was already loaded, delete the surface, the texture and the texture memory.
		if(textureID!=0 || texture!=null || surface!=null){
			if(surface!=null){
				surface.release();
			}
			if(textureID!=0){
				int[] textureIDArray = {textureID};
				GLES20.glDeleteTextures(1, textureIDArray, 0);
			}
			if(texture!=null){
				texture.release();
			}
			texture = null;
			textureID = 0;
			surface = null;
		}

		//Only create the texture if the annotation is not in fullscreen.
		if(!isFullscreen){
			// Generate the texture receiving the WebView rendering.
			int[] textureIDArray = new int[1];
			GLES20.glGenTextures(1, textureIDArray, 0);
			textureID = textureIDArray[0];
		}
		
		if(textureID==0 && !isFullscreen){
			VDARSDKController.log(Log.ERROR, TAG,"No more memory for creating in-memory video texture. HTML annotation won't be displayed correctly.");
		}else{
			if(!isFullscreen){
				texture = new SurfaceTexture(textureID);
				texture.setDefaultBufferSize((int)jniAnnotation.getWidth(), (int)jniAnnotation.getHeight());
				synchronized (this) {
					surface = new Surface(texture);
				}
			}
			
			if(!isFullscreen && (surface==null || !surface.isValid())){
				VDARSDKController.log(Log.ERROR, TAG,"Wrong OpenGL HTML rendering surface. HTML annotation won't be displayed correctly.");
			}
			else{
				final InternalWebView oldWebView;
				synchronized (this) {
					oldWebView = webView;
					webView = null;
				}
				
				VDARSDKController.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(oldWebView!=null){
							if(oldWebView.getParent()!=null){
								((ViewGroup) oldWebView.getParent()).removeView(oldWebView);
							}
							oldWebView.stopLoading();
							oldWebView.removeAllViews();
							oldWebView.destroy();
						}
						if(jniAnnotation==null) return; // The annotation is null
						synchronized (VDARHTMLAnnotation.this) {
							webView = new InternalWebView(VDARSDKController.getAndroidActivity());
							
							if(!isFullscreen){
								int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int)jniAnnotation.getWidth(), View.MeasureSpec.EXACTLY);
								int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int)jniAnnotation.getHeight(), View.MeasureSpec.EXACTLY);
								webView.measure(widthMeasureSpec, heightMeasureSpec);
								webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
							}
							initialPageLoaded = false;
							webView.loadUrl(urlObj.toString());
							webView.setBackgroundColor(0);
							webView.setHorizontalScrollBarEnabled(!disableScrolling);
							webView.setVerticalScrollBarEnabled(!disableScrolling);
							
							float displayScale = webView.getResources().getDisplayMetrics().density;
							webView.setInitialScale((int) (1.0f/displayScale*100));
							
							if(!isFullscreen){
								forceRedraw(null);
							}else{
								//If the annotation is not hidden, show it.
								if(jniAnnotation!=null && !jniAnnotation.isHidden()){
									show();
								}
							}
						}
					}
				});
			}
		}
		
		return true;
	}

	/**
	 * Use a timer to redraw the annotation at regular interval. This will be used for animation
	 * and other JS timer running in the HTML annotation page. It will also allow to display video in the
	 * HTML page too. Called for API 19 and above.
	 * 
	 */
	void runRenderingThread ()
	{
		if (renderingTimer == null)
		{
			renderingTimer = new Timer("HTMLAnnotRendering");
		}
		else
		{
			renderingTimer.cancel ();
			renderingTimer = new Timer("HTMLAnnotRendering");
		}
		
		renderingTimer.schedule(new TimerTask () {
			@Override
			public void run() {
				VDARSDKController.runOnUiThread(new Runnable() {
		
					@Override
					public void run() {
						if(webView==null) return; // The WebView doesn't exist yet
						forceRedraw(new Rect (0, 0, webView.getWidth(), webView.getHeight()));
					}
				});
			}
		}, HTML_RENDERING_FRAMERATE, HTML_RENDERING_FRAMERATE);
	}

	/**
	 * Evaluate a javascript script on the HTML annotation page.
	 * @param js Javascript code.
	 */
	void evalAnnotationJS(final String js) {
		if(jniAnnotation!=null){
			VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
				
				@Override
				public void run() {
					if(jniAnnotation!=null){
						jniAnnotation.evalAnnotationJS(js);
					}
				}
			});
		}
	}

	/**
	 * Open an internal URL (a WebView) page.
	 * 
	 * @param uRL String representing the URL to be opened.
	 */
	void openInternalURL(final String uRL) {
		if(jniAnnotation!=null){
			PlatformHelper.openURL(uRL, true, false, true, jniAnnotation.getModelPath());
		}
	}

	/**
	 * Open the Android player with a specified movie.
	 * 
	 * @param path A string indicating a link to the video
	 */
	void playMovie(String path) {
		if(jniAnnotation!=null){
			PlatformHelper.playMovie(path, jniAnnotation.getModelPath(), true, 0d);
		}
	}

	/**
	 * Delete the JNI annotation instance and unload the annotation.
	 */
	public void clearJNIInstance() {
		synchronized (this) {
			if(jniAnnotation!=null){
				jniAnnotation.delete();
				jniAnnotation = null;		
			}
			unload();	
			
		}
	}

	private void triggerTouchOnWebView (final float x, final float y, final int actionType)
	{
		final long downTime = SystemClock.uptimeMillis();
		final long eventTime = SystemClock.uptimeMillis()+100;

		VDARSDKController.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, actionType, x, y, 0);
				if(webView!=null){
					webView.dispatchTouchEvent(motionEvent);
				}
				motionEvent.recycle();
			}
		});
	}

	/**
	 * Method called when the user move the touch over the image.
	 * 
	 * @param x
	 *            x position of the touch in the view.
	 * @param y
	 *            y position of the touch in the view.
	 */
	public void touchMoved(float x, float y) {
		if(webView!=null){
			triggerTouchOnWebView(x, y, MotionEvent.ACTION_MOVE);
		}
	}
	
	/**
	 * Method called when the user stops the touching interaction over the image.
	 * 
	 * @param x
	 *            x position of the touch in the view.
	 * @param y
	 *            y position of the touch in the view.
	 */
	public void touchedUp(float x, float y) {
		if(webView!=null){
			triggerTouchOnWebView(x, y, MotionEvent.ACTION_UP);
		}
	}

	/**
	 * Disable the scrolling on the Webview
	 * 
	 * @param disable
	 * 			  true if desired to disable the scrolling
	 */
	public void setDisableScrolling(boolean disable) {
		this.disableScrolling = disable; 
	}

	/**
	 * Method called when the user start touching the image.
	 * 
	 * @param x
	 *            x position of the touch in the view.
	 * @param y
	 *            y position of the touch in the view.
	 */
	public void touchedDown(float x, float y) {
		if(webView!=null){
			triggerTouchOnWebView(x, y, MotionEvent.ACTION_DOWN);
		}
	}

	/**
	 * Destroy the WebView and release the rendering surface, the texture and the texture memory.
	 */
	public boolean unload() {

		synchronized (this) {
			cancelRenderingTimer();
			if(webView!=null){
				VDARSDKController.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						synchronized (VDARHTMLAnnotation.this) {
							cancelRenderingTimer();
							if(webView!=null){
								webView.stopLoading();
								webView.removeAllViews();
								webView.destroy();
								webView = null;
							}
						}
					}
				});
			}
			initialPageLoaded = false;
			if(textureID!=0){
				int[] textureIDArray = {textureID};
				GLES20.glDeleteTextures(1, textureIDArray, 0);
			}
			if(surface!=null){
				surface.release();
			}
			if(texture!=null){
				texture.release();
			}
			texture = null;
			textureID = 0;
			surface = null;
		}
		return true;
	}

	/**
	 * This {@link VDARWebView} extension is only used internally in {@link VDARHTMLAnnotation}.
	 * This WebView will draw in a surface to make this texturable.
	 */
	private class InternalWebView extends VDARWebView {

		public InternalWebView(Context context) {
			super(context, VDARHTMLAnnotation.this);
			setWebViewClient(new WebViewClient(){

				@Override
				public void onPageFinished(WebView view, String url) {
					forceRedraw(null);
					if(!initialPageLoaded){
						initialPageLoaded = true;
						VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
							
							@Override
							public void run() {
								if(jniAnnotation!=null && !jniAnnotation.isHidden()){
									jniAnnotation.doJavascriptEvents(EventType.SHOW);
								}
							}
						});
					}
				}
				
				
			});

			//Load with width and height of image.
			this.getSettings().setLoadWithOverviewMode(true);
			this.getSettings().setUseWideViewPort(true);

			float displayScale = InternalWebView.this.getResources().getDisplayMetrics().density;
			InternalWebView.this.setInitialScale((int) (1.0f/displayScale*100));
			
			if(android.os.Build.VERSION.SDK_INT >= 11){
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

		public String callJS(String js) {		
			webView.executeJS(js);
			return "";
		}

		@Override
		public void invalidate() {
			super.invalidate();
			if(!isFullscreen && VDARSDKController.getInstance().getCurrentAnnotationView()!=null){
				VDARSDKController.getInstance().getCurrentAnnotationView().post(new Runnable() {
					
					@Override
					public void run() {
						forceRedraw(null);
					}
				});
			}
		}

		@Override
		public void postInvalidateDelayed(long delayMilliseconds, final int left, final int top, final int right, final int bottom) {
			super.postInvalidateDelayed(delayMilliseconds, left, top, right, bottom);
			if(!isFullscreen && VDARSDKController.getInstance().getCurrentAnnotationView()!=null){
				VDARSDKController.getInstance().getCurrentAnnotationView().postDelayed(new Runnable() {

					@Override
					public void run() {
						forceRedraw(new Rect(left, top, right, bottom));
					}
				}, delayMilliseconds);
			}
		}

		@Override
		public void invalidate(final int l, final int t, final int r, final int b) {
			super.invalidate(l, t, r, b);
			if(!isFullscreen && VDARSDKController.getInstance().getCurrentAnnotationView()!=null){
				VDARSDKController.getInstance().getCurrentAnnotationView().post(new Runnable() {

					@Override
					public void run() {
						forceRedraw(new Rect(l,t,r,b));
					}
				});
			}
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt){
			if(isFullscreen || !disableScrolling){
				super.onScrollChanged(l, t, oldl, oldt);
			}
		}
	}

}
