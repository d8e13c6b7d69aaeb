/*
 * Checks how the gun answers strokes from the sensors, touch gestures and the settings dialog
 * opened by the menu key. Each test builds a fresh Phone, drives it and reads back the result from
 * several places: sounds recorded by the shadow SoundPool, the fire status held statically in
 * Mystatus, the gun view's bfire flag and the vibration time the shadow Vibrator saw. Strokes are
 * spaced with Phone.wait because the gun's time gates read the real clock, so the order and
 * spacing of the calls matter.
 */
package valdavel.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class GunTest {

    /**
     * Returns the length of the latest vibrate request the shadow Vibrator recorded, so 250 means
     * the gun asked for a 250 ms buzz.
     */
    static long buzz(Phone phone) {
        return shadowOf((Vibrator) phone.activity.getSystemService(Context.VIBRATOR_SERVICE))
            .getMilliseconds();
    }

    @Test
    public void strokesPumpAndFire() {
        Phone phone = new Phone();
        ShadowSoundPool sounds = phone.sounds();
        // Waits before the first stroke so that the clock gate lets it through.
        Phone.wait(500);

        // A y reading of +5 is the forward pump, which plays pump1 and moves the fire status from
        // the -2 that Phone set to 1.
        phone.accelerate(0, 5);
        assertTrue(sounds.wasResourcePlayed(R.raw.pump1));
        assertEquals(1, Mystatus.getFireStatus());
        Phone.wait(200);
        phone.accelerate(0, -5);
        assertTrue(sounds.wasResourcePlayed(R.raw.pump2));
        Phone.wait(300);
        // A sideways x stroke fires only after both pump strokes.
        phone.accelerate(-5, 0);
        assertTrue(sounds.wasResourcePlayed(R.raw.shot));
        assertTrue(phone.gun().bfire);
        assertEquals(250, buzz(phone));
    }

    @Test
    public void strokesAreGatedByStateTimeAndGravity() {
        Phone phone = new Phone();
        ShadowSoundPool sounds = phone.sounds();
        Phone.wait(500);

        // Firing before any pump plays no shot, so the stroke is gated by state.
        phone.accelerate(-5, 0);
        assertFalse(sounds.wasResourcePlayed(R.raw.shot));
        // A flat zero reading with no tilt is no stroke.
        phone.accelerate(0, 0);
        assertFalse(sounds.wasResourcePlayed(R.raw.pump1));

        // After a 30 degree pitch, the same zero reading counts as pump1, so the stroke check
        // takes the tilt, and with it gravity, into account.
        phone.tilt(30, 0);
        phone.accelerate(0, 0);
        assertTrue(sounds.wasResourcePlayed(R.raw.pump1));
        phone.tilt(0, 0);
        // Pulling back right after pump1, with no wait, is refused by the time gate.
        phone.accelerate(0, -5);
        assertFalse(sounds.wasResourcePlayed(R.raw.pump2));
    }

    @Test
    public void dragsPumpAndTapFires() {
        Phone phone = new Phone();
        ShadowSoundPool sounds = phone.sounds();
        // A tap before any pump does not fire.
        phone.tap();
        assertFalse(phone.gun().bfire);

        Phone.wait(1000);
        // A drag moves 60 px down, and this acts as a pump stroke, just as the accelerometer
        // stroke does.
        phone.drag();
        assertTrue(sounds.wasResourcePlayed(R.raw.pump1));
        Phone.wait(1000);
        phone.drag();
        assertTrue(sounds.wasResourcePlayed(R.raw.pump2));
        phone.tap();
        assertTrue(sounds.wasResourcePlayed(R.raw.shot));
        assertTrue(phone.gun().bfire);
    }

    @Test
    public void menuKeyOpensSettings() {
        Phone phone = new Phone();
        // Vibration is switched off first so that its checkbox starts unchecked and the click
        // below visibly turns it on.
        phone.gun().setVibrate(false);
        assertTrue(SchottGunnTest.press(phone.activity, KeyEvent.KEYCODE_MENU));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        SeekBar sensitivity = dialog.findViewById(R.id.sensitivity);
        CheckBox background = dialog.findViewById(R.id.showBackground);
        CheckBox vibrate = dialog.findViewById(R.id.enableVibrate);
        CheckBox lefty = dialog.findViewById(R.id.lefty);
        // These are the defaults the dialog shows for a fresh start.
        assertEquals(8, sensitivity.getProgress());
        assertTrue(background.isChecked());
        assertFalse(vibrate.isChecked());
        assertFalse(lefty.isChecked());

        // The seek bar listener applies a change at once; together with the OK path below, 10 maps
        // to offset 2 and 3 maps to 9, so a higher progress gives a lower offset.
        sensitivity.setProgress(10);
        assertEquals(2, phone.gun().getSenseOffset());
        background.performClick();
        assertFalse(phone.gun().getShowBG());
        vibrate.performClick();
        assertTrue(phone.gun().getVibrate());
        // Turning vibration on gives a 250 ms buzz at once.
        assertEquals(250, buzz(phone));
        lefty.performClick();
        assertTrue(phone.gun().getLefty());
        // Lefty reaches both the gun and the shell view.
        assertTrue(phone.shellView().getLefty());

        // With the listener removed, only the positive button can apply progress 3.
        sensitivity.setOnSeekBarChangeListener(null);
        sensitivity.setProgress(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog posted to the main thread before the offset is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(9, phone.gun().getSenseOffset());
    }
}
