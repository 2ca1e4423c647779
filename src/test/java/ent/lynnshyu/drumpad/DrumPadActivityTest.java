package ent.lynnshyu.drumpad;

import static org.junit.Assert.*;

import ent.lynnshyu.drumpad.engine.DrumPadSoundEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DrumPadActivityTest {

	@Test
	public void startsOnPadScreenWithEngineRunningUntilPause() throws Exception {
		ActivityController<DrumPadActivity> controller = Robolectric.buildActivity(DrumPadActivity.class).setup();
		DrumPadActivity activity = controller.get();
		assertTrue(activity.trackView.getWidth() > 0);
		for (int i = 0; i < 200 && activity.soundEngine.recorder == null; i++) Thread.sleep(10);
		Thread.sleep(300);
		assertTrue(DrumPadSoundEngine.playing);
		controller.pause();
		assertFalse(DrumPadSoundEngine.playing);
	}
}
