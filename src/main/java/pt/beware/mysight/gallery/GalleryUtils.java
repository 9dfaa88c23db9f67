/*
 * Static helpers for gallery storage: the app's private "photos" and "thumbs" directories, a
 * photos.cfg file holding the RoutesImages collection as Gson JSON, JPEG thumbnail writing, and
 * paths in the public Pictures directory under "MyCameraApp". getRoutesImages and saveRoutesImages
 * both reach the file through getImagesConfig, which creates it and fills it with an empty
 * RoutesImages the first time.
 */
package pt.beware.mysight.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UIL;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import pt.beware.mysight.domain.RoutesImages;

/**
 * Utilities class for gallery-related actions.
 */
public final class GalleryUtils {

    private static final String TAG = CodeUtils.getTag(GalleryUtils.class);

    private GalleryUtils() {
    }

    public static File getPhotosDir(Context c) {
        // Context.getDir creates the directory when it does not exist yet.
        return c.getDir("photos", Context.MODE_PRIVATE);
    }

    public static File getThumbsDir(Context c) {
        return c.getDir("thumbs", Context.MODE_PRIVATE);
    }

    /**
     * @return the config file
     */
    @Nullable
    private static File getImagesConfig(Context c) {

        // On first use the file is created and seeded with an empty collection; saveRoutesImages
        // calls back here, but by then the file exists, so the nested call does not recurse again.
        File f = new File(getPhotosDir(c), "photos.cfg");
        if (!f.exists()) {
            try {
                f.createNewFile();
                saveRoutesImages(c, new RoutesImages());
            } catch (IOException e) {
                // A failed creation is only logged, and the File is still returned.
                Log.e(TAG, f + " - " + e.getMessage(), e);
            }
        }
        return f;
    }

    @Nullable
    public static RoutesImages getRoutesImages(Context c) {

        RoutesImages routesImages = null;

        File f = getImagesConfig(c);
        if (f != null) {

            try {

                // Read in JSON
                Gson gson = new Gson();
                FileInputStream inputStream = new FileInputStream(f);
                FileChannel fc = inputStream.getChannel();
                // The whole file is memory-mapped and decoded with the platform's default charset,
                // matching the FileWriter used when saving. The result stays null when reading
                // fails, and Gson also gives null for empty content.
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                String jString = Charset.defaultCharset().decode(bb).toString();
                inputStream.close();

                // Convert JSON to objects
                routesImages = gson.fromJson(jString, RoutesImages.class);

            } catch (IOException e) {
                Log.e(TAG, e);
            }
        }

        return routesImages;
    }

    public static void saveRoutesImages(Context c, RoutesImages ri) {
        Log.v("MySight", "Saving images...");
        File f = getImagesConfig(c);

        if (f != null) {
            try {
                // The file is recreated and the full JSON is written in one go, replacing the
                // earlier content.
                f.delete();
                f.createNewFile();

                Gson gson = new Gson();

                String g = gson.toJson(ri);
                FileWriter fileW = new FileWriter(f);
                fileW.write(g);
                fileW.flush();
                fileW.close();
            } catch (IOException e) {
                Log.e(TAG, e);
            }
        }
    }


    public static void createThumbnail(Context c, File f, String name) {

        int reqWidth = ImageUtils.dp2px(100);
        int reqHeight = ImageUtils.dp2px(100);

        // Decodes at about 100dp on each side; if decoding gives null, no thumbnail file is
        // written.
        Bitmap b = UIL.loadSync(UIL.getUri(f), reqWidth, reqHeight);
        File f2;
        if (b != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            f2 = new File(getThumbsDir(c), name);
            // Compressed as JPEG at quality 100 into memory, then written under the given name in
            // the thumbs directory, replacing any file with that name.
            b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();

            FileOutputStream fos;
            try {
                fos = new FileOutputStream(f2);
                fos.write(bitmapdata);
                fos.close();
            } catch (IOException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }
    }

    @Nullable
    public static File getOutputMediaFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // Returns null when the directory is missing and cannot be made.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name uses the pattern yyyyMMdd_HHmmss, so two calls within the same second return
        // the same path.
        return new File(mediaStorageDir.getPath() + File.separator +
                "IMG_" + timeStamp + ".jpg");
    }

    /**
     * Only builds the path; unlike getOutputMediaFile it neither creates the directory nor checks
     * that it exists.
     */
    public static File getOutputMediaDir() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");

        return mediaStorageDir;
    }

}
