/*
 * Shows another user's profile compared with one's own. The compared data arrives as serialized
 * ComparedProfileData, taken from the intent extras on first creation and from the saved state on
 * recreation. onSaveInstanceState writes it back under the same key, so both paths read one
 * format. The chat button stores the user card in the geo state and asks the geo service to start
 * a chat. When the service answers GEO_WAITS_FOR_AGREEMENT, the waiting screen opens. The remember
 * button writes a REMEMBER history entry.
 */
package com.valnonia.aide.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.db.DB;
import com.valnonia.aide.services.types.ActivityAction;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.types.ComparedProfileData;
import com.valnonia.aide.types.Sex;
import com.valnonia.aide.types.UserCardData;
import com.valnonia.aide.ui.adapter.CompareProfileAdapter;

import java.io.IOException;

/**
 * Aktywność prezentowania profilu innego użytkownika.
 *
 */
public class GeoscanProfileActivity extends GeoscanActivity {

	/**
	 * Key under which the serialized ComparedProfileData is read from extras or saved state.
	 * GeoscanUsersActivity uses the same key to send it.
	 */
	protected final static String KEY_GEO_COMPARED_PROFILE_DATA= "geoComparedProfileData"; //$NON-NLS-1$

	/**
	 * Set only by a successful deserialize in onCreate; it stays null if that fails.
	 */
	private ComparedProfileData user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args;
		if(savedInstanceState == null) {
			args = getIntent().getExtras();
		} else {
			args = savedInstanceState;
		}
		try {
			// Any exception while reading or deserializing is printed and the screen finishes. The
			// return skips setContent, so none of the views below are bound.
			user = ComparedProfileData.deserialize(args.getByteArray(KEY_GEO_COMPARED_PROFILE_DATA));
		} catch (Exception e) {
			e.printStackTrace();
			this.finish();
			return;
		}

		setContent(R.layout.scan_profile);

		final UserCardData userCardData = user.getUserCardData();
		// Informacje o użytkowniku
		final TextView nickTextView = (TextView) findViewById(R.id.nickTextView);
		nickTextView.setText(user.getUserCardData().getUserName());

		final TextView ageTextView = (TextView) findViewById(R.id.ageTextView);
		// An age of -1 is shown as the "not given" string rather than as a number.
		ageTextView.setText(userCardData.getAge() == -1 ? getString(R.string.not_given) : String.valueOf(userCardData.getAge()));

		final TextView sexTextView = (TextView) findViewById(R.id.sexTextView);
		// Every value other than Sex.F is displayed as male.
		sexTextView.setText(userCardData.getSex() == Sex.F ? R.string.female : R.string.male);

		final Button chatButton = (Button) findViewById(R.id.chatButton);
		chatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putInt("key_parameter", user.getUserCardData().getId());
				// The card is put into the geo state before START_CHAT is sent, with the user id
				// under "key_parameter".
				getState().getGeoState().setGeoConnectedUserCard(user.getUserCardData());
				sendActionToGeoService("com.valnonia.aide.services.geo.START_CHAT", args);
			}
		});

		final Button rememberButton = (Button) findViewById(R.id.rememberButton);
		rememberButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserCardData userCardData = user.getUserCardData();
				// A missing avatar gives a null image URL to the history entry; the name is still
				// stored.
				String imageUrl = userCardData.getAvatar() != null ? userCardData.getAvatar().getUrl() : null;
				Utils.addToHistory(GeoscanProfileActivity.this, userCardData.getId(), true, getState().getMyUsername(), DB.HistoryType.REMEMBER,
						userCardData.getUserName(), null, imageUrl);
			}
		});

		// Zdjęcie użytkownika
		if(userCardData.getAvatar() != null && userCardData.getAvatar().getUrl() != null) {
			String imageUrl = userCardData.getAvatar().getUrl();

			final ImageView imageView = (ImageView) this.findViewById(R.id.imageView);
			// The avatar is fetched only when both the avatar and its URL are present; otherwise
			// the image view keeps its layout default.
			Utils.getImageAndSave(this, imageView, imageUrl);
		}

		// Lista z opisem profili
		ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);

		// Tworzymy adapter
		ExpandableListAdapter adapter = new CompareProfileAdapter(this, user.getCompletedQuestionnaireData(), user.getComparisonResult());

		// Ustawiamy adapter
		expandableListView.setAdapter(adapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// When deserialization failed, user is null and nothing is saved.
		if(user != null) {
			try {
				// An IOException from serialize is swallowed, leaving the key absent from the
				// saved state.
				outState.putByteArray(KEY_GEO_COMPARED_PROFILE_DATA, user.serialize());
			} catch (IOException e) {

			}
		}
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}

	@Override
	public void serviceResponse(ServiceResponseData response) {
		// The waiting screen is started on top without finishing this one, and the response still
		// reaches the superclass afterwards.
		if(response.getAction() == ActivityAction.GEO_WAITS_FOR_AGREEMENT) {
			startActivity(new Intent(this, GeoChatWaitingActivity.class));
		}

		super.serviceResponse(response);
	}
}
