/*
 * Shows the signed-in user's history rows from a local SQLite database in a list, filters them by
 * a search string, and uploads the full history to the server, clearing the local rows when the
 * server answers OK. The database and the list's cursor are fields opened in onResume and closed
 * in onPause, so they exist only while the screen is resumed. Listing, searching and uploading all
 * read through the same getHistory query.
 */
package com.valnonia.aide.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.db.DB;
import com.valnonia.aide.db.DbAdapter;
import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.net.types.ServerResponseData.ResponseType;
import com.valnonia.aide.types.MeetJournalData;
import com.valnonia.aide.ui.adapter.HistoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends BaseActivity implements TextView.OnEditorActionListener, View.OnClickListener, ServerResponseListener {

	private ListView listView;
	
	private DbAdapter adapter;
	private SQLiteDatabase db;

	/**
	 * Cursor behind the list's current HistoryAdapter; each replacement closes the previous one
	 * first, and closeDb nulls it.
	 */
	private Cursor cursor;

	/**
	 * Pending upload request, kept so the progress dialog's cancel handler can stop it; nulled
	 * once cancelled.
	 */
	private AsyncTask<Void, Void, Void> task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentLayout(R.layout.activity_history);
		
		EditText editText = (EditText)findViewById(R.id.searchEditText);
		editText.setOnEditorActionListener(this);
		
		listView = (ListView) findViewById(R.id.historyListView);
		
		findViewById(R.id.synchronizeButton).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		adapter = new DbAdapter(this);
		
		// Releases any cursor or connection left from an earlier resume before opening a new one;
		// on a first resume both are null and nothing happens.
		closeDb();
		
		db = adapter.getReadableDatabase();
		
		refreshList();
	}

	/**
	 * Reloads the history with an empty search string for the current user; its callers invoke it
	 * only while db is open.
	 */
	private void refreshList(){
		if(cursor != null)
			cursor.close();
		cursor = adapter.getHistory(db, getState().getMyUsername(), "");
		listView.setAdapter(new HistoryAdapter(this, cursor));	
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		closeDb();
	}
	
    @Override
    protected Module getModule() {
        return Module.HISTORY;
    }

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean result = false;
		
        // IME_NULL also covers the Enter key; any other action returns false so the default
        // handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
        	cursor.close();
        	
        	cursor = adapter.getHistory(db, getState().getMyUsername(), view.getText().toString());
        	listView.setAdapter(new HistoryAdapter(HistoryActivity.this, cursor));
        	
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            
            result = true;
        }
        
        return result;
	}

	@Override
	public void onClick(View view) {
		// The upload is built from the history queried with an empty search string, whatever
		// search is shown, using a separate cursor that is closed here and never replaces the
		// list's one.
		Cursor cursor = adapter.getHistory(db, getState().getMyUsername(), "");
		cursor.moveToFirst();
		
		List<MeetJournalData> journalData = new ArrayList<MeetJournalData>();
		
		while(!cursor.isAfterLast()){			
			// Column 1 holds an index into DB.HistoryType.values() and column 5 an integer flag
			// where only 1 counts as true, so a row with 0 or 2 in column 5 maps to false.
			journalData.add(new MeetJournalData(cursor.getInt(4), cursor.getLong(2), cursor.getInt(5) == 1, DB.HistoryType.values()[cursor.getInt(1)]));
			
			cursor.moveToNext();
		}
		cursor.close();
		
    	// The dialog stays until serverResponse hides it; cancelling it cancels the request task
    	// instead.
    	Utils.showProgress(this, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(task != null){
					task.cancel(true);
					task = null;
				}								
			}
		});
    	
	    task = Sender.sendMeetJournal(journalData, getState().getAuthorizationData(), this);
	}

	@Override
	public void serverResponse(ServerResponseData responseData) {
		// Any response other than OK, not only a connection failure, shows the communication error
		// and leaves the local history in place.
		final int messageResId = (responseData.getType() == ResponseType.OK)? R.string.success : R.string.communication_error;
		
		// This runs on the request's thread, when onPause may already have closed the screen's db,
		// so the history is cleared through a connection of its own.
		if(responseData.getType() == ResponseType.OK){
			DbAdapter adapter = new DbAdapter(this);
			SQLiteDatabase db = adapter.getWritableDatabase();
			adapter.clearHistory(db, getState().getMyUsername());
			db.close();
		}
		
		// Inside run, db is the activity field, since the local connection above is scoped to the
		// if block and already closed.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Utils.hideProgress();
				Toast.makeText(HistoryActivity.this, messageResId, Toast.LENGTH_SHORT).show();
				// a paused screen has no db; onResume refreshes the list
				if(db != null)
					refreshList();
			}
		});
	}
	
	/**
	 * Closes the cursor before the database it was read from, and nulls both so repeated calls and
	 * the null check in serverResponse treat the screen as having no db.
	 */
	private void closeDb(){
		if(cursor != null){
			cursor.close();
			cursor = null;
		}
		
		if(db != null){
			db.close();
			db = null;
		}		
	}
}
