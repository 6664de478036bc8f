/*
 * Fills a BaseScaleView tile with an image, a title over a title background, and a corner badge
 * image, all found by id after XML inflation, so this view expects to be inflated with those
 * children. The badge is set either from a fixed type, which picks a drawable and a corner, or
 * from a ranking between 1 and 10, whose drawable is looked up by name through reflection. There
 * is also a download-state area and a progress bar whose width is set in pixels.
 */
package com.lorlaro.GoodJob.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.lorlaro.GoodJob.R;

public class ScaleView extends BaseScaleView {

	public ScaleView(Context context) {
		super(context);
		mContext = context;
	}
	
	public ScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ScaleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public ImageView getImage() {
		return mImage;
	}
	
	public void setImage(int resid){
		mImage.setImageResource(resid);
	}
	
	public TextView getTitle(){
		return mTitle;
	}
	
	public void setTitle(String str){
		mTitle.setText(str);
	}
	
	public ImageView getTitleBackground(){
		return mTitleBg;
	}
	
	public void setmTitleBackground(int resid){
		mTitleBg.setImageResource(resid);
	}
	
	/**
	 * GONE removes the title from the layout, while INVISIBLE would keep its space.
	 */
	public void showTitle(boolean isShow){
		if (isShow){
			mTitle.setVisibility(View.VISIBLE);
		}else{
			mTitle.setVisibility(View.GONE);
		}
	}
	
	public void showTitleBackground(boolean isShow){
		if (isShow){
			mTitleBg.setVisibility(View.VISIBLE);
		}else{
			mTitleBg.setVisibility(View.GONE);
		}
	}
	
	public void setLabel(int resId){
		mLabel.setImageResource(resId);
	}
	
	public ImageView getLabel(){
		return mLabel;
	}
	
	public void bringLabelToFront(){
		mLabel.bringToFront();
	}
	
	/**
	 * Each known type sets a drawable and pins the badge to a corner with pixel margins. For
	 * example, PAIED puts it at the bottom left, 7 px from the left and 15 px from the bottom. Any
	 * other value, including UNKOWN and RANKING, hides the badge with INVISIBLE and returns,
	 * leaving its old params in place.
	 */
	public void showLabel(int type){
		mCurrLabel = type;
		int resid=0;
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		switch (type) {
		case Label.ZHIHUIGUO_BUY:
			resid = R.drawable.label_zhihuiguo_paied;
			lp.setMargins(7, 0, 0, 15);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		case Label.ZHIHUIGUO:
			resid = R.drawable.label_zhihuiguo;
			lp.setMargins(0, 9, 23, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;	
		case Label.PAIED:
			resid = R.drawable.label_paied;
			lp.setMargins(7, 0, 0, 15);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		case Label.RECOMMAND:
			resid = R.drawable.label_tuijian;
			lp.setMargins(0, 9, 9, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		case Label.NEW_BOOK:
			resid = R.drawable.label_new;
			lp.setMargins(0, 9, 9, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		case Label.UNDOWNLOAD:
			resid = R.drawable.label_undownload;
			lp.setMargins(7, 0, 0, 15);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		case Label.SPECIAL_OFFERS:
			resid = R.drawable.label_tejie;
			lp.setMargins(0, 9, 9, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		case Label.PACKAGE_PAIED:
			resid = R.drawable.label_package_buy;
			lp.setMargins(0, 9, 17, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		default:
			mLabel.setVisibility(View.INVISIBLE);
			return;
		}
		
		mLabel.setLayoutParams(lp);
		mLabel.setVisibility(View.VISIBLE);
		setLabel(resid);
	}
	
	public void showLabel(int type,int ranking){
		mCurrLabel = type;
		// Only RANKING with a ranking from 1 to 10 changes the badge. Any other input returns
		// without touching it, though the type is still recorded.
		if (type != Label.RANKING || ranking<=0 || ranking>=11){
			return;
		}
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 7, 25);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		try {
			// The drawable is looked up by name, so ranking 3 reads the static field
			// R.drawable.ranking_3. If no such field exists, the exception is printed and the
			// badge stays as it was.
			Class drawable = Class.forName("com.lorlaro.GoodJob.R$drawable");
			Field field = drawable.getField("ranking_"+ranking);
			int resid = field.getInt(null/*对象为null 则为静态变量，可以直接通过类名来引用*/);
		
			mLabel.setLayoutParams(lp);
			mLabel.setVisibility(View.VISIBLE);
			setLabel(resid);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
			
	}
	
	public void setImageMargin(int left,int top,int right,int bottom){
		// The cast requires the image's parent to be a RelativeLayout; otherwise it throws
		// ClassCastException.
		RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams) mImage.getLayoutParams();
		lp.setMargins(left,top,right,bottom);
		mImage.setLayoutParams(lp);
	}
	
	public void showDownloadState(boolean isShow){
		// Showing the download state also hides the badge. Hiding the download state does not
		// bring the badge back.
		if (isShow){
			mLabel.setVisibility(View.INVISIBLE);
			if (mDownloadState.getVisibility() != View.VISIBLE){
				mDownloadState.setVisibility(View.VISIBLE);
			}
		}else{
			mDownloadState.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * resetProgressBar
	 * @param progress
	 */
	public void setProgress(int progress){
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDownloadProgress.getLayoutParams();
		// The progress value becomes the bar's width in pixels, so 50 means 50 px wide, not 50
		// percent.
		lp.width = progress;
		mDownloadProgress.setLayoutParams(lp);
	}
	
	private Context mContext;
	private ImageView mImage;
	private TextView mTitle;
	private ImageView mTitleBg;
	private ImageView mLabel;
	private RelativeLayout mDownloadState;
	private ImageView mDownloadProgress;
	private int mCurrLabel = 0;
	/**
	 * Badge types accepted by the showLabel methods. RANKING takes effect only through the
	 * two-argument form.
	 */
	public static final class Label{
		public static final int UNKOWN = 0;
		public static final int SPECIAL_OFFERS = 1;
		public static final int ZHIHUIGUO = 2;
		public static final int PAIED = 3;
		public static final int RECOMMAND = 4;
		public static final int NEW_BOOK = 5;
		public static final int ZHIHUIGUO_BUY = 6;
		public static final int UNDOWNLOAD = 7;
		public static final int RANKING = 8;
		public static final int PACKAGE_PAIED = 9;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// These children come from the inflated XML and are added after the content and proxy
		// created in init. Raising the proxy and then the label leaves the proxy above the image
		// and title, and the badge above the proxy.
		mImage = (ImageView)findViewById(R.id.image); 
		mTitle = (TextView)findViewById(R.id.title);
		mTitleBg = (ImageView)findViewById(R.id.title_bg);
		mLabel = (ImageView)findViewById(R.id.label);
		this.bringFocusToFront();
		this.bringLabelToFront();
	}
	
}
