/*
 * Checks that the unused-apps feature stays off when nothing enables it. In that state, the notify
 * broadcast posts no notification and the running-apps screen's options menu has no unused-apps
 * item. Both the receiver and the menu callback are called directly, not through the framework.
 */
package com.sec.android.app.taskmanager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sec.android.app.taskmanager.activity.TaskManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Without the feature file the unused-apps feature is off. */
@RunWith(RobolectricTestRunner.class)
public class FeatureOffTest {

    @Test
    public void noUnusedAppsNotificationOrMenuItemWhenTheFeatureIsOff() {
        Context context = RuntimeEnvironment.getApplication();
        // The broadcast is delivered by hand with the notify action, and the count below shows
        // that it posted nothing.
        new UnusedAppsIntentReceiver().onReceive(context,
                new Intent("com.sec.android.app.taskmanager.action.NOTIFY_UNUSED_APPS"));
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());

        // Only create runs before the menu is built by hand from onCreateOptionsMenu on a fresh
        // RoboMenu.
        ActivityController<TaskManagerActivity> controller = Robolectric.buildActivity(TaskManagerActivity.class).create();
        RoboMenu menu = new RoboMenu(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.menu_view_unused_applications));
    }
}
