package com.valnonia.aide.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valnonia.aide.R;

/**
 * Last registration step: tells the user the account is ready. OK leads to the login screen;
 * CLEAR_TOP drops the registration screens still kept below it.
 */
public class RegisterSuccessActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_success);

		findViewById(R.id.okButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
