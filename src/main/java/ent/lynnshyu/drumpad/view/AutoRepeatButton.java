/*
 * An ImageButton that repeats its click while held: after 900 ms of pressing it calls performClick
 * every 100 ms until it is released.
 */
package ent.lynnshyu.drumpad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import java.util.TimerTask;

public class AutoRepeatButton extends ImageButton {

	/**
	 * Runs only as a Runnable posted to the view's handler, never with a Timer. It re-posts itself
	 * for as long as the button stays pressed.
	 */
	private TimerTask mTask = new TimerTask() {
		@Override
		public void run() {
			if (isPressed()) {
				performClick();
				postDelayed(this, 100);
			}
		}
	};

	public AutoRepeatButton(Context context) {
		super(context);
	}

	public AutoRepeatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			postDelayed(mTask, 900);
		}
		// ACTION_CANCEL is not handled here, but the task stops by itself once isPressed turns
		// false.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			removeCallbacks(mTask);
		}
		return super.onTouchEvent(event);
	}

}
