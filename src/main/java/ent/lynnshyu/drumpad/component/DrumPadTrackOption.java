/*
 * Edits the track that trackManager reports as the editing track, in a dialog with two modes
 * chosen by a toggle group. Index 0 picks a sound type, a sound and a volume. Index 1 shows a
 * sequencer view with eight sequence toggles and a loop flag switcher. The class is the listener
 * for all its widgets and tells them apart by reference. The chosen type and sound live in
 * Global.currentType and Global.currentSound; getData reads both to build the sound list rows, and
 * the adapter calls getData on every request, so notifyDataSetChanged is enough to refresh.
 * setTrackMode syncs the widgets to the editing track, so it must run, directly or through
 * onGroupToggle, before the dialog reflects a newly chosen track.
 */
package ent.lynnshyu.drumpad.component;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ent.lynnshyu.drumpad.DrumPadActivity;
import ent.lynnshyu.drumpad.Global;
import ent.lynnshyu.drumpad.R;
import ent.lynnshyu.drumpad.view.DrumPadSequencerView;
import ent.lynnshyu.drumpad.view.DrumPadTrackTypeView;
import ent.lynnshyu.drumpad.view.IconSwitcher;
import ent.lynnshyu.drumpad.view.IconToggleButton;
import ent.lynnshyu.drumpad.view.SliderVertical;
import ent.lynnshyu.drumpad.view.ToggleGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrumPadTrackOption implements
		IconSwitcher.IconSwitcherListener,
		SliderVertical.VerticalSliderListener,
		DrumPadTrackTypeView.TypeSelectListener,
		IconToggleButton.IconToggleButtonListener,
		AdapterView.OnItemClickListener,
		View.OnClickListener,
		ToggleGroup.ToggleGroupListener {
	
	private DrumPadActivity activity;
	private Context context;
	private Dialog dialog;
	
	/**
	 * Keys for the sound name and the row image resource id in each row map built by getData.
	 */
	private final String KEY_SOUND_NAME = "name";
	private final String KEY_SOUND_IMG = "img";
	
	private ToggleGroup toggleGroupTrackMode;
	private IconToggleButton toggleButtonInstant;
	private ImageButton buttonUnload;
	
	// Track Loader
	private ViewGroup trackLoader;
	private DrumPadTrackTypeView typeSelector;
	private TextView loadSoundMessage;
	private ListView soundList;
	private SoundAdapter adapter;
	private SliderVertical sliderTrackVolume;
	
	// Track Sequencer
	private ViewGroup sequencerBar;
	private ToggleGroup toggleGroupSequencer;
	private IconSwitcher loopFlagSwitcher;
	private DrumPadSequencerView sequencerView;
	
	public DrumPadTrackOption(DrumPadActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
		
		this.dialog = new Dialog(context, R.style.DialogStyle);
		
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.drumpad_track_option, null);
		
		// Sized once to 70% of the screen width and 75% of the screen height, using the values
		// held in Global at construction.
		dialog.addContentView(dialogLayout, new ViewGroup.LayoutParams((int)(Global.screenWidth*0.7f),(int)(Global.screenHeight*0.75f)));
		
		toggleGroupTrackMode = (ToggleGroup)dialogLayout.findViewById(R.id.toggleGroupTrackMode);
		// Label index 0 is the sound loader and index 1 is the sequencer, matching the cases in
		// setTrackMode.
		toggleGroupTrackMode.setToggleLabels(new String[]{"音色","节拍"});
		toggleGroupTrackMode.setToggleGroupListener(this);
		
		toggleButtonInstant = (IconToggleButton)dialogLayout.findViewById(R.id.toggleButtonTrackInstant);
		toggleButtonInstant.setToggleListener(this);
		
		buttonUnload = (ImageButton)dialogLayout.findViewById(R.id.buttonTrackUnload);
		buttonUnload.setOnClickListener(this);
		
		// Initialize track loader
		trackLoader = (ViewGroup)dialogLayout.findViewById(R.id.panelTrackLoader);
		typeSelector = (DrumPadTrackTypeView)dialogLayout.findViewById(R.id.typeSelector);
		typeSelector.setTypeSelectListener(this);
		
		loadSoundMessage = (TextView)dialogLayout.findViewById(R.id.loadSoundMessage);
		
		soundList = (ListView)dialogLayout.findViewById(R.id.listTrackSound);
        adapter = new SoundAdapter(context);
        soundList.setAdapter(adapter);
        soundList.setOnItemClickListener(this);
        
		sliderTrackVolume = (SliderVertical)dialogLayout.findViewById(R.id.sliderTrackVolume);
		sliderTrackVolume.setSliderListener(this);

		// Initialize track sequencer
		sequencerBar = (ViewGroup)dialogLayout.findViewById(R.id.sequencerBar);
		
		toggleGroupSequencer = (ToggleGroup)dialogLayout.findViewById(R.id.toggleGroupSequencer);
		// Eight sequence toggles; the toggled index becomes Global.editingSequence in
		// onGroupToggle.
		toggleGroupSequencer.setToggleLabels(new String[]{"1","2","3","4","5","6","7","8"});
		toggleGroupSequencer.setToggleGroupListener(this);
		
		loopFlagSwitcher = (IconSwitcher)dialogLayout.findViewById(R.id.switcherLoopFlag);
		// The icon order lines up with loop flags 1, 2, 4 and 8, mapped both ways by onSwitch and
		// updateSequencer.
		loopFlagSwitcher.setItemIcons(new int[]{
				R.drawable.icon_loopflag_1,
				R.drawable.icon_loopflag_2,
				R.drawable.icon_loopflag_4,
				R.drawable.icon_loopflag_8
		});
		loopFlagSwitcher.setSwitchListener(this);
		
		sequencerView = (DrumPadSequencerView)dialogLayout.findViewById(R.id.drumSequencerView);
	}
	
	/**
	 * The instant toggle and the unload button are synced for any index. A trackType of -1
	 * disables unload, since there is nothing loaded to reset. An index other than 0 or 1 changes
	 * only those two widgets.
	 */
	public void setTrackMode(int index)
	{
		toggleButtonInstant.setChecked(activity.trackManager.getEditingTrack().instantControl);
		
		if (activity.trackManager.getEditingTrack().trackType == -1)
		{
			buttonUnload.setEnabled(false);
		}
		else
		{
			buttonUnload.setEnabled(true);
		}
		
		switch (index)
		{
		case 0:
			trackLoader.setVisibility(View.VISIBLE);
			sequencerBar.setVisibility(View.GONE);
			sequencerView.setVisibility(View.GONE);
			updateSoundLoader();
			break;
		case 1:
			// The track is handed to the sequencer view before it becomes visible, so it never
			// draws the previously edited track.
			sequencerView.setTrack(activity.trackManager.getEditingTrack());
			trackLoader.setVisibility(View.GONE);
			sequencerBar.setVisibility(View.VISIBLE);
			sequencerView.setVisibility(View.VISIBLE);
			updateSequencer();
			break;
		}
	}
	
	private void updateSoundLoader()
	{
		// The track's type is copied to the shared global first so that the type selector
		// highlights it.
		Global.currentType = activity.trackManager.getEditingTrack().trackType;
		typeSelector.updateSelectedItem();
		
		// Compared after updateSelectedItem: if the selector changed Global.currentType, no sound
		// is marked (-1). Otherwise the track's own sound index is marked as selected.
		if (Global.currentType != activity.trackManager.getEditingTrack().trackType)
		{
			Global.currentSound = -1;
		}
		else
		{
			Global.currentSound = activity.trackManager.getEditingTrack().trackSoundIndex;
		}
		
		// A track with no type (-1) shows the load message instead of an empty list.
		if (activity.trackManager.getEditingTrack().trackType != -1)
		{
			soundList.setVisibility(View.VISIBLE);
			updateSoundList();
			loadSoundMessage.setVisibility(View.GONE);
		}
		else
		{
			soundList.setVisibility(View.GONE);
			loadSoundMessage.setVisibility(View.VISIBLE);
		}

		// The volume slider is reset from the track on every entry to sound mode.
		sliderTrackVolume.setValue(activity.trackManager.getEditingTrack().trackVolume);
	}
	
	private void updateSequencer()
	{
		// Maps loop flag 1, 2, 4 or 8 to switcher position 0 to 3. Any other value leaves the
		// switcher where it was.
		switch (activity.trackManager.getEditingTrack().loopFlag)
		{
		case 1:
			loopFlagSwitcher.setCurrentItem(0);
			break;
		case 2:
			loopFlagSwitcher.setCurrentItem(1);
			break;
		case 4:
			loopFlagSwitcher.setCurrentItem(2);
			break;
		case 8:
			loopFlagSwitcher.setCurrentItem(3);
			break;
		}
		
		// Every entry to sequencer mode starts on the first sequence toggle.
		toggleGroupSequencer.setCurrentToggle(0);
	}
	
	public void show()
	{
		dialog.show();
	}
	
	public void update(int modeIndex)
	{
		// Selects the mode through the toggle group rather than calling setTrackMode directly.
		toggleGroupTrackMode.setCurrentToggle(modeIndex);
	}
	
    /**
     * Builds one row per sound file of Global.currentType. The row whose index equals
     * Global.currentSound gets the selected image; for example, with currentSound 2 only the third
     * row is marked, and -1 marks none. Type -1 yields an empty list.
     */
    private List<Map<String, Object>> getData(){
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        
        if (Global.currentType != -1)
        {
	        String[] soundNames = activity.soundManager.getTypeFileNames(Global.currentType);
	        for(int i=0;i<soundNames.length;i++)
	        {   
	            Map<String, Object> map = new HashMap<String, Object>();
	            if (i == Global.currentSound)
	            {
	            	map.put(KEY_SOUND_IMG, R.drawable.option_selected);
	            }
	            else
	            {
	            	map.put(KEY_SOUND_IMG, R.drawable.option_normal);
	            }
	            map.put(KEY_SOUND_NAME, soundNames[i]);
	            list.add(map);
	        }
        
	        return list;
        }
        else
        {
        	return list;
        }
    }
    
    private void updateSoundList()
    {
    	adapter.notifyDataSetChanged();
    }
	
	@Override
	public void onTypeSelected(int typeIndex) {
		// Once a type is picked, the sound list replaces the load message.
		loadSoundMessage.setVisibility(View.GONE);
		soundList.setVisibility(View.VISIBLE);
		
		// Compares the editing track's type with Global.currentType: if they match, the track's
		// loaded sound is marked; otherwise none is (-1).
		if (activity.trackManager.getEditingTrack().trackType == Global.currentType)
		{
			Global.currentSound = activity.trackManager.getEditingTrack().trackSoundIndex;
		}
		else
		{
			Global.currentSound = -1;
		}

		updateSoundList();
	}

	@Override
	public void onSliding(SliderVertical slider, float value) {
		// Writes the volume straight into the track on every slider movement.
		activity.trackManager.getEditingTrack().trackVolume = value;
	}

	@Override
	public void onGroupToggle(ToggleGroup toggleGroup, int index) {
		if (toggleGroup == toggleGroupTrackMode)
		{
			setTrackMode(index);
		}
		else if (toggleGroup == toggleGroupSequencer)
		{
			// The chosen sequence index is stored globally, and the sequencer view is redrawn to
			// show it.
			Global.editingSequence = index;
			sequencerView.invalidate();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == buttonUnload)
		{
			// Resets the track, returns to the sound mode tab, redraws the track view, and
			// disables unload until a sound is loaded again.
			activity.trackManager.getEditingTrack().reset();
			toggleGroupTrackMode.setCurrentToggle(0);
			activity.trackView.invalidate();
			activity.toastManager.showToast("音轨已卸载重置!", false);
			buttonUnload.setEnabled(false);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int soundIndex, long id) {
		// A first load into an empty track turns instant control on; later loads keep the user's
		// setting.
		if (activity.trackManager.getEditingTrack().trackType == -1)
		{
			activity.trackManager.getEditingTrack().instantControl = true;
		}
		
		// Set before loadTrackSound and the list refresh, so the clicked row is the one marked as
		// selected.
		Global.currentSound = soundIndex;
		
		activity.trackManager.loadTrackSound();
		updateSoundList();
		// Resynced because instantControl may have been changed just above.
		toggleButtonInstant.setChecked(activity.trackManager.getEditingTrack().instantControl);
		buttonUnload.setEnabled(true);
		activity.trackView.invalidate();
	}
	
	@Override
	public void onToggle(IconToggleButton toggleButton, boolean checked) {
		if (toggleButton == toggleButtonInstant)
		{
			// The track is muted before its instant control flag changes.
			activity.trackManager.getEditingTrack().forceMute();
			activity.trackManager.getEditingTrack().instantControl = checked;
			activity.trackView.invalidate();
		}
	}
	
	@Override
	public void onSwitch(IconSwitcher switcher, int currentIndex) {
		if (switcher == loopFlagSwitcher)
		{
			// Inverse of the mapping in updateSequencer: position 0 to 3 becomes loop flag 1, 2, 4
			// or 8.
			switch(currentIndex)
			{
			case 0:
				activity.trackManager.getEditingTrack().loopFlag = 1;
				break;
			case 1:
				activity.trackManager.getEditingTrack().loopFlag = 2;
				break;
			case 2:
				activity.trackManager.getEditingTrack().loopFlag = 4;
				break;
			case 3:
				activity.trackManager.getEditingTrack().loopFlag = 8;
				break;
			}
		}
	}
	
    private class SoundAdapter extends BaseAdapter{
        private LayoutInflater mInflater;

        public SoundAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return getData().size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	           
        	SoundViewHolder holder = null;
        	
            if (null == convertView)
            {
                holder = new SoundViewHolder();
                convertView = mInflater.inflate(R.layout.singlelist_optional, null);
                holder.image = (ImageView)convertView.findViewById(R.id.singlelist_img);
                holder.nameText = (TextView)convertView.findViewById(R.id.singlelist_text);
                convertView.setTag(holder);
            }
            else
            {
            	holder = (SoundViewHolder)convertView.getTag();
            }
            
            // The image resource id is read back from the row map as an Integer. Each bound row
            // calls getData twice, rebuilding the whole list both times.
            holder.image.setImageResource((Integer)getData().get(position).get(KEY_SOUND_IMG));
            // The custom font is set on every bind, so recycled rows get it as well.
            holder.nameText.setTypeface(Global.customFont);
            holder.nameText.setText((String)getData().get(position).get(KEY_SOUND_NAME));
            return convertView;
        }
    }
    
    private final class SoundViewHolder{
        public ImageView image;
        public TextView nameText;
    }
}
