package com.ixtanix.android.vdarsdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;

/**
 * JavaScript API for VDAR Annotation
 *
 * This is the abstract javascript API to expose to the developer.
 * All javascript functions for the VDAR API has to be declared here.
 *
 */
class VDARJavascriptInterface {
	
	VDARWebView mWebView;
	/** Instantiate the interface and set the web view*/
	public VDARJavascriptInterface(VDARWebView webView){
		mWebView = webView;
	}

	@JavascriptInterface
	public void playMovie(String path){
		mWebView.playMovie(path);
	}

	@JavascriptInterface
	public void alert(final String text, final String title){
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(mWebView.getContext()).setMessage(text).setNeutralButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
				if(title!=null && title.length()>0){
					alertDialog.setTitle(title);
				}
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
			}
		});
	}

	@JavascriptInterface
	public void prompt(String text){
		PlatformHelper.showAlert(text, "");
	}

	@JavascriptInterface
	public void getPhoneLanguageCallbackString(String callbackFunction){
		String callbackString = "var c = "+callbackFunction+"; c('"+PlatformHelper.getPhoneLanguage()+"')";
		mWebView.executeJS(callbackString);
	}

	@JavascriptInterface
	public void getUserLocalizationCallbackString(String callbackFunction){
		String callbackString = callbackFunction+"("+PlatformHelper.getDeviceLatitude()+","+PlatformHelper.getDeviceLongitude()+")";
		mWebView.executeJS(callbackString);
	}

	@JavascriptInterface
	public void evalAnnotationJS(String pageScript){ mWebView.evalAnnotationJS(pageScript); }

	@JavascriptInterface
	public void closeBrowser(){ mWebView.closeBrowser(); }

	@JavascriptInterface
	public void openInternalURL(String pageURL){
		mWebView.openInternalURL(pageURL);
	}

	@JavascriptInterface
	public int getAPIVersion(){
		// Version of the JavaScript API.
		return 4;
	}
}
