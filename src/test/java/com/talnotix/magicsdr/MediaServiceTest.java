package com.talnotix.magicsdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest
{
    private MediaService service;
    private MediaController controller;
    private ShadowService shadowService;
    private ShadowNotificationManager notifications;
    private ShadowAudioManager audio;

    @Before
    public void setUp()
    {
        service = Host.startMediaService();
        controller = service.mediaSession.getController();
        shadowService = shadowOf(service);
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        audio = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
    }

    private String title()
    {
        return controller.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE);
    }

    @Test
    public void startPlayPlaysInTheForegroundWithTheDeviceInTheTitle()
    {
        MediaService.startPlay("dongle");
        Host.idle();

        assertEquals(PlaybackState.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals("MagicSDR dongle ( STARTED )", title());
        assertTrue(service.mediaSession.isActive());
        assertNotNull(audio.getLastAudioFocusRequest());
        Notification notification = shadowService.getLastForegroundNotification();
        assertEquals(404, shadowService.getLastForegroundNotificationId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void refusedAudioFocusLeavesPlaybackStopped()
    {
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        MediaService.startPlay("dongle");
        Host.idle();

        assertNull(controller.getPlaybackState());
        assertFalse(service.mediaSession.isActive());
        assertNull(shadowService.getLastForegroundNotification());
    }

    @Test
    public void pausePlayPausesAndKeepsTheNotificationOutOfTheForeground()
    {
        MediaService.startPlay("dongle");
        Host.idle();
        MediaService.pausePlay();
        Host.idle();

        assertEquals(PlaybackState.STATE_PAUSED, controller.getPlaybackState().getState());
        assertEquals("MagicSDR dongle ( STOPPED )", title());
        assertTrue(shadowService.isForegroundStopped());
        assertNotNull(notifications.getNotification(404));
    }

    @Test
    public void stopPlayStopsTheSessionAndTheService()
    {
        MediaService.startPlay("dongle");
        Host.idle();
        MediaService.stopPlay();
        Host.idle();

        assertEquals(PlaybackState.STATE_STOPPED, controller.getPlaybackState().getState());
        assertFalse(service.mediaSession.isActive());
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
        assertEquals(0, notifications.size());
        assertTrue(shadowService.isStoppedBySelf());
    }
}
