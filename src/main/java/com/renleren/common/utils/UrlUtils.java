package com.renleren.common.utils;

/** URL helpers for turning links into local file names. */
public final class UrlUtils {

    private UrlUtils() {
    }

    /** The part after the last '/', without query or fragment: the name a download is saved under. */
    public static String getLastSegmentOfURL(String url) {
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) end = query;
        int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        String path = url.substring(0, end);
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
