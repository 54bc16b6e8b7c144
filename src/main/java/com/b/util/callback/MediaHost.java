/*
 * Declares what a media controller offers for a WebView: setup and initialization from a Context,
 * attaching and detaching views, loading and playing by URL, toggling controls and autoplay,
 * release, and state queries. JsBridge drives several of these from page script.
 */
package com.b.util.callback;

import android.content.Context;
import android.webkit.WebView;

public interface MediaHost {
	void setupFor(Context context, String url);

	void attachView(WebView view);
	void detachView(WebView view);
	void loadMedia(WebView view, String url);
	void initialize(Context context);
	void setControlsVisible(WebView view, boolean visible);
	void release();
	boolean isReady();
	boolean isFinished();

	void hideControls(WebView view);
	void showControls(WebView view);
	void setAutoplay(WebView view, boolean autoplay);
	void playMedia(WebView view, String address);
}
