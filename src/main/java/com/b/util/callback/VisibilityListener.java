/*
 * Callback pair for reporting visibility changes and tracking an action with two flags.
 */
package com.b.util.callback;

public interface VisibilityListener {
	void onVisibilityChanged(boolean visible);
	void trackEvent(String action, boolean isStatic, boolean internal);
}
