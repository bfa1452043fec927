/*
 * Sorts items by process start time, newest first. updateStartTime must run over the list before
 * sorting, since compare only reads the stored times.
 */
package com.sec.android.app.taskmanager.activity.comparator;

import com.sec.android.app.taskmanager.PackageInfoItem;
import com.sec.android.app.taskmanager.Utils;

import java.util.Comparator;
import java.util.List;

public class ProcessStartTimeComparator implements Comparator<PackageInfoItem> {

    /**
     * Reads the boot time once, then sets each item's start time to the boot time plus the start
     * offset of its first pid; items with no pids get -1. A null or empty list is left untouched.
     */
    public final void updateStartTime(List<PackageInfoItem> list) {
        long bootTime = Utils.getBootTime();

        if (list != null && list.size() > 0) {
            for (PackageInfoItem infoItem : list) {
                int[] pids = infoItem.getPids();
                if (pids != null && pids.length > 0) {
                    infoItem.setProcessStartTime(bootTime + Utils.getProcessStartTime(pids[0]));
                } else {
                    infoItem.setProcessStartTime(-1);
                }
            }
        }
    }

    public final int compare(PackageInfoItem a, PackageInfoItem b) {
        if (a == null || a.getAppName() == null) {
            return 1;
        }

        if (b == null || b.getAppName() == null) {
            return -1;
        }

        long x = a.getProcessStartTime();
        long y = b.getProcessStartTime();

        return (x > y) ? -1 : ((x == y) ? 0 : 1);
    }
}
