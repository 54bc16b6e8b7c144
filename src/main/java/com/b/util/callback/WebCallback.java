/*
 * Declares page, message, autoplay, URL and script callbacks, each taking strings and, for two of
 * them, a boolean flag.
 */
package com.b.util.callback;

public interface WebCallback {
	void showPage(String page);
	void postMessage(String msg, String params, boolean flag);
	void setAutoPlay(String event, boolean flag);
	void loadUrl(String url);
	void evaluateScript(String content);
}
