/*
 * Starts the activity and checks what it builds: pads laid out, track 17 present, the engine
 * running at 2756 samples per slot for tempo 120, each dialog opening, and the engine stopping on
 * pause. A second test checks that copying the bundled presets keeps an existing file that has a
 * preset's name.
 */
package ent.lynnshyu.drumpad;

import static org.junit.Assert.*;

import android.os.Environment;
import android.view.MotionEvent;

import ent.lynnshyu.drumpad.engine.DrumPadSoundEngine;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrumPadActivityTest {

	@Test
	public void startsOnPadScreenWithEngineRunningUntilPause() throws Exception {
		ActivityController<DrumPadActivity> controller = TestUtil.start();
		DrumPadActivity activity = controller.get();
		assertTrue(activity.trackView.getWidth() > 0 && activity.trackView.getHeight() > 0);
		assertNotNull(activity.trackManager.getTrack(17));
		assertTrue(DrumPadSoundEngine.playing);
		// (int) (60f / 120 * 22050f / 4) = (int) 2756.25, the slot length at the default tempo.
		assertEquals(2756, DrumPadSoundEngine.samplesPerSlot);
		// Every dialog opens: tempo, presets, and a pad's in edit mode.
		activity.findViewById(R.id.buttonTempo).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tempoIndicator).isShown());
		activity.findViewById(R.id.buttonPreset).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.listPreset).isShown());
		// Turns edit mode on, so the pad tap that follows opens the pad dialog.
		TestUtil.touch(activity.findViewById(R.id.toggleButtonEdit), MotionEvent.ACTION_DOWN, 1, 1);
		TestUtil.tapPad(activity, 0);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.typeSelector).isShown());
		controller.pause();
		assertFalse(DrumPadSoundEngine.playing);
	}

	@Test
	public void bundledPresetNeverOverwritesAFileOfItsName() throws Exception {
		// The file goes in the folder the bundled presets are copied to, and it is written before
		// start runs the copy.
		File mine = new File(Environment.getExternalStoragePublicDirectory("鼓垫/鼓垫预置"), "BasicBeat");
		Files.write(mine.toPath(), new byte[] {1, 2, 3});
		TestUtil.start().pause();
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(mine.toPath()));
	}
}
