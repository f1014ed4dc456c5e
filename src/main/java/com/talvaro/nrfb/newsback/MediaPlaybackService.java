/*
 * Runs as a foreground service that owns a media session. onCreate moves the service to the
 * foreground, and each start command replaces the session. The session callback turns each
 * ACTION_MEDIA_BUTTON intent into a local broadcast carrying the key action and code, the same
 * broadcast MediaButtonIntentReceiver sends. onDestroy releases the session.
 */
package com.talvaro.nrfb.newsback;

import android.support.v4.content.LocalBroadcastManager;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

public class MediaPlaybackService extends Service {

    /**
     * Null until the first start command; replaced on every onStartCommand and released in
     * onDestroy.
     */
    public MediaSessionCompat mediaSession;



    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Uses the Application's notification when one exists, otherwise an empty
            // Notification, so startForeground is called either way; any exception it throws is
            // swallowed.
            Notification notification = ((Application) getApplication()).notification;
            if(notification != null)
                startForeground(Application.notificationId, notification);
            else
                startForeground(Application.notificationId, new Notification());
        }
        catch(Exception e)
        {

        }

    }

    @Override
    public void onDestroy() {
        if(mediaSession != null)
            mediaSession.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start command replaces the session, so the earlier one is released first.
        if(mediaSession != null)
            mediaSession.release();
        // The two branches differ only in the media button receiver: MediaButtonReceiver from the
        // support library on Android O and later, MediaButtonIntentReceiver before that. In both,
        // the session handles media buttons and transport controls, is made active, gets
        // mediaSessionCallback, and is published as playing at position 0 and speed 1.0 with play,
        // pause, skip, fast-forward and rewind actions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ComponentName component = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
            Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaIntent.setClass(getApplicationContext(), MediaButtonReceiver.class);
            PendingIntent buttonReceiverIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaIntent, 0);
            mediaSession = new MediaSessionCompat(getApplicationContext(), getPackageName(), component, buttonReceiverIntent);
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
            mediaSession.setCallback(mediaSessionCallback);
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND);
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1.0f);
            PlaybackStateCompat state = stateBuilder.build();
            mediaSession.setPlaybackState(state);
        } else {
            ComponentName receiver = new ComponentName(getApplicationContext(), MediaButtonIntentReceiver.class);
            Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaIntent.setClass(getApplicationContext(), MediaButtonIntentReceiver.class);
            PendingIntent buttonReceiverIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaIntent, 0);
            mediaSession = new MediaSessionCompat(getApplicationContext(), getPackageName(), receiver, buttonReceiverIntent);
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
            mediaSession.setCallback(mediaSessionCallback);
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND);
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1.0f);
            PlaybackStateCompat state = stateBuilder.build();
            mediaSession.setPlaybackState(state);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * As a field initializer, the callback exists before onStartCommand attaches it to a session;
     * only media button events are overridden.
     */
    public MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent  intent) {
            return handleMediaButton(intent.getAction(), intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        }
    };

    /**
     * Same rule as in MediaButtonIntentReceiver: a null or non-media-button action returns false;
     * otherwise the event is forwarded and true marks it handled.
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

    public final void broadcastKeyEvent(KeyEvent event) {
        // The action string and extra keys match MediaButtonIntentReceiver's, so a listener gets
        // the same extras from either path: the key's action and key code, not the KeyEvent
        // itself.
        Intent intent = new Intent("com.talvaro.newsback.action.MEDIA_BUTTON");
        intent.putExtra("action", event.getAction());
        intent.putExtra("code", event.getKeyCode());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
