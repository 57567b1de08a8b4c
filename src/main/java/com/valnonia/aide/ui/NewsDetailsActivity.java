package com.valnonia.aide.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.types.MediaData;
import com.valnonia.aide.types.MediaType;
import com.valnonia.aide.types.NewsData;

/**
 * Shows one news item handed in under KEY_NEWS_DATA: its title, message and medium, an image or a
 * YouTube video.
 */
public class NewsDetailsActivity extends BaseActivity {

	public static final String KEY_NEWS_DATA = "news_data";

	private static final String YOUTUBE_DEVELOPER_KEY = "YOUTUBE_API_KEY_PLACEHOLDER";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_news_details);

		NewsData newsData = (NewsData) getIntent().getSerializableExtra(KEY_NEWS_DATA);
		showDetails(this, newsData.getTitle(), newsData.getMsg(), newsData.getMedia());
	}

	/**
	 * Fills the activity_news_details views. An image is loaded in the background (from the
	 * database when already stored); for a video, getUrl is the YouTube id the player is cued with.
	 */
	static void showDetails(final BaseActivity activity, String title, String message, MediaData media) {
		((TextView) activity.findViewById(R.id.titleTextView)).setText(title);
		((TextView) activity.findViewById(R.id.descriptionTextView)).setText(message);
		if (media == null) {
			return;
		}
		if (media.getType() == MediaType.IMG) {
			Utils.getImageAndSave(activity, (ImageView) activity.findViewById(R.id.imageView), media.getUrl());
		} else {
			final String videoId = media.getUrl();
			YouTubePlayerView playerView = (YouTubePlayerView) activity.findViewById(R.id.youtubePlayer);
			playerView.setVisibility(View.VISIBLE);
			playerView.initialize(YOUTUBE_DEVELOPER_KEY, new YouTubePlayer.OnInitializedListener() {
				@Override
				public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
						boolean wasRestored) {
					if (!wasRestored) {
						player.cueVideo(videoId);
					}
				}

				@Override
				public void onInitializationFailure(YouTubePlayer.Provider provider,
						YouTubeInitializationResult result) {
					Toast.makeText(activity, R.string.actualize_youtube_app, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	protected Module getModule() {
		return Module.NEWS;
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}
}
