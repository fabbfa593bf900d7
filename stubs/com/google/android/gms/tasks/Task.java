package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Play services Tasks' Task (not on Maven Central): a task that is already complete,
 * always successful, since no server is asked. Listeners are called on the main thread.
 */
public class Task<TResult> {

    private Task() {
    }

    /** A task that completed successfully (the stand-in's fetches have no result to hold). */
    public static <T> Task<T> forResult(T result) {
        return new Task<>();
    }

    public boolean isSuccessful() {
        return true;
    }

    public Exception getException() {
        return null;
    }

    public Task<TResult> addOnCompleteListener(final Activity activity, final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    listener.onComplete(Task.this);
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
