/*
 * Activity that shows a device's video either as one large image or as a grid of four image views,
 * with playback buttons, channel and PTZ panels, an auto-sequence timer and an options menu that
 * depends on the device type. onCreate builds the layout, allocates the view arrays, looks up
 * every view, wires the listeners, picks the view mode and then creates the ChannelManager and
 * starts parameter retrieval on DeviceInfo. A rotation re-inflates the layout, so
 * onConfigurationChanged repeats the lookup and wiring to point the cached fields at the new
 * views. onResume and onPause resume and pause the channels, onPause also saves the view mode, and
 * onDestroy stops the timers, parameter retrieval and channels before dropping the helpers.
 */
package com.bosch.android.ap.mobilebosch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlarel.android.net.CommandProcess;

public class MultiView extends Activity implements OnTouchListener {
	private static final String TAG = "plusMultiView";
	private static final String BoschDebug = "BoschDebug";
	private static final String BoschDebugTest ="BoschDebugTest";

	public static final int SRC_WIDTH = 704;
	public static final int SRC_HEIGHT = 480;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * which child activity replied.
	 */
	public static final int ACTIVITY_PRESET_CONTROL = 4100;
	public static final int ACTIVITY_PLAYBACK_SET = 4101;
	public static final int ACTIVITY_AUX_CONTROL = 4102;
	
	public static final int SINGLE_VIEW_MODE = 0;
	public static final int MULTI_VIEW_MODE = 1;
	public static final int MAX_MULTI_VIEW = 4;

	public DeviceInfo deviceInfo = null;
	public ChannelManager channelManager = null;
	public PhoneInfo phoneInfo = null;

	public ChannelPanel mChannelPanel = null;
	private PTZPannel mPtzPannel = null;
	private int mCurViewMode;
	/**
	 * Starts true because onCreate shows the bar; onConfigurationChanged reads it to show the bar
	 * again on the new layout while loading is still pending.
	 */
	private boolean mIsProgressBarOn = true;
	private ExecuteTimer mAutoChannel = null;
	private boolean mIsAutoChannel = false;

	/**
	 * These four arrays are indexed 0 to MAX_MULTI_VIEW - 1, one slot per grid cell, and the index
	 * is also the value stored in channelManager.activeScreen.
	 */
	public ImageView[] imgView = null;
	public ImageView singleViewImg;
	public TextView[] imgViewTitle = null;
	public TextView[] imgViewTime = null;
	public TextView singleViewTitle, singleViewTime;
	private FrameLayout[] mImgViewFrame = null;
	private Button mMultiModeSelectionBtn;
	private Button mSingleModeSelectionBtn;
	private Button mAutoChannelBtn;

	private LinearLayout mViewMode;

	private RelativeLayout mMultiViewLayout;
	private LinearLayout mSingleViewLayout;
	
	public LinearLayout playbackControl = null;
	
	private ImageButton mPlaybackBackwardBtn, mPlaybackPreviousBtn, mPlaybackPlayBtn, mPlaybackForwardBtn, mPlaybackNextBtn;
	
	private SharedPreferences mPrefs;

