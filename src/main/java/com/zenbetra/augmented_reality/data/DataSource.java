package com.zenbetra.augmented_reality.data;

import com.zenbetra.augmented_reality.ui.Marker;

import java.util.List;

/**
 * Where an app's markers come from; the app hands them to {@link ARData#addMarkers}.
 */
public abstract class DataSource {

    /**
     * May return markers already held; addMarkers skips those.
     */
    public abstract List<Marker> getMarkers();
}
