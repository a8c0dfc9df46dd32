/*
 * Host's steps must run in order: startMediaService registers the service's binder before
 * launchApp starts the launcher activity, so that activity's bindService gets that binder, and
 * idle drains the main looper so the connection callback and any posted work have run before a
 * test looks.
 */
package com.talnotix.magicsdr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does for the tests what Android does for the app and Robolectric leaves out: the service that
 * MainActivity starts and binds is created, given its start command and handed to the binding.
 */
final class Host
{
    private Host() {}

    static MediaService startMediaService()
    {
        Application app = RuntimeEnvironment.getApplication();
        MediaService service = Robolectric.buildService(MediaService.class).create().startCommand(0, 1).get();
        // Every later bindService for MediaService's component receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), service.onBind(null));
        return service;
    }

    /**
     * Starts the app as Android's launcher does: the manifest's MAIN/LAUNCHER activity, with the
     * service that it starts and binds, and the binding delivered.
     */
    static Activity launchApp() throws ClassNotFoundException
    {
        startMediaService();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName throws if the manifest's launcher names a class that is not on the
        // classpath.
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity launched = Robolectric.buildActivity(activity, launch).setup().get();
        // The connection callback is posted, so without this idle getMediaController() would still
        // be null.
        idle();
        return launched;
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
