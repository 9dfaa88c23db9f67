/*
 * Tests the zoom gallery with real bitmaps. It writes two solid-colour PNG photos to the app's
 * external files directory, starts the activity with their paths, and checks that the pager has
 * one page per photo. It waits for the first page's image to load and reads the horizontal scale
 * of that page's image matrix. Two quick taps must double that scale and leave the screen open,
 * and one more tap, with the clock advanced a second, must close it. Native graphics mode makes
 * the bitmaps really encode and decode.
 */
package pt.beware.mysight.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import pt.beware.mysight.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stop's zoom gallery: a page per photo; a double tap zooms, a single tap closes the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomGalleryActivityTest {

    @Test
    public void photosArePagesThatZoomOnDoubleTapAndCloseOnTap() throws Exception {
        ArrayList<File> photos = new ArrayList<>();
        for (int i = 0; i < 2; i++) photos.add(photo("stop" + i + ".png", i == 0 ? Color.RED : Color.BLUE));
        // The ArrayList of File is put as a Serializable extra under the key the activity reads,
        // "paths".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoomGalleryActivity.class).putExtra("paths", photos);
        // visible() attaches the window, so views are laid out and the pager creates its first
        // page.
        ZoomGalleryActivity activity = Robolectric.buildActivity(ZoomGalleryActivity.class, intent).setup().visible().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());

        // Page 0 holds the red photo.
        ImageView page = (ImageView) pager.getChildAt(0);
        // UIL decodes on its own threads, then sets the image on the main thread.
        for (int i = 0; i < 50 && page.getDrawable() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(page.getDrawable());
        // The scale after the 400x300 image is fitted to the view; the zoom check is relative to
        // it, so the view's size does not matter.
        float fitted = scale(page);

        // Two taps at the same point, each followed by only 100 ms of idling, are expected to
        // count as a double tap that exactly doubles the fitted scale.
        tap(page, 100, 100);
        tap(page, 100, 100);
        assertEquals(2 * fitted, scale(page), 0.001);
        assertFalse(activity.isFinishing());

        // A lone tap; advancing the clock a full second lets it be treated as a single tap rather
        // than the first half of another double tap.
        tap(page, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    /**
     * Index 0 of the nine matrix values is Matrix.MSCALE_X, the horizontal scale when the image is
     * not rotated.
     */
    private static float scale(ImageView v) {
        float[] values = new float[9];
        v.getImageMatrix().getValues(values);
        return values[0];
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both events share down time t, and the up comes 50 ms later, making a short press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the main looper clock 100 ms so gesture timers and posted work run before the
        // next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static File photo(String name, int color) throws Exception {
        // A 400x300 ARGB_8888 bitmap filled with one colour; PNG is lossless, so the quality value
        // of 100 has no effect.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
