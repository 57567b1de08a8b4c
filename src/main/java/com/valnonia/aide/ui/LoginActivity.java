/*
 * Signs a user in: the entered login and an MD5 hash of the password go to the server with device
 * details, and on success the returned license and authorization data are saved to the local
 * database and to the shared State before the scan screen opens. Connection and server errors keep
 * the user here with a message. On resume the screen also finishes whatever screen is still held
 * in BaseActivity.currentActivity and prefills its fields from Preferences. The authorizationData
 * field is set when a request is sent and read back in serverResponse.
 */
package com.valnonia.aide.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonia.aide.Preferences;
import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.db.DbAdapter;
import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.AuthorizationData;
import com.valnonia.aide.net.types.DeviceData;
import com.valnonia.aide.net.types.LoginData;
import com.valnonia.aide.net.types.LoginResponseData;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.types.LicenseData;

import java.util.Date;

public class LoginActivity extends Activity implements View.OnClickListener, ServerResponseListener {

	private Button loginButton;
	
	private TextView createAccountTextView, forgotPasswordTextView;
	
	private EditText loginEditText, passwordEditText;
	
	private CheckBox rememberMeCheckBox;
	
	/**
	 * Values captured when Login was pressed; serverResponse reads login back when remembering the
	 * user.
	 */
	private String login, password;
	
	/**
	 * Request payload kept after sending; serverResponse fills in the server-issued ids and stores
	 * it.
	 */
	private AuthorizationData authorizationData;
	
	private AsyncTask<Void, Void, Void> task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		
		createAccountTextView = (TextView)findViewById(R.id.createAccountTextView);
		loginEditText = (EditText)findViewById(R.id.loginEditText);
		passwordEditText = (EditText)findViewById(R.id.passwordEditText);
		loginButton = (Button)findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this);
		createAccountTextView.setOnClickListener(this);
		rememberMeCheckBox = (CheckBox)findViewById(R.id.rememberMeCheckBox);
		forgotPasswordTextView = (TextView)findViewById(R.id.forgotPasswordTextView);
		forgotPasswordTextView.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Returning to login ends the previously active screen and then clears the reference, so
		// no screen stays registered while this one is shown.
		IBaseActivity activity = BaseActivity.currentActivity;
		
		if(activity != null && activity instanceof Activity)
			if(!((Activity)activity).isFinishing())
				((Activity)activity).finish();
		
		BaseActivity.currentActivity = null;
		
		Preferences preferences = new Preferences(this);
		
		// The fields are refilled on every resume, replacing whatever was typed before the screen
		// was left.
		loginEditText.setText(preferences.getLogin());
		passwordEditText.setText(preferences.getPassword());
	}

	@Override
	public void onClick(View view) {
		if(view == createAccountTextView){
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
		}else if(view == loginButton){
			Display display = getWindowManager().getDefaultDisplay();
	
			login = loginEditText.getText().toString();
			password = passwordEditText.getText().toString();
	
			// Only the MD5 hash of the password goes into the request.
			LoginData loginData = new LoginData(login, Utils.getMD5(password));
			DeviceData deviceData = new DeviceData(Build.MODEL,
												   display.getWidth(),
												   display.getHeight(),
												   "Android " + Build.VERSION.RELEASE,
												   Utils.getMAC(this));
			
			Utils.showProgress(this, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(task != null){
						task.cancel(true);
						task = null;
					}								
				}
			});
			
			// The new AuthorizationData is assigned to the field in the same expression, so the
			// response handler reads the attempt just sent.
			task = Sender.login(authorizationData = new AuthorizationData(loginData, deviceData), this);
		}else if(view == forgotPasswordTextView){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example/account-recover-password/pl/"));
			startActivity(browserIntent);
		}
	}

	@Override
	public void serverResponse(ServerResponseData responseData) {
		// The response may arrive on the request's thread, so each branch that touches views posts
		// through runOnUiThread and hides the progress dialog there; other response types do
		// nothing here.
		switch(responseData.getType()){
			case OK:
	
				LoginResponseData loginResponseData = (LoginResponseData)responseData.getParam();
				final LicenseData licenseData = loginResponseData.getLicenseData();
		
				Preferences preferences = new Preferences(this);
				final String userName = authorizationData.getLoginData().getUserName();
				
				// With Remember me unchecked, empty strings are stored for both login and
				// password, so the next resume prefills nothing.
				if(rememberMeCheckBox.isChecked()){
					preferences.setLoggedIn(userName);
					preferences.setLoginPassword(login, ""); // the password itself is not kept
				}else 
					preferences.setLoginPassword("", "");
		
				// Server-issued user and device ids are copied into the request data before it is
				// saved and put into State.
				authorizationData.getLoginData().setUserId(licenseData.getUserCard().getId());
				authorizationData.getDeviceData().setDeviceId(licenseData.getDeviceId());

				DbAdapter adapter = new DbAdapter(this);
				SQLiteDatabase db = adapter.getWritableDatabase();

				adapter.setAuthorizationData(authorizationData, db);
				// The ads date is read before saveLicenseData and written back after it, so the
				// date stored before the save is the one left afterwards.
				final Date adsValidDate = adapter.getAdsValidDate(userName, db);
				adapter.saveLicenseData(userName, loginResponseData.getJson(), db);
				adapter.setAdsValidDate(userName, adsValidDate, db);
				
				db.close();
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.hideProgress();
						
						// State is filled before openScanActivity is called, and finish() then
						// removes the login screen from the back stack.
						State.getInstance().setLicenseData(licenseData);
						State.getInstance().setAuthorizationData(authorizationData);
						State.getInstance().setLoggedIn(true);
						State.getInstance().setAdsValidDate(adsValidDate);
						State.getInstance().setLanguage(new Preferences(LoginActivity.this).getLanguage());
						
						Utils.openScanActivity(LoginActivity.this, true);
						finish();
					}
				});
				break;
			case CONNECTION_ERROR:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.hideProgress();
						Toast.makeText(LoginActivity.this, R.string.communication_error, Toast.LENGTH_SHORT).show();
					}
				});
				break;
			case SERVER_ERROR:
				// A server error is reported to the user as a wrong login or password.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.hideProgress();
						Toast.makeText(LoginActivity.this, R.string.wrong_login_password, Toast.LENGTH_SHORT).show();						
					}
				});
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Adds nothing to the default key handling.
		return super.onKeyDown(keyCode, event);		
	}
	
}
