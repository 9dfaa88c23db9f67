package com.zenbetra.augmented_reality.common;

/**
 * Where a marker stands on the screen: x and y in pixels, z its distance in metres, so that
 * markers can be laid out and drawn from one value.
 */
public class Vector {

    private float x;
    private float y;
    private float z;

    /**
     * Markers call this whenever their position or distance changes, so a reader gets the latest
     * values.
     */
    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies x, y and z into the first three cells, so a marker can reuse one array per frame.
     */
    public void get(float[] array) {
        // The array needs at least three cells.
        array[0] = x;
        array[1] = y;
        array[2] = z;
    }
}
