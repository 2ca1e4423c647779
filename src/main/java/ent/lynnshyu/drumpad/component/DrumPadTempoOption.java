/*
 * Shows a dialog with the shared tempo in Global.tempo and two buttons that step it down or up by
 * one. The value is kept within 90 to 160. After every click the indicator is rewritten and the
 * activity is told to apply the tempo.
 */
package ent.lynnshyu.drumpad.component;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ent.lynnshyu.drumpad.DrumPadActivity;
import ent.lynnshyu.drumpad.Global;
import ent.lynnshyu.drumpad.R;
import ent.lynnshyu.drumpad.view.AutoRepeatButton;

public class DrumPadTempoOption implements View.OnClickListener {
	
	private DrumPadActivity activity;
	private Context context;
	private Dialog dialog;
	private TextView tempoIndicator;
	private AutoRepeatButton tempoMinus;
	private AutoRepeatButton tempoPlus;
	
	public DrumPadTempoOption(DrumPadActivity activity, Context context)
	{
		this.activity = activity;
		this.context = context;
		
		this.dialog = new Dialog(context, R.style.DialogStyle);
		// Tapping outside the dialog closes it.
		dialog.setCanceledOnTouchOutside(true);
		
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.tempo_option, null);
		
		dialog.addContentView(dialogLayout, new ViewGroup.LayoutParams((int)(Global.screenWidth*0.5f), (int)(Global.screenHeight*0.4f)));
		
		tempoIndicator = (TextView)dialogLayout.findViewById(R.id.tempoIndicator);
		tempoIndicator.setTypeface(Global.lcdFont);
		// Shows the tempo as it is at construction; update() resyncs the text when Global.tempo
		// changes elsewhere.
		tempoIndicator.setText(""+Global.tempo);
		
		tempoMinus = (AutoRepeatButton)dialogLayout.findViewById(R.id.tempoMinus);
		tempoMinus.setOnClickListener(this);
		tempoPlus = (AutoRepeatButton)dialogLayout.findViewById(R.id.tempoPlus);
		tempoPlus.setOnClickListener(this);
	}
	
	public void show()
	{
		dialog.show();
	}
	
	public void update()
	{
		tempoIndicator.setText(""+Global.tempo);
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener and are told apart by reference.
		if (v == tempoMinus) {
			Global.tempo--;
			
			// Clamps at the bounds: pressing minus at 90 gives 89, which is reset to 90, and
			// pressing plus at 160 gives 161, which is set back to 160.
			if (Global.tempo < 90)
			{
				Global.tempo = 90;
			}
		} else if (v == tempoPlus) {
			Global.tempo++;
			
			if (Global.tempo > 160)
			{
				Global.tempo = 160;
			}
		}
		
		// Runs after every click, even when the tempo is already at a bound, so the display and
		// the activity always get the current value.
		tempoIndicator.setText(""+Global.tempo);
		activity.updateTempoer();
	}
}
