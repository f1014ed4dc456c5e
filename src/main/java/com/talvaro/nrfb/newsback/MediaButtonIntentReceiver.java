/*
 * Receives media button broadcasts and re-sends each key event's action and key code as a local
 * broadcast under an app-specific action, then aborts the original broadcast.
 */
package com.talvaro.nrfb.newsback;

import android.support.v4.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    /**
     * Set at the start of onReceive because broadcastKeyEvent needs it for LocalBroadcastManager.
     */
    public Context context;

    /**
     * Returns true only for ACTION_MEDIA_BUTTON; a null or any other action is neither forwarded
     * nor aborted.
     */
    public boolean handleMediaButton(String action, KeyEvent event) {
        if(action == null)
            return false;
        if(false == action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            return false;
        }
        broadcastKeyEvent(event);
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if(handleMediaButton(action, event))
            abortBroadcast();
    }

    public final void broadcastKeyEvent(KeyEvent event) {
        Intent intent = new Intent("com.talvaro.newsback.action.MEDIA_BUTTON");
        intent.putExtra("action", event.getAction());
        intent.putExtra("code", event.getKeyCode());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
