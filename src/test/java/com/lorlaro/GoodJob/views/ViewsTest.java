/*
 * Exercises the custom views on their own. It covers ScaleView's title and label handling, and
 * BaseScaleView passing its proxy's events to its own listeners and scaling with focus. It also
 * covers ScaleButtonView scaling, both when inflated from the read page layout and when built in
 * code, and EditTextExt opening the soft keyboard on Enter. Scaling is checked by sampling the end
 * state of the view's running animation, so each view is given a fixed size first.
 */
package com.lorlaro.GoodJob.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorlaro.GoodJob.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	private static int resId(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** the horizontal scale that the view's running animation ends at */
	private static float endScale(View view) {
		Transformation t = new Transformation();
		view.getAnimation().setStartTime(0);
		view.getAnimation().getTransformation(10000, t);
		float[] values = new float[9];
		t.getMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private static void layout(View view) {
		// Exact specs of 200 by 100 give the view a real size before focus starts its animation.
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 100);
	}

	@Test
	public void scaleViewShowsImageTitleAndLabels() {
		ScaleView tile = (ScaleView) LayoutInflater.from(mContext).inflate(R.layout.scale_view, null);
		tile.setImage(R.drawable.play);
		assertEquals(R.drawable.play, resId(tile.getImage()));
		tile.setTitle("The Little Match Girl");
		assertEquals("The Little Match Girl", tile.getTitle().getText().toString());
		tile.showTitle(false);
		tile.showTitleBackground(false);
		assertEquals(View.GONE, tile.getTitle().getVisibility());
		assertEquals(View.GONE, tile.getTitleBackground().getVisibility());
		tile.showTitle(true);
		tile.showTitleBackground(true);
		assertEquals(View.VISIBLE, tile.getTitle().getVisibility());
		assertEquals(View.VISIBLE, tile.getTitleBackground().getVisibility());

		// Each row holds a label constant, the drawable it must show, and the RelativeLayout rule,
		// top or bottom alignment, that must be set on it.
		int[][] labels = {
				{ ScaleView.Label.ZHIHUIGUO_BUY, R.drawable.label_zhihuiguo_paied, RelativeLayout.ALIGN_PARENT_BOTTOM },
				{ ScaleView.Label.ZHIHUIGUO, R.drawable.label_zhihuiguo, RelativeLayout.ALIGN_PARENT_TOP },
				{ ScaleView.Label.PAIED, R.drawable.label_paied, RelativeLayout.ALIGN_PARENT_BOTTOM },
				{ ScaleView.Label.RECOMMAND, R.drawable.label_tuijian, RelativeLayout.ALIGN_PARENT_TOP },
				{ ScaleView.Label.NEW_BOOK, R.drawable.label_new, RelativeLayout.ALIGN_PARENT_TOP },
				{ ScaleView.Label.UNDOWNLOAD, R.drawable.label_undownload, RelativeLayout.ALIGN_PARENT_BOTTOM },
				{ ScaleView.Label.SPECIAL_OFFERS, R.drawable.label_tejie, RelativeLayout.ALIGN_PARENT_TOP },
				{ ScaleView.Label.PACKAGE_PAIED, R.drawable.label_package_buy, RelativeLayout.ALIGN_PARENT_TOP } };
		for (int[] label : labels) {
			tile.showLabel(label[0]);
			assertEquals(View.VISIBLE, tile.getLabel().getVisibility());
			assertEquals(label[1], resId(tile.getLabel()));
			int[] rules = ((RelativeLayout.LayoutParams) tile.getLabel().getLayoutParams()).getRules();
			// getRules is indexed by rule verb, and a set alignment rule holds
			// RelativeLayout.TRUE.
			assertEquals(RelativeLayout.TRUE, rules[label[2]]);
		}
		// An unknown label hides the label view while keeping its space.
		tile.showLabel(ScaleView.Label.UNKOWN);
		assertEquals(View.INVISIBLE, tile.getLabel().getVisibility());
	}

	@Test
	public void baseScaleViewPassesItsProxysEventsOnAndScalesWithFocus() {
		BaseScaleView button = new BaseScaleView(mContext);
		View other = new View(mContext);
		// A second focusable view in the same row gives focus somewhere to go, so the button's
		// loss of focus can be seen.
		other.setFocusable(true);
		other.setFocusableInTouchMode(true);
		LinearLayout row = new LinearLayout(mContext);
		row.addView(button);
		row.addView(other);
		layout(button);
		List<Object> seen = new ArrayList<Object>();
		// The listeners are set on the button but fire from its proxy. Each records the view it is
		// handed, and losing focus records null.
		button.setOnClickListener(v -> seen.add(v));
		button.setOnFocusChangeListener((v, hasFocus) -> seen.add(hasFocus ? v : null));
		button.setOnTouchListener((v, event) -> seen.add(v));

		button.setFocus();
		assertTrue(button.getProxy().isFocused());
		assertTrue(endScale(button) > 1f);
		button.getProxy().performClick();
		button.getProxy().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		other.requestFocus();
		assertEquals(1f, endScale(button), 0.001f);
		// Trace: setFocus adds the button, the click and the touch add it twice more, and moving
		// focus to other adds null, for four entries.
		assertEquals(4, seen.size());
		for (Object view : seen.subList(0, 3)) {
			assertSame(button, view);
		}
		assertEquals(null, seen.get(3));
	}

	@Test
	public void scaleButtonViewScalesUpOnFocusAndBack() {
		View page = LayoutInflater.from(mContext).inflate(R.layout.read_page, null);
		// The replay button sits in the play-over panel, which is shown here so its buttons can
		// take focus.
		page.findViewById(R.id.play_over_controller).setVisibility(View.VISIBLE);
		// ImageButtons take focus out of touch mode, as in a window driven by a D-pad
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(page);
		ScaleButtonView button = page.findViewById(R.id.over_replay_btn);
		layout(button);
		assertTrue(button.requestFocus());
		assertTrue(endScale(button) > 1f);
		// Moving focus to the neighbouring button is expected to animate the replay button back to
		// scale 1.
		page.findViewById(R.id.over_looper_btn).requestFocus();
		assertEquals(1f, endScale(button), 0.001f);

		// a button made in code scales the same way
		ScaleButtonView made = new ScaleButtonView(mContext);
		((ViewGroup) button.getParent()).addView(made);
		layout(made);
		assertTrue(made.requestFocus());
		assertTrue(endScale(made) > 1f);
	}

	@Test
	public void editTextExtOpensTheKeyboardOnEnter() {
		EditTextExt input = new EditTextExt(mContext);
		// The view sets its own background selector even when built from code with no attributes.
		assertEquals(R.drawable.base_input_selector, shadowOf(input.getBackground()).getCreatedFromResId());
		// Enter on key down is consumed and is expected to show the soft keyboard.
		assertTrue(input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}
}
