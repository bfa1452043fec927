/*
 * Shows installed apps whose last recorded use is older than a chosen period. An app with no usage
 * record is judged by its install time instead. From the list the user can open an app's details
 * screen or start an uninstall. Lifecycle callbacks and menu choices post messages to mHandler.
 * One message filters the installed packages through removeOverPeriodPackage, one rereads the
 * last-used map from a content provider and re-sorts the adapter, and one starts a
 * LoadPackageResource task that fills in icons and labels and posts further refreshes. Four values
 * are kept as preferences through Utils: the unused-period index, the notification-interval index,
 * the test-mode flag and the next notification time. Static helpers turn the indexes into
 * milliseconds and schedule a repeating broadcast alarm to UnusedAppsIntentReceiver. Test mode
 * swaps the month and day units for hours and minutes.
 */
package com.sec.android.app.taskmanager.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.app.taskmanager.PackageInfo;
import com.sec.android.app.taskmanager.PackageInfoItem;
import com.sec.android.app.taskmanager.PackageInfoItemFactory;
import com.sec.android.app.taskmanager.R;
import com.sec.android.app.taskmanager.UnusedAppsIntentReceiver;
import com.sec.android.app.taskmanager.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * A list screen whose static helpers are also usable without an instance, since each takes its own
 * Context.
 */
public class UnusedAppsListActivity extends ListActivity {

    private static final String TAG = "UnusedAppsListActivity";

    /**
     * True only when the system property ro.debuggable reads 1. It gates the per-package dump of
     * the last-used map and the extra menu item that switches test mode.
     */
    public static final boolean DEBUGGABLE = (SystemProperties.getInt("ro.debuggable", 0) == 1);

    //constants
    private static final int MSG_GET_LIST               = 1;
    /**
     * Message codes handled by mHandler. onResume posts GET_LIST, REFRESH_LIST and
     * LOAD_PACKAGE_RESOURCE in that order, and the same looper handles them in that order.
     */
    private static final int MSG_REFRESH_LIST           = 2;
    private static final int MSG_LOAD_PACKAGE_RESOURCE  = 3;
    private static final int MSG_CHECK_LOCALE_CHANGE    = 4;

    /**
     * Options menu ids; MENU_TEST is only added when DEBUGGABLE is true.
     */
    private static final int MENU_TASKMANAGER           = 11;
    private static final int MENU_UNUSED_DURATION       = 12;
    private static final int MENU_CYCLE                 = 13;
    private static final int MENU_TEST                  = 14;

    /**
     * A month counts as 30 days, so one month is 30 * 86,400,000 = 2,592,000,000 ms. DAY is a
     * long, so six months (15,552,000,000 ms), which is above the int range, stays exact when
     * multiplied.
     */
    private static final int MONTH = 30;
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Preference defaults: unused-period index 0 (one month), notification index 3 (every 30 days)
     * and test mode 0 (normal units).
     */
    private static final int unused_default_period = 0, notification_default_period = 3, is_test_mode = 0;

    //variable
    private static int mVersion = -1;
    /**
     * Holds the filtered list that is shown; its count feeds the status line.
     */
    private UnusedAppsPackageInfoAdapter mPackageInfoAdapter;
    /**
     * Full installed-package list before filtering by period.
     */
    private List<PackageInfoItem> mAllPackageInfoItem;
    private PackageInfo mPkgInfo;
    /**
     * The icon/label loader currently running, if any; it is cancelled before a new one starts and
     * when the activity pauses.
     */
    private LoadPackageResource loadPackageResource;
    /**
     * Package name to last-used time in ms, read from the usage provider. It is null when the
     * provider query returns no cursor, in which case filtering falls back to install times.
     */
    private HashMap<String, Long> lastusedOverPeriodList;

    /**
     * The last intent sent to the app-details screen; onActivityResult reads its "pkg" extra to
     * refresh that one item.
     */
    private Intent intent;
    private TextView mStatus;
    /**
     * Labels for the two single-choice dialogs, in which the selected index is the stored
     * preference value.
     */
    private CharSequence[] csNotificationPeriod, csUnusedPeriod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick it up.
        if(Utils.getTheme() == Utils.THEME.LIGHT) {
          setTheme(R.style.Theme_Light);
        } else {
          setTheme(R.style.Theme_Dark);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.unused_apps_list_activity);

