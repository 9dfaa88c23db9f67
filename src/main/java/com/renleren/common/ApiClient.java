/*
 * Wraps each request in a bolts Task. The public get and post create a TaskCompletionSource and
 * hand it to an abstract transport method that a subclass implements. They then return a
 * continuation, run on the background executor, that yields the same result or error as the
 * source's task. The url goes to SyncState.syncIncrement before the request and to syncDecrement
 * once it completes. The transport must set a result or an error on the source, or the
 * continuation and the decrement never run.
 */
package com.renleren.common;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.TaskUtils;

import pt.beware.common.SyncState;

public abstract class ApiClient {

    private static final String TAG = CodeUtils.getTag(ApiClient.class);

    public final <T> Task<T> get(final String url, final Class<T> aClass) {
        return get(url, aClass, false);
    }

    /**
     * With silent true both SyncState calls are skipped. The error check and the rethrow still
     * run.
     */
    public final <T> Task<T> get(final String url, final Class<T> aClass, final boolean silent) {
        final Task<T>.TaskCompletionSource taskSource = Task.create();

        if (!silent) SyncState.syncIncrement(url);
        get(url, aClass, taskSource);

        return taskSource.getTask().continueWith(new Continuation<T, T>() {
            @Override
            public T then(Task<T> task) throws Exception {
                TaskUtils.hasErrors(TAG, "Error while fetching " + url, task);
                // The decrement comes before the rethrow, so each increment is matched whether the
                // request succeeded or faulted.
                if (!silent) SyncState.syncDecrement(url);
                if (task.isFaulted()) throw task.getError();
                return task.getResult();
            }
        }, Task.BACKGROUND_EXECUTOR);

    }

    public final <T> Task<T> post(final String url, Object object, final Class<T> aClass) {
        final Task<T>.TaskCompletionSource taskSource = Task.create();
        SyncState.syncIncrement(url);
        post(url, object, aClass, taskSource);
        return taskSource.getTask().continueWith(new Continuation<T, T>() {
            @Override
            public T then(Task<T> task) throws Exception {
                TaskUtils.logTaskError(task);
                SyncState.syncDecrement(url);
                // As in get, a failed request leaves the returned task faulted with its error.
                if (task.isFaulted()) throw task.getError();
                return task.getResult();
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    protected abstract <T> void get(final String url, final Class<T> aClass, final Task<T>.TaskCompletionSource taskSource);

    protected abstract <T> void post(final String url, Object object, final Class<T> aClass, final Task<T>.TaskCompletionSource taskCompletionSource);

    public abstract <T> Task<T> load(final String file, Class<T> aClass);
}
