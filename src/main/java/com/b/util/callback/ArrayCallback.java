/*
 * Declares a single callback that hands a list of URL strings to its implementer.
 */
package com.b.util.callback;

import java.util.ArrayList;

public interface ArrayCallback {
	public void onUrlsReady(ArrayList<String> urls);
}
