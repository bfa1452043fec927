/*
 * Orders items ascending by the over-period count that each item computes from the context and its
 * package name, so smaller counts come first. Null items and items without an app name go last.
 */
package com.sec.android.app.taskmanager.activity.comparator;

import android.content.Context;

import com.sec.android.app.taskmanager.PackageInfoItem;

import java.util.Comparator;

public class LastUsedTimeOverPeriodComparator implements Comparator<PackageInfoItem> {

    private Context mContext;

    public LastUsedTimeOverPeriodComparator(Context context) {
        mContext = context;
    }

    public final int compare(PackageInfoItem a, PackageInfoItem b) {
        if (a == null || a.getAppName() == null) {
            return 1;
        }

        if (b == null || b.getAppName() == null) {
            return -1;
        }
        long x_lastlaunchingtime = a.getLastAccessedOverPeriodCount(mContext, a.getPackageName());
        long y_lastlaunchingtime = b.getLastAccessedOverPeriodCount(mContext, b.getPackageName());

        // For counts 3 and 7 this returns -1, placing the item with 3 first.
        return x_lastlaunchingtime > y_lastlaunchingtime ? 1 : (x_lastlaunchingtime == y_lastlaunchingtime ? 0 : -1 );
    }
}
