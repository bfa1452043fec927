/*
 * Keeps one shared PackageInfoItem per package name and fills it from PackageManager: application
 * flags, last update time, storage kind and custom permissions. Each permission found is also
 * registered with the SpecialPackageList singleton. App names and sizes are carried across runs by
 * saveCache, which writes them to "CachedFile" in the context's cache directory through
 * PackageInfoItemCache. loadCache copies them back only into items already in the map, so the
 * items must be created before it is called. reloadAppName clears every name so it gets loaded
 * again.
 */
package com.sec.android.app.taskmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PackageInfoItemFactory {
    
    private Context mContext;
    /**
     * Created by the first getInstance call, and the context from that call is kept from then on.
     * Contexts passed to later calls are ignored.
     */
    private static PackageInfoItemFactory instance;
    /**
     * Keyed by package name. ConcurrentHashMap iterators are weakly consistent, so the save and
     * load loops do not throw if items are added while they run.
     */
    private ConcurrentHashMap<String, PackageInfoItem> mPackageInfoMap = new ConcurrentHashMap<String, PackageInfoItem>();

    private PackageInfoItemFactory(Context context) {
   		mContext = context;
    }
    public static PackageInfoItemFactory getInstance(Context context) {
    	if(instance == null) {
    		instance = new PackageInfoItemFactory(context);
    	}
    	return instance;
    }
    
    /**
     * For a package not yet in the map, getPackageInfoItem fills the new item and this call then
     * fills it a second time.
     */
    public void updatePackageInfoItem(String packageName) {
		PackageInfoItem packageInfoItem = getPackageInfoItem(packageName);
		updatePackageInfoItem(packageName, packageInfoItem);
    }
    /**
     * The item is put into the map before it is filled. If PackageManager does not know the
     * package, the item stays in the map with its constructor defaults: default icon and zero CPU
     * and memory usage.
     */
    public PackageInfoItem getPackageInfoItem(String packageName) {
		PackageInfoItem packageInfoItem = mPackageInfoMap.get(packageName);
		if(packageInfoItem == null) {
			packageInfoItem = new PackageInfoItem(packageName);
			mPackageInfoMap.put(packageName, packageInfoItem);
			updatePackageInfoItem(packageName, packageInfoItem);
		}
		return packageInfoItem;
    }
    
    /**
     * Resets the icon to the default, the name to null and sizeComputed to false, so these are
     * worked out again later. The install time is taken from lastUpdateTime, so an app update
     * counts as an install.
     */
    private void updatePackageInfoItem(String packageName, PackageInfoItem packageInfoItem) {
    	try {
			// GET_UNINSTALLED_PACKAGES lets this lookup succeed for a package whose data remains
			// after it was uninstalled, and isStoredDataOnly depends on that.
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			packageInfoItem.setCanClearData(canClearUserData(appInfo));
			packageInfoItem.setSystemApp(isSystemApp(appInfo));
			packageInfoItem.setSystemAppUpdate(isSystemAppUpdate(appInfo));
			
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			packageInfoItem.setInstalledTime(packageInfo.lastUpdateTime);   
			
			packageInfoItem.setSizeComputed(false);
			packageInfoItem.setAppIcon(PackageInfoItem.DefaultAppIcon);
			packageInfoItem.setAppName(null);
			// The data-only test comes first, so an uninstalled package with data left behind gets
			// 2 even if its external-storage flag is set. Otherwise an app on external storage
			// gets 0 and all other apps get 1.
			if (isStoredDataOnly(appInfo)) {
			    packageInfoItem.setStoredExternalStorage(2);
			} else if (isStoredExternalStorage(appInfo)){
			    packageInfoItem.setStoredExternalStorage(0);
			} else {
				packageInfoItem.setStoredExternalStorage(1);
			}
			checkPermission(packageInfoItem, appInfo);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("TaskManager:PackageInfoItemFactory", "getPackageInfoItem() NameNotFoundException", e);
		}
    }

	/**
	 * Turns each custom permission into an item flag, a registration in SpecialPackageList, or
	 * both. Only the two named packages skip the hide-permission check.
	 */
	private void checkPermission(PackageInfoItem packageInfoItem, ApplicationInfo appInfo) {    	
		if( "com.sec.android.app.memo".equals(packageInfoItem.getPackageName()) ||
			"com.sec.android.app.ve".equals(packageInfoItem.getPackageName()) ) {
			packageInfoItem.setHideRunningAppList(false);
		} else {
			packageInfoItem.setHideRunningAppList(mContext.getPackageManager().checkPermission("com.sec.android.app.controlpanel.permission.HIDE_RUNNING_APP_LIST", appInfo.packageName) == PackageManager.PERMISSION_GRANTED);
		}

		
        // This check runs after the exemption, so a persistent app is hidden even if it is one of
        // the two exempted packages.
        if(isPersistentApp(appInfo) == true) {
            packageInfoItem.setHideRunningAppList(true);
        }
        
        if(packageInfoItem.isHideRunningAppList()) {
            Log.v("TaskManager:PackageInfoItemFactory", "HIDE_RUNNING_APP_LIST : " + appInfo.packageName);
            SpecialPackageList.getInstance().addHiddenPackage(packageInfoItem.getPackageName());
        }		
		
		packageInfoItem.setMustBeShowRunningAppList(mContext.getPackageManager().checkPermission("com.sec.android.app.controlpanel.permission.MUST_BE_SHOW_RUNNING_APP_LIST", appInfo.packageName) == PackageManager.PERMISSION_GRANTED);

		
		if(packageInfoItem.isMustBeShowRunningAppList()) {
			Log.v("TaskManager:PackageInfoItemFactory", "MUST_BE_SHOW_RUNNING_APP_LIST : " + appInfo.packageName);
        	SpecialPackageList.getInstance().addMustBeShownPackage(packageInfoItem.getPackageName());
        }
		
				
		packageInfoItem.setGetIntentActionAfterForceStop(mContext.getPackageManager().checkPermission("com.sec.android.app.controlpanel.permission.GET_INTENT_ACTION_AFTER_FORCESTOP", appInfo.packageName) == PackageManager.PERMISSION_GRANTED);
		
		if(packageInfoItem.isGetIntentActionAfterForceStop()) {
            Log.v("TaskManager:PackageInfoItemFactory", "GET_INTENT_ACTION_AFTER_FORCESTOP : " + appInfo.packageName);
            
            // The restart action is the package name with ".RESTART_PACKAGE_ACTION" appended. For
            // example, com.example.app gives "com.example.app.RESTART_PACKAGE_ACTION".
            SpecialPackageList.getInstance().addIntentActionAfterKilledPackage(packageInfoItem.getPackageName(), packageInfoItem.getPackageName() + ".RESTART_PACKAGE_ACTION");
		}
		
		// This permission sets no field on the item. Its only effect is the registration below.
		if(mContext.getPackageManager().checkPermission("com.sec.android.app.controlpanel.permission.EXCLUDE_MEMORY_CLEAN", appInfo.packageName) == PackageManager.PERMISSION_GRANTED) {
               Log.v("TaskManager:PackageInfoItemFactory", "EXCLUDE_MEMORY_CLEAN : " + appInfo.packageName);
			SpecialPackageList.getInstance().addMemoryClearHiddenPackage(packageInfoItem.getPackageName());
		}
	}    
    
    
    /**
     * Cache entries for packages not in the map are ignored. The sizes copied back are marked as
     * not computed, so they can be refreshed. A missing or unreadable cache file leaves every item
     * unchanged.
     */
    public void loadCache() {
    	Log.v("TaskManager:PackageInfoItemFactory", "loadCache() start!");
		PackageInfoItemCache cache = loadPackageCacheFile();
		if(cache != null) {
			Set<Entry<String, PackageInfoItem>> items = mPackageInfoMap.entrySet();
			Iterator<Entry<String, PackageInfoItem>> iterator = items.iterator();
			while(iterator.hasNext()) {
				Entry<String, PackageInfoItem> entryItem = iterator.next();
				PackageInfoItem item = entryItem.getValue();
				PackageInfoItemCache.CachedItem cachedItem = cache.get(item.getPackageName());
				if(cachedItem != null) {
					item.setAppName(cachedItem.getAppName());
					item.setCodeSize(cachedItem.getCodeSize());
					item.setDataSize(cachedItem.getDataSize());
					item.setSizeComputed(false);
				}
			}
		}
    	Log.v("TaskManager:PackageInfoItemFactory", "loadCache() end!");
    }

    /**
     * Builds a fresh cache and replaces the whole file, so items whose name is null at this point
     * are dropped from it. The names must be String instances, because the cast below throws for
     * any other CharSequence.
     */
    public void saveCache() {
    	Log.v("TaskManager:PackageInfoItemFactory", "saveCache() start!");
		PackageInfoItemCache packageItemCache = new PackageInfoItemCache();
		Set<Entry<String, PackageInfoItem>> items = mPackageInfoMap.entrySet();
		Iterator<Entry<String, PackageInfoItem>> iterator = items.iterator();
		while(iterator.hasNext()) {
			Entry<String, PackageInfoItem> entryItem = iterator.next();
			PackageInfoItem item = entryItem.getValue();
			if(item.getAppName() != null) {
				packageItemCache.put(entryItem.getKey(), (String) item.getAppName(), item.getCodeSize(), item.getDataSize());
			}
		}
		savePackageCacheFile(packageItemCache);
    	Log.v("TaskManager:PackageInfoItemFactory", "saveCache() end!");
    }

    /**
     * The result of the delete is only logged. A later loadCache then finds no file and changes
     * nothing.
     */
    public void clearCache() {
		File appNameCacheFile = new File(mContext.getCacheDir().getAbsolutePath() + File.separator + "CachedFile");
		if(appNameCacheFile.exists()) {
			if(appNameCacheFile.delete()) {
				Log.e("TaskManager:PackageInfoItemFactory", "clearCache() deleted!");
			} else {
				Log.e("TaskManager:PackageInfoItemFactory", "clearCache() not deleted!");
			}		
		}
    }
    
    /**
     * Returns null when the file is missing (with nothing logged), is unreadable or truncated, or
     * was written by an incompatible class version. Callers take null to mean there is no cache.
     */
    private PackageInfoItemCache loadPackageCacheFile() {
        File appNameCacheFile = new File(mContext.getCacheDir().getAbsolutePath() + File.separator + "CachedFile");
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        PackageInfoItemCache packageItemCache = null;
        try {
            fis = new FileInputStream(appNameCacheFile);
            ois = new ObjectInputStream(fis);
            packageItemCache = (PackageInfoItemCache) ois.readObject();
        } catch (FileNotFoundException e) {
        } catch (Exception e2) {
            Log.e("TaskManager:PackageInfoItemFactory", "Load Cache Exception", e2);
        } finally {
            if(ois != null) {
                try {
                    ois.close();
                } catch (IOException e2) {
                }
            }
            // Closes the file as well when the stream header could not be read.
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e2) {
                }
            }
        }
        return packageItemCache;
    }
    
    /**
     * Returns false and logs the error if opening or writing fails.
     */
    private boolean savePackageCacheFile(PackageInfoItemCache packageCache) {
        File appNameCacheFile = new File(mContext.getCacheDir().getAbsolutePath() + File.separator + "CachedFile");
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        boolean result = true;
        try {
        	// Opening the stream truncates any existing file. A write that fails partway leaves a
        	// partial file, and loadPackageCacheFile later rejects it and returns null.
        	fos = new FileOutputStream(appNameCacheFile);
        	oos = new ObjectOutputStream(fos);
        	oos.writeObject(packageCache);
        	oos.flush();
        } catch (Exception e) {
            Log.e("TaskManager:PackageInfoItemFactory", "Save Cache Exception", e);
            result = false;
        }
        // Closing the object stream also closes the file stream, and closing it a second time
        // below has no effect.
        if(oos != null) {
            try {
                oos.close();
            } catch (IOException e2) {
            }
        }
        if(fos != null) {
            try {
                fos.close();
            } catch (IOException e2) {
            }
        }
        return result;
    }    

    
    /**
     * Until the names are loaded again, saveCache would write no entry for these items.
     */
    public void reloadAppName() {
		Set<Entry<String, PackageInfoItem>> items = mPackageInfoMap.entrySet();
		Iterator<Entry<String, PackageInfoItem>> iterator = items.iterator();
		while(iterator.hasNext()) {
			Entry<String, PackageInfoItem> entryItem = iterator.next();
			PackageInfoItem item = entryItem.getValue();
			item.setAppName(null);
		}
    }

    
    
    /**
     * Each of these helpers tests a single bit of ApplicationInfo.flags.
     */
    private boolean isPersistentApp(ApplicationInfo info) {
        return ((info.flags & ApplicationInfo.FLAG_PERSISTENT) != 0);
    }

    private boolean canClearUserData(ApplicationInfo info) {
        return ((info.flags & ApplicationInfo.FLAG_ALLOW_CLEAR_USER_DATA) != 0);
    }

    private boolean isSystemApp(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
    
    private boolean isSystemAppUpdate(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }	    
    
    // True when the package was found with GET_UNINSTALLED_PACKAGES but is no longer installed (only its data remains).
    private boolean isStoredDataOnly(ApplicationInfo info) {
        ApplicationInfo appInfo = null;
        if (info != null) {
            try {
                appInfo = mContext.getPackageManager().getApplicationInfo(info.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.v("TaskManager:PackageInfoItemFactory", "isStoredDataOnly()", e);
            } catch (NullPointerException e) {
                Log.v("TaskManager:PackageInfoItemFactory", "isStoredDataOnly()", e);
            }
        }
        // A null info gives false. A package that is still installed is found without the
        // uninstalled flag, so appInfo is not null and this returns false.
        return appInfo == null && info != null;
    }

    /**
     * FLAG_EXTERNAL_STORAGE is set when the app is installed on external storage. That case maps
     * to storage kind 0.
     */
    private boolean isStoredExternalStorage(ApplicationInfo info) {
    	return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    } 


}
