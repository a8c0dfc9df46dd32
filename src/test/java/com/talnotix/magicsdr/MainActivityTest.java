package com.talnotix.magicsdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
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
        MediaService service = Host.startMediaService();
        Activity activity = Host.launchApp();
        Host.idle();

        assertSame(MainActivity.class, activity.getClass());
        assertSame(service, MediaService.m_instance);
        activity.getMediaController().getTransportControls().play();
        Host.idle();

        assertEquals(PlaybackState.STATE_PLAYING, activity.getMediaController().getPlaybackState().getState());
    }
}
