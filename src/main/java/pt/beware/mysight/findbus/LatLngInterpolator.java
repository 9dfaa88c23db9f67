package pt.beware.mysight.findbus;

import com.google.android.gms.maps.model.LatLng;

/**
 * Gives the position a fraction of the way between two positions, so a bus marker can glide to
 * its new place instead of jumping.
 */
public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /** Straight line in latitude and longitude; the buses move a few metres between polls. */
    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // Fraction 0 gives a and 1 gives b. For latitudes 38.0 and 38.2, a fraction of 0.5
            // gives 38.1.
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
}
