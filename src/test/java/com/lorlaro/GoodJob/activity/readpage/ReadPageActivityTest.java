/*
 * Drives ReadPageActivity under Robolectric from launch to teardown. It waits for the book to
 * decode on a background thread, presses the cover's begin button, and then steps the main looper
 * in 16 ms slices while settling the pager's scroll by hand. The assertions fix the behaviour of
 * narration-timed page turns, D-pad paging and seeking, the pause, looping and play-mode controls,
 * the volume meter, back and home handling, and deleting decoded audio on destroy. The timings
 * assume a three-page book whose narration reaches pages 2 and 3 at 2 and 4 seconds. Every test
 * launches first, because all helpers read the launched activity.
 */
package com.lorlaro.GoodJob.activity.readpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlaro.GoodJob.R;
import com.lorlaro.GoodJob.common.Constants;
import com.lorlaro.GoodJob.views.BaseScaleView;
import com.lorlaro.GoodJob.views.FlipViewPager;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReadPageActivityTest {
	/**
	 * The decoded book is written to this folder; the tests look for fg.mp3 and bg.mp3 in it and
	 * expect only the mp3s to be removed on destroy.
	 */
	private static final File BOOK = new File(Constants.BOOK_PATH, "com.lorlaro.GoodJob");
	/**
	 * Set by launch; every helper below reads mActivity, so a test must launch before using any of
	 * them.
	 */
	private ActivityController<ReadPageActivity> mController;
	private ReadPageActivity mActivity;

	/**
	 * The second MediaInfo argument is a zero preparation delay, so preparing a player takes no
	 * simulated time.
	 */
	@Before
	public void setUp() {
		// the host's part: Robolectric's MediaPlayer plays any file for 6 seconds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
	}

	private void launch() {
		// setup() takes the activity through create, start and resume and makes it visible, so
		// work started in those callbacks has begun when this returns.
		mController = Robolectric.buildActivity(ReadPageActivity.class).setup();
		mActivity = mController.get();
	}

	/** waits for the background decoding and handles what it sent */
	private void awaitBook() throws InterruptedException {
		FlipViewPager flip = mActivity.findViewById(R.id.flipView);
		// Polls in real time for up to 10 seconds because decoding runs off the main thread. The
		// adapter reaches 4 items, the cover plus three pages, once the book is ready. A timeout
		// simply falls through to the assertions.
		long end = System.currentTimeMillis() + 10000;
		while (flip.getAdapter().getCount() < 4 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// play(0) drains the messages the decoding thread posted to the main looper, so the
		// activity's views reflect the decoded book.
		play(0);
	}

	private void start() throws InterruptedException {
		launch();
		awaitBook();
		((BaseScaleView) view(R.id.readPageBeginButton)).getProxy().performClick();
		// The 600 ms let the turn to page 1 settle and leave the narration about 600 ms in.
		play(600);
	}

	/** lets time pass; Robolectric draws no frames, so the test draws the pager's and its scrolls settle */
	private void play(long millis) {
		FlipViewPager flip = view(R.id.flipView);
		// Worked example: play(600) runs 37 slices of 16 ms, then at t = 592 a last slice of
		// min(16, 8) = 8 ms, 600 ms in all. play(0) runs once with a zero advance and only drains
		// pending work.
		long t = 0;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - t)));
			shadowOf(Looper.getMainLooper()).idle();
			// computeScroll advances the pager's scroller, the step a drawn frame would take, so
			// page changes reach their target.
			flip.computeScroll();
			t += 16;
		} while (t < millis);
	}

	private <T extends View> T view(int id) {
		return mActivity.findViewById(id);
	}

	private int page() {
		return ((FlipViewPager) view(R.id.flipView)).getCurrentItem();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private MediaPlayer player(String name) {
		// Reads the activity's private player field by name, so renaming that field breaks these
		// tests at run time.
		return ReflectionHelpers.getField(mActivity, name);
	}

	private void key(int keyCode) {
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		// Both halves of the key press are sent and then the looper is drained, so handlers acting
		// on either half, and anything they post, have run.
		play(0);
	}

	private void assertNarrationAt(int millis) {
		int position = player("mMediaPlayer").getCurrentPosition();
		// Accepts any position from millis up to 600 ms later, so a seek target or stop point
		// matches whatever play time followed it.
		assertTrue("narration at " + position, position >= millis && position < millis + 600);
	}

	/** the book plays again from page 1, the play-over panel hidden */
	private void assertStartedAgain() {
		// Page 0 is the cover, so 1 is the book's first page.
		assertEquals(1, page());
		assertEquals("Page 1", text(R.id.page_now));
		assertTrue(player("mMediaPlayer").isPlaying());
		assertEquals(View.GONE, view(R.id.play_over_controller).getVisibility());
	}

	private static int resId(View imageView) {
		// Identifies the drawable an ImageView shows by the resource id Robolectric recorded when
		// loading it.
		return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launchShowsTheCoverAndDecodesTheBook() throws Exception {
		launch();
		awaitBook();
		assertEquals(0, page());
		assertTrue(view(R.id.readPageBeginButton).isShown());
		assertTrue(new File(BOOK, "fg.mp3").isFile());
		assertTrue(new File(BOOK, "bg.mp3").isFile());
		// The total comes from the decoded book, which has three pages behind the cover.
		assertEquals("3 pages", text(R.id.page_total));
	}

	@Test
	public void beginShowsLoadingWhileDecodingThenPlaysPageOne() throws Exception {
		// the decoding thread waits for the assets while the test holds them
		synchronized (RuntimeEnvironment.getApplication().getAssets()) {
			// Launching and pressing begin while the assets are held means the press arrives
			// before the book is ready, and that must show the loading view.
			launch();
			((BaseScaleView) view(R.id.readPageBeginButton)).getProxy().performClick();
			assertEquals(View.VISIBLE, view(R.id.loading).getVisibility());
		}
		// Leaving the block releases the assets so decoding can finish. The activity is then
		// expected to start page 1 by itself, with loading hidden.
		awaitBook();
		play(600);
		assertEquals(1, page());
		assertEquals(View.INVISIBLE, view(R.id.loading).getVisibility());
		assertTrue(player("mMediaPlayer").isPlaying());
		assertTrue(player("mBgMediaPlayer").isPlaying());
		assertEquals(View.VISIBLE, view(R.id.controller_panel).getVisibility());
		assertEquals("Page 1", text(R.id.page_now));
		LinearLayout indicator = view(R.id.page_indicator);
		assertEquals(3, indicator.getChildCount());
		assertEquals(R.drawable.progress_selected, resId(indicator.getChildAt(0)));
		assertEquals(R.drawable.progress_normal, resId(indicator.getChildAt(1)));
		FlipViewPager flip = view(R.id.flipView);
		Bitmap picture = null;
		// Finds the pager child whose left edge sits at the scroll position, which is the page on
		// screen. If none lines up, picture stays null and the last assertion throws.
		for (int i = 0; i < flip.getChildCount(); i++) {
			if (flip.getChildAt(i).getLeft() == flip.getScrollX()) {
				picture = ((BitmapDrawable) ((ImageView) flip.getChildAt(i)).getDrawable()).getBitmap();
			}
		}
		// The test book's first picture has a red top-left pixel.
		assertEquals(Color.RED, picture.getPixel(0, 0));
	}

	@Test
	public void narrationTurnsThePageAtItsTime() throws Exception {
		start();
		// start left the narration near 600 ms, so 1000 ms more put it at 1600, still on page 1.
		// Another 600 ms reach 2200, past the 2 s turn to page 2.
		play(1000);
		assertEquals(1, page());
		play(600);
		assertEquals(2, page());
		assertEquals("Page 2", text(R.id.page_now));
		LinearLayout indicator = view(R.id.page_indicator);
		assertEquals(R.drawable.progress_selected, resId(indicator.getChildAt(1)));
		assertEquals(R.drawable.progress_normal, resId(indicator.getChildAt(0)));
	}

	@Test
	public void dpadTurnsThePageAndSeeksTheNarration() throws Exception {
		start();
		// page 2 comes at 2 seconds, the controller's buttons hide at 3
		play(2500);
		// From page 2, right goes to page 3 and seeks the narration to page 3's start at 4000 ms,
		// while it keeps playing.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(3, page());
		assertNarrationAt(4000);
		assertTrue(player("mMediaPlayer").isPlaying());
		play(600);
		// Left from page 3 seeks back to page 2's start at 2000 ms.
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(2, page());
		assertEquals("Page 2", text(R.id.page_now));
		assertNarrationAt(2000);
	}

	@Test
	public void controllerPausesResumesAndSwitchesLoopingAndMode() throws Exception {
		start();
		// page 2 comes at 2 seconds, the controller's buttons hide at 3
		play(2500);
		// Enter pauses both players and brings back the controller with its buttons.
		key(KeyEvent.KEYCODE_ENTER);
		assertEquals(View.VISIBLE, view(R.id.controller_panel).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.button_con).getVisibility());
		assertFalse(player("mMediaPlayer").isPlaying());
		assertFalse(player("mBgMediaPlayer").isPlaying());

		// The play button toggles the narration and reports the new state in operationTips.
		view(R.id.play_btn).performClick();
		assertTrue(player("mMediaPlayer").isPlaying());
		assertEquals("Playing", text(R.id.operationTips));
		view(R.id.play_btn).performClick();
		assertFalse(player("mMediaPlayer").isPlaying());

		view(R.id.looper_btn).performClick();
		assertEquals("Looping on", text(R.id.operationTips));
		// While looping is on the icon is onetime, and when looping is off it is looper.
		assertEquals(R.drawable.onetime, resId(view(R.id.looper_btn)));
		view(R.id.looper_btn).performClick();
		assertEquals("Looping off", text(R.id.operationTips));
		assertEquals(R.drawable.looper, resId(view(R.id.looper_btn)));

		key(KeyEvent.KEYCODE_DPAD_CENTER);
		// After DPAD_CENTER, the loop button must accept focus and show its name in the tips view.
		assertTrue(view(R.id.looper_btn).requestFocus());
		assertEquals("Loop", text(R.id.tips));
		assertEquals(View.VISIBLE, view(R.id.tips).getVisibility());

		view(R.id.play_mode_btn).performClick();
		assertEquals("Manual play on", text(R.id.operationTips));
		// Manual mode shows the auto icon.
		assertEquals(R.drawable.auto, resId(view(R.id.play_mode_btn)));
		// in manual play the narration stops at the end of the page
		play(1000);
		assertFalse(player("mMediaPlayer").isPlaying());
		// The narration has stopped at 4000 ms, page 3's start, without turning from page 2.
		assertEquals(2, page());
		assertNarrationAt(4000);
		view(R.id.play_mode_btn).performClick();
		assertEquals("Auto play on", text(R.id.operationTips));
	}

	@Test
	public void endOfNarrationShowsPlayOverAndReplayStartsAgain() throws Exception {
		start();
		// 6000 ms pass the shadowed 6 s duration, so the narration completes and the play-over
		// panel appears with replay focused for the D-pad.
		play(6000);
		assertEquals(View.VISIBLE, view(R.id.play_over_controller).getVisibility());
		assertTrue(view(R.id.over_replay_btn).isFocused());
		view(R.id.over_replay_btn).performClick();
		play(600);
		assertStartedAgain();
	}

	@Test
	public void withLoopingTheBookStartsAgainByItself() throws Exception {
		start();
		// Looping is switched on before the end, so completion restarts the book from page 1 with
		// no panel shown.
		view(R.id.looper_btn).performClick();
		play(6000);
		assertStartedAgain();
	}

	@Test
	public void dpadRightOnTheLastPageEndsTheBookOrLoops() throws Exception {
		start();
		play(2500);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		play(600);
		assertEquals(3, page());
		// Right on the last page with looping off ends the book the same way the narration's end
		// does.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertFalse(player("mMediaPlayer").isPlaying());
		assertEquals(View.VISIBLE, view(R.id.play_over_controller).getVisibility());

		// the play-over panel's loop button turns looping on and starts again
		view(R.id.over_looper_btn).performClick();
		play(600);
		assertStartedAgain();
		// Looping turned on from the play-over panel also shows in the controller's loop icon.
		assertEquals(R.drawable.onetime, resId(view(R.id.looper_btn)));

		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		play(600);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		play(600);
		assertEquals(3, page());
		// With looping on, right on the last page wraps to page 1 and seeks the narration to 0.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, page());
		assertEquals("Page 1", text(R.id.page_now));
		assertNarrationAt(0);
	}

	@Test
	public void withLoopingDpadRightOnAPageTheNarrationReachedStartsAgain() throws Exception {
		start();
		view(R.id.looper_btn).performClick();
		// the narration turns a page only 500 ms of real time after its last turn
		play(1600);
		// Timeline: start leaves the narration at 600 ms, and 1600 ms more reach 2200 and page 2.
		// After the pause, 2200 ms more reach 4400 and page 3.
		assertEquals(2, page());
		Thread.sleep(500);
		play(2200);
		assertEquals(3, page());
		// Right on page 3 with looping on restarts from page 1 instead of going past the end.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertStartedAgain();
		LinearLayout indicator = view(R.id.page_indicator);
		assertEquals(R.drawable.progress_selected, resId(indicator.getChildAt(0)));
		Thread.sleep(500);
		// After the restart, the narration again turns to page 2, here at 2300 ms.
		play(2300);
		assertEquals(2, page());
	}

	@Test
	public void dpadUpAndDownChangeTheVolumeAndTheMeterHides() throws Exception {
		launch();
		AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 3, 0);
		// Integer division comes first: with a maximum of 15, max / 3 is 5, and ceil(5 * 27 / 15)
		// is 9 bars.
		int bars = (int) Math.ceil(max / 3 * 27f / max);
		// The first press only shows the meter at the current level; the second raises it by one
		// bar.
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(View.VISIBLE, view(R.id.play_sound_bg).getVisibility());
		assertEquals(bars, visibleBars());
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(bars + 1, visibleBars());
		// Bars map back to a volume by ceil(max * bars / 27). For a max of 15 and 10 bars, that is
		// ceil(5.56) = 6.
		assertEquals((int) Math.ceil(max * (bars + 1) / 27f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(View.INVISIBLE, view(R.id.mute_volume).getVisibility());
		// This makes bars + 2 presses, one more than the bars shown, so the level is pushed to
		// zero and held there.
		for (int i = 0; i <= bars + 1; i++) {
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		assertEquals(0, visibleBars());
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(View.VISIBLE, view(R.id.mute_volume).getVisibility());
		// The meter is expected to hide about 3 s after the last key.
		play(3100);
		assertEquals(View.INVISIBLE, view(R.id.play_sound_bg).getVisibility());
	}

	private int visibleBars() {
		LinearLayout meter = (LinearLayout) view(R.id.sound_line_0).getParent();
		int count = 0;
		for (int i = 0; i < meter.getChildCount(); i++) {
			count += meter.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return count;
	}

	@Test
	public void backReturnsToTheCoverThenAsksToLeave() throws Exception {
		start();
		// Manual mode is switched on so the test can check that back resets it.
		view(R.id.play_mode_btn).performClick();
		mActivity.onBackPressed();
		// Back during playback returns to the cover, stops both players and resets play mode and
		// looping to their defaults.
		assertEquals(0, page());
		assertFalse(player("mMediaPlayer").isPlaying());
		assertFalse(player("mBgMediaPlayer").isPlaying());
		assertEquals(R.drawable.manual, resId(view(R.id.play_mode_btn)));
		assertEquals(R.drawable.looper, resId(view(R.id.looper_btn)));

		// Back on the cover asks to exit. Cancelling leaves the activity running, and confirming
		// finishes it.
		mActivity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		play(0);
		assertFalse(dialog.isShowing());
		assertFalse(mActivity.isFinishing());
		mActivity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		play(0);
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void homeKeyPausesPlayback() throws Exception {
		start();
		Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// The same intent is reused because putExtra replaces the reason; only homekey is expected
		// to pause.
		mActivity.sendBroadcast(intent.putExtra("reason", "recentapps"));
		play(0);
		assertTrue(player("mMediaPlayer").isPlaying());
		mActivity.sendBroadcast(intent.putExtra("reason", "homekey"));
		play(0);
		assertFalse(player("mMediaPlayer").isPlaying());
		assertFalse(player("mBgMediaPlayer").isPlaying());
	}

	@Test
	public void touchOnAPageShowsTheController() throws Exception {
		start();
		play(2500);
		// At 3.1 s into the narration the controller panel has hidden itself, so the touch is what
		// brings it back.
		assertEquals(View.GONE, view(R.id.controller_panel).getVisibility());
		mActivity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, view(R.id.controller_panel).getVisibility());
	}

	@Test
	public void leavingDeletesTheDecodedMp3s() throws Exception {
		start();
		File note = new File(BOOK, "note.txt");
		// An unrelated file in the book folder must survive teardown, which removes only the
		// decoded mp3s.
		note.createNewFile();
		mController.pause().stop().destroy();
		assertFalse(new File(BOOK, "fg.mp3").exists());
		assertFalse(new File(BOOK, "bg.mp3").exists());
		assertTrue(note.exists());
	}

	@Test
	public void aBookOfOnePagePlaysItsNarration() throws Exception {
		launch();
		awaitBook();
		// what the book reads from a time.txt of "0"
		ReflectionHelpers.setField(mActivity, "mTimes", new float[] { 0 });
		ReflectionHelpers.setField(mActivity, "mTotalCount", 1);
		((BaseScaleView) view(R.id.readPageBeginButton)).getProxy().performClick();
		play(600);
		assertEquals(1, page());
		assertTrue(player("mMediaPlayer").isPlaying());
	}

	@Test
	public void missingNarrationShowsAToast() throws Exception {
		launch();
		awaitBook();
		// Removing the narration after decoding makes begin fail to find it, which must toast and
		// leave the player stopped.
		new File(BOOK, "fg.mp3").delete();
		// Android's idle player answers getDuration() with 0; Robolectric's needs media info for that
		shadowOf(player("mMediaPlayer")).doSetDataSource(DataSource.toDataSource("none"));
		((BaseScaleView) view(R.id.readPageBeginButton)).getProxy().performClick();
		play(600);
		assertEquals("The book's narration was not found", ShadowToast.getTextOfLatestToast());
		assertFalse(player("mMediaPlayer").isPlaying());
	}

	@Test
	public void brandMiHidesTheMoreBookListsAndUsesMiuiBackgrounds() throws Exception {
		// Overridden before launch, since the tests expect the brand to shape the layout as the
		// activity is created.
		ShadowSystemProperties.override("ro.product.brand", "MI");
		launch();
		assertEquals(View.GONE, view(R.id.over_more_book_title).getVisibility());
		assertEquals(View.GONE, view(R.id.over_more_book_list).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.more_book_list).getVisibility());
		View cover = (View) view(R.id.more_book_list).getParent();
		assertEquals(R.drawable.read_page_bg_all_miui, shadowOf(cover.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.over_bg_miui,
				shadowOf(view(R.id.play_over_controller).getBackground()).getCreatedFromResId());
	}
}
