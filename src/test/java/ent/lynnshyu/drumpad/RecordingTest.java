/*
 * Records through the activity's record toggle and checks the MP3 files that are written. Each
 * recording, whether the toggle or leaving the screen ends it, becomes one file named from the
 * date that holds what played. PlayedAudio keeps only the samples written while recording runs.
 * The file is decoded with jump3r's LameDecoder, and the two streams are matched from their loud
 * onsets on, by length and by normalised correlation. Files are listed only after every
 * DataEncodeThread has quit, since pausing ends those threads and each one closes its file.
 */
package ent.lynnshyu.drumpad;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;

import de.sciss.jump3r.lowlevel.LameDecoder;
import ent.lynnshyu.drumpad.engine.DataEncodeThread;
import ent.lynnshyu.drumpad.engine.DrumPadSoundEngine;
import ent.lynnshyu.drumpad.engine.DrumPadTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	private ActivityController<DrumPadActivity> controller;
	private DrumPadActivity activity;
	private View record;

	private void startWithKickOnPad0() throws Exception {
		controller = TestUtil.start();
		// Set after start, because start clears it; from here on only the samples written while
		// recording are kept.
		PlayedAudio.whileRecording = true;
		activity = controller.get();
		activity.trackManager.loadTrackSound(0, 1, 0);
		// Instant play, so a single tap sounds the kick at once.
		activity.trackManager.getTrack(0).instantControl = true;
		record = activity.findViewById(R.id.toggleButtonRecord);
	}

	/** Record toggle on, the kick pad hit, and (unless leaving) the toggle off: what played. */
	private short[] recordKick(boolean toggleOff) throws Exception {
		// Drops what played before the toggle.
		PlayedAudio.take();
		TestUtil.touch(record, MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals("开始录音!", ShadowToast.getTextOfLatestToast());
		Thread.sleep(50);
		TestUtil.tapPad(activity, 0);
		Thread.sleep(250);
		if (toggleOff) {
			TestUtil.touch(record, MotionEvent.ACTION_DOWN, 1, 1);
		} else {
			// Leaving the screen instead of switching the toggle off must still save the
			// recording.
			controller.pause();
		}
		// Both ways of ending show the same saved toast.
		assertEquals("录音成功保存在存储卡\"鼓垫\"文件夹中", ShadowToast.getTextOfLatestToast());
		return PlayedAudio.take();
	}

	private File[] pauseAndListRecordings() throws Exception {
		// After recordKick(false) the engine has already stopped, so the screen is not paused a
		// second time.
		if (DrumPadSoundEngine.playing) controller.pause();
		// Each file is closed by its encode thread, which quits on pause.
		TestUtil.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DataEncodeThread));
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DataEncodeThread));
		File[] files = new File(activity.storageManager.getRecordingPath()).listFiles();
		// Oldest first, so files[0] is the first recording.
		Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified));
		return files;
	}

	@Test
	public void recordToggleSavesAnMp3OfWhatPlayed() throws Exception {
		startWithKickOnPad0();
		short[] played = recordKick(true);
		File[] files = pauseAndListRecordings();
		assertEquals(1, files.length);
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the + 1, and the month is written without a leading
		// zero.
		assertTrue(files[0].getName().startsWith(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-"));
		assertTrue(files[0].getName().endsWith(".mp3"));
		assertHolds(played, files[0]);
	}

	@Test
	public void secondRecordingIsASecondValidFile() throws Exception {
		startWithKickOnPad0();
		short[] first = recordKick(true);
		Thread.sleep(1000); // file names count seconds
		short[] second = recordKick(true);
		File[] files = pauseAndListRecordings();
		assertEquals(2, files.length);
		assertHolds(first, files[0]);
		assertHolds(second, files[1]);
	}

	@Test
	public void leavingWhileRecordingSavesItAndStopsEverything() throws Exception {
		startWithKickOnPad0();
		activity.trackManager.loadTrackSound(1, 1, 1);
		// A second pad left in READY must also end OFF and muted when the screen is left.
		activity.trackManager.getTrack(1).trackState = DrumPadTrack.TrackState.READY;
		short[] played = recordKick(false);
		assertFalse(DrumPadSoundEngine.playing);
		for (int i = 0; i < 18; i++) {
			assertEquals(DrumPadTrack.TrackState.OFF, activity.trackManager.getTrack(i).trackState);
			assertTrue(activity.trackManager.getTrack(i).muted());
		}
		File[] files = pauseAndListRecordings();
		assertEquals(1, files.length);
		assertHolds(played, files[0]);
	}

	private static void assertHolds(short[] played, File mp3) throws Exception {
		// Lengths are compared from each onset, so any delay or silence before the sound in the
		// file does not count against it.
		short[] decoded = decode(mp3);
		// From the hit on, the whole of what played is there, the coder's final flush included.
		assertTrue(decoded.length - onset(decoded) >= played.length - onset(played));
		assertTrue(bestCorrelation(played, decoded) > 0.95);
	}

	private static short[] decode(File mp3) throws Exception {
		LameDecoder decoder = new LameDecoder(mp3.getPath());
		// decode() tells nothing of how much it read; its running count of samples does.
		Field wavsize = LameDecoder.class.getDeclaredField("wavsize");
		wavsize.setAccessible(true);
		// Room for one frame of 1152 two-byte samples.
		ByteBuffer frame = ByteBuffer.allocate(1152 * 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Stops once a decode call adds no samples, which is the end of the file; each pass copies
		// only the bytes that call added.
		for (int before = -1; before != wavsize.getInt(decoder); ) {
			before = wavsize.getInt(decoder);
			decoder.decode(frame, true);
			out.write(frame.array(), 0, (wavsize.getInt(decoder) - before) * 2);
		}
		decoder.close();
		// The decoded PCM is read as little-endian 16-bit samples.
		ShortBuffer sb = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		short[] samples = new short[sb.remaining()];
		sb.get(samples);
		return samples;
	}

	/**
	 * Highest normalised correlation of the decoded stream with what played, from the first loud
	 * sample of each on, over shifts of up to a frame either way.
	 */
	private static double bestCorrelation(short[] played, short[] decoded) {
		// shift lines up the two onsets. For example, onsets 5000 and 6200 give a shift of 1200,
		// and lags from 624 to 1775 are tried.
		int onset = onset(played), shift = onset(decoded) - onset;
		double best = 0;
		for (int lag = shift - 576; lag < shift + 576; lag++) {
			double xy = 0, xx = 0, yy = 0;
			// Sums over at most 20000 samples from the played onset, or fewer where either array
			// ends.
			for (int i = onset; i < onset + 20000 && i < played.length && i + lag < decoded.length; i++) {
				// A lag that reaches before the start of the decoded stream reads as silence.
				double y = i + lag < 0 ? 0 : decoded[i + lag];
				xy += played[i] * y;
				xx += played[i] * (double) played[i];
				yy += y * y;
			}
			// The + 1 keeps an all-silent window from dividing by zero; a perfect match scores
			// just under 1.
			best = Math.max(best, xy / Math.sqrt(xx * yy + 1));
		}
		return best;
	}

	private static int onset(short[] samples) {
		// The onset is the first sample whose magnitude is at least a fifth of the peak: with a
		// peak of 10000, the first sample at 2000 or more. max starts at 1, so an all-zero input
		// gives a threshold of 0 and an onset of 0, and the search never runs past the last index.
		int max = 1, i = 0;
		for (short s : samples) max = Math.max(max, Math.abs(s));
		while (i < samples.length - 1 && Math.abs(samples[i]) < max / 5) i++;
		return i;
	}
}
