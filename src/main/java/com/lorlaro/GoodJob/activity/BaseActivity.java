/*
 * Base for the app's screens: each instance registers itself with the BookApplication on creation,
 * binds annotated views once its layout is set, and can ask the user before leaving through the
 * application's exitApp.
 */
package com.lorlaro.GoodJob.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lidroid.xutils.ViewUtils;
import com.lorlaro.GoodJob.BookApplication;
import com.lorlaro.GoodJob.R;

public class BaseActivity extends FullScreenActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((BookApplication) getApplication()).addActivity(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Injection runs after super.setContentView because the views it binds exist only once the
		// layout is inflated.
		ViewUtils.inject(this);
	}

	/**
	 * asks whether to leave the app, and leaves it when confirmed
	 */
	public void isExitApp() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.exit_app_title)
				.setMessage(R.string.exit_app)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((BookApplication) getApplication()).exitApp();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