        mStatus = (TextView) findViewById(R.id.status);
        // The shared PackageInfo instance supplies the installed list and loads icons and labels.
        mPkgInfo = PackageInfo.getInstance().init(getApplication());
        mPackageInfoAdapter = new UnusedAppsPackageInfoAdapter(this);
        // The click listener is empty; uninstalling is handled by the touch listener on ACTION_UP.
        mPackageInfoAdapter.setOnClickListener(mOnListButtonItemClickListener);
        mPackageInfoAdapter.setOnTouchListener(mOnListButtonItemTouchListener);

        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setAdapter(mPackageInfoAdapter);
        lv.setOnItemClickListener(onItemClickListener);
        // Every scroll state reaches the adapter, because the fling case falls through into
        // default.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch(scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING /*2*/:
                    default:
                        Log.v(TAG, "onScrollStateChanged() " + scrollState);
                        mPackageInfoAdapter.setScrollState(scrollState);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Loaded only when null; onDestroy clears it so that the next creation reads the provider
        // again.
        if(lastusedOverPeriodList == null) {
            lastusedOverPeriodList = UnusedAppsListActivity.ReadLastUsedOverPeriodList(getApplicationContext());
        }

        // menu items set
        this.csUnusedPeriod = new CharSequence[] {
                getPeriodString(this, 0), getPeriodString(this, 1), getPeriodString(this, 2), getPeriodString(this, 3)
        };
        // Order matches the indexes in getNotificationCycleTime: none, 7 days, 14 days, 30 days.
        this.csNotificationPeriod = new CharSequence[] {
                getString(R.string.sort_none),
                getString(R.string.unused_weekly),
                getString(R.string.unused_every2weeks),
                getString(R.string.unused_monthly)
        };
    }

    // Check version of ContextProviders and return
    public static int getVersionOfContextProviders(Context c) {
        // The result is cached in the static mVersion and shared by all instances. While it stays
        // -1 because the package was not found, each call looks it up again.
        if(mVersion > 0) {
            return mVersion;
        } else {
            PackageManager packageManager;
            // The versionCode of the context provider package decides which URI and which column
            // names ReadLastUsedOverPeriodList uses.
            try {
                packageManager = c.getPackageManager();
                android.content.pm.PackageInfo pInfo = packageManager.getPackageInfo("com.samsung.android.providers.context", PackageManager.GET_META_DATA);
                mVersion = pInfo.versionCode;
            } catch(PackageManager.NameNotFoundException e) {
                Log.d(TAG, "[SW] Could not find ContextProvider");
            }
            return mVersion;
        }
    }

    /**
     * Can return null, both before onCreate loads the map and after a provider query that yielded
     * no cursor.
     */
    public HashMap<String, Long> returnLastUsedOverPeriodList() {
        if(lastusedOverPeriodList == null) {
            Log.e(TAG, "lastusedOverPeriodList is null!");
        }
        return lastusedOverPeriodList;
    }

    // parse and read the last save log for over unused period.
    public static HashMap<String, Long> ReadLastUsedOverPeriodList(Context context) {
        Cursor lastusedOverPeriodCursor;
        int rowcount;
        Uri url;
        HashMap<String, Long> lastOverPeriodList = new HashMap<String, Long>();

        // Version 2 or higher uses the profile URI, whose rows carry app_id and a text
        // latest_time. Anything lower, including -1 when the package is missing, uses the older
        // URI with package_name and max_last_time as a millisecond string.
        int version = getVersionOfContextProviders(context);
        Log.d(TAG, "[SW] version is " + version);
        if(version >= 2) {
            url = Uri.parse("content://com.samsung.android.providers.context.profile/app_used/log?last_access=recent&time_span=0099-00-00");
        } else {
            url = Uri.parse("content://com.samsung.android.providers.context/app_usage/uninstall/last_used_date");
        }

        if(url != null)
            lastusedOverPeriodCursor = context.getContentResolver().query(url, null, null, null, null);
        else
            lastusedOverPeriodCursor = null;

        // A missing cursor returns null rather than an empty map. removeOverPeriodPackage treats
        // null as having no records, so every app is judged by install time.
        if(lastusedOverPeriodCursor == null) {
            Log.d(TAG, "[SW] lastusedOverPeriodCursor is null");
            return null;
        }
        Log.d(TAG, "[SW] Success to get lastusedOverPeriodCursor");
        rowcount = lastusedOverPeriodCursor.getCount();
        Log.d(TAG, "[SW] cursor rowcount() :" + rowcount);

        try {
            // An empty cursor skips the loop and yields an empty map.
            if(lastusedOverPeriodCursor.moveToFirst()) {
                String package_name;
                long last_time;
                Calendar cal = Calendar.getInstance();
                TimeZone timeZone = cal.getTimeZone();
                // The raw offset leaves out daylight saving; it is added to each parsed
                // latest_time by parseTextToLongTime.
                int timeZoneOffset = timeZone.getRawOffset();
                do {
                    if(version >= 2) {
                        package_name = lastusedOverPeriodCursor.getString(lastusedOverPeriodCursor.getColumnIndex("app_id"));
                        last_time = parseTextToLongTime(lastusedOverPeriodCursor.getString(lastusedOverPeriodCursor.getColumnIndex("latest_time")), timeZoneOffset);
                    } else {
                        package_name = lastusedOverPeriodCursor.getString(lastusedOverPeriodCursor.getColumnIndex("package_name"));
                        last_time = Long.parseLong(lastusedOverPeriodCursor.getString(lastusedOverPeriodCursor.getColumnIndex("max_last_time")));
                    }
                    // If a package appears on several rows, the last row read wins.
                    lastOverPeriodList.put(package_name, last_time);
                } while(lastusedOverPeriodCursor.moveToNext());
            }
        } finally {
            // The cursor is closed even when a column lookup or Long.parseLong throws.
            lastusedOverPeriodCursor.close();
        }

        // Debug builds log each package with its last-used time as a Date.
        if(DEBUGGABLE) {
            Set<String> keySet = lastOverPeriodList.keySet();
            Iterator<String> iterator = keySet.iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                Long value = lastOverPeriodList.get(key);
                Date date = new Date(value.longValue());
                Log.i(TAG, "Final state : package_name [" + key + "]   last used time time [" + date + "]");
            }
        }
        return lastOverPeriodList;
    }

    /**
     * Parses text such as "2020-01-02 03:04:05.678" in the default time zone, then adds
     * timeZoneOffset. With an offset of 3,600,000 the result moves one hour later. Unparseable
     * text returns 0, which is below any criterion, so that package is listed as unused.
     */
    public static long parseTextToLongTime(String time, int timeZoneOffset) {
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date date;

        try {
            date = mSimpleDateFormat.parse(time);
        } catch(ParseException pe) {
            Log.e(TAG, "can not parse latest time format : " + pe);
            return 0;
        }
        return (date.getTime() + timeZoneOffset);
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart()");
        // Posted before super.onStart, so the factory cache is loaded or cleared before the resume
        // messages that read it are handled.
        mHandler.sendEmptyMessage(MSG_CHECK_LOCALE_CHANGE);
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();
        // GET_LIST filters with the map currently held, REFRESH_LIST then rereads the map and
        // re-sorts, and LOAD_PACKAGE_RESOURCE loads icons for the adapter's list.
        mHandler.sendEmptyMessage(MSG_GET_LIST);
        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        mHandler.sendEmptyMessage(MSG_LOAD_PACKAGE_RESOURCE);
    }
    @Override
    protected void onPause() {
        Log.v(TAG, "onPause()");
        super.onPause();
        // Cancelling marks the loader as stopped so that it does not keep loading while the screen
        // is hidden.
        if(loadPackageResource != null) {
            loadPackageResource.cancel(true);
        }
    }
    @Override
    protected void onStop() {
        Log.v(TAG, "onStop()");
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        // The factory's cache is saved, and the map is cleared so that a new instance reads fresh
        // usage data.
        PackageInfoItemFactory.getInstance(getApplicationContext()).saveCache();
        super.onDestroy();
        lastusedOverPeriodList = null;
    }

    /**
     * Produces "<label>: <count>" from the adapter's current item count.
     */
    private void updateStatus() {
        StringBuilder sbUnusedAppsSummary = new StringBuilder(getResources().getString(R.string.unused_unused_applications));
        sbUnusedAppsSummary.append(": " + mPackageInfoAdapter.getCount());
        mStatus.setText(sbUnusedAppsSummary.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Looks up the framework boolean config_showNavigationBar by name; the items are only
        // added when it is false.
        int resId = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if(!getResources().getBoolean(resId)) {
            menu.add(0, MENU_TASKMANAGER, 0, R.string.view_active_apps_manager);
            menu.add(0, MENU_UNUSED_DURATION, 0, R.string.unused_unused_period);
            menu.add(0, MENU_CYCLE, 0, R.string.unused_notification_interval);
            if(DEBUGGABLE) {
                menu.add(0, MENU_TEST, 0, "일반 / 테스트 모드 설정");
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuId = item.getItemId();
        // Read on each selection, so the dialogs pick up a mode changed earlier through MENU_TEST.
        int nTestMode = getIsTestMode(getApplicationContext());

        if(menuId == MENU_UNUSED_DURATION) {
            int nSavedDurationValue = getUnusedPeriod(getApplicationContext());
            if(nTestMode == 0) {
                // The month labels are built here, as the mode may have changed since onCreate.
                csUnusedPeriod = new CharSequence[] {
                        getPeriodString(this, 0), getPeriodString(this, 1), getPeriodString(this, 2), getPeriodString(this, 3)
                };
                // Choosing an item stores the index and reposts the three resume messages, so the
                // list is filtered again against the new period.
                new AlertDialog.Builder(this)
                    .setTitle(R.string.unused_unused_period)
                    .setSingleChoiceItems(csUnusedPeriod, nSavedDurationValue,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    setUnusedPeriod(getApplicationContext(), which);
                                    UnusedAppsListActivity.this.mHandler.sendEmptyMessage(MSG_GET_LIST);
                                    UnusedAppsListActivity.this.mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                                    UnusedAppsListActivity.this.mHandler.sendEmptyMessage(MSG_LOAD_PACKAGE_RESOURCE);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
            } else {
                // Test-mode labels; indexes 0 to 3 map to 1 to 4 hours in getUnusedCriterionTime.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.unused_unused_period)
                        .setSingleChoiceItems(new CharSequence[] {"1 시간", "2 시간", "3 시간", "4 시간"},
                                nSavedDurationValue,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        setUnusedPeriod(getApplicationContext(), which);
                                        UnusedAppsListActivity.this.mHandler.sendEmptyMessage(MSG_GET_LIST);
                                        UnusedAppsListActivity.this.mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                                        UnusedAppsListActivity.this.mHandler.sendEmptyMessage(MSG_LOAD_PACKAGE_RESOURCE);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();
            }
            } else if(menuId == MENU_CYCLE) {
                // The stored interval index preselects the dialog's item.
                int nSavedCycleValue = getNotificationPeriod(getApplicationContext());
                if(nTestMode == 0) {
                    new AlertDialog.Builder(this)
                    .setTitle(R.string.unused_notification_interval)
                    .setSingleChoiceItems(csNotificationPeriod, nSavedCycleValue,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // The old index is read before the new one is stored so that
                                    // manageAlarm can cancel the old alarm. Only REFRESH_LIST
                                    // follows, since the interval does not affect which apps are
                                    // listed.
                                    int nOld = getNotificationPeriod(getApplicationContext());
                                    setNotificationPeriod(getApplicationContext(), which);
                                    long currentTime = System.currentTimeMillis();
                                    manageAlarm(nOld, which, currentTime);
                                    UnusedAppsListActivity.this.mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                } else {
                    // Test-mode labels for indexes 0 to 3, which map to 0, 10, 20 and 30 minutes
                    // in getNotificationCycleTime.
                    new AlertDialog.Builder(this)
                    .setTitle(R.string.unused_notification_interval)
                    .setSingleChoiceItems(new CharSequence[] {
                            "없음", "10분 마다", "20분 마다", "30분 마다"
                            },
                            nSavedCycleValue,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    int nOld = getNotificationPeriod(getApplicationContext());
                                    setNotificationPeriod(getApplicationContext(), which);
                                    long currentTime = System.currentTimeMillis();
                                    manageAlarm(nOld, which, currentTime);
                                    UnusedAppsListActivity.this.mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                }
            } else if(menuId == MENU_TEST) {
                // Id 3 is the only id onCreateDialog builds; it holds the mode-switch dialog.
                showDialog(3);
            } else if(menuId == MENU_TASKMANAGER) {
                // Opens the task manager as a new task and finishes this screen.
                startActivity(new Intent(UnusedAppsListActivity.this, TaskManagerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME));
                finish();
            }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from onItemClickListener. Whatever the result code, the item whose
        // package was put in the "pkg" extra is reloaded in the factory.
        switch(requestCode) {
            case 0:
                if(intent != null) {
                    if(intent.getStringExtra("pkg") != null) {
                        PackageInfoItemFactory.getInstance(getApplicationContext()).updatePackageInfoItem(intent.getStringExtra("pkg"));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the four message codes; the list and provider work runs through runOnUiThread, which
     * on the UI thread runs the Runnable at once.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_GET_LIST:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.v(TAG, "MSG_GET_LIST START");

                            // The filter uses lastusedOverPeriodList as it stands; the
                            // REFRESH_LIST that follows rereads it for later passes.
                            mAllPackageInfoItem = mPkgInfo.getInstallAppPackageList();
                            mPackageInfoAdapter.setList(removeOverPeriodPackage(getApplicationContext(), mAllPackageInfoItem, lastusedOverPeriodList));
                            mPackageInfoAdapter.notifyDataSetChanged();

                            Log.v(TAG, "MSG_GET_LIST END " + mPackageInfoAdapter.getCount());
                        }
                    });
                    break;
                case MSG_REFRESH_LIST:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.v(TAG, "MSG_REFRESH_LIST");
                            // The provider is queried again on the UI thread each time this runs,
                            // including on every progress tick from the loader.
                            lastusedOverPeriodList = ReadLastUsedOverPeriodList(getApplicationContext());
                            mPackageInfoAdapter.sort();
                            updateStatus();
                            mPackageInfoAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
                case MSG_LOAD_PACKAGE_RESOURCE:
                    // Stops any earlier loader so that two never work on the list at once.
                    if(loadPackageResource != null) {
                        loadPackageResource.cancel(true);
                    }
                    // The loader walks a copy, so a later GET_LIST that swaps the adapter's list
                    // does not change what it iterates.
                    List<PackageInfoItem> cloneObject = new ArrayList<PackageInfoItem>();
                    cloneObject.addAll(mPackageInfoAdapter.getBaseAppList());
                    loadPackageResource = new LoadPackageResource(cloneObject);
                    loadPackageResource.execute();
                    break;
                case MSG_CHECK_LOCALE_CHANGE:
                    // After a locale change, app names are reloaded and the cache is cleared;
                    // otherwise the saved cache is loaded. onPostExecute later saves the cache and
                    // records the new locale.
                    if(Utils.isLocaleChange(UnusedAppsListActivity.this)) {
                        Log.v(TAG, "Locale Changed!!!");
                        PackageInfoItemFactory.getInstance(getApplicationContext()).reloadAppName();
                        PackageInfoItemFactory.getInstance(getApplicationContext()).clearCache();
                    } else {
                        PackageInfoItemFactory.getInstance(getApplicationContext()).loadCache();
                    }
                    break;
            }
        }
    };

    /**
     * Loads the icon and label of each item off the UI thread. It publishes progress after roughly
     * every 500 ms of load time, and each publish posts a list refresh.
     */
    public class LoadPackageResource extends AsyncTask<Void, Void, Void> {
        /**
         * Set false in onCancelled; checked before each item.
         */
        boolean running = true;
        List<PackageInfoItem> list;

        public LoadPackageResource(List<PackageInfoItem> list) {
            super();
            this.list = list;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Load time in ms accumulated since the last publish. With 200 ms per item the total
            // reads 200, 400, then 600 after the third item. The fourth iteration sees 600 > 500,
            // resets to 0 and publishes.
            long minCheck = 0l;
            Log.v(TAG, Thread.currentThread().getName() + " start");
            for(PackageInfoItem item : list) {
                long temp = System.currentTimeMillis();

                if(!running) {
                    break;
                }
                mPkgInfo.loadIcon(item);
                mPkgInfo.loadLabel(item);
                if(minCheck > 500l) {
                    minCheck = 0l;
                    publishProgress();
                }
                minCheck += System.currentTimeMillis() - temp;
            }
            Log.v(TAG, Thread.currentThread().getName() + " end");
            return null;
        }
        @Override
        protected void onCancelled() {
            Log.v(TAG, Thread.currentThread().getName() + " canceled");
            running = false;
            super.onCancelled();
        }
        @Override
        protected void onProgressUpdate(Void... progress) {
            // Each progress tick refreshes the sort, status and view with the icons loaded so far.
            mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        }
        @Override
        protected void onPostExecute(Void result) {
            // A final refresh after all items load. If the locale changed, the rebuilt cache is
            // saved and the locale recorded, so later starts take the loadCache path.
            mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            if(Utils.isLocaleChange(UnusedAppsListActivity.this)) {
                Log.v(TAG, "Locale Changed Completed!!!");
                PackageInfoItemFactory.getInstance(getApplicationContext()).saveCache();
                Utils.writeLocaleConfig(UnusedAppsListActivity.this);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * A row tap marks the item's size as not computed and opens the system details screen for its
     * package with request code 0. The intent is kept in the field so the result handler knows the
     * package.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            PackageInfoItem packageInfoItem = (PackageInfoItem) mPackageInfoAdapter.getItem(position);
            packageInfoItem.setSizeComputed(false);

            intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageInfoItem.getPackageName(), null));
            intent.putExtra("pkg", packageInfoItem.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 0);
        }
    };

    private View.OnClickListener mOnListButtonItemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };

    /**
     * Touch handler for a row's button, whose tag holds the row position. Down and cancel set the
     * adapter's pressed state, and up clears it and launches the system uninstall screen for that
     * row's package. It returns false, so the view's own touch handling still runs.
     */
    private View.OnTouchListener mOnListButtonItemTouchListener = new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {
            Log.v(TAG,
                    "onTouch ID: "
                            + v.getTag()
                            + "_"
                            + event.getAction()
                            + " class:"
                            + v.getClass().getSimpleName()
                            + "["
                            + event.getX()
                            + ","
                            + event.getY()
                            + "]_"
                            + v.getWidth()
                            + "_"
                            + v.getHeight());
            // The tag must be an Integer row position, or the cast fails.
            int id = (Integer) v.getTag();

            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPackageInfoAdapter.setButtonPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                    mPackageInfoAdapter.setButtonPressed(false);
                    PackageInfoItem appInfo = (PackageInfoItem) mPackageInfoAdapter.getItem(id);
                    Uri packageURI = Uri.parse("package:" + appInfo.getPackageName());

                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    startActivity(uninstallIntent);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mPackageInfoAdapter.setButtonPressed(false);
                    v.setPressed(false);
                    break;
            }
            return false;
        }
    };

    /**
     * Keeps the packages not used within the chosen period, in their input order. A package with a
     * record is kept when its last use is before the criterion. A package without one, or any
     * package when the map is null, is kept when its install time is before the criterion. With
     * index 0 the criterion is now minus 2,592,000,000 ms, so an app last used 40 days ago stays
     * and one used 10 days ago is dropped.
     */
    public static List<PackageInfoItem> removeOverPeriodPackage(Context context, List<PackageInfoItem> allList, HashMap<String, Long> OverPeriodList) {
        long lCriterion = getUnusedCriterionTimeFromToday(context);
        List<PackageInfoItem> filteredList = new ArrayList<PackageInfoItem>();
        for(PackageInfoItem thisPackageItem : allList) {
            String packageName = thisPackageItem.getPackageName();

            if(OverPeriodList != null && OverPeriodList.containsKey(packageName)) {
                if(OverPeriodList.get(packageName).longValue() < lCriterion)
                    filteredList.add(thisPackageItem);
            } else {
                if(thisPackageItem.getInstalledTime() < lCriterion) {
                    filteredList.add(thisPackageItem);
                }
            }
        }
        return filteredList;
    }

    /**
     * The criterion is the current time minus the period length from getUnusedCriterionTime.
     */
    public static long getUnusedCriterionTimeFromToday(Context context) {
        long lUnusedCriterionTime = getUnusedCriterionTime(context);
        return (System.currentTimeMillis() - lUnusedCriterionTime);
    }

    /**
     * Normal mode maps indexes 0 to 3 to 30, 60, 90 and 180 days, and test mode maps them to 1 to
     * 4 hours. Any other index gives 0, which makes the criterion the current time.
     */
    public static long getUnusedCriterionTime(Context context) {

        long lReturnTime = 0;
        int nUnusePeriodSaved = getUnusedPeriod(context);
        int nIsTestMode = getIsTestMode(context);

        if(nIsTestMode == 0) {
            switch(nUnusePeriodSaved) {
                case 0:
                    lReturnTime = DAY * MONTH;
                    break;
                case 1:
                    lReturnTime = DAY * MONTH * 2;
                    break;
                case 2:
                    lReturnTime = DAY * MONTH * 3;
                    break;
                case 3:
                    lReturnTime = DAY * MONTH * 6;
                    break;
                default:
                    break;
            }
        } else {
            switch(nUnusePeriodSaved) {
                case 0:
                    // 3,600,000 ms is one hour; the test-mode cases multiply it by 1 to 4.
                    lReturnTime = 3600000;
                    break;
                case 1:
                    lReturnTime = 3600000 * 2;
                    break;
                case 2:
                    lReturnTime = 3600000 * 3;
                    break;
                case 3:
                    lReturnTime = 3600000 * 4;
                    break;
                default:
                    break;
            }
        }
        return lReturnTime;
    }

    /**
     * Label for a period index, in the current mode's units; an index outside 0 to 3 returns null.
     */
    public static String getPeriodString(Context context, int nWhich) {
        String resultString = null;
        int nIsTestMode = getIsTestMode(context);

        if(nIsTestMode == 0) {
            switch(nWhich) {
                case 0:
                    resultString = context.getString(R.string.unused_one_month);
                    break;
                case 1:
                    // The unused_months string is a format with one number: 2, 3 or 6.
                    resultString = String.format(context.getString(R.string.unused_months), 2);
                    break;
                case 2:
                    resultString = String.format(context.getString(R.string.unused_months), 3);
                    break;
                case 3:
                    resultString = String.format(context.getString(R.string.unused_months), 6);
                    break;
                default:
                    break;
            }
        } else {
            switch(nWhich) {
                case 0:
                    resultString = "1 시간";
                    break;
                case 1:
                    resultString = "2 시간";
                    break;
                case 2:
                    resultString = "3 시간";
                    break;
                case 3:
                    resultString = "4 시간";
                    break;
                default:
                    break;
            }
        }
        return resultString;
    }

    /**
     * Number of months (1, 2, 3, 6) or test hours (1, 2, 3, 4) for the stored index; for example,
     * index 3 gives 6 in normal mode and 4 in test mode. Any other index gives 0.
     */
    public static int getPeriodCurrentValue(Context context) {
        int resultValue = 0;
        int nSavedPeriod = getUnusedPeriod(context);
        int nIsTestMode = getIsTestMode(context);

        if(nIsTestMode == 0) {
            switch(nSavedPeriod) {
                case 0:
                    resultValue = 1;
                    break;
                case 1:
                    resultValue = 2;
                    break;
                case 2:
                    resultValue = 3;
                    break;
                case 3:
                    resultValue = 6;
                    break;
                default:
                    break;
            }
        } else {
            switch(nSavedPeriod) {
                case 0:
                    resultValue = 1;
                    break;
                case 1:
                    resultValue = 2;
                    break;
                case 2:
                    resultValue = 3;
                    break;
                case 3:
                    resultValue = 4;
                    break;
                default:
                    break;
            }
        }
        return resultValue;
    }

    /**
     * Interval length in ms for the stored notification index: 0 (none), 7, 14 or 30 days, or 0,
     * 10, 20 or 30 minutes in test mode. A value of 0 means no alarm is set.
     */
    public static long getNotificationCycleTime(Context context) {
        int nNotifyCycleSaved = getNotificationPeriod(context);
        long lReturnTime = 0l;
        int nIsTestMode = getIsTestMode(context);

        if(nIsTestMode == 0) {
            switch(nNotifyCycleSaved) {
                case 0:
                    lReturnTime = 0l;
                    break;
                case 1:
                    lReturnTime = DAY * 7;
                    break;
                case 2:
                    lReturnTime = DAY * 14;
                    break;
                case 3:
                    lReturnTime = DAY * MONTH;
                    break;
                default:
                    break;
            }
        } else {
            switch(nNotifyCycleSaved) {
                case 0:
                    lReturnTime = 0l;
                    break;
                case 1:
                    lReturnTime = 10 * 60 * 1000;
                    break;
                case 2:
                    lReturnTime = 20 * 60 * 1000;
                    break;
                case 3:
                    lReturnTime = 30 * 60 * 1000;
                    break;
                default:
                    break;
            }
        }
        return lReturnTime;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        switch(id) {
            // Builds the mode-switch dialog with the current mode preselected; its items are mode
            // 0 and mode 1.
            case 3: {
                int nTestMode = getIsTestMode(getApplicationContext());
                dialog = new AlertDialog.Builder(this)
                        .setTitle("일반 / 테스트 모드 설정\nENG 전용 메뉴입니다")
                        .setSingleChoiceItems(new CharSequence[] {
                                "일반 모드 : 원래의 미사용 기간 / 알림 주기 단위로 설정되어 동작합니다.",
                                "테스트 모드 : 미사용 기간은 1시간, 알림 주기는 10분 단위로 설정 되어 동작합니다."
                        },
                        nTestMode, new DialogInterface.OnClickListener() {

                            // The old mode is read before storing so that manageTestMode only
                            // reschedules on a real change. The three messages are reposted
                            // because period lengths are now in other units.
                            public void onClick(DialogInterface dialog, int which) {
                                int nOld = getIsTestMode(getApplicationContext());
                                Log.e(TAG, "TEST mode : " + which);
                                setIsTestMode(getApplicationContext(), which);
                                manageTestMode(nOld, which);
                                mHandler.sendEmptyMessage(MSG_GET_LIST);
                                mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                                mHandler.sendEmptyMessage(MSG_LOAD_PACKAGE_RESOURCE);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).create();
                break;
            }
            default:
                dialog = null;
                break;
        }

        return dialog;
    }

    /**
     * Does nothing when the index is unchanged. If the old index was not 0, the alarm is cancelled
     * and the stored next time becomes 0. A new index of 1 to 3 schedules the first alarm one
     * cycle from lCurrentTime. Switching to weekly at time T sets the first alarm to T +
     * 604,800,000 and stores that time.
     */
    public void manageAlarm(int nOldWhich, int nNewWhich, long lCurrentTime) {
        Log.d(TAG, "MA o[" + nOldWhich + "] n[" + nNewWhich + "]");
        if(nOldWhich == nNewWhich) {
            Log.d(TAG, "Nothing changed");
            return;
        }

        if(nOldWhich != 0) {
            removeAlarm(getApplicationContext());
            setNextNotifyingTime(getApplicationContext(), 0);
        }
        if(1 <= nNewWhich && nNewWhich <= 3) {
            long lCycleTime;
            Context context = getApplicationContext();
            lCycleTime = getNotificationCycleTime(context);
            setAlarm(context, (lCurrentTime + lCycleTime), lCycleTime);
            setNextNotifyingTime(context, (lCurrentTime + lCycleTime));
        }
    }

    /**
     * Schedules a repeating RTC_WAKEUP broadcast with the notify action to
     * UnusedAppsIntentReceiver. The same request code 0 and the same intent make this the same
     * PendingIntent each time, so a new call replaces the earlier alarm and removeAlarm can cancel
     * it.
     */
    public static void setAlarm(Context context, long lNextAlarmTime, long cycleTime) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmintent = new Intent(context, UnusedAppsIntentReceiver.class);
        alarmintent.setAction("com.sec.android.app.taskmanager.action.NOTIFY_UNUSED_APPS");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmintent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.setRepeating(AlarmManager.RTC_WAKEUP, lNextAlarmTime, cycleTime, sender);
        Log.d(TAG, "setAlarm - Next Alarm time = " + new Date(lNextAlarmTime).toString());
    }

    /**
     * Rebuilds the same intent and request code as setAlarm, so the PendingIntent matches and
     * cancel removes that alarm.
     */
    private static void removeAlarm(Context context) {
        Log.d(TAG, "removeAlarm");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmintent = new Intent(context, UnusedAppsIntentReceiver.class);
        alarmintent.setAction("com.sec.android.app.taskmanager.action.NOTIFY_UNUSED_APPS");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmintent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(sender);
    }

    /**
     * Only indexes 0 to 3 are accepted; anything else throws before the preference is written.
     */
    public static void setUnusedPeriod(Context context, int period) {
        if(period < 0 || 3 < period) {
            throw new IllegalArgumentException();
        }
        Utils.setIntPref(context, "unusedAppList_unused_period", period);
    }

    public static int getUnusedPeriod(Context context) {
        return Utils.getIntPref(context, "unusedAppList_unused_period", unused_default_period);
    }

    /**
     * Only indexes 0 to 3 are accepted, matching the cases in getNotificationCycleTime.
     */
    public static void setNotificationPeriod(Context context, int period) {
        if(period < 0 || 3 < period) {
            throw new IllegalArgumentException();
        }
        Log.d(TAG, "setNotificationPeriod[" + period + "]");
        Utils.setIntPref(context, "unusedAppList_notification_period", period);
    }

    public static int getNotificationPeriod(Context context) {
        int nResult = Utils.getIntPref(context, "unusedAppList_notification_period", notification_default_period);
        Log.d(TAG, "getNotificationPeriod[" + nResult + "]");
        return nResult;
    }

    /**
     * -1 means never set; calculateAndSetNextNotifyingTime treats any negative value as unset.
     */
    public static long getNextNotifyingTime(Context context) {
        return Utils.getLongPref(context, "unusedAppList_next_notifying_time", -1);
    }

    public static void setNextNotifyingTime(Context context, long nextTime) {
        Utils.setLongPref(context, "unusedAppList_next_notifying_time", nextTime);
    }

    /**
     * 0 selects normal units and any other value selects test units; the mode dialog writes 0 or
     * 1.
     */
    public static int getIsTestMode(Context context) {
        return Utils.getIntPref(context, "unusedAppList_is_test_mode", is_test_mode);
    }

    public static void setIsTestMode(Context context, int nValue) {
        Log.e(TAG, "setIsTestMode:" + nValue);
        Utils.setIntPref(context, "unusedAppList_is_test_mode", nValue);
    }

    /**
     * Reschedules the alarm from the stored next time so that notifications keep their phase; it
     * returns at once when notifications are off.
     */
    public static void calculateAndSetNextNotifyingTime(Context context) {
        int notifyingCycleOptionValue = getNotificationPeriod(context);

        if(notifyingCycleOptionValue == 0) return;

        removeAlarm(context);

        long cycleTimeLong = getNotificationCycleTime(context);
        long nextNotiTime = getNextNotifyingTime(context);
        long originalNextNotiTime = nextNotiTime;
        long currentTime = System.currentTimeMillis();

        // With no stored time, the first notification is set one cycle from now.
        if(nextNotiTime < 0) {
            nextNotiTime = currentTime + cycleTimeLong;
            originalNextNotiTime = nextNotiTime;
            setNextNotifyingTime(context, nextNotiTime);
        }

        // A future time is pulled back while more than one cycle away. With a 7-day cycle and a
        // time 20 days ahead, it moves to 13 and then 6 days ahead, where the loop stops.
        if(currentTime < nextNotiTime) {
            while(currentTime < nextNotiTime - cycleTimeLong) {
                nextNotiTime -= cycleTimeLong;
            }
            // Set next notification time and schedule an alarm
            setNextNotifyingTime(context, nextNotiTime);
            setAlarm(context, nextNotiTime, cycleTimeLong);
            Log.d(TAG, "Before : Current Time > nextNotiTime / After : currentTime=" + new Date(currentTime).toString() +
                    ",  originalNextNotiTime=" + new Date(originalNextNotiTime).toString() +
                    ", cycleOption=" + notifyingCycleOptionValue);
        } else {
            // A past or current time is pushed forward by whole cycles until it is after now. With
            // a 7-day cycle and a time 10 days ago, it moves to 3 days ago and then 4 days ahead.
            do {
                nextNotiTime += cycleTimeLong;
            } while(currentTime >= nextNotiTime);
            // Set next notification time and schedule an alarm
            setNextNotifyingTime(context, nextNotiTime);
            setAlarm(context, nextNotiTime, cycleTimeLong);
            Log.d(TAG, "Before : nextNotiTime >= Current Time / After : currentTime=" + new Date(currentTime).toString() +
                    "  ,  originalNextNotiTime=" + new Date(originalNextNotiTime).toString() +
                    ", cycleOption=" + notifyingCycleOptionValue);
        }
    }

    /**
     * Reschedules only on a real mode change, since the cycle length now has different units.
     */
    private void manageTestMode(int nOld, int nNew) {
        if(nOld != nNew) {
            Log.d(TAG, "manageTestMode : [" + nOld + "] [" + nNew + "]");
            calculateAndSetNextNotifyingTime(getApplicationContext());
        }
    }
}
