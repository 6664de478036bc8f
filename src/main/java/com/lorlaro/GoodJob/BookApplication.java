/*
 * Reads the device brand and model from system properties at startup, creates the Constants.ROOT
 * and Constants.BOOK_PATH directories when they are absent, and keeps registered activities so
 * exitApp can finish them together.
 */
package com.lorlaro.GoodJob;

import android.app.Activity;
import android.app.Application;

import com.lorlaro.GoodJob.activity.FullScreenActivity;
import com.lorlaro.GoodJob.common.Constants;

import java.io.File;
import java.util.LinkedList;

public class BookApplication extends Application {
	/**
	 * Holds each activity passed to addActivity, in insertion order, for exitApp.
	 */
	private LinkedList<Activity> activities = new LinkedList<Activity>();
	private String mBrand;
	private String mModel;
	private boolean mIsBound;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBrand = FullScreenActivity.getSystemProperty("ro.product.brand");
		mModel = FullScreenActivity.getSystemProperty("ro.product.model");
		File root = new File(Constants.ROOT);
		if(!root.isDirectory() && !root.exists()){
			root.mkdir();
		}
		
		File childFile = new File(Constants.BOOK_PATH);
		if(!childFile.isDirectory() && !childFile.exists()){
			childFile.mkdir();
		}
	}
	
	public void addActivity(Activity act) {
		activities.add(act);
	}
	/**
	 * Calls finish on every registered activity in the order added, and leaves the list uncleared
	 * afterwards.
	 */
	public void exitApp() {
		for(Activity act : activities) {
			act.finish();
		}
	}
	public String getBrand() {
		return mBrand;
	}
	public void setBrand(String mBrand) {
		this.mBrand = mBrand;
	}
	public String getModel() {
		return mModel;
	}
	public void setModel(String mModel) {
		this.mModel = mModel;
	}

}
