/*
 * Sorts items by CPU usage, highest first; for example, 12.5 against 3.0 returns -1, which puts
 * the 12.5 item ahead.
 */
package com.sec.android.app.taskmanager.activity.comparator;

import com.sec.android.app.taskmanager.PackageInfoItem;

import java.util.Comparator;

public class CpuUsageComparator implements Comparator<PackageInfoItem> {
    public final int compare(PackageInfoItem a, PackageInfoItem b) {
        final float aCpu = a.getCpuUsage();
        final float bCpu = b.getCpuUsage();

        if (aCpu > bCpu) {
            return -1;
        } else if (aCpu < bCpu) {
            return 1;
        } else {
            return 0;
        }
    }
}
