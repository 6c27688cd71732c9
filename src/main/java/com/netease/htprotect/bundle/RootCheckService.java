/*
 * Bound service whose binder reports rooted if an su binary exists in any of three system
 * directories. Otherwise it checks whether the build tags contain test-keys, and null tags count
 * as not rooted.
 */
package com.netease.htprotect.bundle;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.File;

public class RootCheckService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new IRootCheck.Stub() {
            @Override
            public boolean isRooted() {
                for (String path : new String[] {"/system/bin/su", "/system/xbin/su", "/system/sbin/su"}) {
                    if (new File(path).exists()) return true;
                }
                return Build.TAGS != null && Build.TAGS.contains("test-keys");
            }
        };
    }
}
