/*
 * Shows one icon at a time over a stretched background and moves to the next icon on each
 * touch-down, wrapping to the first after the last. The icon list comes from setItemIcons, and
 * until it is called only the background is drawn. setCurrentItem jumps to an index and redraws
 * without calling the listener, while a touch tells the listener the new index before the redraw.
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

public class IconSwitcher extends View {
	
	private Drawable bg;
	private Drawable[] icons;
	private int itemNum, currentItem, padding;
	private IconSwitcherListener listener = null;
	
	
	/*
	 * constructor, "attrs" use for inflation
	 */
	public IconSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Retrieve XML attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.mine);
        // The background falls back to btn_bg_normal.
        int resId = ta.getResourceId(R.styleable.mine_bgNormal, R.drawable.btn_bg_normal);
        
		// Load layout resources
      	bg = getResources().getDrawable(resId);
      	// The icon is inset by this padding on every side, defaulting to 14 dp, which is 28 px at
      	// density 2.0.
      	padding = ta.getDimensionPixelSize(R.styleable.mine_iconPadding, (int)(14 * getResources().getDisplayMetrics().density));
        
        ta.recycle();
    }

	
	@Override
	protected void onDraw(Canvas canvas) {
		bg.setBounds(0, 0, getWidth(), getHeight());
		bg.draw(canvas);
		if (icons != null) {
			icons[currentItem].setBounds(padding, padding, getWidth() - padding, getHeight() - padding);
			icons[currentItem].draw(canvas);
		}
	}

	
	/*
	 * set current item
	 */
	public void setCurrentItem (int item) {
		currentItem = item;
		invalidate();
	}


	/*
	 * set the switching listener
	 */
	public void setSwitchListener (IconSwitcherListener listener) {
		this.listener = listener;
	}
	

	/*
	 * set the icons of switches
	 */
	public void setItemIcons (int[] iconIds) {
		itemNum = iconIds.length;
		this.icons = new Drawable[itemNum];
		for (int i=0 ; i<itemNum ; i++)
			icons[i] = getResources().getDrawable(iconIds[i]);
	}
	
	
	/*
	 * touch for switch
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The index wraps around, so with three icons it runs 0, 1, 2, 0. Only the down action
			// counts, so a long press or a drag advances just once.
			currentItem = (currentItem + 1) >= itemNum ? 0 : (currentItem + 1);
			if (listener != null)
				listener.onSwitch(this, currentItem);
			invalidate();
		}
		return true;
	}
	
	
	/*
	 * custom listener 
	 */
	public interface IconSwitcherListener {
		public abstract void onSwitch (IconSwitcher v, int currentItem);
	}
}
