package com.lorlaro.GoodJob.activity.readpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.lorlaro.GoodJob.R;
import com.lorlaro.GoodJob.common.Constants;
import com.lorlaro.GoodJob.views.FlipViewPager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ReadPageActivityTest {
	private ReadPageActivity mActivity;

	@Before
	public void setUp() throws Exception {
		// the host's part: Robolectric's MediaPlayer plays any file for 6 seconds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
		mActivity = Robolectric.buildActivity(ReadPageActivity.class).setup().get();
		FlipViewPager flip = mActivity.findViewById(R.id.flipView);
		long end = System.currentTimeMillis() + 10000;
		while (flip.getAdapter().getCount() < 4 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchShowsTheCoverAndDecodesTheBook() {
		FlipViewPager flip = mActivity.findViewById(R.id.flipView);
		assertEquals(0, flip.getCurrentItem());
		File book = new File(Constants.BOOK_PATH, "com.lorlaro.GoodJob");
		assertTrue(new File(book, "fg.mp3").isFile());
		assertTrue(new File(book, "bg.mp3").isFile());
		assertEquals("3 pages", ((TextView) mActivity.findViewById(R.id.page_total)).getText().toString());
	}
}
