/*
 * Stand-in for Google Play services' Task, for the push service's stand-in (FirebaseMessaging):
 * a task that is already complete. As with the real one, a success listener runs on the main
 * thread, after the call that adds it has returned.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
