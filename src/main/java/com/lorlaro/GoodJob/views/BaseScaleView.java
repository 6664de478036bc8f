/*
 * Builds a tile from two stacked children: a content RelativeLayout that holds a caller's view,
 * and a focusable ImageButton proxy laid over it that takes focus, clicks and touches. The proxy
 * reports its events back to this class, which passes them on to the listeners registered on the
 * tile, giving the tile as the source instead of the proxy. Gaining focus plays a grow animation
 * and losing focus plays a shrink animation. Both animations are built once, at the first layout,
 * from the measured size and the pivot fields.
 */
package com.lorlaro.GoodJob.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lorlaro.GoodJob.R;

public class BaseScaleView extends RelativeLayout implements View.OnFocusChangeListener,View.OnClickListener,View.OnTouchListener {	
	/**
	 * no .xml is constructor
	 * @param context
	 */
	public BaseScaleView(Context context) {
		super(context);
		init(context);
	}
	
	public BaseScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BaseScaleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Focus, enabled state and clickability are applied to the proxy, because it is the child that
	 * receives input.
	 */
	public void setFocus(){
		mProxy.requestFocus();
	}
	
	public void setEnable(boolean enable){
		mProxy.setEnabled(enable);
	}
	
	public void setClickable(boolean clickable){
		mProxy.setClickable(clickable);
	}
	
	/**
	 * Runs from every constructor, after the field initializers. Content is added before the
	 * proxy, so the proxy draws above it. The null checks keep a repeat call from adding duplicate
	 * children.
	 */
	private void init(Context context){
		mContext = context;
		if (mContent==null){
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mContent = new RelativeLayout(context);
			mContent.setLayoutParams(lp);
			addView(mContent);
		}
		if (mProxy==null){
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mProxy = new ImageButton(context);
			mProxy.setLayoutParams(lp);
			mProxy.setBackgroundResource(R.drawable.home_item_focus_selector);
			mProxy.setFocusable(true);
			mProxy.setFocusableInTouchMode(true);
			mProxy.setOnFocusChangeListener(this);
			mProxy.setOnClickListener(this);
			mProxy.setOnTouchListener(this);
			// Every proxy, including one passed to setProxy, gets this same id.
			mProxy.setId(ID.PROXY);
			addView(mProxy);
		}		
	}
	
	public void setContentMargin(int left,int top,int right,int bottom){
		// The cast holds because init created the content's params as RelativeLayout.LayoutParams.
		// Margins are in pixels.
		RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams) mContent.getLayoutParams();
		lp.setMargins(left, top, right, bottom);
		mContent.setLayoutParams(lp);
	}
	
	public void bringContentToFront(){
		mContent.bringToFront();
	}
	
	public void bringFocusToFront(){
		mProxy.bringToFront();
	}
	
	public ImageButton getProxy(){
		return mProxy;
	}
	
	public void setProxy(ImageButton proxy){
		// A null argument is ignored. The new proxy gets the same hooks and id as the default one
		// and replaces the old proxy at the top of the child order. It keeps whatever layout
		// params the caller gave it.
		if (proxy != null){
			proxy.setFocusable(true);
			proxy.setFocusableInTouchMode(true);
			proxy.setOnFocusChangeListener(this);
			proxy.setOnClickListener(this);
			proxy.setOnTouchListener(this);
			proxy.setId(ID.PROXY);
			removeView(mProxy);
			addView(proxy);
			mProxy = proxy;
		}
	}
	
	public void setContentView(View view){
		// Clears any earlier content first, so passing null just empties the content area.
		mContent.removeAllViews();
		if (view != null){
			mContent.addView(view);
		}				
	}
	
	public void setContentVisiblity(int visiable){
		mContent.setVisibility(visiable);
	}
	
	private boolean mIsBringToFront = false;
	private OnClickListener mOnClickListener;
	private OnTouchListener mOnTouchListener;
	private OnFocusChangeListener mOnFocusChangeListener = null;
	private ImageButton mProxy;
	private RelativeLayout mContent;
	/**
	 * Pivots are fractions of the tile's own size (see Pivot) and are read only when onLayout
	 * builds the animations, so they must be set before the first layout.
	 */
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
	
	public void setFocusImage(int res){
		mProxy.setBackgroundResource(res);
	}
	
	public void setBringToFront(boolean isBringToFront){
		mIsBringToFront = isBringToFront;
	}
	
	@Override
	public void setNextFocusDownId(int nextFocusDownId) {
		mProxy.setNextFocusDownId(nextFocusDownId);
	}
	
	@Override
	public void setNextFocusUpId(int nextFocusUpId) {
		mProxy.setNextFocusUpId(nextFocusUpId);
	}
	
	@Override
	public void setNextFocusLeftId(int nextFocusLeftId) {
		mProxy.setNextFocusLeftId(nextFocusLeftId);
	}
	
	@Override
	public void setNextFocusRightId(int nextFocusRightId) {
		mProxy.setNextFocusRightId(nextFocusRightId);
	}
	
	/**
	 * These listeners are stored rather than attached. The proxy callbacks at the end of the class
	 * call them with the tile as the view.
	 */
	@Override
	public void setOnClickListener(OnClickListener clickListener){
		mOnClickListener = clickListener;
	}
	
	@Override
	public void setOnTouchListener(OnTouchListener touchListener){		
		mOnTouchListener = touchListener;
	}
	
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener focusChangeListener){		
		mOnFocusChangeListener = focusChangeListener;
	}

	static class ID{
		static final int PROXY = 99999999;//TODO unique in project!!!
	}
	
	public static class Pivot {
		public static final float LEFT = 0.0f;
		public static final float TOP = 0.0f;
		public static final float CENTER = 0.5f;
		public static final float RIGHT = 1.0f;
		public static final float BOTTOM = 1.0f;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mAttach){
			mAttach = true;
			this.setDrawingCacheEnabled(true);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.setContentDescription("BaseScaleView");
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Built on the first layout only, once a measured size exists. Later resizes or pivot
		// changes do not rebuild the animations.
		if (!mInitial){
			mInitial = true;
			mEnlarger = getScaleAnim(true);
			mLessen  = getScaleAnim(false);
		}							
	}
	
	private Animation mEnlarger;
	private Animation mLessen;
	private boolean mInitial;
	private boolean mAttach;
	private Context mContext;
	
	/**
	 * The longer side grows by intervalPixels and the shorter side grows in proportion, which
	 * keeps the aspect ratio. For a 200x100 tile, toX = 215/200 = 1.075 and toY = (100 +
	 * 15*100/200)/100 = 1.075. The shrink animation runs the same factors in reverse in 125 ms,
	 * against 175 ms for the grow, and fill-after holds the final scale.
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
	
	/**
	 * Does nothing before the first layout, when neither animation exists yet.
	 */
	public void executeTo(boolean enlager){
		Animation anim = enlager ? mEnlarger : mLessen;
		if (anim != null) {
			startAnimation(anim);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// bringToFront moves the tile to the end of its parent's child order, so it draws above
		// its siblings while it is enlarged.
		if (hasFocus && mIsBringToFront){
			bringToFront();
		}
		executeTo(hasFocus);

		if (mOnFocusChangeListener!=null){
			mOnFocusChangeListener.onFocusChange(this, hasFocus);
		}
	}

	@Override
	public void onClick(View v) {
		
		if (mOnClickListener!=null){
			mOnClickListener.onClick(this);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false when no listener is set, so the proxy continues with its normal touch
		// handling.
		return mOnTouchListener!=null?mOnTouchListener.onTouch(this, event):false;
	}
	
}
