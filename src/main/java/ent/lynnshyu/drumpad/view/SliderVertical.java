/*
 * Draws a vertical slider with three parts: a dark track between a top and a bottom margin, a
 * light fill from the thumb's center down to the bottom margin, and a square thumb whose top edge
 * comes from value within min..max. Dragging works only if the touch-down lands on the thumb. Each
 * later move maps the thumb's top back to a clamped value and reports it to the listener. Sizes
 * come from onSizeChanged, and value, min and max can be set in code, with the position worked out
 * again on each draw.
 */
package ent.lynnshyu.drumpad.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ent.lynnshyu.drumpad.R;

public class SliderVertical extends View {

	private final float BG_WIDTH_RATIO = 0.25f;
	private final float THUMB_WIDTH_RATIO = 0.7f;
	private final float THUMB_HEIGHT_RATIO = 1.0f;
	private final int BG_MARGIN_DEFAULT = 8;
	
	private Drawable thumb, bgLight, bgBottom;
	private int parentWidth, parentHeight, marginBg;
	private int thumbWidth, thumbHeight, bgWidth;
	/**
	 * DiffY is the gap from the touch point to the thumb's top at touch-down, kept for the rest of
	 * the drag.
	 */
	private float oldPosY, DiffY, max = 1f, min = 0f;
	private int newPosY = 0;
	private float value = 0.5f;
	private boolean isTouchingThumb = false;
	private VerticalSliderListener sliderListener = null;
	
	
	/*
	 * constructor, "attrs" use for inflation
	 */
	public SliderVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Load layout resources
     	thumb = getResources().getDrawable(R.drawable.slider_knob);
     	bgLight = getResources().getDrawable(R.drawable.bg_slider_light);
     	bgBottom = getResources().getDrawable(R.drawable.bg_slider_dark);
        
        // Retrieve XML attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.mine);
        marginBg = ta.getDimensionPixelSize(R.styleable.mine_sliderMargin, (int)(BG_MARGIN_DEFAULT * getResources().getDisplayMetrics().density));
        
        ta.recycle();
    }
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		parentWidth = getWidth();
		parentHeight = getHeight();
		
		// The track width, thumb width and thumb height all scale with the view width.
		// THUMB_HEIGHT_RATIO is 1.0, so the thumb is square; a width of 100 gives a 25 px track
		// and a 70 x 70 thumb.
		bgWidth = (int)(parentWidth * BG_WIDTH_RATIO);
		thumbWidth = (int)(parentWidth * THUMB_WIDTH_RATIO);
		thumbHeight = (int)(thumbWidth * THUMB_HEIGHT_RATIO);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		float valuePerUnit = ((max - min) * 100) / (parentHeight - thumbHeight);
		// The factor 100 cancels out, so newPosY = (H - thumbHeight) - (value - min) * (H -
		// thumbHeight) / (max - min). With H = 300, a 70 px thumb, range 0..1 and value 0.5, this
		// gives 230 - 115 = 115; max puts the thumb at 0 and min at 230.
		newPosY = (int)(parentHeight - thumbHeight - (((value - min) / valuePerUnit) * 100));
		
		// draw background
		bgBottom.setBounds((parentWidth - bgWidth) / 2, marginBg, (parentWidth + bgWidth) / 2, parentHeight - marginBg);
		bgBottom.draw(canvas);
		bgLight.setBounds((parentWidth - bgWidth) / 2, newPosY + thumbHeight / 2, (parentWidth + bgWidth) / 2, parentHeight - marginBg);
		bgLight.draw(canvas);
		
		thumb.setBounds(
				(parentWidth - thumbWidth) / 2, 
				newPosY, 
				(parentWidth + thumbWidth) / 2, 
				newPosY + thumbHeight);
		thumb.draw(canvas);
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float touchY = Math.round(event.getY());
			// whether touched at the Thumb
			if (touchY > newPosY && touchY < (newPosY + thumbHeight)) {
				oldPosY = touchY;
				// A touch outside the thumb leaves isTouchingThumb false, so the moves that follow
				// are ignored.
				DiffY = newPosY - oldPosY;
				isTouchingThumb = true;
			}
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && isTouchingThumb) {
			float touchY = Math.round(event.getY()) + DiffY;
			// touchY now holds the thumb's top. Positions outside this band are skipped, and
			// positions inside it that go past the track are clamped through value below.
			if (touchY > -thumbHeight && touchY < parentHeight) {
				// This reverses the mapping in onDraw: with the same numbers, a thumb top of 46
				// gives 1 * (230 - 46) / 230 = 0.8.
				value = ((max - min) * 100) / (parentHeight - thumbHeight) * ((parentHeight - thumbHeight) - touchY) / 100;
				value += min;
				if (value < min) value = min;
				if (value > max) value = max;
				
				invalidate();
				
				if (sliderListener != null)
					sliderListener.onSliding(this, value);
			}
		} else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && isTouchingThumb) {
			isTouchingThumb = false;
			invalidate();
		}
		return true;
	}
	
	
	/*
	 * set current value
	 * @param newValue - current value to set
	 */
	public void setValue (float newValue) {
		value = newValue;
		invalidate();
	}
	
	
	/*
	 * get current value
	 */
	public float getValue () {
		return value;
	}
	
	
	/*
	 * set current maximum value
	 */
	public void setMax (float value) {
		max = value;
	}
	
	
	/*
	 * get current maximum value
	 */
	public float getMax () {
		return max;
	}
	
	
	/*
	 * set current minimum value
	 */
	public void setMin (float value) {
		min = value;
	}
	
	
	/*
	 * get current minimum value
	 */
	public float getMin () {
		return min;
	}
	
	
	/*
	 * set both current minimum and maximum value
	 */
	public void setParams (float max, float min) {
		// The argument order is max first, then min.
		this.max = max;
		this.min = min;
	}
	
	
	/*
	 * set the slider listener
	 * @param listener - for getting callbacks while moving by user
	 */
	public void setSliderListener (VerticalSliderListener listener) {
		this.sliderListener = listener;
	}
	
	
    /*
     * While the thumb is being dragged, sending the new value
     * @param slider
     * @param value
     */
	public interface VerticalSliderListener {
		public abstract void onSliding(SliderVertical slider, float value);
	}
}
