/*
 * Builds the pad screen in onCreate. It makes the storage, toast, sound, track and preset
 * managers, the track view and the sound engine, then wires the buttons: one sets the shared edit
 * flag, one starts or stops the engine's recorder, and two open the tempo and preset dialogs. The
 * engine's sound is created on every resume and torn down on every pause, and the record toggle
 * uses the recorder that createSound makes. Track state changes reach the view through a
 * main-looper Handler. updateTempoer is where a new Global.tempo is pushed into the button, the
 * tempo dialog and the engine.
 */
package ent.lynnshyu.drumpad;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import ent.lynnshyu.drumpad.component.DrumPadPresetOption;
import ent.lynnshyu.drumpad.component.DrumPadTempoOption;
import ent.lynnshyu.drumpad.component.DrumPadTrackOption;
import ent.lynnshyu.drumpad.engine.DrumPadSoundEngine;
import ent.lynnshyu.drumpad.manager.DrumPadPresetManager;
import ent.lynnshyu.drumpad.manager.DrumPadSoundManager;
import ent.lynnshyu.drumpad.manager.DrumPadTrackManager;
import ent.lynnshyu.drumpad.manager.StorageManager;
import ent.lynnshyu.drumpad.manager.ToastManager;
import ent.lynnshyu.drumpad.view.DrumPadTrackView;
import ent.lynnshyu.drumpad.view.IconToggleButton;

/**
 * The pad screen: 18 pads and a control bar (edit, record, tempo, presets). The sound engine
 * plays while the activity is in front.
 */
public class DrumPadActivity extends Activity {

	public StorageManager storageManager;
	public ToastManager toastManager;
	public DrumPadSoundManager soundManager;
	public DrumPadTrackManager trackManager;
	public DrumPadPresetManager presetManager;
	public DrumPadTrackView trackView;
	public DrumPadSoundEngine soundEngine;

	private DrumPadTempoOption tempoOption;
	private DrumPadPresetOption presetOption;
	private IconToggleButton toggleButtonRecord;
	private Button buttonTempo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialogs size themselves from these, so they are set before any dialog is built.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Global.screenWidth = dm.widthPixels;
		Global.screenHeight = dm.heightPixels;
		Global.lcdFont = Typeface.MONOSPACE;
		Global.customFont = Typeface.DEFAULT;

		setContentView(R.layout.drumpad_activity);

		storageManager = new StorageManager(this);
		toastManager = new ToastManager(this);
		soundManager = new DrumPadSoundManager(this);
		// Tracks send a message from the play thread when their state changes; the pads redraw.
		trackManager = new DrumPadTrackManager(this, soundManager, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// This runs on the UI thread because the Handler is bound to the main looper, even
				// when the play thread sends. Every message redraws the pads, whatever its what.
				trackView.invalidate();
			}
		});
		presetManager = new DrumPadPresetManager(this);
		soundEngine = new DrumPadSoundEngine(this);

		trackView = (DrumPadTrackView) findViewById(R.id.trackView);
		trackView.setTrackManager(trackManager);
		// The pad dialog opens when a pad is tapped in edit mode, as the activity test shows.
		trackView.setTrackOption(new DrumPadTrackOption(this, this));
		tempoOption = new DrumPadTempoOption(this, this);
		presetOption = new DrumPadPresetOption(this, this);

		((IconToggleButton) findViewById(R.id.toggleButtonEdit)).setToggleListener(new IconToggleButton.IconToggleButtonListener() {
			@Override
			public void onToggle(IconToggleButton v, boolean checked) {
				// The pad view reads this flag; while it is set, a pad tap opens the pad's
				// settings dialog.
				Global.editingDrumPad = checked;
			}
		});

		toggleButtonRecord = (IconToggleButton) findViewById(R.id.toggleButtonRecord);
		toggleButtonRecord.setToggleListener(new IconToggleButton.IconToggleButtonListener() {
			@Override
			public void onToggle(IconToggleButton v, boolean checked) {
				// The recorder used here is the one made by createSound in the last onResume.
				if (checked) {
					soundEngine.recorder.startRecord();
				} else {
					soundEngine.recorder.stopRecord();
				}
			}
		});

		buttonTempo = (Button) findViewById(R.id.buttonTempo);
		buttonTempo.setTypeface(Global.lcdFont);
		// Shows the tempo at start-up; later changes arrive through updateTempoer.
		buttonTempo.setText("" + Global.tempo);
		buttonTempo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tempoOption.show();
			}
		});

		findViewById(R.id.buttonPreset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presetOption.show();
			}
		});

		// Bundled presets are copied only when storage works, and a file already there with a
		// preset's name is kept, as the activity test checks.
		if (presetManager.checkStorageUsable()) {
			presetManager.copyAllAssetsFiles(this);
		} else {
			// The screen still comes up without presets; this toast is the only report of the
			// storage problem.
			toastManager.showToast("存储设备工作不正常，请检查！", true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the play thread, so DrumPadSoundEngine.playing is true once the activity is
		// resumed; it pairs with the teardown in onPause.
		soundEngine.createSound();
	}

	@Override
	protected void onPause() {
		// Mutes every track and sets it OFF first, so no pad stays ON or READY after leaving, even
		// one waiting for its bar; then the play thread stops.
		trackManager.forceMuteAll();
		soundEngine.stopPlaying();
		// Once the engine has stopped, a recording in progress is saved whole, then the encode
		// thread quits (createSound makes a new recorder next time).
		if (soundEngine.recorder != null) {
			soundEngine.recorder.stopRecord();
			soundEngine.recorder.quitThread();
		}
		// Resets the button so that the next resume shows recording off.
		toggleButtonRecord.setChecked(false);
		super.onPause();
	}

	/**
	 * Shows Global.tempo on the pad screen and in the tempo dialog, and retimes the engine.
	 */
	public void updateTempoer() {
		buttonTempo.setText("" + Global.tempo);
		tempoOption.update();
		// Recomputes the slot length from Global.tempo, e.g. (int) (60f / 120 * 22050f / 4) = 2756
		// samples at tempo 120 and 2733 at tempo 121.
		soundEngine.updateSamplesPerSlot();
	}
}
