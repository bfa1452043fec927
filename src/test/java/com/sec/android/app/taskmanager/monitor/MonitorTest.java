/*
 * Checks both of Monitor's delivery paths using subclasses with a 60000 ms interval. The first
 * test calls publishUi from the test thread and runs the main looper. Each value, null included,
 * must reach onUpdateUi in order, and a value published just before stop must not arrive. The
 * second test blocks the monitor thread inside the first observer's onUpdate while a third
 * observer is started, then waits for two onUpdate calls before stopping.
 */
package com.sec.android.app.taskmanager.monitor;

import com.sec.android.app.taskmanager.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        // After Ui.idle, the three values are expected in the order they were posted, null
        // included.
        assertEquals(Arrays.asList("Big", "Small", null), shown);

        monitor.publishUi("Music");
        // stop comes before the looper runs, so the queued Music update must be dropped and the
        // count stays at 3.
        monitor.stop();
        Ui.idle();
        assertEquals(3, shown.size());
    }

    @Test
    public void everyObserverIsNotifiedWhileTheUiAddsAnother() throws Exception {
        final CountDownLatch observed = new CountDownLatch(2);
        final CountDownLatch firstInside = new CountDownLatch(1);
        final CountDownLatch added = new CountDownLatch(1);
        // The first onUpdate (count 2 to 1) releases firstInside, then blocks for up to five
        // seconds until the test has started a third observer; the second call only counts down.
        class Counting implements Observer {
            @Override
            public void onUpdate(Monitor monitor) {
                observed.countDown();
                if (observed.getCount() == 1) {
                    firstInside.countDown();
                    try {
                        added.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
            }

            @Override
            public void onUpdateUi(Object obj) {
            }
        }
        final CountDownLatch bothStarted = new CountDownLatch(1);
        Monitor monitor = new Monitor() {
            @Override
            protected int getInterval() {
                return 60000;
            }

            @Override
            protected void onMonitor() {
                // Holding the pass until both observers are started keeps the first notification
                // from going out before the second observer is registered.
                try {
                    bothStarted.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        };
        monitor.start(new Counting());
        monitor.start(new Counting());
        bothStarted.countDown();
        assertTrue(firstInside.await(5, TimeUnit.SECONDS));
        // the screen starts with its observer while the monitor thread is notifying the others
        monitor.start(new Counting());
        added.countDown();
        // The latch opens after two onUpdate calls; if starting the third observer disturbed the
        // notification loop, it would stay short and time out after five seconds.
        assertTrue(observed.await(5, TimeUnit.SECONDS));
        monitor.stop();
    }
}
