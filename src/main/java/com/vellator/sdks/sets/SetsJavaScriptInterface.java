package com.vellator.sdks.sets;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The page's "sets" bridge: hands the events tracked by the page's JavaScript to Sets. Its
 * methods are called off the main thread.
 */
public class SetsJavaScriptInterface {

	Context mContext;
	WebView webView;

	public SetsJavaScriptInterface(Context c, WebView webView) {
		mContext = c;
		this.webView = webView;
	}

	/**
	 * sets.trackEventText(objectName, text, objDefinition)
	 */
	@JavascriptInterface
	public void trackEventText(String objectName, String text, String objDefinition) {
		Sets.trackEventText(objectName, text, objDefinition);
	}

	/**
	 * sets.trackEventClck(objectName): a click on the page, whose view is the WebView.
	 */
	@JavascriptInterface
	public void trackEventClck(String objectName) {
		Sets.trackEventClck(webView, objectName);
	}
}
