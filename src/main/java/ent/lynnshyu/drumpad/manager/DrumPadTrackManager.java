/*
 * Owns the 18 DrumPadTrack instances and gives indexed access to them; the editing track is the
 * one chosen by Global.editingTrack. Sounds are opened from assets using paths from the sound
 * manager. Mixing calls tickLoopTracks and tickInstantTracks on the same buffer, and each track is
 * in exactly one of the two groups, decided by its instantControl flag.
 */
package ent.lynnshyu.drumpad.manager;

import android.content.Context;
import android.os.Handler;

import ent.lynnshyu.drumpad.Global;
import ent.lynnshyu.drumpad.engine.DrumPadTrack;

import java.io.IOException;
import java.io.InputStream;

public class DrumPadTrackManager {

	private Context context;
	private DrumPadSoundManager soundManager;
	
	private DrumPadTrack[] tracks;

	public DrumPadTrackManager(Context context, DrumPadSoundManager soundManager,
			Handler scoreHandler) {
		this.context = context;
		this.soundManager = soundManager;
		
		// The count 18 is repeated in every loop here and in the preset file format, so it has to
		// change everywhere at once.
		tracks = new DrumPadTrack[18];
		for (int i = 0; i < 18; i++) {
			tracks[i] = new DrumPadTrack(i, scoreHandler);
		}
	}
	
	public DrumPadTrack getTrack(int trackIndex){
		return tracks[trackIndex];
	}
	
	public DrumPadTrack getEditingTrack(){
		return tracks[Global.editingTrack];
	}
	
	/**
	 * Type and index are stored and loaded is cleared before the asset is opened. If the open
	 * fails, the track keeps the new type and index but loaded stays false.
	 */
	public void loadTrackSound(int trackIndex, int type, int soundIndex){
		
		tracks[trackIndex].trackType = type;
		tracks[trackIndex].trackSoundIndex = soundIndex;
		tracks[trackIndex].loaded = false;
		
		try {
			String filePath = soundManager.getAssetFileName(type, soundIndex);
			InputStream fileStream = context.getAssets().open(filePath);
			tracks[trackIndex].loadSoundData(fileStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the sound currently selected in the global state into the track being edited.
	 */
	public void loadTrackSound(){
		loadTrackSound(Global.editingTrack, Global.currentType, Global.currentSound);
	}
	
	/**
	 * Loop tracks are ticked with the sequencer's current slot, while instant tracks always get
	 * slot 0. Both groups mix into mergedData at dataOffset.
	 */
	public void tickLoopTracks(int currentSlot, short[] mergedData, int dataOffset){
		for (int i = 0; i < 18; i++){
			if (!tracks[i].instantControl){
				tracks[i].tick(currentSlot, mergedData, dataOffset);
			}
		}
	}
	
	public void tickInstantTracks(short[] mergedData, int dataOffset){
		for (int i = 0; i < 18; i++){
			if (tracks[i].instantControl){
				tracks[i].tick(0, mergedData, dataOffset);
			}
		}
	}
	
	public void resetAll(){
		for (int i = 0; i < 18; i++) {
			tracks[i].reset();
		}
	}
	
	public void muteAll() {
		for (int i = 0; i < 18; i++) {
			tracks[i].setMute(true);
		}
	}
	
	public void forceMuteAll(){
		for (int i = 0; i < 18; i++) {
			tracks[i].forceMute();
		}
	}
	
}
