package com.valnonia.aide.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be written for real
public class CalendarView extends View {
	public CalendarView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setTimeInMillis(long time) {}
}
