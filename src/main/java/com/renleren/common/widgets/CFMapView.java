/*
 * Wires a MapView to its activity's lifecycle when the view is inflated in a CFActivity. The
 * constructor adds a listener to the activity's ActivityStateListener, and that listener forwards
 * each callback to the MapView method of the same name. In any other context, nothing is added,
 * and the owner has to call those methods itself.
 */
package com.renleren.common.widgets;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.google.android.gms.maps.MapView;
import com.renleren.common.CFActivity;
import com.renleren.common.utils.ActivityStateListener;

/**
 * A MapView for layouts: inside a CFActivity it follows the activity's lifecycle by itself, so
 * the activity needs no calls of its own for the map.
 */
public class CFMapView extends MapView {

    public CFMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof CFActivity) {
            // Final, so that the anonymous listener can remove itself in onDestroy.
            final ActivityStateListener states = ((CFActivity) context).getActivityStateListener();
            states.addListener(new ActivityStateListener.SimpleInterface() {
                @Override
                public void onCreate(Bundle savedInstanceState) {
                    CFMapView.this.onCreate(savedInstanceState);
                }

                @Override
                public void onResume() {
                    CFMapView.this.onResume();
                }

                @Override
                public void onPause() {
                    CFMapView.this.onPause();
                }

                @Override
                public void onDestroy() {
                    CFMapView.this.onDestroy();
                    // Removed after the map is destroyed, so the activity's listener list stops
                    // holding this view.
                    states.removeListener(this);
                }

                @Override
                public void onSaveInstanceState(Bundle outState) {
                    CFMapView.this.onSaveInstanceState(outState);
                }

                @Override
                public void onLowMemory() {
                    CFMapView.this.onLowMemory();
                }
            });
        }
    }
}
