/*
 * Helpers shared by the tests. start resets shared state, builds the activity through resume and
 * waits until the play thread has written twice. waitFor polls a condition while running the main
 * looper's queue. touch and tapPad send single MotionEvents straight to a view.
 */
package ent.lynnshyu.drumpad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the activity as the launcher does, and touches its views as a finger would. */
class TestUtil {

	static ActivityController<DrumPadActivity> start() throws InterruptedException {
		// Global's fields are static and outlive each test's activity, so they are set back first.
		Global.tempo = 120;
		Global.editingDrumPad = false;
		PlayedAudio.whileRecording = false;
		ActivityController<DrumPadActivity> controller = Robolectric.buildActivity(DrumPadActivity.class).setup();
		// The engine plays from its first slot written; once a second one is, it can be stopped.
		int writes = PlayedAudio.writes;
		// Polls PlayedAudio.writes, which goes up on every AudioTrack write the play thread makes.
		waitFor(() -> PlayedAudio.writes > writes + 1);
		return controller;
	}

	/** Waits, running what the main thread is sent meanwhile, until the condition holds. */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Gives up after about 1000 rounds of 10 ms without failing, so callers that need the
		// condition assert it afterwards.
		for (int i = 0; i < 1000; i++) {
			idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(10);
		}
	}

	/** Runs what the main thread has queued (layout, redraws, posted work). */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and the event time are both now, and metaState is 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger down and up on the pad at index (6 columns, 3 rows). */
	static void tapPad(DrumPadActivity activity, int index) {
		View pads = activity.trackView;
		// Aims at the centre of the pad. For index 7, that is column 1 and row 1: x = 1.5 × width
		// / 6 and y = 1.5 × height / 3.
		float x = (index % 6 + 0.5f) * pads.getWidth() / 6, y = (index / 6 + 0.5f) * pads.getHeight() / 3;
		touch(pads, MotionEvent.ACTION_DOWN, x, y);
		touch(pads, MotionEvent.ACTION_UP, x, y);
	}
}
