/*
 * A custom View that shows a shell bitmap and replays a translate-and-rotate view animation on it,
 * redrawn about every 20 ms. A background thread posts empty messages to a Handler, which
 * invalidates the view, and each draw runs drawScene. Whenever Mystatus reports fire status -1,
 * drawScene loads the left- or right-handed animation, starts it and records its start time. The
 * animation callbacks move the shell to the start point and park it again. pause() and resume()
 * stop and restart the thread, and a setting has to be set before a redraw to take effect.
 */
package valdavel.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.Vector;

/**
 * The Canvas view that draws the ejected shell and starts its
 * animation when requested.  It also holds some of the menu options.
 */
public class ShellView extends View implements Runnable,Animation.AnimationListener {
	
	public static final String APP_NAME = "Shell";
    
    public static final float PI_OVER_180 = 0.017453292f;
    
    // the number of recent accelerometer samples to store
    public static final int NUM_SAMPLES = 2;
    
    /// the pumpOffset checker states
    public static final int STATE_IDLE = 0;
    public static final int STATE_PUMP1 = 1;
    public static final int STATE_PUMP2 = 2;
    private SoundPool mSoundPool;
    private int mPump1;
    private int mPump2;
    private int mShot;
    private Bitmap mShell;
    private int mWidth;
    private float mHeight;
    private Bitmap mBitmap;
    private Paint mPaint = new Paint();
    private Canvas mCanvas = new Canvas();
    private boolean mTouched = false;
    private MediaPlayer mMP = new MediaPlayer();
    private SensorManager mSensorManager = null;
    private boolean mLefty = true;  //是否是左撇子
    private Thread mThread = null;  //线程
    private boolean mPaused = false;  //暂停
    private int mMusicPosition = 0;   //音乐播放位置
    private PowerManager.WakeLock mWakeLock = null;  //在休眠状态持续运行
    private boolean mKeepScreenOn = true;
    private boolean mLoopStrings = true;
    private int mSenseOffset = 4;
    /**
     * Shell draw position in view pixels; (-50,-50) is the parked value, restored when an
     * animation ends or after 2 seconds.
     */
    private int mShellX  = -50;
    private int mShellY  = -50;
    private int mPumpOffset = 0;
    private int mState = STATE_IDLE;
    private boolean mFirstRun = true;
    private boolean mVibrate=true;
    private Vibrator mVibrator;
    /**
     * Parks the shell and sets fire status back to -1, so the next drawScene call loads and starts
     * a fresh animation.
     */
    public void onAnimationEnd(Animation myanimation){
    	mShellX = -50;
    	mShellY = -50;
		Mystatus.setFireStatus(-1);
	}
	public void onAnimationRepeat(Animation mynimation){
		

		
	}
	
