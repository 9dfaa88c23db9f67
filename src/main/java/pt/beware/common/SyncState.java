/*
 * Counts sync operations that are still running in one shared static counter, and publishes
 * SyncState events on the default EventBus. syncIncrement and syncDecrement both go through
 * changeCounter. It posts a sticky BEGIN when the count rises from zero, a sticky END when the
 * count reaches zero, and otherwise a plain COUNTER_CHANGED event carrying the new count. The
 * other static helpers each post one state, with an optional payload such as a count, a URL or a
 * point id.
 */
package pt.beware.common;

import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

import static pt.beware.common.SyncState.State.*;

/**
 * Objecto que representa estados de sincronização.
 */
public class SyncState {
    static private final String TAG = CodeUtils.getTag(SyncState.class);
    static private final String TAG2 = TAG + "/counter";
    public final State state;
    public final Object data;

    /**
     * Shared by every caller. Both changeCounter methods are static synchronized, so each read and
     * update they make runs under the class lock.
     */
    static AtomicInteger atomicCounter = new AtomicInteger();

    static public synchronized void changeCounter(int diff) {
        changeCounter(diff, null);
    }

    static private synchronized void changeCounter(int diff, @Nullable String description) {
        // Only a warning: the decrement still happens, so the counter can go negative.
        if (atomicCounter.get() == 0 && diff < 0) Log.w(TAG, "DECREMENTING COUNTER TO BELOW ZERO. FIX YOUR CALLS!");
        int oldCounter = atomicCounter.get();
        final int newCounter = atomicCounter.addAndGet(diff);
        Log.i(TAG, String.format(" + counter %d > %d %s %s", oldCounter, atomicCounter.get(),
                diff > 0 ? "+" : "-", description == null ? "" : description));
        // Examples: 1 with -1 gives 0 and posts END; 0 with +1 posts BEGIN; 2 with +1 posts
        // COUNTER_CHANGED with 3; 0 with -1 posts COUNTER_CHANGED with -1. A zero diff at zero
        // posts END.
        if (newCounter == 0) {
            // EventBus keeps one sticky event per event class, so this END replaces an earlier
            // sticky BEGIN or HAS_UPDATE.
            EventBus.getDefault().postSticky(new SyncState(END));
        } else if (oldCounter == 0 && diff > 0) {
            EventBus.getDefault().postSticky(new SyncState(BEGIN));
        } else {
            EventBus.getDefault().post(new SyncState(COUNTER_CHANGED, newCounter));
        }
    }

    /**
     * Posts no event and does not take the class lock.
     */
    public static void resetCounter() {
        atomicCounter.set(0);
    }

    public enum State {
        BEGIN,
        FETCHING_LIST,
        LIST_FETCHED,
        FETCHING_ROUTE,
        ROUTE_FETCHED,
        FETCHING_ROADBOOK,
        ROADBOOK_FETCHED,
        FILE_DOWNLOAD_START_WITH_COUNT,
        FILE_DOWNLOAD_WITH_QUEUE,
        FILE_DOWNLOAD_ERROR,
        FILE_DOWNLOAD_CANCELED,
        FILE_DOWNLOAD_END,
        END,
        ERROR,
        HAS_UPDATE,
        ROUTE_DATA,
        COUNTER_CHANGED
    }

    @Override
    public String toString() {
        return state.toString() + (data != null ? " - " + data.toString() : "");
    }

    public SyncState(State state) {
        this.state = state;
        data = null;
    }

    /**
     * Private, so events with a payload are built only through post.
     */
    private SyncState(State state, Object data) {
        this.state = state;
        this.data = data;
    }

    /**
     * Not sticky, so only current subscribers receive it.
     */
    public static void post(final State state, final Object data) {
        EventBus.getDefault().post(new SyncState(state, data));
    }

    public static void postStickyHasUpdate() {
        EventBus.getDefault().postSticky(new SyncState(HAS_UPDATE));
    }

    public static void postFileDownloadsStart(final Integer fileCount) {
        post(FILE_DOWNLOAD_START_WITH_COUNT, fileCount);
    }

    public static void postFileDownloadQueue(final Integer filesDownloaded) {
        post(FILE_DOWNLOAD_WITH_QUEUE, filesDownloaded);
    }

    public static void postFileDownloadsEnd() {
        post(FILE_DOWNLOAD_END, null);
    }

    public static void postFileDownloadsCanceled() {
        post(FILE_DOWNLOAD_CANCELED, null);
    }

    public static void postFileDownloadFailed(final String fileURL) {
        post(FILE_DOWNLOAD_ERROR, fileURL);
    }

    public static void postError(final String fileURL) {
        post(ERROR, fileURL);
    }

    public static void postRouteData(int pointId) {
        post(ROUTE_DATA, pointId);
    }

    /**
     * The reason is written to the log as the description.
     */
    public static void syncIncrement(String why) {
        changeCounter(1, why);
    }

    public static void syncDecrement(String why) {
        changeCounter(-1, why);
    }
}
