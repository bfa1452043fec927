/*
 * Stand-in for the device's usage-log provider, another app's content provider. It keeps the
 * usage log that the device writes into it (insert with package_name and time in ms) and answers
 * the app's two queries with one row per package and its latest time: app_usage/uninstall/
 * last_used_date gives package_name and max_last_time in ms, app_used/log gives app_id and
 * latest_time as "yyyy-MM-dd HH:mm:ss.SSS" in UTC.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class UsageLogProvider extends ContentProvider {
    public static final String AUTHORITIES =
            "com.samsung.android.providers.context;com.samsung.android.providers.context.profile";

    private final Map<String, Long> mLatest = new HashMap<String, Long>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String packageName = values.getAsString("package_name");
        long time = values.getAsLong("time");
        synchronized (mLatest) {
            mLatest.merge(packageName, time, Math::max);
        }
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean log = uri.getPath().startsWith("/app_used/log");
        MatrixCursor cursor = new MatrixCursor(log
                ? new String[] {"app_id", "latest_time"} : new String[] {"package_name", "max_last_time"});
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        synchronized (mLatest) {
            for (Map.Entry<String, Long> entry : mLatest.entrySet()) {
                cursor.addRow(new Object[] {entry.getKey(),
                        log ? format.format(new Date(entry.getValue())) : entry.getValue()});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
