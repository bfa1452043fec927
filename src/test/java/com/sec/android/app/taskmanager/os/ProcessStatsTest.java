/*
 * Samples a busy process and a sleeping one over half-second windows, first through ProcessStats
 * and then through the CpuMonitor singleton. ProcessStats is called in the order init, update,
 * buildWorkingProcsMap before any pid is looked up, and the sleeping pid is expected to be absent
 * from the working map. CpuMonitor gets init and two updates half a second apart. It must then
 * give the busy item more than 10 and the sleeping item exactly 0.
 */
package com.sec.android.app.taskmanager.os;

import com.sec.android.app.taskmanager.PackageInfoItem;
import com.sec.android.app.taskmanager.monitor.CpuMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProcessStatsTest {

    @Test
    public void busyProcessWorksInTheLastIntervalAndIdleOneDoesNot() throws Exception {
        Process busy = Device.busyProcess();
        Process idle = new ProcessBuilder("sleep", "60").start();
        try {
            ProcessStats stats = new ProcessStats(false);
            stats.init();
            // Right after init the stored times are totals since boot, so their sum exceeds the
            // half-second delta that the later update leaves.
            long sinceBoot = stats.getLastIdleTime() + stats.getLastUserTime();
            Thread.sleep(500);
            stats.update();
            stats.buildWorkingProcsMap();

            long interval = stats.getLastUserTime() + stats.getLastSystemTime() + stats.getLastIrqTime() + stats.getLastIdleTime();
            assertTrue(interval > 0 && interval < sinceBoot);
            ProcessStats.Stats st = stats.getWorkingStatByPid((int) busy.pid());
            assertTrue(st.rel_utime + st.rel_stime > 0);
            assertNull(stats.getWorkingStatByPid((int) idle.pid()));

            CpuMonitor monitor = CpuMonitor.getInstance();
            monitor.init();
            monitor.update();
            Thread.sleep(500);
            monitor.update();
            PackageInfoItem busyItem = new PackageInfoItem("busy");
            busyItem.putPid((int) busy.pid());
            PackageInfoItem idleItem = new PackageInfoItem("idle");
            idleItem.putPid((int) idle.pid());
            assertTrue(monitor.getPackageCpuUsage(busyItem) > 10);
            assertEquals(0, monitor.getPackageCpuUsage(idleItem), 0);
        } finally {
            busy.destroy();
            idle.destroy();
        }
    }
}
