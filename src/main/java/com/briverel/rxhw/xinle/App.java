/*
 * Hands the application to RootHelper's init as soon as the process starts.
 */
package com.briverel.rxhw.xinle;

import android.app.Application;

import com.netease.htprotect.bundle.RootHelper;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RootHelper.get().init(this);
    }
}
