/*
 * A Robolectric shadow of AudioTrack's short write. Every write is counted, and its samples are
 * appended to one growing buffer unless the recording filter drops them. take hands the buffer
 * over and starts a new empty one.
 */
package ent.lynnshyu.drumpad;

import android.media.AudioTrack;

import ent.lynnshyu.drumpad.engine.DrumPadMP3Recorder;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Keeps what the engine writes to the AudioTrack, and blocks a little in each write, as a
 * device's AudioTrack does, so the play thread keeps a bounded pace.
 */
@Implements(AudioTrack.class)
public class PlayedAudio extends ShadowAudioTrack {

	private static short[] written = new short[0];
	/** Keep only what is written while a recording runs. */
	static volatile boolean whileRecording;
	static volatile int writes;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		// Uses the same class lock as the static synchronized take, so take never sees an append
		// half done.
		synchronized (PlayedAudio.class) {
			writes++;
			// A write made while no recording runs is counted but not kept, and it still reports
			// size as written.
			if (whileRecording && !DrumPadMP3Recorder.recording) return size;
			int start = written.length;
			written = Arrays.copyOf(written, start + size);
			System.arraycopy(data, offset, written, start, size);
		}
		try {
			// Sleeps 0.2 ms outside the lock, so take is not held up by the pacing.
			Thread.sleep(0, 200000);
		} catch (InterruptedException e) {
		}
		return size;
	}

	/** What was written since the last call. */
	static synchronized short[] take() {
		short[] all = written;
		written = new short[0];
		return all;
	}
}
