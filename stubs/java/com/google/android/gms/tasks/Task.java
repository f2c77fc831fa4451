// Stand-in for Play services' Task: an already finished result or exception; listeners run on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Is always already complete, unlike Play services' Task, which may still be pending. Only the
 * listener that matches the outcome is posted to the main looper; the other is dropped.
 */
public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (isSuccessful()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (!isSuccessful()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
