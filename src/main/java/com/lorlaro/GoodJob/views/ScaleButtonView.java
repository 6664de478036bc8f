/*
 * An ImageButton that grows when it gains focus and shrinks back when it loses focus. It uses the
 * same scale rule as BaseScaleView, but applies it to itself rather than through a proxy. It
 * registers itself as its own focus listener and builds both animations once, at its first layout,
 * from its measured size and the pivot fields.
 */
package com.lorlaro.GoodJob.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;

public class ScaleButtonView extends ImageButton implements View.OnFocusChangeListener{
	
	public ScaleButtonView(Context context) {
		super(context);
		this.setOnFocusChangeListener(this);
	}
	
	/**
	 * This constructor does not register the focus listener. onFinishInflate does that when the
	 * button comes from XML.
	 */
	public ScaleButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setBringToFront(boolean isBringToFront){
		mIsBringToFront = isBringToFront;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mAttach){
			mAttach = true;
			this.setDrawingCacheEnabled(true);
		}
	}
	
	private boolean mAttach;
	private boolean mIsBringToFront = false;
	private float mPivotY = Pivot.CENTER;
	private float mPivotX = Pivot.CENTER;
	
	public float getPivotY() {
		return mPivotY;
	}

	public void setPivotY(float pivotY) {
		this.mPivotY = pivotY;
	}

	public float getPivotX() {
		return mPivotX;
	}

	public void setPivotX(float pivotX) {
		this.mPivotX = pivotX;
	}
	
	public static class Pivot {
		public static final float LEFT = 0.0f;
		public static final float TOP = 0.0f;
		public static final float CENTER = 0.5f;
		public static final float RIGHT = 1.0f;
		public static final float BOTTOM = 1.0f;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Registering here makes inflated buttons animate on focus. Calling
		// setOnFocusChangeListener from outside replaces this listener, and then focus no longer
		// scales the button.
		this.setOnFocusChangeListener(this);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Pivots must be set before the first layout, because the animations are not rebuilt
		// afterwards.
		if (!mInitial){
			mInitial = true;
			mEnlarger = getScaleAnim(true);
			mLessen  = getScaleAnim(false);
		}							
	}
	
	private Animation mEnlarger;
	private Animation mLessen;
	private boolean mInitial;
	
	/**
	 * For a 100x200 button the taller side grows by 15 px: toY = 215/200 = 1.075 and toX = (100 +
	 * 15*100/200)/100 = 1.075, so both axes share one factor.
	 */
	private Animation getScaleAnim(boolean enlager){
		int width = this.getMeasuredWidth();
		int height = this.getMeasuredHeight();
		float intervalPixels = 15;//放大或者缩小的固定像素值
		
		float fromX,toX;
		float fromY,toY;
		int duration;
		if (enlager == true){
			fromX = 1f;
			fromY = 1f;
			if (width >= height){
				toX = (width + intervalPixels) / width;
				toY = (height + intervalPixels * height / width) / height;
			}else{
				toX = (width + intervalPixels * width / height) / width;
				toY = (height + intervalPixels) / height;
			}
			duration = 175;
		}else{
			if (width >= height){
				fromX = (width + intervalPixels) / width;
				fromY = (height + intervalPixels * height / width) / height;
			}else{
				fromX = (width + intervalPixels * width / height) / width;
				fromY = (height + intervalPixels) / height;
			}
			toX = 1f;
			toY = 1f;
			duration = 125;
		}
		Animation anim = new ScaleAnimation(fromX, toX,
											fromY, toY,
											Animation.RELATIVE_TO_SELF,
											mPivotX,
											Animation.RELATIVE_TO_SELF, 
											mPivotY);//控制中心
		anim.setFillAfter(true);
		anim.setDuration(duration);//控制时间，也就是加载速度
		return anim;
	}  
	
	public void executeTo(boolean enlager){
		Animation anim = enlager ? mEnlarger : mLessen;
		if (anim != null) {
			startAnimation(anim);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Unlike BaseScaleView, nothing is forwarded to another listener. Focus only raises and
		// scales the button.
		if (hasFocus && mIsBringToFront){
			bringToFront();
		}
		executeTo(hasFocus);
	}

	

}
