/*
 * Stand-in for Google Play services' OnSuccessListener, for the push service's stand-in.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
