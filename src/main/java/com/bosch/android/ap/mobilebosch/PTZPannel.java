/*
 * Wires a camera PTZ control panel inside MultiView to the CommandProcess held by its channel
 * manager. The constructor looks up each button by id and then attaches two shared listeners. The
 * touch listener drives the hold buttons. The click listener either opens the preset or aux
 * activity for a result, or sends run and stop codes for the mode toggles. show and hide only
 * change the panel's visibility and the isActive flag, and the listeners send commands whether or
 * not the panel is shown.
 */
package com.bosch.android.ap.mobilebosch;

import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.dorlarel.android.net.CommandProcess;

/**
 * Panel of camera PTZ controls. Hold buttons send a code while pressed and PTZ_STOP on release;
 * toggle buttons start or end modes, and at most one of autopan, pattern, tour and osd stays
 * checked.
 */
public class PTZPannel
{
	public static final String TAG = "PTZPannel";
	private LinearLayout ptzPannelView = null;
	private MultiView mMultiView = null;
	/**
	 * Set only by show and hide; the constructor leaves it false without touching the panel's
	 * visibility.
	 */
	private boolean isActive = false;
	
	// button
	private Button up;
	private Button down;
	private Button left;
	private Button right;
	private Button zoomin;
	private Button zoomout;
	private Button focusnear;
	private Button focusfar;
	private Button irisopen;
	private Button irisclose;
	private Button preset;
	private Button aux;
	private ToggleButton autopan;
	private ToggleButton pattern;
	private ToggleButton tour;
	private ToggleButton osd;
	
	//CommPort
	private CommandProcess comProcess = null;
	
	/**
	 * Order matters: comProcess and the view lookups come first, because setListner calls a method
	 * on every button field and the listeners send through comProcess. An id missing from the
	 * layout leaves its field null, and setListner then throws.
	 */
	public PTZPannel(MultiView _multiView)
	{
		mMultiView = _multiView;
		// Captured once here, so later commands go through this same object rather than re-reading
		// channelManager.
		comProcess = mMultiView.channelManager.commandProcess;
		ptzPannelView = (LinearLayout) mMultiView.findViewById(R.id.ptz_panel);
		
		getResourceId();
		setListner();
	}
	
	public void getResourceId()
	{
		//PTZ Control IamgeButton
		up = (Button)mMultiView.findViewById(R.id.btn_up);
		down = (Button)mMultiView.findViewById(R.id.btn_down);
		left = (Button)mMultiView.findViewById(R.id.btn_left);
		right = (Button)mMultiView.findViewById(R.id.btn_right);
		zoomin = (Button)mMultiView.findViewById(R.id.btn_zoomin);
		zoomout = (Button)mMultiView.findViewById(R.id.btn_zoomout);
		focusnear = (Button)mMultiView.findViewById(R.id.btn_focusnear);
		focusfar = (Button)mMultiView.findViewById(R.id.btn_focusfar);
		irisopen = (Button)mMultiView.findViewById(R.id.btn_irisopen);
		irisclose = (Button)mMultiView.findViewById(R.id.btn_irisclose);
		
		//PTZ Control ToggleButton
		preset = (Button)mMultiView.findViewById(R.id.btn_preset);
		aux = (Button)mMultiView.findViewById(R.id.btn_aux);
		autopan = (ToggleButton)mMultiView.findViewById(R.id.btn_autopan);
		pattern = (ToggleButton)mMultiView.findViewById(R.id.btn_pattern);
		tour = (ToggleButton)mMultiView.findViewById(R.id.btn_tour);
		osd = (ToggleButton)mMultiView.findViewById(R.id.btn_osd);
	}
	
	/**
	 * The ten direction, zoom, focus and iris buttons get the touch listener so they react to
	 * press and release. Preset, aux and the four toggles get the click listener so they act once
	 * per click.
	 */
	public void setListner()
	{
		up.setOnTouchListener(PTZImageButtonAction);
		down.setOnTouchListener(PTZImageButtonAction);
		left.setOnTouchListener(PTZImageButtonAction);
		right.setOnTouchListener(PTZImageButtonAction);
		zoomin.setOnTouchListener(PTZImageButtonAction);
		zoomout.setOnTouchListener(PTZImageButtonAction);
		focusnear.setOnTouchListener(PTZImageButtonAction);
		focusfar.setOnTouchListener(PTZImageButtonAction);
		irisopen.setOnTouchListener(PTZImageButtonAction);
		irisclose.setOnTouchListener(PTZImageButtonAction);
		
 		preset.setOnClickListener(PTZToggleButtonAction);
		aux.setOnClickListener(PTZToggleButtonAction);
		autopan.setOnClickListener(PTZToggleButtonAction);
		pattern.setOnClickListener(PTZToggleButtonAction);
		tour.setOnClickListener(PTZToggleButtonAction);
		osd.setOnClickListener(PTZToggleButtonAction);
	}
	
	public void hide()
	{
		ptzPannelView.setVisibility(View.INVISIBLE);
		isActive = false;
	}
	
	public void show()
	{
		ptzPannelView.setVisibility(View.VISIBLE);
		isActive = true;
	}
	
	public boolean isActive()
	{
		return isActive;
	}
	
