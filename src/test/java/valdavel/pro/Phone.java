/*
 * Sets up the test phone: it registers an accelerometer and an orientation sensor, resets the
 * static fire status and starts SchottGunn through its full lifecycle. The gun and shell views are
 * found by their child index in the app's root layout, so the helpers depend on that layout order.
 * Readings are pushed straight to the registered listeners, touches go through the activity's
 * dispatch, and frame lets a test play the display by drawing and advancing the looper.
 */
package valdavel.pro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The phone around SchottGunn in the tests: its sensors, its screen and the app's start. */
class Phone {
    final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.SENSOR_SERVICE);
    final ActivityController<SchottGunn> controller;
    final SchottGunn activity;

    Phone() {
        // The sensors are added before setup so that getDefaultSensor finds them when the activity
        // registers its listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        // The fire status lives in static state that outlasts one test, so it is reset to -2
        // before each launch.
        Mystatus.setFireStatus(-2);
        // setup runs create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity(SchottGunn.class).setup();
        activity = controller.get();
    }

    ViewGroup layout() {
        // The content frame's first child is the root layout the app set.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    GraphView gun() {
        return (GraphView) layout().getChildAt(0);
    }

    ShellView shellView() {
        return (ShellView) layout().getChildAt(1);
    }

    ShadowSoundPool sounds() {
        // Reads the gun's private mSoundPool field by reflection, so renaming that field breaks
        // the tests that use it.
        return shadowOf((android.media.SoundPool) ReflectionHelpers.getField(gun(), "mSoundPool"));
    }

    /** An accelerometer reading as the phone gives it, in m/s^2. */
    void accelerate(float x, float y) {
        // The z axis is always sent as 0.
        send(Sensor.TYPE_ACCELEROMETER, x, y, 0);
    }

    /** An orientation reading in degrees. */
    void tilt(float pitch, float roll) {
        // Orientation values are ordered azimuth, pitch, roll, and azimuth is sent as 0.
        send(Sensor.TYPE_ORIENTATION, 0, pitch, roll);
    }

    private void send(int type, float a, float b, float c) {
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensor).setValues(new float[] { a, b, c })
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
    }

    /**
     * All events share one down time. MOVE events sit at y 260 and every other event sits at y
     * 200, always at x 160, so a drag travels 60 px down while a tap stays in place.
     */
    void touch(int... actions) {
        long down = SystemClock.uptimeMillis();
        for (int action : actions) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                action, 160, 200 + (action == MotionEvent.ACTION_MOVE ? 60 : 0), 0));
        }
    }

    void drag() {
        touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
    }

    void tap() {
        touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    /** The display's part: draws the window once and lets one 16 ms frame pass. */
    void frame(Canvas screen) {
        activity.getWindow().getDecorView().draw(screen);
        // Lets 16 ms of main looper time pass so that work posted during the frame runs.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    /** The time gates read the real clock. */
    static void wait(int millis) {
        try {
            // This is a real sleep and not Robolectric's clock; an interrupt is turned into an
            // AssertionError, which fails the test.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
