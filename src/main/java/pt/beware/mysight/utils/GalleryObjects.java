/*
 * Holds one lazily created shared instance with the current RoutesImages and two public change
 * flags, so separate screens can read and write the same gallery state.
 */
package pt.beware.mysight.utils;

import pt.beware.mysight.domain.RoutesImages;

public class GalleryObjects {
    private static GalleryObjects instance;
    private RoutesImages images;
    public boolean gridchanged = false;
    public boolean listchanged = false;

    public static GalleryObjects getInstance() {
        if (instance == null)
            instance = new GalleryObjects();
        return instance;
    }

    public RoutesImages getImages() {
        return images;
    }

    public void setImages(RoutesImages images) {
        this.images = images;
    }
}
