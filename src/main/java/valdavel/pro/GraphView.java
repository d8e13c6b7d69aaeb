/*
 * Renders a shotgun whose pump and trigger follow a three-step cycle: idle, pulled back
 * (STATE_PUMP1) and pushed forward (STATE_PUMP2), with a shot allowed only from STATE_PUMP2 and
 * returning the cycle to idle. Either accelerometer readings or touch drags and taps advance the
 * cycle, and mLastTime spaces the steps apart; the accelerometer readings are first corrected by
 * gravity components taken from the orientation sensor. onSizeChanged must run before anything is
 * drawn, since it loads the bitmaps and sounds. A background thread posts a message every 20 ms to
 * a Handler, which clears the muzzle flash 300 ms after a shot and requests a redraw. pause and
 * resume stop and restart that thread and the sensor listener.
 */
package valdavel.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.Random;
import java.util.Vector;

/**
 * Draws the shotgun and turns accelerometer movements and touches into
 * pump and fire actions.
 */
public class GraphView extends View implements Runnable
{
    /**
     * The application name.
     */
    public static final String APP_NAME = "ShotGun";
    
    /**
     * Number of raw samples per average sensor sample.
     */
    public static final int NUM_SAMPLES = 2;

    /**
     * Degrees to radians factor.
     */
    public static final float PI_OVER_180 = 0.017453292F;
    
    /**
     * Game states.
     */
    public static final int STATE_IDLE = 0;
    /**
     * Idle goes to STATE_PUMP1 when the pump is pulled back (mPumpOffset 70), and STATE_PUMP1 goes
     * to STATE_PUMP2 when it is pushed forward (offset 0); a shot from STATE_PUMP2 goes back to
     * idle.
     */
    public static final int STATE_PUMP1 = 1;
    public static final int STATE_PUMP2 = 2;
    
    /**
     * Graphical elements.
     */
    private Paint mPaint = new Paint();
    private Canvas mCanvas = new Canvas();
    /**
     * Set by onSizeChanged; onDraw treats its being non-null as the sign that the bitmaps are
     * loaded, while the scene itself is drawn on the view's own canvas.
     */
    private Bitmap mBitmap;
    private boolean mTouched = false;
    private Bitmap mFlash;
    private Bitmap mBackground;
    private Bitmap mFire;
    private Bitmap mGun;
    private Bitmap mPump;
    private float mHeight;
    private int mWidth;
    
    /**
     * Sound variables.
     */
    private MediaPlayer mMP = new MediaPlayer();
    private SoundPool mSoundPool;
    /**
     * Sound ids returned by SoundPool.load in initSounds and passed to play for the first pump,
     * second pump and shot sounds.
     */
    private int mPump1;
    private int mPump2;
    private int mShot;
    private SensorManager mSensorManager = null;
    private Vibrator mVibrator;
    /**
     * When true, the background, gun and flash are mirrored horizontally and the pump is flipped
     * vertically and drawn at other offsets; accelerometer x is also negated, so the firing jolt
     * goes the other way.
     */
    private boolean mLefty = true;
    
    /**
     * UI thread.
     */
    private Thread mThread = null;
    private boolean mPaused = false;
    private int mMusicPosition = 0;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * The view's keep-screen-on value from before the constructor forces it on; pause and onStop
     * restore it.
     */
    private boolean mKeepScreenOn = true;
    private boolean mLoopStrings = true;

    /**
     * Preferences.
     */
    private int mSenseOffset = 4;
    /**
     * Top-left position of the gun bitmap in view pixels; the shell, pump and fire images are
     * placed at fixed offsets from it.
     */
    private int mGunX = 100;
    private int mGunY = 22;
    /**
     * Extra downward shift of the pump image: 70 while pulled back, 0 otherwise.
     */
    private int mPumpOffset = 0;
    private int mState = STATE_IDLE;
    private boolean mFirstRun = true;
    private boolean mVibrate = true;
    private boolean mShowBG = true;
    private boolean mShowInstructions = false;
    /**
     * Gravity components from the orientation sensor, added to the raw accelerometer x and y
     * before any threshold test.
     */
    private float mGravity[] = { 0, 0 };
    
    /** Time of the last pump or shot */
    private long mLastTime = System.currentTimeMillis();
    
    /** List of most recent sensor acceleration samples */
    private Vector<Float> mAccelerations = new Vector<Float>();
    
    /** fire?true:false */
    public boolean bfire=false;
    /**
     * Time of the last shot; the handler clears bfire once more than 300 ms have passed since it.
     */
    private long fireTime;
    private long fireidleTime;

