package valdavel.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RedrawTest {

    @Test
    public void flashIsClearedAfterTheShot() {
        Phone phone = new Phone();
        Phone.wait(500);
        phone.accelerate(0, 5);
        Phone.wait(200);
        phone.accelerate(0, -5);
        Phone.wait(300);
        phone.accelerate(-5, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(phone.gun().bfire);

        Phone.wait(350);
        ShadowLooper.idleMainLooper();
        assertFalse(phone.gun().bfire);
    }

    /**
     * Holds a shell at the gun, lets the stroke eject it, and draws the window one frame at a
     * time, as the display would, until the shell is parked; returns where the ejection ended.
     */
    static float eject(Phone phone, Runnable stroke) {
        ShellView shell = phone.shellView();
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        phone.frame(screen);
        phone.frame(screen);
        Animation ejected = shell.animation;
        assertEquals(shell.mStartX, (int) ReflectionHelpers.getField(shell, "mShellX"));

        stroke.run();
        assertEquals(1, Mystatus.getFireStatus());
        for (int frame = 0; frame < 120 && Mystatus.getFireStatus() != -1; frame++) {
            phone.frame(screen);
        }
        assertTrue(ejected.hasEnded());
        assertEquals(-50, (int) ReflectionHelpers.getField(shell, "mShellX"));
        // With the Choreographer paused, a pending traversal can hold the main queue, so the
        // check is that ShellView's own thread queues its redraw, not that it has run yet.
        Handler redraw = ReflectionHelpers.getField(shell, "handler");
        for (int tick = 0; tick < 100 && !redraw.hasMessages(0); tick++) {
            Phone.wait(20);
        }
        assertTrue(redraw.hasMessages(0));

        phone.frame(screen);
        phone.frame(screen);
        assertNotSame(ejected, shell.animation);
        assertEquals(shell.mStartX, (int) ReflectionHelpers.getField(shell, "mShellX"));

        Transformation end = new Transformation();
        ejected.getTransformation(ejected.getStartTime() + ejected.getDuration(), end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void shellIsEjectedByPumpAndShotThenReloaded() {
        Phone phone = new Phone();
        ShadowChoreographer.setPaused(true);
        Phone.wait(500);
        assertTrue(eject(phone, () -> phone.accelerate(0, 5)) > 0);

        Phone.wait(200);
        phone.accelerate(0, -5);
        phone.gun().setLefty(true);
        phone.shellView().setLefty(true);
        Phone.wait(300);
        assertTrue(eject(phone, () -> phone.accelerate(5, 0)) < 0);
    }
}
