// Stand-in for Google Play services (com.google.android.gms.maps.model.BitmapDescriptor), which the
// registries here don't serve: written from the app's callers.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image; the stand-in keeps the bitmap so that what a marker shows can be read back. */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in only: the image this descriptor stands for. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
