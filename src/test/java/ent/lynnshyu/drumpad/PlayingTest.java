/*
 * Plays pads through the real engine and checks the samples that PlayedAudio caught. An instant
 * pad sounds within two slots of the touch and stops on release or on cancel. A loop pad waits in
 * READY for the bar start, plays its steps at their volumes and slot positions, and goes silent
 * after a second tap takes effect. Each test starts the activity with one track's sound loaded,
 * and stop pauses it afterwards so the play thread ends.
 */
package ent.lynnshyu.drumpad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;

import ent.lynnshyu.drumpad.engine.DrumPadSoundEngine;
import ent.lynnshyu.drumpad.engine.DrumPadTrack;
import ent.lynnshyu.drumpad.engine.DrumPadTrack.TrackState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayingTest {

	private ActivityController<DrumPadActivity> controller;
	private DrumPadActivity activity;

	@After
	public void stop() {
		controller.pause();
	}

	/**
	 * Loads sound 0 of the given type onto the pad; instant picks hold-to-play rather than the
	 * step sequence.
	 */
	private DrumPadTrack startWithSound(int index, int type, boolean instant) throws Exception {
		controller = TestUtil.start();
		activity = controller.get();
		activity.trackManager.loadTrackSound(index, type, 0);
		DrumPadTrack track = activity.trackManager.getTrack(index);
		track.instantControl = instant;
		return track;
	}

	/** Whether the sound, scaled as a track mixes it, starts at sample at. */
	private static boolean soundsAt(short[] out, int at, DrumPadTrack track, float volume) {
		for (int i = 0; i < 200; i++) {
			// Compares the first 200 samples exactly; running off the end of out counts as no
			// match.
			if (at + i >= out.length || out[at + i] != (short) (track.soundData[i] * track.trackVolume * volume)) return false;
		}
		return true;
	}

	@Test
	public void instantPadPlaysAtOnceWhileHeld() throws Exception {
		DrumPadTrack track = startWithSound(0, 1, true);
		View pads = activity.trackView;
		// Lets the engine write a few slots and then drops them, so out starts after the touch.
		Thread.sleep(20);
		PlayedAudio.take();
		TestUtil.touch(pads, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(TrackState.ON, track.trackState);
		Thread.sleep(50);
		short[] out = PlayedAudio.take();
		// first ends at the first non-zero sample, or at the last index if every sample is zero.
		int first = 0;
		while (first < out.length - 1 && out[first] == 0) first++;
		// At most the slot being filled goes out before the hit.
		assertTrue(first < 2 * DrumPadSoundEngine.samplesPerSlot);
		assertTrue(soundsAt(out, first, track, 1f));
		TestUtil.touch(pads, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(TrackState.OFF, track.trackState);

		// A gesture that a parent cancels while the pad is held releases it too.
		TestUtil.touch(pads, MotionEvent.ACTION_DOWN, 10, 10);
		// A CANCEL after DOWN must release the pad just as UP does.
		TestUtil.touch(pads, MotionEvent.ACTION_CANCEL, 10, 10);
		assertEquals(TrackState.OFF, track.trackState);
	}

	@Test
	public void loopPadStartsAtNextBarPlaysItsStepsAndStopsAtABar() throws Exception {
		DrumPadTrack track = startWithSound(1, 2, false);
		track.drumSequence[0] = 1f;
		track.drumSequence[8] = 0.5f;
		TestUtil.tapPad(activity, 1);
		assertEquals(TrackState.READY, track.trackState);
		// Cleared here so that the check below sees only the redraw caused by the change to ON.
		shadowOf(activity.trackView).clearWasInvalidated();
		PlayedAudio.take();
		TestUtil.waitFor(() -> track.trackState == TrackState.ON);
		// The play thread's message redraws the pads.
		assertTrue(shadowOf(activity.trackView).wasInvalidated());
		Thread.sleep(250);
		short[] out = PlayedAudio.take();
		// Each write is one slot: the steps sound at slot starts, 8 slots apart, at their volumes.
		int slot = DrumPadSoundEngine.samplesPerSlot, full = -1;
		// Scans slot starts for the full-volume first step and stops at the first one found.
		for (int s = 0; s * slot < out.length && full < 0; s++) {
			if (soundsAt(out, s * slot, track, 1f)) full = s;
		}
		assertTrue(full >= 0);
		// Step 8 comes 8 slots later at half volume, and step 0 sounds again 16 slots later, at
		// the next bar.
		assertTrue(soundsAt(out, (full + 8) * slot, track, 0.5f));
		assertTrue(soundsAt(out, (full + 16) * slot, track, 1f));

		TestUtil.tapPad(activity, 1);
		assertEquals(TrackState.READY, track.trackState);
		TestUtil.waitFor(() -> track.trackState == TrackState.OFF);
		// Drops what was written around the change to OFF, then checks that a later 50 ms holds
		// only zeros.
		Thread.sleep(20);
		PlayedAudio.take();
		Thread.sleep(50);
		for (short sample : PlayedAudio.take()) assertEquals(0, sample);
	}
}
