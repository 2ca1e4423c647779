/*
 * Drives one DrumPadTrack directly, slot by slot, with tiny WAVs. tick mixes the track's sound for
 * one slot into a one-sample buffer and returns it, so each assertion reads what the track added
 * at that slot. The tests cover READY changing state only at slot 0, 16-step sections cycling by
 * loopFlag, and instant play mixing with clipping.
 */
package ent.lynnshyu.drumpad;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import ent.lynnshyu.drumpad.engine.DrumPadTrack;
import ent.lynnshyu.drumpad.engine.DrumPadTrack.TrackState;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class DrumPadTrackTest {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final DrumPadTrack track = new DrumPadTrack(0, handler);

	/** A WAV as the track reads it: 88 header bytes, then 16-bit little-endian samples. */
	private void load(int... samples) {
		// Each sample is written low byte first, so 1000 becomes the bytes 0xE8 and then 0x03.
		byte[] wav = new byte[88 + samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			wav[88 + 2 * i] = (byte) samples[i];
			wav[89 + 2 * i] = (byte) (samples[i] >> 8);
		}
		track.loadSoundData(new ByteArrayInputStream(wav));
	}

	private short tick(int slot, int before) {
		short[] out = {(short) before};
		track.tick(slot, out, 0);
		return out[0];
	}

	@Test
	public void readyTogglesOnlyAtTheBarStartAndTellsTheScreen() {
		load(1000, 1000);
		track.drumSequence[0] = 1f;
		track.trackState = TrackState.READY;
		assertEquals(0, tick(5, 0));
		assertEquals(TrackState.READY, track.trackState);
		assertTrue(track.muted());
		// At slot 0 READY turns ON and the first step sounds: the sample 1000, scaled by the
		// default track volume and the step's 1f, gives 400. The state change also posts the
		// message that redraws the screen.
		assertEquals(400, tick(0, 0));
		assertEquals(TrackState.ON, track.trackState);
		assertFalse(track.muted());
		assertTrue(handler.hasMessages(0));
		track.trackState = TrackState.READY;
		tick(3, 0);
		assertEquals(TrackState.READY, track.trackState);
		// A second READY turns the track OFF at the next slot 0, and nothing sounds.
		assertEquals(0, tick(0, 0));
		assertEquals(TrackState.OFF, track.trackState);
		assertTrue(track.muted());
	}

	@Test
	public void sectionAdvancesAfterSlot15AndWrapsAtTheLoopFlag() {
		load(1000, 1000, 1000);
		track.drumSequence[0] = 1f;
		track.drumSequence[16] = 0.5f;
		track.drumSequence[32] = 0.25f;
		track.setMute(false);
		track.loopFlag = 2;
		int[] heard = new int[4];
		for (int bar = 0; bar < 4; bar++) {
			heard[bar] = tick(0, 0);
			for (int slot = 1; slot < 16; slot++) tick(slot, 0);
		}
		// Steps 0, 16 and 32 open sections 0, 1 and 2. With loopFlag 2 only the first two sections
		// play, so 400 and 200 alternate, and 0.25f (100) is never heard.
		assertArrayEquals(new int[] {400, 200, 400, 200}, heard);
		track.loopFlag = 1;
		track.resetCursors();
		for (int bar = 0; bar < 2; bar++) {
			heard[bar] = tick(0, 0);
			for (int slot = 1; slot < 16; slot++) tick(slot, 0);
		}
		// With loopFlag 1 the second bar replays section 0 at full volume.
		assertEquals(400, heard[1]);
	}

	@Test
	public void instantSoundMixesIntoTheBufferAndClips() {
		load(20000, -20000, 1000);
		track.instantControl = true;
		track.trackVolume = 1f;
		// Before retrigger nothing plays, and the buffer passes through as 5.
		assertEquals(5, tick(0, 5));
		track.retrigger();
		// 20000 + 20000 clips to 32760 and -20000 - 20000 clips to -32760. Then 100 + 1000 = 1100,
		// and once the three samples are used up, 100 comes back unchanged.
		assertEquals(32760, tick(0, 20000));
		assertEquals(-32760, tick(0, -20000));
		assertEquals(1100, tick(0, 100));
		assertEquals(100, tick(0, 100));
	}
}
