/*
 * Shows a dialog that lists the files in the drum pad preset directory and lets the user load one,
 * delete one, or save the current state as a new preset. The list adapter has no cached copy:
 * every getCount and getView call rereads the directory through getData, so updatePresetList only
 * has to notify the adapter after a change. A toggle switches between load mode and delete mode.
 * The same flag decides what a row click does and whether each row's image is shown. Loading
 * resets all tracks on the UI thread and then reads the preset on a new background thread.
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
import ent.lynnshyu.drumpad.view.IconToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrumPadPresetOption {
	
	private DrumPadActivity activity;
	private Context context;
	private Dialog dialog;
	private PresetAdapter adapter;
	
	/**
	 * Key under which getData stores each file name in a row map; getView reads the name back with
	 * the same key.
	 */
	private final String KEY_PRESET_NAME = "name";
	
	private ImageButton saveButton;
	private ListView presetList;
	private IconToggleButton toggleButtonDeleting;
	/**
	 * True while the delete toggle is on; both the row click listener and getView read it.
	 */
	private boolean deletingPreset;
	
	public DrumPadPresetOption(DrumPadActivity activity, Context context)
	{
		this.activity = activity;
		this.context = context;
		
		this.dialog = new Dialog(context, R.style.DialogStyle);
		
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.preset_option, null);
		
		// The content is sized once at construction to half the screen width and 60% of the screen
		// height, using the values held in Global at that moment.
		dialog.addContentView(dialogLayout, new ViewGroup.LayoutParams((int)(Global.screenWidth*0.5f), (int)(Global.screenHeight*0.6f)));
		
		presetList = (ListView)dialogLayout.findViewById(R.id.listPreset);
        adapter = new PresetAdapter(context);
        presetList.setAdapter(adapter);
        presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (deletingPreset)
				{
					// In delete mode the file at the clicked row position is removed, and the list
					// is refreshed so its name disappears.
					File[] presetFiles = new File(activity.storageManager.getDrumPadPresetPath()).listFiles();
					presetFiles[position].delete();
					updatePresetList();
				}
				else
				{
			  	  	// Tracks are cleared and the track view redrawn before the load starts, so the
			  	  	// old pattern is gone before the new preset arrives.
			  	  	activity.trackManager.resetAll();
		  	  	  	activity.trackView.invalidate();
		  	  	  	
					// Declared final so the Runnable can capture it; only the file name at the
					// clicked position is passed on, not a full path.
					final String[] presetFiles = (new File(activity.storageManager.getDrumPadPresetPath())).list();
					
					(new Thread(new Runnable() {

						@Override
						public void run() {
							// Runs off the UI thread, so the dialog stays responsive while the
							// preset is read.
							activity.presetManager.loadPreset(presetFiles[position]);
						}
						
					})).start();
				}
			}
        	
        });
        
		toggleButtonDeleting = (IconToggleButton)dialogLayout.findViewById(R.id.toggleButtonPresetDeleting);
		toggleButtonDeleting.setToggleListener(new IconToggleButton.IconToggleButtonListener() {

			@Override
			public void onToggle(IconToggleButton toggleButton, boolean checked) {
				// The flag is set before the refresh so the redrawn rows show or hide the delete
				// image to match it.
				deletingPreset = checked;
				updatePresetList();
			}
			
		});
		
		saveButton = (ImageButton)dialogLayout.findViewById(R.id.buttonSavePreset);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.presetManager.savePreset();
				// Refreshing after a save makes the new preset file appear in the list.
				updatePresetList();
			}
			
		});
	}
	
	public void show()
	{
		// Refreshed before every show so that presets added or removed since the last show are
		// listed.
		updatePresetList();
		dialog.show();
	}
	
    /**
     * Builds one map per file name in the preset directory, in the order list() returns. A null
     * listing, such as a missing directory, is treated as empty, so the list shows no rows.
     */
    private synchronized List<Map<String, Object>> getData(){
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        String[] presetFiles = new File(activity.storageManager.getDrumPadPresetPath()).list();
        if (null == presetFiles) presetFiles = new String[0];
        
        for(int i=0;i<presetFiles.length;i++)
        {   
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(KEY_PRESET_NAME, presetFiles[i]);
            list.add(map);
        }
        
        return list;
    }
    
    private void updatePresetList()
    {
    	adapter.notifyDataSetChanged();
    }
    
    private class PresetAdapter extends BaseAdapter{
        private LayoutInflater mInflater;

        public PresetAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // The count comes from a fresh directory read, which is why notifyDataSetChanged alone
            // is enough to pick up changes.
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
        	PresetViewHolder holder = null;
        	
            // A new row inflates its layout and caches its image and text views in the tag; a
            // recycled row reuses them and skips the lookups.
            if (null == convertView)
            {
                holder = new PresetViewHolder();
                convertView = mInflater.inflate(R.layout.singlelist_preset, null);
                holder.image = (ImageView)convertView.findViewById(R.id.singlelist_preset_img);
                holder.nameText = (TextView)convertView.findViewById(R.id.singlelist_preset_text);
                convertView.setTag(holder);
            }
            else
            {
            	holder = (PresetViewHolder)convertView.getTag();
            }
          
  	  	  	// The image shows only in delete mode. INVISIBLE keeps its space, so the row layout
  	  	  	// does not shift when the mode changes.
  	  	  	if (deletingPreset)
	  	  	{
  	  	  		holder.image.setVisibility(View.VISIBLE);
	  	  	}
  	  	  	else
  	  	  	{
	  	  	  	holder.image.setVisibility(View.INVISIBLE);
  	  	  	}
          
			// Rereads the directory to get this row's name.
			holder.nameText.setText((String)getData().get(position).get(KEY_PRESET_NAME));
			
            return convertView;
        }
    }
    
    private final class PresetViewHolder{
        public ImageView image;
        public TextView nameText;
    }
}
