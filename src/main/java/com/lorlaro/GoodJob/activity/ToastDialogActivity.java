package com.lorlaro.GoodJob.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * shows the message it is started with, briefly, and closes
 */
public class ToastDialogActivity extends Activity {
	public static final String MESSAGE = "message";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, getIntent().getStringExtra(MESSAGE), Toast.LENGTH_SHORT).show();
		// Finishing at once is fine, because the toast stays up after the activity is gone.
		finish();
	}
}
