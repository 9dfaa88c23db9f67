package com.renleren.common.utils;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands an activity's lifecycle on to the objects that live with it (sync dialogs, map views),
 * so they need no calls from each activity. CFActivity dispatches; the listeners only subscribe.
 */
public class ActivityStateListener {
    /** The lifecycle calls a listener gets. */
    public interface Interface {
        void onCreate(Bundle savedInstanceState);

        void onStart();

        void onResume();

        void onPause();

        void onStop(boolean finishing);

        void onDestroy();

        void onSaveInstanceState(Bundle outState);

        void onLowMemory();
    }

    /** A listener that ignores every call it doesn't override. */
    public static class SimpleInterface implements Interface {
        @Override public void onCreate(Bundle savedInstanceState) { }

        @Override public void onStart() { }

        @Override public void onResume() { }

        @Override public void onPause() { }

        @Override public void onStop(boolean finishing) { }

        @Override public void onDestroy() { }

        @Override public void onSaveInstanceState(Bundle outState) { }

        @Override public void onLowMemory() { }
    }

    /**
     * Called in order of adding; a listener added twice is called twice, and removeListener drops
     * one entry.
     */
    private final List<Interface> listeners = new ArrayList<>();

    /**
     * No locking: adding, removing and dispatching must all happen on one thread.
     */
    public void addListener(Interface l) {
        listeners.add(l);
    }

    public void removeListener(Interface l) {
        listeners.remove(l);
    }

    /** A copy, so that listeners may remove themselves while being called. */
    private List<Interface> current() {
        return new ArrayList<>(listeners);
    }

    public void onCreate(Bundle savedInstanceState) {
        // A listener added during a call first hears the next one; one removed during a call still
        // gets this one if it came later in the list.
        for (Interface l : current()) l.onCreate(savedInstanceState);
    }

    public void onStart() {
        for (Interface l : current()) l.onStart();
    }

    public void onResume() {
        for (Interface l : current()) l.onResume();
    }

    public void onPause() {
        for (Interface l : current()) l.onPause();
    }

    public void onStop(boolean finishing) {
        for (Interface l : current()) l.onStop(finishing);
    }

    public void onDestroy() {
        for (Interface l : current()) l.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        for (Interface l : current()) l.onSaveInstanceState(outState);
    }

    public void onLowMemory() {
        for (Interface l : current()) l.onLowMemory();
    }
}
