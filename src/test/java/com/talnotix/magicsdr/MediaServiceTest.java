/*
 * Exercises MediaService through its static play, pause and stop calls, the notification's
 * broadcasts, the audio-becoming-noisy broadcast and its audio-focus listener, and checks the
 * session's state, title and active flag, the foreground notification and audio focus. setUp
 * starts the service as the app's launch does; no activity is launched, so state is read through
 * the session's own controller, which under the media-session shadows sees every update. Each call
 * is followed by Host.idle() so that posted work has run before the checks.
 */
package com.talnotix.magicsdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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

    private void play()
    {
        MediaService.startPlay("dongle");
        Host.idle();
    }

    private int state()
    {
        return controller.getPlaybackState().getState();
    }

    private String title()
    {
        return controller.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE);
    }

    @Test
    public void startPlayPlaysInTheForegroundWithTheDeviceInTheTitle()
    {
        play();

        assertEquals(PlaybackState.STATE_PLAYING, state());
        // The title is built from the device name given to startPlay: 'dongle' gives 'MagicSDR
        // dongle ( STARTED )', and pausing turns it into '( STOPPED )'.
        assertEquals("MagicSDR dongle ( STARTED )", title());
        assertTrue(service.mediaSession.isActive());
        assertNotNull(audio.getLastAudioFocusRequest());
        Notification notification = shadowService.getLastForegroundNotification();
        // 404 is the id the service posts its notification under; later tests look the
        // notification up by it.
        assertEquals(404, shadowService.getLastForegroundNotificationId());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void refusedAudioFocusLeavesPlaybackStopped()
    {
        // Robolectric grants focus unless told otherwise; this makes the following focus request
        // fail.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play();

        // A null state, not STATE_STOPPED, shows that no playback state was ever published when
        // focus was refused.
        assertNull(controller.getPlaybackState());
        assertNull(controller.getMetadata());
        assertFalse(service.mediaSession.isActive());
        assertNull(shadowService.getLastForegroundNotification());

        play();
        assertNull(controller.getPlaybackState());
    }

    @Test
    public void pausePlayPausesAndKeepsTheNotificationOutOfTheForeground()
    {
        play();
        MediaService.pausePlay();
        Host.idle();

        assertEquals(PlaybackState.STATE_PAUSED, state());
        assertEquals("MagicSDR dongle ( STOPPED )", title());
        // Foreground is stopped while notification 404 is still posted: pause drops the foreground
        // but keeps the notification, unlike stop, which removes every notification.
        assertTrue(shadowService.isForegroundStopped());
        assertNotNull(notifications.getNotification(404));
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void stopPlayStopsTheSessionAndTheService()
    {
        play();
        MediaService.stopPlay();
        Host.idle();

        assertEquals(PlaybackState.STATE_STOPPED, state());
        assertFalse(service.mediaSession.isActive());
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
        // Stop clears all notifications and ends the service with stopSelf.
        assertEquals(0, notifications.size());
        assertTrue(shadowService.isStoppedBySelf());
    }

    @Test
    public void notificationBroadcastsPlayPauseAndClose() throws Exception
    {
        // The notification's buttons arrive as broadcasts with these actions; play works here
        // without any startPlay call.
        service.sendBroadcast(new Intent("org.qtproject.qt6androidservice.CUSTOM_PLAY").setPackage(service.getPackageName()));
        Host.idle();
        assertEquals(PlaybackState.STATE_PLAYING, state());
        // It is read while the notification is posted, so its delete intent can be fired after the
        // pause.
        PendingIntent deleteIntent = notifications.getNotification(404).deleteIntent;

        service.sendBroadcast(new Intent("org.qtproject.qt6androidservice.CUSTOM_PAUSE").setPackage(service.getPackageName()));
        Host.idle();
        assertEquals(PlaybackState.STATE_PAUSED, state());

        assertEquals("org.qtproject.qt6androidservice.CUSTOM_CLOSE", shadowOf(deleteIntent).getSavedIntent().getAction());
        // Sending it acts as the user dismissing the notification: the CLOSE action stops
        // playback.
        deleteIntent.send();
        Host.idle();
        assertEquals(PlaybackState.STATE_STOPPED, state());
    }

    @Test
    public void audioFocusChangesPlayAndPause()
    {
        play();
        AudioManager.OnAudioFocusChangeListener listener =
                audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();

        // A transient loss, with ducking allowed or not, pauses but keeps focus, so no abandon is
        // recorded and a later GAIN resumes.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        Host.idle();
        assertEquals(PlaybackState.STATE_PAUSED, state());
        assertNull(audio.getLastAbandonedAudioFocusRequest());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.idle();
        assertEquals(PlaybackState.STATE_PLAYING, state());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.idle();
        assertEquals(PlaybackState.STATE_PAUSED, state());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.idle();
        // A permanent loss also pauses but, unlike the transient ones, abandons focus.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Host.idle();
        assertEquals(PlaybackState.STATE_PAUSED, state());
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void stopAfterATransientFocusLossGivesUpFocus()
    {
        play();
        // The transient loss pauses while focus is still held; stop must still give it up.
        audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.idle();
        MediaService.stopPlay();
        Host.idle();

        assertEquals(PlaybackState.STATE_STOPPED, state());
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void becomingNoisyStopsOnlyWhilePlaying()
    {
        play();
        MediaService.stopRadioPlay();
        Host.idle();
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        // Still PAUSED: the noisy broadcast changes nothing when playback is not running, while in
        // the second half, during play, it stops playback.
        assertEquals(PlaybackState.STATE_PAUSED, state());

        play();
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertEquals(PlaybackState.STATE_STOPPED, state());
    }
}
