/*
 * Robolectric tests that drive the track option dialog the way a user would. Each test first opens
 * the dialog for one pad through edit mode, then loads a sound by picking a type tab and a list
 * row. It then touches the dialog's custom widgets at computed coordinates and asserts on the
 * DrumPadTrack the activity's track manager holds and on the dialog's views. The controller,
 * activity and dialog fields are filled by openTrackDialog and then read by every helper.
 */
package ent.lynnshyu.drumpad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import ent.lynnshyu.drumpad.engine.DrumPadTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackOptionTest {

	private ActivityController<DrumPadActivity> controller;
	private DrumPadActivity activity;
	private Dialog dialog;

	@After
	public void stop() {
		// Each test must call openTrackDialog before this runs, because controller is assigned
		// only there.
		controller.pause();
	}

	private void openTrackDialog(int pad) throws Exception {
		controller = TestUtil.start();
		activity = controller.get();
		// Edit mode is switched on before the pad tap; the tests then expect that tap to select
		// the pad and open the track dialog.
		TestUtil.touch(activity.findViewById(R.id.toggleButtonEdit), MotionEvent.ACTION_DOWN, 1, 1);
		TestUtil.tapPad(activity, pad);
		// Pending main-looper work runs here so the dialog is shown before getLatestDialog fetches
		// it.
		TestUtil.idle();
		dialog = ShadowDialog.getLatestDialog();
	}

	private View find(int id) {
		return dialog.findViewById(id);
	}

	private void loadSound(int type, int sound) {
		((ViewGroup) find(R.id.typeSelector)).getChildAt(type).performClick();
		((ListView) find(R.id.listTrackSound)).performItemClick(null, sound, sound);
		// Idling lets the sound load finish, so the track fields read after this call are settled.
		TestUtil.idle();
	}

	/** A touch at the middle of segment index of a ToggleGroup of count segments. */
	private void toggle(int id, int index, int count) {
		View group = find(id);
		// For index 2 of 8 segments on an 800 px wide group, x = 2.5 * 800 / 8 = 250, the middle
		// of the third segment.
		TestUtil.touch(group, MotionEvent.ACTION_DOWN, (index + 0.5f) * group.getWidth() / count, group.getHeight() / 2f);
	}

	@Test
	public void editModeTouchSelectsPadAndOpensSoundPage() throws Exception {
		openTrackDialog(7);
		assertTrue(Global.editingDrumPad);
		assertEquals(7, Global.editingTrack);
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, find(R.id.panelTrackLoader).getVisibility());
		assertEquals(View.VISIBLE, find(R.id.loadSoundMessage).getVisibility());
		assertEquals(View.GONE, find(R.id.sequencerBar).getVisibility());
		assertFalse(find(R.id.buttonTrackUnload).isEnabled());
	}

	@Test
	public void pickingTypeThenSoundLoadsTheWavIntoTheTrack() throws Exception {
		openTrackDialog(2);
		loadSound(1, 1);
		DrumPadTrack track = activity.trackManager.getTrack(2);
		assertEquals(1, track.trackType);
		assertEquals(1, track.trackSoundIndex);
		assertTrue(track.loaded);
		assertTrue(track.instantControl);
		long bytes = activity.getAssets().openFd(activity.soundManager.getAssetFileName(1, 1)).getLength();
		// The expected length is the asset size minus 88, halved; a 1088 byte file gives 500.
		assertEquals((bytes - 88) / 2, track.soundLength);
		ListView list = (ListView) find(R.id.listTrackSound);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1, the loaded sound, is expected to carry the option_selected image.
		ImageView selected = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.singlelist_img);
		assertEquals(R.drawable.option_selected, shadowOf(selected.getDrawable()).getCreatedFromResId());
		assertTrue(find(R.id.buttonTrackUnload).isEnabled());
	}

	@Test
	public void volumeSliderInstantToggleAndUnload() throws Exception {
		openTrackDialog(0);
		loadSound(2, 0);
		DrumPadTrack track = activity.trackManager.getTrack(0);
		View slider = find(R.id.sliderTrackVolume);
		// The thumb is 70% of the slider width tall, and travel is the height left for it to move
		// in. Width 100 and height 300 give thumb 70 and travel 230.
		int thumb = (int) (slider.getWidth() * 0.7f), travel = slider.getHeight() - thumb;
		// Grab the thumb where volume 0.4 puts it and drag it to 0.8.
		float y = travel * 0.6f + thumb / 2f;
		// Robolectric lays out but does not draw; the thumb is placed when the slider draws.
		slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
		TestUtil.touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y);
		// Moving up by 0.4 of travel puts the thumb centre at travel * 0.2 + thumb / 2, which the
		// test reads as volume 0.8.
		TestUtil.touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f, y - travel * 0.4f);
		assertEquals(0.8f, track.trackVolume, 0.02f);

		// The track starts with instantControl on after a load, so this single touch turns it off.
		TestUtil.touch(find(R.id.toggleButtonTrackInstant), MotionEvent.ACTION_DOWN, 1, 1);
		assertFalse(track.instantControl);

		find(R.id.buttonTrackUnload).performClick();
		assertEquals(-1, track.trackType);
		assertFalse(track.loaded);
		assertFalse(find(R.id.buttonTrackUnload).isEnabled());
		assertEquals("音轨已卸载重置!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sequencerPagesStepsVolumesAndLoopFlag() throws Exception {
		openTrackDialog(0);
		loadSound(1, 0);
		// This holds the track's own array, so later touches show up in it; step s of page p sits
		// at p * 16 + s.
		float[] steps = activity.trackManager.getTrack(0).drumSequence;
		toggle(R.id.toggleGroupTrackMode, 1, 2);
		TestUtil.idle();
		assertEquals(View.GONE, find(R.id.panelTrackLoader).getVisibility());
		assertEquals(View.VISIBLE, find(R.id.drumSequencerView).getVisibility());
		toggle(R.id.toggleGroupSequencer, 2, 8);
		assertEquals(2, Global.editingSequence);

		View sequencer = find(R.id.drumSequencerView);
		// Width / 16 is integer division, so cell is a whole number of pixels. The slot band y
		// lies in the top 0.7 of a cell height.
		float cell = sequencer.getWidth() / 16, slotBand = cell * 0.7f;
		TestUtil.touch(sequencer, MotionEvent.ACTION_DOWN, 3.5f * cell, slotBand);
		// Step 3 of page 2 is index 35; turning it on sets its volume to 1.
		assertEquals(1f, steps[2 * 16 + 3], 0f);
		// A move within the slot band toggles nothing; a touch in an off step's bar sets nothing.
		TestUtil.touch(sequencer, MotionEvent.ACTION_MOVE, 3.5f * cell, slotBand);
		TestUtil.touch(sequencer, MotionEvent.ACTION_DOWN, 4.5f * cell, sequencer.getHeight() - 12);
		assertEquals(1f, steps[2 * 16 + 3], 0f);
		assertEquals(-1f, steps[2 * 16 + 4], 0f);
		// Near the bottom of the bar the volume goes to 0; it stays within 0..1.
		TestUtil.touch(sequencer, MotionEvent.ACTION_DOWN, 3.5f * cell, sequencer.getHeight() - 1);
		assertEquals(0f, steps[2 * 16 + 3], 0f);
		// Dragging to 70% of the height gives a volume strictly between 0.2 and 0.8.
		TestUtil.touch(sequencer, MotionEvent.ACTION_MOVE, 3.5f * cell, sequencer.getHeight() * 0.7f);
		assertTrue(steps[2 * 16 + 3] > 0.2f && steps[2 * 16 + 3] < 0.8f);
		TestUtil.touch(sequencer, MotionEvent.ACTION_DOWN, 3.5f * cell, slotBand);
		// A second touch in the slot band turns the step off again, back to -1.
		assertEquals(-1f, steps[2 * 16 + 3], 0f);

		View loopFlag = find(R.id.switcherLoopFlag);
		// Each touch moves the loop flag on to the next value, and after 8 it comes back to 1.
		for (int flag : new int[] {2, 4, 8, 1}) {
			TestUtil.touch(loopFlag, MotionEvent.ACTION_DOWN, 1, 1);
			assertEquals(flag, activity.trackManager.getTrack(0).loopFlag);
		}
	}
}
