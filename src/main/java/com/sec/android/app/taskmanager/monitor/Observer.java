/*
 * Callbacks from Monitor: onUpdate on its worker thread, onUpdateUi through its Handler.
 */
package com.sec.android.app.taskmanager.monitor;

public interface Observer {
    void onUpdate(Monitor monitor);

    void onUpdateUi(Object obj);
}
