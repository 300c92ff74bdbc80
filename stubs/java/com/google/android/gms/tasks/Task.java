// Stand-in for Google Play services' tasks.Task: a task that is already complete with its result;
// success listeners are called on the main thread, after the call that adds them returns.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) { this.result = result; }

    public TResult getResult() { return result; }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
