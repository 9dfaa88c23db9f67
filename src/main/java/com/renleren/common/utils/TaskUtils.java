package com.renleren.common.utils;

import bolts.AggregateException;
import bolts.Continuation;
import bolts.Task;

/** Logging of bolts task failures. */
public final class TaskUtils {
    /**
     * Tag for the inner errors logged by logAggregateException.
     */
    private static final String TAG = CodeUtils.getTag(TaskUtils.class);

    /** Logs a fault and ends the chain with null. */
    public static final Continuation<Void, Void> LogErrorContinuation = new Continuation<Void, Void>() {
        @Override
        public Void then(Task<Void> task) throws Exception {
            logTaskError(task);
            return null;
        }
    };

    private TaskUtils() {
    }

    /** True when the task faulted (its error logged with msg) or was cancelled. */
    public static boolean hasErrors(String tag, String msg, Task<?> task) {
        // A fault is checked before cancellation; Log.e receives the error itself, then its inner
        // errors are logged.
        if (task.isFaulted()) {
            Log.e(tag, msg, task.getError());
            logAggregateException(task.getError());
            return true;
        }
        if (task.isCancelled()) {
            // A cancelled task has no error to log, only the note.
            Log.w(tag, msg + " (cancelled)");
            return true;
        }
        return false;
    }

    public static void logTaskError(Task<?> task) {
        // Cancelled and successful tasks log nothing.
        if (task.isFaulted()) {
            logAggregateException(task.getError());
        }
    }

    /** Logs each inner error of an AggregateException, or the exception itself. */
    public static void logAggregateException(Exception e) {
        if (e instanceof AggregateException) {
            for (Throwable t : ((AggregateException) e).getInnerThrowables()) {
                // Concatenating with "" turns a null message into the text "null".
                Log.e(TAG, "" + t.getMessage(), t);
            }
        } else {
            // e may be null, as from a task that did not fault.
            Log.e(TAG, "" + (e == null ? null : e.getMessage()), e);
        }
    }

    /** Logs a fault and re-throws it, so the chain stays faulted; a result passes through. */
    public static <T> Continuation<T, T> getPassThruLogErrorContinuation() {
        return new Continuation<T, T>() {
            @Override
            public T then(Task<T> task) throws Exception {
                if (task.isFaulted()) {
                    logAggregateException(task.getError());
                    // Rethrowing makes the following task fault with the same error.
                    throw task.getError();
                }
                // A cancelled task has a null result, so cancellation passes on as a null success.
                return task.getResult();
            }
        };
    }

    /** Logs msg with a fault and swallows it (null), so sibling tasks go on. */
    public static <T> Continuation<T, Void> getLogErrorContinuation(final String tag, final String msg) {
        return new Continuation<T, Void>() {
            @Override
            public Void then(Task<T> task) throws Exception {
                // Cancellation is not logged here, and the result is always null.
                if (task.isFaulted()) {
                    Log.e(tag, msg, task.getError());
                }
                return null;
            }
        };
    }
}
