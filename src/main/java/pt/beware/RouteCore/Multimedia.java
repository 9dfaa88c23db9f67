/*
 * A map from category names such as "gallery" or "audios" to lists of file names or URLs, read
 * from and written to JSON with Gson and held by objects that implement Contains. Static matchers
 * select names by file extension, and getPatternForTypes picks the matcher for a set of media
 * types. Instance methods collect de-duplicated names, optionally filtered by a pattern, or the
 * names whose local file from Utils.getFullPath does not exist. The static GetAll helpers merge
 * these results across one owner and any number of owner lists. getFirst and getFiles localize
 * names in the "audios" category with Localization.t, then machinify them before resolving a path.
 */
package pt.beware.RouteCore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.UrlUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import pt.beware.common.Localization;

public class Multimedia extends HashMap<String, ArrayList<String>> implements Serializable {

    private static final String TAG = CodeUtils.getTag(Multimedia.class);

    public static final String image_exts = "jpg|jpeg|gif|bmp|png";
    public static final String video_exts = "mp4";
    public static final String audio_exts = "mp3";
    public static interface Contains {
        public Multimedia getMultimedia();
    }
    /**
     * Captures a 3- or 4-character alphanumeric extension after the last dot, e.g. "clip.mp4"
     * gives group "mp4".
     */
    public static final Pattern FILE_MATCHER = Pattern.compile(".*\\.([a-zA-Z0-9]{3,4}+)");
    /**
     * Used with matches(), so the whole name must end in the extension, case-insensitively:
     * "Photo.JPG" matches, "photo.jpg?x=1" does not.
     */
    public static final Pattern IMAGE_MATCHER = Pattern.compile(String.format(".*\\.(%s)", image_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s)", video_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern AUDIO_MATCHER = Pattern.compile(String.format(".*\\.(%s)", audio_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern IMAGE_VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s)", image_exts, video_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern AUDIO_VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s)", audio_exts, video_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern IMAGE_AUDIO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s)", image_exts, audio_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern IMAGE_AUDIO_VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s|%s)", image_exts, audio_exts, video_exts), Pattern.CASE_INSENSITIVE);

    public enum Type {
        IMAGE,
        AUDIO,
        VIDEO;

        /**
         * Returns the extension alternation for the type, e.g. IMAGE gives "jpg|jpeg|gif|bmp|png",
         * so it can be dropped into a pattern.
         */
        @Override
        public String toString() {
            switch (this) {
                case IMAGE: return image_exts;
                case AUDIO: return audio_exts;
                case VIDEO: return video_exts;
                default: throw new UnsupportedOperationException("uh?");
            }
        }
    }

    /**
     * Every element of every owners Iterable is cast to Contains, so any other element throws
     * ClassCastException. A null pattern selects all names containing a dot. The result is a set,
     * so names shared by several owners appear once.
     */
    public static Set<String> GetAllFiles(@Nullable Pattern pattern, Contains fileOwner, Iterable... owners) {
        Set<String> files = new HashSet<String>();
        if (pattern != null) {
            files.addAll(fileOwner.getMultimedia().getAllFileNames(pattern));
        } else {
            files.addAll(fileOwner.getMultimedia().getAllFileNames());
        }
        if (pattern != null) {
            for (Iterable list : owners) {
                for (Object poi : list) {
                    files.addAll(((Contains) poi).getMultimedia().getAllFileNames(pattern));
                }
            }
        } else {
            for (Iterable list : owners) {
                for (Object poi : list) {
                    files.addAll(((Contains) poi).getMultimedia().getAllFileNames());
                }
            }
        }
        return files;
    }

    /**
     * The pattern may be null, which means no extension filter in
     * getAllFileNamesOfNonExistingFiles.
     */
    public static Set<String> GetAllNonExistentFiles(Pattern pattern, Contains fileOwner, Iterable... owners) {
        Set<String> files = new HashSet<String>();
        files.addAll(fileOwner.getMultimedia().getAllFileNamesOfNonExistingFiles(pattern));
        for (Iterable list : owners) {
            for (Object poi : list) {
                files.addAll(((Contains) poi).getMultimedia().getAllFileNamesOfNonExistingFiles(pattern));
            }
        }
        return files;
    }

    public static Multimedia FromJSON(String JSON) {
        return new Gson().fromJson(JSON, Multimedia.class);
    }

    public static Multimedia createMultimediaObject(String multimedia) {
        Multimedia multimediaObj;
        // Null, empty or the literal "null" give an empty map; parse failures are logged and also
        // give an empty map.
        if (multimedia != null && !multimedia.isEmpty() && !"null".equals(multimedia)) {
            try {
                multimediaObj = FromJSON(multimedia);
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage(), e);
                multimediaObj = new Multimedia();
            }
        } else {
            multimediaObj = new Multimedia();
        }
        return multimediaObj;
    }

    /**
     * Categories are walked in HashMap order, and within each list the first occurrence of a name
     * is kept. Example: {"gallery":["a.jpg","a.jpg"],"audios":["x"]} gives ["a.jpg"], since "x"
     * has no dot.
     */
    public ArrayList<String> getAllFileNames() {
        ArrayList<String> files = new ArrayList<String>();
        Set<String> filesHash = new HashSet<String>();
        for (Map.Entry<String, ArrayList<String>> categ : entrySet()) {
            for (String s : categ.getValue()) {
                if (s == null || !s.contains(".")) continue;

                if (filesHash.contains(s)) continue;
                filesHash.add(s);
                files.add(s);
            }
        }
        return files;
    }

    public ArrayList<String> getAllFileNames(Pattern p) {
        // A null pattern falls back to the dot-only filter of the overload above.
        if (p == null) return getAllFileNames();

        ArrayList<String> files = new ArrayList<String>();
        Set<String> filesHash = new HashSet<String>();
        for (Map.Entry<String, ArrayList<String>> categ : entrySet()) {
            for (String s : categ.getValue()) {
                // Here the pattern replaces the dot check, so names without a dot can pass only if
                // the pattern allows them.
                if (s == null || !p.matcher(s).matches()) continue;

                if (filesHash.contains(s)) continue;
                filesHash.add(s);
                files.add(s);
            }
        }
        return files;
    }

    public Set<String> getAllFileNamesOfNonExistingFiles(@Nullable Pattern p) {
        Set<String> files = new HashSet<String>();
        for (Map.Entry<String, ArrayList<String>> categ : entrySet()) {
            for (String s : categ.getValue()) {
                // Reads as s == null || (p != null && no match): a null pattern filters nothing.
                // Names are resolved as stored, without machinify.
                if (s == null || p != null && !p.matcher(s).matches()) continue;
                if (! Utils.getFullPath(s).exists()) {
                    files.add(s);
                }
            }
        }
        return files;
    }

    @Nullable
    public static Pattern getPatternForTypes(@NonNull EnumSet<Type> types) {
        // Covers all eight combinations of the three types; an empty set gives null, which
        // getAllFileNames(Pattern) treats as the dot-only filter.
        boolean a = types.contains(Type.AUDIO);
        boolean i = types.contains(Type.IMAGE);
        boolean v = types.contains(Type.VIDEO);
        if (i) {
            if (v) {
                if (a) {
                    return IMAGE_AUDIO_VIDEO_MATCHER;
                } else {
                    return IMAGE_VIDEO_MATCHER;
                }
            } else {
                if (a) {
                    return IMAGE_AUDIO_MATCHER;
                } else {
                    return IMAGE_MATCHER;
                }
            }
        } else {
            if (v) {
                if (a) {
                    return AUDIO_VIDEO_MATCHER;
                } else {
                    return VIDEO_MATCHER;
                }
            } else {
                if (a) {
                    return AUDIO_MATCHER;
                } else {
                    return null;
                }
            }
        }
    }

    public ArrayList<String> getAllImages() { return getAllFileNames(IMAGE_MATCHER); }
    public ArrayList<String> getAllAudios() { return getAllFileNames(AUDIO_MATCHER); }

    /**
     * Gets the machinified name of the first multimedia of that type. Audio names are localized first.
     *
     * @param type "audios","gallery", etc.
     */
    @Nullable
    public String getFirst(String type) {
        // type is the category key of this map; a missing or empty category yields null.
        final ArrayList<String> strings = get(type);
        if (strings == null || strings.isEmpty()) return null;
        String s = strings.get(0);
        if (s == null) return null;
        // Only the "audios" category is localized before machinify; other categories are
        // machinified as stored.
        s = "audios".equals(type) ? Localization.t(s) : s;
        return Utils.machinify(s);
    }

    @Nullable
    public File getFirstFile(String type) {
        final String firstMultimedia = getFirst(type);
        // Resolves the same machinified name that getFirst returns.
        return firstMultimedia != null ? Utils.getFullPath(firstMultimedia) : null;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    @NonNull
    public ArrayList<File> getFiles(String type) {
        // Unlike getFirst this covers every entry of the category, skipping nulls, and returns an
        // empty list for a missing category.
        final boolean audios = "audios".equals(type);
        final ArrayList<File> files = new ArrayList<>();
        final ArrayList<String> list = get(type);
        if (list != null) {
            for (String s : list) {
                if (s == null) continue;

                if (audios) s = Localization.t(s);

                files.add(Utils.getFullPath(Utils.machinify(s)));
            }
        }
        return files;
    }

    /**
     * Keeps only the last URL segment and resolves it with ResourceUtils.getFullPath, not
     * Utils.getFullPath, without machinify.
     */
    public static ArrayList<File> convertUrlListToPathList(ArrayList<String> urlList) {
        final ArrayList<File> newList = new ArrayList<>();

        for (String multimedia : urlList) {
            newList.add(ResourceUtils.getFullPath(UrlUtils.getLastSegmentOfURL(multimedia)));
        }

        return newList;
    }

    public static ArrayList<String> convertUrlListToFilenameList(ArrayList<String> urlList) {
        final ArrayList<String> newList = new ArrayList<>();

        for (String multimedia : urlList) {
            newList.add(UrlUtils.getLastSegmentOfURL(multimedia));
        }

        return newList;
    }



}
