/*
 * Presents pending chat requests from nearby users one at a time, always the one at index 0 of the
 * geo state's candidate list. Declining removes the head, sends DISAGREE_FOR_CHAT with its chat
 * id, and shows the next request or finishes when none remain. Accepting sends AGREE_FOR_CHAT for
 * the head and declines every other queued request. It then stores the accepted card as the
 * connected user and moves to the chat. Any request still queued when the screen finishes for good
 * is declined in onDestroy.
 */
package com.valnonia.aide.ui;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.services.geo.types.ChatCandidateData;
import com.valnonia.aide.types.Sex;
import com.valnonia.aide.types.UserCardData;

import java.util.ArrayList;

/**
 * Aktywność prezentowania żądania rozmowy innego użytkownika.
 *
 */
public class GeoscanReceivedRequestActivity extends GeoscanActivity implements
		View.OnClickListener {

	private Button yesButton;

	private TextView requestTextView;

	/**
	 * Candidate queue from the geo state; index 0 is always the request on screen.
	 */
	private ArrayList<ChatCandidateData> candidates;
	/**
	 * The request currently displayed, kept because onClick removes it from the list before acting
	 * on it.
	 */
	private ChatCandidateData candidate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContent(R.layout.scan_received_request);

		yesButton = (Button) findViewById(R.id.yesButton);

		Button noButton = (Button) findViewById(R.id.noButton);

		yesButton.setOnClickListener(this);
		noButton.setOnClickListener(this);

		requestTextView = (TextView) findViewById(R.id.requestTextView);

		requestTextView.setText(R.string.user_asks_for_chat);

		Bundle bundle;
		if(savedInstanceState == null) {
			bundle = getIntent().getExtras();
		} else {
			bundle = savedInstanceState;
		}

		// With no queued requests the screen finishes at once without filling the views.
		candidates = getState().getGeoState().getChatStartCandidates();
		if(candidates.isEmpty()) {
			finish();
		} else {
			loadCandidateView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(33);
	}

	@Override
	public void onClick(View v) {
		// The head is removed before either branch, so candidate still names it while the list
		// holds only the others. With [A, B, C], accepting A sends AGREE for A and DISAGREE for B
		// and C. Declining A sends DISAGREE for A and then shows B.
		candidates.remove(0);

		if(v == yesButton) {
			Bundle args = new Bundle();
			args.putInt("key_parameter", candidate.getChatId());
			sendActionToGeoService("com.valnonia.aide.services.geo.AGREE_FOR_CHAT", args);

			// Accepting one request declines every request still queued, once: onDestroy finds
			// none left.
			disagreeAll();
			candidates.clear();

			getState().getGeoState().setGeoConnectedUserCard(candidate.getUserCardData());
			goToAndFinish(GeoChatActivity.class);
		} else {
			disagree(candidate);
			if(candidates.isEmpty()) {
				finish();
			} else {
				loadCandidateView();
			}
		}
	}

	private void loadCandidateView() {
		// Must stay in step with the list head, because onClick acts on this field after removing
		// index 0.
		this.candidate = candidates.get(0);

		UserCardData userCardData = this.candidate.getUserCardData();

		// Informacje o użytkowniku
		TextView nickTextView = (TextView) findViewById(R.id.nickTextView);
		nickTextView.setText(userCardData.getUserName());

		TextView ageTextView = (TextView) findViewById(R.id.ageTextView);
		ageTextView.setText(userCardData.getAge() == -1 ? getString(R.string.not_given) : String.valueOf(userCardData.getAge()));

		TextView sexTextView = (TextView) findViewById(R.id.sexTextView);
		sexTextView.setText(userCardData.getSex() == Sex.F ? R.string.female : R.string.male);

		// Zdjęcie użytkownika
		if(userCardData.getAvatar() != null && userCardData.getAvatar().getUrl() != null) {
			ImageView imageView = (ImageView) findViewById(R.id.imageView);

			Utils.getImageAndSave(this, imageView, userCardData.getAvatar().getUrl());
		}
	}

	@Override
	protected void onDestroy() {
		// Any request still queued when the screen finishes is declined. Recreation, such as
		// rotation, keeps them for the new screen.
		if(isFinishing()) {
			disagreeAll();
		}
		super.onDestroy();
	}

	private void disagreeAll() {
		// Sends one DISAGREE_FOR_CHAT per remaining candidate; an empty list sends nothing.
		for(ChatCandidateData candidate : candidates) {
			disagree(candidate);
		}
	}

	private void disagree(ChatCandidateData candidate) {
		Bundle args = new Bundle();
		args.putInt("key_parameter", candidate.getChatId());
		sendActionToGeoService("com.valnonia.aide.services.geo.DISAGREE_FOR_CHAT", args);
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}


}
