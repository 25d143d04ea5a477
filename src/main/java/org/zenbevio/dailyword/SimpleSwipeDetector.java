package org.zenbevio.dailyword;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a long enough stroke over a view into a swipe call. Strokes shorter than the minimum are
 * left to the view, so a plain tap still reaches its click listener.
 */
public class SimpleSwipeDetector implements View.OnTouchListener {

	public interface SwipeInterface {
		void left2right(View v);

		void right2left(View v);

		void top2bottom(View v);

		void bottom2top(View v);
	}

	private static final float MIN_DISTANCE = 100;

	private final SwipeInterface swipeInterface;
	private float downX;
	private float downY;

	public SimpleSwipeDetector(SwipeInterface swipeInterface) {
		this.swipeInterface = swipeInterface;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return false;
		case MotionEvent.ACTION_UP:
			float deltaX = event.getX() - downX;
			float deltaY = event.getY() - downY;
			if (Math.abs(deltaX) >= Math.abs(deltaY) && Math.abs(deltaX) > MIN_DISTANCE) {
				if (deltaX > 0) {
					swipeInterface.left2right(v);
				} else {
					swipeInterface.right2left(v);
				}
				return true;
			}
			if (Math.abs(deltaY) > MIN_DISTANCE) {
				if (deltaY > 0) {
					swipeInterface.top2bottom(v);
				} else {
					swipeInterface.bottom2top(v);
				}
				return true;
			}
			return false;
		default:
			return false;
		}
	}
}
