/*
 * Checks the activity itself: the view tree it builds at launch, preferences saved on stop and
 * applied at the next start, volume keys, and how sensors and redraw threads follow pause and
 * resume. Each test starts its own Phone. press is also used by GunTest to send the menu key.
 */
package valdavel.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SchottGunnTest {

    @Test
    public void launchLaysOutGunShellAndAd() {
        ViewGroup layout = new Phone().layout();

        // The Application class comes from the manifest and must be Mystatus.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Mystatus);
        assertTrue(layout instanceof RelativeLayout);
        // The children are in the order Phone's helpers rely on: gun first, shell second, ad
        // third.
        assertEquals(3, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof GraphView);
        assertTrue(layout.getChildAt(1) instanceof ShellView);
        assertTrue(layout.getChildAt(2) instanceof AdView);
        RelativeLayout.LayoutParams ad = (RelativeLayout.LayoutParams) layout.getChildAt(2).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, ad.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    @Test
    public void preferencesAreSavedOnStopAndAppliedOnNextStart() {
        Phone phone = new Phone();
        // Every preference is set away from its default, so the fallback values passed to the
        // getters below tell a saved value from a missing one.
        phone.gun().setVibrate(false);
        phone.gun().setShowBG(false);
        phone.gun().setSenseOffset(9);
        phone.gun().setLefty(true);
        // Pausing and then stopping is what triggers the save.
        phone.controller.pause().stop();

        SharedPreferences saved = RuntimeEnvironment.getApplication()
            .getSharedPreferences(SchottGunn.PREFS_NAME, 0);
        assertFalse(saved.getBoolean("vibrate", true));
        assertFalse(saved.getBoolean("showBG", true));
        assertEquals(9, saved.getInt("sensitivity", 0));
        assertTrue(saved.getBoolean("lefty", false));

        // A second launch in the same test reads the same application's preferences, so it must
        // pick up the saved values.
        Phone next = new Phone();
        assertFalse(next.gun().getVibrate());
        assertFalse(next.gun().getShowBG());
        assertEquals(9, next.gun().getSenseOffset());
        assertTrue(next.gun().getLefty());
        assertTrue(next.shellView().getLefty());
    }

    @Test
    public void volumeKeysChangeTheMusicVolume() {
        SchottGunn activity = new Phone().activity;
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A middle volume leaves room for one step up and two steps down.
        int volume = 5;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Other keys return false, so they are left to the default handling.
        assertFalse(press(activity, KeyEvent.KEYCODE_A));
    }

    /**
     * Sends only a down event, straight to onKeyDown, without going through dispatch.
     */
    static boolean press(SchottGunn activity, int key) {
        return activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void pauseStopsSensorsAndRedrawThreadsAndResumeStartsThem() throws Exception {
        Phone phone = new Phone();
        View[] views = { phone.gun(), phone.shellView() };
        // A single listener covers both sensors.
        assertEquals(1, shadowOf(phone.sensors).getListeners().size());

        phone.controller.pause();
        assertTrue(shadowOf(phone.sensors).getListeners().isEmpty());
        for (View view : views) {
            // The redraw thread is the private mThread field; join waits up to a second because
            // the thread stops asynchronously after pause.
            Thread redraw = ReflectionHelpers.getField(view, "mThread");
            redraw.join(1000);
            assertFalse(redraw.isAlive());
        }

        phone.controller.resume();
        assertEquals(1, shadowOf(phone.sensors).getListeners().size());
        for (View view : views) {
            // The field is read again after resume, so it is checked in its current state after
            // resume and not as it was before.
            assertTrue(((Thread) ReflectionHelpers.getField(view, "mThread")).isAlive());
        }
    }
}
