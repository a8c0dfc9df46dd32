/*
 * Starts the app's UI and keeps MediaService both started and bound: onCreate starts and binds it,
 * the connection callback turns the binder's session token into the activity's MediaController,
 * and onDestroy unbinds.
 */
package com.talnotix.magicsdr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.session.MediaController;
import android.os.Bundle;
import android.os.IBinder;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * The launcher activity. It starts MediaService, so the start command sets up USB permission
 * before any play, and binds it to control its session through a MediaController.
 */
public class MainActivity extends QtActivity
{
    private final ServiceConnection mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MediaService.MediaServiceBinder binder = (MediaService.MediaServiceBinder) service;
            // Registering it with setMediaController makes getMediaController() return it; until
            // this callback has run, that call gives null.
            setMediaController(new MediaController(MainActivity.this, binder.getMediaSessionToken()));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, MediaService.class);
        // Starting before binding makes the service's start command run; a bind alone would create
        // it without one and end it at the last unbind.
        startService(intent);
        bindService(intent, mediaServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        unbindService(mediaServiceConnection);
        super.onDestroy();
    }
}
