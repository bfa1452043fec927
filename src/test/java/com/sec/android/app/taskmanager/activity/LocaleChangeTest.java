/*
 * Runs the running-apps screen twice, around a locale switch and an app relabel. It checks that
 * the second start shows the new label and writes it into the name cache file. The first run waits
 * until the cache file exists and the locale config is written, and only then tears the screen
 * down.
 */
package com.sec.android.app.taskmanager.activity;

import android.widget.ListView;

import com.sec.android.app.taskmanager.PackageInfoItemCache;
import com.sec.android.app.taskmanager.Ui;
import com.sec.android.app.taskmanager.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import standin.Device;

import static org.junit.Assert.assertEquals;

/** The app's singletons keep this test's context, so it has a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class LocaleChangeTest {

    @Test
    public void localeChangeReloadsNamesClearsTheCacheAndSavesItAgain() throws Exception {
        Device.enableFeature("CscFeature_JobManager_EnableUnusedAppsControl");
        Device.install("com.example.big", "Big", 1, 0);
        Device.process("com.example.big", ProcessHandle.current().pid());
        Device.task("com.example.big", 1);
        ActivityController<TaskManagerActivity> controller = Robolectric.buildActivity(TaskManagerActivity.class).setup();
        // The name cache file in the cache dir, read back at the end as a serialized
        // PackageInfoItemCache keyed by package name.
        File cache = new File(controller.get().getCacheDir(), "CachedFile");
        TaskManagerActivity first = controller.get();
        // Both conditions come from the screen's work on its own threads, so the test polls
        // instead of idling once.
        Ui.await(() -> cache.exists() && !Utils.isLocaleChange(first));
        controller.pause().stop().destroy();

        // The package is relabelled before the switch, so "Renamed" can only come from reading the
        // labels again, not from the earlier cache.
        Device.install("com.example.big", "Renamed", 1, 0);
        RuntimeEnvironment.setQualifiers("fr-rFR");
        controller = Robolectric.buildActivity(TaskManagerActivity.class).setup();
        TaskManagerActivity activity = controller.get();
        ListView list = activity.findViewById(android.R.id.list);
        // Also waits for the list to fill, so that the row read below exists.
        Ui.await(() -> cache.exists() && !Utils.isLocaleChange(activity) && list.getAdapter().getCount() > 0);

        assertEquals("Renamed", Ui.names(list).get(0));
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cache))) {
            assertEquals("Renamed", ((PackageInfoItemCache) in.readObject()).get("com.example.big").getAppName());
        }
        controller.pause();
    }
}
