/*
 * Runs the sign-up screen: it checks the email, password and repeated password, then sends the
 * email and an MD5 hash of the password through Sender.register with this activity as the response
 * listener. A progress dialog covers the request, and cancelling that dialog cancels the stored
 * task. serverResponse hides the dialog. On OK it opens FillProfileActivity with the returned data
 * and the same hash; on errors it shows a toast.
 */
package com.valnonia.aide.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.RegisterData;
import com.valnonia.aide.net.types.RegisterResponseData;
import com.valnonia.aide.net.types.ServerResponseData;

import java.util.regex.Pattern;

public class RegisterActivity extends Activity implements View.OnClickListener, ServerResponseListener {
	private EditText emailEditText;
	private EditText passwordEditText;
	private EditText repeatPasswordEditText;
	private AsyncTask<Void, Void, Void> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		emailEditText = (EditText) findViewById(R.id.emailEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		repeatPasswordEditText = (EditText) findViewById(R.id.repeatPasswordEditText);

		findViewById(R.id.nextButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The checks run in order, so only the first failure gets a toast. An empty repeat field
		// needs no check of its own, because the password cannot be empty here and so the equality
		// test below fails.
		if (emailEditText.getText().length() == 0 || passwordEditText.getText().length() == 0) {
			Toast.makeText(this, R.string.fillAllFields, Toast.LENGTH_LONG).show();
		} else if (invalidEmail(emailEditText.getText().toString())) {
			Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_LONG).show();
		} else if (!passwordEditText.getText().toString().equals(repeatPasswordEditText.getText().toString())) {
			Toast.makeText(this, R.string.passwordsNotMatch, Toast.LENGTH_LONG).show();
		} else {
			Utils.showProgress(this, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling clears the field, so a second cancel does nothing.
					if (task != null) {
						task.cancel(true);
						task = null;
					}
				}
			});
			// Only the hash leaves this method. The task is kept so the dialog's cancel listener
			// can stop it.
			task = Sender.register(new RegisterData(emailEditText.getText().toString(), Utils.getMD5(passwordEditText.getText().toString())), this);
		}
	}

	private final Pattern EMAIL_ADDRESS_PATTERN = Pattern
	.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	private boolean invalidEmail(String email){
	    // matches() needs the whole string to fit, so a trailing space makes the address invalid.
	    return !EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}
	

	@Override
	public void serverResponse(ServerResponseData responseData) {
		// The dialog is hidden on the UI thread for every response type, including those that
		// reach default.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.hideProgress();	
			}
		});
		switch (responseData.getType()) {
			case OK:
				RegisterResponseData data = (RegisterResponseData) responseData.getParam();
				Intent intent = new Intent(this, FillProfileActivity.class);
				Bundle extras = new Bundle();
				extras.putSerializable(FillProfileActivity.KEY_REGISTER_DATA, data);
				// The hash is recomputed from the current field text in the same way as in the
				// request.
				extras.putString(FillProfileActivity.KEY_PASSWORD, Utils.getMD5(passwordEditText.getText().toString()));
				intent.putExtras(extras);
				startActivity(intent);
				break;
				
			case CONNECTION_ERROR:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(RegisterActivity.this, R.string.communication_error, Toast.LENGTH_LONG).show();	
					}
				});
				break;
			case SERVER_ERROR:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(RegisterActivity.this, R.string.email_occupied_error, Toast.LENGTH_LONG).show();	
					}
				});
				break;
			default:
				break;
		}
	}
}
