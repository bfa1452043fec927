/*
 * Handles three broadcasts, and only while the unused-apps feature flag is on. A notify action
 * posts a low-priority notification counting installed apps that removeOverPeriodPackage keeps
 * after checking their last-used times; tapping it opens UnusedAppsListActivity. Boot completion
 * and a wall-clock change both recompute the next notifying time through UnusedAppsListActivity.
 * Each new notification reuses one fixed id, so at most one is shown.
 */
package com.sec.android.app.taskmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sec.android.app.taskmanager.activity.UnusedAppsListActivity;

import java.util.HashMap;
import java.util.List;

public class UnusedAppsIntentReceiver extends BroadcastReceiver {
	public UnusedAppsIntentReceiver() {
		super();
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        // When the flag is off, every action is ignored, including boot and time changes, so no
        // next notifying time is computed.
        if (Utils.isEnableUnusedAppsControl(context)) {
        	String action = intent.getAction();
        	if ( "com.sec.android.app.taskmanager.action.NOTIFY_UNUSED_APPS".equals(intent.getAction()) ) {
        		Log.d("UnusedAppsIntentReceiver", "ACTION_NOTIFY_UNUSED_APPS");
        		AddUnusedAppNotification(context);
        	}
        	else if ( Intent.ACTION_BOOT_COMPLETED.equals(action) ) {
	            Log.d("UnusedAppsIntentReceiver", "BOOT_COMPLETED");
	            UnusedAppsListActivity.calculateAndSetNextNotifyingTime(context);
	        }
	        else if ( Intent.ACTION_TIME_CHANGED.equals(action) ) {
	            Log.d("UnusedAppsIntentReceiver", "ACTION_TIME_CHANGED");
	            UnusedAppsListActivity.calculateAndSetNextNotifyingTime(context);
	        }
        }
    }
    
    private void AddUnusedAppNotification(Context context)
    {
        // Request code 0 and flags 0; the intent targets UnusedAppsListActivity directly and the
        // notification auto-cancels when tapped.
        PendingIntent pintent = PendingIntent.getActivity(context, 0, new Intent(context, UnusedAppsListActivity.class), 0);
		
		PackageInfo packageInfo = PackageInfo.getInstance().init(context);
		List<PackageInfoItem> allList = packageInfo.getInstallAppPackageList();
		HashMap<String, Long> OverPeriodList = UnusedAppsListActivity.ReadLastUsedOverPeriodList(context);
		// The count is taken after filtering against the saved last-used map, so the notification
		// reflects only apps that pass removeOverPeriodPackage; with none left, nothing is posted
		// and any earlier notification stays.
		List<PackageInfoItem> filteredList = UnusedAppsListActivity.removeOverPeriodPackage(context, allList, OverPeriodList);
		int nAppCount = filteredList.size();
		
		if ( nAppCount <= 0 ) {
			Log.d("UnusedAppsIntentReceiver", "Unused over period is 0");
			return;
		}
				
		// With three apps left the title becomes the label followed by ": 3"; the same text is
		// used for both the ticker and the title.
		StringBuilder sbTitle = new StringBuilder(context.getResources().getString(R.string.unused_unused_applications));
		sbTitle.append(": " + nAppCount);
		Notification.Builder notiBuilder = new Notification.Builder(context)
		.setContentIntent(pintent)
		.setAutoCancel(true)
		.setShowWhen(false)
		.setOngoing(false)
		.setPriority(Notification.PRIORITY_LOW)
		.setTicker(sbTitle.toString())
		.setSmallIcon(R.drawable.notify_jobmanager)
		.setContentTitle(sbTitle.toString());
		
		// A test mode of 0 fills the resource string with the current period value; any other
		// value builds the text from a fixed non-localized string and the period name for
		// getUnusedPeriod.
		int nIsTestMode = UnusedAppsListActivity.getIsTestMode(context);
		if ( nIsTestMode == 0 ) {
			notiBuilder.setContentText(context.getString(R.string.unused_notify_text, UnusedAppsListActivity.getPeriodCurrentValue(context)));
		} else {
			int nWhich = UnusedAppsListActivity.getUnusedPeriod(context);
			String sHour = UnusedAppsListActivity.getPeriodString(context, nWhich);
			notiBuilder.setContentText(sHour + "동안 사용하지 않은 앱들을 확인하세요.");
		}
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);		
		// The old notification with this id is cancelled before the new one is posted under the
		// same id, so a stale count is never left beside a fresh one.
		nm.cancel(8285);
		nm.notify(8285, notiBuilder.build());
    }
}
