package ent.lynnshyu.drumpad.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ent.lynnshyu.drumpad.Global;
import ent.lynnshyu.drumpad.R;
import ent.lynnshyu.drumpad.component.DrumPadTrackOption;
import ent.lynnshyu.drumpad.engine.DrumPadTrack.TrackState;
import ent.lynnshyu.drumpad.manager.DrumPadTrackManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A 6-column by 3-row grid of 18 pads drawn from the track manager's tracks. Touches press and
 * release pads, and up to ten pointer ids are tracked.
 */
public class DrumPadTrackView extends View {
	
	/**
	 * Every touch branch ignores pointer ids at or above this.
	 */
	private final int FINGERS = 10;
	private final int MARGIN_DEFAULT = 8;
	private final float RATIO_ICON = 0.25f;
	
	private DrumPadTrackManager trackManager;
	private DrumPadTrackOption trackOption;
	
	private int padWidth, padHeight, margin, iconWidth;
	private Drawable trackOff, trackReady, trackOn;
	private Drawable[] icons;
	
	/**
	 * Together the two maps keep an inverse relation: a pointer id is in the set of the track it
	 * maps to. A pad is pressed only when its set grows to one and released when the set empties.
	 */
	Map<Integer, Set<Integer>> trackToPointerIds = new TreeMap<Integer, Set<Integer>>(); // trackId to the pointerIds pressing it
	Map<Integer, Integer> pointerIdToTrack = new TreeMap<Integer, Integer>(); // pointerId to trackId
	
	
	/*
	 * constructor, "attrs" use for inflation
	 */
	public DrumPadTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Load layout resources
       	trackOff = getResources().getDrawable(R.drawable.pad_2);
       	trackReady = getResources().getDrawable(R.drawable.pad_0);
       	trackOn = getResources().getDrawable(R.drawable.pad_1);
       	
       	icons = new Drawable[6];
       	icons[0] = getResources().getDrawable(R.drawable.icon_kit_fx);
       	icons[1] = getResources().getDrawable(R.drawable.icon_kit_kick);
       	icons[2] = getResources().getDrawable(R.drawable.icon_kit_snare);
       	icons[3] = getResources().getDrawable(R.drawable.icon_kit_hihat);
       	icons[4] = getResources().getDrawable(R.drawable.icon_kit_cymbal);
       	icons[5] = getResources().getDrawable(R.drawable.icon_kit_percussion);
        
        // Retrieve XML attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.mine);
        // Gap between pads. The default of 8 dp becomes 16 px at density 2.0.
        margin = ta.getDimensionPixelSize(R.styleable.mine_padMargin, (int)(MARGIN_DEFAULT * getResources().getDisplayMetrics().density));
        
