package com.zenbetra.augmented_reality.activity;

import com.zenbetra.augmented_reality.ui.Marker;
import com.zenbetra.augmented_reality.ui.TargetMarker;

import java.util.List;

/**
 * AR view that makes the target marker nearest the centre of the screen stand out, so the user
 * sees which place the camera points at.
 */
public class TargetedAugmentedReality extends AugmentedReality {

    @Override
    protected void onMarkersPlaced(List<Marker> visible, int width, int height) {
        // One array serves every marker in the frame; only x and y are read from it.
        float[] position = new float[3];
        TargetMarker target = null;
        double best = Double.MAX_VALUE;
        for (Marker marker : visible) {
            if (!(marker instanceof TargetMarker)) continue;
            ((TargetMarker) marker).setTarget(false);
            marker.getScreenPosition().get(position);
            // Pixels from the screen centre; e.g. on a 1080 by 1920 screen a marker at (540, 900)
            // is 60 off.
            double off = Math.hypot(position[0] - width / 2f, position[1] - height / 2f);
            if (off < best) {
                best = off;
                target = (TargetMarker) marker;
            }
        }
        // Ties keep the first marker found, because only a strictly smaller distance replaces the
        // best.
        if (target != null) target.setTarget(true);
    }
}
