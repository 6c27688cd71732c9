/*
 * Queues the service's IBinder when a bind succeeds, so another thread can block on the queue
 * until it arrives. bound is volatile so that a write on one thread is seen on others. A
 * disconnect changes nothing.
 */
package com.netease.htprotect.bundle;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RootCheckConnection implements ServiceConnection {

    public volatile boolean bound;
    public final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<>();

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Robolectric may hand over null, which a queue refuses.
        if (service != null) binders.add(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
