/*
 * Holds an app name with its code and data sizes for each package name, in a form Java
 * serialization can write to a file and read back. put builds a fresh CachedItem and replaces any
 * earlier entry for the same package name, and get returns null for a package that was never put.
 */
package com.sec.android.app.taskmanager;

import java.io.Serializable;
import java.util.HashMap;

public class PackageInfoItemCache implements Serializable {
	private static final long serialVersionUID = 201010081830L;
	
	/**
	 * This map is the whole serialized state, so every value stored in it must stay Serializable
	 * or writing the cache fails.
	 */
	HashMap<String, CachedItem> items = new HashMap<String, CachedItem>();
	
	public static class CachedItem implements Serializable {

		private static final long serialVersionUID = 201010082336L;
		private String packageName;
		private String appName;
		private long codeSize;
		private long dataSize;
		
		public CachedItem(String packageName, String appName, long codeSize, long dataSize) {
			this.packageName = packageName;
			this.appName = appName;
			this.codeSize = codeSize;
			this.dataSize = dataSize;
		}

        /**
         * @return the appName
         */
        public String getAppName() {
            return appName;
        }

        /**
         * @return the codeSize
         */
        public long getCodeSize() {
            return codeSize;
        }

        /**
         * @return the dataSize
         */
        public long getDataSize() {
            return dataSize;
        }

	}
	
	public void put(String packageName, String appName, long codeSize, long dataSize) {
		items.put(packageName, new CachedItem(packageName, appName, codeSize, dataSize));
	}
	
	public CachedItem get(String packageName) {
		return items.get(packageName);
	}
	

}
