/*
 * Answers a test request broadcast that carries an AT+CTASK= command by broadcasting a response
 * with the number of running app packages. The command extra is uppercased first, so the prefix
 * and the parameter match in any letter case. Only the parameter NR produces a reply. Another
 * parameter, a different action or a bare prefix is at most logged and otherwise ignored.
 */
package com.sec.android.app.taskmanager.att;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sec.android.app.taskmanager.PackageInfo;
import com.sec.android.app.taskmanager.PackageInfoItem;

import java.util.List;

public class TaskManagerTestBroadcastReceiverATT extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) {
            Log.e("TaskManagerTestBroadcastReceiverATT", "receivedIntent is null");
        } else {
            String action = intent.getAction();
            String commandOrigin = intent.getStringExtra("command");
            String command = "";

            Log.d("TaskManagerTestBroadcastReceiverATT", "onReceive(), action: " + action + ", command: "
                    + commandOrigin);

            // A missing command extra leaves command empty, which fails the prefix check below.
            if (commandOrigin != null) {
                command = commandOrigin.toUpperCase();
            }

            if ("com.samsung.intent.action.BCS_REQUEST".equals(action)) {
                if (command.startsWith("AT+CTASK=")) {
                    if (command.length() > "AT+CTASK=".length()) {
                        final String param = command.substring("AT+CTASK=".length());
                        boolean sendBroadcast = false;

                        Log.d("TaskManagerTestBroadcastReceiverATT", "onReceive(), param: " + param);

                        Intent responseIntent = new Intent("android.intent.action.BCS_RESPONSE");

                        Log.e("TaskManagerTestBroadcastReceiverATT", "param.length :"+param.length());

                        // For the command at+ctask=nr the parameter is NR; init(context) prepares
                        // the shared PackageInfo, and a running list of five items yields the
                        // response "5".
                        if ("NR".equalsIgnoreCase(param)) {
                            PackageInfo packageInfo = PackageInfo.getInstance().init(context);
                            List<PackageInfoItem> runningItems = packageInfo.getRunningAppPackageList();
                            responseIntent.putExtra("response", Integer.toString(runningItems.size()));
                            sendBroadcast = true;

                            Log.e("TaskManagerTestBroadcastReceiverATT", "runningItems.size :" + runningItems.size());
                        }

                        // Nothing is broadcast unless a recognised parameter filled in the
                        // response.
                        if (sendBroadcast) {
                            Log.e("TaskManagerTestBroadcastReceiverATT", "sendBroadcast is called");
                            context.sendBroadcast(responseIntent);
                        }
                    }
                }
            }
        }
    }
}
