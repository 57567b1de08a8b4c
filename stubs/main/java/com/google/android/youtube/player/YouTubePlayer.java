/*
 * Stand-in for the YouTube Android Player API's player (the YouTube app's player service can't be
 * had here): only the members the app calls. The player that YouTubePlayerView hands out plays
 * nothing; it keeps the id of the video it was cued with.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void cueVideo(String videoId);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}