	/**
	 * For toggles, isChecked() already shows the new state when onClick runs, because ToggleButton
	 * flips itself before calling its click listener. setChecked(false) on the other toggles only
	 * changes their state and sends nothing, since setChecked does not fire the click listener.
	 */
	public View.OnClickListener PTZToggleButtonAction = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Log.d(TAG,"ToggleButtonPressed");
			Intent intent;
			switch(v.getId())
			{
				// Preset and aux open a separate activity whose result returns to MultiView under
				// the given request code. They also clear pattern, tour and osd but leave autopan
				// as it is.
				case R.id.btn_preset:
					intent = new Intent(mMultiView, PresetControl.class);
					mMultiView.startActivityForResult(intent, MultiView.ACTIVITY_PRESET_CONTROL);
					pattern.setChecked(false);
					tour.setChecked(false);
					osd.setChecked(false);
					break;
				case R.id.btn_aux:
					intent = new Intent(mMultiView, AuxControl.class);
					mMultiView.startActivityForResult(intent, MultiView.ACTIVITY_AUX_CONTROL);
					pattern.setChecked(false);
					tour.setChecked(false);
					osd.setChecked(false);
					break;
				// Example: with tour checked, clicking autopan sends PTZ_AUTOPANRUN and unchecks
				// tour, pattern and osd, without any PTZ_STOP being sent for tour.
				case R.id.btn_autopan:
					if (autopan.isChecked())
					{
						comProcess.ptzControl(CommandProcess.PTZ_AUTOPANRUN);
						pattern.setChecked(false);
						tour.setChecked(false);
						osd.setChecked(false);
					}
					else
					{
						comProcess.ptzControl(CommandProcess.PTZ_AUTOPANSTOP);
					}
					break;
				case R.id.btn_pattern:
					if (pattern.isChecked())
					{
						comProcess.ptzControl(CommandProcess.PTZ_PATTERN);
						autopan.setChecked(false);
						tour.setChecked(false);
						osd.setChecked(false);
					}
					else
					{
						// Unchecking pattern, tour or osd sends PTZ_STOP, the same code sent on
						// release of a hold button; unchecking autopan sends PTZ_AUTOPANSTOP instead.
						comProcess.ptzControl(CommandProcess.PTZ_STOP);
					}
					break;
				case R.id.btn_tour:
					if (tour.isChecked())
					{
						comProcess.ptzControl(CommandProcess.PTZ_TOUR);
						autopan.setChecked(false);
						pattern.setChecked(false);
						osd.setChecked(false);
					}
					else
					{
						comProcess.ptzControl(CommandProcess.PTZ_STOP);
					}
					break;
				case R.id.btn_osd:
					if (osd.isChecked())
					{
						comProcess.ptzControl(CommandProcess.PTZ_OSDOPEN);
						autopan.setChecked(false);
						pattern.setChecked(false);
						tour.setChecked(false);
					}
					else
					{
						comProcess.ptzControl(CommandProcess.PTZ_STOP);
					}
					break;
			}
		}
	};
	
	public View.OnTouchListener PTZImageButtonAction = new View.OnTouchListener()
	{	
		// Each hold button sends its own code on ACTION_DOWN and the shared PTZ_STOP on ACTION_UP
		// or ACTION_CANCEL; other actions, such as moves, only log.
		public boolean onTouch(View v, MotionEvent event)
		{
			Log.d(TAG,"Got Event as ("+event.getAction()+")");
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					switch(v.getId())
					{
						case R.id.btn_up:
							comProcess.ptzControl(CommandProcess.PTZ_UP);
							break;
						case R.id.btn_left:
							comProcess.ptzControl(CommandProcess.PTZ_LEFT);
							break;
						case R.id.btn_zoomin:
							comProcess.ptzControl(CommandProcess.PTZ_ZOOMIN);
							break;
						case R.id.btn_zoomout:
							comProcess.ptzControl(CommandProcess.PTZ_ZOOMOUT);
							break;
						case R.id.btn_right:
							comProcess.ptzControl(CommandProcess.PTZ_RIGHT);
							break;
						case R.id.btn_down:
							comProcess.ptzControl(CommandProcess.PTZ_DOWN);
							break;
						case R.id.btn_focusnear:
							comProcess.ptzControl(CommandProcess.PTZ_FOCUSNEAR);
							break;
						case R.id.btn_focusfar:
							comProcess.ptzControl(CommandProcess.PTZ_FOCUSFAR);
							break;
						case R.id.btn_irisopen:
							comProcess.ptzControl(CommandProcess.PTZ_IRISOPEN);
							break;
						case R.id.btn_irisclose:
							comProcess.ptzControl(CommandProcess.PTZ_IRISCLOSE);
							break;
						default:
							break;
					}
					break;
				// Release or cancel sends PTZ_STOP and also unchecks autopan, pattern and tour;
				// osd keeps whatever state it had.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					switch(v.getId())
					{
						case R.id.btn_up:
						case R.id.btn_left:
						case R.id.btn_zoomin:
						case R.id.btn_zoomout:
						case R.id.btn_right:
						case R.id.btn_down:
						case R.id.btn_focusnear:
						case R.id.btn_focusfar:
						case R.id.btn_irisopen:
						case R.id.btn_irisclose:
							comProcess.ptzControl(CommandProcess.PTZ_STOP);
							autopan.setChecked(false);
							pattern.setChecked(false);
							tour.setChecked(false);
							break;
						default:
							break;
					}
					break;
			}
			// Returning false leaves the event unconsumed, so the button's own touch handling,
			// such as its pressed look, still runs.
			return false;
		}
	};
}
