/*
 * Checks ScrollLayout paging on a 480 by 800 layout of three children, where screen n sits at
 * scroll x n × 480, and checks the clamping of CustomIndicator. Slow drags snap to the nearer
 * screen, quick flings move one screen in their direction, and setToScreen clamps its argument.
 * The change listener's record shows exactly which screen changes were reported.
 */
package com.velbetia.ad.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollLayoutTest {
	private Application app;
	private ScrollLayout pager;
	/**
	 * Each OnViewChange appends the new screen index, so the tests compare the whole sequence.
	 */
	private final List<Integer> changes = new ArrayList<Integer>();

	@Before
	public void pager() {
		app = RuntimeEnvironment.getApplication();
		pager = new ScrollLayout(app);
		for (int i = 0; i < 3; i++) {
			pager.addView(new View(app));
		}
		// Measuring and laying out fix the width at 480, which the screen positions and snapping
		// depend on.
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 800);
		pager.SetOnViewChangeListener(new ScrollLayout.OnViewChangeListener() {
			@Override
			public void OnViewChange(int view) {
				changes.add(view);
			}
		});
	}

	/** A horizontal swipe from one x to another in ten steps over the given milliseconds. */
	private void swipe(float fromX, float toX, long millis) {
		// Every event shares the down time. Ten moves are spaced evenly: from 400 to 250 over 2000
		// ms, each step is 15 px and 200 ms, ending with the up at toX.
		long down = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + millis * i / 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, 400, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, toX, 400, 0));
	}

	@Test
	public void slowSwipeSnapsToTheNearerScreen() {
		// 150 px in 2 s is slow and less than half of 480, so the pager stays on screen 0; 300 px
		// is more than half and snaps to screen 1.
		swipe(400, 250, 2000);
		assertEquals(0, pager.getCurScreen());
		swipe(400, 100, 2000);
		assertEquals(1, pager.getCurScreen());
		assertEquals("[1]", changes.toString());
	}

	@Test
	public void flingTurnsOneScreenInItsDirectionWithinTheEnds() {
		// 60 px in 50 ms is a fling, which moves one screen even though the drag is short.
		swipe(300, 240, 50);
		assertEquals(1, pager.getCurScreen());
		swipe(100, 20, 50);
		// A second left fling from the last screen stays at 2 and adds no change entry.
		swipe(100, 20, 50);
		assertEquals(2, pager.getCurScreen());
		swipe(200, 260, 50);
		assertEquals(1, pager.getCurScreen());
		assertEquals("[1, 2, 1]", changes.toString());
	}

	@Test
	public void setToScreenClampsAndTellsEveryChange() {
		pager.setToScreen(2);
		// Screen 2 is at 2 × 480 = 960.
		assertEquals(960, pager.getScrollX());
		// 7 clamps to 2, the current screen, so no change is reported; -1 clamps to 0, which is
		// reported.
		pager.setToScreen(7);
		pager.setToScreen(-1);
		assertEquals(0, pager.getScrollX());
		assertEquals("[2, 0]", changes.toString());
	}

	@Test
	public void indicatorClampsItsPosition() {
		Drawable normal = new ColorDrawable(0xffbdbdbd);
		Drawable selected = new ColorDrawable(0xffff9800);
		CustomIndicator dots = new CustomIndicator.Builder(app).setCount(3).setImageSrc(normal, selected).create();
		// 5 clamps to the last dot, index 2, and -2 below clamps to the first.
		dots.setCurrentPosition(5);
		assertSame(selected, dots.getChildAt(2).getBackground());
		assertSame(normal, dots.getChildAt(0).getBackground());
		dots.setCurrentPosition(-2);
		assertSame(selected, dots.getChildAt(0).getBackground());
		assertSame(normal, dots.getChildAt(2).getBackground());
		// as a layout inflates it: no dots
		assertEquals(0, new CustomIndicator(app, null).getChildCount());
	}
}
