/*
 * Checks that the launched activity's controller sits on MediaService's own session, and that
 * play, pause and stop sent from it or from a second bound client all act on that one session;
 * each transport call is posted to the main looper, so Host.idle() runs before every state read.
 */
package com.talnotix.magicsdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void launchBindsMediaServiceAndItsControllerPlays() throws Exception
    {
        Activity activity = Host.launchApp();

        assertSame(MainActivity.class, activity.getClass());
        assertSame(MediaService.m_instance.mediaSession.getSessionToken(), activity.getMediaController().getSessionToken());
        activity.getMediaController().getTransportControls().play();
        Host.idle();

        assertEquals(PlaybackState.STATE_PLAYING, activity.getMediaController().getPlaybackState().getState());
    }

    @Test
    public void boundClientPausesAndStopsTheSessionThatMainActivityPlays() throws Exception
    {
        Activity activity = Host.launchApp();
        activity.getMediaController().getTransportControls().play();
        Host.idle();

        // A second onBind stands in for another bound client; its controller shares the session,
        // so the STOPPED state read through the activity's controller shows that both act on one
        // session.
        MediaService.MediaServiceBinder binder =
                (MediaService.MediaServiceBinder) MediaService.m_instance.onBind(new Intent(activity, MediaService.class));
        MediaController client = new MediaController(activity, binder.getMediaSessionToken());
        client.getTransportControls().pause();
        Host.idle();
        assertEquals(PlaybackState.STATE_PAUSED, client.getPlaybackState().getState());

        client.getTransportControls().stop();
        Host.idle();
        assertEquals(PlaybackState.STATE_STOPPED, activity.getMediaController().getPlaybackState().getState());
    }
}