    /**
     * Used to load the shake animation when firing.
     */
    Context mContext;

    /**
     * Accelerometer and orientation sensor listener
     */
    private final SensorListener mListener = new SensorListener() {
        // Example with offset 4: at idle, a corrected y of -5 arriving more than 500 ms after the
        // last step pulls the pump. A later y of +5, at least 200 ms after that, pushes it
        // forward. Then an x of 4 or more, at least 300 ms after that, fires. Each step resets
        // mLastTime, so the gaps are measured from the previous step.
        public void onSensorChanged(int sensor, float[] values) {
        
            /* Get the time since the last pump or shot */
            long delta = System.currentTimeMillis() - mLastTime;
            
            /* Accelerometer data is only looked at every 200 ms */
            if (delta >= 200 && sensor == SensorManager.SENSOR_ACCELEROMETER)
            {
              /* get accelerometer sensor values */
            	 values[0] +=  mGravity[0];
            	 values[1] += mGravity[1];
            	 if (mLefty)
            	 values[0] = -values[0];
              	
            	 updateAccelReadings(values[1]);
             
             if (delta >=500 )
             {
                
                // Pulling back needs a y at or below minus the threshold; it works only from idle
                // and only 500 ms after the last step.
                if (values[1] <= -mSenseOffset && mState == STATE_IDLE)
                {
                	mPumpOffset = 70;
                    mSoundPool.play(mPump1, 1.0f, 1.0f, 0, 0, 1.0f);
                    mState = STATE_PUMP1;
                    // The shared status in Mystatus is set to 1 on a pull as well as on a shot.
                    Mystatus.setFireStatus(1);
                    invalidate();
                    mLastTime = System.currentTimeMillis();                    
                }
               
             }
             
             if (delta >=200 )
             {
                
                if (values[1] >= mSenseOffset && mState == STATE_PUMP1)
                {
                	mPumpOffset = 0;
                   mSoundPool.play(mPump2, 1.0f, 1.0f, 0, 0, 1.0f);
                    mState = STATE_PUMP2;
                    invalidate();
                    mLastTime = System.currentTimeMillis();
                }
             }
             if (delta >=300 )
             {
             
                // A sideways x jolt fires only when both pump steps are done; in any other state
                // it does nothing.
                if (values[0] >= mSenseOffset)
                {
                    if (mState == STATE_PUMP2)
                    {
                    	bfire = true;
                    	Mystatus.setFireStatus(1);
                        startAnimation(AnimationUtils.loadAnimation(
                            mContext, R.anim.shake_y));
                        fireTime =System.currentTimeMillis();
                        Random rand = new Random();
                        // The playback rate is randomised between 0.85 and 1.10, so repeated shots
                        // vary in pitch.
                        mSoundPool.play(mShot, 1.5f, 1.5f, 0, 0, 0.85f + rand.nextFloat()*0.25f);
                        if(mVibrate) mVibrator.vibrate(250);
                        mState = STATE_IDLE;
                        invalidate();
                        mLastTime = System.currentTimeMillis();
                    }
                    
               }
            }
               
            }
            else if (sensor == SensorManager.SENSOR_ORIENTATION) {
                // Orientation angles arrive in degrees and are turned into radians. Example: a
                // roll of 30° gives a sine of 0.5, so mGravity[0] = -9.80665 × 0.5 ≈ -4.90.
                float roll = values[2] * PI_OVER_180;
                float pitch = values[1] * PI_OVER_180;
 
                mGravity[0] =  -(float) (SensorManager.STANDARD_GRAVITY * Math.sin(roll));
                mGravity[1] =  -(float) (SensorManager.STANDARD_GRAVITY * Math.sin(pitch));
               }
        }
        
        public void onAccuracyChanged(int sensor, int accuracy) { }
    };

    /**
     * Update the accelration readings and get the average sensor values
     * from those readings.
     * 
     * @param currentValue The current sensor value.
     * @return An averaged acceleration value based on the most recent
     * NUM_SAMPLES readings.
     */
    private float updateAccelReadings(float currentValue)
    {
        // The window holds at most NUM_SAMPLES readings: when it is full, the oldest at index 0 is
        // dropped before the new one is appended.
        if (mAccelerations.size() == NUM_SAMPLES)
        {
            mAccelerations.removeElementAt(0);
        }
        mAccelerations.add(mAccelerations.size(), currentValue);

        if (mAccelerations.size() >= NUM_SAMPLES)
        {
            float ave = 0;
            for (int i = 0; i < mAccelerations.size(); i++)
            {
                ave += mAccelerations.get(i);
            }
            ave /= 3;
          
            return ave;
        }

        // Until the window has filled, which happens on the first call after start, 0 is returned.
        return 0;
    }
    
