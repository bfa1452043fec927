/*
 * Exercises the package-item factory in two ways. The first is the name cache round trip through
 * save, reload, load and clear. The second is how requested control-panel permissions and the
 * persistent flag set an item's hide and must-show marks, which the special-package list mirrors.
 * Packages are installed through Device and then patched in the package manager shadow before the
 * factory reads them.
 */
package com.sec.android.app.taskmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoItemFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cacheRoundTripRestoresNamesUntilCleared() {
        Device.install("com.example.a", "A", 1, 0);
        PackageInfoItemFactory factory = PackageInfoItemFactory.getInstance(context);
        // The name is set by hand so the cache has a value to carry back, since reloadAppName
        // leaves the name null.
        PackageInfoItem item = factory.getPackageInfoItem("com.example.a");
        item.setAppName("Cached A");

        // Saving before the reload keeps "Cached A", and loadCache then puts it back onto the same
        // item object.
        factory.saveCache();
        factory.reloadAppName();
        assertNull(item.getAppName());
        factory.loadCache();
        assertEquals("Cached A", item.getAppName());

        // After clearCache the same reload and load leave the name null, so clearing drops the
        // saved names as well.
        factory.clearCache();
        factory.reloadAppName();
        factory.loadCache();
        assertNull(item.getAppName());
    }

    /**
     * Installs pkg labelled with its own name and ORs flags into its application info. When a
     * permission is given, it also marks that one control-panel permission as requested and
     * granted.
     */
    private void install(String pkg, String permission, int flags) {
        Device.install(pkg, pkg, 1, 0);
        android.content.pm.PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(pkg);
        info.applicationInfo.flags |= flags;
        if (permission != null) {
            info.requestedPermissions = new String[] {"com.sec.android.app.controlpanel.permission." + permission};
            info.requestedPermissionsFlags = new int[] {android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
    }

    @Test
    public void permissionsHideOrShowPackages() {
        install("com.example.hidden", "HIDE_RUNNING_APP_LIST", 0);
        install("com.sec.android.app.memo", "HIDE_RUNNING_APP_LIST", 0);
        install("com.sec.android.app.ve", null, ApplicationInfo.FLAG_PERSISTENT);
        install("com.example.shown", "MUST_BE_SHOW_RUNNING_APP_LIST", 0);
        install("com.example.plain", null, 0);
        PackageInfoItemFactory factory = PackageInfoItemFactory.getInstance(context);
        SpecialPackageList special = SpecialPackageList.getInstance();

        // The hide permission shows both on the item and in the special-package list.
        assertTrue(factory.getPackageInfoItem("com.example.hidden").isHideRunningAppList());
        assertTrue(special.isHiddenPkg("com.example.hidden"));
        // The memo package requests the hide permission yet is not hidden, while the ve package is
        // hidden by the persistent flag alone, with no permission.
        assertFalse(factory.getPackageInfoItem("com.sec.android.app.memo").isHideRunningAppList());
        assertTrue(factory.getPackageInfoItem("com.sec.android.app.ve").isHideRunningAppList());
        assertTrue(factory.getPackageInfoItem("com.example.shown").isMustBeShowRunningAppList());
        assertTrue(special.isMustBeShownPkg("com.example.shown"));
        assertFalse(factory.getPackageInfoItem("com.example.plain").isHideRunningAppList());
        assertFalse(special.isMustBeShownPkg("com.example.plain"));
    }
}
