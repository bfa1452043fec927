/*
 * Builds a device state of installed packages, processes, tasks and services, then checks two
 * things. It checks which packages PackageInfo reports as running and which pids it collects for
 * them. Process entries point at this JVM's own pid so each has memory to read, except one that
 * points at a pid that cannot exist.
 */
package com.sec.android.app.taskmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoTest {

    @Test
    public void runningListKeepsTasksAndMustBeShownServicesWithProcessesAndMemory() {
        Context context = RuntimeEnvironment.getApplication();
        // This JVM is a live process, so packages mapped to its pid have real memory figures.
        int jvm = (int) ProcessHandle.current().pid();
        for (String pkg : new String[] {"com.example.kept", "com.example.noproc", "com.example.service",
                "com.android.music", "com.google.android.music", "com.android.settings", "com.example.persistent",
                "com.example.home", "com.example.nomemory"}) {
            Device.install(pkg, pkg, 1, 0);
        }
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.example.persistent")
                .applicationInfo.flags |= ApplicationInfo.FLAG_PERSISTENT;
        Device.home("com.example.home");

        for (String pkg : new String[] {"com.example.kept", "com.example.service", "com.android.music",
                "com.android.settings", "com.example.persistent", "com.example.home"}) {
            Device.process(pkg, jvm);
        }
        // no such process: no memory
        Device.process("com.example.nomemory", Integer.MAX_VALUE);
        // noproc has a task but no process, so it is left out. settings, persistent and home have
        // both and still do not appear in the result.
        for (String pkg : new String[] {"com.example.kept", "com.example.noproc", "com.android.settings",
                "com.example.persistent", "com.example.home", "com.example.nomemory"}) {
            Device.task(pkg, 1);
        }
        // Of the three service packages only com.android.music ends up listed. com.example.service
        // has a process too, and com.google.android.music has none.
        Device.service("com.example.service", jvm);
        Device.service("com.android.music", jvm);
        Device.service("com.google.android.music", jvm);

        PackageInfo packageInfo = PackageInfo.getInstance().init(context);
        List<String> running = new ArrayList<String>();
        for (PackageInfoItem item : packageInfo.getRunningAppPackageList()) {
            running.add(item.getPackageName());
        }

        // The task package comes before the service one. The pid array holds jvm once, even though
        // several packages share it.
        assertEquals(Arrays.asList("com.example.kept", "com.android.music"), running);
        assertArrayEquals(new int[] {jvm}, packageInfo.getRunningPids());
    }
}
