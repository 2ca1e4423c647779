/*
 * Reuses one Toast so that each new message replaces the one on screen instead of queuing behind
 * it. Text and length are updated on the existing toast before it is shown again.
 */
package ent.lynnshyu.drumpad.manager;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {

	private Toast mToast = null;
	private Context context;
	
	public ToastManager(Context context){
		this.context = context;
	}

	/**
	 * ifLonger selects LENGTH_LONG, otherwise LENGTH_SHORT. Call it from the UI thread.
	 */
	public void showToast(String text, boolean ifLonger) {
		if (mToast == null) {
			int duration = Toast.LENGTH_LONG;
			if (!ifLonger) {
				duration = Toast.LENGTH_SHORT;
			}
			mToast = Toast.makeText(context, text, duration);
		} else {
			mToast.setText(text);
			int duration = Toast.LENGTH_LONG;
			if (!ifLonger) {
				duration = Toast.LENGTH_SHORT;
			}
			mToast.setDuration(duration);
		}
		mToast.show();
	}

	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

}
