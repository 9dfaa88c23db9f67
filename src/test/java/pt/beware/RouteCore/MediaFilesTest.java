/*
 * Checks two media helpers under Robolectric against the app's external files directory.
 * RouteCore.processStrToDownload turns media strings into FileDownloader.Download entries that
 * pair a local file with a URL. GalleryUtils.createThumbnail writes a downscaled copy of a photo
 * into the thumbnails folder.
 */
package pt.beware.RouteCore;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.renleren.common.utils.FileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pt.beware.mysight.gallery.GalleryUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Media names as the content sync and the gallery turn them into files (through UIL and UrlUtils). */
@RunWith(RobolectricTestRunner.class)
public class MediaFilesTest {

    @Test
    public void linksBecomeLocalNamesAndFilesInTheApkAreNotDownloaded() {
        File base = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Each entry pairs a target file with the URL to fetch it from.
        HashSet<FileDownloader.Download> list = new HashSet<>();
        String media = "http://api.example/media/";
        // Expected to add nothing, since the map later holds only two names.
        RouteCore.processStrToDownload(list, base, media, "about.html"); // in the APK's assets
        // An absolute link keeps its host, query and fragment, with only the space
        // percent-encoded; the local name is the last path segment without query or fragment:
        // "Torre Belem.jpg?v=2#top" gives the name "Torre%20Belem.jpg".
        RouteCore.processStrToDownload(list, base, media, "http://cdn.example/a/Torre Belem.jpg?v=2#top");
        // A bare name is appended to the media base with its space encoded: "stop 1.jpg" becomes
        // media + "stop%201.jpg", and the local file takes the encoded form too.
        RouteCore.processStrToDownload(list, base, media, "stop 1.jpg");

        Map<String, String> urlByName = new HashMap<>();
        // Keys the entries by file name so the assertions don't depend on set order.
        for (FileDownloader.Download d : list) urlByName.put(d.file.getName(), d.url);
        assertEquals(2, urlByName.size());
        assertEquals("http://cdn.example/a/Torre%20Belem.jpg?v=2#top", urlByName.get("Torre%20Belem.jpg"));
        assertEquals(media + "stop%201.jpg", urlByName.get("stop%201.jpg"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryThumbnailIsASampledDecodeOfThePhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An 800 × 600 solid red source, written out as PNG for the helper to read.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = new File(app.getExternalFilesDir(null), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Reads the saved photo and writes the thumbnail, under the name given, into the folder
        // getThumbsDir returns.
        GalleryUtils.createThumbnail(app, file, "photo.jpg");

        Bitmap thumb = BitmapFactory.decodeFile(new File(GalleryUtils.getThumbsDir(app), "photo.jpg").getAbsolutePath());
        assertNotNull(thumb);
        // Asked for 100dp (100 px here): sampled down by a power of two, never below that.
        assertEquals(200, thumb.getWidth());
        // 800 / 4 = 200 and 600 / 4 = 150; a factor of 8 would bring the height down to 75, below
        // 100, so 4 is the largest factor allowed.
        assertEquals(150, thumb.getHeight());
        // Checks that the colour survived decoding and sampling, not only the size.
        assertTrue(Color.red(thumb.getPixel(10, 10)) > 200);
    }
}
