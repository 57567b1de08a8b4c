package com.valnonia.aide.ui;

import android.app.Activity;

// SKELETON: to be written for real
public class RegisterSuccessActivity extends Activity {
}
