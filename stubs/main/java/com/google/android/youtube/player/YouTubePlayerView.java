/*
 * Stand-in for the YouTube Android Player API's player view (the YouTube app's player service
 * can't be had here): an empty view whose initialize succeeds at once with a player that plays
 * nothing and reports the id of the video it was cued with (getCuedVideoId).
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private String cuedVideoId;

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, new YouTubePlayer() {
			@Override
			public void cueVideo(String videoId) {
				cuedVideoId = videoId;
			}
		}, false);
	}

	public String getCuedVideoId() {
		return cuedVideoId;
	}
}