	/**
	 * Public and never created here; the lifecycle methods only start or stop it when something
	 * else has assigned it.
	 */
	public ExecuteTimer mKeepaliveTimer = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        phoneInfo = new PhoneInfo(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

//        Full screen in landscape, status bar shown in portrait
        if( phoneInfo.orientation == Configuration.ORIENTATION_LANDSCAPE )
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
        else
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));

        setContentView(R.layout.multi_view);
		// The flag goes true even if the bar view isn't found, so the bar keeps being treated as
		// pending until hideProgressBar runs.
		showProgressBar();
		if( deviceInfo == null )
			deviceInfo = new DeviceInfo(this);
		// mPrefs is only opened for a DVR, so only a DVR restores its saved view mode and only a
		// DVR gets it written back in onPause; other devices always start in single view.
		if( deviceInfo.isDVR() ){
			mPrefs = getSharedPreferences(MainMenu.PREFS_NAME, MODE_PRIVATE);
			mCurViewMode = mPrefs.getInt("view_mode", SINGLE_VIEW_MODE);
		} else {
			mCurViewMode = SINGLE_VIEW_MODE;
		}
		// The arrays must exist before getResourceId stores views into them, and the views must
		// exist before the listener setup below.
		setupVariable();
        getResourceId();

        setLeftTitleBar(deviceInfo.serverName);
        setUpListner();

        setupMultiModeBtn();

		// channelManager is still null at this point, so the null check inside these methods skips
		// viewModeChange on the first layout.
		if( mCurViewMode == MULTI_VIEW_MODE )
        	setMultiView();
        else
        	setSingleView();

        if( channelManager == null )
        	channelManager = new ChannelManager(this);
