/*
 * Plays an illustrated audio book in a pager: item 0 is a book-info cover, and items 1..N show
 * page images decoded from assets while one narration track plays. Pages turn when the playback
 * position passes each page's start time from a comma-separated asset list. In onCreate a worker
 * thread reads those times and extracts two audio assets to files. A listener records each file
 * path and, when extraction ends, resizes the pager through handler messages so views change only
 * on the handler's thread. The begin button leaves the cover, the first page selection starts
 * playback, and MSG_NEED_TURNPAGE then polls every 200 ms to turn pages. Key and touch dispatch
 * drive the controller panel, manual flipping, the end-of-book screen and a 27-bar volume display.
 */
package com.lorlaro.GoodJob.activity.readpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlaro.GoodJob.R;
import com.lorlaro.GoodJob.activity.BaseActivity;
import com.lorlaro.GoodJob.common.Base64;
import com.lorlaro.GoodJob.common.Constants;
import com.lorlaro.GoodJob.common.Utils;
import com.lorlaro.GoodJob.common.ZipFileUtils;
import com.lorlaro.GoodJob.views.BaseScaleView;
import com.lorlaro.GoodJob.views.FlipViewPager;
import com.lorlaro.GoodJob.views.ScaleButtonView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReadPageActivity extends BaseActivity {
	/**
	 * Message codes for mHandler, which is built on the main thread; the unzip thread posts them
	 * so indicator, loading and pager changes run on the thread that owns the views.
	 */
	private static final int MSG_INIT_INDICATOR = 0;
	private static final int MSG_LOADING_BOOK = 1;
	private static final int MSG_HIDE_LOADING = 2;
	private static final int MSG_UPDATE_FLIPVIEW = 3;
	private static final int MSG_NEED_TURNPAGE = 4;
	private static final String TAG = "ReadPageActivity";
	private String mBookPath = "";

	/**
	 * Number of entries in mTimes, which is also the number of image pages; once extraction
	 * finishes the pager holds mTotalCount + 1 items, the extra one being the cover at position 0.
	 */
	private int mTotalCount = 0;
	/**
	 * Zero-based image page whose time span is playing; the pager position showing it is mIndex +
	 * 1.
	 */
	private int mIndex = 0;
	/**
	 * Narration player; it is the only player with a seek listener, so only its seeks restart page
	 * polling.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Looping background player, created lazily by startPlayBg.
	 */
	private MediaPlayer mBgMediaPlayer;
	/**
	 * Maps a file's base name (the text between the last '/' and the last '.') to its extracted
	 * path; startPlay and startPlayBg read the keys "fg" and "bg". Insertion order is kept.
	 */
	private LinkedHashMap<String, String> mMp3List = new LinkedHashMap<String, String>();
	private BitmapUtils bitUtils;
	/**
	 * Page views cached by page index: getImageView reads entry i as page i's view, and
	 * instantiateItem appends each new view at the end. onDestroy recycles their bitmaps.
	 */
	private ArrayList<ImageView> mImageView = new ArrayList<ImageView>();
	@ViewInject(R.id.page_indicator)
	private LinearLayout mIndicator;
	@ViewInject(R.id.flipView)
	private FlipViewPager mFlipView;
	@ViewInject(R.id.loading)
	private RelativeLayout mLoading;
	@ViewInject(R.id.starting)
	private ImageView mStarting;
	@ViewInject(R.id.mute_volume)
	private ImageView mMuteVolume;
	@ViewInject(R.id.play_sound_bg)
	private RelativeLayout mPlaySoundBg;
	@ViewInject(R.id.operationTips)
	private TextView mOperationTips;
	@ViewInject(R.id.tips)
	private TextView mFunctionTips;
	@ViewInject(R.id.play_over_controller)
	private RelativeLayout mPlayOverController;
	@ViewInject(R.id.over_looper_btn)
	private ScaleButtonView mOverLooper;
	@ViewInject(R.id.over_replay_btn)
	private ScaleButtonView mOverReplay;

	@ViewInject(R.id.controller_panel)
	private RelativeLayout mControllerPanel;
	@ViewInject(R.id.controller_bottom_view)
	private RelativeLayout mControllerBottomView;
	@ViewInject(R.id.looper_btn)
	private ScaleButtonView mLooper;
	@ViewInject(R.id.play_btn)
	private ScaleButtonView mPlayAndPause;
	@ViewInject(R.id.play_mode_btn)
	private ScaleButtonView mPlayMode;
	@ViewInject(R.id.page_now)
	private TextView mCurrPage;
	@ViewInject(R.id.page_total)
	private TextView mTotalPages;
	@ViewInject(R.id.book_name)
	private TextView mBookName;

	/**
	 * isLooping restarts from page 1 on completion; setLooping(true) forces isAutoPlay on, and
	 * setAutoPlay(false) clears isLooping, so looping never runs in manual mode.
	 */
	private boolean isLooping = false;
	/**
	 * In auto mode checkTurnPage turns the page at each boundary; otherwise it pauses there.
	 */
	private boolean isAutoPlay = true;
	/**
	 * Set when narration ends or the user steps past the last page without looping; it blocks
	 * arrow-key flipping and hides the controller buttons.
	 */
	private boolean isPlayOver = false;
	/**
	 * True only after pause() or a key handler paused the narration; resume() does nothing unless
	 * it is set.
	 */
	private boolean isPause = false;
	@ViewInject(R.id.button_con)
	private LinearLayout mControllerButtonPanel;
	@ViewInject(R.id.over_getmore_btn)
	private ScaleButtonView mGetMore;
	private BaseScaleView readPageBeginButton;
	private PageAdapter mPageAdapter;
	private RelativeLayout mBookBaseInfo;
	/**
	 * Milliseconds the controller panel stays up; it is read once when mControllerPanelTimer is
	 * built below, so changing it later has no effect on that timer.
	 */
	private int CONTROLLER_PANEL_DISPLAY_TIME = 3000;
	/**
	 * True until the unzip thread reports completion; while true, nextPage shows the loading view
	 * and retries every 500 ms.
	 */
	private boolean mIsUnzipping = true;
	/**
	 * Set by the begin button and consumed by the first page selection after the cover, which
	 * starts playback. onPause and the home key clear it so a pending start is dropped.
	 */
	private boolean mBookStartPlay = false;
	private TextView mLanguage;
	private TextView mCateName;
	private AudioManager mAudioManager;
	private TextView mProductor;
	private ImageView mBookPic;
	/**
	 * Indicator currently drawn as selected; refreshIndicator resets it before highlighting the
	 * next one.
	 */
	private ImageView mCurrPageIndicator;

	/**
	 * False after a key-driven flip, which makes onPageSelected seek the audio to the shown page;
	 * checkTurnPage sets it true when it turns a page itself.
	 */
	private boolean mIsAutoTurnPage = true;
	/**
	 * Playback position in ms where the page after mIndex begins, or Integer.MAX_VALUE on the last
	 * page so no further turn fires.
	 */
	private int mNextPageTime = 0;
	/**
	 * Minimum gap in ms between two automatic turns; mLastTurnPageTime is also stamped when a seek
	 * completes, so no automatic turn follows a seek within 500 ms.
	 */
	private int mTurnPageLimitTime = 500;
	private long mLastTurnPageTime = 0;
	/**
	 * The adapter reads only this array's length: 1 (cover only) while extracting and mTotalCount
	 * + 1 afterwards.
	 */
	private String[] mPageData = { "" };
	/**
	 * Start time in seconds of each page, e.g. 4.2 means the page begins at 4200 ms; null when the
	 * time asset cannot be read.
	 */
	private float mTimes[] = null;
	
	private LinearLayout mMoreBookList;
	
	@ViewInject(R.id.over_more_book_list)
	private LinearLayout mOverMoreBookList;
	@ViewInject(R.id.over_more_book_title)
	private TextView mOverMoreBookTitle;

	private Animation mTipsVisibleAnim;
	private Animation mTipsInvisibleAnim;

	/** 获取当前可用音量最大值 **/
	int maxVolume = 0;
	/** 当前音量 **/
	int currentVolume = 0;

	/**
	 * Hides the volume bar 3 s after the last volume key; each change restarts it.
	 */
	private MyCount mc;

	/******** 音量条 ********/
	@ViewInject(R.id.sound_line_0)
	private ImageView sound_line_0;
	@ViewInject(R.id.sound_line_1)
	private ImageView sound_line_1;
	@ViewInject(R.id.sound_line_2)
	private ImageView sound_line_2;
	@ViewInject(R.id.sound_line_3)
	private ImageView sound_line_3;
	@ViewInject(R.id.sound_line_4)
	private ImageView sound_line_4;
	@ViewInject(R.id.sound_line_5)
	private ImageView sound_line_5;
	@ViewInject(R.id.sound_line_6)
	private ImageView sound_line_6;
	@ViewInject(R.id.sound_line_7)
	private ImageView sound_line_7;
	@ViewInject(R.id.sound_line_8)
	private ImageView sound_line_8;
	@ViewInject(R.id.sound_line_9)
	private ImageView sound_line_9;
	@ViewInject(R.id.sound_line_10)
	private ImageView sound_line_10;
	@ViewInject(R.id.sound_line_11)
	private ImageView sound_line_11;
	@ViewInject(R.id.sound_line_12)
	private ImageView sound_line_12;
	@ViewInject(R.id.sound_line_13)
	private ImageView sound_line_13;
	@ViewInject(R.id.sound_line_14)
	private ImageView sound_line_14;
	@ViewInject(R.id.sound_line_15)
	private ImageView sound_line_15;
	@ViewInject(R.id.sound_line_16)
	private ImageView sound_line_16;
	@ViewInject(R.id.sound_line_17)
	private ImageView sound_line_17;
	@ViewInject(R.id.sound_line_18)
	private ImageView sound_line_18;
	@ViewInject(R.id.sound_line_19)
	private ImageView sound_line_19;
	@ViewInject(R.id.sound_line_20)
	private ImageView sound_line_20;
	@ViewInject(R.id.sound_line_21)
	private ImageView sound_line_21;
	@ViewInject(R.id.sound_line_22)
	private ImageView sound_line_22;
	@ViewInject(R.id.sound_line_23)
	private ImageView sound_line_23;
	@ViewInject(R.id.sound_line_24)
	private ImageView sound_line_24;
	@ViewInject(R.id.sound_line_25)
	private ImageView sound_line_25;
	@ViewInject(R.id.sound_line_26)
	private ImageView sound_line_26;

	/**
	 * The 27 volume bar views, filled in onCreate; ImageViewSum holds their count.
	 */
	private ImageView[] imageViews = new ImageView[] {};

	private int ImageViewSum = 0;

	/**
	 * How many bars are lit, kept within 0..ImageViewSum.
	 */
	private int imageViewVis = 0;

	/**
	 * Hides the start image 5 s after onCreate; ticks are ignored.
	 */
	CountDownTimer mStartingTimer = new CountDownTimer(5000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			mStarting.setVisibility(View.GONE);
		}
	};

	private FlipViewPager.OnPageChangeListener mViewFlipListener = new FlipViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Position 0 is the cover; reaching it by any route stops audio and resets modes.
			if (position == 0) {
				goToCover();
			} else {
				// First arrival after the begin button: start narration from page 1 and show the
				// panel.
				if (mBookStartPlay) {
					mBookStartPlay = false;
					startPlay();
					showControllerPanel(true);
					Log.i(TAG, "duration = " + mMediaPlayer.getDuration());
				} else if (mIndex != (position - 1)) {
					// For a manual flip, stop polling, retarget mIndex and seek to the new page's
					// start; seekTo's completion restarts the polling.
					if (!mIsAutoTurnPage) {
						mHandler.removeMessages(MSG_NEED_TURNPAGE);
						mIndex = position - 1;
						// The last page has no following start time, so mNextPageTime is left for
						// checkTurnPage to set to Integer.MAX_VALUE.
						if ((mIndex + 1) < mTotalCount) {
							mNextPageTime = Math.round(mTimes[mIndex + 1] * 1000);
						}
						seekTo(mIndex);
					}
					showControllerPanel(false);
				}
				refreshIndicator(mIndex);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
	};

	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// Moves and retexts the tooltip only when a button gains focus, not when it loses
				// it.
				setFunctionTipsPos(v);
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT_INDICATOR:
				initIndicator();
				String strTotal = getString(R.string.player_page_total_tips);
				// The string resource carries a '?' placeholder that is replaced with the page
				// count.
				mTotalPages.setText(strTotal.replace("?", "" + mTotalCount));

				break;
			case MSG_LOADING_BOOK:
				nextPage();
				break;
			case MSG_HIDE_LOADING:
				showLoading(false);
				break;
			case MSG_UPDATE_FLIPVIEW:
				mPageAdapter.notifyDataSetChanged();
				break;
			case MSG_NEED_TURNPAGE:
				// Polling stops on the last page or the cover; otherwise it checks the position
				// and re-posts itself every 200 ms. With mTotalCount 5, polling ends once mIndex
				// reaches 4.
				if (mIndex < (mTotalCount - 1) && mFlipView.getCurrentItem() != 0) {
					checkTurnPage();
					sendEmptyMessageDelayed(MSG_NEED_TURNPAGE, 200);
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Auto-hides the controller panel; callers cancel and restart it to extend the display.
	 */
	CountDownTimer mControllerPanelTimer = new CountDownTimer(CONTROLLER_PANEL_DISPLAY_TIME, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			showControllerPanel(false);
		}
	};

	/**
	 * Shrinks and hides the focus tooltip 2 s after it was shown.
	 */
	CountDownTimer mFunctionTipsTimer = new CountDownTimer(2000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			mFunctionTips.startAnimation(mTipsInvisibleAnim);
			mFunctionTips.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Shrinks and hides the operation result tip 2 s after it was shown.
	 */
	CountDownTimer mFunctionResultTimer = new CountDownTimer(2000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			mOperationTips.startAnimation(mTipsInvisibleAnim);
			mOperationTips.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Start of extraction, used only for the duration log.
	 */
	long startTime = 0;
	/**
	 * unZipMedia calls this on its worker thread, once per extracted file with all false and once
	 * at the end with all true.
	 */
	ZipFileUtils.OnUnZipFileCompletedListener mOnUnZipFileCompletedListener = new ZipFileUtils.OnUnZipFileCompletedListener() {
		@Override
		public void OnUnZipFileCompleted(String file, boolean all) {
			if (all) {
				Log.i(TAG, "unzip end time : " + (System.currentTimeMillis() - startTime));
				mIsUnzipping = false;
				mHandler.sendEmptyMessage(MSG_HIDE_LOADING);

				// The pager now grows from the cover alone to the cover plus every page.
				mPageData = new String[mTotalCount + 1];
				mPageAdapter.setData(mPageData);
				mHandler.sendEmptyMessage(MSG_UPDATE_FLIPVIEW);

				// If begin was pressed during extraction, replace the pending 500 ms retry with an
				// immediate advance.
				if (mBookStartPlay) {
					mHandler.removeMessages(MSG_LOADING_BOOK);
					mHandler.sendEmptyMessage(MSG_LOADING_BOOK);
				}
			} else if (file != null) {
				// For a path such as /dir/fg.ext the key stored is "fg".
				String name = file.substring(file.lastIndexOf("/") + 1, file.lastIndexOf("."));
				try {
					mMp3List.put(name, file);
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
		}
	};
	/**
	 * Handles completion for both players.
	 */
	MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer player) {
			// The background player loops, so its completion is ignored unless the cover is
			// showing.
			if ((player == mBgMediaPlayer) && (mFlipView.getCurrentItem() != 0)) {
				return;
			}
			// Looping jumps back to page 1 without animation and restarts narration from the
			// beginning.
			if (isLooping) {
				mFlipView.setCurrentItem(1, false);
				startPlay();
			} else {
				// Without looping the book is marked over; the end screen appears only if the
				// cover isn't showing.
				isPlayOver = true;
				if (mFlipView.getCurrentItem() != 0) {
					showPlayOverController(true);
				}
			}
		}
	};
	/**
	 * After a seek, polling restarts and the turn timestamp is stamped, so the page change that
	 * caused the seek isn't followed at once by an automatic turn.
	 */
	MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer player) {
			mHandler.sendEmptyMessage(MSG_NEED_TURNPAGE);
			mLastTurnPageTime = System.currentTimeMillis();
		}
	};

	/**
	 * Dispatches clicks for the panel buttons, the end-screen buttons and the begin button; mode
	 * changes close the panel and resume playback.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.looper_btn:
				setLooping(!isLooping);
				showControllerPanel(false);
				resume();
				break;
			case R.id.play_btn:
				// Pausing keeps the panel open, since pause() cancels the hide timer.
				if (mMediaPlayer.isPlaying()) {
					pause();
				} else {
					showControllerPanel(false);
					resume();
					// The tip is shown only if resume() actually restarted playback, which needs
					// isPause to be set.
					if (mMediaPlayer.isPlaying()) {
						showOperationTips(getString(R.string.player_controller_set_play));
					}
				}
				break;
			case R.id.play_mode_btn:
				setAutoPlay(!isAutoPlay);
				showControllerPanel(false);
				resume();
				break;
			case R.id.over_looper_btn:
				setLooping(true);
				// and starts again, as replay does
			case R.id.over_replay_btn:
				mFlipView.setCurrentItem(1, false);
				startPlay();
				showPlayOverController(false);
				break;
			case R.id.readPageBeginButton:
				// Marks the start as pending and leaves the cover; nextPage waits while extraction
				// is still running.
				mBookStartPlay = true;
				nextPage();
				break;
			}
		}
	};

	/**
	 * Builds the UI, starts extraction and sets up players, animations, the volume bar and the
	 * home-key receiver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_page);
		mStartingTimer.start();

		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cover view is inflated here, before initStyle, initButton and initContent look up
		// its children.
		mBookBaseInfo = (RelativeLayout) factory.inflate(R.layout.read_page_book_detail, null);
		mMoreBookList = (LinearLayout) mBookBaseInfo.findViewById(R.id.more_book_list);

		initStyle();
		initButton();
		initListener();
		bitUtils = new BitmapUtils(this);
		bitUtils.configDiskCacheEnabled(false);
		initContent();
		// The adapter must exist before unZipMedia starts, because the worker thread calls setData
		// on it.
		mPageAdapter = new PageAdapter(this, mPageData);
		mFlipView.setAdapter(mPageAdapter);
		mFlipView.setOnPageChangeListener(mViewFlipListener);

		unZipMedia();
		initMediaPlayer();

		// Both tip animations scale around the view's horizontal centre and bottom edge, and fill
		// after so the end state stays in place.
		mTipsVisibleAnim = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 1.0f);
		mTipsVisibleAnim.setFillAfter(true);
		mTipsVisibleAnim.setDuration(200);
		mTipsInvisibleAnim = new ScaleAnimation(1f, 0f, 1f, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 1.0f);
		mTipsInvisibleAnim.setFillAfter(true);
		mTipsInvisibleAnim.setDuration(200);

		/****************** 音量 ***************************************/
		imageViews = new ImageView[] { sound_line_0, sound_line_1, sound_line_2, sound_line_3, sound_line_4,
				sound_line_5, sound_line_6, sound_line_7, sound_line_8, sound_line_9, sound_line_10, sound_line_11,
				sound_line_12, sound_line_13, sound_line_14, sound_line_15, sound_line_16, sound_line_17, sound_line_18,
				sound_line_19, sound_line_20, sound_line_21, sound_line_22, sound_line_23, sound_line_24, sound_line_25,
				sound_line_26 };
		// 27 bars, so bar counts run from 0 to 27.
		ImageViewSum = imageViews.length;
		/********************* 音量 ************************************/

		initSound();

		mc = new MyCount(3000, 100);

		// Unregistered in onDestroy.
		registerReceiver(mHomeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	private void initStyle() {
		// When the device brand property equals this literal, the more-book lists are hidden and
		// alternate backgrounds are used.
		if ("MI".equals(getSystemProperty("ro.product.brand"))) {
			mOverMoreBookTitle.setVisibility(View.GONE);
			mOverMoreBookList.setVisibility(View.GONE);
			mMoreBookList.setVisibility(View.INVISIBLE);
			mBookBaseInfo.setBackgroundResource(R.drawable.read_page_bg_all_miui);
			mPlayOverController.setBackgroundResource(R.drawable.over_bg_miui);
		}
	}

	/**
	 * Looks up cover detail views inside the inflated cover layout, not the activity layout.
	 */
	private void initContent() {
		mLanguage = (TextView) mBookBaseInfo.findViewById(R.id.bookDialogYY);
		mCateName = (TextView) mBookBaseInfo.findViewById(R.id.bookDialogleibie);
		mProductor = (TextView) mBookBaseInfo.findViewById(R.id.bookDialogCBS);
		mBookPic = (ImageView) mBookBaseInfo.findViewById(R.id.book_pic);
	}

	/**
	 * Only the three panel buttons get the focus listener that positions the tooltip.
	 */
	private void initListener() {
		mLooper.setOnClickListener(mOnClickListener);
		mPlayAndPause.setOnClickListener(mOnClickListener);
		mPlayMode.setOnClickListener(mOnClickListener);
		mGetMore.setOnClickListener(mOnClickListener);
		mOverReplay.setOnClickListener(mOnClickListener);
		mOverLooper.setOnClickListener(mOnClickListener);

		mLooper.setOnFocusChangeListener(mOnFocusChangeListener);
		mPlayAndPause.setOnFocusChangeListener(mOnFocusChangeListener);
		mPlayMode.setOnFocusChangeListener(mOnFocusChangeListener);
	}

	private void setFunctionTipsPos(View view) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFunctionTips.getLayoutParams();
		// Centres the tip over the button: a button at left 300 and 100 wide with a 160-wide tip
		// gives 300 + (100 - 160) / 2 = 270. A negative result falls back to a fixed margin.
		lp.leftMargin = view.getLeft() + (view.getWidth() - mFunctionTips.getWidth()) / 2;
		if (lp.leftMargin < 0) {
			lp.leftMargin = 467;
		}

		mFunctionTips.setLayoutParams(lp);

		// The text names what pressing the button would do, the opposite of the current state.
		switch (view.getId()) {
		case R.id.looper_btn:
			if (isLooping) {
				mFunctionTips.setText(getString(R.string.player_controller_onetime));
			} else {
				mFunctionTips.setText(getString(R.string.player_controller_looper));
			}
			break;
		case R.id.play_btn:
			if (mMediaPlayer.isPlaying()) {
				mFunctionTips.setText(getString(R.string.player_controller_pause));
			} else {
				mFunctionTips.setText(getString(R.string.player_controller_play));
			}
			break;
		case R.id.play_mode_btn:
			if (isAutoPlay) {
				mFunctionTips.setText(getString(R.string.player_controller_manulplay));
			} else {
				mFunctionTips.setText(getString(R.string.player_controller_autoplay));
			}
			break;
		default:
			break;
		}

		mFunctionTips.setVisibility(View.VISIBLE);
		mFunctionTips.startAnimation(mTipsVisibleAnim);
		// Restarts the 2 s hide timer.
		hideFunctionTips();
	}

	private void hideFunctionTips() {
		mFunctionTipsTimer.start();
	}

	/**
	 * index is zero-based; the label shows index + 1. If no indicator exists at index, the
	 * previous one is still reset and stays the remembered one.
	 */
	private void refreshIndicator(int index) {
		if (mCurrPageIndicator != null) {
			mCurrPageIndicator.setImageResource(R.drawable.progress_normal);
		}
		ImageView iv = (ImageView) mIndicator.getChildAt(index);
		if (iv != null) {
			iv.setImageResource(R.drawable.progress_selected);
			mCurrPageIndicator = iv;
		}

		String strNow = getString(R.string.player_page_now_tips);
		mCurrPage.setText(strNow.replace("?", "" + (index + 1)));
	}

	private void initIndicator() {
		// Returning at zero also keeps the width division below from dividing by zero.
		if (mTotalCount == 0) {
			return;
		}
		mIndicator.removeAllViews();

		int maxWidth = 1052;
		// Each bar gets an equal share after 19 px gaps: for 10 pages, (1052 - 190) / 10 = 86 px,
		// and only the first bar has no left margin.
		int width = (maxWidth - (mTotalCount * 19)) / mTotalCount;
		for (int i = 0; i < mTotalCount; i++) {
			LinearLayout.LayoutParams lp;
			if (i == 0) {
				lp = new LinearLayout.LayoutParams(width, 11);
				lp.setMargins(0, 0, 0, 0);
			} else {
				lp = new LinearLayout.LayoutParams(width, 11);
				lp.setMargins(19, 0, 0, 0);
			}
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(lp);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageResource(R.drawable.progress_normal);
			mIndicator.addView(iv);
		}
		refreshIndicator(mIndex);
	}

	/**
	 * The looper icon shows the mode a press would switch to.
	 */
	private void setLooping(boolean looping) {
		isLooping = looping;
		if (isLooping) {
			isAutoPlay = true;
			mLooper.setImageResource(R.drawable.onetime);
			showOperationTips(getString(R.string.player_controller_set_looper));
		} else {
			mLooper.setImageResource(R.drawable.looper);
			showOperationTips(getString(R.string.player_controller_set_onetime));
		}
	}

	/**
	 * Turning auto mode off also clears looping, because manual mode pauses at each page boundary.
	 */
	private void setAutoPlay(boolean auto) {
		isAutoPlay = auto;
		if (isAutoPlay) {
			mPlayMode.setImageResource(R.drawable.manual);
			showOperationTips(getString(R.string.player_controller_set_autoplay));
		} else {
			isLooping = false;
			mPlayMode.setImageResource(R.drawable.auto);
			showOperationTips(getString(R.string.player_controller_set_manulplay));
		}
	}

	private void showLoading(boolean show) {
		if (show) {
			if (mLoading.getVisibility() != View.VISIBLE) {
				mLoading.setVisibility(View.VISIBLE);
			}
		} else {
			// Hiding always sets INVISIBLE, so the view keeps its layout space.
			mLoading.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Called from the 200 ms poll. With mTimes {0, 4.2, 9} and mIndex 0 the boundary is 4200 ms;
	 * at position 4300 in auto mode mIndex becomes 1 and the pager moves to position 2.
	 */
	private void checkTurnPage() {
		if (mMediaPlayer != null) {
			int currTime = mMediaPlayer.getCurrentPosition();
			int index = mIndex + 1;
			if (index < mTotalCount) {
				mNextPageTime = Math.round(mTimes[index] * 1000);
			} else {
				mNextPageTime = Integer.MAX_VALUE;
			}

			Log.i(TAG, "currTime = " + currTime + ", NextPageTime = " + mNextPageTime + ", index = " + index);
			if (currTime >= mNextPageTime) {
				if (isAutoPlay) {
					long now = System.currentTimeMillis();
					// Debounces turns so two polls on either side of a boundary can't advance
					// twice within 500 ms.
					if ((now - mLastTurnPageTime) > mTurnPageLimitTime) {
						mIndex++;
						mIsAutoTurnPage = true;
						nextPage();
						mLastTurnPageTime = now;
					}
				} else {
					// In manual mode playback stops at the boundary; pause() acts only while
					// playing, so later polls do nothing until the user resumes.
					pause();
				}
			}

		}
	}

	/**
	 * Shows a result message and restarts its 2 s hide timer.
	 */
	private void showOperationTips(String tips) {
		mOperationTips.setText(tips);
		mOperationTips.setVisibility(View.VISIBLE);
		mOperationTips.startAnimation(mTipsVisibleAnim);
		mFunctionResultTimer.start();
	}

	/**
	 * Runs extraction on a new thread; mTotalCount and mTimes are written there and read later on
	 * the main thread.
	 */
	private void unZipMedia() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					mIsUnzipping = true;
					startTime = System.currentTimeMillis();
					Log.i(TAG, "unzip stat time : " + startTime);
					mTimes = getTime();
					mTotalCount = (null == mTimes ? 0 : mTimes.length);
					mHandler.sendEmptyMessage(MSG_INIT_INDICATOR);

					// Until extraction finishes the pager holds only the cover.
					mPageData = new String[1];
					mPageAdapter.setData(mPageData);
					mHandler.sendEmptyMessage(MSG_UPDATE_FLIPVIEW);

					ZipFileUtils zip = new ZipFileUtils();
					zip.setOnUnZipFileCompletedListener(mOnUnZipFileCompletedListener);
					// The narration asset is extracted before the background one; an asset that
					// fails to open is skipped.
					String[] filesName = new String[] { "music/fg.qzys3", "music/bg.qzys3" };
					AssetManager am = getAssets();
					InputStream is = null;
					for (String name : filesName) {
						is = null;
						try {
							is = am.open(name);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (is != null) {
							String filePath = zip.unZipFile(getApplicationContext(), is, name);

							if (filePath != null) {
								Log.i(TAG, "save " + filePath + " successful");
								if (mOnUnZipFileCompletedListener != null) {
									mOnUnZipFileCompletedListener.OnUnZipFileCompleted(filePath, false);
								}
							} else {
								Log.i(TAG, "save " + name + " failed");
							}
						}
					}

					// Completion is reported even if some assets failed; startPlay later shows an
					// error toast if the narration path is missing.
					if (mOnUnZipFileCompletedListener != null) {
						mOnUnZipFileCompletedListener.OnUnZipFileCompleted(null, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * The seek listener is what restarts page polling after every seek.
	 */
	private void initMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
		mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
	}

	/**
	 * Shares the completion listener, which ignores this player except on the cover.
	 */
	private void initBgMediaPlayer() {
		mBgMediaPlayer = new MediaPlayer();
		mBgMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mBgMediaPlayer.setOnCompletionListener(mOnCompletionListener);
	}

	/**
	 * Reads the time asset as comma-separated seconds: "0,4.2,9" gives {0, 4.2, 9}. Returns null
	 * on any read or parse failure, which leaves mTotalCount at 0.
	 */
	private float[] getTime() {
		try {
			InputStream is = getAssets().open("time.txt");
			String timeStr = ZipFileUtils.loadZipFile(is);
			if (timeStr != null) {
				String[] strArray = timeStr.split(",");
				int len = strArray.length;
				float[] fs = new float[len];
				for (int i = 0; i < len; i++) {
					fs[i] = Float.valueOf(strArray[i]);
				}
				return fs;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * index is the zero-based page. The loaded text keeps its first len - 20 characters plus its
	 * last 7 before Base64 decoding; a 100-character text yields characters 0..79 and 93..99. Any
	 * failure returns null, leaving the page view blank.
	 */
	private Bitmap getImage(int index) {
		Bitmap bitmap = null;
		try {
			AssetManager am = getAssets();
			InputStream is = am.open("images/" + index + ".qzys");
			String bitmapStr = ZipFileUtils.loadZipFile(is);
			if (bitmapStr != null) {
				int len = bitmapStr.length();
				String endStr = bitmapStr.substring(len - 7);
				byte[] data = Base64.decode(bitmapStr.substring(0, len - 20) + endStr);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Seeks narration to a page's start, e.g. 9.0 s becomes 9000 ms, and resumes if it was paused.
	 */
	private void seekTo(int index) {
		float fTime = mTimes[index];
		if (mMediaPlayer != null) {
			Log.i(TAG, "seekTo = " + fTime + " seconds");
			int millisecond = Math.round(fTime * 1000);
			mMediaPlayer.seekTo(millisecond);
			if (!mMediaPlayer.isPlaying()) {
				resume();
			}
		}
	}

	/**
	 * Resets and restarts the looping background track from its extracted file; errors are only
	 * logged.
	 */
	private void startPlayBg() {
		try {
			String url = mMp3List.get("bg");
			if (url != null) {
				if (mBgMediaPlayer == null) {
					initBgMediaPlayer();
				}
				mBgMediaPlayer.reset();
				mBgMediaPlayer.setLooping(true);
				File file = new File(url);
				FileInputStream fis = new FileInputStream(file);

				// MediaPlayer lets the caller close the descriptor once setDataSource returns, so
				// it is closed before prepare.
				try {
					mBgMediaPlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}

				mBgMediaPlayer.prepare();
				mBgMediaPlayer.start();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts narration from page 1: it resets the player, prepares the extracted file
	 * synchronously, starts the background track and begins page polling.
	 */
	private void startPlay() {
		try {
			if (mMediaPlayer == null) {
				initMediaPlayer();
			}
			String url = mMp3List.get("fg");
			Log.i("readpage", "" + url);
			// Without an extracted narration file, playback isn't started and a toast is shown.
			if (url == null || !(new File(url).exists())) {
				Toast.makeText(getBaseContext(), R.string.player_not_found_book_error, Toast.LENGTH_LONG).show();
				return;
			}
			mIndex = 0;
			// With mTimes {0, 4.2, 9} the first boundary is 4200 ms; a single-page book gets
			// Integer.MAX_VALUE.
			mNextPageTime = (mIndex + 1) < mTotalCount ? Math.round(mTimes[mIndex + 1] * 1000) : Integer.MAX_VALUE;

			mMediaPlayer.reset();
			File file = new File(url);
			FileInputStream fis = new FileInputStream(file);

			try {
				mMediaPlayer.setDataSource(fis.getFD());
			} finally {
				fis.close();
			}

			mMediaPlayer.prepare();
			refreshIndicator(mIndex);
			mMediaPlayer.start();
			startPlayBg();

			mHandler.sendEmptyMessage(MSG_NEED_TURNPAGE);

			isPlayOver = false;
			mPlayAndPause.setImageResource(R.drawable.pause);
			// If the panel is open, its hide countdown is restarted.
			if (mControllerPanel.getVisibility() == View.VISIBLE) {
				mControllerPanelTimer.cancel();
				mControllerPanelTimer.start();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void initButton() {
		readPageBeginButton = (BaseScaleView) mBookBaseInfo.findViewById(R.id.readPageBeginButton);
		// The begin button takes initial focus on the cover.
		readPageBeginButton.bringFocusToFront();
		readPageBeginButton.requestFocus();
		readPageBeginButton.setOnClickListener(mOnClickListener);
	}

	/**
	 * Moves the pager one item forward, or, while extraction runs, shows loading and retries in
	 * 500 ms, keeping at most one retry pending.
	 */
	private void nextPage() {
		if (mIsUnzipping) {
			showLoading(true);
			mHandler.removeMessages(MSG_LOADING_BOOK);
			mHandler.sendEmptyMessageDelayed(MSG_LOADING_BOOK, 500);
		} else {
			Log.i(TAG, "nextPage");
			mFlipView.setCurrentItem(mFlipView.getCurrentItem() + 1);
		}
	}

	/**
	 * Showing opens the panel with buttons, or without them once the book is over, for 3 s. Hiding
	 * always removes the buttons, but the panel itself stays in manual mode.
	 */
	private void showControllerPanel(boolean show) {
		if (show) {
			if (isPlayOver) {
				showControllerButton(false);
			} else {
				showControllerButton(true);
			}
			mControllerPanel.setVisibility(View.VISIBLE);
			mControllerPanelTimer.cancel();
			mControllerPanelTimer.start();
		} else {
			mFunctionTips.setVisibility(View.INVISIBLE);
			showControllerButton(false);
			if (isAutoPlay) {
				mControllerPanel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hiding the end screen brings the panel buttons back only if the book is still marked over.
	 */
	private void showPlayOverController(boolean show) {
		if (show) {
			showControllerButton(false);
			mPlayOverController.setVisibility(View.VISIBLE);
			mOverReplay.requestFocus();
		} else {
			mPlayOverController.setVisibility(View.GONE);
			if (isPlayOver) {
				showControllerButton(true);
			} else {
				showControllerButton(false);
			}
		}
	}

	/**
	 * Icons show the action a press would take, matching the tooltip texts.
	 */
	private void setControllerButtonState() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mPlayAndPause.setImageResource(R.drawable.pause);
		} else {
			mPlayAndPause.setImageResource(R.drawable.play);
		}
		if (isLooping) {
			mLooper.setImageResource(R.drawable.onetime);
		} else {
			mLooper.setImageResource(R.drawable.looper);
		}
		if (isAutoPlay) {
			mPlayMode.setImageResource(R.drawable.manual);
		} else {
			mPlayMode.setImageResource(R.drawable.auto);
		}
	}

	/**
	 * Switches the bottom area between a 163 px bar with focused buttons and a 58 px bar without
	 * them.
	 */
	private void showControllerButton(boolean show) {
		setControllerButtonState();
		if (show) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mControllerBottomView.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.height = 163;
			mControllerBottomView.setLayoutParams(lp);

			mControllerButtonPanel.setVisibility(View.VISIBLE);
			mPlayAndPause.requestFocus();
		} else {
			mControllerButtonPanel.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mControllerBottomView.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.height = 58;
			mControllerBottomView.setLayoutParams(lp);
		}
	}

	/**
	 * Drops any pending begin and pauses both players when the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		mBookStartPlay = false;
		mHandler.removeMessages(MSG_LOADING_BOOK);
		pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// resume() restarts only what pause() stopped, and never on the cover.
		if (mFlipView.getCurrentItem() != 0) {
			resume();
		}
		super.onResume();
	}

	/**
	 * Releases both players, recycles cached page bitmaps, clears pending messages and deletes
	 * extracted files under the book path.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mHomeKeyReceiver);
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mBgMediaPlayer != null) {
			mBgMediaPlayer.reset();
			mBgMediaPlayer.release();
			mBgMediaPlayer = null;
		}
		if (mImageView != null) {
			for (ImageView v : mImageView) {
				Drawable drawable = v.getDrawable();
				if (drawable != null && drawable instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
			}
			mImageView = null;
		}
		mHandler.removeCallbacksAndMessages(null);
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Directories and names ending in .mp3, in any case, are passed to the delete
				// helper.
				return pathname.isDirectory() ? true : pathname.getName().toLowerCase().endsWith(".mp3");
			}
		};
		Utils.deleteFile(new File(Constants.BOOK_PATH), filter);
	}

	/**
	 * Pauses both players; isPause and the play icon change only if narration was playing.
	 */
	private void pause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			isPause = true;
			mPlayAndPause.setImageResource(R.drawable.play);
			mFunctionTips.setText(getString(R.string.player_controller_play));
			mControllerPanelTimer.cancel();
		}
		if (mBgMediaPlayer != null && mBgMediaPlayer.isPlaying()) {
			mBgMediaPlayer.pause();
		}
	}

	/**
	 * Restarts narration and background together only after a recorded pause.
	 */
	private void resume() {
		if (isPause) {
			if (mMediaPlayer != null) {
				mMediaPlayer.start();
				isPause = false;
			}
			if (mBgMediaPlayer != null) {
				mBgMediaPlayer.start();
			}
			mPlayAndPause.setImageResource(R.drawable.pause);
		}
	}

	/**
	 * Returns to the cover: it stops both players, stops polling and resets to auto mode without
	 * looping. Because stop is used, the next start must go through startPlay, which resets and
	 * prepares again.
	 */
	private void goToCover() {
		mFlipView.setCurrentItem(0, false);
		mHandler.removeMessages(MSG_NEED_TURNPAGE);
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		if (mBgMediaPlayer != null && mBgMediaPlayer.isPlaying()) {
			mBgMediaPlayer.stop();
		}
		mIndex = 0;
		isAutoPlay = true;
		isLooping = false;
		isPlayOver = false;
		readPageBeginButton.setFocus();
		showControllerPanel(false);
		showPlayOverController(false);
	}

	@Override
	public void onBackPressed() {
		// An open panel or any book page goes back to the cover; only the cover itself leads to
		// exit.
		if (mControllerPanel.getVisibility() == View.VISIBLE) {
			goToCover();
		} else {
			if (mFlipView.getCurrentItem() != 0) {
				goToCover();
			} else {
				isExitApp();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Any key press on a book page restarts the panel's hide countdown while narration
			// plays; when paused the panel stays open.
			if ((mFlipView.getCurrentItem() != 0) && (mControllerPanel.getVisibility() == View.VISIBLE)) {
				mControllerPanelTimer.cancel();
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mControllerPanelTimer.start();
				}
			}
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (!mFlipView.isScrolling()) {
					int selected = mFlipView.getCurrentItem();
					// Right on the last page (pager position mTotalCount) either loops back to
					// page 1 and seeks to 0, or stops and shows the end screen.
					if (selected == mTotalCount && mTotalCount != 0) {
						if (isLooping) {
							mIsAutoTurnPage = false;
							mFlipView.setCurrentItem(1, false);
							if (mMediaPlayer != null) {
								mMediaPlayer.seekTo(0);
							}
						} else {
							if (mMediaPlayer != null) {
								mMediaPlayer.stop();
							}
							isPlayOver = true;
							showPlayOverController(true);
						}
						return true;
					}
					// Flipping forward needs the buttons hidden and the book not over; otherwise
					// the key falls through so focus can move between the panel buttons.
					if (selected != 0) {
						if (mControllerButtonPanel.getVisibility() == View.GONE && !isPlayOver) {
							if (selected != mTotalCount) {
								// Narration is paused before a manual flip; onPageSelected then
								// seeks to the new page, and seekTo resumes it.
								if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
									mMediaPlayer.pause();
									isPause = true;
								}
							}
							mIsAutoTurnPage = false;
							mFlipView.setCurrentItem(mFlipView.getCurrentItem() + 1, true);
							return true;
						}
						break;
					}
				}

				// Right is consumed on the cover and while the pager is scrolling.
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (!mFlipView.isScrolling()) {
					// Left flips back under the same conditions as right; polling stops first
					// because the page moves backwards.
					if (mFlipView.getCurrentItem() != 0 && mControllerButtonPanel.getVisibility() == View.GONE
							&& !isPlayOver) {
						if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
							mMediaPlayer.pause();
							isPause = true;
						}
						mIsAutoTurnPage = false;
						mHandler.removeMessages(MSG_NEED_TURNPAGE);
						mFlipView.setCurrentItem(mFlipView.getCurrentItem() - 1, true);
						return true;
					}
					break;
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// On a book page with buttons hidden and no end screen, select opens the panel and
				// pauses.
				if (mFlipView.getCurrentItem() != 0 && mControllerButtonPanel.getVisibility() == View.GONE
						&& mPlayOverController.getVisibility() != View.VISIBLE) {
					showControllerPanel(true);
					pause();
					return true;
				}

				break;
			// Up and down change the volume and still pass through to the default dispatch.
			case KeyEvent.KEYCODE_DPAD_DOWN:
	    		changeVolume(-1);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				changeVolume(1);
	    		break;
			default:
				break;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/***** 改变音量 *******/
	private void changeVolume(int unit) {
		/**
		 * 每点击一次,判断是否以处于显示音量条;
		 * **/
		if (mPlaySoundBg.getVisibility() != View.VISIBLE) {
	    	/*** 取出当前音量值**/
			float cur = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * ImageViewSum * 1.0f / maxVolume;
			// On the first press the bar count is derived from system volume, rounded up: with max
			// 15 and volume 7, 7 * 27 / 15 = 12.6 gives 13. Further presses while the bar is
			// visible step by unit within 0..27.
			int curVis = (int) Math.ceil(cur);
			imageViewVis = curVis;
		} else {
			imageViewVis += unit;
			imageViewVis = (imageViewVis >= ImageViewSum ? ImageViewSum : imageViewVis);
			imageViewVis = (imageViewVis < 0 ? 0 : imageViewVis);
		}
		setVolume(imageViewVis);
		mPlaySoundBg.setVisibility(View.VISIBLE);

		// Restarts the 3 s hide countdown.
		mc.start();
	}

	/***** 设置多少个显示 ******/
	private void setVolume(int vol) {
		// Maps bars back to stream volume, rounding up: 13 bars with max 15 gives ceil(7.22) = 8.
		// A round trip can therefore land on a different level than it started from.
		currentVolume = (int) Math.ceil(maxVolume * vol * 1.0f / ImageViewSum);
		int len = ImageViewSum;
		// Bars are lit from the end of the array: 13 bars lights indexes 14..26.
		for (int i = 0; i < len; i++) {
			if (i < len - vol) {
				imageViews[i].setVisibility(View.INVISIBLE);
			} else {
				imageViews[i].setVisibility(View.VISIBLE);
			}
		}
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

		// The mute icon appears only at zero bars.
		if (vol == 0) {
			mMuteVolume.setVisibility(View.VISIBLE);
		} else {
			mMuteVolume.setVisibility(View.INVISIBLE);
		}
	}

	/***** 初始化声音控制 ******/
	private void initSound() {
		// maxVolume is the divisor in changeVolume and the scale in setVolume.
		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a book page the first touch only reveals the panel and is consumed; touches while it
		// is open restart its hide countdown.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if ((mFlipView.getCurrentItem() != 0) && (mControllerPanel.getVisibility() != View.VISIBLE)) {
				showControllerPanel(true);
				return true;
			}
			if ((mFlipView.getCurrentItem() != 0) && (mControllerPanel.getVisibility() == View.VISIBLE)) {
				mControllerPanelTimer.cancel();
				mControllerPanelTimer.start();
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Builds a request parameter map with a fixed deviceType of "1" and the given values as they
	 * are.
	 */
	private Map<String, String> readInputParams(String userId, String cateId, String bookId, String counts) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceType", "1");
		params.put("userId", userId);
		params.put("cateId", cateId);
		params.put("bookId", bookId);
		params.put("counts", counts);
		return params;
	}

	/**
	 * Pager adapter whose count follows the length of the array given to setData; item 0 is the
	 * shared cover view and item i shows page i - 1.
	 */
	class PageAdapter extends PagerAdapter {
		private int mSize = 0;
		private String[] mData;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public PageAdapter(Context context) {
			this(context, null);
		}

		public PageAdapter(Context context, String[] data) {
			this.mData = data;
			// Only the length matters; a null array gives zero items.
			this.mSize = (this.mData == null) ? 0 : this.mData.length;
		}

		public void setData(String[] data) {
			this.mData = data;
			this.mSize = (this.mData == null) ? 0 : this.mData.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Items are the views themselves.
			return view == object;
		}

		@Override
		public int getCount() {
			return this.mSize;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View convertView = null;
			if (position == 0) {
				convertView = mBookBaseInfo;
			} else {
				// Page views are built once, decoded on first use and reused from mImageView
				// afterwards.
				ImageView v = getImageView(position - 1);
				if (v == null) {
					v = (ImageView) inflater.inflate(R.layout.readpage_item, null);
					v.setImageBitmap(getImage(position - 1));
					mImageView.add(v);
				}
				convertView = v;
			}
			// destroyItem keeps views attached, so adding one again can throw because it already
			// has a parent; the error is logged and the same view returned.
			try {
				container.addView(convertView);
			} catch (Exception e) {
				Log.i(TAG, "error message : " + e.getMessage());
			}

			return convertView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
	}

	/**
	 * Returns the cached view for a zero-based page, or null if that page hasn't been built yet.
	 */
	private ImageView getImageView(int position) {
		ImageView iv = null;
		int size = mImageView.size();
		if (position < size) {
			iv = mImageView.get(position);
		}

		return iv;
	}

	/**
	 * List adapter with a cover type at position 0 and an image type elsewhere; it decodes the
	 * page image on every getView call, with no caching.
	 */
	class ReadPageAdapter extends BaseAdapter {
		private String[] mData;
		private final int HOME_TYPE = 0;
		private final int BOOK_TYPE = 1;
		private final int TYPE_COUNT = 2;
		private LayoutInflater mLayoutInflater;

		public ReadPageAdapter(Context context) {
			this(context, null);
		}

		public ReadPageAdapter(Context context, String[] data) {
			this.mData = data;
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(String[] data) {
			this.mData = data;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			return (position == 0) ? HOME_TYPE : BOOK_TYPE;
		}

		@Override
		public int getCount() {
			return (mData == null ? 0 : mData.length);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (position == 0) {
				convertView = mBookBaseInfo;
			} else {
				// A recycled view is reused only if it is an ImageView, since the cover layout is
				// not one.
				if (convertView == null || !(convertView instanceof ImageView)) {
					convertView = mLayoutInflater.inflate(R.layout.readpage_item, null);
				}
				Bitmap bm = getImage(position - 1);
				((ImageView) convertView).setImageBitmap(bm);
			}

			return convertView;
		}
	}

	// 定义一个倒计时的内部类
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Hides the volume bar when the countdown ends.
		 */
		@Override
		public void onFinish() {
			// 如果计时器正常结束，则执行此代码
			mPlaySoundBg.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * On a close-system-dialogs broadcast whose reason is "homekey", it drops any pending begin
	 * and pauses, as onPause does.
	 */
	private class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {

		static final String SYSTEM_REASON = "reason";
		static final String SYSTEM_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (reason != null) {
					if (reason.equals(SYSTEM_HOME_KEY)) {
						mBookStartPlay = false;
						mHandler.removeMessages(MSG_LOADING_BOOK);
						pause();
					}
				}
			}
		}
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	HomeKeyEventBroadCastReceiver mHomeKeyReceiver = new HomeKeyEventBroadCastReceiver();
}
