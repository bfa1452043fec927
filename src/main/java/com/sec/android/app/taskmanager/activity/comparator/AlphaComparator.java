/*
 * Orders items by app name using the default-locale Collator; a null item or one without a name
 * sorts after named ones.
 */
package com.sec.android.app.taskmanager.activity.comparator;

import com.sec.android.app.taskmanager.PackageInfoItem;

import java.text.Collator;
import java.util.Comparator;

public class AlphaComparator implements Comparator<PackageInfoItem> {

    private final Collator sCollator = Collator.getInstance();

    public final int compare(PackageInfoItem a, PackageInfoItem b) {
        if (a == null || a.getAppName() == null) {
            return 1;
        }

        if (b == null || b.getAppName() == null) {
            return -1;
        }

        return sCollator.compare(a.getAppName().toString(), b.getAppName().toString());
    }
}
