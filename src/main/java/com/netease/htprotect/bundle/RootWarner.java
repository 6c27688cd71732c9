/*
 * Shows a long toast warning of a rooted device. It posts to the main looper so the caller may run
 * on a background thread.
 */
package com.netease.htprotect.bundle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class RootWarner {

    // Called off the main thread.
    public static void warn(final Context context) {
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, "This device is rooted.", Toast.LENGTH_LONG).show());
    }
}
