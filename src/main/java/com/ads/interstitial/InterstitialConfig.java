/*
 * Turns an interstitial ad's JSON description into a Serializable value object and exposes each
 * setting through plain getters and setters. fromJson first reads the top-level keys for layout,
 * close button, tracking and app detection. It then reads an optional nested "video" object for
 * the media URL, playback flags, HTML layers and per-event tracking arrays. Local defaults fill
 * whatever is absent, and everything is copied into a new instance through its setters at the end.
 * toStringList turns each JSONArray into a string list. A JSONException anywhere in the main read,
 * for example from a missing positionX, makes fromJson log and return null.
 */
package com.ads.interstitial;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.app.util.Constants;
import com.app.util.Logger;
import com.app.util.RollingCipher;
import com.app.util.Triple;
import com.b.util.webview.JsBridge;
import com.b.util.StringDecoder;

/**
 * Instances can be written out with standard Java serialization. The transient htmlResourceUrls
 * field is not written, so it is null on any deserialized copy.
 */
@SuppressWarnings("all")
public class InterstitialConfig implements Serializable {
	/**
	 * Never read from the JSON; fromJson fills it from Constants.getDefaultName().
	 */
	private String requestId;
	private int height;
	private int width;
	private int positionX;
	private int positionY;
	private boolean fullScreen;
	private float maskAlpha;
	private ArrayList<String> closeTrackingUrls;
	private ArrayList<String> clickTrackingUrls;
	private String html;
	/**
	 * fromJson stores 2 unless the "video" object gives a cache value. There is no top-level cache
	 * key.
	 */
	private int cache;
	private int appearance;
	private int allowRewardNotifier;
	private int orientation;
	private String mediaId;
	/**
	 * fromJson always stores 0 here.
	 */
	private long mediaDuration;
	private List<String> impressionUrls;
	/**
	 * The same 259200 default is used in fromJson when "expiry" is missing or unreadable, so
	 * unparsed and parsed instances agree.
	 */
	private long expiry = 259200;

	private String mediaUrl;
	private ArrayList<String> mediaFullscreenUrls;
	/**
	 * Set true only when the nested video object carries a mediaUrl. It does not depend on the
	 * top-level resourceUrl field below.
	 */
	private boolean hasResourceUrl;
	private boolean keepAspectRatio;
	private int allowSkip;
	private boolean autoPlay;
	/**
	 * fromJson always stores null here.
	 */
	private String mediaPath;

	private boolean displayOnComplete = false;
	private String marketplaceAppId;
	private boolean clickOpenNative = false;
	private String resourceUrl;
	private int closeDelay;
	private int closePosition;
	private int closeSize;
	private boolean appDetectedOpen;
	private String appDetectedTrackingUrl;
	/**
	 * Defaults to 2,592,000 (60·60·24·30) when the JSON gives no appDetectedTime.
	 */
	private int appDetectedTime;
	/**
	 * Each Triple holds a parsed URL followed by two strings read from the same JSON entry, in the
	 * order they are read.
	 */
	private transient List<Triple<URL, String, String>> htmlResourceUrls;

	private String overlayHtml;
	private String startingHtml;
	private String backgroundHtml;
	private String endingHtml;
	private String invitationHtml;
	private ArrayList<String> mediaEndUrls;
	private ArrayList<String> mediaSkipUrls;
	private ArrayList<String> mediaReplayUrls;
	private ArrayList<String> mediaStartUrls;
	private ArrayList<String> mediaPauseUrls;
	private ArrayList<String> mediaResumeUrls;
	private ArrayList<String> mediaExitFullscreenUrls;
	private ArrayList<String> mediaMuteUrls;
	private ArrayList<String> mediaUnmuteUrls;
	private ArrayList<String> mediaAcceptInvitationUrls;
	private ArrayList<String> mediaProgress25Urls;
	private ArrayList<String> mediaProgress50Urls;
	private ArrayList<String> mediaProgress75Urls;
	/**
	 * Defaults to 100 when the video object omits it or is absent.
	 */
	private int rewardNotifierPercent;
	/**
	 * Defaults to 0 when the video object omits it or is absent.
	 */
	private long mediaExpiry;