    /**
     * @param context The application context to run the thread on.
     */
    public GraphView(Context context, SensorManager sm, boolean firstRun) {
        super(context);
        mContext = context;
        
        /* Setup any necessary graphics context */
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        /* important for scaling the image */
        mPaint.setFilterBitmap(true);
        
        PowerManager pm = (PowerManager) mContext.getSystemService( 
            Context.POWER_SERVICE);

        mWakeLock  = pm.newWakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK, "SchotGun");
        // Saved before setKeepScreenOn(true) below, so that pause and onStop can put the original
        // value back.
        mKeepScreenOn = getKeepScreenOn();

        mSensorManager = sm;
        // Up to five sounds can play at once on the music stream, which is the stream the
        // activity's volume keys adjust.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        setKeepScreenOn(true);
        mFirstRun = firstRun;
        // On a first run the listener is not registered here; the first tap in onTouchEvent
        // registers it.
        if (!mFirstRun)
        {
            mSensorManager.registerListener(mListener,
                 SensorManager.SENSOR_ACCELEROMETER |
                 SensorManager.SENSOR_ORIENTATION,
                 SensorManager.SENSOR_DELAY_FASTEST);
        }
        // The redraw thread starts at once, before layout; onDraw skips drawing until
        // onSizeChanged has run.
        mThread = new Thread(this);
        mThread.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs on each size change, so the off-screen bitmap is reallocated and every image is
        // decoded again; only the background is scaled to the view's width and height.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mCanvas.setBitmap(mBitmap);
        mCanvas.drawColor(0x00000000);
        mWidth = w;
        mHeight = h;
        mFlash = BitmapFactory.decodeResource(getResources(),
            R.drawable.fireflash);
        mFire = BitmapFactory.decodeResource(getResources(),
            R.drawable.fire);
        mGun = BitmapFactory.decodeResource(getResources(),
            R.drawable.valdavel);
        mPump = BitmapFactory.decodeResource(getResources(),
            R.drawable.valdavel_pump);
       
