package com.valnonia.aide.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.valnonia.aide.R;

/**
 * Shows a chat picture. The extra "uri" is its file path; a received picture has the relative
 * path FileHelper wrote it to ("sdcard/meetport/<name>"), which opens the same way.
 */
public class ImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);

		String path = getIntent().getStringExtra("uri");
		((ImageView) findViewById(R.id.imageView)).setImageBitmap(BitmapFactory.decodeFile(path));
	}
}
