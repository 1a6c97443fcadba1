// Stand-in for com.google.android.gms.tasks.OnSuccessListener (needed by the Firebase stand-ins).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
