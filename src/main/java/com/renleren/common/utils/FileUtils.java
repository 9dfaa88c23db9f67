package com.renleren.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;

import com.renleren.common.CFApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** Text files, the APK's assets and copies; errors are logged and answered with null/false. */
public final class FileUtils {
    private static final String TAG = CodeUtils.getTag(FileUtils.class);
    /** A path with this prefix names an asset of the APK. */
    public static final String ASSETS_PREFIX = "@assets/";

    private FileUtils() {
    }

    /** The whole file, or the asset when the path starts with "@assets/"; null on error. */
    public static String StrFromFile(String path) {
        // A null path throws NullPointerException here.
        if (path.startsWith(ASSETS_PREFIX)) {
            // Only the prefix is cut, so "@assets/a/b.json" opens the asset "a/b.json".
            return StrFromFileInAssets(path.substring(ASSETS_PREFIX.length()));
        }
        return StrFromFile(new File(path));
    }

    /** The whole file as UTF-8, or null on error. */
    public static String StrFromFile(File f) {
        // Try-with-resources closes the stream even when reading fails.
        try (InputStream in = new FileInputStream(f)) {
            return readAll(in);
        } catch (IOException e) {
            Log.e(TAG, "Can't read " + f, e);
            return null;
        }
    }

    /** The asset as UTF-8, or null when it is missing. */
    public static @Nullable String StrFromFileInAssets(String name) {
        // A missing asset ends up here as an IOException, logged only as a warning with its
        // message.
        try (InputStream in = CFApp.getContext().getAssets().open(name)) {
            return readAll(in);
        } catch (IOException e) {
            Log.w(TAG, "No asset " + name + ": " + e.getMessage());
            return null;
        }
    }

    /** Writes (or overwrites) the file as UTF-8, creating its folders. */
    public static boolean StrToFile(String content, File f) {
        File parent = f.getParentFile();
        if (parent != null) {
            // The result of mkdirs is not checked; if the folders can't be made, opening the
            // stream fails and false is returned.
            parent.mkdirs();
        }
        // FileOutputStream empties an existing file before writing.
        try (OutputStream out = new FileOutputStream(f)) {
            // A null content throws NullPointerException, which is not caught.
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + f, e);
            return false;
        }
    }

    /** The names in an assets folder; null means the root. */
    public static List<String> assetsFileList(Resources res, @Nullable String dir) {
        try {
            // AssetManager lists the assets root under the empty name.
            String[] names = res.getAssets().list(dir == null ? "" : dir);
            // Copied into an ArrayList so callers can add and remove; Arrays.asList has a fixed
            // size.
            return names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
        } catch (IOException e) {
            Log.e(TAG, "Can't list assets " + dir, e);
            return new ArrayList<>();
        }
    }

    /** The names in dir (null: the app's external files folder) that match p. */
    public static List<String> extFileList(@Nullable File dir, Pattern p) {
        // getExternalFilesDir gives null when external storage can't be used; the result is then
        // empty.
        File folder = dir == null ? CFApp.getContext().getExternalFilesDir(null) : dir;
        List<String> result = new ArrayList<>();
        // File.list gives null when the folder is missing or is not a directory.
        String[] names = folder == null ? null : folder.list();
        if (names != null) {
            for (String name : names) {
                // matches() needs the whole name to match: ".*\\.json" takes "a.json" but not
                // "a.json.bak".
                if (p.matcher(name).matches()) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    /**
     * Unlike the other helpers, this one throws the IOException to the caller.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            write(in, dst);
        }
    }

    /** Copies an asset to dest, creating its folder (e.g. databases/ on a clean install). */
    public static boolean copyFromAssets(Context c, String assetName, File dest) {
        try (InputStream in = c.getAssets().open(assetName)) {
            write(in, dest);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Can't copy asset " + assetName + " to " + dest, e);
            return false;
        }
    }

    private static void write(InputStream in, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        // The whole content is held in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // Decoded only once all bytes are in, so a multi-byte UTF-8 character split between two
        // buffers still comes out whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