	/**
	 * Builds a config from jObj, or returns null on null input or when a JSONException escapes the
	 * main block. Optional keys are guarded by has() before reading. positionX, positionY,
	 * fullScreen, closeTrackingUrls and clickTrackingUrls are read directly, so missing any of
	 * them throws and yields null.
	 */
	public static InterstitialConfig fromJson(JSONObject jObj) {
		JSONArray jCloseTrackingUrls, jClickTrackingUrls, jHtmlResourceUrls;

		// Null input is logged and rejected before any key is read.
		if (jObj == null) {
			Logger.logError("", StringDecoder.decode(""));
			return null;
		}
		// expiry is read in its own try, outside the main block. A missing or non-numeric value
		// therefore keeps 259200 instead of failing the whole parse.
		long expiry = 259200;
		try {
			expiry = jObj.getLong("expiry");
		} catch (Exception e) {
			// ignored
		}
		try {

			String html = "";
			// html falls back to an empty string, not null, when the key is absent.
			if (jObj.has("html"))
				html = (String) jObj.get("html");
			int width = (jObj.has("")) ? jObj.getInt("") : 0;
			int cache = 2;
			int allowRewardNotifier = 0;
			int height = (jObj.has("")) ? jObj.getInt("") : 0;
			// Flags arrive as ints and only exactly 1 means true. For example, displayOnComplete 2
			// gives false, and so does a missing key.
			boolean displayOnComplete = jObj.has("displayOnComplete") ? jObj.getInt("displayOnComplete") == 1 : false;

			int orientation = 0;
			if (jObj.has("orientation"))
				orientation = jObj.getInt("orientation");
			// Required keys start here: no has() guard, so absence throws JSONException and
			// fromJson returns null.
			int positionX = jObj.getInt("positionX");
			int positionY = jObj.getInt("positionY");
			jCloseTrackingUrls = jObj.getJSONArray("closeTrackingUrls");
			jClickTrackingUrls = jObj.getJSONArray("clickTrackingUrls");
			// fullScreen is required and becomes true only for the int 1.
			boolean isFullscreen = jObj.getInt("fullScreen") == 1;
			// maskAlpha must be a JSON string such as "0.7", which becomes 0.7f. A numeric JSON
			// value fails the String cast, and that failure, like an unparsable string, is
			// swallowed, leaving 0.5f.
			float maskAlpha = 0.5f;
			try {
				maskAlpha = Float.parseFloat((String) jObj.get("maskAlpha"));
			} catch (Exception e) {
				// ignored
			}

			// Defaults for the video-related settings. These are stored unchanged when the JSON
			// has no "video" object.
			boolean hasResourceUrl = false;
			String videoUrl = null;
			String resourceUrl = null;
			boolean keepAspectRatio = true;
			int allowSkip = 0;
			boolean autoPlay = true;
			int closeDelay = 0;
			int closePosition = 0;
			int closeSize = 30;
			JSONArray jMediaEndUrls = null;
			JSONArray jMediaSkipUrls = null;
			JSONArray jMediaReplayUrls = null;
			JSONArray jMediaStartUrls = null;
			JSONArray jMediaPauseUrls = null;
			JSONArray jMediaResumeUrls = null;
			JSONArray jMediaMuteUrls = null;
			JSONArray jMediaUnmuteUrls = null;
			JSONArray jMediaFullscreenUrls = null;
			JSONArray jMediaExitFullscreenUrls = null;
			JSONArray jMediaAcceptInvitationUrls = null;
			JSONArray jMediaProgress25Urls = null;
			JSONArray jMediaProgress50Urls = null;
			JSONArray jMediaProgress75Urls = null;
			int rewardNotifierPercent = 100;
			String mediaId = null;
			long mediaExpiry = 0;
			String overlayHtml = null;
			String startingHtml = null;
			String backgroundHtml = null;
			String endingHtml = null;
			if (jObj.has("resourceUrl"))
				resourceUrl = jObj.getString("resourceUrl");
			boolean clickOpenNative = false;
			if (jObj.has("clickOpenNative"))
				clickOpenNative = jObj.getInt("clickOpenNative") == 1;
			// Close-button settings default to delay 0, position 0 and size 30 when their keys are
			// absent.
			closeDelay = jObj.has("closeDelay") ? jObj.getInt("closeDelay") : 0;
			closePosition = jObj.has("closePosition") ? jObj.getInt("closePosition") : 0;
			closeSize = jObj.has("closeSize") ? jObj.getInt("closeSize") : 30;
			String marketplaceAppId = null;
			String invitationHtml = null;
			if (jObj.has("marketplaceAppId"))
				marketplaceAppId = jObj.getString("marketplaceAppId");
			String appDetectedTrackingUrl = "";
			boolean appDetectedOpen = false;
			// Initial values here are overwritten just below by the has()-guarded reads, which
			// repeat the same defaults.
			int appDetectedTime = 60 * 60 * 24 * 30;
			appDetectedTrackingUrl = jObj.has("appDetectedTrackingUrl") ? jObj.getString("appDetectedTrackingUrl") : "";
			appDetectedOpen = jObj.has("appDetectedOpen") ? jObj.getInt("appDetectedOpen") == 1 : false;
			appDetectedTime = jObj.has("appDetectedTime") ? jObj.getInt("appDetectedTime") : 60 * 60 * 24 * 30;
			List<Triple<URL, String, String>> htmlResourceUrls = null;
			// The list stays null when the key is absent. It becomes an empty list when the array
			// exists but no entry matches either accepted type.
			if (jObj.has("htmlResourceUrls")) {
				jHtmlResourceUrls = jObj.getJSONArray("htmlResourceUrls");
				htmlResourceUrls = new ArrayList();
				for (int i = 0; i < jHtmlResourceUrls.length(); i++) {
					// getJSONObject sits outside the inner try. A non-object element throws
					// JSONException there and aborts the whole parse, unlike a bad field inside an
					// entry.
					JSONObject jHtmlResourceUrl = jHtmlResourceUrls.getJSONObject(i);
					// The per-entry catch means a malformed URL or a missing field drops only that
					// entry, and the loop continues with the next one.
					try {
						// First accepted entry type: its URL string is parsed with java.net.URL,
						// then two more strings are read into the Triple.
						if (JsBridge.decode("").equals(jHtmlResourceUrl.getString(StringDecoder.decode("")))) {
							String htmlResourceUrlUrl = jHtmlResourceUrl.getString(JsBridge.decode(""));
							URL htmlResourceUrlValue = new URL(htmlResourceUrlUrl);
							String htmlResourceUrlVersion = jHtmlResourceUrl.getString(StringDecoder.decode(""));
							String htmlResourceUrlPlaceholder = jHtmlResourceUrl.getString(JsBridge.decode(""));
							htmlResourceUrls.add(new Triple(htmlResourceUrlValue, htmlResourceUrlVersion, htmlResourceUrlPlaceholder));

						} else if (StringDecoder.decode("").equals(jHtmlResourceUrl.getString(JsBridge.decode("")))) {
							// Second accepted entry type: it builds the same kind of Triple,
							// reading its three values through the other decoder.
							String htmlResourceUrlUrl = jHtmlResourceUrl.getString(StringDecoder.decode(""));
							URL htmlResourceUrlValue = new URL(htmlResourceUrlUrl);
							String htmlResourceUrlVersion = jHtmlResourceUrl.getString(JsBridge.decode(""));
							String htmlResourceUrlPlaceholder = jHtmlResourceUrl.getString(StringDecoder.decode(""));
							htmlResourceUrls.add(new Triple(htmlResourceUrlValue, htmlResourceUrlVersion, htmlResourceUrlPlaceholder));
						}
					} catch (Exception e) {
						// ignored
					}
				}
			}

			// Unlike the media tracking lists, impressionUrls stays null rather than empty when
			// the key is absent.
			List<String> impressionUrls = null;
			if (jObj.has("impressionUrls")) {
				impressionUrls = toStringList(jObj.getJSONArray("impressionUrls"));
			}
			if (jObj.has("allowRewardNotifier"))
				allowRewardNotifier = jObj.getInt("allowRewardNotifier");

			// Every setting in this block comes only from the nested "video" object. Without that
			// object, the defaults set above remain.
			if (jObj.has("video")) {
				JSONObject jVideo = jObj.getJSONObject("video");
				videoUrl = jVideo.has("mediaUrl") ? jVideo.getString("mediaUrl") : null;
				cache = jVideo.has("cache") ? jVideo.getInt("cache") : 2;
				allowSkip = jVideo.has("allowSkip") ? jVideo.getInt("allowSkip") : 0;
				autoPlay = (jVideo.has("autoPlay")) ? jVideo.getInt("autoPlay") == 1 : true;
				keepAspectRatio = (jVideo.has("keepAspectRatio")) ? jVideo.getInt("keepAspectRatio") == 1 : true;
				jMediaStartUrls = jVideo.has("mediaStartUrls") ? jVideo.getJSONArray("mediaStartUrls") : null;
				jMediaEndUrls = jVideo.has("mediaEndUrls") ? jVideo.getJSONArray("mediaEndUrls") : null;
				jMediaSkipUrls = jVideo.has("mediaSkipUrls") ? jVideo.getJSONArray("mediaSkipUrls") : null;
				jMediaReplayUrls = jVideo.has("mediaReplayUrls") ? jVideo.getJSONArray("mediaReplayUrls") : null;
				backgroundHtml = jVideo.has("backgroundHtml") ? jVideo.getString("backgroundHtml") : null;
				startingHtml = jVideo.has("startingHtml") ? jVideo.getString("startingHtml") : null;
				overlayHtml = jVideo.has("overlayHtml") ? jVideo.getString("overlayHtml") : null;
				endingHtml = jVideo.has("endingHtml") ? jVideo.getString("endingHtml") : null;
				invitationHtml = jVideo.has("invitationHtml") ? jVideo.getString("invitationHtml") : null;
				jMediaProgress25Urls = jVideo.has("mediaProgress25Urls") ? jVideo.getJSONArray("mediaProgress25Urls") : null;
				jMediaProgress50Urls = jVideo.has("mediaProgress50Urls") ? jVideo.getJSONArray("mediaProgress50Urls") : null;
				jMediaProgress75Urls = jVideo.has("mediaProgress75Urls") ? jVideo.getJSONArray("mediaProgress75Urls") : null;
				rewardNotifierPercent = jVideo.has("rewardNotifierPercent") ? jVideo.getInt("rewardNotifierPercent") : 100;
				jMediaMuteUrls = jVideo.has("mediaMuteUrls") ? jVideo.getJSONArray("mediaMuteUrls") : null;
				jMediaUnmuteUrls = jVideo.has("mediaUnmuteUrls") ? jVideo.getJSONArray("mediaUnmuteUrls") : null;
				jMediaPauseUrls = jVideo.has("mediaPauseUrls") ? jVideo.getJSONArray("mediaPauseUrls") : null;
				jMediaResumeUrls = jVideo.has("mediaResumeUrls") ? jVideo.getJSONArray("mediaResumeUrls") : null;
				jMediaFullscreenUrls = jVideo.has("mediaFullscreenUrls") ? jVideo.getJSONArray("mediaFullscreenUrls") : null;
				jMediaExitFullscreenUrls = jVideo.has("mediaExitFullscreenUrls") ? jVideo.getJSONArray("mediaExitFullscreenUrls") : null;
				jMediaAcceptInvitationUrls = jVideo.has("mediaAcceptInvitationUrls") ? jVideo.getJSONArray("mediaAcceptInvitationUrls") : null;
				// mediaId is taken from the JSON when present. Otherwise it is the hex hash of the
				// media URL's bytes in the platform default charset, and null when there is no
				// media URL either.
				mediaId = jVideo.has("mediaId") ? jVideo.getString("mediaId") : (videoUrl == null ? null : RollingCipher.hashToHex(videoUrl.getBytes()));
				// Read as an int and widened to long. Values beyond the int range raise
				// JSONException and so null the whole parse.
				mediaExpiry = jVideo.has("mediaExpiry") ? jVideo.getInt("mediaExpiry") : 0;
				Logger.logDebug("", StringDecoder.decode("") + jMediaProgress25Urls + JsBridge.decode("")
						+ jMediaProgress50Urls + StringDecoder.decode("") + jMediaProgress75Urls);

			}

			// Derived solely from the video mediaUrl. A top-level "resourceUrl" alone leaves this
			// false.
			hasResourceUrl = (videoUrl != null);

			// The instance is created only after every read succeeded, so a failure earlier
			// returns null and never exposes a half-filled config.
			InterstitialConfig config = new InterstitialConfig();

			config.setHeight(height);
			config.setWidth(width);
			config.setFullScreen(isFullscreen);
			config.setPositionX(positionX);
			config.setPositionY(positionY);
			config.setMaskAlpha(maskAlpha);
			// The required close and click arrays always exist at this point, so these lists hold
			// whatever strings toStringList could read.
			config.setCloseTrackingUrls(toStringList(jCloseTrackingUrls));
			config.setClickTrackingUrls(toStringList(jClickTrackingUrls));
			config.setHtml(html);
			config.setHasResourceUrl(hasResourceUrl);
			config.setCache(cache);
			config.setExpiry(expiry);

			config.setAllowSkip(allowSkip);
			config.setAutoPlay(autoPlay);
			config.setKeepAspectRatio(keepAspectRatio);
			config.setOrientation(orientation);
			config.setMediaUrl(videoUrl);
			// fromJson never supplies a media path or duration. These start as null and 0 for any
			// later step to fill.
			config.setMediaPath(null);

			config.setBackgroundHtml(backgroundHtml);
			config.setStartingHtml(startingHtml);
			config.setOverlayHtml(overlayHtml);
			config.setEndingHtml(endingHtml);
			config.setInvitationHtml(invitationHtml);
			config.setMediaDuration(0);

			// Each media list goes through toStringList, which turns a null array into an empty
			// list. Every tracking list on a parsed config is therefore non-null, which toString
			// depends on.
			config.setMediaStartUrls(toStringList(jMediaStartUrls));
			config.setMediaEndUrls(toStringList(jMediaEndUrls));
			config.setMediaSkipUrls(toStringList(jMediaSkipUrls));
			config.setMediaReplayUrls(toStringList(jMediaReplayUrls));
			config.setMediaMuteUrls(toStringList(jMediaMuteUrls));
			config.setMediaUnmuteUrls(toStringList(jMediaUnmuteUrls));
			config.setMediaPauseUrls(toStringList(jMediaPauseUrls));
			config.setMediaResumeUrls(toStringList(jMediaResumeUrls));
			config.setMediaFullscreenUrls(toStringList(jMediaFullscreenUrls));
			config.setMediaExitFullscreenUrls(toStringList(jMediaExitFullscreenUrls));
			config.setMediaAcceptInvitationUrls(toStringList(jMediaAcceptInvitationUrls));
			config.setMediaProgress25Urls(toStringList(jMediaProgress25Urls));
			config.setMediaProgress50Urls(toStringList(jMediaProgress50Urls));
			config.setMediaProgress75Urls(toStringList(jMediaProgress75Urls));
			config.setRewardNotifierPercent(rewardNotifierPercent);
			config.setMediaId(mediaId);
			config.setMediaExpiry(mediaExpiry);


			config.setDisplayOnComplete(displayOnComplete);
			config.setMarketplaceAppId(marketplaceAppId);
			config.setClickOpenNative(clickOpenNative);
			config.setResourceUrl(resourceUrl);
			config.setCloseDelay(closeDelay);
			config.setClosePosition(closePosition);
			config.setCloseSize(closeSize);
			config.setAppDetectedOpen(appDetectedOpen);
			config.setAppDetectedTime(appDetectedTime);
			config.setAppDetectedTrackingUrl(appDetectedTrackingUrl);
			config.setHtmlResourceUrls(htmlResourceUrls);
			config.setImpressionUrls(impressionUrls);
			// The request id comes from Constants, not from the ad JSON.
			config.setRequestId(Constants.getDefaultName());
			config.setAllowRewardNotifier(allowRewardNotifier);

			return config;
		} catch (JSONException ex) {
			Logger.logError("", JsBridge.decode("") + ex);
			return null;
		}
	}

