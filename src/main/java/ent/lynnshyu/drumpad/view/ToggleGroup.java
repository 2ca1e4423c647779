/*
 * Draws a horizontal row of segments over a background image and shows exactly one segment in its
 * pressed image, with each segment holding either a centred icon or a text label. onMeasure
 * derives segment height, width and icon size from the height it is given, and onDraw and
 * onTouchEvent both rely on those values. A tap maps its x position to a segment index and passes
 * it to setCurrentToggle, which stores it, notifies the listener and redraws. The icon and label
 * setters replace the segment count and content, so the view is measured again. The segment images
 * are static, so every instance shares them and each new instance loads them again.
 */
package ent.lynnshyu.drumpad.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ent.lynnshyu.drumpad.Global;
import ent.lynnshyu.drumpad.R;

/**
 * Segmented toggle group. Differed from typical toggle group,
 * only the selected button is drawn pressed.<BR/>
 * <BR/>
 * 
 * Can set labels or icons for every toggle button<BR/>
 * icons are drawn as squares centered in their button<BR/>
 * 
 */
public class ToggleGroup extends View {

	/** Total margin surrounding the whole bg image */
	private static final int MARGIN_BG_DEFAULT = 3;
	/** Default width/height ratio */
	private static final float RATIO_WIDTH_DEFAULT = 1.4f;
	/** Default content/height ratio */
	private static final float RATIO_CONTENT_DEFAULT = .5f;

	/** Listener for state change of ToggleGroup */
	public interface ToggleGroupListener {
		/**
		 * index is the segment now selected; it is reported on every setCurrentToggle call,
		 * including calls made from code rather than by a tap.
		 */
		void onGroupToggle(ToggleGroup group, int index);
	}

	// images for rendering
	private static Drawable bg;
	/**
	 * Static, so all ToggleGroup instances draw with the same Drawable objects, and each
	 * constructor call replaces them.
	 */
	private static Drawable leftUp;
	private static Drawable leftDown;
	private static Drawable midUp;
	private static Drawable midDown;
	private static Drawable rightUp;
	private static Drawable rightDown;

	private int marginBg;
	private int segmentWidth;
	private int segmentHeight;
	private int iconWidth;
	// default is 3
	private int segmentNum = 3;
	/**
	 * Taps keep this within 0..segmentNum-1, but setCurrentToggle stores whatever index it is
	 * given.
	 */
	private int selectedSegment = 0;
	private float ratioWidth;
	private float ratioContent;
	private Drawable[] icons = null;
	private String[] labels = null;
	/**
	 * Whichever setter ran last decides the mode, so only icons or only labels are drawn, never
	 * both.
	 */
	private boolean isIconic = true;
	private Paint labelPaint;
	private Rect labelRect = new Rect();
	private Paint.FontMetricsInt fontMetrics;
	private ToggleGroupListener listener = null;

