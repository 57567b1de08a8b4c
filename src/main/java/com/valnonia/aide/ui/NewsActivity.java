package com.valnonia.aide.ui;

// SKELETON: to be written for real
public class NewsActivity extends BaseActivity {
	@Override
	protected Module getModule() {
		return Module.NEWS;
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}
}
