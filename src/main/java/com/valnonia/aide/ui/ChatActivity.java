/*
 * Runs a chat with the connected user. Text typed in the edit box, or a picture picked from the
 * gallery, is added to conversation and handed to CommunicationService as an action.
 * serviceResponse adds incoming messages and updates file entries as transfers start and finish.
 * Transfers in progress sit in filesConversation, keyed by the hashCode of the file name, and
 * share their ChatMessage objects with conversation, so changing an entry changes its list row.
 * Both collections go into the saved state and are rebuilt in onCreate. onResume keeps the screen
 * only while chatting, refreshing every five seconds, and finishing sends ACTION_STOP_CHAT.
 */
package com.valnonia.aide.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.FileHelper;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.ui.adapter.ChatAdapter;
import com.valnonia.aide.ui.types.ChatMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Chat screen with the connected user. Supports text messages and sending
 * and receiving pictures.
 * 
 * @see ChatAdapter
 * @see ChatMessage
 */
public class ChatActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Bundle keys under which onSaveInstanceState stores the two collections and onCreate reads
	 * them back.
	 */
	private static final String KEY_CONVERSATION = "conversation";
	private static final String KEY_FILES_CONVERSATION = "files_conversation";

	/**
	 * Id of the single item that onCreateContextMenu adds for the edit box.
	 */
	private static final int MENU_ADD_PICTURE_ID = 1;

	/**
	 * Request code that onActivityResult matches against the gallery pick started by sendPicture.
	 */
	private static final int RESULT_LOAD_IMAGE = 10;

	private ChatAdapter chatAdapter;
	/**
	 * Messages in display order; chatAdapter is built over this same list, so additions show after
	 * chatAdapter.refresh().
	 */
	private ArrayList<ChatMessage> conversation;
	/**
	 * Transfers in progress, keyed by the hashCode of the file name; each value is also an element
	 * of conversation and is removed on DOWNLOADED_FILE or SENT_FILE.
	 */
	private SparseArray<ChatMessage> filesConversation;

	private String connectName;

	/**
	 * Created in onResume only while chatting and cancelled in onPause; it stays null if onResume
	 * left the screen.
	 */
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before the restore so the copy loop has a target, and a fresh start begins with
		// no pending transfers.
		filesConversation = new SparseArray<ChatMessage>();
		setContentLayout(R.layout.activity_chat);
		// Restore UI state from the savedInstanceState.
		if (savedInstanceState != null) {
			// SparseArray is not Serializable, so it was saved as a HashMap and is copied back
			// here key by key.
			conversation = (ArrayList<ChatMessage>) savedInstanceState
					.getSerializable(KEY_CONVERSATION);
			HashMap<Integer, ChatMessage> map = (HashMap<Integer, ChatMessage>) savedInstanceState
					.getSerializable(KEY_FILES_CONVERSATION);
			for (Map.Entry<Integer, ChatMessage> entry : map.entrySet()) {
				filesConversation.put(entry.getKey().intValue(),
						entry.getValue());
			}
		}
		else {
			// A new chat starts with one info message from ChatMessage.createInfoMessage.
			conversation = new ArrayList<ChatMessage>();
			conversation.add(ChatMessage
					.createInfoMessage(ChatActivity.this));
		}
		connectName = CommunicationService.getConnectedUser().getUserCardData()
				.getUserName();
		((TextView) findViewById(R.id.connectNameTextView))
				.setText(connectName);
		ListView listView = (ListView) findViewById(R.id.chatListView);
		// Always-scroll transcript mode with stacking from the bottom keeps the newest message in
		// view as refresh adds rows.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setStackFromBottom(true);
		listView.setAdapter(chatAdapter = new ChatAdapter(ChatActivity.this,
				conversation, connectName));
		listView.setOnItemClickListener(this);
		final EditText sendEditText = (EditText) findViewById(R.id.sendEditText);
		registerForContextMenu(sendEditText);
		// Every edit event calls advertsViewer.interact(); a single keystroke fires all three
		// callbacks.
		sendEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				advertsViewer.interact();
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				advertsViewer.interact();

			}

			public void afterTextChanged(Editable s) {
				advertsViewer.interact();

			}
		});
		Button sendButton = (Button) findViewById(R.id.sendButton);
		// The text is added to conversation as an outgoing message (true) before the service is
		// asked to send it; then the box is cleared and the list refreshed.
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle extras = new Bundle();
				String message = sendEditText.getText().toString();
				extras.putString(CommunicationService.KEY_VALUE, message);
				conversation.add(new ChatMessage(message, System
						.currentTimeMillis(), true));
				sendActionToCommunicationService(CommunicationService.ACTION_SEND_CHAT_MESSAGE, extras);
				sendEditText.setText("");
				chatAdapter.refresh();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any other mode sends the user back to the scan screen, Bluetooth or Wi-Fi as the
		// communication type says, and closes this one.
		if (getState().getCommunicationMode() == State.CommunicationMode.CHATTING) {
			// A new Timer on each resume, since onPause cancelled the last one; the task runs off
			// the UI thread, so the refresh is posted, first after 5000 ms and then every 5000 ms.
			timer = new Timer();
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
			}, 5000,5000);
			
		}	
		else{
			Utils.openScanActivity(ChatActivity.this,getState().getCommunicationType()==State.CommunicationType.BT);
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * The Integer-keyed HashMap draws lint's SparseArray hint; a HashMap is used because the
	 * Bundle needs a Serializable.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_CONVERSATION, conversation);
		HashMap<Integer, ChatMessage> map = new HashMap<Integer, ChatMessage>();
		for (int i = 0; i < filesConversation.size(); i++) {
			int key = filesConversation.keyAt(i);
			map.put(key, filesConversation.get(key));
		}
		outState.putSerializable(KEY_FILES_CONVERSATION, map);
	}

	@Override
	protected Module getModule() {
		// SCAN_BT when the communication type is Bluetooth, SCAN_WIFI otherwise.
		return (getState().getCommunicationType() == State.CommunicationType.BT ? Module.SCAN_BT
				: Module.SCAN_WIFI);
	}

	@Override
	public void serviceResponse(ServiceResponseData data) {
		// Each case posts its UI work with runOnUiThread, and every event is passed on to super
		// afterwards.
		switch (data.getAction()) {
		// Any of these four events ends the chat with a toast and finish, after which onDestroy
		// sends ACTION_STOP_CHAT.
		case SERVICE_STOPPED:
		case CONNECTION_USER_FAILED:
		case RECEIVED_STOP_CHAT:
		case CONNECTION_LOST:
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ChatActivity.this, R.string.user_disconnected,
							Toast.LENGTH_SHORT).show();
					finish();
				}
			});
			break;
		case RECEIVED_CHAT_MESSAGE:
			final String message = (String) data.getParam();
			// The adapter's list changes on the UI thread only, as the list view requires.
			runOnUiThread(new Runnable() {
				public void run() {
					synchronized (conversation) {
						conversation.add(new ChatMessage(message, System
								.currentTimeMillis(), false));
					}
					chatAdapter.refresh();
				}
			});
			break;
		case STARTED_DOWNLOADING_FILE:
			// A received file first shows as an incoming downloading message, registered under the
			// param's hashCode so DOWNLOADED_FILE can find it.
			ChatMessage chatMessage = new ChatMessage(getString(R.string.downloading_photo),
					System.currentTimeMillis(), false);
			filesConversation
					.put(data.getParam().hashCode(), chatMessage);
			final ChatMessage downloading = chatMessage;
			runOnUiThread(new Runnable() {
				public void run() {
					conversation.add(downloading);
					chatAdapter.refresh();
				}
			});
			break;
		case DOWNLOADED_FILE:
			// Looks up the entry made by STARTED_DOWNLOADING_FILE; marking it a file with path
			// FileHelper.DIRECTORY plus the name lets onItemClick open it.
			chatMessage = filesConversation.get(data
					.getParam().hashCode());
			chatMessage.setFile(true);
			chatMessage.setFilePath(FileHelper.DIRECTORY
					+ data.getParam());
			// This object is the one STARTED_DOWNLOADING_FILE put in conversation, so changing it
			// here replaces the "downloading" text in the list.
			chatMessage.setMessage(data.getParam().toString());
			filesConversation
					.remove(data.getParam().hashCode());
			runOnUiThread(new Runnable() {
				public void run() {
					chatAdapter.refresh();
				}
			});
			break;
		case SENT_FILE:
			// Finds the entry onActivityResult stored under the space-free file name; its sending
			// text becomes the file name and it leaves the pending map.
			chatMessage = filesConversation.get(data
					.getParam().hashCode());
			chatMessage.setMessage(data.getParam().toString());
			filesConversation
					.remove(data.getParam().hashCode());
			runOnUiThread(new Runnable() {
				public void run() {
					chatAdapter.refresh();
				}
			});
			break;
		default:
			break;
		}
		super.serviceResponse(data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The chat is stopped only when the activity is really ending, not when it is destroyed to
		// be recreated.
		if (isFinishing()) {
			sendActionToCommunicationService(CommunicationService.ACTION_STOP_CHAT,
					null);
		}
	}

	@Override
	public boolean isShowingScanAdverts() {
		// Scan adverts stay off on the chat screen.
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.chat_actions);
		// Long-pressing the edit box, registered in onCreate, offers this one send-picture action.
		menu.add(0, MENU_ADD_PICTURE_ID, 0, R.string.send_picture);
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The picture item is consumed with true; other items get super's result.
		if (item.getItemId() == MENU_ADD_PICTURE_ID) {
			sendPicture();
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private void sendPicture() {
		// Opens the gallery picker for external images; the pick comes back in onActivityResult
		// under RESULT_LOAD_IMAGE.
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(intent, RESULT_LOAD_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Ignored unless it is this screen's pick request, the user confirmed and an intent came
		// back.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
				&& null != intent) {
			// Get the Image from data

			Uri selectedImage = intent.getData();
			// The DATA column holds the file-system path of the picked image, which is what the
			// service is given.
			String[] filePathColumn = { MediaStore.MediaColumns.DATA };

			// Get the cursor
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			// Move to first row; without a row or a path nothing is sent
			int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
			String picturePath = columnIndex == -1 ? null : cursor.getString(columnIndex);
			cursor.close();
			if (picturePath == null) {
				return;
			}
			// The path goes to the service, then an outgoing sending-photo entry is added that is
			// already a file with the local path, so it can be opened before SENT_FILE arrives.
			Bundle extras = new Bundle();
			extras.putString(CommunicationService.KEY_VALUE, picturePath);
			sendActionToCommunicationService(CommunicationService.ACTION_SEND_FILE,
					extras);
			// FileData sends the name without spaces, and SENT_FILE brings that name back
			String fileName = new File(picturePath).getName().replace(" ", "");
			ChatMessage message = new ChatMessage(getString(R.string.sending_photo),
					System.currentTimeMillis(), true);
			// Stored under the same key SENT_FILE will compute from the returned name.
			filesConversation.put(fileName.hashCode(), message);
			message.setFile(true);
			message.setFilePath(picturePath);
			conversation.add(message);
			chatAdapter.refresh();
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only file messages react to a click, opening ImageActivity with the path under "uri".
		ChatMessage chatMessage = (ChatMessage) chatAdapter.getItem(position);
		if(chatMessage.isFile()){
			Intent intent=new Intent(ChatActivity.this,ImageActivity.class);
			Bundle extras=new Bundle();
			extras.putString("uri", chatMessage.getFilePath());
			intent.putExtras(extras);
			startActivity(intent);
		}
	}
}
