/*
 * Draws and edits one 16-step page of a track's 128-step sequence; the page starts at
 * Global.editingSequence × 16. Each step has a toggle slot in the top row and a volume bar below
 * it. A value of -1.0 marks an empty step, and values from 0 to 1 are the step's volume.
 * onSizeChanged must run before any drawing or touch, because it sizes the cells and builds the
 * four slot bitmaps. Touches write straight into the track's drumSequence array and then redraw.
 */
package ent.lynnshyu.drumpad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ent.lynnshyu.drumpad.Global;
import ent.lynnshyu.drumpad.R;
import ent.lynnshyu.drumpad.engine.DrumPadTrack;

public class DrumPadSequencerView extends View {

	/**
	 * Slot height as a multiple of slot width.
	 */
	private float RATIO_HEIGHT = 1.4f;
	/**
	 * Converted from dp to pixels in the constructor, as MAX_SLOT_WIDTH is.
	 */
	private float MARGIN_VERTICAL = 4.0f;
	private int MAX_SLOT_WIDTH = 56;

	private float slotWidth;
	private float slotHeight;
	private float cellWidth;
	private float widthIncre;
	private float volumeBarWidth;
	
	private DrumPadTrack track;

	private Bitmap bgNormal;
	private Bitmap bgNormal2;
	private Bitmap bgLighted;
	private Bitmap bgLighted2;
	
	private Paint mPaint;
	
	private Drawable volumeBarLight;
	private Drawable volumeBarBg;

