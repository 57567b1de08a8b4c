/*
 * Shows a live text chat with the user named by the geo state's connected user card, which is only
 * valid while the geo communication mode is CHATTING. Messages live in one list that is shared
 * with ChatAdapter and kept across recreation through the saved-instance Bundle. Sent text is
 * added locally and passed to the geo service. Incoming text and the end-of-chat signal arrive
 * through serviceResponse. While resumed, a timer redraws the list every five seconds, and a real
 * finish tells the service to stop the chat.
 */
package com.valnonia.aide.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonia.aide.GeoState;
import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.ui.adapter.ChatAdapter;
import com.valnonia.aide.ui.types.ChatMessage;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GeoChatActivity extends BaseActivity {
	private ChatAdapter chatAdapter;
	private String connectName;
	
	private Timer timer;
	private ArrayList<ChatMessage> conversation;
	private final static String KEY_CONVERSATION = "conversation";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_chat);
		
	      if (savedInstanceState != null) {
	    	  // Restores the list stored by onSaveInstanceState, so messages survive recreation
	    	  // such as rotation; the cast is unchecked.
	    	  conversation = (ArrayList<ChatMessage>)savedInstanceState.getSerializable(KEY_CONVERSATION);
	      } else {
	    	  conversation = new ArrayList<ChatMessage>();
	      }
		connectName = getState().getGeoState().getGeoConnectedUserCard().getUserName();
	    ((TextView)findViewById(R.id.connectNameTextView)).setText(connectName);
	    
	    ListView chatListView = (ListView)findViewById(R.id.chatListView);
	    chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	    chatListView.setStackFromBottom(true);
	    // The adapter receives this same list instance, so anything appended to conversation shows
	    // up on the next refresh().
	    chatAdapter = new ChatAdapter(this, conversation, connectName);
	    chatListView.setAdapter(chatAdapter);
	    
	    final EditText sendEditText = (EditText)findViewById(R.id.sendEditText);
	    Button sendButton = (Button)findViewById(R.id.sendButton);
	    sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				String message = sendEditText.getText().toString();
				b.putString("key_parameter", message);
				// Outgoing messages are stored with true and incoming ones (below) with false;
				// both are stamped with the local clock at the moment they are added.
				conversation.add(new ChatMessage(message, System.currentTimeMillis(), true));
				sendActionToGeoService("com.valnonia.aide.services.geo.SEND_MESSAGE", b);
				sendEditText.setText("");
				chatAdapter.refresh();
			}
	    });	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When the mode is no longer CHATTING, for example because the chat ended while paused,
		// this screen hands over to the geoscan flow and closes without starting a timer.
		if (getState().getGeoState().getGeoCommunicationMode() != GeoState.GeoCommunicationMode.CHATTING) {
			Utils.openGeoscanActivity(this);
			GeoChatActivity.this.finish();
		} else {
			timer = new Timer();
			// First run after 5000 ms, then every 5000 ms; the task runs on the Timer's own
			// thread, so refresh is posted to the UI thread.
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							chatAdapter.refresh();
						}
					});
				}
			}, 5000, 5000);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stays null if onResume has never created a timer; each resume creates a new one, so it
		// must be cancelled here.
		if (timer != null) {
			timer.cancel();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_CONVERSATION, conversation);
	}
	
	@Override
	protected Module getModule() {
		return Module.GEOSCAN;
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}

	@Override
	public void serviceResponse(ServiceResponseData response) {
		switch(response.getAction()) {
			case GEO_RECEIVED_MESSAGE:
				String message = (String)response.getParam();
				// Appends under the list's lock, then refreshes on the UI thread.
				synchronized (conversation) {
					conversation.add(new ChatMessage(message, System.currentTimeMillis(), false));
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						chatAdapter.refresh();
					}
				});
				break;
		// Finishing here leads to onDestroy with isFinishing() true, which sends STOP_CHAT.
		case GEO_CHAT_FINISHED:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(GeoChatActivity.this, R.string.user_disconnected, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
			break;
		default:
			break;
		}
		// Every action, handled above or not, is also passed on to the base class.
		super.serviceResponse(response);
	}
	
	@Override
	protected void onDestroy() {
		// Only a real finish ends the chat on the service side. Recreation, such as rotation, does not.
		if (isFinishing()) {
			sendActionToGeoService("com.valnonia.aide.services.geo.STOP_CHAT", null);
		}
		super.onDestroy();
	}
	
}
