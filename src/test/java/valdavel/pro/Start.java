/*
 * Starts SchottGunn as a normal launch would and renders three frames into a bitmap the size of
 * the decor view. It then writes the bitmap as a PNG to target/schottgunn.png and prints the
 * application, activity and layout. NATIVE graphics mode gives real pixels. The paused
 * Choreographer leaves drawing entirely to Phone.frame.
 */
package valdavel.pro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts SchottGunn as the phone would, from the manifest with Mystatus as its Application, and
 * saves its first screen to target/schottgunn.png: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        View window = phone.activity.getWindow().getDecorView();
        // The decor view already has its size here because setup laid it out.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        ShadowChoreographer.setPaused(true);
        for (int frame = 0; frame < 3; frame++) {
            phone.frame(new Canvas(screen));
        }
        // The target directory must already exist; try-with-resources closes the file even if
        // compress throws.
        try (FileOutputStream png = new FileOutputStream("target/schottgunn.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println(RuntimeEnvironment.getApplication().getClass().getSimpleName()
            + " started " + phone.activity.getLocalClassName() + ": " + phone.layout()
            + "; screen saved to target/schottgunn.png");
    }
}