	public DrumPadSequencerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		volumeBarLight = getResources().getDrawable(
				R.drawable.bg_slider_light);
		volumeBarBg = getResources().getDrawable(R.drawable.bg_slider_dark);
		MARGIN_VERTICAL *= getResources().getDisplayMetrics().density;
		MAX_SLOT_WIDTH *= getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Pre-renders the four slot drawables (blue off and on, red off and on) at the current slot
	 * size, so onDraw only blits bitmaps.
	 */
	private void generateImages(){
		bgNormal = Bitmap.createBitmap((int) slotWidth, (int) slotHeight,
				Bitmap.Config.ARGB_8888);
		Canvas channelOffCanvas = new Canvas(bgNormal);
		Drawable channelOffDrawable = getResources().getDrawable(
				R.drawable.slot_blue_0);
		channelOffDrawable.setBounds(0, 0, (int) slotWidth, (int) slotHeight);
		channelOffDrawable.draw(channelOffCanvas);
		
		bgNormal2 = Bitmap.createBitmap((int) slotWidth, (int) slotHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvasGrid2 = new Canvas(bgNormal2);
		Drawable grid2Drawable = getResources().getDrawable(
				R.drawable.slot_red_0);
		grid2Drawable.setBounds(0, 0, (int) slotWidth, (int) slotHeight);
		grid2Drawable.draw(canvasGrid2);

		bgLighted = Bitmap.createBitmap((int) slotWidth, (int) slotHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvasLighted = new Canvas(bgLighted);
		Drawable lightedDrawable = getResources().getDrawable(
				R.drawable.slot_blue_1);
		lightedDrawable.setBounds(0, 0, (int) slotWidth, (int) slotHeight);
		lightedDrawable.draw(canvasLighted);
		
		bgLighted2 = Bitmap.createBitmap((int) slotWidth, (int) slotHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvasLighted2 = new Canvas(bgLighted2);
		Drawable lighted2Drawable = getResources().getDrawable(
				R.drawable.slot_red_1);
		lighted2Drawable.setBounds(0, 0, (int) slotWidth, (int) slotHeight);
		lighted2Drawable.draw(canvasLighted2);
	}

	public void setTrack(DrumPadTrack track) {
		this.track = track;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// w / 16 is integer division, so cellWidth is a whole number of pixels: for w = 1000 it is
		// 62, not 62.5.
		cellWidth = w / 16;
		// Example: density 2 makes MAX_SLOT_WIDTH 112. With cellWidth 140 the slot is 112 wide and
		// centred, with widthIncre = 14 on each side.
		if (cellWidth > MAX_SLOT_WIDTH) {
			widthIncre = (cellWidth - MAX_SLOT_WIDTH) / 2.0f;
			slotWidth = MAX_SLOT_WIDTH;
		} else {
			widthIncre = 0;
			slotWidth = cellWidth;
		}
		slotHeight = (int) (slotWidth * RATIO_HEIGHT);
		volumeBarWidth = (int) (slotWidth * 0.48f);
		generateImages();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (track != null){
			// The bar's full travel: the view height minus the slot, the top margin, the gap below
			// the slot and two bottom margins.
			float barHeight = getHeight() - MARGIN_VERTICAL * 4.0f - slotHeight;
			for (int i = 0; i < 16; i++) {
				if (track.drumSequence[Global.editingSequence * 16 + i] != -1.0f) {
					// Steps alternate colour in groups of four: steps 0–3 and 8–11 are blue, 4–7
					// and 12–15 are red.
					if (i % 8 < 4) {
						canvas.drawBitmap(bgLighted, i * cellWidth + widthIncre,
								MARGIN_VERTICAL, mPaint);
					} else {
						canvas.drawBitmap(bgLighted2,
								i * cellWidth + widthIncre, MARGIN_VERTICAL,
								mPaint);
					}
				} else {
					if (i % 8 < 4) {
						canvas.drawBitmap(bgNormal, i * cellWidth + widthIncre,
								MARGIN_VERTICAL, mPaint);
					} else {
						canvas.drawBitmap(bgNormal2,
								i * cellWidth + widthIncre, MARGIN_VERTICAL,
								mPaint);
					}
				}

				// The bar is centred in the whole cell rather than offset by widthIncre, which
				// gives it the same centre as the slot.
				volumeBarBg
						.setBounds(
								(int) (i * cellWidth + (cellWidth - volumeBarWidth) / 2.0f),
								(int) (MARGIN_VERTICAL * 2.0f + slotHeight),
								(int) (i * cellWidth + (cellWidth - volumeBarWidth) / 2.0f + volumeBarWidth),
								(int) (getHeight() - MARGIN_VERTICAL * 2.0f));
				volumeBarBg.draw(canvas);
				// The lit part starts (1 − value) × barHeight below the bar top. An empty step's
				// -1.0 puts that top below the bar bottom, so no lit part is visible.
				volumeBarLight
						.setBounds(
								(int) (i * cellWidth + (cellWidth - volumeBarWidth) / 2.0f),
								(int) (MARGIN_VERTICAL * 2.0f + slotHeight + (1.0f - track.drumSequence[Global.editingSequence * 16 + i])
										* barHeight),
								(int) (i * cellWidth + (cellWidth - volumeBarWidth) / 2.0f + volumeBarWidth),
								(int) (getHeight() - MARGIN_VERTICAL * 2.0f));
				volumeBarLight.draw(canvas);
			}
		}
	}

	/**
	 * indexX is clamped to 0–15, so a touch past either edge lands on the nearest column.
	 */
	private void touchSequence(float tX, float tY, boolean moving) {
		int indexX = Math.min(Math.max((int) (tX / cellWidth), 0), 15);
		// In the slot row a step toggles only on ACTION_DOWN and only inside the slot bitmap, not
		// in the cell's side padding. Dragging across slots changes nothing.
		if (tY <= (slotHeight + MARGIN_VERTICAL * 2.0f)) {
			if (moving) {
				return;
			}
			if (tX > (indexX * cellWidth + widthIncre)
					&& tX < (indexX * cellWidth + widthIncre + slotWidth)) {
				if (track.drumSequence[Global.editingSequence * 16 + indexX] == -1.0f) {
					track.drumSequence[Global.editingSequence * 16
							+ indexX] = 1.0f;
				} else {
					track.drumSequence[Global.editingSequence * 16
							+ indexX] = -1.0f;
				}
			}
		} else {
			// The lower area maps touch height to volume: the bar top gives 1.0 and the bottom
			// 0.0, clamped. Example: with barHeight 200, a touch 50 px below the bar top gives
			// 0.75.
			float volumeBarHeight = getHeight() - MARGIN_VERTICAL * 4.0f
					- slotHeight;
			float diff = tY - MARGIN_VERTICAL * 2.0f - slotHeight;
			float volume = 1.0f - diff / volumeBarHeight;
			volume = Math.max(volume, 0.0f);
			volume = Math.min(volume, 1.0f);
			// Only steps that are on take a volume, so dragging across the bars never switches a
			// step on.
			if (track.drumSequence[Global.editingSequence * 16 + indexX] >= 0.0f) {
				track.drumSequence[Global.editingSequence * 16
						+ indexX] = volume;
			}
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res;
		final int action = event.getAction();
		// UP and other actions go to View's default handling. Returning true on DOWN keeps the
		// MOVE events coming.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchSequence(event.getX(), event.getY(), false);
			res = true;
			break;
		case MotionEvent.ACTION_MOVE:
			touchSequence(event.getX(), event.getY(), true);
			res = true;
			break;
		default:
			res = super.onTouchEvent(event);
		}
		return res;
	}

}
