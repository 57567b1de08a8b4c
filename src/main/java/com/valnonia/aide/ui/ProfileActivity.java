/*
 * Shows another user's profile card and how their questionnaire compares with the user's own. The
 * user id comes from the saved state, then the intent extras, then State.getShowProfileUserId, and
 * CommunicationService.getUser resolves it; if no user is found, the screen finishes. The buttons
 * start a chat or store the user in history as REMEMBER. On destroy, the communication mode goes
 * back from SHOWING_PROFILE to LISTENING.
 */
package com.valnonia.aide.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.db.DB;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.types.ComparedProfileData;
import com.valnonia.aide.types.Sex;
import com.valnonia.aide.types.UserCardData;
import com.valnonia.aide.ui.adapter.CompareProfileAdapter;

public class ProfileActivity extends ScanActivity {

	protected static final String KEY_USER_ID = "userID";
	
	private int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Falling back to the extras lets a first launch and a recreation both read KEY_USER_ID
		// from one bundle.
		if (savedInstanceState == null){
			savedInstanceState = getIntent().getExtras();
		}
			
		final ComparedProfileData userData;
		if (savedInstanceState == null) {
			Integer userID = getState().getShowProfileUserId();
			
			if (userID == null) {
				finish();
				return;
			}
			
			ComparedProfileData data = CommunicationService.getUser(userID);
			if (data == null) {
				finish();
				return;
			}
			else{
				userId = userID;
				userData = data;
			}
		} else {
			// If the bundle has no KEY_USER_ID, getInt returns 0. A failed lookup then retries
			// with the id from State.
			userId = savedInstanceState.getInt(KEY_USER_ID);
			ComparedProfileData user = CommunicationService.getUser(userId);
			
			if (user == null && getState().getShowProfileUserId() != null){
				userId = getState().getShowProfileUserId();
				user = CommunicationService.getUser(userId);
			}
			
			// The toast is shown only on this path; the first-launch path finishes without one.
			if (user == null){
				Toast.makeText(this, R.string.communication_error, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			
			userData = user;
		}
		UserCardData data = userData.getUserCardData();


		setContent(R.layout.scan_profile);

		((TextView) findViewById(R.id.nickTextView)).setText(userData.getUserCardData()
				.getUserName());
		((TextView) findViewById(R.id.ageTextView)).setText(data.getAge() == -1 ? getString(R.string.not_given) : String
				.valueOf(data.getAge()));
		((TextView) findViewById(R.id.sexTextView)).setText(data.getSex() == Sex.F ? R.string.female
				: R.string.male);
		findViewById(R.id.chatButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goTo(ChatWaitingActivity.class, null);
			}
		});
		findViewById(R.id.rememberButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserCardData data = userData.getUserCardData();
				String avatarUrl = null;
				if (data.getAvatar() != null)
					avatarUrl = data.getAvatar().getUrl();
				// The avatar URL is passed as null when the card has no avatar.
				Utils.addToHistory(ProfileActivity.this, data.getId(), true,
						getState().getMyUsername(), DB.HistoryType.REMEMBER, data.getUserName(), null,
						avatarUrl);
			}
		});

		// The image is fetched and saved only when both the avatar and its URL exist.
		if (data.getAvatar() != null && data.getAvatar().getUrl() != null) {
			String url = data.getAvatar().getUrl();
			Utils.getImageAndSave(this, (ImageView) findViewById(R.id.imageView), url);
		}

		ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);

		listView.setAdapter(new CompareProfileAdapter(this, userData.getCompletedQuestionnaireData(), userData.getComparisonResult()));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the resolved id, which may be the fallback from State, so a recreation reopens the
		// same user.
		outState.putInt(KEY_USER_ID, userId);
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// Resets the mode only while it is still SHOWING_PROFILE, so a mode set elsewhere in the
		// meantime is kept.
		if (getState().getCommunicationMode() == State.CommunicationMode.SHOWING_PROFILE){
			getState().setCommunicationMode(State.CommunicationMode.LISTENING);
		}
		super.onDestroy();
	}
}