	public ToggleGroup(Context context, AttributeSet attrs) {
		super(context, attrs);

		bg = getResources().getDrawable(R.drawable.commands_toolbar_ipad_bcg);

		leftUp = getResources().getDrawable(R.drawable.left_button_normal);
		leftDown = getResources().getDrawable(R.drawable.left_button_checked);
		midUp = getResources().getDrawable(R.drawable.center_button_normal);
		midDown = getResources().getDrawable(R.drawable.center_button_checked);
		rightUp = getResources().getDrawable(R.drawable.right_button_normal);
		rightDown = getResources().getDrawable(R.drawable.right_button_checked);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.mine);
		marginBg = a.getDimensionPixelSize(R.styleable.mine_marginBg,
				(int) (MARGIN_BG_DEFAULT * getResources().getDisplayMetrics().density));
		ratioWidth = a.getFloat(R.styleable.mine_ratioWidth, RATIO_WIDTH_DEFAULT);
		ratioContent = a.getFloat(R.styleable.mine_ratioContent, RATIO_CONTENT_DEFAULT);
		a.recycle();

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(0xFFDDDDDD);
		labelPaint.setTypeface(Global.customFont);
		labelPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		// The width spec is ignored. For a height of 50 and marginBg 3, segmentHeight is 44,
		// iconWidth is 22 at ratio .5, segmentWidth is 61 (44 × 1.4 = 61.6, truncated), and three
		// segments give a width of 189.
		segmentHeight = measuredHeight - marginBg * 2;
		iconWidth = (int) (segmentHeight * ratioContent);
		// Text size equals the icon width, so labels and icons have about the same height.
		labelPaint.setTextSize(iconWidth);
		segmentWidth = (int) (segmentHeight * ratioWidth);
		setMeasuredDimension(segmentWidth * segmentNum + marginBg * 2, measuredHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		bg.setBounds(0, 0, getWidth(), getHeight());
		bg.draw(canvas);

		for (int i = 0; i < segmentNum; i++) {
			if (i == 0) {
				if (selectedSegment == 0) {
					leftDown.setBounds(marginBg, marginBg, marginBg + segmentWidth, marginBg
							+ segmentHeight);
					leftDown.draw(canvas);
				} else {
					leftUp.setBounds(marginBg, marginBg, marginBg + segmentWidth, marginBg
							+ segmentHeight);
					leftUp.draw(canvas);
				}
			} else if (i == segmentNum - 1) {
				if (selectedSegment == i) {
					// The right edge uses the real view width instead of segmentWidth, so the last
					// segment absorbs any gap between the measured width and the width actually
					// laid out.
					rightDown.setBounds(marginBg + segmentWidth * i, marginBg, getWidth()
							- marginBg, marginBg + segmentHeight);
					rightDown.draw(canvas);
				} else {
					rightUp.setBounds(marginBg + segmentWidth * i, marginBg,
							getWidth() - marginBg, marginBg + segmentHeight);
					rightUp.draw(canvas);
				}
			} else {
				if (selectedSegment == i) {
					midDown.setBounds(marginBg + segmentWidth * i, marginBg, marginBg
							+ segmentWidth * (i + 1), marginBg + segmentHeight);
					midDown.draw(canvas);
				} else {
					midUp.setBounds(marginBg + segmentWidth * i, marginBg, marginBg
							+ segmentWidth * (i + 1), marginBg + segmentHeight);
					midUp.draw(canvas);
				}
			}
			if (isIconic) {
				if (icons != null) {
					// The icon is centred as a square. With the numbers above and i = 1, left is 3
					// + 61 + 19 = 83 and top is 11 + 3 = 14.
					icons[i].setBounds(marginBg + segmentWidth * i + (segmentWidth - iconWidth)
							/ 2, (segmentHeight - iconWidth) / 2 + marginBg, marginBg
							+ segmentWidth * i + (segmentWidth - iconWidth) / 2 + iconWidth,
							(segmentHeight - iconWidth) / 2 + iconWidth + marginBg);
					icons[i].draw(canvas);
				}
			} else {
				if (labels != null) {
					labelRect.set(marginBg + segmentWidth * i, marginBg,
							marginBg + segmentWidth * (i + 1), marginBg + segmentHeight);
					fontMetrics = labelPaint.getFontMetricsInt();

					// fontMetrics.top is negative. The text box (bottom − top) is centred in the
					// segment, then top is subtracted to move from the box's top to the baseline.
					int baseLine = labelRect.top
							+ (labelRect.bottom - labelRect.top - fontMetrics.bottom + fontMetrics.top)
							/ 2 - fontMetrics.top;
					canvas.drawText(labels[i], labelRect.centerX(), baseLine, labelPaint);
				}
			}

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Integer division gives the segment under x. For x = 70, (70 − 3) / 61 = 1. The
			// clamps keep taps in the margins on the first or last segment.
			int newIndex = Math.max(((int) event.getX() - marginBg) / segmentWidth, 0);
			newIndex = Math.min(newIndex, segmentNum - 1);

			// A tap on the segment that is already selected fires no callback.
			if (newIndex != selectedSegment) {
				setCurrentToggle(newIndex);
			}
		}

		// Returning true for every action keeps the rest of the gesture coming to this view,
		// although only ACTION_DOWN changes the selection.
		return true;
	}

	public void setToggleGroupListener(ToggleGroupListener listener) {
		this.listener = listener;
	}

	/**
	 * Set icons for every toggle button<BR/>
	 * icons are drawn as squares centered in their button<BR/>
	 */
	public void setToggleIcons(int[] iconIds) {
		isIconic = true;
		segmentNum = iconIds.length;
		icons = new Drawable[segmentNum];
		for (int i = 0; i < segmentNum; i++) {
			icons[i] = getResources().getDrawable(iconIds[i]);
		}
		// The width follows the segment count, so the view is measured again.
		requestLayout();
		invalidate();
	}

	/**
	 * Set labels for every toggle button<BR/>
	 */
	public void setToggleLabels(String[] labels) {
		isIconic = false;
		segmentNum = labels.length;
		// The clone is a copy, so later changes to the caller's array do not alter the drawn
		// labels.
		this.labels = labels.clone();
		requestLayout();
		invalidate();
	}

	public void setCurrentToggle(int index) {
		// The listener runs before the redraw and is called even when index equals the current
		// selection.
		selectedSegment = index;
		if (listener != null) {
			listener.onGroupToggle(this, index);
		}
		invalidate();
	}
}
