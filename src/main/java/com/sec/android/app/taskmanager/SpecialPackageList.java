/*
 * Keeps one shared registry of package names that the task manager treats specially: packages that
 * must be shown, packages to hide, two memory-clear exclusion sets, and a map from a package to an
 * intent action. The single instance is built when the class loads. Its constructor creates the
 * empty collections, then copies each static array into them through the same add methods callers
 * can use later, so built-in and runtime entries follow the same no-duplicate rules. Lookups are
 * offered only for the must-be-shown and hidden sets, by exact package-name match.
 */
package com.sec.android.app.taskmanager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Package lists that get special handling in the task manager.
 */
public class SpecialPackageList {

    /**
     * Names that isMustBeShownPkg reports as true once the constructor has loaded them; they go
     * into a HashSet, so order here has no effect and a repeated name is stored once.
     */
    private static final String[] mMustBeShownPackageStringArray = {
            "com.samsung.music"
          , "com.google.android.youtube"
          , "com.sec.android.app.music"
          , "com.android.music"
          , "com.google.android.music"
          , "com.ensight.android.radioalarm"
          , "com.sec.android.app.voicerecorder"
          , "com.sec.android.app.fm"
          , "com.samsung.app.fmradio"
          , "com.iloen.melon"
          , "com.mnet.polgtapp"
          , "com.mnet.app"
          , "com.mnet.lgtapp"
          , "com.neowiz.android.bugs"
          , "com.skt.nate.A00000000D"
    };
    /**
     * Matching is by exact, case-sensitive string equality, not by prefix, which is why both
     * "com.android.settings" and "com.android.settings.mt" are listed; "android" matches only a
     * package named exactly that.
     */
    private static final String[] mHiddenPackageStringArray = {
            "com.sec.android.app.launcher"
          , "com.sec.android.app.seniorlauncher"
          , "com.sec.android.app.easylauncher"
          , "com.sec.android.app.taskmanager"
          , "com.sec.android.app.controlpanel"
          , "com.sec.android.app.dialertop"
          , "com.sec.android.app.dialer"
          , "com.android.contacts"
          , "com.android.phone"
          , "com.android.providers.telephony"
          , "android"
          , "system"
          , "com.android.stk"
          , "com.android.settings"
          , "com.android.bluetoothtest"
          , "com.samsung.sec.android.application.csc"
          , "com.sec.android.app.callsetting"
          , "com.samsung.crashnotifier"
          , "com.sec.android.app.factorytest"
          , "com.android.settings.mt"
          , "com.samsung.mobileTracker.ui"
          , "com.osp.app.signin"
          , "com.wipereceiver"
          , "com.sec.android.app.personalization"
          , "com.android.Preconfig"
          , "com.sec.android.app.servicemodeapp"
          , "com.sec.android.app.wlantest"
          , "com.sec.android.app.dialertab"
          , "com.wssyncmldm"
          , "com.android.samsungtest.DataCreate"
          , "com.android.setupwizard"
          , "com.google.android.googleapps"
          , "com.android.wallpaper"
          , "com.android.wallpaper.livepicker"
          , "com.google.android.apps.maps"
          , "com.android.magicsmoke"
          , "com.sec.android.voip"
          , "com.android.samsungtest.FactoryTest"
          , "com.sec.android.widgetapp.dualclock"
          , "com.spritemobile.backup.samsung"
          , "com.sec.android.app.samsungapps.una"
          , "com.palmia.qspider"
          , "com.android.providers.downloads.ui"
          , "com.sec.android.widgetapp.buddiesnow"
          , "com.kt.iwlan"
          , "com.sec.android.provider.logsprovider"
          , "com.sec.android.widgetapp.diotek.smemo"
          , "com.sec.android.widgetapp.SPlannerAppWidget"
          , "com.sec.android.app.snotebook"
          , "com.android.mms"
          , "com.android.systemui"
          , "com.sec.android.app.shealth"
          , "com.sec.imsphone"
          , "com.sec.android.app.simcardmanagement"
          , "com.android.simcardmanagement"
          , "com.samsung.simcardmanagement"
          , "com.sec.android.app.utk"
          , "com.sec.KidsSettings"
          , "com.samsung.android.app.assistantmenu"
          , "jp.netstar.familysmile"
          , "com.android.incallui"
          , "com.skt.prod.phone"
          , "com.skt.prod.phonebook"
          , "com.skt.prod.dialer"
          , "com.samsung.android.app.advsounddetector"
          , "com.samsung.android.app.sounddetector"
          , "com.google.android.marvin.talkback"
          , "com.samsung.android.app.cocktailbarservice"
    };
    /**
     * This list is empty, so the loop over it adds nothing and mMemoryClearHiddenPackage stays
     * empty unless addMemoryClearHiddenPackage is called at runtime.
     */
    private static final String[] mMemoryClearHiddenPackageStringArray = {
    };
    /**
     * These names go into mMemoryClearHiddenPackageForRunningService, not into
     * mMemoryClearHiddenPackage.
     */
    private static final String[] mMemoryClearHiddenPackageandProcessArray = {
            "com.samsung.music"
          , "com.sec.android.app.music"
    };
    /**
     * Each row is read as {package, action}: index 0 becomes the map key and index 1 the value, so
     * every row needs at least two elements. If a package appears in two rows, the first row's
     * action is kept.
     */
    private static final String[][] mIntentActionAfterKilledPackageStringArray = {
        {"com.android.email", "com.android.email.RESTART_SYNCMANAGER"}
      , {"com.sec.android.socialhub", "com.sec.android.socialhub.RESTART_PACKAGE_ACTION"}
    };

