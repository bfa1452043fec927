/*
 * Groups items by category in ascending order, then within a category puts the larger memory user
 * first.
 */
package com.sec.android.app.taskmanager.activity.comparator;

import com.sec.android.app.taskmanager.PackageInfoItem;

import java.util.Comparator;

public class MemoryUsageComparator implements Comparator<PackageInfoItem> {
    public final int compare(PackageInfoItem a, PackageInfoItem b) {
        final float aMem = a.getMemUsage();
        final float bMem = b.getMemUsage();

        final int aCat = a.getCategory();
        final int bCat = b.getCategory();

        if (aCat > bCat) {
            return 1;
        } else if (aCat < bCat) {
            return -1;
        } else {
            // Within one category, 40 against 25 returns -1, so the 40 item comes first; equal
            // usage returns 0.
            if (aMem > bMem) {
                return -1;
            } else if (aMem < bMem) {
                return 1;
            }
        }

        return 0;
    }
}
