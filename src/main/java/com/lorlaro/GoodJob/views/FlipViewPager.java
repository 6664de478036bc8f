/*
 * Records the pager's scroll state from the page-change callbacks so that isScrolling can report
 * whether a drag or settle is under way. That state changes only after a listener has been set,
 * since only the wrapper installed there updates it.
 */
package com.lorlaro.GoodJob.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class FlipViewPager extends ViewPager {
	private int mScrollState = SCROLL_STATE_IDLE;

	public FlipViewPager(Context context) {
		super(context);
	}

	public FlipViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnPageChangeListener(final OnPageChangeListener listener) {
		// The wrapper forwards every callback to the given listener unconditionally, so the
		// listener must not be null.
		super.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				listener.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				mScrollState = state;
				listener.onPageScrollStateChanged(state);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		});
	}

	/**
	 * true while a page change is dragged or settling
	 */
	public boolean isScrolling() {
		return mScrollState != SCROLL_STATE_IDLE;
	}
}