        mBackground = BitmapFactory.decodeResource(getResources(),
            R.drawable.background);
        mBackground = Bitmap.createScaledBitmap(mBackground, w, h, true);
        // Each size change loads the three sounds again and replaces the ids in mPump1, mPump2 and
        // mShot.
        initSounds();
        
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this)
        {
            // mBitmap is null until onSizeChanged has loaded the bitmaps that drawScene uses.
            if (mBitmap != null) {
                drawScene(canvas);
            }
        }
    }
    
    public void onStop()
    {
        // After release, the SoundPool and its sound ids can no longer be played. mPaused ends the
        // redraw loop at its next check, because the thread is not interrupted here.
        mSensorManager.unregisterListener(mListener); 
        mSoundPool.release();
        mPaused = true;
        setKeepScreenOn(mKeepScreenOn);
    }

    /**
     * The run function that the thread executes.
     */
    public void run() {
        // Posts a redraw about 50 times a second (every 20 ms) so the handler can clear the fire
        // flag. The loop ends on pause, which interrupts it.
        while (!mPaused) {
            // The handler was created on the thread that built this view, so its invalidate runs
            // there rather than on this worker thread.
            handler.sendEmptyMessage(0);
            try {
				Thread.sleep(20);
			
			} catch (InterruptedException e) {
				return;
			}
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        
        // Touch steps need 1000 ms since the last step, a longer gap than the sensor path uses. A
        // drag that keeps moving from idle pulls the pump on its first move event after that
        // second, then pushes it one second later.
        long delta = System.currentTimeMillis() - mLastTime;
        if (action == MotionEvent.ACTION_MOVE)
        {
            if (delta >= 1000 && mState == STATE_IDLE)
            {
            	 mPumpOffset = 70;
                 mSoundPool.play(mPump1, 1.0f, 1.0f, 0, 0, 1.0f);
                    mState = STATE_PUMP1;
                    invalidate();
                    mLastTime = System.currentTimeMillis();
            }
            else if (delta >= 1000  && mState == STATE_PUMP1)
            {
            	mPumpOffset = 0;
            	mSoundPool.play(mPump2, 1.0f, 1.0f, 0, 0, 1.0f);
                mState = STATE_PUMP2;
                invalidate();
                mLastTime = System.currentTimeMillis();
            }
        }
        else if (action == MotionEvent.ACTION_DOWN)
        {
            // The first tap after a first run or the instruction screen only dismisses it and
            // starts the sensors at game rate; that tap cannot fire.
            if (mFirstRun || mShowInstructions)
            {
                mFirstRun = false;
                mShowInstructions = false;
                mSensorManager.registerListener(mListener,
                    SensorManager.SENSOR_ACCELEROMETER |
                    SensorManager.SENSOR_ORIENTATION,
                    SensorManager.SENSOR_DELAY_GAME);                
                invalidate();
            }
            else
            {
                /* single tap */
                if (mState == STATE_PUMP2)
                {
                	// A tap fires only after both pump steps. mLastTime is not updated here, so a
                	// drag can pull the pump again straight away if the last pump step was a
                	// second or more ago.
                	bfire = true;
                	Mystatus.setFireStatus(1);
                	 fireTime = System.currentTimeMillis();
                    startAnimation(AnimationUtils.loadAnimation(
                            mContext, R.anim.shake_y));
                    Random rand = new Random();
                    mSoundPool.play(mShot, 1.0f, 1.0f, 0, 0, 0.85f + rand.nextFloat()*0.25f);
                    if (mVibrate)
                    {
                        mVibrator.vibrate(250);
                    }

                    mState = STATE_IDLE;
                    invalidate();
                }
            }
        }
        
        // Returning true for ACTION_DOWN is what makes the view receive the following ACTION_MOVE
        // events of the same gesture.
        return true;
    }
    
    private void drawScene(Canvas canvas) {
        // Nothing is drawn while the first-run or instruction state is set.
        if (!mFirstRun && !mShowInstructions)
        {
            Matrix m = new Matrix();
            
            if (mShowBG)
            {
                if (mLefty)
                {
                    // Mirrors the background horizontally around the bitmap centre for the
                    // left-handed layout.
                    m.preScale(-1.0f, 1.0f, mBackground.getWidth()/2, 
                        mBackground.getHeight()/2);
                }
                m.postTranslate(0, 0);
                canvas.drawBitmap(mBackground, m, mPaint);
            }
            
            m.reset();
            
            /* Draw shell, gun, pump, etc */
            Bitmap shell;
        	// The shell image reflects the state: loaded after the second pump, cocked after the
        	// first, and empty when idle. It is decoded from resources on every frame.
        	if (mState == STATE_PUMP2)
        	{
        		 shell = BitmapFactory.decodeResource(getResources(),
        			        R.drawable.shell_loaded);
        	}  else if (mState == STATE_PUMP1)
        	{
        		 shell = BitmapFactory.decodeResource(getResources(),
        			        R.drawable.shell_cocked);
        	}
        	else
        	{
        	 shell = BitmapFactory.decodeResource(getResources(),
        			        R.drawable.shell_empty);
        	}
        	
        	m.reset();
            // The shell is placed relative to the gun; with the defaults (100, 22) it lands at
            // (105, 305) left-handed or (190, 305) right-handed.
            if (mLefty) m.postTranslate(mGunX + 5, mGunY + 283);
        	else m.postTranslate(mGunX + 90, mGunY + 283);
        	
            canvas.drawBitmap(shell, m, mPaint);
            
            
            m.reset();
            if (mLefty)
            {
                m.preScale(-1.0f, 1.0f, mGun.getWidth() / 2,
                    mGun.getHeight() / 2);
            }
            
            m.postTranslate(mGunX, mGunY);
            canvas.drawBitmap(mGun, m, mPaint);
            

            m.reset();
            
            if (mLefty)
            {
            
            	// The left-handed pump is flipped top to bottom around its centre, not left to
            	// right.
            	m.preScale(1.0f, -1.0f, mPump.getWidth() /2,
                    mPump.getHeight() / 2);
            	// Pump y is mGunY + 40 + mPumpOffset: with the default 22 that is 132 when pulled
            	// back and 62 when forward.
            	m.postTranslate(mGunX + 19, mGunY + 40 + mPumpOffset);
            	
            }
            else
            {
            	
            	m.postTranslate(mGunX + 64, mGunY + 40 + mPumpOffset);
            }
           
            canvas.drawBitmap(mPump, m, mPaint);
            
            if (bfire)
            {
                
                m.reset();
                
                if (mLefty)
                {
                	
                	// The muzzle fire sits 80 px above the top of the gun; with mGunY at 22 its
                	// top is at -58, partly outside the view.
                	m.postTranslate(mGunX - 7, mGunY - 80);
                }
                else
                {
                	m.postTranslate(mGunX + 76, mGunY - 80);
                }

                canvas.drawBitmap(mFire, m, mPaint);
                
                /* Draw the flash overlay */
                m.reset();
                if (mLefty)
                {
                    m.preScale(-1.0f, 1.0f, mFlash.getWidth()/2, 
                        mFlash.getHeight()/2);
                }
                m.postTranslate(0, 0);
                // The flash overlay is drawn from the view's top-left corner.
                canvas.drawBitmap(mFlash, m, mPaint);
                // Because bfire is cleared after drawing, a shot's flash normally appears for one
                // frame; the handler's 300 ms check clears it if no draw happened before then.
                bfire = false;
            }
        }
    }
    

    public void setLefty(boolean lefty)
    {
        mLefty = lefty;
        invalidate();
    }

    public boolean getLefty()
    {
        return mLefty;
    }
    
    public void setLoopStrings(boolean loopStrings)
    {
        mLoopStrings = loopStrings;

    }

    public boolean getLoopStrings()
    {
        return mLoopStrings;
    }

    /**
     * @param offset The sensitivity offset used to trigger the pump animation.
     */
    public void setSenseOffset(int offset)
    {
        // Out-of-range values are clamped: 0 becomes 2 and 15 becomes 12.
        if (offset < 2)
        {
            offset = 2;
        }
        else if (offset > 12)
        {
            offset = 12;
        }
        
        mSenseOffset = offset;
    }

    /**
     * @return The sensitivity offset used to trigger the pump animation.
     */
    public int getSenseOffset()
    {
        return mSenseOffset;
    }

    public void pause()
    {
        // Interrupting the thread wakes it from its sleep, so run returns at once instead of after
        // its current 20 ms.
        mPaused = true;
        mThread.interrupt();
        // The MediaPlayer is released here and replaced by a new one in resume.
        mMP.release();
        setKeepScreenOn(mKeepScreenOn);
        mSensorManager.unregisterListener(mListener);
    }

    public void resume()
    {
        /* Re-activate sensor listener */
        mPaused = false;
        mMP = new MediaPlayer();
        // mPaused was cleared before this new thread starts; otherwise its loop would end at its
        // first check.
        mThread = new Thread(this);
        mThread.start();
        setKeepScreenOn(true);
        // Resume registers at game rate, while the constructor uses the fastest rate.
        mSensorManager.registerListener(mListener,
            SensorManager.SENSOR_ACCELEROMETER |
            SensorManager.SENSOR_ORIENTATION,
            SensorManager.SENSOR_DELAY_GAME);
    }
    
    private void initSounds() {
        // Priority 0 is passed for each load; the returned ids are what play uses.
        mPump1 = mSoundPool.load(getContext(), R.raw.pump1, 0);
        mPump2 = mSoundPool.load(getContext(), R.raw.pump2, 0);
        mShot = mSoundPool.load(getContext(), R.raw.shot, 0);
    }

    public void setFirstRun(boolean firstRun)
    {
        mFirstRun = firstRun;
        // Only switching first run on acts here: the sensors stop and the pump is drawn forward.
        if (mFirstRun)
        {
            mSensorManager.unregisterListener(mListener);
            mPumpOffset = 0;
            invalidate();
        }
    }
    
    public boolean getFirstRun()
    {
        return mFirstRun;
    }

    public void showInstructions()
    {
        // The sensors stay off while the instructions show; the next tap in onTouchEvent clears
        // the flag and registers them again.
        mSensorManager.unregisterListener(mListener);
        mPumpOffset = 0;
        mShowInstructions = true;
        invalidate();
    }
    
    public boolean getVibrate()
    {
        return mVibrate;
    }
    
    public void setVibrate(boolean vibrate)
    {
        mVibrate = vibrate;
    }
    
    public boolean getShowBG()
    {
        return mShowBG;
    }
    
    public void setShowBG(boolean showBG)
    {
        mShowBG = showBG;
        // Redraws at once, so the background appears or disappears without waiting for the next
        // tick.
        invalidate();
    }
    
    private Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Example: a shot at time t stays flagged on the ticks from t+20 to t+300 and is
			// cleared on the first tick after t+300, unless drawScene cleared it sooner.
			// invalidate runs on every tick, whether or not a shot happened.
			if(bfire){
				
				fireidleTime =System.currentTimeMillis();
				if((fireidleTime-fireTime)>300){
					bfire=false;
				}
			
			}
			invalidate();
		}
	};
    
}
