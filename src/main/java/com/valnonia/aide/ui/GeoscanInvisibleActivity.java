package com.valnonia.aide.ui;

// SKELETON: to be written for real
public class GeoscanInvisibleActivity extends GeoscanActivity {
	@Override
	public boolean isShowingScanAdverts() {
		return true;
	}
}
