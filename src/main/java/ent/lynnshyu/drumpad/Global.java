/*
 * Static fields that the activity, its dialogs, views and engine read and write directly. They
 * outlive any one activity, so the tests set tempo and editingDrumPad back before each start.
 */
package ent.lynnshyu.drumpad;

import android.graphics.Typeface;

/**
 * State shared by the activity, its dialogs and views.
 */
public class Global {

	public static int tempo = 120;
	public static int editingTrack = 0;
	// -1: no type or sound chosen
	public static int currentType = -1;
	public static int currentSound = -1;
	public static int editingSequence = 0;
	public static boolean editingDrumPad = false;

	public static int screenWidth;
	public static int screenHeight;

	public static Typeface lcdFont;
	public static Typeface customFont;
}
