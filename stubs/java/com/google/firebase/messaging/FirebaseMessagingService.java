/*
 * Stand-in for Firebase messaging (com.google.firebase.messaging): the served builds need AndroidX
 * and break play-services 8.4.0. A plain Service: each com.google.firebase.MESSAGING_EVENT intent
 * started on it becomes a RemoteMessage handed to onMessageReceived on a worker thread, as the
 * real service does; then the start is stopped.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(new RemoteMessage(extras));
                } finally {
                    stopSelf(startId);
                }
            }
        }, "FirebaseMessagingService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
