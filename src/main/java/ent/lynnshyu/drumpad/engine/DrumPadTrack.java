/*
 * Holds one pad's sound and its sequencing state, and mixes the sound into the engine's output one
 * sample per tick call. In sequenced mode, a READY track toggles between playing and muted when
 * the cursor reaches slot 0, and the handler is notified. On the first sample of each slot, the
 * sound restarts at that step's volume unless the step holds -1. After slot 15 the section
 * advances, wrapping at loopFlag. In instant mode the volume is 1 and the sound runs only after
 * retrigger. abort parks the sample cursor at the end, which silences the track until it is
 * restarted.
 */
package ent.lynnshyu.drumpad.engine;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class DrumPadTrack {

    /**
     * The 128-entry sequence holds 8 sections of 16 slots, so this is the largest section count.
     */
    public static final int MAX_LOOP_FLAG = 8;

    public enum TrackState {
        OFF, READY, ON
    }

    public float[] drumSequence;
    public short[] soundData;
    public float trackVolume;
    public int trackIndex;
    public TrackState trackState;
    public int trackType;
    public int trackSoundIndex;
    public int soundLength;
    public boolean loaded = false;
    public boolean instantControl;
    public int loopFlag;
    private Handler handler;
    private boolean muted = true;
    private short soundData_curMix;
    private int currSample, currSection;
    private float currVolume;
    private int oldSlot;
    
    public DrumPadTrack(int index, Handler h) {
        this.trackIndex = index;
        this.handler = h;
        reset();
    }
    

    /**
     * Called once per output sample. It adds this track's next sample into
     * mergedData[dataOffset]. cursorPosition is the slot, 0 to 15.
     */
    public void tick(int cursorPosition, short[] mergedData, int dataOffset) {

        if (loaded) {

        	if (instantControl){
        		currVolume = 1.f;
        	} else {
        		// READY is a pending toggle applied only at the start of a cycle: a muted track
        		// turns ON and an unmuted one turns OFF.
        		if (cursorPosition == 0 && trackState == TrackState.READY) {
        			if (muted == true) {
        				muted = false;
                		trackState = TrackState.ON;
                	}else {
        				muted = true;
                		trackState = TrackState.OFF;
                	}
        			//通知界面更新播放器状态
        			handler.sendEmptyMessage(0);
                }

                if (muted)
                    return;

                // tick runs for every sample, so this compares against the last slot seen to act
                // once per slot; after resetCursors, oldSlot is -1, so slot 0 still triggers.
                if (cursorPosition != oldSlot) {
                    oldSlot = cursorPosition;
                    // The step index is section times 16 plus slot, so section 1, slot 3 reads
                    // entry 19. A value of -1 means no hit, and the current sound keeps playing.
                    if(drumSequence[(currSection * 16)+cursorPosition] != -1.f){
                    	
                        currSample = 0;
                        currVolume = drumSequence[(currSection * 16)+cursorPosition];
                    }
                    
                    if (cursorPosition == 15) {
                        currSection++;
                        // With loopFlag 2, sections go 0, 1, 0, 1 and so on.
                        if (currSection >= loopFlag){
                            currSection = 0;
                        }
                    }
                }
        	}
        	
            // Once the cursor reaches soundLength, the track adds nothing until it is retriggered.
            if (currSample < soundLength) {
            	
                //get the current sample
                soundData_curMix = soundData[currSample];
                
                //Re-scale the audio
                soundData_curMix = (short) (soundData_curMix * trackVolume * currVolume);
                
                //Add to buffer, summed as int so the clipping below sees the real value
                int mixed = mergedData[dataOffset] + soundData_curMix;
                
                //Clipping: Capping the upper and lower bounds
                mixed = Math.min(mixed, 32760);
                // Limits are ±32760. For example, a buffer value of 30000 plus a track sample of
                // 5000 gives 35000, which is stored as 32760.
                mixed = Math.max(mixed, -32760);
                
                //Re-store in array
                mergedData[dataOffset] = (short) mixed;
                currSample++;
            }
        }
    }

    public void retrigger(){
    	// Restarts the sound from its first sample at the current volume.
    	currSample = 0;
    }
    
    public void abort(){
    	currSample = soundLength;
    }
    
    public synchronized void forceMute(){
    	// setMute also resets the section and slot cursors, so a later unmute starts from section
    	// 0.
    	setMute(true);
    	trackState = TrackState.OFF;
    	abort();
    }
    
    private void unloadSoundData() {
        loaded = false;
        soundData = null;
    }

    public void loadSoundData(InputStream isWav) {  	
        try {

            // Skip the first 88 bytes (wave header)
            isWav.skip(88);
            // The rest of the stream is sized by available() and read with one read call.
            byte[] rawData = new byte[isWav.available()];
            // Two bytes per 16-bit sample; an odd trailing byte is not converted.
            soundData = new short[rawData.length / 2];
            isWav.read(rawData);
            isWav.close();
            ByteBuffer b = ByteBuffer.allocate(rawData.length);
            
            //Load the raw wave bytes into a byte buffer
            b.put(rawData);
            // The byte order is set after put, but getShort uses absolute indexes, so each pair is
            // still read as little-endian.
            b.order(ByteOrder.LITTLE_ENDIAN);

            for (int i = 0; i < (rawData.length / 2); i++) {
                soundData[i] = b.getShort(i * 2);
            }

            soundLength = soundData.length;

            // The cursor is parked at the end, so a newly loaded sound stays silent until a step
            // or retrigger starts it.
            abort();

            // Set last, so tick skips this track until the samples and length are both in place.
            loaded = true;
        } catch (IOException e1) {
            e1.printStackTrace();
            try {
                isWav.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    public boolean muted() {
        return muted;
    }

    public void setMute(boolean mute) {
        muted = mute;
        // Muting and unmuting restart the sequence from section 0 and make the next slot act as
        // new.
        resetCursors();
    }

    public void resetCursors() {
        currSection = 0;
        oldSlot = -1;
    }

    public void reset() {
        unloadSoundData();
        setMute(true);
        trackState = TrackState.OFF;
        trackType = -1;
        trackSoundIndex = -1;
        trackVolume = 0.4f;
        loopFlag = 1;
        instantControl = false;
        // Fresh array of 8 × 16 steps, all -1, so a reset track has no hits.
        drumSequence = new float[128];
        Arrays.fill(drumSequence, -1.f);
    }
}
