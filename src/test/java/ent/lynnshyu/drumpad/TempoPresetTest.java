/*
 * Checks the tempo and preset dialogs on a started activity. Tempo clicks and held repeats stay
 * within the tempo's limits and refresh the button, the dialog and the engine. A saved preset
 * appears in the list and restores the tempo and every track field. The bundled preset is copied
 * and loads its beat. A too-short file fails to load, and delete mode removes the tapped row.
 * Saving fails once the preset folder is gone. Rows are found by the file's position in the folder
 * listing, which takes the list to show files in that order.
 */
package ent.lynnshyu.drumpad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ent.lynnshyu.drumpad.engine.DrumPadSoundEngine;
import ent.lynnshyu.drumpad.engine.DrumPadTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TempoPresetTest {

	private ActivityController<DrumPadActivity> controller;
	private DrumPadActivity activity;
	private File folder;

	@Before
	public void start() throws Exception {
		controller = TestUtil.start();
		activity = controller.get();
		folder = new File(activity.storageManager.getDrumPadPresetPath());
	}

	@After
	public void stop() {
		controller.pause();
	}

	private Dialog open(int control) {
		activity.findViewById(control).performClick();
		// Runs the queued main-thread work so the dialog is showing before it is read.
		TestUtil.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private int rowOf(String name) {
		// Takes the row index to be the file's position in File.list, or -1 if the file is absent.
		return Arrays.asList(folder.list()).indexOf(name);
	}

	/** Taps the preset's row: it loads on its own thread, then shows a toast on the main thread. */
	private void tapRow(Dialog dialog, String name) throws Exception {
		int toasts = ShadowToast.shownToastCount();
		((ListView) dialog.findViewById(R.id.listPreset)).performItemClick(null, rowOf(name), rowOf(name));
		// Loading ends with a toast, so waiting for one more toast than before waits out the
		// loading thread.
		TestUtil.waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}

	@Test
	public void tempoStepsWithinBoundsAndRepeatsWhileHeld() {
		Dialog dialog = open(R.id.buttonTempo);
		View plus = dialog.findViewById(R.id.tempoPlus), minus = dialog.findViewById(R.id.tempoMinus);
		plus.performClick();
		assertEquals(121, Global.tempo);
		assertEquals("121", ((TextView) activity.findViewById(R.id.buttonTempo)).getText().toString());
		assertEquals("121", ((TextView) dialog.findViewById(R.id.tempoIndicator)).getText().toString());
		// The engine is retimed too: (int) (60f / 121 * 22050f / 4) = 2733 samples per slot.
		assertEquals((int) (60f / 121 * 22050f / 4), DrumPadSoundEngine.samplesPerSlot);
		minus.performClick();
		assertEquals(120, Global.tempo);

		// Held: a click after 900 ms, then every 100 ms, and one on release.
		TestUtil.touch(plus, MotionEvent.ACTION_DOWN, 5, 5);
		// Within 1150 ms the repeat fires at 900, 1000 and 1100 ms, taking 120 to 123; the release
		// adds the fourth.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1150));
		assertEquals(123, Global.tempo);
		TestUtil.touch(plus, MotionEvent.ACTION_UP, 5, 5);
		TestUtil.idle();
		assertEquals(124, Global.tempo);

		// 160 is the upper limit and 90 the lower, so a step beyond either leaves the tempo
		// unchanged.
		Global.tempo = 160;
		plus.performClick();
		assertEquals(160, Global.tempo);
		Global.tempo = 90;
		minus.performClick();
		assertEquals(90, Global.tempo);
		// The button still refreshes when the tempo stays at its limit, since it showed another
		// value before.
		assertEquals("90", ((TextView) activity.findViewById(R.id.buttonTempo)).getText().toString());
	}

	@Test
	public void savedPresetListsAndLoadsBackEveryField() throws Exception {
		DrumPadTrack track = activity.trackManager.getTrack(3);
		activity.trackManager.loadTrackSound(3, 5, 1);
		// Every saved field gets a non-default value, including the last of the 128 steps, so any
		// field that is not saved and loaded back shows up.
		track.trackVolume = 0.7f;
		track.loopFlag = 4;
		track.instantControl = true;
		track.drumSequence[0] = 1f;
		track.drumSequence[127] = 0.3f;
		Global.tempo = 133;
		Dialog dialog = open(R.id.buttonPreset);
		ListView list = (ListView) dialog.findViewById(R.id.listPreset);
		int before = list.getAdapter().getCount();
		dialog.findViewById(R.id.buttonSavePreset).performClick();
		assertEquals("成功保存预置", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, list.getAdapter().getCount());
		Calendar now = Calendar.getInstance();
		// Saved preset names start with year-month-, with the month counted from 1 and not padded.
		String prefix = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-";
		String saved = Arrays.stream(folder.list()).filter(n -> n.startsWith(prefix)).findFirst().get();

		// Clears the tracks and changes the tempo, so the load has to restore each of them.
		activity.trackManager.resetAll();
		Global.tempo = 100;
		tapRow(dialog, saved);
		assertEquals("成功载入预置", ShadowToast.getTextOfLatestToast());
		assertEquals(133, Global.tempo);
		assertEquals("133", ((TextView) activity.findViewById(R.id.buttonTempo)).getText().toString());
		assertEquals(5, track.trackType);
		assertEquals(1, track.trackSoundIndex);
		assertTrue(track.loaded);
		assertEquals(0.7f, track.trackVolume, 0f);
		assertEquals(4, track.loopFlag);
		assertTrue(track.instantControl);
		float[] steps = new float[128];
		// Steps that were never set load back as -1.
		Arrays.fill(steps, -1f);
		steps[0] = 1f;
		steps[127] = 0.3f;
		assertArrayEquals(steps, track.drumSequence, 0f);
		// Pad 4 was never set, and it stays without a type after the load.
		assertEquals(-1, activity.trackManager.getTrack(4).trackType);
	}

	@Test
	public void bundledPresetIsCopiedAndLoadsItsBeat() throws Exception {
		Dialog dialog = open(R.id.buttonPreset);
		// BasicBeat was copied into the folder when the activity started.
		assertTrue(rowOf("BasicBeat") >= 0);
		tapRow(dialog, "BasicBeat");
		assertEquals(110, Global.tempo);
		DrumPadTrack kick = activity.trackManager.getTrack(0);
		assertEquals(1, kick.trackType);
		assertTrue(kick.loaded);
		assertFalse(kick.instantControl);
		// Its kick pad has a full-volume hit at step 8.
		assertEquals(1f, kick.drumSequence[8], 0f);
		assertEquals(2, activity.trackManager.getTrack(1).trackType);
	}

	@Test
	public void shortFileFailsToLoadAndDeleteModeDeletesTheTappedRow() throws Exception {
		// Ten bytes, too short to load as a preset.
		try (FileOutputStream out = new FileOutputStream(new File(folder, "short"))) {
			out.write(new byte[10]);
		}
		Dialog dialog = open(R.id.buttonPreset);
		ListView list = (ListView) dialog.findViewById(R.id.listPreset);
		tapRow(dialog, "short");
		assertEquals("载入预置失败", ShadowToast.getTextOfLatestToast());

		TestUtil.touch(dialog.findViewById(R.id.toggleButtonPresetDeleting), MotionEvent.ACTION_DOWN, 1, 1);
		// Delete mode shows each row's delete image.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.singlelist_preset_img).getVisibility());
		// In delete mode a tap deletes the row's file, and the list shrinks to match the folder.
		list.performItemClick(null, rowOf("short"), 0);
		assertFalse(new File(folder, "short").exists());
		assertEquals(folder.list().length, list.getAdapter().getCount());
		assertTrue(new File(folder, "BasicBeat").exists());
	}

	@Test
	public void savingWithoutTheFolderShowsTheFailureToast() {
		Dialog dialog = open(R.id.buttonPreset);
		// Empties the folder so that it can be deleted; saving then has nowhere to write.
		for (File file : folder.listFiles()) file.delete();
		assertTrue(folder.delete());
		dialog.findViewById(R.id.buttonSavePreset).performClick();
		assertEquals("预置保存失败", ShadowToast.getTextOfLatestToast());
	}
}