	/**
	 * Moves the shell to the centre-offset start point computed in onSizeChanged, so the animation
	 * transforms it from there.
	 */
	public void onAnimationStart(Animation myanimation){
		mShellX = mStartX;
    	mShellY = mStartY;
	}
    private boolean mShowBG = true;
    private boolean mShowInstructions = false;
    private float [] mGravity = {0,0};
    private long mLastTime = System.currentTimeMillis();//初始时间
    /**
     * Holds at most NUM_SAMPLES recent readings for updateAccelReadings, oldest first.
     */
    private Vector<Float> mAccelerations = new Vector<Float>();
    Context mContext;
    protected Animation animation;
    int mStartX;
    int mStartY;
    long mBeginTime;//Animation起始时间
    /**
     * The redraw thread starts here, before any size is known; onDraw skips drawing until
     * onSizeChanged has created mBitmap.
     */
    public ShellView(Context context) {
        super(context);
        mContext = context;
        
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setFilterBitmap(true);
        mThread = new Thread(this);
        mThread.start();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	
        // Off-screen bitmap sized to the view; its existence is the signal onDraw waits for.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mCanvas.setBitmap(mBitmap);
        // The start point is offset from the centre, e.g. a 480x800 view gives mStartX=230,
        // mStartY=383.
        mStartX=w/2-10;
        mStartY=h/2-17;
        // The shell is decoded again on every size change, and its size is cached in mWidth and
        // mHeight.
        mShell = BitmapFactory.decodeResource(getResources(), R.drawable.shell);
        mWidth = mShell.getWidth();
        mHeight = mShell.getHeight();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override 
    protected void onDraw(Canvas canvas) {
        // Locks on the view so drawing does not overlap other code that locks on this object.
        synchronized (this) {
            if (mBitmap != null) {
                drawScene(canvas);
            }
        }
    }
 
    /**
     * Only sets the flag; the loop in run ends within about one 20 ms sleep.
     */
    public void onStop(){    	
    	 mPaused = true;    	
    }
    
    public void run() {
    	
    	 while (!mPaused) {
          
				// The loop ends on pause. The handler was created while the view was constructed, so
				// invalidate() runs on that thread's looper, about 50 times a second.
				handler.sendEmptyMessage(0);
					try {
						//睡眠20毫秒
						Thread.sleep(20);
					} catch (InterruptedException e) {
						// pause() interrupts the thread, so a sleeping loop exits at once instead
						// of waiting for the flag check.
						return;
					}
    	 }
    	
    }
    
   /**
    * Runs on the thread that built the view. If bfire is set, it clears it once more than 300 ms
    * have passed since fireTime, then always requests a redraw.
    */
   private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(bfire){
				
			
			    fireidleTime = System.currentTimeMillis();//烟雾开始消散时间
			    if(fireidleTime-fireTime>300){
			    	bfire = false;//stopfire
			    }
			}
			
			invalidate();//重画拉
		}

	};
	private long fireidleTime ;//烟雾消散时间
	private long fireTime; //烟雾出现时间
	private boolean bfire = false;
    private void drawScene(Canvas canvas) {
    	
        	// mBeginTime starts at 0, so the first draw always takes this branch; after that the
        	// shell is parked each time an animation has run 2000 ms or more.
        	if((System.currentTimeMillis()-mBeginTime)>=2000){
            	mShellX = -50;
            	mShellY = -50;
            	Mystatus.setFireStatus(-1);
            }

            // Status -1 comes from this timeout or from onAnimationEnd, and it picks the animation
            // by handedness.
            if(Mystatus.getFireStatus()==-1){
            	

            	    if(mLefty){
            	    	
            	    	
            			animation=AnimationUtils.loadAnimation(mContext,R.anim.translate_rotate_left);
            	    	
            	    	}
            	    else {
            			
            			animation=AnimationUtils.loadAnimation(mContext,R.anim.translate_rotate);
            	    }

            	
            	    animation.setAnimationListener(this);
            	    
            	    // With fill before and after on, the animation's transform stays applied
            	    // outside its running time, so the view does not jump back between runs.
            	    animation.setFillAfter(true);

            		animation.setFillBefore(true);
            		
            		startAnimation(animation);
            		// Restarts the 2-second timeout checked at the top of this method.
            		mBeginTime = System.currentTimeMillis();
            }
        	
        	
        	

            
            
            // Draws the shell translated to (mShellX, mShellY); the running view animation then
            // transforms the whole view on top of this.
            Matrix m = new Matrix();
            m.reset();
            if (mLefty) {
                m.postTranslate(mShellX, mShellY);
            }else{
             	
            	m.postTranslate(mShellX, mShellY);
            	
            }
            canvas.drawBitmap(mShell, m, mPaint);
            m.reset();
    }
    
    public void setLefty(boolean lefty) {
        mLefty = lefty;
        invalidate();
    }
    
    public boolean getLefty() {
        return mLefty;
    }

    public void setLoopStrings(boolean loop) {
        mLoopStrings = loop;
    }

    public boolean getLoopStrings() {
        return mLoopStrings;
    }

    public void setSenseOffset(int offset) {
        // Clamps to 2..12; for example 15 is stored as 12 and 0 as 2.
        if( offset < 2 ) {
            offset = 2;
        } else if( offset > 12 ) {
            offset = 12;
        }
        mSenseOffset = offset;
    }

    public int getSenseOffset() {
        return mSenseOffset;
    }
    
    /**
     * Sets the flag before interrupting, so the loop cannot carry on after the sleep is broken;
     * the media player is released and resume() builds a new one.
     */
    public void pause() {
        mPaused = true;
        mThread.interrupt();
        mMP.release();
    }

    public void resume() {
        // The flag must be cleared before the new thread starts, or run() would exit on its first
        // check.
        mPaused = false;
        mMP = new MediaPlayer();
        mThread = new Thread(this);
        mThread.start();
    }
    
    private void initSounds() {

    }
    
    public void setFirstRun(boolean first) {
        mFirstRun = first;
    }
    
    public boolean getFirstRun() {
        return mFirstRun;
    }
    
    public void showInstructions() {
        invalidate();
    }
    
    public boolean getVibrate() {
		return mVibrate;
	}    
    public void setVibrate(boolean vibrate) {
		this.mVibrate = vibrate;
	}
    
    public boolean getShowBG() {
		return mShowBG;
	}    
    public void setShowBG(boolean bg) {
		this.mShowBG = bg;
		invalidate();
	}

    private float updateAccelReadings( float accelReading ) {
        // Drops the oldest sample when full, then appends the new one.
        if( mAccelerations.size() == NUM_SAMPLES ) {
            mAccelerations.removeElementAt(0);
        }
        mAccelerations.add(mAccelerations.size(), accelReading);
        if( mAccelerations.size() >= NUM_SAMPLES ) {
            float sum = 0;
            for( int ii = 0; ii < mAccelerations.size(); ii++ ) {
                sum += mAccelerations.get(ii);
            }
            // The sum is divided by 3.0f once NUM_SAMPLES samples are held; for example, samples
            // 3.0 and 6.0 return 3.0. Before the buffer fills, the result is 0.
            return (sum / 3.0f);
        }
        return 0;
    }
    
}
