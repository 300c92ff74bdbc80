package com.caltelin.tabgame.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.caltelin.tabgame.BaseActivity;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.views.VideoEnabledWebChromeClient;
import com.caltelin.tabgame.views.VideoEnabledWebView;
import com.caltelin.tabgame.views.fragments.PlayerYouTubeFrag;
import com.caltelin.tabgame.views.fragments.WebViewDialog;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewUtil {
    /**
     * The LOG TAG.
     */
	private static final String LOG_TAG = WebViewUtil.class.getName();
	
    /**
     * The Youtube IFrame fragment tag "nativeYoutubePLayerView".
     */
    public static final String FRAG_YOUTUBE_TAG = "nativeYoutubePLayerView";
    private static final String LOADING_BASE64 = "loading_base64_";
    /**
     * THe WebView Text Size for smartphones.
     */
    private static final int WEBVIEW_TEXTSIZE         = 22;
    /**
     * The WebView Text Size for bigheadings or tablets.
     */
    private static final int WEBVIEW_TEXTSIZE_TABLET  = 32;
    /**
     * Threshold until which the native web view should be used.
     */
    private static final int WEBVIEW_API_THRESHOLD = 16;
    
    /**
     * Check if api level above or equal to {@link #WEBVIEW_API_THRESHOLD }.
     * @return if the api level is above or equal to {@link #WEBVIEW_API_THRESHOLD }
     */
    private static boolean isAboveThreshold(){
    	return (Build.VERSION.SDK_INT >= WEBVIEW_API_THRESHOLD);
    }
    
    /**
     * Listener for WebView events and HTML header additions.
     *
     */
    public interface OnWebViewListener {
		
		/**
		 * Called when a link in the WebView is clicked.
		 *
		 * @param url the clicked url.
		 *
		 * @return true if the click was handled.
		 */
		public boolean onLinkClicked(String url);
		
		public void onPageFinished(WebView view);
		
		public String addToHtmlHeader();
	}
    
    /**
	 * Set up the WebView.
	 *
	 * @param view  the <code>WebView</code>.
	 * @param call the call for OnWebViewListener.
	 */
	public static void setUpWebViewWrapper(View view, OnWebViewListener call) {
		if(view == null) return;

		WebView webView = (WebView) view.findViewById(R.id.web_view);

		if (isAboveThreshold()) {
			setUpWebView(webView, call);
		} else {
			initWebView();
		}
	}
    
    /**
     * Clear the WebView.
     * 
     * @param view the view.
     */
    public static void clearWebView(View view) {
        if(view != null) {
            WebView webView = (WebView) view.findViewById(R.id.web_view);
            clearWebView(webView);
        }
    }
    
    /**
	 * Fill the WebView with text (heading and content).
	 *
	 * @param context the <code>Context</code>.
	 * @param view    the <code>View</code> or view <code>null</code>.
	 * @param text    the content.
	 */
	public static ArrayList<String> fillWebViewWithText(
			final Context context, View view, final String text, final String textColor) {
		return fillWebViewWithText(context, view, text, textColor, null);
	}
    
    /**
	 * Fill the WebView with text (heading and content).
	 *
	 * @param context the <code>Context</code>.
	 * @param view    the <code>View</code> or view <code>null</code>.
	 * @param text    the content.
	 */
	public static ArrayList<String> fillWebViewWithText(
			final Context context, final View view, String text, final String textColor, final OnWebViewListener call) {

		if(view == null) {
			return null;
		}

		final WebView webView = (WebView) view.findViewById(R.id.web_view);

		if(webView == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();

		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<html><head>");
		sb.append("<meta charset=\"utf-8\">");
		setBaseTextColor(sb, textColor);
		ArrayList<String> base64Strings = null;
		if (isAboveThreshold()) {
			base64Strings = findBase64Strings(text);
			for(int i = 0; i < base64Strings.size(); i++) {
				text = text.replace(base64Strings.get(i), "<div class=\"" + LOADING_BASE64 + i + "\"" +
						">[Loading_base64_" + i + "]</div>");
			}
		}
		
		if(call != null) {
			sb.append(call.addToHtmlHeader());
		}
		sb.append("</head><body>");
		sb.append(text);
		sb.append("</body></html>");

		final StringBuilder stringBuilder = sb;
		webView.post(new Runnable() {
			@Override public void run() {
				fillWebViewWithText(context, webView, stringBuilder.toString(), false);
				// scroll up to top
				webView.scrollTo(0, 0);
				ScrollView scrollView = (ScrollView) view.findViewById(R.id.videoScrollView);
				if (scrollView != null) {
					scrollView.scrollTo(0, 0);
				}
			}
		});
		return base64Strings;
	}
    
    /**
     * Load the given url into the WebView.
     *
     * @param context the context.
     * @param view the view containing the WebView.
     * @param url the url to load.
     */
    public static void fillWebViewWithUrl(final Context context, View view, String url) {
        if(view == null || context == null) {
            return;
        }

        WebView webView = (WebView)view.findViewById(R.id.web_view);

        if(webView == null) {
        	return;
		}


        if (Util.removeHtmlTags(url).trim().length() <= 0 && !hasYoutubeIframe(url)) {
            webView.setVisibility(View.GONE);
            return;
        } else {
            webView.setVisibility(View.VISIBLE);
        }

        if(!url.trim().isEmpty()) {
            if(Util.isTablet(context)){
                webView.getSettings().setDefaultFontSize(WEBVIEW_TEXTSIZE);
            }
            webView.loadUrl(url);
        }
    }
    
	public static void onWebViewPageFinished(WebView webView, final ArrayList<String> base64Strings) {
		if(base64Strings != null) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					for(int i = 0; i < base64Strings.size(); i++) {
						webView.loadUrl("javascript:"
						+ "setTimeout(function xyz() {"
						+ "var x = document.getElementsByClassName('" + LOADING_BASE64 + i + "');"
						+ "var y;"
						+ "for (y = 0; y < x.length; y++) {"
						+ "x[y].innerHTML = '" + base64Strings.get(i).replace("\\", "\\\\").replace("'", "\\'")
								.replace("\r", "\\r").replace("\n", "\\n") + "';}"
						+ "}, 0)");
					}
				}
			});
		}
	}
    
    /**
     * Finds the youtube video iframe's source link.
     * @param text the string.
     * @return the iframe source link or an empty string if there is none.
     */
    public static String findYoutubeLink(String text) {
        int startIndex = text.indexOf("<iframe", -1);
        int endIndex = text.indexOf("iframe>", -1);

        if(endIndex != -1){
            String iframe = text.substring(startIndex, (endIndex + "iframe>".length()));

            if(!iframe.isEmpty()){
                return getYoutubeLink(iframe);
            }
        }

        return "";
    }
    
    /**
     * Checks if there is an iframe in the String.
     * @param text the string.
     * @return if there is an iframe.
     */
    public static boolean hasYoutubeIframe(String text) {
        return text.contains("<iframe");
    }
    
    /**
	 * Show "after answer" text.
	 * 
	 * @param text
	 *            the after answer text.
	 */
	public static void showAfterAnswerText(String text, String title) {
		BaseActivity activity = null;

		if(ActivityUtil.getCurrentActivity() instanceof BaseActivity) {
			activity = (BaseActivity)ActivityUtil.getCurrentActivity();
		} else {
			return;
		}

		if(activity.isActivityResumed()) {
			WebViewDialog dlg = WebViewDialog.newInstance(text, title);
			dlg.setOkButtonText(activity.getString(android.R.string.ok));
			dlg.show(activity.getSupportFragmentManager(), "WEB_VIEW_FRAGMENT");
		} else {
			activity.setAfterAnswerText(text);
			activity.setAfterAnswerTitle(title);
		}
	}
    
    /**
     * Set up the WebView.
     *
     * @param webView the <code>WebView</code>.
     */
    private static void setUpWebView(final WebView webView, final OnWebViewListener onWebViewListener) {
        if(webView == null) {
            return;
        }

        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

		webView.setWebChromeClient(new WebChromeClient() {
		});
        webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(onWebViewListener != null && onWebViewListener.onLinkClicked(url)){
					return true;
				}

				// open links in an external browser
				if(url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(i);

					return true;
				} else {
					return false;
				}
			}

			@Override
			public void onPageFinished(final WebView view, String url) {
				Animation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(500);
				webView.startAnimation(animation);
				if(onWebViewListener != null) {
					onWebViewListener.onPageFinished(view);
				}
			}
		});
	}
    
    /**
	 * Fill the WebView with text (heading and content).
	 *
	 * @param context the <code>Context</code>.
	 * @param webView  the <code>WebView</code> or view <code>null</code>.
	 * @param text    the content.
	 * @param isHeading if it is a heading.
	 */
	private static void fillWebViewWithText(final Context context, WebView webView, String text, boolean isHeading) {
		if(webView == null || context == null) {
			return;
		}

		if(Util.removeHtmlTags(text).trim().length() <= 0 && !hasYoutubeIframe(text)){
			webView.setVisibility(View.GONE);
			return;
		} else {
			webView.setVisibility(View.VISIBLE);
		}

		if(!text.trim().isEmpty()) {
			text = replaceYoutubeIFrame(context, webView, Util.bbcode(text));

			if(isHeading) {
				if(Util.removeHtmlTags(text).trim().length() <= 100) {
					if(Util.isTablet(context)){
						webView.getSettings().setDefaultFontSize(WEBVIEW_TEXTSIZE_TABLET);
					} else {
						webView.getSettings().setDefaultFontSize(WEBVIEW_TEXTSIZE);
					}
				} else {
					if(Util.isTablet(context)){
						webView.getSettings().setDefaultFontSize(WEBVIEW_TEXTSIZE);
					}
				}
			} else {
				if(Util.isTablet(context)){
					webView.getSettings().setDefaultFontSize(WEBVIEW_TEXTSIZE);
				}
			}
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				webView.loadData(text, "text/html; charset=UTF-8", "utf-8");
			} else {
				webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
			}
		}
	}
	
	/**
     * Clear the WebView.
     * 
     * @param webView the WebView.
     */
    private static void clearWebView(WebView webView) {
        if (null != webView) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.setWebChromeClient(null);
            webView.removeAllViews();
            webView.clearHistory();
        }
    }
	
	/**
	 * Replaces the iframe containing a youtube video.
	 * @param context the context.
	 * @param webView the webview.
	 * @param text the string.
	 * @return the string with the new iframe.
	 */
	private static String replaceYoutubeIFrame(Context context, WebView webView, String text) {
		if(!text.isEmpty() && webView != null) {
			int maxWidth = webView.getMeasuredWidth();
			int endIndex = 0;
			double scale = 1.0;

			try {
				scale = context.getResources().getDisplayMetrics().density;
			} catch(NullPointerException ex) {
				Log.e(LOG_TAG, "", ex);
			}

			while (endIndex != -1 && (endIndex = text.indexOf("<iframe", endIndex)) != -1) {
				int startIndex = text.indexOf("iframe>", endIndex);

				if(startIndex != -1){
					String iframe = text.substring(endIndex, (startIndex + "iframe>".length()));
					String link = getYoutubeLink(iframe);

					if(!link.isEmpty()) {
						if (isAboveThreshold()) {
							double width = 640; // default width
							double height = 360; // default height
							String widthString = getYoutubeWidth(iframe);
							String heightString = getYoutubeHeight(iframe);

							try {
								width  = Double.parseDouble(widthString);
								height = Double.parseDouble(heightString);
							} catch (NumberFormatException ex) {
								Log.e(LOG_TAG, "iframe wrong format: " + iframe, ex);
							}

							if (!widthString.isEmpty() && !heightString.isEmpty()) {
								// keep the original aspect ratio at 95% of the view width
								double proportionRatio = width / height;
								width = (maxWidth * 95 / 100.0) / scale;
								height = width / proportionRatio;
							}

							// replace iframe
							text = text.replace(iframe, getNewYoutubeIFrame(link, width, height));
						} else {
							text = text.replace(iframe, "");
						}
					}
				}
				endIndex += "<iframe".length();
			}
		}
		return text;
	}
	
	/**
	 * Get the youtube link of an iframe.
	 * @param iframe the iframe.
	 * @return the youtube link or an empty string if no iframe.
	 */
	private static String getYoutubeLink(String iframe) {
		return getMatch(iframe, "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*");
	}
	
	private static String getYoutubeHeight(String iframe) {
        String height = getMatch(iframe, "height=(\")(\\d)*?\\1");
        if(!height.isEmpty()){
            height = height.substring(8, (height.length() - 1));
        }
		return height;
	}

	private static String getYoutubeWidth(String iframe) {
        String width = getMatch(iframe, "width=(\")(\\d)*?\\1");
        if(!width.isEmpty()){
            width = width.substring(7, (width.length() - 1));
        }
		return width;
	}
	
	/**
	 * Get a matched string.
	 * @param input the input string.
	 * @param regex the regular expression.
	 * @return the first matched string or an empty string if no match.
	 */
	private static String getMatch(String input, String regex) {
		if (input.contains("youtube.com")) {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(input);
			
			if (matcher.find()) {
				return matcher.group();
			}
		}
		return "";
	}
	
	/**
	 * Get a new iframe string with the link set as source.
	 * @param link the destination source.
	 * @param width the desired width of the iframe.
	 * @param height the desired height of the iframe.
	 * @return the new iframe with the new variables.
	 */
	private static String getNewYoutubeIFrame(String link, double width, double height) {
		return "<iframe src=\"https://www.youtube.com/embed/" + link + 
				"?enablejsapi=1\" type=\"text/html\" allowfullscreen=\"\" frameborder=\"0\" width=\"" + width +
				"\" height=\"" + height +
				"\"><br></iframe>";
	}
	
	/**
	 * Set the base text color for the text.
	 *
	 * @param sb the StringBuilder.
	 * @param textColor the color of the text.
	 */
	private static void setBaseTextColor(StringBuilder sb, String textColor) {
		if(textColor != null && !textColor.isEmpty()){
			sb.append("<style type=\"text/css\">");
			
			// sets the base body text color
			sb.append("body{");
			sb.append("color: #");
			sb.append(textColor);
			sb.append("}");
			
			sb.append("</style>");
		}
	}
	
	public static ArrayList<String> findBase64Strings(String text) {
		ArrayList<String> sources = new ArrayList<String>();

		int index = 0;
		while(index != -1 && index < text.length()) {
			int base64Index = text.indexOf("base64,", index);
			if(base64Index != -1) {
				int dataIndex = text.lastIndexOf("=\"data:", base64Index);
				int quoteIndex = text.indexOf("\"", base64Index);
				int leftAngleBracket = text.lastIndexOf("<", dataIndex);
				index = text.indexOf(">", quoteIndex);

				if(leftAngleBracket != -1 && index > base64Index) {
					int tagEnd = index + 1;
					String tag = text.substring(leftAngleBracket, tagEnd);
					// a <source> tag is taken together with its enclosing media tag
					if(tag.startsWith("<source ")) {
						int outerLeftAngleBracket = text.lastIndexOf("<", leftAngleBracket - 1);
						index = text.indexOf(">", tagEnd);
						if (outerLeftAngleBracket != -1 && index != -1) {
							tag = text.substring(outerLeftAngleBracket, index + 1);
						}
					}
					sources.add(tag);
				}
				index = Math.max(index, base64Index) + 1;
			} else {
				index = -1;
			}
		}

		return sources;
	}
    
    /**
     * Configure the youtube player.
     * @param view the view.
     * @param link the source link.
     */
    public static void configureYouTubePlayer(View view, String link){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			final int PLAY_SERVICES_REQUEST = 1001;
			try {
				Activity activity = ActivityUtil.getCurrentActivity();
				FragmentManager fragManager =
						((FragmentActivity) activity).getSupportFragmentManager();
				Fragment fragment = fragManager.findFragmentByTag(FRAG_YOUTUBE_TAG);
				if (fragment != null && fragment instanceof PlayerYouTubeFrag) {
					((PlayerYouTubeFrag) fragment).clear();
					fragManager.beginTransaction().remove(fragment).commit();
				}

				if (!link.isEmpty()) {
					int isAvailable;
					if ((isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)) == ConnectionResult.SUCCESS) {
						PlayerYouTubeFrag youtubeFragment =
								PlayerYouTubeFrag.newInstance(link, activity);

						fragManager.beginTransaction()
								.add(R.id.youtubeVideoLayout, youtubeFragment, FRAG_YOUTUBE_TAG)
								.commit();
					} else if(GooglePlayServicesUtil.isUserRecoverableError(isAvailable)){
						GooglePlayServicesUtil.getErrorDialog(isAvailable, activity, PLAY_SERVICES_REQUEST).show();
					} else {
						Log.v(LOG_TAG, "No GooglePlayServices available. Can not show video.");
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
			}
		}
    }
	
	/**
	 * Initialize the needed webview stuff.
	 */
	private static void initWebView() {
		final Activity activity = ActivityUtil.getCurrentActivity();
		final VideoEnabledWebView webView = (VideoEnabledWebView) activity.findViewById(R.id.web_view);
		final View nonVideoLayout = activity.findViewById(R.id.nonVideoLayout);
		final View loadingView = activity.getLayoutInflater().inflate(R.layout.view_loading_video, null);
		
		//noinspection all
		final VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, null, loadingView, webView)
		{
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
			}
		};
		webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
		{
			@Override
			public void toggledFullscreen(boolean fullscreen)
			{
				if (fullscreen)
				{
					WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					activity.getWindow().setAttributes(attrs);
					if (Build.VERSION.SDK_INT >= 14)
					{
						//noinspection all
						activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}
				else
				{
					WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					activity.getWindow().setAttributes(attrs);
					if (Build.VERSION.SDK_INT >= 14)
					{
						//noinspection all
						activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}
				}
			}
		});
		if(webView != null) {
			if (Build.VERSION.SDK_INT >= 11) {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			webView.setWebChromeClient(webChromeClient);
			webView.getSettings().setJavaScriptEnabled(true);

			webView.setFocusable(false);
			webView.setFocusableInTouchMode(false);

			webView.getSettings().setDefaultTextEncodingName("utf-8");

			ScrollView scrollView = (ScrollView) activity.findViewById(R.id.videoScrollView);
			if (scrollView != null) {
				scrollView.scrollTo(0, 0);
			}

			webView.loadUrl("about:blank");
		}
	}
}
