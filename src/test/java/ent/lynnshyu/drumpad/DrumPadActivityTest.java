package ent.lynnshyu.drumpad;

import static org.junit.Assert.*;

import ent.lynnshyu.drumpad.engine.DrumPadSoundEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DrumPadActivityTest {

	@Test
	public void startsOnPadScreenWithEngineRunningUntilPause() throws Exception {
		ActivityController<DrumPadActivity> controller = TestUtil.start();
		DrumPadActivity activity = controller.get();
		assertTrue(activity.trackView.getWidth() > 0 && activity.trackView.getHeight() > 0);
		assertNotNull(activity.trackManager.getTrack(17));
		assertTrue(DrumPadSoundEngine.playing);
		assertEquals(2756, DrumPadSoundEngine.samplesPerSlot);
		controller.pause();
		assertFalse(DrumPadSoundEngine.playing);
	}
}