        ta.recycle();
    }

	
	/*
	 * Drawing
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until setTrackManager has been called.
		if (trackManager != null) {
			int increX = 0, increY = 0;
			for (int i=0 ; i<3 ; i++) {
				for (int j=0 ; j<6 ; j++) {
					// Tracks are indexed row by row, so row 1 column 2 is track 8.
					int index = j + i * 6;
					if (trackManager.getTrack(index).trackState == TrackState.OFF) {
						trackOff.setBounds(increX, increY, padWidth + increX, padHeight + increY);
						trackOff.draw(canvas);
					} else if (trackManager.getTrack(index).trackState == TrackState.READY) {
						trackReady.setBounds(increX, increY, padWidth + increX, padHeight + increY);
						trackReady.draw(canvas);
					} else if (trackManager.getTrack(index).trackState == TrackState.ON) {
						trackOn.setBounds(increX, increY, padWidth + increX, padHeight + increY);
						trackOn.draw(canvas);
					}
					
					int ttype = trackManager.getTrack(index).trackType;
					// A type of -1 means no icon. Any other type indexes icons, so it must stay
					// within 0..5.
					if (ttype != -1) {
						// The icon is a square of side iconWidth centered in the pad.
						icons[ttype].setBounds(
								(padWidth - iconWidth) / 2 + increX,
								(padHeight - iconWidth) / 2 + increY,
								(padWidth - iconWidth) / 2 + increX + iconWidth,
								(padHeight - iconWidth) / 2 + increY + iconWidth);
						icons[ttype].draw(canvas);
					}
					
					increX += padWidth + margin;
				}
				increX = 0;
				increY += padHeight + margin;
			}
		}
	}
	
	
	/*
	 * size changing
	 * (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		// Six columns share five gaps and three rows share two. For example, width 1000 with an 8
		// px margin gives pads (1000-40)/6 = 160 px wide.
		padWidth = (newWidth - margin * 5) / 6;
		padHeight = (newHeight - margin * 2) / 3;
		
		// The icon side is a quarter of the pad's shorter side, so it fits in both directions.
		if (padWidth > padHeight) {
			iconWidth = (int)(padHeight * RATIO_ICON);
		} else {
			iconWidth = (int)(padWidth * RATIO_ICON);
		}
	}
	
	
	/*
	 * touch detection for multi-touch
	 * (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		int pointerIndex, pointerId, x, y, newtrackIndex, oldtrackIndex, trackIndex;
		// Only the ACTION_UP branch reads this iterator, and it does so before anything changes
		// the map.
		Iterator<Integer> iterator = pointerIdToTrack.values().iterator();
		
		if (actionCode == MotionEvent.ACTION_DOWN) { //0x00
			pointerId = event.getPointerId(0);
			if (pointerId < FINGERS) {
				trackIndex = getTrackByPosition(event.getX(0), event.getY(0));
				pointerIdToTrack.put(pointerId, trackIndex);
				if (trackToPointerIds.get(trackIndex) == null)
					trackToPointerIds.put(trackIndex, new TreeSet<Integer>());
				trackToPointerIds.get(trackIndex).add(pointerId);
				// The first finger of a gesture presses its pad without the set-size check that
				// later fingers get.
				pressPad(trackIndex);
			}
			
		} else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) { //0x05
			// The pointer index is carried in the high bits of the action.
			pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			pointerId = event.getPointerId(pointerIndex);
			if (pointerId < FINGERS && pointerId >= 0) {
				trackIndex = getTrackByPosition(event.getX(pointerIndex), event.getY(pointerIndex));
				pointerIdToTrack.put(pointerId, trackIndex);
				if (trackToPointerIds.get(trackIndex) == null)
					trackToPointerIds.put(trackIndex, new TreeSet<Integer>());
				trackToPointerIds.get(trackIndex).add(pointerId);
				if (trackToPointerIds.get(trackIndex).size() == 1) // avoid repeatedly pressing
					pressPad(trackIndex);
			}
			
		} else if (actionCode == MotionEvent.ACTION_MOVE) { //0x02
			for (pointerIndex = 0 ; pointerIndex < event.getPointerCount() ; pointerIndex++) {
				pointerId = event.getPointerId(pointerIndex);
				if (pointerId < FINGERS && pointerIndex >= 0) {
					x = (int)event.getX(pointerIndex);
					y = (int)event.getY(pointerIndex);
					newtrackIndex = getTrackByPosition(x, y);
					oldtrackIndex = pointerIdToTrack.get(pointerId);
					
					// State changes only when a pointer crosses into another pad. It leaves the
					// old pad's set, which releases that pad once no pointers remain. It then
					// joins the new pad's set, which presses the pad if it is the first pointer
					// there.
					if (newtrackIndex != oldtrackIndex) {
						pointerIdToTrack.remove(pointerId);
						// An empty set is created here so the remove and size check below never
						// read a null set.
						if (trackToPointerIds.get(oldtrackIndex) == null)
							trackToPointerIds.put(oldtrackIndex, new TreeSet<Integer>());
						trackToPointerIds.get(oldtrackIndex).remove(pointerId);
						if (trackToPointerIds.get(oldtrackIndex).size() == 0)
							releasePad(oldtrackIndex);
						
						pointerIdToTrack.put(pointerId, newtrackIndex);
						if (trackToPointerIds.get(newtrackIndex) == null)
							trackToPointerIds.put(newtrackIndex, new TreeSet<Integer>());
						trackToPointerIds.get(newtrackIndex).add(pointerId);
						if (trackToPointerIds.get(newtrackIndex).size() == 1) // avoid repeatedly pressing
							pressPad(newtrackIndex);
					}
				}
			}
			
		} else if (actionCode == MotionEvent.ACTION_UP) { //0x01
			if (event.getPointerId(0) < FINGERS) {
				// Because pointerIdToTrack is a TreeMap, this is the track of the lowest remaining
				// pointer id.
				releasePad(iterator.next());
				// If the map held a single entry, both maps are cleared for the next gesture.
				if (!iterator.hasNext()) { // last touch point is lifting off
					pointerIdToTrack.clear();
					trackToPointerIds.clear();
				}
			}
			
		} else if (actionCode == MotionEvent.ACTION_POINTER_UP) { //0x06
			pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			pointerId = event.getPointerId(pointerIndex);
			if (pointerId < FINGERS) {
				// The pad is the one the finger was last mapped to, which holds its id, even if the
				// finger moved onto another pad within this event.
				trackIndex = pointerIdToTrack.remove(pointerId);
				if (trackToPointerIds.get(trackIndex) == null)
					trackToPointerIds.put(trackIndex, new TreeSet<Integer>());
				trackToPointerIds.get(trackIndex).remove(pointerId);
				if (trackToPointerIds.get(trackIndex).size() == 0)
					releasePad(trackIndex);
			}
			
		} else if (actionCode == MotionEvent.ACTION_CANCEL) { //0x03
			// A cancelled gesture lifts every finger at once, so both maps are cleared.
			for (int track : pointerIdToTrack.values())
				releasePad(track);
			pointerIdToTrack.clear();
			trackToPointerIds.clear();

		} else {
			// Other actions fall through to the default View handling.
			return super.onTouchEvent(event);
		}
		
		return true;
    }
	
	
	/*
	 * set TrackManager
	 * @param trackManager - TrackManager for control and display pads
	 */
	public void setTrackManager (DrumPadTrackManager trackManager) {
		this.trackManager = trackManager;
	}
	
	
	/*
	 * set Track Option
	 * @param trackOption
	 */
	public void setTrackOption (DrumPadTrackOption trackOption) {
		this.trackOption = trackOption;
	}
	
	
	/*
	 * get track id by x, y position of touch point
	 * @param tX - x of touch event
	 * @param tY - y of touch event
	 */
	private int getTrackByPosition (float tX, float tY) {
		// Each cell spans a pad plus its trailing gap, so a touch in a gap counts toward the pad
		// to its left or above. Column and row are clamped, so a touch past an edge of the view
		// stays on the nearest pad of its row or column.
		int xIndex = Math.min(Math.max((int)( tX / (padWidth + margin) ), 0), 5);
		int yIndex = Math.min(Math.max((int)( tY / (padHeight + margin) ), 0), 2);
		return xIndex + yIndex * 6;
	}
	
	
	/*
	 * set a track was pressed by caller
	 * @param trackIndex - index of track
	 */
	private void pressPad (int trackIndex) {
		// Nothing happens until both the manager and the option are set.
		if (trackManager != null && trackIndex >= 0 && trackOption != null) {
			// In edit mode, a press selects the track for editing and opens its options instead of
			// playing it.
			if (!Global.editingDrumPad) {
				if (trackManager.getTrack(trackIndex).trackType != -1) {
					// Instant-control tracks turn on and retrigger at once, then turn off on
					// release. Other tracks only go READY here, and their cursors are reset if
					// they are muted.
					if (trackManager.getTrack(trackIndex).instantControl) {
						trackManager.getTrack(trackIndex).trackState = TrackState.ON;
						trackManager.getTrack(trackIndex).retrigger();
					} else {
						trackManager.getTrack(trackIndex).trackState = TrackState.READY;
						if (trackManager.getTrack(trackIndex).muted())
							trackManager.getTrack(trackIndex).resetCursors();
					}
					invalidate();
				}
			} else {
				Global.editingTrack = trackIndex;
				trackOption.show();
				trackOption.update(0);
			}
		}
	}
	
	
	/*
	 * set a track was released by caller
	 * @param trackIndex - index of track
	 */
	private void releasePad (int trackIndex) {
		// On release, only instant-control tracks are switched off. All other tracks keep their
		// state.
		if (trackManager != null && trackIndex >= 0 && trackManager.getTrack(trackIndex).trackType != -1) {
			if (trackManager.getTrack(trackIndex).instantControl) {
				trackManager.getTrack(trackIndex).trackState = TrackState.OFF;
				invalidate();
			}
		}
	}
}
