package com.renleren.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Moves a Google map's camera for its content and the user: the first view fits every point
 * placed, a fix then brings the user in, and a follow-user button keeps the camera on the user.
 * Subclasses place the content and include each point in {@link #latLngBoundsBuilder}.
 */
public class MapHelper {

    private static final String TAG = CodeUtils.getTag(MapHelper.class);
    /** Room left around fitted bounds, in dp, so markers at the edge stay whole. */
    private static final int BOUNDS_PADDING_DP = 50;

    protected View parentView;
    protected GoogleMap gMap;
    /** Zoom level used when the camera centres on the user or on one point. */
    protected int userZoom = 16;
    protected LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
    /** Cache of {@link #latLngBoundsBuilder}'s bounds; set to null when a point is added. */
    protected LatLngBounds latLngBounds;
    /** Cache of the camera move that fits {@link #latLngBounds}; set to null with it. */
    protected CameraUpdate cameraUpdateWithAllPoints;
    protected Marker myLocationMarker;
    /**
     * While true, the next fix brings the user into view, with all points if there are any; a
     * caller that tracks no user sets it false so fixes leave the view over the points alone.
     */
    public boolean waitingToFocusOnAll = true;

    private boolean followingUser;
    private LatLng followedPoint;
    private Location lastLocation;
    private View followUserButton;

    public MapHelper(View parentView, GoogleMap map) {
        this.parentView = parentView;
        this.gMap = map;
    }

    /**
     * l must not be null.
     */
    public static LatLng LL(Location l) {
        return new LatLng(l.getLatitude(), l.getLongitude());
    }

    public Context getContext() {
        return parentView.getContext();
    }

    /** Removes everything drawn, the location marker too, and forgets the cached bounds. */
    public void clearMarkers() {
        // clear() removes the location marker as well, hence the marker reference is dropped.
        if (gMap != null) gMap.clear();
        myLocationMarker = null;
        latLngBounds = null;
        cameraUpdateWithAllPoints = null;
    }

    /** Hook for the host's onStart. */
    public void onStart() {
    }

    /** Hook for the host's onStop. */
    public void onStop() {
    }

    /**
     * Fits every point placed so far, with the user if a fix is known and the first view is
     * waiting for one; with no points, centres on the user. Waits for layout first, since a map
     * can't fit bounds before it has a size.
     */
    protected void initialState() {
        if (gMap == null) return;
        // A width of 0 means there is no layout yet; moving the camera to bounds then throws
        // IllegalStateException.
        if (parentView.getWidth() == 0) {
            CodeUtils.runOnGlobalLayout(parentView, new Runnable() {
                @Override
                public void run() {
                    initialState();
                }
            });
            return;
        }
        // focusOnAllAndUser clears the flag, so this path runs at most once.
        if (waitingToFocusOnAll && lastLocation != null) {
            focusOnAllAndUser();
            return;
        }
        CameraUpdate all = getCameraUpdateWithAllPoints();
        // moveCamera jumps without animation, which suits the first view.
        if (all != null) gMap.moveCamera(all);
        else if (lastLocation != null) gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LL(lastLocation), userZoom));
    }

    /** Moves the user's marker to the fix and the camera as the current mode asks. */
    public void updateMyLocation(Location location) {
        // Kept even without a map, so that initialState and moveCameraToUser can use it later.
        lastLocation = location;
        // location must not be null.
        if (myLocationMarker != null) myLocationMarker.setPosition(LL(location));
        if (gMap == null) return;
        // Before layout initialState() still has to run, and it takes this fix in.
        if (waitingToFocusOnAll) {
            if (parentView.getWidth() != 0) focusOnAllAndUser();
        } else if (followingUser) {
            moveCameraToUser();
        }
    }

    /** The first view with a fix: all points and the user, or the user alone with no points. */
    private void focusOnAllAndUser() {
        // Cleared first, so only one fix brings about this view.
        waitingToFocusOnAll = false;
        LatLng user = LL(lastLocation);
        LatLngBounds points = getLatLngBounds();
        if (points != null) {
            // The two corners and the user give bounds that hold every point and the user.
            fit(new LatLngBounds.Builder().include(points.southwest).include(points.northeast).include(user).build());
        } else {
            gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(user, userZoom));
        }
    }

    /** A click on the button turns following the user on or off; the button shows it as selected. */
    public void setFollowUserButton(View button) {
        followUserButton = button;
        if (button == null) return;
        // The button shows the current mode straight away.
        button.setSelected(followingUser);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFollowingUser(!followingUser);
                // A click drops any followed point; following from then on is of the user alone.
                followedPoint = null;
                if (followingUser) moveCameraToUser();
            }
        });
    }

    /** Centres on the location at {@link #userZoom} and stops following the user. */
    public void zoomOnLocation(LatLng latLng) {
        setFollowingUser(false);
        followedPoint = null;
        if (gMap != null) gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, userZoom));
    }

    /** Follows the user while keeping the point in view; until a fix is known, shows the point. */
    public void setFollowingUserAndPoint(LatLng point) {
        followedPoint = point;
        setFollowingUser(true);
        // Once a fix comes and waitingToFocusOnAll is false, updateMyLocation frames both the user
        // and the point.
        if (lastLocation != null) moveCameraToUser();
        else if (gMap != null) gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, userZoom));
    }

    private void setFollowingUser(boolean following) {
        followingUser = following;
        if (followUserButton != null) followUserButton.setSelected(following);
    }

    private void moveCameraToUser() {
        if (gMap == null || lastLocation == null) return;
        LatLng user = LL(lastLocation);
        if (followedPoint != null) {
            fit(new LatLngBounds.Builder().include(user).include(followedPoint).build());
        } else {
            gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(user, userZoom));
        }
    }

    private void fit(LatLngBounds bounds) {
        gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, paddingPx()));
    }

    /** The bounds of every point placed, or null when there is none. */
    private LatLngBounds getLatLngBounds() {
        if (latLngBounds == null) {
            try {
                // build() throws IllegalStateException when no point has been included.
                latLngBounds = latLngBoundsBuilder.build();
            } catch (IllegalStateException e) {
                Log.d(TAG, "No points to fit.");
                // Not cached, so a later call tries again once points have been added.
                return null;
            }
        }
        return latLngBounds;
    }

    private CameraUpdate getCameraUpdateWithAllPoints() {
        if (cameraUpdateWithAllPoints == null) {
            LatLngBounds bounds = getLatLngBounds();
            // The cached move keeps the padding that applied when it was made.
            if (bounds != null) cameraUpdateWithAllPoints = CameraUpdateFactory.newLatLngBounds(bounds, paddingPx());
        }
        return cameraUpdateWithAllPoints;
    }

    private int paddingPx() {
        return Math.round(BOUNDS_PADDING_DP * getContext().getResources().getDisplayMetrics().density);
    }

    /** Where a marker's image is pinned to its position, as fractions of its width and height. */
    public enum AnchorPlacement {
        /**
         * CENTER suits round markers; CENTER_BOTTOM suits pins whose tip is at the bottom edge.
         */
        CENTER(0.5f, 0.5f),
        CENTER_BOTTOM(0.5f, 1.0f);

        private final float u;
        private final float v;

        AnchorPlacement(float u, float v) {
            this.u = u;
            this.v = v;
        }

        public float u() {
            return u;
        }

        public float v() {
            return v;
        }
    }

    /** A marker image with its anchor. */
    public static class AnchoredBitmap {
        private final Bitmap bitmap;
        private final AnchorPlacement placement;

        public AnchoredBitmap(Bitmap bitmap, AnchorPlacement placement) {
            this.bitmap = bitmap;
            this.placement = placement;
        }

        /** Gives the options this image and anchor, and returns them. */
        public MarkerOptions set(MarkerOptions options) {
            // The anchor is given as fractions: (0.5, 1) puts the middle of the bottom edge on the
            // marker's position.
            return options.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(placement.u(), placement.v());
        }
    }
}
