/*
 * Full-screen activity that stacks the shotgun view, a ShellView and an ad banner in one
 * RelativeLayout. It copies stored settings into the views in onCreate and writes them back in
 * onStop. The menu key opens a settings dialog whose seek bar and check boxes push each change to
 * the views as it happens. The volume keys adjust the music stream that the gun sounds play on.
 * onPause pauses both views, and onResume resumes them on every call after the first, because
 * construction has already started them.
 */
package valdavel.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.admob.android.ads.AdView;

/**
 * ShotGun
 */
public class SchottGunn extends Activity {

    /** ShotGun Preference file name */
    public static final String PREFS_NAME = "SchotGunPrefsFile";
    
    private SensorManager mSensorManager = null;
    private AudioManager mAudioManager = null;

	/** Graphical view for displaying */
    private GraphView mGraphView;
    /**
     * Receives the same lefty setting and the same pause and resume calls as mGraphView.
     */
    private ShellView mShellView;
    private Menu mMenu;
    /**
     * False until the first onResume, which must not call resume on the views.
     */
    private boolean mResumed = false;
    /**
     * Forced to false in onCreate before GraphView is built, so its constructor registers the
     * sensors and the instruction screen is skipped.
     */
    private boolean mFirstRun = true;
    AdView adview ;
    public int fire=0;
           
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Set the full screen flag and no title */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        adview = new AdView(this);
		// Mode 0 is private access; the keys and defaults read here must match what onStop writes.
		SharedPreferences settings = this.getSharedPreferences(
		    SchottGunn.PREFS_NAME, 0);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mFirstRun = false;
        mGraphView = new GraphView(this, mSensorManager, mFirstRun);
        mGraphView.setVibrate(settings.getBoolean("vibrate", true));
        mGraphView.setShowBG(settings.getBoolean("showBG", true));
        // The default threshold is 4; setSenseOffset clamps stored values to 2..12.
        mGraphView.setSenseOffset(settings.getInt("sensitivity", 4));
        // Both views get the same stored lefty value, which defaults to false.
        mGraphView.setLefty(settings.getBoolean("lefty", false));

