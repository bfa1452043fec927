/*
 * Samples system and per-process CPU times every 3000 ms on the Monitor worker thread and turns a
 * package's process times into a percentage of the total. onStart clears the total, so the first
 * update reads fresh stats with init rather than update. getPackageCpuUsage then reads the most
 * recent sample.
 */
package com.sec.android.app.taskmanager.monitor;

import android.util.Log;

import com.sec.android.app.taskmanager.PackageInfoItem;
import com.sec.android.app.taskmanager.os.ProcessStats;

public class CpuMonitor extends Monitor {
    private static CpuMonitor instance = new CpuMonitor();
    private float mTotalCpuTime;
    final ProcessStats mProcessStats = new ProcessStats(false);

    public static CpuMonitor getInstance() {
        return instance;
    }

    public float getPackageCpuUsage(PackageInfoItem packageInfo) {
        float cpuUsage = 0;

        int[] pids = packageInfo.getPids();
        int cpuTime = 0;

        if (pids != null) {
            for (int pid : pids) {
                ProcessStats.Stats st = mProcessStats.getWorkingStatByPid(pid);
                if (st != null) {
                    cpuTime += st.rel_utime + st.rel_stime;
                }
            }

            if (mTotalCpuTime > 0) {
                // Sums rel_utime and rel_stime over every pid and scales the result by the total;
                // 15 against a total of 300 gives 5.0. Unknown pids add nothing, and a
                // non-positive total gives 0.
                cpuUsage = ((float)(cpuTime * 100) / mTotalCpuTime);
            }
        }

        return cpuUsage;
    }

    public void init() {
        mTotalCpuTime = 0;
    }

    public void update() {
        if (mTotalCpuTime <= 0) {
            mProcessStats.init();
        } else {
            mProcessStats.update();
        }

        mProcessStats.buildWorkingProcsMap();

        int user = mProcessStats.getLastUserTime();
        int system = mProcessStats.getLastSystemTime();
        int iowait = mProcessStats.getLastIrqTime();
        int idle = mProcessStats.getLastIdleTime();

        mTotalCpuTime = user + system + iowait + idle;

        // A non-positive total is only logged, and it makes the next update start over with init.
        if (mTotalCpuTime <= 0) {
            Log.e(TAG, "update() : mTotalCpuTime is wrong!!! " + mTotalCpuTime);
            Log.e(TAG, "update() : " + user + "," + system + "," + iowait + "," + idle);
        }
    }

    @Override
    protected int getInterval() {
        return 3000;
    }

    @Override
    protected boolean onStart() {
        init();
        return false;
    }

    @Override
    protected void onMonitor() {
        update();
    }
}
