package com.b.util.webview;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.ads.interstitial.InterstitialConfig;
import com.app.util.Logger;
import com.b.util.StringDecoder;

/**
 * SkippableVideoView is an extension of the VideoView class that keeps the
 * time after which skipping is allowed and can pause and resume playback at
 * a saved position.
 */

public class SkippableVideoView extends VideoView {
	protected MediaPlayer mediaPlayer;
	boolean enabled = true;
	boolean paused = false;
	int lastPausedPosition = 0;
	int skipAllowTime;

	public void setMediaPlayer(MediaPlayer mp) {
		mediaPlayer = mp;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Size the holder from the layout
		getHolder().setSizeFromLayout();

	}

	public SkippableVideoView(Context context, InterstitialConfig config) {
		super(context);
		skipAllowTime = config.getAllowSkip();
	}

	public void pauseAndSavePosition() {
		lastPausedPosition = getCurrentPosition();
		Logger.logDebug("",StringDecoder.decode("") + lastPausedPosition);
		pause();
	}

	public void resumeFromSavedPosition() {
		Logger.logDebug("",StringDecoder.decode("") + lastPausedPosition);
		seekTo(lastPausedPosition);
		start();
	}

	@Override
	public void start() {
		super.start();
		Logger.logDebug("",StringDecoder.decode(""));
		paused = false;
	}

	public int getSkipAllowTime() {
		return skipAllowTime;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public void setLastPausedPosition(int lastPausedPosition) {
		this.lastPausedPosition = lastPausedPosition;
	}

	public int getLastPausedPosition() {
		return lastPausedPosition;
	}
}