         mShellView = new ShellView(this);
         mShellView.setLefty(settings.getBoolean("lefty", false));
         RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.FILL_PARENT,
          		RelativeLayout.LayoutParams.FILL_PARENT);
         		
         RelativeLayout rl = new RelativeLayout(this);
         // Both views fill the parent and overlap. Children added later draw on top, so ShellView
         // covers GraphView, and the ad, pinned to the bottom, covers both.
         rl.addView(mGraphView,0,p);
     	 rl.addView(mShellView,1,p);
     	 
     	RelativeLayout.LayoutParams p1=new RelativeLayout.LayoutParams(
         		RelativeLayout.LayoutParams.WRAP_CONTENT,
     			RelativeLayout.LayoutParams.WRAP_CONTENT);
     	 p1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
     	 rl.addView(adview,2, p1);
     	 setContentView(rl); 
	}
	
	@Override
    protected void onStart()
    {
        super.onStart();
        // Asks for a redraw each time the activity becomes visible.
        mGraphView.invalidate();
    }
	
	@Override
	protected void onPause() {
		// The views are paused before the superclass call, so their threads and sensor listeners
		// stop first.
		mGraphView.pause();
		mShellView.pause();
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The first onResume is skipped because the view constructors have already registered
		// the sensor listener and started the redraw threads. Later resumes start them again
		// after pause stopped them.
		if (mResumed)
        {
            mGraphView.resume();
            mShellView.resume();
        }
        mResumed = true;
	}
	
	@Override
	protected void onStop() {
        /** The activity is no longer visible (it is now "stopped")*/
        super.onStop();
		

		// Save shotgun preferences
		SharedPreferences settings = this.getSharedPreferences(
		    SchottGunn.PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
      
        // The current view settings are saved each time the activity stops, and commit writes them
        // before returning.
        editor.putBoolean("firstRun", mGraphView.getFirstRun());
		editor.putBoolean("vibrate", mGraphView.getVibrate());
        editor.putBoolean("showBG", mGraphView.getShowBG());
        editor.putBoolean("lefty", mGraphView.getLefty());
        editor.putInt("sensitivity", mGraphView.getSenseOffset());
        editor.commit();
    }
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The superclass result is ignored; this method decides its own return value.
        super.onKeyDown(keyCode, event);
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode())
            {
            // Returning true keeps the key from further default handling, so this call alone
            // changes STREAM_MUSIC, the stream GraphView's SoundPool plays on, and shows the
            // volume panel.
            case KeyEvent.KEYCODE_VOLUME_UP:
                /* Increase volume and show notification */
                mAudioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                /* Decrease volume and show notification */
                mAudioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_MENU:
            {
                /* Show the settings dialog */
                LayoutInflater factory = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                // The layout is inflated fresh on each menu press, so each dialog starts from the
                // views' current values.
                final View dv = factory.inflate(R.layout.sensedialog, null);
                final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
          		// The seek bar runs inverted: progress = 12 - offset, so an offset of 4 shows as
          		// 8. More progress means a lower threshold, which makes pumping and firing easier.
          		int sensitivity = 12 - mGraphView.getSenseOffset();
          		final boolean showBG = mGraphView.getShowBG();
          		boolean enableVibrate = mGraphView.getVibrate();
          		boolean lefty = mGraphView.getLefty();
          		Dialog sensedialog = new AlertDialog.Builder(this)
                    .setTitle("Settings")
                    .setIcon(R.drawable.icon)
                    .setView(dv)
                    .setPositiveButton("Ok!", new DialogInterface.OnClickListener(){
            			public void onClick(DialogInterface dialog, int which)
            			{
            				SeekBar sb = (SeekBar) dv.findViewById(R.id.sensitivity);
            				int val = sb.getProgress();
            				// The same inversion in reverse: a progress of 8 gives an offset of 4.
            				val = 12 - val;
            				mGraphView.setSenseOffset(val);
            			}
            			})
                    .create();
            	// The dialog is shown before its controls are set up. setProgress runs before the
            	// change listener is attached, so it does not call setSenseOffset.
            	sensedialog.show();
            	
                SeekBar sb = (SeekBar) dv.findViewById(R.id.sensitivity);
                sb.setProgress(sensitivity);
                // Sensitivity applies live while the bar is dragged, and the Ok button applies the
                // final position again.
                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                	{
                		int val = seekBar.getProgress();
                		val = 12 - val;
                		mGraphView.setSenseOffset(val);
                	}
                	public void onStartTrackingTouch(SeekBar seekBar)
                	{}
                	public void onStopTrackingTouch(SeekBar seekBar)
                	{}
                	});
                
                CheckBox cbBackground = (CheckBox) dv.findViewById(R.id.showBackground);
                cbBackground.setChecked(showBG);
                cbBackground.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
                	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                	{
                		mGraphView.setShowBG(isChecked);
                	}
                	});
                
                CheckBox cbVibrate = (CheckBox)dv.findViewById(R.id.enableVibrate);
                cbVibrate.setChecked(enableVibrate);
                cbVibrate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
                	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                	{
                		mGraphView.setVibrate(isChecked);
                		// A short test vibration confirms that vibration was switched on.
                		if(isChecked) vibrator.vibrate(250);
                	}
                	});
                
                CheckBox cbLefty = (CheckBox)dv.findViewById(R.id.lefty);
                cbLefty.setChecked(lefty);
                cbLefty.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
                	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                	{
                		mGraphView.setLefty(isChecked);
                		// Both overlapping views flip together.
                		mShellView.setLefty(isChecked);
                	}
                	});
            }
            // Menu handling returns true whether or not the dialog changed anything.
            return true;
            default:
                break;
            }
        }
        
        // Key-up events and unhandled keys return false.
        return false;
    }
}
