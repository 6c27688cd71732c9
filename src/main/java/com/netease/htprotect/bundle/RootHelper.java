/*
 * Runs a one-time root check from the app's main process by binding to RootCheckService on a
 * background thread, and calls RootWarner.warn when the service reports root or has been disabled.
 * init turns away null contexts, isolated processes, secondary processes and callers off the main
 * thread, then deletes npu.dat from the files directory. It then starts the worker once, guarded
 * by the static started flag. The singleton is reached through get(), which reads it from a holder
 * class.
 */
package com.netease.htprotect.bundle;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import java.io.File;
import java.util.List;

public class RootHelper {

    /**
     * Set only after the worker thread starts; since init proceeds only on the main thread, two
     * calls cannot race between the check and the set.
     */
    public static volatile boolean started;

    public static RootHelper get() {
        return RootHelper.InstanceHolder.instance;
    }
    public  boolean init(final Context appContext) {
        if (appContext == null) {
            return false;
        }
        if(isIsolated()){
            return false;
        }
        String packageName = appContext.getPackageName();
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        String realProcName = null;
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if(info.pid == pid){
                realProcName = info.processName;
                break;
            }
        }
        // If no running process has this pid, realProcName stays null and equals returns false, so
        // only a process named exactly after the package continues.
        if(!packageName.equals(realProcName))return false;

        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        File file = new File(appContext.getFilesDir(),"npu.dat");
        // A file that exists but cannot be deleted stops init before any thread starts.
        if(file.exists() && !file.delete()){
            return false;
        }
        final RootCheckConnection connection = new RootCheckConnection();
        if (started) return true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    boolean disabled = false;
                    try {
                        disabled = appContext.getPackageManager().getComponentEnabledSetting(new ComponentName(appContext, RootCheckService.class)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                    } catch (Exception ignored) {
                    }
                    // A disabled service component is handled by warning directly instead of
                    // attempting a bind.
                    if (disabled) {
                        RootWarner.warn(appContext);
                        return;
                    }
                    Intent intent = new Intent(appContext, RootCheckService.class);
                    if (appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {

                        if (connection.bound) {
                            throw new IllegalStateException();
                        }
                        connection.bound = true;
                        IBinder binder = connection.binders.take();
                        IRootCheck checker;
                        if (binder == null) {
                            checker = null;
                        } else {
                            // Use the local implementation when in-process, otherwise a remote proxy
                            IInterface local = binder.queryLocalInterface(IRootCheck.DESCRIPTOR);
                            if (local instanceof IRootCheck) {
                                checker = (IRootCheck) local;
                            } else {
                                checker = new IRootCheck.Stub.Proxy(binder);
                            }
                        }
                        if (checker != null && checker.isRooted()) {
                            RootWarner.warn(appContext);
                        }
                        // Unbinding happens only when bindService returned true; any exception
                        // before it skips the unbind and is swallowed.
                        appContext.unbindService(connection);
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
        started = true;
        return true;
    }

    public final boolean isIsolated() {
        // Removing the per-user range leaves the app id, e.g. uid 1099005 gives 99005, which falls
        // in 99000 to 99999 and counts as isolated; 90000 to 98999 is the second isolated range.
        int appId = android.os.Process.myUid() % 100000;
        return (appId >= 99000 && appId <= 99999) || (appId >= 90000 && appId <= 98999);
    }

    public static class InstanceHolder {
        public static final RootHelper instance = new RootHelper();
    }
}