	/**
	 * Always returns a fresh ArrayList, never null. Elements that getString rejects are skipped,
	 * so the result can be shorter than the array: three items with one unreadable give two
	 * strings.
	 */
	public static ArrayList<String> toStringList(JSONArray a) {
		ArrayList<String> result = new ArrayList();
		// Null and empty arrays share this early return with an empty list.
		if (a == null || a.length() == 0) {
			return result;
		}
		for (int i = 0; i < a.length(); i++) {
			try {
				result.add(a.getString(i));
			} catch (Exception e) {
				// ignored
			}
		}
		return result;

	}


	@Override
	public String toString() {
		// Joins dimensions, layout, expiry, the tracking lists and html with label strings.
		// Calling toString() on each media list requires those lists to be non-null, which holds
		// for configs built by fromJson.
		return StringDecoder.decode("") + height
				+ JsBridge.decode("") + width
				+ StringDecoder.decode("") + positionX
				+ JsBridge.decode("") + positionY
				+ StringDecoder.decode("") + fullScreen
				+ JsBridge.decode("") + maskAlpha
				+ StringDecoder.decode("") + expiry
				+ JsBridge.decode("") + closeTrackingUrls
				+ StringDecoder.decode("") + clickTrackingUrls
				+ JsBridge.decode("") + expiry
				+ StringDecoder.decode("") + mediaDuration
				+ JsBridge.decode("") + html
				+ StringDecoder.decode("") + mediaProgress25Urls.toString()
				+ JsBridge.decode("") + mediaProgress50Urls.toString()
				+ StringDecoder.decode("") + mediaProgress75Urls.toString()
				+ JsBridge.decode("") + mediaMuteUrls.toString()
				+ StringDecoder.decode("") + mediaUnmuteUrls.toString()
				+ JsBridge.decode("") + mediaFullscreenUrls.toString()
				+ StringDecoder.decode("") + mediaExitFullscreenUrls.toString()
				+ JsBridge.decode("") + mediaAcceptInvitationUrls.toString()
				+ StringDecoder.decode("") + mediaPauseUrls.toString()
				+ JsBridge.decode("") + mediaResumeUrls.toString();
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getPositionX() {
		return positionX;
	}

	public void setPositionX(int positionX) {
		this.positionX = positionX;
	}

	public int getPositionY() {
		return positionY;
	}

	public void setPositionY(int positionY) {
		this.positionY = positionY;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean isFullScreen) {
		this.fullScreen = isFullScreen;
	}

	public float getMaskAlpha() {
		return maskAlpha;
	}

	public void setMaskAlpha(float maskAlpha) {
		this.maskAlpha = maskAlpha;
	}

	/**
	 * Returns the stored list itself, so a caller that modifies it changes this config.
	 */
	public ArrayList<String> getCloseTrackingUrls() {
		return closeTrackingUrls;
	}

	public void setCloseTrackingUrls(ArrayList<String> closeTrackingUrls) {
		this.closeTrackingUrls = closeTrackingUrls;
	}

	public ArrayList<String> getClickTrackingUrls() {
		return clickTrackingUrls;
	}

	public void setClickTrackingUrls(ArrayList<String> clickTrackingUrls) {
		this.clickTrackingUrls = clickTrackingUrls;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * True only when the parsed video object had a mediaUrl. See fromJson.
	 */
	public boolean hasResourceUrl() {
		return hasResourceUrl;
	}

	public void setHasResourceUrl(boolean hasResourceUrl) {
		this.hasResourceUrl = hasResourceUrl;
	}

	/** A cache value of 0 keeps nothing; any other value caches the ad. */
	public boolean isCacheEnabled() {
		return cache != 0;
	}

	/** How long the overlay takes to fade in, in milliseconds; the config gives none, so 0. */
	public int getAppearance() {
		return appearance;
	}

	public int getCache() {
		return cache;
	}

	public void setCache(int cache) {
		this.cache = cache;
	}

	public int getAllowRewardNotifier() {
		return allowRewardNotifier;
	}

	public void setAllowRewardNotifier(int allowRewardNotifier) {
		this.allowRewardNotifier = allowRewardNotifier;
	}

	public long getExpiry() {
		return expiry;
	}

	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	/**
	 * An int rather than a boolean, 0 unless the video object sets allowSkip.
	 */
	public int getAllowSkip() {
		return allowSkip;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	/** The ad's other dimension, read from the key after the width's. */
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setAllowSkip(int allowSkip) {
		this.allowSkip = allowSkip;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
	}

	public String getMediaPath() {
		return mediaPath;
	}

	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	public String getOverlayHtml() {
		return overlayHtml;
	}

	public void setOverlayHtml(String overlayHtml) {
		this.overlayHtml = overlayHtml;
	}

	public String getStartingHtml() {
		return startingHtml;
	}

	public void setStartingHtml(String startingHtml) {
		this.startingHtml = startingHtml;
	}

	public String getBackgroundHtml() {
		return backgroundHtml;
	}

	public void setBackgroundHtml(String backgroundHtml) {
		this.backgroundHtml = backgroundHtml;
	}

	public String getEndingHtml() {
		return endingHtml;
	}

	public void setEndingHtml(String endingHtml) {
		this.endingHtml = endingHtml;
	}

	public String getInvitationHtml() {
		return invitationHtml;
	}

	public void setInvitationHtml(String invitationHtml) {
		this.invitationHtml = invitationHtml;
	}

	public ArrayList<String> getMediaStartUrls() {
		return mediaStartUrls;
	}

	public void setMediaStartUrls(ArrayList<String> mediaStartUrls) {
		this.mediaStartUrls = mediaStartUrls;
	}

	public ArrayList<String> getMediaEndUrls() {
		return mediaEndUrls;
	}

	public void setMediaEndUrls(ArrayList<String> mediaEndUrls) {
		this.mediaEndUrls = mediaEndUrls;
	}

	public ArrayList<String> getMediaSkipUrls() {
		return mediaSkipUrls;
	}

	public void setMediaSkipUrls(ArrayList<String> mediaSkipUrls) {
		this.mediaSkipUrls = mediaSkipUrls;
	}

	public ArrayList<String> getMediaReplayUrls() {
		return mediaReplayUrls;
	}

	public void setMediaReplayUrls(ArrayList<String> mediaReplayUrls) {
		this.mediaReplayUrls = mediaReplayUrls;
	}

	public ArrayList<String> getMediaMuteUrls() {
		return mediaMuteUrls;
	}

	public void setMediaMuteUrls(ArrayList<String> mediaMuteUrls) {
		this.mediaMuteUrls = mediaMuteUrls;
	}

	public ArrayList<String> getMediaUnmuteUrls() {
		return mediaUnmuteUrls;
	}

	public void setMediaUnmuteUrls(ArrayList<String> mediaUnmuteUrls) {
		this.mediaUnmuteUrls = mediaUnmuteUrls;
	}

	public ArrayList<String> getMediaPauseUrls() {
		return mediaPauseUrls;
	}

	public void setMediaPauseUrls(ArrayList<String> mediaPauseUrls) {
		this.mediaPauseUrls = mediaPauseUrls;
	}

	public ArrayList<String> getMediaResumeUrls() {
		return mediaResumeUrls;
	}

	public void setMediaResumeUrls(ArrayList<String> mediaResumeUrls) {
		this.mediaResumeUrls = mediaResumeUrls;
	}

	public ArrayList<String> getMediaFullscreenUrls() {
		return mediaFullscreenUrls;
	}

	public void setMediaFullscreenUrls(ArrayList<String> mediaFullscreenUrls) {
		this.mediaFullscreenUrls = mediaFullscreenUrls;
	}

	public ArrayList<String> getMediaExitFullscreenUrls() {
		return mediaExitFullscreenUrls;
	}

	public void setMediaExitFullscreenUrls(ArrayList<String> mediaExitFullscreenUrls) {
		this.mediaExitFullscreenUrls = mediaExitFullscreenUrls;
	}

	public ArrayList<String> getMediaAcceptInvitationUrls() {
		return mediaAcceptInvitationUrls;
	}

	public void setMediaAcceptInvitationUrls(ArrayList<String> mediaAcceptInvitationUrls) {
		this.mediaAcceptInvitationUrls = mediaAcceptInvitationUrls;
	}

	public ArrayList<String> getMediaProgress25Urls() {
		return mediaProgress25Urls;
	}

	public void setMediaProgress25Urls(ArrayList<String> mediaProgress25Urls) {
		this.mediaProgress25Urls = mediaProgress25Urls;
	}

	public ArrayList<String> getMediaProgress50Urls() {
		return mediaProgress50Urls;
	}

	public void setMediaProgress50Urls(ArrayList<String> mediaProgress50Urls) {
		this.mediaProgress50Urls = mediaProgress50Urls;
	}

	public ArrayList<String> getMediaProgress75Urls() {
		return mediaProgress75Urls;
	}

	public void setMediaProgress75Urls(ArrayList<String> mediaProgress75Urls) {
		this.mediaProgress75Urls = mediaProgress75Urls;
	}


	public int getRewardNotifierPercent() {
		return rewardNotifierPercent;
	}

	public void setRewardNotifierPercent(int rewardNotifierPercent) {
		this.rewardNotifierPercent = rewardNotifierPercent;
	}

	public long getMediaExpiry() {
		return mediaExpiry;
	}

	public void setMediaExpiry(long mediaExpiry) {
		this.mediaExpiry = mediaExpiry;
	}

	/**
	 * Stays 0 after fromJson until a setter supplies a real duration.
	 */
	public long getMediaDuration() {
		return mediaDuration;
	}

	public void setMediaDuration(long mediaDuration) {
		this.mediaDuration = mediaDuration;
	}

	public boolean isDisplayOnComplete() {
		return displayOnComplete;
	}

	public void setDisplayOnComplete(boolean displayOnComplete) {
		this.displayOnComplete = displayOnComplete;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getMarketplaceAppId() {
		return marketplaceAppId;
	}

	public void setMarketplaceAppId(String marketplaceAppId) {
		this.marketplaceAppId = marketplaceAppId;
	}

	public void setClickOpenNative(boolean clickOpenNative) {
		this.clickOpenNative = clickOpenNative;
	}

	public boolean isClickOpenNative() {
		return clickOpenNative;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	public void setResourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}

	public void setCloseDelay(int closeDelay) {
		this.closeDelay = closeDelay;
	}

	public int getCloseDelay() {
		return closeDelay;
	}

	public void setClosePosition(int closePosition) {
		this.closePosition = closePosition;
	}

	public int getClosePosition() {
		return closePosition;
	}

	public int getCloseSize() {
		return closeSize;
	}

	public void setCloseSize(int closeSize) {
		this.closeSize = closeSize;
	}

	public void setAppDetectedOpen(boolean appDetectedOpen) {
		this.appDetectedOpen = appDetectedOpen;
	}

	public boolean isAppDetectedOpen() {
		return this.appDetectedOpen;
	}

	public int getAppDetectedTime() {
		return this.appDetectedTime;
	}

	public void setAppDetectedTime(int appDetectedTime) {
		this.appDetectedTime = appDetectedTime;
	}

	public String getAppDetectedTrackingUrl() {
		return this.appDetectedTrackingUrl;
	}

	public void setAppDetectedTrackingUrl(String appDetectedTrackingUrl) {
		this.appDetectedTrackingUrl = appDetectedTrackingUrl;
	}

	/**
	 * May be null when the JSON had no impressionUrls key. Callers should check before iterating.
	 */
	public List<String> getImpressionUrls() {
		return impressionUrls;
	}

	public void setImpressionUrls(List<String> impressionUrls) {
		this.impressionUrls = impressionUrls;
	}

	/**
	 * Null when the JSON had no htmlResourceUrls key, and also on any deserialized instance
	 * because the field is transient.
	 */
	public List<Triple<URL, String, String>> getHtmlResourceUrls() {
		return htmlResourceUrls;
	}

	public void setHtmlResourceUrls(List<Triple<URL, String, String>> htmlResourceUrls) {
		this.htmlResourceUrls = htmlResourceUrls;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * Holds the Constants default name for configs built by fromJson.
	 */
	public String getRequestId() {
		return requestId;
	}

	// Walks from the end, XOR-ing characters alternately with 74 and 123.
	public static String decode(String string) {
		// The first key applies to the last character. The last character always gets 74; the
		// first gets 74 for an odd length and 123 for an even one. Since XOR undoes itself,
		// applying decode twice returns the input.
		int code = 74;
		// Works on a char array copy, so the argument string itself is not modified.
		char[] stringArray = string.toCharArray();
		for (int i = stringArray.length - 1; i >= 0; i--) {
			stringArray[i] ^= code;
			// The pre-decrement moves to the partner character for the second key. For an odd
			// length the walk ends here after index 0 took 74. For example, length 3 gives index 2
			// ^ 74, index 1 ^ 123, index 0 ^ 74.
			if (--i < 0) {
				break;
			}
			// After this, the loop's own decrement steps past the pair just processed, so each
			// iteration handles two characters.
			stringArray[i] ^= 123;
		}
		return new String(stringArray);
	}
}
