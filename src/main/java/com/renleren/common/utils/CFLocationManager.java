package com.renleren.common.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.LocationSource;
import com.renleren.common.CFApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * The app's one source of location fixes, for its maps and its other listeners. Fixes come from
 * Android's LocationManager (GPS and network): Play services' fused provider can't be had here.
 * The last fix is kept, so a screen can start from it without waiting for the next one.
 */
public abstract class CFLocationManager implements LocationSource, LocationListener {

    private static final String TAG = CodeUtils.getTag(CFLocationManager.class);
    /** Fixes asked for at most once a second, at any distance moved. */
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 0;

    /** Main-thread handler; fixes are delivered on its looper. */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /** The Play services client; stays null, as fixes come from LocationManager. */
    protected Object mGoogleApiClient;
    /** The map's listener, set by {@link #activate}. */
    protected LocationSource.OnLocationChangedListener mapLocationChangedListener;

    private final List<LocationSource.OnLocationChangedListener> listeners = new CopyOnWriteArrayList<>();
    @Nullable private Location lastLocation;
    @Nullable private TaskCompletionSource<Location> nextLocation;
    /**
     * True once at least one provider accepted a request; while it holds, start does nothing.
     */
    private boolean started;

    protected CFLocationManager() {
    }

    /** Starts location updates, unless already started. */
    public void start() {
        if (started) return;
        LocationManager lm = getLocationManager();
        try {
            // Both providers are asked where present, so their fixes come in mixed, each replacing
            // lastLocation.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Only providers the device has are asked; with neither, started stays false and a
                // later start tries again.
                if (lm.getAllProviders().contains(provider)) {
                    // Delivered on the main looper, so onLocationChanged always runs on the main
                    // thread.
                    lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, handler.getLooper());
                    started = true;
                }
            }
        } catch (SecurityException e) {
            // started is true here only if a provider was requested before the refusal.
            Log.e(TAG, "No location permission", e);
        }
        Log.d(TAG, "start: " + started);
    }

    /** Stops location updates; listeners stay registered for the next start. */
    public void stop() {
        // Covers every provider this listener was registered with.
        getLocationManager().removeUpdates(this);
        started = false;
    }

    public boolean hasStarted() {
        return started;
    }

    /** Forgets what the current session set up. */
    public abstract void clear();

    /** Gives fixes to the map's listener, starting updates if needed, and the last fix at once. */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mapLocationChangedListener = listener;
        // A map activating starts updates even when nothing else did.
        start();
        // The map gets the kept fix straight away instead of waiting for the next one.
        if (lastLocation != null) listener.onLocationChanged(lastLocation);
    }

    /** Detaches the map's listener; updates go on for the other listeners. */
    @Override
    public void deactivate() {
        deactivate(null);
    }

    /** Detaches the map's listener if it is the one given, or any listener when given null. */
    public void deactivate(@Nullable LocationSource.OnLocationChangedListener listener) {
        if (listener == null || listener == mapLocationChangedListener) mapLocationChangedListener = null;
    }

    public void addListener(LocationSource.OnLocationChangedListener listener) {
        // A listener added more than once is still told only once per fix.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(LocationSource.OnLocationChangedListener listener) {
        listeners.remove(listener);
    }

    /** The last fix, or null before the first. */
    @Nullable
    public Location getLastLocation() {
        return lastLocation;
    }

    /** Completes with the last fix, or with the next one when there is none yet. */
    public Task<Location> getLastLocationTask() {
        if (lastLocation != null) return Task.forResult(lastLocation);
        // Everyone waiting for the first fix shares this one task.
        if (nextLocation == null) nextLocation = new TaskCompletionSource<>();
        return nextLocation.getTask();
    }

    /** Keeps the fix and hands it to the map's listener and to every added listener. */
    @Override
    public void onLocationChanged(Location location) {
        // Set before the task completes, so a continuation that asks again gets this fix at once.
        lastLocation = location;
        if (nextLocation != null) {
            // Cleared before setResult, so the next wait after this fix gets a new task.
            TaskCompletionSource<Location> waiting = nextLocation;
            nextLocation = null;
            waiting.setResult(location);
        }
        if (mapLocationChangedListener != null) mapLocationChangedListener.onLocationChanged(location);
        // A copy-on-write list, since a listener may remove itself while it is told.
        for (LocationSource.OnLocationChangedListener l : listeners) l.onLocationChanged(location);
    }

    private static LocationManager getLocationManager() {
        return (LocationManager) CFApp.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
