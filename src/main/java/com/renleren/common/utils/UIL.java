package com.renleren.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.renleren.common.CFApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's front to Universal Image Loader. Callers give a bare file name (looked up in the
 * APK's assets, then in the app's external files folder, where downloads land), an absolute path,
 * a file:// URI or an http(s) URL; this turns it into the loader's URI.
 */
public final class UIL {

    /** Icons and small images: kept in memory, as the same ones are drawn again and again. */
    private static DisplayImageOptions options;
    /** Large photos: decoded at half the memory and not kept in the memory cache. */
    private static DisplayImageOptions photoOptions;

    private UIL() {
    }

    /**
     * Must run before any other method here; until then both option sets are null. The application
     * context keeps the loader from holding an activity.
     */
    public static void initUIL(Context context) {
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // cloneFrom keeps disk caching and EXIF handling. RGB_565 uses 2 bytes per pixel instead
        // of 4 and drops alpha.
        photoOptions = new DisplayImageOptions.Builder()
                .cloneFrom(options)
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build());
    }

    public static String getUri(File f) {
        return "file://" + f.getAbsolutePath();
    }

    /** A photo decoded to about the screen size. */
    @Nullable
    public static Bitmap loadSync(File f) {
        // No target size is given, so the loader scales to its own default maximum.
        return ImageLoader.getInstance().loadImageSync(getUri(f), photoOptions);
    }

    /** Decoded to about wPx by hPx (sampled down, never below that size). */
    @Nullable
    public static Bitmap loadSync(String name, int wPx, int hPx) {
        String uri = toUri(name);
        // toUri returns null only for a null name.
        if (uri == null) return null;
        return ImageLoader.getInstance().loadImageSync(uri, new ImageSize(wPx, hPx), options);
    }

    @Nullable
    public static Bitmap loadSyncDP(String name, int wDp, int hDp) {
        // The dp sizes are converted to pixels here, before decoding.
        return loadSync(name, ImageUtils.dp2px(wDp), ImageUtils.dp2px(hDp));
    }

    @Nullable
    public static Bitmap getIcon(String nameOrUrl, int wPx, int hPx) {
        return loadSync(nameOrUrl, wPx, hPx);
    }

    @Nullable
    public static Bitmap getIconDP(String nameOrUrl, int wDp, int hDp) {
        return loadSyncDP(nameOrUrl, wDp, hDp);
    }

    /** Loads in the background and sets the image on the view when done. */
    public static void display(String name, ImageView iv) {
        // Uses the memory-cached options, so the same icon in many rows is decoded once.
        ImageLoader.getInstance().displayImage(toUri(name), iv, options);
    }

    /** Like {@link #display}, for large photos. */
    public static void displayPhoto(String name, ImageView iv) {
        ImageLoader.getInstance().displayImage(toUri(name), iv, photoOptions);
    }

    /** Whether there is an image under that name here; a URL counts as there. */
    public static boolean exists(@Nullable String name) {
        if (name == null) return false;
        if (isUrl(name)) return true;
        if (name.startsWith("file://")) return new File(name.substring("file://".length())).exists();
        if (name.startsWith("/")) return new File(name).exists();
        // Assets are checked first, in the same order as toUri.
        return existsOnPackage(name) || ResourceUtils.getFullPath(name).exists();
    }

    /** Whether the file ships in the APK's assets, so it never needs downloading. */
    public static boolean existsOnPackage(String fileName) {
        try {
            // Opening the asset is the test; the stream is closed at once.
            InputStream in = CFApp.getContext().getAssets().open(fileName);
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Nullable
    private static String toUri(@Nullable String name) {
        if (name == null) return null;
        if (isUrl(name) || name.startsWith("file://")) return name;
        if (name.startsWith("/")) return getUri(new File(name));
        // An asset takes precedence over a downloaded file of the same name.
        if (existsOnPackage(name)) return "assets://" + name;
        // The external files path is used even when no file is there; the loader then reports the
        // failure.
        return getUri(ResourceUtils.getFullPath(name));
    }

    private static boolean isUrl(String name) {
        return name.startsWith("http://") || name.startsWith("https://");
    }
}
