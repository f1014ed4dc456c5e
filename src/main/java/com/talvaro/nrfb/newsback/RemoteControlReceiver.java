package com.talvaro.nrfb.newsback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives the notification buttons' broadcasts and hands each action on to MainActivity's local
 * receiver.
 */
public class RemoteControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action is passed on; any extras of the incoming intent are dropped.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intent.getAction()));
    }
}
