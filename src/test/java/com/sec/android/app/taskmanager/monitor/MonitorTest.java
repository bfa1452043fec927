package com.sec.android.app.taskmanager.monitor;

import com.sec.android.app.taskmanager.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    @Test
    public void everyQueuedUpdateReachesTheUiWhileRunningAndNoneAfterStop() {
        final List<Object> shown = new ArrayList<Object>();
        Monitor monitor = new Monitor() {
            @Override
            protected int getInterval() {
                return 60000;
            }

            @Override
            protected void onMonitor() {
            }

            @Override
            protected void onUpdateUi(Object obj) {
                shown.add(obj);
            }
        };
        monitor.start();
        // one pass posts an update per changed row, then a re-sort
        monitor.publishUi("Big");
        monitor.publishUi("Small");
        monitor.publishUi(null);
        Ui.idle();
        assertEquals(Arrays.asList("Big", "Small", null), shown);

        monitor.publishUi("Music");
        monitor.stop();
        Ui.idle();
        assertEquals(3, shown.size());
    }
}
