/*
 * Launches the app under Robolectric as Host does for the tests, then prints the activity, the
 * service instance, its session token and its playback state, checking nothing.
 */
package com.talnotix.magicsdr;

import android.app.Activity;
import android.media.session.MediaController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host and prints what came up. Not part of the test run:
 * mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
    @Test
    public void launch() throws Exception
    {
        Activity activity = Host.launchApp();

        MediaController controller = activity.getMediaController();
        System.out.println("activity: " + activity.getComponentName().flattenToShortString());
        System.out.println("bound service: " + MediaService.m_instance + " session " + controller.getSessionToken());
        // Before any play this prints null, because neither creating nor starting the service sets
        // a playback state.
        System.out.println("session playback state: " + controller.getPlaybackState());
    }
}