//		Retrieve parameters
		deviceInfo.retrieveParams();

	}

    /**
     * Shows the single-image layout and the mode bar, and sizes the image from phoneInfo's
     * precomputed single-view dimensions.
     */
    public void setSingleView(){
    	setViewMode(SINGLE_VIEW_MODE);
    	
		mSingleViewLayout.setVisibility(View.VISIBLE);
		mMultiViewLayout.setVisibility(View.INVISIBLE);
		mViewMode.setVisibility(View.VISIBLE);

		ViewGroup.LayoutParams params = singleViewImg.getLayoutParams();
			params.height = phoneInfo.singleViewHeight;
			params.width = phoneInfo.singleViewWidth;
			singleViewImg.setLayoutParams(params);
    	
		singleViewTitle.setVisibility(View.VISIBLE);
		singleViewTime.setVisibility(View.VISIBLE);
		
		if( channelManager != null){
    		channelManager.viewModeChange();
    	}
		Log.d(TAG,"Current running ViewMod "+ MULTI_VIEW_MODE);
    }

    /**
     * Switches to the four-cell grid; each frame and image view gets phoneInfo's multi-view width,
     * and the frame height is only overridden in landscape, so in portrait the frame keeps its
     * layout height while the image inside is still sized.
     */
    public void setMultiView(){
    	setViewMode(MULTI_VIEW_MODE);
    	
		mSingleViewLayout.setVisibility(View.INVISIBLE);
		mMultiViewLayout.setVisibility(View.VISIBLE);

        for( int i = 0; i < MAX_MULTI_VIEW; i++ ){
        	ViewGroup.LayoutParams params = mImgViewFrame[i].getLayoutParams();
    		if( phoneInfo.orientation == Configuration.ORIENTATION_LANDSCAPE ){
    			params.height = phoneInfo.multiViewHeight;
    		}
    		params.width = phoneInfo.multiViewWidth;
    		mImgViewFrame[i].setLayoutParams(params);
    		params = imgView[i].getLayoutParams();
			params.height = phoneInfo.multiViewHeight;
			params.width = phoneInfo.multiViewWidth;
			imgView[i].setLayoutParams(params);
        }

        if( channelManager != null){
     		channelManager.viewModeChange();
     	}
    }

	/**
	 * Must run again after every setContentView, because the old references point at views that
	 * are no longer on screen.
	 */
	public void getResourceId(){		
		mViewMode = (LinearLayout) findViewById(R.id.view_mode);

    	mSingleViewLayout = (LinearLayout) findViewById(R.id.single_view);
        singleViewImg = (ImageView) findViewById(R.id.img_view_single);
		singleViewTitle = (TextView) findViewById(R.id.img_view_single_title);
		singleViewTime = (TextView) findViewById(R.id.img_view_single_time);

		mMultiViewLayout = (RelativeLayout) findViewById(R.id.multi_view);
        
        imgView[0] = (ImageView) findViewById(R.id.img_view0);
        imgView[1] = (ImageView) findViewById(R.id.img_view1);
        imgView[2] = (ImageView) findViewById(R.id.img_view2);
        imgView[3] = (ImageView) findViewById(R.id.img_view3);
        
        imgViewTitle[0] = (TextView) findViewById(R.id.img_view_title0);
        imgViewTitle[1] = (TextView) findViewById(R.id.img_view_title1);
        imgViewTitle[2] = (TextView) findViewById(R.id.img_view_title2);
        imgViewTitle[3] = (TextView) findViewById(R.id.img_view_title3);

        imgViewTime[0] = (TextView) findViewById(R.id.img_view_time0);
        imgViewTime[1] = (TextView) findViewById(R.id.img_view_time1);
        imgViewTime[2] = (TextView) findViewById(R.id.img_view_time2);
        imgViewTime[3] = (TextView) findViewById(R.id.img_view_time3);

        mImgViewFrame[0] =  (FrameLayout) findViewById(R.id.img_view_frame_0);
        mImgViewFrame[1] =  (FrameLayout) findViewById(R.id.img_view_frame_1);
        mImgViewFrame[2] =  (FrameLayout) findViewById(R.id.img_view_frame_2);
        mImgViewFrame[3] =  (FrameLayout) findViewById(R.id.img_view_frame_3);
        
        mMultiModeSelectionBtn = (Button) findViewById(R.id.multi_mode_selection);
        mSingleModeSelectionBtn = (Button) findViewById(R.id.single_mode_selection);
        mAutoChannelBtn = (Button) findViewById(R.id.seq_mode_selection);
        
        mPlaybackBackwardBtn = (ImageButton) findViewById(R.id.btnBackward);
        mPlaybackPreviousBtn = (ImageButton) findViewById(R.id.btnPrevious);
        mPlaybackPlayBtn = (ImageButton) findViewById(R.id.btnPlay);
        mPlaybackForwardBtn = (ImageButton) findViewById(R.id.btnForward);
        mPlaybackNextBtn = (ImageButton) findViewById(R.id.btnNext);
        
        playbackControl = (LinearLayout) findViewById(R.id.playback_control);
	}
	
	/**
	 * Allocates the arrays only once, so a later call would reuse them and getResourceId would
	 * just overwrite the entries.
	 */
	private void setupVariable() {
		if (imgView == null) {
			imgView = new ImageView[MAX_MULTI_VIEW];
			imgViewTitle = new TextView[MAX_MULTI_VIEW];
			mImgViewFrame = new FrameLayout[MAX_MULTI_VIEW];
			imgViewTime = new TextView[MAX_MULTI_VIEW];
		}
	}

	public void setupMultiModeBtn() {
		mMultiModeSelectionBtn.setOnClickListener(btnAction);
		mSingleModeSelectionBtn.setOnClickListener(btnAction);
		mAutoChannelBtn.setOnClickListener(btnAction);
	}
	
	/**
	 * One shared listener tells the three mode buttons apart by view id; the sequence button
	 * toggles auto channel switching on or off.
	 */
	private OnClickListener btnAction = new OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
			case R.id.single_mode_selection:
				setSingleView();
				break;
			case R.id.multi_mode_selection:
				setMultiView();
				break;
			case R.id.seq_mode_selection:
				autoChangeChannel();
				break;
			}
		}
		
	};

	public void setUpListner(){
		Log.d(TAG,"setUpListner");
		for( int i = 0; i < MAX_MULTI_VIEW; i++ ){
			// Returns false, so the touch isn't consumed and the selection update runs on each
			// touch event delivered to the view, not only on a tap.
			imgView[i].setOnTouchListener(new OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					viewScreenSelectUpdate(v);
					return false;
				}
			});
		}
		mPlaybackBackwardBtn.setOnClickListener(playBtnAction);
		mPlaybackPreviousBtn.setOnClickListener(playBtnAction);
		mPlaybackPlayBtn.setOnClickListener(playBtnAction);
		mPlaybackForwardBtn.setOnClickListener(playBtnAction);
		mPlaybackNextBtn.setOnClickListener(playBtnAction);
		
	}
	
	/**
	 * The Backward and Forward buttons first change the speed in channelManager and then send the
	 * matching command, so the device receives the direction after the speed has been adjusted.
	 */
	private OnClickListener playBtnAction = new OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
			case R.id.btnPrevious :
				channelManager.playback(CommandProcess.PLAYBACK_PREVIOUS);
				break;
			case R.id.btnBackward :
				channelManager.decreaseSpeed();
				channelManager.playback(CommandProcess.PLAYBACK_BACKWARD);
				break;
			case R.id.btnPlay :
				// speed 0 means paused
				if( channelManager.playbackSpeed == 0 ){
					channelManager.playbackSpeed = 1;
					mPlaybackPlayBtn.setImageResource(R.drawable.btn_pause);
					channelManager.playback(CommandProcess.PLAYBACK_PLAY);
				} else {
					channelManager.playbackSpeed = 0;
					mPlaybackPlayBtn.setImageResource(R.drawable.btn_play);
					channelManager.playback(CommandProcess.PLAYBACK_PAUSE);
				}
				break;
			case R.id.btnForward :
				channelManager.increaseSpeed();
				channelManager.playback(CommandProcess.PLAYBACK_FORWARD);
				break;
			case R.id.btnNext :
				channelManager.playback(CommandProcess.PLAYBACK_NEXT);
				break;
			}
		}
	};
	
	/**
	 * Matches the touched view by reference against the four cells; for example, touching
	 * imgView[2] whitens that cell, blackens cells 0, 1 and 3 and sets activeScreen to 2.
	 */
	public void viewScreenSelectUpdate(View v){
		Log.d(TAG,"viewScreenSelectUpdate");
		for( int i = 0; i < MAX_MULTI_VIEW; i++ ){
			if( imgView[i] == v ){
				imgView[i].setBackgroundColor(Color.WHITE);
				channelManager.activeScreen = i;
                //audio channel num update 
				if(channelManager.isAudio)
				channelManager.updateAudioChannel();
				viewScreenSelected();
			} else {
				imgView[i].setBackgroundColor(Color.BLACK);
			}
		}
	}

	public void setLeftTitleBar(String _text) {
		TextView titleBarLeft = (TextView) findViewById(R.id.title_left_text);
		if (titleBarLeft != null) {
			titleBarLeft.setText(" " + _text);
		}
	}
	
	public void setRightTitleBar(String _text) {
		TextView titleBarRight = (TextView) findViewById(R.id.title_right_text);
		if (titleBarRight != null) {
			titleBarRight.setText(_text);
		}
	}
	
	/**
	 * Flips the bar between GONE and VISIBLE depending on whether it is currently shown.
	 */
	public void playbackControlOnOff(){
		if( playbackControl != null ){
			if( playbackControl.isShown() )
				playbackControl.setVisibility( View.GONE);
			else
				playbackControl.setVisibility( View.VISIBLE );
		}
	}
	
	/**
	 * The argument means "off": true hides the bar with GONE and false shows it, which is why
	 * playbackControlOn passes false.
	 */
	public void playbackControlOnOff(boolean state){
		if( playbackControl != null ){
			if( state )
				playbackControl.setVisibility( View.GONE);
			else
				playbackControl.setVisibility( View.VISIBLE );
		}
	}
	
	public void playbackControlOn(){
		playbackControlOnOff(false);
	}
	
	public void playbackControlOff(){
		playbackControlOnOff(true);
	}

	/**
	 * Returns true only when a channel or PTZ panel was active and got hidden; the hidden panel's
	 * reference is cleared so the next menu choice builds a new one. A running auto sequence is
	 * also toggled off here, but that doesn't change the result.
	 */
	public boolean clearPanels(){
		boolean action = false;
		if( mChannelPanel != null ){
			if( mChannelPanel.isActive() ){
				mChannelPanel.hide();
				mChannelPanel = null;
				action = true;
			}
		}		

		if( mPtzPannel != null ){
			if( mPtzPannel.isActive() ){
				mPtzPannel.hide();
				mPtzPannel = null;
				action = true;
			}
		}
		if( mIsAutoChannel ){
			autoChangeChannel();
		}
		return action;
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
      if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
    	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
      } else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){
    	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
      }

      // Inflating the layout again replaces every view, so everything below re-fetches and
      // re-wires them; the arrays from setupVariable are reused.
      setContentView(R.layout.multi_view);

      setLeftTitleBar(deviceInfo.serverName);

      if( mIsProgressBarOn )
    	  showProgressBar();

      // The display sizes must be recalculated for the new orientation before setSingleView or
      // setMultiView reads them.
      phoneInfo.orientation = newConfig.orientation;
      phoneInfo.calculateDispSize();

      getResourceId();
      setUpListner();
      setupMultiModeBtn();
      if( mCurViewMode == MULTI_VIEW_MODE )
      	setMultiView();
      else
      	setSingleView();

      // Runs the toggle, which shows the playback bar because the freshly inflated bar is assumed
      // hidden.
      if (channelManager.isPlayback()) 
    	  playbackControlOnOff();
      
      mChannelPanel = null;
      // The old panel belonged to the replaced layout, so a new one is constructed for the current
      // content view.
      mChannelPanel = new ChannelPanel(this);
    }

    @Override
    protected void onStart(){
    	super.onStart();
    	Log.d(TAG, "On Start");
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		Log.d(TAG, "On Restart");
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Restarts the keep-alive only if one was assigned, to match the stop in onStop.
		if( mKeepaliveTimer != null )
			mKeepaliveTimer.timerStart();
    	channelManager.resumeChannels();
    	Log.d(TAG, "On Resume");
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		channelManager.pauseChannels();
		// commit writes the mode synchronously before the activity may be killed.
		if(mPrefs!=null) {
			SharedPreferences.Editor ed= mPrefs.edit();
			ed.putInt("view_mode", mCurViewMode);
			ed.commit();
		}
			
		Log.d(TAG, "On Pause");
	}
	
	@Override
	protected void onStop(){
		if( mKeepaliveTimer != null )
			mKeepaliveTimer.timerStop();
		
		super.onStop();
	}
	
    @Override
    protected void onDestroy() {
    	Log.d(TAG, "On Destroy");
        super.onDestroy();
        // Auto switching is stopped before channelManager is dropped, because each timer tick
        // calls into channelManager.
        if( mIsAutoChannel )
        	autoChangeChannel();
        deviceInfo.stopRetriveParam();
        channelManager.stopChannels();
        channelManager = null;
    	deviceInfo = null;
    	phoneInfo = null;
    	if( mKeepaliveTimer != null ){
    		mKeepaliveTimer.timerStop();
    		mKeepaliveTimer = null;
    	}
    }


	/**
	 * The activity-level touch listener never consumes events; cell selection is handled by the
	 * per-view listeners from setUpListner.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		Log.d(TAG, "onPrepareOptionsMenu");
		// The menu is cleared and rebuilt each time it opens, so its items and titles follow the
		// current playback, audio and panel state.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		MenuItem TempItem;
		
		if( deviceInfo.isDVR() ){
			if (channelManager.isPlayback()) {
				inflater.inflate(R.menu.multi_view_playback, menu);
				
				TempItem = menu.findItem(R.id.menu_playback_ctrl);
				
				if (playbackControl.isShown()) {
					TempItem.setIcon(R.drawable.menu_playback_ctrl_hide);
					TempItem.setTitle("Hide Control");
				}
				else {
					TempItem.setIcon(R.drawable.menu_playback_ctrl);
					TempItem.setTitle("Show Control");
				}
			}
			else {
				inflater.inflate(R.menu.single_view_menu, menu);
			}
		} else if( deviceInfo.model == 6 ){
			inflater.inflate(R.menu.ipcam_multi_view_menu, menu);
		}else {
			inflater.inflate(R.menu.ipcam_view_menu, menu);
		}
		
		// Each of the inflated menus is expected to contain menu_audio; its title offers the
		// opposite of the current state, so with audio on it reads "Sound Off".
		TempItem = menu.findItem(R.id.menu_audio);
		if (channelManager.isAudio)
			TempItem.setTitle("Sound Off");
		else
			TempItem.setTitle("Sound On");
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch( item.getItemId() ){
        case R.id.menu_live:
        	channelManager.startLiveView();
        	break;
        case R.id.menu_channel:
        	// Clears any open panel first so only one panel is active at a time; an existing
        	// inactive panel is reused and otherwise a new one is created.
        	clearPanels();
    		if( mChannelPanel == null )
    			mChannelPanel = new ChannelPanel(this);
    		mChannelPanel.show();
    		break;
        case R.id.menu_snapshot:
    		channelManager.snapShot();
    		break;
    	case R.id.menu_audio:
    		channelManager.audioOnOff();
    		break;
    	case R.id.menu_ptz_func:
    		clearPanels();
    		if( mPtzPannel == null )
    			mPtzPannel = new PTZPannel(this);
    		mPtzPannel.show();
    		break;
    	case R.id.menu_nevio_ptz_func:
    		clearPanels();
    		if( mPtzPannel == null )
    			mPtzPannel = new PTZPannel(this);
    		mPtzPannel.show();
    		break;
        case R.id.menu_playback_ctrl:
        	playbackControlOnOff();
        	break;
        case R.id.menu_playback:
        	// The disk's recorded start and end times are passed so the picker can limit its
        	// range; the chosen time returns through onActivityResult.
        	Intent intent = new Intent(this, PlaybackSet.class);
        	intent.putExtra("diskStartTime", deviceInfo.diskStartTime);
        	intent.putExtra("diskEndTime", deviceInfo.diskEndTime);
        	startActivityForResult(intent, ACTIVITY_PLAYBACK_SET);
        	break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public void onBackPressed(){
		Log.d(TAG,"On BackPressed");
		// The first back press closes an open panel, and the activity only closes when there was
		// no active panel.
		if( clearPanels() == false )
			super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child activity is ignored; other results are expected to carry extras, which
		// are read without a null check.
		if( resultCode != RESULT_CANCELED ){
			switch( requestCode){
			case ACTIVITY_PRESET_CONTROL:
				// The preset number arrives as a string and parseInt throws NumberFormatException
				// if it isn't a decimal integer; the action extra chooses go, set or clear.
				int num = Integer.parseInt(data.getExtras().getString("value"));
				switch(data.getExtras().getInt("action")){
				case PresetControl.PRESET_GO:
					channelManager.commandProcess.ptzControl(CommandProcess.PTZ_PRESET_GO, num);
					break;
				case PresetControl.PRESET_SET:
					channelManager.commandProcess.ptzControl(CommandProcess.PTZ_PRESET_SET, num);
					break;
				case PresetControl.PRESET_CLEAR:
					channelManager.commandProcess.ptzControl(CommandProcess.PTZ_PRESET_CLEAR, num);
					break;
				}
				break;
				
			case ACTIVITY_AUX_CONTROL:
				int auxnum = Integer.parseInt(data.getExtras().getString("value"));
				switch(data.getExtras().getInt("action")){
				case AuxControl.AUX_ON:
					channelManager.commandProcess.ptzControl(CommandProcess.PTZ_AUX_ON, auxnum);
					break;
				case AuxControl.AUX_OFF:
					channelManager.commandProcess.ptzControl(CommandProcess.PTZ_AUX_OFF, auxnum);
					break;
				}
				break;
				
			case ACTIVITY_PLAYBACK_SET:
				
				// The chosen start time is handed to channelManager to begin playback from that
				// point.
				long startTime = data.getExtras().getLong("startTime");
						
				channelManager.startPlayback(startTime);
				break;
			}
		}
	}

	public int getViewMode() {
		return mCurViewMode;
	}

	public void setViewMode(int _viewMode) {
		mCurViewMode = _viewMode;
	}
	
	/**
	 * The dialog can't be cancelled, so its only exit is the button that finishes the activity.
	 */
	public void showError(String ErrMsg){	        
        AlertDialog.Builder errDialogBuilder = new AlertDialog.Builder(this);
        errDialogBuilder.setTitle(ErrMsg);
        errDialogBuilder.setMessage("Click OK to exit!")
             .setCancelable(false)
             .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                	 MultiView.this.finish();
                 }

             });
        
        AlertDialog alertDialog = errDialogBuilder.create();
        alertDialog.show();
	}
	
	/**
	 * OK asks deviceInfo to update its sub-stream configuration and keeps the activity open, while
	 * Cancel finishes it.
	 */
	public void showOKCancel(String ErrMsg) {
		AlertDialog.Builder errDialogBuilder = new AlertDialog.Builder(this);
		errDialogBuilder.setTitle(ErrMsg);
		errDialogBuilder.setMessage("Click OK change!").setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deviceInfo.updateSubStreamConfig();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
						MultiView.this.finish();
					}
				});

		AlertDialog alertDialog = errDialogBuilder.create();
		alertDialog.show();
	}
	
	public void showProgressBar(){
		Log.d(TAG,"Show ProgressBar");
		mIsProgressBarOn = true;
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.main_progressbar);
		if( progressBar != null ){
			if( progressBar.getVisibility() == View.INVISIBLE )
				progressBar.setVisibility(View.VISIBLE);
		}
			
	}
	
	/**
	 * Acts once per showProgressBar call: the flag is cleared even when the bar view is missing,
	 * so later calls do nothing.
	 */
	public void hideProgressBar(){		
		if( mIsProgressBarOn ){
			Log.i(TAG,"Hide ProgressBar");
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.main_progressbar);
			mIsProgressBarOn = false;
			if( progressBar != null ){
				if( progressBar.getVisibility() == View.VISIBLE )
					progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Highlights, in the open channel panel, the button for the channel shown on the active
	 * screen.
	 */
	public void viewScreenSelected(){
		if( mChannelPanel != null )
			mChannelPanel.toggleButton(channelManager.playScreen[channelManager.activeScreen].curChannel);
	}
	
	/**
	 * Toggles the sequence: stopping discards the timer so the next start creates a fresh one, and
	 * starting reuses the existing timer when there is one.
	 */
	public void autoChangeChannel(){		
		
		if( mIsAutoChannel ){
			if( mAutoChannel != null )
				mAutoChannel.timerStop();
			mAutoChannel = null;
			mIsAutoChannel = false;
		} else {
			if( mAutoChannel == null ){
				// switch to the next channels every 10 seconds
				mAutoChannel = new ExecuteTimer(autoChannelHandler, 10000L);
			}
			mIsAutoChannel = true;
			mAutoChannel.timerStart();
		}		
	}
	
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the activity; each tick moves every screen to its next channel.
     */
    Handler autoChannelHandler = new Handler(){
		
		@Override
		public void handleMessage(Message message){
			Log.d(TAG,"We got AutoChannel tick");
			channelManager.channelChangeNextAll();
		}
	};
	
	/**
	 * Returns the same value as getViewMode.
	 */
	public int getCurrentViewMode(){
		return mCurViewMode;
	}
	
}
