/*
 * Robolectric tests of RootHelper's start-up path: which conditions make init refuse, when a toast
 * follows, and whether Proxy round-trips through the service's Stub. Tests register the real
 * service binder for bindService and reset the static started flag. They then poll while idling
 * the main looper, so posted toasts and connection callbacks get to run.
 */
package com.netease.htprotect.bundle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RootHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RootHelper helper = RootHelper.get();
    private final ComponentName service = new ComponentName(app, RootCheckService.class);

    // The app's own start would bind before a test could register the service's binder.
    @BeforeClass
    public static void noCheckAtCreation() {
        RootHelper.started = true;
    }

    /**
     * Checks every 10 ms, up to 500 times (about five seconds), and returns the condition's value
     * after one final idle.
     */
    private boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs work held on the paused main looper, such as the posted toast and service
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    private int startApp(String tags, int unbound) throws Exception {
        ShadowBuild.setTags(tags);
        shadowOf(app).setComponentNameAndServiceForBindService(service,
                Robolectric.setupService(RootCheckService.class).onBind(null));
        RootHelper.started = false;
        app.onCreate();
        // The expected unbind count is a running total, because Robolectric keeps the list across
        // starts of the same app.
        assertTrue(await(() -> shadowOf(app).getUnboundServiceConnections().size() == unbound));
        return ShadowToast.shownToastCount();
    }

    @Test
    public void appStartWarnsOnRootedDeviceOnly() throws Exception {
        assertEquals(0, startApp("release-keys", 1));
        // Expects 2 unbinds but 1 toast: both counts carry over from the first start, which did
        // not warn.
        assertEquals(1, startApp("test-keys", 2));
    }

    @Test
    public void proxyAsksTheServiceAcrossProcesses() throws Exception {
        IRootCheck proxy = new IRootCheck.Stub.Proxy(Robolectric.setupService(RootCheckService.class).onBind(null));
        ShadowBuild.setTags("test-keys");
        assertTrue(proxy.isRooted());
        ShadowBuild.setTags("release-keys");
        assertFalse(proxy.isRooted());
    }

    @Test
    public void disabledServiceWarnsWithoutBinding() throws Exception {
        // With the service disabled, init still succeeds and warns, but never binds.
        app.getPackageManager().setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        RootHelper.started = false;
        assertTrue(helper.init(app));
        assertTrue(await(() -> ShadowToast.shownToastCount() == 1));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void initRunsOnlyInTheMainProcessAndThread() throws Exception {
        assertFalse(helper.init(null));
        int uid = Process.myUid();
        ShadowProcess.setUid(99005);
        assertFalse(helper.init(app));
        ShadowProcess.setUid(uid);
        assertFalse(Executors.newSingleThreadExecutor().submit(() -> helper.init(app)).get());

        File npu = new File(app.getFilesDir(), "npu.dat");
        // A non-empty npu.dat directory cannot be deleted, so init refuses while it stays. Once it
        // is emptied, init deletes it and succeeds.
        assertTrue(new File(npu, "x").mkdirs());
        assertFalse(helper.init(app));
        assertTrue(new File(npu, "x").delete());
        assertTrue(helper.init(app));
        assertFalse(npu.exists());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // A process entry for this pid with a ":other" suffix makes the current process look
        // secondary, so init refuses.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":other", Process.myPid(), null)));
        assertFalse(helper.init(app));
    }

    @Test
    public void isolatedAppIdsAre90000To99999() {
        int[] uids = {89999, 90000, 98999, 99000, 99999, 100000};
        for (int i = 0; i < uids.length; i++) {
            ShadowProcess.setUid(uids[i]);
            // Only indices 1 to 4 (90000 through 99999) count as isolated; 89999 and 100000 sit
            // just outside the range.
            assertEquals(i > 0 && i < 5, helper.isIsolated());
        }
    }
}
