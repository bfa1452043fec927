/*
 * Runs periodic sampling on a low-priority background thread and passes the results to registered
 * observers. Each cycle calls the subclass's onMonitor, then calls onUpdate on every observer from
 * that thread. Subclasses hand UI-bound results to publishUi, which posts them through a shared
 * Handler so that onUpdateUi and each observer's onUpdateUi run on that Handler's looper. Adding
 * an observer starts the thread if none is alive, and removing the last observer stops it.
 */
package com.sec.android.app.taskmanager.monitor;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class Monitor {

    final protected String TAG = "TaskManager:" + getClass().getSimpleName();
    /**
     * Built without a Looper argument, so it binds to the looper of the thread that first
     * initialises the class; results published after the monitor stops are dropped.
     */
    private static Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TYPE_UPDATEUI:
                    MessageObj mm = (MessageObj) msg.obj;
                    if (mm.mMonitor.isRunning()) {
                        mm.mMonitor.onUpdateUi(mm.mObj);
                        mm.mMonitor.notifyObserverUi(mm.mObj);
                    } else {
                        Log.i(mm.mMonitor.TAG, "Monitor is stop... drop updateUi().");
                    }
                    break;
            }
            return false;
        }
    });
    // Observers are added and removed on the UI thread while the monitor thread notifies them,
    // so each notification walks a snapshot of the set.
    private CopyOnWriteArraySet<Observer> mObserver = new CopyOnWriteArraySet<Observer>();
    /**
     * This first thread is never started; start() replaces any thread that is not alive.
     */
    private MonitorThread mMonitorThread = new MonitorThread();
    private static final int TYPE_UPDATEUI = 9137;

    public final void start(Observer o) {
        mObserver.add(o);
        if (mObserver.size() > 0) {
            start();
        }
    }

    public final void start() {
        if (mMonitorThread == null || !mMonitorThread.isAlive()) {
            mMonitorThread = new MonitorThread();
            mMonitorThread.setPriority(Thread.MIN_PRIORITY);
            mMonitorThread.start();
        }
    }

    public final void stop(Observer o) {
        mObserver.remove(o);
        if (mObserver.size() == 0) {
            stop();
        }
    }

    /**
     * Cancelling clears running and interrupts the sleep so the loop ends promptly and calls
     * onStop. Nulling the field makes isRunning false at once and lets start() create a new
     * thread.
     */
    public final synchronized void stop() {
        if (mMonitorThread != null) {
            mMonitorThread.cancel();
            mMonitorThread = null;
        }
    }

    public final synchronized boolean isRunning() {
        return mMonitorThread != null ? mMonitorThread.running : false;
    }

    private final void notifyObserver() {
        for (Observer o : mObserver) {
            o.onUpdate(this);
        }
    }

    private final void notifyObserverUi(Object obj) {
        for (Observer o : mObserver) {
            o.onUpdateUi(obj);
        }
    }

    public final void publishUi(Object obj) {
        Message msg = new Message();
        msg.what = TYPE_UPDATEUI;
        msg.obj = new MessageObj(obj);
        mHandler.sendMessage(msg);
    }

    private class MessageObj {
        Monitor mMonitor;
        Object mObj;

        public MessageObj(Object obj) {
            mMonitor = Monitor.this;
            mObj = obj;
        }
    }

    private class MonitorThread extends Thread {
        boolean running = true;
        /**
         * Read once when the thread is created, so a changed interval takes effect only on the
         * next thread.
         */
        private int interval = getInterval();

        public void cancel() {
            running = false;
            interrupt();
        }

        public void run() {
            // A true return delays the first onMonitor by one interval; InterruptedException is
            // swallowed because the loop condition alone decides when to exit.
            if (onStart()) {
                try {
                    sleep(interval);
                } catch (InterruptedException e) {
                }
            }

            while (running) {
                onMonitor();
                notifyObserver();
                try {
                    sleep(interval);
                } catch (InterruptedException e) {
                }
            }
            onStop();
        }
    }

    protected boolean onStart() {
        return false;
    }

    protected void onUpdateUi(Object obj) {
    }

    protected void onStop() {
    }

    protected abstract int getInterval();

    protected abstract void onMonitor();
}
