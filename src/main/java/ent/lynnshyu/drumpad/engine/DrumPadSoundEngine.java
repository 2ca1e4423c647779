/*
 * Generates the drum pad's audio on a dedicated thread and plays it through a mono 16-bit
 * AudioTrack at 22050 Hz. createSound starts a daemon thread at audio priority. That thread builds
 * samples one at a time into a shared array from the track manager's loop tracks. After each full
 * slot, it mixes in the instant tracks, passes the slot to a new recorder and writes it to the
 * AudioTrack. Slots run 0 to 15 and wrap. stopPlaying clears the run flag and polls until the
 * thread reports it has left its loop, then stops and releases the AudioTrack.
 */
package ent.lynnshyu.drumpad.engine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import ent.lynnshyu.drumpad.DrumPadActivity;
import ent.lynnshyu.drumpad.Global;

public class DrumPadSoundEngine {

    public DrumPadMP3Recorder recorder;
    public static volatile boolean playing = false;
    private AudioTrack audioTrack;
    public static int samplesPerSlot;

    private Thread playThread = null;
    private volatile boolean canStop = false;
    private volatile boolean creatingSound = false;
    private boolean audioStarted = false;
    private DrumPadActivity activity;

    public DrumPadSoundEngine(DrumPadActivity activity) {
        this.activity = activity;
    }

    private void initializeAudioTrack() {
        try {
            // The AudioTrack's buffer is the platform's minimum for this rate and format.
            int minBufferSize = AudioTrack.getMinBufferSize(22050,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    22050,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize, AudioTrack.MODE_STREAM);
            
            Log.i("AudioTrack minbufferSize", "size = " + minBufferSize);
        } catch (Exception e) {
        	
        	// Any failure is reported to the user on the UI thread, and audioTrack keeps its
        	// previous value.
        	activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	activity.toastManager.showToast("你的手机不支持播放该采样率的音频!", true);
                }
            });
        }
    }

    public void updateSamplesPerSlot() {
        // Length of a slot, a quarter of a beat, in samples. At tempo 120: 60/120 = 0.5 s, times
        // 22050 = 11025, divided by 4 = 2756.25, truncated to 2756. Slots fit the 8000-sample
        // mixing array only while this is at most 8000, that is, at tempo 42 and above.
        samplesPerSlot = (int) (((60f / Global.tempo) * 22050f) / 4);
        Log.i("Samples Per Slot", "Samples Per Slot = " + samplesPerSlot);
    }

    public void createSound() {

        // Reset before the thread starts, so that the loop runs and stopPlaying waits until this
        // new thread finishes.
        creatingSound = true;
        audioStarted = false;
        canStop = false;
        // Static flag, visible to every engine instance. Set before the thread starts, so a stop
        // that comes at once still waits for it.
        playing = true;

        playThread = new Thread(new Runnable() {

            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                    
                    // The slot length is computed once here but read from the static field on
                    // every pass, so a later call changes slot length mid-play.
                    updateSamplesPerSlot();
                    initializeAudioTrack();

                    int bufSize = 8000;
                    int offset = 0;
                    int slot = 0;
                    short[] mergedData = new short[bufSize]; //Holds PCM 16 bit signed audio data
                    // The recorder copies each full slot from this array for its encode thread.
                    recorder = new DrumPadMP3Recorder(activity, mergedData);
                    
                    while (creatingSound) {

                        // The array is reused for every slot, so each sample is zeroed before the
                        // loop tracks add into it.
                        mergedData[offset] = 0;

                        activity.trackManager.tickLoopTracks(slot, mergedData, offset);

                        offset++;
                        
                        if (offset >= samplesPerSlot) {

                            // Instant tracks are mixed over the whole slot only once the loop
                            // tracks have filled it.
                            for (int j = 0; j < samplesPerSlot; j++) {
                                activity.trackManager.tickInstantTracks(mergedData, j);
                            }

                            // The recorder gets the slot before it is played, so the recording
                            // holds exactly what is written to the speaker.
                            recorder.record(samplesPerSlot);
                            audioTrack.write(mergedData, 0, samplesPerSlot);
                            offset = 0;

                            if (!audioStarted) {
                                // play starts only after the first write, so the track already has
                                // a slot of data queued when playback begins.
                                audioTrack.play();
                                audioStarted = true;
                            }
                            slot++;

                            // With 16 slots of a quarter beat each, one cycle is four beats.
                            if (slot > 15) slot = 0;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Set even when the loop ends by an exception, so the wait in stopPlaying
                    // always ends.
                    canStop = true;
                }
            }
        });

        playThread.setDaemon(true);
        playThread.start();
        Log.i("SoundEngine", "start");
    }

    public void stopPlaying() {
    	
        if (playing) {
            creatingSound = false;
            try {
                // Waits for the play thread to leave its loop before stopping and releasing
                // the AudioTrack it writes to, also one that it has not started yet.
                while (!canStop) {
                    Thread.sleep(20);
                }

                // stop is called only if play was reached; a thread stopped before its first full
                // slot never started playback.
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.stop();
                }
                audioTrack.release();

                playing = false;
                Log.i("SoundEngine", "stop");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
