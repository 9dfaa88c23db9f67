// Stand-in for Google Play services (com.google.android.gms.maps.model.BitmapDescriptorFactory),
// which the registries here don't serve: written from the app's callers.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes marker images. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
