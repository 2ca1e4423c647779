/*
 * Resolves and creates the app's two folders on shared external storage, one for recordings and
 * one for drum pad presets, under a common parent in the public directory. It also reports whether
 * external storage is mounted. Both paths are fixed once in the constructor.
 */
package ent.lynnshyu.drumpad.manager;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageManager {

	private final String FOLDER_RECORD = "录音";
	private final String FOLDER_PRESET_DRUMPAD = "鼓垫预置";
	private String recordPath;
	private String drumPadPresetPath;

	public StorageManager(Context context) {

		// The path is kept even if mkdirs fails; the preset manager's checkStorageUsable probes
		// the preset folder later.
		File recordPathFile = Environment
				.getExternalStoragePublicDirectory("鼓垫/" + FOLDER_RECORD);
		if (!recordPathFile.exists()) {
			recordPathFile.mkdirs();
		}
		recordPath = recordPathFile.getAbsolutePath();

		File presetPathFile = Environment
				.getExternalStoragePublicDirectory("鼓垫/" + FOLDER_PRESET_DRUMPAD);
		if (!presetPathFile.exists()) {
			presetPathFile.mkdirs();
		}
		drumPadPresetPath = presetPathFile.getAbsolutePath();
	}

	public String getRecordingPath() {
		return recordPath;
	}

	public String getDrumPadPresetPath() {
		return drumPadPresetPath;
	}

	/**
	 * Only the mounted read-write state counts, so MEDIA_MOUNTED_READ_ONLY gives false.
	 */
	public boolean isExternalUsable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

}
