/*
 * Styles an EditText with a fixed background, 20 px of left padding and vertical centering, and
 * makes the Enter key force the soft keyboard open instead of doing its default action.
 */
package com.lorlaro.GoodJob.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorlaro.GoodJob.R;

public class EditTextExt extends EditText{
	
	private Context mContext;

	public EditTextExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// mOnKeyListener is set by a field initializer, so it already exists when the constructor
		// body runs.
		this.setOnKeyListener(mOnKeyListener);	
		this.setBackgroundResource(R.drawable.base_input_selector);
		this.setPadding(20, 0, 0, 0);
		this.setGravity(Gravity.CENTER_VERTICAL);
	}

	public EditTextExt(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		this.setOnKeyListener(mOnKeyListener);	
		this.setBackgroundResource(R.drawable.base_input_selector);
		this.setPadding(20, 0, 0, 0);
		this.setGravity(Gravity.CENTER_VERTICAL);
	}

	public EditTextExt(Context context) {
		super(context);
		mContext = context;
		this.setOnKeyListener(mOnKeyListener);	
		this.setBackgroundResource(R.drawable.base_input_selector);
		this.setPadding(20, 0, 0, 0);
		this.setGravity(Gravity.CENTER_VERTICAL);
	}
	
	
	View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean res=false;
			// Both the down event and the up event of Enter are consumed. Every other key returns
			// false and is handled normally.
			if (keyCode == KeyEvent.KEYCODE_ENTER){
				InputMethodManager imm=(InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
				res = true;
			}
			
			return res;
		}
		
	};

}
