/*
 * Shows an incoming request from the connected user, either to chat or to exchange profiles, and
 * sends the user's yes or no answer to CommunicationService. The answer travels in the KEY_VALUE
 * boolean. The request type is read once from State in onCreate and fixes the text shown and which
 * agree action is sent. A yes keeps the screen open until AGREE_CHAT_SUCCESS or
 * AGREE_EXCHANGE_SUCCESS arrives, which opens ChatActivity or ProfileActivity. A no closes the
 * screen at once. Leaving without answering still sends a refusal from onDestroy.
 */
package com.valnonia.aide.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.types.ComparedProfileData;
import com.valnonia.aide.types.Sex;
import com.valnonia.aide.types.UserCardData;

public class ScanReceivedRequestActivity extends ScanActivity implements OnClickListener {
	
	private boolean profileExchange;
	private Button yesButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		answered = false;
		// Read once here, so both the click handler and onDestroy send the same kind of answer.
		profileExchange = getState().isUserWantsExchangeProfiles();
		
		setContent(R.layout.scan_received_request);
		
		yesButton = (Button) findViewById(R.id.yesButton);
		yesButton.setOnClickListener(this);
		((Button) findViewById(R.id.noButton)).setOnClickListener(this);
		
		requestTextView = (TextView) findViewById(R.id.requestTextView);
		requestTextView.setText(profileExchange? R.string.user_asks_for_exchange : R.string.user_asks_for_chat);
		
		ComparedProfileData followedUser = CommunicationService.getConnectedUser();
		// With no connected user there is nothing to show and the screen closes. Because answered
		// is still false, onDestroy then sends a refusal.
		if (followedUser == null) {
			Toast.makeText(this, "B\ufffd\ufffdd wewn\ufffdtrzny", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		UserCardData user = followedUser.getUserCardData();
		
		((TextView) findViewById(R.id.nickTextView)).setText(user.getUserName());
		((TextView) findViewById(R.id.ageTextView)).setText((user.getAge() == -1)? getString(R.string.not_given) : String.valueOf(user.getAge()));
		((TextView) findViewById(R.id.sexTextView)).setText((user.getSex() == Sex.F)? R.string.female : R.string.male);
		if (user.getAvatar() != null && user.getAvatar().getUrl() != null)
			Utils.getImageAndSave(this, (ImageView) findViewById(R.id.imageView), user.getAvatar().getUrl());
	}

    private TextView requestTextView;
	private boolean answered;

	@Override
	protected void onResume() {
		super.onResume();

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the service notification for the request once the screen is in front.
		manager.cancel(CommunicationService.NOTIFICATION_ID);
	}
	
	@Override
	public void onClick(View v) {
		// Set before the answer is sent, so onDestroy does not send a second refusal.
		answered = true;
		if (profileExchange)
			receivedProfilesExchangeAction(v);
		else
			receivedChatAction(v);
	}
	
	private void receivedProfilesExchangeAction(View v) {
		Bundle extras = new Bundle();
		extras.putBoolean(CommunicationService.KEY_VALUE, v==yesButton);   // add value to action request
		sendActionToCommunicationService(CommunicationService.ACTION_AGREE_PROFILE_EXCHANGE, extras);

		// For a yes the screen stays open and waits for the success response to move on.
		if (v != yesButton)            // user does not agree (set value as false)
			finish();
	}
	
	private void receivedChatAction(View v) {
		Bundle extras = new Bundle();
		extras.putBoolean(CommunicationService.KEY_VALUE, v==yesButton);   // add value to action request
		sendActionToCommunicationService(CommunicationService.ACTION_AGREE_CHAT, extras);

		if (v != yesButton)            // user does not agree (set value as false)
			finish();
	}

	@Override
	public void serviceResponse(ServiceResponseData data) {
		
		switch(data.getAction()) {

		case AGREE_CHAT_SUCCESS:
			goToAndFinish(ChatActivity.class, null);
			break;

		case AGREE_EXCHANGE_SUCCESS:
		    Bundle extras = new Bundle();
		    // The connected user is read again when the response arrives, to get the id for the
		    // profile screen.
		    extras.putInt(ProfileActivity.KEY_USER_ID, CommunicationService.getConnectedUser().getUserCardData().getId());
		    extras.putBoolean(KEY_BLUETOOTH, isBtModule);
			
		    goToAndFinish(ProfileActivity.class, extras);
			break;

		}
		super.serviceResponse(data);
	}
	
	@Override
	protected void onDestroy() {
		if (!answered) {
			// refuse the request when the user left without answering
			Bundle extras = new Bundle();
			extras.putBoolean(CommunicationService.KEY_VALUE, false);
			
			// Picks the same agree action the buttons would have sent, so the refusal matches the
			// request type.
			sendActionToCommunicationService(profileExchange? CommunicationService.ACTION_AGREE_PROFILE_EXCHANGE : CommunicationService.ACTION_AGREE_CHAT, extras);
		}
		
		super.onDestroy();
	}

	@Override
	public boolean isShowingScanAdverts()   { return false; }
}
