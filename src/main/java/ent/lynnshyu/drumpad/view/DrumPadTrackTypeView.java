/*
 * Builds a vertical list of the six sound types, one inflated row per entry in
 * DrumPadSoundManager.typeNames, each with an icon and its typeNamesZh label. Tapping a row
 * highlights it, clears the others, writes its index to Global.currentType and notifies the
 * listener. updateSelectedItem redraws the highlight from Global.currentType without notifying
 * anyone.
 */
package ent.lynnshyu.drumpad.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ent.lynnshyu.drumpad.Global;
import ent.lynnshyu.drumpad.R;
import ent.lynnshyu.drumpad.manager.DrumPadSoundManager;

public class DrumPadTrackTypeView extends LinearLayout {

	private LayoutInflater mInflater;
	private int[] iconIds;
	private View[] typeItems;
	private TypeSelectListener typeListener;
	
	private int selectedBgColor;

	public interface TypeSelectListener {
		public void onTypeSelected(int typeIndex);
	}

	public DrumPadTrackTypeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		typeItems = new View[DrumPadSoundManager.typeNames.length];
		// The icons follow the order of DrumPadSoundManager.typeNames, so both arrays must keep
		// the same length and order.
		iconIds = new int[]{ R.drawable.icon_kit_fx,
				R.drawable.icon_kit_kick, R.drawable.icon_kit_snare,
				R.drawable.icon_kit_hihat, R.drawable.icon_kit_cymbal,
				R.drawable.icon_kit_percussion};
		
		setOrientation(LinearLayout.VERTICAL);
		
		mInflater = LayoutInflater.from(context);
		
		// One listener serves every row. It finds the tapped row by identity and resets all the
		// other rows to transparent.
		OnClickListener itemClickListener = new OnClickListener(){
			@Override
			public void onClick(View item) {
				for (int i = 0; i < DrumPadSoundManager.typeNames.length; i++){
					if (item == typeItems[i]){
						setSelectedItem(i);
					} else {
						typeItems[i].setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}
		};
		
		for (int i = 0; i < DrumPadSoundManager.typeNames.length; i++) {
			// The row is inflated with a null parent, so its layout params come from addView
			// defaults rather than from the row layout's root.
			typeItems[i] = mInflater.inflate(R.layout.singlelist_optional,
					null);
			
			ImageView typeIconImage = (ImageView) typeItems[i]
					.findViewById(R.id.singlelist_img);
			typeIconImage.setBackgroundResource(iconIds[i]);
			// Icon and text are not clickable, so taps fall through to the row's click listener.
			typeIconImage.setClickable(false);
			
			TextView typeNameText = (TextView) typeItems[i]
					.findViewById(R.id.singlelist_text);
			typeNameText.setText(DrumPadSoundManager.typeNamesZh[i]);
			typeNameText.setClickable(false);
			
			typeItems[i].setOnClickListener(itemClickListener);
			
			addView(typeItems[i]);
		}
		
		// Set only after the rows are built, so setSelectedItem must not be called earlier in the
		// constructor.
		selectedBgColor = getResources().getColor(R.color.bg_color_darkest);
	}
	
	/**
	 * Highlights this row but does not clear the others; the click listener and updateSelectedItem
	 * do that. A direct call leaves an earlier highlight in place until one of them runs.
	 */
	public void setSelectedItem(int typeIndex){
		Global.currentType = typeIndex;
		typeItems[typeIndex].setBackgroundColor(selectedBgColor);
		if (typeListener != null){
			typeListener.onTypeSelected(typeIndex);
		}
	}
	
	public void updateSelectedItem(){
		for (int i = 0; i < DrumPadSoundManager.typeNames.length; i++){
			if (i == Global.currentType){
				typeItems[i].setBackgroundColor(selectedBgColor);
			} else {
				typeItems[i].setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	
	public void setTypeSelectListener(TypeSelectListener listener){
		typeListener = listener;
	}

}