    /**
     * Static fields are initialized in textual order, and the arrays above are declared before
     * this line, so they are already set when the constructor reads them; moving this line above
     * them would make the loops iterate over null arrays.
     */
    private static SpecialPackageList instance = new SpecialPackageList();

    /**
     * Returns the instance created at class load, so it is never null and every caller shares the
     * same collections.
     */
    public static SpecialPackageList getInstance() {
        return instance;
    }

    private Set<String> mMustBeShownPackage;
    private Set<String> mHiddenPackage;
    private Set<String> mMemoryClearHiddenPackage;
    /**
     * Maps a package name to one action string; only one action can be held per package.
     */
    private HashMap<String, String> mIntentActionAfterKilledPackage;
    /**
     * Filled from mMemoryClearHiddenPackageandProcessArray, separately from
     * mMemoryClearHiddenPackage.
     */
    private Set<String> mMemoryClearHiddenPackageForRunningService;

    /**
     * The collections must exist before updateExcludePackageList runs, because each add method
     * reads its collection before adding.
     */
    private SpecialPackageList() {
        mMustBeShownPackage = new HashSet<String>();
        mHiddenPackage = new HashSet<String>();
        mMemoryClearHiddenPackage = new HashSet<String>();
        mIntentActionAfterKilledPackage = new HashMap<String, String>();
        mMemoryClearHiddenPackageForRunningService = new HashSet<String>();
        updateExcludePackageList();
    }

    /**
     * Loads each static array through the public add methods, so duplicate names in an array are
     * dropped exactly as a repeated runtime call would be.
     */
    private void updateExcludePackageList() {

        for ( String packageName : mMustBeShownPackageStringArray ) {
            addMustBeShownPackage(packageName);
        }

        for ( String packageName : mHiddenPackageStringArray ) {
            addHiddenPackage(packageName);
        }

        for ( String packageName : mMemoryClearHiddenPackageStringArray ) {
            addMemoryClearHiddenPackage(packageName);
        }

        for ( String[] actions : mIntentActionAfterKilledPackageStringArray ) {
            addIntentActionAfterKilledPackage(actions[0], actions[1]);
        }

        for ( String packageName : mMemoryClearHiddenPackageandProcessArray ) {
            addMemoryClearHiddenPackageandProcessPackage(packageName);
        }

    }

    /**
     * Adding a name that is already present leaves the set unchanged.
     */
    public void addMustBeShownPackage(String packageName) {
        if ( !mMustBeShownPackage.contains(packageName) ) {
            mMustBeShownPackage.add(packageName);
        }
    }

    public void addHiddenPackage(String packageName) {
        if ( !mHiddenPackage.contains(packageName) ) {
            mHiddenPackage.add(packageName);
        }
    }

    public void addMemoryClearHiddenPackage(String packageName) {
        if ( !mMemoryClearHiddenPackage.contains(packageName) ) {
            mMemoryClearHiddenPackage.add(packageName);
        }
    }

    /**
     * The first action registered for a package stays: a later call for the same package with a
     * different action is ignored rather than replacing it.
     */
    public void addIntentActionAfterKilledPackage(String packageName, String action) {
        if ( !mIntentActionAfterKilledPackage.containsKey(packageName) ) {
            mIntentActionAfterKilledPackage.put(packageName, action);
        }
    }

    public void addMemoryClearHiddenPackageandProcessPackage(String packageName) {
        if ( !mMemoryClearHiddenPackageForRunningService.contains(packageName) ) {
            mMemoryClearHiddenPackageForRunningService.add(packageName);
        }
    }

    /**
     * True only for an exact match with a loaded or added name, for example
     * "com.google.android.youtube"; a name not in the set gives false.
     */
    public boolean isMustBeShownPkg(String packageName) {
        return mMustBeShownPackage.contains(packageName);
    }

    public boolean isHiddenPkg(String packageName) {
        return mHiddenPackage.contains(packageName);
    }

}
