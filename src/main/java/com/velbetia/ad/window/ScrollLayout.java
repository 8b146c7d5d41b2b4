/*
 * Horizontal pager. onMeasure gives every child exactly the container's size, and onLayout places
 * child i at i times the width, so page n starts at scrollX n × width. Touch handling intercepts
 * once a horizontal move passes the touch slop, follows the finger with scrollBy, and on release
 * picks a page from the fling velocity or the nearest page. snapToScreen animates there with a
 * Scroller that computeScroll steps on each frame. mCurScreen changes only through changeScreen,
 * which is where the listener is called.
 */
package com.velbetia.ad.window;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页容器：每个子视图占一屏宽，滑动后停在较近的一屏，快速滑动翻到前/后一屏。
 * 每次换屏（滑动或 setToScreen）都通知 OnViewChangeListener。
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Fling threshold in pixels per second, compared with the tracker's velocity computed over
	 * units of 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen = 0;
	private float mLastMotionX;
	/**
	 * True while a horizontal drag owns the gesture, so onInterceptTouchEvent takes the events
	 * away from the children.
	 */
	private boolean mDragging = false;
	private int mTouchSlop;
	private OnViewChangeListener mOnViewChangeListener;

	public interface OnViewChangeListener {
		public void OnViewChange(int view);
	}

	public ScrollLayout(Context context) {
		super(context);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child gets exactly the container's measured size, whatever size it asks for.
		int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Children sit side by side, one width each: with width 480, child 2 spans 960 to
			// 1440.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Re-aligns to the current page after layout, for example after a size change, but not
		// while an animation is moving the scroll.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	/**
	 * 直接切换到指定屏，超出范围时取最近的一屏
	 */
	public void setToScreen(int whichScreen) {
		whichScreen = clamp(whichScreen);
		// Stops any running animation so computeScroll does not drag the view away from the new
		// page.
		mScroller.forceFinished(true);
		// Uses the current width; before the first layout the width is 0, and onLayout later
		// aligns the scroll to mCurScreen.
		scrollTo(whichScreen * getWidth(), 0);
		changeScreen(whichScreen);
	}

	/**
	 * 平滑滑动到指定屏，超出范围时取最近的一屏
	 */
	public void snapToScreen(int whichScreen) {
		whichScreen = clamp(whichScreen);
		// Distance from the current scroll to the target page: width 480, scrollX 300 and target
		// page 1 give 480 − 300 = 180.
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// The duration is twice the distance in milliseconds, so 180 px takes 360 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
		// The page index changes when the animation starts, not when it ends.
		changeScreen(whichScreen);
	}

	private int clamp(int whichScreen) {
		// With no children this gives max(0, −1) = 0.
		return Math.max(0, Math.min(whichScreen, getChildCount() - 1));
	}

	private void changeScreen(int whichScreen) {
		// The listener fires only on a real change; snapping back to the same page is silent.
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (mOnViewChangeListener != null) {
				mOnViewChangeListener.OnViewChange(mCurScreen);
			}
		}
	}

	@Override
	public void computeScroll() {
		// Called by the framework while drawing; each step posts another invalidate until the
		// Scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch during an animation is taken over at once, so the finger can catch the
			// moving page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal distance counts; vertical moves leave the events with the children.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		default:
			// UP, CANCEL and any other action end interception.
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker is created on the first event of a gesture and recycled on UP or CANCEL.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touching down stops an animation so the page follows the finger from where it is.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger right (x grows) scrolls toward lower pages; the drag is not
			// limited to the page range, and release brings it back through clamp.
			scrollBy((int) (mLastMotionX - x), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A rightward fling (positive velocity) goes to the previous page and a leftward one
			// to the next, with clamp keeping both in range; slower releases take the nearest
			// page, so width 480 and scrollX 700 give (700 + 240) / 480 = 1.
			if (velocityX > SNAP_VELOCITY) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY) {
				snapToScreen(mCurScreen + 1);
			} else if (getWidth() > 0) {
				// 停在较近的一屏
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			// Returns the tracker to the pool; the next gesture obtains a new one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		// Always consumes the event, so the rest of the gesture keeps arriving here.
		return true;
	}
}
