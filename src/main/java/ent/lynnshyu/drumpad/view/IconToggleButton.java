/*
 * Draws a button whose background shows an on/off state, with one icon inset by a padding. Each
 * touch-down flips the state and reports the new value to the listener before asking for a redraw.
 * setChecked changes the state and redraws without calling the listener. The plain constructor
 * uses fixed drawables and a 12 dp inset. The inflating constructor reads the icon, both
 * backgrounds and the inset from XML attributes.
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

public class IconToggleButton extends View {
	
	private Drawable icon;
	private Drawable bgNormal, bgChecked;
	private int padding;
	private boolean checked;
	private IconToggleButtonListener listener = null;
	
	
	/*
	 * constructor, no attrs
	 */
	public IconToggleButton(Context context) {
        super(context);
        
        icon = getResources().getDrawable(R.drawable.icon_edit);
        bgNormal = getResources().getDrawable(R.drawable.btn_bg_normal);
        bgChecked = getResources().getDrawable(R.drawable.btn_bg_green);
        padding = (int)(12 * getResources().getDisplayMetrics().density);
    }
	
	
	/*
	 * constructor, "attrs" use for inflation
	 */
	public IconToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Retrieve XML attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.mine);
        // The icon id has no default resource; -1 is used when the icon attribute is absent.
        int resId = ta.getResourceId(R.styleable.mine_icon, -1);
        
		// Load layout resources
      	icon = getResources().getDrawable(resId);
      	
      	// When an attribute is absent, each background falls back to the same fixed resource that
      	// the plain constructor uses.
      	resId = ta.getResourceId(R.styleable.mine_bgNormal, R.drawable.btn_bg_normal);
      	bgNormal = getResources().getDrawable(resId);
      	resId = ta.getResourceId(R.styleable.mine_bgChecked, R.drawable.btn_bg_green);
      	bgChecked = getResources().getDrawable(resId);
      	// The inset has the same 12 dp default as the plain constructor.
      	padding = ta.getDimensionPixelSize(R.styleable.mine_iconPadding, (int)(12 * getResources().getDisplayMetrics().density));
        
        ta.recycle();
    }
	

	@Override
	protected void onDraw(Canvas canvas) {
		// The checked background replaces the normal one and is not layered over it. The icon is
		// drawn on top either way, inset by padding on all four sides.
		if (checked) {
			bgChecked.setBounds(0, 0, getWidth(), getHeight());
			bgChecked.draw(canvas);
		} else {
			bgNormal.setBounds(0, 0, getWidth(), getHeight());
			bgNormal.draw(canvas);
		}
		icon.setBounds(padding, padding, getWidth() - padding, getHeight() - padding);
		icon.draw(canvas);
	}

	
	/*
	 * set the toggle listener
	 */
	public void setToggleListener (IconToggleButtonListener listener) {
		this.listener = listener;
	}


	/*
	 * touch for switch
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the down action toggles, so a tap flips the state once however long it is held.
		// Returning true for every action keeps the rest of the gesture coming to this view.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (checked) {
				checked = false;
				if (listener != null)
					listener.onToggle(this, false);
			} else {
				checked = true;
				if (listener != null)
					listener.onToggle(this, true);
			}
			invalidate();
		}
		return true;
	}
	
	
	/*
	 * set checked status
	 */
	public void setChecked(boolean checked) {
		// The listener is not called here, so code can set the state without getting an onToggle
		// call back.
		this.checked = checked;
		invalidate();
	}
	
	
    /*
     * custom listener 
     */
	public interface IconToggleButtonListener {
		public abstract void onToggle (IconToggleButton v, boolean checked);
	}
}
