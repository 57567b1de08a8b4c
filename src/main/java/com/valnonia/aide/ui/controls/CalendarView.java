package com.valnonia.aide.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Month grid of the month that holds the time given to setTimeInMillis: a row of weekday names
 * and up to six rows of weeks, starting on the locale's first day of the week. Today's day is
 * drawn on a filled circle when it falls in the shown month.
 */
public class CalendarView extends View {

	private static final int COLUMNS = 7;
	// the weekday row plus at most six weeks
	private static final int ROWS = 7;

	private final Calendar month = Calendar.getInstance();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint weekPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint todayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String[] weekdays = new DateFormatSymbols().getShortWeekdays();

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.BLACK);
		weekPaint.setTextAlign(Paint.Align.CENTER);
		weekPaint.setColor(Color.GRAY);
		todayPaint.setColor(Color.rgb(0xF0, 0x90, 0x30));
	}

	public void setTimeInMillis(long time) {
		month.setTimeInMillis(time);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final float cellWidth = (float) getWidth() / COLUMNS;
		final float cellHeight = (float) getHeight() / ROWS;
		textPaint.setTextSize(cellHeight / 2);
		weekPaint.setTextSize(cellHeight / 2);
		// from the middle of a cell to the text's baseline
		final float baseline = cellHeight / 2 - (textPaint.ascent() + textPaint.descent()) / 2;

		final int firstDayOfWeek = month.getFirstDayOfWeek();
		for (int column = 0; column < COLUMNS; column++) {
			final int weekday = (firstDayOfWeek - 1 + column) % COLUMNS + 1;
			canvas.drawText(weekdays[weekday], (column + 0.5f) * cellWidth, baseline, weekPaint);
		}

		final Calendar day = (Calendar) month.clone();
		day.set(Calendar.DAY_OF_MONTH, 1);
		final int offset = (day.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + COLUMNS) % COLUMNS;
		final int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);

		final Calendar now = Calendar.getInstance();
		final int today = now.get(Calendar.YEAR) == month.get(Calendar.YEAR)
				&& now.get(Calendar.MONTH) == month.get(Calendar.MONTH) ? now.get(Calendar.DAY_OF_MONTH) : 0;

		for (int i = 1; i <= days; i++) {
			final int cell = offset + i - 1;
			final float x = (cell % COLUMNS + 0.5f) * cellWidth;
			final float top = (cell / COLUMNS + 1) * cellHeight;
			if (i == today) {
				canvas.drawCircle(x, top + cellHeight / 2, Math.min(cellWidth, cellHeight) / 2, todayPaint);
			}
			canvas.drawText(String.valueOf(i), x, top + baseline, textPaint);
		}
	}
}
