/*
 * Saves and restores the sequencer state as binary preset files in the preset folder that
 * StorageManager reports, and seeds that folder from the bundled PresetsDrumPad assets. A preset
 * holds the global tempo followed by 18 fixed-size track records: type, sound index, volume, loop
 * flag, instant flag and 128 step values. They are written with DataOutputStream and read back in
 * exactly the same order, so any change to one side must be mirrored in the other. Results are
 * shown as toasts posted with runOnUiThread, so save and load can run off the UI thread.
 * clearOldPresets and checkStorageUsable work on a listing of the same folder.
 */
package ent.lynnshyu.drumpad.manager;

import android.content.Context;

import ent.lynnshyu.drumpad.DrumPadActivity;
import ent.lynnshyu.drumpad.Global;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class DrumPadPresetManager {

	/**
	 * Supplies the storage, track and toast managers, the track view and the tempo display used
	 * here.
	 */
	private DrumPadActivity activity;

	public DrumPadPresetManager(DrumPadActivity activity) {
		this.activity = activity;
	}

	public void savePreset() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);

		// The file name is the save time with its fields joined by dashes and no extension.
		// Calendar.MONTH counts from 0, hence the + 1. A second save within the same second gets the same name
		// and overwrites the first.
		final File saveFile = new File(activity.storageManager
				.getDrumPadPresetPath(), year + "-" + month + "-" + day + "-"
				+ hour + "-" + minute + "-" + second);
		DataOutputStream ds = null;

		try {
			ds = new DataOutputStream(new FileOutputStream(saveFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			// Record layout in order: the tempo int, then for each track the type int, sound index
			// int, volume float, loop flag int, instant flag boolean and 128 step floats. With
			// DataOutputStream sizes a file is 4 + 18 × (4+4+4+4+1+128×4) = 4 + 18 × 529 = 9526
			// bytes.
			ds.writeInt(Global.tempo);
			for (int t = 0; t < 18; t++) {
				ds.writeInt(activity.trackManager.getTrack(t).trackType);
				ds.writeInt(activity.trackManager.getTrack(t).trackSoundIndex);
				ds.writeFloat(activity.trackManager.getTrack(t).trackVolume);
				ds.writeInt(activity.trackManager.getTrack(t).loopFlag);
				ds.writeBoolean(activity.trackManager.getTrack(t).instantControl);
				for (int s = 0; s < 128; s++) {
					ds.writeFloat(activity.trackManager.getTrack(t).drumSequence[s]);
				}
			}

			ds.flush();
			ds.close();
			// Toasts have to be shown on the UI thread, so the result is posted there.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.toastManager.showToast("成功保存预置", false);
				}
			});
		} catch (Exception e) {
			// Also reached with no stream, when the file could not be created.
			e.printStackTrace();
			closeQuietly(ds);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.toastManager.showToast("预置保存失败", false);
				}
			});
		}
	}// end savePreset

	public void loadPreset(final String presetFileName) {
		File dsFile = new File(activity.storageManager.getDrumPadPresetPath()
				+ "/" + presetFileName);
		DataInputStream ds = null;
		try {
			ds = new DataInputStream(new FileInputStream(dsFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			// Fields are read in the same order savePreset writes them. If a short file throws
			// EOFException part way through, the values read before the failure stay applied.
			Global.tempo = ds.readInt();
			for (int t = 0; t < 18; t++) {
				int type = ds.readInt();
				int soundIndex = ds.readInt();
				// A stored type of -1 skips sound loading and the track keeps its current sound.
				// Volume, flags and steps are still read, so the stream stays aligned for the next
				// track.
				if (type != -1) {
					// loadTrackSound also sets trackType and trackSoundIndex, which is why they
					// are not assigned here.
					activity.trackManager.loadTrackSound(t, type, soundIndex);
				}
				activity.trackManager.getTrack(t).trackVolume = ds.readFloat();
				activity.trackManager.getTrack(t).loopFlag = ds.readInt();
				activity.trackManager.getTrack(t).instantControl = ds
						.readBoolean();
				for (int s = 0; s < 128; s++) {
					activity.trackManager.getTrack(t).drumSequence[s] = ds
							.readFloat();
				}
			}

			ds.close();
			// The track view and tempo display are refreshed on the UI thread, and only after the
			// whole file has been read.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.trackView.invalidate();
					activity.updateTempoer();
					activity.toastManager.showToast("成功载入预置", false);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(ds);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.toastManager.showToast("载入预置失败", false);
				}
			});
		}
	}//end loadPreset

	/**
	 * Closes a stream that a failed save, load or copy left open. A null stream is skipped.
	 */
	private void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the folder listing as a probe. listFiles returns null when the path is not a readable
	 * directory, so an empty but existing folder still counts as usable.
	 */
	public boolean checkStorageUsable() {
		File[] presetFiles = new File(activity.storageManager
				.getDrumPadPresetPath()).listFiles();
		if (presetFiles == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Deletes every entry in the preset folder, including files copied from assets. The result of
	 * each delete is ignored.
	 */
	public void clearOldPresets() {
		File[] presetFiles = new File(activity.storageManager
				.getDrumPadPresetPath()).listFiles();
		if (presetFiles != null) {
			for (int i = 0; i < presetFiles.length; i++) {
				presetFiles[i].delete();
			}
		} else {
			activity.toastManager.showToast("存储设备工作不正常，请检查！", true);
		}
	}

	/**
	 * Copies one bundled preset into the preset folder only if no file of that name exists there
	 * yet, so existing files are never overwritten.
	 */
	private void copyAssetsFile(Context context, String assetsFileName) {
		File rootPath = new File(activity.storageManager.getDrumPadPresetPath());
		if (!rootPath.exists()) {
			rootPath.mkdirs();
		}
		File workPath = new File(activity.storageManager.getDrumPadPresetPath(),
				assetsFileName);
		if (!workPath.exists()) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = context.getAssets().open(
						"PresetsDrumPad/" + assetsFileName);
				out = new FileOutputStream(workPath);
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream. With a 1024-byte buffer it does not return 0
				// before the end, so stopping on 0 as well ends the loop only at end of stream.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				closeQuietly(in);
				closeQuietly(out);
				// A partial copy is removed, so the next start copies the file again.
				workPath.delete();
			}
		}
	}

	/**
	 * Copies each file listed under the PresetsDrumPad asset folder. An IOException while listing
	 * stops the whole run, while a failure copying one file skips only that file.
	 */
	public void copyAllAssetsFiles(Context context) {
		try {
			String[] assetFileNames = context.getAssets().list(
					"PresetsDrumPad");
			for (int i = 0; i < assetFileNames.length; i++) {
				copyAssetsFile(context, assetFileNames[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
