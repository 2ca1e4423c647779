/*
 * Indexes the bundled drum sounds by type. The constructor lists the Sounds/<type> asset folder
 * for each of the six type names and keeps those file names. The lookups turn a type and sound
 * index into an asset path or a display name.
 */
package ent.lynnshyu.drumpad.manager;

import android.content.Context;

import java.io.IOException;

public class DrumPadSoundManager {

	/**
	 * These are the folder names under Sounds. Their positions are the type numbers stored in
	 * tracks and presets, and typeNamesZh must keep the same order.
	 */
	public static String[] typeNames = new String[] { "Fx", "Kick", "Snare",
			"HiHat", "Cymbal", "Percussion" };
	public static String[] typeNamesZh = new String[] { "音效", "底鼓", "小鼓", "小镲",
			"大镲", "鼓击" };

	private String[][] fileNames = new String[typeNames.length][];

	/**
	 * If listing a folder throws, that type's row in fileNames stays null.
	 */
	public DrumPadSoundManager(Context context) {
		for (int i = 0; i < typeNames.length; i++) {
			try {
				loadTypeNames(i, context.getAssets().list(
						"Sounds/" + typeNames[i]));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void loadTypeNames(int type, String[] tempFileNames){
		fileNames[type] = tempFileNames.clone();
	}
	
	public String getAssetFileName(int type, int soundIndex){
		return "Sounds/" + typeNames[type] + "/" + fileNames[type][soundIndex];
	}
	
	public String getSoundName(int type, int soundIndex){
		return fileNames[type][soundIndex];
	}
	
	public String[] getTypeFileNames(int typeIndex){
		return fileNames[typeIndex];
	}

}
